/*
 * Callback taking three path strings and a compass bitmap per snapshot.
 */
package com.quarovia.ipsmap;

import android.graphics.Bitmap;

public interface SnapshotListener {

    void onSnapshotReady(String mapImagePath, String accuracyImagePath, String stepStringPath,final Bitmap mCompassBitmap);
}
