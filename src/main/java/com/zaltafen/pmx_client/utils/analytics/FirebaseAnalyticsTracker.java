/*
 * Forwards app analytics events to Firebase Analytics, including timed events. The constructor
 * subscribes to AnalyticsHelper.getTrackedEvents() and sends each event through
 * handleLogEventByType. Normal events are logged at once. A begin event waits in mTimeMap with its
 * start time, and the matching end event, found by name, logs the waiting event with the elapsed
 * milliseconds added. getInstance shares one lazily built instance.
 */
package com.zaltafen.pmx_client.utils.analytics;

import android.content.Context;
import android.util.Pair;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;

import rx.functions.Action1;

public class FirebaseAnalyticsTracker {

    private final static String KEY_ELAPSED_TIME = "elapsedTime";
    private static FirebaseAnalyticsTracker mInstance;

    private final FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Keyed by event name, this holds the begin event and its start time in epoch milliseconds
     * until the end event arrives.
     */
    private final Map<String, Pair<AnalyticsEvent, Long>> mTimeMap;

    private final Context mContext;

    public static FirebaseAnalyticsTracker getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new FirebaseAnalyticsTracker(context);
        }

        return mInstance;
    }

    public FirebaseAnalyticsTracker(Context context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mTimeMap = new HashMap<>();

        mContext = context;

        AnalyticsHelper.getTrackedEvents().subscribe(new Action1<AnalyticsEvent>() {
            @Override
            public void call(final AnalyticsEvent event) {
                handleLogEventByType(event);
            }
        });
    }

    private void handleLogEventByType(AnalyticsEvent event) {
        switch (event.getType()) {
            case Normal:
                logEvent(event);
                break;

            case BeginTimed:
                timeEvent(event);
                break;

            case EndTimed:
                // Only the name is passed on, so the end event's own params are never logged.
                logTimedEvent(event.getName());
                break;

            default:
                break;
        }
    }

    private void logEvent(AnalyticsEvent event) {
        mFirebaseAnalytics.logEvent(event.getName(), event.getParamsAsBundle());
    }

    private void timeEvent(AnalyticsEvent event) {
        // A second begin with the same name replaces the earlier entry, so timing restarts.
        mTimeMap.put(event.getName(), Pair.create(event, System.currentTimeMillis()));
    }

    private void logTimedEvent(String ident) {
        // An end with no waiting begin is ignored. For example, a begin at 1000 ms and an end at
        // 3500 ms log the begin event with elapsedTime 2500.
        if (mTimeMap.containsKey(ident)) {
            Pair<AnalyticsEvent, Long> pair = mTimeMap.remove(ident);
            AnalyticsEvent event = pair.first;
            event.getParams().put(KEY_ELAPSED_TIME, System.currentTimeMillis() - pair.second);
            logEvent(event);
        }
    }

    public void setIsEnabled(boolean on) {
        FirebaseAnalytics.getInstance(mContext).setAnalyticsCollectionEnabled(on);
    }

}
