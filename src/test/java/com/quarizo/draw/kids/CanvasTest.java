/*
 * Robolectric tests of the lesson screen, CanvasActivity. They drive it with clicks and synthetic
 * touches, then read results from the title, view visibility, the PaintView's drawing cache,
 * dialogs, toasts and started intents. Lessons open through Launch.lesson by row number; row 2 is
 * Tree and row 3 is Kitty. ColorPickerTest also imports the touch helper from here.
 */
package com.quarizo.draw.kids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import com.garvovel.dhvme.ResourceLoader;
import com.google.android.gms.ads.AdView;
import java.io.File;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import com.privivik.lessons.CanvasActivity;
import com.privivik.lessons.painter.PaintView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasTest {
    /**
     * Builds a single-pointer event whose down time and event time are both now; dispatching it
     * runs the view's full touch handling.
     */
    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * Ten moves split the way evenly, so a drag from x 30 to x 170 passes 44, 58 and so on, ending
     * on the end point before the up. A PaintView in edit mode turns this into a path of ten
     * segments.
     */
    static void drag(View view, float x1, float y1, float x2, float y2) {
        touch(view, MotionEvent.ACTION_DOWN, x1, y1);
        for (int i = 1; i <= 10; i++) {
            touch(view, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
        }
        touch(view, MotionEvent.ACTION_UP, x2, y2);
    }

    static int pixel(PaintView view, int x, int y) {
        // The cache is destroyed first so the read shows the current drawing and not an earlier
        // one.
        view.destroyDrawingCache();
        view.buildDrawingCache();
        return view.getDrawingCache().getPixel(x, y);
    }

    static int stepWidth(PaintView view) {
        // The width of the shown step's bitmap tells which image was loaded.
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void stepsGoForwardAndBackWithTheirTitleAndLeaveTheLessonBeforeTheFirst() {
        CanvasActivity lesson = Launch.lesson(2); // Tree: step_00.png, step_01.jpg
        PaintView picture = lesson.findViewById(R.id.imgMain);
        View next = lesson.findViewById(R.id.btnNext), prev = lesson.findViewById(R.id.btnPrev);
        assertEquals("Tree", lesson.getTitle().toString());
        assertEquals(200, stepWidth(picture));

        next.performClick();
        assertEquals("Tree 1 / 1", lesson.getTitle().toString());
        assertEquals(200, stepWidth(picture)); // the .jpg step, not the icon_default fallback
        // Next hides on the last step and shows again after stepping back.
        assertEquals(View.INVISIBLE, next.getVisibility());
        prev.performClick();
        assertEquals("Tree 0 / 1", lesson.getTitle().toString());
        assertEquals(View.VISIBLE, next.getVisibility());
        // Prev on the first step finishes the activity.
        prev.performClick();
        assertTrue(lesson.isFinishing());

        // The lesson reads its steps from the copy under the external cache; deleting the step_
        // files there leaves Tree, when reopened next, with none.
        for (File step : new File(lesson.getExternalCacheDir(), "assets/lesson04").listFiles((dir, name) -> name.startsWith("step_"))) {
            assertTrue(step.delete());
        }
        assertEquals("Tree", Launch.lesson(2).getTitle().toString()); // no steps: it opens, with no picture
    }

    @Test
    public void backLeavesTheLesson() {
        CanvasActivity lesson = Launch.lesson(3);
        // The key goes to onKeyDown directly, not through the window.
        lesson.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(lesson.isFinishing());
    }

    @Test
    public void lessonScreenHasItsBackgroundToolbarAndBanner() {
        CanvasActivity lesson = Launch.lesson(3);
        View canvas = lesson.findViewById(R.id.canvas);
        assertTrue(canvas.getBackground() instanceof BitmapDrawable); // bg_canvas: white_background is false
        assertEquals(View.VISIBLE, lesson.findViewById(R.id.bar_top).getVisibility()); // painter_available
        ViewGroup group = (ViewGroup) canvas;
        // The banner is the canvas's last child, added after the layout's own views.
        assertTrue(group.getChildAt(group.getChildCount() - 1) instanceof AdView);
    }

    @Test
    public void lessonBannerComesOnceOnResumeAfterAnOfflineStart() {
        Intent intent = Launch.clickRow(Launch.start().get(), 3);
        // The app is offline only while the activity is created, so no banner comes at creation.
        // The two resumes that follow must add exactly one banner, not one each.
        Launch.offline(true);
        ActivityController<CanvasActivity> lesson = Robolectric.buildActivity(CanvasActivity.class, intent).setup();
        Launch.offline(false);
        lesson.pause().resume().pause().resume();
        assertEquals(1, Launch.banners(lesson.get().findViewById(R.id.canvas)));
    }

    @Test
    public void paintingDrawsUndoesRedoesErasesAndClearsStrokesButNeverThePicture() {
        CanvasActivity lesson = Launch.lesson(3); // Kitty: a white step with an orange circle
        PaintView picture = lesson.findViewById(R.id.imgMain);
        // The fitted matrix is kept as a copy so it can be compared after the drag and after the
        // reset.
        Matrix fitted = new Matrix(picture.getImageMatrix());
        drag(picture, 100, 100, 150, 130); // drag mode: the picture moves
        assertNotEquals(fitted, picture.getImageMatrix());
        // The magnifier button brings back the fitted matrix exactly.
        lesson.findViewById(R.id.btnMagnifier).performClick();
        assertEquals(fitted, picture.getImageMatrix());

        // These are picture coordinates, mapped to screen coordinates through the fitted matrix;
        // x, y is the middle of the line.
        float[] line = {30, 10, 170, 10}; // a line on the white top of the picture
        fitted.mapPoints(line);
        int x = (int) ((line[0] + line[2]) / 2), y = (int) line[1];
        // This is the colour before any painting; later checks use it to show that strokes are
        // gone and the picture is unchanged.
        int white = pixel(picture, x, y);
        lesson.findViewById(R.id.btnDrag).performClick(); // edit mode
        assertEquals(View.VISIBLE, lesson.findViewById(R.id.btnUndo).getVisibility());
        drag(picture, line[0], line[1], line[2], line[3]);
        assertEquals(Color.BLACK, pixel(picture, x, y));
        touch(picture, MotionEvent.ACTION_DOWN, 5, 5); // a tap leaves a dot
        touch(picture, MotionEvent.ACTION_UP, 5, 5);
        assertEquals(Color.BLACK, pixel(picture, 5, 5));

        // The first undo takes the dot and the second takes the line; the single redo brings back
        // only the line, the last one undone.
        lesson.findViewById(R.id.btnUndo).performClick();
        lesson.findViewById(R.id.btnUndo).performClick();
        assertEquals(white, pixel(picture, x, y));
        lesson.findViewById(R.id.btnRedo).performClick();
        assertEquals(Color.BLACK, pixel(picture, x, y));

        ((SeekBar) lesson.findViewById(R.id.widthBar)).setProgress(100);
        // The width bar at full progress gives an 80-wide brush, which is wider than the 24-wide
        // line it erases next.
        assertEquals(80, picture.mPaint.getStrokeWidth(), 0);
        lesson.findViewById(R.id.btnEraser).performClick();
        drag(picture, line[0], line[1], line[2], line[3]);
        // The eraser stroke clears only the stroke layer, so the sampled pixel shows the picture
        // again.
        assertEquals(white, pixel(picture, x, y)); // the stroke is gone, the picture is still there
        lesson.findViewById(R.id.btnEraser).performClick(); // paint again
        // This black stroke comes after the eraser stroke in the list, so it shows.
        drag(picture, line[0], line[1], line[2], line[3]);
        assertEquals(Color.BLACK, pixel(picture, x, y));
        lesson.findViewById(R.id.btnClear).performClick();
        // Clear asks first, and only the positive button empties the strokes.
        Launch.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(white, pixel(picture, x, y));

        ((SeekBar) lesson.findViewById(R.id.seekBar)).setProgress(100); // the picture fades out
        // The fade bar at full progress sets the picture's alpha to 0.
        assertEquals(0, picture.getImageAlpha());
    }

    @Test
    public void toolButtonsShowTheirPressedImage() {
        CanvasActivity lesson = Launch.lesson(3);
        ImageView undo = lesson.findViewById(R.id.btnUndo);
        ResourceLoader resources = new ResourceLoader(lesson);
        // The pressed image shows while the finger is down, and the plain one after the up.
        touch(undo, MotionEvent.ACTION_DOWN, 1, 1);
        assertTrue(((BitmapDrawable) undo.getDrawable()).getBitmap().sameAs(resources.getBitmap("tl_undo_on")));
        touch(undo, MotionEvent.ACTION_UP, 1, 1);
        assertTrue(((BitmapDrawable) undo.getDrawable()).getBitmap().sameAs(resources.getBitmap("tl_undo")));
    }

    @Test
    public void saveWritesTheDrawingAsANamedPngUnderPictures() {
        // Saving needs mounted external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CanvasActivity lesson = Launch.lesson(3);
        lesson.findViewById(R.id.btnDrag).performClick(); // edit mode shows save
        lesson.findViewById(R.id.btnSave).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = (EditText) shadowOf(dialog).getView();
        // The name offered is the lesson title.
        assertEquals("Kitty", name.getText().toString());
        name.setText("My cat\nat home");
        Launch.click(dialog, DialogInterface.BUTTON_POSITIVE);

        // The spaces and the line break in the name become underscores, and .png is added.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "My_cat_at_home.png");
        Bitmap saved = BitmapFactory.decodeFile(file.getPath());
        // The saved image is as wide as the PaintView, so it is the view's rendering and not the
        // step bitmap.
        assertEquals(lesson.findViewById(R.id.imgMain).getWidth(), saved.getWidth());
        assertEquals("Saved to " + file, ShadowToast.getTextOfLatestToast());

        lesson.findViewById(R.id.btnSave).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("cats/dogs"); // no such folder: nothing is saved
        Launch.click(dialog, DialogInterface.BUTTON_POSITIVE);
        // The latest toast is still the first save's, so this attempt shows no toast of its own.
        assertEquals("Saved to " + file, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareWritesTheImageAndOffersItWithTheStoreLink() {
        // The store link in the share text depends on an installer being set.
        Launch.installer("com.android.vending");
        CanvasActivity lesson = Launch.lesson(3);
        lesson.findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(lesson).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", share.getType());
        assertEquals("https://play.google.com/store/apps/details?id=com.quarizo.draw.kids", share.getStringExtra(Intent.EXTRA_TEXT));
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image is written to a file named how2draw.png, and that file is not empty.
        assertTrue(image.getPath().endsWith("/how2draw.png"));
        assertTrue(new File(image.getPath()).length() > 0);
    }
}
