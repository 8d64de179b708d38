/*
 * Binds a list of topic tiles, each an image with an optional name label and gradient, to a
 * ListView that shares a header and a background overlay with its base class. Before each data
 * change notification, every topic gets a sized image URL. The size comes from the item dimensions
 * converted to dp, and is made taller when parallax is on. Each row's views are looked up once and
 * kept in the shared mHolder field; getView fills it before the base class reads it through
 * getViewHolder. When an image finishes loading, the progress view is hidden and, if a parallax
 * handler is set, the image position is adjusted on a later pass.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.base.BaseAdapterViewWithHeaderAdapter;
import com.zaltafen.pmx_client.enums.promotion.DisplayMode;
import com.zaltafen.pmx_client.listener.ParallaxItemScrollHandler;
import com.zaltafen.pmx_client.models.profile.Topic;
import com.zaltafen.pmx_client.models.profile.TopicSettings;
import com.zaltafen.pmx_client.utils.ImageUtils;
import com.zaltafen.pmx_client.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class TopicsListAdapter extends BaseAdapterViewWithHeaderAdapter<Topic> {

    private static final String LOG_TAG = TopicsListAdapter.class.getSimpleName();

    /**
     * Display density, set once in the constructor and used to turn the pixel sizes below into dp
     * for the image request.
     */
    private float mDensity;
    /**
     * Item sizes in pixels, set by setTopicItemDimensions; they stay zero until then, which
     * setUpHeights reports instead of resizing rows.
     */
    private int mTopicItemWidth;
    private int mTopicItemHeight;
    private int mListViewHeight;
    private boolean mIsGradientEnabled;
    private boolean mIsGradientTextEnabled;
    private boolean mIsParallaxEnabled;

    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Holder of the row being bound; it is overwritten on every getView, so it is only meaningful
     * during that call and the base class steps that follow it.
     */
    private ViewHolder mHolder;
    /**
     * Kept apart from the base class item list; setTopics replaces only this one, and every count,
     * item and id lookup in this class reads it.
     */
    private List<Topic> mTopics;
    private ParallaxItemScrollHandler<ViewHolder> mParallaxItemScrollHandler;

    public TopicsListAdapter(ListView adapterView) {
        // Starts with no header and an empty list.
        this(adapterView, null, new ArrayList<Topic>());
    }

    public TopicsListAdapter(ListView adapterView, View topicsHeaderContainer, List<Topic> topics) {
        super(adapterView, topicsHeaderContainer, R.id.topics_list_item_container, topics);
        mContext = adapterView.getContext();
        mInflater = LayoutInflater.from(mContext);
        mDensity = mContext.getResources().getDisplayMetrics().density;
        mTopics = topics;
    }

    /**
     * Only stores the sizes; prepared image URLs are recomputed on the next notifyDataSetChanged,
     * so this must be called before it.
     */
    public void setTopicItemDimensions(int topicItemWidth, int topicItemHeight, int listViewHeight) {
        this.mTopicItemWidth = topicItemWidth;
        this.mTopicItemHeight = topicItemHeight;
        this.mListViewHeight = listViewHeight;
    }

    /**
     * Copies the three flags into fields, so later changes to the settings object are not seen
     * until this is called again; they take effect on the next bind.
     */
    public void setTopicSettings(TopicSettings topicSettings) {
        this.mIsGradientEnabled = topicSettings.mIsGradientEnabled;
        this.mIsGradientTextEnabled = topicSettings.mIsGradientTextEnabled;
        this.mIsParallaxEnabled = topicSettings.mIsParallaxEnabled;
    }

    public void setTopics(List<Topic> topics) {
        // Goes through the overridden notifyDataSetChanged, so URLs are prepared for the new list
        // before rows rebind.
        this.mTopics = topics;
        notifyDataSetChanged();
    }

    public void setParallaxItemScrollHandler(ParallaxItemScrollHandler<ViewHolder> parallaxItemScrollHandler) {
        this.mParallaxItemScrollHandler = parallaxItemScrollHandler;
    }

    @Override
    public void notifyDataSetChanged() {
        // URLs are filled in before the notification so that rows bound in response already see
        // them.
        prepareImageUrls();
        super.notifyDataSetChanged();
    }

    private void prepareImageUrls() {
        for (Topic topic : mTopics) {
            tryPrepareImageUrl(topic);
        }
    }

    private void tryPrepareImageUrl(Topic topic) {
        try {
            prepareImageUrl(topic);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryPrepareImageUrl ::", e);
        }
    }

    private void prepareImageUrl(Topic topic) throws Exception {
        // Pixels to dp with truncation, e.g. a 1080 px wide item at density 3.0 asks for a 360
        // wide image.
        final int imageWidth = (int) (mTopicItemWidth / mDensity);
        // With parallax the image must be taller than the row so it can be shifted while
        // scrolling.
        final int itemHeight = mIsParallaxEnabled ? calcTopicItemHeightForParallax() : mTopicItemHeight;
        final int imageHeight = (int) (itemHeight / mDensity);
        final String rawImageUrl = topic.mImageUrl;
        final String preparedImageUrl = ImageUtils.getImageUrlForTopic(rawImageUrl, imageWidth, imageHeight, topic.mGravity);
        topic.mPreparedImageUrl = preparedImageUrl;
    }

    private int calcTopicItemHeightForParallax() {
        // Adds two fifteenths of (list height minus half an item) in integer math, e.g. item 600
        // and list 1800 give 600 + 2 * (1800 - 300) / 15 = 600 + 200 = 800.
        return mTopicItemHeight + 2 * (mListViewHeight - (mTopicItemHeight / 2)) / 15;
    }

    @Override
    public int getCount() {
        return mTopics.size();
    }

    @Override
    public Topic getItem(int position) {
        return mTopics.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the topic's own id, so an id follows the topic rather than its position.
        return mTopics.get(position).mId;
    }

    @Override
    public BaseViewHolder getViewHolder() {
        // Returns the holder set by the most recent getView; the base class calls this right after
        // that getView and relies on that order.
        return mHolder;
    }

    @Override
    public View getView(int position, View convertView) {
        // Must run first, because it sets mHolder, which each setUp step below writes to.
        convertView = getViewAndInitHolder(convertView);
        final Topic topic = mTopics.get(position);
        setUpListItemLayout(topic);
        return convertView;
    }

    private View getViewAndInitHolder(View convertView) {
        if (convertView == null) {
            convertView = inflateViewAndInitHolder();
        } else {
            // Recycled rows carry their holder in the tag set by initListItemHolder, so the view
            // lookups are not repeated.
            mHolder = (ViewHolder) convertView.getTag();
        }
        return convertView;
    }

    private View inflateViewAndInitHolder() {
        final View listItemView = inflateListItemView();
        initListItemHolder(listItemView);
        return listItemView;
    }

    private View inflateListItemView() {
        // Inflated with no parent, so the layout root's own layout parameters are not applied
        // here.
        final View gridItemView = mInflater.inflate(R.layout.topics_list_item, null);
        return gridItemView;
    }

    private void initListItemHolder(View listItemView) {
        mHolder = new ViewHolder();
        mHolder.mName = (TextView) listItemView.findViewById(R.id.topics_list_item_name);
        mHolder.mImageView = (NetworkImageView) listItemView.findViewById(R.id.topics_list_item_image);
        mHolder.mGradient = listItemView.findViewById(R.id.topics_list_item_gradient);
        mHolder.mSelectorView = listItemView.findViewById(R.id.topics_list_item_selector_view);
        mHolder.mProgressView = listItemView.findViewById(R.id.topics_list_item_progress_view);
        // Stored on the view so getViewAndInitHolder can restore it when the row is recycled.
        listItemView.setTag(mHolder);
    }

    private void setUpListItemLayout(Topic topic) {
        // Each step sets visibility in both branches, because a recycled row still has the state
        // of the topic it showed before.
        setUpName(topic);
        setUpGradient();
        setUpImage(topic);
        setUpHeights();
    }

    private void setUpName(Topic topic) {
        if (mIsGradientTextEnabled) {
            mHolder.mName.setVisibility(View.VISIBLE);
            mHolder.mName.setText(topic.getCategoryName());
        } else {
            mHolder.mName.setVisibility(View.GONE);
        }
    }

    private void setUpGradient() {
        if (mIsGradientEnabled) {
            final int colorId = R.color.topics_list_item_gradient;
            // The color resource is resolved on every bind and applied through UiUtils to the
            // gradient view's existing background drawable.
            final int color = mContext.getResources().getColor(colorId);
            final Drawable gradientDrawable = mHolder.mGradient.getBackground();
            mHolder.mGradient.setVisibility(View.VISIBLE);
            UiUtils.setColor(gradientDrawable, color);
        } else {
            mHolder.mGradient.setVisibility(View.GONE);
        }
    }

    private void setUpImage(Topic topic) {
        final String backgroundColorString = topic.mBackgroundColor;
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, and
        // nothing in this class catches it.
        final int backgroundColor = Color.parseColor(backgroundColorString);
        mHolder.mImageView.setBackgroundColor(backgroundColor);

        // FIT shows the whole image inside the row; any other mode fills the row and crops.
        final ScaleType scaleType = (topic.getDisplayMode() == DisplayMode.FIT) ? ScaleType.FIT_CENTER : ScaleType.CENTER_CROP;
        mHolder.mImageView.setScaleType(scaleType);

        // Uses the URL computed in prepareImageUrl together with the image loader from the base
        // class.
        mHolder.mImageView.setImageUrl(topic.mPreparedImageUrl, mImageLoader);
        // The spinner is shown only while the image view reports no loaded image; the listener
        // below hides it when loading completes.
        mHolder.mProgressView.setVisibility(mHolder.mImageView.mIsImageLoaded ? View.GONE : View.VISIBLE);
        // A new listener is set on every bind so that it refers to the views of the row being
        // bound now.
        mHolder.mImageView.setOnImageLoadedListener(createOnImageLoadedListener(mHolder.mImageView, mHolder.mProgressView));
    }

    private NetworkImageView.OnImageLoadedListener createOnImageLoadedListener(final ImageView imageView, final View progressView) {
        return new NetworkImageView.OnImageLoadedListener() {
            @Override
            public void onImageLoaded(Bitmap response) {
                progressView.setVisibility(View.GONE);
                postTranslateImagePositionIfNeeded(imageView);
            }
        };
    }

    private void postTranslateImagePositionIfNeeded(final ImageView imageView) {
        // Posted to the view's queue instead of run inside the load callback, so the translation
        // is applied on a later pass of the main thread.
        imageView.post(new Runnable() {
            @Override
            public void run() {
                translateImagePositionIfNeeded(imageView);
            }
        });
    }

    private void translateImagePositionIfNeeded(ImageView imageView) {
        // Without a handler set, loaded images keep their default position.
        if (mParallaxItemScrollHandler != null) {
            mParallaxItemScrollHandler.handleTranslateImagePosition(imageView);
        }
    }

    private void setUpHeights() {
        // Zero means setTopicItemDimensions was not called; rows then keep the heights from their
        // layout.
        if (mTopicItemHeight == 0) {
            Log.e(LOG_TAG, ":: setUpHeights :: mTopicItemHeight = 0 -> make sure to call adapter.setTopicItemDimensions(listViewWidth, listViewHeight, topicsPerPage) before notifyDataSetChanged");
        } else {
            // Image, selector and gradient get the same height so they line up over the row.
            mHolder.mImageView.getLayoutParams().height = mTopicItemHeight;
            mHolder.mSelectorView.getLayoutParams().height = mTopicItemHeight;
            mHolder.mGradient.getLayoutParams().height = mTopicItemHeight;
        }
    }

    @Override
    public int getBackgroundOverlayColorId() {
        return R.color.kiosk_grid_background;
    }

    @Override
    public boolean isParallaxScroll() {
        // Makes the base class move the header at half the scroll speed.
        return true;
    }

    /**
     * Exposes the image view to the parallax handler through its interface; the other fields are
     * set by initListItemHolder and read only by this adapter.
     */
    public class ViewHolder extends BaseViewHolder implements ParallaxItemScrollHandler.ParallaxScrollViewHolder {
        private NetworkImageView mImageView;
        private TextView mName;
        private View mGradient;
        private View mSelectorView;
        private View mProgressView;

        @Override
        public ImageView getImageView() {
            return mImageView;
        }
    }
}
