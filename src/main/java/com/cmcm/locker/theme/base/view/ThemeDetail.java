/*
 * Theme preview panel with a pager of preview images that appears to loop, a page indicator that
 * follows it, a tips line and a highlighted control button. onFinishInflate wires up the children,
 * bindThemes supplies the drawables and builds the indicator markers and the adapter, and
 * setLockerStatus picks the tip and button texts. Clicks on the button and on any preview image
 * both go to the listener set through setOnThemeClickListener. Every touch is first shown to the
 * listener set through setTouchListener.
 */
package com.cmcm.locker.theme.base.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.locker.theme.base.BaseThemeActivity.LockerStatus;
import com.cmcm.locker.theme.base.R;
import com.cmcm.locker.theme.base.SoundEffectPlayer;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ThemeDetail extends FrameLayout implements View.OnClickListener {

    /**
     * Holds the preview count only when more than one preview was bound; otherwise it stays 0,
     * which disables the page mapping and nextPage.
     */
    private int                           pageCount     = 0;
    private ViewPager                     pager;
    private TextView                      tipsView;
    private HighlightTextView             controlButton;
    private OnClickListener               themeClickListener;
    private PreviewAdapter                adapter;
    private List<Drawable>                previewDrawables;
    private OnTouchListener               touchListener;
    private PageIndicator                 indicator;
    private boolean autoApply;

    public ThemeDetail(Context context) {
        super(context, null);
    }

    public ThemeDetail(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        pager = (ViewPager) this.findViewById(R.id.theme_preview_pager);
        tipsView = (TextView) this.findViewById(R.id.theme_tips);
        controlButton = (HighlightTextView) this.findViewById(R.id.theme_controll);
        // The button shares this view's onClick, so its clicks reach the theme click listener.
        controlButton.setOnClickListener(this);
        // consume all touches so they don't reach the views below
        this.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only touches that no child consumed reach this listener, and returning true
                // marks them as handled by the panel.
                return true;
            }
        });
        pager.setAdapter(adapter);
        indicator = (PageIndicator) this.findViewById(R.id.indicator_view);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {

                // Plays a tick each time the user starts dragging a page.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    SoundEffectPlayer.getInstance().playTick(getContext());
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int page) {

                // Maps the pager's virtual page to a preview: with 3 previews, page 7 gives 7 % 3
                // = 1. The zero check avoids dividing by zero when one preview or none was bound.
                int position = (pageCount == 0) ? 0 : page % pageCount;

                indicator.setActiveMarker(position);
            }
        });

    }

    public void setTouchListener(OnTouchListener l) {
        this.touchListener = l;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (touchListener != null) {
            touchListener.onTouch(this, event);
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Needs onFinishInflate to have run first, since it uses the indicator and the pager.
     */
    public void bindThemes(String title,
            String version, String author, List<Drawable> drawables) {

        this.previewDrawables = drawables;
        // With one preview or none, the indicator is hidden and pageCount is left unchanged.
        if (this.previewDrawables.size() <= 1) {
            indicator.setVisibility(View.INVISIBLE);
        } else {
            pageCount = drawables.size();
            for (int i = 0; i < previewDrawables.size(); i++) {
                // Each marker is added with permanent set to true, so the window updates without
                // animation.
                indicator.addMarker(i, new PageIndicator.MarkerIcons(R.drawable.ic_pageindicator_current,R.drawable.ic_pageindicator_default), true);
            }
            indicator.applyMarkerIcons();
            indicator.setActiveMarker(0);
        }
        

        // The adapter is set after the list is assigned, since it reads previewDrawables on every
        // call.
        adapter = new PreviewAdapter();
        pager.setAdapter(adapter);

    }

    /**
     * Reports a fixed 60 pages and cycles through the previews, so swiping appears to loop. With
     * no previews it reports no pages, since the index is taken modulo their count.
     */
    private class PreviewAdapter extends PagerAdapter {


        /**
         * One layout params object is shared by every page view.
         */
        private FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        @Override
        public int getCount() {
            return previewDrawables.isEmpty() ? 0 : 60;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The position modulo the preview count selects the image; page 59 with 4 previews
            // shows preview 3.
            int index = position % previewDrawables.size();
            Drawable drawable = previewDrawables.get(index);
            ImageView iv = new ImageView(container.getContext());
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            iv.setImageDrawable(drawable);
            iv.setOnClickListener(ThemeDetail.this);
            // The tag carries the preview index, so the click listener can tell which image was
            // tapped.
            iv.setTag(index);
            // The image's own click sound is on only when the sound player reports that it has no
            // sounds.
            iv.setSoundEffectsEnabled(!(SoundEffectPlayer.getInstance().hasSounds()));
            container.addView(iv, params);

            return iv;
        }

        @Override
        public void destroyItem(ViewGroup container, int pos, Object object) {
            View view = (View) object;
            container.removeView(view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

    public void setLockerStatus(LockerStatus status) {
        String text = "";
        int str = 0;
        int buttonText;
        // Both update statuses show the update tip and both uninstalled statuses show the download
        // tip. The apply statuses hide the tips. Any other status leaves the tips untouched and
        // passes 0 as the button text.
        switch (status) {

        case NeedUpdate:
        case NeedUpdate_CN:
            tipsView.setVisibility(View.VISIBLE);
            buttonText = R.string.theme_detail_btn_update;
            str = R.string.locker_guide_content_word;
            break;
        case UnInstall:
        case UnInstall_CN:
            tipsView.setVisibility(View.VISIBLE);
            buttonText = R.string.theme_detail_btn_download;
            str = R.string.locker_guide_uninstall_word;
            break;
        case CanApply:
        case CanApply_CN:
            tipsView.setVisibility(View.GONE);
            buttonText = R.string.theme_detail_btn_apply;
            break;
        default:
            buttonText = 0;
            break;
        }

        // str stays 0 for the apply and other statuses, so the tip text changes only for update
        // and download.
        if (str != 0) {
            text = getContext().getString(str);
            try {
                // Removes every newline, joining the tip's lines into one string.
                Pattern pattern = Pattern.compile("\n");
                Matcher matcher = pattern.matcher(text);
                text = matcher.replaceAll("");
            } catch (Exception e) {

            }
            tipsView.setText(text);
        }
        controlButton.setText(buttonText);
    }

    @Override
    public void onClick(View v) {

        if (themeClickListener != null) {
            themeClickListener.onClick(v);
        }

    }

    public void stopControlAnimation() {
        if (controlButton != null) {
            controlButton.stopHighlight();
        }
    }

    public void startControlAnimation() {
        if (controlButton != null) {
            controlButton.startHighlight();
        }
    }

    public void setOnThemeClickListener(OnClickListener l) {
        this.themeClickListener = l;
    }

    public void setIsAutoApply(boolean flag) {
        this.autoApply = flag;
    }

    public boolean getIsAutoApply() {
        return this.autoApply;
    }

    /**
     * Steps to the next virtual page and wraps after the last one, so 59 goes to 0; it does
     * nothing when fewer than two previews were bound.
     */
    public void nextPage() {
        if ((pager != null) && (pager.getAdapter() != null) && (pageCount > 1)) {
            int tmp = pager.getCurrentItem() + 1;
            if (tmp >= 60) {
                tmp = 0;
            }
            pager.setCurrentItem(tmp);
        }
    }
}
