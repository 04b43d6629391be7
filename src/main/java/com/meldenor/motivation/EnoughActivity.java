/*
 * Shows a title-less screen with an interstitial ad and a web page that has JavaScript enabled and
 * a transparent background. MainActivity opens this screen on every twentieth quote change. Its
 * continue button finishes this screen and starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP. The
 * ad is shown from its load callback, so it appears as soon as loading finishes.
 */
package com.meldenor.motivation;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class EnoughActivity extends Activity {

    private InterstitialAd mInterstitialAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.enough);

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdRequest adRequest = new AdRequest.Builder()
                    .build();
        mInterstitialAd.loadAd(adRequest);
        // Showing from onAdLoaded puts the interstitial on screen the moment it is ready, without
        // any call to displayInterstitial.
        mInterstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded() {
                mInterstitialAd.show();
                super.onAdLoaded();
            }
        });

        WebView myWebView = findViewById(R.id.webView);
        myWebView.getSettings().setJavaScriptEnabled(true);
        // A transparent background lets the layout behind the page show through wherever the page
        // draws nothing.
        myWebView.setBackgroundColor(Color.TRANSPARENT);
        myWebView.loadUrl("https://quotes-vendor.example/motivation/products.php?app=motquo");

        final Button contBtn = findViewById(R.id.contBtn);
        contBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final Intent i= new Intent(EnoughActivity.this, MainActivity.class);
                // CLEAR_TOP removes every activity above an existing MainActivity in the task, so
                // returning does not stack a second quote screen on top of the first.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                finish();
                startActivity(i);
            }
        });
    }

    /**
     * Does nothing unless loading has finished; isLoaded guards against showing an ad that is not
     * ready.
     */
    public void displayInterstitial() {
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }
}
