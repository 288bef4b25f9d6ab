/*
 * Draws a horizontal gradient from the hue's full-brightness colour down to black, with a thumb at
 * the current value. It maps touch positions to a value and pushes that value to the linked
 * ColorPickerView through setValue.
 */
package com.privivik.app.painter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Brightness bar of ColorPickerDialog: from the wheel's full colour at the left to black at the
 * right. Its thumb sets the value of the linked ColorPickerView's colour.
 */
public class ValueBar extends View {

	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float[] hsv = {0, 0, 1};
	private ColorPickerView picker;

	public ValueBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		thumbPaint.setStyle(Paint.Style.STROKE);
		thumbPaint.setStrokeWidth(4);
		thumbPaint.setColor(Color.GRAY);
	}

	void setColorPicker(ColorPickerView picker) {
		this.picker = picker;
	}

	/** Takes the hue of the colour for the bar and its value for the thumb. */
	void setColor(int color) {
		Color.colorToHSV(color, hsv);
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch action, the up included, moves the value: x over width is clamped to 0..1
		// and reversed, so on a 100-wide bar x 50 gives 0.5 and x 150 or more gives 0 (black).
		hsv[2] = 1 - Math.max(0, Math.min(1, event.getX() / getWidth()));
		if (picker != null) {
			picker.setValue(hsv[2]);
		}
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The value is forced to 1 so the bar always spans the full range. Because the gradient is
		// linear in RGB, the bar at the thumb shows the picked colour scaled by its value.
		int full = Color.HSVToColor(new float[] {hsv[0], hsv[1], 1});
		barPaint.setShader(new LinearGradient(0, 0, getWidth(), 0, full, Color.BLACK, Shader.TileMode.CLAMP));
		canvas.drawRect(0, 0, getWidth(), getHeight(), barPaint);
		float x = (1 - hsv[2]) * getWidth();
		canvas.drawCircle(x, getHeight() / 2f, getHeight() / 3f, thumbPaint);
	}
}
