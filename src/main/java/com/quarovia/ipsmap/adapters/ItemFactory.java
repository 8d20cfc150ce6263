/*
 * Base for per-type row factories. isForType decides which data objects a factory handles, and
 * createViewHolder builds their holders. The stored view type, handler and listeners are read by
 * the holders.
 */
package com.quarovia.ipsmap.adapters;

import android.view.ViewGroup;

import com.quarovia.ipsmap.adapter.RegionAdapter;

public abstract class ItemFactory<ITEM extends BaseViewHolder> {

    protected int viewType;
    protected RegionAdapter handler;
    protected OnItemClickListener itemClickListener;
    protected OnItemLongClickListener itemLongClickListener;

    public int getViewType(){
        return viewType;
    }

    public void setHandler(RegionAdapter handler) {
        this.handler = handler;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    /**
     * Must be called before holders are created, because BaseViewHolder reads this field only in
     * its constructor.
     */
    public void setOnItemClickListener(OnItemClickListener listener){
       this.itemClickListener = listener;
    }

    public abstract boolean isForType(Object data);

    public abstract ITEM createViewHolder(ViewGroup parent);

}
