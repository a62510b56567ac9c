/*
 * Draws only the subtitle cues that carry a bitmap, turning each cue's fractional size, position
 * and line into a rectangle over the surface view's current bounds. setCues filters the list and
 * shows or hides the view. setScale and setBottomClear redraw only when their value changes.
 * onDraw rebuilds every rectangle from the surface's layout on each pass, so the layout listener
 * is what keeps cues aligned when the surface moves.
 */
package app.ralsario.firetv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import androidx.media3.common.text.Cue;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws bitmap subtitle cues positioned relative to the video surface view.
 */
final class BitmapSubtitles extends View {

    /**
     * Cue sizes are fractions of this view's width and height, and its left and top shift every
     * cue rectangle.
     */
    private final View surface;
    private final List<Cue> cues = new ArrayList<>();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused for every cue in onDraw to avoid allocating while drawing, so it only ever holds the
     * rectangle currently being drawn.
     */
    private final RectF rect = new RectF();
    /**
     * Scale factor applied to each bitmap, anchored at its bottom center.
     */
    private float scale = 1f;

    /**
     * Height in pixels at the bottom of this view that bitmaps must not overlap.
     */
    private int bottomClear;

    BitmapSubtitles(Context context, View surface) {
        super(context);
        this.surface = surface;
        // Cues are laid out against the surface bounds, so redraw whenever it moves or resizes.
        surface.addOnLayoutChangeListener(
                new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(
                            View v,
                            int left,
                            int top,
                            int right,
                            int bottom,
                            int oldLeft,
                            int oldTop,
                            int oldRight,
                            int oldBottom) {
                        invalidate();
                    }
                });
    }

    /**
     * Keeps only the cues that carry a bitmap and shows the view if any remain.
     *
     * @return whether any bitmap cue is shown
     */
    boolean setCues(List<Cue> cues) {
        // Cues are copied into this view's own list, so later changes to the caller's list do not
        // affect drawing.
        this.cues.clear();
        for (Cue cue : cues) {
            if (cue.bitmap != null) {
                this.cues.add(cue);
            }
        }
        // A list holding only text cues leaves nothing, so the view goes GONE and the method
        // returns false.
        setVisibility(this.cues.isEmpty() ? GONE : VISIBLE);
        invalidate();
        return !this.cues.isEmpty();
    }

    /**
     * Unlike setCues this does not invalidate; a GONE view is not drawn, so the stale cues cannot
     * appear.
     */
    void clear() {
        cues.clear();
        setVisibility(GONE);
    }

    void setScale(float scale) {
        // Exact float comparison, so only a real change triggers a redraw.
        if (scale != this.scale) {
            this.scale = scale;
            invalidate();
        }
    }

    /** Sets the height in pixels kept free at the bottom of the view. */
    void setBottomClear(int bottomClear) {
        if (bottomClear != this.bottomClear) {
            this.bottomClear = bottomClear;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float surfaceLeft = surface.getLeft();
        float surfaceTop = surface.getTop();
        float surfaceWidth = surface.getWidth();
        float surfaceHeight = surface.getHeight();
        // Before the surface is laid out its size is zero, and nothing can be placed yet.
        if (surfaceWidth <= 0 || surfaceHeight <= 0) return;
        // For example, a view height of 1080 with bottomClear 120 gives a limit of 960.
        float bottomLimit = getHeight() - bottomClear;

        for (Cue cue : cues) {
            Bitmap bmp = cue.bitmap;
            // A zero bitmap dimension would make the aspect-ratio divisions below divide by zero.
            if (bmp == null || bmp.getWidth() == 0 || bmp.getHeight() == 0) continue;
            float w, h;
            // Missing dimensions are derived from the bitmap's aspect ratio.
            if (cue.size != Cue.DIMEN_UNSET) {
                // For example, size 0.8 on a 1920-wide surface gives w 1536; a 720x96 bitmap then
                // gets h = 1536 * 96 / 720 = 204.8.
                w = cue.size * surfaceWidth;
                h = (cue.bitmapHeight != Cue.DIMEN_UNSET)
                        ? cue.bitmapHeight * surfaceHeight
                        : w * bmp.getHeight() / bmp.getWidth();
            } else if (cue.bitmapHeight != Cue.DIMEN_UNSET) {
                h = cue.bitmapHeight * surfaceHeight;
                w = h * bmp.getWidth() / bmp.getHeight();
            } else {
                // With no size hints the bitmap takes half the surface width, for example 960 on a
                // 1920-wide surface.
                w = surfaceWidth * 0.5f;
                h = w * bmp.getHeight() / bmp.getWidth();
            }
            // Horizontal position defaults to centered.
            float x = (cue.position != Cue.DIMEN_UNSET ? cue.position * surfaceWidth : surfaceWidth / 2f);
            int anchor = cue.position != Cue.DIMEN_UNSET ? cue.positionAnchor : Cue.ANCHOR_TYPE_MIDDLE;
            // An ANCHOR_TYPE_START anchor leaves x unchanged as the left edge.
            if (anchor == Cue.ANCHOR_TYPE_MIDDLE) x -= w / 2f;
            else if (anchor == Cue.ANCHOR_TYPE_END) x -= w;
            // Only fractional lines are honored; otherwise the bitmap sits just above 95% of the height.
            float y;
            if (cue.line != Cue.DIMEN_UNSET && cue.lineType == Cue.LINE_TYPE_FRACTION) {
                y = cue.line * surfaceHeight;
                if (cue.lineAnchor == Cue.ANCHOR_TYPE_MIDDLE) y -= h / 2f;
                else if (cue.lineAnchor == Cue.ANCHOR_TYPE_END) y -= h;
            } else {
                // For example, surfaceHeight 1080 and h 100 give y 926, so the bottom edge sits at 1026.
                y = surfaceHeight * 0.95f - h;
            }

            // Adding the surface offsets turns the surface-relative x and y into this view's
            // coordinates.
            rect.set(surfaceLeft + x, surfaceTop + y, surfaceLeft + x + w, surfaceTop + y + h);
            if (scale != 1f) {
                // Scale around the bottom center so the bitmap keeps its baseline.
                float cx = rect.centerX();
                float cy = rect.bottom;
                // For example, with scale 1.5, w 960 and h 100, the bitmap becomes 1440 by 150 and
                // keeps the same bottom edge.
                rect.set(
                        cx - w * scale / 2f,
                        cy - h * scale,
                        cx + w * scale / 2f,
                        cy);
            }
            // Keep the bitmap inside the view and above the cleared bottom area.
            if (rect.bottom > bottomLimit) rect.offset(0, bottomLimit - rect.bottom);
            // The bottom is clamped before the top, so a bitmap taller than the space ends pinned
            // to the top and spills past bottomLimit.
            if (rect.top < 0) rect.offset(0, -rect.top);
            if (rect.left < 0) rect.offset(-rect.left, 0);
            // The right edge is checked last, so a bitmap wider than the view stays aligned to the
            // right edge and spills past the left.
            if (rect.right > getWidth()) rect.offset(getWidth() - rect.right, 0);
            canvas.drawBitmap(bmp, null, rect, paint);
        }
    }
}
