/*
 * Shows the channels of one category as a three-column grid and opens PlayerActivity for a tapped
 * channel. The category id comes in through the launching intent in onCreate. onStart reloads the
 * list from ContentManager on every start, so returning to the screen refreshes it. The value -5
 * takes a separate path that builds channels from the records returned by getItemsByCategory(1,
 * ...). The adapter and holders read the shared channels field by position, so each change to it
 * is followed by notifyDataSetChanged().
 */
package com.s9h.family97.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.s9h.family97.AppUtils;
import com.s9h.family97.R;
import com.s9h.family97.content.ContentManager;
import com.s9h.family97.content.model.Channel;
import com.s9h.family97.content.model.Favorite;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ChannelsActivity extends AppCompatActivity {

    private RecyclerView channelsView;
    private ChannelAdapter adapter;
    private List<Channel> channels;

    private int categoryId;

    /**
     * Passes the category, the channel id and its grid position, so the player gets both the item
     * and where it sits in the list.
     */
    private void openPlayer(int pos, int id) {
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("CATEGORY_ID", categoryId);
        intent.putExtra("CHANNEL_ID", id);
        intent.putExtra("CHANNEL_POS", pos);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channels);

        channelsView = findViewById(R.id.rv_channels);
        adapter = new ChannelAdapter();
        // Created before the first load finishes, so getItemCount() has a list to count and the
        // grid starts with 0 rows.
        channels = new ArrayList<>();

        channelsView.setLayoutManager(new GridLayoutManager(this, 3));
        channelsView.setAdapter(adapter);

        // A missing extra yields 0, which takes the normal category path in loadChannels.
        categoryId = getIntent().getIntExtra("PARENT_CATEGORY", 0);
    }

    @Override
    protected void onStart() {
        super.onStart();
        loadChannels(categoryId);
    }

    private void loadChannels(int categoryId) {
        // For -5 the list is cleared and refilled in place rather than replaced. The clear is
        // needed because onStart calls this again each time the screen returns, and without it the
        // same records would be appended twice.
        if (categoryId == -5) {
            channels.clear();
            ContentManager.getInstance().getItemsByCategory(1, new ContentManager.RecordsCallback() {
                @Override
                public void onLoaded(List<Favorite> list) {
                    for (Favorite fav : list) {
                        // Each record becomes a Channel with its id, title, image and stream URL.
                        // The remaining constructor arguments are the same fixed values for every
                        // record from this path.
                        channels.add(new Channel(fav.itemId, fav.title, fav.image, -1, fav.streamUrl, 0, true));
                    }
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onError(Exception ex) {
                    // The list was already cleared above, so the grid is told to redraw empty
                    // rather than keep rows it no longer has.
                    adapter.notifyDataSetChanged();
                    AppUtils.showMessageDialog(ChannelsActivity.this, getResources().getString(R.string.txt_error), ex.getMessage() + "");
                }
            });
            return;
        }
        ContentManager.getInstance().getChannelsByCategory(categoryId, new ContentManager.ChannelListCallback() {
            @Override
            public void onLoaded(List<Channel> list) {
                // Here the list is swapped by reference, not cleared, so later reads of channels
                // go to the callback's list.
                channels = list;
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Exception ex) {
                AppUtils.showMessageDialog(ChannelsActivity.this, getResources().getString(R.string.txt_error), ex.getMessage() + "");
            }
        });
    }

    class ChannelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private LinearLayout container;
        private TextView nameView;
        private RoundedImageView imageView;

        /**
         * Set in bind() and read by onClick(), so a click refers to the row this holder was last
         * bound to.
         */
        private int position;

        public ChannelViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.holder);
            imageView = itemView.findViewById(R.id.img_item);
            nameView = itemView.findViewById(R.id.txt_item_name);
            container.setOnClickListener(this);
        }


        public void bind(int position) {
            this.position = position;
            Channel item = channels.get(position);
            nameView.setText(item.title);
            if (item.image != null && item.image.length() > 0) {
                Picasso.get().load(item.image).into(imageView);
            } else {
                // Clears the picture so a recycled holder does not keep the image of the channel
                // it showed before.
                imageView.setImageResource(0);
            }
        }


        @Override
        public void onClick(View view) {
            openPlayer(position, channels.get(position).id);
        }
    }

    class ChannelAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            return channels.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindChannel((ChannelViewHolder) holder, position);
        }

        public void bindChannel(ChannelViewHolder holder, int position) {
            holder.bind(position);
        }

        public ChannelViewHolder createHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) ChannelsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.nchannels_activity_channels_list_item, parent, false);
            return new ChannelViewHolder(view);
        }
    }
}
