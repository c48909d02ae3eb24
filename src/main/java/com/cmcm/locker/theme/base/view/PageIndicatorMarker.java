/*
 * A page marker made of two stacked images, one for the active state and one for the inactive
 * state, which are looked up by id once inflation finishes. setActive and setInactive cross-fade
 * between them and shrink the active image to half size when inactive. They do this either at once
 * or over 175 ms.
 */
package com.cmcm.locker.theme.base.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cmcm.locker.theme.base.R;

public class PageIndicatorMarker extends FrameLayout {

    private ImageView activeView;
    private ImageView inactiveView;

    private boolean active = false;

    public PageIndicatorMarker(Context context) {
        this(context, null);
    }

    public PageIndicatorMarker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageIndicatorMarker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The children are looked up here, so setIcons and the state setters need the marker to be
     * inflated from a layout that holds the active and inactive ids.
     */
    @Override
    protected void onFinishInflate() {
        activeView = (ImageView) findViewById(R.id.active);
        inactiveView = (ImageView) findViewById(R.id.inactive);
    }

    void setIcons(int activeIcon, int inactiveIcon) {
        Resources res = getResources();
        activeView.setImageDrawable(res.getDrawable(activeIcon));
        inactiveView.setImageDrawable(res.getDrawable(inactiveIcon));
    }

    void setActive(boolean immediate) {
        // Running animations are cancelled first, so a half-finished fade cannot later overwrite
        // the values set here.
        if (immediate) {
            activeView.animate().cancel();
            activeView.setAlpha(1.0f);
            activeView.setScaleX(1.0f);
            activeView.setScaleY(1.0f);
            inactiveView.animate().cancel();
            inactiveView.setAlpha(0.0f);
        } else {
            activeView.animate().alpha(1.0f).scaleX(1.0f).scaleY(1.0f)
                    .setDuration(175).start();
            inactiveView.animate().alpha(0.0f)
                    .setDuration(175).start();
        }
        // Records the requested state straight away, before any animation finishes.
        active = true;
    }

    void setInactive(boolean immediate) {
        if (immediate) {
            inactiveView.animate().cancel();
            inactiveView.setAlpha(1.0f);
            activeView.animate().cancel();
            activeView.setAlpha(0.0f);
            activeView.setScaleX(0.5f);
            activeView.setScaleY(0.5f);
        } else {
            inactiveView.animate().alpha(1.0f)
                    .setDuration(175).start();
            activeView.animate().alpha(0.0f).scaleX(0.5f).scaleY(0.5f)
                    .setDuration(175).start();
        }
        active = false;

    }
}
