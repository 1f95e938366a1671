/*
 * Drives MainActivity's hazard perception screen with a paused main looper. It checks the locked
 * info screen, the download offer, and the zip download with its progress, fallback address and
 * completion. It also checks a screen turn during the zip check. The helpers open the screen,
 * advance the looper, build a zip and read list rows. The private helpers follow the download
 * request the app queues and run the service it starts, which Robolectric does not run by itself.
 */
package app.hazard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.lanrizo.theorytest.auxiliary.DownloadResource;
import com.lanrizo.theorytest.download.DownloadService;
import com.lanrizo.theorytest.moto.R;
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
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import activity.HazardPerceptionDatabase;
import b3.UnlockBottomSheet;

/**
 * In paused mode, posted and delayed tasks run only when idle() or play() advances the main
 * looper. Each step of a test therefore decides when the app's callbacks happen.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class HazardJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advances the looper clock so tasks delayed up to millis run. The tests use 1000 after
     * changing a download's state, so delayed work sees the change.
     */
    public static void play(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The zip of placeholder clips a finished download leaves: stored entries "<name>.mp4". */
    public static void putZip(File file, String... names) throws Exception {
        // STORED entries must have their size and CRC set before putNextEntry, or ZipOutputStream
        // throws. The entries go under videos/.
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : names) {
                byte[] data = ("placeholder clip " + name).getBytes();
                ZipEntry entry = new ZipEntry("videos/" + name + ".mp4");
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(data.length);
                CRC32 crc = new CRC32();
                crc.update(data);
                entry.setCrc(crc.getValue());
                out.putNextEntry(entry);
                out.write(data);
            }
        }
    }

    /** MainActivity with the drawer's Hazard perception item picked. */
    public static ActivityController<MainActivity> openHazardPerception(Application app) {
        // Runs AsyncTask work inline on the calling thread, so background work finishes within the
        // idle() calls.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                MainActivity.createTutorialIntent(app, false)).setup();
        idle();
        NavigationView nav = c.get().findViewById(R.id.navigation_view);
        // performIdentifierAction returns true only if the menu item was handled, and handling it
        // is what selects the screen.
        assertTrue(nav.getMenu().performIdentifierAction(R.id.hpt_item, 0));
        idle();
        return c;
    }

    public static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The list row of the clip at this position, laid out. */
    public static View row(Fragment list, int position) {
        RecyclerView rows = list.requireView().findViewById(com.lanrizo.hptlibrary.R.id.videos_recyclerview);
        // Measuring and laying out the RecyclerView makes it create row views; without this,
        // findViewByPosition returns null. A 2000-pixel height lays out rows far enough to include
        // position 31.
        rows.measure(1000, 2000);
        rows.layout(0, 0, 1000, 2000);
        return rows.getLayoutManager().findViewByPosition(position);
    }

    public static String status(Fragment list, int position) {
        return ((TextView) row(list, position).findViewById(com.lanrizo.hptlibrary.R.id.video_status_textview))
                .getText().toString();
    }

    @Before
    public void storageMounted() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Runs the download service the app started, as the host would, for the download it follows. */
    private DownloadService runService(DownloadManager.Request download) {
        // Marks the request as running and keeps the last service intent that was started, since
        // the app may start several. That intent is then run through onCreate and onStartCommand.
        shadowOf(download).setStatus(DownloadManager.STATUS_RUNNING);
        Intent started = null;
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) started = next;
        return Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1).get();
    }

    private DownloadManager.Request awaitDownload(ShadowDownloadManager downloads, int count) throws InterruptedException {
        // Polls up to 500 times, idling the looper and sleeping 10 ms each time (about 5 s in
        // all), until count requests exist. It then fetches the request whose id the app stored in
        // all_videos_downloading_id.
        for (int i = 0; i < 500 && downloads.getRequestCount() < count; i++) {
            idle();
            Thread.sleep(10);
        }
        assertEquals(count, downloads.getRequestCount());
        return downloads.getRequest(app.getSharedPreferences("app_settings", 0).getLong("all_videos_downloading_id", -1));
    }

    @Test
    public void lockedInfoOffersUnlockAndApp_unlockedListDownloadsZipWithProgressAndFallback() throws Exception {
        // Registers a store activity for market: links so the visit button's intent resolves and
        // is recorded as started.
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Store");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("market");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, filter);
        ActivityController<MainActivity> c = openHazardPerception(app);
        MainActivity main = c.get();
        Fragment info = shown(main);
        assertTrue(info instanceof VisitHptAppFragment);

        // While the clips are locked, one option opens the unlock bottom sheet and the other opens
        // the store page. A pause and resume keeps the info screen.
        info.requireView().findViewById(R.id.show_theory_test_with_hpt_app_linearlayout).performClick();
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("bottom_sheet_unlock_container") instanceof UnlockBottomSheet);
        info.requireView().findViewById(R.id.visit_hpt_app_linearlayout).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertTrue(opened.getDataString(), opened.getDataString().startsWith("market://details?id=com.lanrizo.hazardperceptiontest"));
        c.pause().resume();
        idle();
        assertTrue(shown(main) instanceof VisitHptAppFragment);

        // unlocked: the list finds no zip and offers the download
        new HazardPerceptionDatabase(app).unlockAll();
        // A saved link that is valid for an hour lets the resumed screen switch to the list. The
        // list finds no zip and shows an offer, whose positive button starts the download from
        // that link.
        AppHelper.saveLinkReplacingSameType(app, new DownloadResource("https://signed.example/combined.zip",
                System.currentTimeMillis() + 3600000L, 0));
        c.pause().resume();
        idle();
        Fragment list = shown(main);
        assertTrue(list instanceof VideoDownloadFragment);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        DownloadManager.Request first = awaitDownload(downloads, 1);
        assertEquals("https://signed.example/combined.zip", shadowOf(first).getUri().toString());
        DialogFragment progress = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("download_file_dialog_fragment");

        // Progress of 500 out of 1000 bytes shows as 50% on the first row, on row 31 and in the
        // floating progress dialog. One download therefore drives every clip's status.
        DownloadService service = runService(first);
        shadowOf(first).setBytesSoFar(500);
        shadowOf(first).setTotalSize(1000);
        play(1000);
        assertEquals("Downloading: 50%", status(list, 0));
        assertEquals("Downloading: 50%", status(list, 31));
        assertEquals(50, ((ProgressDialog) progress.getDialog()).getProgress());
        assertTrue(progress.getDialog().isShowing() && progress.getDialog().getWindow().isFloating());

        // a failed download starts again from the other address
        shadowOf(first).setStatus(DownloadManager.STATUS_FAILED);
        play(1000);
        // The service stops itself, and the next request must target VIDEOS[0].primaryUrl.
        assertTrue(shadowOf(service).isStoppedBySelf());
        DownloadManager.Request second = awaitDownload(downloads, 2);
        assertEquals(MainActivity.VIDEOS[0].primaryUrl, shadowOf(second).getUri().toString());

        service = runService(second);
        // The zip is written at the request's destination before success is reported. On success
        // the progress dialog goes away, rows read Not tested yet, and the combined zip exists at
        // its path.
        putZip(new File(shadowOf(second).getDestination().getPath()), "cgi1", "cgi2");
        shadowOf(second).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        play(1000);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("download_file_dialog_fragment"));
        assertEquals("Not tested yet", status(list, 0));
        assertTrue(new File(AppHelper.getCombinedZipPath(app)).exists());

        // present: the list is shown with no offer
        c.pause().resume();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Not tested yet", status(shown(main), 1));
    }

    @Test
    public void screenTurnedWhileTheZipCheckRunsLeavesTheCheckToTheNewList() {
        new HazardPerceptionDatabase(app).unlockAll();
        ActivityController<MainActivity> c = openHazardPerception(app);
        // The offer shown on opening is dismissed, so the later assertion can only pass if a new
        // dialog shows.
        ShadowDialog.getLatestDialog().dismiss();
        // the resumed list's check answers only after the screen is re-created
        c.pause().resume();
        // Recreating replaces the list fragment. After idling, a new VideoDownloadFragment is in
        // the container and its offer dialog is showing.
        c.recreate();
        idle();
        assertTrue(shown(c.get()) instanceof VideoDownloadFragment);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
