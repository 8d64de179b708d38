/*
 * Stand-in for android.support.v7.app.AppCompatActivity (appcompat-v7, not served by any
 * registry). Here it is a plain support-v4 FragmentActivity; Mosby's MvpActivity extends it and
 * uses only FragmentActivity members (get/onRetainCustomNonConfigurationInstance).
 */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

/**
 * A FragmentActivity without the app-compat action bar.
 */
public class AppCompatActivity extends FragmentActivity {
}
