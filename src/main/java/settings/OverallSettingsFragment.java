/*
 * Builds the app's settings screen: onCreateView inflates the layout, wires a click handler to
 * each row and fills the stored test date, while onResume refreshes the toolbar title, status
 * tint, voice-over label and pending privacy changes each time the screen returns. The
 * data-changing actions (resetting statistics, clearing flags, choosing a test date) are static
 * methods, so callers holding only a Context can run them without this fragment. All of them read
 * and write the "app_settings" SharedPreferences file, and the two resets also flag that file for
 * upload and, when the user is signed in, call a cloud function with the new reset timestamp. The
 * hosting activity is cast to HostActivity in onAttach and cleared in onDetach, and the lifecycle
 * methods that call it (onResume, onPrepareOptionsMenu, some click handlers) expect it to be
 * attached.
 */
package settings;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import b3.SocialRewards;

import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.lanrizo.theorytest.moto.R;
import com.lanrizo.theorytest.startscreen.MainActivity;
import com.lanrizo.theorytest.startscreen.settings.AccountStatusActivity;
import com.lanrizo.theorytest.startscreen.settings.PrivacyPolicySettingsActivity;
import com.lanrizo.theorytest.startscreen.settings.VoiceOverSettingsActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.zendesk.sdk.model.request.CustomField;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.sdk.support.SupportActivity;

import app.database.TestDatabase;

import casestudies.CaseStudyProgressDatabase;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import host.HostActivity;

/**
 * Needs a host that is a HostActivity and a SocialRewards.ShareRequester, because onAttach casts
 * the attaching activity to both.
 */
public class OverallSettingsFragment extends Fragment {

    /**
     * Snapshot of "analytics_enabled_current_value" taken in onCreateView; later changes to that
     * preference are only picked up when the view is rebuilt.
     */
    private boolean analyticsEnabled;
    /**
     * Only assigned when analyticsEnabled is true, so every use is guarded by that flag.
     */
    private FirebaseAnalytics analytics;
    private RelativeLayout voiceOverLayout;
    /**
     * Shows "ON" or "OFF" for the voice-over preference; refreshed in onResume so a change made in
     * VoiceOverSettingsActivity shows on return.
     */
    private TextView voiceOverStatusView;
    /**
     * Tinted in onResume with the colour resource that AppHelper.getCompatibilityColorRes picks
     * from the preferences.
     */
    private ImageView statusCircleView;
    /**
     * The "app_settings" preferences, obtained in onCreateView; handlers and onResume rely on it
     * being set there first.
     */
    private SharedPreferences prefs;
    /**
     * Set in onAttach and nulled in onDetach, so it is only usable while the fragment is attached.
     */
    private HostActivity host;
    private SocialRewards.ShareRequester shareRequester;

    /**
     * Confirmation dialog for clearing all flags; nothing changes unless the user presses the
     * positive button.
     */
    private AlertDialog createClearFlagsDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.clear_all_flags_dialog_string)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setPositiveButton("Clear", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        clearFlags(getActivity());
                        dialogInterface.dismiss();
                    }
                })
                .create();
        // The buttons are recoloured in the show listener because AlertDialog.getButton returns
        // null until the dialog has been shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Both buttons get the same accent colour from AppHelper, read from the current
                // activity.
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                        .setTextColor(AppHelper.getAccentColor(getActivity()));
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setTextColor(AppHelper.getAccentColor(getActivity()));
            }
        });

        return dialog;
    }

    /**
     * Same structure as the clear-flags dialog, but the positive button runs resetStatistics.
     */
    private AlertDialog createResetStatisticsDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.reset_statistics_dialog_string)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setPositiveButton("Reset", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        resetStatistics(getActivity());
                        dialogInterface.dismiss();
                    }
                })
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                        .setTextColor(AppHelper.getAccentColor(getActivity()));
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setTextColor(AppHelper.getAccentColor(getActivity()));
            }
        });

        return dialog;
    }

    // Formats as day of month, short month name and year.
    private static String formatDate(int newYear, int newMonth, int newDayOfMonth) {
        // The month is a zero-based index into the locale's short month names, matching the
        // Calendar and DatePicker convention; an index outside 0 to 11 throws
        // ArrayIndexOutOfBoundsException.
        String monthName = new DateFormatSymbols().getShortMonths()[newMonth];

        // Example: day 7 and month index 2 give "7 Mar" followed by the year in an English locale;
        // the day is not zero-padded.
        String date = newDayOfMonth + " " + monthName + " " + newYear;

        return date;
    }

    /**
     * Opens the account status screen; the status circle on this row is retinted in onResume when
     * the user comes back.
     */
    private void onAccountClick(View v) {
        Intent intent = new Intent(getActivity(), AccountStatusActivity.class);
        this.startActivity(intent);
    }

    /**
     * Passes the row's text view so the picker can show the new date as soon as it is saved.
     */
    private void onTestDateClick(TextView testDateTextView, View v) {
        showTestDatePicker(getActivity(), prefs, testDateTextView);
    }

    private void onVoiceOverClick(View v) {
        Intent intent = new Intent(getActivity(), VoiceOverSettingsActivity.class);
        startActivity(intent);
    }

    /**
     * The reset only happens from the dialog's positive button, not on this click.
     */
    private void onResetStatisticsClick(View v) {
        AlertDialog dialog = createResetStatisticsDialog();
        dialog.show();
    }

    private void onClearFlagsClick(View v) {
        AlertDialog dialog = createClearFlagsDialog();
        dialog.show();
    }

    /**
     * Takes no arguments; all state comes from preferences once the view is created.
     */
    public static OverallSettingsFragment newInstance() {
        OverallSettingsFragment fragment = new OverallSettingsFragment();
        return fragment;
    }

    /**
     * Wipes local progress, then records when the wipe happened so the timestamp can be uploaded
     * and shared.
     */
    public static void resetStatistics(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        // The TestDatabase opened depends on which category set is chosen, defaulting to the
        // primary one when the key is missing.
        final boolean primaryCategoriesChosen = prefs.getBoolean("are_primary_categories_chosen", true);
        final TestDatabase questionDatabase = new TestDatabase(context, primaryCategoriesChosen);

        // Attempts, saved tests and logs are cleared in the question database before case study
        // progress in its own database.
        questionDatabase.resetAttempts(true);
        questionDatabase.clearTests();
        questionDatabase.clearLogs();

        CaseStudyProgressDatabase progressDatabase = new CaseStudyProgressDatabase(context);
        progressDatabase.clearProgress();

        // The reset time comes from AppHelper.getCurrentTimestampSince2001, so it uses that
        // helper's scale and not System.currentTimeMillis.
        final long statisticsLastResetTimeStamp = AppHelper.getCurrentTimestampSince2001();

        // commit writes synchronously, so the timestamp and the "app_settings_need_upload" flag
        // are stored before the cloud call begins.
        prefs.edit().putLong("statistics_last_reset_time", statisticsLastResetTimeStamp)
                .putBoolean("app_settings_need_upload", true).commit();

        // Signed-out users only get the local reset; the upload flag set above is left for later
        // handling.
        if (AppHelper.isSignedIn()) {
            // Update database in the cloud with new time stamp.
            MainActivity.resetStatistics(FirebaseFunctions.getInstance(), statisticsLastResetTimeStamp)
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            // A failed cloud call is only logged to the app log and logcat; the
                            // local reset stays in place and nothing is retried here.
                            if (!task.isSuccessful()) {
                                String message = "firebaseFunctionResetStatistics() was not successful";
                                AppHelper.logMessage(context, message);
                                Log.w("firestore_tag", message);
                            }
                        }
                    });
        }
    }

    /**
     * Mirrors resetStatistics, except the timestamp comes from the database's own flag reset
     * instead of AppHelper.
     */
    public static void clearFlags(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        final boolean primaryCategoriesChosen = prefs.getBoolean("are_primary_categories_chosen", true);
        // Opens the same category set that resetStatistics would, based on
        // "are_primary_categories_chosen".
        final TestDatabase questionDatabase = new TestDatabase(context, primaryCategoriesChosen);

        // resetFlags receives the preferences and returns the timestamp that is stored and sent to
        // the cloud.
        final long flagsLastResetTimeStamp = questionDatabase.resetFlags(prefs);

        // As with statistics, commit makes the timestamp and upload flag durable before the
        // network request starts.
        prefs.edit().putLong("flags_last_reset_time", flagsLastResetTimeStamp)
                .putBoolean("app_settings_need_upload", true).commit();

        if (AppHelper.isSignedIn()) {
            // Update database in the cloud with new time stamp.
            MainActivity.resetFlags(FirebaseFunctions.getInstance(), flagsLastResetTimeStamp)
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            // Only failure is handled; a successful result string is ignored.
                            if (!task.isSuccessful()) {
                                String message = "firebaseFunctionResetFlags() was not successful";
                                AppHelper.logMessage(context, message);
                                Log.w("firestore_tag", message);
                            }
                        }
                    });
        }
    }

    /**
     * Two-step picker: the date dialog opens first and, once a date is set, a time dialog opens;
     * nothing is saved unless both are confirmed.
     */
    public static void showTestDatePicker(final Context context, final SharedPreferences prefs, final TextView dateTextView) {
        // -1 marks a test date that was never set; all three keys fall back to today
        // independently.
        int year = prefs.getInt("test_date_year", -1);
        int month = prefs.getInt("test_date_month", -1);
        int dayOfMonth = prefs.getInt("test_date_day_of_month", -1);
        Calendar c = Calendar.getInstance();

        // Year and day are valid only above zero, while month uses a negative check because 0 is a
        // valid month index.
        if (year <= 0) {
            year = c.get(Calendar.YEAR);
        }
        if (month < 0) {
            month = c.get(Calendar.MONTH);
        }
        if (dayOfMonth <= 0) {
            dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
        }

        // Final copies are needed because the loop variables above are reassigned and cannot be
        // captured as they are.
        final int newYear = year;
        final int newMonth = month;
        final int newDayOfMonth = dayOfMonth;

        // The listener's parameters shadow the outer variables, so the values saved later are the
        // ones the user chose, not the defaults.
        final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                final int newYear = year;
                final int newMonth = monthOfYear;
                final int newDayOfMonth = dayOfMonth;
                // The time dialog starts at the stored time, or 9:00 if none was stored.
                int hourOfDay = prefs.getInt("test_date_hour_of_day", 9);
                int minute = prefs.getInt("test_date_minute", 0);

                // Now, get the time
                TimePickerDialog.OnTimeSetListener timeSetListener;
                timeSetListener = new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // All five keys are written in one apply so the date and time are stored
                        // together; the month is kept zero-based.
                        prefs.edit().putInt("test_date_year", newYear).putInt("test_date_month", newMonth).putInt("test_date_day_of_month", newDayOfMonth).putInt("test_date_hour_of_day", hourOfDay).putInt("test_date_minute", minute).apply();

                        String dateString = formatDate(newYear, newMonth, newDayOfMonth);
                        // The text view may be null when a caller only wants the preference
                        // updated.
                        if(dateTextView != null){
                            dateTextView.setText(dateString);
                        }
                    }
                };

                // The final true makes the time picker use 24-hour mode.
                TimePickerDialog timePickerDialog = new TimePickerDialog(context, timeSetListener, hourOfDay, minute, true);
                timePickerDialog.show();
            }
        };

        // The dialog starts on the stored date, or today when a part is missing.
        DatePickerDialog datePickerDialog = new DatePickerDialog(context, dateSetListener, newYear, newMonth, newDayOfMonth);
        datePickerDialog.show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity context is cast; the cast then requires the activity to implement both
        // HostActivity and SocialRewards.ShareRequester.
        if (context instanceof Activity) {
            this.host = ((HostActivity) context);
            this.shareRequester = (SocialRewards.ShareRequester) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onPrepareOptionsMenu is called and can hide the menu items this screen does
        // not use.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment.
        View rootView = inflater.inflate(R.layout.fragment_overall_settings, container, false);
        // Preferences are fetched here, so every handler and onResume depend on onCreateView
        // having run.
        this.prefs = getActivity().getSharedPreferences(
                "app_settings", Context.MODE_PRIVATE);

        // Analytics is created only when enabled; a pending change to this value is applied in
        // onResume.
        this.analyticsEnabled = prefs.getBoolean("analytics_enabled_current_value", true);
        if (this.analyticsEnabled) {
            this.analytics = FirebaseAnalytics.getInstance(getActivity());
        }

        RelativeLayout accountLayout = rootView.findViewById(R.id.account_layout);
        this.statusCircleView = rootView.findViewById(R.id.status_circle_imageview);
        accountLayout.setOnClickListener(v -> onAccountClick(v));

        RelativeLayout testDateLayout = rootView.findViewById(R.id.test_date_layout);
        TextView testDateTextView = rootView.findViewById(R.id.test_date_textview);
        // Shows the date only when all three parts pass the same validity checks
        // showTestDatePicker uses; otherwise the layout's own text stays.
        int year = prefs.getInt("test_date_year", -1);
        int month = prefs.getInt("test_date_month", -1);
        int dayOfMonth = prefs.getInt("test_date_day_of_month", -1);
        if (year > 0 && month >= 0 && dayOfMonth > 0) {
            testDateTextView.setText(formatDate(year, month, dayOfMonth));
        }
        // The lambda captures the text view so a newly chosen date updates this row directly.
        testDateLayout.setOnClickListener(v -> onTestDateClick(testDateTextView, v));

        voiceOverLayout = rootView.findViewById(R.id.voice_over_layout);
        voiceOverStatusView = rootView.findViewById(R.id.voice_over_enabled_textview);

        voiceOverLayout.setOnClickListener(v -> onVoiceOverClick(v));

        TextView resetStatisticsTextView = rootView.findViewById(R.id.reset_statistics_textview);
        resetStatisticsTextView.setOnClickListener(v -> onResetStatisticsClick(v));

        TextView clearFlagsTextView = rootView.findViewById(R.id.clear_all_flags_textview);
        clearFlagsTextView.setOnClickListener(v -> onClearFlagsClick(v));

        TextView restorePurchasesTextView = rootView.findViewById(R.id.restore_purchases_textview);
        // Restore purchases is offered only for builds that AppHelper.isNotFullPackage reports as
        // not the full package, and it goes through the host activity.
        if (AppHelper.isNotFullPackage(getActivity().getPackageName())) {
            restorePurchasesTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    host.restorePurchases();
                }
            });
        } else {
            // The matching divider is hidden too so no stray line is left where the row was.
            restorePurchasesTextView.setVisibility(View.GONE);
            View dividerView = rootView.findViewById(R.id.clear_all_flags_divider);
            dividerView.setVisibility(View.GONE);
        }

        LinearLayout rateUsLinearLayout = rootView.findViewById(R.id.rate_linearlayout);
        TextView rateUsTextView = rateUsLinearLayout.findViewById(R.id.rate_textview);

        // The label and the store opened on click both follow MainActivity.isAmazonInstall, so
        // they always agree.
        if (MainActivity.isAmazonInstall(getActivity())) {
            rateUsTextView.setText("Rate on Amazon");
        } else {
            rateUsTextView.setText("Rate on Google Play");
        }

        rateUsLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Crashlytics breadcrumbs are written only when analytics is enabled, using the
                // snapshot from view creation.
                if (analyticsEnabled) {
                    // Event: Rating
                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    crashlytics.log("Rating");
                    crashlytics.setCustomKey("Platform", "Google Play");
                    crashlytics.setCustomKey("Incentivized", "NO");
                    crashlytics.setCustomKey("integrated_prompt", "NO");
                }

                // The install source is checked again at click time instead of reusing the value
                // that set the label.
                if (MainActivity.isAmazonInstall(getActivity())) {
                    AppHelper.openAmazonAppStore(getActivity());
                } else {
                    AppHelper.openGooglePlay(getActivity());
                }
            }
        });

        LinearLayout tutorialLinearLayout = rootView.findViewById(R.id.tutorial_linearlayout);
        tutorialLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tutorial mode is started by the host activity, not by this fragment.
                host.restartInTutorialMode();
            }
        });

        LinearLayout helpCenterLinearLayout = rootView.findViewById(R.id.help_center_linearlayout);
        helpCenterLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds device and app details as custom fields so they go along with any support
                // request opened from the help center.
                List<CustomField> customFields = new ArrayList<>();
                final String packageName = getActivity().getPackageName();
                // Each value is paired with a fixed numeric field id required by the CustomField
                // constructor.
                CustomField packageCustomField = new CustomField(360000011493L, packageName);
                customFields.add(packageCustomField);

                String manufacturerModel = Build.MANUFACTURER + " " + Build.MODEL;
                CustomField buildModelCustomField = new CustomField(360000011473L, manufacturerModel);
                customFields.add(buildModelCustomField);

                // Combines the SDK level and release name, for example "Android version: 30 (11)".
                String deviceVersion = "Android version: " + Build.VERSION.SDK_INT + " ("
                        + Build.VERSION.RELEASE + ")";
                CustomField deviceVersionField = new CustomField(360000008814L, deviceVersion);
                customFields.add(deviceVersionField);

                // get the app version Name just like version code
                try {
                    // If the package lookup fails, the app version field is left out and the
                    // remaining fields are still sent.
                    PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                    String appVersion = packageInfo.versionName;
                    CustomField appVersionField = new CustomField(360000011513L, appVersion);
                    customFields.add(appVersionField);
                } catch (PackageManager.NameNotFoundException exception) {

                }

                // The app's log file is read into the builder and attached as one field.
                StringBuilder logsString = new StringBuilder();
                AppHelper.readLogsFile(getActivity(), logsString);
                CustomField logsField = new CustomField(360000011154L, logsString.toString());
                customFields.add(logsField);

                // The field list is set on the shared ZendeskConfig instance before the support
                // screen opens, replacing any list set earlier.
                ZendeskConfig.INSTANCE.setCustomFields(customFields);

                new SupportActivity.Builder()
                        .show(getActivity());
            }
        });

        LinearLayout privacyCenterLinearLayout = rootView.findViewById(R.id.privacy_center_linearlayout);
        privacyCenterLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), PrivacyPolicySettingsActivity.class);
                startActivity(intent);
            }
        });

        LinearLayout viewOurOtherAppsLinearLayout = rootView.findViewById(R.id.view_our_other_apps_linearlayout);
        viewOurOtherAppsLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppHelper.openPublisherPage(getActivity());
            }
        });

        // Reports a social event when analytics is on, then hands the preferences to
        // SocialRewards.rewardLikeFacebook.
        LinearLayout likeUsOnFacebookLinearLayout = rootView.findViewById(R.id.like_us_on_facebook_linearlayout);
        likeUsOnFacebookLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (analyticsEnabled) {
                    // Event: Social
                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    crashlytics.log("Social");
                    crashlytics.setCustomKey("Platform", "Google Play");
                    crashlytics.setCustomKey("Type", "FB page like");
                    crashlytics.setCustomKey("Incentivized", "NO");
                }

                SocialRewards.rewardLikeFacebook(getActivity(), prefs);
            }
        });

        LinearLayout inviteFriendsLinearLayout = rootView.findViewById(R.id.invite_friends_linearlayout);
        inviteFriendsLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the host and preferences so the sharing dialog can work with the activity
                // and stored settings.
                AppHelper.showSharingDialog(getActivity(), host, prefs);
            }
        });

        LinearLayout instagramLinearLayout = rootView.findViewById(R.id.instagram_linearlayout);
        instagramLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (analyticsEnabled) {
                    // Event: Social
                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    crashlytics.log("Social");
                    crashlytics.setCustomKey("Platform", "Google Play");
                    crashlytics.setCustomKey("Type", "Instagram");
                    crashlytics.setCustomKey("Incentivized", "NO");
                }

                // Logs a social event when analytics is on, then opens the page through
                // AppHelper.openInstagramPage.
                AppHelper.openInstagramPage(getActivity());
            }
        });

        return rootView;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing both references stops a detached fragment from holding on to the activity.
        this.host = null;
        this.shareRequester = null;
    }

    /**
     * Called right before the menu is shown, every time it is shown.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides four menu items this screen does not use; findItem returns null for a menu without
        // one of these ids, which would throw here.
        MenuItem infoItem = menu.findItem(R.id.info_item);
        infoItem.setVisible(false);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchItem.setVisible(false);
        MenuItem learningCurveItem = menu.findItem(R.id.learning_curve_menu_item);
        learningCurveItem.setVisible(false);
        MenuItem caseStudiesInfoItem = menu.findItem(R.id.case_studies_info_item);
        caseStudiesInfoItem.setVisible(false);
        // The restore purchase option is hidden through the host, which owns that menu entry.
        host.setRestorePurchaseVisible(false);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume so the title and status come back after returning from another
        // screen.
        host.setToolbarTitle("Settings", false);
        // The circle's colour comes from a colour resource chosen from the preferences, applied as
        // a tint on its drawable.
        final int colorRes = AppHelper.getCompatibilityColorRes(prefs);
        DrawableCompat.setTint(statusCircleView.getDrawable(), ContextCompat.getColor(getActivity(), colorRes));
        if (this.analyticsEnabled) {
            this.analytics.setCurrentScreen(getActivity(), "Settings View", this.getClass().getSimpleName());
        }
        AppHelper.logMessage(getActivity(), "Settings View");

        // Read on each resume so a change made in the voice-over screen is shown at once.
        final boolean isEnabled = prefs.getBoolean("voice_over_enabled", false);
        if (isEnabled) {
            voiceOverStatusView.setText("ON");
        } else {
            voiceOverStatusView.setText("OFF");
        }

        // The new values hold what the user chose, and the current values hold what the running
        // app uses; both default to true.
        boolean analyticsEnabledNewValue = prefs.getBoolean("analytics_enabled_new_value", true);
        boolean analyticsEnabledCurrentValue = prefs.getBoolean("analytics_enabled_current_value", true);
        boolean crashReportsEnabledNewValue = prefs.getBoolean("crash_reports_enabled_new_value", true);
        boolean crashReportsEnabledCurrentValue = prefs.getBoolean("crash_reports_enabled_current_value", true);
        // If either setting differs, the new values are copied to the current ones before the
        // dialog is shown, so dismissing it does not bring it back on the next resume.
        if (analyticsEnabledNewValue != analyticsEnabledCurrentValue ||
                crashReportsEnabledNewValue != crashReportsEnabledCurrentValue) {
            // Update the current value now we know the new one.
            prefs.edit().putBoolean("analytics_enabled_current_value", analyticsEnabledNewValue)
                    .putBoolean("crash_reports_enabled_current_value", crashReportsEnabledNewValue).apply();
            // In order to get any changes to take effect user needs to quit the app.
            AppHelper.showNewPrivacySettingsDialog(getActivity(),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Finishes the activity and exits the process so the next launch
                            // starts with the new privacy settings.
                            getActivity().finish();
                            Runtime.getRuntime().exit(0);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        }

    }
}
