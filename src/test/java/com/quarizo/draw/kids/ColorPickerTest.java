/*
 * Robolectric tests of the colour picker. The first opens it from the lesson's colour button and
 * checks that a picked colour becomes the brush and switches the eraser off. The second builds a
 * ColorPickerView and a ValueBar on their own and lays them out to known sizes. It then checks the
 * colour after ring, bar, outside and centre touches.
 */
package com.quarizo.draw.kids;

import static com.quarizo.draw.kids.CanvasTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.view.MotionEvent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import com.garvovel.dhvme.ResourceLoader;
import com.privivik.app.painter.ColorPickerView;
import com.privivik.app.painter.ValueBar;
import com.privivik.lessons.CanvasActivity;
import com.privivik.lessons.painter.PaintView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorPickerTest {
    /** A touch on the ring at this angle, clockwise from the right, of a wheel of this size. */
    static void touchRing(ColorPickerView picker, double degrees) {
        // The outer radius is width/2 and the ring is a quarter of that, so the ring spans 3/8 to
        // 1/2 of the width from the centre, and 7/16 is its middle: 87.5 for a 200-wide wheel.
        // Width is used for both axes, so this assumes a square view.
        float r = picker.getWidth() * 7 / 16f; // in the ring, the outer quarter of the radius
        float x = picker.getWidth() / 2f + (float) (r * Math.cos(Math.toRadians(degrees)));
        // Screen y points down, so growing angles go clockwise, as they do in the picker.
        float y = picker.getHeight() / 2f + (float) (r * Math.sin(Math.toRadians(degrees)));
        touch(picker, MotionEvent.ACTION_DOWN, x, y);
        // The down picks the hue; the up, outside the centre disc, sends nothing.
        touch(picker, MotionEvent.ACTION_UP, x, y);
    }

    static void touchCenter(ColorPickerView picker) {
        // The down and the up are both in the disc, so the listener gets the colour.
        touch(picker, MotionEvent.ACTION_DOWN, picker.getWidth() / 2f, picker.getHeight() / 2f);
        touch(picker, MotionEvent.ACTION_UP, picker.getWidth() / 2f, picker.getHeight() / 2f);
    }

    @Test
    public void colourButtonOpensThePickerAndThePickedColourBecomesTheBrush() {
        CanvasActivity lesson = Launch.lesson(3);
        // The eraser is switched on first so the test can show that picking a colour switches it
        // off.
        lesson.findViewById(R.id.btnEraser).performClick();
        lesson.findViewById(R.id.btnColor).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Launch.idleUntil(() -> true);
        assertEquals("Pick a colour", shadowOf(dialog).getTitle().toString());
        ColorPickerView picker = dialog.findViewById(R.id.picker);
        assertEquals(Color.BLACK, picker.getColor()); // it opens on the brush's colour

        // Hue 120 at full saturation and value is Color.GREEN.
        touchRing(picker, 120);
        touchCenter(picker);
        PaintView brush = lesson.findViewById(R.id.imgMain);
        assertEquals(Color.GREEN, brush.mPaint.getColor());
        assertFalse(dialog.isShowing());
        assertEquals(View.VISIBLE, lesson.findViewById(R.id.btnUndo).getVisibility()); // paint mode
        ImageView eraser = lesson.findViewById(R.id.btnEraser); // the eraser is off again
        assertTrue(((BitmapDrawable) eraser.getDrawable()).getBitmap().sameAs(new ResourceLoader(lesson).getBitmap("tl_erase")));
    }

    @Test
    public void theRingSetsTheHueAndTheBarItsValue() {
        ColorPickerView picker = new ColorPickerView(RuntimeEnvironment.getApplication(), null);
        ValueBar bar = new ValueBar(RuntimeEnvironment.getApplication(), null);
        // layout gives the views a size, which runs onSizeChanged: the 200 square wheel has outer
        // radius 100 and a centre disc of radius 45, and the bar is 100 wide.
        picker.layout(0, 0, 200, 200);
        bar.layout(0, 0, 100, 20);
        List<Integer> picked = new ArrayList<>();
        picker.setOnColorChangedListener(picked::add);
        // This is set before the bar is linked, and addValueBar then passes the colour on.
        picker.setOldCenterColor(Color.RED);
        picker.addValueBar(bar);
        assertEquals(Color.RED, picker.getColor());

        touchRing(picker, 240); // blue
        assertEquals(Color.BLUE, picker.getColor());
        touch(bar, MotionEvent.ACTION_DOWN, 50, 10); // half way to black
        // x 50 on a 100-wide bar gives value 0.5, with the blue hue kept.
        assertEquals(Color.HSVToColor(new float[] {240, 1, 0.5f}), picker.getColor());
        touch(bar, MotionEvent.ACTION_DOWN, 150, 10); // past the end: black
        assertEquals(Color.BLACK, picker.getColor());
        // A ring touch resets the value to 1, so the earlier black does not carry over.
        touchRing(picker, 60); // a new hue at full value
        assertEquals(Color.YELLOW, picker.getColor());
        // (5, 5) is about 134 from the centre, past the outer radius of 100, so the down is
        // refused.
        touch(picker, MotionEvent.ACTION_DOWN, 5, 5); // outside the wheel: nothing
        // Ring touches never call the listener.
        assertEquals(List.of(), picked);
        touchCenter(picker);
        assertEquals(List.of(Color.YELLOW), picked);
    }
}
