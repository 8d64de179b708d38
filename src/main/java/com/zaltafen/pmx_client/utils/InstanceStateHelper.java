/*
 * Keeps typed values in one in-memory map behind a process-wide singleton. instantiate must run
 * before getInstance, which otherwise throws IllegalStateException. Calling instantiate again
 * replaces the instance and with it every stored value. Each getter casts the stored object, so
 * reading a key through a getter of another type throws ClassCastException.
 */
package com.zaltafen.pmx_client.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class to save values on application's instance state. Information will be saved until the
 * application is free from memory
 */
public class InstanceStateHelper {

    private static InstanceStateHelper mInstance;
    /**
     * Values are stored as given, so a list passed to putList is the same object getList later
     * returns, and changes made by either side show on both.
     */
    private Map<String, Object> mStateMap = new HashMap<>();

    /**
     * Create the single instance of this class
     */
    public static void instantiate() {
        mInstance = new InstanceStateHelper();
    }

    public static InstanceStateHelper getInstance() {
        if (null == mInstance) {
            throw new IllegalStateException("You need to instantiate " +
                    "the InstanceStateHelper first - call InstanceStateHelper.instantiate()");
        }

        return mInstance;
    }

    public void putString(String key, String value) {
        mStateMap.put(key, value);
    }

    public String getString(String key) {
        // A missing key yields an empty string; a key stored with a null value still counts as
        // present and yields null.
        return mStateMap.containsKey(key) ? (String) mStateMap.get(key) : "";
    }

    public String getString(String key, String defaultString) {
        return mStateMap.containsKey(key) ? (String) mStateMap.get(key) : defaultString;
    }

    public void putLong(String key, long value) {
        mStateMap.put(key, value);
    }

    public long getLong(String key) {
        return mStateMap.containsKey(key) ? (Long) mStateMap.get(key) : 0;
    }

    public long getLong(String key, long defaultValue) {
        return mStateMap.containsKey(key) ? (Long) mStateMap.get(key) : defaultValue;
    }

    public void putInt(String key, int value) {
        mStateMap.put(key, value);
    }

    public int getInt(String key) {
        return mStateMap.containsKey(key) ? (Integer) mStateMap.get(key) : 0;
    }

    public int getInt(String key, int defaultValue) {
        // Uses get with a null check instead of containsKey, so a missing key and a key mapped to
        // null both give defaultValue.
        Integer value = (Integer) mStateMap.get(key);
        return value != null ? value : defaultValue;
    }

    public void putBoolean(String key, boolean value) {
        mStateMap.put(key, value);
    }

    public boolean getBoolean(String key) {
        return mStateMap.containsKey(key) && (Boolean) mStateMap.get(key);
    }

    public boolean getBoolean(String key, Boolean defaultValue) {
        Boolean value = (Boolean) mStateMap.get(key);
        return value == null ? defaultValue : value;
    }

    public <Item> void putList(String key, List<Item> value) {
        mStateMap.put(key, value);
    }

    public <Item> List<Item> getList(String key) {
        // The fallback is a new ArrayList on each call and is never stored, so adding to it puts
        // nothing into the state.
        return mStateMap.containsKey(key) ? (List<Item>) mStateMap.get(key) : new ArrayList<Item>();
    }

    public <Item> List<Item> getList(String key, List<Item> defaultValue) {
        return mStateMap.containsKey(key) ? (List<Item>) mStateMap.get(key) : defaultValue;
    }

    /**
     * Remove all states
     */
    public void clear() {
        mStateMap.clear();
    }

    /**
     * Remove value with given key
     * @param key the key to be removed
     */
    public void removeValue(String key) {
        mStateMap.remove(key);
    }
}
