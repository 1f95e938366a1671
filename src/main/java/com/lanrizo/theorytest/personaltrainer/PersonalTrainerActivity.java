/*
 * Runs a personal-trainer question session in a forward-only pager and records the results in
 * TestDatabase. onCreate either loads a fresh question list through QuestionLoader or re-queries
 * the saved one, sets up the per-question maps marks, clickedIds and shownFirstTime, and only then
 * builds the adapter that reads them. QuestionFragment reports answers through the AnswerListener
 * callbacks, which fill those maps. The exit and results dialogs call saveMarks to write a test
 * log and the answers, and the results path then passes the maps to ResultsActivity. Optional
 * text-to-speech reads each question aloud, but only after onInit has succeeded.
 */
package com.lanrizo.theorytest.personaltrainer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.lanrizo.theorytest.auxiliary.OneWayViewPager;
import com.lanrizo.theorytest.auxiliary.QuestionLoader;
import com.lanrizo.theorytest.auxiliary.StatePagerAdapter;
import com.lanrizo.theorytest.moto.R;
import com.lanrizo.theorytest.questions.QuestionFragment;
import com.lanrizo.theorytest.questions.QuestionsActivity;
import com.lanrizo.theorytest.questions.ResultsActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.database.TestDatabase;
import settings.SelectionListener;
import review.Answer;
import review.Question;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PersonalTrainerActivity extends AppCompatActivity
        implements QuestionFragment.AnswerListener,
                   SelectionListener,
                   TextToSpeech.OnInitListener {
    /**
     * Set only by startSpeaking, after onInit succeeds with a usable language; until then speak
     * ignores its text.
     */
    private boolean speechReady = false;

    private FirebaseAnalytics firebaseAnalytics;
    private SharedPreferences prefs;

    private boolean analyticsEnabled;
    private long startTimeMillis;

    private TestDatabase database;
    /**
     * Maps a topic index to the title that updateTitle shows in the toolbar.
     */
    private HashMap<Long, String> topicNames;
    private List<Question> questions;
    /**
     * Maps a question id to its mark. getItem stores 0 when a page is created, saveAnswerStatus
     * overwrites it, saveMarks counts positive marks as correct, and showResults treats any
     * non-zero mark as answered.
     */
    private HashMap<Long, Integer> marks;
    /**
     * Maps a question id to the ids of the answers last passed to saveClickedAnswers.
     */
    private HashMap<Long, List<Long>> clickedIds;
    /**
     * Holds, with value 0, the ids of freshly loaded questions whose getPosition was 0.
     */
    private HashMap<Long, Integer> shownFirstTime;

    private OneWayViewPager questionPager;
    private QuestionPagerAdapter pagerAdapter;
    private Toolbar toolbar;
    private Button nextButton;
    private ImageButton flagButton;

    private TextToSpeech speech;
    private boolean voiceOverEnabled;

    /**
     * QUEUE_FLUSH drops whatever is still being spoken, so a new question cuts off the previous
     * one and speaking "" silences output.
     */
    private void speak(final String text) {
        if (speechReady) {
            //noinspection deprecation
            speech.speak(text, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    private void updateFlagColor(int position) {
        if (questions.get(position).isLabelVisible()) {
            flagButton.setColorFilter(AppHelper.getThemeAttrColor(this, R.attr.flagBarItemColor));
        } else {
            flagButton.setColorFilter(AppHelper.getThemeAttrColor(this, R.attr.navBarTintColor));
        }
    }

    /**
     * The fragment may be missing from the adapter map, for example after destroyItem; then only
     * the Question object and the database reflect the flag.
     */
    private void setCurrentFlagged(boolean flagged) {
        int index = questionPager.getCurrentItem();
        QuestionFragment fragment = (QuestionFragment) pagerAdapter.getFragmentAt(index);
        if (fragment != null) {
            fragment.setLabelVisibility(flagged);
        }
    }

    private void updateTitle(int position) {
        long topicIndex = questions.get(position).getTopicIndex();
        String title = topicNames.get(topicIndex);
        toolbar.setTitle(title);
    }

    /**
     * Keeps its own position-to-fragment map so the activity can reach the live fragment on the
     * current page. Entries are added in getItem and removed in destroyItem.
     */
    private class QuestionPagerAdapter extends StatePagerAdapter {
        private HashMap<Integer, Fragment> fragmentsByPosition = new HashMap<>();

        public QuestionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            fragmentsByPosition.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return questions.size();
        }

        @Override
        public Fragment getItem(int position) {
            Question question = questions.get(position);

            QuestionFragment fragment = QuestionFragment.newInstance(question, true);
            fragmentsByPosition.put(position, fragment);
            // Every page the pager creates gets mark 0, so shown questions are present in marks
            // and are skipped by the non-zero checks until answered.
            marks.put(question.getId(), 0);
            return fragment;
        }

        public Fragment getFragmentAt(int position) {
            return fragmentsByPosition.get(position);
        }
    }

    /**
     * Writes the session: non-zero marks keyed by accepted id, plus one log row with a score equal
     * to the percentage of correct marks among non-zero marks. Example: marks 1, 1, -1 and 0 give
     * 2 correct out of 3 answered, so the score is about 66.7. The answers are saved only when the
     * insert returns a positive id.
     */
    private void saveMarks() {
        Map<String, Object> statusByAcceptedId = new HashMap<>();
        for (Question question : questions) {
            Integer mark = marks.get(question.getId());
            if (mark != null && mark != 0) {
                // The int is widened to long before boxing, so the map holds Long values.
                long status = mark;
                statusByAcceptedId.put(question.getAcceptedId(), status);
            }
        }

        long currentTimestamp = AppHelper.getCurrentTimestampSince2001();
        // This session always logs zero time to complete and a pass.
        int timeToComplete = 0;
        float score = 0;
        boolean failed = false;

        // A positive mark counts as a correct answer, any non-zero mark as an answered question
        int correctCount = 0;
        int answeredCount = 0;
        for (Map.Entry<Long, Integer> record : marks.entrySet()) {
            if (record.getValue() > 0) {
                correctCount++;
            }
            if (record.getValue() != 0) {
                answeredCount++;
            }
        }
        // Guards the division, so with no answered questions the score stays 0.
        if (answeredCount > 0) {
            score = (float) correctCount / answeredCount * 100;
        }

        long testId = database.insertVehicleTestLog(currentTimestamp, timeToComplete, failed, score, true);
        if (testId > 0) {
            database.saveAnswers(statusByAcceptedId, currentTimestamp);
        }
    }

    /**
     * Cancel only closes the dialog. Exit saves the marks and then leaves the screen.
     */
    private AlertDialog createExitDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.on_exit_test_string)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();

                        saveMarks();

                        // Calls the superclass directly, because this class's onBackPressed would
                        // just open this dialog again.
                        PersonalTrainerActivity.super.onBackPressed();
                    }
                })
                .create();

        // getButton returns the buttons only once the dialog exists on screen, so the accent
        // colour is applied in onShow.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                        .setTextColor(AppHelper.getAccentColor(PersonalTrainerActivity.this));
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setTextColor(AppHelper.getAccentColor(PersonalTrainerActivity.this));
            }
        });

        return dialog;
    }

    /**
     * Confirming saves the marks before showResults finishes the activity, so the log row exists
     * before the results screen opens.
     */
    private AlertDialog createResultsDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.results_request_string)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setPositiveButton("Show results", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();

                        saveMarks();

                        showResults();
                    }
                })
                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                        .setTextColor(AppHelper.getAccentColor(PersonalTrainerActivity.this));
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setTextColor(AppHelper.getAccentColor(PersonalTrainerActivity.this));
            }
        });

        return dialog;
    }

    /**
     * Sends the answered questions, in pager order, to ResultsActivity along with the full maps,
     * then closes this screen so Back does not return to it.
     */
    private void showResults() {
        // This local list shadows the clickedIds field; the field's size is only a capacity hint.
        List<Long> clickedIds = new ArrayList<>(this.clickedIds.size());
        for (Map.Entry<Long, Integer> record : marks.entrySet()) {
            Long questionId = record.getKey();
            Integer mark = record.getValue();
            if (mark != 0) {
                clickedIds.add(questionId);
            }
        }

        List<Question> passedQuestions = new ArrayList<>(clickedIds.size());
        for (Question question : questions) {
            if (clickedIds.contains(question.getId())) {
                passedQuestions.add(question);
            }
        }
        if (passedQuestions.isEmpty()) {
            // Falls back to the first question so the built clauses always name at least one
            // question; this needs a non-empty list.
            passedQuestions.add(questions.get(0));
        }

        Intent intent = ResultsActivity.createMockTestIntent(this,
                QuestionsActivity.buildWhereClause(passedQuestions),
                QuestionsActivity.buildOrderByClause(passedQuestions),
                marks,
                this.clickedIds,
                shownFirstTime,
                false,
                false,
                "Results (Personal Trainer)",
                "Test (Personal Trainer, Results)");
        startActivity(intent);
        finish();
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, PersonalTrainerActivity.class);
    }

    /**
     * Back always goes through the exit confirmation and never leaves directly.
     */
    @Override
    public void onBackPressed() {
        createExitDialog()
                .show();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        prefs = getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        analyticsEnabled = prefs.getBoolean("analytics_enabled_current_value", true);
        if (analyticsEnabled) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }

        if (AppHelper.isNightModeOn(this)) {
            setTheme(R.style.DarkTheme);
        } else {
            setTheme(AppHelper.getThemeStyleRes(this));
        }

        setContentView(R.layout.activity_personal_trainer);

        // test_was_opened is set on every creation, but the launch counter grows only on a fresh
        // start, so rotation does not count as a new launch.
        prefs.edit().putBoolean("test_was_opened", true).apply();
        if (savedState == null) {
            int testOpenings = prefs.getInt("test_launches_count", 0);
            testOpenings++;
            prefs.edit().putInt("test_launches_count", testOpenings).apply();
        }

        boolean arePrimaryCategoriesChosen = prefs.getBoolean("are_primary_categories_chosen", true);
        database = new TestDatabase(this, arePrimaryCategoriesChosen);

        topicNames = database.getTopicNames();

        // On re-creation the question list is re-queried from the clauses written by
        // onSaveInstanceState, which keeps the same questions and order. The maps come back as
        // serialized HashMaps, and shownFirstTime is not rebuilt.
        if (savedState != null) {
            String whereClause = savedState.getString("questions_where_clause");
            String orderByClause = savedState.getString("questions_order_by_clause");
            questions = database.queryQuestions(whereClause, null, orderByClause, null);

            marks = (HashMap<Long, Integer>) savedState.getSerializable("questions_marks");
            clickedIds = (HashMap<Long, List<Long>>) savedState.getSerializable("questions_clicked_ids");
            shownFirstTime = (HashMap<Long, Integer>) savedState.getSerializable("questions_shown_first_time");
        } else {
            questions = QuestionLoader.loadQuestions(database);

            marks = new HashMap<>();
            clickedIds = new HashMap<>();
            shownFirstTime = new HashMap<>();
            // Remember questions that have not been shown before
            for (Question question : questions) {
                if (question.getPosition() == 0) {
                    shownFirstTime.put(question.getId(), 0);
                }
            }
        }

        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Button resultsButton = findViewById(R.id.results_button);
        resultsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createResultsDialog().show();
            }
        });

        questionPager = findViewById(R.id.questions_viewpager);
        // The adapter must be created after questions and marks are set, because getCount and
        // getItem read them.
        pagerAdapter = new QuestionPagerAdapter(getSupportFragmentManager());
        questionPager.setAdapter(pagerAdapter);

        nextButton = findViewById(R.id.next_question_button);
        for (Drawable drawable : nextButton.getCompoundDrawables()) {
            if (drawable != null) {
                drawable.setColorFilter(AppHelper.getThemeAttrColor(this, R.attr.navBarTintColor),
                                        PorterDuff.Mode.SRC_ATOP);
            }
        }

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On the last page Next opens the results dialog instead of moving on. Example:
                // with 10 questions on page 9, 9 + 1 is not less than 10, so the dialog opens.
                if (questionPager.getCurrentItem() + 1 < questions.size()) {
                    questionPager.showNextPage();
                } else {
                    createResultsDialog().show();
                }
            }
        });

        flagButton = findViewById(R.id.flag_button);
        // updateFlagColor indexes into the list, so it is skipped when the list is empty.
        if (!questions.isEmpty()) {
            updateFlagColor(0);
        }
        flagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int index = questionPager.getCurrentItem();
                Question question = questions.get(index);
                long id = question.getId();
                boolean labelNowVisible = !question.isLabelVisible();
                // The flag is toggled in the database, then in the Question object, then in the
                // toolbar icon colour, then in the visible fragment, so all four agree.
                database.flagQuestion(id, labelNowVisible, true);
                question.setLabelVisible(labelNowVisible);
                updateFlagColor(index);
                setCurrentFlagged(labelNowVisible);
            }
        });

        Button checkButton = findViewById(R.id.question_mark_button);
        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = questionPager.getCurrentItem();
                // Does nothing when the adapter has no fragment recorded for the current page.
                QuestionFragment fragment = (QuestionFragment) pagerAdapter.getFragmentAt(index);
                if (fragment != null) {
                    fragment.finishQuestion();
                }
            }
        });

        questionPager.addOnPageChangeListener(new OneWayViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Each new page starts as "SKIP"; saveScore switches the label to "NEXT" once the
                // question is finished.
                nextButton.setText("SKIP");
                updateFlagColor(position);
                updateTitle(position);
                if (voiceOverEnabled) {
                    speakQuestion(position);
                }
            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        voiceOverEnabled = prefs.getBoolean("voice_over_enabled", false);
        if (voiceOverEnabled) {
            // The engine exists only when voice over is on, and speech stays null otherwise;
            // onInit is called back later with the result.
            speech = new TextToSpeech(this, this);
        }
    }

    @Override
    protected void onDestroy() {
        // speech is null when voice over was off in onCreate.
        if (speech != null) {
            speech.stop();
            speech.shutdown();
        }

        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onInit(int status) {
        if (status != TextToSpeech.SUCCESS) {
            Toast.makeText(this, "Voice Over: could not initialize", Toast.LENGTH_SHORT).show();
            return;
        }

        float speechRate = prefs.getFloat("chosen_speech_rate", 1.f);
        speech.setSpeechRate(speechRate);
        String accent = prefs.getString("chosen_accent", "GB");
        // The accent becomes the country of an English locale. Example: the default "GB" gives
        // en_GB, and "US" gives en_US.
        int languageCheck = speech.setLanguage(new Locale("en", accent));
        if (languageCheck == TextToSpeech.LANG_MISSING_DATA
                || languageCheck == TextToSpeech.LANG_NOT_SUPPORTED) {
            Toast.makeText(this, "Voice Over: dialect problems", Toast.LENGTH_SHORT).show();
        } else {
            // Speaking starts with the page already showing, because onPageSelected may have fired
            // before the engine was ready.
            startSpeaking();
        }
    }

    private void startSpeaking() {
        speechReady = true;
        speakQuestion(questionPager.getCurrentItem());
    }

    /**
     * Builds the spoken text: the question, a count of correct answers, then numbered answer
     * texts. Example: 2 correct among answers "A", "" and "C" gives "Choose 2 answers.\nAnswer
     * 1.A.Answer 3.C.". The empty answer is skipped, but the numbering keeps its original index.
     */
    private void speakQuestion(int index) {
        StringBuilder builder = new StringBuilder();
        Question question = questions.get(index);
        builder.append(question.getContent());
        builder.append('\n');

        List<Answer> answers = question.getAnswers();

        int correctAnswersCount = 0;
        for (Answer answer : answers) {
            if (answer.isCorrect()) {
                correctAnswersCount++;
            }
        }
        if (correctAnswersCount == 1) {
            builder.append("Choose 1 answer.\n");
        } else {
            builder.append("Choose ").append(correctAnswersCount).append(" answers.\n");
        }

        for (int i = 0; i < answers.size(); i++) {
            String content = answers.get(i).getText();
            if (!TextUtils.isEmpty(content)) {
                builder.append("Answer ").append(String.valueOf(i + 1)).append('.')
                        .append(content)
                        .append('.');
            }
        }

        speak(builder.toString());
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Add the time spent on this screen to the stored totals
        long secondsPassed = (System.currentTimeMillis() - startTimeMillis) / 1000;
        SharedPreferences.Editor editor = prefs.edit();
        long secondsInApp = prefs.getLong("overall_time_in_app", 0) + secondsPassed;
        editor.putLong("overall_time_in_app", secondsInApp);
        long secondsInTests = prefs.getLong("overall_time_in_tests", 0) + secondsPassed;
        editor.putLong("overall_time_in_tests", secondsInTests);
        editor.apply();

        if (voiceOverEnabled) {
            // Flushes the speech queue so reading stops while the screen is paused; this has no
            // effect before speech is ready.
            speak("");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Needs at least one question, because updateTitle indexes the list at the current page.
        updateTitle(questionPager.getCurrentItem());

        startTimeMillis = System.currentTimeMillis();
        if (analyticsEnabled) {
            firebaseAnalytics.setCurrentScreen(this, "Test (Personal Trainer)", getClass().getSimpleName());
        }
        AppHelper.logMessage(this, "Test (Personal Trainer)");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The questions are stored as the clauses that onCreate re-queries, rather than as
        // objects.
        String whereClause = QuestionsActivity.buildWhereClause(questions);
        String orderByClause = QuestionsActivity.buildOrderByClause(questions);
        outState.putString("questions_where_clause", whereClause);
        outState.putString("questions_order_by_clause", orderByClause);

        outState.putSerializable("questions_marks", marks);
        outState.putSerializable("questions_clicked_ids", clickedIds);
        outState.putSerializable("questions_shown_first_time", shownFirstTime);
    }

    @Override
    public void saveClickedAnswers(long questionId, String questionTitle, List<Answer> answers) {
        List<Long> ids = new ArrayList<>();
        for (Answer answer : answers) {
            ids.add(answer.getId());
        }
        // Replaces any earlier list for the same question, so only the latest submission is kept.
        clickedIds.put(questionId, ids);
    }

    @Override
    public void saveAnswerStatus(long questionId, String questionTitle, int attemptStatus) {
        // Overwrites the mark, including the 0 that getItem set when the page was created.
        marks.put(questionId, attemptStatus);
    }

    @Override
    public void saveScore(long questionId, String questionTitle, int attemptsCount) {
        nextButton.setText("NEXT");

        // Attempts are written to the database immediately, while marks wait for saveMarks.
        database.setAttempts(questionId, attemptsCount);
    }

    @Override
    public void onSelected(String filePath) {

    }

    @Override
    public void refreshQuestion(long questionId, String filePath) {

    }
}
