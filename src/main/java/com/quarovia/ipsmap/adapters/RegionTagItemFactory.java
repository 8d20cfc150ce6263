/*
 * Builds one row per FloorGroup: a title, an icon that Picasso loads from the group's getFloorName
 * value, and a tag container holding each region name. Tag taps and long presses are mapped back
 * by index to the group's region list and passed to OnRegionClickListener. Cross taps are ignored.
 */
package com.quarovia.ipsmap.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarovia.ipsmap.R;
import com.quarovia.ipsmap.ui.widget.TagContainerLayout;
import com.quarovia.ipsmap.ui.widget.TagView;
import com.quarovia.location.ipsmap.model.bean.FloorGroup;
import com.quarovia.location.ipsmap.model.bean.LocationRegionData;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class RegionTagItemFactory extends ItemFactory<RegionTagItemFactory.RegionTagViewHolder> {

    /**
     * Read when each holder is created. It is set only through the constructor, and when it is
     * null no tag listener is attached.
     */
    OnRegionClickListener listener;

    public RegionTagItemFactory(Context context, OnRegionClickListener listener) {
        this.listener =listener;
    }

    @Override
    public boolean isForType(Object data) {
        return data instanceof FloorGroup;
    }

    @Override
    public RegionTagViewHolder createViewHolder(ViewGroup parent) {
        return new RegionTagViewHolder(parent,this);
    }

    public class RegionTagViewHolder extends BaseViewHolder<FloorGroup, RegionTagItemFactory> {
        private TextView typeView;
        private ImageView iconView;
        private TagContainerLayout tagContainer;
        protected RegionTagViewHolder(ViewGroup parent, RegionTagItemFactory factory) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.ipsmap_item_region_tag, parent, false), factory);
        }

        @Override
        protected void onInitialize(Context context) {
            if (listener!=null) {
                tagContainer.setOnTagClickListener(new TagView.OnTagClickListener(){
                    @Override
                    public void onTagClick(int position, String text) {
                        // The tag index matches the region index because bindData adds names in
                        // the order of getRegions. If that list changes after binding without a
                        // rebind, the index can point to another region or past the end of the
                        // list.
                        listener.onRegionClick(getItem().getRegions().get(position));
                    }

                    @Override
                    public void onTagCrossClick(int position) {

                    }

                    // A long press is handled the same as a tap.
                    @Override
                    public void onTagLongClick(int position, String text) {
                        listener.onRegionClick(getItem().getRegions().get(position));
                    }
                });
            }

        }

        @Override
        protected void findViews(View view) {
            typeView = (TextView) view.findViewById(R.id.tv_type);
            iconView = (ImageView) view.findViewById(R.id.iv_type);
            tagContainer = (TagContainerLayout) view.findViewById(R.id.tagcontainerLayout);

        }

        @Override
        protected void bindData(int position, FloorGroup item) {
            typeView.setText(item.getName());
            Picasso.get().load(item.getFloorName()).into(iconView);
            // A fresh list on each bind replaces the tags left by the previous item in this
            // recycled row.
            List<String> names = new ArrayList<>();
            for (LocationRegionData data: item.getRegions()){
                names.add(data.getName());
            }
            tagContainer.setTags(names);
        }
    }

    /**
     * region click listener
     */
    public interface OnRegionClickListener {
        void onRegionClick(LocationRegionData regionData);
    }


}
