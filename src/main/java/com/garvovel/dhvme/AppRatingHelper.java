/*
 * Collects store-link, dialog and file helpers around one Context passed to the constructor.
 * getAppStoreID reads which installer put the app on the device; getMarketURI turns that into a
 * Google Play or Amazon link, and the open* methods start a view Intent with it. Three dialog
 * methods block their caller by running a nested Looper.loop(); a button handler ends the loop by
 * throwing from a Handler, and the choice comes back through an instance field. The remaining
 * methods parse XML from a stream or URL, count matching files, delete trees, check connectivity,
 * post a statistic on an AsyncTask and extract zip archives.
 */
package com.garvovel.dhvme;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class AppRatingHelper 
{
	/**
	 * Results of getAppStoreID; APPSTORE_NONE makes getMarketURI return an empty string, which
	 * every open* method treats as nothing to open.
	 */
	public static final int APPSTORE_NONE = 0, APPSTORE_GOOGLE = 1, APPSTORE_AMAZON = 2;
	
	/**
	 * getYesNoRateDialog returns one of these three values.
	 */
	public static final int DLG_RETURN_NO = 0, DLG_RETURN_YES = 1, DLG_RETURN_RATE = 2;
	
	
	private String LOG_TAG = "myLogs";
	
	private Context mContext;
	
	/**
	 * Supplies the button labels for the AlertDialog methods, looked up by the keys dlg_btn_yes,
	 * dlg_btn_no and dlg_btn_rate.
	 */
	ResourceLoader resources;
	
	public AppRatingHelper(Context cntx)
	{
		mContext = cntx;

		resources = new ResourceLoader(cntx);
	}
	
	
	
	public String getMarketURI()
	{
		return getMarketURI("", mContext.getPackageName());
	}
	
	
	public String getMarketURI(String devName)
	{
		return getMarketURI(devName, mContext.getPackageName());
	}
	
	/**
	 * Classifies the installer by name prefix: for example "com.android.vending" gives
	 * APPSTORE_GOOGLE and "com.amazon.venezia" gives APPSTORE_AMAZON, while any other prefix, or
	 * no recorded installer, gives APPSTORE_NONE.
	 */
	public int getAppStoreID()
	{
		int retval = APPSTORE_NONE;
		
		final PackageManager packageManager = mContext.getPackageManager();
		String installerPackageName = packageManager.getInstallerPackageName(mContext.getPackageName());

		// getInstallerPackageName returns null when no installer is recorded; replacing it with ""
		// lets the length check below treat that case as APPSTORE_NONE.
		if (installerPackageName == null) {
			installerPackageName = "";
		}

		if (installerPackageName.length() != 0) 
		{
			if (installerPackageName.startsWith("com.android")|| installerPackageName.startsWith("com.google"))
			{
				retval = APPSTORE_GOOGLE;
			} else if (installerPackageName.startsWith("com.amazon") || installerPackageName.startsWith("com.amazon.venezia"))
			{
				retval = APPSTORE_AMAZON;
			}
		}
						
		return retval;
	}
	
	
	public String getMarketURI(String devName, String packageName)
	{
		
		String retval = "";
	
		int appStoreId = getAppStoreID();
		
		switch (appStoreId)
		{
		case APPSTORE_GOOGLE: 
			retval = "market://details?id=" + packageName;
			
			Uri marketUri = Uri.parse(retval);
					
			Intent promoAppIntent = new Intent(Intent.ACTION_VIEW).setData(marketUri);

			final PackageManager packageManager = mContext.getPackageManager();
			
			if (promoAppIntent.resolveActivity(packageManager) != null)
			{
				
			}
			
			if (devName.length() > 0)
			{
				retval = "https://play.google.com/store/apps/details?id=" + packageName;
			}
			
			break;
			
		case APPSTORE_AMAZON: 
			retval = "amzn://apps/android?p=" + packageName;
			
			if (devName.length() > 0)
			{
				retval += "&showAll=1";	
			}
			
			break;
		default:
			break;
		}
		
		
		return retval;
	}
	
	/**
	 * Carries the choice of showRateDialog from the click listener to the return after the nested
	 * loop.
	 */
	private int retval = 0;

	/**
	 * Builds and shows a three-button dialog and waits for a click with the same nested
	 * Looper.loop() as getYesNoWithExecutionStop. Returns DLG_RETURN_YES (Rate), -1 (Remind me
	 * later) or DLG_RETURN_NO (No, thanks).
	 */
	public int showRateDialog()
	{
		// Cleared on each call so an earlier result does not carry over; each button overwrites it
		// before ending the loop.
		retval = 0;
		
		// Throwing from the handler ends the nested Looper.loop() below
		final Handler handler = new Handler() 
		{
			// The no-argument Handler binds to the Looper of the thread that called
			// showRateDialog, so that thread must own a Looper.
			public void handleMessage(Message mesg) 
			{
				throw new RuntimeException(); 
			}
		};
				
		String APP_TITLE = mContext.getResources().getString(R.string.app_name);
		
		final Dialog dialog = new Dialog(mContext);
		
		
		dialog.setTitle("Rate " + APP_TITLE);

		Log.v(LOG_TAG, "retval: " + retval);
		
		LinearLayout ll = new LinearLayout(mContext);
		ll.setOrientation(LinearLayout.VERTICAL);
		
		TextView tv = new TextView(mContext);
		
		tv.setText("If you enjoy using \u043f\u0457\u0405"+ APP_TITLE +"\u043f\u0457\u0405, please take a moment to rate it. Thanks for your support!");
		// setWidth takes pixels, so the message is 240 px wide whatever the screen density.
		tv.setWidth(240);

		tv.setPadding(5, 10, 5, 10);
		
		ll.addView(tv);
	    
		Button b1 = new Button(mContext);
		
		
		b1.setText("Rate " + APP_TITLE);
		
		b1.setOnClickListener(new View.OnClickListener() 
		{
            public void onClick(View v) 
            {
            	dialog.dismiss();
            	retval = DLG_RETURN_YES;
            	
            	
        		// The store page opens first; the message sent next is handled only after this
        		// listener returns and the nested loop picks it up.
        		openRateApp();
        		handler.sendMessage(handler.obtainMessage());
            }
        });
		
		ll.addView(b1);
		
		
		
		Button b2 = new Button(mContext);
		
		
		b2.setText("Remind me later");
		
		b2.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				dialog.dismiss();
				retval = -1;
				handler.sendMessage(handler.obtainMessage());
			}
		});
		
		
		ll.addView(b2);
		
		Button b3 = new Button(mContext);
		
		b3.setText("No, thanks");
		
		b3.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				dialog.dismiss();
				retval = DLG_RETURN_NO;
				handler.sendMessage(handler.obtainMessage());
			}
		});

		
		ll.addView(b3);
		
		
		dialog.setContentView(ll);

		// Back presses and outside touches cannot close the dialog, so one of the three buttons
		// always sends the message that ends the loop.
		dialog.setCancelable(false);
		dialog.show();

		try
		{
			// Runs the thread's message queue here so the dialog's clicks are still dispatched
			// while the method waits; any RuntimeException raised by a message handled inside the
			// loop, not only the handler's, ends the wait at the catch below.
			Looper.loop();
		}
		catch(RuntimeException e2)
		{
		}
		
		return retval;
	}
	
	
	

	
	/**
	 * A non-empty devName selects the Google web link or the Amazon showAll link for this app's
	 * package; when the installer is unknown the URI is empty and no activity starts.
	 */
	public void openMoreApps( String devName )
	{		
		String marketUri = getMarketURI(devName);
		
		if (marketUri.length() > 0)
		{
			mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri)));
		}
	}
	
	
	public void openRateApp()
	{		
		String marketUri = getMarketURI("");
		
		if (marketUri.length() > 0)
		{
			mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri)));
		}
	}
	
	
	
	/**
	 * With R.string.pro_packageid empty, the pro package is derived from this app's name:
	 * "com.x.free" becomes "com.x.pro" (String.replace changes every ".free"), and "com.x" becomes
	 * "com.xpro". A non-empty resource is used as it is.
	 */
	public void openBuyApp()
	{
		String app_package_id = mContext.getPackageName();
		
		String proPackageID = mContext.getResources().getString(R.string.pro_packageid);

        if (proPackageID.length() == 0)
        {
			if (app_package_id.contains(".free")) 
			{
				app_package_id = app_package_id.replace(".free", ".pro");
			} else 
			{
				app_package_id = app_package_id + "pro";
			}
        } else 
        {
        	app_package_id = proPackageID;
        }
		
		
		Log.v(LOG_TAG, "PRO appid: " + app_package_id);
		
		String marketUri = getMarketURI("", app_package_id);
		
		if (marketUri.length() > 0)
		{
			mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri)));
		}
	}

	
	/**
	 * Set by whichever button ends the nested loop of getYesNoWithExecutionStop.
	 */
	private boolean mResult;
	
	/**
	 * Blocks the calling thread, which needs a Looper, until Yes (true) or No (false) is clicked.
	 */
	public boolean getYesNoWithExecutionStop(String title, String message) 
	{		
		// Throwing from the handler ends the nested Looper.loop() below
		final Handler handler = new Handler() 
		{
			public void handleMessage(Message mesg) 
			{
				throw new RuntimeException(); 
			}
		};


		AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
    	
		
    	alert.setTitle(title);
		
		
    	alert.setMessage(message);

    	
    	alert.setPositiveButton( resources.getString("dlg_btn_yes"), new DialogInterface.OnClickListener() 
    	{
    		public void onClick(DialogInterface dialog, int whichButton) 
    		{
    			mResult = true;

    			// Leave the modal loop
    			handler.sendMessage(handler.obtainMessage());
    		}
    	});

    	
     	alert.setNegativeButton( resources.getString("dlg_btn_no"), new DialogInterface.OnClickListener() 
    	{
    		public void onClick(DialogInterface dialog, int whichButton) 
    		{
    			mResult = false;

    			// Leave the modal loop
    			handler.sendMessage(handler.obtainMessage());
    		}
    	});
     	
    	alert.show();

    	
    	try
    	{
    		Looper.loop();
    	}
    	catch(RuntimeException e2)
    	{
    	}

		
		return mResult;
	}
	
	/**
	 * Holds the last choice of getYesNoRateDialog; public, so callers can read it after the call
	 * too.
	 */
	public int mResultInt;

	
	/**
	 * Blocks like getYesNoWithExecutionStop but offers three choices and returns DLG_RETURN_YES,
	 * DLG_RETURN_RATE or DLG_RETURN_NO; Rate also opens this app's store page before the loop
	 * ends.
	 */
	public int getYesNoRateDialog(String title, String message) 
	{
		// Throwing from the handler ends the nested Looper.loop() below
		final Handler handler = new Handler() 
		{
			public void handleMessage(Message mesg) 
			{
				throw new RuntimeException(); 
			}
		};
		
		
		AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
		
		alert.setTitle(title);
		

		alert.setIcon(R.drawable.ic_launcher);

		
		alert.setMessage(message);

		
    	alert.setPositiveButton( resources.getString("dlg_btn_yes"), new DialogInterface.OnClickListener() 
    	{
    		public void onClick(DialogInterface dialog, int whichButton) 
    		{
    			mResultInt = DLG_RETURN_YES;

    			dialog.dismiss();
    			
    			
    			handler.sendMessage(handler.obtainMessage());
    			
    		}
    	});

    	
     	alert.setNeutralButton( resources.getString("dlg_btn_rate"), new DialogInterface.OnClickListener() 
     	{
    		public void onClick(DialogInterface dialog, int whichButton) 
    		{
    			mResultInt = DLG_RETURN_RATE;
    			
    			openRateApp();

    			dialog.dismiss();
    			
    			
    			handler.sendMessage(handler.obtainMessage());
    		}
     	});
     	

     	alert.setNegativeButton( resources.getString("dlg_btn_no"), new DialogInterface.OnClickListener() 
    	{
    		public void onClick(DialogInterface dialog, int whichButton) 
    		{
    			mResultInt = DLG_RETURN_NO;

    			dialog.dismiss();
    			
    			
    			handler.sendMessage(handler.obtainMessage());
    		}
    	});
     	
     	
    	alert.show();
    	
    	
    	try
    	{
    		Looper.loop();
    	}
    	catch(RuntimeException e2)
    	{
    	}

    	
	
		return mResultInt;
	}
	
	
	/**
	 * Turns off external general and parameter entities so DOCTYPE references to outside resources
	 * are not loaded. Both calls share one try, so if the parser rejects the first feature the
	 * second is not attempted.
	 */
	private static void disableExternalEntities(DocumentBuilderFactory factory)
	{
		try
		{
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (ParserConfigurationException e)
		{
			// Features not supported by this parser
		}
	}
	
    
    /**
     * Parses the whole stream and closes it in the finally once parsing has been attempted; errors
     * are printed and give a null result.
     */
    public static Document getXMLDocument(InputStream is) 
    {

        DocumentBuilderFactory factory = null;
        Document document = null;
        try 
        {
        	factory = DocumentBuilderFactory.newInstance();
        	disableExternalEntities(factory);
        	
        	DocumentBuilder builder = factory.newDocumentBuilder();
        	
            try 
            {
            	document = builder.parse(is);
            } 
            catch (SAXException e) 
            {
            	e.printStackTrace();
            }
            finally 
            {
                if (is != null) 
                {
                	is.close();
                }
            }
        }
        catch (MalformedURLException e) 
        {
        	e.printStackTrace();
        }
        catch (FileNotFoundException e)
        {
        	e.printStackTrace();
        }
        catch (IOException e) 
        {
        	e.printStackTrace();
        }
        catch (ParserConfigurationException e) 
        {
        	e.printStackTrace();
        }

        if (document != null)
        {
        	// Merges adjacent text nodes and drops empty ones under the root, so each element's
        	// text reads as one node.
        	document.getDocumentElement().normalize();
        }

        
    	return document;
    }


    /**
     * Opens the URL and parses the response; unlike the stream version the result is not
     * normalized. A bad URL, an I/O failure or a parse error gives null.
     */
    public Document getXMLDocument(String url_address) 
    {
    	
        Document document = null;
        
        try 
        {
            URL url = new URL(url_address);
            
            URLConnection conn = url.openConnection();
            
            
        	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        	disableExternalEntities(factory);
            
            DocumentBuilder builder = factory.newDocumentBuilder();
            
            InputStream is = null;
            try 
            {
            	
            	
                is = conn.getInputStream();
                
                
                document = builder.parse(is);
            } 
            catch (SAXException e) 
            {
            	e.printStackTrace();
            }
            finally 
            {
                // Only the response stream opened here is closed; it stays null if getInputStream
                // failed.
                if (is != null) 
                {
                	is.close();
                }
            }
        }
        catch (MalformedURLException e) 
        {
        	e.printStackTrace();
        }
        catch (FileNotFoundException e)
        {
        	e.printStackTrace();
        }
        catch (IOException e) 
        {
        	e.printStackTrace();
        }
        catch (ParserConfigurationException e) 
        {
        	e.printStackTrace();
        }

        return document;
    }
    
           
    
    /**
     * Counts names listed directly under assets_path that start with startsWith and end with
     * extension. Example: "a.png", "b.png" and "a.jpg" with ".png" and "a" give 1; empty strings
     * match every name.
     */
    public int getAssetsFileCount(String assets_path, String extension, String startsWith)
    {
    	int result = 0;
    	String[] fileList = null;
    	
    	try 
    	{
    		fileList = mContext.getAssets().list( assets_path );
    	} catch (IOException e) 
    	{
    		e.printStackTrace();
    	}
    		
    	for (String fileName : fileList) 
    	{
    		Log.v("FL", fileName);
    		
    		if ((fileName.endsWith(extension)) && (fileName.startsWith(startsWith))) 
    		{
    			result++;
    		}
    	}

    	return result;
    }
    
    /**
     * Same name filter over a filesystem folder, one level deep; subfolders are counted too when
     * their names match.
     */
    public int getFileCount(String folderName, String extension, String startsWith)
    {    	
        File folder = new File(folderName);
        File[] listOfFiles = folder.listFiles(); 
        // A missing or unreadable folder has no files.
        if (listOfFiles == null) return 0;
    	        
        int result = 0;

        for (File file : listOfFiles) 
        {
        	
        	
        	String fileName = file.getName();
        	
    		Log.v("FL", fileName);
    		
    		
    		if ((fileName.endsWith(extension)) && (fileName.startsWith(startsWith))) 
    		{
    			result++;
    		}
        }

    	return result;
    }
    
    
    /**
     * Children are deleted before their parent because File.delete fails on a non-empty directory;
     * failed deletions are not reported.
     */
    public void DeleteRecursive(File fileOrDirectory)
    {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                DeleteRecursive(child);

        fileOrDirectory.delete();
    }
    
    
	/**
	 * True only when there is an active network that is both available and connected.
	 */
	public boolean isOnline() 
	{
	    ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	    
	    boolean status = false;
	    
	    if ((connMgr.getActiveNetworkInfo() != null)
	    	&& (connMgr.getActiveNetworkInfo().isAvailable() )
	    	&& (connMgr.getActiveNetworkInfo().isConnected() ))
	    {
	        status = true;
	    } else 
	    {
	        Log.v("INET", "Internet Connection Not Present");
	        
	        
	        status = false;
	    }
	    
	    return status;
	}
	
	
	
	/**
	 * Returns as soon as the box is shown, unlike the blocking dialogs; the OK button has no
	 * listener and only closes it.
	 */
	public void msgbox(String title, String message) 
	{    	
		AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
    	
		
    	alert.setTitle(title);
		
		
		alert.setMessage(message);

		
    	alert.setPositiveButton("OK", null);
		
		
		alert.setIcon(android.R.drawable.ic_dialog_info);

    	
		alert.show();
	}

    
    /**
     * The statistic is posted on a background task only when isOnline reports a connection;
     * otherwise the id is dropped.
     */
    public void sendStatistic(String id)
	{
	    if (isOnline())
	    {
		    StatisticTask t = new StatisticTask();
		    t.execute(id);
	    }        
	}

    
    
    /**
     * POSTs to R.string.url_promo_stat with "?id=" and s[0] appended unencoded, so the id must
     * already be URL-safe. Only the first argument is used. The response is ignored and the
     * client shut down, and I/O errors are only printed.
     */
    class StatisticTask extends AsyncTask<String, Void, Void>
    {

		@Override
		protected Void doInBackground(String... s) 
		{
			try 
			{
				HttpClient httpClient = new DefaultHttpClient();
				
				
				HttpPost httpPost = new HttpPost(mContext.getResources().getString(R.string.url_promo_stat) + "?id=" + s[0]);
				
				httpClient.execute(httpPost);
				// Releases the client's connections; reached only when execute returns without
				// throwing.
				httpClient.getConnectionManager().shutdown();
			} catch (MalformedURLException e) 
			{
				e.printStackTrace();
			} catch (IOException e) 
			{
				e.printStackTrace();
			}
			
			return null;
		}

	    
	    
    }
    
    
    /**
     * Writes each entry to dest plus the entry name, joined without a separator, so dest must end
     * in one: "/data/out/" and "img/a.png" give "/data/out/img/a.png". File entries get no parent
     * folders made, so their folder must exist or come earlier in the archive.
     */
    public static void unzip(String src, String dest)
    {
    	
    	try
    	{
    		FileInputStream fileInputStream = new FileInputStream(src);
    		
    		ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(fileInputStream));
    		
    		
        	ZipEntry zipEntry = null;
        	
        	
        	while (true)
        	{
        		zipEntry = zipInputStream.getNextEntry();
        		
        		
        		if (zipEntry == null) 
        		{
        			break;
        		}
        		
        		
            	String zippedEntryName = zipEntry.getName();
            	
            	
                String targetFilePath =  dest + zippedEntryName;
                
                
                File targetFile = new File(targetFilePath);
                
                // Skip entries that would be written outside the destination
                if (!targetFile.getCanonicalPath().startsWith(new File(dest).getCanonicalPath() + File.separator))
                {
                	// For example, an entry named "../x", or "../out2/x" beside a dest "out", resolves
                	// outside dest and is skipped.
                	continue;
                }
                
                
            	// Existing files and folders are left as they are, so a second extraction into the
            	// same dest overwrites nothing.
            	if (!targetFile.exists())
            	{
                    if (zipEntry.isDirectory())
                    {
                    	targetFile.mkdirs();
                    } else 
                    {
                        byte[] buffer = new byte[4096];
                        
                        FileOutputStream fos = new FileOutputStream(targetFile);
                        
                        
                        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fos, 4096);
                        
                        
                        int count = 0;


                        // ZipInputStream.read returns -1 at the end of the current entry, not of
                        // the archive, so this loop copies exactly one entry.
                        while ((count = zipInputStream.read(buffer, 0, 4096)) != -1) 
                        {
                            bufferedOutputStream.write(buffer, 0, count);
                        }

                        
                        bufferedOutputStream.flush();
                        

                        bufferedOutputStream.close();
                    }
            	}
        	}
        	

        	zipInputStream.close();
    	} catch (FileNotFoundException e) 
    	{
    		e.printStackTrace();
    	} catch (IOException e) 
    	{
    		e.printStackTrace();
    	}
    }
    	                
}
