/*
 * Supplies the list rows for MapData2 items: isForType claims an item only when it is a MapData2,
 * and createViewHolder builds a MapViewHolder that inflates item_map. The holder's findViews
 * stores the two text views in its fields, and bindData writes the item's name and district into
 * them, so bindData depends on findViews having run first on the same holder.
 */
package com.quarovia.xundao.adapter.click;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarovia.ipsmap.adapters.BaseViewHolder;
import com.quarovia.ipsmap.adapters.ItemFactory;
import com.quarovia.location.remote.model.MapData2;
import com.quarovia.xundao.R;

/**
 * The hospital row of the hospital list: its name and district.
 */
public class DefaultItemClickHandler extends ItemFactory<DefaultItemClickHandler.MapViewHolder> {

    /**
     * The context argument is ignored and the factory keeps no state of its own.
     */
    public DefaultItemClickHandler(Context context) {
    }

    @Override
    public boolean isForType(Object data) {
        // instanceof is false for null, so null entries are never claimed by this factory.
        return data instanceof MapData2;
    }

    @Override
    public MapViewHolder createViewHolder(ViewGroup parent) {
        return new MapViewHolder(parent, this);
    }

    public class MapViewHolder extends BaseViewHolder<MapData2, DefaultItemClickHandler> {
        private TextView nameText;
        private TextView districtText;

        protected MapViewHolder(ViewGroup parent, DefaultItemClickHandler factory) {
            // Passing the parent with attachToRoot false gives the row the parent's layout params
            // without adding it, leaving the list to attach it.
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_map, parent, false), factory);
        }

        @Override
        protected void onInitialize(Context context) {
        }

        @Override
        protected void findViews(View view) {
            nameText = view.findViewById(R.id.name_text);
            districtText = view.findViewById(R.id.district_text);
        }

        @Override
        protected void bindData(int position, MapData2 item) {
            // Both fields are still null here unless findViews has already run on this holder.
            nameText.setText(item.getName());
            districtText.setText(item.getDistrictName());
        }
    }
}
