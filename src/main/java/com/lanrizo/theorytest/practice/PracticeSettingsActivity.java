/*
 * Binds the practice settings screen to the "app_settings" shared preferences: each control gets a
 * listener that writes its choice through one editor made in onCreate, and then the stored value
 * (or its default) is pushed back into the control. The ignore-questions choice is made in a
 * PracticeIgnoreDialog, which reports back through onIgnoreOptionSelected so the value is saved
 * and the label refreshed. onResume stamps the time and onPause adds the elapsed whole seconds to
 * a running total, so the pause figure relies on a resume having run first.
 */
package com.lanrizo.theorytest.practice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import info.hoang8f.android.segmented.SegmentedGroup;
import com.lanrizo.theorytest.moto.R;

public class PracticeSettingsActivity extends AppCompatActivity implements PracticeIgnoreDialog.OnIgnoreOptionListener {
    /**
     * Label that shows the saved ignore option; kept as a field because both onCreate and the
     * dialog callback update it.
     */
    private TextView ignoreQuestionsTextView;
    private SharedPreferences preferences;
    /**
     * Set in onResume and read in onPause to measure how long the screen was in the foreground.
     */
    private long resumeTimeMillis;

    public static Intent createIntent(Context context) {
        return new Intent(context, PracticeSettingsActivity.class);
    }

    /**
     * Maps the stored ignore value to its label; -1 means nothing is ignored and 1 to 4 name the
     * streak length. Any other value, such as 0 or 5, matches no case and leaves the current text
     * as it is.
     */
    private void updateIgnoreText(int whatToIgnore) {
        switch (whatToIgnore) {
            case -1:
                ignoreQuestionsTextView.setText("Don't ignore any questions");
                break;
            case 1:
                ignoreQuestionsTextView.setText("1 time or more in a row");
                break;
            case 2:
                ignoreQuestionsTextView.setText("2 times or more in a row");
                break;
            case 3:
                ignoreQuestionsTextView.setText("3 times or more in a row");
                break;
            case 4:
                ignoreQuestionsTextView.setText("4 times or more in a row");
                break;
        }
    }

    @Override
    public void onIgnoreOptionSelected(int whatToIgnore) {
        // Called by the dialog after the user picks; the value is saved before the label changes,
        // so the label always reflects what was just stored.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("ignore_questions_answered_correctly", whatToIgnore);
        editor.apply();
        updateIgnoreText(whatToIgnore);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_practice_settings);

        preferences = getSharedPreferences("app_settings", MODE_PRIVATE);
        // One editor is captured by every listener below, and each listener calls apply after its
        // put, so a change is saved as soon as it is made.
        final SharedPreferences.Editor editor = preferences.edit();

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setTitle("Practice settings");

        SwitchCompat showResultsInstantlySwitchCompat = findViewById(R.id.show_results_instantly_switch);

        // The listener is attached before setChecked below, so restoring the saved state can fire
        // it and write the same value back.
        showResultsInstantlySwitchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    editor.putBoolean("show_results_instantly", true);
                } else {
                    editor.putBoolean("show_results_instantly", false);
                }
                editor.apply();
            }
        });
        // Instant results default to on when nothing has been saved yet.
        showResultsInstantlySwitchCompat.setChecked(preferences.getBoolean("show_results_instantly", true));

        final SegmentedGroup numberOfQuestionsRadioGroup = findViewById(R.id.number_of_questions_segmentedgroup);
        numberOfQuestionsRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.ten_radiobutton) {
                    editor.putInt("number_of_questions", 10);
                } else if (checkedId == R.id.twenty_radiobutton) {
                    editor.putInt("number_of_questions", 20);
                } else if (checkedId == R.id.thirty_radiobutton) {
                    editor.putInt("number_of_questions", 30);
                } else if (checkedId == R.id.all_radiobutton) {
                    // -1 stands for "all questions", the same sentinel the restore switch below
                    // maps back to the all button.
                    editor.putInt("number_of_questions", -1);
                }
                editor.apply();
            }
        });
        // Defaults to 20 questions. A stored value other than 10, 20, 30 or -1 matches no case, so
        // no button is checked.
        int numberOfQuestions = preferences.getInt("number_of_questions", 20);
        switch (numberOfQuestions) {
            case 10:
                ((RadioButton) numberOfQuestionsRadioGroup.findViewById(R.id.ten_radiobutton)).setChecked(true);
                break;
            case 20:
                ((RadioButton) numberOfQuestionsRadioGroup.findViewById(R.id.twenty_radiobutton)).setChecked(true);
                break;
            case 30:
                ((RadioButton) numberOfQuestionsRadioGroup.findViewById(R.id.thirty_radiobutton)).setChecked(true);
                break;
            case -1:
                ((RadioButton) numberOfQuestionsRadioGroup.findViewById(R.id.all_radiobutton)).setChecked(true);
                break;
        }

        final SwitchCompat intelligentAlgorithmSwitch = findViewById(R.id.use_intelligent_algorithm_switch);
        // Hint layout that is shown only while the algorithm switch is off.
        final LinearLayout noIntelligentAlgorithmTextView= findViewById(R.id.no_intelligent_algorithm_linearlayout);
        intelligentAlgorithmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editor.putBoolean("use_intelligent_algorithm", true);
                    editor.apply();
                    noIntelligentAlgorithmTextView.setVisibility(View.GONE);
                } else {
                    editor.putBoolean("use_intelligent_algorithm", false);
                    editor.apply();
                    noIntelligentAlgorithmTextView.setVisibility(View.VISIBLE);
                }
            }
        });

        // Visibility is set here as well as in the listener because setChecked does not fire the
        // listener when the switch already has that state, which would leave the hint in its
        // layout default.
        boolean useIntelligentAlgorithm = preferences.getBoolean("use_intelligent_algorithm", true);
        intelligentAlgorithmSwitch.setChecked(useIntelligentAlgorithm);
        if(useIntelligentAlgorithm) {
            noIntelligentAlgorithmTextView.setVisibility(View.GONE);
        } else {
            noIntelligentAlgorithmTextView.setVisibility(View.VISIBLE);
        }

        SegmentedGroup typesOfQuestionsIncludedSegmentedGroup = findViewById(R.id.type_of_questions_included_segmentedgroup);

        final TextView ignoreQuestionsTextViewTitle = findViewById(R.id.ignore_questions_title_textview);
        ignoreQuestionsTextView = findViewById(R.id.ignore_questions_textview);

        // The ignore option only applies when all questions are included, so its title and label
        // are hidden for "Unattempted" and "Wrong".
        typesOfQuestionsIncludedSegmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.include_all_radiobutton) {
                    editor.putString("types_of_questions_included", "All");
                    ignoreQuestionsTextViewTitle.setVisibility(View.VISIBLE);
                    ignoreQuestionsTextView.setVisibility(View.VISIBLE);
                } else if (checkedId == R.id.unattempted_radiobutton) {
                    editor.putString("types_of_questions_included", "Unattempted");
                    ignoreQuestionsTextViewTitle.setVisibility(View.GONE);
                    ignoreQuestionsTextView.setVisibility(View.GONE);
                } else if (checkedId == R.id.wrong_radiobutton) {
                    editor.putString("types_of_questions_included", "Wrong");
                    ignoreQuestionsTextViewTitle.setVisibility(View.GONE);
                    ignoreQuestionsTextView.setVisibility(View.GONE);
                }
                editor.apply();
            }
        });
        // Defaults to "All"; an unknown stored string matches no case and leaves both the buttons
        // and the ignore views as laid out.
        String typesOfQuestionsIncluded = preferences.getString("types_of_questions_included", "All");
        switch (typesOfQuestionsIncluded) {
            case "All":
                ((RadioButton) typesOfQuestionsIncludedSegmentedGroup.findViewById(R.id.include_all_radiobutton)).setChecked(true);
                ignoreQuestionsTextViewTitle.setVisibility(View.VISIBLE);
                ignoreQuestionsTextView.setVisibility(View.VISIBLE);
                break;
            case "Unattempted":
                ((RadioButton) typesOfQuestionsIncludedSegmentedGroup.findViewById(R.id.unattempted_radiobutton)).setChecked(true);
                ignoreQuestionsTextViewTitle.setVisibility(View.GONE);
                ignoreQuestionsTextView.setVisibility(View.GONE);
                break;
            case "Wrong":
                ((RadioButton) typesOfQuestionsIncludedSegmentedGroup.findViewById(R.id.wrong_radiobutton)).setChecked(true);
                ignoreQuestionsTextViewTitle.setVisibility(View.GONE);
                ignoreQuestionsTextView.setVisibility(View.GONE);
                break;
        }

        ignoreQuestionsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read at click time rather than captured once, so the dialog opens on the latest
                // value, including one just chosen through onIgnoreOptionSelected. The default is
                // 2.
                int whatToIgnore = preferences.getInt("ignore_questions_answered_correctly", 2);

                FragmentManager fragmentManager = getSupportFragmentManager();
                PracticeIgnoreDialog practiceIgnoreDialog = PracticeIgnoreDialog.newInstance(whatToIgnore);
                practiceIgnoreDialog.show(fragmentManager, "what_questions_to_include_fragment");
            }
        });

        // Fills the label on first display, using the same default of 2 as the click handler, so
        // an unsaved setting shows "2 times or more in a row".
        int whatToIgnore = preferences.getInt("ignore_questions_answered_correctly", 2);
        updateIgnoreText(whatToIgnore);
    }

    @Override
    protected void onPause() {
        super.onPause();
        long currentMillis = System.currentTimeMillis();
        // Elapsed milliseconds since the last onResume.
        long timeInApp = currentMillis - resumeTimeMillis;

        long accumulatedTimeInApp = preferences.getLong("overall_time_in_app", 0L);
        // Only whole seconds are added and the remainder is dropped. For example, resuming at
        // 10,000 ms and pausing at 75,500 ms gives 65,500 ms, which adds 65 seconds to the total.
        accumulatedTimeInApp += timeInApp / 1000L;
        preferences.edit()
                .putLong("overall_time_in_app", accumulatedTimeInApp)
                .apply();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the timer on every return to the foreground, so each foreground stretch is
        // counted once by the matching onPause.
        resumeTimeMillis = System.currentTimeMillis();
    }
}
