// A small stand-in for AdditiveAnimator (at.wirecube.additiveanimations), which is not served
// here: the fluent calls collect target values for the current target views, and start() runs one
// ValueAnimator that moves each property from its value at the first frame to its target.
package at.wirecube.additiveanimations.additive_animator;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdditiveAnimator {
    private static final int X = 0, Y = 1, CENTER_X = 2, CENTER_Y = 3, ALPHA = 4, WIDTH = 5;

    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    private final List<View> targets = new ArrayList<>();
    private final List<Change> changes = new ArrayList<>();

    private static final class Change {
        final View view;
        final int property;
        final float to;
        float from = Float.NaN;

        Change(View view, int property, float to) {
            this.view = view;
            this.property = property;
            this.to = to;
        }
    }

    public AdditiveAnimator setDuration(long duration) {
        animator.setDuration(duration);
        return this;
    }

    public AdditiveAnimator setStartDelay(long startDelay) {
        animator.setStartDelay(startDelay);
        return this;
    }

    public AdditiveAnimator target(View view) {
        return targets(view);
    }

    public AdditiveAnimator targets(View... views) {
        targets.clear();
        targets.addAll(Arrays.asList(views));
        return this;
    }

    public AdditiveAnimator x(float x) {
        return add(X, x);
    }

    public AdditiveAnimator y(float y) {
        return add(Y, y);
    }

    public AdditiveAnimator centerX(float centerX) {
        return add(CENTER_X, centerX);
    }

    public AdditiveAnimator centerY(float centerY) {
        return add(CENTER_Y, centerY);
    }

    public AdditiveAnimator alpha(float alpha) {
        return add(ALPHA, alpha);
    }

    public AdditiveAnimator width(int width) {
        return add(WIDTH, width);
    }

    public void start() {
        // Each frame sets every property outright from its own start and target, so two of these
        // animators on one property overwrite each other, unlike the library, whose animations of
        // one property are summed.
        animator.addUpdateListener(animation -> {
            float fraction = (float) animation.getAnimatedValue();
            for (Change c : changes) {
                if (Float.isNaN(c.from)) c.from = get(c.view, c.property);
                set(c.view, c.property, c.from + (c.to - c.from) * fraction);
            }
        });
        animator.start();
    }

    private AdditiveAnimator add(int property, float to) {
        for (View view : targets) changes.add(new Change(view, property, to));
        return this;
    }

    private static float get(View view, int property) {
        switch (property) {
            case X: return view.getX();
            case Y: return view.getY();
            case CENTER_X: return view.getX() + view.getWidth() / 2f;
            case CENTER_Y: return view.getY() + view.getHeight() / 2f;
            case ALPHA: return view.getAlpha();
            default:
                int width = view.getLayoutParams().width;
                return width >= 0 ? width : view.getWidth();
        }
    }

    private static void set(View view, int property, float value) {
        switch (property) {
            case X: view.setX(value); break;
            case Y: view.setY(value); break;
            case CENTER_X: view.setX(value - view.getWidth() / 2f); break;
            case CENTER_Y: view.setY(value - view.getHeight() / 2f); break;
            case ALPHA: view.setAlpha(value); break;
            default:
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.width = Math.round(value);
                view.setLayoutParams(params);
        }
    }
}
