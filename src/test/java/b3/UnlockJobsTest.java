/*
 * Drives the unlock bottom sheet end to end with a paused main looper, so each click is followed
 * by idle() before anything is asserted. lockedTopics reads the locked count straight from
 * TestDatabase, and lockedRows reads it from the practice list, so a test can check the stored
 * state and the screen against each other. The sheet is found by its fragment tag, and its pager
 * pages by the "f"+index tags. The purchase test sends Play purchase broadcasts, then checks the
 * Firestore record, the BillingPreferences flags and the relaunch intent in turn.
 */
package b3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.facebook.FacebookActivity;
import com.facebook.internal.FacebookInitProvider;
import com.facebook.internal.NativeProtocol;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.lanrizo.theorytest.moto.R;
import com.lanrizo.theorytest.startscreen.MainActivity;
import com.lanrizo.theorytest.startscreen.UserDataSyncTest;
import com.lanrizo.theorytest.startscreen.onboarding.OnboardingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.util.Map;
import java.util.Stack;

import app.database.TestDatabase;
import billing.BillingManager;
import billing.BillingPreferences;
import items.Category;

/** The unlock sheet, its social rewards and the Play purchase path. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class UnlockJobsTest {

    /**
     * Runs every message queued on the paused main looper. Without it, posted UI work, fragment
     * transactions and listener callbacks would not have run when the next assertion reads the
     * screen.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the device gives the app at install: INTERNET granted, the Facebook SDK's init provider run. */
    @Before
    public void host() {
        // Signing out first keeps a user left signed in by another test from changing what the
        // screens show.
        FirebaseAuth.getInstance().signOut();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // This runs before each test builds its activity, so the SDK is set up before the share
        // page opens its dialog.
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.lanrizo.theorytest.moto.FacebookInitProvider");
    }

    /**
     * Opens a new TestDatabase on each call and counts locked categories there rather than on
     * screen. The count therefore reflects what a reward or purchase wrote even before any list
     * refreshes.
     */
    static int lockedTopics() {
        int locked = 0;
        for (Category c : new TestDatabase(RuntimeEnvironment.getApplication(), true).getCategories(true)) {
            if (c.isLocked()) locked++;
        }
        return locked;
    }

    /** Locked rows the practice screen shows (row type 3). */
    static int lockedRows(Activity main) {
        RecyclerView list = main.findViewById(R.id.groups_recyclerview);
        int rows = 0;
        // Checks each adapter position by its view type rather than by its bound view, so rows not
        // laid out on screen are counted as well.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (list.getAdapter().getItemViewType(i) == 3) rows++;
        }
        return rows;
    }

    static UnlockBottomSheet sheet(MainActivity main) {
        // If the sheet was never shown, findFragmentByTag gives null and getDialog() fails the
        // test right here.
        UnlockBottomSheet sheet = (UnlockBottomSheet) main.getSupportFragmentManager().findFragmentByTag("bottom_sheet_unlock_container");
        assertTrue(sheet.getDialog().isShowing());
        return sheet;
    }

    /**
     * Fails fast if the sheet no longer has exactly four pages. Jumping without smooth scroll and
     * then idling lets ViewPager2 create and attach the page fragment. ViewPager2 tags that
     * fragment "f" plus its item id, which by default equals the position.
     */
    static View page(UnlockBottomSheet sheet, int index) {
        ViewPager2 pager = sheet.requireView().findViewById(R.id.unlock_app_viewpager);
        assertEquals(4, pager.getAdapter().getItemCount());
        pager.setCurrentItem(index, false);
        idle();
        Fragment page = sheet.getChildFragmentManager().findFragmentByTag("f" + index);
        return page.requireView();
    }

    /**
     * Reaches the sheet the second way, through the drawer's unlock menu item, without opening the
     * drawer on screen.
     */
    static void openFromDrawer(MainActivity main) {
        NavigationView drawer = main.findViewById(R.id.navigation_view);
        drawer.getMenu().performIdentifierAction(R.id.unlock_item, 0);
        idle();
    }

    @Test
    public void lockedTopicOpensTheSheetWhoseLikeAndFacebookShareEachUnlockTheNextTopic() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        idle();
        // A fresh install starts with two locked topics on the practice screen.
        assertEquals(2, lockedRows(main));
        RecyclerView list = main.findViewById(R.id.groups_recyclerview);
        // The loop below walks to the first row of type 3 and has no bound of its own; the
        // assertion above guarantees such a row exists.
        int row = 0;
        while (list.getAdapter().getItemViewType(row) != 3) row++;
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        idle();
        UnlockBottomSheet sheet = sheet(main);

        // the offer: billing answers unavailable, so no price, the buy button stays disabled, nothing unlocks
        View offer = page(sheet, 0);
        assertFalse(offer.findViewById(R.id.buy_button).isEnabled());
        assertEquals(View.GONE, offer.findViewById(R.id.price_view).getVisibility());
        assertFalse(new BillingPreferences(main).getHasPremiumAccess());
        assertEquals(2, lockedTopics());

        // Page 1 starts an ACTION_VIEW intent and unlocks a topic at once, without waiting for any
        // result, so the count goes from 2 to 1.
        page(sheet, 1).findViewById(R.id.unlock_one_topic_textview).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
        assertEquals(1, lockedTopics());

        // Page 2 opens the share dialog activity instead and unlocks nothing until that dialog
        // returns, so the count stays at 1.
        page(sheet, 2).findViewById(R.id.unlock_one_topic_textview).performClick();
        idle();
        Intent dialog = shadowOf(main).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals(1, lockedTopics());
        // the user posts: the share dialog reports success
        shadowOf(main).receiveResult(dialog, Activity.RESULT_OK, NativeProtocol.createProtocolResultIntent(dialog, new Bundle(), null));
        // Once the OK result has been delivered and idled, the last locked topic unlocks and the
        // count reaches 0.
        idle();
        assertEquals(0, lockedTopics());

        // Taking the activity through stop and restart makes the practice list reload, so the
        // screen now agrees with the database: no locked rows.
        controller.pause().stop().restart().start().resume();
        idle();
        assertEquals(0, lockedRows(main));
    }

    @Test
    public void aRewardGrantedTwiceUnlocksOnce() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        openFromDrawer(main);
        View twitter = page(sheet(main), 3).findViewById(R.id.unlock_one_topic_textview);
        // The two clicks come before any idle, like a double tap. Only one topic may unlock: the
        // count must go from 2 to 1, not to 0.
        twitter.performClick();
        twitter.performClick();
        idle();
        // getNextStartedActivity pops the intent it returns, so this checks only that at least one
        // activity was started.
        assertNotNull(shadowOf(main).getNextStartedActivity());
        assertEquals(1, lockedTopics());
    }

    /**
     * Builds the JSON of a Play purchase from the token and the given purchaseState. It sends that
     * JSON as a PURCHASES_UPDATED broadcast with response code 0 and the data and signature
     * extras, then idles so the work the broadcast triggers finishes.
     */
    static void playReports(String token, int purchaseState) {
        String json = "{\"orderId\":\"GPA." + token + "\",\"packageName\":\"com.lanrizo.theorytest.moto\",\"productId\":\"sub_application\","
                + "\"purchaseTime\":1700000000000,\"purchaseState\":" + purchaseState + ",\"purchaseToken\":\"" + token + "\",\"acknowledged\":false}";
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED")
                .putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", "sig"));
        idle();
    }

    /**
     * Reads the Firestore document written for a purchase, whose id is "google_" plus the token.
     * getData() is null when no such document exists, which is what the pending case asserts.
     */
    static Map<String, Object> purchaseRecord(String token) {
        return FirebaseFirestore.getInstance().collection("purchases").document("google_" + token).get().getResult().getData();
    }

    /** Own sandbox: the billing LiveData it leaves paid are process-wide and would replay into later tests. */
    @Test
    @Config(instrumentedPackages = "billing")
    public void onlyAPaidPurchaseFromPlayRunsTheUnlockPath() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        MainActivity.launchFacebookLogin(main);
        // The uid of this sign-in is what the purchase record must carry in its user field.
        String uid = UserDataSyncTest.signIn(main, "buyer@example.com").getUid();
        openFromDrawer(main);
        sheet(main);
        BillingPreferences entitlements = new BillingPreferences(main);

        // A purchase in state 4 must change nothing: no premium access, no Firestore record and no
        // relaunch.
        playReports("pending-1", 4);
        assertFalse(entitlements.getHasPremiumAccess());
        assertNull(purchaseRecord("pending-1"));
        assertNull(shadowOf(main).getNextStartedActivity());

        playReports("paid-1", 0);
        // Reads BillingManager's private static pendingPurchases stack by reflection. Because the
        // field is static, get(null) is used. peek() shows that the paid purchase is on top.
        java.lang.reflect.Field queue = BillingManager.class.getDeclaredField("pendingPurchases");
        queue.setAccessible(true);
        assertEquals("paid-1", ((Stack<com.android.billingclient.api.Purchase>) queue.get(null)).peek().getPurchaseToken());
        // The record ties the purchase to the signed-in user and starts out not expired.
        Map<String, Object> record = purchaseRecord("paid-1");
        assertEquals(uid, record.get("user"));
        assertEquals(Boolean.FALSE, record.get("is_expired"));
        assertTrue(entitlements.isBillingEnabled() && entitlements.isSubscriptionEnabled());
        // The unlock path relaunches onboarding with FLAG_ACTIVITY_CLEAR_TASK, so the whole task
        // restarts from its first screen.
        Intent relaunch = shadowOf(main).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Premium access is only asserted after a further idle, because part of the path may still
        // be queued when the relaunch intent goes out.
        idle();
        assertTrue(entitlements.getHasPremiumAccess());
    }
}
