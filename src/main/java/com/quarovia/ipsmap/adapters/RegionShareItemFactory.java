/*
 * Builds rows for a location-sharing list of LocationRegionData, each showing the region name and
 * a floor label in a colored circle. The floor label comes from AppUtils.lookupValue with the
 * SAILS engine passed to the constructor. The circle color depends on the row position and on the
 * item's active flag.
 */
package com.quarovia.ipsmap.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarovia.ipsmap.R;
import com.quarovia.location.ipsmap.model.bean.LocationRegionData;
import com.quarovia.location.ipsmap.utils.AppUtils;
import com.fenrovia.engine.SAILS;

public class RegionShareItemFactory extends ItemFactory<RegionShareItemFactory.RegionShareViewHolder> {

    SAILS engine;

    public RegionShareItemFactory(Context context, SAILS engine) {
        this.engine = engine;
    }

    @Override
    public boolean isForType(Object data) {
        return data instanceof LocationRegionData;
    }

    @Override
    public RegionShareViewHolder createViewHolder(ViewGroup parent) {
        return new RegionShareViewHolder(parent,this);
    }


    public class RegionShareViewHolder extends BaseViewHolder<LocationRegionData,RegionShareItemFactory>{

        private TextView nameView;

        private TextView floorView;

        protected RegionShareViewHolder(ViewGroup parent, RegionShareItemFactory factory) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.ipsmap_item_loc_share, parent, false), factory);
        }

        /**
         * No extra wiring here; taps are handled only by the base class, and only when the factory
         * has a click listener.
         */
        @Override
        protected void onInitialize(Context context) {

        }

        @Override
        protected void findViews(View view) {
            nameView = (TextView) view.findViewById(R.id.tv_name);
            floorView = (TextView) view.findViewById(R.id.tv_floor);
        }

        @Override
        protected void bindData(int position, LocationRegionData item) {
            nameView.setText(item.getName());

            String floorName = item.getFloorName();

            // An empty or null floor name shows a literal "??" instead of calling the lookup.
            if (TextUtils.isEmpty(floorName)) {
                floorName = "??";
            }else {
                floorName = AppUtils.lookupValue(engine,floorName);
            }

            floorView.setText(floorName);

            // Position takes priority over state: row 0 is always blue, even when inactive. Other
            // rows are yellow when active and grey otherwise. Position is the bind position, so a
            // row moved without a rebind keeps its old color.
            if (position == 0) {
                floorView.setBackgroundResource(R.drawable.ipsmap_loc_share_circle_blue);
            }else if (item.isActive()) {
                floorView.setBackgroundResource(R.drawable.ipsmap_loc_share_circle_yellow);
            }else {
                floorView.setBackgroundResource(R.drawable.ipsmap_loc_share_circle_grey);
            }

        }
    }

}
