/*
 * Base row holder for RecyclerView. The constructor finds the views, then runs initialization,
 * then forwards clicks using the listeners of the owning ItemFactory. bindItem records the bound
 * item before the subclass fills the views. Subclasses supply findViews, onInitialize and
 * bindData.
 */
package com.quarovia.ipsmap.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class BaseViewHolder<BEAN,ITEM_FACTORY extends ItemFactory> extends RecyclerView.ViewHolder{
    protected BEAN item;
    protected ITEM_FACTORY factory;


    protected BaseViewHolder(View itemView, ITEM_FACTORY itemFactory) {
        super(itemView);

        if (itemFactory == null) {
            throw new IllegalArgumentException("param itemFactory is null");
        }

        this.factory = itemFactory;

        // findViews runs before onInitialize because subclasses attach listeners to the views
        // found here. These calls happen inside the super constructor, so subclass field
        // initializers run afterwards and would overwrite anything findViews set.
        findViews(itemView);

        onInitialize(itemView.getContext());

        // The factory's listeners are read only once, here, so they must be set before holders are
        // created. getAdapterPosition is evaluated at tap time, so the reported index follows the
        // row's current place.
        if (itemFactory.itemClickListener != null) {
            itemView.setOnClickListener(v -> itemFactory.itemClickListener.onItemClick(getAdapterPosition()));

        }

        if (itemFactory.itemLongClickListener != null) {
            itemView.setOnLongClickListener(v -> {
                itemFactory.itemLongClickListener.onItemLongClick(getAdapterPosition());
                // Returning false leaves the long press unconsumed.
                return false;
            });
        }

    }

    public BEAN getItem() {
        return item;
    }

    public ITEM_FACTORY getFactory() {
        return factory;
    }

    public void bindItem(int position, BEAN item){
        // Stored first so that getItem already returns the new item inside bindData and in later
        // click callbacks.
        this.item = item;
        this.bindData(position, item);
    }

    protected abstract void onInitialize(Context context);

    protected abstract void findViews(View itemView);

    protected abstract void bindData(int position, BEAN item);
}
