package com.lanrizo.hptlibrary.actualtest;

import resources.DialogResources;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import common.AppUtils;
import common.ClickRecord;
import common.UriSupplier;
import common.VideoItem;

import activity.HazardPerceptionDatabase;

import com.lanrizo.hptlibrary.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Runs the video test: shows each video once, in list order, collects the flag times per video,
 * rates each completed video and then shows the results.
 */
public class VideosTestActivity extends AppCompatActivity implements
        VideoTestFragment.PlaybackListener, VideoTestFragment.TestNavigationListener,
        VideoTestFragment.ExitListener, VideoTestResultsFragment.ResultsListener {

    // we can get this from intent:
    private UriSupplier videoSource;
    private ArrayList<VideoItem> videos; // info about videos to show
    private HazardPerceptionDatabase dataStore;

    private ArrayList<Integer> completedVideoIds;

    // map: video id -> clicked times (in millis) during test
    private HashMap<Integer, ArrayList<Integer>> videosClickedTimes;

    // overlay for the suspicious clicks message
    private View fadeView;

    private ArrayList<Integer> shownVideoIds;

    // analytics:
    private boolean analyticsEnabled;
    private FirebaseAnalytics analytics;


    /**
     * The extra keys here must match the ones read back in onCreate().
     */
    public static Intent newIntent(Context context, UriSupplier videoSource,
                                   ArrayList<VideoItem> videos) {
        Intent i = new Intent(context, VideosTestActivity.class);
        i.putExtra("uri_supplier", videoSource);
        i.putParcelableArrayListExtra("videos_to_test", videos);
        return i;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // do analytics here
        SharedPreferences prefs = getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        // Analytics is fetched only when enabled, so analytics stays null otherwise and every use
        // must check analyticsEnabled first.
        analyticsEnabled = prefs.getBoolean("analytics_enabled_current_value", true);
        if (analyticsEnabled) {
            analytics = FirebaseAnalytics.getInstance(this);
        }

        // The theme is set before setContentView() so the inflated layout picks it up.
        if (AppUtils.isDarkTheme(this)) {
            setTheme(R.style.AppThemePatient);
        } else {
            setTheme(AppUtils.getThemeResource(this));
        }

        setContentView(R.layout.activity_videos_test);

        dataStore = new HazardPerceptionDatabase(this);

        // The source and video list always come from the intent, on a restore too; only the test
        // progress comes from the bundle.
        videoSource = getIntent().getExtras().getParcelable("uri_supplier");
        videos = getIntent().getParcelableArrayListExtra("videos_to_test");


        if (savedInstanceState == null) {
            // initialize:
            shownVideoIds = new ArrayList<>();
            completedVideoIds = new ArrayList<>();

            videosClickedTimes = new HashMap<>();
        } else {
            // restore video test state:
            shownVideoIds = savedInstanceState.getIntegerArrayList("shown_videos_ids");
            completedVideoIds = savedInstanceState.getIntegerArrayList("completed_videos_ids");

            videosClickedTimes = (HashMap<Integer, ArrayList<Integer>>)savedInstanceState.getSerializable("videos_clicked_times_in_millis");
        }

        fadeView = findViewById(R.id.fade_view);

        // swallow clicks so that views below the fade view can't be reached
        fadeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // do nothing
            }
        });

        // On a restore the fragment manager brings back the current fragment itself; showing one
        // here would add a second fragment and record its id in shownVideoIds again.
        if (savedInstanceState == null) {
            // fresh start:
            showVideoFragment(nextUnshownVideo());
        }
    }


    @Override
    protected void onResume() {

        super.onResume();

        if (analyticsEnabled) {
            analytics.setCurrentScreen(this, "Video Test", this.getClass().getSimpleName());
        }
        AppUtils.log(this, "Video Test");
    }


    // video view state is handled in the dedicated fragment
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // save video test state:
        outState.putIntegerArrayList("shown_videos_ids", shownVideoIds);
        outState.putIntegerArrayList("completed_videos_ids", completedVideoIds);

        outState.putSerializable("videos_clicked_times_in_millis", videosClickedTimes);
    }


    // these two functions are used by video test fragment:
    @Override
    public void keepScreenOn() {

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void releaseScreenOn() {

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    /*
     * This function returns null if all videos have been shown.
     */
    private VideoItem nextUnshownVideo() {

        // Walks the videos in list order and returns the first one whose id is not yet in
        // shownVideoIds.
        for (VideoItem video : videos) {
            boolean videoWasAlreadyShown = shownVideoIds.contains(video.getId());

            if (!videoWasAlreadyShown) {
                return video;
            }
        }

        return null;
    }


    // build SQL "in"-clause for video ids
    // so that we can fetch complete video records
    public static String buildIdInClause(ArrayList<Integer> ids) {

        // Example: ids [3, 6] give "_id IN (3,6)"; the trailing comma after the last id is
        // overwritten with ")". No ids give "_id IN ()", which matches no row.
        StringBuilder idsInBuilder = new StringBuilder();
        idsInBuilder.append("_id").append(" IN (");
        for (int i = 0; i < ids.size(); i++) {
            idsInBuilder.append(ids.get(i).intValue()).append(',');
        }
        idsInBuilder.replace(idsInBuilder.length() - (ids.isEmpty() ? 0 : 1), idsInBuilder.length(), ")");

        return idsInBuilder.toString();
    }


    // build SQL "order by"-clause
    // This function builds a string like this:
    // CASE _id WHEN 3 THEN 0 WHEN 6 THEN 1 ... END ASC
    public static String buildIdOrderClause(ArrayList<Integer> ids) {

        // Each id is ranked by its position in the list, so rows come back in completedVideoIds
        // order. Example: [3, 6] gives "CASE _id WHEN 3 THEN 0 WHEN 6 THEN 1 END ASC". A CASE
        // needs a WHEN, so no ids give no order.
        if (ids.isEmpty()) {
            return null;
        }
        StringBuilder idsBuilder = new StringBuilder();
        idsBuilder.append("CASE _id");
        for (int i = 0; i < ids.size(); i++) {
            int id = ids.get(i);
            idsBuilder.append(" WHEN ").append(id).append(" THEN ").append(i);
        }
        idsBuilder.append(" END ASC");

        return idsBuilder.toString();
    }


    /*
     * Coefficient of variation of the three intervals
     * between four consecutive click times (in seconds).
     */
    private float coefficientOfVariation(float a, float b, float c, float d) {

        float firstInterval = b - a;
        float secondInterval = c - b;
        float thirdInterval = d - c;

        // This divides by 3, not 2, so it is the population form. Example: clicks at 0, 1, 2 and 4
        // s give intervals 1, 1 and 2, a mean of 1.333, a deviation of 0.471 and a result of about
        // 0.354. Evenly spaced clicks give 0.
        float meanInterval = (firstInterval + secondInterval + thirdInterval) / 3.0f;

        firstInterval -= meanInterval;
        secondInterval -= meanInterval;
        thirdInterval -= meanInterval;

        // standard deviation of the intervals divided by their mean
        float value = (float) Math.sqrt(
                (firstInterval*firstInterval + secondInterval*secondInterval + thirdInterval*thirdInterval) / 3.0f)
                /
                meanInterval
        ;

        return value;
    }


    // remove near times (in case there was click joggling)
    private ArrayList<Integer> dedupeClickTimes(ArrayList<Integer> original) {

        // Keeps the first click of each pair closer than 0.5 s and skips the second. Each click is
        // compared with its successor; the final click has none and is kept. Example: 1000, 1200,
        // 3000, 5000 ms give [1000, 3000, 5000].
        ArrayList<Integer> deDuped = new ArrayList<>(original.size());

        boolean joggled = false;

        for (int i = 0; i < original.size(); i++) {
            // The previous click was kept as the first of a close pair, so this one is dropped
            // without being compared.
            if (joggled) {
                joggled = false;
                continue;
            }

            float currClickSeconds = original.get(i) / 1000f;
            float nextClickSeconds = i + 1 < original.size() ? original.get(i + 1) / 1000f : Float.MAX_VALUE;

            // 0.5 s "joggle threshold"
            if (Math.abs(nextClickSeconds - currClickSeconds) < 0.5) {
                deDuped.add(original.get(i));
                joggled = true;
            } else {
                deDuped.add(original.get(i));
            }
        }

        return deDuped;
    }


    // search for sequence of 4 clicks with
    // reasonably low coefficient of variation
    // in order to detect clicking without actual watching
    private boolean hasRegularClicks(ArrayList<Integer> ms) {

        // The list is null when no flag was placed on the video.
        if (ms == null || ms.isEmpty()) {
            return false;
        }

        // dedupe clicks before the search
        ms = dedupeClickTimes(ms);

        if (ms.size() < 4) {
            // there is no 4-click sequence
            return false;
        }

        // threshold: 5%
        final float MAX_COEFFICIENT_OF_VARIATION = 0.05f;

        // Slides a window over every run of 4 consecutive de-duplicated clicks. One run below 5%
        // is enough, for example clicks exactly 2 s apart.
        for (int i = 0; i < ms.size() - 3; i++) {

            float fst = ms.get(i) / 1000f;
            float snd = ms.get(i + 1) / 1000f;
            float trd = ms.get(i + 2) / 1000f;
            float frt = ms.get(i + 3) / 1000f;

            float cv = coefficientOfVariation(fst, snd, trd, frt);

            if (cv < MAX_COEFFICIENT_OF_VARIATION) {
                return true;
            }
        }

        return false;
    }


    // show video test fragment
    private void showVideoFragment(VideoItem video) {

        // Position is 1-based, for example "Video 2 of 5".
        String pageIndication = "Video " + (videos.indexOf(video) + 1) + " of " + videos.size();

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container,
                        VideoTestFragment.newInstance(videoSource, video, pageIndication))
                .commit();

        // The id is recorded when the video is shown, not when it completes, so a skipped video is
        // never offered again.
        shownVideoIds.add(video.getId());
    }


    // show video test results fragment
    private void showResultsFragment() {

        String idInClause = buildIdInClause(completedVideoIds);
        String orderByClause = buildIdOrderClause(completedVideoIds);

        try {
            // commit() throws IllegalStateException once the activity state has been saved; the
            // exception is swallowed, so the results are not shown in that case.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, VideoTestResultsFragment.newInstance(videoSource, idInClause, orderByClause))
                    .commit();
        } catch (IllegalStateException e) {
            // do nothing
        }
    }



    // redirect to video test video review activity
    @Override
    public void onReviewRequested(int videoId) {

        VideoItem video = null;
        // There is no break, so the last item with a matching id wins; video stays null when no
        // item has that id.
        for (VideoItem videoItem : videos) {
            if (videoId == videoItem.getId()) {
                video = videoItem;
            }
        }

        // fetch clicks from database
        ArrayList<ClickRecord> records = dataStore.getClickRecords(videoId);

        // In-memory flag times for this session; null if no flag was placed.
        ArrayList<Integer> clicks = videosClickedTimes.get(videoId);

        videoSource.getUri(this, video.getKey());

        startActivity(PlayVideoReviewActivity
                .newIntent(this, videoSource, video, records, clicks));
    }


    // implement PlaybackListener interface
    @Override
    public void onVideoCompleted(int videoId) {

        // The id is recorded even when the clicks are rejected, so the video still appears in the
        // results.
        completedVideoIds.add(videoId);

        ArrayList<Integer> times = videosClickedTimes.get(videoId);
        dataStore.setClickRecords(videoId, times);

        // check if user has clicked suspiciously regularly
        if (hasRegularClicks(times)) {
            // if so, assign zero rating
            dataStore.setRating(videoId, 0);
            // show message
            showFadeMessage();
        } else {
            // bounds[0] and bounds[1] are the lower and upper bounds in seconds, as
            // computeRating() compares seconds.
            double[] bounds = dataStore.getBounds(videoId);
            int rating = computeRating(bounds[0], bounds[1], times);
            dataStore.setRating(videoId, rating);

            // Results open on their own only after the last video completes normally.
            if (nextUnshownVideo() == null) {
                showResultsFragment();
            }
        }
    }


    // implement TestNavigationListener interface
    @Override
    public void onNextVideo() {

        VideoItem nextVideo = nextUnshownVideo();

        if (nextVideo != null) {
            showVideoFragment(nextVideo);
        } else {
            // all videos were shown
            // -> show video test results
            Toast.makeText(this, "No more videos left", Toast.LENGTH_SHORT).show();
            showResultsFragment();
        }
    }


    // implement PlaybackListener interface
    @Override
    public void onFlagPlaced(int videoId, int timeInMillis) {

        // store clicked time for testing
        ArrayList<Integer> clicksTimes = videosClickedTimes.get(videoId);

        // The list for a video is created on its first flag; times are playback positions in ms,
        // in click order.
        if (clicksTimes == null) {
            clicksTimes = new ArrayList<>();
            videosClickedTimes.put(videoId, clicksTimes);
        }

        clicksTimes.add(timeInMillis);
    }


    // show suspicious clicks message
    public void showFadeMessage() {

        // Fades in over 1 s, holds for 3 s, fades out over 1 s, then hides with GONE so the
        // overlay stops swallowing clicks.
        if (fadeView != null) {
            fadeView.setVisibility(View.VISIBLE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                fadeView.animate()
                        .alpha(1.0f)
                        .setDuration(1000)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    fadeView.animate()
                                            .alpha(0.0f)
                                            .setDuration(1000)
                                            .setStartDelay(3000)
                                            .withEndAction(new Runnable() {
                                                @Override
                                                public void run() {

                                                    if (fadeView != null) {
                                                        fadeView.setVisibility(View.GONE);
                                                    }
                                                }
                                            })
                                            .start();
                                }
                            }
                        })
                        .start();
            } else { // pre-JellyBean
                // withEndAction() is not available before Jelly Bean, so the same sequence is
                // chained through animator listeners.
                fadeView.animate()
                        .alpha(1.0f)
                        .setDuration(1000)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {

                                ViewPropertyAnimator hideAnim = fadeView.animate()
                                        .alpha(0.0f)
                                        .setDuration(1000)
                                        .setStartDelay(3000);
                                hideAnim.setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {

                                        if (fadeView != null) {
                                            fadeView.setVisibility(View.GONE);
                                        }
                                    }
                                });
                                hideAnim.start();
                            }
                        })
                        .start();
            }
        }
    }


    /**
     * Splits the window [lowerBound, upperBound] (seconds) into 5 equal bands; a flag in an
     * earlier band scores higher and the best flag counts. Example: bounds 10 and 20 give
     * [10,12)→5, [12,14)→4, [14,16)→3, [16,18)→2 and [18,20]→1. With no flag inside the window the
     * rating is 0.
     */
    public int computeRating(double lowerBound, double upperBound, ArrayList<Integer> clicks) {

        int rating = 0;

        if (clicks == null || clicks.isEmpty()) {
            return rating;
        }

        int criteriaCount = 5;
        double criteriaStep = (upperBound - lowerBound) / criteriaCount;

        double criteria4 = lowerBound + criteriaStep;
        double criteria3 = criteria4 + criteriaStep;
        double criteria2 = criteria3 + criteriaStep;
        double criteria1 = criteria2 + criteriaStep;
        double criteria0 = criteria1 + criteriaStep;

        for (int millis : clicks) {
            double seconds = millis / 1000.0;

            // Flags outside the window are ignored.
            if (seconds < lowerBound || seconds > upperBound) {
                continue;
            }

            if (seconds >= lowerBound && seconds < criteria4) {

                rating = Math.max(rating, 5);

                continue;
            }

            if (seconds >= criteria4 && seconds < criteria3) {

                rating = Math.max(rating, 4);

                continue;
            }

            if (seconds >= criteria3 && seconds < criteria2) {

                rating = Math.max(rating, 3);

                continue;
            }

            if (seconds >= criteria2 && seconds < criteria1) {

                rating = Math.max(rating, 2);

                continue;
            }

            if (seconds >= criteria1 && seconds <= criteria0) {

                rating = Math.max(rating, 1);
            }
        }

        return rating;
    }


    @Override
    public void onExit() {

        // Goes through onBackPressed() so an exit from the fragment also gets the confirmation
        // dialog.
        onBackPressed();
    }


    // show exit dialog on back button press while a video is shown
    @Override
    public void onBackPressed() {

        Fragment curFrag = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (curFrag != null) {
            // Confirmation is asked only while a video is on screen; on the results screen back
            // works directly.
            if (curFrag instanceof VideoTestFragment && curFrag.isVisible()) {
                buildExitDialog().show();
                return;
            }
        }
        super.onBackPressed();
    }


    // show exit dialog
    public AlertDialog buildExitDialog() {

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(DialogResources.ALL_PROGRESS_WILL_BE_LOST_ON_EXIT)
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The super call skips the override above, so confirming does not open the
                        // dialog again.
                        VideosTestActivity.super.onBackPressed();

                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .create();

        // The buttons are coloured in the show listener because getButton() returns them only once
        // the dialog is shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setTextColor(AppUtils.getColor(VideosTestActivity.this, R.color.dialog_button_text));
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                        .setTextColor(AppUtils.getColor(VideosTestActivity.this, R.color.dialog_button_text));
            }
        });

        return dialog;
    }


    @Override
    public void onShowResults() {

        showResultsFragment();
    }
}
