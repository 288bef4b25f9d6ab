/*
 * Puts a Google Mobile Ads smart banner on the lesson-list screen. setAdView builds the banner
 * hidden, loads it, shows it once loaded and requests again after a failure, while destroyAd
 * releases it.
 */
package com.quarizo.draw.kids;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.ixterix.lessons.activityLessonList;

public class BannerAdActivity extends activityLessonList {

    AdView adView;
    Context context;
    LinearLayout view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
    }

    @Override
    public void setAdView(LinearLayout view) {
        adView = new AdView(context);
        adView.setAdUnitId(getString(R.string.key_admob));
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setBackgroundColor(Color.BLACK);

        AdRequest adRequest = new AdRequest.Builder().build();

        view.addView(adView);

        // The banner stays GONE until onAdLoaded, so an empty banner takes no layout space.
        adView.setVisibility(View.GONE);

        adView.loadAd(adRequest);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                // A failed load starts a new request at once, and this repeats for as long as
                // loads keep failing.
                AdRequest adR = new AdRequest.Builder().build();
                adView.loadAd(adR);
            }
        });
    }

    @Override
    public void showAdFullscreen() {

    }

    @Override
    public void destroyAd() {
        // adView stays null if setAdView was never called.
        if (adView != null) {
            adView.destroy();
        }
    }
}
