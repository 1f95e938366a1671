/*
 * Shows unlocked clips in a RecyclerView with a checkbox on each row. The database is read when
 * the view is created and again on every resume, and each read replaces videos in place and
 * redraws the adapter. Ticks are kept in chosenIds by clip id, so they survive reloads. "Test
 * chosen" gathers the ticked clips in list order, "test all" takes a copy of the whole list, and
 * both go through testItems, which subclasses may override.
 */
package videolist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import activity.HazardPerceptionDatabase;
import common.UriSupplier;
import common.VideoItem;

import com.lanrizo.hptlibrary.R;
import com.lanrizo.hptlibrary.actualtest.VideosTestActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The list of unlocked hazard perception clips with their ratings, refreshed by fetchAll() on every
 * resume. The clips ticked, or all of them, are tested (testItems) in VideosTestActivity with the
 * UriSupplier of the "uri_supplier" argument. statusMap holds download percentages by clip id; a
 * clip with one below 100 shows it instead of its rating.
 */
public class BaseVideoFragment extends Fragment {

    /**
     * The map is only read here, at bind time, so a change shows once the adapter redraws.
     */
    protected HashMap<Integer, Integer> statusMap = new HashMap<>();
    protected VideoAdapter adapter;

    private UriSupplier videoSource;
    /**
     * This is the adapter's backing list. It is cleared and refilled rather than replaced, so the
     * adapter always reads the current contents.
     */
    private final ArrayList<VideoItem> videos = new ArrayList<>();
    /**
     * Ticks are keyed by clip id rather than row position, so a tick stays with its clip when the
     * list reloads or rows are recycled.
     */
    private final HashSet<Integer> chosenIds = new HashSet<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The supplier is read once, and every test started from this screen gets the same one.
        videoSource = getArguments().getParcelable("uri_supplier");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_video_list, container, false);

        RecyclerView list = v.findViewById(R.id.videos_recyclerview);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter must exist before loadVideos runs, because loadVideos calls
        // notifyDataSetChanged on it.
        adapter = new VideoAdapter();
        list.setAdapter(adapter);

        v.findViewById(R.id.test_chosen_button).setOnClickListener(view -> {
            ArrayList<VideoItem> chosen = new ArrayList<>();
            // Walking videos instead of chosenIds keeps the list order and drops ticked ids whose
            // clips are no longer listed.
            for (VideoItem video : videos) {
                if (chosenIds.contains(video.getId())) {
                    chosen.add(video);
                }
            }
            testItems(chosen);
        });
        // A copy keeps later reloads of videos from changing the list already given to the test.
        v.findViewById(R.id.test_all_button).setOnClickListener(view -> testItems(new ArrayList<>(videos)));

        // onResume follows and loads again, so the first showing reads the database twice.
        loadVideos();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // ratings change while a test runs
        fetchAll();
    }

    /**
     * Lists all unlocked clips.
     */
    protected void fetchAll() {
        // Subclasses can override this, and the base version just reloads the unlocked clips.
        loadVideos();
    }

    private void loadVideos() {
        videos.clear();
        // Only rows with is_locked = 0 are read, ordered by _id.
        videos.addAll(new HazardPerceptionDatabase(getActivity()).getVideos("is_locked = 0", null, "_id"));
        adapter.notifyDataSetChanged();
    }

    protected void testItems(ArrayList<VideoItem> items) {
        startTest(items);
    }

    private void startTest(ArrayList<VideoItem> items) {
        // The list is also empty when "test all" runs with no unlocked clips, and that gets the
        // same toast.
        if (items.isEmpty()) {
            Toast.makeText(getActivity(), R.string.hpt_choose_videos_first, Toast.LENGTH_SHORT).show();
            return;
        }
        startActivity(VideosTestActivity.newIntent(getActivity(), videoSource, items));
    }

    protected class VideoAdapter extends RecyclerView.Adapter<VideoHolder> {

        @Override
        public VideoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new VideoHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_video, parent, false));
        }

        @Override
        public void onBindViewHolder(VideoHolder holder, int position) {
            VideoItem video = videos.get(position);
            final int id = video.getId();
            // The value is null when the clip has no download status.
            Integer percentage = statusMap.get(id);

            holder.title.setText(video.getTitle());
            // For example, 40 shows the downloading text. At 100, or with no status, the row shows
            // the rating, or "not tested" when the rating is negative.
            if (percentage != null && percentage < 100) {
                holder.status.setText(getString(R.string.hpt_video_downloading, percentage));
            } else if (video.getRating() < 0) {
                holder.status.setText(R.string.hpt_video_not_tested);
            } else {
                holder.status.setText(getString(R.string.hpt_video_rating, video.getRating()));
            }

            // The old listener is removed first so that restoring a recycled row's tick does not
            // fire the previous clip's listener and change chosenIds.
            holder.chosen.setOnCheckedChangeListener(null);
            holder.chosen.setChecked(chosenIds.contains(id));
            // The listener captures this binding's id, so a tick always updates the clip shown
            // now.
            holder.chosen.setOnCheckedChangeListener((button, checked) -> {
                if (checked) {
                    chosenIds.add(id);
                } else {
                    chosenIds.remove(id);
                }
            });
            // Tapping anywhere on the row toggles the checkbox, which runs the listener above.
            holder.itemView.setOnClickListener(view -> holder.chosen.toggle());
        }

        @Override
        public int getItemCount() {
            return videos.size();
        }
    }

    static class VideoHolder extends RecyclerView.ViewHolder {

        final CheckBox chosen;
        final TextView title;
        final TextView status;

        VideoHolder(View itemView) {
            super(itemView);
            chosen = itemView.findViewById(R.id.video_chosen_checkbox);
            title = itemView.findViewById(R.id.video_title_textview);
            status = itemView.findViewById(R.id.video_status_textview);
        }
    }
}
