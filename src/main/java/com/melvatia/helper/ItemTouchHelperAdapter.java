package com.melvatia.helper;

/**
 * The moves and dismissals SimpleItemTouchHelperCallback passes on to an adapter.
 */
public interface ItemTouchHelperAdapter {

    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
