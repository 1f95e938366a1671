/*
 * Keeps the signed-in user's app state in step with Firestore in both directions: settings and
 * reward flags, flagged questions, test logs with their answers, and purchases. Downloads come
 * through snapshot listeners started by startListeners. These merge newer remote data into the
 * local TestDatabase, the HazardPerceptionDatabase and the app_settings SharedPreferences. Uploads
 * come from the sync methods, which push only rows or settings marked as needing upload and clear
 * that mark once the write succeeds. The app_settings_need_upload preference links the two sides:
 * createSharingLink sets it, and uploadSettings runs after every applied settings snapshot.
 */
package com.lanrizo.theorytest.startscreen;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import b3.SocialRewards;

import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;

import app.database.AnswerRecord;
import app.database.FlaggedQuestion;
import app.database.OwnedItem;
import app.database.TestDatabase;
import app.database.TestLog;

import activity.HazardPerceptionDatabase;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds one Firestore instance, the app_settings preferences and both local stores, and shares
 * them between the listener callbacks and the upload methods, so every merge and upload mark goes
 * through the same objects.
 */
public class UserDataSync {

    /**
     * Callback that the test-log listener runs after a snapshot containing at least one added log
     * document; no other listener or upload calls it.
     */
    public interface OnSyncComplete {
        void onComplete();
    }

    private Context context;
    private FirebaseFirestore firestore;
    /**
     * Preferences file app_settings; holds the reset times, reward flags, sharing URL, referral
     * count and the app_settings_need_upload mark that uploadSettings checks.
     */
    private SharedPreferences prefs;
    private TestDatabase localDatabase;
    private HazardPerceptionDatabase productStore;

    /**
     * Registrations of the four snapshot listeners, null while not listening; ownedItemsListener
     * also stays null when previous purchases were already imported at start time.
     */
    private ListenerRegistration settingsListener;
    private ListenerRegistration flagsListener;
    private ListenerRegistration testLogsListener;
    private ListenerRegistration ownedItemsListener;

    /**
     * Opens both local stores from the app_settings preferences, then requests a sharing link, so
     * a signed-in user gets a new short-link request each time an instance is built.
     */
    public UserDataSync(Context context, FirebaseFirestore firestore) {
        this.context = context;
        this.firestore = firestore;
        this.prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);

        // Read with a default of true, so on a fresh install the TestDatabase is built as if
        // primary categories were chosen.
        boolean primaryCategoriesChosen = prefs.getBoolean("are_primary_categories_chosen", true);
        this.localDatabase = new TestDatabase(context, primaryCategoriesChosen);
        this.productStore = new HazardPerceptionDatabase(context);

        createSharingLink(context, prefs);
    }

    /**
     * Builds a short dynamic link whose target carries the user's uid as the referrer parameter.
     * On success it stores the link as sharing_url and sets app_settings_need_upload, so the next
     * uploadSettings call copies it into the AB map on Firestore. Failures are only logged, and no
     * retry is scheduled here.
     */
    public static void createSharingLink(Context context, final SharedPreferences prefs) {

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Without a signed-in user there is no uid to embed, so no link is requested.
        if (user == null) {
            return;
        }

        final String name = user.getUid();

        String domainUrl = "https://www.app-site.example/apps/driving-theory-test-uk-iphone-mac-android/?referrer=" + name;
        FirebaseDynamicLinks.getInstance().createDynamicLink().setLink(Uri.parse(domainUrl))
                .setDomainUriPrefix("https://links.app-site.example/car_moto")
                .setAndroidParameters(new DynamicLink.AndroidParameters.Builder("com.example.theorytest").build())
                .setIosParameters(new DynamicLink.IosParameters.Builder("uk.co.example.iOS.carTest").setAppStoreId("YOUR_APP_STORE_ID").build())
                .setGoogleAnalyticsParameters(new DynamicLink.GoogleAnalyticsParameters.Builder().setSource("YOUR_ANALYTICS_ID").setMedium("Referral").setCampaign("YOUR_ANALYTICS_TOKEN").build())
                .buildShortDynamicLink(2)
                .addOnCompleteListener(new OnCompleteListener<ShortDynamicLink>() {
                    @Override
                    public void onComplete(Task<ShortDynamicLink> task) {
                        if (task.isSuccessful()) {
                            Uri result = task.getResult().getShortLink();
                            // Setting the upload mark here is what gets the new URL written
                            // remotely; otherwise uploadSettings would skip once its mark had been
                            // cleared.
                            prefs.edit().putString("sharing_url", result.toString()).putBoolean("app_settings_need_upload", true).apply();
                        } else {
                            // The stored URL and the upload mark stay unchanged on failure; a
                            // message is logged only when the task carries an exception.
                            Exception exception = task.getException();
                            if (exception != null) {
                                AppHelper.logMessage(context, "buildShortDynamicLink(): " + exception);
                                Log.w("firestore_tag", "buildShortDynamicLink().", exception);
                            }
                        }
                    }
                });
    }

    /**
     * Stamps last_sync_update_time with the current wall-clock milliseconds; called after each
     * applied snapshot and each upload marked done, including marks cleared after a
     * permission-denied failure.
     */
    private void updateLastSyncTime() {
        long timeNow = System.currentTimeMillis();
        prefs.edit().putLong("last_sync_update_time", timeNow).apply();
    }

    /**
     * Merges a settings document into local state. Each key is optional and is handled only if
     * present. Numbers are only ever raised and boolean rewards only ever granted, so a remote
     * false or a smaller number never undoes local progress. It expects an existing snapshot,
     * because getData() is read straight into containsKey calls; startListeners checks exists()
     * first.
     */
    public void applySettings(DocumentSnapshot snapshot) {
        Map<String, Object> userData = snapshot.getData();

        if (userData.containsKey("referralCount")) {
            Long referralCount = (Long) userData.get("referralCount");
            long previousReferralCount = prefs.getLong("referral_count", 0);
            // Example: stored 2, remote 3 → 3 is committed and one referral bonus is granted; a
            // later snapshot still saying 3 grants nothing, so the bonus is not repeated.
            if (referralCount > previousReferralCount) {
                // commit() writes synchronously, so the new count is persisted before
                // grantReferralBonus runs against the same prefs.
                prefs.edit().putLong("referral_count", referralCount).commit();
                SocialRewards.grantReferralBonus(context, prefs);
            }
        }

        if (userData.containsKey("AB")) {
            // AB holds per-database reset times and the sharing URL, the same shape that
            // uploadSettings writes.
            Map<String, Object> dbInfoData = (Map<String, Object>) userData.get("AB");

            if (dbInfoData.containsKey("lastReset")) {
                long lastResetTime = ((Number) dbInfoData.get("lastReset")).longValue();
                // A remote reset newer than the last one applied here means statistics were reset
                // elsewhere. Example: stored 1000, remote 2000 → attempts are reset, tests and
                // logs before 2000 are deleted, answer results are recomputed, hazard progress is
                // reset and 2000 is stored. A repeat snapshot with 2000 fails the > test and
                // changes nothing.
                if (lastResetTime > prefs.getLong("statistics_last_reset_time", 0)) {
                    boolean deleteData = true;
                    localDatabase.resetAttempts(deleteData);

                    localDatabase.deleteTestsBefore(lastResetTime);
                    localDatabase.deleteLogsBefore(lastResetTime);

                    // Recomputed after the deletions, so the answer results reflect only the logs
                    // that remain.
                    localDatabase.updateAnswerResults();

                    productStore.resetProgress();

                    // Stored last, so if any step above throws, the reset is applied again on the
                    // next snapshot.
                    prefs.edit().putLong("statistics_last_reset_time", lastResetTime).apply();
                }
            }

            if (dbInfoData.containsKey("lastFlagReset")) {
                long lastFlagResetTime = ((Number) dbInfoData.get("lastFlagReset")).longValue();
                if (lastFlagResetTime > prefs.getLong("flags_last_reset_time", 0)) {
                    // Flags dated before the remote reset time are cleared, and the time is then
                    // stored so the same reset is applied only once.
                    localDatabase.resetFlagsBefore(prefs, lastFlagResetTime);

                    prefs.edit().putLong("flags_last_reset_time", lastFlagResetTime).apply();
                }
            }

            if (dbInfoData.containsKey("sharingURL")) {
                String sharingUrl = (String) dbInfoData.get("sharingURL");
                // An empty remote URL is ignored, which leaves any locally created link in place.
                if (!TextUtils.isEmpty(sharingUrl)) {
                    prefs.edit().putString("sharing_url", sharingUrl).apply();
                }
            }
        }

        // A remote true grants the reward; a remote false is ignored, so a reward earned locally
        // but not yet uploaded is kept. The same rule applies to the three keys below.
        if (userData.containsKey("fbLike")) {
            boolean visitedFacebookPage = (boolean) userData.get("fbLike");
            if (visitedFacebookPage) {
                SocialRewards.grantLikeFacebook(context, prefs, false);
            }
        }

        if (userData.containsKey("fbShare")) {
            boolean sharedFacebook = (boolean) userData.get("fbShare");
            if (sharedFacebook) {
                SocialRewards.grantShareFacebook(context, prefs, false);
            }
        }

        if (userData.containsKey("rated")) {
            boolean addedRate = (boolean) userData.get("rated");
            if (addedRate) {
                SocialRewards.grantRate(context, prefs, false);
            }
        }

        // The newsletter key carries the Twitter sharing reward; uploadSettings fills it from
        // sharing_on_twitter_done, so the value round-trips to the same reward.
        if (userData.containsKey("newsletter")) {
            boolean sentNewsletter = (boolean) userData.get("newsletter");
            if (sentNewsletter) {
                SocialRewards.grantShareTwitter(context, prefs, false);
            }
        }

        // maxV only raises the stored max_firestore_version (default 1); a smaller remote value is
        // ignored.
        if (userData.containsKey("maxV")) {
            Long maxVersionLong = (Long) userData.get("maxV");
            int maxVersion = maxVersionLong.intValue();

            int storedMaxVersion = prefs.getInt("max_firestore_version", 1);
            if (maxVersion > storedMaxVersion) {
                prefs.edit().putInt("max_firestore_version", maxVersion).apply();
            }
        }
    }

    /**
     * Detaches each active listener and nulls its field, so calling this twice, or before
     * startListeners, does nothing extra.
     */
    public void removeListeners() {
        if (settingsListener != null) {
            settingsListener.remove();
            settingsListener = null;
        }

        if (flagsListener != null) {
            flagsListener.remove();
            flagsListener = null;
        }

        if (testLogsListener != null) {
            testLogsListener.remove();
            testLogsListener = null;
        }

        if (ownedItemsListener != null) {
            ownedItemsListener.remove();
            ownedItemsListener = null;
        }
    }

    /**
     * Attaches snapshot listeners for settings, flags, test logs and, when needed, purchases, all
     * scoped to the current uid. Existing listeners are removed first, so repeated calls never
     * leave duplicates firing. Without a signed-in user the method returns after that removal,
     * leaving nothing attached.
     */
    public void startListeners(final OnSyncComplete callback) {

        removeListeners();

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) return;

        final String uID = user.getUid();

        // Listens to the user's ttUK settings document, the same document that uploadSettings
        // writes with merge.
        settingsListener = firestore
                .collection("users")
                .document(uID)
                .collection("apps")
                .document("ttUK")
                .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(DocumentSnapshot snapshot, FirebaseFirestoreException e) {
                        if (e != null) {
                            AppHelper.logMessage(context, "(Settings) Listen failed: " + e);
                            Log.w("firestore_tag", "(Settings) Listen failed.", e);
                            return;
                        }
                        // A missing document leads to no apply and no upload. Snapshots with
                        // pending local writes are skipped because they echo this client's own
                        // unconfirmed changes rather than server state.
                        if (snapshot == null || !snapshot.exists()) {
                        } else if (!snapshot.getMetadata().hasPendingWrites()) {

                            applySettings(snapshot);
                            // Uploads after applying, so local values the server lacks are sent
                            // back. uploadSettings writes only while app_settings_need_upload is
                            // set, which keeps its own write from starting an endless
                            // apply-and-upload loop.
                            uploadSettings(uID);

                            updateLastSyncTime();
                        }
                    }
                });

        // The db == AB and v <= 1 filters match the fields that syncFlagInfo writes on each flag
        // document.
        flagsListener = firestore
                .collection("users")
                .document(uID)
                .collection("apps")
                .document("ttUK")
                .collection("FlagInfo")
                .whereEqualTo("db", "AB")
                .whereLessThanOrEqualTo("v", 1)
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(QuerySnapshot snapshots, FirebaseFirestoreException e) {
                        if (e != null) {
                            AppHelper.logMessage(context, "(Flags) Listen failed: " + e);
                            Log.w("firestore_tag", "(Flags) Listen failed.", e);
                            return;
                        }

                        if (snapshots.getMetadata().hasPendingWrites()) {
                            return;
                        }

                        // The first pass collects the ids of added or modified documents, so the
                        // matching local rows can be fetched in one query rather than one per
                        // flag.
                        List<String> acceptedIDs = new ArrayList<String>();
                        for (DocumentChange dc : snapshots.getDocumentChanges()) {
                            switch (dc.getType()) {
                                case ADDED:
                                case MODIFIED:
                                    acceptedIDs.add(dc.getDocument().getId());
                                    break;
                            }
                        }
                        // Stops before building the clause; with no ids, the last-character
                        // replacement would turn the opening parenthesis into a closing one.
                        if (acceptedIDs.isEmpty()) {
                            return;
                        }

                        StringBuilder acceptedIDsCsv = new StringBuilder();
                        // Builds the SQL IN clause for getFlaggedQuestions. Example: ids a and b
                        // first give accepted_id IN ('a','b', and the final comma then becomes the
                        // closing parenthesis.
                        acceptedIDsCsv.append("accepted_id").append(" IN (");
                        for (int i = 0; i < acceptedIDs.size(); i++) {
                            String cid = acceptedIDs.get(i);
                            // quotes are doubled so an id cannot break out of the SQL literal
                            acceptedIDsCsv.append('\'').append(cid.replace("'", "''")).append('\'').append(',');
                        }
                        acceptedIDsCsv.replace(acceptedIDsCsv.length() - 1, acceptedIDsCsv.length(), ")");      // replaces last ',' with ')'

                        HashMap<String, FlaggedQuestion> flaggedMapLocal = localDatabase.getFlaggedQuestions(acceptedIDsCsv.toString());
                        for (DocumentChange dc : snapshots.getDocumentChanges()) {
                            switch (dc.getType()) {
                                case ADDED:
                                case MODIFIED:

                                    String docID = dc.getDocument().getId();
                                    Map<String, Object> flagData = dc.getDocument().getData();
                                    // Each flag document is read as carrying a numeric date and a
                                    // boolean flagged field, as syncFlagInfo writes them.
                                    long dateOnFirebase = ((Number) flagData.get("date")).longValue();

                                    // Only flags that have a local row are updated; a remote flag
                                    // whose id has no local row is skipped.
                                    if (flaggedMapLocal.containsKey(docID)) {
                                        FlaggedQuestion flaggedFromLocalDb = flaggedMapLocal.get(docID);  // update if newer
                                        // The newer date wins. Example: remote date 500 over local
                                        // 400 overwrites the local state, while an equal or older
                                        // remote date leaves it alone, which also ignores echoes
                                        // of this device's own uploads.
                                        if (dateOnFirebase > flaggedFromLocalDb.getDate()) {

                                            boolean isFlagged = (boolean) flagData.get("flagged");
                                            localDatabase.updateFlag(flaggedFromLocalDb.getId(), isFlagged, dateOnFirebase, false);
                                        }
                                    }

                                // ADDED and MODIFIED fall through into this case, whose break ends
                                // the switch.
                                case REMOVED:
                                    // does nothing now
                                    break;
                            }
                        }

                        updateLastSyncTime();
                    }
                });

        // Listens to TestLogs documents with the same db and v filters that syncTestLogs writes.
        testLogsListener = firestore
                .collection("users")
                .document(uID)
                .collection("apps")
                .document("ttUK")
                .collection("TestLogs")
                .whereEqualTo("db", "AB")
                .whereLessThanOrEqualTo("v", 1)
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(QuerySnapshot value, FirebaseFirestoreException e) {
                        if (e != null) {
                            AppHelper.logMessage(context, "(Tests) Listen failed: " + e);
                            Log.w("firestore_tag", "(Tests) Listen failed.", e);
                            return;
                        }

                        if (value.getMetadata().hasPendingWrites()) {
                            return;
                        }

                        boolean needsRegrading = false;
                        boolean added = false;
                        // Dates of logs already stored locally; a remote log whose date is in this
                        // list is not inserted again.
                        List<Long> testDatesOfLocalTestLogs = localDatabase.getTestLogDateList();

                        for (DocumentChange change : value.getDocumentChanges()) {
                            // Firestore reports every existing document as ADDED in the first
                            // snapshot, so this branch also performs the initial download.
                            if (change.getType() == DocumentChange.Type.ADDED) {

                                // test log documents are keyed by the test date
                                String dateString = change.getDocument().getId();

                                Number number = null;
                                try {
                                    // The document id is the date that syncTestLogs wrote with
                                    // String.valueOf, so it parses back to the same long.
                                    number = NumberFormat.getInstance().parse(dateString);
                                } catch (ParseException e1) {
                                    e1.printStackTrace();
                                }
                                long date = number.longValue();

                                if (!testDatesOfLocalTestLogs.contains(date)) {
                                    Map<String, Object> data = change.getDocument().getData();

                                    long duration = ((Number) data.get("duration")).longValue();
                                    boolean isMock = (boolean) data.get("isMock");

                                    // result defaults to 0 when it is missing or not a number;
                                    // duration, isMock and vehicleIndex are read without such a
                                    // check.
                                    double testResult = 0;
                                    Object testResultObject = data.get("result");
                                    if (testResultObject instanceof Number) {
                                        Number testResultNumber = (Number) testResultObject;
                                        testResult = testResultNumber.doubleValue();
                                    }

                                    long vehicleIndex = (Long) data.get("vehicleIndex");

                                    // A positive row id means the insert took effect; only then
                                    // are the answers saved under the same date and regrading
                                    // scheduled.
                                    long rowID = localDatabase.insertTestLog(date, duration, isMock, testResult, vehicleIndex, false);
                                    if (rowID > 0) {
                                        Map<String, Object> testAnswers = (Map<String, Object>) data.get("questions");
                                        if (!testAnswers.isEmpty()) {
                                            localDatabase.saveAnswers(testAnswers, date);
                                            needsRegrading = true;
                                        }
                                    }
                                }

                                // Set for every ADDED change, even one already held locally, so
                                // the callback also fires on the first snapshot whenever the user
                                // has at least one log.
                                added = true;
                            }
                        }

                        // Regrading runs once per snapshot, after all inserts, rather than once
                        // per inserted log.
                        if (needsRegrading) {
                            localDatabase.updateAnswerResults();
                        }

                        if (added && callback != null) {
                            callback.onComplete();
                        }

                        updateLastSyncTime();
                    }
                });

        // The purchase listener is needed only while category access or hazard perception
        // unlocking is still missing; when both are already in place, it is not attached.
        boolean importedPreviousPurchases = AppHelper.isCategoryAccessGranted(localDatabase) && AppHelper.isMatchingState(productStore);
        if (!importedPreviousPurchases) {
            // Purchase documents live in a top-level collection and are matched by their user
            // field, the same field that syncPurchases writes.
            ownedItemsListener = firestore
                    .collection("purchases")
                    .whereEqualTo("user", user.getUid())
                    .addSnapshotListener(new EventListener<QuerySnapshot>() {
                        @Override
                        public void onEvent(QuerySnapshot snapshots, FirebaseFirestoreException e) {
                            if (e != null) {
                                AppHelper.logMessage(context, "(Owned items) Listen failed: " + e);
                                Log.w("firestore_tag", "(Owned items) Listen failed.", e);
                                return;
                            }

                            if (snapshots.getMetadata().hasPendingWrites()) {
                                return;
                            }

                            for (DocumentChange dc : snapshots.getDocumentChanges()) {
                                switch (dc.getType()) {
                                    case ADDED:
                                        Map<String, Object> purchase = dc.getDocument().getData();
                                        String name = (String) purchase.get("name");
                                        String uniqueID = (String) purchase.get("uniqueID");
                                        String user = (String) purchase.get("user");

                                        // The purchase name is split on underscores, and each part
                                        // is tested on its own. Example: AB_allHPT gives AB, which
                                        // unlocks the primary categories (plus the secondary ones
                                        // if the database has them), and allHPT, which unlocks all
                                        // hazard perception content.
                                        String[] trueFlagIDs = name.split("_");
                                        for (String trueFlagID : trueFlagIDs) {
                                            // Access is re-checked for each part, so category
                                            // unlocking is skipped whenever
                                            // isCategoryAccessGranted already reports access.
                                            if (!AppHelper.isCategoryAccessGranted(localDatabase)) {
                                                if (TextUtils.equals(trueFlagID, "AB")
                                                        || TextUtils.equals(trueFlagID, "A")) {
                                                    localDatabase.unlockAllCategoriesOf(true);
                                                    if (localDatabase.hasSecondaryTopics()) {
                                                        localDatabase.unlockAllCategoriesOf(false);
                                                    }
                                                }
                                            }
                                            if (TextUtils.equals(trueFlagID, "allHPT") && !AppHelper.isMatchingState(productStore)) {
                                                productStore.unlockAll();
                                            }
                                        }

                                        try {
                                            // Removes the google_ text that syncPurchases prefixes
                                            // onto uniqueID, restoring the local id; replace()
                                            // removes every occurrence, not only a leading one.
                                            uniqueID = uniqueID.replace("google_", "");
                                            // Deduplicated by name, so a purchase already owned
                                            // locally is not inserted twice; insert errors are
                                            // logged and do not stop the loop.
                                            boolean alreadyInDb = localDatabase.ownsItem(name);
                                            if (!alreadyInDb) {
                                                localDatabase.insertOwnedItem(name, uniqueID, user, false);
                                            }
                                        } catch (Exception e1) {
                                            Log.e("update user: ", e1.toString());
                                        }
                                        break;

                                    case REMOVED:
                                        // does nothing now
                                        break;
                                }
                            }

                            updateLastSyncTime();
                        }
                    });
        }
    }

    /**
     * Pushes local settings to the ttUK document only while app_settings_need_upload is set; its
     * default of true makes a fresh install upload once. The map mirrors the keys that
     * applySettings reads, so each device's values round-trip.
     */
    public void uploadSettings(String uID) {
        boolean needUpload = prefs.getBoolean("app_settings_need_upload", true);
        if (!needUpload) return;

        long referralCount = prefs.getLong("referral_count", 0);
        long lastReset = prefs.getLong("statistics_last_reset_time", 0);
        long lastFlagsReset = prefs.getLong("flags_last_reset_time", 0);
        String sharingURL = prefs.getString("sharing_url", null);

        Map<String, Object> userData = new HashMap<>();
        userData.put("referralCount", referralCount);

        Map<String, Object> dataDB = new HashMap<>();
        dataDB.put("lastReset", lastReset);
        dataDB.put("lastFlagReset", lastFlagsReset);
        if (!TextUtils.isEmpty(sharingURL)) dataDB.put("sharingURL", sharingURL);
        userData.put("AB", dataDB);

        userData.put("fbLike", prefs.getBoolean("like_us_on_facebook_done", false));
        userData.put("fbShare", prefs.getBoolean("sharing_on_facebook_done", false));
        userData.put("rated", prefs.getBoolean("rate_done", false));
        userData.put("newsletter", prefs.getBoolean("sharing_on_twitter_done", false));

        int maxVersion = prefs.getInt("max_firestore_version", 1);
        // Clamps to at least 1, matching the default that applySettings uses. Example: a stored 0
        // or -3 is sent as 1, while 4 is sent as 4.
        maxVersion = maxVersion >= 1 ? maxVersion : 1;
        userData.put("maxV", maxVersion);

        DocumentReference document = firestore
                .collection("users")
                .document(uID)
                .collection("apps")
                .document("ttUK");

        // merge() keeps any fields on the document that this map does not list.
        document
                .set(userData, SetOptions.merge())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void v) {
                        // The mark is cleared only on success; after a failure it stays set, and
                        // the next call retries the whole map.
                        prefs.edit().putBoolean("app_settings_need_upload", false).commit();
                        updateLastSyncTime();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        AppHelper.logMessage(context, "syncAppSettings() failed. " + e);
                        Log.w("firestore_tag", "syncAppSettings() failed.", e);
                    }
                });
    }

    /**
     * Writes each locally pending flag to its own FlagInfo document, named by the question's
     * accepted id. The writes run independently and may finish in any order, and each success
     * clears that row's upload mark.
     */
    public void syncFlagInfo(String uID) {
        Map<String, FlaggedQuestion> flaggedToUpload = localDatabase.getFlaggedToUpload();

        for (final Map.Entry<String, FlaggedQuestion> entry : flaggedToUpload.entrySet()) {

            final FlaggedQuestion flaggedQuestion = entry.getValue();
            Map<String, Object> flagData = new HashMap<>();
            flagData.put("flagged", flaggedQuestion.isFlagged());
            flagData.put("date", flaggedQuestion.getDate());
            // db and v are set so the document passes the filters of the flag listener in
            // startListeners.
            flagData.put("db", "AB");
            flagData.put("v", 1);

            firestore
                    .collection("users")
                    .document(uID)
                    .collection("apps")
                    .document("ttUK")
                    .collection("FlagInfo")
                    .document(flaggedQuestion.getAcceptedId())
                    .set(flagData, SetOptions.merge())
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void v) {
                            localDatabase.setFlagNeedUpload(flaggedQuestion.getId(), false);
                            updateLastSyncTime();
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            if (e instanceof FirebaseFirestoreException) {
                                FirebaseFirestoreException firestoreException = (FirebaseFirestoreException) e;
                                // A permission-denied write will not succeed on retry, so the row
                                // is marked uploaded to stop resending it; any other failure
                                // leaves it pending for the next sync.
                                if (firestoreException.getCode() == FirebaseFirestoreException.Code.PERMISSION_DENIED) {
                                    localDatabase.setFlagNeedUpload(flaggedQuestion.getId(), false);
                                    updateLastSyncTime();
                                }
                            }

                            AppHelper.logMessage(context, "syncFlagInfo() failed (" + flaggedQuestion.getAcceptedId() + "). " + e);
                            Log.w("firestore_tag", "syncFlagInfo() failed (" + flaggedQuestion.getAcceptedId() + ")", e);
                        }
                    });
        }
    }

    // *** Settings flush
    public void syncAll() {
        // Starts the four uploads in this order, but each one issues asynchronous writes, so their
        // completions may interleave. syncPurchases looks up the user again and also requires a
        // verified email.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) return;

        final String uID = user.getUid();
        uploadSettings(uID);
        syncFlagInfo(uID);
        syncTestLogs(uID);
        syncPurchases();
    }

    public void syncPurchases() {
        // Uploads locally pending purchases only for a signed-in user with a non-empty uid and a
        // verified email address; otherwise nothing is sent and the items stay pending.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null || TextUtils.isEmpty(user.getUid())) {
            return;
        }
        if (!user.isEmailVerified()) {
            return;
        }
        final String uID = user.getUid();

        List<OwnedItem> ownedItems = localDatabase.getOwnedItemsToUpload();
        if (ownedItems.size() > 0) {
            for (OwnedItem ownedItem : ownedItems) {
                final OwnedItem item = ownedItem;
                String path = item.getUniqueId();

                Map<String, Object> data = new HashMap<>();
                data.put("name", item.getName());
                // uniqueID keeps the unmodified id with a google_ prefix, which the purchase
                // listener strips again.
                data.put("uniqueID", "google_" + path);
                data.put("user", uID);

                // Firestore treats / as a path separator, so it is swapped for _slash_ in the
                // document name, and _googlemod_ records that the swap happened. Example: name AB
                // with id x/y gives AB_googlemod_x_slash_y, while name AB with id z gives
                // AB_google_z.
                path = path.contains("/") ? path.replace("/", "_slash_") : path;
                String docName = item.getName() + (ownedItem.getUniqueId().contains("/") ? "_googlemod_" : "_google_") + path;
                // set() without merge replaces the whole document, so re-uploading an item
                // rewrites it with the same three fields.
                firestore
                        .collection("purchases")
                        .document(docName)
                        .set(data)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void v) {
                                localDatabase.setOwnedItemNeedUpload(item.getId(), false);
                                updateLastSyncTime();
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {

                                if (e instanceof FirebaseFirestoreException) {
                                    FirebaseFirestoreException firestoreException = (FirebaseFirestoreException) e;
                                    // As in syncFlagInfo, a permission-denied failure clears the
                                    // upload mark so the item is not resent; any other failure
                                    // keeps it pending.
                                    if (firestoreException.getCode() == FirebaseFirestoreException.Code.PERMISSION_DENIED) {
                                        localDatabase.setOwnedItemNeedUpload(item.getId(), false);
                                        updateLastSyncTime();
                                    }
                                }

                                AppHelper.logMessage(context, "syncFlagInfo() failed (" + item.getName() + "). " + e);
                                Log.w("firestore_tag", "syncFlagInfo() failed (" + item.getName() + ")", e);
                            }
                        });
            }
        }
    }

    // *** Settings flush
    public void syncTestLogsForCurrentUser() {
        // Same as syncTestLogs, but resolves the uid itself and does nothing when no user is
        // signed in.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            return;
        }

        syncTestLogs(user.getUid());
    }

    /**
     * Uploads each pending test log, with its answers, to a TestLogs document named by its date.
     * Answers for all pending logs are fetched in one query grouped by date. Each log then gets
     * its own asynchronous write, whose success clears its upload mark.
     */
    public void syncTestLogs(String uID) {
        List<TestLog> tests = localDatabase.getTestsToUpload();

        if (tests.size() > 0) {

            StringBuilder testDatesCsv = new StringBuilder();
            // Example: dates 100 and 200 produce date IN (100,200) once the last comma is
            // replaced; the size check above keeps the clause from being built empty.
            testDatesCsv.append("date").append(" IN (");
            for (int i = 0; i < tests.size(); i++) {
                long testDate = tests.get(i).getDate();
                testDatesCsv.append(testDate).append(',');
            }
            testDatesCsv.replace(testDatesCsv.length() - 1, testDatesCsv.length(), ")");      // replaces last ',' with ')'

            HashMap<Long, List<AnswerRecord>> answerRecords = localDatabase.getLogsByDate(testDatesCsv.toString());

            for (TestLog testLog : tests) {
                long date = testLog.getDate();
                final TestLog test = testLog;
                List<AnswerRecord> answers = answerRecords.get(date);

                final Map<String, Object> log = new HashMap<>();
                log.put("date", date);
                log.put("duration", testLog.getDuration());
                log.put("isMock", testLog.isMock());
                log.put("result", testLog.getResult());
                log.put("vehicleIndex", testLog.getVehicleIndex());
                log.put("db", "AB");
                log.put("v", 1);
                Map<Object, Object> answersMap = new HashMap<>();
                // A log with no stored answers is still uploaded, with an empty questions map, and
                // the listener then skips saving answers for it.
                if (answers != null) {
                    for (AnswerRecord answer : answers) {
                        // Keyed by question id, the shape that the test-log listener passes to
                        // saveAnswers.
                        answersMap.put(answer.getQuestionId(), answer.getAnswer());
                    }
                }

                log.put("questions", answersMap);

                // The document id is the date as text, which the listener parses back and uses to
                // skip logs already stored locally.
                firestore
                        .collection("users")
                        .document(uID)
                        .collection("apps")
                        .document("ttUK")
                        .collection("TestLogs")
                        .document(String.valueOf(date))
                        .set(log, SetOptions.merge())
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void v) {
                                localDatabase.setTestNeedUpload(test.getId(), false);
                                updateLastSyncTime();
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                if (e instanceof FirebaseFirestoreException) {
                                    FirebaseFirestoreException firestoreException = (FirebaseFirestoreException) e;
                                    // Permission-denied writes are marked uploaded so they are not
                                    // retried; any other failure keeps the log pending for the
                                    // next sync.
                                    if (firestoreException.getCode() == FirebaseFirestoreException.Code.PERMISSION_DENIED) {
                                        localDatabase.setTestNeedUpload(test.getId(), false);
                                        updateLastSyncTime();
                                    }
                                }

                                AppHelper.logMessage(context, "syncTestLogs() failed (" + date + "). " + e);
                                Log.w("firestore_tag", "syncTestLogs() failed (" + date + ")", e);
                            }
                        });
            }
        }
    }

}
