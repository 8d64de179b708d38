/*
 * Supplies toolbar gallery cells for an edition's image widgets, loading each widget file through
 * the decrypting bitmap loader. getView stores the parent's context, reuses or inflates the cell
 * and its holder, then fills it; failures while filling are logged and leave the cell as it was.
 * refreshVisibleImages lets a caller redraw the gallery only when a changed widget is currently on
 * screen.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.base.BaseToolbarAdapter;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.utils.io.BitmapLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of a {@link BaseToolbarAdapter}.
 * The adapter handles the widget gallery and shows all embedded images of an edition
 *
 */
public class ToolbarImageAdapter extends BaseToolbarAdapter<Widget> {


	private class ViewHolder {
		ImageView mImageView;
	}


	private static final String LOG_TAG = ToolbarImageAdapter.class.getSimpleName();
	private List<Widget> mImageWidgets = new ArrayList<>();
	private Context mContext;
	/**
	 * Holds the holder of the cell currently being bound and is replaced on every getView call.
	 */
	private ViewHolder mHolder;


	public ToolbarImageAdapter(List<Widget> imageWidgets) {
		mImageWidgets = imageWidgets;
	}


	/**
	 * Starts with an empty list of image widgets.
	 */
	public ToolbarImageAdapter() {
		this(new ArrayList<Widget>());
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The context has to be stored first, because inflation below reads mContext.
		initContext(parent);
		convertView = getViewAndInitHolder(convertView);
		trySetUpListItemLayout(position);
		return convertView;
	}


	private void initContext(ViewGroup parent) {
		mContext = parent.getContext();
	}


	private View getViewAndInitHolder(View convertView) {
		if (convertView == null) {
			convertView = inflateViewAndInitHolder();
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		return convertView;
	}


	private View inflateViewAndInitHolder() {
		View convertView = LayoutInflater.from(mContext).inflate(R.layout.toolbar_adapter_item_image_gallery, null);
		mHolder = new ViewHolder();
		mHolder.mImageView = (ImageView) convertView.findViewById(R.id.toolbar_adapter_image_item_image);
		convertView.setTag(mHolder);
		return convertView;
	}


	private void trySetUpListItemLayout(int position) {
		try {
			setUpListItemLayout(position);
		} catch (Exception e) {
			// Both the declared checked exceptions and runtime errors such as an index out of
			// range are logged here instead of failing the whole list.
			Log.e(LOG_TAG, ":: trySetUpListItemLayout ::" + e, e);
		}
	}


	private void setUpListItemLayout(int position) throws EditionNotFoundException,
			PageNotFoundException {
		Widget widget = mImageWidgets.get(position);
        // The widget's file is read through the decrypting loader, so the file on disk is not
        // shown directly.
        BitmapLoader.loadDecryptedBitmapWithAnimation(widget.getFilePath(),
                mHolder.mImageView, null);
	}


	@Override
	public long getItemId(int position) {
		return mImageWidgets.get(position).mId;
	}


	@Override
	public Object getItem(int position) {
		return mImageWidgets.get(position);
	}


	@Override
	public int getCount() {
		return mImageWidgets.size();
	}


	@Override
	public boolean isEmpty() {
		// A null list counts as empty here.
		return mImageWidgets == null || mImageWidgets.isEmpty();
	}


	@Override
	public String getTitle() {
		return PMXApplication.getInstance().getString(R.string.toolbar_title_images);
	}


	@Override
	public void setItems(List<Widget> widgets) {
		// The given list is kept by reference; addItems appends into it, so an unmodifiable list
		// makes addItems throw.
		this.mImageWidgets = widgets;
		notifyDataSetChanged();
	}


	@Override
	public void addItems(List<Widget> widgets) {
		this.mImageWidgets.addAll(widgets);
		notifyDataSetChanged();
	}

	@Override
	public Class<Widget> getItemClass() {
		return Widget.class;
	}

	/**
	 * Only the visible window is checked: with firstVisiblePosition 4 and visibleItemCount 3,
	 * indices 4, 5 and 6 are compared with widgetId. The first match redraws the whole list once
	 * and stops the loop. The window must lie inside the list, or get throws
	 * IndexOutOfBoundsException.
	 */
	public void refreshVisibleImages(long widgetId, int firstVisiblePosition, int visibleItemCount) {
		for (int i = 0; i < visibleItemCount; i++) {
			if (widgetId == mImageWidgets.get(firstVisiblePosition + i).mId) {
				notifyDataSetChanged();
				break;
			}
		}
	}
}
