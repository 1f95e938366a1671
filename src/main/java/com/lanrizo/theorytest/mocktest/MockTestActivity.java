/*
 * Runs a timed mock test: questions are fetched from the database with a limit of 50 and shown one
 * per page in a pager, and each page's fragment reports answers, marks and attempts back through
 * listener callbacks into maps keyed by question id. Those maps, the question order, the current
 * filter and the remaining time go into the saved state and are read back in onCreate when the
 * activity is recreated. The test ends on time-up, through the results dialog or through exit.
 * saveTestProgress then writes attempts, a test log and the non-zero marks to the database before
 * results open or the screen closes. The review dialog can narrow the pager to flagged or
 * unanswered questions, and optional text-to-speech reads each question aloud as its page is
 * selected.
 */
package com.lanrizo.theorytest.mocktest;

import settings.SelectionListener;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.lanrizo.theorytest.auxiliary.CustomViewPager;
import com.lanrizo.theorytest.moto.R;
import com.lanrizo.theorytest.questions.QuestionFragment;
import com.lanrizo.theorytest.questions.QuestionsActivity;
import com.lanrizo.theorytest.questions.ResultsActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.database.TestDatabase;
import review.Answer;
import review.Question;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the listener for question fragments, the review bottom sheet and the text-to-speech
 * engine, so most public methods here are callbacks rather than entry points.
 */
public class MockTestActivity extends AppCompatActivity
    implements QuestionFragment.AnswerListener, MockTestReviewDialog.ReviewOptionListener,
        SelectionListener, TextToSpeech.OnInitListener {

    /**
     * Mark per question id, written by saveAnswerStatus; onCreate seeds 0 for every question, and
     * saveTestProgress counts any value above 0 as correct.
     */
    private HashMap<Long, Integer> marks;
    /**
     * Seeded with 0 only for questions whose position is 0; nothing in this class changes it
     * afterwards, it is only saved, restored and handed to the results screen.
     */
    private HashMap<Long, Integer> shownFirstTime;
    /**
     * Each list is replaced whole by saveClickedAnswers; a missing or empty list counts as
     * unanswered, and getItem passes the list back to a recreated page so earlier choices
     * reappear.
     */
    private HashMap<Long, List<Long>> clickedAnswerIds;
    /**
     * Filled by saveScore and written to the database with setAttempts when progress is saved.
     */
    private HashMap<Long, Integer> lastCorrectAttempts;

    /**
     * The full test set in fixed order; that order survives recreation through the where and
     * order-by clauses built from it.
     */
    private List<Question> questions;
    /**
     * Pager positions, the flag button and voice over all index this list, so it must be swapped
     * together with a new adapter, as showQuestions does.
     */
    private List<Question> displayedQuestions; // Questions currently shown in the pager

    /**
     * Set in onResume and read in onPause to add whole seconds on screen to two usage counters.
     */
    long resumedAtMillis;
    private boolean analyticsEnabled;
    /**
     * Created only when analyticsEnabled is true, and onResume checks that flag before touching
     * it.
     */
    private FirebaseAnalytics analytics;

    private TestDatabase dataHelper;
    private SharedPreferences prefs;

    private CustomViewPager viewPager;
    private QuestionPagerAdapter pagerAdapter;
    private TextView questionNumberTextView;
    ProgressBar progressBar;
    ImageButton flagButton;

    private boolean voiceOverEnabled;
    private TextToSpeech tts;
    /**
     * Becomes true only in startVoiceOver after the language is accepted; until then speak() drops
     * every request, so pages selected before init are silent.
     */
    private boolean ttsReady = false;

    /**
     * Starts at 57 minutes (57 * 60 * 1000 = 3,420,000 ms), is refreshed on every tick, and is
     * what pause, recreation and the time-spent figure all read.
     */
    private long millisLeft = 57 * 60 * 1000;
    /**
     * True while the paused overlay hides the pager; saved under the key "timer_is_cancelled".
     */
    private boolean timerPaused = false;

    /**
     * A new instance is created each time the test resumes from pause; it stays null when the
     * activity is restored paused and not yet resumed.
     */
    private TestTimer timer;
    TextView timerTextView;

    /**
     * Restored from saved state and used in onCreate to rebuild displayedQuestions from the
     * restored maps.
     */
    private int questionsToShow; // 0 - all, 1 - unanswered, 2 - flagged



    /**
     * Inner, non-static class, so each tick writes straight into the activity's millisLeft and
     * timer label.
     */
    public class TestTimer extends CountDownTimer {

        public TestTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Keeping millisLeft current is what lets a pause or recreation start the next timer
            // from where this one stopped.
            millisLeft = millisUntilFinished;
            timerTextView.setText(formatTime(millisUntilFinished));
        }

        @Override
        public void onFinish() {
            // The time-up dialog is not cancelable, so once shown its OK button, which saves and
            // opens results, is the only way on.
            if (!isFinishing()) {
                createTimeUpDialog().show();
            }
        }
    }

    /**
     * Cancels any pending refresh on the page currently showing before navigation moves away; if
     * the adapter no longer holds that page's fragment, nothing happens.
     */
    private void saveCurrentFragment() {
        int currentPosition = viewPager.getCurrentItem();
        QuestionFragment oldFragment = (QuestionFragment) pagerAdapter.getFragment(currentPosition);
        if (oldFragment != null) {
            oldFragment.cancelRefresh();
        }
    }

    /**
     * Order matters: attempts are written first, then the test log, and the per-question answers
     * are stored only when the log insert returns a row id above 0; cancelled is true from
     * exitTest and false from the results and time-up paths.
     */
    private void saveTestProgress(boolean cancelled) {
        for (Map.Entry<Long, Integer> entry : lastCorrectAttempts.entrySet()) {
            dataHelper.setAttempts(entry.getKey(), entry.getValue());
        }

        // Keyed by accepted id rather than row id, with each mark boxed as a Long.
        Map<String, Object> scores = new HashMap<>();
        for (Question question : questions) {
            long id = question.getId();
            int score = marks.get(id);
            // Only questions with a non-zero mark are stored, keyed by accepted id. onCreate puts a
            // mark of 0 for every question, so the lookup above finds an entry for each of them.
            if (score == 0) continue;
            String acceptedId = question.getAcceptedId();

            scores.put(acceptedId, (long) score);
        }

        long currentTime = AppHelper.getCurrentTimestampSince2001();
        // Worked example: with 12 minutes left, millisLeft is 720,000, so (3,420,000 - 720,000) /
        // 1000 gives 2700 seconds, truncated by the int cast.
        int secondsSpent = (int) ((57 * 60 * 1000 - millisLeft) / 1000f);
        boolean completed = !cancelled;
        // Counts marks above 0 across the marks map; for 35 correct out of 50 questions the score
        // below is 35 / 50 * 100 = 70.0.
        int correctCount = 0;
        for (Map.Entry<Long, Integer> entry: marks.entrySet()) {
            if (entry.getValue() > 0) correctCount++;
        }
        float score = (float) correctCount / questions.size() * 100f;
        long result = dataHelper.insertVehicleTestLog(
                currentTime, secondsSpent, completed, score, true);
        if (result > 0) {
            dataHelper.saveAnswers(scores, currentTime);
        }
    }

    /**
     * Builds but does not show the dialog; Exit goes through exitTest, which stops the timer,
     * saves the run as cancelled and leaves the screen.
     */
    private AlertDialog createExitDialog() {
        final AlertDialog exitDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.on_exit_test_string)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        exitTest();
                    }
                })
                .create();
        // The button colours are set in the show listener because getButton returns the dialog's
        // buttons only once it has been shown.
        exitDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                exitDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(AppHelper.getAccentColor(MockTestActivity.this));
                exitDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(AppHelper.getAccentColor(MockTestActivity.this));
            }
        });
        return exitDialog;
    }

    /**
     * Used both from the last page's next button and from the review sheet; Show results saves the
     * run as completed before leaving for the results screen.
     */
    private AlertDialog createResultsDialog() {
        final AlertDialog resultsDialog = new AlertDialog.Builder(MockTestActivity.this)
                .setMessage(R.string.results_request_string)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("Show results", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        saveTestProgress(false);
                        openResults();
                    }
                })
                .create();
        resultsDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                resultsDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(AppHelper.getAccentColor(MockTestActivity.this));
                resultsDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(AppHelper.getAccentColor(MockTestActivity.this));
            }
        });
        return resultsDialog;
    }

    /**
     * Shown by the timer's onFinish; it has no cancel button and cannot be dismissed by back or
     * outside taps.
     */
    private AlertDialog createTimeUpDialog() {
        final AlertDialog timeUpDialog = new AlertDialog.Builder(MockTestActivity.this)
                .setTitle("Time elapsed")
                .setCancelable(false)
                .setMessage(R.string.timer_has_finished_string)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        saveTestProgress(false);
                        openResults();
                    }
                })
                .create();

        timeUpDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                timeUpDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(AppHelper.getAccentColor(MockTestActivity.this));
            }
        });
        return timeUpDialog;
    }

    /**
     * Flag state is the question's label visibility, which the flag button toggles in memory and
     * in the database; the result keeps the test order.
     */
    private List<Question> getFlaggedQuestions() {
        List<Question> flaggedQuestions = new ArrayList<>();
        for (Question question : questions) {
            if (question.isLabelVisible()) {
                flaggedQuestions.add(question);
            }
        }
        return flaggedQuestions;
    }

    /**
     * Worked examples: 3,420,000 ms gives 0 h, 57 min, 0 s and prints "57:00"; 3,725,000 ms gives
     * 1 h, 2 min, 5 s and prints "1:02:05".
     */
    private String formatTime(long millis) {
        String time;
        long hours, minutes, seconds;
        hours = TimeUnit.MILLISECONDS.toHours(millis);
        minutes = TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(hours);
        seconds = TimeUnit.MILLISECONDS.toSeconds(millis) -
                (TimeUnit.HOURS.toSeconds(hours) + TimeUnit.MINUTES.toSeconds(minutes));

        if (hours > 0) {
            time = String.format("%01d:%02d:%02d", hours, minutes, seconds);
        } else {
            time = String.format("%02d:%02d", minutes, seconds);
        }

        return time;
    }

    /**
     * A question counts as unanswered when clickedAnswerIds has no list for its id or an empty
     * one; test order is kept.
     */
    private List<Question> getUnansweredQuestions() {
        List<Question> unansweredQuestions = new ArrayList<>();
        for (Question question : questions) {
            Long i = question.getId();
            List<Long> clickedIds = clickedAnswerIds.get(i);
            if (clickedIds == null || clickedIds.size() == 0) {
                unansweredQuestions.add(question);
            }
        }
        return unansweredQuestions;
    }

    /**
     * Cancelling the timer first stops onFinish from firing after the screen is left; the clauses
     * let the results screen reload the same questions in the same order, and finish() drops the
     * test from the back stack.
     */
    private void openResults() {
        if (timer != null) {
            timer.cancel();
        }
        Intent resultsIntent =
                ResultsActivity.createMockTestIntent(MockTestActivity.this,
                        QuestionsActivity.buildWhereClause(questions),
                        QuestionsActivity.buildOrderByClause(questions),
                        marks,
                        clickedAnswerIds, shownFirstTime, true, false,
                        "Results (Mock Test)", "Test (Mock Test, Results)");
        startActivity(resultsIntent);
        finish();
    }

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, MockTestActivity.class);
        return intent;
    }

    /**
     * questionsToShow changes only when the list is non-empty, so the saved filter always matches
     * what the pager shows.
     */
    @Override
    public void reviewFlagged() {
        List<Question> flaggedQuestions = getFlaggedQuestions();
        if (flaggedQuestions.size() > 0) {
            showQuestions(flaggedQuestions);
            questionsToShow = 2;
        } else {
            Toast.makeText(MockTestActivity.this, "No flagged questions", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same pattern as reviewFlagged, using the unanswered list and filter value 1.
     */
    @Override
    public void reviewUnanswered() {
        List<Question> unansweredQuestions = getUnansweredQuestions();
        if (unansweredQuestions.size() > 0) {
            showQuestions(unansweredQuestions);
            questionsToShow = 1;
        } else {
            Toast.makeText(MockTestActivity.this, "No unanswered questions", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Overwrites any earlier value, so the last count reported for a question is the one saved.
     */
    @Override
    public void saveScore(long id, String acceptedId, int attemptsToCorrect) {
        lastCorrectAttempts.put(id, attemptsToCorrect);
    }

    /**
     * Resets the pager to the full test; the parameter to showQuestions is the field itself, so it
     * is not a copy.
     */
    @Override
    public void reviewAll() {
        showQuestions(questions);
        questionsToShow = 0;
    }

    /**
     * The status becomes the question's mark; only values above 0 are counted as correct and
     * stored in saveTestProgress.
     */
    @Override
    public void saveAnswerStatus(long id, String acceptedId, int status) {
        marks.put(id, status);
    }

    /**
     * Advances only if the reporting question is still the one on screen, so a late callback from
     * a page the user has left does not move the pager.
     */
    @Override
    public void refreshQuestion(long questionId, String acceptedId) {
        int currentPosition = viewPager.getCurrentItem();
        Question question = displayedQuestions.get(currentPosition);
        if (question.getId() == questionId) {
            viewPager.showNextPage();
        }
    }

    /**
     * Back asks for confirmation instead of leaving; the real back navigation happens in exitTest.
     */
    @Override
    public void onBackPressed() {
        AlertDialog exitDialog = createExitDialog();
        exitDialog.show();
    }

    /**
     * Order matters: the theme is set before inflation, the maps are restored before
     * displayedQuestions is built, and the adapter exists before updateQuestionNumber reads its
     * count.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setting the theme before setContentView makes the inflated views and the theme colour
        // lookups below use it.
        if (AppHelper.isNightModeOn(MockTestActivity.this)) {
            setTheme(R.style.DarkTheme);
        } else {
            setTheme(AppHelper.getThemeStyleRes(MockTestActivity.this));
        }

        setContentView(R.layout.activity_mock_test);

        prefs = getSharedPreferences(
                "app_settings", Context.MODE_PRIVATE);

        boolean areCategoriesChosen = prefs.getBoolean("are_primary_categories_chosen", true);
        dataHelper = new TestDatabase(MockTestActivity.this, areCategoriesChosen);

        analyticsEnabled = prefs.getBoolean("analytics_enabled_current_value", true);
        if (analyticsEnabled) {
            analytics = FirebaseAnalytics.getInstance(MockTestActivity.this);
        }

        // The launch counter goes up only on a fresh start, so rotation does not count as another
        // test.
        prefs.edit().putBoolean("test_was_opened", true).apply();
        if (savedInstanceState == null) {
            int testLaunchesCount = prefs.getInt("test_launches_count", 0);
            testLaunchesCount++;
            prefs.edit().putInt("test_launches_count", testLaunchesCount).apply();
        }

        if (savedInstanceState == null) {
            // Fresh run: every question gets mark 0, and the other maps start empty except
            // shownFirstTime.
            questions = dataHelper.getRandomQuestionsLimited(50);
            marks = new HashMap<>();
            for (Question question : questions) {
                long id = question.getId();
                marks.put(id, 0);
            }
            clickedAnswerIds = new HashMap<>();
            shownFirstTime = new HashMap<>();
            for (Question question : questions) {
                if (question.getPosition() == 0) {
                    Long id = question.getId();
                    shownFirstTime.put(id, 0);
                }
            }
            lastCorrectAttempts = new HashMap<>();
            questionsToShow = 0;
        } else {
            // Recreation: questions are reloaded through the clauses saved in onSaveInstanceState,
            // and the maps come back as the Serializable objects stored there.
            String whereClause = savedInstanceState.getString("questions_where_clause");
            String orderByClause = savedInstanceState.getString("questions_order_by_clause");
            questions = dataHelper.queryQuestions(whereClause, null, orderByClause, null);
            marks = (HashMap<Long, Integer>) savedInstanceState.getSerializable("questions_marks");
            clickedAnswerIds = (HashMap<Long, List<Long>>)
                    savedInstanceState.getSerializable("questions_clicked_ids");
            shownFirstTime = (HashMap<Long, Integer>)
                    savedInstanceState.getSerializable("questions_shown_first_time");
            lastCorrectAttempts = (HashMap<Long, Integer>)
                    savedInstanceState.getSerializable("new_last_correct_attemtps");
            questionsToShow = savedInstanceState.getInt("what_questions_to_show");

            millisLeft = savedInstanceState.getLong("millis_left");
            timerPaused = savedInstanceState.getBoolean("timer_is_cancelled");
        }

        // Filtered lists are recomputed from restored state rather than saved, so they reflect
        // answers and flags as they stand at recreation.
        switch (questionsToShow) {
            case 0: {
                displayedQuestions = questions;
                break;
            }
            case 1: {
                displayedQuestions = getUnansweredQuestions();
                break;
            }
            case 2: {
                displayedQuestions = getFlaggedQuestions();
                break;
            }
        }

        viewPager = findViewById(R.id.questions_viewpager);
        pagerAdapter = new QuestionPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        questionNumberTextView = findViewById(R.id.question_number_textview);
        progressBar = findViewById(R.id.questions_count_progressbar);
        // On API 21 and above the progress bar takes a tint list; older versions get a colour
        // filter on its progress drawable instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressBar.setProgressTintList(
                    ColorStateList.valueOf(
                            AppHelper.getThemeAttrColor(
                                    MockTestActivity.this, R.attr.horizontalProgressBarColor)));
        } else {
            progressBar.getProgressDrawable().setColorFilter(
                    AppHelper.getThemeAttrColor(MockTestActivity.this, R.attr.horizontalProgressBarColor),
                    PorterDuff.Mode.SRC_IN);
        }

        // Positions passed here are 1-based, matching the page label.
        updateQuestionNumber(1);

        Button reviewButton = findViewById(R.id.review_button);
        reviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Answered means a non-empty list in clickedAnswerIds; with 50 questions and none
                // answered, 50 are unanswered and that option is disabled, while any answered
                // question enables it even when none remain unanswered.
                int answeredQuestionsCount = 0;
                for (Map.Entry<Long, List<Long>> entry : clickedAnswerIds.entrySet()) {
                    List<Long> currentClickedIds = entry.getValue();
                    if (currentClickedIds != null && currentClickedIds.size() > 0) {
                        answeredQuestionsCount++;
                    }
                }
                int totalQuestionsCount = questions.size();
                int unansweredQuestionsCount = totalQuestionsCount - answeredQuestionsCount;
                int flaggedQuestionsCount = 0;
                for (Question question : questions) {
                    if (question.isLabelVisible()) {
                        flaggedQuestionsCount++;
                    }
                }
                boolean enableUnanswered = unansweredQuestionsCount != questions.size();
                boolean enableFlagged = flaggedQuestionsCount > 0;

                MockTestReviewDialog dialog = MockTestReviewDialog.newInstance(
                        unansweredQuestionsCount, flaggedQuestionsCount,
                        enableUnanswered, enableFlagged);
                dialog.show(getSupportFragmentManager(), "bottom_sheet_mock_test");
            }
        });

        // Tints the button's compound drawables with the theme's nav bar colour; null slots are
        // skipped.
        Button previousButton = findViewById(R.id.previous_question_button);
        for (Drawable drawable : previousButton.getCompoundDrawables()) {
            if (drawable != null) {
                drawable.setColorFilter(AppHelper.getThemeAttrColor(MockTestActivity.this,
                        R.attr.navBarTintColor), PorterDuff.Mode.SRC_ATOP);
            }
        }
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancels any pending refresh on the current page before moving back, the same as
                // for dragging.
                saveCurrentFragment();
                viewPager.showPreviousPage();
            }
        });

        Button nextButton = findViewById(R.id.next_question_button);
        for (Drawable drawable : nextButton.getCompoundDrawables()) {
            if (drawable != null) {
                drawable.setColorFilter(AppHelper.getThemeAttrColor(MockTestActivity.this,
                        R.attr.navBarTintColor), PorterDuff.Mode.SRC_ATOP);
            }
        }
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the last page of the displayed list, next opens the results dialog instead;
                // for example, in a three-question flagged view at position 2, 2 + 1 < 3 is false.
                int currentPosition = viewPager.getCurrentItem();
                if (currentPosition + 1 < displayedQuestions.size()) {
                    saveCurrentFragment();
                    viewPager.showNextPage();
                } else {
                    AlertDialog resultsDialog = createResultsDialog();
                    resultsDialog.show();
                }
            }
        });

        flagButton = findViewById(R.id.flag_button);
        updateFlagButton(0);
        flagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes the new flag to the database, then to the in-memory question, which the
                // full and filtered lists share, then updates the button tint and the fragment's
                // label.
                int currentPosition = viewPager.getCurrentItem();
                Question question = displayedQuestions.get(currentPosition);
                long id = question.getId();
                boolean newVisibility = !question.isLabelVisible();
                dataHelper.flagQuestion(id, newVisibility, true);
                question.setLabelVisible(newVisibility);
                updateFlagButton(currentPosition);

                updateCurrentFragmentFlag(newVisibility);
            }
        });

        timerTextView = findViewById(R.id.timer_textview);
        final TextView pausedTextView = findViewById(R.id.test_paused_textview);
        // Restored in the paused state: no timer is created, the label shows the saved time, and
        // the timer stays null until the overlay is tapped.
        if (timerPaused) {
            timerTextView.setText(formatTime(millisLeft));
            viewPager.setVisibility(View.GONE);
            pausedTextView.setVisibility(View.VISIBLE);
        } else {
            timer = new TestTimer(millisLeft, 1000);
            timer.start();

            viewPager.setVisibility(View.VISIBLE);
            pausedTextView.setVisibility(View.GONE);
        }

        ImageButton pauseTimerButton = findViewById(R.id.pause_timer_button);
        pauseTimerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling leaves millisLeft at its last tick value; speak("") flushes the
                // speech queue so reading stops while paused.
                if (timer != null) {
                    timer.cancel();
                }
                timerPaused = true;

                viewPager.setVisibility(View.GONE);
                pausedTextView.setVisibility(View.VISIBLE);

                if (voiceOverEnabled) {
                    speak("");
                }
            }
        });
        pausedTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resumes by starting a fresh timer from millisLeft, since a cancelled
                // CountDownTimer is not restarted.
                timer = new TestTimer(millisLeft, 1000);
                timer.start();
                timerPaused = false;

                viewPager.setVisibility(View.VISIBLE);
                pausedTextView.setVisibility(View.GONE);
            }
        });


        // Keeps the page label, progress bar, previous button, flag tint and voice over in step
        // with the selected page.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateQuestionNumber(position + 1);
                if (position == 0) {
                    previousButton.setEnabled(false);
                } else {
                    previousButton.setEnabled(true);
                }
                updateFlagButton(position);
                if (voiceOverEnabled) {
                    speakQuestion(position);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Dragging a page counts as navigation, so the pending refresh on the current page
                // is cancelled as for the buttons.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    saveCurrentFragment();
                }
            }
        });

        // The engine is created last; onInit is called back once it is ready, and only then can
        // speech start.
        voiceOverEnabled = prefs.getBoolean("voice_over_enabled", false);
        if (voiceOverEnabled) {
            tts = new TextToSpeech(this, this);
        }
    }

    @Override
    public void onSelected(String title) {

    }

    /**
     * Stops and shuts down the speech engine so it does not outlive the activity.
     */
    @Override
    protected void onDestroy() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        // A recreated activity starts its own timer, so this one must not finish on a dead window.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called only from onInit after the language is accepted; it enables speak() and reads the
     * page already showing.
     */
    private void startVoiceOver() {
        ttsReady = true;
        speakQuestion(viewPager.getCurrentItem());
    }

    /**
     * A new adapter is needed so every page is rebuilt from the new list; the page label, progress
     * bar and flag tint are set directly here rather than left to the page-change listener.
     */
    private void showQuestions(List<Question> questions) {
        displayedQuestions = questions;
        pagerAdapter = new QuestionPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        viewPager.setCurrentItem(0);
        updateQuestionNumber(1);
        updateFlagButton(0);

        if (voiceOverEnabled) {
            speakQuestion(0);
        }
    }

    /**
     * Speech rate and accent come from preferences, with defaults of 1.0 and "GB"; if the engine
     * or the language fails, a toast is shown and ttsReady stays false.
     */
    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            float speechRate = prefs.getFloat("chosen_speech_rate", 1.0f);
            tts.setSpeechRate(speechRate);

            String accentCode = prefs.getString("chosen_accent", "GB");
            int result = tts.setLanguage(new Locale("en", accentCode));
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Toast.makeText(MockTestActivity.this,
                        "Voice Over: dialect problems", Toast.LENGTH_SHORT).show();
            } else {
                startVoiceOver();
            }
        } else {
            Toast.makeText(MockTestActivity.this,
                    "Voice Over: could not initialize", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the question, then how many answers to pick, counted from the correct flags (two
     * correct gives "Choose 2 answers."), then each answer numbered from 1 by list index; answers
     * with empty text are skipped but keep their number.
     */
    private void speakQuestion(int questionPosition) {
        StringBuilder stringBuilder = new StringBuilder();
        Question question = displayedQuestions.get(questionPosition);

        stringBuilder.append(question.getContent());
        stringBuilder.append('\n');
        List<Answer> answers = question.getAnswers();
        int correctAnswersCount = 0;
        for (Answer answer : answers) {
            if (answer.isCorrect()) {
                correctAnswersCount++;
            }
        }
        if (correctAnswersCount == 1) {
            stringBuilder.append("Choose 1 answer.\n");
        } else {
            stringBuilder.append("Choose ").append(correctAnswersCount).append(" answers.\n");
        }
        for (int i = 0; i < answers.size(); i++) {
            Answer answer = answers.get(i);
            String answerContent = answer.getText();
            if (!TextUtils.isEmpty(answerContent)) {
                stringBuilder.append("Answer ")
                        .append(String.valueOf(i + 1))
                        .append('.')
                        .append(answerContent)
                        .append('.');
            }
        }
        speak(stringBuilder.toString());
    }

    /**
     * QUEUE_FLUSH drops anything still being read, which is why speak("") is used to silence the
     * engine.
     */
    private void speak(String text) {
        if (ttsReady) {
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    /**
     * The empty-list guard stops get(0) from being called when the displayed list has no
     * questions.
     */
    private void updateFlagButton(int currentQuestionPosition) {
        if (displayedQuestions.size() == 0) return;
        Question displayedQuestion = displayedQuestions.get(currentQuestionPosition);
        if (displayedQuestion.isLabelVisible()) {
            flagButton.setColorFilter(
                    AppHelper.getThemeAttrColor(MockTestActivity.this, R.attr.flagBarItemColor));
        } else {
            flagButton.setColorFilter(
                    AppHelper.getThemeAttrColor(MockTestActivity.this, R.attr.navBarTintColor));
        }
    }

    /**
     * Updates only a fragment the adapter currently holds; other pages pick up the flag from the
     * question object when they are built again.
     */
    private void updateCurrentFragmentFlag(boolean visibility) {
        int currentPosition = viewPager.getCurrentItem();
        QuestionFragment currentFragment = (QuestionFragment) pagerAdapter.getFragment(currentPosition);
        if (currentFragment != null) {
            currentFragment.setLabelVisibility(visibility);
        }
    }

    /**
     * Uses the adapter's count, so the total is the size of the displayed list; at question 10 of
     * 50 the bar shows 100 * 10 / 50 = 20.
     */
    private void updateQuestionNumber(int currentQuestionPosition) {
        int totalQuestionsCount = pagerAdapter.getCount();
        String questionNumberString =
                String.format(getString(R.string.question_number),
                        currentQuestionPosition, totalQuestionsCount);
        questionNumberTextView.setText(questionNumberString);
        progressBar.setProgress((int) (100f * currentQuestionPosition / totalQuestionsCount));
    }

    /**
     * A state pager adapter, so pages far from the current one are destroyed and rebuilt through
     * getItem.
     */
    private class QuestionPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

        /**
         * This maps page position to fragment. Entries are added when a page is created in getItem and
         * removed in destroyItem. getFragment returns null for a position not currently held.
         */
        private HashMap<Integer, Fragment> fragments;

        public QuestionPagerAdapter(FragmentManager fm) {
            super(fm);
            fragments = new HashMap<>();
        }

        /**
         * Passes the stored clicked ids so a rebuilt page shows the answers already chosen, and
         * records the fragment so getFragment can reach it.
         */
        @Override
        public Fragment getItem(int position) {
            Question question = displayedQuestions.get(position);
            Fragment fragment = QuestionFragment.newInstanceWithClickedAnswers(question,
                        clickedAnswerIds.get(question.getId()), false);
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return displayedQuestions.size();
        }

        public Fragment getFragment(int position) {
            return fragments.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }
    }

    /**
     * Adds whole seconds since onResume to both the app and test time counters; integer division
     * drops any part-second on each pause.
     */
    @Override
    protected void onPause() {
        super.onPause();

        long timeDifference = (System.currentTimeMillis() - resumedAtMillis) / 1000; // seconds

        SharedPreferences.Editor editor = prefs.edit();

        long overallTimeInApp = prefs.getLong("overall_time_in_app", 0);
        overallTimeInApp += timeDifference;
        editor.putLong("overall_time_in_app", overallTimeInApp);

        long overallTimeInTests = prefs.getLong("overall_time_in_tests", 0);
        overallTimeInTests += timeDifference;
        editor.putLong("overall_time_in_tests", overallTimeInTests);

        editor.apply();

        if (voiceOverEnabled) {
            speak("");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Starts the interval that onPause adds to the usage counters.
        resumedAtMillis = System.currentTimeMillis();

        if (analyticsEnabled) {
            analytics.setCurrentScreen(this,
                    "Test (Mock Test)", getClass().getSimpleName());
        }
        AppHelper.logMessage(this, "Test (Mock Test)");
    }

    /**
     * Questions are stored as query clauses rather than objects, and the key strings must match
     * the ones read in onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        String whereClause = QuestionsActivity.buildWhereClause(questions);
        String orderByClause = QuestionsActivity.buildOrderByClause(questions);

        outState.putString("questions_where_clause", whereClause);
        outState.putString("questions_order_by_clause", orderByClause);
        outState.putSerializable("questions_marks", marks);
        outState.putSerializable("questions_clicked_ids", clickedAnswerIds);
        outState.putSerializable("questions_shown_first_time", shownFirstTime);
        outState.putSerializable("new_last_correct_attemtps", lastCorrectAttempts);
        outState.putInt("what_questions_to_show", questionsToShow);

        outState.putLong("millis_left", millisLeft);
        outState.putBoolean("timer_is_cancelled", timerPaused);

    }

    /**
     * Replaces the question's list with the ids of the answers now chosen; an empty list makes the
     * question count as unanswered again.
     */
    @Override
    public void saveClickedAnswers(long questionId, String acceptedId,
                                   List<Answer> clickedAnswers) {
        List<Long> clickedAnswerIdsList = new ArrayList<>();
        for (Answer answer : clickedAnswers) {
            clickedAnswerIdsList.add(answer.getId());
        }

        clickedAnswerIds.put(questionId, clickedAnswerIdsList);
    }

    /**
     * Calls super.onBackPressed directly, which bypasses this class's own onBackPressed and its
     * confirmation dialog.
     */
    @Override
    public void exitTest() {
        if (timer != null) {
            timer.cancel();
        }
        saveTestProgress(true);
        super.onBackPressed();
    }

    /**
     * Called from the review sheet; it shows the same confirmation dialog as the next button on
     * the last page.
     */
    @Override
    public void showResults() {
        AlertDialog resultsDialog = createResultsDialog();
        resultsDialog.show();
    }

}
