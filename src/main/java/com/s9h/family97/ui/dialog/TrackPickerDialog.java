/*
 * Builds an AlertDialog around a RecyclerView of Option rows, titled from the TITLE argument. Its
 * state comes from two setters the owner calls before showing it: the list that the adapter sizes
 * and each holder reads by position, and the listener that a tap reports to. A tap changes no row.
 * Which rows show a check depends only on each option's enabled flag at bind time.
 */
package com.s9h.family97.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.s9h.family97.R;
import com.s9h.family97.content.model.Option;

import java.util.List;

/**
 * Lists Option entries and marks the enabled ones with a check. Tapping a row reports its index
 * and option, then makes the same dismiss() call that the cancel button makes.
 */
public class TrackPickerDialog extends DialogFragment {

    /**
     * May stay null, because only the row tap uses it and it checks first.
     */
    private TrackSelectListener listener;
    private List<Option> tracks;
    private RecyclerView recyclerView;
    private TrackAdapter adapter;

    public void setListener(TrackSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Must be called before the list is first drawn, because getItemCount() reads tracks.size() with no null
     * check. The list is kept by reference.
     */
    public void setTracks(List<Option> tracks) {
        this.tracks = tracks;
    }

    @Override
    public Dialog onCreateDialog(Bundle b) {
        LayoutInflater inflater = (LayoutInflater) requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The view gets no parent because the AlertDialog below hosts it through setView().
        View view = inflater.inflate(R.layout.fragment_tracks, null, false);

        recyclerView = view.findViewById(R.id.rv_tracks);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new TrackAdapter();
        recyclerView.setAdapter(adapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // The arguments must be set, and a missing TITLE key leaves the title null.
        builder.setView(view).setTitle(getArguments().getString("TITLE")).setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                TrackPickerDialog.this.dismiss();
            }
        });
        return builder.create();
    }

    public interface TrackSelectListener {
        void onTrackSelected(int index, Option option);
    }

    class TrackAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            return tracks.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((TrackViewHolder) holder, position);
        }

        public void bindHolder(TrackViewHolder holder, int position) {
            holder.bind(position);
        }

        public TrackViewHolder createHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) TrackPickerDialog.this.requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Uses the parent for layout params but does not attach the view, because RecyclerView
            // attaches holder views itself.
            View view = inflater.inflate(R.layout.list_item_tracks, parent, false);
            return new TrackViewHolder(view);
        }
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private LinearLayout container;
        private TextView nameView;
        private ImageView checkView;

        /**
         * Set in bind() and used by onClick(), so the reported index is the row this holder last
         * showed.
         */
        private int position;

        public TrackViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.holder);
            nameView = itemView.findViewById(R.id.txt_name);
            checkView = itemView.findViewById(R.id.img_checked);
            container.setOnClickListener(this);
        }


        public void bind(int position) {
            this.position = position;
            Option option = tracks.get(position);
            // Appending "" turns a null name into the text "null" rather than failing.
            nameView.setText(option.name + "");
            if (option.enabled) {
                // Enabled options get the check icon. Others get resource 0, which clears any icon
                // a recycled holder still shows.
                checkView.setImageResource(R.drawable.ic_check_black_24dp);
            } else {
                checkView.setImageResource(0);
            }
        }


        @Override
        public void onClick(View view) {
            // Unlike the other dialogs, the listener is optional here. dismiss() is called whether or
            // not one is set.
            if (listener != null) {
                // The index is the position from bind time, i.e. the option's index in the list
                // from setTracks(); e.g. tapping the third row reports 2 together with
                // tracks.get(2).
                listener.onTrackSelected(position, tracks.get(position));
            }
            TrackPickerDialog.this.dismiss();
        }
    }
}
