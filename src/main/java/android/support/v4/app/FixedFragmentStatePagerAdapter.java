package android.support.v4.app;

import android.os.Bundle;
import android.os.Parcelable;

/**
 * FragmentStatePagerAdapter whose restored fragment states get the app's class loader, so the
 * Parcelables in a page fragment's saved state can be read after the pager is restored. It lives
 * in this package to reach Fragment.SavedState's state bundle.
 */
public abstract class FixedFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

    public FixedFragmentStatePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * The super class keeps the very SavedState objects of the "states" array, so setting the
     * loader on them here reaches the states it later hands to the fragments.
     */
    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        // Both steps below run only on a non-null state; super.restoreState is still called either
        // way.
        if (state != null) {
            Bundle bundle = (Bundle) state;
            // The loader must be set before "states" is read, or the Fragment.SavedState entries
            // could not be unparceled.
            bundle.setClassLoader(loader);
            Parcelable[] savedStates = bundle.getParcelableArray("states");
            if (savedStates != null) {
                for (Parcelable savedState : savedStates) {
                    // Pages that never saved a state leave null entries, and a state without a
                    // bundle has nothing to set.
                    if (savedState != null && ((Fragment.SavedState) savedState).mState != null) {
                        ((Fragment.SavedState) savedState).mState.setClassLoader(loader);
                    }
                }
            }
        }
        // Runs last, so the super class reads states whose bundles already carry the loader.
        super.restoreState(state, loader);
    }
}
