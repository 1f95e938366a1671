/*
 * Tests the settings screens reached from MainActivity: account sign-in, status, sync and
 * sign-out; the privacy centre and its restart prompt; and voice-over with its speech-data check,
 * accent and rate. Static helpers open a screen from a Settings row by taking the intent
 * MainActivity started and building that activity. They also click, read text or visibility, and
 * press dialog buttons, each followed by idle(). Text-to-speech runs on Robolectric's shadow,
 * whose init result the tests deliver by hand. Every test ends signed out.
 */
package com.lanrizo.theorytest.startscreen.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.firebase.ui.auth.AuthStandInActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.lanrizo.theorytest.moto.R;
import com.lanrizo.theorytest.questions.QuestionsActivity;
import com.lanrizo.theorytest.startscreen.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import app.database.TestDatabase;
import settings.SettingsJobsTest;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensJobsTest {

    @After
    public void signOut() {
        FirebaseAuth.getInstance().signOut();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a row of the Settings screen and opens the activity it starts. */
    static <T extends Activity> T openFromSettings(MainActivity main, int row, Class<T> type) {
        // The started intent must name the expected class. Otherwise the assert fails before any
        // activity is built.
        SettingsJobsTest.click(main, row);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, next).setup().get();
        idle();
        return screen;
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static AccountStatusActivity openAccount() {
        return openFromSettings(SettingsJobsTest.openSettings(), R.id.account_layout, AccountStatusActivity.class);
    }

    /** What the engine does once it is up: reports success to the listener that created it. */
    static ShadowTextToSpeech engineReady() {
        // Takes the most recently created engine, so call this just after the code that creates
        // it.
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
        return engine;
    }

    /** Opens the accent list, picks a row and gives the row that was checked when it opened. */
    static int chooseAccent(VoiceOverSettingsActivity voice, int row) {
        click(voice, R.id.english_accent_linearlayout);
        // The accent dialog is found by its fragment tag. The checked position is read before the
        // tap, so it shows what was selected when the list opened, or INVALID_POSITION if nothing
        // was.
        DialogFragment accents = (DialogFragment) voice.getSupportFragmentManager().findFragmentByTag("chooseEnglishAccentDialogFragment");
        ListView list = ((AlertDialog) accents.getDialog()).getListView();
        int checked = list.getCheckedItemPosition();
        shadowOf(list).performItemClick(row);
        idle();
        return checked;
    }

    /**
     * Clicks a button of the latest shown dialog. The argument is a DialogInterface button
     * constant such as BUTTON_POSITIVE.
     */
    static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    @Test
    public void accountSignsInThroughTheStandInShowsStatusResendsSyncsAndSignsOutWithConfirmation() {
        AccountStatusActivity account = openAccount();
        assertEquals(View.VISIBLE, shown(account, R.id.sign_in_layout));
        // With nobody signed in, the user id screen shows this text in place of a uid.
        assertEquals("currentUser is null", text(Robolectric.buildActivity(UserIdActivity.class).setup().get(), R.id.user_id_edittext));

        click(account, R.id.sign_in_layout);
        // Sign-in is started for a result. Its intent is replayed into the sign-in activity, and
        // that activity's result is fed back to the account screen.
        ShadowActivity.IntentForResult signIn = shadowOf(account).getNextStartedActivityForResult();
        assertEquals(AuthStandInActivity.class.getName(), signIn.intent.getComponent().getClassName());
        AuthStandInActivity standIn = Robolectric.buildActivity(AuthStandInActivity.class, signIn.intent).setup().get();
        ViewGroup form = (ViewGroup) ((ViewGroup) standIn.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(1)).setText("rider@example.com");
        ((EditText) form.getChildAt(2)).setText("Rider");
        // The first Button in the form is clicked, so the loop does not depend on the button's
        // index.
        for (int i = 0; i < form.getChildCount(); i++) {
            if (form.getChildAt(i) instanceof Button) {
                form.getChildAt(i).performClick();
                break;
            }
        }
        shadowOf(account).receiveResult(signIn.intent, shadowOf(standIn).getResultCode(), shadowOf(standIn).getResultIntent());
        idle();
        // A new sign-in sends a verification e-mail and restarts MainActivity with
        // FLAG_ACTIVITY_CLEAR_TASK set.
        assertEquals("Verification email sent", ShadowToast.getTextOfLatestToast());
        Intent back = shadowOf(account).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        account = openAccount();
        assertEquals("Rider", text(account, R.id.user_textview));
        assertEquals("rider@example.com", text(account, R.id.email_textview));
        // Until the e-mail is verified, the status asks for verification, sync is hidden, and the
        // resend row works.
        assertEquals(account.getString(R.string.you_need_to_verify_your_email), text(account, R.id.sync_info_textview));
        assertEquals(View.GONE, shown(account, R.id.sync_now_layout));
        click(account, R.id.resend_verification_email_layout);
        assertEquals("Verification email resent", ShadowToast.getTextOfLatestToast());

        // A long press on the account title opens the user id screen with the current uid.
        account.findViewById(R.id.account_textview).performLongClick();
        UserIdActivity userId = Robolectric.buildActivity(UserIdActivity.class, shadowOf(account).getNextStartedActivity()).setup().get();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals(uid, text(userId, R.id.user_id_edittext));

        // Once verified, the status reports sync as working, the resend row is hidden, and sync
        // now uploads the one pending flag.
        FirebaseAuth.getInstance().getCurrentUser().markEmailVerified();
        TestDatabase db = new TestDatabase(account, true);
        db.flagQuestion(1, true, true);
        db.setAttempts(1, 2);
        account = openAccount();
        assertEquals(account.getString(R.string.sync_is_working_correctly), text(account, R.id.sync_info_textview));
        assertEquals(View.GONE, shown(account, R.id.resend_verification_email_layout));
        assertEquals(1, db.getFlaggedToUpload().size());
        click(account, R.id.sync_now_layout);
        assertTrue(db.getFlaggedToUpload().isEmpty());

        click(account, R.id.sign_out_layout);
        // The negative button keeps the user signed in. The positive one signs out and clears
        // local flags, correct attempts and sharing_url.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(uid, FirebaseAuth.getInstance().getCurrentUser().getUid());
        click(account, R.id.sign_out_layout);
        assertTrue(prefs(account).contains("sharing_url"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(0, db.countFlagged());
        assertEquals(0, DatabaseUtils.queryNumEntries(db.db, "questions", "last_correct_attempts<>0"));
        assertFalse(prefs(account).contains("sharing_url"));
    }

    @Test
    public void unverifiedSignOutNeedsNoConfirmationAndKeepsTheLocalProgress() {
        FirebaseAuth.getInstance().signInLocally("new@example.com", "New");
        TestDatabase db = new TestDatabase(RuntimeEnvironment.getApplication(), true);
        db.flagQuestion(1, true, false);
        AccountStatusActivity account = openAccount();
        // Counting shown dialogs before and after shows that sign-out for an unverified user opens
        // none, and the local flag survives.
        int dialogs = ShadowDialog.getShownDialogs().size();
        click(account, R.id.sign_out_layout);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(1, db.countFlagged());
    }

    @Test
    public void privacyCentreSavesTheSwitchesAndSettingsAsksToRestartOncePerChange() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = SettingsJobsTest.openSettings(controller);
        PrivacyPolicySettingsActivity privacy = openFromSettings(main, R.id.privacy_center_linearlayout, PrivacyPolicySettingsActivity.class);
        Switch analytics = privacy.findViewById(R.id.analytics_switch);
        Switch crashes = privacy.findViewById(R.id.crash_reports_switch);
        // Two toggles return the crash switch to where it began, so only analytics ends changed.
        // Both new values are written at once.
        crashes.toggle();
        crashes.toggle();
        analytics.toggle();
        assertFalse(prefs(main).getBoolean("analytics_enabled_new_value", true));
        assertTrue(prefs(main).getBoolean("crash_reports_enabled_new_value", false));

        click(privacy, R.id.privacy_policy_layout);
        Intent policy = shadowOf(privacy).getNextStartedActivity();
        WebView web = Robolectric.buildActivity(PrivacyPolicyTextActivity.class, policy).setup().get().findViewById(R.id.privacy_policy_webview);
        // The policy is loaded from a bundled asset. read() returns -1 at the end of the stream,
        // so a value above 0 means the file has a non-zero first byte.
        assertEquals("file:///android_asset/privacy.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getContext().getAssets().open("privacy.html").read() > 0);

        int dialogs = ShadowDialog.getShownDialogs().size();
        // Returning to the main screen shows exactly one restart dialog and copies the new
        // analytics value into its current value.
        controller.pause().stop().restart().start().resume();
        idle();
        AlertDialog restart = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        assertFalse(prefs(main).getBoolean("analytics_enabled_current_value", true));
        restart.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertFalse(restart.isShowing());
        // After the neutral button dismisses the dialog, a second return shows no further dialog,
        // because nothing has changed since.
        controller.pause().stop().restart().start().resume();
        idle();
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void voiceOverChecksTheSpeechDataThenSavesAccentAndRateAndTestsReadQuestionsAloud() {
        MainActivity main = SettingsJobsTest.openSettings();
        assertEquals("OFF", text(main, R.id.voice_over_enabled_textview));
        VoiceOverSettingsActivity voice = openFromSettings(main, R.id.voice_over_layout, VoiceOverSettingsActivity.class);

        ((Switch) voice.findViewById(R.id.voice_over_switch)).toggle();
        // Switching voice-over on saves the pref and starts the speech-data check for a result. A
        // failing answer starts the install action and keeps the rate bar hidden.
        assertTrue(prefs(voice).getBoolean("voice_over_enabled", false));
        ShadowActivity.IntentForResult check = shadowOf(voice).getNextStartedActivityForResult();
        assertEquals("android.speech.tts.engine.CHECK_TTS_DATA", check.intent.getAction());
        shadowOf(voice).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, null);
        assertEquals("android.speech.tts.engine.INSTALL_TTS_DATA", shadowOf(voice).getNextStartedActivity().getAction());
        assertEquals(View.GONE, shown(voice, R.id.speech_rate_seekbar));

        ((Switch) voice.findViewById(R.id.voice_over_switch)).toggle();
        ((Switch) voice.findViewById(R.id.voice_over_switch)).toggle();
        // Toggling off and on starts a new check. A passing answer creates the engine, and
        // engineReady reports its init as successful.
        check = shadowOf(voice).getNextStartedActivityForResult();
        shadowOf(voice).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        engineReady();
        assertEquals(voice.getString(R.string.voice_over_is_prepared), text(voice, R.id.text_to_speech_status_textview));
        // With no accent available, picking row 1 shows an error toast and saves "no accent".
        // Nothing was checked when the list first opened.
        assertEquals("No accent found", text(voice, R.id.chosen_english_accent_textview));
        assertEquals(ListView.INVALID_POSITION, chooseAccent(voice, 1));
        assertEquals("Chosen accent is not supported", ShadowToast.getTextOfLatestToast());
        assertEquals("no accent", prefs(voice).getString("chosen_accent", ""));

        // Once en-IE is available, the same row is saved as "IE" and shown as Ireland.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("en", "IE"));
        chooseAccent(voice, 1);
        assertEquals("IE", prefs(voice).getString("chosen_accent", ""));
        assertEquals("Ireland", text(voice, R.id.chosen_english_accent_textview));

        SeekBar rate = voice.findViewById(R.id.speech_rate_seekbar);
        // The rate bar starts at progress 2, and one D-pad step right saves a rate of 1.5.
        assertEquals(2, rate.getProgress());
        rate.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(1.5f, prefs(voice).getFloat("chosen_speech_rate", 0), 0f);

        MainActivity practice = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Starting a test from the main screen and confirming the dialog opens QuestionsActivity.
        // Its engine uses the chosen Irish accent and reads the answers aloud.
        click(practice, R.id.next_framelayout);
        press(DialogInterface.BUTTON_POSITIVE);
        Intent test = shadowOf(practice).getNextStartedActivity();
        assertEquals(QuestionsActivity.class.getName(), test.getComponent().getClassName());
        Robolectric.buildActivity(QuestionsActivity.class, test).setup();
        ShadowTextToSpeech speech = engineReady();
        assertEquals(new Locale("en", "IE"), speech.getCurrentLanguage());
        assertTrue(speech.getLastSpokenText().contains("Answer 1."));
    }
}
