/*
 * Thin wrappers over View setters so callers can pass views that may not have been found.
 */
package com.veltazo.lib.utils;

import android.view.View;

/**
 * Visibility and enabled state; every method ignores a null view.
 */
public class ViewUtil {

    public static void showView(View view) {
        if (view != null) view.setVisibility(View.VISIBLE);
    }

    public static void hideView(View view) {
        // GONE also frees the view's layout space, unlike invisibleView, which keeps it.
        if (view != null) view.setVisibility(View.GONE);
    }

    public static void invisibleView(View view) {
        if (view != null) view.setVisibility(View.INVISIBLE);
    }

    public static void enableView(View view) {
        if (view != null) view.setEnabled(true);
    }

    public static void disableView(View view) {
        if (view != null) view.setEnabled(false);
    }
}
