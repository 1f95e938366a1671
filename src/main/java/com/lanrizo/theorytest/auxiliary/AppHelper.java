/*
 * Static helpers shared across the app: they open store, social and email intents, build alert
 * dialogs tinted with the theme accent, build notifications and progress dialogs, keep small
 * settings and files in private storage, and bridge to Firebase and Zendesk. Most dialog factories
 * build an AlertDialog, tint its buttons in an OnShowListener and return it unshown, so the caller
 * decides when to call show(). logMessage and readLogsFile share the private file logs_file.txt.
 * saveLinkReplacingSameType, loadSavedLinks and getLatestLinkOfType share lnks2.txt, which holds a
 * JSON list of DownloadResource objects. Theme, night-mode and referrer values live in the
 * app_settings SharedPreferences file, and the referral helpers pass package chains joined by @@@
 * to other installed apps by broadcast.
 */
package com.lanrizo.theorytest.auxiliary;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.app.ShareCompat;
import androidx.fragment.app.FragmentManager;

import activity.HazardPerceptionDatabase;

import com.lanrizo.theorytest.moto.R;
import com.lanrizo.theorytest.startscreen.MainActivity;
import com.lanrizo.theorytest.startscreen.UserDataSync;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.model.access.JwtIdentity;
import com.zendesk.sdk.model.helpcenter.SimpleArticle;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.sdk.support.ViewArticleActivity;

import app.database.TestDatabase;

import host.HostActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Holds only static methods and declares no fields. Several intent helpers add
 * FLAG_ACTIVITY_NEW_TASK so that a Context which is not an Activity can still start the activity.
 */
public class AppHelper {

    /**
     * Appends every line of logs_file.txt to the caller's builder, each followed by '\n', so a
     * two-line file adds "a\nb\n". When the file does not exist, openFileInput throws
     * FileNotFoundException, which is an IOException, so the catch absorbs it and the builder is
     * left untouched.
     */
    public static void readLogsFile(Context context, StringBuilder sb) {
        try {
            InputStream inputStream = context.openFileInput("logs_file.txt");

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString;
                while ((receiveString = bufferedReader.readLine()) != null) {
                    sb.append(receiveString);
                    sb.append('\n');
                }

                inputStream.close();
            }
        }
        catch (IOException e) {
            // nothing
        }

        // The placeholder is added only when the builder is still empty afterwards. A caller that
        // passes a builder that already holds text never gets "No logs", even when the file was
        // absent.
        if (sb.length() <= 0) sb.append("No logs");
    }

    /**
     * Opens this app's own store listing through the market scheme. The resolution check comes
     * first because startActivity throws ActivityNotFoundException when nothing matches; an empty
     * match list shows a toast instead.
     */
    public static void openGooglePlay(Context context) {
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (context.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
            context.startActivity(intent);
        }
        else {
            Toast.makeText(context, "Google Play not found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same pattern as openGooglePlay but with an http URL, so an ordinary web browser can also
     * pass the resolution check when no store client is installed.
     */
    public static void openAmazonAppStore(Context context) {
        String appPackage = context.getPackageName();
        String url = "http://www.amazon.com/gp/mas/dl/android?p=" + appPackage;

        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (context.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
            context.startActivity(intent);
        }
        else {
            Toast.makeText(context, "Amazon Client not found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * First tries the Instagram app with the profile URL. If startActivity throws, for example
     * because that app is absent, it falls back to the plain web profile. A toast appears only
     * when the fallback also throws.
     */
    public static void openInstagramPage(Context context) {
        Uri uri = Uri.parse("http://instagram.com/_u/samplepublisher");

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setPackage confines the first attempt to the Instagram app, so a browser cannot satisfy
        // it.
        intent.setPackage("com.instagram.android");

        try {
            context.startActivity(intent);
        }
        catch (Exception e) {
            // The fallback intent names no package, so any app that handles the URL may open it.
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/samplepublisher")));
            }
            catch (Exception e2) {
                Toast.makeText(context, "Action is not possible", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Appends the caller's value after "?" on a fixed Facebook URL and views it. There is no
     * resolution check here, so when nothing can handle the URL, startActivity throws
     * ActivityNotFoundException to the caller.
     */
    public static void openFacebookPage(Context context, String pageUrl) {
        String yourPageURL = "https://www.facebook.com/n/?" + pageUrl;

        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(yourPageURL));
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(browserIntent);
    }

    /**
     * Searches the store for the publisher named in the query; the resolution check and toast work
     * as in openGooglePlay.
     */
    public static void openPublisherPage(Context context) {
        Uri uri = Uri.parse("market://search?q=pub:Sample Publisher");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (context.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
            context.startActivity(intent);
        }
        else {
            Toast.makeText(context, "Google Play not found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shares text through the Twitter client when it is among the plain-text share targets;
     * otherwise it opens the web tweet URL with the text in a browser.
     */
    public static void shareTextOnTwitter(Context context, String message) {
        boolean installed = false;

        // Query the apps that handle a plain-text share to find the Twitter client.
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
        sharingIntent.setType("text/plain");
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resInfos = packageManager.queryIntentActivities(sharingIntent, PackageManager.MATCH_DEFAULT_ONLY);

        // Takes the first share target whose package starts with the Twitter client's package
        // name. setClassName pins the intent to that exact activity, so no system chooser appears.
        for (ResolveInfo info : resInfos) {
            if (info.activityInfo.packageName.startsWith("com.twitter.android")) {
                sharingIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                installed = true;
                break;
            }
        }

        if (installed) {
            // Found the twitter application, and configured the sharingIntent with its class name.
            // Send the intent to twitter.
            context.startActivity(sharingIntent);
        }
        else {
            // Twitter not installed, so open external browser.
            Intent i = new Intent();
            i.putExtra(Intent.EXTRA_TEXT, message);
            i.setAction(Intent.ACTION_VIEW);
            // The message goes through urlEncode so that spaces, ampersands and other reserved
            // characters survive inside the query parameter; a null message encodes to an empty
            // string.
            i.setData(Uri.parse("https://twitter.com/intent/tweet?text=" + urlEncode(message)));
            context.startActivity(i);
        }
    }

    /**
     * Builds an HTML email listing store links for iOS, optionally for Mac, and for Android, and
     * hands it to an email app through a chooser.
     */
    public static void sendAppLinksEmail(Context context, String emailSubject, String iosFullAppId, String iosMacFullAppId,
                                         String androidFullGooglePlayUrl, String androidFullAmazonUrl) {
        String campaignName = "android";

        // ACTION_SENDTO with a mailto URI and an empty address limits the matching apps to email
        // clients and leaves the recipient for the user to fill in.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);

        StringBuilder text = new StringBuilder();
        text.append("<h2>").append(emailSubject).append("</h2>\n");
        text.append("<b>For your iPhone/iPad</b><br/>");
        // The caller's iOS id is concatenated straight into each link, and campaignName is
        // appended as the ct query value of every Apple link.
        text.append("View <a href=\"itms-apps://itunes.apple.com/gb/app/id" + iosFullAppId + "?mt=8&at=AFFILIATE_TOKEN&pt=PROVIDER_TOKEN&ct=").append(campaignName).append("\">on the App Store</a><br/>");
        text.append("View <a href=\"https://itunes.apple.com/gb/app/id" + iosFullAppId + "?mt=8&at=AFFILIATE_TOKEN&pt=PROVIDER_TOKEN&ct=").append(campaignName).append("\">in web browser</a><br/><br/>");

        // The Mac section appears only when a Mac id is given; null or an empty string skips it.
        if (!TextUtils.isEmpty(iosMacFullAppId)) {
            text.append("<b>For your Mac</b><br/>");
            text.append("View <a href=\"macappstore://itunes.apple.com/gb/app/id" + iosMacFullAppId + "?mt=12&at=AFFILIATE_TOKEN&pt=PROVIDER_TOKEN&ct=").append(campaignName).append("\">on the Mac App Store</a><br/>");
            text.append("View <a href=\"https://itunes.apple.com/gb/app/id" + iosMacFullAppId + "?mt=12&at=AFFILIATE_TOKEN&pt=PROVIDER_TOKEN&ct=").append(campaignName).append("\">in web browser</a><br/><br/>");
        }

        text.append("<b>For your Android</b><br/>");
        text.append("View <a href=\"").append(androidFullGooglePlayUrl).append("\">on Google Play</a><br/>");
        text.append("View <a href=\"").append(androidFullAmazonUrl).append("\">on Amazon</a><br/>");

        // The HTML is converted to a Spanned by toSpannedHtml, so email apps that accept styled
        // text receive headings, bold text and links instead of raw tags.
        emailIntent.putExtra(Intent.EXTRA_TEXT, toSpannedHtml(text.toString()));
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The check runs on the raw emailIntent rather than on the chooser, because the chooser
        // intent resolves to the system chooser even when no email app exists.
        if (context.getPackageManager().queryIntentActivities(emailIntent, 0).size() > 0) {
            context.startActivity(Intent.createChooser(emailIntent, "Send email"));
        }
        else {
            Toast.makeText(context, "No email client found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens an email draft addressed to support, with the report subject, the caller's text and a
     * block of device details.
     */
    public static void sendProblemReportEmail(Context context, String textToAppend) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", "support@samplepublisher.example", null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.report_a_problem_title));
        // Three newlines separate the user's text from the diagnostic block. SDK_INT gives the API
        // level and RELEASE gives the user-visible Android version string.
        String emailBody = textToAppend + "\n\n\n"
                + "Important information for technical support:\n"
                + "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
                + "Android version: " + Build.VERSION.SDK_INT + " (" + Build.VERSION.RELEASE + ")";

        try {
            // Looks up this app's own package. If NameNotFoundException is thrown anyway, the app
            // version line is left out and the email is still sent.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            emailBody += "\nApp version: " + packageInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException ignored) {}

        emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (context.getPackageManager().queryIntentActivities(emailIntent, 0).size() > 0) {
            context.startActivity(Intent.createChooser(emailIntent, "Send email"));
        }
        else {
            Toast.makeText(context, "No email client found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns a DownloadManager failure reason into text, records it with logMessage, and sends a
     * download_failed analytics event when analytics are allowed.
     */
    public static void logDownloadFailure(Context context, SharedPreferences sharedPreferences, int reason) {
        // Reason codes are DownloadManager.ERROR_* values; 1010 is its ERROR_BLOCKED, hidden from apps
        String reasonText;

        switch (reason) {
            case DownloadManager.ERROR_UNKNOWN: reasonText = "Error unknown"; break;
            case DownloadManager.ERROR_FILE_ERROR: reasonText = "File error"; break;
            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE: reasonText = "An HTTP code was received that download manager can't handle"; break;
            case DownloadManager.ERROR_HTTP_DATA_ERROR: reasonText = "An error receiving or processing data occurred at the HTTP level"; break;
            case DownloadManager.ERROR_TOO_MANY_REDIRECTS: reasonText = "There were too many redirects"; break;
            case DownloadManager.ERROR_INSUFFICIENT_SPACE: reasonText = "There was insufficient storage space"; break;
            case DownloadManager.ERROR_DEVICE_NOT_FOUND: reasonText = "No external storage device was found"; break;
            case DownloadManager.ERROR_CANNOT_RESUME: reasonText = "Some possibly transient error occurred but we can't resume the download"; break;
            case DownloadManager.ERROR_FILE_ALREADY_EXISTS: reasonText = "The requested destination file already exists (the download manager will not overwrite an existing file)"; break;
            case 1010: reasonText = "The download has failed because of {NetworkPolicyManager} controls on the requesting application"; break;
            // Any unlisted code leaves reasonText null. The log line then reads "reason
            // string=null" through string concatenation, and the bundle stores a null string.
            default: reasonText = null;
        }

        logMessage(context, "download failed: reason int=" + reason + "; reason string=" + reasonText);

        // A missing preference counts as enabled because the default is true. The local log line
        // above is written whatever this flag says.
        if (sharedPreferences.getBoolean("analytics_enabled_current_value", true)) {
            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
            Bundle bundle = new Bundle();
            bundle.putInt("reason_code", reason);
            bundle.putString("reason_text", reasonText);
            analytics.logEvent("download_failed", bundle);
        }
    }

    /**
     * Builds, but does not show, a one-button notice that the video download failed; callers must
     * call show(). The button colour is set in onShow, as in the other AlertDialog factories of
     * this class.
     */
    public static AlertDialog showVideosDownloadFailedDialog(final Context context) {
        AlertDialog alertDialog = new AlertDialog.Builder(context)
            .setMessage(R.string.videos_downloading_failed)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            })
            .create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Buttons exist only once the dialog is shown, which is why tinting happens in
                // onShow. getButton returns null for a button that was never set.
                Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                button.setTextColor(getAccentColor(context));
            }
        });
        return alertDialog;
    }

    /**
     * Unshown dialog saying that no SD card was found, with a single OK button tinted with the
     * accent colour.
     */
    public static AlertDialog showNoSdCardDialog(final Context context) {
        AlertDialog alertDialog = new AlertDialog.Builder(context)
            .setTitle(R.string.no_sd_card_found_title)
            .setMessage(R.string.no_sd_card_found_message)
            .setPositiveButton("OK", (dialog, which) -> dialog.dismiss())
            .create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                button.setTextColor(getAccentColor(context));
            }
        });
        return alertDialog;
    }

    /**
     * The caller's listener runs when "Start download" is pressed. Passing null still gives a
     * button, which then only closes the dialog.
     */
    public static AlertDialog showVideosNotFoundDialog(final Context context, DialogInterface.OnClickListener listener) {
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setMessage(R.string.extra_cgi_videos_not_found_so_download_it)
                .setPositiveButton("Start download", listener)
                .create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                button.setTextColor(getAccentColor(context));
            }
        });
        return alertDialog;
    }

    /**
     * Help dialog whose body is the string resource messageId. It has only a negative button, so
     * onShow tints BUTTON_NEGATIVE.
     */
    public static AlertDialog showHelpDialog(final Context context, int messageId) {
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle("Help")
                .setMessage(messageId)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                button.setTextColor(getAccentColor(context));
            }
        });
        return alertDialog;
    }

    public static AlertDialog showNotEnoughSpaceDialog(final Context context, int freeSpaceMb) {
        // freeSpaceMb fills the single format specifier of the resource string. If that resource
        // used a non-integer specifier such as %f, String.format would throw
        // IllegalFormatConversionException.
        String message = String.format(context.getString(R.string.not_enough_space_message), freeSpaceMb);
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.not_enough_space_title)
                .setMessage(message)
                .setNeutralButton("Refund guide", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens a Zendesk help-center article chosen by its fixed numeric id. No
                        // other article details are supplied.
                        ViewArticleActivity.startActivity(context,
                            new SimpleArticle(115005147553L, null));
                    }
                })
                .setPositiveButton("OK", (dialog, which) -> dialog.dismiss())
                .create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Both buttons that this dialog sets, neutral and positive, are tinted; the
                // neutral one is the article link.
                Button button = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                button.setTextColor(getAccentColor(context));
                button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                button.setTextColor(getAccentColor(context));
            }
        });
        return alertDialog;
    }

    /**
     * Same as showVideosNotFoundDialog, but with the message for when all videos are missing; the
     * caller's listener starts the download.
     */
    public static AlertDialog showAllVideosNotFoundDialog(final Context context, DialogInterface.OnClickListener listener) {
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setMessage(R.string.all_videos_not_found_so_download_it)
                .setPositiveButton("Start download", listener)
                .create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                button.setTextColor(getAccentColor(context));
            }
        });
        return alertDialog;
    }

    /**
     * Informational dialog saying that all videos are being downloaded; OK only dismisses it.
     */
    public static AlertDialog showAllVideosDownloadingDialog(final Context context) {
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setMessage(R.string.all_videos_are_being_downloaded)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                button.setTextColor(getAccentColor(context));
            }
        });
        return alertDialog;
    }

    /**
     * Informational dialog for the extra CGI video download in progress; OK only dismisses it.
     */
    public static AlertDialog showDownloadingVideosDialog(final Context context) {
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setMessage(R.string.extra_cgi_videos_are_being_downloaded)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                button.setTextColor(getAccentColor(context));
            }
        });
        return alertDialog;
    }

    /**
     * Shows the caller's failure text under a "Login failed" title; the "Done" button only
     * dismisses the dialog.
     */
    public static AlertDialog showLoginFailedDialog(final Context context, String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle("Login failed")
                .setMessage(message)
                .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                button.setTextColor(getAccentColor(context));
            }
        });
        return alertDialog;
    }

    /**
     * Reads the colorAccent attribute from the Context's theme, so the result follows the theme
     * style of the activity passed in. If the attribute does not resolve, getColor returns the
     * default 0, which is a fully transparent colour.
     */
    public static int getAccentColor(final Context context) {
        TypedValue typedValue = new TypedValue();
        TypedArray a = context.obtainStyledAttributes(typedValue.data,
                new int[]{androidx.appcompat.R.attr.colorAccent});
        int color = a.getColor(0, 0);
        // recycle hands the TypedArray back to the framework and it must not be touched
        // afterwards, which is why the colour is read into a local first.
        a.recycle();
        return color;
    }

    /**
     * General form of getAccentColor for any colour attribute id, with the same default of 0 when
     * the attribute is not set in the theme.
     */
    public static int getThemeAttrColor(final Context context, int attrId) {
        TypedValue typedValue = new TypedValue();
        TypedArray a = context.obtainStyledAttributes(typedValue.data, new int[]{attrId});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * Returns true on every path. Its only effect is a broadcast with value 0 to the apps in the
     * chain, sent only when the chain is non-empty and this package counts as full.
     */
    public static boolean sendReferralIfFull(Context context, String referrerChain) {
        // In this nested if without braces, the else pairs with the inner isNotFullPackage test,
        // so an empty chain skips both branches. Example: a non-empty chain in a package whose
        // name contains "withhpt" reaches broadcastReferralEvent, while in a package containing
        // neither "full" nor "withhpt" it does not.
        if (!TextUtils.isEmpty(referrerChain))
            if (isNotFullPackage(context.getPackageName()))
                return true;
            else
                broadcastReferralEvent(context, referrerChain, 0);

        return true;
    }

    /**
     * A package counts as not full only when its name contains neither "full" nor "withhpt". So a
     * "withhpt" package counts as full here, while isFullPackage, which looks for "full" alone,
     * returns false for it.
     */
    public static boolean isNotFullPackage(String packageName) {
        return !packageName.contains("full") && !packageName.contains("withhpt");
    }

    public static boolean isFullPackage(String packageName) {
        return packageName.contains("full");
    }

    /**
     * Builds the chain this app passes on: the stored referrers that start with the fixed package
     * prefix, each followed by the @@@ separator, with this app's own package appended last.
     */
    public static String getReferrerChain(Context context) {
        StringBuilder sb = new StringBuilder();

        SharedPreferences sp = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        String referrerString = sp.getString("referrer_string", "");

        if (!TextUtils.isEmpty(referrerString)) {
            // Example: a stored value of three @@@-separated entries, two of them with the prefix,
            // gives "first@@@second@@@ownPackage". Entries without the prefix are dropped and the
            // rest keep their order. An empty or absent value gives just the own package name.
            String[] referrers = referrerString.split("@@@");

            for (String referrer : referrers) {
                if (referrer.startsWith("com.lanrizo")) {
                    sb.append(referrer).append("@@@");
                }
            }
        }

        sb.append(context.getPackageName());
        return sb.toString();
    }

    /**
     * Filters the chain to the packages that match the prefix, joins them again with @@@, and
     * sends one package-targeted broadcast to each. Every broadcast carries the same event value
     * and the same filtered chain.
     */
    public static void broadcastReferralEvent(Context context, String referrerChain, double eventValue) {
        if (TextUtils.isEmpty(referrerChain)) return;

        String[] referrers = referrerChain.split("@@@");
        List<String> filteredReferrers = new ArrayList<>(referrers.length);

        for (String referrer : referrers)
            if (referrer.startsWith("com.lanrizo")) filteredReferrers.add(referrer);

        StringBuilder sb = new StringBuilder();

        // The separator goes between entries but not after the last one, unlike getReferrerChain,
        // which appends it after each stored referrer. With no matching entries the joined chain
        // is empty and the loop below sends nothing.
        for (int i = 0; i < filteredReferrers.size(); i++) {
            String referrer = filteredReferrers.get(i);

            if (i != filteredReferrers.size() - 1) {
                sb.append(referrer).append("@@@");
            }
            else {
                sb.append(referrer);
            }
        }

        for (String referrer : filteredReferrers) {
            Intent intent = new Intent();
            intent.setAction("com.lanrizo.broadcast.SEND_EVENT_ACTION_ONE");
            // setPackage limits delivery to receivers in that one package, so each app in the
            // chain gets one broadcast. If this app's own package matches the prefix, it gets one
            // too.
            intent.setPackage(referrer);
            intent.putExtra("referral_event_value", eventValue);
            intent.putExtra("referral_event_referrer", sb.toString());
            context.sendBroadcast(intent);
        }
    }

    /**
     * Sends a referral analytics event carrying the value in GBP and the chain, plus a bare
     * "referral" line to Crashlytics. Unlike logDownloadFailure, it does not check the analytics
     * preference.
     */
    public static void logReferralEvent(Context context, double value, String referrerChain) {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        bundle.putString("currency", "GBP");
        bundle.putDouble("value", value);
        bundle.putString("referrer", referrerChain);
        analytics.logEvent("referral", bundle);

        FirebaseCrashlytics.getInstance().log("referral");
    }

    /**
     * Sends the message to Crashlytics before touching the file, so the message is kept there even
     * when the local write fails.
     */
    public static void logMessage(Context context, String message) {
        FirebaseCrashlytics.getInstance().log(message);

        try {
            // MODE_APPEND adds to logs_file.txt instead of truncating it, so the file grows with
            // every message until something else clears it; readLogsFile reads it back.
            OutputStreamWriter w = new OutputStreamWriter(context.openFileOutput("logs_file.txt", Context.MODE_PRIVATE | Context.MODE_APPEND));
            // Locale.ENGLISH keeps the digits in ASCII whatever the device language is. The time
            // uses the device's default time zone, and the stamp is always 23 characters long,
            // including milliseconds.
            String dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH).format(new Date());
            w.write(dateTime + ": " + message + '\n');
            w.close();
        }
        catch (IOException e) {
            // nothing
        }
    }

    /**
     * Schedules the reminder notification that NotificationPublisher posts later. Channels are
     * created first because on API 26+ the notification built inside createReminderPendingIntent
     * is only shown if its channel exists.
     */
    public static void scheduleReminderAlarm(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            createNotificationChannels(context);

        PendingIntent pendingIntent = createReminderPendingIntent(context);
        // An AlarmManager.RTC alarm does not wake the device; it is delivered when the device is
        // next awake. Because the PendingIntent always uses the same request code and intent, a
        // new call replaces the alarm set earlier.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Five days from now
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 432000000L, pendingIntent);
    }

    /**
     * Puts an already-built reminder Notification and the notification id 11 into a broadcast to
     * NotificationPublisher, under request code 12.
     */
    public static PendingIntent createReminderPendingIntent(Context context) {
        Notification notification = createReminderNotification(context);
        Intent notificationIntent = new Intent(context, NotificationPublisher.class);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, 11);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, notification);
        // API 31+ requires a mutability flag, and this branch passes FLAG_MUTABLE alone. Without
        // FLAG_UPDATE_CURRENT, a matching PendingIntent that already exists keeps its original
        // extras there, while on older versions the extras are replaced.
        int flags = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S ?
                PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getBroadcast(context, 12, notificationIntent, flags);
    }

    /**
     * True when the object's current and expected states are equal under ==.
     */
    public static boolean isMatchingState(HazardPerceptionDatabase activityReference) {
        return activityReference.getCurrentState() == activityReference.getExpectedState();
    }

    /**
     * Reads the saved list, removes every entry of the new resource's type, appends the new one
     * and rewrites lnks2.txt. After each save the list therefore holds exactly one link of that
     * type. An IOException is swallowed.
     */
    public static void saveLinkReplacingSameType(Context context, DownloadResource downloadResource) {
        try {
            List<DownloadResource> links = loadSavedLinks(context);
            List<DownloadResource> sameTypeLinks = new ArrayList<>();

            for (DownloadResource link: links) {
                if (downloadResource.getType() == link.getType())
                    sameTypeLinks.add(link);
            }

            links.removeAll(sameTypeLinks);
            links.add(downloadResource);
            String jsonString = new Gson().toJson(links);
            // MODE_PRIVATE without MODE_APPEND truncates the file, so the whole JSON list is
            // written from scratch each time.
            OutputStreamWriter w = new OutputStreamWriter(context.openFileOutput("lnks2.txt", Context.MODE_PRIVATE));
            w.write(jsonString);
            w.close();
        }
        catch (IOException e) {
            // nothing
        }
    }

    /**
     * Returns the list parsed from lnks2.txt, or an empty list when the file does not exist,
     * because openFileInput then throws FileNotFoundException, which is an IOException.
     */
    public static List<DownloadResource> loadSavedLinks(Context context) {
        List<DownloadResource> links = new ArrayList<>();

        try {
            InputStream inputStream = context.openFileInput("lnks2.txt");

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString;
                StringBuilder stringBuilder = new StringBuilder();
                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                    stringBuilder.append('\n');
                }

                inputStream.close();
                String jsonString = stringBuilder.toString();
                // The TypeToken carries the generic ArrayList<DownloadResource> type to Gson,
                // which otherwise could not know the element class. Only IOException is caught, so
                // malformed JSON reaches the caller as Gson's JsonSyntaxException.
                links = new Gson().fromJson(jsonString, new TypeToken<ArrayList<DownloadResource>>() {}.getType());
            }
        }
        catch (IOException e) {
            // nothing
        }

        return links;
    }

    /**
     * Returns the saved link of the given type with the largest expiration time, or null when no
     * link has that type.
     */
    public static DownloadResource getLatestLinkOfType(Context context, int type) {
        List<DownloadResource> links = loadSavedLinks(context);
        List<DownloadResource> sameTypeLinks = new ArrayList<>();

        for (DownloadResource link: links) {
            if (link.getType() == type)
                sameTypeLinks.add(link);
        }

        DownloadResource bestLink = null;

        if (sameTypeLinks.size() > 0) {
            bestLink = sameTypeLinks.get(0);
            long bestExpirationTime = bestLink.getExpirationTime();

            for (int i = 1; i < sameTypeLinks.size(); i++) {
                DownloadResource otherLink = sameTypeLinks.get(i);

                // The strict > keeps the earliest of equal times: expirations 100, 300, 300 select
                // the second entry.
                if (otherLink.getExpirationTime() > bestExpirationTime) {
                    bestLink = otherLink;
                    bestExpirationTime = otherLink.getExpirationTime();
                }
            }
        }

        return bestLink;
    }

    /**
     * Both zip paths sit in the app-specific external Downloads folder, which needs no storage
     * permission and is deleted when the app is uninstalled.
     */
    public static String getCgiVideosZipPath(Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString() + "/" + "cgiExtraVideos.zip";
    }

    public static String getCombinedZipPath(Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString() + "/" + "combined.zip";
    }

    /**
     * 300000 ms is five minutes. A link counts as expiring soon when it expires within the next
     * five minutes or has already expired. Example: an expiry at now + 240000 gives true, and now
     * + 360000 gives false.
     */
    public static boolean isLinkExpiringSoon(DownloadResource downloadResource) {
        long now = System.currentTimeMillis();
        return downloadResource.getExpirationTime() < now + 300000L;
    }

    /**
     * Streams the file through MD5 in 8192-byte chunks and returns 32 lowercase hex digits. A
     * missing file gives null, while a read error throws RuntimeException.
     */
    public static String md5Hex(File file) {
        MessageDigest digest;

        try {
            digest = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("No MD5 algorithm", e);
        }

        InputStream inputStream;

        try {
            inputStream = new FileInputStream(file);
        }
        catch (FileNotFoundException e) {
            return null;
        }

        byte[] buffer = new byte[8192];

        try {
            int read;
            while ((read = inputStream.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }

            byte[] md5sum = digest.digest();
            // BigInteger drops leading zeros, so a digest whose first byte is 0x0a prints as 31
            // digits. %32s pads on the left with spaces, and replace turns those into zeros, which
            // restores "0a...".
            return String.format("%32s", new BigInteger(1, md5sum).toString(16)).replace(' ', '0');
        }
        catch (IOException e) {
            throw new RuntimeException("Unable to process file for MD5", e);
        }
        finally {
            // This finally block closes the stream on both the return path and the throw path; a
            // failure while closing is ignored.
            try {
                inputStream.close();
            }
            catch (IOException ignored) {}
        }
    }

    /**
     * Hashes the UTF-8 bytes of text with SHA-256 and returns 64 lowercase hex characters. Any
     * failure, including a null text, is rethrown as a RuntimeException.
     */
    public static String sha256Hex(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(text.getBytes("UTF-8"));
            StringBuffer hexString = new StringBuffer();

            for (int i = 0; i < hash.length; i++) {
                // Masking with 0xff widens the signed byte without sign extension: byte -1 becomes
                // 255 and prints "ff", not "ffffffff". A single-digit result such as "5" gets a
                // leading '0', so every byte takes two characters.
                String hex = Integer.toHexString(0xff & hash[i]);
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }

            return hexString.toString();
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public static int getSelectedTheme(Context context) {
        SharedPreferences sp = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        // An absent value reads as 3, which getThemeStyleRes maps to BaseAppTheme and
        // isDefaultTheme treats as the default.
        return sp.getInt("selected_theme", 3);
    }

    public static void saveSelectedTheme(Context context, int selectedTheme) {
        SharedPreferences sp = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("selected_theme", selectedTheme);
        // commit writes synchronously on the calling thread, and its success result is ignored
        // here; the night-mode setter below does the same.
        editor.commit();
    }

    public static boolean isNightModeOn(Context context) {
        SharedPreferences sp = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        return sp.getBoolean("night_mode_is_on", false);
    }

    public static void setNightMode(Context context, boolean isOn) {
        SharedPreferences sp = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("night_mode_is_on", isOn);
        editor.commit();
    }

    /**
     * True both when 3 was saved explicitly and when nothing was saved, because getSelectedTheme
     * defaults to 3.
     */
    public static boolean isDefaultTheme(Context context) {
        return getSelectedTheme(context) == 3;
    }

    /**
     * A substring test, so "withhpt" anywhere in the package name matches.
     */
    public static boolean isWithHptPackage(String packageName) {
        return packageName.contains("withhpt");
    }

    /**
     * Picks len characters uniformly from the 62 digits and ASCII letters using SecureRandom. A
     * len of 0 gives "", and a negative len makes the StringBuilder constructor throw
     * NegativeArraySizeException.
     */
    public static String generateRandomString(int len) {
        String ALPHA_NUM = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        SecureRandom rnd = new SecureRandom();
        StringBuilder sb = new StringBuilder(len);

        for (int i = 0; i < len; i++) {
            sb.append(ALPHA_NUM.charAt(rnd.nextInt(ALPHA_NUM.length())));
        }

        return sb.toString();
    }

    /**
     * Maps stored theme numbers to style resources: 1, 2 and 4 have their own styles, and 3 or any
     * other value falls back to BaseAppTheme.
     */
    public static int getThemeStyleRes(Context context) {
        int theme = AppHelper.getSelectedTheme(context);

        switch (theme) {
            case 1: return R.style.WhiteAppTheme;
            case 2: return R.style.YellowAppTheme;
            case 4: return R.style.PinkAppTheme;
            default: return R.style.BaseAppTheme;
        }
    }

    /**
     * Registers the default, low and high importance channels whose ids the notification builders
     * below use. Creating a channel whose id already exists does not reset that channel, so
     * repeated calls from scheduleReminderAlarm and showDownloadFailedNotification leave the
     * user's channel settings alone.
     */
    public static void createNotificationChannels(Context context) {
        // Requires API 26+; callers check the SDK version
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel defaultChannel = new NotificationChannel("com.lanrizo.theorytest.moto.DEFAULT_CHANNEL_ID",
                "Default channel", NotificationManager.IMPORTANCE_DEFAULT);
        NotificationChannel lowImportanceChannel = new NotificationChannel("com.lanrizo.theorytest.moto.LOW_IMPORTANCE_CHANNEL_ID",
                "Low importance channel", NotificationManager.IMPORTANCE_LOW);
        NotificationChannel highImportanceChannel = new NotificationChannel("com.lanrizo.theorytest.moto.HIGH_IMPORTANCE_CHANNEL_ID",
                "High importance channel", NotificationManager.IMPORTANCE_HIGH);
        notificationManager.createNotificationChannel(defaultChannel);
        notificationManager.createNotificationChannel(lowImportanceChannel);
        notificationManager.createNotificationChannel(highImportanceChannel);
    }

    public static Notification createReminderNotification(Context context) {
        // The code point lies above 0xFFFF, so Character.toChars returns a surrogate pair and new
        // String joins the two halves into one displayed character.
        String emoji = new String(Character.toChars(0x1F680));
        String content = "You've been out for a while!  Did you past your test? " + emoji;
        int color = Color.parseColor("#607D8B");
        int icon = R.drawable.ic_coach;

        // Uses the default-importance channel id registered by createNotificationChannels; on API
        // 26+ a notification for a channel that was never created is not shown.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "com.lanrizo.theorytest.moto.DEFAULT_CHANNEL_ID")
                        .setSmallIcon(icon)
                        .setContentTitle("THEORY TEST")
                        .setContentText(content)
                        .setAutoCancel(true)
                        .setColor(color);

        // Tapping the notification opens MainActivity with this boolean extra set to true;
        // setAutoCancel above removes the notification once it is tapped.
        Intent notifyIntent = new Intent(context, MainActivity.class);
        notifyIntent.putExtra("one_week_no_use_notification", true);
        // Same flag choice as createReminderPendingIntent. Request code 0 here does not clash with
        // code 12 there, because this one is an activity PendingIntent and that one is a
        // broadcast.
        int flags = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S ?
                PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, 0, notifyIntent, flags);
        mBuilder.setContentIntent(pendingIntent);
        return mBuilder.build();
    }

    /**
     * Posted on the high-importance channel. PRIORITY_HIGH and DEFAULT_VIBRATE take effect on
     * versions before API 26, where channel importance does not exist. No content intent is set.
     */
    public static Notification createDownloadFailedNotification(Context context) {
        String content = "You can retry by going to Settings and clicking on Restore purchases";
        int color = Color.parseColor("#607D8B");
        int icon = R.drawable.ic_coach;

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "com.lanrizo.theorytest.moto.HIGH_IMPORTANCE_CHANNEL_ID")
                .setSmallIcon(icon)
                .setContentTitle("Download failed")
                .setContentText(content)
                .setAutoCancel(true)
                .setColor(color)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        return mBuilder.build();
    }

    /**
     * An indeterminate spinner that the user cannot cancel with back or with an outside touch, so
     * the caller must dismiss it.
     */
    public static ProgressDialog createProgressDialog(Context context, String message) {
        ProgressDialog p = new ProgressDialog(context);
        p.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        p.setMessage(message);
        p.setIndeterminate(true);
        p.setCanceledOnTouchOutside(false);
        p.setCancelable(false);
        return p;
    }

    /**
     * Makes sure the channels exist, then posts the failure notification under the fixed id 111,
     * so a later failure replaces the earlier notification instead of adding a second one.
     */
    public static void showDownloadFailedNotification(Context context) {
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            createNotificationChannels(context);
        }

        Notification notification = createDownloadFailedNotification(context);
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(111, notification);
    }

    private static int getMotoDrawerIcon() {
        return R.drawable.ic_moto_for_drawer;
    }

    /**
     * Built on the low-importance channel and returned without being posted, so showing it is up
     * to the caller. Unlike the other notifications here, it uses the drawer icon from
     * getMotoDrawerIcon.
     */
    public static Notification createSyncNotification(Context context) {
        String content = "Synchronization in progress";
        int color = Color.parseColor("#607D8B");
        int icon = AppHelper.getMotoDrawerIcon();

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "com.lanrizo.theorytest.moto.LOW_IMPORTANCE_CHANNEL_ID")
                        .setSmallIcon(icon)
                        .setContentTitle("THEORY TEST")
                        .setContentText(content)
                        .setAutoCancel(true)
                        .setColor(color);

        return mBuilder.build();
    }

    /**
     * Shows a FeedbackDialogFragment through the activity's support FragmentManager under a fixed
     * tag, which findFragmentByTag can use to look it up later.
     */
    public static void showFeedbackDialog(AppCompatActivity activity){
        FragmentManager fm = activity.getSupportFragmentManager();
        FeedbackDialogFragment feedbackDialogFragment = new FeedbackDialogFragment();
        feedbackDialogFragment.show(fm, "feedback_dialog_fragment");
    }

    /**
     * Same tinted single-button pattern as the other factories, but the click handler and the tint
     * live in private methods referenced by method reference and lambda.
     */
    public static AlertDialog showInternalErrorDialog(Context context) {
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setMessage(R.string.internal_error)
                .setNegativeButton("Cancel", AppHelper::dismissInternalErrorDialog)
                .create();
        alertDialog.setOnShowListener(dialog -> tintInternalErrorButton(alertDialog, context, dialog));

        return alertDialog;
    }

    private static void tintInternalErrorButton(AlertDialog alertDialog, Context context, DialogInterface dialog) {
        Button button = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        button.setTextColor(getAccentColor(context));
    }

    private static void dismissInternalErrorDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Parses limited HTML into styled text. On API 24+ the one-argument form is deprecated, and
     * FROM_HTML_MODE_LEGACY keeps the older handling of block elements, so the output matches on
     * all versions.
     */
    public static Spanned toSpannedHtml(String s) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            return Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY);
        }
        else {
            //noinspection deprecation
            return Html.fromHtml(s);
        }
    }

    /**
     * Sets the anonymous identity at once, then, for a signed-in user, replaces it with a JWT
     * identity when the Firebase ID token arrives. Until that callback runs, and for good if the
     * token request fails, Zendesk sees the user as anonymous.
     */
    public static void updateZendeskIdentity(Context context, FirebaseUser user) {
        Identity identity = new AnonymousIdentity.Builder().build();
        ZendeskConfig.INSTANCE.setIdentity(identity);

        if (user != null) {
            // getIdToken(false) returns the cached token unless it has expired, so not every call
            // triggers a network refresh. The listener runs later, on the main thread.
            user.getIdToken(false).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                @Override
                public void onComplete(Task<GetTokenResult> task) {
                    if (task.isSuccessful()) {
                        String idToken = task.getResult().getToken();
                        Identity identity = new JwtIdentity(idToken);
                        ZendeskConfig.INSTANCE.setIdentity(identity);
                    } else {
                        AppHelper.logMessage(context, "Error obtaining token");
                    }
                }
            });
        }
    }

    /**
     * Applies the Zendesk identity again for whoever FirebaseAuth reports as the current user.
     */
    public static void refreshZendeskIdentity(Context context) {
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser user = mAuth.getCurrentUser();
        AppHelper.updateZendeskIdentity(context, user);
    }

    /**
     * Passes FirebaseAuth's current user to updateZendeskIdentity and logs the sign-out. When this
     * runs after FirebaseAuth has signed the user out, that user is null, so only the anonymous
     * identity is set.
     */
    public static void logOutUser(Context context) {
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser user = mAuth.getCurrentUser();
        AppHelper.updateZendeskIdentity(context, user);
        AppHelper.logMessage(context, "User signed out");
    }

    /**
     * Sends Firebase's verification email only for a signed-in user whose address is not yet
     * verified; otherwise it does nothing. Success is logged and shown in a toast, while failure
     * is only logged.
     */
    public static void sendVerificationEmail(Context context) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        if (user != null && !user.isEmailVerified()) {
            user.sendEmailVerification().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (task.isSuccessful()) {
                        AppHelper.logMessage(context, "Verification email sent");
                        Toast.makeText(context, "Verification email sent", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        AppHelper.logMessage(context, "Sending verification email: error");
                    }
                }
            });
        }
    }

    /**
     * Access is granted when every primary category is unlocked and, for databases with secondary
     * topics, every secondary one too. Example: 12 primary categories with 12 unlocked, but 5
     * secondary with 4 unlocked, gives false.
     */
    public static boolean isCategoryAccessGranted(TestDatabase db) {
        boolean isPrimaryAccessGranted = TestDatabase.countCategories(db.db, true) == TestDatabase.countUnlockedCategories(db.db, true);

        if (db.hasSecondaryTopics()) {
            boolean isSecondaryAccessGranted = TestDatabase.countCategories(db.db, false) == TestDatabase.countUnlockedCategories(db.db, false);
            return isPrimaryAccessGranted && isSecondaryAccessGranted;
        }
        else {
            return isPrimaryAccessGranted;
        }
    }

    /**
     * URLEncoder uses form encoding, so "a b&c" becomes "a+b%26c", and null returns "" instead of
     * throwing. Java always supports UTF-8, so the catch exists only to satisfy the checked
     * exception.
     */
    public static String urlEncode(String url) {
        if (url == null) return "";

        try {
            return URLEncoder.encode(url, "utf-8");
        }
        catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    /**
     * Picks a colour resource from sign-in and upgrade state: signed out gives the red colour,
     * signed in without an upgrade gives green, and signed in with an upgrade gives the
     * selected-cell colour.
     */
    public static int getCompatibilityColorRes(SharedPreferences sharedPreferences){
        if (isSignedIn()){
            return hasFirestoreUpgrade(sharedPreferences) ? R.color.cellSelectedColor : R.color.compatibleGreenColor;
        }
        else {
            return R.color.compatibleRedColor;
        }
    }

    /**
     * max_firestore_version defaults to 1 when absent, so only a stored value of 2 or more counts
     * as upgraded.
     */
    public static boolean hasFirestoreUpgrade(SharedPreferences sharedPreferences){
        int maxFirestoreVersion = sharedPreferences.getInt("max_firestore_version", 1);
        return maxFirestoreVersion > 1;
    }

    /**
     * Subtracts a fixed millisecond offset from the current time and divides by 1000. The division
     * truncates toward zero, so 1999 ms past the offset gives 1 second.
     */
    public static long getCurrentTimestampSince2001() {
        return (System.currentTimeMillis() - 978307200000L) / 1000;
    }

    /**
     * Same conversion for a given time: offset + 61500 ms gives 61. A time before the offset gives
     * a negative result, also truncated toward zero, so offset − 1500 gives −1.
     */
    public static long toSecondsSince2001(long timeMs) {
        return (timeMs - 978307200000L) / 1000;
    }

    /**
     * Inverts toSecondsSince2001 except for the dropped milliseconds: 61 gives offset + 61000, not
     * the original offset + 61500.
     */
    public static long fromSecondsSince2001(long timestampSec) {
        return timestampSec * 1000 + 978307200000L;
    }

    /**
     * Routes the invite action. Signed-out users get the sign-in dialog. Signed-in users without a
     * stored sharing_url trigger link creation and see the loading notice. Users with a stored
     * link see it with share and copy buttons.
     */
    public static void showSharingDialog(
            Activity activity,
            HostActivity hostActivity,
            SharedPreferences sharedPreferences) {
        if (AppHelper.isSignedIn()) {
            String sharingUrl = sharedPreferences.getString("sharing_url", null);

            // isEmpty covers both the null default and an empty stored string. This call does not
            // wait for the new link; it only shows the loading notice.
            if (TextUtils.isEmpty(sharingUrl)) {
                UserDataSync.createSharingLink(activity, sharedPreferences);
                showLoadingInvitationDialog(activity).show();
            }
            else {
                showInvitationLinkDialog(activity, sharingUrl).show();
            }
        }
        else {
            showSignInDialog(activity, hostActivity).show();
        }
    }

    /**
     * The positive button calls hostActivity.onFacebookLoginRequested, then dismisses; both
     * buttons are tinted because both are set.
     */
    public static AlertDialog showSignInDialog(Context context, HostActivity hostActivity) {
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle("Sign in")
                .setMessage(R.string.you_need_to_sign_in_to_get_link)
                .setPositiveButton("Sign in", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        hostActivity.onFacebookLoginRequested();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                button.setTextColor(getAccentColor(context));

                button = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                button.setTextColor(getAccentColor(context));
            }
        });

        return alertDialog;
    }

    /**
     * Notice shown while the sharing link is being created; OK only dismisses it.
     */
    public static AlertDialog showLoadingInvitationDialog(Context context) {
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle("Loading")
                .setMessage(R.string.your_invitation_link_is_still_loading)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                button.setTextColor(getAccentColor(context));
            }
        });

        return alertDialog;
    }

    /**
     * The message shows the link itself first, then a blank line, then the resource text. The
     * dialog has no negative button, so only the positive and neutral buttons are tinted.
     */
    public static AlertDialog showInvitationLinkDialog(final Activity activity, final String link) {
        final String message = link + "\n\n" + activity.getString(R.string.share_invitation_link_with_your_friends);
        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .setTitle("Invitation link")
                .setMessage(message)
                .setPositiveButton("Share Link", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ShareCompat builds an ACTION_SEND plain-text intent carrying the link
                        // and starts it inside a chooser titled "Share URL".
                        ShareCompat.IntentBuilder.from(activity)
                                .setType("text/plain")
                                .setChooserTitle("Share URL")
                                .setText(link)
                                .startChooser();
                        dialog.dismiss();
                    }
                })
                .setNeutralButton("Copy Link", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The clip's label only describes it to the system; the text copied is the
                        // bare link.
                        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Invitation link", link);
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(activity, "Link copied", Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    }
                })
                .create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                button.setTextColor(getAccentColor(activity));

                button = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                button.setTextColor(getAccentColor(activity));
            }
        });

        return alertDialog;
    }

    /**
     * Signed in means FirebaseAuth has a current user; this is read again on every call, not
     * cached.
     */
    public static boolean isSignedIn() {
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser user = mAuth.getCurrentUser();
        return user != null;
    }

    /**
     * Build.MANUFACTURER is lowercased before an exact comparison, so "HUAWEI" and "Huawei" match,
     * but a manufacturer string with extra words does not.
     */
    public static boolean isHuawei() {
        return TextUtils.equals(Build.MANUFACTURER.toLowerCase(), "huawei");
    }

    /**
     * The full version counts as purchased when the number of categories in the current set equals
     * the number unlocked, both taken from db.
     */
    public static boolean isFullVersionPurchased(TestDatabase db){
        return db.countCategoriesOfSet() == db.unlockedCategoryCount();
    }

    /**
     * True when the package manager finds the package; getPackageInfo throws NameNotFoundException
     * otherwise.
     */
    public static boolean isPackageInstalled(PackageManager pm, String packageName) {
        try {
            pm.getPackageInfo(packageName, 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Launches the app if it is installed. Otherwise it builds a store intent: Amazon's scheme
     * when MainActivity.isAmazonInstall is true, or Google Play with an optional referrer. One
     * resolution check covers every case and shows a toast when nothing can handle the intent.
     */
    public static void openOrInstallApp(Context context, String packageName, String referrer) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);

        if (intent == null) {
            if (MainActivity.isAmazonInstall(context)) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + packageName));
            }
            else {
                Uri uri = TextUtils.isEmpty(referrer) ?
                        Uri.parse("market://details?id=" + packageName) :
                        Uri.parse("market://details?id=" + packageName + "&referrer=" + referrer);
                intent = new Intent(Intent.ACTION_VIEW, uri);
            }
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (context.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
            context.startActivity(intent);
        }
        else {
            Toast.makeText(context, "Action is not supported", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the mock-test help text, adding an upgrade paragraph and a "Full version" button only
     * when isFullVersionPurchased is false, and returns the dialog unshown.
     */
    public static AlertDialog showMockTestHelpDialog(final Context context) {
        StringBuilder sb = new StringBuilder();

        long durationSeconds = 3420;
        // 3420 seconds convert to 57 minutes. toMinutes truncates, but here the division is exact.
        long durationMinutes = TimeUnit.SECONDS.toMinutes(durationSeconds);
        String message = context.getString(R.string.default_mock_test_help_string);
        // The resource string's four format specifiers are filled in order with 50, 57, 43 and 86.
        sb.append(String.format(message, 50, durationMinutes, 43, 86));

        SharedPreferences sharedPreferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        boolean arePrimaryCategoriesChosen = sharedPreferences.getBoolean("are_primary_categories_chosen", true);
        // The are_primary_categories_chosen preference picks the category set, and it is true when
        // absent. This one database answers both purchase checks below.
        TestDatabase db = new TestDatabase(context, arePrimaryCategoriesChosen);

        if (!AppHelper.isFullVersionPurchased(db)) {
            sb.append('\n');
            sb.append('\n');
            sb.append(context.getString(R.string.mock_test_help_invest_in_full_version));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle("Mock Test info")
                .setMessage(sb.toString());

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        if (!AppHelper.isFullVersionPurchased(db)) {
            builder.setPositiveButton("Full version", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The button acts only inside MainActivity; from any other context the
                    // listener does nothing of its own.
                    if (context instanceof MainActivity) {
                        ((MainActivity) context).showUpgradePrompt();
                        dialog.dismiss();
                    }
                }
            });
        }

        AlertDialog alertDialog = builder.create();

        alertDialog.setOnShowListener(dialog -> {
            tintMockTestButtons(alertDialog, context, dialog);
        });

        return alertDialog;
    }

    /**
     * Centres the title and message text where those views are found, then tints the buttons.
     */
    private static void tintMockTestButtons(AlertDialog alertDialog, Context context, DialogInterface dialog) {
        TextView textView = alertDialog.findViewById(androidx.appcompat.R.id.alertTitle);

        if (textView != null) {
            textView.setGravity(Gravity.CENTER);
        }

        textView = alertDialog.findViewById(android.R.id.message);

        if (textView != null) {
            textView.setGravity(Gravity.CENTER);
        }

        Button button = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        button.setTextColor(getAccentColor(context));
        // The positive button exists only when the full version is not purchased. That is why it
        // is null-checked here while the always-present negative button is not.
        button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);

        if (button != null) {
            button.setTextColor(getAccentColor(context));
        }
    }

    /**
     * Both button actions come from the caller, so closing the app or carrying on is decided
     * outside this class; the dialog only supplies text and tinting.
     */
    public static AlertDialog showNewPrivacySettingsDialog(
        Context context,
        DialogInterface.OnClickListener closeAppListener,
        DialogInterface.OnClickListener gotItListener
    ) {
        AlertDialog alertDialog = new AlertDialog.Builder(context)
            .setTitle(R.string.privacy_center_new_privacy_settings_dialog_title)
            .setMessage(R.string.privacy_center_new_privacy_settings_dialog_message)
            .setPositiveButton("Close app", closeAppListener)
            .setNeutralButton("Got it", gotItListener)
            .create();

        alertDialog.setOnShowListener(dialog -> tintNewPrivacySettingsButtons(alertDialog, context, dialog));

        return alertDialog;
    }

    private static void tintNewPrivacySettingsButtons(AlertDialog alertDialog, Context context, DialogInterface dialog) {
        Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setTextColor(getAccentColor(context));
        button = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        button.setTextColor(getAccentColor(context));
    }

    /**
     * Install and Cancel behaviour comes from the caller's listeners; no neutral button is set, so
     * only the positive and negative buttons are tinted.
     */
    public static AlertDialog showOpenHighwayCodeDialog(
        Context context,
        DialogInterface.OnClickListener installListener,
        DialogInterface.OnClickListener cancelListener
    ) {
        AlertDialog alertDialog = new AlertDialog.Builder(context)
            .setMessage(R.string.open_highway_code_message)
            .setPositiveButton("Install", installListener)
            .setNegativeButton("Cancel", cancelListener)
            .create();

        alertDialog.setOnShowListener(dialog -> tintOpenHighwayCodeButtons(alertDialog, context, dialog));

        return alertDialog;
    }

    private static void tintOpenHighwayCodeButtons(AlertDialog alertDialog, Context context, DialogInterface dialog) {
        Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setTextColor(getAccentColor(context));
        button = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        button.setTextColor(getAccentColor(context));
    }

    /**
     * Lets the user switch to the installed fuller app or keep using this one; the caller's
     * listeners decide what each choice does.
     */
    public static AlertDialog showFullVersionInstalledDialog(
        Context context,
        DialogInterface.OnClickListener openFullListener,
        DialogInterface.OnClickListener continueFreeListener
    ) {
        AlertDialog alertDialog = new AlertDialog.Builder(context)
            .setTitle(R.string.fuller_version_is_installed_title)
            .setMessage(R.string.fuller_version_is_installed_message)
            .setPositiveButton("Open full app", openFullListener)
            .setNegativeButton("Continue to free app", continueFreeListener)
            .create();

        alertDialog.setOnShowListener(dialog -> {
            tintFullVersionButtons(alertDialog, context, dialog);
        });

        return alertDialog;
    }

    private static void tintFullVersionButtons(AlertDialog alertDialog, Context context, DialogInterface dialog) {
        Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setTextColor(getAccentColor(context));
        button = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        button.setTextColor(getAccentColor(context));
    }

    /**
     * Single OK notice that the database was updated; dismissing and tinting go through the
     * private helpers below.
     */
    public static AlertDialog showDatabaseUpdatedDialog(Context context) {
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setMessage(R.string.database_updated)
                .setPositiveButton("OK", AppHelper::dismissDatabaseUpdatedDialog)
                .create();

        alertDialog.setOnShowListener(dialog -> tintDatabaseUpdatedButton(alertDialog, context, dialog));
        return alertDialog;
    }

    private static void tintDatabaseUpdatedButton(AlertDialog alertDialog, Context context, DialogInterface dialog) {
        Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setTextColor(getAccentColor(context));
    }

    private static void dismissDatabaseUpdatedDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Notice that link sharing through Facebook is not supported, with only a Cancel button.
     */
    public static AlertDialog showFacebookLinkSharingDialog(Context context) {
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setMessage(R.string.facebook_link_sharing_not_supported)
                .setNegativeButton("Cancel", AppHelper::dismissFacebookLinkSharingDialog)
                .create();

        alertDialog.setOnShowListener(dialog -> tintFacebookLinkButton(alertDialog, context, dialog));
        return alertDialog;
    }

    private static void tintFacebookLinkButton(AlertDialog alertDialog, Context context, DialogInterface dialog) {
        Button button = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        button.setTextColor(getAccentColor(context));
    }

    private static void dismissFacebookLinkSharingDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * General Facebook error notice with only a Cancel button, which is why the tint helper
     * targets BUTTON_NEGATIVE.
     */
    public static AlertDialog showFacebookErrorDialog(Context context) {
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setMessage(R.string.facebook_error)
                .setNegativeButton("Cancel", AppHelper::dismissFacebookErrorDialog)
                .create();

        alertDialog.setOnShowListener(dialog -> tintFacebookErrorButton(alertDialog, context, dialog));
        return alertDialog;
    }

    private static void tintFacebookErrorButton(AlertDialog alertDialog, Context context, DialogInterface dialog) {
        Button button = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        button.setTextColor(getAccentColor(context));
    }

    private static void dismissFacebookErrorDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
