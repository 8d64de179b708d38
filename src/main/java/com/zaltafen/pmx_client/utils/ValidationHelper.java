/*
 * Checks EditText contents for form validation. On failure, each check sets the given error
 * message on a field and returns false, so a caller can run several checks and show every error at
 * once.
 */
package com.zaltafen.pmx_client.utils;

import android.util.Patterns;
import android.widget.EditText;

import java.util.regex.Pattern;

public class ValidationHelper {

    public static boolean isFilled(EditText editText, String errorMessage) {
        // Whitespace-only input counts as filled.
        boolean isFilled = !getString(editText).isEmpty();

        if (!isFilled) {
            editText.setError(errorMessage);
        }

        return isFilled;
    }

    public static boolean isEmailValid(EditText editText, String errorMessage) {
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        boolean emailValid = emailPattern.matcher(getString(editText)).matches();

        if (!emailValid) {
            editText.setError(errorMessage);
        }

        return emailValid;
    }

    public static boolean isPasswordMatching(EditText editText, EditText confirmPasswordEditText, String errorMessage) {
        // Exact, case-sensitive comparison, so two empty fields match. The error goes on the
        // confirmation field.
        boolean passwordMatching = getString(editText).equals(getString(confirmPasswordEditText));

        if (!passwordMatching) {
            confirmPasswordEditText.setError(errorMessage);
        }

        return passwordMatching;
    }

    private static String getString(EditText editText) {
        return editText.getText().toString();
    }

}
