/*
 * Runs hazard perception clip tests from the chosen-clips list through scoring, results and replay
 * review, with media durations faked. Setup unlocks all clips, writes a zip of three clips where
 * AppHelper says the combined download lives, and makes every MediaPlayer report a 12 s clip.
 * play(ms) from HazardJobsTest then moves playback forward. Screens are read from the fragment in
 * R.id.fragment_container, which VideosTestActivity swaps from clip to clip and then to results.
 * Flags and ratings are checked both on screen and in HazardPerceptionDatabase, which stores click
 * records per clip id.
 */
package com.lanrizo.hptlibrary.actualtest;

import static app.hazard.HazardJobsTest.idle;
import static app.hazard.HazardJobsTest.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.lanrizo.hptlibrary.R;
import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.lanrizo.theorytest.startscreen.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import activity.HazardPerceptionDatabase;
import app.hazard.HazardJobsTest;
import app.hazard.HptDownloadConfig;
import resources.DialogResources;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class VideoTestJobsTest {

    /**
     * Setup and the tests share this application, so the database rows and the zip written in
     * setup are what each test reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void unlockedWithDownloadedClips() throws Exception {
        new HazardPerceptionDatabase(app).unlockAll();
        // Writing the zip to the combined path makes the three clips count as downloaded.
        HazardJobsTest.putZip(new File(AppHelper.getCombinedZipPath(app)), "cgi1", "cgi2", "cgi3");
        // the host learns that each clip runs 12 s; the scoring windows are 5-10 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(12000, 0));
    }

    /**
     * The container fragment is looked up afresh each time, because the activity replaces it for
     * each clip and for the results. A reference held across steps would go stale.
     */
    private static View screen(VideosTestActivity test) {
        return test.getSupportFragmentManager().findFragmentById(R.id.fragment_container).requireView();
    }

    /**
     * Clicks and then idles, so the click's posted work has run before the next assertion.
     */
    private static void tap(VideosTestActivity test, int id) {
        screen(test).findViewById(id).performClick();
        idle();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void chosenClipsPlayOnceRatedByWindowThenResultsAndReviewWithFlags() {
        ActivityController<MainActivity> c = HazardJobsTest.openHazardPerception(app);
        MainActivity main = c.get();
        Fragment list = HazardJobsTest.shown(main);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Choosing rows 0 and 1 makes a two-clip test, titled "Video 1 of 2" and "Video 2 of 2".
        HazardJobsTest.row(list, 0).performClick();
        HazardJobsTest.row(list, 1).performClick();
        list.requireView().findViewById(R.id.test_chosen_button).performClick();
        idle();
        // The start button only sends an intent; building the test activity from that intent gives
        // it the chosen clips.
        VideosTestActivity test = Robolectric.buildActivity(VideosTestActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        idle();

        // clip 1: four flags 1 s apart inside the window are too regular
        assertEquals("Video 1 of 2", text(screen(test), R.id.video_title));
        // The first 5 s pass with no tap, so the four taps land at 5, 6, 7 and 8 s, all inside the
        // window.
        play(5000);
        for (int i = 0; i < 4; i++) {
            tap(test, R.id.overlay);
            play(1000);
        }
        // All four flags are drawn even though that clip scores nothing.
        assertEquals(4, ((FlagsView) screen(test).findViewById(R.id.flags_view)).getNumberOfFlagsToShow());
        play(3000);
        // At 5 + 4 + 3 = 12 s the clip has ended, and this button then moves on to clip 2, as the
        // next title shows.
        tap(test, R.id.pause_play_button);

        // clip 2: leaving asks first; a flag at 6 s is in the window's second fifth
        assertEquals("Video 2 of 2", text(screen(test), R.id.video_title));
        // Back asks before leaving. The negative button keeps the test running, which the
        // isFinishing check confirms.
        test.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(DialogResources.ALL_PROGRESS_WILL_BE_LOST_ON_EXIT, ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The 5-10 s window splits into five 1 s fifths. A flag at 6 s falls in the second fifth
        // and scores 4, shown as "CGI clip 2: 4 of 5", so the total is 0 + 4 = 4 of 10.
        play(6000);
        tap(test, R.id.overlay);
        // Another 6 s brings clip 2 to its 12 s end, and since it is the last clip the results
        // screen follows.
        play(6000);
        assertFalse(test.isFinishing());

        View results = screen(test);
        assertEquals("Total score: 4 of 10", text(results, R.id.total_score_textview));
        ListView rows = results.findViewById(R.id.results_listview);
        // The ListView has no child rows until it is measured and laid out, so getChildAt would
        // return null without these calls.
        rows.measure(1000, 2000);
        rows.layout(0, 0, 1000, 2000);
        assertEquals("CGI clip 1: 0 of 5", ((TextView) rows.getChildAt(0)).getText().toString());
        assertEquals("CGI clip 2: 4 of 5", ((TextView) rows.getChildAt(1)).getText().toString());
        // Clicking row 1 opens the review of clip 2 with its stored flag.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        Intent review = shadowOf(test).getNextStartedActivity();
        PlayVideoReviewActivity replay = Robolectric.buildActivity(PlayVideoReviewActivity.class, review).setup().get();
        idle();
        FlagsView flags = replay.findViewById(R.id.new_flags_view);
        // The new flags view shows flags as playback passes them: none at 5 s, the 6 s flag by 7
        // s. The stored flags view holds its one flag throughout.
        play(5000);
        assertEquals(0, flags.getNumberOfFlagsToShow());
        play(2000);
        assertEquals(1, flags.getNumberOfFlagsToShow());
        assertEquals(1, ((FlagsView) replay.findViewById(R.id.stored_flags_view)).getNumberOfFlagsToShow());

        // Pausing and resuming the main screen refreshes the list, so clip 2's row shows its new
        // score.
        c.pause().resume();
        idle();
        assertEquals("Score: 4 of 5", HazardJobsTest.status(HazardJobsTest.shown(main), 1));
    }

    @Test
    public void tapWhilePausedPlacesNoFlagAndRetestReplacesStoredFlags() {
        // Clip 3 starts with one stored click at 6000 ms, which the retest must replace.
        new HazardPerceptionDatabase(app).setClickRecords(3, Arrays.asList(6000));
        VideosTestActivity test = Robolectric.buildActivity(VideosTestActivity.class, VideosTestActivity.newIntent(app,
                new HptDownloadConfig(), new HazardPerceptionDatabase(app).getVideos("_id = 3", null, null))).setup().get();
        idle();
        play(5500);
        tap(test, R.id.pause_play_button);
        // This tap comes while playback is paused and must add no flag.
        tap(test, R.id.overlay);
        play(1000);
        tap(test, R.id.pause_play_button);
        play(7000);
        assertEquals("Total score: 0 of 5", text(screen(test), R.id.total_score_textview));
        // Finishing the retest overwrites both the rating and the stored clicks, so the earlier 6
        // s click is gone and nothing takes its place.
        assertEquals(0, new HazardPerceptionDatabase(app).getVideos("_id = 3", null, null).get(0).getRating());
        assertEquals(0, new HazardPerceptionDatabase(app).getClickRecords(3).size());
    }

    @Test
    public void resultsQueryOfNoCompletedClipFindsNone() {
        ArrayList<Integer> none = new ArrayList<>();
        // An empty id list must give clauses that select no rows, not every video; a size of 0
        // shows this.
        assertEquals(0, new HazardPerceptionDatabase(app).getVideos(VideosTestActivity.buildIdInClause(none), null,
                VideosTestActivity.buildIdOrderClause(none)).size());
    }
}
