/*
 * Backs a practice-selection list. It flattens an optional feedback-request row, the
 * flagged-questions entry and the categories into one items list, and gives each row one of five
 * view types. Clicks toggle ids in selectedIds, where -1 stands for the flagged-questions entry
 * and any other value is a category id, and binding reads that list to highlight rows. A single
 * 0-to-1 animator started in the constructor drives the progress circles and bars of rows bound
 * while it is still running. Closing the feedback row removes it and records the answer in shared
 * preferences.
 */
package com.lanrizo.theorytest.practice;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import billing.BillingPreferences;

import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.lanrizo.theorytest.auxiliary.ExpandingCircleView;
import com.lanrizo.theorytest.moto.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import items.Category;
import items.FlaggedQuestionsContainerHolder;
import items.FlaggedQuestionsItem;
import items.FullProgressCategoryHolder;
import items.LockedCategoryHolder;
import items.PartialProgressCategoryHolder;
import items.PracticeItem;
import elmefen.FeedbackRequestHolder;

public class PracticeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements RequestForFeedbackView.CloseListener {
    private AppCompatActivity activity;
    private LayoutInflater inflater;
    private FlaggedQuestionsItem flaggedItem;
    /**
     * Row models in display order; positions here are adapter positions, so getItem,
     * getItemViewType and onClose all index into it directly.
     */
    private List<Object> items = new ArrayList<>();
    private List<Category> categories;
    /**
     * Selection is keyed by id rather than position, so it stays valid when the feedback row is
     * removed and later positions shift; -1 is reserved for the flagged-questions entry.
     */
    private List<Long> selectedIds = new ArrayList<>();
    private BillingPreferences preferences;
    /**
     * Shared by all progress rows so they fill in together during the first 1500 ms after the
     * adapter is built.
     */
    private ValueAnimator animator;
    /**
     * When true, buildItems puts a plain Object at position 0, which getItemViewType maps to the
     * feedback-request row (type 4).
     */
    private boolean showFlaggedItem;

    public PracticeAdapter(AppCompatActivity activity, FlaggedQuestionsItem flaggedItem, List<Category> categories, boolean showFlaggedItem) {
        this.activity = activity;
        this.preferences = new BillingPreferences(activity.getApplicationContext());
        inflater = LayoutInflater.from(activity);
        this.flaggedItem = flaggedItem;
        this.categories = categories;
        this.showFlaggedItem = showFlaggedItem;
        buildItems();

        // Starts at once, so only rows bound within the first 1.5 s animate; rows bound later show
        // their final values directly.
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(1500);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
    }

    /**
     * Called only from the constructor, so items is built once. Example with the flag set and
     * three categories: position 0 is feedback, 1 is the flagged entry, 2 to 4 are the categories
     * in list order.
     */
    private void buildItems() {
        // Build array list to be used by adapter
        if (showFlaggedItem) {
            // Placeholder with no data of its own; it matches none of the instanceof checks, so it
            // falls through to view type 4.
            items.add(new Object());
        }
        items.add(flaggedItem);

        Category category;
        // The update clause adds each category only after the body has read it, so each one is
        // added once, in list order.
        for (Iterator c = categories.iterator(); c.hasNext(); items.add(category)) {
            category = (Category) c.next();
        }
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public List<Long> getSelectedIds() {
        return selectedIds;
    }

    /**
     * Toggles the clicked row's id in selectedIds and rebinds only that row so its highlight
     * changes. Rows that are not practice items, such as the feedback row, are ignored.
     */
    public void onItemClick(View view, int position) {
        Object object = getItem(position);

        // Only practice items can be selected
        if (!(object instanceof PracticeItem)) {
            return;
        }

        // Checked before Category, so the flagged entry always uses the reserved id -1.
        if (object instanceof FlaggedQuestionsItem) {
            if (selectedIds.contains(-1L)) {
                selectedIds.remove(Long.valueOf(-1L));
                notifyItemChanged(position);
            } else {
                selectedIds.add(Long.valueOf(-1L));
                notifyItemChanged(position);
            }
        } else if (object instanceof Category) {
            Category category = (Category) object;
            boolean hasPremium = preferences.getHasPremiumAccess();

            // Locked categories can be selected only with premium access; otherwise the click does
            // nothing, which matches the locked view type chosen in getItemViewType.
            if (!category.isLocked() || hasPremium) {
                long id = category.getId();
                if (selectedIds.contains(id)) {
                    // The primitive long is boxed to Long, so this calls remove(Object) and
                    // removes by value, not by index.
                    selectedIds.remove(id);
                    notifyItemChanged(position);
                } else {
                    selectedIds.add(id);
                    notifyItemChanged(position);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The type is recomputed from premium access and progress on every call. A locked category
     * without premium gives 3, progress of exactly 100 gives 1 and any other progress gives 2. The
     * flagged entry gives 0, and anything else, the feedback placeholder, gives 4. These numbers
     * must match the cases in onCreateViewHolder and onBindViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        if (item instanceof Category) {
            Category category = (Category) item;
            boolean hasPremium = preferences.getHasPremiumAccess();
            if (category.isLocked() && !hasPremium) {
                return 3;
            } else if (category.getProgress() == 100) {
                return 1;
            } else {
                return 2;
            }
        } else if (item instanceof FlaggedQuestionsItem) {
            return 0;
        } else {
            return 4;
        }
    }

    /**
     * Stores the given list object itself, so later clicks through onItemClick change the caller's
     * list; no rows are rebound here.
     */
    public void setSelectedIds(List<Long> selectedIds) {
        this.selectedIds = selectedIds;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        PracticeItem item = null;
        // Left null for the feedback placeholder, whose case 4 does not read it.
        if (items.get(position) instanceof PracticeItem)
            item = (PracticeItem) items.get(position);

        switch (viewHolder.getItemViewType()) {

            case 0:
                FlaggedQuestionsContainerHolder holder = (FlaggedQuestionsContainerHolder) viewHolder;

                if (selectedIds.contains(-1L)) {
                    holder.background.setBackgroundColor(AppHelper.getThemeAttrColor(activity, R.attr.mainBackground));
                } else {
                    // setBackground exists only from API 16; older versions clear the highlight
                    // with setBackgroundDrawable instead.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        holder.background.setBackgroundDrawable(null);
                    } else {
                        holder.background.setBackground(null);
                    }
                }

                int count = ((FlaggedQuestionsItem) item).getCount();
                holder.countText.setText(String.valueOf(count));
                // With no flagged questions the container background is removed as well.
                if (count <= 0) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        holder.container.setBackgroundDrawable(null);
                    } else {
                        holder.container.setBackground(null);
                    }
                }
                break;

            case 1:
                final FullProgressCategoryHolder fullHolder = (FullProgressCategoryHolder) viewHolder;
                final Category category = (Category) item;
                // Looks up the drawable by name at runtime, so each image name must match a
                // drawable resource in this package.
                int resId = activity.getResources().getIdentifier(item.getImageName(), "drawable", activity.getPackageName());
                fullHolder.icon.setImageResource(resId);

                if (selectedIds.contains(category.getId())) {
                    fullHolder.background.setBackgroundColor(AppHelper.getThemeAttrColor(activity, R.attr.mainBackground));
                    fullHolder.icon.setColorFilter(AppHelper.getThemeAttrColor(activity, R.attr.practiceImageSelectedColor));
                } else {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        fullHolder.background.setBackgroundDrawable(null);
                    } else {
                        fullHolder.background.setBackground(null);
                    }
                    fullHolder.icon.setColorFilter(AppHelper.getThemeAttrColor(activity, R.attr.practiceImageColor));
                }

                String title = item.getTitle();
                fullHolder.title.setText(title + " (" + category.getQuestionCount() + ")");

                // While the shared animator runs, this row's circle and percent follow its
                // updates; once it has ended they are set straight to full.
                if (animator.isRunning()) {
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            Float value = (Float) valueAnimator.getAnimatedValue();

                            // Example: maxRadius 40 at animated value 0.5 gives radius 20 and the
                            // text 50%.
                            int radius = (int) ((float) fullHolder.circle.getMaxRadius() * value);
                            int percent = (int) (100 * value);

                            fullHolder.circle.setRadius(radius);
                            fullHolder.percent.setText(percent + "%");
                        }
                    });
                } else {
                    fullHolder.circle.setRadius(fullHolder.circle.getMaxRadius());
                    fullHolder.percent.setText("100%");
                }

                break;

            case 2:
                final PartialProgressCategoryHolder partialHolder = (PartialProgressCategoryHolder) viewHolder;
                final Category partialCategory = (Category) item;
                final int progress = partialCategory.getProgress();

                resId = activity.getResources().getIdentifier(item.getImageName(), "drawable", activity.getPackageName());
                partialHolder.icon.setImageResource(resId);

                if (selectedIds.contains(partialCategory.getId())) {
                    partialHolder.background.setBackgroundColor(AppHelper.getThemeAttrColor(activity, R.attr.mainBackground));
                    partialHolder.icon.setColorFilter(AppHelper.getThemeAttrColor(activity, R.attr.practiceImageSelectedColor));
                } else {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        partialHolder.background.setBackgroundDrawable(null);
                    } else {
                        partialHolder.background.setBackground(null);
                    }
                    partialHolder.icon.setColorFilter(AppHelper.getThemeAttrColor(activity, R.attr.practiceImageColor));
                }

                title = item.getTitle();
                partialHolder.title.setText(title + " (" + partialCategory.getQuestionCount() + ")");

                if (animator.isRunning()) {
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            // Example: progress 60 at animated value 0.5 gives 30 on the bar and
                            // 30% in the text.
                            int percent = (int) ((float) progress * (float) valueAnimator.getAnimatedValue());
                            partialHolder.progressBar.setProgress(percent);
                            partialHolder.percent.setText(percent + "%");
                        }
                    });
                } else {
                    partialHolder.progressBar.setProgress(progress);
                    partialHolder.percent.setText(progress + "%");
                }
                break;

            case 3:
                // Locked rows get no selection highlight, because onItemClick does not select them
                // without premium.
                LockedCategoryHolder lockedHolder = (LockedCategoryHolder) viewHolder;
                Category lockedCategory = (Category) item;

                resId = activity.getResources().getIdentifier(item.getImageName(), "drawable", activity.getPackageName());
                lockedHolder.icon.setImageResource(resId);
                lockedHolder.icon.setColorFilter(AppHelper.getThemeAttrColor(activity, R.attr.practiceImageColor));

                title = item.getTitle();
                lockedHolder.title.setText(title + " (" + lockedCategory.getQuestionCount() + ")");
                break;

            // The adapter itself receives the row's close request, and onClose then removes the
            // row.
            case 4:
                FeedbackRequestHolder feedbackHolder = (FeedbackRequestHolder) viewHolder;
                feedbackHolder.feedbackView.setOnRequestCloseListener(this);
                feedbackHolder.feedbackView.setFeedbackProvider(new RequestForFeedbackView.FeedbackListener() {
                    @Override
                    public void onFeedbackRequested() {
                        AppHelper.showFeedbackDialog(activity);
                    }
                });
        }
    }

    /**
     * Inflates one layout per view type from getItemViewType. Passing parent with false gives the
     * right layout params without attaching the view, which RecyclerView does itself.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;

        switch (viewType) {

            case 0:
                View view = inflater.inflate(R.layout.item_flagged_questions_container, parent, false);
                viewHolder = new FlaggedQuestionsContainerHolder(view);
                break;

            case 1:
                view = inflater.inflate(R.layout.item_unlocked_full_progress_category, parent, false);
                viewHolder = new FullProgressCategoryHolder(view);
                break;

            case 2:
                view = inflater.inflate(R.layout.item_unlocked_partial_progress_category, parent, false);
                viewHolder = new PartialProgressCategoryHolder(view);
                break;

            case 3:
                view = inflater.inflate(R.layout.item_locked_category, parent, false);
                viewHolder = new LockedCategoryHolder(view);
                break;

            case 4:
                // Request feedback
                view = inflater.inflate(R.layout.item_request_for_feedback, parent, false);
                viewHolder = new FeedbackRequestHolder(view);
        }

        return viewHolder;
    }

    @Override
    public void onClose() {
        // Precondition: the feedback row is at position 0, which holds only when showFlaggedItem
        // was true. notifyItemRemoved animates the removal and shifts every later row up by one.
        items.remove(0);
        notifyItemRemoved(0);
        // Records in app_settings that the request was answered, so the answer is kept across
        // launches.
        activity.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
                .putBoolean("request_was_answered", true)
                .apply();
    }
}
