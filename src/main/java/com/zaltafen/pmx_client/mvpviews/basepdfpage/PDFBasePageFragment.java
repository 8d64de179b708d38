/*
 * Builds a MuPDF page adapter from page file paths away from the main thread, then wraps it in a
 * reader view and adds that view to the layout on the main thread. The view starts invisible with
 * zoom off, and only a later call to showPDFReaderViewIfAllowed fades it in, enables zoom and
 * hides the placeholders. If the adapter cannot be built, the error is handed to the presenter's
 * re-encryption attempt. The pending build is cancelled when the view is destroyed, while the
 * adapter's resources are released only when the fragment itself is destroyed.
 */
package com.zaltafen.pmx_client.mvpviews.basepdfpage;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.util.Log;

import com.zaltafen.pmx_client.adapters.pdf.MuPDFBasePageAdapter;
import com.zaltafen.pmx_client.mvpviews.basepage.BasePageFragment;
import com.zaltafen.pmx_client.mvpviews.basepage.BasePagePresenter;
import com.zaltafen.pmx_client.mvpviews.pdfsinglepage.PDFSinglePageFragment;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.views.pdf.PDFReaderView;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

public abstract class PDFBasePageFragment extends BasePageFragment implements PDFBasePageView {

    private static final String LOG_TAG = PDFSinglePageFragment.class.getSimpleName();

    private PDFReaderView mPdfReaderView;
    /**
     * Subclasses build the adapter for the given paths here. It runs inside the deferred
     * observable, so anything it throws reaches onError instead of the caller.
     */
    protected abstract MuPDFBasePageAdapter getPDFPageAdapter(String... pagePaths) throws Exception;
    /**
     * Stays null until onNext runs, so releasePageAdapterResources has nothing to release if no
     * build ever succeeded.
     */
    private MuPDFBasePageAdapter mPDFPageAdapter;
    /**
     * Each call to addPDFReaderViewAsync overwrites this field, so only the latest build can be
     * cancelled in onDestroyView.
     */
    private Subscription mSubscription;

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dropped with the view only: a build cancelled on stop (the help screen over the reader)
        // would never be started again, as the page's download event has passed.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        releasePageAdapterResources();
    }

    private void releasePageAdapterResources() {
        if (mPDFPageAdapter != null) {
            mPDFPageAdapter.releaseResources();
        }
    }

    @Override
    public void addPDFReaderViewAsync(final String[] pagePaths) throws Exception {

        // The adapter is built when the subscription starts on the computation scheduler and is
        // held for 1000 ms. It is then delivered on the main thread, where views may be touched.
        mSubscription = getPDFPageAdapterObservable(pagePaths)
                .delay(1000, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<MuPDFBasePageAdapter>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(LOG_TAG, ":: createMuPDFPageAdapterAsync :: " + e);
                        ((BasePagePresenter) presenter).tryReEncryptEditionIfNeededAsync(e);
                    }

                    @Override
                    public void onNext(MuPDFBasePageAdapter muPDFPageAdapter) {
                        mPDFPageAdapter = muPDFPageAdapter;

                        mPdfReaderView = new PDFReaderView(mContext);
                        mPdfReaderView.setAdapter(mPDFPageAdapter);
                        mPdfReaderView.setDisplayedViewIndex(0);
                        // The view stays invisible with zoom disabled until showPDFReaderView
                        // fades it in, so the user cannot interact with a page that is not yet
                        // shown.
                        mPdfReaderView.setAlpha(0.0f);

                        mPdfReaderView.setIsZoomEnabled(false);
                        mPdfReaderView.setIsProgressIndicatorEnabled(Branding.getBoolean("pdf_progress_indicator_enabled"));
                        mPdfReaderView.setMaxScale(Branding.getReaderMaxZoomScale());

                        mLayout.removeView(mPdfReaderView);
                        mLayout.addView(mPdfReaderView);

                        // Only the download progress view is hidden here, and the placeholders
                        // stay until the fade-in ends.
                        hideDownloadProgressView();
                    }
                });
    }

    private Observable<MuPDFBasePageAdapter> getPDFPageAdapterObservable(final String... pagePaths) throws Exception {
        // Deferring keeps getPDFPageAdapter from running when the chain is assembled, so the work
        // happens on the subscribing thread after subscription.
        return Observable.defer(new Func0<Observable<MuPDFBasePageAdapter>>() {
            @Override
            public Observable<MuPDFBasePageAdapter> call() {
                try {
                    return Observable.just(getPDFPageAdapter(pagePaths));
                } catch (Exception e) {
                    return Observable.error(e);
                }
            }
        });
    }

    @Override
    public void showPDFReaderViewIfAllowed() {
        // This does nothing before onNext has created the reader view.
        if (mPdfReaderView != null) {
            showPDFReaderView();
        }
    }

    private void showPDFReaderView() {
        mPdfReaderView
                .animate()
                .alpha(1.0f)
                .setDuration(200)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {

                        // Zoom is enabled and the placeholders are hidden only once alpha reaches
                        // 1.
                        mPdfReaderView.setIsZoomEnabled(true);

                        hidePlaceholderViews();
                    }
                });
    }

    @Override
    public boolean isPDFReaderViewAdded() {
        // This becomes true in onNext, and nothing here sets the field back to null.
        return mPdfReaderView != null;
    }

    @Override
    public void zoomOutReaderView() {
        zoomOutPdfReaderView();
    }

    private void zoomOutPdfReaderView() {
        if (mPdfReaderView != null) {
            mPdfReaderView.zoomOut();
        }
    }
}
