/*
 * Builds a list with one line per clip, showing its rating, plus a total, from the videos table.
 * It uses the selection and order strings passed to newInstance. Tapping a row hands that clip's
 * id to the host activity through ResultsListener.
 */
package com.lanrizo.hptlibrary.actualtest;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import activity.HazardPerceptionDatabase;
import common.UriSupplier;
import common.VideoItem;

import com.lanrizo.hptlibrary.R;

import java.util.ArrayList;

/**
 * Results of a video test: the rating of each tested clip, in test order, and their total. Tapping
 * a clip asks the host (a ResultsListener) to review it.
 */
public class VideoTestResultsFragment extends Fragment {

    public interface ResultsListener {

        void onReviewRequested(int videoId);
    }

    /**
     * idInClause becomes a raw SQL selection with no arguments, and orderByClause becomes the
     * ORDER BY clause of the query.
     */
    public static VideoTestResultsFragment newInstance(UriSupplier videoSource, String idInClause, String orderByClause) {
        Bundle args = new Bundle();
        args.putParcelable("uri_supplier", videoSource);
        args.putString("id_in_clause", idInClause);
        args.putString("order_by_clause", orderByClause);

        VideoTestResultsFragment fragment = new VideoTestResultsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_video_test_results, container, false);

        final ArrayList<VideoItem> videos = new HazardPerceptionDatabase(getActivity()).getVideos(
                getArguments().getString("id_in_clause"), null, getArguments().getString("order_by_clause"));

        ArrayList<String> rows = new ArrayList<>();
        int total = 0;
        for (VideoItem video : videos) {
            // Ratings below 0, such as the -1 of an unrated clip, count as 0. The maximum is 5 per
            // clip, so ratings 4, -1 and 2 show 4, 0 and 2, for a total of 6 out of 15.
            int rating = Math.max(video.getRating(), 0);
            total += rating;
            rows.add(getString(R.string.hpt_result_row, video.getTitle(), rating));
        }
        ((TextView) v.findViewById(R.id.total_score_textview))
                .setText(getString(R.string.hpt_total_score, total, videos.size() * 5));

        ListView list = v.findViewById(R.id.results_listview);
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
        // Positions line up with videos because the rows were built in the same order. The host
        // activity must implement ResultsListener, or the cast throws ClassCastException.
        list.setOnItemClickListener((parent, view, position, id) ->
                ((ResultsListener) getActivity()).onReviewRequested(videos.get(position).getId()));

        return v;
    }
}
