/*
 * Home screen that shows the activation code, MAC address and expiry date from preferences, a
 * fixed menu of buttons and a three-column grid of categories. onCreate wires the views and gives
 * the adapter an empty categories list. onStart fetches packages from ContentManager only while
 * that list is empty, drops the ones listed as locked in preferences and puts two pseudo entries
 * in front. The adapter and holders read the shared categories list by position, so each rebuild
 * of it is followed by notifyDataSetChanged. Tapping a category opens ChannelsActivity with its
 * id, and menu buttons are dispatched by view id in onClick.
 */
package com.s9h.family97.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.s9h.family97.AppUtils;
import com.s9h.family97.R;
import com.s9h.family97.content.ContentManager;
import com.s9h.family97.content.model.Category;
import com.s9h.family97.content.model.Channel;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MasterActivity extends AppCompatActivity implements View.OnClickListener {
    private FrameLayout exitButton;
    private LinearLayout holyQuranButton, iptvButton, moviesButton, seriesButton, youtubeButton, netflixButton, musicButton, kidsButton, settingsButton;
    private TextView macText, codeText, expireText;
    private RecyclerView categoryList;
    private CategoryAdapter categoryAdapter;
    /**
     * Backing list for the grid. It starts empty in onCreate, and onStart loads data only while it
     * is still empty.
     */
    private List<Category> categories;


    /**
     * One grid cell. The click listener sits on the holder layout, not the root view, and looks
     * the category up by the position saved at bind time.
     */
    class CategoryHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private RoundedImageView image;
        private TextView nameText;
        private LinearLayout holder;
        /**
         * Adapter position from the last bind, used by onClick to fetch the same category again
         * from categories.
         */
        private int position;
        public CategoryHolder(View view){
            super(view);
            holder = view.findViewById(R.id.holder);
            image = view.findViewById(R.id.img_item);
            nameText = view.findViewById(R.id.txt_item_name);
            holder.setOnClickListener(this);
        }

        public void bind(int position){
            this.position = position;
            Category category = categories.get(position);
            nameText.setText(category.title);
            // A null or empty image URL clears the image, so a recycled cell does not keep the
            // previous category's picture.
            if(category.image != null && category.image.length() > 0) {
                Picasso.get().load(category.image).into(image);
            }else{
                image.setImageResource(0);
            }
        }
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(MasterActivity.this, ChannelsActivity.class);
            // Pseudo entries pass their negative ids here as well: -5 for favorites and -1 for all
            // channels.
            intent.putExtra("PARENT_CATEGORY", categories.get(position).id);
            startActivity(intent);
        }
    }


    class CategoryAdapter extends RecyclerView.Adapter<CategoryHolder>{
        @Override
        public int getItemCount() {
            return categories.size();
        }

        @Override
        public int getItemViewType(int position){
            // Odd positions get type 0 and even ones type 1. createHolder ignores the type, so
            // both inflate the same layout.
            return position%2 > 0 ? 0 : 1;
        }

        @Override
        public CategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(CategoryHolder holder, int position) {
            bindHolder(holder, position);
        }

        public void bindHolder(CategoryHolder holder, int position){
            holder.bind(position);
        }

        public CategoryHolder createHolder(ViewGroup parent, int viewType){
            LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = li.inflate(R.layout.nchannels_activity_channels_list_item, parent, false);
            return new CategoryHolder(view);
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_master);
        macText = findViewById(R.id.txt_mac);
        codeText = findViewById(R.id.txt_code);
        // A missing preference shows as an empty value after the label, because the default is an
        // empty string.
        codeText.setText("Code: "+AppUtils.getPreferences(this).getString("SP_VAR_ACTIVATION_CODE", ""));
        macText.setText("MAC: "+ AppUtils.getMacAddress(this));
        expireText = findViewById(R.id.txt_expire_date);
        expireText.setText("Expires on: "+AppUtils.getPreferences(this).getString("SP_VAR_SUBSCRIPTION_EXPIRE_DATE", ""));
        exitButton = findViewById(R.id.item_exit);
        holyQuranButton = findViewById(R.id.menu_item_holy_quran);
        iptvButton = findViewById(R.id.menu_item_iptv);
        moviesButton = findViewById(R.id.menu_item_movies);
        seriesButton = findViewById(R.id.menu_item_series);
        youtubeButton = findViewById(R.id.menu_item_youtube);
        netflixButton = findViewById(R.id.menu_item_netflix);
        musicButton = findViewById(R.id.menu_item_music);
        kidsButton = findViewById(R.id.menu_item_kids);
        settingsButton = findViewById(R.id.menu_item_settings);
        categoryList = findViewById(R.id.rv_categories);
        exitButton.setOnClickListener(this);
        holyQuranButton.setOnClickListener(this);
        iptvButton.setOnClickListener(this);
        moviesButton.setOnClickListener(this);
        seriesButton.setOnClickListener(this);
        youtubeButton.setOnClickListener(this);
        netflixButton.setOnClickListener(this);
        musicButton.setOnClickListener(this);
        kidsButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        categories = new ArrayList<>();
        categoryAdapter = new CategoryAdapter();
        // With three columns and the two pseudo entries first, the first row holds favorites, all
        // channels and the first unlocked package.
        categoryList.setLayoutManager(new GridLayoutManager(this, 3));
        categoryList.setAdapter(categoryAdapter);
    }


    @Override
    protected void onStart(){
        super.onStart();
        // After any successful load the list holds at least the two pseudo entries, so returning
        // to this screen does not fetch again. After an error the list stays empty and the next
        // onStart retries.
        if(categories.size() == 0){
            loadCategories();
        }
    }

    private void loadCategories(){
        ContentManager.getInstance().getPackages(new ContentManager.PackageListCallback() {
            @Override
            public void onLoaded(List<Category> categoriesList) {
                Log.i("CATEGORIES SIZE", ""+categoriesList.size());
                for(Category category: categoriesList){
                    // Locked packages are left out of the grid but still count in the size logged
                    // above.
                    if(!isLocked(category.id)) {
                        categories.add(category);
                    }
                }
                // Pseudo categories placed first: favorites, then all channels
                categories.add(0, new Category(-1, getResources().getString(R.string.txt_all_channels), "", 0, 0, 0, null));
                categories.add(0, new Category(-5, getResources().getString(R.string.txt_favorites), "", 0, 0, 0, null));
                // A single full notify is enough because the whole list was built in this
                // callback.
                categoryAdapter.notifyDataSetChanged();
                if(categoriesList.size() > 0){
                    // The id comes from the unfiltered server list, so it is the first received
                    // package whether or not it is locked.
                    loadChannels(categoriesList.get(0).id);
                }
            }

            @Override
            public void onError(Exception e) {
                // Concatenating with an empty string turns a null message into the text "null"
                // instead of passing null to the dialog.
                AppUtils.showMessageDialog(MasterActivity.this, getResources().getString(R.string.txt_error), e.getMessage() + "");
            }
        }, false);
    }

    private void loadChannels(int categoryId){
        ContentManager.getInstance().getChannelsByCategory(categoryId,
                new ContentManager.ChannelListCallback() {
            @Override
            public void onLoaded(List<Channel> channels) {

            }

            @Override
            public void onError(Exception e) {

            }
        });
    }

    /**
     * Reads the locked set from preferences on every call and compares each string with the
     * decimal form of the id; for example, package 12 matches the entry "12". When the preference
     * is absent the default is an empty set, so nothing is locked.
     */
    private boolean isLocked(int packageId){
        Set<String> lockedPackages = AppUtils.getPreferences(this).getStringSet("SP_VAR_LOCKED_PACKAGES_SET", new HashSet<String>());
        for(String pid : lockedPackages){
            if(pid.equals(""+packageId)){
                return true;
            }
        }
        return false;
    }

    /**
     * Asks whether to install the YouTube app. Confirming opens its store page through the market:
     * scheme, or the web listing when no app handles that scheme. Cancelling does nothing.
     */
    private void showInstallDialog(String message){
        AppUtils.showConfirmDialog(this, getResources().getString(R.string.txt_install), message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.youtube")));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.youtube")));
                }
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Each LiveActivity case passes its own ACTIVITY_MODE value, so LiveActivity can tell the
        // buttons apart. holyQuranButton has this listener but no case, so it falls to default and
        // does nothing.
        switch (v.getId()) {
            case R.id.item_exit:
                finish();
                break;
            case R.id.menu_item_iptv:
                intent = new Intent(this, LiveActivity.class);
                intent.putExtra("ACTIVITY_MODE", 1);
                startActivity(intent);
                break;
            case R.id.menu_item_movies:
                intent = new Intent(this, LiveActivity.class);
                intent.putExtra("ACTIVITY_MODE", 2);
                startActivity(intent);
                break;
            case R.id.menu_item_series:
                intent = new Intent(this, LiveActivity.class);
                intent.putExtra("ACTIVITY_MODE", 3);
                startActivity(intent);
                break;
            case R.id.menu_item_youtube:
                // getLaunchIntentForPackage returns null when the package has no launcher entry.
                // An ActivityNotFoundException falls back to the YouTube website, and any other
                // exception from the launch shows the install prompt instead.
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.google.android.youtube");
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/"));
                try{
                    startActivity(launchIntent);
                }catch(ActivityNotFoundException e){
                     startActivity(webIntent);
                }catch(Exception e){
                    showInstallDialog(getResources().getString(R.string.youtube_not_installed));
                }
                break;
            case R.id.menu_item_netflix:
                intent = new Intent(this, LiveActivity.class);
                intent.putExtra("ACTIVITY_MODE", 6);
                startActivity(intent);
                break;
            case R.id.menu_item_music:
                intent = new Intent(this, LiveActivity.class);
                intent.putExtra("ACTIVITY_MODE", 4);
                startActivity(intent);
                break;
            case R.id.menu_item_kids:
                intent = new Intent(this, LiveActivity.class);
                intent.putExtra("ACTIVITY_MODE", 7);
                startActivity(intent);
                break;
            case R.id.menu_item_settings:
                intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }
}
