/*
 * Shows a settings screen with a header holding the stored activation code, the device MAC address
 * and the subscription expiry date, and below it a three-column grid of action tiles. setupViews
 * builds a list of MenuEntry objects, each an anonymous subclass whose execute method opens a
 * dialog, and hands that list to MenuAdapter, which inflates one tile per entry. MenuViewHolder
 * remembers the list position it was bound to and runs that entry's execute when tapped. The
 * actions read and write the app's shared preferences and the local category and channel tables.
 */
package com.s9h.family97.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.s9h.family97.AppUtils;
import com.s9h.family97.R;
import com.s9h.family97.content.ContentManager;
import com.s9h.family97.content.DatabaseHelper;
import com.s9h.family97.content.model.Category;
import com.s9h.family97.ui.dialog.PackageLockDialog;
import com.s9h.family97.ui.dialog.PasswordDialog;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends AppCompatActivity
        implements View.OnClickListener {

    /**
     * setupViews fills this list, and the adapter and view holders read it by position. Its order,
     * not each entry's id, decides the tile order.
     */
    private List<MenuEntry> menuItems;

    private RecyclerView menuView;
    private RecyclerView.LayoutManager layoutManager;
    private MenuAdapter adapter;

    private TextView macText;
    private TextView codeText;
    private TextView expireText;


    private void setupViews() {
        macText = findViewById(R.id.txt_mac);
        codeText = findViewById(R.id.txt_code);

        // Missing preference values fall back to an empty string, so a device with no stored code
        // or expiry date shows just the label.
        codeText.setText("Code: " + AppUtils.getPreferences(this).getString("SP_VAR_ACTIVATION_CODE", ""));
        macText.setText("MAC: " + AppUtils.getMacAddress(this));

        expireText = findViewById(R.id.txt_expire_date);
        expireText.setText("Expires on: " + AppUtils.getPreferences(this).getString("SP_VAR_SUBSCRIPTION_EXPIRE_DATE", ""));

        menuItems = new ArrayList<>();
        MenuEntry lockEntry = new MenuEntry() {
            @Override
            public void execute() {

                PasswordDialog passwordDialog;

                PasswordDialog.PasswordListener passwordListener;

                // The lock password is read when the tile is tapped, not at setup, so a password
                // saved during one tap changes which branch the next tap takes. An empty string
                // selects the first branch, which passes MODE 3 to the dialog. Any stored password
                // selects the second branch with MODE 0.
                String password = AppUtils.getPreferences(SettingsActivity.this).getString("SP_VAR_PACKAGES_LOCK_PASSWORD", "");
                if (password.length() == 0) {
                    passwordDialog = new PasswordDialog();
                    Bundle bundle = new Bundle();
                    bundle.putInt("MODE", 3);
                    passwordDialog.setArguments(bundle);

                    //If the password is initialized, allow access.
                    passwordListener = new PasswordDialog.PasswordListener() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {

                                // Only a true result opens the package lock dialog. Both branches
                                // open it the same way and differ only in the dialog mode and the
                                // failure toast.
                                PackageLockDialog packageLockDialog = new PackageLockDialog();
                                packageLockDialog.setListener(new PackageLockDialog.Listener() {
                                    @Override
                                    public void onConfirm() {
                                    }
                                });

                                packageLockDialog.show(getSupportFragmentManager(), "lock_packages");

                            } else {
                                Toast.makeText(getApplicationContext(), "Invalid password, add more than 4 characters", Toast.LENGTH_LONG).show();
                            }
                        }
                    };
                } else {
                    passwordDialog = new PasswordDialog();
                    Bundle bundle = new Bundle();
                    bundle.putInt("MODE", 0);
                    passwordDialog.setArguments(bundle);

                    passwordListener = new PasswordDialog.PasswordListener() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                PackageLockDialog packageLockDialog = new PackageLockDialog();
                                packageLockDialog.setListener(new PackageLockDialog.Listener() {
                                    @Override
                                    public void onConfirm() {
                                    }
                                });

                                packageLockDialog.show(getSupportFragmentManager(), "lock_packages");

                            } else {
                                Toast.makeText(getApplicationContext(), "Wrong Password", Toast.LENGTH_LONG).show();
                            }
                        }
                    };
                }

                // The listener is attached before show, so the dialog already holds it when it
                // reports a result.
                passwordDialog.setListener(passwordListener);
                passwordDialog.show(getSupportFragmentManager(), "password_fragment");
            }
        };

        // The ids are set on each entry, but list order decides the tile position. Refresh gets id
        // 3 yet sits at position 2 because it is added before autorun.
        lockEntry.id = 0;
        lockEntry.title = getResources().getString(R.string.txt_lock_packages);
        lockEntry.iconRes = R.drawable.ic_lock_outline_black_24dp;

        MenuEntry resetEntry = new MenuEntry() {
            @Override
            public void execute() {
                AppUtils.showConfirmDialog(SettingsActivity.this, getResources().getString(R.string.txt_are_you_sure), getResources().getString(R.string.txt_reset_desc), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clears every preference, including the activation code and lock
                        // password, then empties the category and channel tables before starting
                        // LoginActivity. finish removes this screen from the back stack, so back
                        // does not return to it.
                        AppUtils.getPreferences(SettingsActivity.this).edit().clear().apply();
                        DatabaseHelper db = new DatabaseHelper(SettingsActivity.this);
                        db.deleteAllCategories();
                        db.deleteAllChannels();
                        startActivity(new Intent(SettingsActivity.this, LoginActivity.class));
                        finish();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

            }
        };

        resetEntry.id = 1;
        resetEntry.title = getResources().getString(R.string.txt_reset);
        resetEntry.iconRes = R.drawable.ic_autorenew_black_24dp;


        MenuEntry autorunEntry = new MenuEntry() {
            @Override
            public void execute() {

                // This value is captured once per tap, and the confirm handler writes its
                // opposite. Example: with no stored value, enabled is false, so the enable
                // description is shown and confirming stores true.
                boolean enabled = AppUtils.getPreferences(SettingsActivity.this).getBoolean("SP_VAR_AUTORUN_ON_BOOT", false);

                String descText;
                if (!enabled) {
                    descText = getResources().getString(R.string.txt_enable_autorun_desc);
                } else {
                    descText = getResources().getString(R.string.txt_disable_autorun_desc);
                }

                AppUtils.showConfirmDialog(SettingsActivity.this, getResources().getString(R.string.txt_are_you_sure), descText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (enabled) {
                            AppUtils.getPreferences(SettingsActivity.this).edit().putBoolean("SP_VAR_AUTORUN_ON_BOOT", false).apply();
                        } else {
                            AppUtils.getPreferences(SettingsActivity.this).edit().putBoolean("SP_VAR_AUTORUN_ON_BOOT", true).apply();
                        }
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

            }
        };

        autorunEntry.id = 2;
        autorunEntry.title = getResources().getString(R.string.txt_autorun_application);
        autorunEntry.iconRes = R.drawable.ic_auto_flash;

        MenuEntry refreshEntry = new MenuEntry() {
            @Override
            public void execute() {

                AppUtils.showConfirmDialog(SettingsActivity.this, getResources().getString(R.string.txt_refresh_packages), getResources().getString(R.string.txt_refresh_packages_desc), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(SettingsActivity.this, R.string.txt_updating_packages, Toast.LENGTH_SHORT).show();

                        // The local categories and channels are deleted before getPackages is
                        // called. Its callback only shows a toast for each outcome and does not
                        // rebuild the tiles.
                        DatabaseHelper db = new DatabaseHelper(SettingsActivity.this);
                        db.deleteAllCategories();
                        db.deleteAllChannels();

                        ContentManager.getInstance().getPackages(new ContentManager.PackageListCallback() {
                            @Override
                            public void onError(Exception e) {
                                Toast.makeText(SettingsActivity.this, R.string.txt_packages_updated_failed, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onLoaded(List<Category> items) {
                                Toast.makeText(SettingsActivity.this, R.string.txt_packages_updated_successfully, Toast.LENGTH_SHORT).show();
                            }
                        }, true);

                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

            }
        };

        refreshEntry.id = 3;
        refreshEntry.title = getResources().getString(R.string.txt_refresh_packages);
        refreshEntry.iconRes = R.drawable.ic_autorenew_black_24dp;

        // Entries are added as lock, reset, refresh, autorun, which becomes adapter positions 0 to
        // 3.
        menuItems.add(lockEntry);
        menuItems.add(resetEntry);
        menuItems.add(refreshEntry);
        menuItems.add(autorunEntry);

        menuView = findViewById(R.id.rv_menu);
        // With three columns, the four entries fill one row of three and leave autorun alone on a
        // second row.
        layoutManager = new GridLayoutManager(this, 3);
        adapter = new MenuAdapter();

        menuView.setLayoutManager(layoutManager);
        menuView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupViews, because it calls findViewById, which would
        // otherwise find nothing.
        setContentView(R.layout.activity_settings);
        setupViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            // The toolbar's home button closes this screen. Every other item falls through to the
            // default handling.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The adapter keeps no list of its own, so its count and bindings always come from the
     * activity's menuItems field.
     */
    class MenuAdapter extends RecyclerView.Adapter<MenuViewHolder>{

        @NonNull
        @Override
        public MenuViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull MenuViewHolder holder, int position) {
            bind(holder, position);
        }

        @Override
        public int getItemCount() {
            // This logs the size on every call, and RecyclerView may query the count many times.
            Log.i("Items Count: ", "" + menuItems.size());
            return menuItems.size();
        }

        /**
         * Create a new view
         */
        public MenuViewHolder createHolder(ViewGroup parent, int viewType) {

            // attachToRoot is false because RecyclerView attaches the item view itself, while the
            // parent still supplies the layout params.
            LayoutInflater inflater
                    = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            //Inflate an XML layout
            View view = inflater.inflate(R.layout.main_menu_item, parent, false);

            return new MenuViewHolder(view);
        }

        /**
         * Bind contents of holder
         */
        public void bind(MenuViewHolder holder, int position) {
            holder.bind(position);
        }
    }

    /**
     * The click listener is set on the inner holder layout rather than on itemView, so only taps
     * inside that layout run the entry.
     */
    class MenuViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private LinearLayout holder;
        private ImageView icon;
        private TextView titleView;

        /**
         * This is overwritten on every bind, so a recycled holder indexes the entry it currently
         * shows, not the one it was created for.
         */
        private int position;

        public MenuViewHolder(View itemView) {
            super(itemView);

            holder = itemView.findViewById(R.id.holder);
            icon = itemView.findViewById(R.id.img_item);
            titleView = itemView.findViewById(R.id.txt_title);

            //Bind click listeners
            holder.setOnClickListener(this);
        }


        /**
         * Bind contents of this holder
         */
        public void bind(int pos) {
            this.position = pos;

            icon.setImageResource(menuItems.get(position).iconRes);
            titleView.setText(menuItems.get(position).title);
        }

        @Override
        public void onClick(View v) {
            // Looks up the entry by the stored position. For example, a tile bound at position 2
            // runs the refresh entry.
            menuItems.get(position).execute();
        }
    }

    /**
     * Subclasses supply the action in execute, and setupViews fills the public fields right after
     * creating each one.
     */
    abstract class MenuEntry {
        public abstract void execute();

        public int iconRes;
        public String title;

        public int id;
    }
}
