/*
 * Plays one test video, records the user's taps on it as flags, and switches its controls between
 * playing, paused and completed views. newInstance packs the video source, video item and page
 * title into the arguments. onCreate reads the source and item back, and onCreateView reads the
 * title. onCreateView then picks the video source, restores or starts playback, and wires every
 * click and media listener. onAttach casts an Activity context to all three listener interfaces,
 * so the hosting activity must implement each of them. Position, playing state, completion and
 * flag count go into the saved state and are read back in onCreateView.
 */
package com.lanrizo.hptlibrary.actualtest;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import common.AppUtils;
import common.UriSupplier;
import common.VideoItem;

import com.lanrizo.hptlibrary.R;
import com.lanrizo.hptlibrary.auxiliary.CustomVideoView;

public class VideoTestFragment extends Fragment {

	/**
	 * Host callbacks: onNextVideo comes from the action button after completion and from the
	 * next-video text, and onShowResults comes from the summary button.
	 */
	public interface TestNavigationListener {

		void onNextVideo();

		void onShowResults();
	}

	public interface ExitListener {

		void onExit();
	}

	/**
	 * onFlagPlaced receives the playback position in milliseconds at the moment of the tap; the
	 * screen-on pair follows resume, pause and completion.
	 */
	public interface PlaybackListener {

		void onVideoCompleted(int videoId);

		void onFlagPlaced(int videoId, int time);

		void releaseScreenOn();

		void keepScreenOn();
	}

	private CustomVideoView videoView;

	// video is completed?
	private boolean videoCompleted;

	// tap area for placing flags
	private View overlay;

	// view instances
	private FlagsView flagsView;
	private Button actionButton;
	private LinearLayout nextVideoPanel;
	private FrameLayout pauseOverlay;
	private TextView tapToPlay;

	private PlaybackListener playbackListener;
	private TestNavigationListener navigationListener;
	private ExitListener exitListener;

	// this is what we get from arguments:
	private UriSupplier videoSource;

	private boolean started = false;

	private VideoItem videoItem;

	/**
	 * These argument keys must match the ones read in onCreate and onCreateView.
	 */
	public static VideoTestFragment newInstance(UriSupplier videoSource, VideoItem videoItem,
	                                            String pageIndication) {

		Bundle args = new Bundle();
		args.putParcelable("uri_supplier", videoSource);
		args.putParcelable("video_object", videoItem);
		args.putString("video_title", pageIndication);

		VideoTestFragment fragment = new VideoTestFragment();
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Paused look: the button offers resume, flags are hidden and the pause overlay covers the
	 * video.
	 */
	private void showResumeState() {

		actionButton.setText("RESUME");
		flagsView.setVisibility(View.INVISIBLE);
		pauseOverlay.setVisibility(View.VISIBLE);
	}

	private void showPauseState() {

		actionButton.setText("PAUSE");
		flagsView.setVisibility(View.VISIBLE);
		pauseOverlay.setVisibility(View.INVISIBLE);
	}

	/**
	 * The window may sleep again while the video is paused.
	 */
	private void pausePlayback() {

		videoView.pause();
		showResumeState();

		playbackListener.releaseScreenOn();
	}

	private void resumePlayback() {

		videoView.start();
		showPauseState();

		playbackListener.keepScreenOn();
	}

	@Override
	public void onAttach(Context context) {

		super.onAttach(context);

		// A host that lacks any one interface makes its cast throw ClassCastException here; a
		// non-Activity context leaves all listeners null.
		if (context instanceof Activity) {
			playbackListener = (PlaybackListener) context;
			navigationListener = (TestNavigationListener) context;
			exitListener = (ExitListener) context;
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Arguments exist only when the fragment was built through newInstance.
		videoSource = getArguments().getParcelable("uri_supplier");
		videoItem = getArguments().getParcelable("video_object");
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
	                         @Nullable Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_play_video_test, container, false);

		overlay = v.findViewById(R.id.overlay); // overlay = tap area for flags

		flagsView = v.findViewById(R.id.flags_view);
		actionButton = v.findViewById(R.id.pause_play_button);
		pauseOverlay = v.findViewById(R.id.pause_overlay);
		tapToPlay = v.findViewById(R.id.tap_to_play);
		nextVideoPanel = v.findViewById(R.id.next_video_panel);

		TextView videoTitle = v.findViewById(R.id.video_title);
		final String title = getArguments().getString("video_title");
		videoTitle.setText(title);

		videoView = v.findViewById(R.id.video_view);

		// set video uri/asset file descriptor
		Uri uri = videoSource.getUri(getActivity(), videoItem.getKey());
		// A URI is preferred; the asset descriptor is the fallback, and having neither aborts view
		// creation.
		if (uri != null) {
			videoView.setVideoURI(uri);
		} else { // uri == null, so read from asset file descriptor
			AssetFileDescriptor afd = videoSource.getAssetFileDescriptor(getActivity(), videoItem.getKey());
			if (afd != null) {
				videoView.setAssetFileDescriptor(afd);
			} else {
				throw new RuntimeException("PlayVideoTestFragment: no uri and no afd");
			}
		}

		// fragment was freshly created:
		if (savedInstanceState == null) {
			videoCompleted = false;
			resumePlayback();
		}
		// restored state: video was already completed
		else if ((videoCompleted = savedInstanceState.getBoolean("video_was_completed"))) {
			showNextVideoState();
			playbackListener.releaseScreenOn();
		} else {
			// video in progress
			int previousPosition = savedInstanceState.getInt("video_current_position");
			// Seeking first means the following resume or pause acts on the saved position.
			videoView.seekTo(previousPosition);

			boolean isPlaying = savedInstanceState.getBoolean("video_is_playing");
			if (isPlaying) {
				resumePlayback();
			} else {
				pausePlayback();
			}
			// The flag count is restored only for a video still in progress, because the completed
			// view hides the flags.
			int nFlags = savedInstanceState.getInt("number_of_clicked_flags");
			flagsView.setNumberOfFlagsToShow(nFlags);
		}

		overlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Taps count only during live playback before completion, so a paused or finished
				// video records nothing. For example, a tap at 12.3 s reports 12300 ms.
				if (videoCompleted || !videoView.isPlaying()) {
					return;
				}

				int time = videoView.getCurrentPosition();

				int videoId = videoItem.getId();

				// store clicked times
				playbackListener.onFlagPlaced(videoId, time);

				flagsView.addFlag();
			}
		});

		videoView.setMediaPlayListener(new CustomVideoView.MediaPlayListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
			}

			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {

				// The guard reports completion once, even if the player signals completion again.
				if (!videoCompleted) {
					videoCompleted = true;

					int videoId = videoItem.getId();
					playbackListener.onVideoCompleted(videoId);

					showNextVideoState();

					playbackListener.releaseScreenOn();
				}
			}

			@Override
			public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
				return false;
			}

			@Override
			public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {

				// The error is only logged here, with the page title and the player's codes.
				AppUtils.log(getActivity(),
						"[PlayVideoTestFragment] MediaPlayer error: title="+title+"; what="+what+
								"; extra="+extra);

				return false;
			}
		});

		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// After completion the same button reads "Next video" and moves the test on
				// instead of toggling playback.
				if (videoCompleted) {
					navigationListener.onNextVideo();
					playbackListener.releaseScreenOn();
				} else {
					if (videoView.isPlaying()) {
						pausePlayback();
					} else {
						resumePlayback();
					}
				}
			}
		});

		tapToPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				resumePlayback();
			}
		});

		// onExit()
		v.findViewById(R.id.reconstruct_button).setOnClickListener(
				new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				exitListener.onExit();
			}
		}
		);

		// onShowResults()
		v.findViewById(R.id.summary_results_button).setOnClickListener(
				new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				navigationListener.onShowResults();
			}
		}
		);

		// onNextVideo()
		v.findViewById(R.id.next_video_text).setOnClickListener(
				new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				navigationListener.onNextVideo();
			}
		});

		return v;
	}


	@Override
	public void onDetach() {

		super.onDetach();

		// Cleared so the fragment keeps no reference to the activity it left.
		playbackListener = null;
		navigationListener = null;
		exitListener = null;
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		// These keys are read back in onCreateView. The flag count comes from the flags view so
		// that the restore shows the same number of flags.
		outState.putInt("video_current_position", videoView.getCurrentPosition());
		outState.putBoolean("video_is_playing", videoView.isPlaying());

		outState.putBoolean("video_was_completed", videoCompleted);

		outState.putInt("number_of_clicked_flags", flagsView.getNumberOfFlagsToShow());
	}


	/**
	 * Completed look: flags and pause overlay hidden, next-video panel shown, and the action
	 * button relabelled for navigation.
	 */
	public void showNextVideoState() {

		flagsView.setVisibility(View.INVISIBLE);
		pauseOverlay.setVisibility(View.INVISIBLE);
		nextVideoPanel.setVisibility(View.VISIBLE);
		actionButton.setText("Next video");
	}

}
