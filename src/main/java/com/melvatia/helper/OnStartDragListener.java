package com.melvatia.helper;

import android.support.v7.widget.RecyclerView;

/**
 * Lets a list row ask its screen to start dragging that row.
 */
public interface OnStartDragListener {

    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
