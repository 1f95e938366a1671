/*
 * Runs the app's main screen: a toolbar with search, a navigation drawer that swaps content
 * fragments in one container, and the purchase, referral, sign-in and video-download flows those
 * screens trigger. Screen history is kept by hand in backStack, a list of FRAGMENT_* codes. Drawer
 * picks, search and unlocks push onto it, and handleBackNavigation pops it and rebuilds the screen
 * below. Billing and subscription results arrive through LiveData observers registered in
 * onCreate; when a stored entitlement flag flips, content is locked or unlocked and the activity
 * relaunches from scratch. Video zips go from prepareVideoZip, through a resolved link or the
 * fixed one in VIDEOS, to DownloadManager, and DownloadService reports back through
 * DownloadResultReceiver.
 */
package com.lanrizo.theorytest.startscreen;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;

import settings.OverallSettingsFragment;
import b3.SocialRewards;
import b3.UnlockBottomSheet;
import activity.HazardPerceptionDatabase;
import i2.CaseStudiesFragment;
import app.database.TestDatabase;
import l2.DownloadFileDialogFragment;
import app.hazard.DownloadActionListener;
import app.hazard.HptDownloadConfig;
import app.hazard.VideoDownloadFragment;
import app.hazard.VisitHptAppFragment;
import billing.BillingManager;
import billing.BillingPreferences;
import billing.FirestoreManager;
import r2.MockTestFragment;
import s2.PersonalTrainerFragment;
import elmefen.PracticeFragment;
import host.HostActivity;
import w2.ChooseQuestionBankDialogFragment;
import w2.OtherPlatformsFragment;
import y2.DidYouPassYourTestDialogFragment;
import z2.SupportSearchResultsFragment;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.RequestId;
import com.android.billingclient.api.Purchase;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.StrictPolicy;
import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.lanrizo.theorytest.auxiliary.DownloadResource;
import com.lanrizo.theorytest.data.model.Subscription;
import com.lanrizo.theorytest.download.DownloadService;
import com.lanrizo.theorytest.moto.R;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.HttpsCallableResult;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides being the screen itself, the activity serves as the callback target for its fragments,
 * the unlock sheet, the social rewards flow and the video download screens, so those pieces reach
 * the toolbar, drawer, history and purchase flow only through the interface methods implemented
 * below.
 */
public class MainActivity extends AppCompatActivity implements HostActivity, SocialRewards.ShareRequester, SocialRewards.RewardListener, PracticeFragment.PracticeHost, DownloadActionListener {

    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private SharedPreferences prefs;
    private MenuItem searchMenuItem;
    /**
     * Wall-clock milliseconds taken at the end of onResume; onPause subtracts it to add the whole
     * seconds of this foreground stretch to overall_time_in_app.
     */
    private long startTime;
    /**
     * Read once in onCreate, with true as the default, and passed to each TestDatabase built with
     * it here, so a different stored value only takes effect once the activity is created again.
     */
    private boolean primaryCategoriesChosen;
    /**
     * Consent snapshots taken in onCreate; crash logging and every analytics event below check
     * these fields, not the live preference, so a change applies from the next creation.
     */
    private boolean crashReportsEnabled;
    private boolean analyticsEnabled;

    private NavigationView navigationView;
    /**
     * Title carried across recreation through the saved state; onResume reapplies it when it is
     * non-empty.
     */
    private CharSequence titleText;
    private LinearLayout themeSwitcherView;
    /**
     * Hand-kept screen history of FRAGMENT_* codes with the current screen last. Fragment
     * transactions here never use the FragmentManager back stack, so Back relies on this list
     * alone; it is saved in onSaveInstanceState and restored in onCreate.
     */
    private ArrayList<Integer> backStack;
    /**
     * Facebook callback registry; requestShare registers on it, and the default branch of
     * onActivityResult feeds it the share dialog's result.
     */
    private CallbackManager activityResultCallbacks;
    /**
     * Holds the stored billing, subscription and premium flags; the observers compare fresh
     * results against them so that only a real change locks, unlocks or relaunches.
     */
    private BillingPreferences entitlements;
    /**
     * Created in onCreate with the Firestore instance and detached in onDestroy through
     * removeListeners.
     */
    private UserDataSync sync;

    /**
     * Both managers are reached through their INSTANCE fields; onCreate calls init and
     * startConnection on the billing manager each time the activity is created.
     */
    private final BillingManager billingManager = BillingManager.INSTANCE;
    private final FirestoreManager subscriptionManager = FirestoreManager.INSTANCE;

    /**
     * Kept as fields so observeBilling registers these exact instances; each lambda only forwards
     * the new value to the matching handler method.
     */
    private final Observer<Boolean> billingConnectedObserver = value -> onBillingConnectedChanged(value);
    private final Observer<List<Purchase>> purchasesObserver = list -> onPurchasesChanged(list);
    private final Observer<List<Purchase>> restoredPurchasesObserver = list -> onRestoredPurchasesChanged(list);
    private final Observer<Subscription> subscriptionObserver = subscription -> onSubscriptionChanged(subscription);

    /**
     * Download targets indexed by videosType: entry 0 is the combined zip and entry 1 the extra
     * CGI zip. requestCode doubles as the storage-permission request code and, in startDownload,
     * picks the file name and the preference key for the download id. primaryUrl is the direct
     * fallback link, secondaryUrl is what fetchResourceUrl sends for resolving, and sizeBytes is
     * the free space prepareVideoZip demands before downloading.
     */
    public static VideoInfo[] VIDEOS = new VideoInfo[] {
            new VideoInfo(0, MainActivity.REQUEST_CODE_WRITE_TO_THE_SDCARD_STORAGE_ALL_VIDEOS,
                    "https://assets.example/hptVideos/combined2.zip",
                    "https://secure.example/hptVideos/combined2.zip",
                    402348107L, "combined.zip", ""),
            new VideoInfo(1, MainActivity.REQUEST_CODE_WRITE_TO_THE_SDCARD_STORAGE_EXTRA_CGI_VIDEOS,
                    "https://assets.example/hptVideos/CGI11_20.zip",
                    "https://secure.example/hptVideos/CGI11_20.zip",
                    172335504L, "cgiExtraVideos.zip", "")};

    /**
     * Builds the screen and runs launch bookkeeping. Blocks guarded by savedInstanceState == null
     * run only on a fresh start, not after rotation or other recreation, so counters, alarm
     * resets, notification dialogs and referrer checks are not repeated when the system rebuilds
     * the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        entitlements = new BillingPreferences(getApplicationContext());
        // Night mode takes priority over the saved colour theme; both setTheme calls come before
        // setContentView so the inflated views resolve the chosen theme's attributes.
        boolean isDarkThemeOn = AppHelper.isNightModeOn(this);

        if (isDarkThemeOn) {
            setTheme(R.style.DarkTheme);
        }
        else {
            setTheme(AppHelper.getThemeStyleRes(this));
        }

        // Status-bar colour APIs need API 21, so older devices keep the default bar; translucency
        // is cleared and bar drawing enabled so the transparent colour takes effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }

        setContentView(R.layout.activity_main);

        // All settings read and written here live in the private app_settings file, which the
        // activity's static helpers also receive.
        prefs = getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        primaryCategoriesChosen = prefs.getBoolean("are_primary_categories_chosen", true);
        crashReportsEnabled = prefs.getBoolean("crash_reports_enabled_current_value", true);
        analyticsEnabled = prefs.getBoolean("analytics_enabled_current_value", true);

        // Subscription management: setup connections
        billingManager.init(this);
        // The billing connection starts before observers attach; observeBilling then reacts to the
        // connection state by querying purchases.
        billingManager.startConnection();
        activityResultCallbacks = CallbackManager.Factory.create();
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        sync = new UserDataSync(this, db);
        // Null is handed to UserDataSync.startListeners; removeListeners in onDestroy detaches
        // whatever it registered.
        sync.startListeners(null);
        // Subscription management: setup observers
        observeBilling();

        // One-time check: if the combined zip is already on disk, use_extra_cgi_file is set. The
        // done flag goes into the same synchronous commit, so the check never runs again even when
        // no zip was found.
        if (!prefs.getBoolean("is_check_for_extra_cgi_completed", false)) {
            String zipPath = AppHelper.getCombinedZipPath(this);
            File downloadedZip = new File(zipPath);
            SharedPreferences.Editor editor = prefs.edit();

            if (downloadedZip.exists()) {
                editor.putBoolean("use_extra_cgi_file", true);
            }

            editor.putBoolean("is_check_for_extra_cgi_completed", true).commit();
        }

        // This database, opened with the question-bank choice, decides below whether the unlock
        // entry stays in the drawer.
        TestDatabase testDatabase = new TestDatabase(this, primaryCategoriesChosen);

        final String packageName = getPackageName();

        // work out how many times the app was launched until now
        int launchesCount = prefs.getInt("launches_count", 0);

        // Example: a stored launches_count of 4 becomes 5 on a fresh start, while a rotation
        // leaves it at 4. Resetting test_was_opened and promote_dialogs_shown here lets onResume
        // show the upgrade prompt at most once per fresh launch.
        if (savedInstanceState == null) {
            launchesCount++;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("launches_count", launchesCount);
            editor.putBoolean("test_was_opened", false);
            editor.putBoolean("promote_dialogs_shown", false);
            editor.apply();
        }

        // Restore the state of the activity
        if (savedInstanceState == null) {
            backStack = new ArrayList<Integer>();
        } else {
            // The restored list replaces the empty one, so Back after recreation still walks the
            // earlier history.
            backStack = savedInstanceState.getIntegerArrayList("fragments_backstack");
        }

        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // Navigation drawer setup

        // Set the menu icon instead of the launcher icon.
        drawerLayout = findViewById(R.id.navigation_drawer);

        // The action bar exists once setSupportActionBar ran with this toolbar; the drawer icon
        // replaces the up arrow, and setToolbarTitle later swaps icon and listener between drawer
        // and back modes.
        if (toolbar != null) {
            final ActionBar ab = getSupportActionBar();
            ab.setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_drawer);
            toolbar.setNavigationOnClickListener(v -> onNavigationIconClick(v));
        }

        // The toolbar layout must contain restore_purchase_button; a tap re-queries purchases
        // through restorePurchases, and results come back through the billing observers.
        final Button restoreButton = toolbar.findViewById(R.id.restore_purchase_button);
        restoreButton.setOnClickListener(v -> onRestoreClick(v));

        navigationView = findViewById(R.id.navigation_view);

        // The unlock entry is hidden when either the local purchase record or the stored premium
        // flag grants access; hideUnlockMenu hides it again after a purchase.
        if (AppHelper.isFullVersionPurchased(testDatabase) || entitlements.getHasPremiumAccess()) {
            navigationView.getMenu().findItem(R.id.unlock_item).setVisible(false).setEnabled(false);
        }

        // Night mode and theme circles are removed below API 21, the same level the status-bar
        // styling above requires.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            navigationView.getMenu().findItem(R.id.night_mode_item).setVisible(false).setEnabled(false);
            navigationView.getMenu().findItem(R.id.choose_theme_item).setVisible(false).setEnabled(false);
        }

        navigationView.getMenu().findItem(R.id.case_studies_item).setVisible(true).setEnabled(true);

        // The night switch is the action view of its menu item; it is set to the current mode
        // before its listener is attached, so this initial setChecked triggers no theme change or
        // recreate.
        final SwitchCompat nightModeSwitchCompat = (SwitchCompat) navigationView.getMenu().findItem(R.id.night_mode_item).getActionView();

        if (isDarkThemeOn) {
            nightModeSwitchCompat.setChecked(true);
        } else {
            nightModeSwitchCompat.setChecked(false);
        }

        nightModeSwitchCompat.setOnCheckedChangeListener((CompoundButton compoundButton, boolean isChecked) -> onNightModeChanged(compoundButton, isChecked));

        themeSwitcherView = (LinearLayout) navigationView.getMenu().findItem(R.id.choose_theme_item).getActionView();

        // mutate gives each circle its own drawable state, so colouring one circle does not
        // recolour others that share the same background resource.
        final GradientDrawable whiteCircleDrawable = (GradientDrawable) themeSwitcherView.findViewById(R.id.white_circle).getBackground().mutate();
        whiteCircleDrawable.setColor(ContextCompat.getColor(this, R.color.whiteThemePrimary));
        final GradientDrawable yellowCircleDrawable = (GradientDrawable) themeSwitcherView.findViewById(R.id.yellow_circle).getBackground().mutate();
        yellowCircleDrawable.setColor(ContextCompat.getColor(this, R.color.yellowThemePrimary));
        final GradientDrawable blueCircleDrawable = (GradientDrawable) themeSwitcherView.findViewById(R.id.blue_circle).getBackground().mutate();
        blueCircleDrawable.setColor(ContextCompat.getColor(this, R.color.colorPrimary));
        final GradientDrawable pinkCircleDrawable = (GradientDrawable) themeSwitcherView.findViewById(R.id.pink_circle).getBackground().mutate();
        pinkCircleDrawable.setColor(ContextCompat.getColor(this, R.color.pinkThemePrimary));

        // Each circle turns night mode off and stores its theme number, 1 to 4 for white, yellow,
        // blue and pink, which recreates the activity.
        themeSwitcherView.findViewById(R.id.white_circle_framelayout).setOnClickListener(v -> selectWhiteTheme(nightModeSwitchCompat, v));
        themeSwitcherView.findViewById(R.id.yellow_circle_framelayout).setOnClickListener(v -> selectYellowTheme(nightModeSwitchCompat, v));
        themeSwitcherView.findViewById(R.id.blue_circle_framelayout).setOnClickListener(v -> selectBlueTheme(nightModeSwitchCompat, v));
        themeSwitcherView.findViewById(R.id.pink_circle_framelayout).setOnClickListener(v -> selectPinkTheme(nightModeSwitchCompat, v));

        // In dark mode no colour circle is marked; otherwise the saved theme's circle gets its
        // inner dot without recreating.
        if (!isDarkThemeOn) {
            showThemeCircle(AppHelper.getSelectedTheme(this));
        }

        navigationView.setNavigationItemSelectedListener(item -> onDrawerItemSelected(nightModeSwitchCompat, item));

        if (savedInstanceState != null) {
            titleText = savedInstanceState.getCharSequence("toolbar_title");
        }

        if (savedInstanceState == null) {

            // Set by createTutorialIntent; passed to the first PracticeFragment and used to skip
            // the installed-app dialog during a tutorial.
            final boolean tutorialMode = getIntent().getBooleanExtra("tutorial_mode", false);

            // Stored as a string; Boolean.valueOf returns true only for "true" ignoring case, so a
            // missing key or any other text counts as not yet learned.
            final Boolean isNavigationDrawerLearned = Boolean.valueOf(prefs.getString("navigation_drawer_learned", "false"));

            // Both branches make the practice screen the first history entry. The first-run branch
            // records that the drawer was seen and logs store installs; the other branch may offer
            // an already installed paid app.
            if (!isNavigationDrawerLearned) {

                // Save that this is not first time launching the app anymore.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("navigation_drawer_learned", "true");
                editor.apply();

                // Start practice fragment by default
                backStack.add(FRAGMENT_PRACTICE);
                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.beginTransaction()
                        .replace(R.id.fragment_container, PracticeFragment.newInstance(tutorialMode))
                        .commit();

                if (isAmazonInstall(this)) {
                    AppHelper.logMessage(this, "isAmazon");
                    if (crashReportsEnabled) {
                        FirebaseCrashlytics.getInstance().log("isAmazon");
                    }
                }
            } else {
                backStack.add(FRAGMENT_PRACTICE);
                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.beginTransaction()
                        .replace(R.id.fragment_container, PracticeFragment.newInstance(tutorialMode))
                        .commit();

                // Show dialog pointing to the already installed full version
                if (!tutorialMode && TextUtils.equals(getPackageName(), "com.lanrizo.theorytest.moto")) {

                    // Reached only for the base package outside tutorial mode; if either of the
                    // other two packages is installed, a dialog offers to open it through
                    // openUpgradeStore.
                    PackageManager packageManager = getPackageManager();

                    if (AppHelper.isPackageInstalled(packageManager, "com.lanrizo.theorytest.moto.full") ||
                            AppHelper.isPackageInstalled(packageManager, "com.lanrizo.theorytest.motowithhpt")) {

                        AppHelper.showFullVersionInstalledDialog(this,
                                (DialogInterface dialog, int which) -> openUpgradeStore(packageManager, dialog, which),
                                MainActivity::dismissUpgradeDialog).show();
                    }
                }
            }
        }

        if (savedInstanceState == null) {
            // The reminder alarm is cleared on each fresh launch; onStop schedules it again when
            // its conditions hold.
            final AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            final PendingIntent pendingIntent = AppHelper.createReminderPendingIntent(this);

            // Clear any previous scheduled alarm.
            pendingIntent.cancel();
            // Cancelling the PendingIntent and the alarm that uses it both clear the reminder, so
            // no earlier schedule survives into this session.
            am.cancel(pendingIntent);

            // Set when the app is opened from the one-week-without-use notification; the frameless
            // dialog asks whether the user passed the test.
            boolean isOneWeekNoUsePressed = getIntent().getBooleanExtra("one_week_no_use_notification", false);

            if (isOneWeekNoUsePressed) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                DidYouPassYourTestDialogFragment dialogFragment = new DidYouPassYourTestDialogFragment();
                dialogFragment.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme);
                dialogFragment.show(fragmentManager, "did_you_pass_your_test_dialog_fragment");
            }
        }

        // Access tracking
        if (savedInstanceState == null) {
            // Referrer tracking is a two-flag state machine in preferences: fetched means the
            // install referrer string is stored; handled means it was sent, or the API is
            // unsupported. Store installs detected by isAmazonInstall skip the whole step.
            boolean isReferrerFetched = prefs.getBoolean("is_referrer_fetched", false);
            boolean isReferrerHandled = prefs.getBoolean("is_referrer_handled", false);
            boolean isAmazon = isAmazonInstall(this);

            if (!isReferrerHandled && !isAmazon) {
                if (isReferrerFetched) {
                    String referrer = prefs.getString("referrer_string", "");
                    // A stored but unsent referrer is resent on each fresh launch until
                    // sendReferralIfFull reports success.
                    boolean success = AppHelper.sendReferralIfFull(this, referrer);
                    if (success) {
                        prefs.edit().putBoolean("is_referrer_handled", true).apply();
                    }
                } else {
                    final InstallReferrerClient referrerClient = InstallReferrerClient
                            .newBuilder(this)
                            .build();

                    referrerClient.startConnection(new InstallReferrerStateListener() {
                        @Override
                        public void onInstallReferrerSetupFinished(int responseCode) {
                            // Only OK and FEATURE_NOT_SUPPORTED change preferences; any other code
                            // stores nothing, so the connection and fetch run again on the next
                            // fresh launch.
                            switch (responseCode) {
                                case InstallReferrerClient.InstallReferrerResponse.OK:
                                    try {
                                        // The referrer string, which includes the parameters from the link click that
                                        // led to the installation.
                                        String referrerString = referrerClient.getInstallReferrer().getInstallReferrer();

                                        // The string is stored before sending, so a failed send is
                                        // retried later from preferences without reconnecting. If
                                        // getInstallReferrer throws, nothing has been written and
                                        // the next fresh launch reconnects.
                                        prefs.edit()
                                                .putString("referrer_string", referrerString)
                                                .putBoolean("is_referrer_fetched", true)
                                                .apply();

                                        // MainActivity.this is needed because inside the listener
                                        // this names the anonymous class, not the activity.
                                        boolean success = AppHelper.sendReferralIfFull(MainActivity.this, referrerString);
                                        if (success) {
                                            prefs.edit().putBoolean("is_referrer_handled", true).apply();
                                        }
                                    } catch (RemoteException e) {

                                    }
                                    break;
                                // An unsupported referrer API is treated as done, so the app never
                                // tries again.
                                case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                                    // API not available on the current Play Store app.
                                    prefs.edit().putBoolean("is_referrer_handled", true).apply();
                                    break;
                            }
                            // The connection is ended after any response code, once the single
                            // result is handled.
                            referrerClient.endConnection();
                        }

                        @Override
                        public void onInstallReferrerServiceDisconnected() {
                            // Connection lost.
                        }
                    });
                }
            }
        }

        // Runs on every creation for the paid packages, where isNotFullPackage is false, so a
        // local purchase record that is missing gets rebuilt. A pending referral uid is then
        // retried through processReferral, and a dynamic link that opened the app may add a new
        // one through handleReferralLink.
        if (!AppHelper.isNotFullPackage(packageName)) {
            // see if the purchase of "Full Version" lacks references in local database
            restoreEntitlement(packageName, true);
        }

        // Access tracking
        processReferral(this, prefs);

        // If this was opened from a Dynamic Link, then this is how we handle it:
        FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent()).addOnSuccessListener(this, dynamicLinkData -> handleReferralLink(dynamicLinkData));
    }

    /**
     * Stores the referrer query parameter from the opening dynamic link and attributes it right
     * away; no link, no deep link or an empty parameter changes nothing.
     */
    private void handleReferralLink(PendingDynamicLinkData dynamicLinkData) {
        Uri deepLink = null;
        if (dynamicLinkData != null) {
            deepLink = dynamicLinkData.getLink();
        }
        if (deepLink != null) {
            String referrerUid = deepLink.getQueryParameter("referrer");
            if (!TextUtils.isEmpty(referrerUid)) {
                prefs.edit().putString("referrer_uid", referrerUid).apply();
                processReferral(this, prefs);
            }
        }
    }

    /**
     * Returns at once when no referrer uid is stored. The uid stays in preferences until the
     * attributeReferral call succeeds, so each later call, including the one in every onCreate,
     * retries it; static so any caller with a Context and the preferences can run it.
     */
    public static void processReferral(Context context, SharedPreferences preferences) {
        String referrerUid = preferences.getString("referrer_uid", null);
        if (TextUtils.isEmpty(referrerUid)) {
            return;
        }
        attributeReferral(FirebaseFunctions.getInstance(), referrerUid).addOnCompleteListener(task -> onReferralResult(context, preferences, task));
    }

    /**
     * A failure is only logged, with code and details for function errors, and the uid is kept for
     * a retry; success removes referrer_uid so the same referral is not attributed again.
     */
    private static void onReferralResult(Context context, SharedPreferences preferences, Task task) {
        if (!task.isSuccessful()) {
            AppHelper.logMessage(context, "firebase function call error");
            Exception e = task.getException();
            if (e instanceof FirebaseFunctionsException) {
                FirebaseFunctionsException.Code code =
                        ((FirebaseFunctionsException) e).getCode();
                Object details = ((FirebaseFunctionsException) e).getDetails();
                AppHelper.logMessage(context, "exception instanceof FirebaseFunctionsException: " + code + "; " + details);
            }
            AppHelper.logMessage(context, "exception: " + e);
        } else {
            preferences.edit().remove("referrer_uid").apply();
        }
    }

    /**
     * Calls the attributeReferral function with a map holding the referrer uid. getResult inside
     * the continuation rethrows a failed call, so the returned task fails as well; on success it
     * yields the fixed string "result", and the function's data is not read.
     */
    public static Task<String> attributeReferral(FirebaseFunctions functions, String referrerUid) {
        Map<String, Object> requestedData = new HashMap<>();
        requestedData.put("referrer", referrerUid);
        return functions.getHttpsCallable("attributeReferral").call(requestedData).continueWith(task -> {
            task.getResult();
            return "result";
        });
    }

    /**
     * Sends a false newsletter_consent and the app id to addExtraDataToUser after sign-in; the
     * continuation returns the fixed string "result" without reading the callable's data.
     */
    private static Task<String> addUserExtraData(FirebaseFunctions functions) {
        Map<String, Object> requestedData = new HashMap<>();
        requestedData.put("newsletter_consent", Boolean.FALSE);
        requestedData.put("app", "com.lanrizo.theorytest.moto");
        return functions.getHttpsCallable("addExtraDataToUser").call(requestedData).continueWith(task -> "result");
    }

    /**
     * Follows the pattern of attributeReferral: the given time and an empty app value go to the
     * resetFlags function, and getResult lets a failed call fail the returned task.
     */
    public static Task<String> resetFlags(FirebaseFunctions functions, long time) {
        Map<String, Object> requestedData = new HashMap<>();
        requestedData.put("app", "");
        requestedData.put("time", time);
        return functions.getHttpsCallable("resetFlags").call(requestedData).continueWith(task -> {
            task.getResult();
            return "result";
        });
    }

    /**
     * Same as resetFlags but for the resetStatistics function, written with an explicit
     * Continuation instead of a lambda.
     */
    public static Task<String> resetStatistics(FirebaseFunctions functions, long time) {
        Map<String, Object> requestedData = new HashMap<>();
        requestedData.put("app", "");
        requestedData.put("time", time);
        return functions.getHttpsCallable("resetStatistics").call(requestedData).continueWith(new Continuation<HttpsCallableResult, String>() {
            @Override
            public String then(Task<HttpsCallableResult> task) throws Exception {
                task.getResult();
                return "result";
            }
        });
    }

    /**
     * Opens the sign-in screen with email and Facebook providers, the latter asking for email and
     * public_profile. The result returns to the given activity's onActivityResult under
     * FACEBOOK_LOGIN_REQUEST_CODE, where MainActivity sends extra user data or shows the failure.
     */
    public static void launchFacebookLogin(Activity activity) {
        AuthUI.IdpConfig emailProvider = new AuthUI.IdpConfig.EmailBuilder().build();
        String[] facebookPermissions = {"email", "public_profile"};
        List<AuthUI.IdpConfig> providers = Arrays.asList(new AuthUI.IdpConfig[]{emailProvider,
                new AuthUI.IdpConfig.FacebookBuilder().setPermissions(Arrays.asList(facebookPermissions)).build()});
        activity.startActivityForResult(AuthUI.getInstance().createSignInIntentBuilder().setAvailableProviders(providers)
                .setPrivacyPolicyUrl("https://www.app.example/privacy/").build(), FACEBOOK_LOGIN_REQUEST_CODE);
    }

    /**
     * Chooses the hazard screen from the hazard database state: when AppHelper.isMatchingState is
     * false it returns VisitHptAppFragment with an empty combined_price argument, otherwise a
     * VideoDownloadFragment with a default HptDownloadConfig. The drawer, Back and onUnlockChanged
     * all call this, so they always show the same screen for the same state.
     */
    public static Fragment newHptFragment(Context context) {
        if (!AppHelper.isMatchingState(new HazardPerceptionDatabase(context))) {
            Bundle args = new Bundle();
            args.putString("combined_price", "");
            Fragment fragment = new VisitHptAppFragment();
            fragment.setArguments(args);
            return fragment;
        }
        return VideoDownloadFragment.newInstance(new HptDownloadConfig());
    }

    /**
     * Marks theme 1 to 4 with its inner dot without saving or recreating; any other value, such as
     * 5 for night mode, marks nothing.
     */
    private void showThemeCircle(int theme) {
        switch (theme) {
            case 1:
                themeSwitcherView.findViewById(R.id.dark_circle_inside_white_circle).setVisibility(View.VISIBLE);
                break;
            case 2:
                themeSwitcherView.findViewById(R.id.dark_circle_inside_yellow_circle).setVisibility(View.VISIBLE);
                break;
            case 3:
                themeSwitcherView.findViewById(R.id.dark_circle_inside_blue_circle).setVisibility(View.VISIBLE);
                break;
            case 4:
                themeSwitcherView.findViewById(R.id.dark_circle_inside_pink_circle).setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Night mode goes off first. If the switch was checked, unchecking it fires
     * onNightModeChanged, which applies the saved theme, before theme 1 is saved here and the
     * activity recreated.
     */
    private void selectWhiteTheme(SwitchCompat nightModeSwitch, View cell) {
        AppHelper.setNightMode(this, false);
        nightModeSwitch.setChecked(false);
        updateThemeSelection(1);
    }

    /**
     * Same sequence as selectWhiteTheme, ending with theme 2.
     */
    private void selectYellowTheme(SwitchCompat nightModeSwitch, View cell) {
        AppHelper.setNightMode(this, false);
        nightModeSwitch.setChecked(false);
        updateThemeSelection(2);
    }

    /**
     * Same sequence as selectWhiteTheme, ending with theme 3.
     */
    private void selectBlueTheme(SwitchCompat nightModeSwitch, View cell) {
        AppHelper.setNightMode(this, false);
        nightModeSwitch.setChecked(false);
        updateThemeSelection(3);
    }

    /**
     * Same sequence as selectWhiteTheme, ending with theme 4.
     */
    private void selectPinkTheme(SwitchCompat nightModeSwitch, View cell) {
        AppHelper.setNightMode(this, false);
        nightModeSwitch.setChecked(false);
        updateThemeSelection(4);
    }

    /**
     * Builds the toolbar search. Expanding it pushes FRAGMENT_SEARCH_RESULTS and shows the results
     * screen; collapsing it pops through handleBackNavigation. searchMenuItem is kept for
     * onDrawerItemSelected, which collapses search before changing screens.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.start_screen_toolbar_menu, menu);

        searchMenuItem = menu.findItem(R.id.action_search);

        // Change text color and hint color programatically.
        final SearchView searchView = (SearchView) searchMenuItem.getActionView();
        final EditText searchEditText = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        // Text and hint take the theme's navBarTintColor, the same attribute used to tint the
        // toolbar's navigation icon.
        searchEditText.setTextColor(AppHelper.getThemeAttrColor(this, R.attr.navBarTintColor));
        searchEditText.setHintTextColor(AppHelper.getThemeAttrColor(this, R.attr.navBarTintColor));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the SearchView; results already follow
                // each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Empty text is ignored, so clearing the box keeps the last results. Queries go
                // only to a results fragment currently in the container.
                if (!TextUtils.isEmpty(newText)) {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);
                    if (fragment instanceof SupportSearchResultsFragment) {
                        ((SupportSearchResultsFragment) fragment).search(newText);
                    }
                }

                return true;
            }
        });

        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);
                // Guarded so expanding while the results screen is already shown, as after a menu
                // rebuild, does not push a second entry.
                if (!(fragment instanceof SupportSearchResultsFragment)) {
                    backStack.add(FRAGMENT_SEARCH_RESULTS);
                    fragmentManager.beginTransaction()
                            .replace(R.id.fragment_container, SupportSearchResultsFragment.newInstance())
                            .commit();
                }

                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing acts like Back: the search entry is popped and the screen below is
                // rebuilt.
                handleBackNavigation();
                return true;
            }
        });

        // Opening the search screen rebuilds this menu: its new search item opens the box again.
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SupportSearchResultsFragment) {
            searchMenuItem.expandActionView();
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        // Firestore listeners go first; stopService names the service by its component, so the new
        // receiver inside this intent does not affect which service stops.
        sync.removeListeners();
        stopService(DownloadService.createIntent(this, new DownloadResultReceiver(new Handler())));

        super.onDestroy();
    }

    /**
     * Example: resumed at 10,000 ms and paused at 75,900 ms adds 65 seconds; the integer division
     * drops the leftover 900 ms on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();

        long previousTime = prefs.getLong("overall_time_in_app", 0);
        long difference = (System.currentTimeMillis() - startTime) / 1000;
        prefs.edit().putLong("overall_time_in_app", previousTime + difference).apply();
    }

    /**
     * Starts the download service on every resume with a fresh receiver bound to a main-thread
     * Handler, so its results reach DownloadResultReceiver on the UI thread.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();

        ContextCompat.startForegroundService(this, DownloadService.createIntent(this, new DownloadResultReceiver(new Handler())));
    }

    /**
     * The two codes are the requestCode values of the VIDEOS entries. A grant restarts
     * prepareVideoZip for that entry with asset fallback off; a denial or an empty result array
     * does nothing, and any other code goes to the default handling.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_TO_THE_SDCARD_STORAGE_ALL_VIDEOS: {
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    prepareVideoZip(0, false);
                }
                break;
            }
            case REQUEST_CODE_WRITE_TO_THE_SDCARD_STORAGE_EXTRA_CGI_VIDEOS: {
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    prepareVideoZip(1, false);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Example: with test_launches_count at 6 and a test opened since this fresh launch, 6 % 3 == 0
     * and, for an unpurchased version, the upgrade sheet shows once. Counts 0, 4 or 5 never show
     * it.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (!TextUtils.isEmpty(titleText)) {
            toolbar.setTitle(titleText);
        }
        // The tint is set again on each resume, since setToolbarTitle may have replaced the
        // navigation icon with an untinted drawable.
        toolbar.getNavigationIcon().setColorFilter(AppHelper.getThemeAttrColor(this, R.attr.navBarTintColor), PorterDuff.Mode.SRC_ATOP);

        int testLaunchesCount = prefs.getInt("test_launches_count", 0);
        boolean testOpened = prefs.getBoolean("test_was_opened", false);
        if (testLaunchesCount > 0 && ((testLaunchesCount % 3) == 0) && testOpened) {

            TestDatabase testDatabase = new TestDatabase(this, true);

            if (!AppHelper.isFullVersionPurchased(testDatabase)) {
                // promote the full version to see the rest of the app
                boolean promoteDialogsShown = prefs.getBoolean("promote_dialogs_shown", false);
                if (!promoteDialogsShown) {
                    showUpgradePrompt();
                    // commit writes the flag synchronously; onCreate clears it on the next fresh
                    // launch, so the prompt can appear again then.
                    prefs.edit().putBoolean("promote_dialogs_shown", true).commit();
                }
            }
        }

        startTime = System.currentTimeMillis();
    }

    /**
     * Title and backStack are saved so onCreate can restore both after the system recreates the
     * activity.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putCharSequence("toolbar_title", toolbar.getTitle());
        outState.putIntegerArrayList("fragments_backstack", backStack);
    }

    /**
     * Schedules the inactivity reminder unless the user rated the app or opted out. A package name
     * containing "full" schedules it only when neither the base nor the withhpt package is
     * installed, one containing "withhpt" only when the base one is not, and any other name always
     * does.
     */
    @Override
    protected void onStop() {
        final boolean isRateDone = prefs.getBoolean("rate_done", false);
        final boolean isDontShowOneWeekNoUseNotification = prefs.getBoolean("dont_show_one_week_no_use_notification", false);

        if (!isRateDone && !isDontShowOneWeekNoUseNotification) {
            String packageName = getPackageName();
            if (packageName.contains("full")) {
                PackageManager packageManager = getPackageManager();

                if (AppHelper.isPackageInstalled(packageManager, "com.lanrizo.theorytest.moto") ||
                        AppHelper.isPackageInstalled(packageManager, "com.lanrizo.theorytest.motowithhpt")) {
                } else {
                    AppHelper.scheduleReminderAlarm(this);
                }
            } else if (packageName.contains("withhpt")) {
                PackageManager packageManager = getPackageManager();
                if (!AppHelper.isPackageInstalled(packageManager, "com.lanrizo.theorytest.moto")) {
                    AppHelper.scheduleReminderAlarm(this);
                }
            } else {
                AppHelper.scheduleReminderAlarm(this);
            }
        }

        super.onStop();
    }

    /**
     * Deletes a leftover zip for the given type so a new download starts without a partial file;
     * only types 0 and 1 map to a path.
     */
    @Override
    public void onPrepareResult(int videosType) {
        AppHelper.logMessage(this, "delete failed file if any");
        String zipFilePath = null;
        switch (videosType) {
            case 0:
                zipFilePath = AppHelper.getCombinedZipPath(this);
                break;
            case 1:
                zipFilePath = AppHelper.getCgiVideosZipPath(this);
                break;
        }
        File file = new File(zipFilePath);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Option 1 starts the combined zip (type 0) and option 2 the extra CGI zip (type 1), both
     * through the resolved-link path; other values do nothing.
     */
    @Override
    public void onOptionChosen(int option) {
        switch (option) {
            case 1:
                prepareVideoZip(0, false);
                break;
            case 2:
                prepareVideoZip(1, false);
                break;
        }
    }

    /**
     * Base packages, where isNotFullPackage is true, try the in-app combined unlock; the paid
     * packages instead open or install the withhpt app, passing the stored referrer chain.
     */
    @Override
    public void onGranted(Context context) {
        if (AppHelper.isNotFullPackage(context.getPackageName())) {
            tryUnlock();
        } else {
            AppHelper.openOrInstallApp(context, WITH_HPT_PACKAGE_NAME, AppHelper.getReferrerChain(context));
        }
    }

    /**
     * Shows the hazard screen in both cases, but only an unlock records FRAGMENT_HPT, so a refused
     * unlock adds no history entry. newHptFragment picks the screen from the database state at
     * that moment.
     */
    @Override
    public void onUnlockChanged(boolean isUnlocked) {
        if (isUnlocked) {
            backStack.add(FRAGMENT_HPT);
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.fragment_container, newHptFragment(this))
                .commit();

        navigationView.setCheckedItem(R.id.hpt_item);
    }

    @Override
    public void onFacebookLoginRequested() {
        launchFacebookLogin(this);
    }

    /**
     * Three routes: the purchase screen's result, the sign-in result, and everything else, which
     * also feeds the Facebook callback registry used by requestShare.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (requestCode == GOOGLE_IN_APP_BILLING_REQUEST_CODE) {
            // A cancelled purchase screen returns before any data is read.
            if (resultCode == Activity.RESULT_CANCELED) {
                return;
            }

            if (data != null) {
                int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                // Response code 1 is the billing API's user-cancelled code, so nothing is
                // recorded.
                if (responseCode == 1) {
                    return;
                }

                String jsonPurchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

                if (!TextUtils.isEmpty(jsonPurchaseData)) {
                    JSONObject json;
                    try {
                        json = new JSONObject(jsonPurchaseData);

                        String productId = json.optString("productId");
                        String orderId = json.optString("orderId");

                        TestDatabase testDatabase = new TestDatabase(this, primaryCategoriesChosen);
                        // The purchase is written to the local database whenever product and order
                        // ids are present, before the codes below decide what else happens.
                        registerPurchase(testDatabase, productId, orderId);

                        // RESULT_OK with code 0 is a completed purchase: content unlocks, the
                        // referral event is broadcast with getPrice's fixed value for the product,
                        // and purchase analytics are logged when analytics are enabled.
                        if (resultCode == RESULT_OK && responseCode == 0) {
                            handlePurchaseSuccess(productId, false, true);
                            AppHelper.broadcastReferralEvent(this, AppHelper.getReferrerChain(this), getPrice(productId));

                            // Send event to Firebase - for in-app purchase.
                            int launchesCount = prefs.getInt("launches_count", 0);
                            // Usage counters collected from preferences for the purchase analytics
                            // event.
                            long overallTimeInApp = prefs.getLong("overall_time_in_app", 0);
                            long overallTimeInTest = prefs.getLong("overall_time_in_tests", 0);
                            boolean rateDone = prefs.getBoolean("rate_done", false);
                            boolean facebookDone = prefs.getBoolean("sharing_on_facebook_done", false);
                            boolean facebookPageLikeDone = prefs.getBoolean("like_us_on_facebook_done", false);

                            if (analyticsEnabled) {
                                Bundle params = new Bundle();
                                if (!TextUtils.isEmpty("")) {
                                    params.putSerializable("currency", Currency.getInstance(""));
                                }
                                params.putString("item_name", "Unlock");
                                params.putString("item_id", productId);
                                params.putBoolean("success", true);
                                params.putInt("number_of_launches", launchesCount);
                                params.putLong("time_in_test", overallTimeInTest);
                                params.putLong("time_in_app", overallTimeInApp);
                                params.putString("app_store_rating", rateDone ? "YES" : "");
                                params.putString("unlocked_with_facebook", facebookDone ? "YES" : "");
                                params.putString("facebook_page_like", facebookPageLikeDone ? "YES" : "");
                                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
                                mFirebaseAnalytics.logEvent("purchase", params);
                            }

                            // Log the purchase event
                            try {
                                Currency currency = Currency.getInstance("");
                                AppEventsLogger.newLogger(this).logPurchase(BigDecimal.valueOf(-1.0D), currency);
                            } catch (IllegalArgumentException iae) {
                            }
                        } else if (responseCode == 7) {
                            // Code 7 is the billing API's already-owned code: content unlocks
                            // again, but no purchase events are sent.
                            handlePurchaseSuccess(productId, false, true);
                        } else {
                            // Any other mix of result and response code logs a nonstandard
                            // analytics event and shows the internal error dialog.
                            if (analyticsEnabled) {
                                Bundle params = new Bundle();
                                params.putString("Description", "after purchase: onActivityResult(): bad responseCode(" + responseCode + ") and bad resultCode(" + resultCode + ")");

                                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
                                mFirebaseAnalytics.logEvent("Nonstandard", params);
                            }
                            AppHelper.showInternalErrorDialog(this).show();
                        }
                    } catch (JSONException e) {
                        // Bad purchase JSON, an empty purchase string and missing result data each
                        // end in a RuntimeException rather than being ignored.
                        throw new RuntimeException("onActivityResult() jsonPurchaseData error while parsing", e);
                    }
                } else {
                    throw new RuntimeException("onActivityResult() jsonPurchaseData is empty");
                }
            } else {
                throw new RuntimeException("onActivityResult() (data==null)");
            }
        } else if (requestCode == FACEBOOK_LOGIN_REQUEST_CODE) {
            // The response is read before the result check because only the failure branch needs
            // it.
            IdpResponse loginResult = IdpResponse.fromResultIntent(data);

            if (resultCode == RESULT_OK) {
                // After sign-in the extra user data is sent, and onFunctionResult relaunches the
                // app if that task fails; the verification email and identity refresh run without
                // waiting for it.
                addUserExtraData(FirebaseFunctions.getInstance()).addOnCompleteListener(MainActivity.this::onFunctionResult);

                AppHelper.sendVerificationEmail(this);
                AppHelper.refreshZendeskIdentity(this);
            } else {
                // No response object means no error to show, so the failure dialog is skipped.
                if (loginResult == null) {
                    return;
                }

                String errorMessage = loginResult.getError().getMessage();
                AppHelper.showLoginFailedDialog(this, "Description: " + errorMessage).show();

                AppHelper.logMessage(this, errorMessage);

                AppHelper.refreshZendeskIdentity(this);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            activityResultCallbacks.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Success needs no action. A failure is logged, with code and details for function errors, and
     * the app is relaunched from scratch.
     */
    private void onFunctionResult(Task task) {
        if (!task.isSuccessful()) {
            AppHelper.logMessage(this, "firebase function call error");
            Exception e = task.getException();
            if (e instanceof FirebaseFunctionsException) {
                FirebaseFunctionsException.Code code =
                        ((FirebaseFunctionsException) e).getCode();
                Object details = ((FirebaseFunctionsException) e).getDetails();

                AppHelper.logMessage(this, "exception instanceof FirebaseFunctionsException: " + code + "; " + details);
            }
            AppHelper.logMessage(this, "exception: " + e);

            relaunchApp();
        }
    }

    /**
     * Order matters: an active tutorial ends first, then an open drawer closes, and only then does
     * the history pop.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);

        boolean isHandled = false;
        if (fragment instanceof PracticeFragment) {
            PracticeFragment practiceFragment = (PracticeFragment) fragment;
            if (practiceFragment.isTutorialActive()) {
                // If returning back while in tutorial mode, update the tutorial mode variable.
                hideTutorialBlocker();
                // Showcases are dismissed and practice is reloaded without tutorial mode;
                // showPracticeFragment(false, ...) adds no history entry, since practice is
                // already the current one.
                practiceFragment.dismissShowcases();
                isHandled = true;
                showPracticeFragment(false, false);
            }
        }

        if (isHandled) {
            return;
        }

        // Close navigation drawer if open instead of directly going back.
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            // Closing the drawer uses up this Back press without touching the history.
            drawerLayout.closeDrawer(Gravity.LEFT);
            return;
        }

        handleBackNavigation();
    }

    /**
     * Each call swaps both icon and click listener: the back arrow pops through onBackPressed, the
     * drawer icon opens the drawer. The new drawable is tinted on its own because the filter
     * belongs to that drawable.
     */
    @Override
    public void setToolbarTitle(String title, boolean backArrowVisible) {
        if (toolbar != null) {
            toolbar.setTitle(title);

            if (backArrowVisible) {
                toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material);
                toolbar.getNavigationIcon().setColorFilter(AppHelper.getThemeAttrColor(this, R.attr.navBarTintColor), PorterDuff.Mode.SRC_ATOP);
                toolbar.setNavigationOnClickListener(v -> onBackClick(v));
            } else {
                toolbar.setNavigationIcon(R.drawable.ic_drawer);
                toolbar.getNavigationIcon().setColorFilter(AppHelper.getThemeAttrColor(this, R.attr.navBarTintColor), PorterDuff.Mode.SRC_ATOP);
                toolbar.setNavigationOnClickListener(v -> onDrawerIconClick(v));
            }
        }
    }

    private void onDrawerIconClick(View v) {
        drawerLayout.openDrawer(Gravity.LEFT);
    }

    private void onBackClick(View v) {
        onBackPressed();
    }

    /**
     * Pops the current screen's code, then rebuilds the fragment for the new top and checks its
     * drawer item. Example: [0, 3, 2] becomes [0, 3] and CaseStudiesFragment is shown; [0] becomes
     * empty and the default Back behaviour runs.
     */
    private void handleBackNavigation() {
        if (!backStack.isEmpty()) {
            backStack.remove(backStack.size() - 1);
        }

        if (!backStack.isEmpty()) {
            int fragmentCode = backStack.get(backStack.size() - 1);

            Fragment fragment = null;
            switch (fragmentCode) {
                case FRAGMENT_PRACTICE:
                    fragment = PracticeFragment.newInstance(false);
                    navigationView.setCheckedItem(R.id.practice_item);
                    break;
                case FRAGMENT_PERSONAL_TRAINER:
                    fragment = PersonalTrainerFragment.newInstance();
                    navigationView.setCheckedItem(R.id.personal_trainer_item);
                    break;
                case FRAGMENT_MOCK_TEST:
                    fragment = MockTestFragment.newInstance();
                    navigationView.setCheckedItem(R.id.mock_test_item);
                    break;
                case FRAGMENT_CASE_STUDIES:
                    fragment = CaseStudiesFragment.newInstance();
                    navigationView.setCheckedItem(R.id.case_studies_item);
                    break;
                case FRAGMENT_HPT:
                    fragment = newHptFragment(this);
                    navigationView.setCheckedItem(R.id.hpt_item);
                    break;
                case FRAGMENT_OTHER_PLATFORMS:
                    fragment = OtherPlatformsFragment.newInstance();
                    navigationView.setCheckedItem(R.id.other_platforms_item);
                    break;
                case FRAGMENT_SETTINGS:
                    fragment = OverallSettingsFragment.newInstance();
                    navigationView.setCheckedItem(R.id.settings_item);
                    break;
                // A search entry is not rebuilt: the method returns without replacing the current
                // fragment or changing the drawer selection.
                case FRAGMENT_SEARCH_RESULTS:
                    return;
            }

            if (fragment != null) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.beginTransaction()
                        .replace(R.id.fragment_container, fragment)
                        .commit();
            }
        } else {
            super.onBackPressed();
        }
    }

    private void onRestoreClick(View v) {
        restorePurchases();
    }

    /**
     * Re-queries purchases; the outcome arrives through the billing LiveData observers, not
     * through a return value.
     */
    @Override
    public void restorePurchases() {
        billingManager.queryPurchases();
    }

    private void onNavigationIconClick(View v) {
        drawerLayout.openDrawer(Gravity.LEFT);
    }

    /**
     * An open search is collapsed first, which pops its history entry through
     * onMenuItemActionCollapse, so the new screen lands on top of the screen below search. Picking
     * the screen already shown returns early without a duplicate entry. Returning true keeps the
     * item shown as selected.
     */
    private boolean onDrawerItemSelected(SwitchCompat nightModeSwitch, MenuItem menuItem) {
        if (searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);

        // 250 ms; the drawer closes this long after the fragment swap is committed.
        float closeDrawerDelay = 0.25f * 1000f;

        switch (menuItem.getItemId()) {
            case R.id.case_studies_item:
                if (fragment instanceof CaseStudiesFragment) {
                    return true;
                }
                menuItem.setChecked(true);

                backStack.add(FRAGMENT_CASE_STUDIES);
                fragmentManager.beginTransaction()
                        .replace(R.id.fragment_container, CaseStudiesFragment.newInstance())
                        .commit();

                drawerLayout.postDelayed(this::closeDrawerAfterCaseStudies, (long) closeDrawerDelay);
                break;
            case R.id.practice_item:
                if (fragment instanceof PracticeFragment) {
                    return true;
                }
                menuItem.setChecked(true);

                backStack.add(FRAGMENT_PRACTICE);
                fragmentManager.beginTransaction()
                        .replace(R.id.fragment_container, PracticeFragment.newInstance(false))
                        .commit();

                drawerLayout.postDelayed(this::closeDrawerAfterPractice, (long) closeDrawerDelay);
                break;
            case R.id.personal_trainer_item:
                if (fragment instanceof PersonalTrainerFragment) {
                    return true;
                }
                menuItem.setChecked(true);

                backStack.add(FRAGMENT_PERSONAL_TRAINER);
                fragmentManager.beginTransaction()
                        .replace(R.id.fragment_container, PersonalTrainerFragment.newInstance())
                        .commit();

                drawerLayout.postDelayed(this::closeDrawerAfterPersonalTrainer, (long) closeDrawerDelay);
                break;
            case R.id.mock_test_item:
                if (fragment instanceof MockTestFragment) {
                    return true;
                }
                menuItem.setChecked(true);

                backStack.add(FRAGMENT_MOCK_TEST);
                fragmentManager.beginTransaction()
                        .replace(R.id.fragment_container, MockTestFragment.newInstance())
                        .commit();

                drawerLayout.postDelayed(this::closeDrawerAfterMockTest, (long) closeDrawerDelay);
                break;
            case R.id.hpt_item:
                // Either hazard screen counts as already shown, whichever newHptFragment chose.
                if (fragment instanceof VisitHptAppFragment || fragment instanceof VideoDownloadFragment) {
                    return true;
                }
                menuItem.setChecked(true);

                backStack.add(FRAGMENT_HPT);
                fragment = newHptFragment(this);
                fragmentManager.beginTransaction()
                        .replace(R.id.fragment_container, fragment)
                        .commit();

                drawerLayout.postDelayed(this::closeDrawerAfterHpt, (long) closeDrawerDelay);
                break;
            // Highway code, question bank, night mode and unlock open a dialog or sheet or toggle
            // a setting, and leave backStack unchanged.
            case R.id.highway_code_item:
                menuItem.setChecked(true);

                AppHelper.showOpenHighwayCodeDialog(this,
                        (DialogInterface dialog, int which) -> openHighwayCodeStore(dialog, which),
                        (DialogInterface dialog, int which) -> dismissHighwayCodeDialog(dialog, which)).show();
                break;
            case R.id.other_platforms_item:
                if (fragment instanceof OtherPlatformsFragment) {
                    return true;
                }
                menuItem.setChecked(true);

                backStack.add(FRAGMENT_OTHER_PLATFORMS);
                fragmentManager.beginTransaction()
                        .replace(R.id.fragment_container, OtherPlatformsFragment.newInstance())
                        .commit();

                drawerLayout.postDelayed(this::closeDrawerAfterOtherPlatforms, (long) closeDrawerDelay);
                break;
            case R.id.settings_item:
                if (fragment instanceof OverallSettingsFragment) {
                    return true;
                }
                menuItem.setChecked(true);

                backStack.add(FRAGMENT_SETTINGS);
                fragmentManager.beginTransaction()
                        .replace(R.id.fragment_container, OverallSettingsFragment.newInstance())
                        .commit();

                drawerLayout.postDelayed(this::closeDrawerAfterSettings, (long) closeDrawerDelay);
                break;
            case R.id.question_bank_item:
                DialogFragment dialogFragment = new ChooseQuestionBankDialogFragment();
                dialogFragment.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme);
                dialogFragment.show(fragmentManager, "choose_question_bank_dialog_fragment");
                break;
            case R.id.night_mode_item:
                // Posted, so the switch flip and the recreate it triggers run after the drawer
                // finishes handling this click.
                navigationView.post(() -> toggleNightMode(nightModeSwitch));
                break;
            case R.id.unlock_item:
                showUpgradePrompt();
                break;
        }
        return true;
    }

    /**
     * Shows the unlock bottom sheet with empty arguments under a fixed tag; called from the
     * drawer, the resume check and startPurchase.
     */
    @Override
    public void showUpgradePrompt() {
        final UnlockBottomSheet bottomSheet = UnlockBottomSheet.newInstance("", "");
        bottomSheet.show(getSupportFragmentManager(), "bottom_sheet_unlock_container");
    }

    /**
     * Posted by onDrawerItemSelected after the case studies swap; the six closers below do the
     * same for their screens.
     */
    private void closeDrawerAfterCaseStudies() {
        drawerLayout.closeDrawer(Gravity.LEFT);
    }

    private void closeDrawerAfterPractice() {
        drawerLayout.closeDrawer(Gravity.LEFT);
    }

    private void closeDrawerAfterPersonalTrainer() {
        drawerLayout.closeDrawer(Gravity.LEFT);
    }

    private void closeDrawerAfterMockTest() {
        drawerLayout.closeDrawer(Gravity.LEFT);
    }

    private void closeDrawerAfterHpt() {
        drawerLayout.closeDrawer(Gravity.LEFT);
    }

    private void closeDrawerAfterOtherPlatforms() {
        drawerLayout.closeDrawer(Gravity.LEFT);
    }

    private void closeDrawerAfterSettings() {
        drawerLayout.closeDrawer(Gravity.LEFT);
    }

    /**
     * Does nothing unless both ids are non-empty. Each owned item is inserted only when ownsItem
     * reports it missing, so repeated calls, as from restoreEntitlement on every creation, add no
     * duplicates; unlock_combined records one more item under the same order id.
     */
    private static void registerPurchase(TestDatabase testDatabase, String productId, String orderId) {
        if (!TextUtils.isEmpty(productId) && !TextUtils.isEmpty(orderId)) {
            boolean unlockFullVersionPurchased = testDatabase.ownsItem("");
            if (!unlockFullVersionPurchased) {
                testDatabase.insertOwnedItem("", orderId, null, true);
            }

            if (TextUtils.equals(productId, "unlock_combined")) {
                boolean unlockWithHptPurchased = testDatabase.ownsItem("");
                if (!unlockWithHptPurchased) {
                    testDatabase.insertOwnedItem("", orderId, null, true);
                }
            }
        }
    }

    /**
     * Only the two known product ids act; any other id is ignored. differentPrice is passed on as
     * the asset-fallback flag of the combined zip download.
     */
    private void handlePurchaseSuccess(String productId, boolean differentPrice, boolean showMessage) {
        switch (productId) {
            case "unlock_full_version":
                hideUnlockMenu();
                break;
            case "unlock_combined":
                applyCombinedUnlock(differentPrice, showMessage);
                break;
        }
    }

    /**
     * Uses the stored unique_user_id as the order id of the local record, choosing the product by
     * package. Without an id, an interactive call starts a license check; its allow callback calls
     * back with interactive false, so the check cannot start itself again.
     */
    private void restoreEntitlement(String packageName, boolean interactive) {
        final String userId = prefs.getString("unique_user_id", null);
        if (!TextUtils.isEmpty(userId)) {
            TestDatabase testDatabase = new TestDatabase(this, primaryCategoriesChosen);
            if (AppHelper.isFullPackage(packageName)) { // unlocked full
                registerPurchase(testDatabase, "unlock_full_version", userId);
            } else if (AppHelper.isWithHptPackage(packageName)) { // unlocked with HPT
                registerPurchase(testDatabase, "unlock_combined", userId);
            }
        } else if (interactive) {
            new LicenseCheckTask(this).execute();
        }
    }

    /**
     * Runs checkEntitlementState, unlocks hazard categories when the database is not yet in its
     * matching state, and, when showMessage is set, starts the combined zip download.
     */
    private void applyCombinedUnlock(boolean differentPrice, boolean showMessage) {
        checkEntitlementState();
        HazardPerceptionDatabase hazardDatabase = new HazardPerceptionDatabase(this);
        if (!AppHelper.isMatchingState(hazardDatabase)) {
            hazardDatabase.unlockCategories();
        }

        if (showMessage) {
            prepareVideoZip(0, differentPrice);
        }
    }

    /**
     * Used by the billing and subscription observers when access turns on; the relaunch that
     * follows rebuilds the screens.
     */
    private void unlockContent() {
        HazardPerceptionDatabase hazardDatabase = new HazardPerceptionDatabase(this);
        hazardDatabase.unlockCategories();
    }

    /**
     * Counterpart of unlockContent, used when a stored entitlement flag turns off.
     */
    private void lockContent() {
        HazardPerceptionDatabase hazardDatabase = new HazardPerceptionDatabase(this);
        hazardDatabase.lockCategories();
    }

    /**
     * Starts MainActivity as a new task and clears the old one, so onCreate runs again with no
     * saved state and counts as a fresh launch.
     */
    private void relaunchApp() {
        Intent i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    /**
     * Starts the combined purchase only when the hazard database is not yet in its matching state;
     * otherwise a toast says the app is already unlocked.
     */
    private void tryUnlock() {
        HazardPerceptionDatabase hazardDatabase = new HazardPerceptionDatabase(this);
        if (!AppHelper.isMatchingState(hazardDatabase)) {
            startPurchase("unlock_combined");
        } else {
            Toast.makeText(this, "The app is already unlocked", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Store installs buy through the Amazon purchasing service and commit the request id under a
     * per-product key; every other install shows the unlock sheet instead.
     */
    private void startPurchase(String productId) {
        if (isAmazonInstall(this)) {
            RequestId requestId = PurchasingService.purchase(productId);
            // Store the request id of the pending purchase
            switch (productId) {
                case "unlock_full_version":
                    prefs.edit().putString("amazon_full_theory_request_id", requestId.toString()).commit();
                    break;
                case "unlock_combined":
                    prefs.edit().putString("amazon_combined_request_id", requestId.toString()).commit();
                    break;
            }
        } else {
            showUpgradePrompt();
        }
    }

    /**
     * Fixed value per product passed to the referral broadcast after a purchase; any other id
     * throws.
     */
    private static double getPrice(String productId) {
        switch (productId) {
            case "unlock_full_version":
                return 0.87;
            case "unlock_combined":
                return 1.16;
            default:
                throw new RuntimeException("");
        }
    }

    /**
     * True only when the recorded installer package name starts with com.amazon; a null or empty
     * installer name gives false.
     */
    public static boolean isAmazonInstall(Context context) {
        final String installerPackage = context.getPackageManager().getInstallerPackageName(context.getPackageName());

        if (TextUtils.isEmpty(installerPackage)) {
            return false;
        } else if (installerPackage.startsWith("com.amazon")) {
            return true;
        }

        return false;
    }

    /**
     * Marks the full version as unlocked and hides the unlock menu item.
     */
    private void hideUnlockMenu() {
        // Primary categories are always unlocked; secondary ones only when the database has them.
        TestDatabase testDatabase = new TestDatabase(getApplicationContext(), primaryCategoriesChosen);
        testDatabase.unlockAllCategoriesOf(true);
        if (testDatabase.hasSecondaryTopics()) {
            testDatabase.unlockAllCategoriesOf(false);
        }

        // The drawer entry is hidden and disabled so it can no longer open the unlock sheet.
        navigationView.getMenu().findItem(R.id.unlock_item).setVisible(false).setEnabled(false);

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment practiceFragment = fragmentManager.findFragmentById(R.id.fragment_container);
        // Only a practice screen that is shown and visible reloads its groups after the unlock;
        // other screens pick up the change when they are next created.
        if (practiceFragment instanceof PracticeFragment && practiceFragment.isVisible()) {
            ((PracticeFragment) practiceFragment).loadGroups();
        }
    }

    /**
     * Fallback path: downloads the entry's primaryUrl directly, skipping the link function and the
     * link cache.
     */
    private void downloadFromAssets(int videosType) {
        final String downloadUrl = VIDEOS[videosType].primaryUrl;
        final int requestCode = VIDEOS[videosType].requestCode;
        AppHelper.logMessage(this, "(reserved download: using assets link) videos type: " + videosType + " (uri=" + downloadUrl + ")");
        startDownload(requestCode, downloadUrl);
    }

    /**
     * One-shot link resolver. start shows a progress dialog and hands off to a worker thread,
     * which uses a cached link unless it is missing or expiring and otherwise calls the function
     * and blocks until onResolved signals. The download then starts on the UI thread, falling back
     * to the assets link when no link came back. ready is never reset, so each instance serves one
     * request.
     */
    public class UrlResourceLoader {
        // resource for download
        private DownloadResource result = null;
        // generic synchronization
        boolean ready = false;
        /**
         * Created and shown by start on the UI thread, dismissed by onResolvedStartDownload.
         */
        ProgressDialog progressDialog = null;

        /**
         * Runs on the main thread, the Tasks default, while the worker waits. It keeps the result
         * on success or logs the failure, and calls signalReady in both cases so the worker is
         * released.
         */
        private void onResolved(Task<DownloadResource> task) {
            if (!task.isSuccessful()) {
                final String firebaseErrorMessage = "(url resource) firebase function call error";
                AppHelper.logMessage(MainActivity.this, firebaseErrorMessage);
                Exception e = task.getException();
                if (e instanceof FirebaseFunctionsException) {
                    FirebaseFunctionsException.Code code =
                            ((FirebaseFunctionsException) e).getCode();
                    Object details = ((FirebaseFunctionsException) e).getDetails();

                    String exceptionDescription = "(url resource) exception instanceof FirebaseFunctionsException: " + code + "; " + details;
                    if (analyticsEnabled) {
                        Bundle params = new Bundle();

                        params.putString("Description", exceptionDescription);

                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(MainActivity.this);
                        mFirebaseAnalytics.logEvent("Nonstandard", params);
                    }

                    AppHelper.logMessage(MainActivity.this, exceptionDescription);
                }
                String exceptionDescription = "(url resource) exception: " + e;

                if (analyticsEnabled) {
                    Bundle params = new Bundle();

                    params.putString("Description", exceptionDescription);

                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(MainActivity.this);
                    mFirebaseAnalytics.logEvent("Nonstandard", params);
                }
                AppHelper.logMessage(MainActivity.this, exceptionDescription);
            } else {
                result = task.getResult();
            }
            signalReady();
        }

        /**
         * Dismisses the dialog; a fetched or cached link is saved, replacing any stored link of
         * the same type, before its download starts.
         */
        private void onResolvedStartDownload(final int videosType) {
            progressDialog.dismiss();
            if (result != null) {
                AppHelper.saveLinkReplacingSameType(MainActivity.this, result);
                final int requestCode = VIDEOS[videosType].requestCode;
                final String downloadUrl = result.getUrl();
                AppHelper.logMessage(MainActivity.this, "download for videos type: " + videosType + " (uri=" + downloadUrl + ")");
                startDownload(requestCode, downloadUrl);
            } else {
                // Fall back:
                downloadFromAssets(videosType);
            }
        }

        /**
         * Runs on the worker thread; runOnUiThread moves the dialog and download steps back to the
         * UI thread once result is settled.
         */
        private void resolveInBackground(final int videosType) {
            DownloadResource cachedData = AppHelper.getLatestLinkOfType(MainActivity.this, videosType);
            // A missing link, or one that AppHelper.isLinkExpiringSoon flags, is fetched again;
            // otherwise no network call is made.
            if (cachedData == null || AppHelper.isLinkExpiringSoon(cachedData)){
                fetchResourceUrl(FirebaseFunctions.getInstance(), videosType)
                        .addOnCompleteListener(this::onResolved);
                awaitReady();
            }
            else {
                result = cachedData;
            }

            runOnUiThread(() -> onResolvedStartDownload(videosType));
        }

        /**
         * The dialog is shown on the calling thread before the worker starts, so it covers the
         * whole resolution.
         */
        public void start(final int videosType) {
            final String dialogMessage = "Connecting...";
            progressDialog = AppHelper.createProgressDialog(MainActivity.this, dialogMessage);
            progressDialog.show();
            new Thread(() -> resolveInBackground(videosType)).start();
        }

        /**
         * Both ready methods synchronise on this loader, so the flag change and the notify are
         * seen by the waiting worker.
         */
        public synchronized void signalReady() {
            ready = true;
            this.notifyAll();
        }

        /**
         * The loop re-checks ready after each wake-up, and an interrupt is caught so the wait
         * continues until signalReady runs.
         */
        public synchronized void awaitReady() {
            while (!ready) {
                try {
                    this.wait();
                } catch (InterruptedException ie) {
                }
            }
        }
    }

    /**
     * Runs a licensing check with StrictPolicy from a background task. Only allow acts, restoring
     * the entitlement non-interactively for the context's package; refusal and application errors
     * are ignored.
     */
    public class LicenseCheckTask extends AsyncTask <Void, Void, Void> {
        /**
         * A weak reference does not keep the context from being collected while the check is
         * pending.
         */
        private WeakReference<Context> contextRef;
        private LicenseChecker worker;
        private LicenseCheckerCallback callback;
        private final byte[] emptyBytes = {};

        public LicenseCheckTask(final Context context) {
            super();
            contextRef = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(Void... dummy) {
            callback = new LicenseCheckerCallback() {
                @Override
                public void allow(int result) {
                    final Context context = contextRef.get();
                    final String packageName = context.getPackageName();
                    if (!TextUtils.isEmpty(packageName)) {
                        restoreEntitlement(packageName, false);
                    }
                }

                @Override
                public void dontAllow(int result) {
                }

                @Override
                public void applicationError(int result) {
                }
            };

            worker = new LicenseChecker(contextRef.get(), new StrictPolicy(), "");
            worker.checkAccess(callback);

            return null;
        }
    }

    /**
     * Asks the resourceURL2 function to resolve secondaryUrl, sending a random 12-character
     * passphrase1 and a passphrase2 computed from it by AppHelper.sha256Hex. The response must
     * hold a String URL and a Long doom. Example: doom 1,000,000 gives an expiry of 44,200,000. A
     * failed call makes the returned task fail through getResult.
     */
    private static Task<DownloadResource> fetchResourceUrl(FirebaseFunctions functions, final int videosType) {
        final String secondaryUrl = VIDEOS[videosType].secondaryUrl;

        final String passphrase1 = AppHelper.generateRandomString(12);
        final String passphrase2 = AppHelper.sha256Hex("" + passphrase1);
        Map<String, Object> requestedData = new HashMap<>();
        requestedData.put("passphrase1", passphrase1);
        requestedData.put("passphrase2", passphrase2);
        requestedData.put("URL", secondaryUrl);
        return functions.getHttpsCallable("resourceURL2").call(requestedData).continueWith(task -> {
            @SuppressWarnings("unchecked")
            HashMap<String, Object> data = (HashMap<String, Object>) task.getResult().getData();
            String downloadUrl = (String) data.get("URL");
            // the link stays valid for 12 hours after the returned time
            long expiresAfter = ((Long) data.get("doom")) + 43200000L;
            return new DownloadResource(downloadUrl, expiresAfter, videosType);
        });
    }

    /**
     * Checks run in order: media mounted, storage permission, existing file, free space, then link
     * choice. A failing check shows a dialog or requests permission and returns; an existing file,
     * finished or still downloading, ends the call without action.
     */
    private void prepareVideoZip(final int videosType, final boolean fallBackToAssets) {
        AppHelper.logMessage(this, "prepareZipFile() videosType: " + videosType);

        // check if external storage is mounted
        String status = Environment.getExternalStorageState();
        if (!status.equals(Environment.MEDIA_MOUNTED)) {
            AppHelper.logMessage(this, "no media mounted");
            // show dialog that external storage is needed for the video zip files
            AppHelper.showNoSdCardDialog(this).show();
            return;
        }
        AppHelper.logMessage(this, "media mounted");

        final int thisRequestCode = VIDEOS[videosType].requestCode;
        // Write permission is requested only on API 23 to 28. The answer re-enters through
        // onRequestPermissionsResult, which passes false for fallBackToAssets whatever this call
        // received.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            // will need access to external storage
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                AppHelper.logMessage(this, "requesting permission...");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, thisRequestCode);
                return;
            } else {
                AppHelper.logMessage(this, "permission granted");
            }
        }
        String zipFilePath = null;
        switch (thisRequestCode) {
            case REQUEST_CODE_WRITE_TO_THE_SDCARD_STORAGE_ALL_VIDEOS:
                zipFilePath = AppHelper.getCombinedZipPath(this);
                break;
            case REQUEST_CODE_WRITE_TO_THE_SDCARD_STORAGE_EXTRA_CGI_VIDEOS:
                zipFilePath = AppHelper.getCgiVideosZipPath(this);
                break;
        }

        // Only types whose request code matches one of the two constants resolve a path here.
        File zipFile = new File(zipFilePath);
        if (zipFile.exists()) {
            AppHelper.logMessage(this, "either file is completed or it's being downloaded, but it exists");
            // either the file is completed or it's being downloaded, but it exists
        } else {
            AppHelper.logMessage(this, "the file doesn't exist");
            // need to download
            // is there enough space
            long freeStorageInBytes = Environment.getExternalStorageDirectory().getUsableSpace();
            long totalStorageNeeded = VIDEOS[videosType].sizeBytes;
            if (freeStorageInBytes < totalStorageNeeded) {
                AppHelper.logMessage(this, "not enough space");
                // not enough space
                int missingspaceInMB = (int) (((totalStorageNeeded - freeStorageInBytes) / 1000000L) + 1);
                AppHelper.showNotEnoughSpaceDialog(this, missingspaceInMB).show();
                return;
            }
            // enough space - go ahead with download of zip file

            AppHelper.logMessage(this, "enough space");

            // True only when the caller asks for the direct link, as after a download error;
            // otherwise the link is resolved first.
            if (fallBackToAssets) {
                // Fall back:
                downloadFromAssets(videosType);
            } else {
                new UrlResourceLoader().start(videosType);
            }
        }
    }

    // Receives results of the downloads launched by the MainActivity.

    public class DownloadResultReceiver extends ResultReceiver {

        public DownloadResultReceiver(Handler handler) {
            super(handler);
        }

        /**
         * Code 403 with a videos_type of 0 or more closes the progress dialog and retries that
         * download from the fixed assets link; any other code, or a missing type, is ignored.
         */
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            switch (resultCode) {
                case 403:
                    // Download error, check with permanent link:
                    int videosType = -1;
                    if (resultData != null) {
                        videosType = resultData.getInt("videos_type", -1);
                    }
                    if (videosType >= 0) {
                        removeDownloadDialog();
                        prepareVideoZip(videosType, true);
                    }
                    break;
            }
        }
    }

    /**
     * The overlay gets a no-op click listener so it consumes taps meant for views beneath it while
     * the tutorial runs.
     */
    @Override
    public void showTutorialBlocker() {
        final View preventUnnecessaryClicking = findViewById(R.id.prevent_unnecessary_clicking_while_tutorial);
        preventUnnecessaryClicking.setVisibility(View.VISIBLE);
        preventUnnecessaryClicking.setOnClickListener((View view) -> onTutorialBlockerClick(view));
    }

    /**
     * A new instance starts in tutorial mode and this one finishes, so the new onCreate sees no
     * saved state and shows practice with the tutorial on.
     */
    @Override
    public void restartInTutorialMode() {
        final Intent intent = createTutorialIntent(this, true);
        startActivity(intent);
        finish();
    }

    /**
     * The overlay is hidden only if the layout has it; no listener is removed.
     */
    @Override
    public void hideTutorialBlocker() {
        final View preventUnnecessaryClicking = findViewById(R.id.prevent_unnecessary_clicking_while_tutorial);
        if (preventUnnecessaryClicking != null) {
            preventUnnecessaryClicking.setVisibility(View.GONE);
        }
    }

    @Override
    public Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    public NavigationView getNavigationView() {
        return navigationView;
    }

    /**
     * Called by fragments that need the restore button; only its visibility changes, the click
     * handler set in onCreate stays.
     */
    @Override
    public void setRestorePurchaseVisible(boolean visible) {
        if (visible) {
            toolbar.findViewById(R.id.restore_purchase_button).setVisibility(View.VISIBLE);
        } else {
            toolbar.findViewById(R.id.restore_purchase_button).setVisibility(View.GONE);
        }
    }

    /**
     * Routes through onBackPressed, so tutorial and drawer handling apply before the history pops.
     */
    @Override
    public void navigateBack() {
        onBackPressed();
    }

    /**
     * The share result returns through onActivityResult into activityResultCallbacks. Only success
     * calls the callback, with null; cancel is ignored, and an error logs analytics and shows the
     * Facebook error dialog.
     */
    @Override
    public void requestShare(final SocialRewards.BundleCallback callback) {
        final ShareDialog shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(activityResultCallbacks, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException facebookException) {
                if (analyticsEnabled) {
                    Bundle params = new Bundle();

                    params.putString("Platform", "Google Play");
                    params.putString("Description", "facebook link sharing: facebook exception: " + facebookException.getMessage());

                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(MainActivity.this);
                    mFirebaseAnalytics.logEvent("Nonstandard", params);
                }
                AppHelper.showFacebookErrorDialog(MainActivity.this).show();
            }

            @Override
            public void onSuccess(Sharer.Result result) {
                callback.accept(null);
            }
        });

        final ShareLinkContent linkContent = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse("https://share.example/car"))
                .build();
        // When the share dialog cannot be shown, an analytics event is logged and a fallback
        // dialog appears instead.
        if (shareDialog.canShow(linkContent)) {
            shareDialog.show(linkContent);
        } else {
            // Send event to Firebase - for cannot show Facebook sharing dialog
            if (analyticsEnabled) {
                Bundle params = new Bundle();

                params.putString("Platform", "Google Play");
                params.putString("Description", "facebook link sharing: cannot show dialog");

                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(MainActivity.this);
                mFirebaseAnalytics.logEvent("Nonstandard", params);
            }
            AppHelper.showFacebookLinkSharingDialog(this).show();
        }
    }

    /**
     * Queues the file into this app's external files Downloads folder under moveTo, allowed on
     * metered and roaming networks, and returns the DownloadManager id that tracks it.
     */
    public long enqueueDownload(final String uri, final String moveTo) {
        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        Uri u = Uri.parse(uri);

        DownloadManager.Request request = new DownloadManager.Request(u);
        request.setAllowedOverMetered(true);
        request.setAllowedOverRoaming(true);
        request.setDestinationInExternalFilesDir(
                this,
                Environment.DIRECTORY_DOWNLOADS,
                moveTo);

        request.addRequestHeader("Referer", "https://referer.example");

        return dm.enqueue(request);
    }

    /**
     * The file name follows the request code: combined.zip for all videos, cgiExtraVideos.zip for
     * the extra set, null otherwise. The id is committed under a per-type key, then the service
     * starts with a fresh receiver and the progress dialog follows that id.
     */
    private void startDownload(int requestCode, final String uri) {
        final long downloadId = enqueueDownload(uri,
                requestCode != REQUEST_CODE_WRITE_TO_THE_SDCARD_STORAGE_ALL_VIDEOS
                        ? requestCode != REQUEST_CODE_WRITE_TO_THE_SDCARD_STORAGE_EXTRA_CGI_VIDEOS ? null : "cgiExtraVideos.zip"
                        : "combined.zip");
        switch (requestCode) {
            case REQUEST_CODE_WRITE_TO_THE_SDCARD_STORAGE_ALL_VIDEOS:
                prefs.edit().putLong("all_videos_downloading_id", downloadId).commit();
                break;
            case REQUEST_CODE_WRITE_TO_THE_SDCARD_STORAGE_EXTRA_CGI_VIDEOS:
                prefs.edit().putLong("cgi_extra_videos_downloading_id", downloadId).commit();
                break;
        }
        final ResultReceiver resultReceiver = new DownloadResultReceiver(new Handler());

        final Intent serviceIntent = DownloadService.createIntent(this, resultReceiver);
        ContextCompat.startForegroundService(this, serviceIntent);
        showDownloadDialog(downloadId);
    }

    /**
     * commitAllowingStateLoss lets this run from the result receiver even after state was saved;
     * with no dialog present the empty transaction does nothing.
     */
    private void removeDownloadDialog() {
        // Dismiss dialog for downloading zip file.
        FragmentTransaction downloadFileTransaction = getSupportFragmentManager().beginTransaction();
        Fragment alreadyExistingDownloadFileDialogFragment = getSupportFragmentManager().findFragmentByTag("download_file_dialog_fragment");

        if (alreadyExistingDownloadFileDialogFragment != null) {
            downloadFileTransaction.remove(alreadyExistingDownloadFileDialogFragment);
        }

        downloadFileTransaction.commitAllowingStateLoss();
    }

    /**
     * The previous dialog is removed first, so at most one carries the tag.
     */
    private void showDownloadDialog(final long downloadId) {
        removeDownloadDialog();
        final DialogFragment downloadFileDialogFragment = DownloadFileDialogFragment.newInstance(downloadId);
        downloadFileDialogFragment.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme);
        downloadFileDialogFragment.show(getSupportFragmentManager(), "download_file_dialog_fragment");
    }

    /**
     * Drawer selection follows the practice item either way; addToBackStack is false when practice
     * is already the current history entry.
     */
    public void showPracticeFragment(final boolean addToBackStack, final boolean isTutorialModeOn) {
        if (addToBackStack) {
            backStack.add(FRAGMENT_PRACTICE);
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.fragment_container, PracticeFragment.newInstance(isTutorialModeOn))
                .commit();

        navigationView.setCheckedItem(R.id.practice_item);
    }

    /**
     * These are also the VIDEOS requestCode values and the permission request codes, so they must
     * differ from each other.
     */
    public static final int REQUEST_CODE_WRITE_TO_THE_SDCARD_STORAGE_ALL_VIDEOS = 7585;
    public static final int REQUEST_CODE_WRITE_TO_THE_SDCARD_STORAGE_EXTRA_CGI_VIDEOS = 7586;
    private static final String WITH_HPT_PACKAGE_NAME = "com.lanrizo.theorytest.motowithhpt";

    // the following constants should remain distinct
    public static final int FRAGMENT_PRACTICE = 0;
    public static final int FRAGMENT_PERSONAL_TRAINER = 1;
    public static final int FRAGMENT_MOCK_TEST = 2;
    public static final int FRAGMENT_CASE_STUDIES = 3;
    public static final int FRAGMENT_HPT = 4;
    public static final int FRAGMENT_OTHER_PLATFORMS = 5;
    public static final int FRAGMENT_SETTINGS = 6;
    /**
     * A code apart from the drawer screens, which handleBackNavigation treats as a screen to leave
     * in place.
     */
    public static final int FRAGMENT_SEARCH_RESULTS = 22;

    /**
     * Request code under which onActivityResult reads the purchase screen's response and purchase
     * data.
     */
    public static final int GOOGLE_IN_APP_BILLING_REQUEST_CODE = 10001;

    /**
     * Request code passed by launchFacebookLogin and matched in onActivityResult.
     */
    public static final int FACEBOOK_LOGIN_REQUEST_CODE = 3004;

    /**
     * Plain holder for a VIDEOS entry; index equals its position in that array, which the code
     * uses as videosType.
     */
    public static class VideoInfo {
        public int index;
        public int requestCode;
        public String primaryUrl;
        public String secondaryUrl;
        public long sizeBytes;
        public String fileName;
        public String tag;

        public VideoInfo(int index,
                         int requestCode,
                         String primaryUrl,
                         String secondaryUrl,
                         long sizeBytes,
                         String fileName,
                         String tag) {
            this.index = index;
            this.requestCode = requestCode;
            this.primaryUrl = primaryUrl;
            this.secondaryUrl = secondaryUrl;
            this.sizeBytes = sizeBytes;
            this.fileName = fileName;
            this.tag = tag;
        }
    }

    /**
     * Intent for a new MainActivity whose tutorial_mode extra is read in onCreate.
     */
    public static Intent createTutorialIntent(Context context, boolean tutorialMode) {
        final Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("tutorial_mode", tutorialMode);
        return intent;
    }

    /**
     * Clears the drawer's checked item, then flips the switch; the switch listener saves the mode
     * and recreates the activity.
     */
    private void toggleNightMode(SwitchCompat nightModeSwitchCompat) {
        navigationView.setCheckedItem(R.id.menu_none);

        if (nightModeSwitchCompat.isChecked()) {
            nightModeSwitchCompat.setChecked(false);
        } else {
            nightModeSwitchCompat.setChecked(true);
        }
    }

    /**
     * Opens the withhpt app when installed, otherwise the full package, passing the stored
     * referrer chain.
     */
    private void openUpgradeStore(PackageManager packageManager, DialogInterface dialog, int which) {
        final String referrer = AppHelper.getReferrerChain(this);
        if (AppHelper.isPackageInstalled(packageManager, WITH_HPT_PACKAGE_NAME)) {
            AppHelper.openOrInstallApp(this, WITH_HPT_PACKAGE_NAME, referrer);
        } else {
            AppHelper.openOrInstallApp(this, "com.lanrizo.theorytest.moto.full", referrer);
        }
    }

    private static void dismissUpgradeDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void openHighwayCodeStore(DialogInterface dialog, int which) {
        final String referrer = AppHelper.getReferrerChain(this);
        AppHelper.openOrInstallApp(this, "com.lanrizo.highwaycode", referrer);
        dialog.dismiss();
    }

    private static void dismissHighwayCodeDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Empty on purpose: the overlay's listener only absorbs taps.
     */
    private void onTutorialBlockerClick(View v) {
        // Prevent clicking until tutorial is done or skipped.
    }

    /**
     * Turning night on recreates through code 5; turning it off applies the saved colour theme,
     * whose case in updateThemeSelection also recreates.
     */
    private void onNightModeChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
            AppHelper.setNightMode(MainActivity.this, true);
            updateThemeSelection(5);
        } else {
            AppHelper.setNightMode(MainActivity.this, false);
            updateThemeSelection(AppHelper.getSelectedTheme(MainActivity.this));
        }
    }

    /**
     * Hides every dot, then for 1 to 4 shows the chosen one, saves it and recreates; 5 only
     * recreates, and any other value just clears the dots.
     */
    private void updateThemeSelection(int selectedTheme) {
        final View darkCircleInsideWhiteCircle = themeSwitcherView.findViewById(R.id.dark_circle_inside_white_circle);
        final View darkCircleInsideYellowCircle = themeSwitcherView.findViewById(R.id.dark_circle_inside_yellow_circle);
        final View darkCircleInsideBlueCircle = themeSwitcherView.findViewById(R.id.dark_circle_inside_blue_circle);
        final View darkCircleInsidePinkCircle = themeSwitcherView.findViewById(R.id.dark_circle_inside_pink_circle);

        darkCircleInsideWhiteCircle.setVisibility(View.GONE);
        darkCircleInsideYellowCircle.setVisibility(View.GONE);
        darkCircleInsideBlueCircle.setVisibility(View.GONE);
        darkCircleInsidePinkCircle.setVisibility(View.GONE);
        switch (selectedTheme) {
            case 1:
                darkCircleInsideWhiteCircle.setVisibility(View.VISIBLE);
                AppHelper.saveSelectedTheme(this, 1);
                recreate();
                break;
            case 2:
                darkCircleInsideYellowCircle.setVisibility(View.VISIBLE);
                AppHelper.saveSelectedTheme(this, 2);
                recreate();
                break;
            case 3:
                darkCircleInsideBlueCircle.setVisibility(View.VISIBLE);
                AppHelper.saveSelectedTheme(this, 3);
                recreate();
                break;
            case 4:
                darkCircleInsidePinkCircle.setVisibility(View.VISIBLE);
                AppHelper.saveSelectedTheme(this, 4);
                recreate();
                break;
            case 5:
                // night mode
                recreate();
                break;
        }
    }

    /**
     * Observers are bound to this activity's lifecycle, so LiveData delivers values only while it
     * is started and removes them when it is destroyed.
     */
    private void observeBilling() {
        billingManager.getBillingConnected().observe(this, billingConnectedObserver);
        billingManager.getHasBilling().observe(this, restoredPurchasesObserver);
        billingManager.getPurchases().observe(this, purchasesObserver);
        subscriptionManager.getSubscriptions().observe(this, subscriptionObserver);
    }

    /**
     * Any change, connected or not, re-queries purchases.
     */
    private void onBillingConnectedChanged(Boolean connected) {
        billingManager.queryPurchases();
    }

    /**
     * Acknowledges and saves only the first unacknowledged completed purchase in each update, then
     * fetches subscriptions, passing whether one was saved.
     */
    private void onPurchasesChanged(List<Purchase> purchases) {
        boolean needsSubscription = false;
        for (Purchase item : purchases) {
            // new purchases to be acknowledged
            if (!item.isAcknowledged() && item.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                billingManager.acknowledge(item);
                subscriptionManager.saveSubscription(item.getPurchaseToken(), false);
                needsSubscription = true;
                break;
            }
        }
        subscriptionManager.fetchSubscriptions(needsSubscription);
    }

    /**
     * Acts only when the validated state differs from the stored flag. The flag is stored before
     * relaunching, so the relaunched activity sees no change and does not relaunch again. Example:
     * stored false and validated true unlocks, stores true and relaunches.
     */
    private void onSubscriptionChanged(Subscription status) {
        final boolean origValue = entitlements.isSubscriptionEnabled();
        final boolean newValue = subscriptionManager.validateSubscription(status);
        if (newValue == origValue) {
            return;
        }
        if (newValue) {
            unlockContent();
        } else {
            lockContent();
        }
        entitlements.setSubscriptionEnabled(newValue);

        relaunchApp();
    }

    /**
     * Calls hideUnlockMenu when AppHelper.isCategoryAccessGranted returns false for the current
     * question bank.
     */
    private void checkEntitlementState() {
        TestDatabase testDatabase = new TestDatabase(getApplicationContext(), primaryCategoriesChosen);
        if (!AppHelper.isCategoryAccessGranted(testDatabase)) {
            hideUnlockMenu();
        }
    }

    /**
     * Same change check as onSubscriptionChanged, using the billing flag and whether
     * hasUnlockPurchase finds an unlock among the purchases.
     */
    private void onRestoredPurchasesChanged(List<Purchase> purchases) {
        final boolean origValue = entitlements.isBillingEnabled();
        final boolean newValue = billingManager.hasUnlockPurchase(purchases);
        if (newValue == origValue) {
            return;
        }
        if (newValue) {
            unlockContent();
        } else {
            lockContent();
        }
        entitlements.setBillingEnabled(newValue);
        relaunchApp();
    }
}
