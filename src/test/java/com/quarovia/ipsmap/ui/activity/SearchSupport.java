package com.quarovia.ipsmap.ui.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Insets;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.quarovia.ipsmap.R;
import com.quarovia.location.ipsmap.model.bean.LocationRegionData;
import com.quarovia.location.ipsmap.model.bean.LocationRegionStore;
import com.squareup.picasso.PicassoProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Helpers for the search and footprint tests, which run against the seeded Parse server (stubs/start). */
public class SearchSupport {
    /** The seeded hospital that holds the POIs, genres and this device's footprints. */
    public static final String MAP_ID = "BmWlsPE3JH";

    /**
     * The host's part that Robolectric leaves out (it creates no content provider that the manifest
     * declares, and Picasso takes its context from its provider), and the map regions that the map
     * screen stores before it opens the search.
     */
    public static void setUpHost() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        LocationRegionStore.getInstance().setRegions(new ArrayList<>(Arrays.asList(
                new LocationRegionData("洗手间(卫生间)", "", "1", "facility", "23", 121.47, 31.23),
                new LocationRegionData("停车场", "", "1", "parking", "", 121.47, 31.23))));
    }

    public static IpsSearchActivity open(String type) {
        Intent intent = IpsSearchActivity.createIntent(RuntimeEnvironment.getApplication(), MAP_ID, type);
        return Robolectric.buildActivity(IpsSearchActivity.class, intent).setup().get();
    }

    public static void submit(IpsSearchActivity activity, String text) {
        EditText input = activity.findViewById(R.id.et_search);
        input.setText(text);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** The soft keyboard opens or closes: the system hands the window new insets. */
    public static void keyboard(IpsSearchActivity activity, boolean open) {
        activity.getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, open ? 800 : 0))
                .setVisible(WindowInsets.Type.ime(), open).build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock following real time, until the condition holds; Parse answers on its own threads. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Scrolls the list to the position, lays it out at phone size and returns that row. */
    public static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
