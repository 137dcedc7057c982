// A small stand-in for PageIndicatorView (com.rd), which is not served here: a row of dots, one
// per page of the support ViewPager given to setViewPager; the current page's dot is opaque.
package com.rd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.rd.utils.DensityUtils;

public class PageIndicatorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int radius = DensityUtils.dpToPx(3);
    private ViewPager viewPager;

    /**
     * The library's own styling attributes are not read: the dots always have a 3 dp radius and
     * fixed white colours.
     */
    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidate();
            }
        });
        requestLayout();
    }

    private int count() {
        return viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
    }

    // Each dot takes 4 radii: its diameter and a gap of the same size.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(
                resolveSize(count() * 4 * radius + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(2 * radius + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = count();
        float x = (getWidth() - count * 4 * radius) / 2f + 2 * radius;
        for (int i = 0; i < count; i++, x += 4 * radius) {
            paint.setColor(i == viewPager.getCurrentItem() ? Color.WHITE : 0x66FFFFFF);
            canvas.drawCircle(x, getHeight() / 2f, radius, paint);
        }
    }
}
