/*
 * Runs a fullscreen activity laid out as a dialog whose content area always starts with a
 * LoginFragment. The header title and icon come from intent extras, and getDialogIntent builds
 * intents that carry the same extras to the next dialog activity. The replaceFragment variants all
 * go through one commit path and differ only in slide animations and back-stack entries. Touches
 * outside the window's hit rectangle close the dialog through the overridable onDismissDialog.
 */
package com.zaltafen.pmx_client.activities.base;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.fragments.signing.LoginFragment;
import com.zaltafen.pmx_client.interfaces.ProgressDialogInterface;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.views.IconView;

public class BaseDialogActivity extends BaseFragmentActivity implements ProgressDialogInterface {

    public static final String INTENT_EXTRA_TITLE = "dialog_header_title";
    public static final String INTENT_EXTRA_ICON = "dialog_header_icon";

    private TextView mDialogTitle;
    private IconView mDialogTitleIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the full-screen flag so the dialog window covers the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.dialog_base_layout);
        // The width is set after setContentView. The height wraps the content, so the dialog grows
        // with the fragment inside it.
        setDialogWidth();
        initViews();
        handleIntentExtras(getIntent().getExtras());
        // Every dialog starts on the login screen. Subclasses can swap it later with the replace
        // helpers.
        replaceFragment(new LoginFragment());
    }

    private void setDialogWidth() {
        int screenWidth = UiUtils.getDialogScreenWidth(this);
        getWindow().setLayout(screenWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
    }

    private void initViews() {
        mDialogTitle = (TextView) findViewById(R.id.dialog_header_title);
        mDialogTitleIcon = (IconView) findViewById(R.id.dialog_header_icon);
    }

    protected void replaceFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        commitReplaceTransaction(fragment, transaction);
    }

    /**
     * The four animation ids give the enter and exit transitions and their reversed forms for back
     * navigation.
     */
    protected void replaceFragmentAnimated(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out, R.anim.slide_right_in, R.anim.slide_right_out);
        commitReplaceTransaction(fragment, transaction);
    }

    protected void replaceFragmentAddBackstack(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // A null back-stack name means Back pops this replacement and restores the previous
        // fragment.
        transaction.addToBackStack(null);
        commitReplaceTransaction(fragment, transaction);
    }

    protected void replaceFragmentAddBackstackAnimated(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out, R.anim.slide_right_in, R.anim.slide_right_out);
        transaction.addToBackStack(null);
        commitReplaceTransaction(fragment, transaction);
    }

    private void commitReplaceTransaction(Fragment fragment, FragmentTransaction transaction) {
        // Every variant replaces whatever fragment currently sits in the same content container.
        transaction.replace(R.id.base_dialog_content_fragment, fragment);
        transaction.commit();
    }

    private void handleIntentExtras(Bundle extras) {
        // With no extras the header keeps its layout defaults. If only one key is present, the
        // other is passed on as null.
        if (extras != null) {
            String title = extras.getString(INTENT_EXTRA_TITLE);
            String icon = extras.getString(INTENT_EXTRA_ICON);
            mDialogTitle.setText(title);
            mDialogTitleIcon.setIcon(icon);
        }
    }

    /**
     * Pairs with handleIntentExtras: the target activity reads these two keys to fill its header.
     */
    protected Intent getDialogIntent(Class activityClass, String title, String icon) {
        Intent intent = new Intent(BaseDialogActivity.this, activityClass);
        intent.putExtra(BaseDialogActivity.INTENT_EXTRA_TITLE, title);
        intent.putExtra(BaseDialogActivity.INTENT_EXTRA_ICON, icon);
        return intent;
    }

    /**
     * Public with a View parameter so a layout can bind it as a click handler. It closes the
     * dialog in the same way as an outside tap.
     */
    public void onClickDialogClose(View view) {
        finish();
    }

    @Override
    public void showProgressDialog() {
        ProgressDialogHelper.show(this, false);
    }

    @Override
    public void dismissProgressDialog() {
        ProgressDialogHelper.dismiss();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        Rect dialogBounds = new Rect();
        getWindow().getDecorView().getHitRect(dialogBounds);
        if (!dialogBounds.contains((int) event.getX(), (int) event.getY())) {
            onDismissDialog();
            return false;
        } else {
            return super.dispatchTouchEvent(event);
        }
    }

    /**
     * Subclasses can override this to react to an outside tap. By default it finishes the
     * activity.
     */
    protected void onDismissDialog() {
        finish();
    }

}
