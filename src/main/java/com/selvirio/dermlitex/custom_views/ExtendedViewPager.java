package com.selvirio.dermlitex.custom_views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of the image views. Its pages hold a TouchImageView; ViewPager's own canScroll asks
 * that view's canScrollHorizontally, so a zoomed image pans before the pager turns the page.
 */
public class ExtendedViewPager extends ViewPager {

    public ExtendedViewPager(Context context) {
        super(context);
    }

    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
