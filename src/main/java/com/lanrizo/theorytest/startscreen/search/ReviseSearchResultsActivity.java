/*
 * Lets the user page through questions matched by a search, loaded once from TestDatabase using
 * the SQL clauses carried in the launching intent, with each question shown by a QuestionFragment
 * in a CustomViewPager. Each page change updates a 1-based counter, a progress bar and the flag
 * button tint. Flagging toggles a question's state in the database, in memory and on the live
 * fragment. When voice over is enabled, a TextToSpeech engine reads each selected question once it
 * has initialised. The answer callbacks store nothing, and the time between resume and pause is
 * added to a running total in preferences.
 */
package com.lanrizo.theorytest.startscreen.search;

import settings.SelectionListener;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.database.TestDatabase;

import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.lanrizo.theorytest.auxiliary.CustomViewPager;
import com.lanrizo.theorytest.moto.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import review.Answer;
import review.Question;

import com.lanrizo.theorytest.questions.QuestionFragment;

public class ReviseSearchResultsActivity extends AppCompatActivity
        implements QuestionFragment.AnswerListener, SelectionListener, TextToSpeech.OnInitListener {

    private SharedPreferences sharedPreferences;
    private boolean analyticsEnabled;
    private FirebaseAnalytics firebaseAnalytics;
    private TestDatabase questionRepository;
    /**
     * Set on each resume and read on pause to measure one visible session.
     */
    private long startTime;
    /**
     * Loaded once in onCreate; pages, counter, flag state and speech all index this list by pager
     * position.
     */
    private List<Question> questions;
    private CustomViewPager viewPager;
    private QuestionPagerAdapter pagerAdapter;
    private TextView questionNumber;
    private ProgressBar progressBar;
    private ImageButton flagButton;
    private TextToSpeech tts;
    /**
     * Read from preferences; while it is false, tts stays null and nothing is spoken.
     */
    private boolean isTtsEnabled;
    /**
     * Becomes true only after the engine has initialised with a usable language, so speak is
     * silent until then.
     */
    private boolean isVoiceOverOn = false;

    /**
     * Takes the 1-based number of the shown question, and progress is that number's truncated
     * share of the total. For example, question 3 of 8 gives 300 / 8 = 37.5, stored as 37, and the
     * last question always gives 100.
     */
    private void updateQuestionNumber(int currentQuestionNumber) {
        int totalQuestions = pagerAdapter.getCount();
        String msg = String.format(getString(R.string.question_number), currentQuestionNumber,
                totalQuestions);
        questionNumber.setText(msg);
        int progress = (int)(currentQuestionNumber * 100.0f / totalQuestions);
        progressBar.setProgress(progress);
    }

    private void onExitClicked(View view) {
        // Uses the default back handling, which closes the screen.
        super.onBackPressed();
    }

    private void onPreviousClicked(View view) {
        viewPager.showPreviousPage();
    }

    private void onNextClicked(View view) {
        int currentItem = viewPager.getCurrentItem();
        // currentItem is 0-based, so with 5 questions position 4 is the last one: 4 + 1 < 5 fails
        // and a toast appears instead of a page change.
        if (currentItem + 1 < questions.size()) {
            viewPager.showNextPage();
        } else {
            Toast.makeText(this, "No more questions", Toast.LENGTH_SHORT).show();
        }
    }

    private void onFlagClicked(View view) {
        int currentPosition = viewPager.getCurrentItem();
        Question currentQuestion = questions.get(currentPosition);
        long questionId = currentQuestion.getId();
        // The question's label visibility doubles as its flag state, so each tap flips between
        // flagged and unflagged.
        boolean isCurrentlyFlagged = currentQuestion.isLabelVisible();
        boolean shouldFlag = !isCurrentlyFlagged;
        boolean isReviseHistoric = true;
        questionRepository.flagQuestion(questionId, shouldFlag, isReviseHistoric);
        // The in-memory Question is updated before updateFlagTint, which reads it to choose the
        // color; then the live fragment is told to show or hide its label.
        currentQuestion.setLabelVisible(shouldFlag);
        updateFlagTint(currentPosition);
        applyFragmentFlag(shouldFlag);
    }

    private void onQuestionMarkClicked(View view) {
        int currentPosition = viewPager.getCurrentItem();
        QuestionFragment currentFragment =
                (QuestionFragment) pagerAdapter.getCachedFragment(currentPosition);
        // Only a fragment the adapter currently holds can be finished; otherwise the tap does
        // nothing.
        if (currentFragment != null) {
            currentFragment.finishQuestion();
        }
    }

    /**
     * The clauses are passed as they are to TestDatabase.queryQuestions. The start position is a
     * 0-based page index.
     */
    public static Intent createIntent(Context origin, String whereClause, String orderByClause,
                                      int viewPagerStartPosition) {
        // The extra keys must match the ones read back in onCreate.
        Intent intent = new Intent(origin, ReviseSearchResultsActivity.class);
        intent.putExtra("questions_where_clause", whereClause);
        intent.putExtra("questions_order_by_clause", orderByClause);
        intent.putExtra("view_pager_start_position", viewPagerStartPosition);
        return intent;
    }

    private void startVoiceOver() {
        // The flag is set before speaking because speak does nothing while it is false.
        isVoiceOverOn = true;
        speakQuestion(viewPager.getCurrentItem());
    }

    /**
     * Builds the spoken text in this order: the question content, how many answers to choose, then
     * each non-empty answer with its number.
     */
    private void speakQuestion(int position) {
        StringBuilder sb = new StringBuilder();
        Question question = questions.get(position);
        sb.append(question.getContent());
        sb.append('\n');
        List<Answer> answers = question.getAnswers();
        int correctAnswersCount = 0;
        for (Answer answer : answers) {
            if (answer.isCorrect()) {
                correctAnswersCount++;
            }
        }
        // The singular wording is used only for exactly one correct answer; zero or several read
        // as, for example, "Choose 0 answers." or "Choose 2 answers."
        if (correctAnswersCount == 1) {
            sb.append("Choose 1 answer.\n");
        } else {
            sb.append("Choose ");
            sb.append(correctAnswersCount);
            sb.append(" answers.\n");
        }
        // Numbers come from list positions, so empty answers are skipped without renumbering:
        // answers A, empty, C are read as "Answer 1.A.Answer 3.C."
        for (int i = 0; i < answers.size(); i++) {
            String answerText = answers.get(i).getText();
            if (!TextUtils.isEmpty(answerText)) {
                sb.append("Answer ");
                sb.append(i + 1);
                sb.append('.');
                sb.append(answerText);
                sb.append('.');
            }
        }
        String toSpeak = sb.toString();
        speak(toSpeak);
    }

    private void speak(String toSpeak) {
        if (isVoiceOverOn) {
            // QUEUE_FLUSH drops whatever is still being read, so moving to another page cuts off
            // the previous question.
            tts.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    private void updateFlagTint(int currentPosition) {
        // Flagged questions use the theme's flagBarItemColor, and others use navBarTintColor, the
        // same color as the navigation buttons.
        if (questions.get(currentPosition).isLabelVisible()) {
            flagButton.setColorFilter(
                    AppHelper.getThemeAttrColor(ReviseSearchResultsActivity.this,
                            R.attr.flagBarItemColor));
        } else {
            flagButton.setColorFilter(
                    AppHelper.getThemeAttrColor(ReviseSearchResultsActivity.this,
                            R.attr.navBarTintColor));
        }
    }

    private void applyFragmentFlag(boolean shouldFlag) {
        // Targets the page currently shown; nothing happens if the adapter no longer holds its
        // fragment.
        int currentPosition = viewPager.getCurrentItem();
        QuestionFragment currentFragment =
                (QuestionFragment) pagerAdapter.getCachedFragment(currentPosition);
        if (currentFragment != null) {
            currentFragment.setLabelVisibility(shouldFlag);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is chosen before setContentView so the layout and the theme attributes read
        // below resolve against it.
        if (AppHelper.isNightModeOn(this)) {
            setTheme(R.style.DarkTheme);
        } else {
            setTheme(AppHelper.getThemeStyleRes(this));
        }
        setContentView(R.layout.activity_revise_search_results);
        sharedPreferences = getSharedPreferences("app_settings", MODE_PRIVATE);
        analyticsEnabled =
                sharedPreferences.getBoolean("analytics_enabled_current_value", true);
        // The analytics instance is obtained only when analytics is enabled, and onResume checks
        // the same flag before using it.
        if (analyticsEnabled) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }
        boolean arePrimaryCategoriesChosen =
                sharedPreferences.getBoolean("are_primary_categories_chosen", true);
        questionRepository = new TestDatabase(this, arePrimaryCategoriesChosen);
        // The extras are expected to come from createIntent; a missing start position reads as 0.
        Bundle extras = getIntent().getExtras();
        String whereClause = extras.getString("questions_where_clause");
        String orderByClause = extras.getString("questions_order_by_clause");
        questions = questionRepository.queryQuestions(whereClause, null, orderByClause, null);
        // configure questions view pager
        viewPager = findViewById(R.id.questions_viewpager);
        pagerAdapter = new QuestionPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        int startPosition = extras.getInt("view_pager_start_position");
        // The start page is set before the page listener is registered, so no onPageSelected
        // arrives for it, and the counter and flag tint are set by hand further down.
        viewPager.setCurrentItem(startPosition);
        // configure exit button
        Button exitButton = findViewById(R.id.exit_button);
        exitButton.setOnClickListener(this::onExitClicked);
        // configure the question number text view
        questionNumber = findViewById(R.id.question_number_textview);
        // configure the progress bar
        progressBar = findViewById(R.id.questions_count_progressbar);
        // API 21 and later tint the progress bar directly, while earlier versions recolor its
        // progress drawable instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressBar.setProgressTintList(
                    ColorStateList.valueOf(AppHelper.getThemeAttrColor(this,
                            R.attr.horizontalProgressBarColor)));
        } else {
            Drawable progressDrawable = progressBar.getProgressDrawable();
            progressDrawable.setColorFilter(AppHelper.getThemeAttrColor(this,
                    R.attr.horizontalProgressBarColor), PorterDuff.Mode.SRC_IN);
        }
        // Pager positions are 0-based and the counter is 1-based, hence the + 1.
        updateQuestionNumber(startPosition + 1);
        // configure previous button
        Button previousButton = findViewById(R.id.previous_question_button);
        Drawable[] drawables = previousButton.getCompoundDrawables();
        // Compound drawables come as left, top, right and bottom; only the sides actually set are
        // tinted, and the null ones are skipped.
        for (Drawable drawable : drawables) {
            if (drawable != null) {
                drawable.setColorFilter(AppHelper.getThemeAttrColor(this,
                        R.attr.navBarTintColor), PorterDuff.Mode.SRC_ATOP);
            }
        }
        previousButton.setOnClickListener(this::onPreviousClicked);
        // configure next button
        Button nextButton = findViewById(R.id.next_question_button);
        drawables = nextButton.getCompoundDrawables();
        for (Drawable drawable : drawables) {
            if (drawable != null) {
                drawable.setColorFilter(AppHelper.getThemeAttrColor(this,
                        R.attr.navBarTintColor), PorterDuff.Mode.SRC_ATOP);
            }
        }
        nextButton.setOnClickListener(this::onNextClicked);
        // configure flag button
        flagButton = findViewById(R.id.flag_button);
        updateFlagTint(startPosition);
        flagButton.setOnClickListener(this::onFlagClicked);
        // configure question mark button
        Button questionMarkButton = findViewById(R.id.question_mark_button);
        questionMarkButton.setOnClickListener(this::onQuestionMarkClicked);
        // configure view pager behaviour
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The counter, the flag tint and, when enabled, the speech follow every page
                // change.
                updateQuestionNumber(position + 1);
                updateFlagTint(position);
                if (isTtsEnabled) {
                    speakQuestion(position);
                }
            }
        });
        // configure text to speech if enabled
        isTtsEnabled = sharedPreferences.getBoolean("voice_over_enabled", false);
        if (isTtsEnabled) {
            // The engine reports back through onInit, and nothing is spoken before that callback
            // succeeds.
            tts = new TextToSpeech(this, this);
        }
    }

    @Override
    protected void onDestroy() {
        // tts is null when voice over is disabled; stop ends speech and shutdown releases the
        // engine.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            // The rate defaults to normal speed 1.0, and the accent is a country code paired with
            // English, defaulting to the UK.
            float speechRate = sharedPreferences.getFloat("chosen_speech_rate", 1.0f);
            tts.setSpeechRate(speechRate);
            String countryCode =
                    sharedPreferences.getString("chosen_accent", Locale.UK.getCountry());
            int langValue = tts.setLanguage(new Locale("en", countryCode));
            // A missing or unsupported dialect leaves voice over off, so pages are never read
            // aloud in this session.
            if (langValue == TextToSpeech.LANG_MISSING_DATA ||
                    langValue == TextToSpeech.LANG_NOT_SUPPORTED) {
                Toast.makeText(this, "Voice Over: dialect problems",
                        Toast.LENGTH_SHORT).show();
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
        long msecsInSession = System.currentTimeMillis() - startTime;
        // Only whole seconds are kept: 65,900 ms adds 65 to the stored total, and the fraction is
        // dropped on each pause.
        long secsInSession = msecsInSession / 1000;
        long persistedTime = sharedPreferences.getLong("overall_time_in_app", 0);
        long newTime = persistedTime + secsInSession;
        sharedPreferences.edit().putLong("overall_time_in_app", newTime).apply();
        // stop text-to-speech
        if (isTtsEnabled) {
            // An empty text flushes the queue, cutting off any question still being read while the
            // screen is paused.
            speak("");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resets the session start that onPause measures from.
        startTime = System.currentTimeMillis();
        if (analyticsEnabled) {
            firebaseAnalytics.setCurrentScreen(this, "Test (Search)",
                    ReviseSearchResultsActivity.this.getClass().getSimpleName());
        }
        String activityName = "Test (Search)";
        AppHelper.logMessage(this, activityName);
    }

    @Override
    public void onSelected(String selection) {

    }

    // Revising search results keeps no score or picks.
    @Override
    public void saveScore(long questionId, String questionTitle, int score) {}

    @Override
    public void saveAnswerStatus(long questionId, String questionTitle, int status) {}

    @Override
    public void refreshQuestion(long questionId, String questionTitle) {}

    @Override
    public void saveClickedAnswers(long questionId, String questionTitle, List<Answer> clickedAnswers) {}

    /**
     * Keeps a position-to-fragment map next to FragmentStatePagerAdapter's own state so the
     * activity can reach the fragment of the shown page for flagging and finishing.
     */
    private class QuestionPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Fragments by position. instantiateItem adds an entry, and destroyItem removes it before
         * calling super, so getCachedFragment returns null for pages not currently held.
         */
        private HashMap<Integer, Fragment> fragments;

        public QuestionPagerAdapter(FragmentManager fm) {
            super(fm);
            fragments = new HashMap<>();
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position,
                      @NonNull Object object) {
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            // The page count is the question list size, so pager positions equal list indexes.
            return questions.size();
        }

        @Override
        public Fragment getItem(int position) {
            Question question = questions.get(position);
            QuestionFragment fragment = QuestionFragment.newInstance(question, true);
            // Recorded as soon as the fragment is created, so the map covers fresh pages as well
            // as restored ones.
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

        public Fragment getCachedFragment(int position) {
            return fragments.get(position);
        }
    }
}
