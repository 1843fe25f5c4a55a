/*
 * Callback interface that reports a clicked item by its list position.
 */
package com.dalnero.cube.adapter;

public interface OnItemClickListener {
    void onItemClick(int position);
}
