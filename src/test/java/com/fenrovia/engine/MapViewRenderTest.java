/*
 * Renders a MapView from the floor.xml and theme.xml test resources and checks real pixels at
 * screen points projected from geo coordinates. screenshot repeatedly idles the main looper and
 * draws the view into a bitmap until a predicate holds, because the view paints from a buffer that
 * a renderer thread fills later. pixelsAround counts pixels of one kind in a square, and dark
 * marks label text. One test checks room and label colours after the map was set before layout;
 * the other checks that clearAll plus updateOverlays returns the lobby pixel to white.
 */
package com.fenrovia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;

import com.fenrovia.engine.core.model.GeoPoint;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics mode makes Robolectric actually rasterize drawing, which the pixel checks need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapViewRenderTest {
    static File resource(String name) throws Exception {
        // Resolved relative to this class's package; a missing resource makes getResource return
        // null and the call throw.
        return new File(MapViewRenderTest.class.getResource(name).toURI());
    }

    /** Draws the view until the shot shows what is awaited (the renderer thread fills its buffer), and saves it under -Dscreens. */
    static Bitmap screenshot(MapView view, Predicate<Bitmap> ready, String name) throws Exception {
        // The view must already be laid out, since a zero width or height makes createBitmap
        // throw.
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Up to 100 tries, 50 ms apart, which is about 5 s of waiting plus drawing time.
        for (int i = 0; i < 100; i++) {
            // Runs the posted invalidations and messages so the view has something new to draw.
            shadowOf(Looper.getMainLooper()).idle();
            // Erased on each try so that pixels from an earlier attempt cannot satisfy the
            // predicate.
            shot.eraseColor(Color.WHITE);
            view.draw(new Canvas(shot));
            if (ready.test(shot)) {
                break;
            }
            Thread.sleep(50);
        }
        // Tests once more so that a timeout fails here instead of returning a half-drawn shot.
        assertTrue(ready.test(shot));
        // Shots are saved only when -Dscreens names a directory.
        String dir = System.getProperty("screens");
        if (dir != null) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        return shot;
    }

    static int pixelsAround(Bitmap shot, Point p, int radius, IntPredicate colour) {
        int count = 0;
        // The square has side 2 * radius, clipped at the edges, with exclusive upper bounds.
        // Example: p = (10, 5) and radius 30 cover x 0 to 39 and y 0 to 34.
        for (int x = Math.max(0, p.x - radius); x < Math.min(shot.getWidth(), p.x + radius); x++) {
            for (int y = Math.max(0, p.y - radius); y < Math.min(shot.getHeight(), p.y + radius); y++) {
                if (colour.test(shot.getPixel(x, y))) {
                    count++;
                }
            }
        }
        return count;
    }

    static boolean dark(int c) {
        // Each channel must be below 100: 0x333333 counts as dark, while 0x1565C0 does not because
        // its blue channel is 192.
        return Color.red(c) < 100 && Color.green(c) < 100 && Color.blue(c) < 100;
    }

    @Test
    public void mapLoadedBeforeLayoutDrawsRoomsAndLabels() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapView view = new MapView(activity);
        // The map is set before setContentView, that is, before the view has a size.
        view.setMapAndRenderFile(resource("floor.xml"), resource("theme.xml"));
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();

        // Projected only after the looper has run layout, so the screen points match the laid-out
        // view.
        Point inLobby = view.getProjection().toScreenPoint(new GeoPoint(31.23005, 121.47005), null);
        Point corridor = view.getProjection().toScreenPoint(new GeoPoint(31.2305, 121.4705), null);
        // a whole frame: the renderer may be erasing the buffer that the view draws from
        Bitmap shot = screenshot(view, bitmap -> bitmap.getPixel(inLobby.x, inLobby.y) != Color.WHITE
                && bitmap.getPixel(corridor.x, corridor.y) != Color.WHITE, "mapview");

        // ORing in 0xFF000000 forces full alpha, so only the RGB values are compared.
        assertEquals(Color.rgb(0xFF, 0xB7, 0x4D), shot.getPixel(inLobby.x, inLobby.y) | 0xFF000000);
        Point pharmacy = view.getProjection().toScreenPoint(new GeoPoint(31.23015, 121.4708), null);
        // More than 20 dark pixels within 30 px of the pharmacy point show that its label was
        // drawn.
        assertTrue(pixelsAround(shot, pharmacy, 30, MapViewRenderTest::dark) > 20);
        assertEquals(Color.rgb(0x15, 0x65, 0xC0), shot.getPixel(corridor.x, corridor.y) | 0xFF000000);
    }

    @Test
    public void clearAllAtTheSameZoomLeavesNoRoomsDrawn() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapView view = new MapView(activity);
        view.setMapAndRenderFile(resource("floor.xml"), resource("theme.xml"));
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        Point inLobby = view.getProjection().toScreenPoint(new GeoPoint(31.23005, 121.47005), null);
        // Waits until the rooms are drawn, so that a white lobby afterwards really comes from the
        // clear.
        screenshot(view, shot -> shot.getPixel(inLobby.x, inLobby.y) != Color.WHITE, "mapview-drawn");

        // as SAILSMapView does before it shows a floor plan image
        view.clearAll();
        // The wait below succeeds only once the lobby pixel is white again after this redraw.
        view.updateOverlays();
        screenshot(view, shot -> shot.getPixel(inLobby.x, inLobby.y) == Color.WHITE, "mapview-cleared");
    }
}
