/*
 * Stands in for androidx.viewpager.widget.ViewPager of the AndroidX ViewPager library
 * (androidx.viewpager:viewpager), which no registry reachable from this build serves. It has only
 * what the app uses: setAdapter, setCurrentItem, getCurrentItem (and getAdapter). It shows one page
 * at a time: the adapter's instantiateItem builds the current page, destroyItem removes the page
 * that is left. A horizontal drag past a third of the width, or a fling of at least 25 dp, moves to
 * the next or previous page.
 */
package androidx.viewpager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class ViewPager extends ViewGroup {
    private PagerAdapter mAdapter;
    private int mCurItem = 0;
    /** What instantiateItem returned for the page shown, null while none is shown. */
    private Object mCurObject;
    private int mCurObjectPos = -1;

    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    /** A fling pages only when the finger also moved this far (25 dp). */
    private final int mFlingDistance;
    private VelocityTracker mVelocityTracker;
    private float mDownX;
    private float mDownY;
    private boolean mDragging = false;

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
        mFlingDistance = (int) (25 * context.getResources().getDisplayMetrics().density);
    }

    /** Shows the adapter's first page (the old adapter's page is destroyed). */
    public void setAdapter(PagerAdapter adapter) {
        if (mAdapter != null) {
            destroyCurrent();
            mAdapter.setViewPager(null);
        }
        mAdapter = adapter;
        mCurItem = 0;
        if (mAdapter != null) {
            mAdapter.setViewPager(this);
            populate();
        }
    }

    public PagerAdapter getAdapter() {
        return mAdapter;
    }

    /** Shows the page at item (kept within 0..count-1). */
    public void setCurrentItem(int item) {
        if (mAdapter == null || mAdapter.getCount() == 0) {
            return;
        }
        item = Math.max(0, Math.min(item, mAdapter.getCount() - 1));
        if (item == mCurItem && mCurObject != null) {
            return;
        }
        destroyCurrent();
        mCurItem = item;
        populate();
    }

    public int getCurrentItem() {
        return mCurItem;
    }

    /** Called by PagerAdapter.notifyDataSetChanged. */
    void dataSetChanged() {
        int count = mAdapter.getCount();
        if (mCurObject != null) {
            int newPos = mAdapter.getItemPosition(mCurObject);
            if (newPos == PagerAdapter.POSITION_NONE || newPos >= count
                    || (newPos == PagerAdapter.POSITION_UNCHANGED && mCurObjectPos >= count)) {
                destroyCurrent();
            } else if (newPos >= 0) {
                mCurItem = newPos;
                mCurObjectPos = newPos;
            }
        }
        populate();
    }

    /** Instantiates the page at mCurItem when none is shown. */
    private void populate() {
        if (mAdapter == null || mCurObject != null) {
            return;
        }
        int count = mAdapter.getCount();
        if (count == 0) {
            mCurItem = 0;
            return;
        }
        mCurItem = Math.max(0, Math.min(mCurItem, count - 1));
        mCurObjectPos = mCurItem;
        mCurObject = mAdapter.instantiateItem(this, mCurItem);
        requestLayout();
        invalidate();
    }

    private void destroyCurrent() {
        if (mCurObject != null) {
            Object object = mCurObject;
            mCurObject = null;
            mAdapter.destroyItem(this, mCurObjectPos, object);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidth = MeasureSpec.makeMeasureSpec(
                Math.max(0, width - getPaddingLeft() - getPaddingRight()), MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(
                Math.max(0, height - getPaddingTop() - getPaddingBottom()), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidth, childHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(getPaddingLeft(), getPaddingTop(),
                    getPaddingLeft() + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
        }
    }

    /** Takes the gesture from the page once it is a horizontal drag. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(ev);
                float dx = ev.getX() - mDownX;
                if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
                    mDragging = true;
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endGesture();
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mAdapter == null || mAdapter.getCount() == 0) {
            return false;
        }
        float dx;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(ev);
                dx = ev.getX() - mDownX;
                if (!mDragging && Math.abs(dx) > mTouchSlop) {
                    mDragging = true;
                }
                if (mDragging) {
                    setPageOffset(dx);
                }
                return true;
            case MotionEvent.ACTION_UP:
                trackVelocity(ev);
                dx = ev.getX() - mDownX;
                if (mDragging) {
                    setPageOffset(0);
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float vx = mVelocityTracker.getXVelocity();
                    boolean flung = Math.abs(vx) > mMinFlingVelocity && vx * dx > 0
                            && Math.abs(dx) > mFlingDistance;
                    if (flung || Math.abs(dx) > getWidth() / 3f) {
                        setCurrentItem(dx < 0 ? mCurItem + 1 : mCurItem - 1);
                    }
                }
                endGesture();
                return true;
            case MotionEvent.ACTION_CANCEL:
                setPageOffset(0);
                endGesture();
                return true;
        }
        return true;
    }

    private void startGesture(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mDragging = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.clear();
        }
        trackVelocity(ev);
    }

    private void trackVelocity(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
    }

    private void endGesture() {
        mDragging = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    /** Moves the shown page with the finger while dragging. */
    private void setPageOffset(float dx) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTranslationX(dx);
        }
    }
}
