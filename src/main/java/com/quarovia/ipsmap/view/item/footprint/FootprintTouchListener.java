/*
 * Builds rows for BackgroundData items: it fills the time, region and description texts from the
 * item and shows or hides the timeline segment by the item's last-one flag.
 */
package com.quarovia.ipsmap.view.item.footprint;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarovia.ipsmap.R;
import com.quarovia.ipsmap.adapters.BaseViewHolder;
import com.quarovia.ipsmap.adapters.ItemFactory;
import com.quarovia.location.ipsmap.model.bean.BackgroundData;
import com.quarovia.location.ipsmap.utils.DateUtils;

/**
 * One visit of the footprint list: time, place and the user's note; the timeline ends at the last
 * visit of a day.
 */
public class FootprintTouchListener extends ItemFactory<FootprintTouchListener.RecordViewHolder> {

    public FootprintTouchListener(Activity activity) {
    }

    @Override
    public boolean isForType(Object data) {
        // Matches BackgroundData items, subclasses included, and nothing else.
        return data instanceof BackgroundData;
    }

    @Override
    public RecordViewHolder createViewHolder(ViewGroup parent) {
        return new RecordViewHolder(parent, this);
    }

    public static class RecordViewHolder extends BaseViewHolder<BackgroundData, FootprintTouchListener> {
        private TextView timeView;
        private TextView regionView;
        private TextView descriptionView;
        private View lineView;

        protected RecordViewHolder(ViewGroup parent, FootprintTouchListener factory) {
            // attachToRoot is false, so the row takes the parent's layout params without being
            // added to the parent here.
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.ipsmap_item_footprint, parent, false), factory);
        }

        @Override
        protected void onInitialize(Context context) {
        }

        @Override
        protected void findViews(View itemView) {
            timeView = itemView.findViewById(R.id.tv_time);
            regionView = itemView.findViewById(R.id.tv_region_name);
            descriptionView = itemView.findViewById(R.id.tv_content);
            // ll_line is held as a plain View; only its visibility is changed.
            lineView = itemView.findViewById(R.id.ll_line);
        }

        @Override
        protected void bindData(int position, BackgroundData item) {
            timeView.setText(DateUtils.formatTime(item.getEnterAt()));
            regionView.setText(item.getLocationRegion());
            descriptionView.setText(item.getUserDescription());
            // INVISIBLE, not GONE, keeps the line's space, so the last row stays aligned with the
            // others. Both states are set on every bind, so a holder that last showed a final
            // visit shows the line again.
            lineView.setVisibility(item.isLastOne() ? View.INVISIBLE : View.VISIBLE);
        }
    }
}
