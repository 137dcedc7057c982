// A small stand-in for FancyShowCaseView (me.toptas.fancyshowcase), which is not served here: an
// overlay on the activity's decor view that dims everything but a circle around the focused view
// and shows a title; a click closes it (with closeOnTouch) and calls onDismiss(null), as the
// stand-in has no show-once ids.
package me.toptas.fancyshowcase;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.support.v4.widget.TextViewCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import me.toptas.fancyshowcase.listener.DismissListener;

public class FancyShowCaseView extends FrameLayout {
    private final Builder builder;
    private final TextView title;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path dim = new Path();

    private FancyShowCaseView(Builder builder) {
        super(builder.activity);
        this.builder = builder;
        setWillNotDraw(false);
        paint.setColor(0xB3000000);
        title = new TextView(builder.activity);
        title.setText(builder.title);
        TextViewCompat.setTextAppearance(title, builder.titleStyle);
        title.setGravity(builder.titleGravity);
        addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setOnClickListener(v -> {
            if (!builder.closeOnTouch) return;
            ((ViewGroup) getParent()).removeView(this);
            if (builder.dismissListener != null) builder.dismissListener.onDismiss(null);
        });
    }

    public void show() {
        ((ViewGroup) builder.activity.getWindow().getDecorView()).addView(this,
                new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    // The circle encloses the focused view (half its diagonal, times the radius factor). With auto
    // text position the title goes in the larger space above or below it.
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        View focus = builder.focus;
        int[] at = new int[2], focusAt = new int[2];
        getLocationInWindow(at);
        focus.getLocationInWindow(focusAt);
        float cx = focusAt[0] - at[0] + focus.getWidth() / 2f, cy = focusAt[1] - at[1] + focus.getHeight() / 2f;
        float radius = (float) (Math.hypot(focus.getWidth(), focus.getHeight()) / 2 * builder.radiusFactor);
        dim.rewind();
        dim.setFillType(Path.FillType.EVEN_ODD);
        dim.addRect(0, 0, right - left, bottom - top, Path.Direction.CW);
        dim.addCircle(cx, cy, radius, Path.Direction.CW);
        Rect area = new Rect(0, 0, right - left, bottom - top), out = new Rect();
        if (builder.autoTextPosition) {
            if (cy > area.height() / 2f) area.bottom = (int) (cy - radius);
            else area.top = (int) (cy + radius);
        }
        Gravity.apply(builder.titleGravity, title.getMeasuredWidth(), title.getMeasuredHeight(), area, out);
        title.layout(out.left, out.top, out.right, out.bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(dim, paint);
    }

    /**
     * This Builder has only a few of the library's options, with no showOnce, backgroundColor or
     * focusShape setter, so every overlay shows each time, uses the fixed dim colour and cuts out
     * a circle.
     */
    public static class Builder {
        private final Activity activity;
        private View focus;
        private String title;
        private int titleStyle, titleGravity;
        private boolean autoTextPosition, closeOnTouch;
        private double radiusFactor = 1;
        private DismissListener dismissListener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder focusOn(View view) {
            focus = view;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder titleStyle(int style, int gravity) {
            titleStyle = style;
            titleGravity = gravity;
            return this;
        }

        public Builder enableAutoTextPosition() {
            autoTextPosition = true;
            return this;
        }

        public Builder focusCircleRadiusFactor(double factor) {
            radiusFactor = factor;
            return this;
        }

        public Builder closeOnTouch(boolean closeOnTouch) {
            this.closeOnTouch = closeOnTouch;
            return this;
        }

        public Builder dismissListener(DismissListener listener) {
            dismissListener = listener;
            return this;
        }

        public FancyShowCaseView build() {
            return new FancyShowCaseView(this);
        }
    }
}
