/*
 * Shows an app rating screen: a rating bar prefilled with the stored review value, a rate button
 * and a never button. With the rate button, 0 stars shows a toast, 1 or 2 stars opens a feedback
 * email when a mail client is installed, and any other rating opens the store for rating. Both
 * buttons then store mRating and finish the host activity.
 */
package com.zaltafen.pmx_client.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Utils;

public class ReviewFragment extends BaseFragment {

    private static final String LOG_TAG = "ReviewFragment";
    private RatingBar           mRatingBar;
    /**
     * Set only by the rate button. When the never button is used it is still 0, so 0 is what gets
     * stored.
     */
    private int                 mRating;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.review_fragment_layout, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        initRateButton(view); 
        initRateNeverButton(view);
        initRatingBar(view);
    }

    private void initRateButton(View view) {

        view.findViewById(R.id.review_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickRate();
            }
        });
    }

    private void initRateNeverButton(View view) {

        view.findViewById(R.id.review_never_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                persistAppRatingAndCloseDialog();
            }
        });
    }

    private void initRatingBar(View view) {

        mRatingBar = (RatingBar) view.findViewById(R.id.rating_bar);
        // Prefills the bar with the value stored by an earlier review, if any.
        mRatingBar.setRating(PreferencesHelper.getAppReviewValue());
    }

    private void onClickRate() {

        // The cast truncates the bar's float rating. For example, 2.5 stars counts as 2 and goes
        // the email route.
        mRating = (int) mRatingBar.getRating();
        handleRating();
        persistAppRatingAndCloseDialog();
    }

    private void handleRating() {

        // A rating of 2 with no mail client falls through to the store. After the 0-star toast,
        // the caller still stores 0 and closes the screen.
        if (mRating <= 0) {
            toastShort(R.string.error_rate_was_not_set);
        } else if (mRating <= 2 && Utils.isMailClientInstalled(mContext)) {
            ActivityLauncher.sendRateEmail(mContext);
        } else {
            ActivityLauncher.tryLaunchMarketAppForRating(mContext);
        }
    }

    private void persistAppRatingAndCloseDialog() {

        // Stores the rating before finishing. Finishing is skipped when the fragment is no longer
        // attached, since getActivity would then have no activity to finish.
        PreferencesHelper.setAppReviewed(mRating);
        finishActivity();
    }
    
    private void finishActivity() {
        if (isAdded()) {
            getActivity().finish();
        }
    }
}
