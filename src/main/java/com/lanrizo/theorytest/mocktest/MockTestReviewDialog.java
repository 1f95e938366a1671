/*
 * Shows a bottom sheet that reports how many questions are unanswered and flagged, then forwards
 * the chosen action to the host activity. newInstance packs the counts and visibility flags into
 * the fragment arguments, which onCreateDialog reads back to fill in the text and hide unwanted
 * options. The host activity is taken as the ReviewOptionListener in onAttach and released in
 * onDetach, so callbacks only reach it while the fragment is attached. Each tap calls one listener
 * method and then closes the sheet.
 */
package com.lanrizo.theorytest.mocktest;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.lanrizo.theorytest.moto.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public class MockTestReviewDialog extends AppCompatDialogFragment implements View.OnClickListener{

    private ReviewOptionListener listener;

    /**
     * The four keys stored here must match the ones read in onCreateDialog. Keeping them as
     * arguments rather than fields lets the fragment rebuild the same sheet after it is recreated.
     */
    public static MockTestReviewDialog newInstance(int unanswered, int flagged, boolean withUnanswered, boolean withFlagged){
        Bundle args = new Bundle();
        args.putInt("unanswered_questions", unanswered);
        args.putInt("flagged_questions", flagged);
        args.putBoolean("show_unanswered" , withUnanswered);
        args.putBoolean("show_flagged" , withFlagged);
        MockTestReviewDialog reviewDialog = new MockTestReviewDialog();
        reviewDialog.setArguments(args);
        return reviewDialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof Activity){
            // The host activity must implement ReviewOptionListener, or this cast throws a
            // ClassCastException.
            listener = (ReviewOptionListener) context;
        }
    }

    @Override
    public void onClick(View view) {
        // A view whose id matches none of the five options still falls through to dismiss.
        int i = view.getId();
        if (i == R.id.review_all_textview) {
            listener.reviewAll();

        } else if (i == R.id.review_unanswered_textview) {
            listener.reviewUnanswered();

        } else if (i == R.id.review_flagged_textview) {
            listener.reviewFlagged();

        } else if (i == R.id.show_results_textview) {
            listener.showResults();

        } else if (i == R.id.exit_from_the_test_textview) {
            listener.exitTest();
        }

        // Dismiss the dialog after processing either of the options above
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The sheet takes the fragment's theme from getTheme, and its layout must contain every
        // view id looked up below.
        BottomSheetDialog dialog = new BottomSheetDialog(getActivity(), getTheme());
        dialog.setContentView(R.layout.bottom_sheet_mock_test);

        // Update the TextViews in the bottom sheet to reflect current test session information.
        TextView unansweredQuestionsTxtv = dialog.findViewById(R.id.questions_unanswered_textview);
        int unansweredQuestions = getArguments().getInt("unanswered_questions");
        // Only a count of exactly one gets the singular wording; zero reads as "0 questions
        // unanswered".
        if (unansweredQuestions == 1) {
            unansweredQuestionsTxtv.setText("1 question unanswered");
        } else {
            unansweredQuestionsTxtv.setText(unansweredQuestions + " questions unanswered");
        }
        TextView flaggedQuestionsTxtv = dialog.findViewById(R.id.questions_flagged_textview);
        int flaggedQuestions = getArguments().getInt("flagged_questions");
        if (flaggedQuestions == 1) {
            flaggedQuestionsTxtv.setText("1 question flagged");
        } else {
            flaggedQuestionsTxtv.setText(flaggedQuestions + " questions flagged");
        }

        TextView reviewAllTxtv = dialog.findViewById(R.id.review_all_textview);
        reviewAllTxtv.setOnClickListener(this);

        TextView reviewUnansweredTxtv = dialog.findViewById(R.id.review_unanswered_textview);
        boolean showReviewUnanswered = getArguments().getBoolean("show_unanswered");
        // A hidden option gets no click listener, so onClick never receives its id.
        if (showReviewUnanswered) {
            reviewUnansweredTxtv.setOnClickListener(this);
        } else {
            reviewUnansweredTxtv.setVisibility(View.GONE);
        }
        TextView reviewFlaggedTxtv = dialog.findViewById(R.id.review_flagged_textview);
        boolean showReviewFlagged = getArguments().getBoolean("show_flagged");
        if (showReviewFlagged) {
            reviewFlaggedTxtv.setOnClickListener(this);
        } else {
            reviewFlaggedTxtv.setVisibility(View.GONE);
        }

        View showResults = dialog.findViewById(R.id.show_results_textview);
        showResults.setOnClickListener(this);

        View exitFromTest = dialog.findViewById(R.id.exit_from_the_test_textview);
        exitFromTest.setOnClickListener(this);

        return dialog;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the detached fragment from holding on to the activity.
        listener = null;
    }

    /**
     * Defines the interface that an activity that creates an instance of this DialogFragment
     * must implement in order to be notified about the response to the dialog.
     *
     */
    public interface ReviewOptionListener {
        void reviewAll();

        void reviewUnanswered();

        void reviewFlagged();

        void showResults();

        void exitTest();
    }
}
