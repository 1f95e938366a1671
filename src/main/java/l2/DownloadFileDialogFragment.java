/*
 * Tracks one download in a horizontal progress dialog. newInstance stores the download id in the
 * arguments. While the fragment is started, a local receiver handles
 * "update_download_status_action" intents and ignores those for other ids. A success or failure
 * status dismisses the fragment, and any other status sets the percentage from the byte counts.
 * Because the receiver is registered in onStart and removed in onStop, no updates arrive while the
 * fragment is stopped.
 */
package l2;

import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Shows the progress of one video zip download from DownloadService's status broadcasts, in a
 * progress dialog (the fragment's dialog). It leaves once the download has succeeded or failed; the
 * dialog can be hidden with Back.
 */
public class DownloadFileDialogFragment extends DialogFragment {

    private ProgressDialog progressDialog;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent without a download_id reads as -1, which matches only a stored id of -1.
            if (intent.getLongExtra("download_id", -1) != getArguments().getLong("download_id")) {
                return;
            }
            int status = intent.getIntExtra("download_status", -1);
            if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                // dismissAllowingStateLoss does not throw if the activity has already saved its
                // state.
                dismissAllowingStateLoss();
                return;
            }
            int total = intent.getIntExtra("total_size_bytes", -1);
            // A missing or zero total leaves the bar as it is, so there is never a division by
            // zero.
            if (total > 0) {
                // Multiplying as a long keeps large byte counts from overflowing. For example,
                // 30,000,000 of 60,000,000 bytes gives 3,000,000,000L / 60,000,000 = 50.
                progressDialog.setProgress((int) (intent.getIntExtra("bytes_downloaded_so_far", 0) * 100L / total));
            }
        }
    };

    public static DownloadFileDialogFragment newInstance(long downloadId) {
        Bundle args = new Bundle();
        args.putLong("download_id", downloadId);

        DownloadFileDialogFragment fragment = new DownloadFileDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        progressDialog = new ProgressDialog(requireActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage("Downloading videos");
        // The maximum of 100 matches the percentage the receiver computes.
        progressDialog.setMax(100);
        return progressDialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        LocalBroadcastManager.getInstance(requireContext())
                .registerReceiver(receiver, new IntentFilter("update_download_status_action"));
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(receiver);

        super.onStop();
    }
}
