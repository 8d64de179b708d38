/*
 * Binds special interests to rows that show a name and a network-loaded icon over alternating
 * backgrounds. The constructor builds a Volley request queue and an ImageLoader backed by a
 * BitmapLruCache. Every row's NetworkImageView loads its icon URL through that single loader, so
 * the rows share one cache. getView hands the row holder to its helpers through the mHolder field.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.base.BaseToolbarAdapter;
import com.zaltafen.pmx_client.models.profile.SpecialInterest;
import com.zaltafen.pmx_client.utils.io.BitmapLruCache;

import java.util.ArrayList;
import java.util.List;

public class ToolbarSpecialInterestsAdapter extends BaseToolbarAdapter<SpecialInterest> {

    protected Context mContext;
    /**
     * Shared by all rows of one adapter; each adapter instance gets its own loader and cache.
     */
    protected ImageLoader mImageLoader;
    private List<SpecialInterest> mSpecialInterests;
    private ViewHolder mHolder;

    public ToolbarSpecialInterestsAdapter(Context context) {
        this(context, new ArrayList<SpecialInterest>());
    }

    public ToolbarSpecialInterestsAdapter(Context context, List<SpecialInterest> specialInterests) {
        mContext = context;
        mSpecialInterests = specialInterests;
        // A new Volley request queue is created for each adapter instance.
        RequestQueue queue = Volley.newRequestQueue(mContext);
        mImageLoader = new ImageLoader(queue, new BitmapLruCache());
    }

    @Override
    public int getCount() {
        return mSpecialInterests.size();
    }

    @Override
    public SpecialInterest getItem(int position) {
        // Returns the typed item directly, so callers need no cast.
        return mSpecialInterests.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mSpecialInterests.get(position).mId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = getViewAndInitHolder(convertView);
        setUpListItemLayout(position);
        return convertView;
    }

    private View getViewAndInitHolder(View convertView) {
        if(convertView == null) convertView = inflateViewAndInitHolder();
        else mHolder = (ViewHolder) convertView.getTag();
        return convertView;
    }

    private View inflateViewAndInitHolder() {
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = inflater.inflate(R.layout.special_interest_list_item, null);
        mHolder = new ViewHolder();
        mHolder.mContainer = (LinearLayout)convertView.findViewById(R.id.special_interest_container);
        mHolder.mImage = (NetworkImageView)convertView.findViewById(R.id.special_interest_image);
        mHolder.mLabel = (TextView)convertView.findViewById(R.id.special_interest_label);
        convertView.setTag(mHolder);
        return convertView;
    }

    private void setUpListItemLayout(int position) {
        SpecialInterest specialInterest = mSpecialInterests.get(position);
        setUpContent(specialInterest);
        setUpBackground(position);
    }

    private void setUpContent(SpecialInterest specialInterest) {
        mHolder.mLabel.setText(specialInterest.mName);
        // Setting the URL on every bind makes a recycled row switch to this item's icon.
        mHolder.mImage.setImageUrl(specialInterest.mIconUri, mImageLoader);
    }

    private void setUpBackground(int position) {
        // Even positions get the secondary selector and odd ones the primary, the reverse of the
        // search adapter's order.
        if(position % 2 == 0) mHolder.mContainer.setBackgroundResource(R.drawable.list_item_secondary_selector);
        else mHolder.mContainer.setBackgroundResource(R.drawable.list_item_primary_selector);
    }

    @Override
    public String getTitle() {
        return mContext.getString(R.string.button_text_social_media);
    }

    @Override
    public void setItems(List<SpecialInterest> listItems) {
        // Replaces the list by reference; addItems afterwards appends into that same list object,
        // which may belong to the caller.
        mSpecialInterests = listItems;
        notifyDataSetChanged();
    }

    @Override
    public void addItems(List<SpecialInterest> listItems) {
        // Appends into the current list, which may be the caller's list given to the constructor
        // or to setItems.
        mSpecialInterests.addAll(listItems);
        notifyDataSetChanged();
    }

    @Override
    public Class<SpecialInterest> getItemClass() {
        return SpecialInterest.class;
    }

    private class ViewHolder {
        private LinearLayout mContainer;
        private NetworkImageView mImage;
        private TextView mLabel;
    }
}
