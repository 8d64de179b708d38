/*
 * Describes one control placed on a widget, a rectangle with an icon name, read from the JSON
 * "controls" array and stored in ORMLite with a foreign key to its Widget. Type, content, page id
 * and local file path are not held here but are read from the linked widget. When no widget is
 * linked, those getters throw WidgetNotFoundException, while setWidgetId() silently does nothing.
 * The icon string is matched against Widget's KEY_ constants to pick a string resource id.
 */
package com.zaltafen.pmx_client.models.edition;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.enums.WidgetType;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.exceptions.WidgetNotFoundException;
import com.zaltafen.pmx_client.interfaces.HasId;

/**
 * Model class for Widget Controls in PM
 */
public class WidgetControl implements HasId<Long> {
    public static final String DB_COLUMN_ICON = "icon";
    public static final String DB_COLUMN_X = "x";
    public static final String DB_COLUMN_Y = "y";
    public static final String DB_COLUMN_WIDTH = "width";
    public static final String DB_COLUMN_HEIGHT = "height";
    public static final String DB_COLUMN_WIDGET_ID = "widget_id";
    public static final String DB_COLUMN_ID = "id";

    @DatabaseField(columnName = DB_COLUMN_ID, id = true)
    @SerializedName("id")
    public long mId;

    @DatabaseField(columnName = DB_COLUMN_X)
    @SerializedName("x")
    public int mX;

    @DatabaseField(columnName = DB_COLUMN_Y)
    @SerializedName("y")
    public int mY;

    @DatabaseField(columnName = DB_COLUMN_WIDTH)
    @SerializedName("width")
    public int mWidth;

    @DatabaseField(columnName = DB_COLUMN_HEIGHT)
    @SerializedName("height")
    public int mHeight;

    @SerializedName("icon")
    @DatabaseField(columnName = DB_COLUMN_ICON)
    public String mIcon;

    /**
     * Stored only as the foreign widget id; foreignAutoRefresh makes ORMLite load the full widget
     * row so that getType() and getContent() see real values. There is no SerializedName, so Gson
     * does not fill it from JSON.
     */
    @DatabaseField(columnName = DB_COLUMN_WIDGET_ID, foreign = true, foreignAutoRefresh = true)
    private Widget mWidget;

    public WidgetControl() {
        // Starting with an empty Widget gives setWidgetId() an object to write the id into, so the
        // foreign key can be set on a control parsed from JSON before it is stored.
        mWidget = new Widget();
    }

    @Override
    public Long getId() {
        return mId;
    }

    public long getWidgetId() throws WidgetNotFoundException {
        // The getters below use this same guard: they name this control's id in the exception
        // instead of failing with a NullPointerException.
        if (mWidget == null) {
            throw new WidgetNotFoundException("No widget found at widget control with id: " + mId);
        }
        return mWidget.mId;
    }

    public void setWidgetId(long widgetId) {
        // With no linked widget the id is dropped without any error, unlike the getters, which
        // throw.
        if (mWidget == null) {
            return;
        }
        mWidget.mId = widgetId;
    }

    public long getPageId() throws WidgetNotFoundException {
        if (mWidget == null) {
            throw new WidgetNotFoundException("No widget found at widget control with id: " + mId);
        }
        return mWidget.getPageId();
    }

    public WidgetType getType() throws WidgetNotFoundException {
        if (mWidget == null) {
            throw new WidgetNotFoundException("No widget found at widget control with id: " + mId);
        }
        return mWidget.getType();
    }

    public String getContent() throws WidgetNotFoundException {
        if (mWidget == null) {
            throw new WidgetNotFoundException("No widget found at widget control with id: " + mId);
        }
        // Reads the widget's field directly, so the result can be null when the widget has no
        // content.
        return mWidget.mContent;
    }

    public String getLocalFilePath() throws EditionNotFoundException, PageNotFoundException, WidgetNotFoundException {
        if (mWidget == null) {
            throw new WidgetNotFoundException("No widget found at widget control with id: " + mId);
        }
        return mWidget.getLocalFilePath();
    }

    public int getWidgetIconId() {
        // Icons are compared with case-sensitive equals against Widget's type keys; "url" and any
        // unmatched icon both end up with the weblink string.
        if (mIcon.equals(Widget.KEY_IMAGE)) {
            return R.string.icon_widget_image;
        }
        if (mIcon.equals(Widget.KEY_TEXT)) {
            return R.string.icon_widget_text;
        }
        if (mIcon.equals(Widget.KEY_AUDIO)) {
            return R.string.icon_widget_audio;
        }
        if (mIcon.equals(Widget.KEY_VIDEO)) {
            return R.string.icon_widget_play;
        }
        if (mIcon.equals(Widget.KEY_EMAIL)) {
            return R.string.icon_widget_email;
        }
        if (mIcon.equals(Widget.KEY_MAPS)) {
            return R.string.icon_widget_map;
        }
        if (mIcon.equals(Widget.KEY_GALLERY)) {
            return R.string.icon_widget_image_gallery;
        }
        if (mIcon.equals(Widget.KEY_FACEBOOK)) {
            return R.string.icon_widget_facebook;
        }
        if (mIcon.equals(Widget.KEY_TWITTER)) {
            return R.string.icon_widget_twitter;
        }
        if (mIcon.equals(Widget.KEY_YOUTUBE)) {
            return R.string.icon_widget_youtube;
        }
        if (mIcon.equals(Widget.KEY_CLASSIC)) {
            return R.string.icon_widget_html;
        }
        if (mIcon.equals(Widget.KEY_PAGE)) {
            return R.string.icon_widget_pagelink;
        }
        if (mIcon.equals(Widget.KEY_URL)) {
            return R.string.icon_widget_weblink;
        }
        return R.string.icon_widget_weblink;
    }

    public boolean isTextWidgetControl() {
        try {
            // A missing widget is reported as false instead of an exception, so callers can use
            // this as a plain check.
            return getType() == WidgetType.TEXT;
        } catch (WidgetNotFoundException e) {
            return false;
        }
    }
}
