/*
 * Shows a list of lessons read from an XML file that is unpacked from bundled archives, and gates
 * some lessons behind a rating lock, promotions or a more-apps entry. onCreate loads saved state
 * and starts UnzipAsyncTask. When the stored version is older than the installed one, that task
 * decodes and extracts the archives into resources.extStore, and its onPostExecute then calls
 * buildInterface. buildInterface parses listdata.xml, builds sorted row maps for SimplestAdapter
 * and wires the click handler that starts CanvasActivity or a rating, store or more-apps screen.
 * isLocked, LaunchCounter and mapLocks are kept in activity preferences by LoadSettings and
 * SaveSettings, and subclasses supply the ad views.
 */
package com.ixterix.lessons;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.garvovel.dhvme.AppRatingHelper;
import com.garvovel.dhvme.GLOBAL;
import com.garvovel.dhvme.MoreAppsActivity;
import com.garvovel.dhvme.ResourceLoader;
import com.privivik.lessons.CanvasActivity;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Abstract; a concrete subclass must implement setAdView, destroyAd and showAdFullscreen, which
 * this class calls for banner and exit ads.
 */
public abstract class activityLessonList extends Activity{
	/**
	 * Window in milliseconds for the double back press; compared against KeyEvent times, which use
	 * the uptime clock.
	 */
	private static final int PERIOD = 2000;
	private long lastPressedTime;

	String appID;
	int appStoreID;
	
	ListView lstMain;
	String[] arImg;
	/**
	 * Parallel arrays indexed by the position of each lesson element in listdata.xml, filled by
	 * buildInterface before the rows are sorted.
	 */
	int[] arID;
	String[] arTitle;
	int[] arSteps;
	int[] arLock;
	int[] arRate;
	int[] arOrder;
	
	ResourceLoader resources;
	/**
	 * currentVersion comes from the package versionCode. lastVersion is the "LastVersion"
	 * preference, which defaults to 0, so a first install with a positive versionCode extracts.
	 */
	int currentVersion;
	int lastVersion;
	private AppRatingHelper mtools;

	/**
	 * Holds one SKU string and a set containing only that string.
	 */
	public class MySKU
	{
		/**
		 * Field initializers run before the constructor body, so SKUS already exists here even
		 * though it is declared below.
		 */
		private MySKU(String sku) {
			this.sku = sku;
			SKUS.clear();
			SKUS.add(sku);
		}
		private Set<String> SKUS = new HashSet<String>();
		private String sku;

		public String getSku()
		{
			return sku;
		}
		public Set<String> getAll()
		{
			return SKUS;
		}
	}
	public MySKU sku;

	/**
	 * Static and set in buildInterface, so it refers to whichever instance built its interface
	 * last.
	 */
	public static activityLessonList activity;
	View ad;
	
	/**
	 * Written by PromoteAsyncTask on its background thread; the click handler reads them only
	 * after promoteReady is set.
	 */
	String promotePackage;
	String promoteText;

	protected void onPause() {
	    super.onPause();
	}

    @Override
    public void onResume() {
            super.onResume();

            // hasAd starts true and only buildInterface sets it false when offline. So this retry
            // adds the banner only after an offline build, once the device is back online.
            if (!hasAd)
            {
            	if (mtools.isOnline())
            	{
		            LinearLayout list = (LinearLayout) findViewById(R.id.bglist);
		            setAdView(list);
		            hasAd = true;
            	}
            }
    }

	protected void onStop() {
	    super.onStop();
	    // Persists LaunchCounter, the lock flag and mapLocks every time the activity leaves the
	    // screen.
	    SaveSettings();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Only ACTION_DOWN of the back key is handled; other actions and keys fall through and
			// return false.
			switch (event.getAction()){
			case KeyEvent.ACTION_DOWN:
				// While the rate lock is on, back opens a three-way dialog. Yes finishes and shows
				// the fullscreen ad, rate opens rating and clears the lock, and no just closes the
				// dialog.
				if (isLocked)
				{
					AlertDialog.Builder alert=new AlertDialog.Builder(this);
					alert.setTitle(resources.getString("dlg_exit_title"));
					alert.setMessage(resources.getString("dlg_exit_msg"));
					alert.setIcon(R.drawable.ic_launcher);
					alert.setCancelable(false);
						alert.setPositiveButton(resources.getString("dlg_btn_yes"), new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int whichButton) 
							{
								dialog.dismiss();
								finish();
								showAdFullscreen();
							}
						}
								);
						alert.setNeutralButton(resources.getString("dlg_btn_rate"), new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int whichButton) 
							{
								dialog.dismiss();
								mtools.openRateApp();
								isLocked = false;
								SaveSettings();
							}
						});
					alert.setNegativeButton(resources.getString("dlg_btn_no"), new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int whichButton) 
						{
							dialog.dismiss();
						}
					});

					alert.show();
				}
				else
				{
					// a second back press within PERIOD closes the activity
					long pressTime = event.getDownTime();
					// Example: lastPressedTime 10000 and a press at 11500 gives 1500, which is
					// below 2000, so the activity finishes. A press at 13000 instead shows the
					// toast and records the new time.
					if(pressTime - lastPressedTime < PERIOD){    
						finish();
						showAdFullscreen();
					}
					else
					{
						Toast.makeText(getApplicationContext(), resources.getString("back_text"), Toast.LENGTH_SHORT).show();
						lastPressedTime = event.getEventTime();
					}
				}
				// Consuming the down event stops the default back handling from finishing the
				// activity on the first press.
				return true;
			default:
				break;
			}
		}
		return false;
	}

	
	/**
	 * Static, so lesson-row clicks are counted across all instances for the life of the process.
	 */
	static int nViewLessons=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// resources and mtools must exist before LoadSettings, which calls mtools.getMarketURI.
		resources = new ResourceLoader(this);
		
		mtools = new AppRatingHelper(this);

		// Load statistic
		LoadSettings();
		// End load statistic
		
		try {
		    currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		    currentVersion = 1;
		}

		// onPostExecute runs on the main thread only after onCreate returns, so setContentView
		// below has run before buildInterface looks up views.
		UnzipAsyncTask task = new UnzipAsyncTask(this);
		task.execute();

		// LastVersion is overwritten before extraction has finished. UnzipAsyncTask compares the
		// lastVersion field loaded earlier, so it still sees the previous value, and later
		// launches with the same version code skip extraction. A failed extraction puts the
		// previous value back, so the next launch extracts again.
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor ed = settings.edit();
		ed.putInt("LastVersion", currentVersion);
		ed.commit();

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
	}
	
	/**
	 * Runs once extraction has finished, so listdata.xml and the lesson icons are expected under
	 * resources.extStore/assets.
	 */
	protected void buildInterface()
	{
		appID=getPackageName();
		activity=this;
		appStoreID=mtools.getAppStoreID();
		
		// The rate dialog appears only when the counter reaches exactly nMaxLaunchCounter (3)
		// while locked. A positive result clears the lock. A negative result steps the counter
		// back, so the next launch reaches 3 again. A result of 0 lets it pass 3, and the dialog
		// is not shown again.
		LaunchCounter++;
		
		if (LaunchCounter == nMaxLaunchCounter & isLocked)
		{
			int retval = mtools.showRateDialog();
			if (retval > 0 & isLocked)
			{
				isLocked = false;
				SaveSettings();
			}
			if (retval < 0) LaunchCounter--;
		}

		LinearLayout list = (LinearLayout) findViewById(R.id.bglist);
		// Online: the banner is added and the promotion XML is fetched in the background. Offline:
		// hasAd is cleared so onResume can add the banner later.
		if (mtools.isOnline())
		{
			setAdView(list);
			new PromoteAsyncTask().execute(new String[]{getResources().getString(R.string.url_promo_xml)});
		}
		else
		{
			hasAd=false;
		}

		lstMain = (ListView) findViewById(R.id.list);
		
		Document doc = null;
		try {
			// Without a readable listdata.xml the activity closes instead of showing an empty
			// list.
			doc = AppRatingHelper.getXMLDocument(new FileInputStream(resources.extStore.getAbsolutePath()+"/assets/"+"listdata.xml"));
		} catch (IOException e1) {
			e1.printStackTrace();
			this.finish();
			return;
		}
		Element root = doc.getDocumentElement();
		NodeList Nodes = root.getElementsByTagName("lesson");
		
		int cntList = Nodes.getLength();
		
		// With exactly one lesson, that lesson opens straight away with lessonID 1 and oneLesson
		// true. The list below is still built behind it.
		if (cntList == 1)
		{
    		Node node = Nodes.item(0);
			Element eElement = (Element) node;
			Intent intent = new Intent(this, CanvasActivity.class);
			intent.putExtra("title", eElement.getElementsByTagName("name").item(0).getTextContent().toString());
			intent.putExtra("lessonID", 1);
			intent.putExtra("counter", Integer.parseInt(eElement.getElementsByTagName("steps").item(0).getTextContent())+1);
			intent.putExtra("oneLesson", true);
			startActivity(intent);
		}
		
		Log.v("myLogs", "Tuts count: "+cntList);

		arID = new int[cntList];
		arTitle = new String[cntList];
		arSteps = new int[cntList];
		arLock = new int[cntList];
		arRate = new int[cntList];
		arOrder = new int[cntList];
		
		for (int i = 0; i < Nodes.getLength(); i++) 
	    { 
    		Node node = Nodes.item(i);
    		if (node.getNodeType() == Node.ELEMENT_NODE) 
	        {
    			Element eElement = (Element) node;
		        	try
		        	{
		        		// A lesson without an id child makes item(0) null, and the resulting
		        		// NullPointerException switches to the id attribute instead.
		        		arID[i] = Integer.parseInt(eElement.getElementsByTagName("id").item(0).getTextContent());
		        	}
		        	catch(NullPointerException e)
		        	{
		        		arID[i] = Integer.parseInt(eElement.getAttribute("id"));
		        	}
		            
		            try
		            {
		            	// Tries a country-specific name first, e.g. name_DE when getCountry
		            	// returns "DE", and falls back to the plain name element when it is
		            	// absent.
		            	arTitle[i] = eElement.getElementsByTagName("name_"+resources.locale.getCountry()).item(0).getTextContent().toString();
		            }
		            catch(NullPointerException e)
		            {
		            	arTitle[i] = eElement.getElementsByTagName("name").item(0).getTextContent().toString();
		            }
		            // Turns the two characters backslash and n in the XML text into real line
		            // breaks.
		            arTitle[i] = arTitle[i].replace("\\n", System.getProperty("line.separator"));
		            
		            // steps, rate, lock and order are required; a missing or non-numeric value
		            // throws and is not caught here.
		            arSteps[i] = Integer.parseInt(eElement.getElementsByTagName("steps").item(0).getTextContent());
		            arRate[i] = Integer.parseInt(eElement.getElementsByTagName("rate").item(0).getTextContent());
		            arLock[i] = Integer.parseInt(eElement.getElementsByTagName("lock").item(0).getTextContent());
		            arOrder[i] = Integer.parseInt(eElement.getElementsByTagName("order").item(0).getTextContent());
	        }
	    } 
		lstMain = (ListView) findViewById(R.id.list);
		lstMain.setBackgroundDrawable(resources.getDrawable("bg"));
		
		String[] arImg = new String[cntList];
		for (int i=0;i<cntList;i++) 
		{
			// Builds a two-digit-padded path relative to the assets folder: id 7 gives
			// lesson07/icon.png and id 123 gives lesson123/icon.png.
			arImg[i] = String.format("lesson%02d/icon.png", arID[i]);
		}
		
		String sSeries = resources.getString("app_series");
		String sName = resources.getString("app_category");

		// getElementsByTagName searches every descendant, so this takes the first name element in
		// document order. That can be a lesson's name if no earlier one exists.
		Nodes = root.getElementsByTagName("name");
	    if (Nodes.getLength() > 0)
	    {
			sName = Nodes.item(0).getFirstChild().getNodeValue();
	    }
		setTitle(sSeries+": "+sName);

		String[] RateDescr = resources.getStringArray("diflevels");
		String[] arRatesText = new String[cntList];
		for(int i=0;i<cntList;i++)
		{
			// rate is 1-based: rate 3 picks RateDescr[2] and RateImage[2], which is "rate3". A
			// rate of 0, or above the array length, throws.
			arRatesText[i] = RateDescr[arRate[i]-1];
		}
		String[] arRatesImg = new String[cntList];
		for(int i=0;i<cntList;i++)
		{
			arRatesImg[i] = RateImage[arRate[i]-1];
		}
				
	    // создаем коллекцию для коллекций
	    ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>(cntList);
	    // Map keys are the ATTRIBUTE_NAME constants. The comparator and click handler read the
	    // literal keys "order", "lock", "id", "steps" and "text", which must keep matching them.
	    Map<String, Object> m;
	    for (int i = 0; i < cntList; i++) 
	    {
	      m = new HashMap<String, Object>();
	      m.put(ATTRIBUTE_NAME_TEXT, arTitle[i]);
	      m.put(ATTRIBUTE_NAME_TEXT2, arSteps[i]+" "+resources.getString("steps"));
	      m.put(ATTRIBUTE_NAME_IMAGE, arImg[i]);
	      m.put(ATTRIBUTE_NAME_RATE, arRatesImg[i]);
	      m.put(ATTRIBUTE_NAME_RATE2, arRatesText[i]);
	      m.put(ATTRIBUTE_NAME_LOCK, arLock[i]);
	      m.put(ATTRIBUTE_NAME_ORDER, arOrder[i]);
	      m.put(ATTRIBUTE_NAME_ID, arID[i]);
	      m.put(ATTRIBUTE_NAME_STEPS, arSteps[i]);
	      data.add(m);
	    }
	
	    // сортируем по полю ORDER
		Collections.sort(data, new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
				// Ascending by order. Collections.sort is stable, so lessons with equal order keep
				// their XML order.
				return Integer.parseInt(lhs.get("order").toString())-Integer.parseInt(rhs.get("order").toString());
			}
		});
	
		// remember each lesson's lock; an unlocked entry takes a later lock
		for(int i=0;i<data.size();i++)
		{
	    	// mapLocks is preloaded from preferences by LoadSettings. Example: saved 5→0 with XML
	    	// lock 1 becomes 5→1, while saved 5→1 with XML lock 0 stays 5→1.
	    	final int lock=Integer.parseInt(data.get(i).get("lock").toString());
	    	final int lessonID = Integer.parseInt(data.get(i).get("id").toString());
	    	if (!mapLocks.containsKey(lessonID)) mapLocks.put(lessonID, lock);
	    	else
	    	{
	    		if (mapLocks.get(lessonID) == LOCK_NO & lock != LOCK_NO)
	    		{
	    			mapLocks.remove(lessonID);
	    			mapLocks.put(lessonID, lock);
	    		}
	    	}
		}

	    // массив имен атрибутов, из которых будут читаться данные
	    String[] from = { ATTRIBUTE_NAME_TEXT, ATTRIBUTE_NAME_TEXT2,
	        ATTRIBUTE_NAME_IMAGE, ATTRIBUTE_NAME_RATE, ATTRIBUTE_NAME_RATE2, ATTRIBUTE_NAME_LOCK, ATTRIBUTE_NAME_ORDER,
	        ATTRIBUTE_NAME_ID};
	    // массив ID View-компонентов, в которые будут вставлять данные
	    int[] to = { };
	    
	    // создаем адаптер
	    SimplestAdapter sAdapter = new SimplestAdapter(this, data, R.layout.li, from, to);

	    // The more-apps header appears only when the store is not APPSTORE_AMAZON, amazonVersion
	    // is false and url_moreapps is non-empty.
	    bShowMoreApps = (appStoreID != AppRatingHelper.APPSTORE_AMAZON) & !amazonVersion;
		bShowMoreApps = bShowMoreApps && getResources().getString(R.string.url_moreapps).length()>0;
	    
	    if (bShowMoreApps)
	    {
	        // The header goes in before setAdapter, which older Android versions require for
	        // header views.
	        lstMain.addHeaderView(getMoreAppsView(this));
	    }
        // присваиваем адаптер списку
	    lstMain.setAdapter(sAdapter);
	    lstMain.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	    {
	    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	       	{
	    		// With the header shown, position 0 is the header row rather than a lesson.
	    		if (bShowMoreApps & position==0)
	    		{
	    			Log.v("myLogs", "LOCK_MOREAPPS CLick");
	    			showMoreApps();
	    		}
	    		else
	    		{
		    		nViewLessons++;
		    		
		    		// the more-apps header shifts list positions by one
		    		int k = 0;
		    		if (bShowMoreApps) k = 1;

			    	// Example: with the header shown, tapping position 3 reads data index 2.
			    	final int lock=Integer.parseInt(data.get(position-k).get("lock").toString());
			    	final int lessonID = Integer.parseInt(data.get(position-k).get("id").toString());
			    	final int counter = Integer.parseInt(data.get(position-k).get("steps").toString());
			    	final String Title = data.get(position-k).get("text").toString();
			        boolean bShowLesson = false;
			        switch (lock)
			        {
			        case LOCK_NO:
			        	bShowLesson = true;
			        	break;
			        case LOCK_RATE:
			        	// Accepting clears the rate lock and opens rating instead of the lesson.
			        	// invalidateViews redraws the rows so the lock icons go away. Declining
			        	// still opens the lesson unless appStoreID is APPSTORE_AMAZON.
			        	if (isLocked == false)
			        		bShowLesson = true;
			        	else
			        	{
			        	    String dlg_title = resources.getString("dlg_unlock_title");
			        	    String dlg_msg = resources.getString("dlg_unlock_msg");
			        	    bShowLesson = mtools.getYesNoWithExecutionStop(dlg_title, dlg_msg);
			        	    if (bShowLesson)
			        	    {
				        	    if (isLocked)
				        	    {
									isLocked = false;
									SaveSettings();
				        	    }
				        	    bShowLesson = false;
			        	    	mtools.openRateApp();
			        	    	lstMain.invalidateViews();
			        	    }
			        	    else
			        	    {
			        	    	bShowLesson = (appStoreID != AppRatingHelper.APPSTORE_AMAZON);
			        	    }
			        	}
			        	break;
			        // LOCK_BUY, LOCK_POLL and LOCK_VIDEO all open the lesson, the same as LOCK_NO.
			        case LOCK_BUY:
			        	String dlg_title = resources.getString("dlg_buypro_title");
			        	String dlg_msg = resources.getString("dlg_buypro_msg");
			        	bShowLesson = true;
				        break;
			        case LOCK_POLL:
					  	bShowLesson = true;
			        	break;
			        case LOCK_VIDEO:
					   	bShowLesson = true;
			        	break;
			        // Offers the promotion only when online and the fetch has finished. Accepting
			        // sends a statistic, opens the store page for promotePackage and clears
			        // promoteReady, so it is offered once per fetch, and the lesson is skipped.
			        // Declining, or no promotion ready, opens the lesson.
			        case LOCK_PROMOTE:
						Log.v("myLogs", "LOCK_PROMOTE CLick");
						bShowLesson = true;
						boolean bPromoteReady = mtools.isOnline() & promoteReady;
						if (promoteText != null & bPromoteReady)
						{
							if (mtools.getYesNoWithExecutionStop("", promoteText))
							{
								mtools.sendStatistic(getPackageName());
								String keyPromote = "https://play.google.com/store/apps/details?id=";
								Intent viewIntent = new Intent("android.intent.action.VIEW",
										Uri.parse(keyPromote+promotePackage));
								startActivity(viewIntent);
								promoteReady = false;
								bShowLesson = false;
							}
						}
			        	break;
			        case LOCK_MOREAPPS:
						Log.v("myLogs", "LOCK_MOREAPPS CLick");
						bShowLesson = false;
						showMoreApps();
				        break;
			        // Unknown lock codes leave bShowLesson false, so nothing opens.
			        default:
						break;
			        }
					if (bShowLesson)
					{
					    	// The counter extra is one more than the step count, e.g. 12 steps are
					    	// passed as 13, matching the single-lesson launch above.
					    	lessonShowCounter++;
							Intent intent = new Intent(activityLessonList.this, CanvasActivity.class);
							intent.putExtra("title", Title);
							intent.putExtra("lessonID", lessonID);
							intent.putExtra("counter", counter+1);
							intent.putExtra("oneLesson", false);
					        startActivity(intent);
					}
	    		}
	       	}
	    });
	    
	    // Selection only logs; lessons open through the click listener.
	    lstMain.setOnItemSelectedListener(new ListView.OnItemSelectedListener() {
	       public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	           Log.d(LOG_TAG, "itemSelect: position = " + position + ", id = "
	               + id);
	       }
	           public void onNothingSelected(AdapterView<?> parent) {
	       Log.d(LOG_TAG, "itemSelect: nothing");
	      }
	    });

		return;
	}
	
	/**
	 * Map keys shared by the row maps, the adapter and the from array.
	 */
	final String ATTRIBUTE_NAME_TEXT = "text";
	final String ATTRIBUTE_NAME_TEXT2 = "text2";
	final String ATTRIBUTE_NAME_IMAGE = "image";
	final String ATTRIBUTE_NAME_RATE = "rate";
	final String ATTRIBUTE_NAME_RATE2 = "ratedescr";
	final String ATTRIBUTE_NAME_LOCK = "lock";
	final String ATTRIBUTE_NAME_ORDER = "order";
	final String ATTRIBUTE_NAME_ID = "id";
	final String ATTRIBUTE_NAME_STEPS = "steps";
	final String LOG_TAG = "myLogs";
	
	/**
	 * Drawable names indexed by rate minus one.
	 */
	String[] RateImage = {"rate1", "rate2", "rate3", "rate4", "rate5"};
	
	/**
	 * Starts true, is loaded from ItemsLock and is cleared by any rating action; LoadSettings also
	 * clears it when there is no market URI.
	 */
	private boolean isLocked = true;
	
	/**
	 * Lesson id to lock code, saved as string preferences named map_<id>.
	 */
	Map<Integer, Integer> mapLocks = new HashMap < Integer, Integer >();

	/**
	 * Draws lesson rows from the same maps given to the base class. Lock codes decide the lock
	 * icon and the icon alpha.
	 */
	public class SimplestAdapter extends SimpleAdapter {

		private List<? extends Map<String, ?>> mData;

	    public SimplestAdapter(Context context,	List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) 
	    {
	        super(context, data, resource, from, to);
	        mData = data;
	    };

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	    	// The lock code is read before recycling so the switch below can set the icon for this
	    	// position.
	    	int LockID = Integer.parseInt(mData.get(position).get(ATTRIBUTE_NAME_LOCK).toString());
	        ViewHolder viewHolder;

	        // New row views are inflated and sized once; the ViewHolder stored as the tag lets
	        // recycled views skip the findViewById calls.
	        if (convertView == null) 
	        {
	            viewHolder = new ViewHolder();
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            convertView = inflater.inflate(R.layout.li, parent, false);

            	viewHolder.icoFrame  = (FrameLayout) convertView.findViewById(R.id.icoFrame);
            	viewHolder.textLayout  = (LinearLayout) convertView.findViewById(R.id.textLayout);
            	viewHolder.rateLayout  = (LinearLayout) convertView.findViewById(R.id.rateLayout);
	            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imgIco);
	            viewHolder.imageLock = (ImageView) convertView.findViewById(R.id.imgLock);
	            viewHolder.txtTitle  = (TextView)  convertView.findViewById(R.id.txtTitle);
	            viewHolder.txtDescr  = (TextView)  convertView.findViewById(R.id.txtDescr);
	            viewHolder.imageRate = (ImageView) convertView.findViewById(R.id.imgRate);
	            viewHolder.txtRate  = (TextView)  convertView.findViewById(R.id.txtRate);
	            
            	((ViewGroup.MarginLayoutParams)viewHolder.icoFrame.getLayoutParams()).setMargins(resources.getDimensPx("layout_margin_left"), 0, 0, 0);
            	((ViewGroup.MarginLayoutParams)viewHolder.textLayout.getLayoutParams()).setMargins(resources.getDimensPx("layout_margin_left"), 0, 0, 0);
            	((ViewGroup.MarginLayoutParams)viewHolder.rateLayout.getLayoutParams()).setMargins(0, 0, resources.getDimensPx("layout_margin_right"), 0);
	            // Sizes come from ResourceLoader dimension keys rather than from the layout file.
	            viewHolder.imageView.getLayoutParams().height = resources.getDimensPx("icosize_main"); 
	            viewHolder.imageView.getLayoutParams().width = resources.getDimensPx("icosize_main"); 
	            viewHolder.imageLock.getLayoutParams().height = resources.getDimensPx("icosize_lock"); 
	            viewHolder.imageLock.getLayoutParams().width = resources.getDimensPx("icosize_lock"); 

	            viewHolder.txtTitle.setTextSize(resources.getDimens("fontsize_title")); 
	            viewHolder.txtTitle.setTextColor(resources.getColor("liTitle")); 
	            viewHolder.txtDescr.setTextSize(resources.getDimens("fontsize_descr")); 
	            viewHolder.txtDescr.setTextColor(resources.getColor("liDescr")); 
	            viewHolder.txtRate.setTextSize(resources.getDimens("fontsize_descr")); 
	            viewHolder.txtRate.setTextColor(resources.getColor("liDescr")); 
	            
				// Only the rate image height is set; its width stays as inflated.
				viewHolder.imageRate.getLayoutParams().height = resources.getDimensPx("icosize_rate");
	            
	            convertView.setTag(viewHolder);
	        }
	        else {
	            viewHolder = (ViewHolder) convertView.getTag();
	        }

	        viewHolder.txtTitle.setText(mData.get(position).get(ATTRIBUTE_NAME_TEXT).toString());
	        viewHolder.txtDescr.setText(mData.get(position).get(ATTRIBUTE_NAME_TEXT2).toString());
	        
	        viewHolder.imageRate.setImageDrawable(resources.getDrawable(mData.get(position).get(ATTRIBUTE_NAME_RATE).toString()));
	        viewHolder.txtRate.setText(mData.get(position).get(ATTRIBUTE_NAME_RATE2).toString());

	        /// for lock icons
	        int alfa = GLOBAL.alfaOff;
	        // Every case sets the lock icon visibility, because a recycled view may still show the
	        // previous row's icon.
	        switch (LockID)
	        {
	        case LOCK_NO:
	        	viewHolder.imageLock.setVisibility(View.GONE);
	        	break;
	        case LOCK_RATE:
	        	// The rate lock icon shows only for APPSTORE_AMAZON while locked. Locked rows are
	        	// dimmed to alpha 100 of 255.
	        	if ((appStoreID == AppRatingHelper.APPSTORE_AMAZON) & isLocked)
	        	{
	        		viewHolder.imageLock.setImageDrawable(resources.getDrawable("ico_lock_rate"));
	        		viewHolder.imageLock.setVisibility(View.VISIBLE);
	        		alfa = GLOBAL.alfaOn;
	        	}
	        	else
	        	{
	        		viewHolder.imageLock.setVisibility(View.GONE);
	        	}
	        	break;
	        case LOCK_BUY:
	        	// The buy lock always shows its icon and uses GLOBAL.alfaOn, whatever the rate
	        	// lock state.
	        	viewHolder.imageLock.setImageDrawable(resources.getDrawable("ico_lock_buy"));
	        	viewHolder.imageLock.setVisibility(View.VISIBLE);
        		alfa = GLOBAL.alfaOn;
	        	break;
	        case LOCK_POLL:
				viewHolder.imageLock.setVisibility(View.GONE);
	        	break;
	        case LOCK_VIDEO:
				viewHolder.imageLock.setVisibility(View.GONE);
	        	break;
	        case LOCK_PROMOTE:
				viewHolder.imageLock.setVisibility(View.GONE);
	        	break;
	        default:
	        	viewHolder.imageLock.setVisibility(View.GONE);
				break;
	        }
	        
			try{
				// The full icon path is extStore/assets/ plus the row's image value, e.g.
				// .../assets/lesson07/icon.png.
				Bitmap icon = BitmapFactory.decodeFile(resources.extStore.getAbsolutePath()+"/assets/"+mData.get(position).get(ATTRIBUTE_NAME_IMAGE).toString());
				// decodeFile returns null for a missing file; the catch then shows icon_default.
				if (icon == null) throw new NullPointerException();
				viewHolder.imageView.setImageBitmap(icon);
				viewHolder.imageView.setAlpha(alfa);
			}catch(NullPointerException e){
				e.printStackTrace();
				Log.d("myLogs", "File not found: "+mData.get(position).get(ATTRIBUTE_NAME_IMAGE).toString());
				viewHolder.imageView.setImageDrawable(resources.getDrawable("icon_default"));
			}
	        
	        return convertView;
	    }

	    /**
	     * Caches the child views of one row so recycled rows can skip the lookups.
	     */
	    class ViewHolder {
            FrameLayout icoFrame;
            LinearLayout textLayout, rateLayout;
            ImageView imageView, imageLock, imageRate;
	        TextView txtTitle, txtDescr, txtRate;
	    }
	}

	/**
	 * Builds the header row with the same margin, size, font and color keys as lesson rows, so it
	 * matches them visually.
	 */
	public View getMoreAppsView(Context context) {
	    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View li = inflater.inflate(R.layout.li_moreapps, null);
	    
	    ImageView im = (ImageView) li.findViewById(R.id.imgIco);
	    ((ViewGroup.MarginLayoutParams)im.getLayoutParams()).setMargins(resources.getDimensPx("layout_margin_left"), 0, resources.getDimensPx("layout_margin_right"), 0);
	    im.getLayoutParams().width = resources.getDimensPx("icosize_main");
	    im.getLayoutParams().height = resources.getDimensPx("icosize_main");
	    im.setImageDrawable(resources.getDrawable("icon_moreapps"));
	    
	    TextView tv = (TextView) li.findViewById(R.id.txtTitle);
	    tv.setTextSize(resources.getDimens("fontsize_title")); 
	    tv.setTextColor(resources.getColor("liTitle")); 
	    tv.setText(resources.getString("list_moreapps"));
	    tv = (TextView) li.findViewById(R.id.txtDescr);
	    tv.setTextSize(resources.getDimens("fontsize_descr")); 
	    tv.setTextColor(resources.getColor("liDescr")); 
	    tv.setText(resources.getString("list_moreapps_descr"));
	    return li;
	}
	
	int lessonShowCounter=0;
	/**
	 * Launch number on which the rate dialog is shown, checked in buildInterface.
	 */
	private int nMaxLaunchCounter=3;
	private long LaunchCounter = 0;
	protected boolean amazonVersion=false;
	/**
	 * Lock codes as they appear in each lesson's lock element; LOCK_MOREAPPS (100) makes a row
	 * open the more-apps screen.
	 */
	final int LOCK_NO = 0;
	final int LOCK_RATE = 1;
	final int LOCK_BUY = 2;
	final int LOCK_POLL = 3;
	final int LOCK_VIDEO = 4;
	final int LOCK_PROMOTE = 5;
	final int LOCK_MOREAPPS = 100;

	/**
	 * bShowMoreApps is set in buildInterface and read by the click listener to account for the
	 * header row.
	 */
	boolean isDebuggable=false, bShowMoreApps=false;

	/**
	 * LastVersion is read here but written only in onCreate and after a failed extraction, never
	 * by SaveSettings.
	 */
	private void LoadSettings()
	{
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
	    LaunchCounter = settings.getLong("LaunchCounter", 0);
	    lastVersion = settings.getInt("LastVersion",0);
	    isLocked = settings.getBoolean("ItemsLock",true);
	    	    
	    // статистика
		mapLocks.clear();
		// Example: a stored "map_12" with value "1" becomes mapLocks 12→1. Values were stored as
		// strings by SaveSettings, so they go through toString and parseInt.
		for(Map.Entry<String, ?> entry : settings.getAll().entrySet()){         
			if (entry.getKey() != null)
			{
				String key = entry.getKey().toString();
				if (key.startsWith("map_"))
				{
				    key = key.replace("map_", "");
					Log.v("myLogs", "LOAD key: "+Integer.parseInt(key)+" value: "+(Integer.parseInt(entry.getValue().toString())));
					mapLocks.put(Integer.parseInt(key), Integer.parseInt(entry.getValue().toString()));
				}
			}
		}    

		// Without a market URI the rate lock is turned off on every load; the stored value changes
		// only at the next SaveSettings.
		if (mtools.getMarketURI().length() == 0) isLocked = false;
	}
	
	/**
	 * commit writes synchronously. map_ entries are only added or overwritten here, never removed.
	 */
	private void SaveSettings()
	{
		//Get our preferences
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor ed=settings.edit();
		
		ed.putLong("LaunchCounter",LaunchCounter);
		ed.putBoolean("ItemsLock",isLocked);
		
		if (!mapLocks.isEmpty())
		{
			for (int key : mapLocks.keySet())
			{
				ed.putString("map_"+key, mapLocks.get(key).toString());
			}
		}

		ed.commit() ;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Both items appear only when a market URI exists; getItem(0) and getItem(1) follow the
		// order of the add calls.
		if (mtools.getMarketURI().length() > 0)
		{
			menu.add(resources.getString("menu_more_apps"));
			menu.add(resources.getString("menu_rate_app"));
			menu.getItem(0).setIcon(resources.getDrawable("ico_menu_more"));
			menu.getItem(1).setIcon(resources.getDrawable("ico_menu_rate"));
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items have no ids, so they are matched by their title text against the same resource
		// strings used to create them.
		String itemId = (String) item.getTitle();
		if (itemId.equals(resources.getString("menu_more_apps")))
		{
			showMoreApps();
		}
		else if (itemId.equals(resources.getString("menu_rate_app")))
		{
			if (isLocked)
			{
				isLocked = false;
				SaveSettings();
			}
			mtools.openRateApp();
		}
		return super.onOptionsItemSelected(item);
	}

	private void showMoreApps()
	{
		// APPSTORE_NONE or APPSTORE_GOOGLE opens the in-app list when online, and otherwise shows a
		// message. APPSTORE_AMAZON goes through mtools.openMoreApps. Any other value does nothing.
		if (appStoreID != AppRatingHelper.APPSTORE_GOOGLE && appStoreID != AppRatingHelper.APPSTORE_NONE)
		{
			if (appStoreID == AppRatingHelper.APPSTORE_AMAZON)
			{
				mtools.openMoreApps("MyApps");
			}
		}
		else if (mtools.isOnline())
		{
			Intent intent = new Intent(this, MoreAppsActivity.class);
			startActivity(intent);
		}
		else
		{
			String dlg_title = resources.getString("dlg_inet_title");
			String dlg_msg = resources.getString("dlg_inet_msg");
			mtools.msgbox(dlg_title, dlg_msg);
		}
	}
	
	// Extracts an XOR-encoded zip; nested zip archives are unpacked into a folder of the same name and removed
	private void unzip(InputStream inputStream, String destinationPath, String pass) {
		if(inputStream == null){
			return;
		}
		String fname = "";
		final int  BUFFER = 1024;
		byte[] buf = new byte[BUFFER];
		try {
			//get the zip file content
			ZipInputStream zis = new ZipInputStream(new XORInputStream(inputStream, pass.getBytes()));
			//get the zipped file list entry
			ZipEntry ze = zis.getNextEntry();

			while(ze != null) 
			{
				if(!ze.isDirectory()){
					File unzippedFile = new File(destinationPath + ze.getName());
					String canonicalPath = unzippedFile.getCanonicalPath();
					// Splits the canonical path at the last "/" into a folder and a file name.
					// Callers pass destinationPath with a trailing "/" so that entry names are
					// appended as paths.
					String folders = canonicalPath.substring(0,canonicalPath.lastIndexOf("/"));
					String file = canonicalPath.substring(canonicalPath.lastIndexOf("/")+1);

					//write contents
					File folder = new File(folders);
					folder.mkdirs();

					File newFile = new File(folders, file);
					newFile.createNewFile();

					FileOutputStream fos = new FileOutputStream(newFile);

					// fname keeps the path of the last file written, which the nested-zip step
					// below reads.
					fname = folders+"/"+file;
					int len;
					// read returns -1 at the end of the current entry, which ends this copy loop.
					while ((len = zis.read(buf)) > 0) {
						fos.write(buf, 0, len);
					}
					fos.close();	 
				}else{
					//create directory
					File generatedDirectory = new File(destinationPath + ze.getName());
					generatedDirectory.mkdirs();
				}

				// Example: entry lesson01.zip under /x/ is written to /x/lesson01.zip, extracted
				// into /x/lesson01/, and the archive file is then deleted.
				if (ze.getName().endsWith(".zip"))
				{
					final String destinationPathNew = fname.replace(".zip","");
					File file = new File(destinationPathNew);
					file.mkdir();

					AppRatingHelper.unzip(fname, destinationPathNew+"/");
					
					file = new File(fname);
					file.delete();
				}
				ze = zis.getNextEntry();
			}
			zis.close();
		} catch(IOException ioe) {
			ioe.printStackTrace(); 
			// Set on the background thread and read in onPostExecute; AsyncTask makes writes in
			// doInBackground visible there.
			unzipFailed = true;
		}
	}
	
	boolean unzipFailed = false;
	
    // Decodes the stream by XOR with a repeating key
    public class XORInputStream extends InputStream {
    	private InputStream in;
    	private byte[] key;
    	/**
    	 * Position in the key; reset just before use, so it carries over between reads.
    	 */
    	private int index;

    	public XORInputStream(InputStream inputStream, byte... bytes)
    	{
    		this.in = inputStream;
    		this.key = bytes;
    	}

    	/**
    	 * The key is reused cyclically. With a 3-byte key, bytes 0, 1, 2 and 3 are XORed with
    	 * key[0], key[1], key[2] and key[0]. End of stream (-1) is returned unchanged, and a null
    	 * or empty key passes bytes through. Only read() and close() are overridden, so
    	 * InputStream's bulk reads fall back to calling it once per byte.
    	 */
    	public int read() throws IOException {
    		int data = in.read();
    		if (data != -1 && key != null && key.length != 0)
    		{
    			if (index == key.length)
    				index = 0;

    			data = data ^ key[index++];
    		}

    		return data;
    	}

    	public void close() throws IOException {
    		in.close();
    	}
    }	
	
	/**
	 * Each of the three phases checks lastVersion < currentVersion, so the dialog and the
	 * extraction happen only on a version change. buildInterface runs after every launch, relying
	 * on files extracted earlier.
	 */
	public class UnzipAsyncTask extends AsyncTask<Object, Object, Object> {
        ProgressDialog dialog;
        Context context;
        
        public UnzipAsyncTask(Context ctx) {
            this.context = ctx;
        }

        @Override
        protected void onPreExecute() {
    		if (lastVersion < currentVersion)
    		{
	        	dialog = ProgressDialog.show(context, "", "Loading. Please wait...", true);
    		}
        }

		@Override
		protected Object doInBackground(Object... arg0) {
			if (lastVersion < currentVersion)
			{
				// data is a raw resource; raw.dat and assets.dat are optional assets whose open
				// failures are ignored, so a missing one is simply skipped.
				InputStream inputStream = getResources().openRawResource(R.raw.data);
				unzip(inputStream, resources.extStore.getAbsolutePath() + "/", getPackageName());
				try {
					inputStream = getAssets().open("raw.dat");
					unzip(inputStream, resources.extStore.getAbsolutePath() + "/new/", getPackageName());
				}catch(Exception e)
				{
					
				}
				try {
					inputStream = getAssets().open("assets.dat");
					unzip(inputStream, resources.extStore.getAbsolutePath() + "/assets/", getPackageName());
				}catch(Exception e)
				{
					
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object o) {
			if (lastVersion < currentVersion) 
			{
				// The dialog was created only under the same condition in onPreExecute.
				dialog.dismiss();
			}
			if (unzipFailed)
			{
				// Puts back the previous LastVersion that onCreate overwrote, so the next launch
				// tries the extraction again.
				getPreferences(MODE_PRIVATE).edit().putInt("LastVersion", lastVersion).commit();
			}
			buildInterface();
		}
	}

    /**
     * Two passes over the fetched XML. The ad whose packageid equals appID supplies idapp, used as
     * a start index into the app elements. Then the first app from that index that is not
     * installed supplies promoteText and promotePackage. Several matching ads leave the last one's
     * idapp; no match starts at index 0.
     */
    public class PromoteAsyncTask extends AsyncTask<String, String, Void> {
        
    	int promoteID = 0;
    	
    	@Override
        protected Void doInBackground(String... params) {

    		Document doc = mtools.getXMLDocument(params[0]);
    		if (doc != null)
    		{
		        doc.getDocumentElement().normalize(); 
		        Element root = doc.getDocumentElement();

		        // The country is lowercased here for text_xx keys, e.g. text_de, unlike the lesson
		        // names, which use getCountry as returned.
		        Locale current = getResources().getConfiguration().locale;
				Log.w("Locale", current.getCountry().toLowerCase());

				NodeList Nodes = root.getElementsByTagName("ad");
	    		for (int i = 0; i < Nodes.getLength(); i++) 
	    	    { 
	        		Node node = Nodes.item(i);
	        		if (node.getNodeType() == Node.ELEMENT_NODE) 
			        {
	        			Element eElement = (Element) node;
	        			String ID = eElement.getElementsByTagName("packageid").item(0).getTextContent();
	        			if (ID.equals(appID)) promoteID = Integer.parseInt(eElement.getElementsByTagName("idapp").item(0).getTextContent());
			        }
	    	    }

				// the first app from promoteID on that is not installed yet gets promoted
				Nodes = root.getElementsByTagName("app");
	    		// Example: idapp 2 starts at the third app. An idapp at or past the count skips
	    		// the loop, leaving promoteText null.
	    		for (int i = promoteID; i < Nodes.getLength(); i++) 
	    	    { 
	        		Node node = Nodes.item(i);
	        		if (node.getNodeType() == Node.ELEMENT_NODE) 
			        {
	        			Element eElement = (Element) node;
	        			String ID = eElement.getElementsByTagName("packageid").item(0).getTextContent();
	        			if (!isInstalled(ID))
	        			{
	        				try{
		    		        	promoteText = eElement.getElementsByTagName("text_"+current.getCountry().toLowerCase()).item(0).getTextContent();
	        				}catch(NullPointerException e){
		    		        	promoteText = eElement.getElementsByTagName("text").item(0).getTextContent();
	        				}
	        				promotePackage = ID;
	        				break;
	        			}
			        }
	    	    }
    		}
            return null;
        }

		/**
		 * getPackageInfo throws NameNotFoundException for a package that is not installed, and
		 * that is the only case counted as not installed.
		 */
		private boolean isInstalled(String offer){
			boolean installed = true;
			PackageManager pm =	getPackageManager();
			try {
				pm.getPackageInfo(offer, PackageManager.GET_ACTIVITIES);	
			}
			catch (PackageManager.NameNotFoundException e) {
				installed = false;
			}
			return installed;
		}

	
		@Override
		protected void onPostExecute(Void p){
			// Set even when nothing was found; the click handler also checks promoteText for null.
			promoteReady = true;
		}
    }
    
	boolean promoteReady = false;

	/**
	 * Starts true so onResume adds nothing before buildInterface decides about ads.
	 */
	boolean hasAd=true;

	/**
	 * Called with the bglist layout from onResume and buildInterface.
	 */
	public abstract void setAdView(LinearLayout ll);
	public abstract void destroyAd();
	/**
	 * Called right after finish when the user exits through the back key.
	 */
	public abstract void showAdFullscreen();
}
