/*
 * Builds rows for region search results. Each row shows a floor label built from the building name
 * and the SAILS engine, the region name, a fixed text from the factory, badges and a distance.
 * There are two tap targets: the navigation area goes to the listener from
 * setOnRegionClickListener, and the root layout goes to the base item click listener. Both are
 * read when a holder is created, so they must be set before the list creates rows.
 */
package com.quarovia.ipsmap.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarovia.ipsmap.R;
import com.quarovia.location.ipsmap.model.bean.LocationRegionData;
import com.quarovia.location.ipsmap.utils.AppUtils;
import com.fenrovia.engine.SAILS;

public class RegionSearchItemFactory extends ItemFactory<RegionSearchItemFactory.RegionSearchViewHolder> {

    SAILS engine;
    /**
     * Fixed text shown in every row's go view; it is not the item's own floor.
     */
    String floorName;
    private OnItemClickListener listener;

    public RegionSearchItemFactory(Context context, SAILS engine, String floorName) {
        this.engine = engine;
        this.floorName = floorName;
    }

    @Override
    public boolean isForType(Object data) {
        return data instanceof LocationRegionData;
    }

    @Override
    public RegionSearchViewHolder createViewHolder(ViewGroup parent) {
        return new RegionSearchViewHolder(parent,this);
    }

    public void setOnRegionClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public class RegionSearchViewHolder extends BaseViewHolder<LocationRegionData, RegionSearchItemFactory>{
        private TextView floorNameView;
        private TextView regionNameView;
        private TextView goView;
        private TextView distanceView;
        private TextView lessDistanceView;
        private TextView sameFloorView;
        private RelativeLayout rootLayout;
        private LinearLayout navLayout;

        protected RegionSearchViewHolder(ViewGroup parent, RegionSearchItemFactory factory) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.ipsmap_item_region_search, parent, false), factory);

        }

        @Override
        protected void onInitialize(Context context) {
            // Kept separate from itemClickListener so that the navigation area and the rest of the
            // row can trigger different actions with the same adapter position.
            if (listener!=null) {
                navLayout.setOnClickListener(v -> listener.onItemClick(getAdapterPosition()));
            }

            if (itemClickListener!=null) {
                rootLayout.setOnClickListener(v -> itemClickListener.onItemClick(getAdapterPosition()));
            }


        }

        @Override
        protected void findViews(View view) {
            rootLayout = (RelativeLayout) view.findViewById(R.id.rl_root);
            floorNameView = (TextView) view.findViewById(R.id.tv_floor_name);
            regionNameView = (TextView) view.findViewById(R.id.tv_region_name);
            goView = (TextView) view.findViewById(R.id.tv_go);
            distanceView = (TextView) view.findViewById(R.id.tv_distance);
            lessDistanceView = (TextView) view.findViewById(R.id.tv_less_distance);
            sameFloorView = (TextView) view.findViewById(R.id.tv_is_same_floor);
            navLayout = (LinearLayout) view.findViewById(R.id.ll_nav);
        }

        @Override
        protected void bindData(int position, LocationRegionData item) {
            String building = item.getBuildingName();
            String floorName = "";
            String floorObjId = item.getFloorName();
            // With a building name, the label is the building followed by the looked-up floor
            // value in parentheses. For example, building "Hall A" with lookup "L2" gives "Hall
            // A(L2)". Without a building name, the engine's floor label is used alone.
            if (!TextUtils.isEmpty(building)) {
                floorName = floorName + building;
                floorName = floorName + "("+ AppUtils.lookupValue(engine,floorObjId)+")";
            }else{
                floorName = floorName + engine.getFloorLabel(floorObjId);
            }

            // Each flag sets both states because holders are recycled and would otherwise keep the
            // previous row's visibility. The nearest badge is removed from the layout, while the
            // same-floor badge only hides and keeps its space.
            if (item.isFirst()) {
                lessDistanceView.setVisibility(View.VISIBLE);
            }else {
                lessDistanceView.setVisibility(View.GONE);
            }

            if (item.isSameFloor()) {
                sameFloorView.setVisibility(View.VISIBLE);
            }else {
                sameFloorView.setVisibility(View.INVISIBLE);
            }

            floorNameView.setText(floorName);

            regionNameView.setText(item.getName());

            // Qualified with the outer class because the local floorName in this method shadows
            // the field.
            goView.setText (RegionSearchItemFactory.this.floorName);

            if (!item.isSelected()) {
                rootLayout.setBackgroundResource(R.color.ipsmap_white);
            }else {
                rootLayout.setBackgroundResource(R.color.ipsmap_tvGrey6);
            }

            // A distance of zero or less shows blank text. Otherwise the value is truncated to
            // whole metres, so 12.7 shows as "12m".
            if (item.getDistanceTemp() <= 0) {
                distanceView.setText("");
            }else {
                distanceView.setText((int)item.getDistanceTemp() + "m");
            }

        }
    }



}
