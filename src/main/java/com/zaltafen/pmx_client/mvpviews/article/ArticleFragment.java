/*
 * Shows one article URL in a WebView and loads it only while the fragment is marked visible to the
 * user. While hidden, it swaps in an empty page. setUserVisibleHint pushes each visibility value
 * into a BehaviorSubject; onResume subscribes to it and gets the latest value replayed, and onStop
 * unsubscribes. Link clicks in the page go to ArticlePresenter, which calls back into the
 * ArticleView methods here to close the activity, open a mail screen or open a cover. Covers open
 * through OpenCoverHelper, with a listener that launches the reader and shows its dialogs and
 * errors.
 */
package com.zaltafen.pmx_client.mvpviews.article;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.CompoundButton;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.listener.OpenCoverHelper;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.mvpviews.base.MvpPmxBaseFragment;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.DialogHelper;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.reader.InterceptableWebViewClient;

import rx.Subscription;
import rx.functions.Action1;
import rx.subjects.BehaviorSubject;

public class ArticleFragment extends MvpPmxBaseFragment<ArticleView, ArticlePresenter> implements ArticleView {

    /**
     * Key under which instantiateWithArgs stores the article URL and initArguments reads it back.
     */
    private static final String BUNDLE_KEY_ARTICLE_URL = "bundle_key_article_url";

    /**
     * Request code passed on every reader launch from this fragment, so the receiving side can
     * match the result.
     */
    public static final int REQUEST_CODE_OPEN_READER = 1337;

    private String mArticleUrl;
    private View mLayout;
    private WebView mWebView;
    /**
     * Holds the most recent visibility hint. It is created without an initial value, so a
     * subscriber gets nothing until setUserVisibleHint has been called at least once.
     */
    private BehaviorSubject<Boolean> mIsVisibleToUserSubject;
    /**
     * Set on every onResume and released in onStop, so one subscription is active per resumed
     * period.
     */
    private Subscription mSubscription;


    /**
     * The subject is built in the constructor, not in onCreate, because setUserVisibleHint can be
     * called on a fragment before it is created.
     */
    public ArticleFragment() {
        mIsVisibleToUserSubject = BehaviorSubject.create();
    }

    /**
     * Puts the URL in the arguments Bundle rather than a field, so it can be read back in onCreate
     * whenever the fragment is created.
     */
    public static ArticleFragment instantiateWithArgs(final Context context, final String articleUrl) {
        ArticleFragment fragment = (ArticleFragment) instantiate(context, ArticleFragment.class.getName());
        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_ARTICLE_URL, articleUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @NonNull
    public ArticlePresenter createPresenter() {
        return new ArticlePresenter();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initArguments();
    }

    /**
     * Leaves mArticleUrl null when there are no arguments or the key is absent.
     */
    private void initArguments() {
        final Bundle args = getArguments();
        if (args != null)
            mArticleUrl = args.getString(BUNDLE_KEY_ARTICLE_URL);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout params from the XML are not applied
        // against a container.
        mLayout = inflater.inflate(R.layout.fragment_article, null);
        initViews();
        return mLayout;
    }

    private void initViews() {
        mWebView = (WebView) mLayout.findViewById(R.id.fragment_article_webview);
        UiUtils.initWebView(mWebView);

        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.setWebViewClient(new InterceptableWebViewClient(new InterceptableWebViewClient.Listener() {
            @Override
            public boolean onClickLink(final String url) {
                return presenter.handleUrlIfNeeded(url);
            }
        }));
    }

    @Override
    public void onResume() {
        super.onResume();
        handleLoadWebView();
    }

    private void handleLoadWebView() {
        // Because the subject is a BehaviorSubject, the hint last set while paused is delivered at
        // once on resume, so the page loads or blanks to match the current visibility.
        mSubscription = mIsVisibleToUserSubject
                .subscribe(new Action1<Boolean>() {

                    @Override
                    public void call(final Boolean isVisible) {
                        handleLoadWebView(isVisible);
                    }

                });

    }

    /**
     * For example, swiping away sends false and clears the page; swiping back sends true and
     * reloads mArticleUrl from the start.
     */
    private void handleLoadWebView(final boolean isVisible) {
        if (isVisible) {
            mWebView.loadUrl(mArticleUrl);
        } else {
            stopWebView();
        }
    }

    private void stopWebView() {
        // Replacing the content with an empty HTML document stops whatever the article page was
        // doing, while keeping the WebView itself alive.
        mWebView.loadData("", "text/html", "utf-8");
    }

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Every hint is forwarded, including repeats, so a repeated true reloads the URL again
        // while subscribed.
        mIsVisibleToUserSubject.onNext(isVisibleToUser);
    }

    @Override
    public void onStop() {
        super.onStop();
        mSubscription.unsubscribe();
    }

    @Override
    public void finishViewWithResultSwitchToCovers() {
        final Activity activity = getActivity();
        if (activity != null) {
            // Result code 100 is set before finish() so the calling activity receives it.
            activity.setResult(100);
            activity.finish();
        }
    }

    @Override
    public void openCover(final long coverId) {
        // Passing -1 makes the listener's pageId > 0 check fail, so the reader opens on page 0.
        final OpenCoverHelper.Listener listener = createOpenCoverListener(-1);
        new OpenCoverHelper(listener).handleOpenCoverIfNetworkAsync(coverId);
    }

    private OpenCoverHelper.Listener createOpenCoverListener(final long pageId) {
        return new OpenCoverHelper.Listener() {
            @Override
            public void onLaunchReader(final Cover cover) {
                // Example: openCoverOnPage(42, 7) launches the reader on page 7, while pageId 0 or
                // -1 launches it on page 0.
                if (pageId > 0)
                    ActivityLauncher.launchReaderActivityOnPageForResult(getActivity(), cover, pageId, REQUEST_CODE_OPEN_READER);
                else
                    ActivityLauncher.launchReaderActivityOnPageForResult(getActivity(), cover, 0, REQUEST_CODE_OPEN_READER);
            }

            @Override
            public void onShowStorageLimitReachedDialog(final DialogInterface.OnClickListener onClickListener, final CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
                // Shows a confirm dialog with an OK button, a settings button and a "don't show
                // again" checkbox; both callbacks come from OpenCoverHelper.
                DialogHelper.showDialogWithCheckBox(mContext, R.string.alert_dialog_should_delete_edition_title,
                        R.string.alert_dialog_should_delete_edition_message, R.string.ok,
                        R.string.go_to_settings, R.string.dont_show_dialog_again, onClickListener, onCheckedChangeListener);
            }

            @Override
            public void onLaunchSettings() {
                ActivityLauncher.launchSettingsDialog(mContext);
            }

            @Override
            public void onOpenFailed(final Exception e) {
                toastLong(R.string.error_init_reader);
            }

            @Override
            public void onShowProgressDialog() {
                showProgressDialog();
            }

            @Override
            public void onDismissProgressDialog() {
                dismissProgressDialog();
            }
        };
    }

    @Override
    public void openCoverOnPage(final long coverId, final long pageId) {
        // Same path as openCover except that the page id is kept, so the reader opens on that
        // page.
        final OpenCoverHelper.Listener listener = createOpenCoverListener(pageId);
        new OpenCoverHelper(listener).handleOpenCoverIfNetworkAsync(coverId);
    }

    @Override
    public void launchMailActivity(final String url) {
        ActivityLauncher.launchMailActivity(getActivity(), url);
    }

}
