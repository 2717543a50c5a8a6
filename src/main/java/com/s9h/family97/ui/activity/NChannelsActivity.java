/*
 * Lists live channels in a three-column grid and opens VideoActivity with the chosen stream URL.
 * The source is picked by intent extras. With M3U_LIST, an M3uLoadTask downloads and parses the
 * playlist at M3U_LIST_LINK off the main thread. With IS_HOST_LOGIN, onStart asks ApiClient for
 * the live streams using the stored username and password. Both paths append to the shared
 * channels list, then notify the adapter and hide the progress bar. The host request runs only
 * while the list is empty.
 */
package com.s9h.family97.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.s9h.family97.ApiClient;
import com.s9h.family97.Application;
import com.s9h.family97.AppUtils;
import com.s9h.family97.M3uParser;
import com.s9h.family97.R;
import com.s9h.family97.content.model.Channel;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NChannelsActivity extends AppCompatActivity {
    private GridLayoutManager layoutManager;
    private RecyclerView channelsList;
    private M3uChannelAdapter channelAdapter;
    private ProgressBar progressBar;
    /**
     * Shared by the adapter, the holders and both loaders. It is created in setupViews before the
     * M3U task starts, because onPostExecute appends to it.
     */
    private List<Channel> channels;
    private boolean isM3uList, isHostLogin;


    /**
     * Grid cell for one channel. The position saved in bind selects the channel whose stream URL
     * onClick sends.
     */
    class M3uChannelHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private RoundedImageView image;
        private TextView nameText;
        private LinearLayout holder;
        private int position;
        public M3uChannelHolder(View view){
            super(view);
            holder = view.findViewById(R.id.holder);
            image = view.findViewById(R.id.img_item);
            nameText = view.findViewById(R.id.txt_item_name);
            holder.setOnClickListener(this);
        }

        public void bind(int position){
            this.position = position;
            Channel channel = channels.get(position);
            nameText.setText(channel.title);
            // A null or empty image URL clears the image, so a recycled cell does not show the
            // previous channel's logo.
            if(channel.image != null && channel.image.length() > 0) {
                Picasso.get().load(channel.image).into(image);
            }else{
                image.setImageResource(0);
            }
        }
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getApplicationContext(), VideoActivity.class);
            // M3U_LIST is sent as true for every channel, including those loaded through host
            // login.
            intent.putExtra("M3U_LIST", true);
            intent.putExtra("M3U_CHANNEL", channels.get(position).streamUrl);
            startActivity(intent);
        }
    }


    class M3uChannelAdapter extends RecyclerView.Adapter<M3uChannelHolder>{
        @Override
        public int getItemCount() {
            return channels.size();
        }

        @Override
        public M3uChannelHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(M3uChannelHolder holder, int position) {
            bindHolder(holder, position);
        }

        public void bindHolder(M3uChannelHolder holder, int position){
            holder.bind(position);
        }

        public M3uChannelHolder createHolder(ViewGroup parent, int viewType){
            LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = li.inflate(R.layout.nchannels_activity_channels_list_item, parent, false);
            return new M3uChannelHolder(view);
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nchannels);
        setupViews();
    }


    private void setupViews() {
        progressBar = findViewById(R.id.channels_pbar);
        channelsList = findViewById(R.id.rv_channels);
        layoutManager = new GridLayoutManager(this, 3);
        channelAdapter = new M3uChannelAdapter();
        channelsList.setLayoutManager(layoutManager);
        channelsList.setAdapter(channelAdapter);
        isHostLogin = getIntent().getBooleanExtra("IS_HOST_LOGIN", false);
        isM3uList = getIntent().getBooleanExtra("M3U_LIST", false);
        channels = new ArrayList<>();
        // Scroll the list with the mouse wheel
        channelsList.setOnGenericMotionListener(new View.OnGenericMotionListener() {
            @Override
            public boolean onGenericMotion(View v, MotionEvent event) {
                int action = event.getAction();
                // Only pointer sources such as a mouse are handled. A negative vertical axis value
                // scrolls the list by +50 px and a positive one by -50 px. The listener returns
                // true for every generic motion event, so each one is reported as handled.
                if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
                    if (action == MotionEvent.ACTION_SCROLL) {
                        channelsList.scrollBy(0, event.getAxisValue(MotionEvent.AXIS_VSCROLL) < 0.0f ? 50 : -50);
                    }
                }
                return true;
            }


        });
        // The task takes the playlist link from the intent. The progress bar stays visible until
        // onChannelsLoaded hides it.
        if (isM3uList) {
            new M3uLoadTask().execute(getIntent().getStringExtra("M3U_LIST_LINK"));
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStart(){
        super.onStart();

        // The empty-list check keeps a return to this screen from fetching and appending the same
        // streams again.
        if (isHostLogin && channels.size() == 0) {
            progressBar.setVisibility(View.VISIBLE);
            final String username = AppUtils.getPreferences(this).getString("SP_VAR_ACTIVATION_USERNAME_M3U", "");
            final String password = AppUtils.getPreferences(this).getString("SP_VAR_ACTIVATION_PASSWORD_M3U", "");
            // The credentials are URI-encoded for this query string but used as stored when
            // building the stream URL below.
            ApiClient.getInstance().request("/player_api.php?username=" + Uri.encode(username) + "&password="+Uri.encode(password)+"&action=get_live_streams", new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(JSONArray entries) {
                    for (int i = 0; i < entries.length(); i++) {
                        try {
                            // An entry missing stream_id or name throws JSONException and is
                            // skipped, while the remaining entries still load.
                            JSONObject entry = entries.getJSONObject(i);
                            Channel channel = new Channel();
                            channel.id = entry.getInt("stream_id");
                            channel.title = entry.getString("name");
                            channel.image = "";
                            // The stream URL is host/username/password/stream_id, e.g. host +
                            // "/u/p/123".
                            channel.streamUrl = Application.host + "/" + username + "/" + password + "/" + channel.id;
                            channels.add(channel);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Notified once after the loop rather than once per entry.
                    channelAdapter.notifyDataSetChanged();
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onError(com.a.d.a_2 e) {
                    // On failure the list stays empty, so the next onStart sends the request
                    // again.
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(NChannelsActivity.this, "Failed to load the channels", Toast.LENGTH_SHORT).show();
                }
            });
        }

    }


    /**
     * Downloads and parses the playlist in doInBackground, returning the entry count, or -1 on an
     * IOException. onPostExecute then runs on the main thread and hands the result over.
     */
    class M3uLoadTask extends AsyncTask<String, Void, Integer> {
        // Filled in the background; added to the shown list on the main thread
        private final List<Channel> loaded = new ArrayList<>();

        private int loadM3u(String url) {
            try {
                InputStream input = new URL(url).openStream();
                M3uParser parser = new M3uParser();
                ArrayList<M3uParser.M3uEntry> entries = parser.parse(input);
                for (M3uParser.M3uEntry entry : entries) {
                    Channel channel = new Channel();
                    channel.streamUrl = entry.getUrl();
                    channel.title = entry.getTitle();
                    channel.image = entry.getImage();
                    loaded.add(channel);
                }
                // The count equals the number of channels added to loaded; for example, an empty
                // playlist returns 0 and later triggers the "No channels" toast.
                return entries.size();
            } catch (IOException e) {
                return -1;
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            return loadM3u(params[0]);
        }

        @Override
        protected void onPostExecute(Integer result) {
            channels.addAll(loaded);
            onChannelsLoaded(result);
        }
    }

    /**
     * For -1 the parse-failure toast appears, and because nothing was added, the "No channels"
     * toast also follows when the list is empty. The adapter is notified and the progress bar
     * hidden in every case.
     */
    private void onChannelsLoaded(int result){
        if(result == -1){
            Toast.makeText(this, "Failed to parse the m3u file", Toast.LENGTH_SHORT).show();
        }
        if(channels != null && channels.size() == 0){
            Toast.makeText(this, "No channels", Toast.LENGTH_LONG).show();
        }
        channelAdapter.notifyDataSetChanged();
        progressBar.setVisibility(View.GONE);
    }

}
