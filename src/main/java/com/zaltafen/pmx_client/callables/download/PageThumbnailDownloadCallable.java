/*
 * Downloads a page thumbnail from a URL given explicitly instead of the page's own URL. It writes
 * to the thumbnail path from FileHelper and uses a plain DownloadHelper rather than the encrypted
 * one.
 */
package com.zaltafen.pmx_client.callables.download;

import android.os.Parcel;

import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.utils.download.DownloadHelper;
import com.zaltafen.pmx_client.utils.io.FileHelper;

public class PageThumbnailDownloadCallable extends PageDownloadCallable {

    private String mDownloadUrl;

    public PageThumbnailDownloadCallable(Page page, String downloadUrl) {
        super(page);

        mDownloadUrl = downloadUrl;
    }

    @Override
    protected String getPathToFile() {
        return FileHelper.getPathToPageThumbnail(mPage);
    }

    @Override
    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    @Override
    protected DownloadHelper getDownloadHelper() {
        return new DownloadHelper();
    }

    /**
     * A CREATOR of its own is needed so that unparcelling builds this subclass with its URL, not a
     * bare PageDownloadCallable.
     */
    public static final Creator<PageThumbnailDownloadCallable> CREATOR = new Creator<PageThumbnailDownloadCallable>() {

        @Override
        public PageThumbnailDownloadCallable createFromParcel(Parcel source) {
            return new PageThumbnailDownloadCallable(source);
        }

        @Override
        public PageThumbnailDownloadCallable[] newArray(int size) {
            return new PageThumbnailDownloadCallable[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The page is written first and then the URL; the parcel constructor must read them in
        // this same order.
        dest.writeParcelable(mPage, flags);
        dest.writeString(mDownloadUrl);
    }

    private PageThumbnailDownloadCallable(Parcel parcel) {
        // super() leaves mPage null, so both fields are filled from the parcel here.
        super();
        mPage = parcel.readParcelable(Page.class.getClassLoader());
        mDownloadUrl = parcel.readString();
    }
}
