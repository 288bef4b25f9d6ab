/*
 * Shows a drawable through one Matrix and keeps the drawing as a list of DrawStroke objects in
 * picture coordinates. Touches go either to dragPicture, which pans and pinch-zooms that matrix,
 * or to stroke building, which maps each point through the inverse matrix. onDraw draws the
 * strokes through the same matrix on an offscreen layer. strokes and undone form an undo/redo
 * pair: Undo and Redo move the last stroke between them, a new stroke empties undone, and clear
 * empties both. mPaint only holds the brush settings that are read when a stroke starts.
 */
package com.privivik.lessons.painter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.privivik.app.painter.DrawStroke;

import java.util.ArrayList;

/**
 * The lesson picture with a paint layer on it. In drag mode one finger moves the picture and two
 * fingers zoom it; in edit mode a finger draws strokes in mPaint's colour and width. Strokes are
 * kept in picture coordinates, so they move and zoom with it, and eraser strokes rub out strokes
 * only, never the picture.
 */
public class PaintView extends ImageView {

	/**
	 * Changing the colour or width here affects later strokes only, because each stroke copies
	 * them when it begins.
	 */
	public Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final PorterDuffXfermode clearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
	private final ArrayList<DrawStroke> strokes = new ArrayList<DrawStroke>();
	private final ArrayList<DrawStroke> undone = new ArrayList<DrawStroke>();
	private final Matrix matrix = new Matrix();
	/**
	 * drag true sends touches to dragPicture; erase marks new strokes as eraser strokes; moved
	 * tells a tap from a stroke.
	 */
	private boolean drag = true, erase = false, moved;
	private float lastX, lastY, lastDistance;

	public PaintView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// ScaleType.MATRIX is needed for setImageMatrix to take effect; the picture and the
		// strokes share matrix.
		setScaleType(ScaleType.MATRIX);
		mPaint.setColor(Color.BLACK);
		mPaint.setStrokeWidth(24);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
	}

	public void colorChanged(int color) {
		mPaint.setColor(color);
	}

	public void setWidth(int width) {
		mPaint.setStrokeWidth(width);
	}

	public void dragMode() {
		drag = true;
	}

	public void editMode() {
		drag = false;
	}

	public void paintMode() {
		erase = false;
	}

	public void eraserMode() {
		erase = true;
	}

	public void Undo() {
		if (!strokes.isEmpty()) {
			undone.add(strokes.remove(strokes.size() - 1));
			invalidate();
		}
	}

	public void Redo() {
		if (!undone.isEmpty()) {
			strokes.add(undone.remove(undone.size() - 1));
			invalidate();
		}
	}

	public void clear() {
		strokes.clear();
		undone.clear();
		invalidate();
	}

	/** Fits the picture into the view again, centred, undoing every move and zoom. */
	public void resetMatrix() {
		matrix.reset();
		Drawable d = getDrawable();
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			// CENTER scales evenly to fit and then centres: a 200 by 200 picture in a 400 by 600
			// view gets scale 2 and a 100 downward shift. With no drawable, or no intrinsic size,
			// the matrix stays identity.
			matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
					new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		}
		setImageMatrix(matrix);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resetMatrix();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (drag) {
			dragPicture(event);
			return true;
		}
		// the touch in picture coordinates, and the brush width as it shows at this zoom
		Matrix inverse = new Matrix();
		matrix.invert(inverse);
		float[] p = {event.getX(), event.getY()};
		inverse.mapPoints(p);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			Path path = new Path();
			path.moveTo(p[0], p[1]);
			// mapRadius turns the screen brush width into picture units. At zoom 2 a 24-wide brush
			// is stored as 12, so it still shows 24 wide now and then grows and shrinks with later
			// zooms.
			strokes.add(new DrawStroke(path, mPaint.getColor(), inverse.mapRadius(mPaint.getStrokeWidth()), erase));
			// A new stroke ends the redo history.
			undone.clear();
			moved = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Moves and the up rely on the down having appended this stroke as the last one.
			strokes.get(strokes.size() - 1).path.lineTo(p[0], p[1]);
			moved = true;
			break;
		case MotionEvent.ACTION_UP:
			DrawStroke stroke = strokes.get(strokes.size() - 1);
			// A path holding only a moveTo draws nothing, so it is replaced by a point stroke with
			// the same settings, its coordinates truncated to int. With round caps the point draws
			// as a dot of the stroke width.
			if (!moved) {
				// a tap leaves a dot
				strokes.set(strokes.size() - 1, new DrawStroke(new Point((int) p[0], (int) p[1]), stroke.color, stroke.width, stroke.erase));
			}
			break;
		}
		invalidate();
		return true;
	}

	private void dragPicture(MotionEvent event) {
		// The masked action strips the pointer index, so presses and lifts of a second finger
		// match the pointer cases.
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// The pinch starts from the distance between the first two fingers.
			lastDistance = distance(event);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// the finger that stays goes on moving the picture from where it is
			int stays = event.getActionIndex() == 0 ? 1 : 0;
			// Without this, the next one-finger move would jump by the gap between the lifted
			// finger and the one that stays.
			lastX = event.getX(stays);
			lastY = event.getY(stays);
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() > 1) {
				float distance = distance(event);
				if (lastDistance > 0 && distance > 0) {
					// For example, fingers going from 100 to 150 apart scale the picture by 1.5
					// around their midpoint. The zero checks keep out a division by zero and a
					// collapse to nothing.
					float scale = distance / lastDistance;
					matrix.postScale(scale, scale, (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
				}
				lastDistance = distance;
			} else {
				// postTranslate works in screen pixels, so the picture follows the finger at any
				// zoom.
				matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
				lastX = event.getX();
				lastY = event.getY();
			}
			setImageMatrix(matrix);
			break;
		}
	}

	private static float distance(MotionEvent event) {
		return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// strokes go on a layer of their own, so eraser strokes clear strokes and not the picture
		int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
		// Strokes are stored in picture coordinates; concatenating the matrix puts them over the
		// picture.
		canvas.concat(matrix);
		// Strokes are drawn in order, so an eraser stroke clears only strokes made before it, and
		// later strokes drawn over it stay.
		for (DrawStroke stroke : strokes) {
			strokePaint.setColor(stroke.color);
			strokePaint.setStrokeWidth(stroke.width);
			strokePaint.setXfermode(stroke.erase ? clearMode : null);
			if (stroke.isPath()) {
				canvas.drawPath(stroke.path, strokePaint);
			} else {
				canvas.drawPoint(stroke.point.x, stroke.point.y, strokePaint);
			}
		}
		canvas.restoreToCount(layer);
	}
}
