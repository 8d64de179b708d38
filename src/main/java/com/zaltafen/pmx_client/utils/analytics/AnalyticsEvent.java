package com.zaltafen.pmx_client.utils.analytics;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * One tracked event: a plain event, or the begin or end of a timed event, with its parameters.
 */
public class AnalyticsEvent {

    public enum Type {
        Normal, BeginTimed, EndTimed
    }

    private final Type mType;
    private final String mName;
    private final Map<String, Object> mParams;

    private AnalyticsEvent(Type type, String name, Map<String, Object> params) {
        mType = type;
        mName = name;
        mParams = params;
    }

    public static AnalyticsEvent asNormal(String name, Map<String, Object> params) {
        return new AnalyticsEvent(Type.Normal, name, params);
    }

    public static AnalyticsEvent asBeginTimed(String name, Map<String, Object> params) {
        return new AnalyticsEvent(Type.BeginTimed, name, params);
    }

    /**
     * The end carries no parameters; the tracker logs the matching begin event instead.
     */
    public static AnalyticsEvent asEndTimed(String name) {
        // A fresh mutable map, so callers can add to getParams() on end events as well.
        return new AnalyticsEvent(Type.EndTimed, name, new HashMap<String, Object>());
    }

    public Type getType() {
        return mType;
    }

    public String getName() {
        return mName;
    }

    /**
     * The map itself, not a copy, so the tracker can add the elapsed time to it.
     */
    public Map<String, Object> getParams() {
        return mParams;
    }

    /**
     * Whole numbers become longs, other numbers doubles, everything else its string form.
     */
    public Bundle getParamsAsBundle() {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> param : mParams.entrySet()) {
            Object value = param.getValue();
            // Byte, BigInteger and other Number types are not listed here, so they take the double
            // branch below.
            if (value instanceof Integer || value instanceof Long || value instanceof Short) {
                bundle.putLong(param.getKey(), ((Number) value).longValue());
            } else if (value instanceof Number) {
                bundle.putDouble(param.getKey(), ((Number) value).doubleValue());
            } else {
                // A null value is stored as the string "null", not skipped.
                bundle.putString(param.getKey(), String.valueOf(value));
            }
        }
        return bundle;
    }
}
