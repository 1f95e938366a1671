/*
 * Builds the Case studies screen by reading every case study and its answer rows from the bank
 * database into caseStudies, then showing their scenarios as a multiple-choice list. The start
 * button passes the ticked studies to CaseStudiesQuestionsActivity. List row i and caseStudies
 * index i are the same study, because the adapter's strings are built from caseStudies in order.
 * The one toolbar item this screen handles opens an explanatory dialog.
 */
package i2;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.lanrizo.theorytest.case_studies.CaseStudiesQuestionsActivity;
import com.lanrizo.theorytest.moto.R;

import java.util.ArrayList;
import java.util.List;

import app.database.TestDatabase;
import casestudies.CaseStudy;
import casestudies.CaseStudyAnswer;
import host.DrawerScreenFragment;

/**
 * The drawer's Case studies screen: lists the case studies of the bank and starts a test of the
 * chosen ones.
 */
public class CaseStudiesFragment extends DrawerScreenFragment {

    private ListView listView;
    /**
     * Row i of the ListView shows element i here. loadCaseStudies refills it on each onCreateView.
     */
    private final ArrayList<CaseStudy> caseStudies = new ArrayList<>();

    public CaseStudiesFragment() {
        // Search is hidden, and the case studies info item is this screen's only own item, so
        // DrawerScreenFragment hides the learning curve item.
        super("Case Studies", false, R.id.case_studies_info_item);
    }

    public static CaseStudiesFragment newInstance() {
        return new CaseStudiesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_case_studies, container, false);
        // This must run before the scenarios are collected, because the adapter is filled from
        // caseStudies.
        loadCaseStudies();
        List<String> scenarios = new ArrayList<>();
        for (CaseStudy caseStudy : caseStudies) {
            scenarios.add(caseStudy.getScenario());
        }
        listView = rootView.findViewById(R.id.case_studies_listview);
        // Multiple choice lets several rows be ticked, and startCaseStudies reads them back
        // through getCheckedItemPositions.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_multiple_choice, scenarios));
        rootView.findViewById(R.id.start_case_studies_button).setOnClickListener(v -> startCaseStudies());
        return rootView;
    }

    private void loadCaseStudies() {
        // The flag reads as true when it was never saved, and it is passed straight to
        // TestDatabase.
        boolean primaryChosen = getActivity().getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .getBoolean("are_primary_categories_chosen", true);
        TestDatabase testDatabase = new TestDatabase(getActivity(), primaryChosen);
        // Clearing the list keeps a recreated view from adding a second copy of every study.
        caseStudies.clear();
        // Ordering by _id keeps the list order the same on every load.
        Cursor studies = testDatabase.db.query("case_studies", new String[] {"_id", "scenario"},
                null, null, null, null, "_id");
        while (studies.moveToNext()) {
            List<CaseStudyAnswer> answers = new ArrayList<>();
            // One query runs per study, matching its _id passed as a string argument, with answers
            // in _id order.
            Cursor items = testDatabase.db.query("case_study_questions", new String[] {"accepted_id", "content"},
                    "case_study_id=?", new String[] {String.valueOf(studies.getLong(0))}, null, null, "_id");
            while (items.moveToNext()) {
                answers.add(new CaseStudyAnswer(items.getString(0), items.getString(1)));
            }
            items.close();
            caseStudies.add(new CaseStudy(studies.getString(1), answers));
        }
        studies.close();
    }

    private void startCaseStudies() {
        ArrayList<CaseStudy> selectedCaseStudies = new ArrayList<>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        // Positions never touched read as false. For example, with rows 0 and 2 of 3 ticked, the
        // selection holds studies 0 and 2 in list order.
        for (int i = 0; i < caseStudies.size(); i++) {
            if (checked.get(i)) {
                selectedCaseStudies.add(caseStudies.get(i));
            }
        }
        // If nothing is ticked, a toast asks for a choice and no activity starts.
        if (selectedCaseStudies.isEmpty()) {
            Toast.makeText(getActivity(), R.string.choose_case_studies, Toast.LENGTH_SHORT).show();
            return;
        }
        startActivity(CaseStudiesQuestionsActivity.createIntent(getActivity(), selectedCaseStudies));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.case_studies_info_item) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.case_studies_info)
                    .setPositiveButton(android.R.string.ok, null)
                    .create().show();
            return true;
        }
        // Items other than the info item are left to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
