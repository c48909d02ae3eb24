/*
 * Shows a full-screen black overlay that pages through theme preview images with a ViewPager.
 * showPages turns the given drawables into bitmaps and moves to a start page. The inner adapter
 * then builds one ThemePageView per bitmap as pages are needed. Tapping any page plays a tick and
 * calls the ImageClickListener, which the activity uses to remove the overlay. Starting a drag
 * also ticks.
 */
package com.cmcm.locker.theme.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cmcm.locker.theme.base.view.ThemePageView;

import java.util.ArrayList;
import java.util.List;

public class ThemePreviewView extends FrameLayout implements View.OnClickListener {
	private List<Bitmap> bitmaps;
	private ViewPager viewPager;
    private ImageClickListener clickListener;
    private PreviewPagerAdapter adapter;

	public ThemePreviewView(Context context) {
		super(context);
        setBackgroundColor(Color.BLACK);
		viewPager = new ViewPager(getContext());
		// Keeps up to two pages on each side of the current one alive.
		viewPager.setOffscreenPageLimit(2);
		addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        bitmaps = new ArrayList<>();
        adapter = new PreviewPagerAdapter();
		viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    SoundEffectPlayer.getInstance().playTick(getContext());
                }
            }

            @Override
            public void onPageSelected(int position) {
            }

        });
	}

	public void showPages(int index, List<Drawable> drawables) {
	    for (Drawable d : drawables) {
	        // Each drawable must be a BitmapDrawable or the cast throws. Bitmaps are appended, so
	        // a second call doubles the list.
	        bitmaps.add(((BitmapDrawable) d).getBitmap());
        }
		viewPager.setCurrentItem(index);
		adapter.notifyDataSetChanged();
	}

    @Override
    public void onClick(View view) {
        SoundEffectPlayer.getInstance().playTick(getContext());
        if (clickListener != null) {
            clickListener.onImageClick();
        }
    }

    private class PreviewPagerAdapter extends PagerAdapter {
        private FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return createPage(container, position);
        }

        @Override
        public int getCount() {
            // The count follows the shared bitmaps list, so notifyDataSetChanged in showPages
            // picks up the new pages.
            return bitmaps == null ? 0 : bitmaps.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Each page view is its own key, as returned by instantiateItem.
            return (view == o);
        }

        public View createPage(ViewGroup container, int position) {
            ThemePageView pageView = new ThemePageView(getContext());
            pageView.setOnClickListener(ThemePreviewView.this);
            // The platform click sound is off whenever the player has custom sounds, so a tap
            // gives only one tick.
            pageView.setSoundEffectsEnabled(!SoundEffectPlayer.getInstance().hasSounds());
            pageView.setBitmap(bitmaps.get(position));
            container.addView(pageView, layoutParams);
            return pageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that createPage added for this position.
            container.removeView((View) object);
        }

    }

    public void setImageClickLinstener(ImageClickListener linstener) {
        clickListener = linstener;
    }

	public static interface ImageClickListener {
		void onImageClick();
	}

}
