/*
 * Voice-over settings with a switch stored as voice_over_enabled, an English accent picker and a
 * speech-rate bar. Turning the switch on starts the system check for text-to-speech data, and
 * onActivityResult then either creates the TextToSpeech engine or opens the data installer. When
 * the engine reports ready in onInit, the accent and rate controls are shown and the stored accent
 * is applied, or the first supported one is picked if none is stored. onSelected, the
 * SelectionListener callback, applies an accent chosen by name, and onDestroy stops and releases
 * the engine.
 */
package com.lanrizo.theorytest.startscreen.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.lanrizo.theorytest.moto.R;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import settings.AccentDialogFragment;
import settings.SelectionListener;

public class VoiceOverSettingsActivity extends AppCompatActivity implements TextToSpeech.OnInitListener, SelectionListener {
    /**
     * Null until a data check passes. Each later passing check replaces it, shutting the old
     * engine down first.
     */
    private TextToSpeech tts;
    private Toolbar toolbar;
    private SharedPreferences prefs;
    private Switch voiceOverSwitch;
    private TextView statusTextView;
    private LinearLayout englishAccentLayout;
    private TextView chosenAccentTextView;
    private TextView speechRateLabel;
    private SeekBar speechRateSeekBar;
    private boolean ttsReady = false;
    /**
     * Parallel to accentCodes, so index i in one matches index i in the other and lookups in
     * either direction go through that index. The order also sets the priority in which
     * chooseDefaultAccent tries accents.
     */
    public static final String[] accentNames = {
            "United Kingdom", "Ireland", "U.S.", "Canada", "Austrailia",
            "India", "Singapore", "New Zealand", "South Africa"
    };
    private static final String[] accentCodes = {
            "GB", "IE", "US", "CA", "AU", "IN", "SG", "NZ", "ZA"
    };
    /**
     * Indexed by the seek bar's progress, so progress 0 gives 0.25 and progress 2 gives the
     * default 1.0.
     */
    public static final float[] speechRates = {0.25f, 0.5f, 1.0f, 1.5f, 2.0f};


    /**
     * Gives null for a code not in accentCodes, such as "" or "no accent".
     */
    private String accentNameForCode(String accentCode) {
        // Example: "IE" is at index 1, which gives "Ireland".
        List<String> codesList = Arrays.asList(accentCodes);
        int index = codesList.indexOf(accentCode);
        return index < 0 ? null : accentNames[index];
    }

    private void hideSpeechRateControls() {
        speechRateLabel.setVisibility(View.GONE);
        speechRateSeekBar.setVisibility(View.GONE);
    }

    private void showVoiceOverUnavailable() {
        statusTextView.setText(getString(R.string.voice_over_if_you_have_reading_difficulties));
        englishAccentLayout.setVisibility(View.GONE);
        hideSpeechRateControls();
    }

    /**
     * Request code 555 ties the check's answer to onActivityResult. The status text is set after
     * launching, while the check activity runs.
     */
    private void checkTtsData() {
        Intent intent = new Intent();
        intent.setAction("android.speech.tts.engine.CHECK_TTS_DATA");
        startActivityForResult(intent, 555);
        statusTextView.setText(getString(R.string.voice_over_checking_for_the_presence_of_resources));
    }

    /**
     * Tries each code in accentCodes order as an "en" locale and saves the first one that is
     * neither missing data nor unsupported. For example, if en-GB reports missing data but en-IE
     * is supported, "IE" and "Ireland" are saved. If none works, "no accent" is stored so that
     * onInit does not search again.
     */
    private void chooseDefaultAccent() {
        for (int i = 0; i < accentCodes.length; i++) {
            int result = tts.setLanguage(new Locale("en", accentCodes[i]));
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                continue;
            } else {
                saveAccent(accentCodes[i], accentNames[i]);
                return;
            }
        }
        prefs.edit().putString("chosen_accent", "no accent").apply();
        chosenAccentTextView.setText("No accent found");
    }

    private void showSpeechRateControls() {
        speechRateLabel.setVisibility(View.VISIBLE);
        speechRateSeekBar.setVisibility(View.VISIBLE);
        // The stored rate is matched exactly against speechRates, and a value outside that table
        // leaves the bar at its current progress.
        float chosenRate = prefs.getFloat("chosen_speech_rate", 1.0f);
        for (int i = 0; i < VoiceOverSettingsActivity.speechRates.length; i++) {
            if (VoiceOverSettingsActivity.speechRates[i] == chosenRate) {
                speechRateSeekBar.setProgress(i);
            }
        }
    }


    @Override
    public void onSelected(String chosenAccentName) {
        // The name is mapped back to its code by its position in accentNames. If setLanguage
        // rejects the locale, the stored accent is left unchanged and only a toast is shown.
        List<String> namesList = Arrays.asList(accentNames);
        int index = namesList.indexOf(chosenAccentName);
        String chosenAccentCode = accentCodes[index];
        int result = tts.setLanguage(new Locale("en", chosenAccentCode));
        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
            Toast.makeText(this, "Chosen accent is not supported", Toast.LENGTH_SHORT).show();
        } else {
            saveAccent(chosenAccentCode, chosenAccentName);
        }
    }

    /**
     * Only the code is stored; onInit later derives the name from the code again.
     */
    public void saveAccent(String newAccentCode, String newAccentName) {
        prefs.edit().putString("chosen_accent", newAccentCode).apply();
        chosenAccentTextView.setText(newAccentName);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 555) {
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                // Data exists, so we instantiate the TTS engine
                statusTextView.setText(getString(R.string.voice_over_preparing));
                // Shutting down the earlier engine keeps only one alive when the switch is turned
                // on more than once.
                if (tts != null) {
                    tts.shutdown();
                }
                tts = new TextToSpeech(this, this);
            } else {
                // Data is missing and we should install it
                statusTextView.setText(getString(R.string.voice_over_resources_are_not_found));
                Intent installIntent = new Intent();
                installIntent.setAction("android.speech.tts.engine.INSTALL_TTS_DATA");
                startActivity(installIntent);
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppHelper.isNightModeOn(this)) {
            setTheme(R.style.DarkTheme);
        } else {
            setTheme(AppHelper.getThemeStyleRes(this));
        }
        setContentView(R.layout.activity_voice_over_settings);
        voiceOverSwitch = findViewById(R.id.voice_over_switch);
        statusTextView = findViewById(R.id.text_to_speech_status_textview);
        englishAccentLayout = findViewById(R.id.english_accent_linearlayout);
        chosenAccentTextView = findViewById(R.id.chosen_english_accent_textview);
        speechRateLabel = findViewById(R.id.speech_rate_label_textview);
        speechRateSeekBar = findViewById(R.id.speech_rate_seekbar);
        prefs = getSharedPreferences("app_settings", MODE_PRIVATE);
        boolean voiceOverEnabled = prefs.getBoolean("voice_over_enabled", false);

        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        // The initial state is applied before the listener is attached, so this setChecked call
        // does not run the listener.
        voiceOverSwitch.setChecked(voiceOverEnabled);
        if (voiceOverEnabled) {
            checkTtsData();
        } else {
            showVoiceOverUnavailable();
        }
        voiceOverSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Writes only on a real change, with false as the default. The data check is
                // rerun, or the controls hidden, even when the stored value was unchanged.
                boolean oldValue = prefs.getBoolean("voice_over_enabled", false);
                if (oldValue != isChecked) {
                    prefs.edit().putBoolean("voice_over_enabled", isChecked).apply();
                }

                if (isChecked)
                    checkTtsData();
                else
                    showVoiceOverUnavailable();
            }
        });

        englishAccentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty or "no accent" value gives the dialog a null name.
                String accentCode = prefs.getString("chosen_accent", "");
                String accentName = accentNameForCode(accentCode);
                FragmentManager fm = getSupportFragmentManager();
                AccentDialogFragment dialogFragment = AccentDialogFragment.newInstance(accentName);
                dialogFragment.show(fm, "chooseEnglishAccentDialogFragment");
            }
        });

        speechRateSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only moves made by the user are stored, so the setProgress call in
                // showSpeechRateControls does not write the rate back.
                if (fromUser) {
                    float chosenSpeechRate = speechRates[progress];
                    prefs.edit().putFloat("chosen_speech_rate", chosenSpeechRate).apply();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Override
    public void onDestroy() {
        // Don't forget to shutdown tts!
        if (tts != null) {
            // stop interrupts any speech in progress before shutdown releases the engine.
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public void onInit(int status) {
        // An empty accent means none has been chosen yet and starts the default search. "no
        // accent" means an earlier search found nothing, and it is shown without retrying. Any
        // other value is a country code applied as an "en" locale.
        if (status == TextToSpeech.SUCCESS) {
            ttsReady = true;
            statusTextView.setText(getString(R.string.voice_over_is_prepared));
            englishAccentLayout.setVisibility(View.VISIBLE);
            showSpeechRateControls();
            String chosenAccent = prefs.getString("chosen_accent", "");
            if (TextUtils.isEmpty(chosenAccent)) {
                chooseDefaultAccent();
            } else if (TextUtils.equals(chosenAccent, "no accent")) {
                chosenAccentTextView.setText("No accent found");
            } else {
                tts.setLanguage(new Locale("en", chosenAccent));
                String accentName = accentNameForCode(chosenAccent);
                chosenAccentTextView.setText(accentName);
            }
        } else {
            // On failure, the accent and rate controls are left as they were.
            statusTextView.setText(getString(R.string.voice_over_could_not_prepare));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        toolbar.setTitle("Voice Over");
    }
}
