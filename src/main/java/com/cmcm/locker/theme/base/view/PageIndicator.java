/*
 * Shows one marker per page in a row, but only a sliding window of at most windowSize markers (15
 * unless the layout sets it) is attached as child views. All markers live in a list. updateWindow
 * centres a slice on the requested index, removes children outside it and inserts the missing ones
 * in list order. It then marks each marker active or inactive. addMarker and setActiveMarker both
 * go through updateWindow, and the layout transition set in the constructor animates markers
 * entering and leaving.
 */
package com.cmcm.locker.theme.base.view;

import android.animation.LayoutTransition;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.cmcm.locker.theme.base.R;

import java.util.ArrayList;

public class PageIndicator extends LinearLayout {

    /**
     * Pair of drawable resource ids for a marker's active and inactive images; the no-argument
     * form uses the default indicator drawables.
     */
    public static class MarkerIcons {

        int activeIcon;
        int inactiveIcon;

        public MarkerIcons() {
            activeIcon = R.drawable.ic_pageindicator_current;
            inactiveIcon = R.drawable.ic_pageindicator_default;
        }

        public MarkerIcons(int activeIcon, int inactiveIcon) {
            this.activeIcon = activeIcon;
            this.inactiveIcon = inactiveIcon;
        }
    }

    /**
     * Last index passed to setActiveMarker; addMarker reuses it, so inserting a marker keeps the
     * same page marked active.
     */
    private int activeIndex;
    private LayoutInflater inflater;
    private ArrayList<PageIndicatorMarker> markers;
    private int windowSize;
    /**
     * Start (inclusive) and end (exclusive) of the marker slice shown as children after the last
     * updateWindow.
     */
    private int[] visibleRange;

    public PageIndicator(Context context) {
        this(context, null);
    }

    public PageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageIndicator(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);

        visibleRange = new int[2];
        markers = new ArrayList<PageIndicatorMarker>();

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PageIndicator, defStyle, 0);
        windowSize = a.getInteger(R.styleable.PageIndicator_windowSize, 15);
        visibleRange[0] = 0;
        visibleRange[1] = 0;
        inflater = LayoutInflater.from(context);

        a.recycle();
        // getLayoutTransition() is null unless the layout enables animateLayoutChanges, so one is
        // set here otherwise.
        if (getLayoutTransition() == null) {
            setLayoutTransition(new LayoutTransition());
        }
        getLayoutTransition().setDuration(175);
    }

    /**
     * Relies on the layout transition set in the constructor; on platforms older than Jelly Bean
     * it does nothing.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void enableTransitions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            LayoutTransition transition = getLayoutTransition();
            transition.enableTransitionType(LayoutTransition.APPEARING);
            transition.enableTransitionType(LayoutTransition.DISAPPEARING);
            transition.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
            transition.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void disableTransitions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            LayoutTransition transition = getLayoutTransition();
            transition.disableTransitionType(LayoutTransition.APPEARING);
            transition.disableTransitionType(LayoutTransition.DISAPPEARING);
            transition.disableTransitionType(LayoutTransition.CHANGE_APPEARING);
            transition.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        }
    }

    /**
     * A negative index only logs a stack trace and carries on, and the window then starts at 0.
     */
    void updateWindow(int index, boolean immediate) {
        if (index < 0) {
            new Throwable().printStackTrace();
        }

        int viewableMarkers = Math.min(markers.size(), windowSize);
        // Centres the window on index and clamps it at both ends. Example: 20 markers, window 15
        // and index 18 give left 11 and right 20, then newLeft 5, so the window still holds 15
        // markers.
        int left = Math.max(0, index - viewableMarkers / 2);
        int right = Math.min(markers.size(), left + windowSize);
        int newLeft = (right - Math.min(markers.size(), viewableMarkers));
        int newRight = right;

        // When the window moved, markers switch state at once instead of animating.
        boolean change = !((visibleRange[0] == newLeft) && (visibleRange[1] == newRight));

        if (!immediate) {
            disableTransitions();
        }

        // Walks backwards so that removing a child does not shift the ones still to be visited.
        for (int i = getChildCount() - 1; i >= 0; --i) {
            PageIndicatorMarker marker = (PageIndicatorMarker) getChildAt(i);
            int markerIndex = markers.indexOf(marker);
            if ((markerIndex < newLeft) || (markerIndex >= newRight)) {
                removeView(marker);
            }
        }

        for (int i = 0; i < markers.size(); ++i) {
            PageIndicatorMarker marker = markers.get(i);
            if (((i >= newLeft) && (i < newRight))) {
                if (indexOfChild(marker) < 0) {
                    // Position i - newLeft keeps the children in the same order as the list.
                    addView(marker, i - newLeft);
                }

                if (i == index) {
                    marker.setActive(change);
                } else {
                    marker.setInactive(change);
                }
            } else {
                // Markers outside the window are reset at once, so they show as inactive when they
                // scroll back in.
                marker.setInactive(true);
            }
        }

        if (!immediate) {
            enableTransitions();
        }

        visibleRange[0] = newLeft;
        visibleRange[1] = newRight;
    }

    public void addMarker(int markerIndex, MarkerIcons icons, boolean permanent) {
        // Clamps the position into 0..size, so -2 becomes 0 and 10 with three markers becomes 3.
        markerIndex = Math.max(0, Math.min(markerIndex, markers.size()));
        PageIndicatorMarker marker = (PageIndicatorMarker) inflater.inflate(R.layout.page_indicator_marker, this, false);
        marker.setIcons(icons.activeIcon, icons.inactiveIcon);
        markers.add(markerIndex, marker);

        // permanent is passed on as updateWindow's immediate flag.
        updateWindow(activeIndex, permanent);
    }

    public void setActiveMarker(int index) {
        activeIndex = index;
        updateWindow(index, false);
    }

    /**
     * Resets every marker to the default drawables, replacing any icons given to addMarker.
     */
    public void applyMarkerIcons() {
        if (markers != null) {
            int active = R.drawable.ic_pageindicator_current;
            int inactive = R.drawable.ic_pageindicator_default;
            for (PageIndicatorMarker marker : markers) {
                marker.setIcons(active, inactive);
            }
        }
    }
}
