package com.lanrizo.theorytest.auxiliary;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lanrizo.theorytest.moto.R;

/**
 * Reports taps on a RecyclerView's items with their adapter position. Each attached item view
 * gets the click listener.
 */
public class ItemClickSupport {

    public interface ItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View view);
    }

    private final RecyclerView recyclerView;
    private ItemClickListener listener;

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (listener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
                listener.onItemClicked(recyclerView, holder.getAdapterPosition(), view);
            }
        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(clickListener);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    /**
     * The one helper of this RecyclerView: made on the first call and kept with the view, so that
     * each later call hands it back and the newest listener applies.
     */
    public static ItemClickSupport addTo(RecyclerView recyclerView) {
        ItemClickSupport support = (ItemClickSupport) recyclerView.getTag(R.id.item_click_support);
        if (support == null) {
            support = new ItemClickSupport(recyclerView);
            recyclerView.setTag(R.id.item_click_support, support);
        }
        return support;
    }

    public ItemClickSupport setOnItemClickListener(ItemClickListener listener) {
        this.listener = listener;
        return this;
    }
}
