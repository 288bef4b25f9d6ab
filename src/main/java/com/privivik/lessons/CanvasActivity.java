/*
 * Shows one lesson as a numbered series of step images read from external storage, and lets the
 * user paint over the current step. onCreate reads the lesson id, title and one-lesson flag from
 * the launching intent, counts the step files, builds the path list mStrings, shows index 0 and
 * wires every toolbar button. Next and previous clicks move the shared position index and call
 * SetPicture, which cross-fades through ImageViewAnimatedChange using the back overlay. Painting
 * state lives in the static PaintView, and dragMode, editMode and changeEraserMode keep the
 * dragMode and eraseMode flags and the button images in step with it. savePaint and sharePaint
 * write the view's drawing cache as a PNG.
 */
package com.privivik.lessons;

import static android.os.Environment.MEDIA_MOUNTED;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_UP;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.Toast;

import com.privivik.lessons.painter.PaintView;
import com.privivik.app.painter.ColorPickerDialog;
import com.garvovel.dhvme.AppRatingHelper;
import com.garvovel.dhvme.ResourceLoader;
import com.ixterix.lessons.activityLessonList;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;

/**
 * Implements the color picker listener so that a color chosen in showColorDialog comes back
 * through colorChanged and is forwarded to the paint view.
 */
public class CanvasActivity extends Activity implements ColorPickerDialog.OnColorChangedListener {

	final String LOG_TAG = "myLogs";
	final String LOG_AD = "myAds";
	
	String Title;
	int Lesson;
	ResourceLoader resources;
	/**
	 * Static so the static setWidth can reach it; it holds the view of whichever instance ran
	 * onCreate last.
	 */
	static PaintView imgMain;
	private String[] mStrings;
	/**
	 * position is the zero-based index into mStrings of the step on screen; imgCount is the number
	 * of steps found on disk.
	 */
	int position = 0, imgCount = 0;
	Context context;
	ImageView back, btnEraser, btnDrag, btnUndo, btnRedo, btnSave;
	
	/**
	 * dragMode starts true, so the first color, width or eraser click first switches the view into
	 * edit mode.
	 */
	private boolean dragMode= true, eraseMode = false;

	private AppRatingHelper mtools;
	/**
	 * hasAd is set once the ad view is attached, in onCreate or on a later resume.
	 */
	boolean oneLesson, hasAd = false;
	
	/**
	 * We must exit app if it is one lesson mode
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only ACTION_DOWN leaves the screen, but true is returned for both down and up so the
		// default back handling never runs as well.
		if ( (keyCode == KeyEvent.KEYCODE_BACK)) {
			switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
            	if (oneLesson) {
            		// In one-lesson mode the whole process ends here, so the ad teardown and
            		// finish below run only in normal mode.
            		System.exit(0);
				}
            	
            	activity.destroyAd();
            	finish();
                break;
			}
			return true;
		}
		
		return false;
	}

	
	@Override
	public void onResume() {
		super.onResume();
		
		/**
		 * Must check first Connectivity for display Ad layout
		 * if not created yet
		 */
		if (!hasAd && mtools.isOnline()) {
			// Attaches the ad here only when onCreate skipped it, for example because the device
			// was offline at start; hasAd keeps this from running twice.
			LinearLayout layout = (LinearLayout) findViewById(R.id.canvas);
			activity.setAdView(layout);		
			hasAd = true;
		}
	}

	/**
	 * Taken from a static field of activityLessonList in onCreate and used to attach and remove
	 * the ad view.
	 */
	activityLessonList activity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = this;
    	resources = new ResourceLoader(this);
		setContentView(R.layout.activity_canvas);
		imgMain = (PaintView) findViewById(R.id.imgMain);
		back = (ImageView) findViewById(R.id.imgMain_back);

		/**
		 * Initialize App Rating Tools
		 */
		mtools = new AppRatingHelper(this);	
		activity = activityLessonList.activity;
		
		/**
		 * Set background of activity for Ad layout
		 */
		LinearLayout canvasLayout = (LinearLayout) findViewById(R.id.canvas);
		LinearLayout barContainer = (LinearLayout) findViewById(R.id.bar_top);
		
        // Any value of the resource other than exactly "true" falls through to the bg_canvas
        // drawable.
        if ( getString(R.string.white_background).equals("true")) {
			canvasLayout.setBackgroundColor(Color.WHITE);
		} else { 
			canvasLayout.setBackgroundDrawable( resources.getDrawable("bg_canvas") ); 
		}
        
        /**
		 * If we disabled painter feature we don't need those UI for it
		 */
		if ( getString(R.string.painter_available).equals("false")) {
			barContainer.setVisibility(View.GONE);
		}
        
        /**
		 * Display ad layout if we have connection
		 */
		if ( canvasLayout != null & activity!= null ) {
			if( mtools.isOnline()) {
				hasAd = true;
				activity.setAdView(canvasLayout);
			}
		}
        
        /**
		 * We receive lesson ID and name from Activity Bundle
		 */
		Bundle b = getIntent().getExtras();
		Lesson = b.getInt("lessonID");
		Title = b.getString("title");
		// The counter extra is read but then replaced by the number of step files counted on disk.
		imgCount = b.getInt("counter");
		oneLesson = b.getBoolean("oneLesson");
		
		setTitle(Title);

		/**
		 * We need to make tracking of number of files
		 */
		imgCount = 0;
		// The folder name is the lesson id padded to two digits, so lesson 7 gives lesson07 and
		// lesson 123 gives lesson123.
		String locPath = String.format("lesson%02d", Lesson); 
		// Counts step_ files with a .png extension and then with .jpg in the same folder and adds
		// the two; with step_00.png, step_01.jpg and step_02.png this gives 3.
		imgCount += mtools.getFileCount(resources.extStore.getAbsolutePath() + "/assets/" + locPath + "/", ".png", "step_");
		
		imgCount += mtools.getFileCount(resources.extStore.getAbsolutePath() + "/assets/" + locPath + "/", ".jpg", "step_");
		Log.d(LOG_TAG, "Title:" + Title + " Lesson: " + Lesson + " Steps: " + imgCount);
		
		/**
		 * We need to declare array of strings for number of files
		 */
		mStrings = new String[imgCount];
		
		/**
		 * We store all files name to array of strings
		 * In array, calculate with zero 
		 */
		for (int i = 0; i < imgCount; i++) {
			
			// Steps are expected to be numbered from 00 with no gaps; for index 3 the path
			// step_03.png is stored if that file exists, otherwise step_03.jpg is stored without
			// checking it.
			File src_file = new File( resources.extStore.getAbsolutePath() + "/assets/" + locPath + "/", MessageFormat.format("step_{0}.png", String.format("%02d", i)));
			if ( src_file.exists()) {
				mStrings[i] = resources.extStore.getAbsolutePath() + "/assets/" + locPath + "/" + MessageFormat.format("step_{0}.png", String.format("%02d", i));
			}else{
				mStrings[i] = resources.extStore.getAbsolutePath() + "/assets/" + locPath + "/" + MessageFormat.format("step_{0}.jpg", String.format("%02d", i));
			}
		}
		
		/**
		 * Show first image of lesson
		 */
		try{
			// Index 0 is shown first to match position = 0. A stream that cannot be read, or a
			// lesson with no steps, leaves the view empty.
			InputStream istr = new FileInputStream(mStrings[0]);
			// decodeStream returns null for data it cannot decode, which leaves the view with no
			// image rather than throwing.
			imgMain.setImageBitmap(BitmapFactory.decodeStream(istr));
			istr.close();
        } catch (IOException | ArrayIndexOutOfBoundsException e) {}

		/**
		 * Set drawables for buttons and initialize
		 */	
		ImageView btnNext = (ImageView) findViewById(R.id.btnNext);
		btnNext.setScaleType(ScaleType.FIT_CENTER);
		btnNext.setImageBitmap(resources.getBitmap("tl_next"));
		// Each toolbar button swaps to its _on bitmap while pressed and back on release; returning
		// false lets the click listener set later still receive the click.
		btnNext.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()){
				case ACTION_DOWN :
					btnNext.setImageBitmap(resources.getBitmap("tl_next_on"));
					break;
					
				case ACTION_UP :
					btnNext.setImageBitmap(resources.getBitmap("tl_next"));
					break;
				}
				return false;
			}
		});
		
		final ImageView btnPrev = (ImageView) findViewById(R.id.btnPrev);
		btnPrev.setScaleType(ScaleType.FIT_CENTER);
		btnPrev.setImageBitmap(resources.getBitmap("tl_back"));
		// Declared final because both click listeners read it: Next shows it, and Prev hides
		// nothing but leaves the lesson at index 0.
		btnPrev.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()){
				case ACTION_DOWN :
					btnPrev.setImageBitmap(resources.getBitmap("tl_back_on"));
					break;
				
				case ACTION_UP :
					btnPrev.setImageBitmap(resources.getBitmap("tl_back"));
					break;
				}			return false;
			}
		});
		
		ImageView btnColor = (ImageView) findViewById(R.id.btnColor);
		btnColor.setScaleType(ScaleType.FIT_CENTER);
		btnColor.setImageBitmap(resources.getBitmap("tl_colorpick"));
		btnColor.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()){
				case ACTION_DOWN :
					btnColor.setImageBitmap(resources.getBitmap("tl_colorpick_on"));
					break;
				
				case ACTION_UP :
					btnColor.setImageBitmap(resources.getBitmap("tl_colorpick"));
					break;
				}
				return false;
			}
		});
		
		ImageView btnClear = (ImageView) findViewById(R.id.btnClear);
		btnClear.setScaleType(ScaleType.FIT_CENTER);
		btnClear.setImageBitmap(resources.getBitmap("tl_clear"));
		btnClear.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()){
				case ACTION_DOWN :
					btnClear.setImageBitmap(resources.getBitmap("tl_clear_on"));
					break;
				
				case ACTION_UP :
					btnClear.setImageBitmap(resources.getBitmap("tl_clear"));
					break;
				}
				return false;
			}
		});
		
		ImageView btnOpacity = (ImageView) findViewById(R.id.btnOpacity);
		btnOpacity.setScaleType(ScaleType.FIT_CENTER);
		btnOpacity.setImageBitmap(resources.getBitmap("tl_trans"));
		btnOpacity.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()){
				case ACTION_DOWN :
					btnOpacity.setImageBitmap(resources.getBitmap("tl_trans_on"));
					break;
				
				case ACTION_UP :
					btnOpacity.setImageBitmap(resources.getBitmap("tl_trans"));
					break;
				}
				return false;
			}
		});
		
		ImageView btnWidth = (ImageView) findViewById(R.id.btnWidth);
		btnWidth.setScaleType(ScaleType.FIT_CENTER);
		btnWidth.setImageBitmap(resources.getBitmap("tl_brush"));
		btnWidth.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()){
				case ACTION_DOWN :
					btnWidth.setImageBitmap(resources.getBitmap("tl_brush_on"));
					break;
				
				case ACTION_UP :
					btnWidth.setImageBitmap(resources.getBitmap("tl_brush"));
					break;
				}
				return false;
			}
		});
		
		btnEraser = (ImageView) findViewById(R.id.btnEraser);
		btnEraser.setScaleType(ScaleType.FIT_CENTER);
		btnEraser.setImageBitmap(resources.getBitmap("tl_erase"));
		btnEraser.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()){
				case ACTION_DOWN :
					btnEraser.setImageBitmap(resources.getBitmap("tl_erase_on"));
					break;
				
				case ACTION_UP :
					btnEraser.setImageBitmap(resources.getBitmap("tl_erase"));
					break;
				}
				return false;
			}
		});
		
		ImageView btnShare = (ImageView) findViewById(R.id.btnShare);
		btnShare.setScaleType(ScaleType.FIT_CENTER);
		btnShare.setImageBitmap(resources.getBitmap("tl_share"));
		btnShare.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()){
				case ACTION_DOWN :
					btnShare.setImageBitmap(resources.getBitmap("tl_share_on"));
					break;
				
				case ACTION_UP :
					btnShare.setImageBitmap(resources.getBitmap("tl_share"));
					break;
				}
				return false;
			}
		});
		
		btnDrag = (ImageView) findViewById(R.id.btnDrag);
		btnDrag.setScaleType(ScaleType.FIT_CENTER);
		btnDrag.setImageBitmap(resources.getBitmap("tl_edit"));
		btnDrag.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()){
				case ACTION_DOWN :
					btnDrag.setImageBitmap(resources.getBitmap("tl_edit_on"));
					break;
				
				case ACTION_UP :
					btnDrag.setImageBitmap(resources.getBitmap("tl_edit"));
					break;
				}
				return false;
			}
		});

		// Both sliders are final locals so the click listeners can show or hide them; at most one
		// of them is made visible at a time.
		final SeekBar widthBar = (SeekBar) findViewById(R.id.widthBar);
		final SeekBar opacityBar = (SeekBar) findViewById(R.id.seekBar);
		
		// The width listener is attached further down, so this starting value is not passed to
		// setWidth; once moved, 30 would map to a width of 24.
		widthBar.setProgress(30);
		
		ImageView magnifier = (ImageView) findViewById(R.id.btnMagnifier);
		magnifier.setScaleType(ScaleType.FIT_CENTER);
		magnifier.setImageBitmap(resources.getBitmap("tl_zoom"));
		magnifier.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()){
				case ACTION_DOWN :
					magnifier.setImageBitmap(resources.getBitmap("tl_zoom_on"));
					break;
				
				case ACTION_UP :
					magnifier.setImageBitmap(resources.getBitmap("tl_zoom"));
					break;
				}
				return false;
			}
		});
		
		btnUndo = (ImageView) findViewById(R.id.btnUndo);
		btnUndo.setScaleType(ScaleType.FIT_CENTER);
		btnUndo.setImageBitmap(resources.getBitmap("tl_undo"));
		btnUndo.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()){
				case ACTION_DOWN :
					btnUndo.setImageBitmap(resources.getBitmap("tl_undo_on"));
					break;
				
				case ACTION_UP :
					btnUndo.setImageBitmap(resources.getBitmap("tl_undo"));
					break;
				}
				return false;
			}
		});
		
		btnRedo = (ImageView) findViewById(R.id.btnRedo);
		btnRedo.setScaleType(ScaleType.FIT_CENTER);
		btnRedo.setImageBitmap(resources.getBitmap("tl_redu"));
		btnRedo.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()){
				case ACTION_DOWN :
					btnRedo.setImageBitmap(resources.getBitmap("tl_redu_on"));
					break;
				
				case ACTION_UP :
					btnRedo.setImageBitmap(resources.getBitmap("tl_redu"));
					break;
				}
				return false;
			}
		});
		
		btnSave = (ImageView) findViewById(R.id.btnSave);
		btnSave.setScaleType(ScaleType.FIT_CENTER);
		btnSave.setImageBitmap(resources.getBitmap("tl_save"));
		btnSave.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()){
				case ACTION_DOWN :
					btnSave.setImageBitmap(resources.getBitmap("tl_save_on"));
					break;
				case ACTION_UP :
					btnSave.setImageBitmap(resources.getBitmap("tl_save"));
					break;
				}
				return false;
			}
		});
		
		/** 
		 * Implement click listener for button
		 */
		magnifier.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				opacityBar.setVisibility(View.GONE);
				widthBar.setVisibility(View.GONE);
				Toast toast = Toast.makeText(context, resources.getString("toast_magnifier"), Toast.LENGTH_SHORT); 
		    	toast.show();

		    	// Hides both sliders and shows a hint before resetting the view's matrix.
		    	imgMain.resetMatrix();
			}
		});
		
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Next hides itself when position reaches imgCount - 1, so this button cannot move
				// past the last step; with 5 steps the click from 3 to 4 hides it.
				position++;
				SetPicture(position);
				
				if (position == imgCount - 1){
					btnNext.setVisibility(View.INVISIBLE);
				}else{
					btnPrev.setVisibility(View.VISIBLE);
				}
			}
		});
		
		btnPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				// At the first step, Prev leaves the lesson instead of stepping back, and in
				// one-lesson mode ends the process before finish is reached.
				if (position <= 0) {
					if (oneLesson) {
	            		System.exit(0);
					}
				
					finish();
				}else{
					position--;
					SetPicture(position);
					if ( position >= 0 ) {
						// After stepping back the position is below the last index, so Next is
						// shown again.
						btnNext.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		
		btnColor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				opacityBar.setVisibility(View.GONE);
				widthBar.setVisibility(View.GONE);
				showColorDialog();
				// Choosing a color also leaves drag mode and turns the eraser off, so the next
				// stroke paints with the picked color.
				if (dragMode) editMode();
				if (eraseMode) changeEraserMode();
			}
		});
		
		btnDrag.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				opacityBar.setVisibility(View.GONE);
				widthBar.setVisibility(View.GONE);
				// Toggles between the two modes; each mode method updates the flag, the view and
				// the button images together.
				if (dragMode) {
					editMode();
				}else{
					dragMode();
				}
			}
		});
		
		btnWidth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
		    	Toast toast = Toast.makeText(context, resources.getString("toast_width"), Toast.LENGTH_SHORT); 
		    	toast.show();
		    	
				// Shows the width slider and hides the opacity slider, or hides the width slider
				// if it was already visible, then makes sure the view is in edit mode.
				if (widthBar.getVisibility() == View.GONE) {
					widthBar.setVisibility(View.VISIBLE);
					opacityBar.setVisibility(View.GONE);
				}else{
					widthBar.setVisibility(View.GONE);
				}
				
				if (dragMode) editMode();
				
			}
		});
		
		btnClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				opacityBar.setVisibility(View.GONE);
				widthBar.setVisibility(View.GONE);
				showClearDialog();
			}
		});
		
		btnOpacity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
		    	Toast toast = Toast.makeText(context, resources.getString("toast_opacity"), Toast.LENGTH_SHORT); 
		    	toast.show();
		    	
				// VISIBLE is 0 while INVISIBLE and GONE are positive, so any hidden state opens
				// the opacity slider and hides the width slider.
				if (opacityBar.getVisibility() > 0 ) {
					opacityBar.setVisibility(View.VISIBLE);
					widthBar.setVisibility(View.GONE);
				}else{
					opacityBar.setVisibility(View.GONE);
				}
			}
		});
		
		btnEraser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				opacityBar.setVisibility(View.GONE);
				widthBar.setVisibility(View.GONE);
				// The eraser toggle is applied first, then drag mode is left, so erasing takes
				// effect on the canvas.
				changeEraserMode();
				if (dragMode) editMode();
			}
		});
		
		btnShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				sharePaint();
			}
		});
		
		btnUndo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Undo and redo are delegated to the view; their buttons are only visible in edit
				// mode.
				imgMain.Undo();
			}
		});
		
		btnRedo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imgMain.Redo();
			}
		});
		
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				savePaint();
			}
		});
		
		/**
		 * Make listener for transparency slider
		 */
		opacityBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
				
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				 // Maps slider progress 0 to 100 onto alpha 255 to 0, so 0 is fully opaque and 50
				 // gives (int) 127.5 = 127.
				 imgMain.setAlpha((int)((100-progress)*2.55));
			}
		});
		
		/**
		 * Slider for brush dithness
		 */
		widthBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
				
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				 // The 100.0 keeps the division in floating point; progress 30 gives 24 and
				 // progress 100 gives the largest width, 80, while integer division would give 0
				 // for anything under 100.
				 imgMain.setWidth((int) (progress/100.0*80));
			}
		});
	}

	protected void savePaint() {
		// Destroying and then building the cache makes the bitmap reflect the strokes on screen
		// now, not an older snapshot.
		imgMain.destroyDrawingCache();
		imgMain.buildDrawingCache();
		// The bitmap is taken when Save is clicked and compressed later, when OK is pressed in the
		// dialog.
		Bitmap toSave = imgMain.getDrawingCache();
		
		AlertDialog.Builder editalert = new AlertDialog.Builder(this);
		 
		editalert.setTitle(resources.getString("dlg_save"));
		
		// Set an EditText view to get user input 
		final EditText input = new EditText(this);
		// The lesson title is offered as the default file name.
		input.setText(Title);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
		        LayoutParams.MATCH_PARENT,
		        LayoutParams.MATCH_PARENT);
		input.setLayoutParams(lp);
		
		editalert.setView(input);

		editalert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		  String value = input.getText().toString();
		  final File path;
		  
		  // Spaces and line breaks become underscores, so "My Cat" is saved as My_Cat.png.
		  value = value.replace(" ", "_"); 
		  value = value.replace("\n", "_");
		  
		  FileOutputStream fos = null;
		  
		  // Uses the public Pictures folder when external storage is mounted, otherwise the app's
		  // own files folder.
		  if ( MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ) {
			  path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		  }else{
			  path = getFilesDir();
		  }
		  
		  // mkdir creates only the last folder of the path, not missing parents.
		  if (!path.exists()) {  
			  path.mkdir();  
		  }
		
		  final File file = new File(path + "/" + value + ".png");
		  // An existing file of the same name is deleted, so saving under a used name overwrites
		  // it.
		  if (file.exists()) {
			  file.delete(); 
		  }
		  
		  try {
			  // A failure here is only logged; opening the stream below tries again and the
			  // handler returns if that fails too.
			  file.createNewFile();
		  }  catch (IOException e) {
			  e.printStackTrace();
		  }
		  
		  try { 
			  fos = new FileOutputStream(file); 
		  } catch (FileNotFoundException e) { 
			  e.printStackTrace(); 
			  return;
		  }

		  BufferedOutputStream bos = new BufferedOutputStream(fos); 
		  // PNG is lossless, so the quality value of 80 has no effect; compress returns false when
		  // the bitmap could not be written.
		  boolean saved = toSave.compress(CompressFormat.PNG, 80, bos);

		  try {
			  // Closing flushes the buffered bytes to the file, so an error here means the file
			  // may be incomplete and it is treated as not saved.
			  bos.close();
		  } catch (Exception e) {
			  saved = false;
		  }
		  // Only a file that was written whole is reported as saved.
		  if (!saved) return;
		  
		  // The toast shows the full path of the written file.
		  Toast toast = Toast.makeText(getApplicationContext(), 
				  resources.getString("toast_save") + file.toString(), Toast.LENGTH_LONG);   
		  
		  toast.show();
		  
		} });

		editalert.show();
	}

	/**
	 * Writes the current drawing to a fixed file name in the same folder choice as savePaint,
	 * overwriting it on every share, then offers it to other apps.
	 */
	protected void sharePaint() {
		imgMain.destroyDrawingCache();
		imgMain.buildDrawingCache();
		 
		Intent share = new Intent(Intent.ACTION_SEND); 
		share.setType("image/png"); 
	    
		FileOutputStream fos = null; 
		final File path;
		  
		if ( MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ) {
			path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		}else{
			path = getFilesDir();
		}
		
		if (!path.exists()) {  
			path.mkdir();
		}
		
		final File file = new File(path + "/" + "how2draw.png");
		if (file.exists()) { 
			file.delete(); 
		}
		
		try { 
			file.createNewFile(); 
		} catch (IOException e) { 
			e.printStackTrace(); 
		}
		  
		try {
			fos = new FileOutputStream(file);
		} catch (FileNotFoundException e) { 
			e.printStackTrace(); 
			return;
		}
		
        
        BufferedOutputStream bos = new BufferedOutputStream(fos);

        // Uses the drawing cache just rebuilt above, so the shared image matches the screen at the
        // time of the click.
        imgMain.getDrawingCache().compress(CompressFormat.PNG, 80, bos);

        // A close error is ignored and the share still goes ahead with whatever was written.
        try {
			bos.close();
		} catch (Exception e) {
		}
        
	    Uri uri = Uri.parse("file://"+file.getAbsolutePath());
	    share.putExtra(Intent.EXTRA_STREAM, uri);
	    // The text extra carries whatever mtools.getMarketURI returns, alongside the image.
	    share.putExtra(Intent.EXTRA_TEXT, mtools.getMarketURI("123"));
	    startActivity(Intent.createChooser(share, "Share Image"));

	}

	protected void showColorDialog() {
    	// The dialog starts at the brush's current color and reports back to this activity through
    	// colorChanged.
    	new ColorPickerDialog(this, this, imgMain.mPaint.getColor()).show();
	}

	protected void showClearDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(resources.getString("dlg_clear_title"));
        alert.setMessage(resources.getString("dlg_clear_text"));
        // Not cancelable, so the dialog closes only through Yes or No.
        alert.setCancelable(false);

        alert.setPositiveButton(resources.getString("dlg_btn_yes"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	// After clearing, eraser mode is turned off so the next strokes paint instead of
            	// erase.
            	imgMain.clear();
            	if ( eraseMode ) changeEraserMode();
            }
        });

        alert.setNegativeButton(resources.getString("dlg_btn_no"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        alert.show();
	}
	
    /**
     * Shows step index with a fade; an index outside mStrings is caught and leaves both the image
     * and the title unchanged.
     */
    void SetPicture(int index){
    	try {
        	 
            // Drops the old cache so the snapshot taken in ImageViewAnimatedChange is of the image
            // on screen now.
            imgMain.destroyDrawingCache();
            
        	Log.d(LOG_TAG, "pos: " + index + " val: " + mStrings[index]);
        	
        	try{
    			InputStream istr = new FileInputStream(mStrings[index]);
    			ImageViewAnimatedChange(this, imgMain, BitmapFactory.decodeStream(istr));
    			istr.close();
            } catch (IOException e) {
            	e.printStackTrace();
    			Log.d(LOG_TAG, "File not found: " + mStrings[index]);
    			// A step file that cannot be opened is replaced by the icon_default drawable, and
    			// the title below is still updated.
    			imgMain.setImageDrawable(resources.getDrawable("icon_default"));
    		}
    		
			// The title shows the index and the last index; with title "Cat", 5 steps and index 2
			// it reads "Cat 2 / 4".
			setTitle(Title + " " + index + " / " + (imgCount -1));

		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		} 
	}
    
    @SuppressWarnings("deprecation")
	public void ImageViewAnimatedChange(Context c, final ImageView v, final Bitmap new_image) {
 	    final Animation anim_out = AnimationUtils.loadAnimation(c, android.R.anim.fade_out);
 	    final Animation anim_in  = AnimationUtils.loadAnimation(c, android.R.anim.fade_in);
 	    v.setDrawingCacheEnabled(true);
 	    v.buildDrawingCache();
 	    back.setVisibility(View.VISIBLE);
 	    // The snapshot must be taken before setImageBitmap below, otherwise the overlay would show
 	    // the new image and no fade would be seen.
 	    back.setImageBitmap(v.getDrawingCache());
 	    
 	    anim_out.setAnimationListener(new Animation.AnimationListener() 
 	    {
 	        @Override public void onAnimationEnd(Animation animation) {
 	        	back.setVisibility(View.INVISIBLE);
 	        }
 	        @Override public void onAnimationRepeat(Animation animation) {}
 	        @Override public void onAnimationStart(Animation animation) {}
 	    });
 	    
 	    v.setImageBitmap(new_image);
 	    back.startAnimation(anim_out);
 	    v.startAnimation(anim_in);
 	}

	@Override
	public void colorChanged(int color) {
		// Forwards the color chosen in the picker to the paint view.
		imgMain.colorChanged(color);
	}
	
	/**
	 * Static so code holding no instance can change the brush width through the static view.
	 */
	public static void setWidth(int width) {
		imgMain.setWidth(width);
	}
	
	/**
	 * Drag mode hides undo, redo and save, because those act on painting, and shows a hint toast.
	 */
	public void dragMode() {
		dragMode = true;
		imgMain.dragMode();
		btnDrag.setImageBitmap(resources.getBitmap("tl_edit"));
		btnUndo.setVisibility(View.INVISIBLE);
		btnRedo.setVisibility(View.INVISIBLE);
		btnSave.setVisibility(View.INVISIBLE);
		
    	Toast toast = Toast.makeText(this, resources.getString("toast_drag"), Toast.LENGTH_SHORT); 
    	toast.show();
	}
	
	/**
	 * Edit mode is the reverse of dragMode: painting is enabled in the view and the undo, redo and
	 * save buttons are shown.
	 */
	public void editMode() {
		dragMode = false;
		imgMain.editMode();
		btnDrag.setImageBitmap(resources.getBitmap("tl_drag"));
		btnUndo.setVisibility(View.VISIBLE);
		btnRedo.setVisibility(View.VISIBLE);
		btnSave.setVisibility(View.VISIBLE);
		Toast toast = Toast.makeText(this, resources.getString("toast_paint"), Toast.LENGTH_SHORT); 
    	toast.show();
	}
	
	/**
	 * Toggles the eraser: the toast names the mode being entered, the eraser button image is
	 * swapped, and the view switches between paint and eraser modes.
	 */
	public void changeEraserMode() {
		if ( eraseMode ) {
			
			Toast toast = Toast.makeText(context, resources.getString("toast_paint"), Toast.LENGTH_SHORT); 
	    	toast.show();
	    	
	    	btnEraser.setImageBitmap(resources.getBitmap("tl_erase"));
			eraseMode = false;
			imgMain.paintMode();
		}else{
			
			Toast toast = Toast.makeText(context, resources.getString("toast_erase"), Toast.LENGTH_SHORT); 
	    	toast.show();
	    	
	    	btnEraser.setImageBitmap(resources.getBitmap("tl_editor"));
			eraseMode = true;
			imgMain.eraserMode();
		}
	}
}
