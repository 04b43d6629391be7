/*
 * Tests MainActivity under Robolectric by building it, clicking its views, reading the shown quote
 * and the "MOTQUOPREFS" preferences, and checking started intents, dialogs and the banner through
 * shadows. The static Vars state survives from one test to the next in the same JVM, so setUp
 * resets it before each test. The start and click helpers and resetVars are shared with
 * EnoughActivityTest. The image tests wait on AsyncTask's serial executor and compare the results
 * with the files in stubs/server/images, the folder VendorServer serves.
 */
package com.meldenor.motivation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Expected data of the store intent from both the menu's rate item and the back-press dialog.
     */
    private static final String MARKET = "market://details?id=com.meldenor.motivation";
    private Context app;
    private String[] quotes;
    private SharedPreferences prefs;

    /** Vars is static state that Robolectric keeps between tests. */
    static void resetVars() {
        Vars.currentID = 0;
        Vars.isAdVisible = false;
        Vars.slidesShown = 0;
        // With isInit true, the next creation acts as the app's first start and advances one quote
        // past the saved position.
        Vars.isInit = true;
    }

    @Before
    public void setUp() {
        resetVars();
        app = RuntimeEnvironment.getApplication();
        quotes = app.getResources().getStringArray(R.array.quotes);
        // The file name and the keys read below must match what MainActivity writes, or every read
        // falls back to its default.
        prefs = app.getSharedPreferences("MOTQUOPREFS", Context.MODE_PRIVATE);
    }

    static MainActivity start() {
        // setup() runs create, start and resume and makes the activity visible, so the views can
        // be clicked at once.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void click(MainActivity activity, int id, int times) {
        for (int i = 0; i < times; i++) {
            activity.findViewById(id).performClick();
        }
    }

    private void assertShowsAndSaved(MainActivity activity, int index) {
        assertEquals(quotes[index], ((TextView) activity.findViewById(R.id.todoTV)).getText().toString());
        // The default of -1 makes a missing saved index fail the check instead of matching index
        // 0.
        assertEquals(index, prefs.getInt("lastViewedPicId", -1));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Menu openMenu(MainActivity activity) {
        activity.findViewById(R.id.menuButton).performClick();
        // Runs whatever the click queued on the main looper before the menu is read.
        idle();
        return shadowOf(activity).getOptionsMenu();
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Waits for the image downloads started so far, delivers their results and gives the image shown. */
    private static Drawable downloaded(MainActivity activity) throws Exception {
        // SERIAL_EXECUTOR runs tasks one at a time in the order given, so once this empty task is
        // done, every AsyncTask queued before it on that executor is done too. The idle() call
        // then delivers their results on the main thread. After 20 seconds get() throws
        // TimeoutException and the test fails.
        FutureTask<Void> done = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(done);
        done.get(20, TimeUnit.SECONDS);
        idle();
        return ((ImageView) activity.findViewById(R.id.foreground)).getDrawable();
    }

    private static Bitmap downloadedImage(MainActivity activity) throws Exception {
        return ((BitmapDrawable) downloaded(activity)).getBitmap();
    }

    private static Bitmap stubImage(int key) throws IOException {
        // The relative path resolves against the working directory, so these tests must run from
        // the folder that holds stubs.
        try (FileInputStream in = new FileInputStream("stubs/server/images/" + key + ".jpg")) {
            return BitmapFactory.decodeStream(in);
        }
    }

    @Test
    public void firstStartAdvancesPastSavedPositionAndLaterCreationsDoNot() {
        // With no saved index, the first start goes from 0 to 1 and saves it. The second start is
        // no longer a first start, so it stays at 1. Re-arming isInit with 3 saved gives 3 + 1 =
        // 4.
        assertShowsAndSaved(start(), 1);
        assertShowsAndSaved(start(), 1);
        Vars.isInit = true;
        prefs.edit().putInt("lastViewedPicId", 3).commit();
        assertShowsAndSaved(start(), 4);
    }

    @Test
    public void nextAndPreviousWrapAtBothEndsAndSaveEachChange() {
        MainActivity activity = start();
        // Starting at 1: previous gives 0, previous again wraps to the last index, and next wraps
        // back to 0.
        click(activity, R.id.prevBtn, 1);
        assertShowsAndSaved(activity, 0);
        click(activity, R.id.prevBtn, 1);
        assertShowsAndSaved(activity, quotes.length - 1);
        click(activity, R.id.nextBtn, 1);
        assertShowsAndSaved(activity, 0);
    }

    @Test
    public void menuButtonOpensTheFourItemsOnceEach() {
        MainActivity activity = start();
        Menu menu = openMenu(activity);
        // Preparing the menu a second time must not add items again, so the count stays 4.
        activity.onPrepareOptionsMenu(menu);
        assertEquals(4, menu.size());
        String[] titles = {"Share", "Rate app", "Close", "Image author"};
        for (int i = 0; i < 4; i++) {
            // The items have ids 2 to 5 in this order, and the later tests pick them by these ids.
            assertEquals(titles[i], menu.findItem(i + 2).getTitle().toString());
        }
    }

    @Test
    public void shareSendsTheQuoteLinkThroughAChooser() {
        MainActivity activity = start();
        openMenu(activity).performIdentifierAction(2, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The link ends in the current index, 1 after the first start.
        assertEquals("https://quotes-vendor.example/motivation/1", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rateFromTheMenuOpensTheStoreAndWithoutOneNothingHappens() {
        MainActivity activity = start();
        Menu menu = openMenu(activity);
        // With checkActivities(true), Robolectric throws when no activity matches an intent, and
        // none matches the store URI. The rate handler must absorb that: nothing is recorded and
        // the activity stays open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        menu.performIdentifierAction(3, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        menu.performIdentifierAction(3, 0);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(MARKET, market.getDataString());
    }

    @Test
    public void closeFromTheMenuSavesAndFinishes() {
        MainActivity activity = start();
        // Clearing first means the 1 read later can only come from the save that Close does.
        prefs.edit().clear().commit();
        openMenu(activity).performIdentifierAction(4, 0);
        assertTrue(activity.isFinishing());
        assertEquals(1, prefs.getInt("lastViewedPicId", -1));
    }

    @Test
    public void imageAuthorShowsTheNameOrTheUnknownText() {
        MainActivity activity = start();
        openMenu(activity).performIdentifierAction(5, 0);
        // Index 1 has no known author, so the message asks for one and names the index in the
        // subject; index 2, reached by one click, has a name.
        assertEquals("Image by Unknown. If you know, please write to app@quotes-vendor.example with subject: \"mot: 1\"",
                dialogMessage());
        click(activity, R.id.nextBtn, 1);
        openMenu(activity).performIdentifierAction(5, 0);
        assertEquals("Image by Tom Weller", dialogMessage());
    }

    @Test
    public void everyTwentiethChangeOpensTheBreakScreen() {
        MainActivity activity = start();
        // The start is change 1, so 18 clicks make 19 changes and start nothing; the next click is
        // the twentieth change.
        click(activity, R.id.nextBtn, 18);
        assertNull(shadowOf(activity).getNextStartedActivity());
        click(activity, R.id.nextBtn, 1);
        assertEquals(EnoughActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bannerShowsOnTheSixthChangeAndHidesFourChangesLater() {
        MainActivity activity = start();
        View banner = activity.findViewById(R.id.adView);
        // Counting the start as change 1: 4 clicks reach change 5 (hidden), 1 more reaches change
        // 6 (shown), 3 more reach change 9 (still shown), and 1 more reaches change 10 (hidden).
        click(activity, R.id.nextBtn, 4);
        assertEquals(View.GONE, banner.getVisibility());
        click(activity, R.id.nextBtn, 1);
        assertEquals(View.VISIBLE, banner.getVisibility());
        click(activity, R.id.nextBtn, 3);
        assertEquals(View.VISIBLE, banner.getVisibility());
        click(activity, R.id.nextBtn, 1);
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void backShowsTheRateDialogEveryOtherPress() {
        MainActivity activity = start();
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // After the first press the counter reads 3; after the second it reads 1, and that press
        // finishes without a new dialog.
        assertEquals(3, prefs.getInt("rateAppTimesShown", -1));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(MARKET, shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(activity.isFinishing());
        assertEquals(1, prefs.getInt("rateAppTimesShown", -1));

        MainActivity again = start();
        again.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(again.isFinishing());
    }

    @Test
    public void rotationKeepsTheQuote() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Robolectric recreates the activity unless its manifest entry handles the change, so
        // assertSame shows that MainActivity keeps its instance and its quote across the rotation.
        controller.configurationChange(landscape);
        assertSame(activity, controller.get());
        assertShowsAndSaved(activity, 1);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void backgroundImageComesFromTheServerForEachQuote() throws Exception {
        MainActivity activity = start();
        // Index 1 shows image 1, index 2 shows image 5, and index 3 ends with no image at all.
        assertTrue(downloadedImage(activity).sameAs(stubImage(1)));
        click(activity, R.id.nextBtn, 1);
        assertTrue(downloadedImage(activity).sameAs(stubImage(5)));
        click(activity, R.id.nextBtn, 1);
        assertNull(downloadedImage(activity));
    }

    @Test
    public void withoutNetworkNoImageIsLoaded() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the activity starts no download, so the image view keeps a null
        // drawable.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertNull(downloaded(start()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void loadImageFromWebOperationsGivesADrawableOrNull() throws Exception {
        // Android's URLConnection.getContent() hands back the stream of an image; the JVM that hosts
        // Robolectric makes an AWT image source of it instead, so the host is given Android's way.
        URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
            @Override
            public Object getContent(URLConnection connection) throws IOException {
                // The factory stays set for the whole JVM, and a second setContentHandlerFactory
                // call throws Error, so no other test in the same run may set one.
                return connection.getInputStream();
            }
        });
        String images = "https://quotes-vendor.example/motivation/images/";
        Bitmap bitmap = ((BitmapDrawable) MainActivity.LoadImageFromWebOperations(images + "3.jpg")).getBitmap();
        assertTrue(bitmap.sameAs(stubImage(3)));
        // The server has no file 99.jpg and answers 404, and the method gives null for that.
        assertNull(MainActivity.LoadImageFromWebOperations(images + "99.jpg"));
    }
}
