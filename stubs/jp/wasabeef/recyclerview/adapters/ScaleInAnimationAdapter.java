// A small stand-in for ScaleInAnimationAdapter (jp.wasabeef.recyclerview), which is not served
// here: it wraps an adapter, passes its rows and data changes through, and scales each row in from
// half size as it is bound (with firstOnly, the default, only the first time a position shows).
package jp.wasabeef.recyclerview.adapters;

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
        view.animate().cancel();
        boolean animate = !firstOnly || position > lastPosition;
        view.setScaleX(animate ? 0.5f : 1f);
        view.setScaleY(animate ? 0.5f : 1f);
        if (animate) {
            view.animate().scaleX(1f).scaleY(1f).setDuration(300);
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
