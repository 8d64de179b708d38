/*
 * Downloads one edition page through an EncryptedDownloadHelper. The URL, target path, ids and
 * on-disk check all come from the wrapped Page. The class is Parcelable, but only the page is
 * written to the Parcel, so status and retry count start fresh on the receiving side.
 */
package com.zaltafen.pmx_client.callables.download;

import android.os.Parcel;
import android.os.Parcelable;

import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.utils.download.DownloadHelper;
import com.zaltafen.pmx_client.utils.download.EncryptedDownloadHelper;

public class PageDownloadCallable extends DownloadCallable implements Parcelable {

    public static final String LOG_TAG = PageDownloadCallable.class.getSimpleName();

    protected Page mPage;

    /**
     * Leaves mPage null; the subclass's parcel constructor calls this and then fills the page
     * itself.
     */
    public PageDownloadCallable() {
        super();
    }

    public PageDownloadCallable(Page page) {
        mPage = page;
    }

    @Override
    public long getEditionId() {
        return mPage.getEditionId();
    }

    @Override
    public long getFileId() {
        return mPage.mId;
    }

    @Override
    protected String getPathToFile() {
        return mPage.getPageFilePath();
    }

    @Override
    public String getDownloadUrl() {
        return mPage.getDownloadUrl();
    }

    @Override
    public boolean hasResourceOnDisk() {
        return mPage.hasResourceOnDisk();
    }

    @Override
    protected DownloadHelper getDownloadHelper() {
        // A new helper is made for each call(), so cancel() reaches only the download of the
        // current run.
        return new EncryptedDownloadHelper();
    }

    public Page getPage() {
        return mPage;
    }

    public static final Creator<PageDownloadCallable> CREATOR = new Creator<PageDownloadCallable>() {

        @Override
        public PageDownloadCallable createFromParcel(Parcel source) {
            return new PageDownloadCallable(source);
        }

        @Override
        public PageDownloadCallable[] newArray(int size) {
            return new PageDownloadCallable[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the page is written, and the parcel constructor below reads it back the same way;
        // any field added to either must be added to both in the same order.
        dest.writeParcelable(mPage, flags);
    }

    private PageDownloadCallable(Parcel parcel) {
        super();
        mPage = parcel.readParcelable(Page.class.getClassLoader());
    }
}
