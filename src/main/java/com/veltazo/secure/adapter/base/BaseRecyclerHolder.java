package com.veltazo.secure.adapter.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * This is the common holder type through which BaseRecyclerAdapter subclasses are bound.
 */
public class BaseRecyclerHolder extends RecyclerView.ViewHolder {

    public BaseRecyclerHolder(View itemView) {
        super(itemView);
    }
}
