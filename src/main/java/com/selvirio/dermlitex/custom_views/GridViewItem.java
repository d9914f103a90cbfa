/*
 * ImageView that is measured with its width spec in both directions.
 */
package com.selvirio.dermlitex.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A square ImageView for the grid: its height follows its width.
 */
public class GridViewItem extends ImageView {

    public GridViewItem(Context context) {
        super(context);
    }

    public GridViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed as the height spec too. For example, a cell of exactly 120px
        // wide measures 120 by 120.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
