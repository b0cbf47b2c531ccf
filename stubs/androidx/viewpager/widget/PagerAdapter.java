/*
 * Stands in for androidx.viewpager.widget.PagerAdapter of the AndroidX ViewPager library
 * (androidx.viewpager:viewpager), which no registry reachable from this build serves. It has only
 * what the app uses: the page callbacks, getItemPosition with POSITION_NONE/POSITION_UNCHANGED,
 * and notifyDataSetChanged, which makes the pager ask getItemPosition about its page again.
 */
package androidx.viewpager.widget;

import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter {
    /** getItemPosition: the page stays where it is. */
    public static final int POSITION_UNCHANGED = -1;
    /** getItemPosition: the page is gone; the pager destroys it and instantiates the page again. */
    public static final int POSITION_NONE = -2;

    private ViewPager mViewPager;

    public abstract int getCount();

    /** Whether view is the page view of object, the value instantiateItem returned. */
    public abstract boolean isViewFromObject(View view, Object object);

    /** Builds the page at position, adds its view to container and returns the page's key. */
    public abstract Object instantiateItem(ViewGroup container, int position);

    /** Removes the page that instantiateItem made for position from container. */
    public abstract void destroyItem(ViewGroup container, int position, Object object);

    /** The new position of a page, or POSITION_UNCHANGED / POSITION_NONE. */
    public int getItemPosition(Object object) {
        return POSITION_UNCHANGED;
    }

    /** Tells the pager the data changed; it checks its page through getItemPosition. */
    public void notifyDataSetChanged() {
        if (mViewPager != null) {
            mViewPager.dataSetChanged();
        }
    }

    void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
    }
}
