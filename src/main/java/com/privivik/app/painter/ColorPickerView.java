/*
 * Draws a hue ring and a centre disc split in two, and turns touches into an HSV colour held in
 * hsv. A touch on the ring sets the hue from its angle, resets saturation and value to full, and
 * pushes the colour to the linked ValueBar. The bar calls setValue back, which changes only the
 * value. setOldCenterColor fills hsv from a colour so the wheel starts on it. A press that both
 * starts and ends inside the disc reports getColor to the listener. Every size comes from the
 * smaller side of the view, so the wheel stays round in a view of any shape.
 */
package com.privivik.app.painter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Colour wheel of ColorPickerDialog. A touch on the ring picks the hue (red at the right, then
 * clockwise through yellow, green, cyan, blue and magenta) at full brightness; a linked ValueBar
 * sets the brightness. The centre shows the old colour (left half) beside the new one (right
 * half), and a touch on it hands the new colour to the listener.
 */
public class ColorPickerView extends View {

	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Hue in degrees, then saturation and value, in the layout that Color.colorToHSV and
	 * HSVToColor use; this is the only colour state, and getColor derives the colour from it on
	 * each call.
	 */
	private final float[] hsv = {0, 0, 0};
	private int oldColor;
	private boolean centerPressed, ringPressed;
	private ColorPickerDialog.OnColorChangedListener listener;
	private ValueBar valueBar;

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ringPaint.setStyle(Paint.Style.STROKE);
	}

	public void setOnColorChangedListener(ColorPickerDialog.OnColorChangedListener listener) {
		this.listener = listener;
	}

	/** The old colour shows in the centre, and the wheel starts on it. */
	public void setOldCenterColor(int color) {
		oldColor = color;
		Color.colorToHSV(color, hsv);
		// The bar may not be linked yet; in that case addValueBar sends it the colour itself.
		if (valueBar != null) {
			valueBar.setColor(color);
		}
		invalidate();
	}

	public int getColor() {
		return Color.HSVToColor(hsv);
	}

	public void addValueBar(ValueBar bar) {
		valueBar = bar;
		bar.setColorPicker(this);
		bar.setColor(getColor());
	}

	/** Called by the linked ValueBar. */
	void setValue(float value) {
		hsv[2] = value;
		invalidate();
	}

	/**
	 * For a 200 by 300 view the outer radius is 100, the ring is 25 wide (distances 75 to 100 from
	 * the centre) and the centre disc has radius 45.
	 */
	private float outerRadius() {
		return Math.min(getWidth(), getHeight()) / 2f;
	}

	private float ringWidth() {
		return outerRadius() / 4;
	}

	private float centerRadius() {
		return outerRadius() * 0.45f;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
		double distance = Math.hypot(dx, dy);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			centerPressed = distance <= centerRadius();
			// A touch between the disc and the ring, or outside the ring, counts as neither.
			ringPressed = distance >= outerRadius() - ringWidth() && distance <= outerRadius();
			if (!centerPressed && !ringPressed) {
				// Returning false on the down means the view gets no more events of this gesture.
				return false;
			}
			// a touch on the ring picks at once, as a move does
		case MotionEvent.ACTION_MOVE:
			if (ringPressed) {
				// Screen y grows downwards, so atan2 runs clockwise, the same way as the gradient;
				// a touch straight above the centre gives -90, and adding 360 before the modulo
				// turns it into 270. While ringPressed stays set, a move that leaves the ring
				// still sets the hue from its angle.
				hsv[0] = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
				hsv[1] = 1;
				hsv[2] = 1;
				if (valueBar != null) {
					valueBar.setColor(getColor());
				}
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			// The colour is sent only if the finger is lifted still inside the disc, so sliding
			// off cancels the pick.
			if (centerPressed && distance <= centerRadius() && listener != null) {
				listener.colorChanged(getColor());
			}
			centerPressed = ringPressed = false;
			break;
		}
		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Seven colours with null positions are spread evenly, 60 degrees apart clockwise from the
		// right, so the ring at each angle shows the hue of that many degrees. This is set here
		// because the gradient centre and the stroke width follow the view size.
		ringPaint.setShader(new SweepGradient(w / 2f, h / 2f, new int[] {Color.RED, Color.YELLOW, Color.GREEN,
				Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED}, null));
		ringPaint.setStrokeWidth(ringWidth());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The ring is stroked along its middle circle, so a stroke ringWidth wide covers exactly
		// the band that onTouchEvent accepts.
		float cx = getWidth() / 2f, cy = getHeight() / 2f, r = outerRadius() - ringWidth() / 2;
		canvas.drawCircle(cx, cy, r, ringPaint);

		// marker on the ring at the picked hue
		double angle = Math.toRadians(hsv[0]);
		centerPaint.setColor(Color.WHITE);
		canvas.drawCircle(cx + (float) (r * Math.cos(angle)), cy + (float) (r * Math.sin(angle)), ringWidth() / 3, centerPaint);

		RectF center = new RectF(cx - centerRadius(), cy - centerRadius(), cx + centerRadius(), cy + centerRadius());
		centerPaint.setColor(oldColor);
		// Starting at 90 degrees (the bottom) and sweeping 180 clockwise fills the left half; the
		// next arc, from 270 (the top), fills the right half.
		canvas.drawArc(center, 90, 180, true, centerPaint);
		centerPaint.setColor(getColor());
		canvas.drawArc(center, 270, 180, true, centerPaint);
	}
}
