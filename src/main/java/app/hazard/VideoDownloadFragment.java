/*
 * Shows the hazard perception video list, but first checks on a background task whether the video
 * zip downloads exist, are still downloading, have failed or are ready. The list's fetchAll and
 * testItems overrides start a PrepareTask. Only when that task finds every needed download ready
 * does it call back into the base class through refreshAll or onItemsLoaded; otherwise it shows a
 * dialog or reports to the host's DownloadActionListener. While the fragment is resumed, a local
 * broadcast receiver turns progress for the stored download ids into per-video percentages in the
 * inherited statusMap and refreshes the adapter.
 */
package app.hazard;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import common.UriSupplier;
import common.VideoItem;

import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.lanrizo.theorytest.moto.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import videolist.BaseVideoFragment;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import host.HostActivity;

public class VideoDownloadFragment extends BaseVideoFragment {
    /**
     * Host and listener are the same attached context. They are set in onAttach and nulled in
     * onDetach, so both are null outside attachment.
     */
    private HostActivity host;
    private DownloadActionListener listener;
    /**
     * A new receiver is created on each onResume and unregistered in onPause, so registrations are
     * paired with the resumed period.
     */
    private DownloadStatusReceiver receiver;
    /**
     * Read by the receiver for the cgi-extra flag and the stored download ids. It is set in
     * onCreate, before any resume registers the receiver.
     */
    private SharedPreferences prefs;
    /**
     * Video id groups used by mapStatusToIds: 1–10, 11–20, 1–20, 21–32, 1–10 plus 21–32, and 1–32.
     * For example, with the cgi-extra setting on, progress for the stored all-videos download is
     * written to the 22 ids in baseAndExtraIds.
     */
    private Integer[] baseIds = new Integer[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
    private Integer[] extendedIds = new Integer[] {11, 12, 13, 14, 15, 16, 17, 18, 19, 20};
    private Integer[] allTheoryIds = new Integer[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};
    private Integer[] extraIds = new Integer[] {21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32};
    private Integer[] baseAndExtraIds = new Integer[]
            {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32};
    private Integer[] everyId = new Integer[]
            {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32};

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The attached activity is cast to both HostActivity and DownloadActionListener, so it
        // must be both or attachment throws ClassCastException.
        if (context instanceof Activity) {
            host = (HostActivity) context;
            listener = (DownloadActionListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        prefs = getActivity().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Dropping the references means the fragment holds no activity after detach.
        host = null;
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregisters the receiver registered in onResume, so broadcasts stop updating the list
        // while it is not in the foreground.
        if (receiver != null)
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.info_item).setVisible(false);
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.learning_curve_menu_item).setVisible(false);
        menu.findItem(R.id.case_studies_info_item).setVisible(false);

        // The restore-purchase action is shown only when AppHelper reports that this package name
        // is not the full package. The four items above are hidden on this screen either way.
        if (AppHelper.isNotFullPackage(getActivity().getPackageName()))
            host.setRestorePurchaseVisible(true);
        else
            host.setRestorePurchaseVisible(false);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        host.setToolbarTitle("Hazard Perception", false);

        // Clears percentages kept from before the pause, because broadcasts sent while the
        // receiver was unregistered were missed; new updates refill the map.
        if (statusMap != null)
            statusMap.clear();

        receiver = new DownloadStatusReceiver();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver,
                new IntentFilter("update_download_status_action"));
    }

    @Override
    protected void fetchAll() {
        // An empty item list with skipDownload set to true makes the task check the all-videos
        // download. When that download is ready, the task calls refreshAll, which runs the base
        // fetchAll.
        ArrayList<VideoItem> array = new ArrayList<>();
        PrepareTask task = new PrepareTask(this, listener, array, true);
        task.execute();
    }

    @Override
    protected void testItems(ArrayList<VideoItem> items) {
        // Non-empty item lists are checked first, and the task hands them on through onItemsLoaded
        // once they are ready. An empty list needs no videos, so it goes straight to the base
        // class.
        if (!items.isEmpty()) {
            PrepareTask task = new PrepareTask(this, listener, items, false);
            task.execute();
        } else {
            super.testItems(items);
        }
    }

    /**
     * Calls the base testItems directly, skipping this class's override, so a checked list is not
     * sent back through another PrepareTask.
     */
    public void onItemsLoaded(ArrayList<VideoItem> items) {
        super.testItems(items);
    }

    /**
     * Same bypass for fetchAll, used after the task confirms that the downloads are ready.
     */
    public void refreshAll() {
        super.fetchAll();
    }

    /**
     * Writes one status value for every video id the matching download covers; a download id that
     * matches none of the four leaves the map unchanged. The first match wins, in the order
     * primary, cgi extra, additional, all. With cgiExtra on, ids 11–20 come only from the
     * cgi-extra download, so the primary and all downloads cover 1–10 rather than 1–20.
     */
    private void mapStatusToIds(int status, long downloadId, boolean cgiExtra,
                                long primaryId, long additionalId, long allId, long cgiExtraId) {

        if (downloadId == primaryId) {
            if (cgiExtra) {
                for (int videoId : baseIds)
                    statusMap.put(videoId, status);
            } else {
                for (int videoId : allTheoryIds)
                    statusMap.put(videoId, status);
            }
        } else if (downloadId == cgiExtraId) {
            for (int videoId : extendedIds)
                statusMap.put(videoId, status);
        } else if (downloadId == additionalId) {
            for (int videoId : extraIds)
                statusMap.put(videoId, status);
        } else if (downloadId == allId) {
            if (cgiExtra) {
                for (int videoId : baseAndExtraIds)
                    statusMap.put(videoId, status);
            } else {
                for (int videoId : everyId)
                    statusMap.put(videoId, status);
            }
        }
    }

    /**
     * Puts the supplier into the fragment arguments under the key uri_supplier before returning
     * the new fragment.
     */
    public static VideoDownloadFragment newInstance(UriSupplier supplier) {
        Bundle arguments = new Bundle();
        arguments.putParcelable("uri_supplier", supplier);

        VideoDownloadFragment fragment = new VideoDownloadFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Static nested task, so it holds no implicit reference to the fragment. doInBackground
     * returns a result code that onPostExecute turns into a dialog, a listener callback or the
     * list load.
     */
    private static class PrepareTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Weak references let a destroyed fragment or listener be collected while the task runs.
         */
        private final WeakReference<VideoDownloadFragment> fragment;
        private final WeakReference<DownloadActionListener> listener;
        private ProgressDialog progressDialog;
        private ArrayList<VideoItem> items;
        /**
         * True when the task was started from fetchAll with an empty list. It forces the
         * all-videos check under the cgi-extra setting and picks refreshAll over onItemsLoaded on
         * success.
         */
        private boolean skipDownload;

        public PrepareTask(VideoDownloadFragment fragment, DownloadActionListener listener,
                           ArrayList<VideoItem> items, boolean skipDownload) {
            this.fragment = new WeakReference<>(fragment);
            this.listener = new WeakReference<>(listener);
            this.items = items;
            this.skipDownload = skipDownload;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // A list detached or re-created before this runs gives no verdict.
            VideoDownloadFragment list = fragment.get();
            FragmentActivity activity = list == null ? null : list.getActivity();
            if (activity == null)
                return -1;

            DownloadManager downloadManager = (DownloadManager)
                    activity.getSystemService(FragmentActivity.DOWNLOAD_SERVICE);
            SharedPreferences prefs = activity
                    .getSharedPreferences("app_settings", Context.MODE_PRIVATE);

            // Without the cgi-extra setting only the all-videos download is checked. With it,
            // which downloads matter depends on the items' filenames.
            boolean cgiExtra = prefs.getBoolean("use_extra_cgi_file", false);

            // Each target carries its preference key and its codes for active, missing and failed
            // downloads: 1, 2 and 3 for all videos, and 7, 8 and 9 for cgi extra. Result starts at
            // -1, meaning no verdict.
            DownloadTarget allVideosTarget = new DownloadTarget(0, "all_videos_downloading_id", -1, false, false, -1, 1, 2, 3);
            DownloadTarget cgiExtraTarget = new DownloadTarget(1, "cgi_extra_videos_downloading_id", -1, false, false, -1, 7, 8, 9);

            if (cgiExtra) {
                if (skipDownload)
                    allVideosTarget.enabled = true;

                for (VideoItem video : items) {
                    String videoFilename = video.getFilename();

                    if (videoFilename.startsWith("cgi")) {
                        // Keeps only digits and dots. A filename such as cgi7 yields 7, which
                        // enables the all-videos download, while cgi12 yields 12 and enables the
                        // cgi-extra download.
                        String cgiNumStr = videoFilename.replaceAll("[^\\d.]", "");

                        if (Integer.valueOf(cgiNumStr) <= 10)
                            allVideosTarget.enabled = true;
                        else
                            cgiExtraTarget.enabled = true;
                    } else if (videoFilename.startsWith("clip")) {
                        // Clip files count toward the all-videos download; filenames with neither
                        // prefix enable nothing.
                        allVideosTarget.enabled = true;
                    }

                    // Once both targets are enabled the scan can learn nothing more, so the rest
                    // of the list is skipped.
                    if (allVideosTarget.enabled && cgiExtraTarget.enabled)
                        break;
                }
            } else {
                allVideosTarget.enabled = true;
            }

            // The all-videos verdict is checked first and wins; the cgi-extra download is only
            // queried when the first check gave none. For example, an all-videos download that is
            // still running returns 1 even if the cgi-extra zip is missing.
            if (allVideosTarget.enabled) {
                checkDownloadStatus(activity, downloadManager, prefs, allVideosTarget);
                if (allVideosTarget.result >= 0)
                    return allVideosTarget.result;
            }

            if (cgiExtraTarget.enabled) {
                checkDownloadStatus(activity, downloadManager, prefs, cgiExtraTarget);
                if (cgiExtraTarget.result >= 0)
                    return cgiExtraTarget.result;
            }

            // Prepared flags are stored only when neither target gave a verdict. A target that was
            // never checked stores false.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("all_prepared", allVideosTarget.prepared);
            editor.putBoolean("cgi_extra_prepared", cgiExtraTarget.prepared);
            // commit writes synchronously, and this code runs on the background thread rather than
            // the main thread.
            editor.commit();

            // 13 means no checked target gave a verdict, and onPostExecute then loads the list.
            return 13;
        }

        /**
         * Sets infoHelper.result only for a missing zip, an active download or a failed download.
         * It sets prepared for a successful or mismatched record. An existing zip with no download
         * record for the stored id leaves both untouched, so the caller treats it as no verdict.
         */
        private void checkDownloadStatus(Context context, DownloadManager downloadManager,
                                         SharedPreferences prefs, DownloadTarget infoHelper) {
            String fullZipPathname = null;

            // kind is 0 or 1 for the two targets built in doInBackground, selecting the combined
            // zip path or the cgi zip path.
            switch (infoHelper.kind) {
                case 0:
                    fullZipPathname = AppHelper.getCombinedZipPath(context);
                    break;
                case 1:
                    fullZipPathname = AppHelper.getCgiVideosZipPath(context);
                    break;
            }

            File zipFile = new File(fullZipPathname);

            if (zipFile.exists()) {
                // The stored id defaults to -1 when none was saved.
                infoHelper.downloadingIdValue = prefs.getLong(infoHelper.prefKey, -1);

                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(infoHelper.downloadingIdValue);
                Cursor cursor = downloadManager.query(query);

                // A null or empty cursor means the download manager has no record for the stored
                // id, and no verdict is set.
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    long currentId = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));

                    // The query filtered by id, so a row with a different id is logged (also to
                    // analytics when the analytics preference is on) and then treated as prepared.
                    if (currentId != infoHelper.downloadingIdValue) {
                        if (prefs.getBoolean("analytics_enabled_current_value", true)) {
                            Bundle params = new Bundle();
                            params.putString("Description", "WARNING! currentId != infoHelper.downloadingIdValue");

                            FirebaseAnalytics.getInstance(context).logEvent("Nonstandard", params);
                        }

                        AppHelper.logMessage(context, "WARNING! currentId != infoHelper.downloadingIdValue");

                        infoHelper.prepared = true;
                    } else {
                        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

                        // Running, pending and paused all count as active; other statuses set
                        // nothing.
                        switch (status) {
                            case DownloadManager.STATUS_RUNNING:
                            case DownloadManager.STATUS_PENDING:
                            case DownloadManager.STATUS_PAUSED:
                                infoHelper.result = infoHelper.resultIfActive;

                                break;
                            case DownloadManager.STATUS_SUCCESSFUL:
                                infoHelper.prepared = true;

                                break;
                            case DownloadManager.STATUS_FAILED:
                                infoHelper.result = infoHelper.resultIfError;

                                break;
                        }
                    }
                }
                // The cursor is closed whether or not a row was read.
                if (cursor != null)
                    cursor.close();
            } else {
                // A missing zip gives the missing code, whatever the download manager would
                // report.
                infoHelper.result = infoHelper.resultIfMissing;
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground; the dialog stays up until
            // onPostExecute dismisses it.
            progressDialog = AppHelper.createProgressDialog(fragment.get().getActivity(),
                    "Processing videos");
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Integer result) {
            // A list detached or re-created meanwhile went with its activity and that activity's
            // windows (the dialog can't be cancelled, so nothing else detaches it); the list now
            // shown runs its own check.
            VideoDownloadFragment list = fragment.get();
            if (list == null || list.getActivity() == null)
                return;

            progressDialog.dismiss();

            // Codes 1 and 7 show a still-downloading dialog, 2 and 8 show a not-found dialog, 3
            // and 9 report a failure, and 13 loads the list. Any other value, such as -1, does
            // nothing beyond dismissing the progress dialog.
            switch (result) {
                case 1:
                    AppHelper.showAllVideosDownloadingDialog(fragment.get().getActivity()).show();

                    break;
                case 2:
                    AppHelper.showAllVideosNotFoundDialog(fragment.get().getActivity(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Option 1 goes with the all-videos not-found code 2; option 2
                                    // below goes with the cgi-extra code 8.
                                    listener.get().onOptionChosen(1);
                                }
                            }).show();

                    break;
                case 3:
                    // Failure codes map to 0 for all videos and to 1 for cgi extra.
                    reportResult(0);

                    break;
                case 7:
                    AppHelper.showDownloadingVideosDialog(fragment.get().getActivity()).show();

                    break;
                case 8:
                    AppHelper.showVideosNotFoundDialog(fragment.get().getActivity(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    listener.get().onOptionChosen(2);
                                }
                            }).show();

                    break;
                case 9:
                    reportResult(1);

                    break;
                case 13: // all requested videos are ready
                    VideoDownloadFragment f = fragment.get();

                    // The skipDownload flag chooses the load path: the base fetchAll for the
                    // empty-list start, or the checked items otherwise.
                    if (skipDownload)
                        f.refreshAll();
                    else
                        f.onItemsLoaded(items);

                    break;
            }
        }

        /**
         * Tells the listener which download failed, then shows the failure dialog on the
         * fragment's activity.
         */
        private void reportResult(int code) {
            listener.get().onPrepareResult(code);

            AppHelper.showVideosDownloadFailedDialog(fragment.get().getActivity()).show();
        }

        /**
         * Mutable per-download record filled in by checkDownloadStatus. result stays -1 until a
         * verdict is found, and doInBackground returns it only when it is 0 or more.
         */
        private static class DownloadTarget {
            public int kind;
            public String prefKey;
            public long downloadingIdValue;
            public boolean prepared;
            public boolean enabled;
            public int result;
            public int resultIfActive;
            public int resultIfMissing;
            public int resultIfError;

            public DownloadTarget(int kind, String prefKey, long downloadingIdValue,
                                  boolean enabled, boolean prepared, int result, int resultIfActive,
                                  int resultIfMissing, int resultIfError) {
                this.kind = kind;
                this.prefKey = prefKey;
                this.downloadingIdValue = downloadingIdValue;
                this.enabled = enabled;
                this.prepared = prepared;
                this.result = result;
                this.resultIfActive = resultIfActive;
                this.resultIfMissing = resultIfMissing;
                this.resultIfError = resultIfError;
            }
        }
    }

    /**
     * Inner, non-static receiver so it can write the fragment's statusMap and read prefs. It is
     * registered for the local update_download_status_action broadcast.
     */
    private class DownloadStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            long downloadId = intent.getLongExtra("download_id", -1);

            if (downloadId < 0) //download id not recognized
                return;

            int downloadStatus = intent.getIntExtra("download_status", -1);

            // A missing status extra gives -1, and the broadcast is then ignored.
            if (downloadStatus >= 0) {
                final boolean cgiExtra = prefs.getBoolean("use_extra_cgi_file", false);
                long additionalId = -1;
                long primaryId = -1;
                // Download ids are read from preferences on every broadcast, so a download started
                // after registration is still matched.
                long allId = prefs.getLong("all_videos_downloading_id", -1);
                long cgiExtraId = prefs.getLong("cgi_extra_videos_downloading_id", -1);
                boolean downloadFailed = false;

                switch (downloadStatus) {
                    case DownloadManager.STATUS_PENDING:
                        // Pending shows as 0 percent, and success below shows as 100.
                        mapStatusToIds(0, downloadId, cgiExtra,
                                primaryId, additionalId, allId, cgiExtraId);

                        break;
                    case DownloadManager.STATUS_PAUSED:
                    case DownloadManager.STATUS_RUNNING:
                        int current = intent.getIntExtra("bytes_downloaded_so_far", 0);
                        int total = intent.getIntExtra("total_size_bytes", -1);
                        // The product is taken as a long so that large files don't overflow int.
                        // For example, 50,000,000 of 200,000,000 bytes gives 5,000,000,000 /
                        // 200,000,000 = 25 percent.
                        int percentage = (int) ((current * 100L) / total);

                        mapStatusToIds(percentage, downloadId, cgiExtra,
                                primaryId, additionalId, allId, cgiExtraId);

                        break;
                    case DownloadManager.STATUS_SUCCESSFUL:
                        mapStatusToIds(100, downloadId, cgiExtra,
                                primaryId, additionalId, allId, cgiExtraId);

                        break;
                    case DownloadManager.STATUS_FAILED:
                        downloadFailed = true;

                        break;
                }

                if (downloadFailed) {
                    // A failed download clears every video's progress, not only the ids of the
                    // failed download.
                    statusMap.clear();
                }

                // The list redraws after each broadcast whose status is 0 or more, failures
                // included; the null check skips this when there is no adapter.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
