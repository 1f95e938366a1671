/*
 * Plays one clip again and shows, in two FlagsView rows, how many stored flags and how many flags
 * of the latest test lie at or before the current playback position. All inputs arrive through the
 * intent that newIntent builds. While the activity is resumed, a 100 ms poll on the main looper
 * recounts both rows. Completion stops the poll and shows every flag.
 */
package com.lanrizo.hptlibrary.actualtest;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import common.AppUtils;
import common.ClickRecord;
import common.UriSupplier;
import common.VideoItem;

import com.lanrizo.hptlibrary.R;
import com.lanrizo.hptlibrary.auxiliary.CustomVideoView;

import java.util.ArrayList;

/**
 * Replays a tested clip. The stored flags and the flags of this test appear in their own rows as
 * playback passes the moment each was placed.
 */
public class PlayVideoReviewActivity extends AppCompatActivity {

    private CustomVideoView videoView;
    private FlagsView storedFlagsView;
    private FlagsView newFlagsView;
    private ArrayList<ClickRecord> records;
    private ArrayList<Integer> clicks;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself after each run, so a single post keeps it going until removeCallbacks
     * runs in onPause or on completion.
     */
    private final Runnable flagsUpdate = new Runnable() {
        @Override
        public void run() {
            showFlagsUpTo(videoView.getCurrentPosition());
            handler.postDelayed(this, 100);
        }
    };

    /**
     * These extra keys must match the ones read in onCreate. The video source and the video travel
     * as Parcelables.
     */
    public static Intent newIntent(Context context, UriSupplier videoSource, VideoItem video,
                                   ArrayList<ClickRecord> records, ArrayList<Integer> clicks) {
        Intent i = new Intent(context, PlayVideoReviewActivity.class);
        i.putExtra("uri_supplier", videoSource);
        i.putExtra("video_object", video);
        i.putParcelableArrayListExtra("click_records", records);
        i.putIntegerArrayListExtra("clicked_times", clicks);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is chosen before setContentView so that the inflated views use it.
        if (AppUtils.isDarkTheme(this)) {
            setTheme(R.style.AppThemePatient);
        } else {
            setTheme(AppUtils.getThemeResource(this));
        }
        setContentView(R.layout.activity_play_video_review);

        UriSupplier videoSource = getIntent().getParcelableExtra("uri_supplier");
        VideoItem video = getIntent().getParcelableExtra("video_object");
        // records is iterated later without a null check, so callers must pass a list. clicks may
        // be null, which shows no new flags.
        records = getIntent().getParcelableArrayListExtra("click_records");
        clicks = getIntent().getIntegerArrayListExtra("clicked_times");

        ((TextView) findViewById(R.id.video_title)).setText(video.getTitle());
        storedFlagsView = findViewById(R.id.stored_flags_view);
        newFlagsView = findViewById(R.id.new_flags_view);
        videoView = findViewById(R.id.video_view);

        // A Uri is used when the source gives one. Otherwise the descriptor path is taken, which
        // is what happens with HptDownloadConfig because its getUri returns null.
        Uri uri = videoSource.getUri(this, video.getKey());
        if (uri != null) {
            videoView.setVideoURI(uri);
        } else {
            AssetFileDescriptor afd = videoSource.getAssetFileDescriptor(this, video.getKey());
            if (afd == null) {
                // With neither a Uri nor a descriptor the clip cannot play, so the activity fails
                // at once.
                throw new RuntimeException("PlayVideoReviewActivity: no uri and no afd");
            }
            videoView.setAssetFileDescriptor(afd);
        }

        videoView.setMediaPlayListener(new CustomVideoView.MediaPlayListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
            }

            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                handler.removeCallbacks(flagsUpdate);
                // Integer.MAX_VALUE counts every flag, including any placed after the last polled
                // position.
                showFlagsUpTo(Integer.MAX_VALUE);
            }

            @Override
            public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                return false;
            }

            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                AppUtils.log(PlayVideoReviewActivity.this,
                        "[PlayVideoReviewActivity] MediaPlayer error: what=" + what + "; extra=" + extra);
                // Returning false makes MediaPlayer call onCompletion next, so an error also stops
                // polling and shows all flags.
                return false;
            }
        });
        // This can run before the player is prepared, because CustomVideoView holds the start
        // until then.
        videoView.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Before preparation, getCurrentPosition gives the pending position, 0 here, so only flags
        // at 0 ms show.
        handler.post(flagsUpdate);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(flagsUpdate);
    }

    private void showFlagsUpTo(int millis) {
        int stored = 0;
        for (ClickRecord record : records) {
            if (record.getTimeInMillis() <= millis) {
                stored++;
            }
        }
        storedFlagsView.setNumberOfFlagsToShow(stored);

        int placed = 0;
        if (clicks != null) {
            // Counts instead of matching, so list order does not matter. For example, clicks at
            // 1200 and 5400 ms with the position at 3000 give one flag.
            for (int time : clicks) {
                if (time <= millis) {
                    placed++;
                }
            }
        }
        newFlagsView.setNumberOfFlagsToShow(placed);
    }
}
