package com.quarovia.ipsmap.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.quarovia.ipsmap.adapters.BaseViewHolder;
import com.quarovia.ipsmap.adapters.ItemFactory;
import com.quarovia.ipsmap.adapters.LoadMoreItemFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter over a data list: each item is shown by the first added ItemFactory whose
 * isForType claims it, and an optional load-more footer follows the last item.
 */
public class RegionAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    /**
     * Each load-more factory gets its own view type, so a holder built for an earlier footer is
     * never rebound to a newer one.
     */
    private static int footerTypes = 10000;
    private List dataList;
    private final List<ItemFactory> itemFactories = new ArrayList<>();
    private SelectableItemAdapter loadMoreFactory;

    public RegionAdapter(List<?> dataList) {
        this.dataList = dataList;
    }

    public void addItemFactory(ItemFactory itemFactory) {
        itemFactory.setHandler(this);
        itemFactory.setViewType(itemFactories.size());
        itemFactories.add(itemFactory);
    }

    public void setLoadMoreFactory(LoadMoreItemFactory loadMoreFactory) {
        loadMoreFactory.setHandler(this);
        loadMoreFactory.setViewType(footerTypes++);
        this.loadMoreFactory = loadMoreFactory;
    }

    /**
     * No more pages: the footer shows its end view.
     */
    public void setLoadEnd() {
        if (loadMoreFactory != null) {
            loadMoreFactory.expanded = true;
        }
    }

    /**
     * A page has arrived: the footer requests the next one when it is bound again.
     */
    public void refreshItems() {
        if (loadMoreFactory != null) {
            loadMoreFactory.requested = false;
        }
    }

    public void setDataList(List<?> dataList) {
        this.dataList = dataList;
        notifyDataSetChanged();
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public void notifyChanged() {
        notifyDataSetChanged();
    }

    private int getDataCount() {
        return dataList == null ? 0 : dataList.size();
    }

    @Override
    public int getItemCount() {
        return getDataCount() + (loadMoreFactory != null ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (position >= getDataCount()) {
            return loadMoreFactory.getViewType();
        }
        Object item = dataList.get(position);
        for (ItemFactory itemFactory : itemFactories) {
            if (itemFactory.isForType(item)) {
                return itemFactory.getViewType();
            }
        }
        throw new IllegalStateException("no item factory for " + item);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (loadMoreFactory != null && viewType == loadMoreFactory.getViewType()) {
            return loadMoreFactory.createViewHolder(parent);
        }
        return itemFactories.get(viewType).createViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        holder.bindItem(position, position < getDataCount() ? dataList.get(position) : null);
    }
}
