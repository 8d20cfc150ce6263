package com.quarovia.ipsmap;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.squareup.picasso.PicassoProvider;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Helpers for the search and footprint tests, which run against the seeded Parse server (stubs/start). */
public class SearchSupport {
    /** The seeded hospital that holds the POIs, genres and this device's footprints. */
    public static final String MAP_ID = "BmWlsPE3JH";

    /**
     * The host's part that Robolectric leaves out: it creates no content provider that the manifest
     * declares, and Picasso takes its context from its provider.
     */
    public static void startProviders() {
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /** Runs the main looper until the condition holds; Parse answers on its own threads. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lays the list out at phone size and returns the row at the position. */
    public static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
