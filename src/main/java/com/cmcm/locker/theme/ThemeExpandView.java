/*
 * A FrameLayout with no added behaviour whose constructors chain down to the three-argument super
 * constructor, passing null attributes and style 0 as defaults, so it can be built from code or
 * from layout XML.
 */
package com.cmcm.locker.theme;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ThemeExpandView extends FrameLayout
{
	public ThemeExpandView( Context context )
	{
		this( context, null );
	}

	public ThemeExpandView( Context context, AttributeSet attrs )
	{
		this( context, attrs, 0 );
	}

	public ThemeExpandView( Context context, AttributeSet attrs, int defStyleAttr )
	{
		super( context, attrs, defStyleAttr );
	}

}
