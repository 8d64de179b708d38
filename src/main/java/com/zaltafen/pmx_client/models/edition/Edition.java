/*
 * Models one edition: ORMLite stores it in the editions table, Gson fills it from JSON, and it
 * travels between Android components as a Parcelable. Pages come from JSON or from
 * setPages/addPages, and reading position is kept either as a Page reference or as the payment
 * flag; setCurrentPage(Page) and setCurrentPageToPayment each clear the other one. Download counts
 * are derived from the pages and their widgets, with a cached widget count that survives copies
 * made without pages. Preview and PDF decisions combine stored flags with branding and user
 * preferences.
 */
package com.zaltafen.pmx_client.models.edition;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = Edition.DB_TABLE_NAME)
public class Edition implements Parcelable
{
   public static final String DB_TABLE_NAME = "editions";
   public static final String DB_COLUMN_ID = "id";
   public static final String DB_COLUMN_NAME = "name";
   public static final String DB_COLUMN_IS_PREVIEW = "is_preview";
   public static final String DB_COLUMN_NUMBER_OF_PAGES = "number_of_pages";
   public static final String DB_COLUMN_IS_CUR_PAGE_PAYMENT = "is_cur_page_payment";
   public static final String DB_COLUMN_IS_TEXT_MODE_ENABLED = "is_text_mode_enabled";
   public static final String DB_COLUMN_CURRENT_PAGE_ID = "current_page_id";
   public static final String DB_COLUMN_IS_PDF_SUPPORTED = "is_pdf_supported";
   public static final int PAYMENT_PAGE_ID = Integer.MAX_VALUE;
   public static final boolean IS_TEXT_MODE_ENABLED_DEFAULT = true;
   // ----------------------------------------- LOG
   public static final String LOG_TAG = Edition.class.getSimpleName();
   // ----------------------------------------- VARIABLES
   @DatabaseField(columnName = DB_COLUMN_ID, id = true)
   @SerializedName("edition_id")
   public long mId;
   @DatabaseField(columnName = DB_COLUMN_NAME)
   @SerializedName("name")
   public String mName;
   @DatabaseField(columnName = DB_COLUMN_IS_PREVIEW)
   @SerializedName("preview")
   private boolean mIsPreview;
   @DatabaseField(columnName = DB_COLUMN_NUMBER_OF_PAGES)
   @SerializedName("number_of_pages")
   public int mNumberOfPages;
   /**
    * ORMLite stores only the page id in this column and, because of foreignAutoRefresh, loads the
    * full Page row whenever the edition is read.
    */
   @DatabaseField(columnName = DB_COLUMN_CURRENT_PAGE_ID, foreign = true, foreignAutoRefresh = true)
   private Page mCurrentPage;
   /**
    * True means the reader sits on the payment page past the last page; mCurrentPage is then null.
    */
   @DatabaseField(columnName = DB_COLUMN_IS_CUR_PAGE_PAYMENT)
   private boolean mIsCurPagePayment;
   @DatabaseField(columnName = DB_COLUMN_IS_PDF_SUPPORTED)
   @SerializedName("pdf_enabled")
   private boolean mIsPdfSupported;
   @DatabaseField(columnName = DB_COLUMN_IS_TEXT_MODE_ENABLED)
   @SerializedName("text_mode_enabled")
   public boolean mIsTextModeEnabled = IS_TEXT_MODE_ENABLED_DEFAULT;
   /**
    * Not a DatabaseField, so an Edition read from the editions table starts with an empty list
    * until setPages or addPages fills it.
    */
   @SerializedName("pages")
   private List<Page> mPages = new ArrayList<>();
   /**
    * Neither persisted nor sent in JSON; set only by createCopyWithoutPages and the Parcel
    * constructor, and read back when the pages list holds no downloadable widgets.
    */
   private int mDownloadableWidgetsCount;

   public Edition()
   {
   }

   public Edition(long id)
   {
      this();
      mId = id;
   }

   /**
    * The copy shares the same mCurrentPage object and has an empty pages list, so the widget count
    * is frozen first: an edition with 10 pages and 3 downloadable widgets yields a copy whose
    * getDownloadableFilesCount is 0 * 2 + 3 = 3.
    */
   public Edition createCopyWithoutPages()
   {
      Edition edition = new Edition(mId);
      edition.mName = mName;
      edition.mIsPreview = mIsPreview;
      edition.mNumberOfPages = mNumberOfPages;
      edition.mCurrentPage = mCurrentPage;
      edition.mIsCurPagePayment = mIsCurPagePayment;
      edition.mIsTextModeEnabled = mIsTextModeEnabled;
      edition.mIsPdfSupported = mIsPdfSupported;
      edition.mDownloadableWidgetsCount = getDownloadableWidgetsCount();

      return edition;
   }

   private int getDownloadableWidgetsCount()
   {
      List<Widget> downloadableWidgets = getDownloadableWidgets();
      // An empty result also occurs when pages exist but hold no downloadable widgets; the cached
      // field is then returned, which stays 0 unless it was set on a copy or read from a parcel.
      return downloadableWidgets.isEmpty() ? mDownloadableWidgetsCount : downloadableWidgets.size();
   }

   /**
    * Builds a new list on each call by walking every widget of every page in list order.
    */
   public List<Widget> getDownloadableWidgets()
   {
      ArrayList<Widget> downloadableWidgets = new ArrayList<>();

      for (Page page : mPages)
      {
         for (Widget widget : page.getWidgets())
         {
            if (widget.isDownloadableWidget())
            {
               downloadableWidgets.add(widget);
            }
         }
      }

      return downloadableWidgets;
   }

   public List<Page> getPages()
   {
      return mPages;
   }

   public Page getPage(int pageIndex) throws PageNotFoundException
   {
      // Only the upper bound is checked here; a negative index reaches List.get and throws
      // IndexOutOfBoundsException instead.
      if (mPages.size() <= pageIndex)
      {
         throw new PageNotFoundException(pageIndex);
      }

      return mPages.get(pageIndex);
   }

   public void setCurrentPage(Page currentPage)
   {
      mCurrentPage = currentPage;
      mIsCurPagePayment = false;
   }

   public void setCurrentPage(int pageIndex)
   {
      // Compares the page's own mIndex, not its position in mPages.
      if (mCurrentPage != null && mCurrentPage.mIndex == pageIndex)
      {
         return;
      }

      // An index past the end means the reader moved beyond the last page, e.g. index 5 with 5
      // pages; only a preview then switches to payment, otherwise the current page stays
      // unchanged.
      if (mPages.size() > pageIndex)
      {
         setCurrentPage(mPages.get(pageIndex));
      }
      else
      {
         setCurrentPageToPaymentIfNeeded();
      }
   }

   public void setCurrentPageToPaymentIfNeeded()
   {
      if (isPreview())
      {
         setCurrentPageToPayment();
      }
   }

   public void setCurrentPageToPayment()
   {
      mIsCurPagePayment = true;
      mCurrentPage = null;
   }

   /**
    * Also throws while the payment page is selected, since that state keeps mCurrentPage null.
    */
   public Page getCurrentPage() throws PageNotFoundException
   {
      if (mCurrentPage == null)
      {
         throw new PageNotFoundException();
      }
      else
      {
         return mCurrentPage;
      }
   }

   public int getCurrentPageIndex(int defaultPage)
   {
      if (mCurrentPage == null)
      {
         // The payment page is reported as one past the last index, e.g. 5 for 5 pages, which
         // setCurrentPage(int) maps back to payment for previews.
         return mIsCurPagePayment ? mPages.size() : defaultPage;
      }
      else
      {
         return mCurrentPage.mIndex;
      }
   }

   public void setPages(List<Page> pages)
   {
      // Keeps the caller's list itself, so later changes to that list show up here.
      mPages = pages;
   }

   public void addPages(List<Page> pages)
   {
      mPages.addAll(pages);
   }

   /**
    * Removes the edition's directory, then clears and persists the current page; the payment flag
    * is left as it was.
    */
   public void deleteResources()
   {
      FileHelper.deleteFile(FileHelper.getPathToEdition(mId));
      deleteCurrentPage();
   }

   private void deleteCurrentPage()
   {
      mCurrentPage = null;
      // createOrUpdate writes the null current_page_id so the cleared position survives a reload.
      DatabaseAdapter.getInstance().getEditionsDao().createOrUpdate(this);
   }

   public boolean isCurPagePayment()
   {
      return mIsCurPagePayment;
   }

   public int getPagesCount()
   {
      return mPages.size();
   }

   public void getDownloadableFilesCountAsync(AutomaticInvokerTaskListener<Integer> listener)
   {
      // The count walks every widget of every page, so it runs as a background task and
      // AutomaticInvokerTask hands the result to the listener.
      Utils.executeBackgroundTask(new AutomaticInvokerTask<Integer>(listener)
      {
         @Override
         protected Integer doInBackground() throws Exception
         {
            return getDownloadableFilesCount();
         }
      });
   }

   /**
    * For example, 12 pages with 4 downloadable widgets give 12 * 2 + 4 = 28.
    */
   public int getDownloadableFilesCount()
   {
      // two files per page, plus widget resources
      return (mPages.size() * 2) + getDownloadableWidgetsCount();
   }

   public String getFilePath()
   {
      return FileHelper.getPathToEdition(mId);
   }

   public boolean isPreview()
   {
      // A stored preview flag counts only when branding enables the payment page; otherwise every
      // preview check treats the edition as full.
      return mIsPreview && Branding.getBoolean("payment_page_enabled");
   }

   public boolean shouldUsePdf()
   {
      return mIsPdfSupported && PreferencesHelper.isPdfEnabled();
   }

   public boolean isPdfSupported()
   {
      return mIsPdfSupported;
   }

   /**
    * Linear search by page id that returns the page's mIndex, not its list position.
    */
   public int getPageIndex(long pageId) throws PageNotFoundException
   {
      for (Page page : mPages)
      {
         if (page.mId == pageId)
         {
            return page.mIndex;
         }
      }

      throw new PageNotFoundException(pageId);
   }

   @Override
   public int describeContents()
   {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags)
   {
      // The write order must match the read order in Edition(Parcel); booleans go as 1 or 0 ints.
      dest.writeLong(mId);
      dest.writeString(mName);
      dest.writeInt(mIsPreview ? 1 : 0);
      dest.writeInt(mNumberOfPages);
      // Written apart from mPages, so after unparcelling the current page is a separate object
      // from the matching entry in the pages list.
      dest.writeParcelable(mCurrentPage, flags);
      dest.writeInt(mIsCurPagePayment ? 1 : 0);
      dest.writeInt(mIsTextModeEnabled ? 1 : 0);
      dest.writeInt(mIsPdfSupported ? 1 : 0);
      dest.writeInt(mDownloadableWidgetsCount);
      dest.writeTypedList(mPages);
   }

   private Edition(Parcel in)
   {
      // Runs the field initialisers so mPages is a list before readTypedList fills it.
      this();

      mId = in.readLong();
      mName = in.readString();
      mIsPreview = in.readInt() == 1;
      mNumberOfPages = in.readInt();
      mCurrentPage = in.readParcelable(Page.class.getClassLoader());
      mIsCurPagePayment = in.readInt() == 1;
      mIsTextModeEnabled = in.readInt() == 1;
      mIsPdfSupported = in.readInt() == 1;
      mDownloadableWidgetsCount = in.readInt();
      in.readTypedList(mPages, Page.CREATOR);
   }

   public static final Creator<Edition> CREATOR = new Creator<Edition>()
   {
      @Override
      public Edition createFromParcel(Parcel in)
      {
         return new Edition(in);
      }

      @Override
      public Edition[] newArray(int size)
      {
         return new Edition[size];
      }
   };
}
