/*
 * Shows a finished test's results as a filterable list and prints them as a PDF. onCreate loads
 * questions from TestDatabase using the where and order-by clauses that the static factories put
 * in the intent. It binds those questions and their marks to a ReviewAdapter, and a tapped
 * question opens QuestionsReviewActivity on clauses rebuilt from the questions on screen. The
 * inner PdfPrintAdapter's onLayout builds one reusable question view tree and counts pages.
 * onWrite must come after it: it reuses those views and snapshots to draw a chart page, then
 * question pages using the same page-break rule. In tutorial mode a chain of showcase overlays
 * runs through request code 5018.
 */
package com.lanrizo.theorytest.questions;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.pdf.PdfDocument;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.lanrizo.theorytest.auxiliary.ItemClickSupport;
import com.lanrizo.theorytest.auxiliary.fancyshowcase.FancyShowCaseQueue;
import com.lanrizo.theorytest.auxiliary.fancyshowcase.FancyShowCaseView;
import com.lanrizo.theorytest.auxiliary.fancyshowcase.FocusShape;
import com.lanrizo.theorytest.auxiliary.fancyshowcase.OnViewInflateListener;
import com.lanrizo.theorytest.moto.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import casestudies.CaseStudy;
import casestudies.CaseStudyAnswer;
import app.database.TestDatabase;
import holders.AnswerViewHolder;
import info.hoang8f.android.segmented.SegmentedGroup;
import review.Answer;
import review.ChartViewHolder;
import review.Question;
import review.ReviewAdapter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The fields are filled in onCreate from the extras written by createBaseIntent and its two
 * wrappers. The print adapter and the click handlers read them later, so both paths assume
 * onCreate has finished and that questions, marks and clickedIds are non-null.
 */
public class ResultsActivity extends AppCompatActivity {

    /**
     * Maps a question id to a status code. The PDF writer reads 1 as correct, -1 as wrong and any
     * other value as not attempted. The same map object is passed to ReviewAdapter and to the
     * review intents.
     */
    private HashMap<Long, Integer> marks;
    /**
     * Maps a question id to the ids of the answers the user tapped. A question can lack an entry,
     * which containsId treats as an empty selection.
     */
    private HashMap<Long, List<Long>> clickedIds;
    /**
     * Holds questions in the order given by the order-by extra. The case-study pass in onCreate
     * overwrites their content in place before the adapter sees them.
     */
    private List<Question> questions;
    private ReviewAdapter adapter;
    /**
     * Passed through to ReviewAdapter, where the first-time filter button uses it.
     */
    private HashMap<Long, Integer> shownFirstTime;
    /**
     * Read from the mock-test extra with a default of false, so intents built by
     * createCaseStudiesIntent always leave it false.
     */
    private boolean resultsForMockTest;
    private FirebaseAnalytics firebaseAnalytics;
    private SharedPreferences prefs;
    /**
     * Built once in onCreate as the day of the month, the full English month name, the four-digit
     * year, " at ", and the time on a 24-hour clock. It is printed on the PDF chart page.
     */
    private String dateTimeText;
    private ArrayList<CaseStudy> selectedCaseStudies;
    /**
     * True only when the case-study extra holds at least one entry. The item-click handler uses it
     * to choose the review intent.
     */
    private boolean hasCaseStudies = false;
    /**
     * Makes the layout-change listener build the first tutorial queue once, even though the
     * listener fires on every later layout.
     */
    private boolean tutorialStarted;
    private boolean analyticsEnabled;
    private boolean crashReportsEnabled;
    /**
     * Set by any skip button in the tutorial overlays and kept across recreation by
     * onSaveInstanceState. A restored true stops onCreate before it sets up the tutorial.
     */
    private boolean tutorialSkippedOrCompleted;
    /**
     * Set in onResume and read in onPause to add the time spent on this screen to the stored
     * total.
     */
    private long startTimeMillis;

    /**
     * Copies the map entry by entry, so later puts or removes on marks do not change the snapshot
     * the print adapter counts and draws from.
     */
    public HashMap<Long, Integer> getMarksCopy(){
        HashMap<Long, Integer> marksCopy = new HashMap<>();
        for (Map.Entry<Long, Integer> entry : marks.entrySet()){
            long key = entry.getKey();
            int value = entry.getValue();
            marksCopy.put(key, value);
        }
        return marksCopy;
    }
    /**
     * Called by onLayout so the PDF numbers and paginates questions from a list that later changes
     * to the activity's list cannot resize during a background pass.
     */
    public List<Question> getQuestionsCopy(){
        // Shallow copy: a new list holding the same Question objects
        List<Question> questionsCopy = new ArrayList<>(this.questions);
        return questionsCopy;
    }

    /**
     * An inner class, so it can read clickedIds, adapter and dateTimeText directly. onLayout
     * builds the template views, page sizes and snapshots in its fields. onWrite draws with those
     * same objects, so a write needs a completed layout with the same attributes first. The views
     * are created and measured on an AsyncTask thread pool worker, not on the main thread.
     */
    private class PdfPrintAdapter extends PrintDocumentAdapter{
        /**
         * Set in the layout task's onPreExecute. onWrite builds its PrintedPdfDocument from it.
         */
        private PrintAttributes printAttrs;
        /**
         * A configuration context whose density is the printer's dpi. It is rebuilt only when that
         * dpi changes. Every view and inflater in the adapter comes from it.
         */
        private Context context;
        private LayoutInflater inflater;
        private LinearLayout questionContainer;
        private LinearLayout questionLayout;
        private TextView questionLabel;
        private ImageView questionImage;
        private TextView questionContent;
        /**
         * answerViews and answerHolders are parallel lists: index i in both refers to the same
         * inflated answer row. They only grow within one layout pass and are cleared when a new
         * pass rebuilds the views.
         */
        private List<View> answerViews = new ArrayList<>();
        private List<AnswerViewHolder> answerHolders = new ArrayList<>();
        private TextView explanationText;
        private int pageCount;
        /**
         * The gap in points between two question items, derived from the page height. For a page
         * 841 points tall, 0.25 * 841 / 11.69 ≈ 17.98, which truncates to 17.
         */
        private int spacing;
        private int correctColor;
        private int wrongColor;
        /**
         * The content size in printer pixels from the previous onLayout. Both start at 0, so the
         * first layout always counts as changed unless the content size is itself 0.
         */
        private int lastWidth;
        private int lastHeight;
        /**
         * Page size in points at 72 per inch, taken from the media size in thousandths of an inch.
         * For example, 11690 mils becomes (int)(11.69 * 72) = 841.
         */
        private int pageWidthPoints;
        private int pageHeightPoints;
        /**
         * Written by the layout task's onPostExecute on the main thread. onLayout returns it
         * unchanged when the content size has not moved.
         */
        private PrintDocumentInfo documentInfo;
        /**
         * Snapshots taken at the start of each changed layout. onWrite uses them, not the live
         * activity fields, so its page breaks line up with the counted ones.
         */
        private HashMap<Long, Integer> attemptMarks;
        private List<Question> pageQuestions;
        private int margin;
        /**
         * The width available to a question item: the measured container width minus the padding
         * on both sides. For example, 595 - 2 * 35 = 525 points.
         */
        private int contentWidth;

        /**
         * Scans the list with a primitive comparison, so each Long is unboxed and compared by
         * value. A null list, meaning no clicks were recorded for the question, returns false.
         */
        private boolean containsId(List<Long> longs, long idLong){
            if (longs == null){
                return false;
            }
            for (int i = 0; i < longs.size(); i++){
                // Comparing against the primitive idLong unboxes the element. Comparing two Long
                // objects here would compare references instead.
                if (longs.get(i) == idLong){
                    return true;
                }
            }
            return false;
        }
        /**
         * Turns the page numbers written by onWrite into PageRange objects. The array's values
         * arrive in increasing order, and each run whose values differ by at most 1 becomes one
         * range. For example, values 0, 1, 2, 5, 6 become [0-2] and [5-6]. An empty array gives an
         * empty result.
         */
        private PageRange[] toPageRanges(SparseIntArray pages){
            List<PageRange> pageRanges = new ArrayList<PageRange>();
            int size = pages.size();
            for (int i = 0; i < size; i++){
                int start = pages.valueAt(i);
                int end = start;
                // Merge consecutive page numbers into one range
                while (i + 1 < size && pages.valueAt(i + 1) - end <= 1){
                    i++;
                    end = pages.valueAt(i);
                }
                // The outer i++ then moves past the last value already merged, so each value lands
                // in exactly one range.
                pageRanges.add(new PageRange(start, end));
            }
            PageRange[] finalPageRanges = new PageRange[pageRanges.size()];
            pageRanges.toArray(finalPageRanges);
            return finalPageRanges;
        }
        /**
         * Checks whether the page lies in any range, with both ends inclusive. PageRange.ALL_PAGES
         * spans 0 to Integer.MAX_VALUE, so a request for all pages matches every page number.
         */
        private boolean isPageInRanges(PageRange[] pageRanges, int page){
            for (PageRange range : pageRanges){
                if (range.getStart() <= page && range.getEnd() >= page){
                    return true;
                }
            }
            return false;
        }
        /**
         * Builds one answer row sized to the page height. Every size derives from a base unit of
         * 0.28 * pageHeight / 11.69. For a page 841 points tall, the unit is 20, so the row
         * padding is 15 by 5, the marker is 20 square with a 10 right margin, the border is 2, the
         * corner radius is 4, and an answer image is at most 60 tall.
         */
        private View createAnswerView(ViewGroup parent, LayoutInflater inflater, int pageHeight){
            // The int and float copies keep the same truncated unit, so each derived size is a
            // whole-number fraction of it.
            int answerViewSizePx = (int)(0.28 * pageHeight / 11.69);
            float answerViewSize = answerViewSizePx;
            // Inflate the answer layout used for PDF print
            View answerView = inflater.inflate(R.layout.pdf_item_answer, parent, false);
            AnswerViewHolder holder = new AnswerViewHolder(answerView);
            // Setting answer container's padding
            int paddingHorizontalAnswer = (int)(0.75f * answerViewSize);
            int paddingVerticalAnswer = (int)(0.25f * answerViewSize);
            answerView.setPadding(paddingHorizontalAnswer, paddingVerticalAnswer, paddingHorizontalAnswer, paddingVerticalAnswer);
            // Setting the width and height for the marker image view
            LinearLayout.LayoutParams markerParams = new LinearLayout.LayoutParams(answerViewSizePx, answerViewSizePx);
            markerParams.gravity = Gravity.CENTER_VERTICAL;
            int markMarginRight = (int)(0.5f * answerViewSize);
            markerParams.setMargins(0, 0, markMarginRight, 0);
            holder.markerView.setLayoutParams(markerParams);
            // Setting marker's background drawable
            GradientDrawable d = new GradientDrawable();
            d.setShape(GradientDrawable.RECTANGLE);
            // The border width is a tenth of the unit, and the corner radius below is a fifth of
            // it.
            d.setStroke((int)(0.1 * answerViewSize), Color.parseColor("#ffd9d9d9"));
            d.setCornerRadius((float)(0.2 * answerViewSize));
            holder.markerView.setBackground(d);
            // Setting the maximum height of the image view for image as answer, setting padding
            int imageViewMaxSize = answerViewSizePx * 3;
            holder.imageView.setMaxHeight(imageViewMaxSize);
            // The image keeps a full unit of left padding and a tenth of a unit on the other three
            // sides.
            int paddingImageViewDp = (int)(0.1f * answerViewSize);
            holder.imageView.setPadding(answerViewSizePx, paddingImageViewDp, paddingImageViewDp, paddingImageViewDp);
            // Setting text size for answer text
            float newTextSize = 0.009469697f * pageHeight;
            holder.textView.setTextSize(newTextSize);
            // Return inflated answer view
            return answerView;
        }
        /**
         * Draws PDF page 0 in two passes. First a cover layout is built in code, measured, laid
         * out and drawn: an icon, a title, fixed "Practice Test" text and the date. Then the
         * results chart is inflated, bound by ReviewAdapter, recolored and drawn scaled into the
         * slot that placeholderView2 reserves. The container must be laid out before the chart is
         * drawn, because the chart's offset reads placeholderView2.getTop().
         */
        private void drawChartPage(PrintedPdfDocument mPdfDocument) {
            // The page number 0 matches the 0 that onWrite records for this page.
            PdfDocument.PageInfo newPage = new PdfDocument.PageInfo.Builder(pageWidthPoints, pageHeightPoints, 0).create();
            PdfDocument.Page chartPage = mPdfDocument.startPage(newPage);
            LinearLayout chartPageContainer = new LinearLayout(context);
            LinearLayout.LayoutParams chartContainerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            chartPageContainer.setLayoutParams(chartContainerParams);
            chartPageContainer.setOrientation(LinearLayout.VERTICAL);
            ImageView noHptIconImView = new ImageView(context);
            noHptIconImView.setImageResource(R.drawable.no_hpt_icon);
            // For a page 841 points tall, the icon is 58 points square, with a 40-point top margin
            // and a 23-point bottom margin.
            int iconSize = (int)(0.8125 * pageHeightPoints / 11.69);
            LinearLayout.LayoutParams iconImViewLPs = new LinearLayout.LayoutParams(iconSize, iconSize);
            iconImViewLPs.gravity = Gravity.CENTER_HORIZONTAL;
            int iconTopMargin = (int)(0.5625 * pageHeightPoints / 11.69);
            int iconBottomMargin = (int)(0.3325 * pageHeightPoints / 11.69);
            iconImViewLPs.setMargins(0, iconTopMargin, 0, iconBottomMargin);
            noHptIconImView.setLayoutParams(iconImViewLPs);
            TextView tvOne = new TextView(context);
            tvOne.setText(R.string.pdf_header_in_title);
            tvOne.setTextColor(AppHelper.getThemeAttrColor(context, R.attr.cellTextColor));
            float newTextSize = 0.013257576f * pageHeightPoints;
            tvOne.setTextSize(newTextSize);
            tvOne.setGravity(Gravity.CENTER_HORIZONTAL);
            LinearLayout.LayoutParams textLPs = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tvOne.setLayoutParams(textLPs);
            View placeholderView1 = new View(context);
            // This weight-1 spacer and the one after the chart slot share the leftover height
            // equally. That sets how far the title block sits below the header and how much space
            // is left under the chart slot.
            LinearLayout.LayoutParams placeholderLPs = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
            placeholderView1.setLayoutParams(placeholderLPs);
            TextView spaceTextView = new TextView(context);
            spaceTextView.setText("Practice Test");
            spaceTextView.setTextColor(AppHelper.getThemeAttrColor(context, R.attr.cellTextColor));
            spaceTextView.setTypeface(null, Typeface.BOLD);
            float newTextSizeTwo = 0.022727273f * pageHeightPoints;
            spaceTextView.setTextSize(newTextSizeTwo);
            spaceTextView.setGravity(Gravity.CENTER_HORIZONTAL);
            LinearLayout.LayoutParams spaceTextViewLPs = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            spaceTextView.setLayoutParams(spaceTextViewLPs);
            TextView dateTimeTVOne = new TextView(context);
            dateTimeTVOne.setText(dateTimeText);
            dateTimeTVOne.setTextColor(AppHelper.getThemeAttrColor(context, R.attr.cellTextColor));
            float newTextSizeThree = 0.013888889f * pageHeightPoints;
            dateTimeTVOne.setTextSize(newTextSizeThree);
            dateTimeTVOne.setGravity(Gravity.CENTER_HORIZONTAL);
            LinearLayout.LayoutParams dateTimeTVLPs = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int dateTopMargin = (int)(0.1625 * pageHeightPoints / 11.69);
            int dateBottomMargin = (int)(0.1925 * pageHeightPoints / 11.69);
            dateTimeTVLPs.setMargins(0, dateTopMargin, 0, dateBottomMargin);
            dateTimeTVOne.setLayoutParams(dateTimeTVLPs);
            View placeholderView2 = new View(context);
            // A fixed-height slot for the chart. For a page 841 points tall, it is (int)(3.75 *
            // 841 / 11.69) = 269 points, and the chart is scaled to this height.
            int heightPts = (int)(3.75 * pageHeightPoints / 11.69);
            LinearLayout.LayoutParams heightPtsLPs = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, heightPts);
            placeholderView2.setLayoutParams(heightPtsLPs);
            View placeholderView3 = new View(context);
            // The second weight-1 spacer, placed last, which takes the other half of the spare
            // height.
            LinearLayout.LayoutParams placeholderLPs2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
            placeholderView3.setLayoutParams(placeholderLPs2);
            chartPageContainer.addView(noHptIconImView);
            chartPageContainer.addView(tvOne);
            chartPageContainer.addView(placeholderView1);
            chartPageContainer.addView(spaceTextView);
            chartPageContainer.addView(dateTimeTVOne);
            chartPageContainer.addView(placeholderView2);
            chartPageContainer.addView(placeholderView3);
            // Measuring the chart page container (the chart itself is drawn separately later)
            measureView(chartPageContainer, pageWidthPoints, pageHeightPoints);
            // Laying out the chart page container
            chartPageContainer.layout(0, 0, chartPageContainer.getMeasuredWidth(), chartPageContainer.getMeasuredHeight());
            // Rendering the chart page
            chartPageContainer.draw(chartPage.getCanvas());
            // Inflating the chart that is going to be added on the page manually
            View chartView = inflater.inflate(R.layout.item_results_chart, chartPageContainer, false);
            // The chart is inflated with chartPageContainer only as the source of layout params.
            // It is never added to that container, so the container's draw above does not include
            // it.
            ChartViewHolder chartViewHolder = new ChartViewHolder(chartView);
            // Binding the inflated chart
            adapter.bindResultsChart(chartViewHolder);
            // Setting the ring progress bar's style in PDF
            ProgressBar progressBar = chartView.findViewById(R.id.ring_progressbar);
            // mutate() gives this progress drawable its own state, so setting the inner layer to
            // white does not change drawables that share the same resource elsewhere.
            LayerDrawable layerDrawable = (LayerDrawable)progressBar.getProgressDrawable().mutate();
            GradientDrawable innerPartOfDrawable = (GradientDrawable)layerDrawable.findDrawableByLayerId(R.id.inner_part_of_progressbar);
            innerPartOfDrawable.setColor(Color.WHITE);
            // Setting text colors in the results chart
            chartViewHolder.percentText.setTextColor(AppHelper.getThemeAttrColor(context, R.attr.cellTextColor));
            chartViewHolder.passedFailedText.setTextColor(AppHelper.getThemeAttrColor(context, R.attr.cellTextColor));
            chartViewHolder.passMarkView.setColorToElements(AppHelper.getThemeAttrColor(context, R.attr.cellTextColor));
            chartViewHolder.passMarkView.setVisibility(View.VISIBLE);
            chartViewHolder.answeredText.setTextColor(AppHelper.getThemeAttrColor(context, R.attr.cellTextColor));
            // Measuring the chart
            int specWidth = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int specHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            chartView.measure(specWidth, specHeight);
            // Laying out the chart
            chartView.layout(0, 0, chartView.getMeasuredWidth(), chartView.getMeasuredHeight());
            // The ratio between the slot and the chart's natural height. For example, a chart 540
            // points tall in a 269-point slot gives a scale of about 0.498.
            float scale = (float)heightPts / (float)chartView.getMeasuredHeight();
            // Drawing the chart
            chartPage.getCanvas().translate(chartPageContainer.getWidth() / 2 - ((chartView.getMeasuredWidth() * scale / 2)), placeholderView2.getTop());
            // The translate comes before the scale, so the offset is in page points. It centres
            // the scaled width horizontally and starts at the slot's top. The scale then shrinks
            // only the drawing of the chart.
            chartPage.getCanvas().scale(scale, scale);
            chartView.draw(chartPage.getCanvas());
            // Finishing the PDF page
            mPdfDocument.finishPage(chartPage);
        }
        /**
         * Resolves each EXACTLY size against the view's own LayoutParams. MATCH_PARENT takes the
         * full size, WRAP_CONTENT becomes at most that size, and a fixed size is used as is. The
         * view must already have LayoutParams, or getLayoutParams() here is null.
         */
        private void measureView(View view, int width, int height){
            view.measure(ViewGroup.getChildMeasureSpec(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), 0, view.getLayoutParams().width),
                    ViewGroup.getChildMeasureSpec(View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY), 0, view.getLayoutParams().height));
        }

        /**
         * Runs on the main thread for each change of print attributes. It computes the printable
         * content size in printer pixels. If that size is unchanged, it reports the stored
         * documentInfo with contentChanged false. Otherwise it snapshots the data and starts a
         * background task that rebuilds the views and counts pages. Cancellation before the start
         * reports a cancelled layout at once.
         */
        @Override
        public void onLayout(final PrintAttributes oldAttributes, final PrintAttributes newAttributes, final CancellationSignal cancellationSignal, final LayoutResultCallback callback, Bundle metadata) {
            if (cancellationSignal.isCanceled()){
                callback.onLayoutCancelled();
                return;
            }
            // Takes the larger of the two axis resolutions as the single dpi for both the pixel
            // sizes and the context density.
            int dpi = Math.max(newAttributes.getResolution().getHorizontalDpi(), newAttributes.getResolution().getVerticalDpi());

            // Get paper boundaries from print attributes
            float leftMarginMillis = newAttributes.getMinMargins().getLeftMils() / 1000f;
            float rightMarginMillis = newAttributes.getMinMargins().getRightMils() / 1000f;
            // Mils are thousandths of an inch, so dividing by 1000 gives inches, and multiplying
            // by dpi gives pixels. For example, 8270 mils at 300 dpi is 2481 pixels.
            int paperRightEdgePx = (int)(newAttributes.getMediaSize().getWidthMils() / 1000f * dpi);
            int leftMarginPx = (int)(leftMarginMillis * dpi);
            int rightMarginPx = (int)(rightMarginMillis * dpi);
            // This local shadows the contentWidth field. That is why the background task writes
            // the field through PdfPrintAdapter.this.
            int contentWidth = paperRightEdgePx - leftMarginPx - rightMarginPx;
            // Only the content width and height decide whether the page count is recomputed. A
            // change of dpi alone with the same pixel size does not trigger a recount.
            boolean changed = false;
            if (lastWidth != contentWidth){
                lastWidth = contentWidth;
                changed = true;
            }

            float topMarginMillis = newAttributes.getMinMargins().getTopMils() / 1000f;
            float bottomMarginMillis = newAttributes.getMinMargins().getBottomMils() / 1000f;
            int paperBottomEdgePx = (int)(newAttributes.getMediaSize().getHeightMils() / 1000f * dpi);
            int topMarginPx = (int)(topMarginMillis * dpi);
            int bottomMarginPx = (int)(bottomMarginMillis * dpi);
            int contentHeight = paperBottomEdgePx - topMarginPx - bottomMarginPx;
            if (lastHeight != contentHeight){
                lastHeight = contentHeight;
                changed = true;
            }
            // A new context is made when none exists yet or when its density differs from the
            // printer dpi. The answer colours are set in the same step.
            if (context == null || context.getResources().getConfiguration().densityDpi != dpi){
                // Define configuration for dpi resolution of PDF
                Configuration configuration = new Configuration();
                configuration.densityDpi = dpi;
                // Create a context with the desired densityDpi so that dimen resources match the printer
                context = createConfigurationContext(configuration);
                // Set the base theme on the new context
                context.setTheme(R.style.BaseAppTheme);
                // Colors for correct and wrong answers
                correctColor = Color.parseColor("#1BCD65");
                wrongColor = Color.parseColor("#E04C4C");
            }
            // No size change means the earlier page count still holds. onLayoutFinished gets the
            // stored info and false, so the framework can keep pages already written.
            if (!changed){
                callback.onLayoutFinished(documentInfo, false);
                return;
            }
            // The snapshots are taken on the main thread before the worker starts, so the worker
            // never reads the live activity collections.
            this.pageQuestions = getQuestionsCopy();
            this.attemptMarks = getMarksCopy();
            // executeOnExecutor runs onPreExecute on the calling main thread before doInBackground
            // starts. The page sizes and spacing it sets are therefore ready when the worker
            // begins. The thread pool executor lets this run alongside other AsyncTasks.
            new AsyncTask<Void, Void, PrintDocumentInfo>(){
                // Runs only if the task was not cancelled. It stores the info for the next
                // unchanged layout, after the callback has already received the same info from the
                // worker.
                @Override
                protected void onPostExecute(PrintDocumentInfo pageInfoDocument) {
                    documentInfo = pageInfoDocument;
                }

                @Override
                protected void onPreExecute() {
                    // cancel(true) interrupts the worker and routes completion to onCancelled,
                    // which reports the cancelled layout.
                    cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
                        @Override
                        public void onCancel() {
                            cancel(true);
                        }
                    });
                    printAttrs = newAttributes;
                    // Converts the media size from mils to points at 72 per inch. Every size from
                    // here on, and the PdfDocument pages themselves, use this unit.
                    pageWidthPoints = (int)(printAttrs.getMediaSize().getWidthMils() / 1000f * 72);
                    pageHeightPoints = (int)(printAttrs.getMediaSize().getHeightMils() / 1000f * 72);
                    // The spacing, margin and every other size below follow the same pattern: a
                    // coefficient times page height divided by 11.69. All of them scale in
                    // proportion to the paper height.
                    spacing = (int)(0.25 * pageHeightPoints / 11.69);
                }
                // Builds the question view tree once, then measures every snapshot question in it
                // to count pages. It reports the result to the callback from this worker thread.
                // onWrite later fills and draws the same views.
                @Override
                protected PrintDocumentInfo doInBackground(Void... voids) {
                    // The inflater comes from the print-density context, so the inflated layouts
                    // resolve their dimension resources at the printer's density.
                    inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Question container that will contain the main questionLayout (pdf_item_question.xml)
                    questionContainer = new LinearLayout(context);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    questionContainer.setLayoutParams(params);
                    questionContainer.setOrientation(LinearLayout.VERTICAL);
                    // Defining padding for the question container
                    margin = (int)(0.5 * pageHeightPoints / 11.69);
                    questionContainer.setPadding(margin, margin, margin, margin);
                    // Inflating question item layout
                    questionLayout = (LinearLayout) inflater.inflate(R.layout.pdf_item_question, questionContainer, false);
                    // Defining padding for the main question item where question number, question image, question text will go
                    int paddingWidthDp = (int)(0.09 * pageHeightPoints / 11.69);
                    int paddingHeightDp = (int)(0.105 * pageHeightPoints / 11.69);
                    questionLayout.setPadding(paddingWidthDp, paddingHeightDp, paddingWidthDp, paddingHeightDp);
                    // Adding questionLayout within questionContainer
                    questionContainer.addView(questionLayout);
                    // Text view where the question number will go
                    questionLabel = questionLayout.findViewById(R.id.question_label_textview);
                    // The label, the question text and the explanation share this size, about 7.96
                    // for a page 841 points tall.
                    float newTextSize = 0.009469697f * pageHeightPoints;
                    questionLabel.setTextSize(newTextSize);
                    questionLabel.setPadding(0, 0, 0, (int)(0.175 * pageHeightPoints / 11.69));
                    questionImage = questionLayout.findViewById(R.id.question_imageview);
                    // For a page 841 points tall, a question image is at most 179 points high,
                    // with 12 points of padding below it. The text views use the same 12-point
                    // gap.
                    questionImage.setMaxHeight((int)(2.5 * pageHeightPoints / 11.69));
                    questionImage.setPadding(0, 0, 0, (int)(0.175 * pageHeightPoints / 11.69));
                    // Text view where the question text will go
                    questionContent = questionLayout.findViewById(R.id.question_content_textview);
                    questionContent.setTextSize(newTextSize);
                    questionContent.setPadding(0, 0, 0, (int)(0.175 * pageHeightPoints / 11.69));
                    // Answers views are added to the layout
                    LinearLayout answersContainer = questionLayout.findViewById(R.id.answers_container);
                    // Four answer slots are built once and refilled by index for every question;
                    // a question with more answers adds slots.
                    View answerView1 = createAnswerView(answersContainer, inflater, pageHeightPoints);
                    View answerView2 = createAnswerView(answersContainer, inflater, pageHeightPoints);
                    View answerView3 = createAnswerView(answersContainer, inflater, pageHeightPoints);
                    View answerView4 = createAnswerView(answersContainer, inflater, pageHeightPoints);
                    answersContainer.addView(answerView1);
                    answersContainer.addView(answerView2);
                    answersContainer.addView(answerView3);
                    answersContainer.addView(answerView4);
                    // Both lists are cleared before the new rows are added. Rows from an earlier
                    // layout belong to a discarded view tree and must not keep matching indexes.
                    answerViews.clear();
                    answerViews.add(answerView1);
                    answerViews.add(answerView2);
                    answerViews.add(answerView3);
                    answerViews.add(answerView4);
                    // Each holder wraps the row at the same index in answerViews, keeping the two
                    // lists parallel.
                    answerHolders.clear();
                    answerHolders.add(new AnswerViewHolder(answerView1));
                    answerHolders.add(new AnswerViewHolder(answerView2));
                    answerHolders.add(new AnswerViewHolder(answerView3));
                    answerHolders.add(new AnswerViewHolder(answerView4));
                    // Explanation text view for the question where explanation is placed
                    explanationText = questionLayout.findViewById(R.id.explanation_textview);
                    explanationText.setTextSize(newTextSize);
                    explanationText.setPadding(0, (int)(0.175 * pageHeightPoints / 11.69), 0, 0);
                    // Measuring questionContainer to get the content width
                    measureView(questionContainer, pageWidthPoints, pageHeightPoints);
                    // The container is measured at the full page width, so its measured width
                    // minus twice the margin is the item width used in every later measurement.
                    PdfPrintAdapter.this.contentWidth = questionContainer.getMeasuredWidth() - margin * 2;
                    // The available height starts at the page height minus the top and bottom
                    // margins, and it is reset to that value at each page break.
                    int availableSpaceOnPage = pageHeightPoints - margin * 2;
                    // The count starts at 2: page 0 holds the chart and page 1 holds the first
                    // questions. Each break adds one.
                    int pages = 2;
                    int position = 0;
                    // This loop must fill the views and break pages the same way as onWrite's
                    // loop, or the reported page count will not match the pages written.
                    while (position < pageQuestions.size()){
                        if (isCancelled()){
                            return null;
                        }
                        Question question = pageQuestions.get(position++);
                        // position has already been incremented, so numbering starts at 1.
                        questionLabel.setText("Question " + position);
                        // Setting image
                        if (TextUtils.isEmpty(question.getImageName())) {
                            questionImage.setVisibility(View.GONE);
                        } else {
                            questionImage.setVisibility(View.VISIBLE);
                            Resources resources = getResources();
                            // The resource is looked up by the lowercased image name in the
                            // drawable folder. getIdentifier returns 0 when no such resource
                            // exists.
                            int imageResourceId = resources.getIdentifier(question.getImageName().toLowerCase(), "drawable", context.getPackageName());
                            questionImage.setImageResource(imageResourceId);
                        }
                        // Setting content
                        questionContent.setText(question.getContent());
                        // Setting answers
                        List<Answer> answersList = question.getAnswers();
                        // A question with more answers than slots gets more slots; unused ones are hidden.
                        while (answerHolders.size() < answersList.size()){
                            // New rows are added to the container and to both parallel lists, so
                            // the holder index keeps matching the view index for later questions.
                            View answerView = createAnswerView(answersContainer, inflater, pageHeightPoints);
                            answersContainer.addView(answerView);
                            answerViews.add(answerView);
                            answerHolders.add(new AnswerViewHolder(answerView));
                        }
                        // Rows beyond this question's answer count are hidden with GONE, so they
                        // take no height in the measurement.
                        for (int i = 0; i < answerViews.size(); i++){
                            answerViews.get(i).setVisibility(i < answersList.size() ? View.VISIBLE : View.GONE);
                        }
                        // An answer shows either its image or its text, never both, and the hidden
                        // one is GONE so it does not affect the height.
                        for (int i = 0; i < answersList.size(); i++){
                            Answer answer = answersList.get(i);
                            AnswerViewHolder answerViewHolder = answerHolders.get(i);
                            if (!TextUtils.isEmpty(answer.getImageName())) {
                                answerViewHolder.imageView.setVisibility(View.VISIBLE);
                                answerViewHolder.textView.setVisibility(View.GONE);
                                Resources resources = getResources();
                                String imageName = answer.getImageName();
                                int imageResourceId = resources.getIdentifier(imageName.toLowerCase(), "drawable", context.getPackageName());
                                answerViewHolder.imageView.setImageResource(imageResourceId);
                            } else {
                                answerViewHolder.imageView.setVisibility(View.GONE);
                                answerViewHolder.textView.setVisibility(View.VISIBLE);
                                answerViewHolder.textView.setText(answer.getText());
                            }
                        }
                        // Setting explanation
                        explanationText.setText("Explanation: " + question.getExplanation());
                        // The exact item width with an unspecified height gives the natural height
                        // of the filled item.
                        questionLayout.measure(
                                View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.EXACTLY),
                                View.MeasureSpec.makeMeasureSpec(0,
                                        View.MeasureSpec.UNSPECIFIED));
                        int heightOfQuestionItem = questionLayout.getMeasuredHeight();
                        // Page-break rule: an item that does not fit in the remaining space goes
                        // to a new page, and its height plus spacing is taken from that fresh
                        // page. For example, with 771 available and items 300 tall with 17
                        // spacing: after two items 137 is left, so the third starts page 3 and
                        // leaves 454. An item taller than a whole page still counts as one page.
                        if (heightOfQuestionItem >= availableSpaceOnPage){
                            pages++;
                            availableSpaceOnPage = pageHeightPoints - margin * 2;
                            availableSpaceOnPage -= heightOfQuestionItem + spacing;
                        } else {
                            availableSpaceOnPage -= heightOfQuestionItem + spacing;
                        }
                    }
                    pageCount = pages;
                    // The name, content type and page count here are what the print framework
                    // shows and uses to ask for page ranges in onWrite.
                    PrintDocumentInfo info = new PrintDocumentInfo.Builder("TheoryTestResults.pdf")
                            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                            .setPageCount(pages).build();
                    // The layout is reported from inside the worker. documentInfo is only updated
                    // afterwards in onPostExecute on the main thread.
                    callback.onLayoutFinished(info, true);
                    return info;
                }
                @Override
                protected void onCancelled(PrintDocumentInfo pageInfoDocument) {
                    // Runs on the main thread after a cancelled doInBackground returns, instead of
                    // onPostExecute.
                    callback.onLayoutCancelled();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        }

        /**
         * Draws the requested pages into a PrintedPdfDocument. Page 0 is the chart page. The
         * questions follow, reusing the views filled during layout and the same break rule, so the
         * page numbers line up with the count reported by onLayout. Pages outside the requested
         * ranges are still measured, but no page is started for them. A cancelled write is
         * reported at once or from onCancelled.
         */
        @Override
        public void onWrite(final PageRange[] pageRanges, final ParcelFileDescriptor destination, final CancellationSignal cancellationSignal, final WriteResultCallback callback) {
            if (cancellationSignal.isCanceled()){
                callback.onWriteCancelled();
                return;
            }
            new AsyncTask<Void, Void, Void>(){
                // Used as an ordered list: each key is the count written so far, and each value is
                // the page number written. toPageRanges turns it into the ranges reported back.
                final SparseIntArray pages = new SparseIntArray();
                // Created in the field initializer, so it is built on the calling thread with the
                // attributes from the latest layout.
                final PrintedPdfDocument mPdfDocument = new PrintedPdfDocument(
                        ResultsActivity.this, printAttrs);
                @Override
                protected void onPreExecute() {
                    cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
                        @Override
                        public void onCancel() {
                            cancel(true);
                        }
                    });
                }

                @Override
                protected Void doInBackground(Void... voids) {
                    // The chart page is drawn only when page 0 was requested. Its number is
                    // recorded so it appears in the ranges that are reported.
                    if (isPageInRanges(pageRanges, 0)){
                        drawChartPage(mPdfDocument);
                        // For example, a request for pages 0 and 2 records values 0 and 2, which
                        // are reported as [0-0] and [2-2].
                        pages.append(pages.size(), 0);
                    }
                    // The remaining space is tracked in the same way as availableSpaceOnPage in
                    // the layout pass.
                    int remainingSpace = pageHeightPoints - margin * 2;
                    // A null page means nothing is being drawn right now: either no page has been
                    // started yet, or the current page number lies outside the requested ranges.
                    PdfDocument.Page page = null;
                    int pageNumber = 1;
                    int position = 0;
                    while (position < pageQuestions.size()){
                        if (isCancelled()){
                            return null;
                        }
                        Question question = pageQuestions.get(position++);
                        // May be null when the user tapped nothing for this question. containsId
                        // handles that case.
                        List<Long> answerIdsUserClicked = clickedIds.get(question.getId());
                        // Setting question number label
                        questionLabel.setText("Question " + position);
                        // Adds the status to the label. Any code other than 1 or -1 reads as not
                        // attempted. The id must be present in the snapshot, because the value is
                        // unboxed to an int.
                        int statusCode = attemptMarks.get(question.getId());
                        if (statusCode == 1){
                            questionLabel.append(" (Correct)");
                        } else if (statusCode == -1){
                            questionLabel.append(" (Wrong)");
                        } else {
                            questionLabel.append(" (Not attempted)");
                        }
                        // Setting image
                        if (TextUtils.isEmpty(question.getImageName())) {
                            questionImage.setVisibility(View.GONE);
                        } else {
                            questionImage.setVisibility(View.VISIBLE);
                            Resources resources = getResources();
                            int imageResourceId = resources.getIdentifier(question.getImageName().toLowerCase(), "drawable", context.getPackageName());
                            questionImage.setImageResource(imageResourceId);
                        }
                        // Setting content
                        questionContent.setText(question.getContent());
                        // Setting answers
                        List<Answer> answersList = question.getAnswers();
                        // Reuses only the rows created during layout. The layout pass already grew
                        // the lists to the largest answer count, so every index used below exists.
                        for (int i = 0; i < answerViews.size(); i++){
                            answerViews.get(i).setVisibility(i < answersList.size() ? View.VISIBLE : View.GONE);
                        }
                        for (int i = 0; i < answersList.size(); i++){
                            Answer answer = answersList.get(i);
                            AnswerViewHolder answerViewHolder = answerHolders.get(i);
                            if (!TextUtils.isEmpty(answer.getImageName())) {
                                answerViewHolder.imageView.setVisibility(View.VISIBLE);
                                answerViewHolder.textView.setVisibility(View.GONE);
                                Resources resources = getResources();
                                String imageName = answer.getImageName();
                                int imageResourceId = resources.getIdentifier(imageName.toLowerCase(), "drawable", context.getPackageName());
                                answerViewHolder.imageView.setImageResource(imageResourceId);
                            } else {
                                answerViewHolder.imageView.setVisibility(View.GONE);
                                answerViewHolder.textView.setVisibility(View.VISIBLE);
                                answerViewHolder.textView.setText(answer.getText());
                            }
                            // A correct answer always gets a tick. Its text is green only if the
                            // user chose it, otherwise black. A wrong answer the user chose gets a
                            // cross and red text. Every other answer gets no marker and black
                            // text. Only the text colour changes, so image answers show just the
                            // marker.
                            if (answer.isCorrect()){
                                answerViewHolder.markerView.setImageResource(R.drawable.ic_tick);
                                if (containsId(answerIdsUserClicked, answer.getId())){
                                    answerViewHolder.textView.setTextColor(correctColor);
                                } else {
                                    answerViewHolder.textView.setTextColor(Color.BLACK);
                                }
                            } else if (containsId(answerIdsUserClicked, answer.getId())){
                                answerViewHolder.markerView.setImageResource(R.drawable.ic_cross_auxiliary);
                                answerViewHolder.textView.setTextColor(wrongColor);
                            } else {
                                // Resource id 0 clears any marker left on this reused row by the
                                // previous question.
                                answerViewHolder.markerView.setImageResource(0);
                                answerViewHolder.textView.setTextColor(Color.BLACK);
                            }
                        }
                        // Setting explanation
                        explanationText.setText("Explanation: " + question.getExplanation());
                        // Starts the current page before the first item only when its number was
                        // requested. After that, pages are started only at page breaks.
                        if (page == null && isPageInRanges(pageRanges, pageNumber)){
                            PdfDocument.PageInfo newPage = new PdfDocument.PageInfo.Builder(pageWidthPoints, pageHeightPoints, pageNumber).create();
                            page = mPdfDocument.startPage(newPage);
                            pages.append(pages.size(), pageNumber);
                        }
                        // Measured exactly as in the layout pass. Any other width or height spec
                        // would shift the page breaks away from the counted ones.
                        questionLayout.measure(
                                View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.EXACTLY),
                                View.MeasureSpec.makeMeasureSpec(0,
                                        View.MeasureSpec.UNSPECIFIED));
                        int heightOfQuestionItem = questionLayout.getMeasuredHeight();
                        boolean drawQuestion;
                        // At a break the open page is finished before the next page number is
                        // tested. A page that was not requested is skipped, but its space is still
                        // counted.
                        if (heightOfQuestionItem >= remainingSpace){
                            if (page != null){
                                mPdfDocument.finishPage(page);
                                page = null;
                            }
                            // Checked between pages so a cancelled write stops without starting
                            // another page.
                            if (isCancelled()){
                                return null;
                            }
                            pageNumber++;
                            remainingSpace = pageHeightPoints - margin * 2;
                            // page is always null here after the finish above, so only the range
                            // test decides whether the new page is started.
                            if (page == null && isPageInRanges(pageRanges, pageNumber)){
                                PdfDocument.PageInfo newPage = new PdfDocument.PageInfo.Builder(pageWidthPoints, pageHeightPoints, pageNumber).create();
                                page = mPdfDocument.startPage(newPage);
                                pages.append(pages.size(), pageNumber);
                                drawQuestion = true;
                            } else {
                                drawQuestion = false;
                            }
                        } else {
                            // An item that fits is drawn only if a requested page is open.
                            drawQuestion = (page != null);
                        }
                        if (drawQuestion){
                            // Re-measures the whole container at page size and lays it out, so its
                            // padding of one margin is applied before it is drawn at the canvas's
                            // current offset.
                            measureView(questionContainer, pageWidthPoints, pageHeightPoints);
                            // Draw the question item on the page
                            questionContainer.layout(0, 0, questionContainer.getMeasuredWidth(), questionContainer.getMeasuredHeight());
                            questionContainer.draw(page.getCanvas());
                            // The canvas offset accumulates within a page, so each next item is
                            // drawn below the last one. A new page starts with a fresh canvas at
                            // the origin.
                            page.getCanvas().translate(0, questionLayout.getMeasuredHeight() + spacing);
                        }
                        // The space is reduced even when the item was not drawn, which keeps later
                        // breaks on skipped pages in step with the count.
                        remainingSpace -= (questionLayout.getMeasuredHeight() + spacing);
                    }
                    // Closes the last page, which stays open after the loop ends.
                    if (page != null){
                        mPdfDocument.finishPage(page);
                    }
                    try {
                        mPdfDocument.writeTo(new FileOutputStream(destination.getFileDescriptor()));
                        // Reports only the pages actually started, which can be fewer than the
                        // ranges requested.
                        PageRange[] writtenPages = toPageRanges(pages);
                        callback.onWriteFinished(writtenPages);
                    } catch (IOException e){
                        // The failure carries no message.
                        callback.onWriteFailed(null);
                    }finally {
                        if (crashReportsEnabled) {
                            FirebaseCrashlytics.getInstance().log("mPdfDocument.close() inside doInBackground()");
                        }
                        // This runs after a successful write or an IOException. The early returns
                        // on cancellation skip it, and onCancelled closes the document instead.
                        mPdfDocument.close();
                    }
                    return null;
                }
                // Runs on the main thread after a cancelled doInBackground returns. It reports the
                // cancellation, finishes any page still open and closes the document.
                @Override
                protected void onCancelled(Void aVoid){
                    callback.onWriteCancelled();
                    // Finish the page that is still open, otherwise it throws
                    // "Current page not finished!" when it is finalized
                    try {
                        // The open page is read through reflection from the field mCurrentPage on
                        // PrintedPdfDocument's superclass. Any failure here, such as a missing
                        // field, is printed and close still runs.
                        Field field = mPdfDocument.getClass().getSuperclass().getDeclaredField("mCurrentPage");
                        field.setAccessible(true);
                        PdfDocument.Page currentPage = (PdfDocument.Page) field.get(mPdfDocument);
                        if (currentPage != null){
                            mPdfDocument.finishPage(currentPage);
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    if (crashReportsEnabled) {
                        FirebaseCrashlytics.getInstance().log("mPdfDocument.close() inside onCancelled()");
                    }
                    mPdfDocument.close();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        }
    }
    /**
     * Called only from the PDF button. Passing null attributes lets the print dialog choose the
     * paper and resolution, which then arrive in onLayout.
     */
    private void printResults(){
        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
        PdfPrintAdapter pdfPrintAdapter = new PdfPrintAdapter();
        // The job name shows in the print system. The adapter's onLayout and onWrite are then
        // driven by the framework.
        printManager.print("Theory Test Results", pdfPrintAdapter, null);
    }
    /**
     * Writes the extras that onCreate, onResume and the item-click handler read back by the same
     * keys. The maps travel as Serializable extras.
     */
    private static Intent createBaseIntent(Context context, String selection, String questionsOrderBy, HashMap<Long, Integer> marks, HashMap<Long, List<Long>> clickedAnswerIds, HashMap<Long, Integer> shownFirstTimeMap, String firebaseResultsItemName, String firebaseReviewItemName){
        Intent intent = new Intent(context, ResultsActivity.class);
        intent.putExtra("questions_where_clause", selection);
        intent.putExtra("questions_order_by_clause", questionsOrderBy);
        intent.putExtra("questions_marks", marks);
        intent.putExtra("questions_clicked_ids", clickedAnswerIds);
        intent.putExtra("questions_shown_first_time", shownFirstTimeMap);
        intent.putExtra("firebase_results_string", firebaseResultsItemName);
        intent.putExtra("firebase_review_string", firebaseReviewItemName);
        return intent;
    }
    /**
     * Adds the mock-test flag read in onCreate and the tutorial flag that decides whether onCreate
     * sets up the tutorial overlays.
     */
    public static Intent createMockTestIntent(Context context, String selection, String questionsOrderBy, HashMap<Long, Integer> marks, HashMap<Long, List<Long>> clickedAnswerIds, HashMap<Long, Integer> shownFirstTime, boolean resultsForMockTest, boolean isInTutorialMode, String firebaseResultsItemName, String firebaseReviewItemName){
        Intent intent = createBaseIntent(context, selection, questionsOrderBy, marks, clickedAnswerIds, shownFirstTime, firebaseResultsItemName, firebaseReviewItemName);
        intent.putExtra("results_are_for_mock_test", resultsForMockTest);
        intent.putExtra("tutorial_mode", isInTutorialMode);
        return intent;
    }
    /**
     * Adds the case-study list. When it is non-empty, onCreate rewrites question content and
     * tapped items open the case-study review intent.
     */
    public static Intent createCaseStudiesIntent(Context context, String selection, String questionsOrderBy, HashMap<Long, Integer> marks, HashMap<Long, List<Long>> clickedAnswerIds, HashMap<Long, Integer> shownFirstTime, ArrayList<CaseStudy> selectedCaseStudies, String firebaseResultsItemName, String firebaseReviewItemName){
        Intent intent = createBaseIntent(context, selection, questionsOrderBy, marks, clickedAnswerIds, shownFirstTime, firebaseResultsItemName, firebaseReviewItemName);
        intent.putParcelableArrayListExtra("selected_case_studies", selectedCaseStudies);
        return intent;
    }
    /**
     * Continues the tutorial when the review screen started with request code 5018 returns
     * RESULT_OK. It points first at the filter panel and then at the exit button. Every other
     * result goes to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
        // 5018 is the request code the tutorial's second overlay uses when it opens the review
        // screen.
        if (requestCode == 5018){
            if (resultCode == RESULT_OK) {
                // The 300 ms delay on the content view gives the returning screen time to lay out
                // before the overlays measure their targets.
                getWindow().findViewById(android.R.id.content).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The queue shows its overlays in the order they are added: the filter
                        // panel first, then the exit button.
                        final FancyShowCaseQueue myQueue = new FancyShowCaseQueue();
                        final LinearLayout fab = findViewById(R.id.bottom_panel);
                        final FancyShowCaseView firstSeries = new FancyShowCaseView.Builder(ResultsActivity.this)
                                .focusOn(fab)
                                .customView(R.layout.fsc_title_with_skip_at_top, new OnViewInflateListener() {
                                    @Override
                                    public void onViewInflate(final FancyShowCaseView showcase, View view) {
                                        TextView titleTV = view.findViewById(R.id.fscv_title);
                                        titleTV.setText("These filters let you control which questions are being displayed");
                                        Button skipBtn = view.findViewById(R.id.fscv_skip_button);
                                        skipBtn.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // The dismiss listener is removed before skipping,
                                                // and the flag is set so a recreated activity does
                                                // not restart the tutorial.
                                                showcase.setDismissListener(null);
                                                tutorialSkippedOrCompleted = true;
                                                myQueue.skip();
                                            }
                                        });
                                    }
                                })
                                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                                .disableOutsideTouch()
                                .build();
                        myQueue.add(firstSeries);
                        // The exit button's on-screen bounds are read once, when the queue is
                        // built, and are not updated afterwards.
                        final Button exitBtn = findViewById(R.id.exit_button);
                        FancyShowCaseView secondSeries = new FancyShowCaseView.Builder(ResultsActivity.this)
                                .focusOn(exitBtn)
                                .customView(R.layout.fsc_title_with_skip_at_bottom, new OnViewInflateListener() {
                                    @Override
                                    public void onViewInflate(final FancyShowCaseView showcase, View view) {
                                        TextView titleTV = view.findViewById(R.id.fscv_title);
                                        titleTV.setText("We are almost done. Let's exit the Test Results");
                                        Button skipBtn = view.findViewById(R.id.fscv_skip_button);
                                        skipBtn.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                showcase.setDismissListener(null);
                                                tutorialSkippedOrCompleted = true;
                                                myQueue.skip();
                                            }
                                        });
                                    }
                                })
                                .focusShape(FocusShape.CIRCLE)
                                .focusAnimated(false)
                                .build();
                        myQueue.add(secondSeries);
                        int[] location = new int[2];
                        exitBtn.getLocationOnScreen(location);
                        final int left = location[0];
                        final int top = location[1];
                        final int right = left + exitBtn.getWidth();
                        final int bottom = top + exitBtn.getHeight();
                        secondSeries.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                // Only a lift inside the button's captured screen bounds acts. Raw
                                // coordinates are used because the bounds are in screen space.
                                if(event.getAction() == MotionEvent.ACTION_UP){
                                    float rawX = event.getRawX();
                                    float rawY = event.getRawY();
                                    boolean isInButton = (rawX >= left && rawX <= right) && (rawY <= bottom && rawY >= top);
                                    if(isInButton){
                                        // commit() writes the next tutorial stage synchronously,
                                        // so it is stored before the exit click below finishes the
                                        // activity.
                                        prefs.edit().putString("tutorial_mode", "practice_tutorial_second_part").commit();
                                        exitBtn.performClick();
                                    }
                                }
                                // Returning true consumes every touch on the overlay, so nothing
                                // else on screen reacts while it shows.
                                return true;
                            }
                        });
                        // Starts the queue. Each overlay shows after the previous one is
                        // dismissed, and a skip ends the queue.
                        myQueue.show();
                    }
                }, 300);
            } else {
                // handle other results from result of QuestionsReview
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            // handle results from other activities
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    /**
     * Order matters: the theme is set before setContentView, and the questions, maps and adapter
     * are prepared before the listeners that use them. The tutorial setup comes last so the early
     * return can skip it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setTheme must run before setContentView so the inflated layout picks up the dark or
        // chosen theme.
        if (AppHelper.isNightModeOn(this)){
            setTheme(R.style.DarkTheme);
        } else {
            setTheme(AppHelper.getThemeStyleRes(this));
        }
        setContentView(R.layout.activity_results);
        // The analytics and crash-report switches are read once here and decide, for the whole
        // life of the activity, whether Firebase is used.
        prefs = getSharedPreferences("app_settings", MODE_PRIVATE);
        analyticsEnabled = prefs.getBoolean("analytics_enabled_current_value", true);
        crashReportsEnabled = prefs.getBoolean("crash_reports_enabled_current_value", true);
        if(analyticsEnabled) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }
        // This flag is passed to TestDatabase and defaults to true when the preference is missing.
        boolean areCategoriesChosen = prefs.getBoolean("are_primary_categories_chosen", true);
        TestDatabase handler = new TestDatabase(this, areCategoriesChosen);
        Date date = new Date();
        // Both formats use an English locale, so month names do not follow the device language.
        SimpleDateFormat dateFormatTwo = new SimpleDateFormat("d MMMM yyyy", Locale.ENGLISH);
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        dateTimeText = dateFormatTwo.format(date) + " at " + timeFormat.format(date);
        Bundle bundle = getIntent().getExtras();
        // The extras bundle must be present, and the where and order-by strings decide both which
        // questions load and their order.
        questions = handler.queryQuestions(bundle.getString("questions_where_clause"),
                                           null,
                                           bundle.getString("questions_order_by_clause"),
                                           null);
        // Check if a case study was selected then change the content of each case study question using answers' content
        selectedCaseStudies = bundle.getParcelableArrayList("selected_case_studies");

        // hasCaseStudies is used later inside onClick() of the recyclerview's item
        if (selectedCaseStudies != null && !selectedCaseStudies.isEmpty()){
            hasCaseStudies = true;
        }
        if (hasCaseStudies){
            // Maps each case study answer's accepted id to its case study; a duplicate id keeps
            // the later case study.
            HashMap<String, CaseStudy> idsToCaseStudies = new HashMap<>();
            // Builds the lookup once so each question below finds its case study without scanning
            // every case study again.
            for (CaseStudy caseStudy : selectedCaseStudies){
                for (CaseStudyAnswer answer : caseStudy.getAnswers()){
                    idsToCaseStudies.put(answer.getAcceptedId(), caseStudy);
                }
            }
            // questions list is queried from db
            for (Question question : questions){
                // Every loaded question's accepted id must belong to a selected case study, or the
                // lookup returns null. Its content is replaced by the matching answer's content.
                CaseStudy relatedCaseStudy = idsToCaseStudies.get(question.getAcceptedId());
                CaseStudyAnswer correctAnswer = relatedCaseStudy.findByAcceptedId(question.getAcceptedId());
                question.setContent(correctAnswer.getContent());
            }
        }
        // Unchecked casts: the extras must hold the map types that createBaseIntent wrote.
        marks = (HashMap<Long, Integer>)bundle.getSerializable("questions_marks");
        clickedIds = (HashMap<Long, List<Long>>)bundle.getSerializable("questions_clicked_ids");
        shownFirstTime = (HashMap<Long, Integer>)bundle.getSerializable("questions_shown_first_time");
        // A missing flag means the results are treated as not from a mock test.
        resultsForMockTest = bundle.getBoolean("results_are_for_mock_test", false);
        Button exitButton = findViewById(R.id.exit_button);
        exitButton.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               // Calls the superclass's back handling directly, which finishes this screen.
               ResultsActivity.super.onBackPressed();
           }
        });
        final Button pdfButton = findViewById(R.id.pdf_button);
        // The print framework classes used by PdfPrintAdapter exist only from API level 19, so
        // older devices never see the button.
        if (Build.VERSION.SDK_INT < 19){
            pdfButton.setVisibility(View.GONE);
        } else {
            pdfButton.setVisibility(View.VISIBLE);
            pdfButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    printResults();
                }
            });
        }
        // Setup the recyclerview
        final RecyclerView recyclerView = findViewById(R.id.filtered_questions_recyclerview);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new ReviewAdapter(this, questions, marks, shownFirstTime, resultsForMockTest, true);
        recyclerView.setAdapter(adapter);
        // Picking a segment switches the adapter filter and shows the cross used to clear it.
        final SegmentedGroup filterGroup = findViewById(R.id.segmentedgroup);
        final ImageView crossImage = findViewById(R.id.cross_imageview);
        // clearCheck from the cross calls this listener with -1, which matches no branch, so only
        // the cross handler's showAll takes effect.
        filterGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.correct_radiobutton){
                    adapter.showCorrect();
                    crossImage.setVisibility(View.VISIBLE);
                } else if (checkedId == R.id.wrong_radiobutton){
                    adapter.showWrong();
                    crossImage.setVisibility(View.VISIBLE);
                } else if (checkedId == R.id.flagged_radiobutton){
                    adapter.showLabelled();
                    crossImage.setVisibility(View.VISIBLE);
                } else if (checkedId == R.id.first_time_radiobutton){
                    adapter.showFirstTime();
                    crossImage.setVisibility(View.VISIBLE);
                }
            }
        });
        // Setup the cross image to remove filter applied by the user
        crossImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the check, showing every item and hiding the cross together put the
                // screen back in its unfiltered state.
                filterGroup.clearCheck();
                adapter.showAll();
                crossImage.setVisibility(View.GONE);
            }
        });
        // Setup an onclick event for the items inside the adapter
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickSupport.ItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView parent, int position, View v) {
                // Ignore clicks without a valid adapter position
                if (position < 0){
                    // For example, RecyclerView.NO_POSITION is -1 when the item has been removed
                    // from the adapter.
                    return;
                }
                // The displayed items can include the chart object as well as questions, depending
                // on the adapter's filter.
                List<Object> oldItems = adapter.getDisplayedItems();
                Object thatItem = oldItems.get(position);
                // Proceed only if the user clicked question item, not the chart
                if (!(thatItem instanceof Question)){
                    return;
                }
                // Keeps only the questions, in display order. The tapped question's index in this
                // list is its start index in the review screen; for example, with a chart, Q7 and
                // Q9 displayed, tapping Q9 gives index 1.
                List<Question> oldQuestionsList = new ArrayList<>(oldItems.size());
                for (Object item : oldItems){
                    if (item instanceof Question){
                        oldQuestionsList.add((Question)item);
                    }
                }
                // Getting the index which refers to the order of an item inside the old questions list
                int questionIndex = oldQuestionsList.indexOf(thatItem);
                // Creating a new where clause and order by clause based on the newly filtered results
                String newWhereClause = QuestionsActivity.buildWhereClause(oldQuestionsList);
                String newOrderByClause = QuestionsActivity.buildOrderByClause(oldQuestionsList);
                // The review screen receives the analytics item name that was passed in when this
                // screen was created.
                String firebaseItemName = getIntent().getStringExtra("firebase_review_string");
                Intent intent = null;
                // Case-study runs pass the selected case studies along. Other runs use the
                // tutorial intent with the tutorial flag false.
                if (hasCaseStudies){
                    intent = QuestionsReviewActivity.createCaseStudyIntent(ResultsActivity.this, newWhereClause, newOrderByClause, marks, clickedIds, questionIndex, selectedCaseStudies, firebaseItemName);
                } else {
                    intent = QuestionsReviewActivity.createTutorialIntent(ResultsActivity.this, newWhereClause, newOrderByClause, marks, clickedIds, questionIndex, false, firebaseItemName);
                }
                startActivity(intent);
            }
        });
        // Restores the flag after recreation so a skipped or finished tutorial is not shown again.
        if (savedInstanceState != null){
            tutorialSkippedOrCompleted = savedInstanceState.getBoolean("tutorial_skipped_or_completed");
        }
        // Returns early because the tutorial setup is the last step of onCreate.
        if (tutorialSkippedOrCompleted){
            return;
        }
        // Tutorial showcases explaining the Practice test results
        boolean isInTutorialMode = getIntent().getBooleanExtra("tutorial_mode", false);
        // In tutorial mode the first overlay waits for a layout, because item views and their
        // positions exist only after the RecyclerView lays out.
        if (isInTutorialMode){
            // The listener is never removed, so tutorialStarted is what keeps the overlays from
            // being rebuilt on each later layout.
            recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (tutorialStarted){
                        return;
                    }
                    tutorialStarted = true;
                    // view of the first item is available after the root view is completely laid out
                    final RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(0);
                    // Posting so that the item's location on screen is available
                    holder.itemView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Points at adapter positions 0 and 1. Both holders must be on screen
                            // when this runs, or findViewHolderForAdapterPosition returns null.
                            final FancyShowCaseQueue myQueue = new FancyShowCaseQueue();
                            final FancyShowCaseView firstSeries = new FancyShowCaseView.Builder(ResultsActivity.this)
                                    .focusOn(holder.itemView)
                                    .customView(R.layout.fsc_title_with_skip_at_top, new OnViewInflateListener() {
                                        @Override
                                        public void onViewInflate(final FancyShowCaseView showcase, View view) {
                                            TextView titleTV = view.findViewById(R.id.fscv_title);
                                            titleTV.setText("In Practice test only attempted questions are scored");
                                            Button skipBtn = view.findViewById(R.id.fscv_skip_button);
                                            skipBtn.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    showcase.setDismissListener(null);
                                                    tutorialSkippedOrCompleted = true;
                                                    myQueue.skip();
                                                }
                                            });
                                        }
                                    })
                                    .focusGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)
                                    .focusShape(FocusShape.ROUNDED_RECTANGLE)
                                    .disableOutsideTouch()
                                    .build();
                            myQueue.add(firstSeries);
                            // The second overlay focuses on adapter position 1, and a tap inside
                            // that item opens its review.
                            final RecyclerView.ViewHolder secondHolder = recyclerView.findViewHolderForAdapterPosition(1);
                            final FancyShowCaseView secondSeries = new FancyShowCaseView.Builder(ResultsActivity.this)
                                    .focusOn(secondHolder.itemView)
                                    .customView(R.layout.fsc_title_with_skip_at_bottom, new OnViewInflateListener() {
                                        @Override
                                        public void onViewInflate(final FancyShowCaseView showcase, View view) {
                                            TextView titleTV = view.findViewById(R.id.fscv_title);
                                            titleTV.setText("Tap the question to review it");
                                            Button skipBtn = view.findViewById(R.id.fscv_skip_button);
                                            skipBtn.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    showcase.setDismissListener(null);
                                                    tutorialSkippedOrCompleted = true;
                                                    myQueue.skip();
                                                }
                                            });
                                        }
                                    })
                                    .focusGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL)
                                    .focusShape(FocusShape.ROUNDED_RECTANGLE)
                                    .build();
                            myQueue.add(secondSeries);
                            // The item's screen bounds are captured once, when the queue is built,
                            // for the tap test below.
                            int[] location = new int[2];
                            secondHolder.itemView.getLocationOnScreen(location);
                            final int left = location[0];
                            final int top = location[1];
                            final int right = left + secondHolder.itemView.getWidth();
                            final int bottom = top + secondHolder.itemView.getHeight();
                            secondSeries.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    // Consumes every touch. Only a lift inside the second item's
                                    // captured bounds acts.
                                    if(event.getAction() == MotionEvent.ACTION_UP){
                                        float rawX = event.getRawX();
                                        float rawY = event.getRawY();
                                        boolean isInButton = (rawX >= left && rawX <= right) && (rawY <= bottom && rawY >= top);
                                        if(isInButton){
                                            // Dismisses the overlay, then follows the same steps
                                            // as the item-click handler for adapter position 1,
                                            // with the tutorial flag set to true.
                                            secondSeries.dismiss();
                                            // Position 1 is the item that the second overlay
                                            // focuses on.
                                            int intendedIndex = 1;
                                            List<Object> oldItems = adapter.getDisplayedItems();
                                            Object thatItem = oldItems.get(intendedIndex);
                                            // Proceed only if the user clicked question item, not the chart
                                            if (!(thatItem instanceof Question)){
                                                return true;
                                            }
                                            List<Question> oldQuestionsList = new ArrayList<>(oldItems.size());
                                            for (Object item : oldItems){
                                                if (item instanceof Question){
                                                    oldQuestionsList.add((Question)item);
                                                }
                                            }
                                            // Getting the index which refers to the order of an item inside the old questions list
                                            int questionIndex = oldQuestionsList.indexOf(thatItem);
                                            // Creating a new where clause and order by clause based on the newly filtered results
                                            String newWhereClause = QuestionsActivity.buildWhereClause(oldQuestionsList);
                                            String newOrderByClause = QuestionsActivity.buildOrderByClause(oldQuestionsList);
                                            String firebaseItemName = getIntent().getStringExtra("firebase_review_string");
                                            Intent intent = QuestionsReviewActivity.createTutorialIntent(ResultsActivity.this, newWhereClause, newOrderByClause, marks, clickedIds, questionIndex, true, firebaseItemName);
                                            // Started for a result so that a RESULT_OK return with
                                            // 5018 continues the tutorial in onActivityResult.
                                            startActivityForResult(intent, 5018);
                                        }
                                    }
                                    return true;
                                }
                            });
                            // Shows the first overlay. The second follows when the first is
                            // dismissed, unless a skip ended the queue.
                            myQueue.show();
                        }
                    });
                }
            });
        }
    }

    /**
     * Restarts the timer each time the screen comes to the front, and reports the screen name from
     * the intent to analytics when it is enabled.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // onPause reads this value, so each resume and pause pair adds one visit's time.
        startTimeMillis = System.currentTimeMillis();
        Intent intent = getIntent();
        String firebaseResultsItemName = intent.getStringExtra("firebase_results_string");
        // FirebaseAnalytics.setCurrentScreen() is deprecated
        if(analyticsEnabled) {
            // firebaseAnalytics is only set when analytics is enabled, so this call is guarded by
            // the same flag.
            firebaseAnalytics.setCurrentScreen(this, firebaseResultsItemName, ResultsActivity.this.getClass().getSimpleName());
        }
        // The screen name is always passed to AppHelper.logMessage, whether or not analytics is
        // enabled.
        AppHelper.logMessage(this, firebaseResultsItemName);
    }
    /**
     * Adds the whole seconds of this visit to a running total in the preferences.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Integer division drops the fraction of a second on each pause; for example, 125,900 ms
        // adds 125 seconds.
        long elapsedTime = (System.currentTimeMillis() - startTimeMillis) / 1000L;
        long accumulatedTime = prefs.getLong("overall_time_in_app", 0L);
        accumulatedTime += elapsedTime;
        // apply() saves in the background, so onPause does not wait for the write.
        prefs.edit().putLong("overall_time_in_app", accumulatedTime).apply();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // onCreate reads this flag back to decide whether the tutorial overlays run again after
        // recreation.
        outState.putBoolean("tutorial_skipped_or_completed", tutorialSkippedOrCompleted);
    }

}
