package com.zaltafen.pmx_client.utils;

import android.content.Intent;
import android.text.TextUtils;

/**
 * Builds the send intents used for sharing by text and by e-mail.
 */
public class IntentHelper {

    private static final String MIME_TEXT_PLAIN = "text/plain";

    public static Intent getBaseSendTextIntent(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // With text/plain, any app that takes plain text can receive the share.
        intent.setType(MIME_TEXT_PLAIN);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    /**
     * An empty recipient leaves the address for the user to fill in. The type matches the check in
     * Utils.isMailClientInstalled.
     */
    public static Intent getEmailShareIntent(String recipient, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(Utils.MIME_TEXT_HTML);
        if (!TextUtils.isEmpty(recipient)) {
            // EXTRA_EMAIL takes an array of addresses, even for a single recipient.
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        return intent;
    }
}
