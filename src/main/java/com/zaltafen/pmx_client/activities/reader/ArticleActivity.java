/*
 * Shows article text in a WebView and can read it aloud with TextToSpeech. The text comes from the
 * loaded widget or, when no widget was found, from an intent extra. It is put once into a branded
 * HTML/CSS template. The font-size placeholder is filled from a copy at each load, so the size can
 * change repeatedly. The speech engine is created only after the platform voice-data check passes,
 * is shut down on every pause, and is rebuilt on resume. Play and finish analytics events use
 * flags so each stops repeating once it has been logged.
 */
package com.zaltafen.pmx_client.activities.reader;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.support.annotation.StringRes;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.analytics.AnalyticsHelper;
import com.zaltafen.pmx_client.views.IconView;

import java.util.HashMap;
import java.util.Locale;

public class ArticleActivity extends BaseWebViewWidgetActivity {

    // Constants

    public static final String LOG_TAG = "ArticleActivity";
    /**
     * Carries the article text when the activity is opened without a usable widget. handleError
     * uses the presence of this key to decide whether to show the text or finish.
     */
    public static final String INTENT_KEY_ARTICLE_TEXT = "intent_key_article_text";
    public static final String INTENT_KEY_LANGUAGE = "intent_key_language";
    /**
     * CONTENT is replaced once in initCssHtml. FONTSIZE stays in mHtmlContent and is replaced only
     * in the mTmpHtmlContent copy.
     */
    private static final String CONTENT_PLACEHOLDER = "%CONTENT%";
    private static final String FONT_SIZE_PLACEHOLDER = "%FONTSIZE%";

    private static final int REQUEST_CODE_CHECK_TEXT_TO_SPEECH = 1000;

    // Variables

    private String mHtmlContent;
    /**
     * The version actually loaded, with the font size filled in. mHtmlContent keeps the
     * placeholder so later size changes can be applied again.
     */
    private String mTmpHtmlContent;
    private int mFontSize;
    private IconView mTextToSpeechButton;
    private TextToSpeech mTextToSpeech;
    /**
     * Set only after the async edition lookup has logged the event, so later plays skip it.
     */
    private boolean mIsTTSPlayTracked;
    private boolean mIsTTSFinishedTracked;
    /**
     * Set when the user stops playback, so the completion callback does not count the stop as a
     * finished reading.
     */
    private boolean mIsStopTTSTapped;
    /**
     * Lets onResume tell a pause shutdown apart from an engine that was never created.
     */
    private boolean mIsTextToSpeechShutDown;

    // Base Methods

    @Override
    public int getLayoutResId() {
        return R.layout.activity_article;
    }

    @Override
    public int getWebViewResId() {
        return R.id.activity_article_webview;
    }

    @Override
    protected void initViews() throws Exception {
        super.initViews();
        enableSelectableWebView();
        initTextToSpeechButton();
        initCssHtml();
        initFontSize();
        checkTextToSpeechIfNeeded();
    }

    private void enableSelectableWebView() {
        // When branding turns selectable text off, long clicks are consumed so no text selection
        // starts.
        if (!Branding.getBoolean("reader_selectable_text_mode_enabled")) {
            mWebView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return true;
                }
            });
        }
    }

    private void initTextToSpeechButton() {
        mTextToSpeechButton = (IconView) findViewById(R.id.activity_article_text_to_speech_button);
    }

    private void initCssHtml() throws Exception {
        String htmlCssTemplate = Branding.getString("html_css_template");
        mHtmlContent = htmlCssTemplate.replace(CONTENT_PLACEHOLDER, getArticleText());
    }

    private String getArticleText() throws Exception {
        String articleText = null;
        // mWidget is null when the widget lookup failed and handleError fell back to the intent
        // text.
        if (mWidget == null) {
            articleText = getArticleTextFromIntent();
        } else {
            articleText = mWidget.mContent;
        }
        return articleText;
    }

    private String getArticleTextFromIntent() throws Exception {
        String articleText = getIntent().getStringExtra(INTENT_KEY_ARTICLE_TEXT);
        // A missing or empty extra throws. The exception reaches handleError through initViews.
        if (TextUtils.isEmpty(articleText)) {
            throw new Exception("The article text was empty");
        }
        return articleText;
    }

    private void initFontSize() {
        mFontSize = PreferencesHelper.getTextModeFontSize();
        // Zero is treated as "never stored". The branded default is saved so later launches read
        // it directly.
        if (mFontSize == 0) {
            mFontSize = Branding.getInteger("text_mode_font_size");
            PreferencesHelper.setTextModeFontSize(mFontSize);
        }
    }

    private void checkTextToSpeechIfNeeded() {
        // The result of the check arrives in onActivityResult, which creates the engine or asks
        // for voice data to be installed.
        if (PreferencesHelper.isTextToSpeechEnabled()) {
            checkTextToSpeech();
        }
    }

    private void checkTextToSpeech() {
        Intent checkIntent = new Intent();
        checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        startActivityForResult(checkIntent, REQUEST_CODE_CHECK_TEXT_TO_SPEECH);
    }

    @Override
    protected void loadWidgetContent() {
        changeAndSaveFontSize();
        mWebView.loadDataWithBaseURL(null, mTmpHtmlContent, "text/html", "utf-8", null);
    }

    // Button Clicks

    public void onClickIncreaseText(View view) {
        // The size stays within 11 to 35. For example, at 20 a tap gives 21 and the page reloads
        // with "21px", while at 35 the tap is ignored.
        if (mFontSize < 35) {
            mFontSize++;
            changeAndSaveFontSize();
            mWebView.loadDataWithBaseURL(null, mTmpHtmlContent, "text/html", "utf-8", null);
        }
    }

    public void onClickDecreaseText(View view) {
        if (mFontSize > 11) {
            mFontSize--;
            changeAndSaveFontSize();
            mWebView.loadDataWithBaseURL(null, mTmpHtmlContent, "text/html", "utf-8", null);
        }
    }

    private void changeAndSaveFontSize() {
        // Before the template is built, nothing is saved and mTmpHtmlContent keeps its previous
        // value.
        if (!TextUtils.isEmpty(mHtmlContent)) {
            PreferencesHelper.setTextModeFontSize(mFontSize);
            // Example: with size 18 the placeholder becomes "18px". Each new size is written to
            // preferences at the same time.
            mTmpHtmlContent = mHtmlContent.replace(FONT_SIZE_PLACEHOLDER, mFontSize + "px");
        }
    }

    public void onClickTextToSpeech(View view) {
        // The engine is null before the check passes and after a pause shutdown, so taps are
        // ignored until it is ready.
        if (mTextToSpeech != null) {
            toggleTextToSpeech();
        }
    }

    private void toggleTextToSpeech() {
        // The button's glyph is the only record of playback state. The close icon means speech is
        // running.
        if (isTextToSpeechActive()) {
            setTextToSpeechButtonIcon(R.string.icon_text_to_speech);
            mTextToSpeech.stop();
            // Flagged after stop so the completion listener skips the finished event for this
            // utterance.
            mIsStopTTSTapped = true;
        } else {
            setTextToSpeechButtonIcon(R.string.icon_close_circle);
            speakWidgetContent();
            logFlurryTTSTextWidgetPlayEventAsyncIfNeeded();
            mIsStopTTSTapped = false;
        }
    }

    private boolean isTextToSpeechActive() {
        return TextUtils.equals(mTextToSpeechButton.getText().toString(), getString(R.string.icon_close_circle));
    }

    private void setTextToSpeechButtonIcon(@StringRes final int iconResId) {
        // Posted to the UI thread so the method can also be called from speech-engine callbacks.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTextToSpeechButton.setIcon(iconResId);
            }
        });
    }

    private void speakWidgetContent() {
        HashMap<String, String> myHashAlarm = new HashMap();
        // An utterance id is needed for the completion listener to fire. It is "tts_" plus the
        // widget id, or "tts_ArticleActivity" when there is no widget.
        myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
                "tts_" + (mWidget != null ? mWidget.mId : LOG_TAG));
        String content = mWidget != null ? mWidget.mContent : getIntent().getStringExtra(INTENT_KEY_ARTICLE_TEXT);
        // Html.fromHtml removes the markup so tags are not read aloud. QUEUE_FLUSH drops any
        // speech still queued.
        mTextToSpeech.speak(Html.fromHtml(content).toString(),
                TextToSpeech.QUEUE_FLUSH, myHashAlarm);
    }

    private void logFlurryTTSTextWidgetPlayEventAsyncIfNeeded() {
        // Only widget-backed articles are tracked, because the event needs the widget's edition.
        if (!mIsTTSPlayTracked && mWidget != null) {
            logFlurryTTSTextWidgetPlayEventAsync();
        }
    }

    private void logFlurryTTSTextWidgetPlayEventAsync() {
        AsyncDatabaseHelper.getEdition(mWidget.getEditionId(), new AutomaticInvokerTaskListener<Edition>() {
            @Override
            public void onTaskFinished(Edition result) {
                AnalyticsHelper.logTTSTextWidgetPlayEvent(result, mWidget.mId);
                mIsTTSPlayTracked = true;
            }
        });
    }

    @Override
    protected void handleError(Exception ex) {
        tryDisplayArticleTextIfAvailable();
    }

    private void tryDisplayArticleTextIfAvailable() {
        try {
            displayArticleTextIfAvailable();
        } catch (Exception e) {
            // If the fallback also fails, the base handling logs the error, shows a toast and
            // finishes.
            super.handleError(e);
        }
    }

    private void displayArticleTextIfAvailable() throws Exception {
        // mWidget is null on this path, so the base class never loads content. It is therefore
        // loaded here explicitly.
        if (getIntent().hasExtra(INTENT_KEY_ARTICLE_TEXT)) {
            initViews();
            loadWidgetContent();
        } else {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The engine is shut down on every pause and recreated on resume.
        shutDownTextToSpeechIfNeeded();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the engine only after a pause shutdown. On the first resume the voice-data
        // check creates it.
        if (mIsTextToSpeechShutDown) {
            mIsTextToSpeechShutDown = false;
            initTextToSpeech();
        }
    }

    private void shutDownTextToSpeechIfNeeded() {
        if (mTextToSpeech != null) {
            // The reference is set to null so taps are ignored until onResume rebuilds the engine.
            // The icon is reset because playback ends here.
            mTextToSpeech.shutdown();
            mTextToSpeech = null;
            mIsTextToSpeechShutDown = true;
            setTextToSpeechButtonIcon(R.string.icon_text_to_speech);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CHECK_TEXT_TO_SPEECH) {
            // When the check fails, the user is sent to install voice data, and no engine is
            // created for this visit.
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                initTextToSpeech();
            } else {
                sendTextToSpeechInstallIntent();
            }
        }
    }

    private void initTextToSpeech() {
        mTextToSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // The engine may have been shut down by a pause before onInit arrived, so the
                // callback does nothing then.
                if (mTextToSpeech == null) {
                    return;
                }
                setLanguageToTextToSpeech();
                showTextToSpeechButton();
                setTextToSpeechCompletionListener();
            }
        });
    }

    private void setLanguageToTextToSpeech() {
        String languageCode = getIntent().getStringExtra(INTENT_KEY_LANGUAGE);
        Locale articleLocale;
        if (TextUtils.isEmpty(languageCode)) {
            // With no language extra, English is used.
            articleLocale = Locale.ENGLISH;
        } else {
            articleLocale = new Locale(languageCode);
        }
        // Fall back to English unless the language itself is available
        if (mTextToSpeech.isLanguageAvailable(articleLocale) != TextToSpeech.LANG_AVAILABLE) {
            articleLocale = Locale.ENGLISH;
        }
        mTextToSpeech.setLanguage(articleLocale);
    }

    private void setTextToSpeechCompletionListener() {
        mTextToSpeech.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
            @Override
            public void onUtteranceCompleted(String utteranceId) {
                // Resets the icon for both natural completion and stops. Only completion without a
                // user stop is logged as finished.
                setTextToSpeechButtonIcon(R.string.icon_text_to_speech);
                logFlurryTTSTextWidgetFinishedEventAsyncIfNeeded();
            }
        });
    }

    private void logFlurryTTSTextWidgetFinishedEventAsyncIfNeeded() {
        // Skipped if already logged, if the user stopped playback or if no widget was loaded.
        if (!mIsTTSFinishedTracked && !mIsStopTTSTapped && mWidget != null) {
            logFlurryTTSTextWidgetFinishedEventAsync();
        }
    }

    private void logFlurryTTSTextWidgetFinishedEventAsync() {
        AsyncDatabaseHelper.getEdition(mWidget.getEditionId(), new AutomaticInvokerTaskListener<Edition>() {
            @Override
            public void onTaskFinished(Edition result) {
                AnalyticsHelper.logTTSTextWidgetFinishedEvent(result, mWidget.mId);
                mIsTTSFinishedTracked = true;
            }
        });
    }

    private void showTextToSpeechButton() {
        // The button is shown only after the engine has initialised, so it never appears when the
        // voice check failed.
        mTextToSpeechButton.setVisibility(View.VISIBLE);
    }

    private void sendTextToSpeechInstallIntent() {
        // Opens the platform's voice-data installer when the check does not pass.
        Intent installIntent = new Intent();
        installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
        startActivity(installIntent);
    }

}
