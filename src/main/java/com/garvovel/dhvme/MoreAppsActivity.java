package com.garvovel.dhvme;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MoreAppsActivity extends Activity {
	/**
	 * Null until the first page starts loading; after that it holds the latest dialog, even once
	 * dismissed.
	 */
	ProgressDialog mDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so these two calls cannot swap
		// places.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_moreapps);
		WebView wv = (WebView) findViewById(R.id.webView);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		wv.loadUrl(getResources().getString(R.string.url_moreapps));
		wv.setWebViewClient(new WebViewClient()
        {
				
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) 
			{
				// A redirect or a link followed mid-load keeps the dialog that is already showing.
				if (mDialog == null || !mDialog.isShowing())
					mDialog = ProgressDialog.show(MoreAppsActivity.this, "", "Please wait...");
				super.onPageStarted(view, url, favicon);
			}
	
			@Override
			public void onPageFinished(WebView view, String url) 
			{
				super.onPageFinished(view, url);
				// Passing true clears disk files as well as memory, so a later visit cannot reuse
				// this page's cached files.
				view.clearCache(true);
				// The catch also absorbs the NullPointerException raised when no page start ever
				// created a dialog.
				try {mDialog.dismiss();} catch (Exception e) {	}
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
			{
				super.onReceivedError(view, errorCode, description, failingUrl);
				try {mDialog.dismiss();} catch (Exception e) {	}
			}
			
			@Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) 
			{
	            // store links are handed over to the market app
	            if (url != null && url.startsWith("market://")) 
	            {
	                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	                // Without a store app no activity takes the link, and it is dropped.
	                try {startActivity(intent);} catch (ActivityNotFoundException e) {	}
	                return true;
	            }
	            // Any other URL, including ordinary http links, loads inside this WebView.
	            return false;
	        }
        }); 
	}//oncreate
}
