/*
 * Wraps one MediaPlayer at a time behind a SurfaceView. Setting a source releases any previous
 * player, builds a new one and prepares it asynchronously. Until the prepared callback sets
 * prepared, start and seekTo only record the request, and isPlaying and getCurrentPosition report
 * those recorded values. Surface callbacks attach or detach the display as the surface appears or
 * goes, and the listener, if set, receives the player's prepared, completion, info and error
 * events.
 */
package com.lanrizo.hptlibrary.auxiliary;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Plays a video from a Uri or an AssetFileDescriptor with a MediaPlayer. seekTo() and start() may
 * come before the player is prepared; they are applied once it is. The player pauses when the
 * surface goes and is released when the view leaves the window.
 */
public class CustomVideoView extends SurfaceView implements SurfaceHolder.Callback {

    public interface MediaPlayListener {

        void onPrepared(MediaPlayer mediaPlayer);

        void onCompletion(MediaPlayer mediaPlayer);

        boolean onInfo(MediaPlayer mediaPlayer, int what, int extra);

        boolean onError(MediaPlayer mediaPlayer, int what, int extra);
    }

    private MediaPlayer player;
    private MediaPlayListener listener;
    private boolean prepared;
    /**
     * startPending and pendingPosition hold requests made before preparation, and the prepared
     * callback applies them.
     */
    private boolean startPending;
    private int pendingPosition;
    private SurfaceHolder surfaceHolder;

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setMediaPlayListener(MediaPlayListener listener) {
        this.listener = listener;
    }

    public void setVideoURI(Uri uri) {
        openPlayer();
        try {
            player.setDataSource(getContext(), uri);
            player.prepareAsync();
        } catch (IOException e) {
            reportError();
        }
    }

    public void setAssetFileDescriptor(AssetFileDescriptor afd) {
        openPlayer();
        try {
            // The offset and length let a slice of a larger file, such as a zip entry, play as a
            // whole clip. MediaPlayer does not need the descriptor once setDataSource returns, so
            // it is closed before preparing.
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            player.prepareAsync();
        } catch (IOException e) {
            reportError();
        }
    }

    private void openPlayer() {
        // Releasing first keeps a single player alive and resets the prepared and start flags for
        // the new source.
        release();
        player = new MediaPlayer();
        // If the surface already exists, the display is attached now; otherwise surfaceCreated
        // attaches it later.
        if (surfaceHolder != null) {
            player.setDisplay(surfaceHolder);
        }
        player.setOnPreparedListener(mp -> {
            prepared = true;
            // A position of 0 is not sought, because playback starts there anyway.
            if (pendingPosition > 0) {
                mp.seekTo(pendingPosition);
            }
            if (startPending) {
                mp.start();
            }
            if (listener != null) {
                listener.onPrepared(mp);
            }
        });
        player.setOnCompletionListener(mp -> {
            if (listener != null) {
                listener.onCompletion(mp);
            }
        });
        // With no listener set, these report false, meaning the event was not handled.
        player.setOnInfoListener((mp, what, extra) -> listener != null && listener.onInfo(mp, what, extra));
        player.setOnErrorListener((mp, what, extra) -> listener != null && listener.onError(mp, what, extra));
    }

    private void reportError() {
        if (listener != null) {
            // An IOException from setDataSource is reported as an unknown error carrying the IO
            // extra code.
            listener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        startPending = false;
    }

    public void start() {
        if (prepared) {
            player.start();
        } else {
            startPending = true;
        }
    }

    public void pause() {
        if (prepared && player.isPlaying()) {
            player.pause();
        }
        // Clearing startPending stops a start requested before preparation from taking effect.
        startPending = false;
    }

    public void seekTo(int millis) {
        if (prepared) {
            player.seekTo(millis);
        } else {
            pendingPosition = millis;
        }
    }

    public boolean isPlaying() {
        // Before preparation, isPlaying reports whether a start is pending.
        return prepared ? player.isPlaying() : startPending;
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : pendingPosition;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (player != null) {
            player.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
        if (player != null) {
            // Playback pauses when the surface goes and does not resume by itself when a surface
            // returns.
            pause();
            player.setDisplay(null);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The player is freed when the view leaves the window, so a new source must be set before
        // playing again.
        release();
        super.onDetachedFromWindow();
    }
}
