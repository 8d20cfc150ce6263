/*
 * Callback that receives the adapter position of a long-pressed row.
 */
package com.quarovia.ipsmap.adapters;

public interface OnItemLongClickListener {
    void onItemLongClick(int index);
}
