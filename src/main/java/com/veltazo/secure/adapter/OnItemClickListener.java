/*
 * Callback that receives the clicked view and its row index.
 */
package com.veltazo.secure.adapter;

import android.view.View;

public interface OnItemClickListener {
    void onItemClick(View v, int index);
}
