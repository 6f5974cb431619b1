/*
 * Shows one dot per page of a bound ViewPager's adapter, with the dot for the current page drawn
 * using the selected drawable. It also passes the pager's scroll callbacks on to an optional
 * listener. setViewPager registers an adapter observer and this view as a page-change listener,
 * then calls refresh, which rebuilds the dots when the page count changes. Page changes arrive
 * through onPageSelected and end in updateSelection, which swaps the drawables; setCurrentItem
 * goes the other way and also moves the pager. selectedPosition is the state these paths share.
 */
package com.pritelor.core.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.pager.PagerIndicator;

import com.selbero.azimov.AppDrawables;
import com.selbero.azimov.AppStyleables;
import com.selbero.azimov.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class DotIndicatorView extends LinearLayout implements PagerIndicator {

    /**
     * Index of the highlighted dot; updateSelection stores it even when no pager is bound, and
     * refresh resets it to 0 when it is not below the page count.
     */
    private int selectedPosition = 0;
    /**
     * Optional listener called after this view handles each page callback; while it is null the
     * callbacks stop here.
     */
    private ViewPager.OnPageChangeListener onPageChangeListener;
    ViewPager viewPager;
    private int dotSpacing;
    private int dotDrawableRes = AppDrawables.dot_indicator;
    private int selectedDotDrawableRes = AppDrawables.dot_indicator_selected;
    /**
     * Dots in layout order, so index i is the dot for page i; addDots keeps this list and the
     * child views in step.
     */
    private final List<ImageView> dotViews = new ArrayList<>();
    private DataSetObserver adapterObserver = new AdapterDataSetObserver(this);

    public DotIndicatorView(Context context) {
        super(context);
        init(context, null);
    }

    public DotIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public DotIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public DotIndicatorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * Reads the two drawable resources from XML attributes, falling back to the defaults already
     * set on the fields, and converts a 4dp spacing to pixels; at a density of 2.0 that is 8 px,
     * and the int cast drops any fraction.
     */
    public void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, AppStyleables.DotIndicatorView);
            dotDrawableRes = ta.getResourceId(AppStyleables.DotIndicatorView_dotIndicator, AppDrawables.dot_indicator);
            selectedDotDrawableRes =
                    ta.getResourceId(
                            AppStyleables.DotIndicatorView_dotIndicatorSelected, AppDrawables.dot_indicator_selected);
            ta.recycle();
        }
        dotSpacing =
                (int)
                        TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics());

        // Layout preview has no pager, so five dots with the second one selected are drawn for
        // display only; updateSelection lets this through because of the isInEditMode check.
        if (isInEditMode()) {
            int count = 5;
            addDots(count);
            setCurrentItem(1);
            requestLayout();
        }

        this.setGravity(Gravity.CENTER_HORIZONTAL);
    }

    /**
     * Rebuilds every dot from scratch, clearing both the child views and the list first so the two
     * never drift apart; a count of 0 leaves the indicator empty.
     */
    private void addDots(int count) {
        removeAllViews();
        dotViews.clear();
        for (int i = 0; i < count; i++) {
            ImageView dot = new ImageView(getContext());
            // The tag records the page index of this dot.
            dot.setTag(i /* position */);
            dot.setImageDrawable(ContextCompat.getDrawable(getContext(), dotDrawableRes));
            dot.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            dot.setOnClickListener(new DotClickListener(this));

            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            // The same margin on both sides puts twice dotSpacing between neighbours, for example
            // 16 px at density 2.0, and a single dotSpacing at each end.
            params.setMargins(dotSpacing, 0 /* top */, dotSpacing, 0 /* bottom */);
            addView(dot, params);
            dotViews.add(dot);
        }
    }

    /** Refresh the dot indicator view. */
    public void refresh() {
        // Nothing can be drawn until setViewPager has succeeded.
        if (viewPager == null) {
            return;
        }

        final int count = viewPager.getAdapter().getCount();

        // Dots are rebuilt only when the page count changes; with an unchanged count the existing
        // dots are just restyled.
        if (count != dotViews.size()) {
            addDots(count);
        }

        // A selection past the end, such as 5 after the adapter shrinks to 3 pages, falls back to
        // the first page.
        if (selectedPosition >= count) {
            selectedPosition = 0;
        }

        // notify is false so that a refresh never moves the pager itself.
        updateSelection(selectedPosition, false /* notify */);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (onPageChangeListener != null) {
            onPageChangeListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (onPageChangeListener != null) {
            onPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // move the highlighted dot to the given page
        updateSelection(position, false /* notify */);

        if (onPageChangeListener != null) {
            onPageChangeListener.onPageSelected(position);
        }
    }

    /** Scrolls to the given position. Works only if the ViewPager is attached. */
    public void setCurrentItem(int position) {
        // notify is true, so the pager is moved too; when the page really changes, the pager
        // reports back through onPageSelected, which redraws again without notifying and so does
        // not loop.
        updateSelection(position, true /* notify */);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.onPageChangeListener = listener;
    }

    /**
     * Bind the indicator to a ViewPager.
     *
     * @param view The view pager.
     */
    public void setViewPager(ViewPager view) {
        // Binding the same pager again returns at once, so the observer and listener are not
        // registered twice.
        if (viewPager == view) {
            return;
        }
        PagerAdapter adapter = view.getAdapter();
        // A pager without an adapter is refused, and any earlier binding stays in place.
        if (adapter == null) {
            Logger.warn("DotIndicatorView", "ViewPager does not have adapter instance.");
            return;
        }

        // The previous pager and its adapter stop calling this view.
        if (viewPager != null) {
            viewPager.getAdapter().unregisterDataSetObserver(adapterObserver);
            viewPager.removeOnPageChangeListener(this);
        }

        viewPager = view;
        // Registration comes before refresh, so the first dot count comes from the new adapter and
        // later data changes reach adapterObserver.
        adapter.registerDataSetObserver(adapterObserver);
        viewPager.addOnPageChangeListener(this);
        refresh();
    }

    /**
     * Gives the dot at position the selected drawable and every other dot the normal one; a
     * position outside 0 to size-1 leaves all dots unselected.
     */
    public void updateSelection(final int position, final boolean notify) {

        // Stored before the bound check, so a selection made before setViewPager is kept and
        // applied by the later refresh.
        selectedPosition = position;

        if (!isInEditMode() && viewPager == null) {
            Logger.warn("DotIndicatorView", "ViewPager has not been bound.");
            return;
        }

        if (viewPager != null && notify) {
            viewPager.setCurrentItem(position);
        }

        for (int i = 0; i < dotViews.size(); i++) {
            ImageView dot = dotViews.get(i);
            if (dot != null) {
                // A new drawable is loaded for each dot on every call rather than one being shared
                // between dots.
                Drawable dotDrawable =
                        ContextCompat.getDrawable(getContext(), (i == position) ? selectedDotDrawableRes : dotDrawableRes);
                dot.setImageDrawable(dotDrawable);
            }
        }
    }

}
