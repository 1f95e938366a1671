package elmefen;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.lanrizo.theorytest.auxiliary.ItemClickSupport;
import com.lanrizo.theorytest.auxiliary.fancyshowcase.FancyShowCaseListener;
import com.lanrizo.theorytest.auxiliary.fancyshowcase.FancyShowCaseQueue;
import com.lanrizo.theorytest.auxiliary.fancyshowcase.FancyShowCaseView;
import com.lanrizo.theorytest.auxiliary.fancyshowcase.FocusShape;
import com.lanrizo.theorytest.auxiliary.fancyshowcase.OnViewInflateListener;
import com.lanrizo.theorytest.moto.R;
import com.lanrizo.theorytest.practice.PracticeAdapter;
import com.lanrizo.theorytest.practice.PracticeSettingsActivity;
import com.lanrizo.theorytest.practice.TestOptionsActivity;
import com.lanrizo.theorytest.questions.QuestionsActivity;
import com.lanrizo.theorytest.startscreen.UserDataSync;
import com.google.android.material.internal.NavigationMenuPresenter;
import com.google.android.material.internal.NavigationMenuView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.FirebaseFirestore;

import app.database.TestDatabase;
import billing.BillingPreferences;
import items.Category;
import items.FlaggedQuestionsItem;
import host.HostActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment whose host activity must implement both HostActivity and PracticeHost, because onAttach
 * casts the context to each and later code calls into both without checking.
 */
public class PracticeFragment extends Fragment {
    private PracticeAdapter practiceAdapter;
    private TestDatabase questionStore;
    private BillingPreferences billingManager;
    private FirebaseAnalytics analytics;
    /**
     * Read once in onCreateView; analytics is only created when this is true, and onResume checks
     * the same flag before using it.
     */
    private boolean analyticsEnabled;
    private RecyclerView groupsRecyclerView;
    private PracticeHost practiceHost;
    /**
     * Callback handed to UserDataSync.startListeners; the constructor sets it to reload the list,
     * so each completed sync rebuilds the adapter.
     */
    public UserDataSync.OnSyncComplete onLoaded;
    private UserDataSync userDataSync;
    /**
     * One-shot guard shared by both layout listeners in onCreateView, so only the first layout
     * pass starts a tutorial part.
     */
    private boolean layoutHandled;
    /**
     * Selection restored from saved state in onCreateView and reapplied by loadGroups to each new
     * adapter; it stays null when nothing was saved.
     */
    private long[] selectedGroupIds;
    /**
     * Read from preferences with a default of true and passed both to the TestDatabase constructor
     * and to getCategories, so the two stay in agreement.
     */
    private boolean primaryCategoriesChosen;
    private HostActivity mainHost;
    private SharedPreferences prefs;

    /**
     * tutorialRunning marks the first part, secondPartRunning the second, and tutorialDone
     * overrides both; isTutorialActive combines the three.
     */
    private boolean tutorialRunning = false;
    private boolean secondPartRunning = false;
    private boolean tutorialDone = false;
    /**
     * Every showcase built in this class is appended here so dismissShowcases can tear them down;
     * entries are not removed when a showcase finishes.
     */
    private List<FancyShowCaseView> showcases = new ArrayList<>();

    /**
     * Stores the flag under "tutorial_mode" in the arguments; onCreateView reads it back to decide
     * whether to start the first tutorial part.
     */
    public static PracticeFragment newInstance(boolean shouldDisplayTutorial) {
        Bundle args = new Bundle();
        args.putBoolean("tutorial_mode", shouldDisplayTutorial);
        PracticeFragment fragment = new PracticeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The lambda can call refreshGroups from the constructor because it runs only later, when a
     * sync completes after onStart.
     */
    public PracticeFragment() {
        // Required empty public constructor
        onLoaded = () -> refreshGroups();
    }

    /**
     * Shown from onActivityResult when test options return result code 108 for request code 12;
     * the negative button only closes the dialog, and the positive one opens practice settings.
     */
    private AlertDialog createNoQuestionsDialog() {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.no_questions_for_current_settings_title)
                .setMessage(R.string.no_questions_for_current_settings_message)
                .setNegativeButton("Cancel", (dialogInterface, i) -> {
                    dismissNoQuestionsCancel(dialogInterface, i);
                })
                .setPositiveButton("Practice Settings", (dialogInterface, i) -> {
                    openPracticeSettings(dialogInterface, i);
                })
                .create();

        // Button colours are applied in the show listener because AlertDialog.getButton returns
        // the buttons only after the dialog has been shown.
        dialog.setOnShowListener(dialogInterface -> {
            tintDialogButtons(dialog, dialogInterface);
        });

        return dialog;
    }

    /**
     * Shown when Next is tapped with no topic selected; instead of changing settings it offers a
     * quick test over all unlocked topics.
     */
    private AlertDialog createNoCategoriesDialog() {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.no_selected_categories_title)
                .setMessage(R.string.no_selected_categories_message)
                .setNegativeButton("Cancel", (dialogInterface, i) -> {
                    dismissNoCategoriesCancel(dialogInterface, i);
                })
                .setPositiveButton("Quick test", (dialogInterface, i) -> {
                    startQuickTest(dialogInterface, i);
                })
                .create();
    }

    private static void dismissNoQuestionsCancel(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    /**
     * The dialog is dismissed before the settings activity starts; this activity is started
     * without a result, so returning from it does not reach onActivityResult.
     */
    private void openPracticeSettings(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        startActivity(PracticeSettingsActivity.createIntent(getActivity()));
    }

    /**
     * Both buttons get the same accent colour from AppHelper; the dialogInterface argument is
     * passed through from the show listener without being read.
     */
    private void tintDialogButtons(AlertDialog dialog, DialogInterface dialogInterface) {
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                .setTextColor(AppHelper.getAccentColor(getActivity()));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setTextColor(AppHelper.getAccentColor(getActivity()));
    }


    private static void dismissNoCategoriesCancel(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    /**
     * Builds the topic array for a quick test from every unlocked topic id plus one trailing
     * entry, then starts QuestionsActivity with the remaining arguments 0, 20 and false as they
     * stand.
     */
    private void startQuickTest(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();

        List<Long> unlockedTopicIds = questionStore.getUnlockedTopicIds();
        // The array holds one more slot than the id list; for unlocked ids [3, 7] the loop fills
        // [3, 7, _] and the last slot is set next.
        long[] unlockedTopicIdsArray = new long[unlockedTopicIds.size() + 1];

        for (int y = 0; y < unlockedTopicIds.size(); y = y + 1) {
            unlockedTopicIdsArray[y] = unlockedTopicIds.get(y);
        }

        // The trailing slot is always -1, so with no unlocked topics the array is just [-1].
        unlockedTopicIdsArray[unlockedTopicIds.size()] = -1L;
        startActivity(QuestionsActivity.createIntent(getActivity(), unlockedTopicIdsArray, 0, 20, false));
    }

    /**
     * Marks the tutorial finished, so isTutorialActive returns false, then removes every recorded
     * showcase. Each dismiss listener is cleared before removeView, which detaches listeners such
     * as the final step's completion handler from the view being removed.
     */
    public void dismissShowcases() {
        tutorialRunning = false;
        secondPartRunning = false;
        tutorialDone = true;

        if (showcases != null && showcases.isEmpty() == false) {
            for (FancyShowCaseView fancyShowCaseView: showcases) {
                fancyShowCaseView.setDismissListener(null);
                fancyShowCaseView.removeView();
            }
        }
    }

    /**
     * Called from each onStart, so a new UserDataSync is created for every start; onStop removes
     * the listeners of the instance created last.
     */
    public void startUserDataSync() {
        FirebaseFirestore firebaseFirestore = FirebaseFirestore.getInstance();
        userDataSync = new UserDataSync(getContext(), firebaseFirestore);
        userDataSync.startListeners(onLoaded);
    }

    private void refreshGroups() {
        loadGroups();
    }

    /**
     * Inflate callback for the progress-diagram step, whose layout puts Skip at the top. The skip
     * button therefore gets a dimension resource as its top padding while keeping its other
     * padding.
     */
    private void showDiagramStep(FancyShowCaseQueue queue, FancyShowCaseView fancyShowCaseView, View contentView) {
        TextView title = contentView.findViewById(R.id.fscv_title);
        title.setText("The diagram reaches 100% when you answer each question in a given topic correctly");
        Button skipButton = contentView.findViewById(R.id.fscv_skip_button);
        skipButton.setPadding(skipButton.getPaddingLeft(), (int) getResources().getDimension(R.dimen.tutorial_skip_button_top_padding_fit_system_windows_true), skipButton.getPaddingRight(), skipButton.getPaddingBottom());
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skip clears this showcase's dismiss listener before skipping the queue, then
                // marks the tutorial done and hides the host's blocker so the screen takes input
                // again.
                fancyShowCaseView.setDismissListener(null);
                tutorialDone = true;
                queue.skip();
                mainHost.hideTutorialBlocker();
            }
        });
    }

    /**
     * Inflate callback for the toolbar-menu step; Skip ends the tutorial in the same four steps
     * used by the other skip handlers.
     */
    private void showSearchStep(FancyShowCaseQueue queue, FancyShowCaseView fancyShowCaseView, View contentView) {
        TextView title = contentView.findViewById(R.id.fscv_title);
        title.setText("Search lets you find any question in the DVSA revision database");
        Button skipButton = contentView.findViewById(R.id.fscv_skip_button);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fancyShowCaseView.setDismissListener(null);
                tutorialDone = true;
                queue.skip();
                mainHost.hideTutorialBlocker();
            }
        });
    }

    /**
     * Shared skip handler for the navigation-button step: it detaches the dismiss listener, marks
     * the tutorial done, skips the rest of the queue and hides the blocker.
     */
    private void onMenuStepSkipped(FancyShowCaseView fancyShowCaseView, FancyShowCaseQueue queue, View view) {
        fancyShowCaseView.setDismissListener(null);
        tutorialDone = true;
        queue.skip();
        mainHost.hideTutorialBlocker();
    }

    /**
     * Inflate callback for the navigation-button step; the step itself is advanced by
     * onNavButtonTouch rather than by this layout.
     */
    private void showMenuStep(FancyShowCaseQueue queue, FancyShowCaseView fancyShowCaseView, View contentView) {
        TextView title = contentView.findViewById(R.id.fscv_title);
        title.setText("Tap this button to open a menu");
        Button skipButton = contentView.findViewById(R.id.fscv_skip_button);
        skipButton.setOnClickListener(v -> {
            onMenuStepSkipped(fancyShowCaseView, queue, v);
        });
    }

    /**
     * Touch handler for the navigation-button showcase. It reacts only to ACTION_UP inside the
     * button's screen rectangle, and it returns true for every event, so touches elsewhere are
     * consumed and do nothing. The parameters arrive in the order left, right, bottom, top,
     * matching the call in showMenuTutorial. Example: left 0, top 48 and a 56 by 56 button give
     * right 56 and bottom 104, so a raw release at (30, 70) matches and one at (80, 70) does not.
     */
    private boolean onNavButtonTouch(int leftPos, int rightPos, int bottomPos, int topPos, FancyShowCaseView fancyShowCaseView, ImageButton navButtonView, Handler handler, View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float x = event.getRawX();
            float y = event.getRawY();

            if ((x >= leftPos) && (x <= rightPos) && (y <= bottomPos) && (y >= topPos)) {
                // The touch listener is removed first so a later ACTION_UP cannot build a second
                // drawer tutorial.
                fancyShowCaseView.setOnTouchListener(null);
                fancyShowCaseView.dismiss();
                // The overlay swallows the real tap, so it is forwarded to the button by
                // performClick.
                navButtonView.performClick();

                // Delayed step that builds a second queue over the navigation menu rows. Rows are
                // found by reading the NavigationView's presenter and menu view through reflection
                // and matching each row's text against string resources.
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        // The fragment may be detached by the time the delayed step runs.
                        if (getActivity() == null) {
                            return;
                        }
                        FancyShowCaseQueue fancyShowCaseQueue = new FancyShowCaseQueue();
                        NavigationView navigationView = practiceHost.getNavigationView();
                        NavigationMenuPresenter navigationMenuPresenter;

                        // The presenter field was renamed between Material versions, so both names are tried
                        try {
                            // Each field is looked up first under one name and then under the
                            // other; if both lookups fail, the reference is set to null and the
                            // code that follows still runs.
                            Field presenterField = navigationView.getClass().getDeclaredField("presenter");
                            presenterField.setAccessible(true);
                            navigationMenuPresenter = (NavigationMenuPresenter) presenterField.get(navigationView);
                        } catch (Exception e) {
                            e.printStackTrace();

                            try {
                                Field presenterField = navigationView.getClass().getDeclaredField("mPresenter");
                                presenterField.setAccessible(true);
                                navigationMenuPresenter = (NavigationMenuPresenter) presenterField.get(navigationView);
                            } catch (Exception e1) {
                                e.printStackTrace();
                                navigationMenuPresenter = null;
                            }
                        }

                        NavigationMenuView navigationMenuView;

                        try {
                            Field menuViewField = navigationMenuPresenter.getClass().getDeclaredField("menuView");
                            menuViewField.setAccessible(true);
                            navigationMenuView = (NavigationMenuView) menuViewField.get(navigationMenuPresenter);
                        } catch (Exception e) {
                            e.printStackTrace();

                            try {
                                Field menuViewField = navigationMenuPresenter.getClass().getDeclaredField("mMenuView");
                                menuViewField.setAccessible(true);
                                navigationMenuView = (NavigationMenuView) menuViewField.get(navigationMenuPresenter);
                            } catch (Exception e1) {
                                e.printStackTrace();
                                navigationMenuView = null;
                            }
                        }

                        // Each holder stays null when no row with its text is found, and its
                        // showcase is then built without a focus target.
                        RecyclerView.ViewHolder personalPrepViewHolder = null;
                        RecyclerView.ViewHolder mockTestViewHolder = null;
                        RecyclerView.ViewHolder highwayCodeViewHolder = null;
                        RecyclerView.ViewHolder unlockViewHolder = null;
                        RecyclerView.ViewHolder viewHolder;
                        String personalPrepItemName = getResources().getString(R.string.personal_trainer_item);
                        String mockTestItemName = getResources().getString(R.string.mock_test_item);
                        String highwayCodeItemName = getResources().getString(R.string.highway_code_item);
                        String unlockItemName = getResources().getString(R.string.unlock_item);

                        // Scans adapter positions from 0 upward and stops at the first position
                        // for which findViewHolderForAdapterPosition returns null, so only
                        // consecutively bound rows are checked. A row is matched by the text of
                        // its design_menu_item_text view, and rows without that view are passed
                        // over. If two rows share a text, the later one wins.
                        for (int position = 0; ; position = position + 1) {
                            viewHolder = navigationMenuView.findViewHolderForAdapterPosition(position);

                            if (viewHolder != null && viewHolder.itemView != null && viewHolder.itemView.findViewById(com.google.android.material.R.id.design_menu_item_text) != null) {
                                TextView textView = viewHolder.itemView.findViewById(com.google.android.material.R.id.design_menu_item_text);
                                String itemName = textView.getText().toString();

                                if (TextUtils.equals(itemName, personalPrepItemName)) {
                                    personalPrepViewHolder = viewHolder;
                                } else if (TextUtils.equals(itemName, mockTestItemName)) {
                                    mockTestViewHolder = viewHolder;
                                } else if (TextUtils.equals(itemName, highwayCodeItemName)) {
                                    highwayCodeViewHolder = viewHolder;
                                } else if (TextUtils.equals(itemName, unlockItemName)) {
                                    unlockViewHolder = viewHolder;
                                }
                            }

                            // The null check comes after the match block so that the holder found
                            // at the current position is handled before the scan ends.
                            if (viewHolder == null) {
                                break;
                            }
                        }

                        // First drawer step, built with the same skip pattern as the others;
                        // focusOn is applied only when the matching row was found.
                        FancyShowCaseView.Builder fancyShowCaseViewShowcaseBuilder1 = new FancyShowCaseView.Builder(getActivity())
                                .customView(R.layout.fsc_title_with_skip_at_bottom, new OnViewInflateListener() {
                            @Override
                            public void onViewInflate(FancyShowCaseView fancyShowCaseView, View contentView) {
                                TextView title = contentView.findViewById(R.id.fscv_title);
                                title.setText("Personal Trainer is almost identical to Practice mode. The only difference is that you don't need to select topics - " +
                                        "our intelligent algorithm does all the work for you " + new String(Character.toChars(0x1F609)));
                                Button skipButton = contentView.findViewById(R.id.fscv_skip_button);
                                skipButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        fancyShowCaseView.setDismissListener(null);
                                        tutorialDone = true;
                                        fancyShowCaseQueue.skip();
                                        mainHost.hideTutorialBlocker();
                                    }
                                });
                            }
                        })
                                .focusGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)
                                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                                .focusAnimated(false)
                                .fitSystemWindows(true);

                        if (personalPrepViewHolder != null) {
                            fancyShowCaseViewShowcaseBuilder1.focusOn(personalPrepViewHolder.itemView);
                        }

                        FancyShowCaseView fancyShowCaseView1 = fancyShowCaseViewShowcaseBuilder1.build();
                        fancyShowCaseQueue.add(fancyShowCaseView1);
                        showcases.add(fancyShowCaseView1);

                        FancyShowCaseView.Builder fancyShowCaseViewShowcaseBuilder2 = new FancyShowCaseView.Builder(getActivity())
                                .customView(R.layout.fsc_title_with_skip_at_bottom, new OnViewInflateListener() {
                                    @Override
                                    public void onViewInflate(FancyShowCaseView fancyShowCaseView, View contentView) {
                                        showMockTestStep(fancyShowCaseQueue, fancyShowCaseView, contentView);
                                    }})
                                .focusGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)
                                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                                .focusAnimated(false)
                                .fitSystemWindows(true);

                        if (mockTestViewHolder != null) {
                            fancyShowCaseViewShowcaseBuilder2.focusOn(mockTestViewHolder.itemView);
                        }

                        FancyShowCaseView fancyShowCaseView2 = fancyShowCaseViewShowcaseBuilder2.build();
                        fancyShowCaseQueue.add(fancyShowCaseView2);
                        showcases.add(fancyShowCaseView2);

                        FancyShowCaseView.Builder fancyShowCaseViewShowcaseBuilder3 = new FancyShowCaseView.Builder(getActivity())
                                .customView(R.layout.fsc_title_with_skip_at_bottom, new OnViewInflateListener() {
                                    @Override
                                    public void onViewInflate(FancyShowCaseView fancyShowCaseView, View contentView) {
                                        showHighwayCodeStep(fancyShowCaseQueue, fancyShowCaseView, contentView);
                                    }})
                                .focusGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)
                                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                                .focusAnimated(false)
                                .fitSystemWindows(true);

                        if (highwayCodeViewHolder != null) {
                            fancyShowCaseViewShowcaseBuilder3.focusOn(highwayCodeViewHolder.itemView);
                        }

                        FancyShowCaseView fancyShowCaseView3 = fancyShowCaseViewShowcaseBuilder3.build();
                        fancyShowCaseQueue.add(fancyShowCaseView3);
                        showcases.add(fancyShowCaseView3);

                        // Last drawer step. Its dismiss listener is the normal completion path: it
                        // clears secondPartRunning, marks the tutorial done and hides the blocker.
                        // Skip buttons detach this listener before skipping.
                        FancyShowCaseView.Builder fancyShowCaseViewShowcaseBuilder4 = new FancyShowCaseView.Builder(getActivity())
                                .focusGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL)
                                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                                .focusAnimated(false)
                                .fitSystemWindows(true)
                                .dismissListener(new FancyShowCaseListener() {
                                    @Override
                                    public void onDismiss(String id) {
                                        secondPartRunning = false;
                                        tutorialDone = true;
                                        mainHost.hideTutorialBlocker();
                                    }

                                    @Override
                                    public void onSkipped(String id) { }
                                });

                        FancyShowCaseView fancyShowCaseView4;

                        // The text depends on whether an unlock row was found: with one, the final
                        // step is focused on that row; without one, a review-request text is shown
                        // with no focus target.
                        if (unlockViewHolder != null) {
                            fancyShowCaseViewShowcaseBuilder4.focusOn(unlockViewHolder.itemView);
                            fancyShowCaseViewShowcaseBuilder4.customView(R.layout.fsc_title_with_skip_at_bottom, new OnViewInflateListener() {
                                @Override
                                public void onViewInflate(FancyShowCaseView fancyShowCaseView, View contentView) {
                                    showFinalStep(fancyShowCaseQueue, fancyShowCaseView, contentView);
                                }});
                        } else {
                            fancyShowCaseViewShowcaseBuilder4.customView(R.layout.fsc_title_with_skip_at_bottom, new OnViewInflateListener() {
                                @Override
                                public void onViewInflate(FancyShowCaseView fancyShowCaseView, View contentView) {
                                    showReviewStep(fancyShowCaseQueue, fancyShowCaseView, contentView);
                                }});
                        }

                        fancyShowCaseView4 = fancyShowCaseViewShowcaseBuilder4.build();
                        fancyShowCaseQueue.add(fancyShowCaseView4);
                        showcases.add(fancyShowCaseView4);

                        // Shows the four drawer steps in the order they were added: personal
                        // trainer, mock test, highway code, final.
                        fancyShowCaseQueue.show();
                    }

                    // Inflate callback for the mock-test row; its skip button goes through
                    // dismissStep.
                    private void showMockTestStep(FancyShowCaseQueue fancyShowCaseQueue, FancyShowCaseView fancyShowCaseView, View contentView) {
                        TextView title = contentView.findViewById(R.id.fscv_title);
                        title.setText("Mock Test mimicks the actual DVSA exam and lets you evaluate your readiness for the test. It contains the same amount of questions and the same time limit as the actual test");
                        Button skipButton = contentView.findViewById(R.id.fscv_skip_button);
                        skipButton.setOnClickListener(v -> {
                            dismissStep(fancyShowCaseView, fancyShowCaseQueue, v);
                        });
                    }

                    // Inflate callback for the highway-code row, with the same inline skip
                    // handling as the other steps.
                    private void showHighwayCodeStep(FancyShowCaseQueue fancyShowCaseQueue, FancyShowCaseView fancyShowCaseView, View contentView) {
                        TextView title = contentView.findViewById(R.id.fscv_title);
                        title.setText("Highway Code is bundled as a stand-alone free app. It contains many great features and we highly recommend you downloading it!");
                        Button skipButton = contentView.findViewById(R.id.fscv_skip_button);
                        skipButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                fancyShowCaseView.setDismissListener(null);
                                tutorialDone = true;
                                fancyShowCaseQueue.skip();
                                mainHost.hideTutorialBlocker();
                            }
                        });
                    }

                    // Final text used when the unlock row exists; Skip here also ends the
                    // tutorial.
                    private void showFinalStep(FancyShowCaseQueue fancyShowCaseQueue, FancyShowCaseView fancyShowCaseView, View contentView) {
                        TextView title = contentView.findViewById(R.id.fscv_title);
                        title.setText("That's it! You are now good to go " + new String(Character.toChars(0x1F44F)) +
                                "\n\n" + "Don't forget to check what our Full Version has to offer!\n\nGood luck on your test " + new String(Character.toChars(0x1F44D)));
                        Button skipButton = contentView.findViewById(R.id.fscv_skip_button);
                        skipButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                fancyShowCaseView.setDismissListener(null);
                                tutorialDone = true;
                                fancyShowCaseQueue.skip();
                                mainHost.hideTutorialBlocker();
                            }
                        });
                    }
                    // Final text used when no unlock row was found, with the same skip handling as
                    // showFinalStep.
                    private void showReviewStep(FancyShowCaseQueue fancyShowCaseQueue, FancyShowCaseView fancyShowCaseView, View contentView) {
                        TextView title = contentView.findViewById(R.id.fscv_title);
                        title.setText("That's it! You are now good to go " + new String(Character.toChars(0x1F44F)) +
                                "\n\n" + "If you enjoy our App please don't forget to leave us a review on Google Play " + new String(Character.toChars(0x1F609)));
                        Button skipButton = contentView.findViewById(R.id.fscv_skip_button);
                        skipButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                fancyShowCaseView.setDismissListener(null);
                                tutorialDone = true;
                                fancyShowCaseQueue.skip();
                                mainHost.hideTutorialBlocker();
                            }
                        });
                    }

                    // Skip handler shared by the mock-test step; it performs the same four steps
                    // as the inline handlers.
                    private void dismissStep(FancyShowCaseView fancyShowCaseView, FancyShowCaseQueue fancyShowCaseQueue, View view) {
                        fancyShowCaseView.setDismissListener(null);
                        tutorialDone = true;
                        fancyShowCaseQueue.skip();
                        mainHost.hideTutorialBlocker();
                    }
                };

                // The row scan needs bound view holders, which findViewHolderForAdapterPosition
                // only returns for laid-out rows, so the drawer steps are built 700 ms after the
                // forwarded click rather than at once.
                handler.postDelayed(r, 700);
            }
        }

        // Returning true makes the overlay consume every touch, including ones that are not
        // ACTION_UP.
        return true;
    }

    /**
     * Second tutorial part on the practice screen. In order, it queues the flagged section, a
     * topic row's progress diagram, the toolbar menu view and the navigation button; touching that
     * button starts the drawer steps through onNavButtonTouch. Toolbar views come from private
     * fields read by reflection.
     */
    private void showMenuTutorial() {
        final FancyShowCaseQueue fancyShowCaseQueue = new FancyShowCaseQueue();
        Handler handler = new Handler(Looper.getMainLooper());
        int flaggedItemIndex = 0;

        // Finds the first adapter position whose view type is 0. The loop continues past other
        // types and ends with NO_POSITION once the index reaches getItemCount. Example: view types
        // [1, 0, 2] give index 1.
        for (; ; flaggedItemIndex = flaggedItemIndex + 1) {
            if (practiceAdapter.getItemCount() > flaggedItemIndex) {
                int viewType = practiceAdapter.getItemViewType(flaggedItemIndex);

                if (viewType == 0) {
                    break;
                } else {
                    continue;
                }
            }

            flaggedItemIndex = RecyclerView.NO_POSITION;
            break;
        }

        // The holder is found only if that position is currently bound in groupsRecyclerView; its
        // itemView becomes the focus target.
        RecyclerView.ViewHolder flaggedItemView = groupsRecyclerView.findViewHolderForAdapterPosition(flaggedItemIndex);

        FancyShowCaseView fancyShowCaseViewLookup;
        fancyShowCaseViewLookup =
                new FancyShowCaseView.Builder(getActivity())
                        .focusOn(flaggedItemView.itemView)
                        .customView(R.layout.fsc_title_with_skip_at_bottom, new OnViewInflateListener() {
                            @Override
                            public void onViewInflate(FancyShowCaseView fancyShowCaseView, View contentView) {
                                TextView title = contentView.findViewById(R.id.fscv_title);
                                title.setText("Questions you flag are stored in this section. You can revise them at any time (e.g. 30 minutes before your actual exam)!");
                                Button skipButton = contentView.findViewById(R.id.fscv_skip_button);
                                skipButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        fancyShowCaseView.setDismissListener(null);
                                        tutorialDone = true;
                                        fancyShowCaseQueue.skip();
                                        mainHost.hideTutorialBlocker();
                                    }
                                });
                            }
                        })
                        .focusAnimated(false)
                        .focusShape(FocusShape.ROUNDED_RECTANGLE)
                        .fitSystemWindows(true)
                        .build();

        fancyShowCaseQueue.add(fancyShowCaseViewLookup);
        showcases.add(fancyShowCaseViewLookup);

        int index = RecyclerView.NO_POSITION;

        // Finds the first topic row, meaning view type 1 or 2, and stays at NO_POSITION when there
        // is none. Example: view types [0, 2, 1] give index 1.
        for (int i = 0; i < practiceAdapter.getItemCount(); i = i + 1) {
            int viewType = practiceAdapter.getItemViewType(i);

            if (viewType == 2 || viewType == 1) {

                index = i;
                break;
            }
        }

        final RecyclerView.ViewHolder holder = groupsRecyclerView.findViewHolderForAdapterPosition(index);

        // The diagram step focuses on the progress frame inside the topic row rather than on the
        // whole row.
        View progressBar = holder.itemView.findViewById(R.id.progressbar_framelayout);

        FancyShowCaseView fancyShowCaseView = new FancyShowCaseView.Builder(getActivity())
                .customView(R.layout.fsc_title_with_skip_at_top, new OnViewInflateListener() {
                    @Override
                    public void onViewInflate(FancyShowCaseView fancyShowCaseView, View contentView) {
                        showDiagramStep(fancyShowCaseQueue, fancyShowCaseView, contentView);
                    }})
                .focusOn(progressBar)
                .focusAnimated(false)
                .focusGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)
                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                .fitSystemWindows(true)
                .build();

        fancyShowCaseQueue.add(fancyShowCaseView);
        showcases.add(fancyShowCaseView);

        View menuView;

        // The toolbar's menu view is private, so it is read by reflection
        try {
            // Reads the toolbar's private mMenuView; on failure menuView becomes null and is still
            // passed to focusOn.
            Field menuViewField = mainHost.getToolbar().getClass().getDeclaredField("mMenuView");
            menuViewField.setAccessible(true);
            menuView = (View) menuViewField.get(mainHost.getToolbar());
        } catch (Exception e) {
            e.printStackTrace();
            menuView = null;
        }

        FancyShowCaseView fancyShowCaseView1  = new FancyShowCaseView.Builder(getActivity())
                .focusOn(menuView)
                .customView(R.layout.fsc_title_with_skip_at_bottom, new OnViewInflateListener() {
                    @Override
                    public void onViewInflate(FancyShowCaseView fancyShowCaseView, View contentView) {
                        showSearchStep(fancyShowCaseQueue, fancyShowCaseView, contentView);
                    }})
                .focusAnimated(false)
                .focusShape(FocusShape.CIRCLE)
                .fitSystemWindows(true)
                .build();
        fancyShowCaseQueue.add(fancyShowCaseView1);
        showcases.add(fancyShowCaseView1);

        ImageButton navButtonView;

        try {
            // Same reflection pattern for the navigation button, stored in the private
            // mNavButtonView field.
            Field navButtonField = mainHost.getToolbar().getClass().getDeclaredField("mNavButtonView");
            navButtonField.setAccessible(true);
            navButtonView = (ImageButton) navButtonField.get(mainHost.getToolbar());
        } catch (Exception e) {
            e.printStackTrace();
            navButtonView = null;
        }

        FancyShowCaseView fancyShowCaseView2 = new FancyShowCaseView.Builder(getActivity())
                .focusOn(navButtonView)
                .customView(R.layout.fsc_title_with_skip_at_bottom, new OnViewInflateListener() {
                    @Override
                    public void onViewInflate(FancyShowCaseView fancyShowCaseView, View contentView) {
                        showMenuStep(fancyShowCaseQueue, fancyShowCaseView, contentView);
                    }})
                .focusShape(FocusShape.CIRCLE)
                .fitSystemWindows(true)
                .build();
        fancyShowCaseQueue.add(fancyShowCaseView2);
        showcases.add(fancyShowCaseView2);

        // Screen coordinates are captured once, when the queue is built, and the touch handler
        // compares raw event positions against them. A button at (0, 48) with size 56 by 56 yields
        // the rectangle 0..56 by 48..104.
        int[] location = new int[2];
        navButtonView.getLocationOnScreen(location);
        // navButtonView is assigned in both the try and the catch branch, so it is not effectively
        // final and cannot be captured by the lambda; navButtonView2 is the final copy the lambda
        // uses.
        final ImageButton navButtonView2;
        final int left, top, right, bottom;
        navButtonView2 = navButtonView;
        left = location[0];
        top = location[1];
        right = left + navButtonView.getWidth();
        bottom = top + navButtonView.getHeight();

        // This step has no skip-driven advance; a tap inside the button rectangle moves the
        // tutorial on to the drawer steps.
        fancyShowCaseView2.setOnTouchListener((v, event) -> onNavButtonTouch(left, right, bottom, top, fancyShowCaseView2, navButtonView2, handler, v, event));

        fancyShowCaseQueue.show();
    }

    /**
     * True only while the tutorial is not marked done and one of its parts is running. Example:
     * tutorialDone false with secondPartRunning true gives true; once any skip sets tutorialDone,
     * the result is false whatever the running flags hold.
     */
    public boolean isTutorialActive() {
        return !tutorialDone && (tutorialRunning || secondPartRunning);
    }

    /**
     * Entry point for the second part: it resets tutorialDone, shows the blocker at once, and
     * builds the showcases 300 ms later on the content view's message queue, after the list has
     * had time to lay out.
     */
    public void startTutorial() {
        tutorialDone = false;
        mainHost.showTutorialBlocker();
        getActivity().getWindow().findViewById(android.R.id.content).postDelayed(() -> {
            // The fragment may be detached by the time the delayed step runs.
            if (getActivity() != null) showMenuTutorial();
        }, 300);
    }

    /**
     * Builds a new PracticeAdapter on each call, with a flagged entry carrying the current flagged
     * count and the categories for the chosen category set. The selection comes only from
     * selectedGroupIds, so selections held by a previous adapter are not carried over by this
     * method.
     */
    public void loadGroups() {
        FlaggedQuestionsItem flaggedItem = new FlaggedQuestionsItem("Flagged questions", "ic_flag_official");
        int flaggedCount = questionStore.countFlagged();
        flaggedItem.setCount(flaggedCount);

        List<Category> groups = questionStore.getCategories(primaryCategoriesChosen);
        int launches = prefs.getInt("launches_count", 0);
        boolean answered = prefs.getBoolean("request_was_answered", false);
        boolean opened = prefs.getBoolean("test_was_opened", false);
        // The adapter is asked to show a request only when it has not been answered, at least 5
        // launches are counted, a test has been opened and the full version is purchased. Example:
        // 5 launches, opened true, answered false and purchased give true; 4 launches give false.
        boolean needsRequest = !answered && launches >= 5 && opened && AppHelper.isFullVersionPurchased(questionStore);
        practiceAdapter = new PracticeAdapter((AppCompatActivity) getActivity(), flaggedItem, groups, needsRequest);

        if (selectedGroupIds != null && selectedGroupIds.length > 0) {
            List<Long> selectedIds = new ArrayList<>(selectedGroupIds.length);

            for (int y = 0; y < selectedGroupIds.length; y = y + 1) {
                selectedIds.add(selectedGroupIds[y]);
            }

            practiceAdapter.setSelectedIds(selectedIds);
        }

        groupsRecyclerView.setAdapter(practiceAdapter);

        ItemClickSupport.addTo(groupsRecyclerView).setOnItemClickListener(new ItemClickSupport.ItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View view) {
                // A negative position, such as NO_POSITION for a row being removed, is ignored
                // before getItem is called.
                if (position < 0) {
                    return;
                }

                Object item = practiceAdapter.getItem(position);

                // The flagged entry opens only when flaggedCount, captured when this adapter was
                // built, is above zero; a changed count is seen only after the next loadGroups.
                if (item instanceof FlaggedQuestionsItem) {
                    if (flaggedCount > 0) {
                        practiceAdapter.onItemClick(view, position);
                    }
                    return;

                } else if (item instanceof Category == false) {
                    return;
                }

                Category category = (Category) item;
                boolean premiumUnlocked = billingManager.getHasPremiumAccess();

                // Premium categories open only with premium access; otherwise the host's upgrade
                // prompt is shown and the adapter is not told about the click.
                if (category.isPremium() && !premiumUnlocked) {
                    practiceHost.showUpgradePrompt();
                } else {
                    practiceAdapter.onItemClick(view, position);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 12 is the one used by the Next button; result code 108 from that activity
        // triggers the no-questions dialog.
        if (requestCode == 12 && resultCode == 108) {
            createNoQuestionsDialog().show();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Billing preferences are created from the application context, not the activity.
        billingManager = new BillingPreferences(context.getApplicationContext());

        // Both casts throw ClassCastException if the activity does not implement HostActivity and
        // PracticeHost; a context that is not an Activity leaves both hosts null.
        if (context instanceof Activity) {
            mainHost = (HostActivity) context;
            practiceHost = (PracticeHost) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onPrepareOptionsMenu would not be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_start_practice, container, false);
        prefs = getActivity().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        // Analytics defaults to enabled when the preference is missing.
        analyticsEnabled = prefs.getBoolean("analytics_enabled_current_value", true);

        if (analyticsEnabled) {
            analytics = FirebaseAnalytics.getInstance(getActivity());
        }

        primaryCategoriesChosen = prefs.getBoolean("are_primary_categories_chosen", true);
        questionStore = new TestDatabase(getActivity(), primaryCategoriesChosen);
        // getArguments is read without a null check, so the fragment is expected to be created
        // through newInstance.
        boolean tutorialMode = getArguments().getBoolean("tutorial_mode");

        groupsRecyclerView = view.findViewById(R.id.groups_recyclerview);
        groupsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        if (savedInstanceState != null) {
            // Absent when onSaveInstanceState saved no selection, which leaves selectedGroupIds
            // null.
            selectedGroupIds = savedInstanceState.getLongArray("selected_group_headers");
        }

        final FrameLayout nextFrame = view.findViewById(R.id.next_framelayout);
        // Next copies the adapter's selected ids into a long array and opens test options for
        // result code 12; with nothing selected it shows the quick-test dialog instead.
        nextFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Long> ids = practiceAdapter.getSelectedIds();

                if (ids == null || ids.isEmpty()) {
                    createNoCategoriesDialog().show();
                    return;
                }

                long[] idsArray = new long[ids.size()];

                for (int i = 0; i < ids.size(); i++) {
                    idsArray[i] = ids.get(i);
                }

                Intent intent = TestOptionsActivity.createIntent(getActivity(), idsArray, false);
                startActivityForResult(intent, 12);
            }
        });

        // Restored flags decide below whether a tutorial part should start again after recreation.
        if (savedInstanceState != null) {
            tutorialDone = savedInstanceState.getBoolean("tutorial_skipped_or_completed");
            secondPartRunning = savedInstanceState.getBoolean("tutorial_second_part_is_running");
        }

        // Once the tutorial is skipped or completed, neither part is started again for this
        // fragment.
        if (tutorialDone) {
            return view;
        }

        String mode = prefs.getString("tutorial_mode", null);

        // The second part resumes either from saved state or from the
        // "practice_tutorial_second_part" preference. The preference is removed with commit, which
        // writes synchronously, so the same check in onStart reads null and does not start the
        // part a second time.
        if (secondPartRunning || TextUtils.equals(mode, "practice_tutorial_second_part")) {
            secondPartRunning = true;
            prefs.edit().remove("tutorial_mode").commit();

            // The listener is never removed; layoutHandled turns every layout pass after the first
            // into a no-op, and startTutorial then runs once the list has a layout.
            groupsRecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (layoutHandled) {
                        return;
                    }

                    layoutHandled = true;
                    startTutorial();
                }
            });

        } else if (tutorialMode) {
            // First tutorial part, started after the first layout so that the toolbar and list
            // rows have positions to focus on.
            groupsRecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (layoutHandled) {
                        return;
                    }

                    layoutHandled = true;
                    tutorialRunning = true;
                    mainHost.showTutorialBlocker();

                    FancyShowCaseQueue fancyShowCaseQueue = new FancyShowCaseQueue();

                    // Welcome step. Its Skip marks the tutorial done and skips the queue without
                    // detaching any listener, since this showcase has none.
                    FancyShowCaseView fancyShowCaseViewLookup =
                            new FancyShowCaseView.Builder(getActivity())
                                    .focusOn(mainHost.getToolbar())
                                    .customView(R.layout.fsc_title_with_skip_at_bottom, new OnViewInflateListener() {
                                        @Override
                                        public void onViewInflate(FancyShowCaseView fancyShowCaseView, View contentView) {
                                            TextView title = contentView.findViewById(R.id.fscv_title);
                                            title.setText("Welcome! We'd like to quickly guide you through our app " + new String(Character.toChars(0x1F609)));
                                            Button skipButton = contentView.findViewById(R.id.fscv_skip_button);
                                            skipButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    tutorialDone = true;
                                                    fancyShowCaseQueue.skip();
                                                    mainHost.hideTutorialBlocker();
                                                }
                                            });
                                        }
                                    })
                                    .focusAnimated(false)
                            .focusShape(FocusShape.ROUNDED_RECTANGLE)
                            .fitSystemWindows(true)
                            .build();
                    fancyShowCaseQueue.add(fancyShowCaseViewLookup);
                    showcases.add(fancyShowCaseViewLookup);

                    // Practice-mode intro. Its Skip detaches the dismiss listener first, which
                    // keeps the topic step from being built when the user skips.
                    FancyShowCaseView fancyShowCaseView = new FancyShowCaseView.Builder(getActivity())
                            .focusOn(mainHost.getToolbar())
                            .customView(R.layout.fsc_title_with_skip_at_bottom, new OnViewInflateListener() {
                                @Override
                                public void onViewInflate(FancyShowCaseView fancyShowCaseView, View contentView) {
                                    TextView title = contentView.findViewById(R.id.fscv_title);
                                    title.setText("In Practice mode you can target specific topics. We'll show you how to do it");
                                    Button skipButton = contentView.findViewById(R.id.fscv_skip_button);
                                    skipButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            fancyShowCaseView.setDismissListener(null);
                                            tutorialDone = true;
                                            fancyShowCaseQueue.skip();
                                            mainHost.hideTutorialBlocker();
                                        }
                                    });
                                }
                            })
                            .focusAnimated(false)
                            .focusShape(FocusShape.ROUNDED_RECTANGLE)
                            .fitSystemWindows(true)
                            .dismissListener(new FancyShowCaseListener() {
                                @Override
                                public void onDismiss(String id) {
                                    // Same search as in showMenuTutorial for the first row with
                                    // view type 1 or 2, falling back to NO_POSITION.
                                    int topicIndex = 0;

                                    for (; ; topicIndex = topicIndex + 1) {
                                        if (practiceAdapter.getItemCount() > topicIndex) {
                                            int viewType = practiceAdapter.getItemViewType(topicIndex);

                                            if (viewType == 2 || viewType == 1) {
                                                break;
                                            }
                                            continue;
                                        }

                                        topicIndex = RecyclerView.NO_POSITION;
                                        break;
                                    }

                                    RecyclerView.ViewHolder topicView = groupsRecyclerView.findViewHolderForAdapterPosition(topicIndex);
                                    // The item at that position is cast to Category, so rows of
                                    // type 1 or 2 are expected to hold categories.
                                    Category category = (Category) practiceAdapter.getItem(topicIndex);

                                    FancyShowCaseView fancyShowCaseViewLookup;
                                    // Topic step, shown directly rather than through a queue. With
                                    // closeOnTouch(false), a tap does not close it; the touch
                                    // listener below decides what a tap does.
                                    fancyShowCaseViewLookup =
                                            new FancyShowCaseView.Builder(getActivity())
                                                    .focusOn(topicView.itemView)
                                                    .customView(R.layout.fsc_title_with_skip_at_bottom, new OnViewInflateListener() {
                                                        @Override
                                                        public void onViewInflate(FancyShowCaseView fancyShowCaseView, View contentView) {
                                                            TextView title = contentView.findViewById(R.id.fscv_title);
                                                            title.setText("Tap this topic to select it");
                                                            Button skipButton = contentView.findViewById(R.id.fscv_skip_button);
                                                            skipButton.setOnClickListener(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {
                                                                    tutorialDone = true;
                                                                    fancyShowCaseView.dismiss();
                                                                    mainHost.hideTutorialBlocker();
                                                                }
                                                            });
                                                        }
                                                    })
                                                    .focusShape(FocusShape.ROUNDED_RECTANGLE)
                                                    .fitSystemWindows(true)
                                                    .closeOnTouch(false)
                                                    .build();

                                    // Recorded so dismissShowcases can remove it, even though no
                                    // queue owns it.
                                    showcases.add(fancyShowCaseViewLookup);

                                    // Rectangle of the topic row on screen, captured once when the
                                    // step is built.
                                    int[] location = new int[2];
                                    topicView.itemView.getLocationOnScreen(location);
                                    final int left, top, right, bottom;
                                    left = location[0];
                                    top = location[1];
                                    right = left + topicView.itemView.getWidth();
                                    bottom = top + topicView.itemView.getHeight();

                                    // A release inside the row selects the topic. If the adapter
                                    // already has selections, the list returned by getSelectedIds
                                    // is cleared and given this category's id; otherwise a click
                                    // is performed on the row. The touch listener is removed first
                                    // so only one tap counts.
                                    fancyShowCaseViewLookup.setOnTouchListener(new View.OnTouchListener() {
                                        @Override
                                        public boolean onTouch(View v, MotionEvent event) {
                                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                                float x = event.getRawX();
                                                float y = event.getRawY();

                                                if ((x >= left) && (x <= right) && (y <= bottom) && (y >= top)) {
                                                    fancyShowCaseViewLookup.setOnTouchListener(null);

                                                    List<Long> selectedIdsArray = practiceAdapter.getSelectedIds();

                                                    if (selectedIdsArray != null && selectedIdsArray.isEmpty() == false) {
                                                        selectedIdsArray.clear();
                                                        selectedIdsArray.add(category.getId());
                                                    } else {
                                                        topicView.itemView.performClick();
                                                    }

                                                    // Chained delays: the topic step is dismissed 1000
                                                    // ms after the tap, and the Next step is shown 700
                                                    // ms after that, 1700 ms in all.
                                                    Handler handler = new Handler(Looper.getMainLooper());
                                                    Runnable r = new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            fancyShowCaseViewLookup.dismiss();
                                                            Handler handler = new Handler(Looper.getMainLooper());
                                                            Runnable r = new Runnable() {
                                                                @Override
                                                                public void run() {

                                                                    // The fragment may be detached or the activity
                                                                    // finishing by the time the delayed step runs. In
                                                                    // that case no showcase is built.
                                                                    if (getActivity() == null || getActivity().isFinishing()) {

                                                                        return;
                                                                    }

                                                                    // Next-button step, laid out with Skip at the top
                                                                    // and so given the extra top padding. Its Skip marks
                                                                    // the tutorial done without clearing
                                                                    // tutorialRunning.
                                                                    FancyShowCaseView fancyShowCaseView1 =
                                                                            new FancyShowCaseView.Builder(getActivity())
                                                                                    .focusOn(nextFrame)
                                                                                    .customView(R.layout.fsc_title_with_skip_at_top, new OnViewInflateListener() {
                                                                                        @Override
                                                                                        public void onViewInflate(FancyShowCaseView fancyShowCaseView, View contentView) {
                                                                                            TextView title = contentView.findViewById(R.id.fscv_title);
                                                                                            title.setText("Now tap the Next button");
                                                                                            Button skipButton = contentView.findViewById(R.id.fscv_skip_button);
                                                                                            skipButton.setPadding(skipButton.getPaddingLeft(), (int) getResources().getDimension(R.dimen.tutorial_skip_button_top_padding_fit_system_windows_true), skipButton.getPaddingRight(), skipButton.getPaddingBottom());
                                                                                            skipButton.setOnClickListener(new View.OnClickListener() {
                                                                                                @Override
                                                                                                public void onClick(View v) {
                                                                                                    tutorialDone = true;
                                                                                                    fancyShowCaseView.dismiss();
                                                                                                    mainHost.hideTutorialBlocker();
                                                                                                }
                                                                                            });
                                                                                        }
                                                                                    })
                                                                                    .focusShape(FocusShape.ROUNDED_RECTANGLE)
                                                                                    .fitSystemWindows(true)
                                                                                    .build();

                                                                    showcases.add(fancyShowCaseView1);

                                                                    // Rectangle of the Next frame, captured when this
                                                                    // step is built.
                                                                    int[] location = new int[2];
                                                                    nextFrame.getLocationOnScreen(location);
                                                                    final int left, top, right, bottom;
                                                                    left = location[0];
                                                                    top = location[1];
                                                                    right = left + nextFrame.getWidth();
                                                                    bottom = top + nextFrame.getHeight();

                                                                    fancyShowCaseView1.setOnTouchListener(new View.OnTouchListener() {
                                                                        @Override
                                                                        public boolean onTouch(View v, MotionEvent event) {
                                                                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                                                                float x = event.getRawX();
                                                                                float y = event.getRawY();

                                                                                // A release on Next ends the first part: the step is
                                                                                // dismissed, both flags are set so isTutorialActive
                                                                                // turns false, and the blocker is hidden.
                                                                                if ((x >= left) && (x <= right) && (y <= bottom) && (y >= top)) {
                                                                                    fancyShowCaseView1.setOnTouchListener(null);
                                                                                    fancyShowCaseView1.dismiss();
                                                                                    tutorialRunning = false;
                                                                                    tutorialDone = true;
                                                                                    mainHost.hideTutorialBlocker();

                                                                                    // Uses the adapter's selection when it has one and
                                                                                    // otherwise falls back to the tutorial's category.
                                                                                    // Example: an empty selection with category id 4
                                                                                    // gives [4].
                                                                                    long[] ids;
                                                                                    List<Long> selectedIdsArray = practiceAdapter.getSelectedIds();

                                                                                    if (selectedIdsArray != null && selectedIdsArray.isEmpty() == false) {
                                                                                        ids = new long[selectedIdsArray.size()];

                                                                                        for (int index = 0; index < selectedIdsArray.size(); index++) {
                                                                                            ids[index] = selectedIdsArray.get(index);
                                                                                        }
                                                                                    } else {
                                                                                        ids = new long[] {category.getId()};
                                                                                    }

                                                                                    // Unlike the regular Next button, this passes true
                                                                                    // and uses startActivity, so no result reaches
                                                                                    // onActivityResult from this launch.
                                                                                    Intent intent = TestOptionsActivity.createIntent(getActivity(), ids, true);
                                                                                    startActivity(intent);
                                                                                }
                                                                            }

                                                                            // Every touch on this overlay is consumed, so only a
                                                                            // release on Next moves the tutorial on.
                                                                            return true;
                                                                        }
                                                                    });

                                                                    fancyShowCaseView1.show();
                                                                }
                                                            };
                                                            handler.postDelayed(r, 700);
                                                        }
                                                    };

                                                    handler.postDelayed(r, 1000);
                                                }

                                            }

                                            return true;
                                        }
                                    });

                                    fancyShowCaseViewLookup.show();
                                }

                                @Override
                                public void onSkipped(String id) {
                                }
                            })
                            .build();

                    // The intro step's dismiss listener builds the topic step, so the queue holds
                    // only the two welcome steps.
                    fancyShowCaseQueue.add(fancyShowCaseView);

                    showcases.add(fancyShowCaseView);
                    fancyShowCaseQueue.show();
                }
            });
        }
        return view;
    }

    @Override
    public void onDetach() {
        // The hosts are cleared on detach; the delayed tutorial steps check getActivity before
        // they run.
        super.onDetach();
        mainHost = null;
        practiceHost = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu items fall through to the activity or other fragments.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Of these four items, only search is visible on this screen; findItem returns null for an
        // item missing from the menu, so each id has to exist there.
        menu.findItem(R.id.info_item).setVisible(false);
        menu.findItem(R.id.action_search).setVisible(true);
        menu.findItem(R.id.learning_curve_menu_item).setVisible(false);
        menu.findItem(R.id.case_studies_info_item).setVisible(false);
        mainHost.setRestorePurchaseVisible(false);
    }

    @Override
    public void onResume() {
        // Sets the toolbar title on each resume, since other screens share the toolbar.
        super.onResume();
        mainHost.setToolbarTitle("Practice", false);

        if (analyticsEnabled) {
            // analytics is non-null here only because the same flag guarded its creation in
            // onCreateView.
            analytics.setCurrentScreen(getActivity(), "Practice Start", PracticeFragment.class.getSimpleName());
        }

        AppHelper.logMessage(getActivity(), "Practice Start");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The adapter is null before the first loadGroups, and an empty selection is not saved, so
        // the restored array is either absent or non-empty.
        if (practiceAdapter != null) {
            List<Long> selectedIdsList = practiceAdapter.getSelectedIds();

            if (selectedIdsList != null && selectedIdsList.isEmpty() == false) {
                long[] idsArray = new long[selectedIdsList.size()];

                for (int i = 0; i < selectedIdsList.size(); i++) {
                    idsArray[i] = selectedIdsList.get(i);
                }

                outState.putLongArray("selected_group_headers", idsArray);
            }
        }

        // Both flags are always saved, so onCreateView can tell a finished tutorial from a second
        // part that was running.
        outState.putBoolean("tutorial_skipped_or_completed", tutorialDone);
        outState.putBoolean("tutorial_second_part_is_running", secondPartRunning);
    }

    /**
     * Each start begins a new sync and reloads the list. A pending second-part preference also
     * starts that part here. This path is reached when the fragment is restarted without
     * onCreateView running again.
     */
    @Override
    public void onStart() {
        super.onStart();
        startUserDataSync();
        String mode = prefs.getString("tutorial_mode", null);

        if (TextUtils.equals(mode, "practice_tutorial_second_part")) {
            loadGroups();
            prefs.edit().remove("tutorial_mode").commit();

            // onCreateView may already have taken over the second part for this instance; in that
            // case only the reload and the preference removal happen here.
            if (secondPartRunning) {
                return;
            }

            secondPartRunning = true;
            startTutorial();

        } else {
            // Without a pending second part, the host is told that no tutorial is active, unless
            // one is still showing.
            if (!isTutorialActive()) {
                // With no active tutorial, the blocker is hidden on each start; while a part is
                // running it stays up.
                mainHost.hideTutorialBlocker();
            }
            loadGroups();
        }
    }

    /**
     * Pairs with onStart; removal relies on userDataSync having been set there.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The sync listeners reload the list, so they run only while the fragment is started.
        userDataSync.removeListeners();
    }

    /**
     * Callbacks the host activity provides: the navigation view whose menu rows the drawer steps
     * focus on, and the prompt shown when a locked premium category is tapped.
     */
    public interface PracticeHost {
        NavigationView getNavigationView();

        void showUpgradePrompt();
    }
}
