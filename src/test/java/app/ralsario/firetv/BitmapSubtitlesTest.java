/*
 * Checks, under Robolectric, how the bitmap subtitle overlay sizes and places bitmap cues relative
 * to a surface view that sits inside a shared parent. setUp builds the layout, and layOut must run
 * before any placement can be measured, because the overlay draws nothing until the surface has a
 * size. place and drawn render the overlay onto a recording canvas and read back each destination
 * rectangle. Every expected rectangle is in overlay coordinates, which equal parent coordinates
 * here.
 */
package app.ralsario.firetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import androidx.media3.common.text.Cue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** A 400x300 parent holding a 200x100 surface at (40, 20) and the overlay filling the parent. */
@RunWith(RobolectricTestRunner.class)
public class BitmapSubtitlesTest {

    /**
     * The 100x20 bitmap has a 5:1 aspect ratio, so any height the overlay picks follows from its
     * width, for example width 160 gives height 32.
     */
    private static final Bitmap BITMAP = Bitmap.createBitmap(100, 20, Bitmap.Config.ARGB_8888);
    private static final Cue TEXT = new Cue.Builder().setText("text").build();

    private FrameLayout parent;
    private View surface;
    private BitmapSubtitles subtitles;

    @Before
    public void setUp() {
        parent = new FrameLayout(RuntimeEnvironment.getApplication());
        surface = new View(parent.getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(200, 100);
        // The margins put the surface's top-left corner at (40, 20), so its centre x is 140 and
        // its bottom is 120.
        params.setMargins(40, 20, 0, 0);
        parent.addView(surface, params);
        // The overlay is given the surface so that it can follow that view's bounds, as
        // followsTheSurfaceWhenItIsLaidOutAgain checks.
        subtitles = new BitmapSubtitles(parent.getContext(), surface);
        parent.addView(subtitles, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private void layOut() {
        parent.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
        parent.layout(0, 0, 400, 300);
    }

    private static Cue.Builder cue() {
        return new Cue.Builder().setBitmap(BITMAP);
    }

    /** Shows one cue on the laid-out overlay and returns where it was drawn. */
    private RectF place(Cue.Builder cue) {
        layOut();
        subtitles.setCues(Collections.singletonList(cue.build()));
        List<RectF> drawn = drawn();
        assertEquals(1, drawn.size());
        return drawn.get(0);
    }

    private List<RectF> drawn() {
        List<RectF> drawn = new ArrayList<>();
        subtitles.draw(new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
                // dst is copied so that each entry stays fixed even if the overlay reuses one
                // RectF between draws. Only this drawBitmap overload is recorded.
                drawn.add(new RectF(dst));
            }
        });
        return drawn;
    }

    private void assertRedrawsOnlyOnAChange(Runnable same, Runnable changed) {
        // Clearing first means the later flags show only what the two runnables did.
        shadowOf(subtitles).clearWasInvalidated();
        same.run();
        assertFalse(shadowOf(subtitles).wasInvalidated());
        changed.run();
        assertTrue(shadowOf(subtitles).wasInvalidated());
    }

    @Test
    public void showsOnlyBitmapCues() {
        layOut();
        assertFalse(subtitles.setCues(Collections.singletonList(TEXT)));
        assertEquals(View.GONE, subtitles.getVisibility());

        List<Cue> cues = new ArrayList<>(Arrays.asList(TEXT, cue().build()));
        // setCues returns true only while some bitmap cue is shown. The text cue is skipped, so
        // this list draws just one rectangle.
        assertTrue(subtitles.setCues(cues));
        assertEquals(View.VISIBLE, subtitles.getVisibility());
        // The list is emptied after the call, yet one rectangle is still drawn, so the overlay
        // must keep its own copy of the cues.
        cues.clear();
        assertEquals(Collections.singletonList(new RectF(90, 95, 190, 115)), drawn());

        assertFalse(subtitles.setCues(cues));
        assertEquals(View.GONE, subtitles.getVisibility());
    }

    @Test
    public void sizeComesFromSizeBitmapHeightOrAspectRatio() {
        // With no size set, the width is half the surface width (100). The bitmap is centred at x
        // 140 and its bottom is at 115, which is 5 above the surface bottom.
        assertEquals(new RectF(90, 95, 190, 115), place(cue()));
        assertEquals(new RectF(60, 83, 220, 115), place(cue().setSize(0.8f)));
        // The size fixes the width at 0.8 × 200 = 160, and bitmapHeight fixes the height at 0.5 ×
        // 100 = 50, so the aspect ratio is not kept.
        assertEquals(new RectF(60, 65, 220, 115), place(cue().setSize(0.8f).setBitmapHeight(0.5f)));
        assertEquals(new RectF(40, 75, 240, 115), place(cue().setBitmapHeight(0.4f)));
    }

    @Test
    public void positionAnchorsApplyOnlyToASetPosition() {
        Cue.Builder half = cue().setPosition(0.5f);
        // Position 0.5 maps to x = 40 + 0.5 × 200 = 140. START puts the left edge there, MIDDLE
        // the centre, and END the right edge.
        assertEquals(new RectF(140, 95, 240, 115), place(half.setPositionAnchor(Cue.ANCHOR_TYPE_START)));
        assertEquals(new RectF(90, 95, 190, 115), place(half.setPositionAnchor(Cue.ANCHOR_TYPE_MIDDLE)));
        assertEquals(new RectF(40, 95, 140, 115), place(half.setPositionAnchor(Cue.ANCHOR_TYPE_END)));
        assertEquals(new RectF(90, 95, 190, 115), place(cue().setPositionAnchor(Cue.ANCHOR_TYPE_END)));
    }

    @Test
    public void onlyAFractionalLineMovesTheBitmap() {
        Cue.Builder half = cue().setLine(0.5f, Cue.LINE_TYPE_FRACTION);
        assertEquals(new RectF(90, 70, 190, 90), place(half.setLineAnchor(Cue.ANCHOR_TYPE_START)));
        assertEquals(new RectF(90, 60, 190, 80), place(half.setLineAnchor(Cue.ANCHOR_TYPE_MIDDLE)));
        assertEquals(new RectF(90, 50, 190, 70), place(half.setLineAnchor(Cue.ANCHOR_TYPE_END)));
        assertEquals(new RectF(90, 95, 190, 115), place(cue().setLine(0.5f, Cue.LINE_TYPE_NUMBER)));
    }

    @Test
    public void keepsTheBitmapInsideTheView() {
        // Unclamped, this cue would span -60..40. The overlay's left edge holds it at 0..100, not
        // the surface edge at 40.
        assertEquals(new RectF(0, 95, 100, 115),
                place(cue().setPosition(0f).setPositionAnchor(Cue.ANCHOR_TYPE_END)));
        // Height 25 gives width 125 at centre 140. A line of 0 with an END anchor puts the bottom
        // at 20, and clamping pulls the top from -5 up to 0.
        assertEquals(new RectF(77.5f, 0, 202.5f, 25), place(cue().setBitmapHeight(0.25f)
                .setLine(0f, Cue.LINE_TYPE_FRACTION).setLineAnchor(Cue.ANCHOR_TYPE_END)));
        // A full-width 200x40 cue starting at x 240 would reach 440, so it is shifted to end at
        // the overlay's right edge, 400.
        assertEquals(new RectF(200, 75, 400, 115), place(cue().setSize(1f).setPosition(1f)
                .setPositionAnchor(Cue.ANCHOR_TYPE_START)));
    }

    @Test
    public void drawsNothingBeforeTheSurfaceHasASize() {
        // layOut is never called, so the surface still has zero size.
        subtitles.setCues(Collections.singletonList(cue().build()));
        assertTrue(drawn().isEmpty());
    }

    @Test
    public void clearDropsTheCuesAndHides() {
        place(cue());
        subtitles.clear();
        assertEquals(View.GONE, subtitles.getVisibility());
        assertTrue(drawn().isEmpty());
    }

    @Test
    public void scalesAroundTheBottomCentreAndRedrawsOnlyOnAChange() {
        place(cue());
        subtitles.setScale(2f);
        // The scale grows the 100x20 box to 200x40 about its bottom centre (140, 115).
        assertEquals(Collections.singletonList(new RectF(40, 75, 240, 115)), drawn());
        assertRedrawsOnlyOnAChange(() -> subtitles.setScale(2f), () -> subtitles.setScale(1f));
    }

    @Test
    public void bottomClearLiftsTheBitmapAndRedrawsOnlyOnAChange() {
        place(cue());
        subtitles.setBottomClear(250);
        // A bottom clear of 250 on the 300-high overlay lifts the bitmap's bottom to 300 − 250 =
        // 50.
        assertEquals(Collections.singletonList(new RectF(90, 30, 190, 50)), drawn());
        assertRedrawsOnlyOnAChange(
                () -> subtitles.setBottomClear(250), () -> subtitles.setBottomClear(0));
    }

    @Test
    public void followsTheSurfaceWhenItIsLaidOutAgain() {
        place(cue());
        shadowOf(subtitles).clearWasInvalidated();
        surface.layout(0, 0, 400, 200);
        assertTrue(shadowOf(subtitles).wasInvalidated());
        // The new 400x200 surface gives width 200, height 40, centre x 200 and bottom 190. The gap
        // below grows from 5 to 10, in step with the surface height.
        assertEquals(Collections.singletonList(new RectF(100, 150, 300, 190)), drawn());
    }
}
