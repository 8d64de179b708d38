package com.zaltafen.pmx_client.utils;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Shared RxJava plumbing: work on the io scheduler with results on the main thread, and delayed
 * actions on the main thread.
 */
public class RxHelper {

    public static <T> Observable.Transformer<T, T> applySchedulers() {
        return new Observable.Transformer<T, T>() {
            @Override
            public Observable<T> call(Observable<T> observable) {
                // Subscription and upstream work run on io threads; items, errors and completion
                // arrive on the main thread. Apply it with compose.
                return observable.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
            }
        };
    }

    /**
     * Calls the action with null on the main thread after delay milliseconds; unsubscribing the
     * returned subscription before that drops the call.
     */
    public static <T> Subscription executeWithDelay(long delay, final Action1<T> action) {
        return Observable.timer(delay, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long tick) {
                        // The timer's single tick value is dropped, so the action always gets
                        // null.
                        action.call(null);
                    }
                });
    }
}
