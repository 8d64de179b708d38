/*
 * Debug settings screen that lets each Branding boolean flag be switched from a checkbox. On
 * creation it loads the preference XML, then for each known key sets the checkbox from the current
 * Branding value and registers this fragment as its click listener. A click writes the checkbox's
 * new state back to the matching Branding flag. The mapping from string-resource key to Branding
 * id is written out twice, in initPreferences and in onPreferenceClick, so a new flag needs an
 * entry in both places and in the XML.
 */
package com.zaltafen.pmx_client.fragments;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.utils.Branding;

public class DebugBrandingSettingsFragment extends PreferenceFragment
        implements Preference.OnPreferenceClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences must be loaded before initPreferences, which looks each one up by key.
        addPreferencesFromResource(R.xml.debug_branding_settings);
        initPreferences();
    }

    private void initPreferences() {
        // Several Branding ids differ from their key names: the signing key maps to
        // sign_in_enabled, the left menu key to filter_menu_enabled and the user subscriptions key
        // to active_subscription_view_enabled, and onPreferenceClick must use the same pairs.
        initPreference(R.string.debug_bookmarks_enabled_key, "bookmarks_enabled");
        initPreference(R.string.debug_help_enabled_key, "help_enabled");
        initPreference(R.string.debug_deletion_mode_enabled_key, "deletion_mode_enabled");
        initPreference(R.string.debug_paypal_enabled_key, "paypal_enabled");
        initPreference(R.string.debug_registration_enabled_key, "registration_enabled");
        initPreference(R.string.debug_search_enabled_key, "search_enabled");
        initPreference(R.string.debug_sharing_enabled_key, "sharing_enabled");
        initPreference(R.string.debug_signing_enabled_key, "sign_in_enabled");
        initPreference(R.string.debug_voucher_enabled_key, "voucher_enabled");
        initPreference(R.string.debug_hotzone_highlighting_enabled_key, "reader_hotzone_highlighting_enabled");
        initPreference(R.string.debug_image_gallery_enabled_key, "reader_image_gallery_enabled");
        initPreference(R.string.debug_left_menu_enabled_key, "filter_menu_enabled");
        initPreference(R.string.debug_page_numbers_enabled_key, "reader_page_numbers_enabled");
        initPreference(R.string.debug_sharing_email_enabled_key, "sharing_email_enabled");
        initPreference(R.string.debug_sharing_facebook_enabled_key, "sharing_facebook_enabled");
        initPreference(R.string.debug_user_subscriptions_enabled_key, "active_subscription_view_enabled");
        initPreference(R.string.debug_reader_orientation_landscape_enabled_key,
                "reader_orientation_landscape_enabled");
        initPreference(R.string.debug_reader_orientation_portrait_enabled_key,
                "reader_orientation_portrait_enabled");
        initPreference(R.string.debug_selectable_text_mode_enabled_key, "reader_selectable_text_mode_enabled");
        initPreference(R.string.debug_swipeable_image_gallery_enabled_key,
                "reader_image_gallery_swipeable_enabled");
        initPreference(R.string.debug_search_highlighting_enabled_key, "reader_search_highlighting_enabled");
    }

    /**
     * Looks the checkbox up by the resolved string key; a key absent from the XML yields null and
     * is skipped, so that flag gets no listener and is never written from this screen.
     */
    private void initPreference(int keyResId,String brandingId){
        // The cast assumes every listed key belongs to a CheckBoxPreference in the XML.
        CheckBoxPreference pref = (CheckBoxPreference)findPreference(getString(keyResId));
        if(pref != null){
            pref.setOnPreferenceClickListener(this);
            pref.setChecked(Branding.getBoolean(brandingId));
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The cast holds because only initPreference registers this listener, and it does so only
        // on checkboxes. The checkbox has already toggled when this listener runs, so isChecked is
        // the new state.
        boolean isChecked = ((CheckBoxPreference)preference).isChecked();
        // Compares against each key in turn; a preference that matches none writes nothing.
        if(keyEquals(preference, R.string.debug_bookmarks_enabled_key)){
            setBranding("bookmarks_enabled", isChecked);
        }else if(keyEquals(preference, R.string.debug_help_enabled_key)){
            setBranding("help_enabled", isChecked);
        }else if(keyEquals(preference, R.string.debug_deletion_mode_enabled_key)){
            setBranding("deletion_mode_enabled", isChecked);
        }else if(keyEquals(preference, R.string.debug_paypal_enabled_key)){
            setBranding("paypal_enabled", isChecked);
        }else if(keyEquals(preference, R.string.debug_registration_enabled_key)){
            setBranding("registration_enabled", isChecked);
        }else if(keyEquals(preference, R.string.debug_search_enabled_key)){
            setBranding("search_enabled", isChecked);
        }else if(keyEquals(preference, R.string.debug_sharing_enabled_key)){
            setBranding("sharing_enabled", isChecked);
        }else if(keyEquals(preference, R.string.debug_signing_enabled_key)){
            setBranding("sign_in_enabled", isChecked);
        }else if(keyEquals(preference, R.string.debug_voucher_enabled_key)){
            setBranding("voucher_enabled", isChecked);
        }else if(keyEquals(preference, R.string.debug_hotzone_highlighting_enabled_key)){
            setBranding("reader_hotzone_highlighting_enabled", isChecked);
        }else if(keyEquals(preference, R.string.debug_image_gallery_enabled_key)){
            setBranding("reader_image_gallery_enabled", isChecked);
        }else if(keyEquals(preference, R.string.debug_left_menu_enabled_key)){
            setBranding("filter_menu_enabled", isChecked);
        }else if(keyEquals(preference, R.string.debug_page_numbers_enabled_key)){
            setBranding("reader_page_numbers_enabled", isChecked);
        }else if(keyEquals(preference, R.string.debug_sharing_email_enabled_key)){
            setBranding("sharing_email_enabled", isChecked);
        }else if(keyEquals(preference, R.string.debug_sharing_facebook_enabled_key)){
            setBranding("sharing_facebook_enabled", isChecked);
        }else if(keyEquals(preference, R.string.debug_user_subscriptions_enabled_key)){
            setBranding("active_subscription_view_enabled", isChecked);
        }else if(keyEquals(preference, R.string.debug_reader_orientation_landscape_enabled_key)){
            setBranding("reader_orientation_landscape_enabled", isChecked);
        }else if(keyEquals(preference, R.string.debug_reader_orientation_portrait_enabled_key)){
            setBranding("reader_orientation_portrait_enabled", isChecked);
        }else if(keyEquals(preference, R.string.debug_selectable_text_mode_enabled_key)){
            setBranding("reader_selectable_text_mode_enabled", isChecked);
        }else if(keyEquals(preference, R.string.debug_swipeable_image_gallery_enabled_key)){
            setBranding("reader_image_gallery_swipeable_enabled", isChecked);
        }else if(keyEquals(preference, R.string.debug_search_highlighting_enabled_key)){
            setBranding("reader_search_highlighting_enabled", isChecked);
        }
        // Returning false leaves the click unconsumed, so the framework's further click handling
        // still runs.
        return false;
    }

    private void setBranding(String key, boolean value) {
        Branding.setBoolean(key, value);
    }

    private boolean keyEquals(Preference preference, int keyResid) {
        String key = preference.getKey();
        // A preference without a key never matches.
        return key != null && key.equals(getString(keyResid));
    }
}
