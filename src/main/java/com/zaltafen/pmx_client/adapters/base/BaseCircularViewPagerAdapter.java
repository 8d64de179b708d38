package com.zaltafen.pmx_client.adapters.base;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * Pager adapter for an endless carousel. With more than one item it adds a fake page at each end:
 * position 0 shows the last item and the last position shows the first, so a
 * CircularViewPagerHandler can jump from a fake page to its real twin without a visible break.
 * Position n otherwise shows item n - 1.
 */
public abstract class BaseCircularViewPagerAdapter<T> extends FragmentStatePagerAdapter {

    private List<T> mItems;

    public BaseCircularViewPagerAdapter(FragmentManager fm, List<T> items) {
        super(fm);
        mItems = items;
    }

    protected abstract Fragment getFragmentForItem(T item);

    public void setItems(List<T> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return getFragmentForItem(getInternalItem(position));
    }

    /**
     * @return the item shown at the pager position, fake pages included
     */
    public T getInternalItem(int position) {
        int count = getCountWithoutFakePages();
        // Java's % keeps the sign of the left side, so count is added before the second %. With 3
        // items, position 0 gives 2 (the last item) and position 4 gives 0 (the first).
        return mItems.get(((position - 1) % count + count) % count);
    }

    @Override
    public int getCount() {
        int count = getCountWithoutFakePages();
        // A single item gets no fake pages and cannot be swiped round; 3 items give 5 pages.
        return count > 1 ? count + 2 : count;
    }

    public int getCountWithoutFakePages() {
        return mItems == null ? 0 : mItems.size();
    }

    /**
     * New items replace every page, so no page keeps a fragment of an old item.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
