// A small stand-in for ScaleInAnimationAdapter (jp.wasabeef.recyclerview), which is not served
// here: it wraps an adapter, passes its rows and data changes through, and scales each row in from
// half size as it is bound (with firstOnly, the default, only the first time a position shows).
package jp.wasabeef.recyclerview.adapters;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class ScaleInAnimationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    private boolean firstOnly = true;
    private int lastPosition = -1;

    @SuppressWarnings("unchecked")
    public ScaleInAnimationAdapter(RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter) {
        this.adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) adapter;
    }

    public void setFirstOnly(boolean firstOnly) {
        this.firstOnly = firstOnly;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return adapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        adapter.onBindViewHolder(holder, position);
        View view = holder.itemView;
        boolean animate = !firstOnly || position > lastPosition;
        view.setScaleX(animate ? 0.5f : 1f);
        view.setScaleY(animate ? 0.5f : 1f);
        if (animate) {
            // Its own animator: an item animator cancels the row's view.animate() when it changes.
            ObjectAnimator scale = ObjectAnimator.ofPropertyValuesHolder(view,
                    PropertyValuesHolder.ofFloat(View.SCALE_X, 1f), PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f));
            scale.setAutoCancel(true);
            // Runs with the default accelerate-decelerate interpolator, while the library's
            // adapters use a linear one by default.
            scale.setDuration(300).start();
            lastPosition = position;
        }
    }

    @Override
    public int getItemCount() {
        return adapter.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        return adapter.getItemViewType(position);
    }

    // The RecyclerView observes the wrapped adapter, so its notify calls reach the list.
    @Override
    public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        adapter.registerAdapterDataObserver(observer);
    }

    @Override
    public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        adapter.unregisterAdapterDataObserver(observer);
    }
}
