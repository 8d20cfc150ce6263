/*
 * Shared display scale factor for overlay offsets, strokes and spacing.
 */
package com.fenrovia.engine.overlay;

public class MapScale {
    public static float scale = 1.0F;
}
