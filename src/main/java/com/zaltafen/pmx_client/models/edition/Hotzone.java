/*
 * A tappable rectangle on a page, linked to a widget and an optional widget control. Content, type
 * and id getters dereference mWidget, so setWidget must be called before them, while the icon
 * falls back to a filled circle when there is no control.
 */
package com.zaltafen.pmx_client.models.edition;

import android.graphics.Rect;
import android.text.TextUtils;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.enums.WidgetType;
import com.zaltafen.pmx_client.utils.Dimension;

public class Hotzone
{
   public int mX;
   public int mY;
   public int mWidth;
   public int mHeight;
   private Widget mWidget;
   private WidgetControl mWidgetControl;

   public boolean contains(int x, int y)
   {
      // Rect.contains excludes the right and bottom edges: a zone at 10,10 sized 20x20 contains
      // (29,29) but not (30,30), and a zero width or height contains nothing.
      Rect zone = new Rect(mX, mY, mX + mWidth, mY + mHeight);
      return zone.contains(x, y);
   }

   public void setWidget(Widget widget)
   {
      mWidget = widget;
   }

   public void setWidgetControl(WidgetControl widgetControl)
   {
      mWidgetControl = widgetControl;
   }

   public boolean hasIcon()
   {
      return mWidgetControl != null && !TextUtils.isEmpty(mWidgetControl.mIcon);
   }

   public String getContent()
   {
      return mWidget.mContent;
   }

   public int getWidgetIconId()
   {
      return mWidgetControl == null ? R.string.icon_widget_circle_filled : mWidgetControl.getWidgetIconId();
   }

   public WidgetType getType()
   {
      return mWidget.getType();
   }

   public Widget getWidget()
   {
      return mWidget;
   }

   public long getWidgetId()
   {
      return mWidget.mId;
   }

   public Dimension getDimension()
   {
      return new Dimension(mX, mY, mWidth, mHeight);
   }
}
