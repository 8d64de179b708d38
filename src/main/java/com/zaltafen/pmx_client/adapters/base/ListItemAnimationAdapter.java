package com.zaltafen.pmx_client.adapters.base;

import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.nhaarman.listviewanimations.BaseAdapterDecorator;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.zaltafen.pmx_client.interfaces.OnAnimationEndListener;
import com.zaltafen.pmx_client.listener.AnimatorListener;
import com.zaltafen.pmx_client.listener.ParentChildItemClickHandler;
import com.zaltafen.pmx_client.utils.ListItemValueAnimatorFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This class is responsible for the animation of items being added or 
 * dismissed bundling the given {@link Collection} of 
 * positions into a single transaction.
 */
public class ListItemAnimationAdapter extends BaseAdapterDecorator
{
	private AbsListView mAbsListView;
	private boolean mIsAdditionAnimation = true;
	private AnimatorSet mAnimatorSet;
	private OnAnimationEndListener mOnAnimationEndListener;
	
	/**
	 * Default Constructor of this class
	 * 
	 * @param absListView	the given {@link AbsListView}, which this adapter
	 * 						is set on
	 */
	public ListItemAnimationAdapter(BaseAdapter baseAdapter, AbsListView absListView) 
	{
		super(baseAdapter);
		setAbsListView(absListView);
		// The adapter installs itself on the list view, so callers need not call setAdapter
		// themselves.
		absListView.setAdapter(this);
	}
	
	
	/**
	 * The same handler serves as both the item click listener and the receiver of animation end
	 * callbacks.
	 */
	public void setOnItemClickListener(ParentChildItemClickHandler onAnimationEndListener)
	{
		getAbsListView().setOnItemClickListener(onAnimationEndListener);
		// Until this is set, invokeCallback has no listener to call, so any animation that
		// completes or finds no visible rows fails.
		this.mOnAnimationEndListener = onAnimationEndListener;
	}
	
	/**
	 * This method initializes the process of animating addition transaction
	 * encapsulating all given positions into a single transaction
	 * 
	 * @param positions		the {@link Collection} which holds the given
	 * 						positions
	 * @see					#animateIfPossible()
	 */
	public void animateAddition(Collection<Integer> positions) 
	{
		 // The flag is shared state: it decides both which animator is built and which end
		 // callback fires, so it must be set before animateIfPossible.
		 mIsAdditionAnimation = true;
		 animateIfPossible(positions);
	}

	/**
	 * This method initializes the process of animating dismiss transaction
	 * encapsulating all given positions into a single transaction
	 * 
	 * @param positions		the {@link Collection} which holds the given
	 * 						positions
	 * @see					#animateIfPossible()
	 */
	public void animateDismiss(Collection<Integer> positions) 
	{
		mIsAdditionAnimation = false;
		animateIfPossible(positions);
	}
	
	/**
	 * Animates the visible {@link View}s of the given {@link Collection} of
	 * positions together, unless an animation is already running. If none
	 * of them is visible, the end callback is invoked directly.
	 * 
	 * @param positions		the {@link Collection} which holds the given
	 * 					    positions
	 */
	private void animateIfPossible(Collection<Integer> positions)
	{
		initAndValidateAbsListView();
		List<View> views = getVisibleViewsForPositions(positions);
		if (!views.isEmpty()) 
		{
			// A request that arrives while a set is running is dropped silently, and its end
			// callback never fires for those positions.
			if (!isAnimationRunning()) 
			{
				animate(views);
			}
		} 
		else 
		{
			
			// With no visible rows there is nothing to animate, so the end callback fires at once
			// and the caller still completes its data change.
			invokeCallback();
		}
	}
	
	
	/**
	 * This method sets the given AbsListView.
	 * If the given {@link AbsListView} is {@code null} an exception is thrown 
	 */
	private void initAndValidateAbsListView() 
	{
		mAbsListView = getAbsListView();
			// getAbsListView is read again on every call, so a view cleared after construction is
			// caught here rather than as a null pointer later.
			if (mAbsListView == null) 
			{
				throw new IllegalStateException("Call setListView() on this AnimateDismissAdapter before calling setAdapter()!");
			}
	}
	
	/**
	 * This method returns all visible {@link View}s for the given {@link Collection}
	 * of positions
	 * 
	 * @param positions		the {@link Collection} which holds the positions,
	 * 						which {@link View}s must filtered-out
	 * @return				all visible {@link View}s for the given positions
	 */
	private List<View> getVisibleViewsForPositions(Collection<Integer> positions) 
	{
		List<View> views = new ArrayList<View>();
		
		// Only attached children are checked, so positions scrolled off screen are skipped. For
		// example, positions {3, 40} with rows 0 to 10 shown yield one view.
		for (int i = 0; i < mAbsListView.getChildCount(); i++) 
		{
			View view = mAbsListView.getChildAt(i);
			if (positions.contains(mAbsListView.getPositionForView(view))) 
			{
				views.add(view);
			}
		}
			return views;
	}
	
	private boolean isAnimationRunning() 
	{
		return mAnimatorSet != null && mAnimatorSet.isRunning();
	}
	
	private void animate(List<View> views) 
	{
		initAnimatorSet(views);
		mAnimatorSet.start();
	}
	
	private void initAnimatorSet(List<View> views) 
	{
		// A fresh set is built on every run, so the listener of an earlier set never fires for a
		// later one.
		mAnimatorSet = new AnimatorSet();
		final boolean isAdditionAnimation = mIsAdditionAnimation;
			mAnimatorSet.playTogether(getAnimatorsAsArray(views));
			mAnimatorSet.addListener(new AnimatorListener() 
			{
				@Override
				public void onAnimationEnd(Animator animation) 
				{
					// The mode is captured when the set is built, so a change of mode in between
					// does not select the other callback.
					mIsAdditionAnimation = isAdditionAnimation;
					invokeCallback();
				}
			});
	}
	
	public Animator[] getAnimatorsAsArray(List<View> views) 
	{
		List<Animator> animator = getAnimatorsAsList(views);
			return animator.toArray(new Animator[animator.size()]);
	}
	
	private List<Animator> getAnimatorsAsList(List<View> views) 
	{
		List<Animator> animatorsToSet = new ArrayList<Animator>();
			for (View view : views) 
			{
				Animator animator = createAnimatorForView(view);
				animatorsToSet.add(animator);
			}
				return animatorsToSet;
	}
	
	private Animator createAnimatorForView(View view) 
	{
		// Each view gets its own factory, and its animator is created for the direction chosen by
		// the last animateAddition or animateDismiss call.
		if(mIsAdditionAnimation)
		{
			return new ListItemValueAnimatorFactory(view).createAdditionAnimator();
		}
		else
		{
			return new ListItemValueAnimatorFactory(view).createDismissAnimator();	
		}
	}
	
	private void invokeCallback()
	{	
		if(mIsAdditionAnimation)
		{
			 mOnAnimationEndListener.onAdditionAnimationEnd();
		}
		else
		{
			 mOnAnimationEndListener.onDismissAnimationEnd();	
		}
	}
}
