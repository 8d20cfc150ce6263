/*
 * Builds list rows for MapFileInfo entries, each showing a name, a URL and a creation value next
 * to a download button. The inner holder reads the enclosing factory's listener when it is
 * created. On a button tap it passes the MapFileInfo last bound to that row to the listener, then
 * writes a debug log line.
 */
package com.quarovia.ipsmap.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarovia.ipsmap.R;
import com.quarovia.location.ipsmap.model.bean.MapFileInfo;
import com.quarovia.location.ipsmap.utils.DebugLog;

public class DownloadItemFactory extends ItemFactory<DownloadItemFactory.DownloadViewHolder> {

    /**
     * Held by the factory and shared by all of its holders. If it is null when a holder is built,
     * that holder's button gets no click handler.
     */
    DownloadListener listener;

    public DownloadItemFactory(Context context, DownloadListener listener) {
        this.listener = listener;
    }


    @Override
    public boolean isForType(Object data) {
        return data instanceof MapFileInfo;
    }

    @Override
    public DownloadViewHolder createViewHolder(ViewGroup parent) {
        return new DownloadViewHolder(parent,this);
    }

    /**
     * listener
     */
    public interface DownloadListener{
        void onDownload(MapFileInfo mapFileInfo);
    }


    /**
     * An inner, not static, class, so each holder reaches the factory's listener field directly.
     */
    public class DownloadViewHolder extends BaseViewHolder<MapFileInfo,DownloadItemFactory>{

        private TextView nameView;

        private TextView buildingIdView;

        private TextView downloadButton;

        private TextView createView;

        /**
         * Kept separately from the base item so that the button callback reports whatever bindData
         * last set on this recycled row.
         */
        private MapFileInfo item2;

        protected DownloadViewHolder(ViewGroup parent, DownloadItemFactory itemFactory) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.ipsmap_item_androidlsr, parent, false), itemFactory);
        }

        @Override
        protected void onInitialize(final Context context) {
            if (listener!=null) {
                downloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onDownload(item2);

                        DebugLog.debugArgs("ddd",context.getString(R.string.ipsmap_start_down_load));
                    }
                });
            }
        }

        @Override
        protected void findViews(View view) {
            nameView = (TextView) view.findViewById(R.id.tv_name);
            buildingIdView = (TextView) view.findViewById(R.id.tv_building_id);
            downloadButton = (TextView) view.findViewById(R.id.btn_download);
            createView = (TextView) view.findViewById(R.id.tv_create);
        }

        @Override
        protected void bindData(int position, MapFileInfo item) {
            this.item2 = item;

            nameView.setText(item.getName());
            // The building-id view shows the file's URL, not an id.
            buildingIdView.setText(item.getUrl());

            // getCreatedAt must be non-null here, or toString throws and binding fails.
            createView.setText(item.getCreatedAt().toString());
        }

    }

}
