/*
 * Shows every package from ContentManager as a checkbox row and stores the ids of the checked ones
 * in a string set in shared preferences. The list starts empty and is filled when getPackages
 * calls back, after which the adapter redraws. Each checkbox change writes the whole set back at
 * once. Tapping a row's container just flips its checkbox, which goes through the same listener.
 * The OK button only calls Listener.onConfirm(), and the preference writes have already happened
 * by then.
 */
package com.s9h.family97.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.s9h.family97.AppUtils;
import com.s9h.family97.R;
import com.s9h.family97.content.ContentManager;
import com.s9h.family97.content.model.Category;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PackageLockDialog extends DialogFragment {

    private RecyclerView recyclerView;
    private List<Category> packages;
    private PackageAdapter adapter;
    private Listener listener;

    /**
     * Must be set before OK is pressed, since the button handler calls the listener without a null
     * check.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the AlertDialog built below hosts the view through
        // setView().
        View view = inflater.inflate(R.layout.fragment_lock_packages, null);

        recyclerView = view.findViewById(R.id.rv_categories);
        // Starts empty, so getItemCount() reports 0 rows until the callback replaces the list; it has no
        // null check of its own.
        packages = new ArrayList<>();
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));

        adapter = new PackageAdapter();
        recyclerView.setAdapter(adapter);

        ContentManager.getInstance().getPackages(new ContentManager.PackageListCallback() {
            @Override
            public void onLoaded(List<Category> list) {
                // The callback's list is kept by reference. The holders read it by position, so it
                // has to match the row count getItemCount() reports.
                packages = list;
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Exception ex) {

            }
        },false);


        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setView(view).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                listener.onConfirm();
            }
        });
        builder.setTitle(R.string.txt_lock_packages);
        return builder.create();
    }

    class PackageAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            return packages.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent,viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            PackageViewHolder holder = (PackageViewHolder) viewHolder;
            bindHolder(holder,position);
        }

        public void bindHolder(PackageViewHolder holder, int position) {
            holder.bind(position);
        }

        public PackageViewHolder createHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) PackageLockDialog.this.requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.lock_packages_list_item,parent,false);
            return new PackageViewHolder(view);
        }

    }

    private class PackageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private LinearLayout container;
        private TextView nameView;
        private CheckBox checkBox;

        /**
         * Stored by bind() before it calls setChecked(). This matters because that call can fire
         * the checked-change listener, and the listener looks up the package by this field.
         */
        private int position;

        public PackageViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.holder);
            nameView = itemView.findViewById(R.id.txt_package_name);
            checkBox = itemView.findViewById(R.id.cbx_locked);
            // The listener is attached once here and stays for the holder's life, so it also runs
            // when bind() changes the box for a recycled row. In that case it writes back the
            // state just read from preferences: a locked id is added again and an unlocked one
            // removed again, leaving the set unchanged.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // copied, since the set returned by SharedPreferences must not be modified
                    Set<String> lockedPackages = new HashSet<String>(AppUtils.getPreferences(PackageLockDialog.this.getContext()).getStringSet("SP_VAR_LOCKED_PACKAGES_SET", new HashSet<String>()));
                    if (isChecked) {
                        // Ids are stored as their decimal strings, e.g. package 12 is kept as
                        // "12", which is the form isLocked() compares against.
                        lockedPackages.add("" + packages.get(position).id);
                    } else {
                        lockedPackages.remove("" + packages.get(position).id);
                    }
                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background, so the next isLocked() call already sees this change.
                    AppUtils.getPreferences(PackageLockDialog.this.getContext()).edit().putStringSet("SP_VAR_LOCKED_PACKAGES_SET", lockedPackages).apply();
                }
            });
            container.setOnClickListener(this);
        }

        /**
         * Scans the stored set for the id's string form. An empty or absent set gives false, so
         * packages start unlocked.
         */
        private boolean isLocked(int id) {
            Set<String> lockedPackages = AppUtils.getPreferences(PackageLockDialog.this.getContext()).getStringSet("SP_VAR_LOCKED_PACKAGES_SET", new HashSet<String>());
            for (String str : lockedPackages) {
                if (str.equals("" + id)) {
                    return true;
                }
            }
            return false;
        }

        public void bind(int position) {
            this.position = position;
            checkBox.setChecked(isLocked(packages.get(position).id));
            nameView.setText(packages.get(position).title);
        }

        @Override
        public void onClick(View view) {
            if (view == container) {
                // Flipping the box rather than writing preferences here keeps one path for saving,
                // since the change listener above does the write.
                checkBox.setChecked(!checkBox.isChecked());
            }
        }
    }


    public interface Listener {
        void onConfirm();
    }
}
