/*
 * Shows one quote at a time from the quotes string array, with a background image downloaded for
 * it and a banner ad. Next and previous buttons step through the quotes and wrap at either end.
 * The current index lives in Vars.currentID and is saved to the MOTQUOPREFS preferences, so a new
 * activity resumes at the last viewed quote. Every quote change goes through getNewTask, which
 * counts changes to open EnoughActivity, cycles the banner's visibility, updates the text, saves
 * progress and fetches the image. The options menu offers sharing, rating, closing and an
 * image-author dialog, and back shows a rate prompt.
 */
package com.meldenor.motivation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class MainActivity extends Activity {

    /**
     * Held so the anonymous AsyncTask can reach the activity's resources from doInBackground.
     */
    final Context context = this;
    /**
     * Item ids that onPrepareOptionsMenu adds and onOptionsItemSelected switches on; they must
     * stay distinct.
     */
    private static final int MENU_SHARE = 2;
    private static final int MENU_RATE_APP = 3;
    private static final int MENU_CLOSE = 4;
    private static final int MENU_IMAGE_AUTHOR = 5;

    private final String ARRAY_NAME = "todoarr";
    private int lastViewedPicId;
    private TextView todoTv;
    private Resources res;
    private int imageArrLength;
    private String images[];
    private String todoArr[];
    /**
     * Drives the alternation in showRateAppDialog and is persisted by saveProgress, so the
     * alternation carries over between launches.
     */
    private int rateAppTimesShown;
    /**
     * Counts quote changes in this activity instance since EnoughActivity was last opened;
     * getNewTask resets it to 0.
     */
    private int picViewedNew = 0;
    private AdView mAdView;
    private InterstitialAd mInterstitialAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

                    MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
                    mAdView = findViewById(R.id.adView);
                    AdRequest adRequest = new AdRequest.Builder()
                            .build();
                    mAdView.loadAd(adRequest);

        final TextView sizeTv = findViewById(R.id.sizeTV);
        SharedPreferences prefs = getSharedPreferences("MOTQUOPREFS", Context.MODE_PRIVATE);
        // With no saved value, this falls back to the static start index, 0.
        lastViewedPicId  = prefs.getInt("lastViewedPicId", Vars.currentID);
        rateAppTimesShown  = prefs.getInt("rateAppTimesShown", 1);
        Vars.currentID = lastViewedPicId;

        todoTv = findViewById(R.id.todoTV);
        res = getResources();
        images = res.getStringArray(R.array.imageLinks);
        imageArrLength = images.length;
        todoArr = res.getStringArray(R.array.quotes);

        // isInit starts true in a new process and is cleared below and in onConfigurationChanged.
        // While it is true, creation advances one quote through nextTask, so a saved index of 4
        // shows quote 5. Otherwise the saved quote is shown unchanged and only its image is
        // fetched.
        if (!Vars.isInit) {
            todoTv.setText(todoArr[Vars.currentID]);
            setAppForeground();
        }
        else {
            nextTask();
            // Cleared after nextTask, so later creations in the same process redisplay the quote
            // instead of advancing.
            Vars.isInit = false;
        }

        findViewById(R.id.menuButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                openOptionsMenu();
            }
        });

        findViewById(R.id.nextBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                nextTask();
            }
        });

        findViewById(R.id.prevBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                prevTask();
            }
        });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt on every preparation, so clearing it first keeps the items from
        // piling up.
        menu.clear();
        menu.add(0, MENU_SHARE, 0, getString(R.string.share));
        menu.add(0, MENU_RATE_APP, 0, getString(R.string.rateApp));
        menu.add(0, MENU_CLOSE, 0, getString(R.string.close));
        menu.add(0, MENU_IMAGE_AUTHOR, 0, getString(R.string.imageAuthorStr));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case MENU_SHARE: {
                // The shared text is a web link ending in the current quote index.
                String shareBody = "https://quotes-vendor.example/motivation/" + Vars.currentID;
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, getString(R.string.chooseSN)));
                break;
            }

            case MENU_RATE_APP: {
                Uri uri = Uri.parse("market://details?id=com.meldenor.motivation");
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // If no app can handle the market link, the exception is swallowed and nothing
                // happens.
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                }
                break;
            }

            case MENU_CLOSE: {
                // Saving before finish keeps the current index for the next launch.
                saveProgress();
                finish();
                break;
            }

            case MENU_IMAGE_AUTHOR: {
                String[] imageAuthor = res.getStringArray(R.array.imageAuthor);
                final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                // The image authors are indexed by the same currentID as the quotes, so this array
                // needs at least as many entries as the quotes array.
                String authText = imageAuthor[Vars.currentID];
                // The value "1" marks an unknown author and is replaced by a request that includes
                // the current index.
                if(authText.equals("1")) {
                    authText = "Unknown. If you know, please write to app@quotes-vendor.example with subject: \"mot: " + Vars.currentID + "\"";
                }
                alertDialog.setMessage(res.getString(R.string.imgBy) + " " + authText);
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();

                    }
                });

                alertDialog.show();
                break;
            }

        }

        // Every case, handled or not, falls through to the superclass result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Vars.isInit = false;
    }

    // Loads the current quote's background image from the web when a network is available.
    private void setAppForeground() {
        Log.d("QuoteApp", "setAppForeground");

        // Without an active network, no download starts and the current image stays as it is.
        if(isNetworkConnected()) {
            final ImageView foreground = findViewById(R.id.foreground);
            String[] imagesKeys = res.getStringArray(R.array.imageLinks);
            String imgKey = imagesKeys[Vars.currentID];


            // Image keys are numeric. An empty key or "1" is used as it is, but a key above 185 is
            // swapped for a random one in 1..185. For example, nextInt(185) returning 36 turns key
            // "240" into "37".
            if (!imgKey.equals("") && !imgKey.equals("1") && Integer.parseInt(imgKey) > 185) {
                Random rand = new Random();
                int max = 185;
                int min = 1;
                int randomNo = rand.nextInt(max);
                if (randomNo + min > 0 && randomNo + min <= max) {
                    randomNo = randomNo + min;
                }
                imgKey = String.valueOf(randomNo);
            }

            try {
                final String urlImage = "https://quotes-vendor.example/motivation/images/" + imgKey + ".jpg";

                // The download runs on a background thread, and onPostExecute applies the result
                // on the UI thread.
                new AsyncTask<String, Integer, Drawable>() {


                    protected Drawable doInBackground(String... arg) {
                        Bitmap bitmap = null;
                        HttpURLConnection connection = null;
                        try {
                            URL imageUrl = new URL(urlImage);
                            connection = (HttpURLConnection) imageUrl.openConnection();
                            connection.connect();
                            InputStream input = connection.getInputStream();
                            bitmap = BitmapFactory.decodeStream(input);
                            input.close();
                        } catch (IOException e) {
                            // Log exception
                            e.printStackTrace();
                        } finally {
                            if (connection != null) {
                                connection.disconnect();
                            }
                        }

                        // After a failed download the bitmap is still null, and the drawable wraps
                        // that null bitmap.
                        return new BitmapDrawable(context.getResources(), bitmap);
                    }

                    protected void onPostExecute(Drawable result) {
                        foreground.setImageDrawable(result);
                    }
                }.execute();
            } catch (Exception e) {
                Log.d("QuoteApp", String.valueOf(e));
            }
        }
    }


    /**
     * Fetches the URL's content and decodes it as a Drawable, returning null when any exception
     * occurs.
     */
    public static Drawable LoadImageFromWebOperations(String url) {
        try
        {
            InputStream is = (InputStream) new URL(url).getContent();
            return Drawable.createFromStream(is, null);
        } catch (Exception e) {
            Log.d("QuoteApp", String.valueOf(e));
            return null;
        }
    }

    /**
     * Past the last quote the index wraps to 0.
     */
    private void nextTask() {
        Vars.currentID++;
        if(Vars.currentID >= todoArr.length) {
            Vars.currentID = 0;
        }

        getNewTask();
    }

    private void prevTask() {
        Vars.currentID--;
        if(Vars.currentID < 0) {
            // From index 0 this wraps to the last quote, N-1 for N quotes.
            Vars.currentID = todoArr.length - 1;
        }
        getNewTask();
    }

    private void getNewTask() {

        // Starting from 0, calls one through nineteen raise the count to 19. The twentieth call
        // opens EnoughActivity and resets the count.
        if(picViewedNew >= 19){
            picViewedNew = 0;
            final Intent i= new Intent(MainActivity.this, EnoughActivity.class);
            startActivity(i);
        }
        else {
            picViewedNew++;
        }

        // The banner counter and visibility live in Vars, so the cycle continues across activity
        // instances. While the banner is hidden, the sixth change after a reset shows it and
        // requests a new ad. While it is visible, each change adds two, so the fourth change hides
        // it again.
        Vars.slidesShown++;

        if(Vars.isAdVisible){
            if(Vars.slidesShown > 5) {
                findViewById(R.id.adView).setVisibility(View.GONE);
                Vars.isAdVisible = false;
                Vars.slidesShown = 0;
            }
            Vars.slidesShown++;
        }
        else if(Vars.slidesShown > 5) {
            Vars.isAdVisible = true;
            AdView bannerAdView = findViewById(R.id.adView);
            bannerAdView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            bannerAdView.loadAd(adRequest);
            Vars.slidesShown = 0;
        }

        // The text is set before progress is saved and before the image download starts, so the
        // new quote appears immediately.
        todoTv.setText(todoArr[Vars.currentID]);
        saveProgress();
        setAppForeground();
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any active network counts as connected.
        return cm.getActiveNetworkInfo() != null;
    }

    private void saveProgress() {
        try {
            SharedPreferences prefs = getSharedPreferences("MOTQUOPREFS", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("lastViewedPicId", Vars.currentID);
            editor.putInt("rateAppTimesShown", rateAppTimesShown);
            // commit writes synchronously. Any failure here is only logged, and the in-memory
            // index is kept.
            editor.commit();
        }catch (Exception e) {
            Log.d("ERROR", "cant save");
        }
    }

    private void showRateAppDialog() {
        // With the postfix check and the second increment below, a count of 1 shows the dialog and
        // ends at 3. The next call sees 3, resets the count to 1 and finishes. Back presses
        // therefore alternate between the prompt and closing the activity.
        if(rateAppTimesShown++> 2) {
            rateAppTimesShown = 1;
            finish();
            return;
        }
        rateAppTimesShown++;
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setMessage(getString(R.string.rateApp));
        // OK opens the store page and leaves this activity running.
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Uri uri = Uri.parse("market://details?id=com.meldenor.motivation");
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                }
            }
        });
        // Cancel dismisses the prompt and finishes the activity.
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
                finish();
            }
        });
        alertDialog.setIcon(R.drawable.ic_launcher);
        alertDialog.show();
    }

    @Override
    public void onBackPressed()
    {
        // super is not called, so back never closes the activity directly. saveProgress still runs
        // on both paths, because finish only schedules the close.
        showRateAppDialog();
        saveProgress();
    }
}
