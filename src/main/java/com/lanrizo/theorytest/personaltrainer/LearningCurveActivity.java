package com.lanrizo.theorytest.personaltrainer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import app.database.AnswerRecord;
import app.database.TestDatabase;

import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.lanrizo.theorytest.moto.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Plots progress toward answering every question correctly N times in a row. It fits a power curve
 * to that progress to estimate when full progress is reached.
 */
public class LearningCurveActivity extends AppCompatActivity implements
        PersonalGoalDialog.OnGoalSelectedListener {

    private int personalTarget;
    private boolean analyticsEnabled;

    private SharedPreferences prefs;
    private FirebaseAnalytics analytics;
    private Toolbar toolbar;
    private TextView infoText, goalText;

    private LearningCurveGraph graph;
    private TestDatabase progressStore;
    private List<List<AnswerRecord>> answerHistory; // grouped answer records, each list in chron. order
    private Double fitScale = 0.0;          // scale factor in the equation of the trend curve
    private Double fitSlope = 0.0;          // exponent in the equation of the trend curve
    private long finishDateMillis = 0;      // estimated date (ms. since Jan 1, 1970) at which the
                                            // trend curve reaches full progress

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // analytics is created only when the setting is on (default true). onResume checks
        // analyticsEnabled before using it.
        if (analyticsEnabled = (prefs = getSharedPreferences("app_settings", MODE_PRIVATE))
                .getBoolean("analytics_enabled_current_value", true)) {
            analytics = FirebaseAnalytics.getInstance(this);
        }

        boolean primaryCategoriesChosen = prefs.getBoolean("are_primary_categories_chosen", true);
        // Defaults to 2. getGoalLabel accepts only 1..10 and throws for any other stored value.
        personalTarget = prefs.getInt("personal_target", 2);

        if (AppHelper.isNightModeOn(this)) {
            setTheme(R.style.DarkTheme);
        } else {
            setTheme(AppHelper.getThemeStyleRes(this));
        }
        // The theme is set before setContentView so the layout is inflated with it.
        setContentView(R.layout.activity_learning_curve);

        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        infoText = findViewById(R.id.learning_curve_info_textview);

        goalText = findViewById(R.id.personal_goal_textview);
        goalText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fm = getSupportFragmentManager();
                PersonalGoalDialog dialog = PersonalGoalDialog.newInstance(personalTarget);
                dialog.show(fm, "choosePersonalGoalDialogFragment");
            }
        });

        updateGoalText(personalTarget);

        graph = findViewById(R.id.learning_curve_graph);

        progressStore = new TestDatabase(this, primaryCategoriesChosen);
        // updateGraph reads the first and last record of each group, so every group must be
        // non-empty and sorted by time.
        answerHistory = progressStore.getAnswerLogGroups();

        updateGraph(personalTarget);
    }

    // Fits the line y = b + a * x to the given points with linear least squares.
    // The points are log10 values, so the fitted curve is Y = 10 ^ b * X ^ a;
    // the exponent a is stored in fitSlope and 10 ^ b in fitScale.
    private void fitLogLinearCurve(List<Map.Entry<Double, Double>> pastProgressList) {
        double a;   // slope of the fitted line
        double b;   // intercept of the fitted line

        double sumX = 0;
        double sumY = 0;
        double meanX;
        double meanY;
        double deviationProductSum = 0;
        double squaredDeviationSum = 0;

        for (Map.Entry<Double, Double> currentElement: pastProgressList) {
            sumX += currentElement.getKey();
            sumY += currentElement.getValue();
        }
        meanX = sumX / pastProgressList.size();
        meanY = sumY / pastProgressList.size();

        for (Map.Entry<Double, Double> currentElement : pastProgressList) {
            deviationProductSum += (currentElement.getKey() - meanX) * (currentElement.getValue() - meanY);
            squaredDeviationSum += Math.pow(currentElement.getKey() - meanX, 2);
        }
        // With one point, or all points at the same x, both sums are 0 and a becomes NaN (0/0).
        // The caller checks for NaN before using the fit.
        a = deviationProductSum / squaredDeviationSum;
        // Example: points (1,1) and (2,3) give means 1.5 and 2, sums 1 and 0.5, a = 2, b = -1, so
        // fitScale = 0.1.
        b = meanY - a * meanX;

        fitSlope = a;
        fitScale = Math.pow(10, b);
    }

    /**
     * Maps a target of 1..10 to its displayed label. Any other value throws.
     */
    private String getGoalLabel(int personalTargetValue) {

        switch (personalTargetValue) {
            case 1:
                return "One time";
            case 2:
                return "Two times in a row";
            case 3:
                return "Three times in a row";
            case 4:
                return "Four times in a row";
            case 5:
                return "Five times in a row";
            case 6:
                return "Six times in a row";
            case 7:
                return "Seven times in a row";
            case 8:
                return "Eight times in a row";
            case 9:
                return "Nine times in a row";
            case 10:
                return "Ten times in a row";
            default:
                throw new RuntimeException("personalGoalValue is invalid");
        }
    }

    private void updateGraph(int targetValue) {

        int size = answerHistory.size();

        // If there are no results to display, show the placeholder and exit the function
        if (size <= 0) {
            TextView noResultsText = findViewById(R.id.no_results_yet_textview);
            noResultsText.setVisibility(View.VISIBLE);
            findViewById(R.id.no_results_view).setVisibility(View.VISIBLE);
            graph.setNoResultsCase(true);
            return;
        }

        int totalQuestions = progressStore.countQuestionsInTopics();

        List<AnswerRecord> currentAnswers;
        // log10 points for the trend fit
        List<Map.Entry<Double, Double>> selfTrainingHistory = new ArrayList<>();

        // earliest date from the complete set of dates, ms. since Jan 1, 1970, 00:00:00.000
        long earliestDate = System.currentTimeMillis();
        // latest date from the complete set of dates, ms. since Jan 1, 1970, 00:00:00.000
        long latestDate = 0;

        double maxProgress = 0.0;

        // a sorted map of progress keyed by time elapsed since the earliest date, in ms.
        TreeMap<Long, Double> metricsDataMap = new TreeMap<>();
        // a sorted map keyed by answer date, ms. since Jan 1, 1970, 00:00:00.000
        TreeMap<Long, TreeMap<String, Double>> metricsDataSumBySubjectMap = new TreeMap<>();
        HashMap<String, Double> lastValueMap = new HashMap<>();

        // Full progress means every question holds a streak of targetValue. For example, 200
        // questions with target 2 require 400.
        long leastRequiredNumberOfCorrectlyAnswered = totalQuestions * targetValue;

        // For each group of answer records
        for (int i = 0 ; i < size ; i++) {
            currentAnswers = answerHistory.get(i);
            // a sorted map keyed by answer date, ms. since Jan 1, 1970, 00:00:00.000
            TreeMap<Long, Double> chronologicalHistoryOfCorrectlyAnswered = new TreeMap<>();

            // earliestDate starts at now, so any past record lowers it. Only the first and last
            // record of each group are compared.
            earliestDate = earliestDate > currentAnswers.get(0).getTimestamp()
                            ? currentAnswers.get(0).getTimestamp() : earliestDate;

            latestDate = latestDate < currentAnswers.get(currentAnswers.size()-1).getTimestamp()
                            ? currentAnswers.get(currentAnswers.size()-1).getTimestamp() : latestDate;

            double consecutiveCorrectlyAnswered = 0;

            for (int j = 0 ; j < currentAnswers.size() ; j++) {

                // delta is either +1 (if the question had been answered correctly) or -1
                // (otherwise)
                double newScore = currentAnswers.get(j).getScore() > 0 ? +1 : -1;

                // A correct answer raises the streak by one, capped at targetValue, and a wrong
                // one resets it to 0. With target 2, the answers correct, correct, correct, wrong,
                // correct give 1, 2, 2, 0, 1.
                if (newScore > 0) {
                    if (consecutiveCorrectlyAnswered < targetValue) {
                        if (consecutiveCorrectlyAnswered < 0) {
                            consecutiveCorrectlyAnswered = newScore;
                        } else {
                            consecutiveCorrectlyAnswered += newScore;
                        }
                        if (consecutiveCorrectlyAnswered > targetValue) {
                            // max value of consecutive correctly answered questions should not be
                            // higher than the target value to answer correctly consecutively
                            // N times
                            consecutiveCorrectlyAnswered = targetValue;
                        }
                    }
                } else {
                    consecutiveCorrectlyAnswered = 0;
                }
                // Records in one group with the same timestamp overwrite each other, so the last
                // one is kept.
                chronologicalHistoryOfCorrectlyAnswered.put(currentAnswers.get(j).getTimestamp(),
                                                            consecutiveCorrectlyAnswered);
            }
            // Each group is treated as one question, identified by its first record's id. Its
            // running contribution starts at 0.
            lastValueMap.put(currentAnswers.get(0).getQuestionId(), 0.0);

            // create a map of dates and accumulated correctly answered questions based on its date
            for (Map.Entry<Long, Double> entry : chronologicalHistoryOfCorrectlyAnswered.entrySet()) {
                long date = entry.getKey();

                double streak = entry.getValue();

                // Streaks of different questions at the same timestamp share one inner map.
                TreeMap<String, Double> partialScoreMap = metricsDataSumBySubjectMap.get(date);

                if (partialScoreMap != null) {
                    partialScoreMap.put(currentAnswers.get(0).getQuestionId(), streak);
                } else {
                    partialScoreMap = new TreeMap<>();
                    partialScoreMap.put(currentAnswers.get(0).getQuestionId(), streak);
                    metricsDataSumBySubjectMap.put(date, partialScoreMap);
                }
            }
        }

        // if there has been no data yet, exit the function.
        size = metricsDataSumBySubjectMap.size();
        if (size <= 0) {
            return;
        }

        double finalData = 0;

        // Dates are walked in ascending order. finalData stays equal to the sum of every
        // question's current streak: a rise adds the difference, and a reset subtracts the old
        // value. For example, a streak going 1→2 adds 1, and 2→0 subtracts 2.
        for (Map.Entry<Long, TreeMap<String, Double>> dateEntry : metricsDataSumBySubjectMap.entrySet()) {
            long date = dateEntry.getKey();

            for (Map.Entry<String, Double> questionEntry : dateEntry.getValue().entrySet()) {
                String questionID = questionEntry.getKey();
                Double currentData = questionEntry.getValue();

                if (currentData > 0) {
                    finalData += (currentData - lastValueMap.get(questionID));
                    lastValueMap.put(questionID, currentData);
                } else {
                    finalData -= lastValueMap.get(questionID);
                    lastValueMap.put(questionID, currentData);
                }
            }

            // Fraction of the required total. For example, 150 of 400 gives 0.375.
            double progress = finalData / leastRequiredNumberOfCorrectlyAnswered;

            // Only positive progress is kept, keyed by ms since earliestDate. This also keeps the
            // later log10 values finite.
            if (progress > 0) {
                metricsDataMap.put(date - earliestDate, progress);
                if (progress > maxProgress) {
                    // update the maximum progress value for this user
                    maxProgress = progress;
                }
            }
        }

        List<Map.Entry<Long, Double>> selfTrainingIntervalList =
                new ArrayList<>(metricsDataMap.entrySet());

        int length = selfTrainingIntervalList.size();

        if (length > 0) {

            // TreeMap order puts the greatest elapsed time last.
            long maxPointX = selfTrainingIntervalList.get(length - 1).getKey();

            final int numberOfIntervals = 24;
            // Example: a span of 48 h gives a 2 h step and a 1 h half-window. The step is at least
            // 1 ms, so the walk below always moves on.
            long pointDeltaX = Math.max(1, maxPointX / numberOfIntervals);
            final long intervalLength = pointDeltaX / 2;
            long tempMinX = maxPointX - pointDeltaX;

            List<Map.Entry<Long, Double>> progressPoints = new ArrayList<>(selfTrainingIntervalList);

            // resampling the progress data at equally spaced points, going backwards from the
            // latest one; points without a recorded value in their interval are interpolated
            selfTrainingIntervalList = new ArrayList<>();

            int index = progressPoints.size() - 1;
            double maxPointY = 0;
            double pointDeltaY = 0;
            boolean useNumberOfPointsInInterval = false;

            // Walks the sample points from the latest toward 0, one step at a time. It stops once
            // a sample lies more than half a step below 0, or once the recorded points run out. A
            // single point at 0 (one session's logs) still gives one sample.
            while (tempMinX + intervalLength >= 0 || selfTrainingIntervalList.isEmpty()) {
                Map.Entry<Long, Double> interval = progressPoints.get(index);
                long currentKey = interval.getKey();
                Double currentValue = interval.getValue();

                // A sample takes the value of the recorded point in (tempMinX, maxPointX]. When
                // there is none, the value steps linearly toward the next older recorded point.
                if (currentKey <= maxPointX) {
                    if (currentKey > tempMinX) {
                        selfTrainingIntervalList.add(0,
                                new AbstractMap.SimpleEntry<>(maxPointX, currentValue));
                        maxPointY = currentValue;
                        if (index <= 0) {
                            break;
                        }
                        index--;
                        useNumberOfPointsInInterval = false;
                    } else {
                        if (!useNumberOfPointsInInterval) {
                            int numberOfPointsInInterval = 1;
                            // Counts the samples down to that older point, plus one. If the point
                            // lies within the next step, the count is 2 and this sample gets the
                            // midpoint of the two values.
                            for (long p = tempMinX; currentKey <= p; p -= pointDeltaX) {
                                numberOfPointsInInterval++;
                            }
                            pointDeltaY = (currentValue - maxPointY) / numberOfPointsInInterval;
                            useNumberOfPointsInInterval = true;
                        }
                        maxPointY += pointDeltaY;
                        selfTrainingIntervalList.add(0, new AbstractMap.SimpleEntry<>(maxPointX, maxPointY));
                    }
                    maxPointX = tempMinX;
                    tempMinX -= pointDeltaX;
                } else {
                    // This point is newer than the current sample, so the walk moves on to older
                    // points.
                    if (index <= 0) {
                        break;
                    }
                    index--;
                    useNumberOfPointsInInterval = false;
                }
            }

            length = selfTrainingIntervalList.size();

            // Prepare data and load into a log-log regressor
            for (int m = 0; m <= length - 1; m++) {
                // Both values are positive here, since only progress > 0 was kept.
                final double xLog = Math.log10(selfTrainingIntervalList.get(m).getKey());
                final double yLog = Math.log10(selfTrainingIntervalList.get(m).getValue());
                selfTrainingHistory.add(new AbstractMap.SimpleEntry<>(xLog, yLog));
            }

            fitLogLinearCurve(selfTrainingHistory);

            // The fitted curve is y = fitScale * x ^ fitSlope; the finish date is left unchanged
            // if the parameters are not numbers
            if (!fitScale.isNaN() && !fitSlope.isNaN()) {
                try {
                    // the curve reaches full progress (y = 1) at
                    // x = 10 ^ (-log10(fitScale) / fitSlope), in ms. since the earliest date
                    finishDateMillis = (long) (Math.pow(10.0, -Math.log10(fitScale) / fitSlope));
                    // Converts elapsed time to epoch ms.
                    finishDateMillis += earliestDate;

                    Date finishDay = new Date(finishDateMillis);
                    Locale en = Locale.ENGLISH;
                    Calendar calFinishDate = Calendar.getInstance(en);
                    calFinishDate.setTimeInMillis(finishDateMillis);

                    // only displaying dates up to five years from now; a later one clears the date
                    // shown for an earlier goal
                    if (calFinishDate.get(Calendar.YEAR) <= Calendar.getInstance(en).get(Calendar.YEAR) + 5) {
                        String formattedDate = new SimpleDateFormat("MMM dd, yyyy", en).format(finishDay);
                        TextView finishDate = findViewById(R.id.finish_date_actual_date_textview);
                        finishDate.setText(formattedDate);
                    } else {
                        ((TextView) findViewById(R.id.finish_date_actual_date_textview)).setText("");
                    }
                } catch (Exception e) {
                    // Any failure while computing or formatting the date resets it to 0.
                    finishDateMillis = 0;
                }
            }
        } else {
            // With no positive progress, a single point at 0% spanning the records gives the graph
            // a list to draw.
            long x = latestDate - earliestDate;
            double y = 0.0;

            selfTrainingIntervalList.add(0, new AbstractMap.SimpleEntry<>(x, y));
        }

        // Keeps the graph's axis top above zero. 0.01 becomes 1%, which the graph rounds up to 4%.
        if (maxProgress <= 0.0) {
            maxProgress = 0.01;
        }

        // The graph takes its maximum in percent but the list as fractions. It multiplies the list
        // values by 100 itself.
        graph.setMaxProgress(maxProgress * 100);
        graph.setPastProgressList(selfTrainingIntervalList);

        long now = System.currentTimeMillis();
        // The x axis ends at now, measured from the same origin as the list keys.
        graph.setNowSinceMinimumDate(now - earliestDate);
        graph.invalidate();
    }

    private void updateGoalText(int goal) {
        String goalStr = getGoalLabel(goal);
        String infoStr = "The graph above shows your progress towards achieving your personal goal of " +
                "answering each question correctly "
                + goalStr.toLowerCase() + "\n\nPERSONAL GOAL\nTO ANSWER EACH QUESTION CORRECTLY";
        infoText.setText(infoStr);
        goalText.setText(goalStr);
    }

    /**
     * Saves the new goal and redraws, since progress depends on targetValue.
     */
    @Override
    public void onGoalSelected(int goal) {

        // Update user's personally chosen goal
        personalTarget = goal;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("personal_target", goal);
        editor.apply();

        updateGoalText(goal);
        updateGraph(goal);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        toolbar.setTitle("Learning curve (beta)");

        if (analyticsEnabled) {
            analytics.setCurrentScreen(this, "Learning Curve",
                    getClass().getSimpleName());
        }

        AppHelper.logMessage(this, "Learning Curve");
    }
}
