/*
 * Lets an ItemTouchHelper reorder ItemAdapter rows by long-press vertical dragging while keeping
 * swipe turned off. Each time the dragged row passes over another, onMove hands both current
 * adapter positions to ItemAdapter.onItemMove, which swaps the list entries and notifies the move.
 * Returning true tells the helper the move took place.
 */
package com.dalnero.cube.newAdpater;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class ItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private final ItemAdapter adapter;

    public ItemTouchHelperCallback(ItemAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Only up and down drags are allowed; the zero swipe mask, together with
        // isItemViewSwipeEnabled returning false, keeps onSwiped from being reached.
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        int swipeFlags = 0; // 禁用滑动删除
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        adapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        // 禁用滑动功能
        return false;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // 启用长按拖动功能
        return true;
    }
}
