/*
 * Runs a practice test over questions loaded from TestDatabase, one QuestionFragment per page in a
 * paging view. Questions come from the topics, type and limit in the launching intent, and answer
 * callbacks from the fragments fill four maps keyed by question id. Leaving through the exit or
 * results dialog calls saveTestProgress, which writes attempts, a test log with a percentage and
 * the answers, then starts a user-data sync. showResults then hands the maps and a pair of SQL
 * clauses to ResultsActivity. The same clause pair and maps go into the saved instance state, so a
 * recreated activity re-queries the same questions in the same order. Optional text-to-speech
 * reads each page aloud, and tutorial mode runs a chain of showcase overlays ending in the results
 * screen.
 */
package com.lanrizo.theorytest.questions;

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
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.lanrizo.theorytest.auxiliary.CustomViewPager;
import com.lanrizo.theorytest.auxiliary.fancyshowcase.FancyShowCaseListener;
import com.lanrizo.theorytest.auxiliary.fancyshowcase.FancyShowCaseQueue;
import com.lanrizo.theorytest.auxiliary.fancyshowcase.FancyShowCaseView;
import com.lanrizo.theorytest.auxiliary.fancyshowcase.FocusShape;
import com.lanrizo.theorytest.auxiliary.fancyshowcase.OnViewInflateListener;
import com.lanrizo.theorytest.moto.R;
import com.lanrizo.theorytest.startscreen.UserDataSync;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.FirebaseFirestore;

import app.database.TestDatabase;
import review.Answer;
import review.Question;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as the AnswerListener for every question page, collecting status, clicked answers and
 * scores; as the TextToSpeech init listener, starting the reading once the engine is ready; and as
 * a SelectionListener whose callback does nothing.
 */
public class QuestionsActivity extends AppCompatActivity
        implements QuestionFragment.AnswerListener, SelectionListener, TextToSpeech.OnInitListener {

    /**
     * The "app_settings" store, read for test options and voice settings and written with launch
     * counts and time totals.
     */
    private SharedPreferences preferences;
    private TestDatabase questionRepository;
    /**
     * Passed to every QuestionFragment; when false, every page change first calls
     * saveCurrentAnswer on the page being left.
     */
    private boolean showResultsInstantly;
    /**
     * Read from the "tutorial_mode" intent extra; it decides whether Back asks for confirmation
     * and whether the walkthrough is set up.
     */
    private boolean tutorialMode;
    /**
     * Set on the first layout callback of the Next button so the walkthrough chain is built once,
     * even though layout callbacks repeat.
     */
    private boolean tutorialTriggered;
    /**
     * Set by any Skip button in the walkthrough and kept in the saved state, so a recreated
     * activity does not start the walkthrough again.
     */
    private boolean tutorialSkipped;
    /**
     * Created only when analyticsEnabled is true; onResume checks the same flag before using it,
     * so it is never touched while null.
     */
    private FirebaseAnalytics analytics;
    private boolean analyticsEnabled;

    /**
     * Question order equals pager order: the page at position i always shows questions.get(i), and
     * every position lookup in this class relies on that.
     */
    private List<Question> questions;

    /**
     * Status per question id as reported by saveAnswerStatus. Every question starts at 0, and 0 is
     * treated as unanswered when results are shown and progress is saved; values above 0 count as
     * positive in the saved percentage.
     */
    private HashMap<Long, Integer> marks;
    /**
     * Ids of the answers last clicked for each question, replaced whole on each report.
     */
    private HashMap<Long, List<Long>> clickedAnswers;
    /**
     * Holds 0 for each question whose getPosition() is 0 when the test is first built; it is only
     * passed on to ResultsActivity and saved with the instance state.
     */
    private HashMap<Long, Integer> shownFirstTime;
    /**
     * Latest score reported per question; saveTestProgress writes each entry to the database as
     * that question's attempts.
     */
    private HashMap<Long, Integer> lastCorrectAttempts;

    private TextView questionNumberText;
    private ProgressBar progressBar;
    private ImageButton flagButton;
    private CustomViewPager viewPager;
    private QuestionsPagerAdapter pagerAdapter;

    /**
     * Read from preferences once in onCreate; when false no TextToSpeech engine is created and
     * speech stays null.
     */
    private boolean voiceOverEnabled;
    private TextToSpeech speech;
    /**
     * Becomes true only after the engine initialised with a usable language, so speak() stays
     * silent until then.
     */
    private boolean speaking = false;

    /**
     * Reset in every onResume and read in onPause, so only the time the screen was in front is
     * counted.
     */
    private long startTimeMillis;

    /**
     * Builds a clause that selects exactly the listed questions, for example ids 5, 9 and 12 give
     * "_id IN (5,9,12)". The list must not be empty, which is why showResults adds a question when
     * nothing was answered.
     */
    public static String buildWhereClause(List<Question> questionsList) {

        StringBuilder whereClauseBuilder = new StringBuilder();

        whereClauseBuilder.append("_id");
        whereClauseBuilder.append(" IN (");

        for (int i = 0; i < questionsList.size(); i++) {
            Question q = questionsList.get(i);
            whereClauseBuilder.append(q.getId());
            whereClauseBuilder.append(',');
        }

        // Swaps the trailing comma for the closing parenthesis, turning "_id IN (5,9," into "_id
        // IN (5,9)".
        whereClauseBuilder.replace(whereClauseBuilder.length() - 1, whereClauseBuilder.length(), ")");

        return whereClauseBuilder.toString();
    }

    /**
     * Builds an ORDER BY that returns rows in the list's order instead of by _id: each id maps to
     * its index, so ids 12 and 5 give "CASE _id WHEN 12 THEN 0 WHEN 5 THEN 1 END ASC". Used with
     * buildWhereClause so a re-query gives back the same sequence.
     */
    public static String buildOrderByClause(List<Question> questionsList) {

        StringBuilder orderByClauseBuilder = new StringBuilder();
        orderByClauseBuilder.append("CASE _id");

        for (int i = 0; i < questionsList.size(); i++) {
            Question q = questionsList.get(i);

            orderByClauseBuilder.append(" WHEN ")
                    .append(q.getId())
                    .append(" THEN ")
                    .append(i);
        }

        orderByClauseBuilder.append(" END ASC");
        return orderByClauseBuilder.toString();
    }

    /**
     * Confirmation shown by Back outside tutorial mode; Cancel only closes it, Exit saves the test
     * before leaving.
     */
    private AlertDialog createExitDialog() {

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.on_exit_test_string)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // Progress is written before leaving so the answers given so far reach the
                        // test log and the sync.
                        saveTestProgress();

                        // Calls the superclass directly; this class's own onBackPressed would open
                        // this dialog again instead of leaving.
                        QuestionsActivity.super.onBackPressed();
                    }
                })
                .create();

        // The dialog's buttons can only be fetched once it is shown, so the accent colour is
        // applied in the show callback rather than after create().
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog_) {
                final Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                negativeButton.setTextColor(AppHelper.getAccentColor(QuestionsActivity.this));

                final Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setTextColor(AppHelper.getAccentColor(QuestionsActivity.this));
            }
        });

        return dialog;
    }

    /**
     * Confirmation used by the results button and by Next on the last page; confirming saves
     * progress and then replaces this screen with the results.
     */
    private AlertDialog createResultsDialog() {

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.results_request_string)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("Show results", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // Must run before showResults, because showResults finishes the activity.
                        saveTestProgress();

                        showResults();
                    }
                })
                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog_) {
                Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                negativeButton.setTextColor(AppHelper.getAccentColor(QuestionsActivity.this));

                Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setTextColor(AppHelper.getAccentColor(QuestionsActivity.this));
            }
        });

        return dialog;
    }

    /**
     * Opens the results for answered questions only, that is those whose mark is not 0, then
     * finishes this activity so Back from the results does not return to the test.
     */
    private void showResults() {

        List<Long> answeredQuestionsIds = new ArrayList<>(clickedAnswers.size());
        for (Map.Entry<Long, Integer> pairs : marks.entrySet()) {
            long id = pairs.getKey();
            int mark = pairs.getValue();

            if (mark != 0) {
                answeredQuestionsIds.add(id);
            }
        }

        List<Question> answeredQuestions = new ArrayList<>(answeredQuestionsIds.size());
        // Walks the question list rather than the HashMap so the answered questions keep the
        // test's order, which buildOrderByClause then preserves.
        for (Question q : questions) {
            if (answeredQuestionsIds.contains(q.getId())) {
                answeredQuestions.add(q);
            }
        }

        // With nothing answered the first question is used, so the where clause still names at
        // least one id.
        if (answeredQuestions.isEmpty()) {
            answeredQuestions.add(questions.get(0));
        }

        String whereClause  = buildWhereClause(answeredQuestions);
        String orderByClause = buildOrderByClause(answeredQuestions);

        // The maps go across whole, including entries for unanswered questions; the clauses only
        // decide which questions are loaded there and in what order.
        startActivity(ResultsActivity.createMockTestIntent(this, whereClause, orderByClause,
                marks, clickedAnswers, shownFirstTime, false, tutorialMode, "Results (Practice Test)", "Test (Practice Test, Results)"));
        finish();
    }

    /**
     * Packs the extras that onCreate reads on a fresh start. onCreate also reads
     * "ignore_questions_answered_correctly" and "use_intelligent_algorithm", which this method
     * does not set, so their defaults of -1 and false apply to intents built here.
     */
    public static Intent createIntent(Context packageContext, long[] selectedGroupHeaders, int typeOfQuestions, int limit, boolean tutorialMode) {
        Intent intent = new Intent(packageContext, QuestionsActivity.class);
        intent.putExtra("selected_group_headers", selectedGroupHeaders);
        intent.putExtra("type_of_questions", typeOfQuestions);
        intent.putExtra("limit_value", limit);
        intent.putExtra("tutorial_mode", tutorialMode);
        return intent;
    }

    /**
     * Called from onInit once the engine is ready; reads the page already on screen, later pages
     * are read from onPageSelected.
     */
    private void startVoiceOver() {
        speaking = true;

        speakQuestion(viewPager.getCurrentItem());
    }

    /**
     * Builds one utterance for the question at pager position i: the question text, how many
     * answers to choose (the number of answers marked correct), then each answer with non-empty
     * text. Numbers follow the answer's position, so when only answers 1 and 3 have text they are
     * read as "Answer 1." and "Answer 3.".
     */
    private void speakQuestion(int i) {

        StringBuilder whatShouldBeSaid = new StringBuilder();

        Question question = questions.get(i);
        whatShouldBeSaid.append(question.getContent());
        whatShouldBeSaid.append('\n');


        List<Answer> answers = question.getAnswers();

        int counter = 0;
        for (Answer ans : answers) {
            if (ans.isCorrect()) {
                counter++;
            }
        }

        // Picks singular wording for exactly one correct answer; any other count, for example 2,
        // gives "Choose 2 answers.".
        if (counter == 1) {
            whatShouldBeSaid.append("Choose 1 answer.\n");
        } else {
            whatShouldBeSaid.append("Choose ").append(counter).append(" answers.\n");
        }

        for (int j = 0; j < answers.size(); j++) {

            String ansString = answers.get(j).getText();

            if (!TextUtils.isEmpty(ansString)) {
                whatShouldBeSaid.append("Answer ")
                        .append(String.valueOf(j + 1))
                        .append('.')
                        .append(ansString)
                        .append('.');
            }
        }

        speak(whatShouldBeSaid.toString());
    }

    /**
     * QUEUE_FLUSH drops anything still being spoken, so moving to another page cuts off the
     * previous question. Nothing is spoken until onInit has set speaking.
     */
    private void speak(String message) {

        if (speaking) {
            speech.speak(message, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    /**
     * Tints the flag button with the flagged colour when the question's label is visible,
     * otherwise with the normal navigation tint.
     */
    private void updateFlagColor(int position) {

        Question q = questions.get(position);

        if (q.isLabelVisible()) {
            flagButton.setColorFilter(AppHelper.getThemeAttrColor(this, R.attr.flagBarItemColor));
        } else {
            flagButton.setColorFilter(AppHelper.getThemeAttrColor(this, R.attr.navBarTintColor));
        }

    }

    /**
     * Mirrors a flag change onto the visible page; the adapter only tracks instantiated pages, so
     * a missing fragment is skipped.
     */
    private void setCurrentFragmentFlagged(boolean flagged) {

        int currentItem = viewPager.getCurrentItem();
        QuestionFragment fragment = (QuestionFragment) pagerAdapter.getFragment(currentItem);
        if (fragment != null)
            fragment.setLabelVisibility(flagged);

    }

    /**
     * Takes a 1-based position. The label is filled from a string resource with the position and
     * total, and the bar gets the whole-percent share: position 3 of 20 gives 15, position 1 of 3
     * gives 33 because the cast truncates 33.3.
     */
    private void updateProgress(int currentQuestionPosition) {

        int count = pagerAdapter.getCount();

        String formattedString = String.format(getString(R.string.question_number), currentQuestionPosition, count);
        questionNumberText.setText(formattedString);

        float result = currentQuestionPosition * 100f / count;
        progressBar.setProgress((int) result);
    }

    /**
     * Only calls cancelRefresh on the fragment of the current page, and only when the adapter
     * still holds it.
     */
    private void saveCurrentAnswer() {

        int currentItem = viewPager.getCurrentItem();
        QuestionFragment fragment = (QuestionFragment) pagerAdapter.getFragment(currentItem);

        if (fragment != null) {
            fragment.cancelRefresh();
        }
    }

    /**
     * Saves a finished or abandoned test in this order: per-question attempts, then the
     * percentage, a test log row, the answers keyed by accepted id, and finally a sync of test
     * logs for the current user.
     */
    private void saveTestProgress() {

        for (Map.Entry<Long, Integer> pairs : lastCorrectAttempts.entrySet()) {
            Long questionId = pairs.getKey();
            int correctAttempts = pairs.getValue();

            questionRepository.setAttempts(questionId, correctAttempts);
        }

        Map<String, Object> questionsAnswersMap = new HashMap<>();

        long questionMark;
        for (Question q : questions) {

            questionMark = marks.get(q.getId());
            if (questionMark != 0) {
                // Answers are keyed by accepted id, not by _id, and unanswered questions (mark 0)
                // are left out.
                questionsAnswersMap.put(q.getAcceptedId(), questionMark);
            }
        }

        long timestamp = AppHelper.getCurrentTimestampSince2001();

        // positives counts marks above 0 and notDashes counts every non-zero mark, so the result
        // is positives as a percentage of answered questions: 3 positive out of 4 answered gives
        // 75.0.
        int positives = 0;
        int notDashes = 0;
        for (Map.Entry<Long, Integer> entry : marks.entrySet()) {
            if (entry.getValue() > 0) {
                positives++;
            }
            if (entry.getValue() != 0) {
                notDashes++;
            }
        }

        float result;
        // With nothing answered the result is set to 0 instead of dividing by zero.
        if (notDashes > 0) {
            result = (float) positives / notDashes * 100f;
        } else {
            result = 0;
        }

        long insertedId = questionRepository.insertVehicleTestLog(timestamp, 0, false, result, true);

        // Answers are only stored when the log row was inserted, that is when a positive row id
        // came back; both use the same timestamp.
        if (insertedId > 0) {
            questionRepository.saveAnswers(questionsAnswersMap, timestamp);
        }

        // Runs on every save, after the local writes.
        UserDataSync sync = new UserDataSync(QuestionsActivity.this, FirebaseFirestore.getInstance());
        sync.syncTestLogsForCurrentUser();
    }

    @Override
    public void saveClickedAnswers(long questionId, String acceptedId, List<Answer> clickedAnswers) {

        List<Long> clickedAnswersIds = new ArrayList<>();
        for (Answer a : clickedAnswers) {
            clickedAnswersIds.add(a.getId());
        }

        this.clickedAnswers.put(questionId, clickedAnswersIds);
    }

    @Override
    public void saveScore(long questionId, String acceptedId, int score) {
        lastCorrectAttempts.put(questionId, score);
    }

    @Override
    public void saveAnswerStatus(long questionId, String acceptedId, int status) {
        marks.put(questionId, status);
    }

    @Override
    public void refreshQuestion(long questionId, String acceptedId) {

        int currentItem = viewPager.getCurrentItem();
        if (questions.get(currentItem).getId() == questionId) {
            viewPager.showNextPage();
        }
    }

    /**
     * Shows the full-screen blocker used during the walkthrough; the empty click listener makes it
     * consume taps so views beneath cannot be pressed.
     */
    public void showTutorialBlocker() {
        View blocker = findViewById(R.id.prevent_unnecessary_clicking_while_tutorial);
        blocker.setVisibility(View.VISIBLE);

        blocker.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {}
        });
    }

    /**
     * Removes the blocker; called by every Skip button and when the last walkthrough step is
     * dismissed.
     */
    public void hideTutorialBlocker() {
        View blocker = findViewById(R.id.prevent_unnecessary_clicking_while_tutorial);
        blocker.setVisibility(View.GONE);
    }

    @Override
    public void onSelected(String selectionType) {}

    @Override
    public void onBackPressed() {

        if (!tutorialMode)
            createExitDialog().show();
        else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = getSharedPreferences("app_settings", MODE_PRIVATE);

        // Defaults to enabled when the setting was never stored.
        analyticsEnabled = preferences.getBoolean("analytics_enabled_current_value", true);
        if (analyticsEnabled) {
            analytics = FirebaseAnalytics.getInstance(this);
        }

        boolean arePrimaryCategoriesChosen = preferences.getBoolean("are_primary_categories_chosen", true);
        questionRepository = new TestDatabase(this, arePrimaryCategoriesChosen);

        tutorialMode = getIntent().getBooleanExtra("tutorial_mode", false);

        // The opened flag is set on every create, but the launch count only grows on a fresh start
        // outside tutorial mode, so a rotation or the walkthrough does not count as a launch; each
        // counted launch also resets "promote_dialogs_shown".
        preferences.edit().putBoolean("test_was_opened", true).apply();
        if (savedInstanceState == null && !tutorialMode) {
            int launches = preferences.getInt("test_launches_count", 0);
            launches++;
            preferences.edit().putInt("test_launches_count", launches).putBoolean("promote_dialogs_shown", false).apply();
        }

        showResultsInstantly = preferences.getBoolean("show_results_instantly", true);

        // A fresh start reads the test definition from the intent; a recreation instead re-queries
        // with the clauses saved in onSaveInstanceState, so the question order and the maps keyed
        // by id match again.
        if (savedInstanceState == null) {
            long[] selectedGroupHeaders = getIntent().getExtras().getLongArray("selected_group_headers");
            int typeOfQuestions = getIntent().getExtras().getInt("type_of_questions");
            int limit = getIntent().getExtras().getInt("limit_value");

            questions = questionRepository.getQuestionsForTopics(selectedGroupHeaders, typeOfQuestions, limit,
                    getIntent().getIntExtra("ignore_questions_answered_correctly", -1),
                    getIntent().getBooleanExtra("use_intelligent_algorithm", false));

            // Every question starts with mark 0, so saveTestProgress finds a mark for every
            // question and unanswered ones stay out of the results.
            marks = new HashMap<>();
            for (Question q : questions) {
                marks.put(q.getId(), 0);
            }

            clickedAnswers = new HashMap<>();

            shownFirstTime = new HashMap<>();
            for (Question q : questions) {
                if (q.getPosition() == 0) {
                    shownFirstTime.put(q.getId(), 0);
                }
            }

            lastCorrectAttempts = new HashMap<>();
        } else {
            String whereClause = savedInstanceState.getString("questions_where_clause");
            String orderByClause = savedInstanceState.getString("questions_order_by_clause");

            // The saved ORDER BY clause brings the rows back in the original test order, keeping
            // pager positions unchanged across recreation.
            questions = questionRepository.queryQuestions(whereClause, null, orderByClause, null);
            marks = (HashMap<Long,Integer>) savedInstanceState.getSerializable("questions_marks");
            clickedAnswers = (HashMap<Long, List<Long>>) savedInstanceState.getSerializable("questions_clicked_ids");
            shownFirstTime = (HashMap<Long, Integer>) savedInstanceState.getSerializable("questions_shown_first_time");
            lastCorrectAttempts = (HashMap<Long, Integer>) savedInstanceState.getSerializable("new_last_correct_attemtps");
        }

        // The theme is set before the layout is inflated, since views take their theme attributes
        // when inflated; with no questions the activity reports result code 108 to its caller and
        // finishes.
        if (questions.size() > 0) {
            if (AppHelper.isNightModeOn(this)) {
                setTheme(R.style.DarkTheme);
            } else {
                setTheme(AppHelper.getThemeStyleRes(this));
            }

            setContentView(R.layout.activity_questions);
        } else {
            setResult(108);
            finish();
        }

        setContentView(R.layout.activity_questions);

        viewPager = findViewById(R.id.questions_viewpager);
        // The adapter reads questions for its count and pages, so it is attached only after the
        // list is loaded.
        pagerAdapter = new QuestionsPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        questionNumberText = findViewById(R.id.question_number_textview);
        progressBar = findViewById(R.id.questions_count_progressbar);

        // API 21 added progress tint lists; older versions tint the progress drawable with a
        // colour filter instead.
        if (Build.VERSION.SDK_INT >= 21) {
            progressBar.setProgressTintList(ColorStateList.valueOf(
                    AppHelper.getThemeAttrColor(QuestionsActivity.this, R.attr.horizontalProgressBarColor)
            ));
        } else {
            progressBar.getProgressDrawable().setColorFilter(
                    AppHelper.getThemeAttrColor(QuestionsActivity.this, R.attr.horizontalProgressBarColor), PorterDuff.Mode.SRC_IN);
        }

        // onPageSelected is not fired for the page shown first, so the first page's progress is
        // set here.
        if (!questions.isEmpty())
            updateProgress(1);

        Button exitTestButton = findViewById(R.id.exit_button);
        exitTestButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                QuestionsActivity.this.onBackPressed();
            }
        });

        // Tints every compound drawable of the Previous button; sides without a drawable are null
        // and skipped.
        final Button previousQuestionButton = findViewById(R.id.previous_question_button);
        Drawable[] compoundDrawables = previousQuestionButton.getCompoundDrawables();
        for (Drawable d : compoundDrawables) {
            if (d != null) {
                d.setColorFilter(AppHelper.getThemeAttrColor(this, R.attr.navBarTintColor), PorterDuff.Mode.SRC_ATOP);
            }
        }

        // Gives the page being left a chance to run saveCurrentAnswer when results are not shown
        // instantly, then steps back.
        previousQuestionButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (!showResultsInstantly) {
                    saveCurrentAnswer();
                }
                viewPager.showPreviousPage();
            }
        });

        final Button nextQuestionButton = findViewById(R.id.next_question_button);
        compoundDrawables = nextQuestionButton.getCompoundDrawables();
        for (Drawable d : compoundDrawables) {
            if (d != null) {
                d.setColorFilter(AppHelper.getThemeAttrColor(this, R.attr.navBarTintColor), PorterDuff.Mode.SRC_ATOP);
            }
        }

        // On the last page Next asks to show results instead of moving: with 10 questions on
        // position 9, 9 + 1 < 10 fails and the dialog opens.
        nextQuestionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewPager.getCurrentItem() + 1 < questions.size()) {
                    if (!showResultsInstantly) {
                        saveCurrentAnswer();
                    }
                    viewPager.showNextPage();
                } else {
                    createResultsDialog().show();
                }
            }
        });

        Button buttonShowResults = findViewById(R.id.results_button);
        buttonShowResults.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createResultsDialog().show();
            }
        });

        flagButton = findViewById(R.id.flag_button);
        // The first page's flag colour is set here because onPageSelected has not run yet.
        if (!questions.isEmpty())
            updateFlagColor(0);

        // A flag change is written to the database, the in-memory question, the button tint and
        // the visible page, keeping all four in step.
        flagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentItem = viewPager.getCurrentItem();
                Question question = questions.get(currentItem);

                long qId =  question.getId();
                boolean newValue = !questions.get(currentItem).isLabelVisible();

                questionRepository.flagQuestion(qId, newValue, true);
                question.setLabelVisible(newValue);

                updateFlagColor(currentItem);
                setCurrentFragmentFlagged(newValue);
            }
        });

        final Button questionMarkButton = findViewById(R.id.question_mark_button);
        // Asks the current page to finish its question; pages the adapter does not hold are
        // ignored.
        questionMarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentItem = viewPager.getCurrentItem();

                QuestionFragment fragment = (QuestionFragment) pagerAdapter.getFragment(currentItem);
                if (fragment != null)
                    fragment.finishQuestion();
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int pos, float posOffset, int posOffsetPx) {
            }

            // The start of a swipe is handled like a Previous or Next tap, so the page being left
            // gets saveCurrentAnswer before it changes.
            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    if (!showResultsInstantly)
                        saveCurrentAnswer();
                }
            }

            @Override
            public void onPageSelected(int newPos) {
                // Pager positions are 0-based while updateProgress expects 1-based, hence the +1.
                updateProgress(newPos+1);

                if ( newPos == 0) {
                    previousQuestionButton.setEnabled(false);
                } else {
                    previousQuestionButton.setEnabled(true);
                }

                updateFlagColor(newPos);

                // Only reads aloud once onInit has enabled speaking; before that speak() does
                // nothing.
                if (voiceOverEnabled) {
                    speakQuestion(newPos);
                }
            }
        });

        voiceOverEnabled = preferences.getBoolean("voice_over_enabled", false);
        // The engine reports back through onInit, which applies the voice settings and starts
        // reading.
        if (voiceOverEnabled) {
            speech = new TextToSpeech(QuestionsActivity.this, this);
        }

        // A walkthrough that was skipped before recreation is not shown again; the rest of
        // onCreate is complete at this point, so returning early only skips the tutorial setup.
        if (savedInstanceState != null)
            tutorialSkipped = savedInstanceState.getBoolean("tutorial_skipped_or_completed");
        if (tutorialSkipped) {
            return;
        } else {
            if (tutorialMode) {
                // The walkthrough is started from the Next button's first layout pass instead of
                // directly here, when no view has been laid out yet; tutorialTriggered stops later
                // layout passes from starting it again.
                nextQuestionButton.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                        if (tutorialTriggered)
                            return;

                        tutorialTriggered = true;
                        showTutorialBlocker();

                        // Used for the 700 ms pauses between walkthrough steps, each one following
                        // a simulated tap.
                        final Handler handler = new Handler(getMainLooper());

                        int currentItem = viewPager.getCurrentItem();
                        final QuestionFragment fragment = (QuestionFragment) pagerAdapter.getFragment(currentItem);
                        View fragmentView = fragment.getView();
                        final CardView cardView = fragmentView.findViewById(R.id.question_cardview);
                        // Posting to the card view runs the first highlight after the card has
                        // been laid out, so the focus area matches its size and position.
                        cardView.post(new Runnable() {
                            @Override
                            public void run() {

                                new FancyShowCaseView.Builder(QuestionsActivity.this)
                                        .focusOn(cardView)
                                        .customView(R.layout.fsc_title_with_skip_at_bottom, new OnViewInflateListener() {
                                            @Override
                                            public void onViewInflate(final FancyShowCaseView showcase, View inflatedView) {
                                                TextView title = inflatedView.findViewById(R.id.fscv_title);
                                                title.setText("We'll answer this question together");

                                                Button skipButton = inflatedView.findViewById(R.id.fscv_skip_button);
                                                // Removing the dismiss listener before dismissing
                                                // stops the chain here, since that listener is what
                                                // opens the next step.
                                                skipButton.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        hideTutorialBlocker();
                                                        showcase.setDismissListener(null);
                                                        tutorialSkipped = true;
                                                        showcase.dismiss();
                                                    }
                                                });
                                            }
                                        })
                                        .disableOutsideTouch().focusShape(FocusShape.ROUNDED_RECTANGLE)
                                        .dismissListener(new FancyShowCaseListener() {
                                            @Override public void onSkipped(String id) {}
                                            // Dismissing the first highlight scrolls the page to
                                            // its correct answer, then highlights that answer.
                                            @Override public void onDismiss(String id) {

                                                fragment.scrollToCorrectAnswer(new Runnable() {
                                                    @Override
                                                    public void run() {

                                                        final View answerView = fragment.findCorrectAnswerView();

                                                        final FancyShowCaseView answerShowcase = new FancyShowCaseView.Builder(QuestionsActivity.this)
                                                                .focusOn(answerView)
                                                                .customView(R.layout.fsc_title_with_skip_at_bottom, new OnViewInflateListener() {
                                                                    @Override
                                                                    public void onViewInflate(final FancyShowCaseView showcase, View inflatedView) {
                                                                        TextView title = inflatedView.findViewById(R.id.fscv_title);
                                                                        title.setText("Tap this answer to select it");

                                                                        Button skipButton = inflatedView.findViewById(R.id.fscv_skip_button);
                                                                        skipButton.setOnClickListener(new View.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(View v) {
                                                                                hideTutorialBlocker();
                                                                                showcase.setDismissListener(null);
                                                                                tutorialSkipped = true;
                                                                                showcase.dismiss();
                                                                            }
                                                                        });
                                                                    }
                                                                })
                                                                .focusGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL)
                                                                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                                                                .focusAnimated(false)
                                                                .build();

                                                        // Touches are only passed on when they land inside the highlighted view
                                                        int[] location = new int[2];
                                                        // Screen coordinates are captured once and compared
                                                        // with getRawX/getRawY, which are also screen-based,
                                                        // so both sides use the same frame.
                                                        answerView.getLocationOnScreen(location);
                                                        final int left = location[0];
                                                        final int top = location[1];
                                                        final int right = left + answerView.getWidth();
                                                        final int bottom = top + answerView.getHeight();

                                                        answerShowcase.setOnTouchListener(new View.OnTouchListener() {
                                                            @Override
                                                            public boolean onTouch(View v, MotionEvent event) {
                                                                if (event.getAction() == MotionEvent.ACTION_UP) {
                                                                    float x = event.getRawX();
                                                                    float y = event.getRawY();

                                                                    // A release inside the answer's box, for example x
                                                                    // between left and right on the same screen row,
                                                                    // closes this highlight and clicks the answer as a
                                                                    // real tap would.
                                                                    if (x >= left && x <= right && y <= bottom && y >= top) {

                                                                        answerShowcase.dismiss();

                                                                        answerView.performClick();

                                                                        // After 700 ms the flag button is highlighted next.
                                                                        handler.postDelayed(new Runnable() {
                                                                            @Override
                                                                            public void run() {

                                                                                final FancyShowCaseView flagShowcase = new FancyShowCaseView.Builder(QuestionsActivity.this)
                                                                                        .focusOn(flagButton)
                                                                                        .customView(R.layout.fsc_title_with_skip_at_top, new OnViewInflateListener() {
                                                                                            @Override
                                                                                            public void onViewInflate(final FancyShowCaseView flagShowcaseInner, View inflatedView) {
                                                                                                TextView title = inflatedView.findViewById(R.id.fscv_title);
                                                                                                title.setText("Well done! Tap this button to flag the question. This will store it in a separate category (more on this in just a bit)");

                                                                                                Button skipButton = inflatedView.findViewById(R.id.fscv_skip_button);
                                                                                                skipButton.setOnClickListener(new View.OnClickListener() {
                                                                                                    @Override
                                                                                                    public void onClick(View v) {
                                                                                                        hideTutorialBlocker();
                                                                                                        flagShowcaseInner.setDismissListener(null);
                                                                                                        tutorialSkipped = true;
                                                                                                        flagShowcaseInner.dismiss();
                                                                                                    }
                                                                                                });
                                                                                            }
                                                                                        })
                                                                                        .focusShape(FocusShape.CIRCLE)
                                                                                        .focusAnimated(false)
                                                                                        .build();

                                                                                int[] location = new int[2];
                                                                                flagButton.getLocationOnScreen(location);
                                                                                final int left = location[0];
                                                                                final int top = location[1];
                                                                                final int right = left + flagButton.getWidth();
                                                                                final int bottom = top + flagButton.getHeight();

                                                                                // Same check as for the answer, against the flag
                                                                                // button's screen box.
                                                                                flagShowcase.setOnTouchListener(new View.OnTouchListener() {
                                                                                    @Override
                                                                                    public boolean onTouch(View v, MotionEvent event) {
                                                                                        if (event.getAction() == MotionEvent.ACTION_UP) {
                                                                                            float x = event.getRawX();
                                                                                            float y = event.getRawY();

                                                                                            if (x >= left && x <= right && y <= bottom && y >= top) {

                                                                                                flagShowcase.dismiss();

                                                                                                // The simulated click runs the flag button's own
                                                                                                // listener, so the question really is flagged in the
                                                                                                // database during the walkthrough.
                                                                                                flagButton.performClick();

                                                                                                handler.postDelayed(new Runnable() {
                                                                                                    @Override
                                                                                                    public void run() {

                                                                                                        // The explanation and Next highlights run as a
                                                                                                        // queue, so a Skip on either calls skip() on the
                                                                                                        // queue, dropping the remaining step as well.
                                                                                                        final FancyShowCaseQueue queue = new FancyShowCaseQueue();

                                                                                                        FancyShowCaseView explanationShowcase = new FancyShowCaseView.Builder(QuestionsActivity.this)
                                                                                                                .focusOn(questionMarkButton)
                                                                                                                .customView(R.layout.fsc_title_with_skip_at_top, new OnViewInflateListener() {
                                                                                                                    @Override
                                                                                                                    public void onViewInflate(final FancyShowCaseView explanationShowcase, View inflatedView) {
                                                                                                                        TextView title = inflatedView.findViewById(R.id.fscv_title);
                                                                                                                        title.setText("If we wanted to read the DVSA explanation for this question we'd tap this button");

                                                                                                                        Button skipButton = inflatedView.findViewById(R.id.fscv_skip_button);
                                                                                                                        skipButton.setOnClickListener(new View.OnClickListener() {
                                                                                                                            @Override
                                                                                                                            public void onClick(View v) {
                                                                                                                                hideTutorialBlocker();
                                                                                                                                explanationShowcase.setDismissListener(null);
                                                                                                                                tutorialSkipped = true;
                                                                                                                                queue.skip();
                                                                                                                            }
                                                                                                                        });
                                                                                                                    }
                                                                                                                })
                                                                                                                .focusShape(FocusShape.CIRCLE)
                                                                                                                .disableOutsideTouch().build();
                                                                                                        queue.add(explanationShowcase);

                                                                                                        FancyShowCaseView nextButtonShowcase = new FancyShowCaseView.Builder(QuestionsActivity.this)
                                                                                                                .focusOn(nextQuestionButton)
                                                                                                                .customView(R.layout.fsc_title_with_skip_at_top, new OnViewInflateListener() {
                                                                                                                    @Override
                                                                                                                    public void onViewInflate(final FancyShowCaseView nextShowcaseInner, View inflatedView) {
                                                                                                                        TextView title = inflatedView.findViewById(R.id.fscv_title);
                                                                                                                        title.setText("For now let's move on to the next question. Tap the Next button");

                                                                                                                        Button skipButton = inflatedView.findViewById(R.id.fscv_skip_button);
                                                                                                                        skipButton.setOnClickListener(new View.OnClickListener() {
                                                                                                                            @Override
                                                                                                                            public void onClick(View v) {
                                                                                                                                hideTutorialBlocker();
                                                                                                                                nextShowcaseInner.setDismissListener(null);
                                                                                                                                tutorialSkipped = true;
                                                                                                                                queue.skip();
                                                                                                                            }
                                                                                                                        });
                                                                                                                    }
                                                                                                                }).focusShape(FocusShape.CIRCLE)
                                                                                                                .focusAnimated(false)
                                                                                                                .build();
                                                                                                        queue.add(nextButtonShowcase);

                                                                                                        int[] location = new int[2];
                                                                                                        nextQuestionButton.getLocationOnScreen(location);
                                                                                                        final int left = location[0];
                                                                                                        final int top = location[1];
                                                                                                        final int right = left + nextQuestionButton.getWidth();
                                                                                                        final int bottom = top + nextQuestionButton.getHeight();

                                                                                                        // A release inside the Next button's box dismisses
                                                                                                        // this highlight and performs a real Next click,
                                                                                                        // which moves the pager, or opens the results dialog
                                                                                                        // on the last page.
                                                                                                        nextButtonShowcase.setOnTouchListener(new View.OnTouchListener() {
                                                                                                            @Override
                                                                                                            public boolean onTouch(View v, MotionEvent event) {
                                                                                                                if (event.getAction() == MotionEvent.ACTION_UP) {
                                                                                                                    float x = event.getRawX();
                                                                                                                    float y = event.getRawY();

                                                                                                                    if (x >= left && x <= right && y <= bottom && y >= top) {
                                                                                                                        nextButtonShowcase.dismiss();

                                                                                                                        nextQuestionButton.performClick();

                                                                                                                        // After 700 ms the top bar is highlighted as the
                                                                                                                        // last step.
                                                                                                                        handler.postDelayed(new Runnable() {
                                                                                                                            @Override
                                                                                                                            public void run() {

                                                                                                                                RelativeLayout topBar = findViewById(R.id.top_panel);
                                                                                                                                new FancyShowCaseView.Builder(QuestionsActivity.this)
                                                                                                                                        .focusOn(topBar)
                                                                                                                                        .customView(R.layout.fsc_title_with_skip_at_bottom, new OnViewInflateListener() {
                                                                                                                                            @Override
                                                                                                                                            public void onViewInflate(final FancyShowCaseView showcase, View inflatedView) {
                                                                                                                                                TextView title = inflatedView.findViewById(R.id.fscv_title);
                                                                                                                                                title.setText("Practice test is great because you can finish it at any time without penalties. Let's jump to test results then");

                                                                                                                                                Button skipButton = inflatedView.findViewById(R.id.fscv_skip_button);
                                                                                                                                                skipButton.setOnClickListener(new View.OnClickListener() {
                                                                                                                                                    @Override
                                                                                                                                                    public void onClick(View v) {
                                                                                                                                                        hideTutorialBlocker();
                                                                                                                                                        showcase.setDismissListener(null);
                                                                                                                                                        tutorialSkipped = true;
                                                                                                                                                        showcase.dismiss();
                                                                                                                                                    }
                                                                                                                                                });
                                                                                                                                            }
                                                                                                                                        })
                                                                                                                                        .focusShape(FocusShape.ROUNDED_RECTANGLE)
                                                                                                                                        .disableOutsideTouch().focusAnimated(true)
                                                                                                                                        .dismissListener(new FancyShowCaseListener() {
                                                                                                                                            @Override
                                                                                                                                            public void onSkipped(String id) {

                                                                                                                                            }

                                                                                                                                            @Override
                                                                                                                                            public void onDismiss(String id) {
                                                                                                                                                hideTutorialBlocker();

                                                                                                                                                saveTestProgress();
                                                                                                                                                showResults();
                                                                                                                                            }
                                                                                                                                        })
                                                                                                                                        .build().show();
                                                                                                                            }
                                                                                                                        }, 700);
                                                                                                                    }
                                                                                                                }
                                                                                                                // Every touch on this highlight is consumed, so only
                                                                                                                // the release inside the button's box has any
                                                                                                                // effect.
                                                                                                                return true;
                                                                                                            }
                                                                                                        });
                                                                                                        queue.show();
                                                                                                    }
                                                                                                }, 700);

                                                                                            }
                                                                                        }
                                                                                        // Consumes all touches so nothing under the flag
                                                                                        // highlight reacts to them.
                                                                                        return true;
                                                                                    }
                                                                                });

                                                                                flagShowcase.show();
                                                                            }
                                                                        }, 700);
                                                                    }
                                                                }
                                                                // Consumes all touches so nothing under the answer
                                                                // highlight reacts to them.
                                                                return true;
                                                            }
                                                        });

                                                        answerShowcase.show();
                                                    }
                                                });

                                            }
                                        })
                                        .build()
                                        .show();
                            }
                        });
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {

        if (speech != null) {
            speech.stop();
            speech.shutdown();
        }

        super.onDestroy();
    }

    @Override
    public void onInit(int status) {

        if (status == TextToSpeech.SUCCESS) {
            float chosenSpeechRate = preferences.getFloat("chosen_speech_rate", 1);
            speech.setSpeechRate(chosenSpeechRate);

            String chosenAccent = preferences.getString("chosen_accent", "GB");

            int result = speech.setLanguage(new Locale("en", chosenAccent));

            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Toast.makeText(this, "Voice Over: dialect problems", Toast.LENGTH_SHORT).show();
            } else {
                startVoiceOver();
            }

        } else {
            Toast.makeText(this, "Voice Over: could not initialize", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        long testDuration = (System.currentTimeMillis() - startTimeMillis) / 1000;

        SharedPreferences.Editor editor = preferences.edit();

        long duration = preferences.getLong("overall_time_in_app", 0);
        duration += testDuration;
        editor.putLong("overall_time_in_app", duration);

        long timeInTests = preferences.getLong("overall_time_in_tests", 0);
        timeInTests += testDuration;
        editor.putLong("overall_time_in_tests", timeInTests);

        editor.apply();

        // Speaking an empty string with QUEUE_FLUSH cuts off any reading when the screen leaves
        // the foreground.
        if (voiceOverEnabled) {
            speak("");
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restarting the clock on every resume means each onPause only counts the stretch since
        // the last resume.
        startTimeMillis = System.currentTimeMillis();

        if (analyticsEnabled) {
            // Reports the screen to analytics only when it was created in onCreate.
            analytics.setCurrentScreen(this, "Test (Practice Test)", getClass().getSimpleName());
        }
        AppHelper.logMessage(this, "Test (Practice Test)");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        String whereClause = buildWhereClause(questions);
        String orderByClause = buildOrderByClause(questions);

        outState.putString("questions_where_clause", whereClause);
        outState.putString("questions_order_by_clause", orderByClause);

        outState.putSerializable("questions_marks", marks);
        outState.putSerializable("questions_clicked_ids", clickedAnswers);
        outState.putSerializable("questions_shown_first_time", shownFirstTime);
        outState.putSerializable("new_last_correct_attemtps", lastCorrectAttempts);

        outState.putBoolean("tutorial_skipped_or_completed", tutorialSkipped);
    }

    /**
     * Creates one QuestionFragment per question and records which fragment currently sits at each
     * position, so the activity can reach the visible page by its index.
     */
    public class QuestionsPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Position to live fragment; entries are added when a page is created or restored and
         * removed when it is destroyed, so only pages currently kept by the pager are listed.
         */
        private HashMap<Integer, Fragment> fragments;

        public QuestionsPagerAdapter(FragmentManager fm) {
            super(fm);

            fragments = new HashMap<>();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            fragments.remove(position);

            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return questions.size();
        }

        @Override
        public Fragment getItem(int position) {

            Question question = questions.get(position);
            QuestionFragment fragment = QuestionFragment.newInstance(question, showResultsInstantly);

            fragments.put(position, fragment);

            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A restored page comes back without getItem, so it is recorded here as well.
            Object fragment = super.instantiateItem(container, position);
            fragments.put(position, (Fragment) fragment);
            return fragment;
        }

        /**
         * Returns null for any position whose page is not currently instantiated, which is why
         * every caller checks for null.
         */
        public Fragment getFragment(int position) {
            return fragments.get(position);
        }
    }
}
