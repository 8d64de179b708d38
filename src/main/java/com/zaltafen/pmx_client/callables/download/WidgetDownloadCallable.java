/*
 * Downloads the file of one widget. The ids, URL and on-disk check come from the wrapped Widget.
 * Image widgets go through the encrypted helper and all other widget types through the plain one.
 * Widgets that are not file widgets are saved under a ".zip" name derived from the widget path.
 * Only the widget travels through a Parcel.
 */
package com.zaltafen.pmx_client.callables.download;

import android.os.Parcel;
import android.os.Parcelable;

import com.zaltafen.pmx_client.enums.WidgetType;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.utils.download.DownloadHelper;
import com.zaltafen.pmx_client.utils.download.EncryptedDownloadHelper;
import com.zaltafen.pmx_client.utils.io.FileHelper;

public class WidgetDownloadCallable extends DownloadCallable implements Parcelable {

    private Widget mWidget;

    public WidgetDownloadCallable(Widget widget) {
        mWidget = widget;
    }

    @Override
    public long getEditionId() {
        return mWidget.getEditionId();
    }

    @Override
    public long getFileId() {
        return mWidget.mId;
    }

    @Override
    protected String getPathToFile() throws PageNotFoundException {
        String pathToWidget = FileHelper.getPathToWidget(mWidget);

        // The last character is dropped and ".zip" is added, so a path "a/b/" becomes "a/b.zip";
        // this assumes the path ends in exactly one character, such as a separator, that should be
        // replaced.
        if (!mWidget.isFileWidget()) {
            pathToWidget = pathToWidget.substring(0, pathToWidget.length() - 1) + ".zip";
        }

        return pathToWidget;
    }

    @Override
    public String getDownloadUrl() {
        return mWidget.getDownloadUrl();
    }

    @Override
    public boolean hasResourceOnDisk() {
        return mWidget.hasResourceOnDisk();
    }

    @Override
    protected DownloadHelper getDownloadHelper() {
        // The choice depends only on the widget type: IMAGE gets an EncryptedDownloadHelper, and
        // every other type gets a plain DownloadHelper.
        return mWidget.getType() == WidgetType.IMAGE ? new EncryptedDownloadHelper() : new DownloadHelper();
    }

    public Widget getWidget() {
        return mWidget;
    }

    public static final Creator<WidgetDownloadCallable> CREATOR = new Creator<WidgetDownloadCallable>() {

        @Override
        public WidgetDownloadCallable createFromParcel(Parcel source) {
            return new WidgetDownloadCallable(source);
        }

        @Override
        public WidgetDownloadCallable[] newArray(int size) {
            return new WidgetDownloadCallable[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only mWidget is parcelled; the private constructor reads it back with the Widget class
        // loader.
        dest.writeParcelable(mWidget, flags);
    }

    private WidgetDownloadCallable(Parcel parcel) {
        super();
        mWidget = parcel.readParcelable(Widget.class.getClassLoader());
    }
}
