/*
 * Opens the app's single SQLite database through OrmLite and hands out one cached DAO per model
 * type. getInstance creates the adapter lazily, and its constructor builds the open helper and
 * then opens and closes a readable connection, so table creation or migration runs at startup
 * rather than on the first query. The inner helper creates every table on a fresh install. When
 * the stored schema version is below DATABASE_VERSION, it applies migration steps keyed on the old
 * version. The outer DAO getters cache their instances in fields of the helper, and the migration
 * code calls those same getters to run its raw ALTER TABLE statements.
 */
package com.zaltafen.pmx_client.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.TableUtils;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.models.Article;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.models.CategoryCategorySelectionRelation;
import com.zaltafen.pmx_client.models.Section;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.edition.WidgetControl;
import com.zaltafen.pmx_client.models.edition.widgetdata.SharedWidgetData;
import com.zaltafen.pmx_client.models.edition.widgetdata.SpecificWidgetData;
import com.zaltafen.pmx_client.models.edition.widgetdata.WidgetDataHolder;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.CategoryCoverRelation;
import com.zaltafen.pmx_client.models.profile.CategoryId;
import com.zaltafen.pmx_client.models.profile.CategorySelection;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.ExternalLink;
import com.zaltafen.pmx_client.models.profile.Place;
import com.zaltafen.pmx_client.models.profile.Profile;
import com.zaltafen.pmx_client.models.profile.Shop;
import com.zaltafen.pmx_client.models.profile.SpecialInterest;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;
import com.zaltafen.pmx_client.models.profile.Topic;
import com.zaltafen.pmx_client.models.profile.TopicSettings;
import com.zaltafen.pmx_client.models.profile.TopicsPerPageSetting;
import com.zaltafen.pmx_client.models.promotion.PromotionElement;
import com.zaltafen.pmx_client.models.user.Subscription;
import com.zaltafen.pmx_client.utils.PreferencesHelper;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Process-wide holder of the open helper; callers get it only through getInstance, since the
 * constructor is private.
 */
public class DatabaseAdapter
{
    private static final String LOG_TAG = DatabaseAdapter.class.getSimpleName();

    /**
     * Created once in the constructor and never replaced, so every cached DAO and every connection
     * comes from this one helper.
     */
    private final DatabaseOpenHelper mHelper;
    /**
     * File name passed to the open helper; changing it makes the app start on a new, empty
     * database file instead of migrating the existing one.
     */
    private static final String DATABASE_NAME = "pressmatrix_v2.db";
    /**
     * Schema version handed to SQLiteOpenHelper; raising it makes onUpgrade run with the stored
     * old version, so each increase needs a matching oldVersion block in handleDatabaseUpgrade
     * and, for new tables, a createTable call in onCreate.
     */
    private static final int DATABASE_VERSION = 15;

    /**
     * Lazily set by getInstance; stays null until the first call.
     */
    private static DatabaseAdapter mInstance = null;

    /**
     * Returns the shared adapter, building it on the first call; later calls return the same
     * object, so all DAOs share one helper.
     */
    public static DatabaseAdapter getInstance()
    {
        if(mInstance == null)
            mInstance = new DatabaseAdapter();

        return(mInstance);
    }

    /**
     * Uses the application object as the context, so the database is tied to the application
     * rather than to an activity.
     */
    private DatabaseAdapter()
    {
        // mHelper is assigned before the database is first opened, because a migration triggered
        // by the next line calls the DAO getters, and those read mHelper.
        mHelper = new DatabaseOpenHelper(PMXApplication.getInstance(), DATABASE_NAME, null, DATABASE_VERSION);
        // Opening a connection makes SQLiteOpenHelper run onCreate or onUpgrade right away; the
        // connection is closed at once because only that side effect is wanted.
        mHelper.getReadableDatabase().close(); // workaround to create database now
    }

    /**
     * Hands out the helper's writable SQLiteDatabase for callers that need raw SQLite access
     * instead of a DAO.
     */
    public SQLiteDatabase getWriteableDatabase()
    {
        return(mHelper.getWritableDatabase());
    }

    /**
     * Each getter in this group follows the same pattern: it creates the DAO for its model class
     * on the first call, stores it in the matching helper field, and returns that stored instance
     * afterwards. RuntimeExceptionDao wraps SQLException in unchecked exceptions, so callers need
     * no try blocks.
     */
    public RuntimeExceptionDao<Cover, Integer> getCoversDao()
    {
        if(mHelper.mCoversDao == null)
            mHelper.mCoversDao = mHelper.getRuntimeExceptionDao(Cover.class);

        return mHelper.mCoversDao;
    }

    public RuntimeExceptionDao<Category, Integer> getCategoriesDao()
    {
        if(mHelper.mCategoriesDao == null)
            mHelper.mCategoriesDao = mHelper.getRuntimeExceptionDao(Category.class);

        return mHelper.mCategoriesDao;
    }

    public RuntimeExceptionDao<SubscriptionType, Integer> getSubscriptionTypesDao()
    {
        if(mHelper.mSubscriptionTypesDao == null)
            mHelper.mSubscriptionTypesDao = mHelper.getRuntimeExceptionDao(SubscriptionType.class);

        return mHelper.mSubscriptionTypesDao;
    }

    public RuntimeExceptionDao<CategoryId, Integer> getCategoryIdsDao()
    {
        if(mHelper.mCategoryIdsDao == null)
            mHelper.mCategoryIdsDao = mHelper.getRuntimeExceptionDao(CategoryId.class);

        return mHelper.mCategoryIdsDao;
    }

    public RuntimeExceptionDao<SpecialInterest, Integer> getSpecialInterestsDao()
    {
        if(mHelper.mSpecialInterestsDao == null)
            mHelper.mSpecialInterestsDao = mHelper.getRuntimeExceptionDao(SpecialInterest.class);

        return mHelper.mSpecialInterestsDao;
    }

    public RuntimeExceptionDao<Subscription, Integer> getSubscriptionsDao()
    {
        if(mHelper.mSubscriptionsDao == null)
            mHelper.mSubscriptionsDao = mHelper.getRuntimeExceptionDao(Subscription.class);

        return mHelper.mSubscriptionsDao;
    }

    /**
     * Same lazy pattern; the Profile DAO is cached in mProfileDao, the one field named in the
     * singular.
     */
    public RuntimeExceptionDao<Profile, Integer> getProfileDao()
    {
        if(mHelper.mProfileDao == null)
            mHelper.mProfileDao = mHelper.getRuntimeExceptionDao(Profile.class);

        return mHelper.mProfileDao;
    }

    public RuntimeExceptionDao<Bookmark, Integer> getBookmarksDao()
    {
        if(mHelper.mBookmarksDao == null)
        	mHelper.mBookmarksDao = mHelper.getRuntimeExceptionDao(Bookmark.class);

        return mHelper.mBookmarksDao;
    }

    public RuntimeExceptionDao<Edition, Integer> getEditionsDao()
    {
        if(mHelper.mEditionsDao == null)
        	mHelper.mEditionsDao = mHelper.getRuntimeExceptionDao(Edition.class);

        return mHelper.mEditionsDao;
    }

    public RuntimeExceptionDao<Page, Integer> getPagesDao()
    {
        if(mHelper.mPagesDao == null)
        	mHelper.mPagesDao = mHelper.getRuntimeExceptionDao(Page.class);

        return mHelper.mPagesDao;
    }

    public RuntimeExceptionDao<Widget, Integer> getWidgetsDao()
    {
        if(mHelper.mWidgetsDao == null)
        	mHelper.mWidgetsDao = mHelper.getRuntimeExceptionDao(Widget.class);

        return mHelper.mWidgetsDao;
    }
    
    /**
     * Same lazy caching as the other getters, for widget controls.
     */
    public RuntimeExceptionDao<WidgetControl, Integer> getWidgetControlsDao()
    {
    	if(mHelper.mWidgetControlsDao == null)
    		mHelper.mWidgetControlsDao = mHelper.getRuntimeExceptionDao(WidgetControl.class);

        return(mHelper.mWidgetControlsDao);    	
    }

    public RuntimeExceptionDao<ExternalLink, Integer> getExternalLinksDao()
    {
        if(mHelper.mExternalLinksDao == null)
        	mHelper.mExternalLinksDao = mHelper.getRuntimeExceptionDao(ExternalLink.class);

        return mHelper.mExternalLinksDao;
    }

    public RuntimeExceptionDao<PromotionElement, Integer> getPromotionElementsDao()
    {
        if(mHelper.mPromotionElementsDao == null)
        	mHelper.mPromotionElementsDao = mHelper.getRuntimeExceptionDao(PromotionElement.class);

        return mHelper.mPromotionElementsDao;
    }

    public RuntimeExceptionDao<CategoryCoverRelation, Integer> getCategoryCoverRelationsDao()
    {
        if(mHelper.mCategoryCoverRelationsDao == null)
        	mHelper.mCategoryCoverRelationsDao = mHelper.getRuntimeExceptionDao(CategoryCoverRelation.class);

        return mHelper.mCategoryCoverRelationsDao;
    }
    
    public RuntimeExceptionDao<WidgetDataHolder, Integer> getWidgetDataHoldersDao()
    {
        if(mHelper.mWidgetDataHoldersDao == null)
        	mHelper.mWidgetDataHoldersDao = mHelper.getRuntimeExceptionDao(WidgetDataHolder.class);

        return mHelper.mWidgetDataHoldersDao;
    }

    public RuntimeExceptionDao<SharedWidgetData, Integer> getSharedWidgetDatasDao()
    {
        if(mHelper.mSharedWidgetDatasDao == null)
        	mHelper.mSharedWidgetDatasDao = mHelper.getRuntimeExceptionDao(SharedWidgetData.class);

        return mHelper.mSharedWidgetDatasDao;
    }

    public RuntimeExceptionDao<SpecificWidgetData, Integer> getSpecificWidgetDatasDao()
    {
        if(mHelper.mSpecificWidgetDatasDao == null)
        	mHelper.mSpecificWidgetDatasDao = mHelper.getRuntimeExceptionDao(SpecificWidgetData.class);

        return mHelper.mSpecificWidgetDatasDao;
    }
    
    /**
     * Cached DAO for the join rows between categories and category selections; deleting selections
     * does not touch these rows.
     */
    public RuntimeExceptionDao<CategoryCategorySelectionRelation, Integer> getCategoryCategorySelectionRelationsDao()
    {
        if(mHelper.mCategoryCategorySelectionRelationsDao == null)
        	mHelper.mCategoryCategorySelectionRelationsDao = mHelper.getRuntimeExceptionDao(CategoryCategorySelectionRelation.class);

        return mHelper.mCategoryCategorySelectionRelationsDao;
    }

    public RuntimeExceptionDao<CategorySelection, Integer> getCategorySelectionsDao()
    {
        if(mHelper.mCategorySelectionsDao == null)
        	mHelper.mCategorySelectionsDao = mHelper.getRuntimeExceptionDao(CategorySelection.class);

        return mHelper.mCategorySelectionsDao;
    }

    public RuntimeExceptionDao<Topic, Integer> getTopicsDao()
    {
        if(mHelper.mTopicsDao == null)
        	mHelper.mTopicsDao = mHelper.getRuntimeExceptionDao(Topic.class);

        return mHelper.mTopicsDao;
    }
    
    public RuntimeExceptionDao<TopicSettings, Integer> getTopicSettingsDao()
    {
        if(mHelper.mTopicSettingsDao == null)
        	mHelper.mTopicSettingsDao = mHelper.getRuntimeExceptionDao(TopicSettings.class);

        return mHelper.mTopicSettingsDao;
    }

    public RuntimeExceptionDao<TopicsPerPageSetting, Integer> getTopicsPerPageSettingsDao()
    {
        if(mHelper.mTopicsPerPageSettingsDao == null)
        	mHelper.mTopicsPerPageSettingsDao = mHelper.getRuntimeExceptionDao(TopicsPerPageSetting.class);

        return mHelper.mTopicsPerPageSettingsDao;
    }

    public RuntimeExceptionDao<Shop, Integer> getShopsDao()
    {
        if(mHelper.mShopsDao == null)
        	mHelper.mShopsDao = mHelper.getRuntimeExceptionDao(Shop.class);

        return mHelper.mShopsDao;
    }
    
    public RuntimeExceptionDao<Article, Integer> getArticlesDao()
    {
        if(mHelper.mArticlesDao == null)
            mHelper.mArticlesDao = mHelper.getRuntimeExceptionDao(Article.class);

        return mHelper.mArticlesDao;
    }

    public RuntimeExceptionDao<Section, Integer> getSectionsDao()
    {
        if(mHelper.mSectionsDao == null)
            mHelper.mSectionsDao = mHelper.getRuntimeExceptionDao(Section.class);

        return mHelper.mSectionsDao;
    }

    public RuntimeExceptionDao<Place, Integer> getPlacesDao()
    {
        if(mHelper.mPlacesDao == null)
            mHelper.mPlacesDao = mHelper.getRuntimeExceptionDao(Place.class);

        return mHelper.mPlacesDao;
    }

    /**
     * Non-static inner class, so calls such as getCoversDao inside it resolve to the enclosing
     * DatabaseAdapter and share its DAO cache.
     */
    private class DatabaseOpenHelper extends OrmLiteSqliteOpenHelper
    {
        /**
         * One cache slot per model type; each starts null and is filled only by the matching
         * getter in the outer class.
         */
        private RuntimeExceptionDao<Cover, Integer> mCoversDao = null;
        private RuntimeExceptionDao<Category, Integer> mCategoriesDao = null;
        private RuntimeExceptionDao<SubscriptionType, Integer> mSubscriptionTypesDao = null;
        private RuntimeExceptionDao<CategoryId, Integer> mCategoryIdsDao = null;
        private RuntimeExceptionDao<SpecialInterest, Integer> mSpecialInterestsDao = null;
        private RuntimeExceptionDao<Subscription, Integer> mSubscriptionsDao = null;
        private RuntimeExceptionDao<Profile, Integer> mProfileDao = null;
        private RuntimeExceptionDao<Bookmark, Integer> mBookmarksDao = null;
        private RuntimeExceptionDao<Edition, Integer> mEditionsDao = null;
        private RuntimeExceptionDao<Page, Integer> mPagesDao = null;
        private RuntimeExceptionDao<Widget, Integer> mWidgetsDao = null;
        private RuntimeExceptionDao<WidgetControl, Integer> mWidgetControlsDao = null;       
        private RuntimeExceptionDao<ExternalLink, Integer> mExternalLinksDao = null;
        private RuntimeExceptionDao<PromotionElement, Integer> mPromotionElementsDao = null;
        private RuntimeExceptionDao<CategoryCoverRelation, Integer> mCategoryCoverRelationsDao = null;
        private RuntimeExceptionDao<WidgetDataHolder, Integer> mWidgetDataHoldersDao = null;
        private RuntimeExceptionDao<SharedWidgetData, Integer> mSharedWidgetDatasDao = null;
        private RuntimeExceptionDao<SpecificWidgetData, Integer> mSpecificWidgetDatasDao = null;
        private RuntimeExceptionDao<CategorySelection, Integer> mCategorySelectionsDao = null;
        private RuntimeExceptionDao<CategoryCategorySelectionRelation, Integer> mCategoryCategorySelectionRelationsDao = null;
        private RuntimeExceptionDao<Topic, Integer> mTopicsDao = null;
        private RuntimeExceptionDao<TopicSettings, Integer> mTopicSettingsDao = null;
        private RuntimeExceptionDao<TopicsPerPageSetting, Integer> mTopicsPerPageSettingsDao = null;
        private RuntimeExceptionDao<Shop, Integer> mShopsDao = null;
        private RuntimeExceptionDao<Article, Integer> mArticlesDao = null;
        private RuntimeExceptionDao<Section, Integer> mSectionsDao = null;
        private RuntimeExceptionDao<Place, Integer> mPlacesDao = null;

        /**
         * The database name, factory and version come from the outer constructor, which passes a
         * null cursor factory.
         */
        public DatabaseOpenHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory, int databaseVersion)
        {
            // The raw resource ormlite_config supplies OrmLite's table configuration, so table
            // setup reads that file instead of inspecting the model annotations at runtime.
            super(context, databaseName, factory, databaseVersion, R.raw.ormlite_config);
        }

        /**
         * Runs only when the database file has no schema yet, and creates tables for all 27 model
         * classes at the current schema.
         */
        @Override
        public void onCreate(SQLiteDatabase database, com.j256.ormlite.support.ConnectionSource connectionSource)
        {
            // All createTable calls share one try block, so a failure on one class skips every
            // class listed after it; the error is only logged, and the database is still marked as
            // created.
            try
            {
                TableUtils.createTable(connectionSource, Cover.class);
                TableUtils.createTable(connectionSource, Category.class);
                TableUtils.createTable(connectionSource, SubscriptionType.class);
                TableUtils.createTable(connectionSource, CategoryId.class);
                TableUtils.createTable(connectionSource, SpecialInterest.class);
                TableUtils.createTable(connectionSource, Subscription.class);
                TableUtils.createTable(connectionSource, Profile.class);
                TableUtils.createTable(connectionSource, Bookmark.class);
                TableUtils.createTable(connectionSource, Edition.class);
                TableUtils.createTable(connectionSource, Page.class);
                TableUtils.createTable(connectionSource, Widget.class);
                TableUtils.createTable(connectionSource, WidgetControl.class);
                TableUtils.createTable(connectionSource, ExternalLink.class);
                TableUtils.createTable(connectionSource, PromotionElement.class);
                TableUtils.createTable(connectionSource, CategoryCoverRelation.class);
                TableUtils.createTable(connectionSource, WidgetDataHolder.class);
                TableUtils.createTable(connectionSource, SharedWidgetData.class);
                TableUtils.createTable(connectionSource, SpecificWidgetData.class);
                TableUtils.createTable(connectionSource, CategorySelection.class);
                TableUtils.createTable(connectionSource, CategoryCategorySelectionRelation.class);
                TableUtils.createTable(connectionSource, Topic.class);
                TableUtils.createTable(connectionSource, TopicSettings.class);
                TableUtils.createTable(connectionSource, TopicsPerPageSetting.class);
                TableUtils.createTable(connectionSource, Shop.class);
                TableUtils.createTable(connectionSource, Article.class);
                TableUtils.createTable(connectionSource, Section.class);
                TableUtils.createTable(connectionSource, Place.class);
            }
            catch(SQLException e)
            {
                // The exception is logged and swallowed, so startup continues even when some
                // tables are missing.
                Log.e(LOG_TAG, ":: onCreate ::" + e.getMessage(), e);
            }
        }

        /**
         * SQLiteOpenHelper calls this when the stored version is lower than DATABASE_VERSION;
         * newVersion is used only for the log line.
         */
        @Override
        public void onUpgrade(SQLiteDatabase database, com.j256.ormlite.support.ConnectionSource connectionSource, int oldVersion, int newVersion)
        {
            Log.i(LOG_TAG, "upgrading database from " + oldVersion + " to " + newVersion);
            tryHandleDatabaseUpgrade(connectionSource, oldVersion);
        }

        /**
         * Only SQLException is caught here, and the upgrade is then stopped at the step that
         * failed. Steps that already ran stay applied, and the helper still records the new
         * version.
         */
        private void tryHandleDatabaseUpgrade(com.j256.ormlite.support.ConnectionSource connectionSource, int oldVersion)
        {
            try {
                handleDatabaseUpgrade(connectionSource, oldVersion);
            }
            catch (SQLException sqle)
            {
                Log.e(LOG_TAG, ":: tryHandleDatabaseUpgrade ::", sqle);
            }
        }

        /**
         * Each block runs when oldVersion is below the version that introduced its change, so the
         * steps add up. For example, oldVersion 3 runs the blocks for below 4, 6, 7, 8, 9, 10, 11,
         * 13, 14 and 15, skips both range-limited blocks, and then clears edition JSON URLs.
         */
        private void handleDatabaseUpgrade(com.j256.ormlite.support.ConnectionSource connectionSource,
                                           int                                       oldVersion)
                throws SQLException
        {
            // Covers from version 1 gain the edition_json_url column that
            // removeEditionJsonUrlFromCovers queries at the end of every upgrade.
            if(oldVersion < 2)
            {
                TableUtils.createTable(connectionSource, Subscription.class);
                getCoversDao().executeRaw("ALTER TABLE covers ADD COLUMN edition_json_url VARCHAR;");
            }
            
            // Creates the promotion elements table and the covers column that points to it.
            if(oldVersion < 4)
            {
                TableUtils.createTable(connectionSource, PromotionElement.class);
                getCoversDao().executeRaw("ALTER TABLE covers ADD COLUMN promotion_element_id BIGINT;");
            }
            
            // Runs only for oldVersion 4. Older databases got promotion_elements from createTable
            // in the previous block, built from the current class configuration.
            if(oldVersion < 5 && oldVersion > 3)
            {
                getCoversDao().executeRaw("ALTER TABLE promotion_elements ADD COLUMN tracking_url VARCHAR;");
                getCoversDao().executeRaw("ALTER TABLE promotion_elements ADD COLUMN display_mode VARCHAR;");
                getCoversDao().executeRaw("ALTER TABLE promotion_elements ADD COLUMN background_color VARCHAR;");
            }
            
            // Adds a last-opened date column to covers.
            if(oldVersion < 6)
            {
                getCoversDao().executeRaw("ALTER TABLE covers ADD COLUMN last_opened_date DATE;");
            }
            
            // The profile ALTER is sent through the covers DAO; executeRaw runs any SQL text, so
            // the DAO used does not matter.
            if(oldVersion < 7)
            {
            	TableUtils.createTable(connectionSource, CategoryCoverRelation.class);
                getCoversDao().executeRaw("ALTER TABLE profile ADD COLUMN earliest_publish_date DATE;");
            }
            
            // Adds the widget data tables and the two columns that point into them.
            if(oldVersion < 8)
            {
            	TableUtils.createTable(connectionSource, WidgetDataHolder.class);
            	TableUtils.createTable(connectionSource, SharedWidgetData.class);
            	TableUtils.createTable(connectionSource, SpecificWidgetData.class);
                getWidgetsDao().executeRaw("ALTER TABLE widgets ADD COLUMN data_holder_id BIGINT;");
                getEditionsDao().executeRaw("ALTER TABLE editions ADD COLUMN is_text_mode_enabled BOOL;");
            }

            // Category columns use Category.DB_TABLE_NAME, while the other statements hard-code
            // their table names, so renaming a table means editing these strings as well.
            if(oldVersion < 9)
            {
                getCategoriesDao().executeRaw("ALTER TABLE " + Category.DB_TABLE_NAME + " ADD COLUMN parent_id BIGINT;");
                getCategoriesDao().executeRaw("ALTER TABLE " + Category.DB_TABLE_NAME + " ADD COLUMN image_url VARCHAR;");
                getCategoriesDao().executeRaw("ALTER TABLE " + Category.DB_TABLE_NAME + " ADD COLUMN topic_id BIGINT;");
                getCategoriesDao().executeRaw("ALTER TABLE covers ADD COLUMN published_at_as_string VARCHAR;");
                getCategoriesDao().executeRaw("ALTER TABLE covers ADD COLUMN shop_id BIGINT;");
            	TableUtils.createTable(connectionSource, CategorySelection.class);
            	TableUtils.createTable(connectionSource, CategoryCategorySelectionRelation.class);
                TableUtils.createTable(connectionSource, Topic.class);
                TableUtils.createTable(connectionSource, TopicSettings.class);
                TableUtils.createTable(connectionSource, TopicsPerPageSetting.class);
                TableUtils.createTable(connectionSource, Shop.class);
            }

            // Adds PDF support flags to editions and pages, plus a PDF URL for pages.
            if(oldVersion < 10)
            {
                getEditionsDao().executeRaw("ALTER TABLE editions ADD COLUMN is_pdf_supported BOOL;");
                getPagesDao().executeRaw("ALTER TABLE pages ADD COLUMN is_pdf_supported BOOL;");
                getPagesDao().executeRaw("ALTER TABLE pages ADD COLUMN pdf_url VARCHAR;");
            }

            // Adds cover language and PDF URL columns, then tries the widgets column.
            if(oldVersion < 11)
            {
                getCoversDao().executeRaw("ALTER TABLE covers ADD COLUMN language VARCHAR;");
                getCoversDao().executeRaw("ALTER TABLE covers ADD COLUMN pdf_url VARCHAR;");
                // Wrapped separately so that a failure on the widgets column is logged without
                // stopping the upgrade.
                tryAddEditionIdColumnToWidgetTable();
            }

            // Runs only for oldVersion 7 to 11, where the category cover relation table existed
            // before this upgrade; for older versions the table was created earlier in this same
            // run.
            if(oldVersion < 12 && oldVersion > 6)
            {
                // Keeps only the category selection whose internal_id matches the id stored in
                // preferences and removes the others. A failure is logged and does not stop the
                // table rebuild below.
                tryDeleteAllCategorySelectionsExcept(PreferencesHelper.getCurrentCategorySelectionId());
                // Drops the table while ignoring errors, then recreates it, which empties every
                // stored category cover relation.
                TableUtils.dropTable(connectionSource, CategoryCoverRelation.class, true);
            	TableUtils.createTable(connectionSource, CategoryCoverRelation.class);
            }
            
            if(oldVersion < 13)
            {
                getCoversDao().executeRaw("ALTER TABLE covers ADD COLUMN is_landscape_single_page BOOL;");
            }

            // Adds the places table.
            if(oldVersion < 14)
            {
                TableUtils.createTable(connectionSource, Place.class);
            }

            // Adds the articles and sections tables.
            if(oldVersion < 15)
            {
                TableUtils.createTable(connectionSource, Article.class);
                TableUtils.createTable(connectionSource, Section.class);
            }

            // Runs on every upgrade, whatever oldVersion is, after all the schema steps, so the
            // edition_json_url column it queries exists by then.
            removeEditionJsonUrlFromCovers();
        }

        /**
         * Catches Exception rather than SQLException because executeRaw on a RuntimeExceptionDao
         * throws unchecked exceptions; any failure becomes a warning, and the upgrade continues.
         */
        private void tryAddEditionIdColumnToWidgetTable() {
            try {
                getWidgetsDao().executeRaw("ALTER TABLE widgets ADD COLUMN edition_id BIGINT;");
            }
            catch (Exception e)
            {
                Log.w(LOG_TAG, " :: tryAddEditionIdColumnToWidgetTable :: " + e.getMessage());
            }
        }

        /**
         * Public wrapper that logs an SQLException instead of passing it on; callers cannot tell
         * whether any rows were deleted.
         */
        public void tryDeleteAllCategorySelectionsExcept(long categorySelectionId)
        {
            try
            {
                deleteAllCategorySelectionsExcept(categorySelectionId);
            }
            catch (SQLException sqle)
            {
                Log.e(LOG_TAG, ":: tryDeleteAllCategorySelectionsExcept ::", sqle);
            }
        }

        /**
         * Deletes every category selection row whose internal_id differs from the given id. If no
         * row has that id, all rows are deleted.
         */
        private void deleteAllCategorySelectionsExcept(long categorySelectionId)
                throws SQLException
        {
            DeleteBuilder<CategorySelection, Integer> deleteBuilder = getCategorySelectionsDao().deleteBuilder();
            Where<CategorySelection, Integer> whereClause = deleteBuilder.where();
            // In SQL, NOT (internal_id = x) is NULL for rows whose internal_id is NULL, so such
            // rows are kept.
            whereClause.not().eq("internal_id", categorySelectionId);

            deleteBuilder.delete();
        }

        /**
         * Sets the edition JSON URL field to null on each cover that still has one and writes each
         * changed cover back.
         */
        private void removeEditionJsonUrlFromCovers()
                throws SQLException
        {
            // Uses the enclosing adapter's cached covers DAO, the same instance that the migration
            // blocks use.
            final RuntimeExceptionDao<Cover, Integer> coversDao = DatabaseAdapter.this.getCoversDao();

            final QueryBuilder<Cover, Integer> queryBuilder = coversDao.queryBuilder();
            // Selects rows whose value is not empty text; rows holding NULL compare as unknown and
            // are not selected, so covers already cleared are not loaded again.
            queryBuilder.where().not().eq("edition_json_url", "");
            // The list is loaded in full before any update, so the updates below do not change
            // which covers are processed.
            final List<Cover> covers = queryBuilder.query();

            // callBatchTasks runs all the updates as one batch instead of committing each update
            // on its own.
            coversDao.callBatchTasks(new Callable<Void>()
            {
                @Override
                public Void call()
                        throws Exception
                {
                    for (Cover currentCover : covers)
                    {
                        // Clearing the field in memory and then calling update writes NULL to the
                        // column for that cover's row.
                        currentCover.mEditionJsonUrl = null;
                        coversDao.update(currentCover);
                    }

                    return null;
                }
            });
        }
    }
}
