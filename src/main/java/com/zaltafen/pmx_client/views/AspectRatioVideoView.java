package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.VideoView;

/**
 * VideoView that fits the video into the space it is given while keeping the video's aspect
 * ratio, e.g. a 16:9 video in a 400x400 hotzone measures 400x225.
 */
public class AspectRatioVideoView extends VideoView {

    private int mVideoWidth;
    private int mVideoHeight;

    public AspectRatioVideoView(Context context) {
        super(context);
        initVideoSizeListener();
    }

    /**
     * Registered through super. A later setOnPreparedListener on this view replaces it, and the
     * video size then stays unknown.
     */
    private void initVideoSizeListener() {
        // The video size is known once the player is prepared; the view then measures again.
        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mVideoWidth = mediaPlayer.getVideoWidth();
                mVideoHeight = mediaPlayer.getVideoHeight();
                requestLayout();
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Before prepare, or for a video with no size, the default measuring applies.
        if (mVideoWidth <= 0 || mVideoHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // The ratios are compared by cross-multiplying in long, with no division. For 1920x1080 in
        // 400x400, 1920*400 > 400*1080, so height = 400*1080/1920 = 225.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The side that would overflow is shrunk to the video's ratio.
        if ((long) mVideoWidth * height > (long) width * mVideoHeight) {
            height = (int) ((long) width * mVideoHeight / mVideoWidth);
        } else {
            width = (int) ((long) height * mVideoWidth / mVideoHeight);
        }
        setMeasuredDimension(width, height);
    }
}
