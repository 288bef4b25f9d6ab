/*
 * Shows a dialog with a color wheel and a value bar, starting from the color the caller passed in.
 * When the wheel reports a chosen color, the dialog passes it to the caller's listener, stores it
 * as the wheel's old center color and closes itself.
 */
package com.privivik.app.painter;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.garvovel.dhvme.R;
import com.garvovel.dhvme.ResourceLoader;

public class ColorPickerDialog extends Dialog {

    private ColorPickerView picker;
    private ValueBar svBar;

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    private OnColorChangedListener mListener;

    int initialColor;

    ResourceLoader resources;

    public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor) {
        super(context);
        resources = new ResourceLoader(context);
        mListener = listener;
        this.initialColor = initialColor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This wrapper calls mListener directly, so the listener given to the constructor must not
        // be null by the time a color is chosen.
        OnColorChangedListener l = new OnColorChangedListener() {
            public void colorChanged(int color) {
                mListener.colorChanged(color);
                picker.setOldCenterColor(picker.getColor());
                dismiss();
            }
        };
        super.onCreate(savedInstanceState);
        setContentView(R.layout.color_picker);
        // These views exist only after setContentView, so they are looked up here rather than in
        // the constructor.
        picker = (ColorPickerView) findViewById(R.id.picker);
        svBar = (ValueBar) findViewById(R.id.svbar);
        picker.setOnColorChangedListener(l);
        picker.setOldCenterColor(initialColor);
        picker.addValueBar(svBar);
        setTitle(resources.getString("pick_color"));
    }
}
