/*
 * Builds square icon tiles for MapItemInfo entries, sized when the holder is created so that four
 * fit in a row. Each tile binds a name and an image that Picasso loads from the item's
 * getFloorName value.
 */
package com.quarovia.ipsmap.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarovia.ipsmap.R;
import com.quarovia.location.ipsmap.model.bean.MapItemInfo;
import com.quarovia.location.ipsmap.utils.DisplayUtils;
import com.squareup.picasso.Picasso;

public class RegionIconItemFactory extends ItemFactory<RegionIconItemFactory.RegionIconViewHolder> {
    public RegionIconItemFactory(Context context) {

    }

    @Override
    public boolean isForType(Object data) {
        return data instanceof MapItemInfo;
    }

    @Override
    public RegionIconViewHolder createViewHolder(ViewGroup parent) {
        return new RegionIconViewHolder(parent,this);
    }

    public class RegionIconViewHolder extends BaseViewHolder<MapItemInfo, RegionIconItemFactory>{

        private TextView nameView;
        private ImageView iconView;
        private LinearLayout rootLayout;
        protected RegionIconViewHolder(ViewGroup parent, RegionIconItemFactory factory) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.ipsmap_item_region_icon, parent, false), factory);

        }

        @Override
        protected void onInitialize(Context context) {
            // Screen width minus 40 raw pixels and three 16dp gaps, split four ways. For example,
            // on a 1080 px screen where 16dp is 48 px, this gives (1080-40-144)/4 = 224 px;
            // integer division drops any remainder.
            int width = (DisplayUtils.getScreenWidth(context) - 40 - (DisplayUtils.dp2px(context,16)*3))/4;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, width);
            // Margins are raw pixels, 20 on each side, not dp.
            lp.setMargins(20, 0, 20, 0);
            rootLayout.setLayoutParams(lp);
            int padding  = DisplayUtils.dp2px(context,32);
            // The icon is the tile shrunk by 32dp. Continuing the example with 32dp as 96 px, it
            // is 224-96 = 128 px square.
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(width-padding, width-padding);
            iconView.setLayoutParams(lp2);

        }

        @Override
        protected void findViews(View view) {
            nameView = (TextView) view.findViewById(R.id.tv_name);
            iconView = (ImageView) view.findViewById(R.id.iv);
            rootLayout = (LinearLayout) view.findViewById(R.id.ll_root);

        }

        @Override
        protected void bindData(int position, MapItemInfo item) {
            nameView.setText(item.getName());

            // The value from getFloorName is used as the image location, and Picasso loads it
            // asynchronously into this recycled view.
            Picasso.get().load(item.getFloorName()).into(iconView);
        }
    }
}
