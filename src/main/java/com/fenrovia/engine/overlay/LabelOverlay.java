/*
 * Draws multi-line text centred on a map position, hiding it when it falls off the canvas or
 * overlaps a label already placed this pass. The screen position comes from the same project,
 * scale and rotate steps as Polyline.toPath. The text is split and measured once on the first draw
 * and cached in textBounds; each draw rebuilds bounds from that at the current position.
 * OverlayLayer sets placedLabels before each draw and reads isVisible afterwards to decide whether
 * this label joins that list.
 */
package com.fenrovia.engine.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.model.Point;
import com.fenrovia.engine.map.projection.MapProjection;

import java.util.List;

public class LabelOverlay implements Layer
{
    private GeoPoint location;
    private String text;
    private Paint textPaint;
    private Paint outlinePaint;
    /**
     * Result of the last draw; OverlayLayer reads it to decide whether later labels must avoid
     * this one.
     */
    private boolean visible;
    /**
     * Cleared after the first layout; nothing in this class sets it back, so the split and
     * measurement are done once.
     */
    private boolean needsLayout;
    private String[] lines;
    private Rect bounds;
    private Rect textBounds;
    /**
     * Extra pixels between lines of text.
     */
    private double lineSpacing;
    /**
     * Labels already accepted in the current pass; null skips the overlap check.
     */
    public List<LabelOverlay> placedLabels;

    public LabelOverlay(GeoPoint location, String text, Paint textPaint, Paint outlinePaint) {
        this.visible = false;
        this.needsLayout = true;
        this.bounds = new Rect();
        this.textBounds = new Rect();
        this.lineSpacing = 5.0D;
        this.placedLabels = null;
        this.location = location;
        this.text = text;
        this.textPaint = textPaint;
        this.outlinePaint = outlinePaint;
    }

    /**
     * True when the rectangle touches the canvas at all, even partly or only along an edge.
     */
    private static boolean isInside(Canvas canvas, float minX, float minY, float maxX, float maxY) {
        return maxX >= 0.0F && minX <= (float)canvas.getWidth() && maxY >= 0.0F && minY <= (float)canvas.getHeight();
    }

    @Override
    public synchronized boolean draw(BoundingBox boundingBox, float zoomLevel, Canvas canvas, Point rotatePoint, int x1, int y1, float x2) {
        if(this.location != null && (this.outlinePaint != null || this.textPaint != null)) {
            double latitude = this.location.latitude;
            float x = (float)(MapProjection.longitudeToPixelX(this.location.longitude, zoomLevel) - rotatePoint.x);
            float y = (float)(MapProjection.latitudeToPixelY(latitude, zoomLevel) - rotatePoint.y);
            double dx = (x - x1) * MapScale.scale;
            double dy = (y - y1) * MapScale.scale;
            // Truncated to whole pixels, unlike the doubles used for arrows.
            int posX = (int)(dx * Math.cos((double)(-x2) / 180.0D * 3.141592653589793D) + dy * Math.sin((double)(-x2) / 180.0D * 3.141592653589793D) + (double)x1);
            int posY = (int)(dy * Math.cos((double)(-x2) / 180.0D * 3.141592653589793D) - dx * Math.sin((double)(-x2) / 180.0D * 3.141592653589793D) + (double)y1);
            if(this.needsLayout) {
                // every " - " separated part of the text is drawn on its own line
                this.lines = this.text.split(" - ");
                String longestLine = "";
                String[] allLines = this.lines;
                int lineCount = allLines.length;

                for(int index = 0; index < lineCount; ++index) {
                    String line = allLines[index];
                    // Longest means the most characters; only this line's measured width sets the
                    // box width.
                    if(line.length() > longestLine.length()) {
                        longestLine = line;
                    }
                }

                // The outline paint is measured when present, otherwise the text paint.
                if(this.outlinePaint != null) {
                    this.outlinePaint.getTextBounds(longestLine, 0, longestLine.length(), this.textBounds);
                } else if(this.textPaint != null) {
                    this.textPaint.getTextBounds(longestLine, 0, longestLine.length(), this.textBounds);
                }

                int textHeight = this.textBounds.height();
                Rect rect = this.textBounds;
                // Grows the box by (textHeight + lineSpacing / 2) × lineCount / 2 above and below.
                // For example, height 20 with two lines and spacing 5 grows each side by about
                // 22.5 px; the right edge also gets 20 px.
                rect.bottom = (int)((double)rect.bottom + ((double)textHeight + this.lineSpacing / 2.0D) * (double)this.lines.length / 2.0D);
                rect.top = (int)((double)rect.top - ((double)textHeight + this.lineSpacing / 2.0D) * (double)this.lines.length / 2.0D);
                rect.right += 20;
                this.needsLayout = false;
            }

            this.bounds = new Rect(this.textBounds);
            // Centres the box horizontally on the point and shifts it down by half its height.
            this.bounds.offset(posX - this.textBounds.width() / 2, this.textBounds.height() / 2 + posY);
            // Off-screen labels are marked hidden so they do not block others.
            if(!isInside(canvas, (float)this.bounds.left, (float)this.bounds.top, (float)this.bounds.right, (float)this.bounds.bottom)) {
                this.visible = false;
                return false;
            } else {
                this.visible = true;

                // hide the label when it overlaps a label that is already placed
                if(this.placedLabels != null) {
                    for(LabelOverlay placedLabel : this.placedLabels) {
                        // Intersects a copy, because Rect.intersect changes the rect it is called
                        // on. Each placed label's bounds come from its own draw in this pass.
                        if(new Rect(this.bounds).intersect(placedLabel.bounds)) {
                            this.visible = false;
                            break;
                        }
                    }
                }

                if(this.visible) {
                    if(this.outlinePaint != null) {
                        double lineHeight = this.outlinePaint.descent() - this.outlinePaint.ascent();
                        // Block offset for several lines. For example, 3 lines of height 20 with
                        // spacing 5 give 25, so the first baseline moves up 12.5 and the lines are
                        // 25 px apart.
                        double blockOffset = (this.lines.length - 1) * (lineHeight + this.lineSpacing) / 2.0D;
                        // Subtracting half of descent + ascent puts a single line's vertical
                        // middle at posY.
                        double firstLineY = (double)(posY - (this.outlinePaint.descent() + this.outlinePaint.ascent()) / 2.0F) - blockOffset / 2.0D;

                        for(int index = 0; index < this.lines.length; ++index) {
                            // Drawn at posX; how the text sits horizontally depends on the paint's
                            // text alignment.
                            canvas.drawText(this.lines[index], (float)posX, (float)(index * ((double)(this.outlinePaint.descent() - this.outlinePaint.ascent()) + this.lineSpacing) + firstLineY), this.outlinePaint);
                        }
                    }

                    // Drawn after the outline so the fill sits on top of it.
                    if(this.textPaint != null) {
                        double lineHeight = this.textPaint.descent() - this.textPaint.ascent();
                        double blockOffset = (this.lines.length - 1) * (lineHeight + this.lineSpacing) / 2.0D;
                        double firstLineY = (double)(posY - (this.textPaint.descent() + this.textPaint.ascent()) / 2.0F) - blockOffset / 2.0D;

                        for(int index = 0; index < this.lines.length; ++index) {
                            canvas.drawText(this.lines[index], (float)posX, (float)(index * ((double)(this.textPaint.descent() - this.textPaint.ascent()) + this.lineSpacing) + firstLineY), this.textPaint);
                        }
                    }
                }
                // Also true when an overlap hid the label; callers use isVisible for that.
                return true;
            }
        } else {
            return false;
        }
    }

    public boolean isVisible() {
        return this.visible;
    }
}
