package com.veltazo.secure.adapter.base;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.veltazo.secure.adapter.OnItemClickListener;

/**
 * Subclasses supply the item count, holder creation and binding. Because the raw Adapter type is
 * extended, holders are cast to T only when they are bound.
 */
public abstract class BaseRecyclerAdapter<T extends BaseRecyclerHolder> extends RecyclerView.Adapter {

    protected LayoutInflater inflater;
    protected OnItemClickListener listener;
    protected Context context;

    public BaseRecyclerAdapter(@NonNull Context context, @Nullable OnItemClickListener listener) {
        this.context = context;
        this.listener = listener;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return getDataCount();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // This is an unchecked cast. A holder that was not made by this adapter's inflateHolder
        // fails here with ClassCastException.
        bindHolder((T) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public T createHolder(ViewGroup viewGroup, int viewType) {
        return inflateHolder(viewGroup, viewType);
    }

    public void bindHolder(T holder, int position) {
        bindItem(holder, position);
    }

    public abstract int getDataCount();

    public abstract T inflateHolder(ViewGroup viewGroup, int viewType);

    public abstract void bindItem(T holder, int position);
}
