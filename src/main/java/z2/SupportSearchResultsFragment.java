/*
 * Lists the questions that match the typed text and opens a tapped one for revision. onCreateView
 * must run before search, because search fills the adapter that onCreateView creates. search reads
 * the chosen bank from app_settings, using the primary bank when the setting is missing. It keeps
 * the matching Question objects in results and shows each one's content as a row. openQuestion
 * builds where and order-by clauses from the whole result list and passes the tapped position, so
 * the revision screen gets every result in the same order.
 */
package z2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanrizo.theorytest.moto.R;
import com.lanrizo.theorytest.questions.QuestionsActivity;
import com.lanrizo.theorytest.startscreen.search.ReviseSearchResultsActivity;

import java.util.ArrayList;
import java.util.List;

import app.database.TestDatabase;
import host.DrawerScreenFragment;
import review.Question;

/**
 * Search results shown while the toolbar's search is open: the questions matching the typed
 * text. A tapped question opens the results for revision, starting at that question.
 */
public class SupportSearchResultsFragment extends DrawerScreenFragment {

    private ArrayAdapter<String> adapter;
    /**
     * Replaced, not appended to, on each search. Its order must match the adapter's rows, because
     * openQuestion uses a row position as an index into this list.
     */
    private List<Question> results = new ArrayList<>();

    public SupportSearchResultsFragment() {
        super("Search", true, 0);
    }

    public static SupportSearchResultsFragment newInstance() {
        return new SupportSearchResultsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = (ListView) inflater.inflate(R.layout.fragment_support_search_results, container, false);
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> openQuestion(position));
        return listView;
    }

    public void search(String text) {
        boolean primaryChosen = getActivity().getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .getBoolean("are_primary_categories_chosen", true);
        results = new TestDatabase(getActivity(), primaryChosen).searchQuestions(text);
        // The adapter is cleared before refilling so that rows from the previous search don't stay
        // on screen.
        adapter.clear();
        for (Question question : results) {
            adapter.add(question.getContent());
        }
    }

    private void openQuestion(int position) {
        startActivity(ReviseSearchResultsActivity.createIntent(getActivity(),
                QuestionsActivity.buildWhereClause(results),
                QuestionsActivity.buildOrderByClause(results), position));
    }
}
