/*
 * Parses the user profile and applies it in two phases. First it merges every link the profile
 * carries into the API URLs stored in preferences. It writes those URLs and the profile's feature
 * flags to preferences, copies the download-related flags to DownloadManager, and hands the URLs
 * to ServerUrlHolder. Then it stores categories, subscription types, special interests, external
 * links and topic settings, creates a first category selection if none exists, and finally saves
 * the profile row. Most steps catch and log their own failures, so a missing link or list leaves
 * the other steps running.
 */
package com.zaltafen.pmx_client.task.persistence;

import com.zaltafen.pmx_client.callables.persistence.PersistCategoriesCallable;
import com.zaltafen.pmx_client.callables.persistence.PersistExternalLinksCallable;
import com.zaltafen.pmx_client.callables.persistence.PersistSpecialInterestsCallable;
import com.zaltafen.pmx_client.callables.persistence.PersistSubscriptionTypesCallable;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.json.DataNotInJsonException;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.CategorySelection;
import com.zaltafen.pmx_client.models.profile.Profile;
import com.zaltafen.pmx_client.models.profile.TopicSettings;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.tools.ApiUrls;

import java.io.Reader;
import java.util.List;

public class PersistProfileResponseTask extends BasePersistJsonResponseTask<Profile> {

    public PersistProfileResponseTask(final TaskListener<Profile> taskListener) {
        super(taskListener);
    }

    @Override
    protected Profile parseJson(final Reader reader) throws Exception {
        return GsonHelper.parseProfileFromReader(reader);
    }

    @Override
    protected void persistJson(final Profile profile) {
        // Links and preferences are written before any database work and outside any catch here.
        // An exception in that phase therefore skips all database persistence and fails the task
        // through the base class.
        storeLinksInPreferences(profile);
        tryPersistProfile(profile);
    }

    private void storeLinksInPreferences(final Profile profile) {
        // Starting from the stored URLs means a link absent from this profile keeps its earlier
        // value instead of being cleared.
        final ApiUrls apiUrls = PreferencesHelper.getApiUrls();
        // URLs are filled in before they are saved to preferences and given to ServerUrlHolder, so
        // both receive the merged set.
        setProfileUrls(profile, apiUrls);
        setSharedPreferences(profile, apiUrls);
        setApiUrls(apiUrls);
    }

    /**
     * Each setter handles its own LinkNotInJsonException, so one missing link does not stop the
     * rest.
     */
    private void setProfileUrls(final Profile profile, final ApiUrls apiUrls) {
        trySetProfileIconUrl(profile, apiUrls);
        trySetVouchersUrl(profile, apiUrls);
        trySetGCMRegisterIdUrl(profile, apiUrls);
        trySetSearchUrl(profile, apiUrls);
        trySetPromotionUrl(profile, apiUrls);
        trySetCoversUrl(profile, apiUrls);
        trySetArticlesUrl(profile, apiUrls);
        trySetSectionsUrl(profile, apiUrls);
        trySetPlacesUrl(profile, apiUrls);
        trySetPlacesCheckUrl(profile, apiUrls);
    }

    /**
     * This pattern is shared by the trySet methods below: assign the link when the profile has it,
     * otherwise log the message and leave the field as loaded.
     */
    private void trySetProfileIconUrl(final Profile profile, final ApiUrls apiUrls) {
        try {
            apiUrls.mProfileIconUrl = profile.getIconUrl();
        } catch (final LinkNotInJsonException exception) {
            logException(":: trySetProfileIconUrl :: " + exception.getMessage());
        }
    }

    private void trySetVouchersUrl(final Profile profile, final ApiUrls apiUrls) {
        try {
            apiUrls.mVouchersUrl = profile.getVouchersUrl();
        } catch (final LinkNotInJsonException exception) {
            logException(":: trySetVouchersUrl :: " + exception.getMessage());
        }
    }

    private void trySetGCMRegisterIdUrl(final Profile profile, final ApiUrls apiUrls) {
        try {
            apiUrls.mGCMRegisterIdUrl = profile.getGCMRegisterIdUrl();
        } catch (final LinkNotInJsonException exception) {
            logException(":: trySetGCMRegisterIdUrl :: " + exception.getMessage());
        }
    }

    private void trySetSearchUrl(final Profile profile, final ApiUrls apiUrls) {
        try {
            apiUrls.mSearchUrl = profile.getSearchUrl();
        } catch (final LinkNotInJsonException exception) {
            logException(":: trySetSearchUrl :: " + exception.getMessage());
        }
    }

    private void trySetPromotionUrl(final Profile profile, final ApiUrls apiUrls) {
        try {
            apiUrls.mPromotionUrl = profile.getPromotionUrl();
        } catch (final LinkNotInJsonException exception) {
            logException(":: trySetPromotionUrl :: " + exception.getMessage());
        }
    }

    private void trySetCoversUrl(final Profile profile, final ApiUrls apiUrls){
        try {
            apiUrls.mCoversUrl = profile.getCoversUrl();
        } catch (final LinkNotInJsonException exception) {
            logException(":: trySetCoversUrl :: " + exception.getMessage());
        }
    }

    private void trySetArticlesUrl(final Profile profile, final ApiUrls apiUrls){
        try {
            apiUrls.mArticlesUrl = profile.getArticlesUrl();
        } catch (final LinkNotInJsonException exception) {
            logException(":: trySetArticlesUrl :: " + exception.getMessage());
        }
    }

    private void trySetSectionsUrl(final Profile profile, final ApiUrls apiUrls){
        try {
            apiUrls.mSectionsUrl = profile.getSectionsUrl();
        } catch (final LinkNotInJsonException exception) {
            logException(":: trySetSectionsUrl :: " + exception.getMessage());
        }
    }

    private void trySetPlacesUrl(final Profile profile, final ApiUrls apiUrls){
        try {
            apiUrls.mPlacesUrl = profile.getPlacesUrl();
        } catch (final LinkNotInJsonException exception) {
            logException(":: trySetPlacesUrl :: " + exception.getMessage());
        }
    }

    private void trySetPlacesCheckUrl(final Profile profile, final ApiUrls apiUrls){
        try {
            apiUrls.mPlacesCheckUrl = profile.getPlacesCheckUrl();
        } catch (final LinkNotInJsonException exception) {
            logException(":: trySetPlacesCheckUrl :: " + exception.getMessage());
        }
    }

    private void setSharedPreferences(final Profile profile, final ApiUrls apiUrls) {
        PreferencesHelper.setApiUrls(apiUrls);
        PreferencesHelper.setCdnUrl(profile.mCdnUrl);
        PreferencesHelper.setOnlineSearchEnabled(profile.mIsOnlineSearchEnabled);
        PreferencesHelper.setIsPdfEnabled(profile.mIsPdfEnabled);
        PreferencesHelper.setIsTTSTextWidgetEnabled(profile.mIsTTSTextWidgetEnabled);
        PreferencesHelper.setIsPdfShareViaEmailEnabled(profile.mIsPdfShareViaEmailEnabled);
        PreferencesHelper.setUseCategorizedSubscriptions(profile.mUseCategorizedSubscriptions);
        PreferencesHelper.setWidgetIconShowMode(profile.mWidgetIconShowMode);
        PreferencesHelper.setUseUncutCovers(profile.mUseUncutCovers);
        PreferencesHelper.setKeepUnpublishedDownloads(profile.mKeepUnpublishedDownloads);
        // The CDN address, PDF flag and unpublished-download flag go to DownloadManager as well as
        // to preferences.
        DownloadManager.getInstance().setCdnUrl(profile.mCdnUrl);
        DownloadManager.getInstance().setShouldDownloadPdf(profile.mIsPdfEnabled);
        DownloadManager.getInstance().setKeepUnpublishedDownloads(profile.mKeepUnpublishedDownloads);
    }

    private void setApiUrls(final ApiUrls apiUrls) {
        try {
            // An ApiNotInitializedException is logged and not rethrown; the preferences written
            // just before are unaffected.
            ServerUrlHolder.setApiUrls(apiUrls);
        } catch (final ApiNotInitializedException exception) {
            logException(exception.getMessage());
        }
    }

    /**
     * Catches anything the storage steps do not handle themselves. Such a failure skips the
     * remaining steps, including saving the profile row.
     */
    private void tryPersistProfile(final Profile profile) {
        try {
            persistProfile(profile);
        } catch (final Exception exception) {
            logException(":: tryPersistProfile ::", exception);
        }
    }

    private void persistProfile(final Profile profile) throws Exception {
        // Categories go first and the profile row last, so the row is saved only if no earlier
        // step throws past its own catch.
        tryPersistCategories(profile);
        tryPersistSubscriptionTypes(profile);
        tryPersistSpecialInterests(profile);
        tryPersistExternalLinks(profile);
        tryPersistTopicSettings(profile);
        DatabaseHelper.createOrUpdateProfile(profile);
    }

    private void tryPersistCategories(final Profile profile) {
        // A failure storing categories is logged in the overload below and does not stop the
        // category selection check.
        tryPersistCategories(profile.getCategoriesFromJson());
        handlePersistCurrentCategorySelection(profile);
    }

    private void tryPersistCategories(final List<Category> categories) {
        try {
            new PersistCategoriesCallable(categories).call();
        } catch (final Exception exception) {
            logException(":: tryPersistCategories ::", exception);
        }
    }

    private void handlePersistCurrentCategorySelection(final Profile profile) {
        final String coversUrl = getCoversUrl(profile);
        // Zero means no current selection has been stored, so one is created only for the first
        // profile that reaches this point. Later profiles leave the existing selection and its
        // covers URL unchanged.
        if (PreferencesHelper.getCurrentCategorySelectionId() == 0) {
            CategorySelection selection = CategorySelection.create(coversUrl);
            DatabaseHelper.createOrUpdateCategorySelection(selection);
            // Stores the id the selection reports after being saved, making it the current
            // selection for later runs.
            PreferencesHelper.setCurrentCategorySelectionId(selection.getId());
        }
    }

    private String getCoversUrl(final Profile profile) {
        try {
            return profile.getCoversUrl();
        } catch (final LinkNotInJsonException exception) {
            logException(":: getCoversUrl ::", exception);
            // With no covers link, the first selection is created with an empty covers URL rather
            // than failing.
            return "";
        }
    }

    private void tryPersistSubscriptionTypes(final Profile profile) {
        try {
            new PersistSubscriptionTypesCallable(profile.getSubscriptionTypesFromJson()).call();
        } catch (final Exception exception) {
            logException(":: tryPersistSubscriptionTypes :: " + exception.getMessage());
        }
    }

    private void tryPersistSpecialInterests(final Profile profile) {
        try {
            new PersistSpecialInterestsCallable(profile.getSpecialInterestsFromJson()).call();
        } catch (final Exception exception) {
            logException(":: tryPersistSpecialInterests :: " + exception.getMessage());
        }
    }

    private void tryPersistExternalLinks(final Profile profile) {
        try {
            new PersistExternalLinksCallable(profile.getExternalLinksFromJson()).call();
        } catch (final Exception exception) {
            logException(":: tryPersistExternalLinks :: " + exception.getMessage());
        }
    }

    private void tryPersistTopicSettings(final Profile profile) {
        try {
            persistTopicSettings(profile);
        } catch (final DataNotInJsonException exception) {
            logException(":: tryPersistTopicSettings :: " + exception.getMessage());
        }
    }

    private void persistTopicSettings(final Profile profile) throws DataNotInJsonException {
        final TopicSettings topicSettings = profile.getTopicSettings();
        // The per-page setting taken from the topic settings is written before the topic settings
        // themselves.
        DatabaseHelper.createOrUpdateTopicsPerPageSetting(topicSettings.getTopicsPerPageSetting());
        DatabaseHelper.createOrUpdateTopicSettings(topicSettings);
    }
}
