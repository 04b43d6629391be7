/*
 * Tests EnoughActivity, the break screen, by first driving MainActivity until it starts that
 * screen and keeping the intent it used. Each test then builds EnoughActivity from that intent.
 * One test checks the page the WebView loads and that the interstitial shows only after the main
 * looper runs the stub's posted ad load. The other checks that the continue button finishes the
 * screen and returns to MainActivity at the quote reached before the break.
 */
package com.meldenor.motivation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EnoughActivityTest {
    private Intent intent;

    /** Starts the app and changes the quote until MainActivity opens the break screen. */
    @Before
    public void openBreakScreen() {
        MainActivityTest.resetVars();
        MainActivity main = MainActivityTest.start();
        // The first start's own advance counts as one change, so 19 clicks make the twentieth
        // change, and that one starts EnoughActivity.
        MainActivityTest.click(main, R.id.nextBtn, 19);
        // getNextStartedActivity removes the intent from Robolectric's record, and both tests
        // build EnoughActivity from it.
        intent = shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void showsTheProductsPageAndTheInterstitialOnceLoaded() {
        EnoughActivity enough = Robolectric.buildActivity(EnoughActivity.class, intent).create().get();
        WebView webView = enough.findViewById(R.id.webView);
        assertEquals("https://quotes-vendor.example/motivation/products.php?app=motquo",
                shadowOf(webView).getLastLoadedUrl());
        // The stub InterstitialAd logs under "Ads" only in show(), and its load completes only
        // when the main looper runs. So no entry before idling and exactly one after shows the ad
        // is shown once, after it has loaded.
        enough.displayInterstitial();
        assertTrue(ShadowLog.getLogsForTag("Ads").isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowLog.getLogsForTag("Ads").size());
    }

    @Test
    public void continueReturnsToTheCurrentQuote() {
        EnoughActivity enough = Robolectric.buildActivity(EnoughActivity.class, intent).setup().get();
        enough.findViewById(R.id.contBtn).performClick();
        assertTrue(enough.isFinishing());
        Intent back = shadowOf(enough).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // assertEquals on the whole flag word means no flag other than CLEAR_TOP may be set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags());

        // Vars is not reset here and the first-start mode is already over, so this creation keeps
        // currentID: 1 after the first start, plus 19 clicks, gives 20, wrapped by the array
        // length.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, back).setup().get();
        String[] quotes = main.getResources().getStringArray(R.array.quotes);
        assertEquals(quotes[Vars.currentID], ((TextView) main.findViewById(R.id.todoTV)).getText().toString());
        assertEquals(20 % quotes.length, Vars.currentID);
    }
}
