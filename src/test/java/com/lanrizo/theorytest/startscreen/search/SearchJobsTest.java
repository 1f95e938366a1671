/*
 * Tests the search flow end to end with a paused main looper. Expanding the toolbar search on
 * MainActivity swaps in a results fragment, and typed text filters its list. Tapping a result
 * opens ReviseSearchResultsActivity over the matches, and collapsing the search brings back the
 * practice fragment. The revise screen is checked through its question counter, the visible
 * question's text, a toast at the end of the list, and the flag it writes to the TestDatabase.
 */
package com.lanrizo.theorytest.startscreen.search;

import static com.lanrizo.theorytest.mocktest.MockTestJobsTest.assertFlagShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.lanrizo.theorytest.moto.R;
import com.lanrizo.theorytest.questions.QuestionFragment;
import com.lanrizo.theorytest.startscreen.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.database.TestDatabase;
import elmefen.PracticeFragment;
import review.Question;
import z2.SupportSearchResultsFragment;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SearchJobsTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(ReviseSearchResultsActivity revise, int id) {
        return ((TextView) revise.findViewById(id)).getText().toString();
    }

    private static String shownQuestion(ReviseSearchResultsActivity revise) {
        // The manager can hold more than one QuestionFragment. The one with a visible menu is
        // taken as the one on screen, and finding none fails the test.
        for (Fragment f : revise.getSupportFragmentManager().getFragments()) {
            if (f instanceof QuestionFragment && f.isMenuVisible()) {
                return ((TextView) f.getView().findViewById(R.id.question_content_textview)).getText().toString();
            }
        }
        throw new AssertionError("no question on screen");
    }

    private static void click(ReviseSearchResultsActivity revise, int id) {
        revise.findViewById(id).performClick();
        idle();
    }

    @Test
    public void typedTextListsMatchesATapRevisesThemAndCollapsingGoesBack() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.action_search).isVisible());
        // Expanding the action view replaces the container's fragment and rebuilds the menu, so
        // the item is looked up again after idle().
        menu.findItem(R.id.action_search).expandActionView();
        idle();
        // one tap: the search screen's rebuilt menu keeps the box open
        MenuItem search = menu.findItem(R.id.action_search);
        assertTrue(search.isActionViewExpanded());
        Fragment screen = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(screen instanceof SupportSearchResultsFragment);
        ListView list = screen.getView().findViewById(R.id.search_results_listview);
        SearchView searchView = (SearchView) search.getActionView();

        searchView.setQuery("brake", false);
        idle();
        // "brake" gives exactly two results. Tapping position 1 opens the revise screen at
        // "Question 2 of 2", showing the tapped text.
        assertEquals(2, list.getCount());
        String tapped = (String) list.getItemAtPosition(1);
        list.performItemClick(null, 1, 1);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ReviseSearchResultsActivity.class.getName(), started.getComponent().getClassName());
        ReviseSearchResultsActivity revise = Robolectric.buildActivity(ReviseSearchResultsActivity.class, started).setup().get();
        idle();
        assertEquals("Question 2 of 2", text(revise, R.id.question_number_textview));
        assertEquals(tapped, shownQuestion(revise));
        // At the last match, "next" only shows a toast and the same question stays on screen.
        click(revise, R.id.next_question_button);
        assertEquals("No more questions", ShadowToast.getTextOfLatestToast());
        assertEquals(tapped, shownQuestion(revise));
        click(revise, R.id.previous_question_button);
        assertEquals("Question 1 of 2", text(revise, R.id.question_number_textview));
        String first = (String) list.getItemAtPosition(0);
        assertEquals(first, shownQuestion(revise));
        // The flag is checked twice: on the button, and by querying is_flagged=1 in a fresh
        // database handle, which must find only the first match.
        click(revise, R.id.flag_button);
        assertFlagShows(revise.findViewById(R.id.flag_button));
        click(revise, R.id.next_question_button);
        assertEquals("Question 2 of 2", text(revise, R.id.question_number_textview));
        List<Question> flagged = new TestDatabase(revise, true).queryQuestions("is_flagged=1", null, null, null);
        assertEquals(1, flagged.size());
        assertEquals(first, flagged.get(0).getContent());

        // The same SearchView keeps driving the list after returning from the revise screen, and a
        // query with no match empties it.
        searchView.setQuery("zzz", false);
        idle();
        assertEquals(0, list.getCount());

        // Collapsing the search puts PracticeFragment back in the container.
        search.collapseActionView();
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof PracticeFragment);
    }
}
