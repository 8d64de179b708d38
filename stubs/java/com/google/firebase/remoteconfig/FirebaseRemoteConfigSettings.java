/*
 * Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings (Firebase, not
 * served by any registry).
 */
package com.google.firebase.remoteconfig;

/**
 * Settings of FirebaseRemoteConfig.
 */
public class FirebaseRemoteConfigSettings {

    private final boolean mIsDeveloperModeEnabled;

    private FirebaseRemoteConfigSettings(boolean isDeveloperModeEnabled) {
        mIsDeveloperModeEnabled = isDeveloperModeEnabled;
    }

    public boolean isDeveloperModeEnabled() {
        return mIsDeveloperModeEnabled;
    }

    /**
     * Builds the settings.
     */
    public static class Builder {
        private boolean mIsDeveloperModeEnabled;

        public Builder setDeveloperModeEnabled(boolean enabled) {
            mIsDeveloperModeEnabled = enabled;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(mIsDeveloperModeEnabled);
        }
    }
}
