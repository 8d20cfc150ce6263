/*
 * Shows a map that parses regions from OSM-style XML or GeoJSON files, styles them from an XML
 * render theme, and turns them into shape, label and icon overlays that are redrawn as the user
 * pans, pinches, rotates and taps. The loaders fill the sorted lists regionList, baseRegionList,
 * renderList and iconCache by binary-search insertion, and they grow the shared boundary box that
 * fitBoundary and clampToBoundary later use. A render theme has to be loaded before the map that
 * names its styles, because each region resolves its Style by title while it is parsed and unknown
 * titles get a fallback style. rebuildOverlays regenerates overlays only when the integer part of
 * the zoom changes. Three Handler subclasses animate zoom, center and rotation by closing a
 * fraction of the remaining gap on each frame.
 */
package com.fenrovia.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Cap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.fenrovia.engine.Region.Style;
import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.model.MapPosition;
import com.fenrovia.engine.overlay.CompositeOverlay;
import com.fenrovia.engine.overlay.DrawableOverlay;
import com.fenrovia.engine.overlay.LabelOverlay;
import com.fenrovia.engine.overlay.Layer;
import com.fenrovia.engine.overlay.MapRenderer;
import com.fenrovia.engine.overlay.MapScale;
import com.fenrovia.engine.overlay.Overlay;
import com.fenrovia.engine.overlay.OverlayGroup;
import com.fenrovia.engine.overlay.OverlayLayer;
import com.fenrovia.engine.overlay.PathOverlay;
import com.fenrovia.engine.overlay.Polyline;
import com.fenrovia.engine.patterns.IconPatterns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MapView extends ViewGroup {
    private Paint paint;
    /**
     * Three synchronized lists. initOverlays fills mapOverlays with the tile and label layers,
     * onDraw draws dynamicOverlays on top with the current rotation, and overlays is only handed
     * out through getOverlays.
     */
    private final List<Overlay> overlays, mapOverlays, dynamicOverlays;
    private final MapController mapViewPosition;
    /**
     * Extra folder searched for "<name>.png" icons as the last fallback in parseWay; it stays null
     * unless setOutsourcingPath is given an existing directory.
     */
    private File outsourcingDir = null;
    /**
     * Time of the previous qualifying tap; onTouchEvent resets tapCount when the next tap comes
     * more than 350 ms later.
     */
    private long lastTapTime;
    private int tapCount;
    private String text = "";
    /**
     * Overwritten in the constructor with half the density-scaled text size, so this initial 10
     * only lasts until construction finishes.
     */
    private int padding = 10;
    private final Projection projection;
    /**
     * Union box of every point parsed since the last reset; null means "no limit" to
     * isInsideBoundary and clampToBoundary and "nothing to fit" to fitBoundary.
     */
    private BoundingBox boundary;
    private final ZoomControls zoomControls;

    /**
     * Cache entry pairing a lowercased icon name with its scaled drawable; iconCache is kept
     * sorted by key so parse methods can binary-search it with a key-only entry built with a null
     * drawable, which skips scaling.
     */
    class IconEntry implements Comparable<IconEntry> {
        private Drawable drawable = null;
        final String key;

        /**
         * Names containing "ips_" are scaled to 30 dp and all others to 24 dp; both paths cast to
         * BitmapDrawable, so another Drawable type throws ClassCastException.
         */
        public IconEntry(String iconName, Drawable drawable) {
            key = iconName;
            if (drawable != null) {
                if (iconName.contains("ips_")) {
                    this.drawable = scaleDrawable(drawable, 30);
                } else {
                    this.drawable = scaleToIconSize(drawable);
                }
            }
        }

        /**
         * Scales to an explicit size in dp; parseWay uses this to apply 30 dp or the region's
         * icon_size.
         */
        public IconEntry(String iconName, Drawable drawable, int size) {
            key = iconName;
            if (drawable != null) {
                this.drawable = scaleDrawable(drawable, size);
            }
        }

        public int compareKey(IconEntry i) {
            return key.compareTo(i.key);
        }

        Drawable getDrawable() {
            return drawable;
        }

        @Override
        public int compareTo(IconEntry another) {
            return compareKey(another);
        }
    }

    /**
     * OSM node: only id takes part in ordering, so nodeList can be kept sorted by id and searched
     * with a dummy node whose coordinates are zero.
     */
    public static class Node implements Comparable<Node> {
        public final double longitude;
        public final double latitude;
        public final int id;

        @Override
        public int compareTo(Node comparedNode) {
            // Compares with relational operators instead of subtracting ids, so ids far apart
            // cannot overflow into the wrong sign.
            if (this.id > comparedNode.id) {
                return 1;
            }
            return this.id == comparedNode.id ? 0 : -1;
        }

        Node(int id, double longitude, double latitude) {
            this.id = id;
            this.longitude = longitude;
            this.latitude = latitude;
        }
    }

    /**
     * Replaced by each parseOsm call (and by parseRenderTheme); parseWay resolves "nd" refs
     * against it, so only nodes that appear before a way in the same document can be found.
     */
    protected List<Node> nodeList;
    /**
     * Set once a move event carries two pointers and cleared on the final ACTION_UP; while set,
     * one-finger moves do not pan, so lifting one finger of a pinch does not jump the map.
     */
    private boolean multiTouch;

    /**
     * True once a pinch baseline is captured; rotation follows the fingers only while this is set.
     */
    private boolean pinching;

    /**
     * Handlers made with no Looper argument bind to the thread that constructs the view, so their
     * animation frames run there.
     */
    private ZoomHandler zoomHandler = new ZoomHandler(this);
    private MoveHandler moveHandler = new MoveHandler(this);
    private MapRenderer overlayController;
    ZoomEndListener zoomEndListener;

    /**
     * tileOverlay's list is aliased by overlayItems and receives region shapes; labelOverlay
     * receives labels and icons; both are rebuilt from scratch in rebuildOverlays.
     */
    OverlayGroup tileOverlay = new OverlayGroup();
    OverlayLayer labelOverlay = new OverlayLayer();
    private OverlayGroup jpgOverlayHolder;
    private int paddingTop;
    private int bottomLimit;

    public void onZoomChanged(float level) {

    }

    // whether or not the view was detached and therefore needs to be
    // recreated
    private boolean detached = false;
    /**
     * touchEnabled gates only pinch rotation; zoomEnabled gates zoomIn, zoomOut and the pinch
     * scale factor.
     */
    boolean touchEnabled = true, zoomEnabled = true;

    /**
     * True while ZoomHandler is stepping; taps are ignored and repeated zoomIn/zoomOut calls add
     * to the pending target instead of the current zoom.
     */
    private boolean zoomAnimating = false;
    private boolean rotationInitialized = false;
    RotationHandler rotationHandler = new RotationHandler(this);

    private float scrollOffset = 0.0f;
    private long downTime;
    /**
     * downPoint holds the unrotated pixel of ACTION_DOWN for tap and long-press distance checks;
     * lastTapPoint holds the previous tap for the double-tap check.
     */
    private int downPoint[] = new int[2];
    private int lastTapPoint[] = new int[2];
    /**
     * Last pointer position in unrotated pixels, updated on every pan step so each move event pans
     * only by the delta since the previous one.
     */
    private int downX, downY;
    /**
     * Same list object as tileOverlay's overlays, so clearing it empties the tile layer.
     */
    private List<Layer> overlayItems = tileOverlay.getOverlays();
    private boolean pinchStarted = false;
    /**
     * Pinch baseline: finger distance, finger angle minus the current rotation in radians, and
     * zoom at the moment the baseline was taken.
     */
    private double initialPinchDistance;
    private double initialPinchAngle;
    private float initialPinchZoom;
    private Style defaultStyle;
    /**
     * Sorted by IconEntry key; entries are inserted only at the binary-search insertion point, so
     * the order holds without re-sorting.
     */
    private List<IconEntry> iconCache = new ArrayList<IconEntry>();
    interface ZoomEndListener {
        void onZoomEnd();
    }

    /**
     * Integer zoom used by the last rebuildOverlays; loaders reset it to 0 to force a rebuild,
     * which only works when the current zoom does not also truncate to 0.
     */
    int lastZoomLevel = 0;

    /**
     * Set by setBaseMapAndRenderFile; while true, later loads keep growing the base map's boundary
     * instead of starting a new one and skip fitBoundary.
     */
    protected boolean isBaseMapLoaded = false;
    /**
     * When true, base-map shapes are darkened by 20% with alpha cut to a third, and base icons get
     * alpha 128.
     */
    protected boolean baseMapMaskEnabled = true;
    // 地图正北方向角度，默认为0，正北方向
    private float rotationAngle = 0;
    /**
     * Both lists are ordered by Region's own comparison; addRegion inserts at the binary-search
     * point and drops any region that compares equal to one already present.
     */
    public List<Region> regionList = new ArrayList<Region>();
    public List<Region> baseRegionList = new ArrayList<Region>();

    /**
     * Sorted list of styles searched with a Style holding only a title; regions with the same
     * render name share the same Style and Paint objects.
     */
    public ArrayList<Style> renderList = new ArrayList<Style>();

    private ViewChangedListener viewChangedCallback = null;

    public boolean detached() {
        return detached;
    }

    /**
     * Each dimension takes the larger of the offered size and the zoom controls' minimum, and the
     * controls are measured with AT_MOST so they never exceed the view.
     */
    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // measure the zoom controls:
        this.zoomControls.measure(
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.AT_MOST));
        // set the size of the map view to at least the size of the zoom controls
        int measuredWidth = Math.max(MeasureSpec.getSize(widthMeasureSpec), this.zoomControls.getMinWidth());
        int measuredHeight = Math.max(MeasureSpec.getSize(heightMeasureSpec), this.zoomControls.getMinHeight());
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        this.zoomControls.layout(changed, l, t, r, b);
    }

    /**
     * @param context the context in which to create the map.
     */
    public MapView(Context context) {
        this(context, null);
    }

    /**
     * @param context the context in which to create the map.
     * @param attrs   the attribute set.
     */
    public MapView(Context context, AttributeSet attrs) {
        // Builds state in dependency order: position, zoom controls, overlay lists, projection and
        // renderer, then the default style and the overlay list that need them.
        super(context, attrs);

        // Converts 12 dp to pixels with rounding; at density 2.0 this gives 24.5, truncated to 24,
        // so padding becomes 12.
        int textSize = (int) ((12) * getContext().getResources().getDisplayMetrics().density + 0.5f);
        padding = textSize / 2;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(textSize);
        paint.setColor(Color.rgb(128, 128, 128));
        paint.setAlpha(255);
        paint.setStrokeWidth(1);
        for (int i = 0; i < RegionMapView.emptyCharBuffer.length; i++) {
            text += Character.toString((char) (RegionMapView.emptyCharBuffer[i] - RegionMapView.emptyChars[i]));
        }

        // Child focus is blocked, and clearing will-not-draw is required because a ViewGroup skips
        // onDraw by default, which would hide the map and dynamic overlays.
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        setWillNotDraw(false);

        this.mapViewPosition = new MapController(this);

        this.zoomControls = new ZoomControls(context, this);

        this.overlays = Collections.synchronizedList(new ArrayList<Overlay>());
        this.mapOverlays = Collections.synchronizedList(new ArrayList<Overlay>());
        this.dynamicOverlays = Collections.synchronizedList(new ArrayList<Overlay>());
        this.projection = new MapViewProjection(this);

        this.overlayController = new MapRenderer(this);

        initDefaultStyle();
        // initOverlays writes into mapOverlays, so it must run after the synchronized lists are
        // created above.
        initOverlays();

    }

    /**
     * Only drops the base data; overlays already built keep showing it until the next
     * rebuildOverlays.
     */
    public void clearBaseMap() {
        baseRegionList.clear();
        isBaseMapLoaded = false;
    }

    /**
     * Clears styles and current regions but keeps baseRegionList; resetting lastZoomLevel lets the
     * following rebuildOverlays pass its integer-zoom check, and the default style is removed
     * along with the rest of renderList.
     */
    public void clearAll() {
        renderList.clear();
        regionList.clear();
        lastZoomLevel = 0;
        rebuildOverlays();
    }


    /**
     * Interrupts the renderer's work; onDetachedFromWindow calls this, and onAttachedToWindow
     * builds a fresh renderer afterwards.
     */
    public void stopAnimations() {
        overlayController.interrupt();

    }

    /**
     * Converts a touch position on screen to map pixel coordinates, undoing the map rotation
     * around the view center.
     */
    protected int[] screenToPixel(float x, float y) {
        int[] pixel = new int[2];
        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;
        float scale = MapScale.scale;
        double dx = (x - centerX) / scale;
        double dy = (y - centerY) / scale;
        double cos = Math.cos(rotationAngle / 180.0 * Math.PI);
        double sin = Math.sin(rotationAngle / 180.0 * Math.PI);
        pixel[0] = (int) (centerX + (cos * dx + sin * dy));
        pixel[1] = (int) (centerY + (dy * cos - dx * sin));
        return pixel;
    }

    /**
     * invalidate may only run on the UI thread, so other threads, such as the renderer's, go
     * through postInvalidate.
     */
    public void refreshView() {
        if (ThreadUtils.isMainThread()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }

    /**
     * Overridable gesture hooks with empty defaults; onLongPress and onLongTap receive unrotated
     * pixel coordinates.
     */
    protected void onLongPress(int x, int y) {
    }

    protected void onDrag(int x, int y) {
    }

    protected void onRotate() {
    }

    /**
     * Receives raw screen coordinates; returning false makes the delayed tap runnable call
     * onLongTap with the unrotated pixel of the same tap instead.
     */
    protected boolean onSingleTap(final int x, final int y) {
        return false;
    }

    protected void onLongTap(int x, int y) {
    }

    /**
     * Reads id, lon and lat attributes, leaving any missing one at 0, then consumes the node's
     * children up to its END_TAG. A "tag" child is treated as an empty element, because nextTag
     * moves straight to its end tag; other children are skipped whole. A non-numeric value throws
     * NumberFormatException.
     */
    protected Node parseNode(XmlPullParser parser) throws IOException, XmlPullParserException {
        double longitude = 0;
        double latitude = 0;
        int id = 0;
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if ("id".equals(parser.getAttributeName(i))) {
                id = Integer.parseInt(parser.getAttributeValue(i));
            } else if ("lon".equals(parser.getAttributeName(i))) {
                longitude = Double.parseDouble(parser.getAttributeValue(i));
            } else if ("lat".equals(parser.getAttributeName(i))) {
                latitude = Double.parseDouble(parser.getAttributeValue(i));
            }
        }

        // The loop only stops on the node's own END_TAG, because each child element is fully
        // consumed inside the loop and text events just continue.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            if ("tag".equals(parser.getName())) {
                parser.nextTag();
            } else {
                skipElement(parser);
            }
        }
        return new Node(id, longitude, latitude);
    }

    /**
     * Builds one Style from a render element's attributes. Colors default to 0 (transparent),
     * alphas from 0 to 1 are multiplied by 255 (fill-alpha 0.5 gives 127), and stroke widths are
     * multiplied by MapScale.scale at parse time, so later scale changes do not reach them.
     */
    private Style parseRenderRule(XmlPullParser parser) throws IOException, XmlPullParserException {
        Style r = new Style();
        int fillColor = 0;
        double fillAlpha = 1;
        int strokeColor = 0;
        double strokeAlpha = 1;
        int textFillColor = 0;
        int textStrokeColor = 0;
        double textSize = 14;
        double textAlpha = 1;
        double strokeWidth = 0;
        double textStrokeWidth = 0;

        for (int i = 0; i < parser.getAttributeCount(); i++) {

            if ("name".equals(parser.getAttributeName(i))) {
                r.title = parser.getAttributeValue(i);
            }
            if ("level".equals(parser.getAttributeName(i))) {
                // level and text-level parse as bytes, so values outside -128..127 throw;
                // rebuildOverlays compares level with zoom for shapes and icons and priority with
                // zoom for labels.
                r.level = Byte.parseByte(parser.getAttributeValue(i));
            }
            if ("text-level".equals(parser.getAttributeName(i))) {
                r.priority = Byte.parseByte(parser.getAttributeValue(i));
            }

            if ("text-size".equals(parser.getAttributeName(i))) {
                // Parsed as an int, so "12.5" throws NumberFormatException, which loadRenderTheme
                // does not catch; the value is later converted from dp to pixels.
                textSize = Integer.parseInt(parser.getAttributeValue(i));
            }

            if ("text-stroke-width".equals(parser.getAttributeName(i))) {
                textStrokeWidth = Integer.parseInt(parser.getAttributeValue(i)) * MapScale.scale;
            }

            if ("fill".equals(parser.getAttributeName(i))) {
                fillColor = Color.parseColor(parser.getAttributeValue(i));
            }
            if ("fill-alpha".equals(parser.getAttributeName(i))) {
                fillAlpha = Double.parseDouble(parser.getAttributeValue(i));
            }

            if ("stroke".equals(parser.getAttributeName(i))) {
                strokeColor = Color.parseColor(parser.getAttributeValue(i));
            }

            if ("text-fill".equals(parser.getAttributeName(i))) {
                textFillColor = Color.parseColor(parser.getAttributeValue(i));
            }

            if ("text-stroke".equals(parser.getAttributeName(i))) {
                textStrokeColor = Color.parseColor(parser.getAttributeValue(i));
            }

            if ("stroke-alpha".equals(parser.getAttributeName(i))) {
                strokeAlpha = Double.parseDouble(parser.getAttributeValue(i));
            }

            if ("text-alpha".equals(parser.getAttributeName(i))) {
                textAlpha = Double.parseDouble(parser.getAttributeValue(i));
            }

            if ("stroke-width".equals(parser.getAttributeName(i))) {
                strokeWidth = (Double.parseDouble(parser.getAttributeValue(i))) * MapScale.scale;
            }

        }

        while (parser.next() != XmlPullParser.END_TAG) {

            final int eventType = parser.getEventType();

            if (eventType == XmlPullParser.START_TAG) {
                final String name = parser.getName();

                if ("tag".equals(name)) {

                    parser.nextTag();

                } else {
                    skipElement(parser);
                }
            }
        }

        // The fill paint's stroke width of 5 and miter join are fixed for every parsed style
        // regardless of attributes.
        final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(fillColor);
        fill.setAlpha((int) (fillAlpha * 255));
        fill.setStrokeWidth(5);
        fill.setStrokeJoin(Paint.Join.MITER);

        Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setColor(strokeColor);
        stroke.setAlpha((int) (strokeAlpha * 255));
        stroke.setStrokeWidth((float) strokeWidth);
        stroke.setStrokeCap(Cap.SQUARE);
        stroke.setStrokeJoin(Paint.Join.MITER);

        // Same dp-to-pixel rounding as the constructor: text-size 14 at density 3.0 gives 42.5,
        // truncated to 42.
        int scaleTextSize = (int) (((int) textSize) * getContext().getResources().getDisplayMetrics().density + 0.5f);

        // Outline paint for labels: stroked with text-stroke color and width, centered so the fill
        // text drawn over it lines up.
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

        text.setStyle(Paint.Style.STROKE);

        text.setTextSize(scaleTextSize);

        text.setColor(textStrokeColor);
        text.setAlpha((int) (textAlpha * 255));
        text.setStrokeWidth((float) textStrokeWidth);
        text.setTextAlign(Align.CENTER);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(scaleTextSize);
        paint.setColor(textFillColor);
        paint.setAlpha((int) (textAlpha * 255));
        paint.setStrokeWidth(1);
        paint.setTextAlign(Align.CENTER);

        // colors
        r.fillPaint = fill;
        r.strokePaint = stroke;

        // for both text fill and text stroke:
        r.borderPaint = text;
        r.textPaint = paint;

        return r;
    }

    /**
     * Resets lastZoomLevel so the caller's rebuild runs, and clears boundary only when no base map
     * is loaded. On a parse error it returns before fitBoundary, but regions already added stay in
     * regionList; the finally block closes the reader, which closes the given stream too.
     */
    private void loadOsmStream(final InputStream map) {
        lastZoomLevel = 0;

        if (!isBaseMapLoaded) {
            boundary = null;
        }

        InputStreamReader reader = new InputStreamReader(map, StandardCharsets.UTF_8);
        XmlPullParser parser;
        try {
            parser = Xml.newPullParser();
            parser.setInput(reader);
            parser.nextTag();
            parseOsm(parser);

        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!isBaseMapLoaded) {
            fitBoundary();
        }
    }

    /**
     * Same parse as loadOsmStream but it never calls fitBoundary, even on success.
     */
    private void loadOsmStreamNoRedraw(final InputStream map) {
        lastZoomLevel = 0;

        if (!isBaseMapLoaded) {
            boundary = null;
        }

        InputStreamReader reader = new InputStreamReader(map, StandardCharsets.UTF_8);
        XmlPullParser parser;
        try {
            parser = Xml.newPullParser();
            parser.setInput(reader);
            parser.nextTag();
            parseOsm(parser);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Scales each RGB channel by (1 - val) and keeps alpha; with val 0.20 a channel of 201 becomes
     * 201 - 40.2 = 160.8, truncated to 160.
     */
    static int darken(int col, double val) {
        int R = Color.red(col);
        int G = Color.green(col);
        int B = Color.blue(col);

        R = darkenChannel(R, val);
        G = darkenChannel(G, val);
        B = darkenChannel(B, val);

        return Color.argb(Color.alpha(col), R, G, B);
    }

    /**
     * The compound subtraction truncates to int, and Math.max keeps a channel at 0 when val
     * exceeds 1.
     */
    private static int darkenChannel(int C, double val) {
        C -= val * C;
        return (int) Math.max(C, 0);
    }

    /**
     * Fallback style for render names missing from the theme: blue fill and green stroke, both
     * alpha 20 and width 5, with 14 dp dark gray centered text over a white 5 px outline. Level
     * and priority are left at Style's defaults.
     */
    private Style createRenderStyle(String styleName) {

        final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(Color.BLUE);
        fill.setAlpha(20);
        fill.setStrokeWidth(5);
        fill.setStrokeJoin(Paint.Join.ROUND);

        Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setColor(Color.GREEN);
        stroke.setAlpha(20);
        stroke.setStrokeWidth(5);
        stroke.setStrokeJoin(Paint.Join.ROUND);

        int scaleTextSize = (int) ((14) * getContext().getResources().getDisplayMetrics().density + 0.5f);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setColor(Color.DKGRAY);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(scaleTextSize);
        paint.setTextAlign(Align.CENTER);
        paint.setAlpha(255);
        paint.setStrokeWidth(1);

        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

        text.setColor(Color.WHITE);
        text.setTextSize(scaleTextSize);
        text.setTextAlign(Align.CENTER);
        text.setStyle(Paint.Style.STROKE);
        text.setAlpha(255);
        text.setStrokeWidth(5);

        paint.setStrokeJoin(Paint.Join.ROUND);

        // colors
        Style rendertheme = new Style();
        rendertheme.strokePaint = stroke;
        rendertheme.fillPaint = fill;

        // for both text fill and text stroke:
        rendertheme.textPaint = paint;
        rendertheme.borderPaint = text;
        rendertheme.title = styleName;
        return rendertheme;
    }

    /**
     * Converts one GeoJSON feature to a Region. Properties are read through getString, so numbers
     * and booleans arrive as text before parsing; getJSONObject throws JSONException when
     * "properties" or "geometry" is absent, and loadGeoJson's catch then abandons the remaining
     * features as well.
     */
    private Region parseJsonFeature(JSONObject jFeature) throws JSONException {
        final Region region = new Region();
        final List<GeoPoint> points = new ArrayList<GeoPoint>();
        region.name = "";
        JSONObject jProperties = jFeature.getJSONObject("properties");
        String iconName = null;
        String styleName = "default";
        if (jProperties != null) {
            if (!jProperties.isNull("label")) {
                region.name = jProperties.getString("label");
            }
            if (!jProperties.isNull("chinese_t")) {
                region.chineseT = jProperties.getString("chinese_t");
            }
            if (!jProperties.isNull("chinese_s")) {
                region.chineseS = jProperties.getString("chinese_s");
            }
            if (!jProperties.isNull("english")) {
                region.english = jProperties.getString("english");
            }
            if (!jProperties.isNull("japanese")) {
                region.japanese = jProperties.getString("japanese");
            }
            if (!jProperties.isNull("type")) {
                region.typeName = jProperties.getString("type");
            }
            if (!jProperties.isNull("subtype")) {
                region.subtype = jProperties.getString("subtype");
            }
            if (!jProperties.isNull("icon_sails")) {
                iconName = jProperties.getString("icon_sails");
            }
            if (!jProperties.isNull("stack")) {
                String s = jProperties.getString("stack");
                region.order = Integer.parseInt(s);
            }
            if (!jProperties.isNull("level")) {
                String s = jProperties.getString("level");
                // Integer.parseInt then a byte cast, so out-of-range values wrap instead of
                // throwing: 300 becomes 44.
                region.type = (byte) Integer.parseInt(s);
            }
            if (!jProperties.isNull("show_label")) {
                region.showLabel = Boolean.parseBoolean(jProperties.getString("show_label"));
            }

            if (!jProperties.isNull("showRegion")) {
                region.showRegion = Boolean.parseBoolean(jProperties.getString("showRegion"));
            }

            if (!jProperties.isNull("navi")) {
                region.hidden = Boolean.parseBoolean(jProperties.getString("navi"));
            }
            if (!jProperties.isNull("errordistance")) {
                region.errorDistance = Double.parseDouble(jProperties.getString("errordistance"));
            }
            if (!jProperties.isNull("trilateration")) {
                Boolean.getBoolean(jProperties.getString("trilateration"));
            }
            if (!jProperties.isNull("render")) {
                styleName = jProperties.getString("render");
            }

            // Whitespace is stripped before splitting, so "1, 2" gives ids 1 and 2; an empty item
            // as in "1,,2" makes parseInt throw NumberFormatException, which is not caught here or
            // in loadGeoJson.
            if (!jProperties.isNull("goto")) {
                String s = jProperties.getString("goto");
                s = s.replaceAll("\\s", "");
                String ids[] = s.split(",");
                for (String id : ids) {
                    id = id.replace(" ", "");
                    region.ids.add(Integer.parseInt(id));
                }
            }
        }

        JSONObject jGeo = jFeature.getJSONObject("geometry");
        if (jGeo != null && jGeo.get("type") != null) {
            // Only LineString geometry adds points; any other type yields a region with an empty
            // point list.
            if ("LineString".equals(jGeo.getString("type"))) {
                JSONArray jGeoCoordinate = jGeo.getJSONArray("coordinates");
                if (jGeoCoordinate != null) {
                    for (int i = 0; i < jGeoCoordinate.length(); i++) {
                        JSONArray jPointPair = jGeoCoordinate.getJSONArray(i);
                        // GeoJSON pairs are [longitude, latitude], so x is longitude; pairs that
                        // do not have exactly two numbers, such as ones carrying altitude, are
                        // skipped.
                        if (jPointPair != null && jPointPair.length() == 2) {
                            double x = jPointPair.getDouble(0);
                            double y = jPointPair.getDouble(1);
                            // Each point widens the shared boundary, or seeds it as a zero-size
                            // box when it is null.
                            if (boundary != null) {
                                double minLat = boundary.minLatitude;
                                double maxLat = boundary.maxLatitude;
                                double minLong = boundary.minLongitude;
                                double maxLong = boundary.maxLongitude;

                                minLat = y < minLat ? y : minLat;
                                maxLat = y > boundary.maxLatitude ? y : maxLat;
                                minLong = x < boundary.minLongitude ? x : minLong;
                                maxLong = x > boundary.maxLongitude ? x : maxLong;

                                boundary = new BoundingBox(minLat, minLong, maxLat, maxLong);
                            } else {
                                boundary = new BoundingBox(y, x, y, x);
                            }
                            points.add(new GeoPoint(y, x));
                        }
                    }
                }
            }
        }
        // Looks up the icon by lowercased name; on a miss it loads "<name>.png" from IconPatterns'
        // resources and caches it with the ips_-dependent size. When the resource is absent
        // nothing is cached, so each later region with that name searches again.
        if (iconName != null) {
            int iconIndex = Collections.binarySearch(iconCache, new IconEntry(iconName.toLowerCase(), null));
            Drawable drawable;
            if (iconIndex >= 0) {
                drawable = iconCache.get(iconIndex).getDrawable();
                region.icon = drawable;
            } else {
                IconPatterns.class.getClassLoader();

                String itemS = iconName.toLowerCase();
                InputStream in = IconPatterns.class.getResourceAsStream(itemS + ".png");
                if (in != null) {
                    drawable = Drawable.createFromStream(in, null);
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    IconEntry iconEntry = new IconEntry(iconName.toLowerCase(), drawable);
                    // binarySearch returned -(insertion point) - 1, so -iconIndex - 1 is where the
                    // entry goes to keep iconCache sorted.
                    iconCache.add(-iconIndex - 1, iconEntry);
                    drawable = iconEntry.getDrawable();
                    region.icon = drawable;
                }
            }
        }

        // Reuses the Style already in renderList for this name, or inserts a fallback from
        // createRenderStyle at the sorted position, so all regions with one render name share one
        // Style.
        Style style = new Style();
        style.title = styleName;
        int index = Collections.binarySearch(renderList, style);
        if (index < 0) {
            // add to draw list
            style = createRenderStyle(styleName);
            renderList.add(-index - 1, style);
        } else {
            style = renderList.get(index);
        }
        region.setStyle(style);

        region.setPoints(points);
        return region;
    }

    /**
     * Requires the root to be an "osm" element. Nodes are inserted sorted by id, and a repeated id
     * keeps the first node. Each "way" becomes a region at once, so it only sees nodes parsed
     * before it. Other elements are skipped whole.
     */
    private List<Node> parseOsm(XmlPullParser parser) throws IOException, XmlPullParserException {
        this.nodeList = new ArrayList<Node>();

        parser.require(XmlPullParser.START_TAG, "", "osm");

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            String name = parser.getName();
            if ("node".equals(name)) {
                Node node = parseNode(parser);
                if (node != null) {
                    int index = Collections.binarySearch(nodeList, node);
                    if (index < 0) {
                        this.nodeList.add(-index - 1, node);
                    }
                }
            } else if ("way".equals(name)) {
                Region region = parseWay(parser);
                addRegion(region);
            } else {
                skipElement(parser);
            }
        }

        return this.nodeList;
    }

    /**
     * A region comparing equal to one already present is dropped rather than replacing it.
     */
    private void addRegion(Region region) {
        int index = Collections.binarySearch(regionList, region);
        if (index < 0) {
            // add to region list
            regionList.add(-index - 1, region);
        }
    }

    /**
     * Appends parsed styles to renderList without clearing it; the public setters clear the list
     * before calling this. Parse and IO errors are printed and end the load with the styles read
     * so far kept.
     */
    private void loadRenderTheme(final InputStream xml) {
        InputStreamReader reader = new InputStreamReader(xml, StandardCharsets.UTF_8);
        XmlPullParser parser;
        try {
            parser = Xml.newPullParser();
            parser.setInput(reader);
            parser.nextTag();
            parseRenderTheme(parser);

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The default style is the only element added here, so the list is trivially sorted.
     */
    private void initDefaultStyle() {

        defaultStyle = createRenderStyle("default");
        renderList.add(defaultStyle);

    }

    /**
     * Reads the stream into a buffer sized by available(), decodes it as UTF-8 and adds one region
     * per feature. An IO error returns before any boundary fit, while a JSON error skips the
     * remaining features but still reaches fitBoundary.
     */
    private void loadGeoJson(final InputStream gToken) {

        lastZoomLevel = 0;

        if (!isBaseMapLoaded) {
            boundary = null;
        }


        byte[] buffer;
        String geoString;
        try {
            buffer = new byte[gToken.available()];
            gToken.read(buffer);
            gToken.close();
            geoString = new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        try {
            JSONObject fc = new JSONObject(geoString);
            JSONArray jsonFeatures = fc.getJSONArray("features");
            if (jsonFeatures == null)
                return;
            for (int i = 0; i < jsonFeatures.length(); i++) {
                JSONObject jFeature = jsonFeatures.getJSONObject(i);
                Region region = parseJsonFeature(jFeature);
                addRegion(region);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (!isBaseMapLoaded) {
            fitBoundary();
        }
    }

    /**
     * Requires a "rendertheme" root and inserts each "render" rule in sorted position, keeping the
     * first of any rules that compare equal. It also replaces nodeList with an empty list, so node
     * lookups from an earlier map load are lost.
     */
    private void parseRenderTheme(XmlPullParser parser) throws IOException, XmlPullParserException {
        this.nodeList = new ArrayList<Node>();

        parser.require(XmlPullParser.START_TAG, "", "rendertheme");

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            String name = parser.getName();
            if ("render".equals(name)) {
                Style style = parseRenderRule(parser);
                int index = Collections.binarySearch(renderList, style);
                if (index < 0) {
                    // add to draw list
                    renderList.add(-index - 1, style);
                }
            } else {
                skipElement(parser);
            }
        }

    }

    /**
     * Builds a Region from a way element. Each "tag" child is read by position: attribute 0 is the
     * key, matched case-insensitively, and attribute 1 the value, so a tag with its value first or
     * with fewer than two attributes does not map as intended. "nd" children add the referenced
     * node's coordinates; refs not in nodeList are dropped.
     */
    private Region parseWay(XmlPullParser parser) throws IOException, XmlPullParserException {
        final Region region = new Region();
        final List<GeoPoint> points = new ArrayList<GeoPoint>();
        region.name = "";
        // parse id attribute:
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if ("id".equals(parser.getAttributeName(i))) {
                region.id = Long.parseLong(parser.getAttributeValue(i));
                break;
            }
        }

        String iconName = null;
        int iconSize = 30;
        String styleName = "default";

        while (parser.next() != XmlPullParser.END_TAG) {

            final int eventType = parser.getEventType();

            if (eventType == XmlPullParser.START_TAG) {
                final String name = parser.getName();

                if ("tag".equals(name)) {

                    // Booleans use Boolean.parseBoolean, so any value other than a
                    // case-insensitive "true" gives false rather than an error.
                    if ("isFrame".equalsIgnoreCase(parser.getAttributeValue(0))) {
                        region.frame = Boolean.parseBoolean(parser.getAttributeValue(1));
                    } else if ("isWall".equalsIgnoreCase(parser.getAttributeValue(0))) {
                        region.wall = Boolean.parseBoolean(parser.getAttributeValue(1));
                    } else if ("gateway".equalsIgnoreCase(parser.getAttributeValue(0))) {
                        region.gateway = Boolean.parseBoolean(parser.getAttributeValue(1));
                    } else if ("label".equalsIgnoreCase(parser.getAttributeValue(0))) {
                        region.name = parser.getAttributeValue(1);
                    } else if ("title".equalsIgnoreCase(parser.getAttributeValue(0))) {
                        region.title = parser.getAttributeValue(1);
                    } else if ("url".equalsIgnoreCase(parser.getAttributeValue(0))) {
                        region.url = parser.getAttributeValue(1);
                    } else if ("uuid".equalsIgnoreCase(parser.getAttributeValue(0))) {
                        region.uuid = parser.getAttributeValue(1);
                    } else if ("chinese_t".equalsIgnoreCase(parser.getAttributeValue(0))) {
                        region.chineseT = parser.getAttributeValue(1);
                    } else if ("chinese_s".equalsIgnoreCase(parser.getAttributeValue(0))) {
                        region.chineseS = parser.getAttributeValue(1);
                    } else if ("english".equalsIgnoreCase(parser.getAttributeValue(0))) {
                        region.english = parser.getAttributeValue(1);
                    } else if ("japanese".equalsIgnoreCase(parser.getAttributeValue(0))) {
                        region.japanese = parser.getAttributeValue(1);
                    } else if ("type".equalsIgnoreCase(parser.getAttributeValue(0))) {
                        region.typeName = parser.getAttributeValue(1);
                    } else if ("subtype".equalsIgnoreCase(parser.getAttributeValue(0))) {
                        region.subtype = parser.getAttributeValue(1);
                    } else if ("stack".equalsIgnoreCase(parser.getAttributeValue(0))) {
                        region.order = Integer.parseInt(parser.getAttributeValue(1));
                    } else if ("level".equalsIgnoreCase(parser.getAttributeValue(0))) {
                        region.type = Byte.parseByte(parser.getAttributeValue(1));
                    } else if ("show_label".equalsIgnoreCase(parser.getAttributeValue(0))) {
                        region.showLabel = Boolean.parseBoolean(parser.getAttributeValue(1));
                    } else if ("show_region".equalsIgnoreCase(parser.getAttributeValue(0))) {
                        region.showRegion = Boolean.parseBoolean(parser.getAttributeValue(1));
                    } else if ("navi".equalsIgnoreCase(parser.getAttributeValue(0))) {
                        region.hidden = Boolean.parseBoolean(parser.getAttributeValue(1));
                    } else if ("errordistance".equalsIgnoreCase(parser.getAttributeValue(0))) {
                        region.errorDistance = Double.parseDouble(parser.getAttributeValue(1));
                    } else if ("trilateration".equalsIgnoreCase(parser.getAttributeValue(0))) {
                        Boolean.parseBoolean(parser.getAttributeValue(1));
                    } else if ("render".equalsIgnoreCase(parser.getAttributeValue(0))) {
                        styleName = parser.getAttributeValue(1);
                    } else if ("icon_sails".equalsIgnoreCase(parser.getAttributeValue(0))) {
                        iconName = parser.getAttributeValue(1);
                        region.iconSails = parser.getAttributeValue(1);
                    } else if ("iconCenter".equalsIgnoreCase(parser.getAttributeValue(0))) {
                        region.iconCenter = Boolean.parseBoolean(parser.getAttributeValue(1));
                    } else if ("icon_size".equalsIgnoreCase(parser.getAttributeValue(0))) {
                        // icon_size is in dp and only applies to icons loaded from app drawables
                        // or the external folder; class-resource icons are always 30 dp.
                        iconSize = Integer.parseInt(parser.getAttributeValue(1));
                    } else if ("self".equalsIgnoreCase(parser.getAttributeValue(0))) {
                        String s = parser.getAttributeValue(1);
                        // An empty "self" value leaves selfId unchanged, while a non-numeric one
                        // throws NumberFormatException out of the parse.
                        if (!TextUtils.isEmpty(s)) {
                            region.selfId = Integer.parseInt(s);
                        }
                    } else if ("goto".equalsIgnoreCase(parser.getAttributeValue(0))) {
                        String s = parser.getAttributeValue(1);
                        s = s.replaceAll("\\s", "");
                        String ids[] = s.split(",");
                        // Unlike the GeoJSON path, blank items are skipped and bad numbers are
                        // printed and ignored, so "1,,x,2" yields ids 1 and 2.
                        for (String id : ids) {
                            if (!TextUtils.isEmpty(id)) {
                                try {
                                    region.ids.add(Integer.parseInt(id));
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    // Moves to the tag's END_TAG, which assumes the tag element has no children.
                    parser.nextTag();

                } else if ("nd".equals(name)) {

                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        if ("ref".equals(parser.getAttributeName(i))) {
                            Node node = findNode(Integer.parseInt(parser.getAttributeValue(i)));

                            if (node != null) {
                                // Each resolved node widens the shared boundary used later by
                                // fitBoundary and clampToBoundary.
                                if (boundary != null) {
                                    double minLat = boundary.minLatitude;
                                    double maxLat = boundary.maxLatitude;
                                    double minLong = boundary.minLongitude;
                                    double maxLong = boundary.maxLongitude;

                                    minLat = node.latitude < minLat ? node.latitude : minLat;
                                    maxLat = node.latitude > boundary.maxLatitude ? node.latitude : maxLat;
                                    minLong = node.longitude < boundary.minLongitude ? node.longitude : minLong;
                                    maxLong = node.longitude > boundary.maxLongitude ? node.longitude : maxLong;

                                    boundary = new BoundingBox(minLat, minLong, maxLat, maxLong);
                                } else {
                                    boundary = new BoundingBox(node.latitude, node.longitude, node.latitude,
                                            node.longitude);
                                }
                                points.add(new GeoPoint(node.latitude, node.longitude));
                            }
                        }
                    }
                    parser.nextTag();

                } else {
                    skipElement(parser);
                }
            }
        }
        // Icons are searched in three places: a PNG beside IconPatterns, an app drawable resource
        // named exactly as given, and a PNG in outsourcingDir. The first hit is cached under the
        // lowercased name, so a later region reusing that name gets the first size cached even if
        // its icon_size differs.
        if (iconName != null) {
            int iconIndex = Collections.binarySearch(iconCache, new IconEntry(iconName.toLowerCase(), null));
            Drawable drawable;
            if (iconIndex >= 0) {
                drawable = iconCache.get(iconIndex).getDrawable();
                region.icon = drawable;
            } else {
                IconPatterns.class.getClassLoader();

                String itemS = iconName.toLowerCase();
                InputStream in = IconPatterns.class.getResourceAsStream(itemS + ".png");
                if (in != null) {
                    drawable = Drawable.createFromStream(in, null);
                    // Unlike the GeoJSON path, an IOException from close propagates out of
                    // parseWay and ends the whole map parse.
                    in.close();
                    IconEntry iconEntry = new IconEntry(iconName.toLowerCase(), drawable, 30);
                    iconCache.add(-iconIndex - 1, iconEntry);
                    region.icon = iconEntry.getDrawable();
                    // Class-resource icons are always anchored at their bottom, overriding any
                    // iconCenter tag on this way.
                    region.iconCenter = false;
                } else {
                    // The drawable lookup uses iconName as given, not lowercased, while the cache
                    // key is lowercased.
                    int res = getContext().getResources()
                            .getIdentifier("drawable/" + iconName, "drawable", getContext().getPackageName());

                    if (res > 0) {
                        drawable = getContext().getResources().getDrawable(res);
                        IconEntry iconEntry = new IconEntry(iconName.toLowerCase(), drawable, iconSize);
                        iconCache.add(-iconIndex - 1, iconEntry);
                        drawable = iconEntry.getDrawable();
                        region.icon = drawable;
                    } else {
                        if (outsourcingDir != null) {
                            File options = new File(outsourcingDir, iconName.toLowerCase() + ".png");
                            if (options.exists()) {
                                Bitmap b = BitmapFactory.decodeFile(options.toString());
                                drawable = new BitmapDrawable(getResources(), b);
                                IconEntry iconEntry = new IconEntry(iconName.toLowerCase(), drawable, iconSize);
                                iconCache.add(-iconIndex - 1, iconEntry);
                                drawable = iconEntry.getDrawable();
                                region.icon = drawable;
                            }
                        }
                    }
                }
            }
        }

        // Same style resolution as in parseJsonFeature: reuse the named Style or insert a fallback
        // at its sorted position.
        Style style = new Style();
        String formatStyleName = styleName;
        style.title = formatStyleName;
        int index = Collections.binarySearch(renderList, style);
        if (index < 0) {
            // add to draw list
            style = createRenderStyle(formatStyleName);
            renderList.add(-index - 1, style);
        } else {
            style = renderList.get(index);
        }
        region.setStyle(style);

        region.setPoints(points);

        return region;
    }

    /**
     * Scales to a 24 dp square, so at density 3.0 the size is 72.5, truncated to 72 px; aspect
     * ratio is not kept.
     */
    private Drawable scaleToIconSize(Drawable iconObject) {
        int size = (int) ((24) * getContext().getResources().getDisplayMetrics().density + 0.5f);
        Bitmap bitmapOrg = ((BitmapDrawable) (iconObject)).getBitmap();
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmapOrg, size, size, true);
        BitmapDrawable bmd = new BitmapDrawable(getResources(), resizedBitmap);
        return bmd;
    }

    /**
     * Same scaling with a caller-given dp size; 30 dp at density 2.0 gives 60 px.
     */
    private Drawable scaleDrawable(Drawable iconObject, int size) {
        size = (int) (((int) size) * getContext().getResources().getDisplayMetrics().density + 0.5f);
        Bitmap bitmapOrg = ((BitmapDrawable) (iconObject)).getBitmap();
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmapOrg, size, size, true);
        BitmapDrawable bmd = new BitmapDrawable(getResources(), resizedBitmap);
        return bmd;
    }

    /**
     * Returns null before any OSM parse or when the id is absent; the dummy node's coordinates
     * play no part in the search.
     */
    private Node findNode(int id) {
        if (this.nodeList == null)
            return null;
        int index = Collections.binarySearch(nodeList, new Node(id, 0, 0));
        if (index >= 0) {
            return this.nodeList.get(index);
        }
        return null;
    }

    /**
     * Does nothing until the view has a size; otherwise asks the renderer to redraw and then
     * invalidates the view.
     */
    public void updateOverlays() {
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        overlayController.requestRedraw();
        refreshView();
    }

    /**
     * Regenerates every overlay only when the integer zoom changes: going from 16.3 to 16.9
     * returns early, 16.9 to 17.0 rebuilds. Shapes go into the tile layer, base regions first and
     * then current ones. Labels and icons go into the label layer in the order current labels,
     * current icons, base labels, base icons. Shapes and icons are filtered by style level, labels
     * by style priority.
     */
    protected void rebuildOverlays() {
        final int tempZoomLevel = (int) getMapViewPosition().getZoomLevel();
        if (tempZoomLevel - lastZoomLevel == 0) {
            return;
        }
        lastZoomLevel = tempZoomLevel;
        overlayItems.clear();

        if (isBaseMapLoaded) {
            for (final Region region : baseRegionList) {
                // Regions whose style level is above the current zoom stay hidden, so a level of
                // 18 appears only from zoom 18 up.
                if (region.getStyle().level > getMapViewPosition().getZoomLevel()) {
                    continue;
                }
                if (region.showRegion) {
                    final List<GeoPoint> points = region.getPoints();
                    Polyline polyline = new Polyline(points);
                    List<Polyline> polylineList = new ArrayList<Polyline>();
                    polylineList.add(polyline);
                    if (region.isVisible()) {
                        // Base paints are copied so dimming does not change the Style paints
                        // shared with other regions.
                        Paint fillPaint = new Paint(region.getStyle().fillPaint);
                        Paint strokePaint = new Paint(region.getStyle().strokePaint);

                        // dim the base map so the current map stands out
                        if (baseMapMaskEnabled) {
                            // darken by 0.20 and a third of alpha: a fill of alpha 255 ends at 85
                            // and a channel of 200 at 160.
                            fillPaint.setColor(darken(fillPaint.getColor(), 0.20));
                            strokePaint.setColor(darken(strokePaint.getColor(), 0.20));
                            fillPaint.setAlpha(fillPaint.getAlpha() / 3);
                            strokePaint.setAlpha(strokePaint.getAlpha() / 3);

                        }

                        CompositeOverlay item = new CompositeOverlay(polylineList, fillPaint, strokePaint);
                        overlayItems.add(item);
                    } else {
                        Paint strokePaint = new Paint(region.getStyle().strokePaint);
                        if (baseMapMaskEnabled) {
                            strokePaint.setColor(darken(strokePaint.getColor(), 0.20));
                            strokePaint.setAlpha(strokePaint.getAlpha() / 3);
                        }
                        PathOverlay item = new PathOverlay(polyline, strokePaint);

                        overlayItems.add(item);

                    }

                }

            }
        }

        for (final Region region : regionList) {

            if (region.getStyle().level > getMapViewPosition().getZoomLevel()) {
                continue;
            }
            if (region.showRegion) {
                final List<GeoPoint> points = region.getPoints();

                Polyline polyline = new Polyline(points);

                List<Polyline> polylineList = new ArrayList<Polyline>();
                polylineList.add(polyline);

                if (region.isVisible()) {
                    // Current regions use their Style's Paint objects directly, so any change to
                    // those paints shows on every region sharing the style.
                    CompositeOverlay item = new CompositeOverlay(polylineList, region.getStyle().fillPaint,
                            region.getStyle().strokePaint);
                    overlayItems.add(item);
                } else {
                    overlayItems.add(new PathOverlay(polyline, region.getStyle().strokePaint));
                }
            }
        }
        // Labels are placed at the region's centroid and need a non-empty name and show_label set.
        labelOverlay.getOverlays().clear();
        for (final Region region : regionList) {
            if (region.getStyle().priority > getMapViewPosition().getZoomLevel()) {
                continue;
            }
            if (region.showLabel) {

                if (region.name != null && region.name.length() != 0) {
                    labelOverlay.getOverlays()
                            .add(new LabelOverlay(
                                    new GeoPoint(region.getCentroidLat(), region.getCentroidLng()), region.name,
                                    region.getStyle().textPaint, region.getStyle().borderPaint));
                }
            }
        }
        for (final Region region : regionList) {
            if (region.icon == null) {
                continue;
            }
            if (region.getStyle().level > getMapViewPosition().getZoomLevel()) {
                continue;
            }

            DrawableOverlay regionIcon = null;
            // Icons without iconCenter are anchored at their bottom edge on the centroid; the
            // others are centered on it.
            if (region.iconCenter == false) {
                DrawableOverlay.anchorBottom(region.icon);
                regionIcon = new DrawableOverlay(new GeoPoint(region.getCentroidLat(), region.getCentroidLng()),
                        region.icon);
            } else {
                DrawableOverlay.centerOn(region.icon);
                regionIcon = new DrawableOverlay(new GeoPoint(region.getCentroidLat(), region.getCentroidLng()),
                        region.icon);
            }

            labelOverlay.getOverlays().add(regionIcon);
        }
        if (isBaseMapLoaded) {

            for (final Region region : baseRegionList) {
                if (region.getStyle().priority > getMapViewPosition().getZoomLevel()) {
                    continue;
                }
                if (region.showLabel) {
                    if (region.name != null && region.name.length() != 0) {
                        // Base labels get copied paints but keep the style's colors; unlike base
                        // shapes, they are not dimmed.
                        Paint textPaint = new Paint(region.getStyle().textPaint);
                        Paint borderPaint = new Paint(region.getStyle().borderPaint);
                        labelOverlay.getOverlays()
                                .add(new LabelOverlay(
                                        new GeoPoint(region.getCentroidLat(), region.getCentroidLng()), region.name,
                                        textPaint, borderPaint));
                    }
                }
            }

            for (final Region region : baseRegionList) {
                if (region.icon == null) {
                    continue;
                }
                if (region.getStyle().level > getMapViewPosition().getZoomLevel()) {
                    continue;
                }

                DrawableOverlay regionIcon = null;
                if (region.iconCenter == false) {
                    DrawableOverlay.anchorBottom(region.icon);
                    regionIcon = new DrawableOverlay(new GeoPoint(region.getCentroidLat(), region.getCentroidLng()),
                            region.icon);
                    // Masked base icons are drawn at half opacity.
                    if (baseMapMaskEnabled) {
                        regionIcon.setAlpha(128);
                    }
                } else {
                    DrawableOverlay.centerOn(region.icon);
                    regionIcon = new DrawableOverlay(new GeoPoint(region.getCentroidLat(), region.getCentroidLng()),
                            region.icon);
                    if (baseMapMaskEnabled) {
                        regionIcon.setAlpha(128);
                    }
                }

                labelOverlay.getOverlays().add(regionIcon);

            }

        }
        // Ends with a redraw request, which itself does nothing before the first layout.
        updateOverlays();
    }

    /**
     * Skips the current element and its whole subtree by counting depth, leaving the parser on its
     * END_TAG. For <a><b/></a> the depth goes 1, 2, 1, 0. It must start on a START_TAG, otherwise
     * IllegalStateException.
     */
    protected void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
            case XmlPullParser.END_TAG:
                depth--;
                break;
            case XmlPullParser.START_TAG:
                depth++;
                break;
            }
        }
    }

    /**
     * Uses strict inequalities, so a point on the box edge counts as outside; with no boundary
     * every point is inside.
     */
    public boolean isInsideBoundary(GeoPoint point) {
        if (boundary == null) {
            return true;
        } else if (point.latitude > boundary.minLatitude && point.latitude < boundary.maxLatitude
                && point.longitude > boundary.minLongitude && point.longitude < boundary.maxLongitude) {
            return true;
        }
        return false;
    }

    public void stopMoving() {
        moveHandler.stop();
    }

    /**
     * Clamps each axis on its own: with latitude 10..20 and longitude 30..40, the point (25, 35)
     * becomes (20, 35).
     */
    public GeoPoint clampToBoundary(GeoPoint p) {
        if (boundary == null) {
            // no boundary to limit, return the original point:
            return p;
        }
        double latitude = p.latitude;
        double longitude = p.longitude;
        latitude = (latitude < boundary.minLatitude ? boundary.minLatitude : latitude);
        latitude = (latitude > boundary.maxLatitude ? boundary.maxLatitude : latitude);
        longitude = (longitude < boundary.minLongitude ? boundary.minLongitude : longitude);
        longitude = (longitude > boundary.maxLongitude ? boundary.maxLongitude : longitude);

        return new GeoPoint(latitude, longitude);
    }

    /**
     * Steps by 0.7 levels. While an animation runs the step is added to the pending target, so two
     * quick calls from zoom 15 aim at 16.4, not 15.7; setTargetZoom then clamps to the controls'
     * range.
     */
    protected void zoomIn() {
        if (!zoomEnabled) {
            return;
        }
        if (!zoomAnimating) {
            zoomHandler.setTargetZoom(getMapViewPosition().getZoomLevel() + 0.7f);
        } else {
            zoomHandler.setTargetZoom(zoomHandler.getTargetZoom() + 0.70f);
        }
    }

    /**
     * Mirror of zoomIn, stepping down by 0.7 from either the current zoom or the pending target.
     */
    protected void zoomOut() {
        if (!zoomEnabled) {
            return;
        }
        if (!zoomAnimating) {
            zoomHandler.setTargetZoom(getMapViewPosition().getZoomLevel() - 0.70f);
        } else {
            zoomHandler.setTargetZoom(zoomHandler.getTargetZoom() - 0.70f);
        }
    }

    public List<Overlay> getDynamicOverlays() {
        return this.dynamicOverlays;
    }

    public Overlay getJPGOverlay() {
        return jpgOverlayHolder;
    }

    public List<Overlay> getMapOverlays() {
        return this.mapOverlays;
    }

    /**
     * @return the MapViewPosition of this MapView.
     */
    public MapController getMapViewPosition() {
        return this.mapViewPosition;
    }

    /**
     * @return the MapZoomControls of this MapView.
     */
    public ZoomControls getMapZoomControls() {
        return this.zoomControls;
    }

    public MapRenderer getOverlayController() {
        return this.overlayController;
    }

    /**
     * @return a list of overlays to be drawn on this view.
     */
    public List<Overlay> getOverlays() {
        return this.overlays;
    }

    /**
     * @return a Projection instance for converting geographic to pixel coordinates.
     */
    public Projection getProjection() {
        return this.projection;
    }

    /**
     * Removes the limit, so panning is no longer clamped and fitBoundary has nothing to fit until
     * a later load rebuilds the box.
     */
    public void getRidOfMapBoundary() {
        boundary = null;
    }

    /**
     * @return the rotation angle normalized to the range -180..180 degrees
     */
    public float getRotationAngle() {
        // Wraps through atan2 so any stored angle reads back in -180..180; a stored 270 returns
        // -90.
        return (float) Math
                .toDegrees(Math.atan2(Math.sin(Math.toRadians(rotationAngle)), Math.cos(Math.toRadians(rotationAngle))));

    }

    float getZoomLevelMax() {
        return zoomControls.getMaxZoomLevel();
    }

    /**
     * A detached view's renderer was interrupted, so a new one is built and asked to recreate its
     * content before start runs on every attach.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (detached) {
            this.overlayController = new MapRenderer(this);
            this.overlayController.requestRecreate();
        }
        this.overlayController.start();
        detached = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAnimations();
        this.detached = true;
    }

    /**
     * The renderer draws first and the dynamic overlays go on top with the visible box, the zoom,
     * scale 1, the view center and the rotation; save and restore keep canvas state from leaking
     * to later drawing.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();

        final MapPosition mapPosition = getMapViewPosition().getMapPosition();
        final BoundingBox currentBoundingBox = getMapViewPosition().getBoundingBox();
        overlayController.draw(canvas);

        float deg = rotationAngle;
        float zoomLevel = mapPosition.zoomLevel;
        // draw the overlays
        if (this.dynamicOverlays != null) {
            int centerX = getWidth() / 2;
            int centerY = getHeight() / 2;

            for (Overlay overlay : this.dynamicOverlays) {

                overlay.draw(currentBoundingBox, zoomLevel, canvas, 1, centerX, centerY, deg);

            }
        }
        canvas.restore();
    }

    /**
     * Runs only for a real size; after a first layout the renderer recreates its content and
     * overlays redraw for the new dimensions.
     */
    @Override
    protected synchronized void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w > 0 && h > 0) {
            paddingTop = padding;
            bottomLimit = h - padding;
            // A map loaded before the first layout could not be fitted then, so it is fitted now.
            if (oldw == 0 || oldh == 0) {
                fitBoundary();
            }
            overlayController.requestRecreate();
            updateOverlays();
        }
    }

    /**
     * pTemp1 is the touch in unrotated map pixels and pTemp3 the raw screen position. The handler
     * decides taps, double taps, long presses, one-finger pans and two-finger pinch zoom and
     * rotation, and it always consumes the event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int pTemp1[] = screenToPixel(event.getX(), event.getY());
        int pTemp3[] = new int[]{(int) event.getX(), (int) event.getY()};
        int pTemp2[] = new int[2];
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {

            // The down position and time are the reference for tap, long-press and pan
            // calculations.
            downTime = event.getEventTime();
            downX = pTemp1[0];
            downY = pTemp1[1];
            downPoint[0] = pTemp1[0];
            downPoint[1] = pTemp1[1];
        }

        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {

            if (event.getPointerCount() > 1) {
                int t[] = screenToPixel(event.getX(1), event.getY(1));
                pTemp2[0] = t[0];
                pTemp2[1] = t[1];
            }
        }

        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            long duration = event.getEventTime() - downTime;
            // A tap needs under 200 ms of contact, less than 20 px of movement on each axis, and
            // no zoom animation running.
            if (duration < 200 && Math.abs(pTemp1[0] - downPoint[0]) < 20 && Math.abs(pTemp1[1] - downPoint[1]) < 20
                    && !zoomAnimating) {

                // Taps more than 350 ms apart start a new count, so only a second tap within 350
                // ms can form a double tap.
                if (event.getEventTime() - lastTapTime > 350) {
                    tapCount = 0;
                }
                tapCount++;

                lastTapTime = event.getEventTime();

                // A double tap also has to land within 20 px of the previous tap; it zooms in and
                // resets the count so the pending single-tap runnable does nothing.
                if (tapCount >= 2 && Math.abs(pTemp1[0] - lastTapPoint[0]) < 20
                        && Math.abs(pTemp1[1] - lastTapPoint[1]) < 20) {
                    // double clicked
                    zoomIn();
                    tapCount = 0;
                }
                lastTapPoint[0] = pTemp1[0];
                lastTapPoint[1] = pTemp1[1];

                final int dTemp1 = pTemp1[0];
                final int dTemp2 = pTemp1[1];
                final int dTemp3 = pTemp3[0];
                final int dTemp4 = pTemp3[1];

                // wait to see whether a second tap follows before handling a single tap
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // After 195 ms the tap is treated as single only if no further tap has
                        // arrived, since a second tap raises the count past 1 or resets it.
                        if (tapCount == 1) {
                            tapCount = 0;
                            if (!onSingleTap(dTemp3, dTemp4)) {
                                onLongTap(dTemp1, dTemp2);
                            }
                        }
                    }
                }, 195);

            }
            final int dTemp1 = pTemp1[0];
            final int dTemp2 = pTemp1[1];
            // A long press is a release after more than 500 ms within 20 px of the down point;
            // releases between 200 and 500 ms raise neither a tap nor a long press.
            if (duration > 500 && Math.abs(pTemp1[0] - downPoint[0]) < 20 && Math.abs(pTemp1[1] - downPoint[1]) < 20) {
                onLongPress(dTemp1, dTemp2);
            }
            if (multiTouch) {
                multiTouch = false;
            }

            pinching = false;

        }

        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
            // Lifting one finger of a multi-touch makes the next two-finger move take a fresh
            // pinch baseline instead of jumping from the old one.
            pinchStarted = true;
        }

        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
            if (event.getPointerCount() == 1) {
                if (!multiTouch) {
                    // Pans by the delta since the previous move event: the new center is the map
                    // point under (center - delta). Dragging 30 px right takes the point 30 px
                    // left of center, so the map follows the finger; it stops any move animation
                    // and is clamped to the boundary.
                    int moveX = (pTemp1[0] - downX);
                    int moveY = (pTemp1[1] - downY);

                    int x = getWidth() / 2 - moveX;
                    int y = getHeight() / 2 - moveY;
                    moveHandler.stop();
                    getMapViewPosition().setCenter(clampToBoundary(getProjection().toGeoPoint(x, y)));

                    downX = pTemp1[0];
                    downY = pTemp1[1];
                    onDrag(pTemp1[0], pTemp1[1]);
                }
            } else {
                multiTouch = true;
                pTemp2[0] = (int) event.getX(1);
                pTemp2[1] = (int) event.getY(1);
                // Distance and angle between pointer 0 and pointer 1, both in raw screen pixels.
                double newPinchDistance = Math.pow((pTemp3[0] - pTemp2[0]) * (pTemp3[0] - pTemp2[0])
                        + (pTemp3[1] - pTemp2[1]) * (pTemp3[1] - pTemp2[1]), 0.5);
                double newPinchAngle = Math.atan2((pTemp3[1] - pTemp2[1]), (pTemp3[0] - pTemp2[0]));

                // The baseline is taken on the first pinch or after a finger lift; storing the
                // angle minus the current rotation keeps the map's present rotation as the
                // starting point.
                if (pinchStarted || initialPinchDistance == 0) {
                    this.initialPinchDistance = newPinchDistance;
                    this.initialPinchZoom = getMapViewPosition().getZoomLevel();
                    this.initialPinchAngle = newPinchAngle - (rotationAngle / 180.0f * Math.PI);
                    this.pinchStarted = false;
                    pinching = true;
                }
                if (pinching && touchEnabled) {
                    rotationHandler.running = false;
                    // Rotation follows the change in finger angle from the baseline: a map at 30
                    // degrees with fingers turned a further 10 degrees becomes 40. Setting running
                    // to false stops any rotation animation from fighting the gesture.
                    rotationAngle = (float) java.lang.Math.toDegrees(newPinchAngle - initialPinchAngle);
                    getOverlayController().setRotation(rotationAngle);
                    if (viewChangedCallback != null) {
                        viewChangedCallback.onViewChanged();
                        onRotate();
                    }
                }

                double pinchFactor = 1.0;
                // Scaling only applies while the zoom is inside the controls' range; outside it
                // the factor stays 1, so the zoom returns to its value at pinch start.
                if (getMapViewPosition().getZoomLevel() <= getZoomLevelMax()
                        && getMapViewPosition().getZoomLevel() >= getMapZoomControls().getMinZoomLevel()) {
                    if (zoomEnabled) {
                        pinchFactor = (float) (newPinchDistance / initialPinchDistance);
                    }
                    zoomAnimating = false;
                }
                // log2 of the distance ratio: spreading the fingers to twice the initial distance
                // adds one level, halving it removes one.
                float pinchZoomLevel = (float) (java.lang.Math.log(pinchFactor) / java.lang.Math.log(2));
                getMapViewPosition().setZoomLevel(initialPinchZoom + pinchZoomLevel);
                updateOverlays();
            }
        }

        return true;
    }

    /**
     * Puts the tile layer and then the label layer into mapOverlays, discarding anything else
     * there.
     */
    public void initOverlays() {
        getMapOverlays().clear();
        getMapOverlays().add(tileOverlay);
        getMapOverlays().add(labelOverlay);
    }

    /**
     * Centers on the boundary, then scans zoom from 21 down in 0.1 steps until the view's box at
     * that zoom strictly contains the boundary. If 17.5 fits, the controls are set to 17.25 and
     * the view to 17.5. With no fit the loop ends just below 0, so the controls get 0 and the view
     * 0.25. It does nothing before layout or without a boundary.
     */
    protected void fitBoundary() {
        if (boundary == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        getMapViewPosition().setCenter(boundary.getCenterPoint());
        float targetZoom;
        // Repeated float subtraction of 0.1 accumulates rounding, so the tested levels are close
        // to, not exactly, 21.0, 20.9 and so on.
        for (targetZoom = 21; targetZoom >= 0; targetZoom -= 0.1) {
            BoundingBox bb = getMapViewPosition().getBoundingBoxForZoom(targetZoom);
            if (boundary.minLatitude > bb.minLatitude && boundary.maxLatitude < bb.maxLatitude
                    && boundary.minLongitude > bb.minLongitude && boundary.maxLongitude < bb.maxLongitude) {
                break;
            }
        }
        targetZoom -= 0.25;
        if (targetZoom < 0) {
            targetZoom = 0;
        }
        getMapZoomControls().setZoomLevel(targetZoom);
        getMapViewPosition().setZoomLevel(targetZoom + 0.25f);
    }

    /**
     * Animates to the center of the points' bounding box and then to the highest zoom, scanning
     * down from 22 in 0.1 steps, whose box with the given margin strictly contains them;
     * setAnimationToZoom clamps that result to the controls' range. It does nothing before layout
     * or for an empty list.
     */
    protected void zoomToPoints(List<GeoPoint> pointList, int margin) {
        if (getWidth() == 0 || getHeight() == 0 || pointList.size() == 0) {
            return;
        }
        double minLat = pointList.get(0).latitude;
        double maxLat = pointList.get(0).latitude;
        double minLong = pointList.get(0).longitude;
        double maxLong = pointList.get(0).longitude;
        for (GeoPoint gp : pointList) {
            if (gp.latitude > maxLat) {
                maxLat = gp.latitude;
            }
            if (gp.latitude < minLat) {
                minLat = gp.latitude;
            }
            if (gp.longitude > maxLong) {
                maxLong = gp.longitude;
            }
            if (gp.longitude < minLong) {
                minLong = gp.longitude;
            }
        }
        BoundingBox bbTemp = new BoundingBox(minLat, minLong, maxLat, maxLong);
        setAnimationMoveMapTo(bbTemp.getCenterPoint());
        float targetZoom;
        for (targetZoom = 22; targetZoom >= 0; targetZoom -= 0.1) {
            BoundingBox beAt = getMapViewPosition().getBoundingBoxAt(bbTemp.getCenterPoint().latitude,
                    bbTemp.getCenterPoint().longitude, margin, targetZoom);
            if (bbTemp.minLatitude > beAt.minLatitude && bbTemp.maxLatitude < beAt.maxLatitude
                    && bbTemp.minLongitude > beAt.minLongitude && bbTemp.maxLongitude < beAt.maxLongitude) {
                break;
            }
        }
        if (targetZoom < 0) {
            targetZoom = 0;
        }
        setAnimationToZoom(targetZoom);
    }

    /**
     * Adjusts the current angle by 360 so the easing takes the short way round: from 170 toward
     * -170 the current angle becomes -190, leaving a 20 degree turn instead of 340.
     */
    protected void setAnimatingToRotationAngle(float rad) {
        if (rotationAngle - rad > 180) {
            rotationAngle -= 360;
        } else if (rotationAngle - rad < -180) {
            rotationAngle += 360;
        }
        rotationHandler.setTargetRotation(rad);
    }

    protected void setAnimationMoveMapTo(GeoPoint g) {
        moveHandler.moveTo(g);
    }

    /**
     * Clamps to the controls' range before starting the zoom animation.
     */
    protected void setAnimationToZoom(float targetZoom) {
        if (targetZoom > getZoomLevelMax()) {
            targetZoom = getZoomLevelMax();
        } else if (targetZoom < getMapZoomControls().getMinZoomLevel()) {
            targetZoom = getMapZoomControls().getMinZoomLevel();
        }
        zoomHandler.setTargetZoom(targetZoom);

    }

    /**
     * Loads a map as the base layer: regions parse into regionList, that list becomes
     * baseRegionList, and regionList starts empty. isBaseMapLoaded is set only after the parse, so
     * the base load itself resets and fits the boundary when no base was loaded before. No
     * overlays are rebuilt here. If the map file is missing, the flag is not set but regionList is
     * already cleared.
     */
    public void setBaseMapAndRenderFile(File mapFile, File renderThemeFile) {
        try {
            // renderList is cleared even when no theme file is given, which also removes the
            // default style; later unknown names still get fallback styles.
            renderList.clear();
            if (renderThemeFile != null) {
                loadRenderTheme(new FileInputStream(renderThemeFile));
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        try {

            regionList.clear();
            FileInputStream fis = new FileInputStream(mapFile);

            // The format is chosen by ".json" appearing anywhere in the file name; everything else
            // is parsed as OSM XML.
            if (mapFile.getName().contains(".json")) {
                loadGeoJson(fis);

            } else {
                loadOsmStream(fis);
            }
            baseRegionList = regionList;
            regionList = new ArrayList<Region>();

            isBaseMapLoaded = true;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

    }

    public void setBuiltInZoomControls(boolean show) {
        this.zoomControls.setBuiltInZoomControls(show);
    }

    /**
     * Keeps at most one layer in the holder, replacing any previous one; null discards the holder
     * so getJPGOverlay returns null.
     */
    public void setJPGOverlay(Layer overlay) {

        if (overlay != null) {

            if (jpgOverlayHolder == null) {
                jpgOverlayHolder = new OverlayGroup();
            }
            jpgOverlayHolder.getOverlays().clear();
            jpgOverlayHolder.getOverlays().add(overlay);
        } else {
            jpgOverlayHolder = null;
        }
    }

    /**
     * Resets all state, then loads the theme before the map so the map's style names resolve
     * against it. Raw resources are always read as OSM XML. The listener is told only when the map
     * is rotated, since the view otherwise looks the same to it.
     */
    public void setMapAndRenderFile(int tileMapResourceId, int renderThemeResourceId) {
        clearAll();
        loadRenderTheme(getContext().getResources().openRawResource(renderThemeResourceId));
        loadOsmStream(getContext().getResources().openRawResource(tileMapResourceId));
        rebuildOverlays();

        if (rotationAngle != 0 && viewChangedCallback != null) {
            viewChangedCallback.onViewChanged();
        }
    }

    /**
     * File version of the load: the theme is optional, the format follows the file name, and
     * overlays are rebuilt only if the map file could be opened.
     */
    public void setMapAndRenderFile(File mapFile, File renderThemeFile) {
        try {

            renderList.clear();
            if (renderThemeFile != null) {
                loadRenderTheme(new FileInputStream(renderThemeFile));
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        try {

            regionList.clear();
            FileInputStream fis = new FileInputStream(mapFile);

            if (mapFile.getName().contains(".json")) {
                loadGeoJson(fis);

            } else {
                loadOsmStream(fis);
            }

            rebuildOverlays();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (rotationAngle != 0 && viewChangedCallback != null) {
            viewChangedCallback.onViewChanged();
        }
    }

    /**
     * Loads theme and OSM map without fitting or rebuilding; lastZoomLevel was reset by the parse,
     * so the next rebuildOverlays call regenerates everything.
     */
    public void setMapAndRenderFileWithoutRedraw(File mapFile, File renderThemeFile) {
        try {
            renderList.clear();
            if (renderThemeFile != null) {
                loadRenderTheme(new FileInputStream(renderThemeFile));
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        try {
            regionList.clear();
            FileInputStream fis = new FileInputStream(mapFile);

            loadOsmStreamNoRedraw(fis);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (rotationAngle != 0 && viewChangedCallback != null) {
            viewChangedCallback.onViewChanged();
        }
    }

    /**
     * Replaces only the current map regions and keeps the loaded render theme, so its style names
     * still resolve.
     */
    public void setMapFile(File tempFile) {
        try {
            regionList.clear();
            FileInputStream fis = new FileInputStream(tempFile);
            if (tempFile.getName().contains(".json")) {
                loadGeoJson(fis);
            } else {
                loadOsmStream(fis);
            }
            rebuildOverlays();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * A path that is not an existing directory leaves outsourcingDir null, which turns off the
     * external icon fallback.
     */
    public void setOutsourcingPath(String dir) {
        outsourcingDir = new File(dir);
        if (!outsourcingDir.isDirectory()) {
            outsourcingDir = null;
        }
    }

    //设置地图正北方向角度
    public void setRotationAngle(float angle) {
        // Normalizes the angle to -180..180 (so 450 becomes 90), stops any rotation animation,
        // applies it to the renderer and redraws.
        rotationAngle = (float) Math.toDegrees(Math.atan2(Math.sin(Math.toRadians(angle)), Math.cos(Math.toRadians(angle))));
        rotationHandler.running = false;
        getOverlayController().setRotation(rotationAngle);
        updateOverlays();
        if (viewChangedCallback != null) {
            viewChangedCallback.onViewChanged();
        }
    }

    public void setViewChangedCallback(ViewChangedListener viewChangedCallback) {
        this.viewChangedCallback = viewChangedCallback;
    }

    public interface ViewChangedListener {
        void onViewChanged();
    }

    /**
     * Eases rotationAngle toward a target by keeping 90% of the current angle and adding 10% of
     * the target every 10 ms, snapping once within 0.2 degrees. From 0 to 90 the angle goes 9,
     * 17.1, 24.39 and so on, needing about 58 frames. The constructor's first message does nothing
     * because running starts false.
     */
    static class RotationHandler extends Handler {
        private WeakReference<MapView> mapViewRef;
        private float targetRotation = 0;
        public int frameDelay = 10;
        public boolean running = false;

        RotationHandler(MapView mapView) {
            mapView.rotationInitialized = true;
            this.mapViewRef = new WeakReference<MapView>(mapView);
            scheduleNext(0);
        }

        public void setTargetRotation(float tr) {
            this.targetRotation = tr;
            running = true;
            scheduleNext(0);
        }

        /**
         * Removing queued messages first keeps a single frame pending, so repeated target changes
         * do not speed the animation up.
         */
        public void scheduleNext(long milis) {
            removeMessages(0);
            sendEmptyMessageDelayed(0, milis);

        }

        @Override
        public void handleMessage(final Message msg) {

            if (!running) {
                return;
            }

            if (mapViewRef.get() != null) {
                MapView mapView = mapViewRef.get();

                float rotationFactor = 0.9f;

                // Only the distance to the target shrinks each frame: gap(n+1) = 0.9 * gap(n).
                mapView.rotationAngle = (mapView.rotationAngle * rotationFactor + this.targetRotation * 0.1f);

                mapView.getOverlayController().setRotation(mapView.rotationAngle);
                if (mapView.viewChangedCallback != null) {
                    mapView.viewChangedCallback.onViewChanged();
                }

                // Within 0.2 degrees the angle is set exactly to the target and the loop ends
                // without scheduling another frame.
                if (Math.abs((float) (mapView.rotationAngle) - this.targetRotation) < 0.2) {
                    // job done, target rotation has been reached.
                    mapView.rotationAngle = this.targetRotation;
                    mapView.getOverlayController().setRotation(mapView.rotationAngle);
                    running = false;
                    return;
                } else {
                    scheduleNext(frameDelay);
                }
                mapView.updateOverlays();

            }
        }
    }

    /**
     * Animates zoom by moving a share of the remaining gap each 10 ms frame until it is within a
     * small tolerance, then sets the exact target.
     */
    static class ZoomHandler extends Handler {

        private float targetZoom;
        private WeakReference<MapView> mapViewRef;
        public int frameDelay = 10;

        ZoomHandler(MapView mapView) {
            this.mapViewRef = new WeakReference<MapView>(mapView);
        }

        float getTargetZoom() {
            return targetZoom;
        }

        /**
         * Clamps to the controls' range; when the clamped target equals the current zoom it
         * records it, fires zoomEndListener and starts no animation. Otherwise it marks
         * zoomAnimating, which handleMessage requires to do any work.
         */
        void setTargetZoom(float zoomLevel) {
            if (mapViewRef.get() != null) {
                float maxZ = mapViewRef.get().getMapZoomControls().getMaxZoomLevel();
                float minZ = mapViewRef.get().getMapZoomControls().getMinZoomLevel();

                if (zoomLevel > maxZ) {
                    zoomLevel = maxZ;
                }
                if (zoomLevel < minZ) {
                    zoomLevel = minZ;
                }
                if (zoomLevel == mapViewRef.get().getMapViewPosition().getZoomLevel()) {
                    this.targetZoom = zoomLevel;
                    if (mapViewRef.get().zoomEndListener != null) {
                        mapViewRef.get().zoomEndListener.onZoomEnd();
                    }
                    return;
                }
                mapViewRef.get().zoomAnimating = true;
                this.targetZoom = zoomLevel;
            }
            scheduleNext(0);
        }

        public void scheduleNext(long milis) {
            removeMessages(0);
            sendEmptyMessageDelayed(0, milis);

        }

        @Override
        public void handleMessage(final Message msg) {

            if (mapViewRef.get() != null) {
                MapView mapView = mapViewRef.get();
                if (!mapView.zoomAnimating) {
                    return;
                }

                float currentZoom = mapView.getMapViewPosition().getZoomLevel();

                // Each step is 7% of the gap, capped at 0.05 either way, then applied as log2(1 +
                // diff). Going from 15 to 16 the raw 0.07 caps at 0.05, giving an increment of
                // about 0.070.
                float diff = (float) 0.07 * (this.targetZoom - currentZoom);
                if (diff > 0.05f) {
                    diff = 0.05f;
                }
                if (diff < -0.05f) {
                    diff = -0.05f;
                }
                float factor = (float) (java.lang.Math.log(1.0f + diff) / java.lang.Math.log(2));

                // When the capped step falls below 0.002, meaning a gap under about 0.029 levels,
                // the zoom snaps to the target and the animation ends.
                if (Math.abs(diff) < 0.002f) {
                    // job done, target zoom level has been reached.
                    mapView.zoomAnimating = false;
                    mapView.getMapViewPosition().setZoomLevel(this.targetZoom);
                    mapView.updateOverlays();
                    return;
                }
                mapView.getMapViewPosition().setZoomLevel(mapView.getMapViewPosition().getZoomLevel() + factor);
                mapView.updateOverlays();
                scheduleNext(frameDelay);
            }
        }
    }

    /**
     * Eases the map center toward a target point, every 10 ms keeping easeFactor of the current
     * position and taking the rest from the target.
     */
    private static class MoveHandler extends Handler {
        private WeakReference<MapView> mapViewRef;
        public boolean running = false;
        private double easeFactor = 0.9;
        private double distance = 0;
        private GeoPoint targetPoint;

        MoveHandler(MapView mapView) {
            this.mapViewRef = new WeakReference<MapView>(mapView);
        }

        /**
         * 0 gives 0.95, 1 gives 0.9 and 2 gives 0.99; any other value leaves the current factor;
         * higher factors move more slowly.
         */
        private void setEase(int i) {
            // depending on the value given, the moveHandler will exercise
            // an ease of different intensities
            switch (i) {
                case 1:
                    easeFactor = 0.9;
                    break;
                case 0:
                    easeFactor = 0.95;
                    break;
                case 2:
                    easeFactor = 0.99;
                    break;

            }

        }

        public void start() {
            running = true;
            scheduleNext(0);
        }

        public void scheduleNext(long milis) {
            removeMessages(0);
            sendEmptyMessageDelayed(0, milis);
        }

        /**
         * Stores the squared starting distance for the stop test; a zero distance returns without
         * starting, otherwise the target is copied and the ease is set to 0.9.
         */
        public void moveTo(GeoPoint p) {

            if (mapViewRef.get() != null) {
                GeoPoint curP = mapViewRef.get().getMapViewPosition().getCenter();

                distance = Math.pow(curP.latitude - p.latitude, 2) + Math.pow(curP.longitude - p.longitude, 2);
            }
            if (distance == 0) {
                return;
            } else {
                targetPoint = new GeoPoint(p.latitude, p.longitude);
                setEase(1);
                start();
            }
        }

        /**
         * Only clears the flag; a frame already queued then finds running false and does nothing,
         * so a finger drag overrides the animation.
         */
        public void stop() {
            running = false;
        }

        @Override
        public void handleMessage(final Message msg) {

            MapView mapView = mapViewRef.get();
            if (running && mapView != null) {
                GeoPoint geoPoint = mapView.getMapViewPosition().getCenter();
                // Linear blend per axis: with factor 0.9 each frame closes 10% of the remaining
                // latitude and longitude gap.
                GeoPoint newGeoPoint = new GeoPoint(geoPoint.latitude * easeFactor
                        + (1 - easeFactor) * targetPoint.latitude, geoPoint.longitude * easeFactor
                        + (1 - easeFactor) * targetPoint.longitude);
                mapView.getMapViewPosition().setCenter(newGeoPoint);
                running = true;

                double compareVal = (Math.pow(newGeoPoint.latitude - targetPoint.latitude, 2) + Math.pow(
                        newGeoPoint.longitude - targetPoint.longitude, 2));

                // Stops when the squared remaining distance is below a millionth of the starting
                // one, that is when the remaining distance is under 0.1% of it; with factor 0.9
                // that takes 66 frames. The center is then set exactly on the target.
                double ratio = compareVal / distance;
                if ((ratio) < 0.000001) {
                    // job is done
                    running = false;
                    mapView.getMapViewPosition().setCenter(targetPoint);
                    return;
                }
                scheduleNext(10);
            }
        }
    }

}
