package com.dallarix.klasikdj.populer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * What the three player screens share: a track view, and a list of the tracks that the screen's
 * playlist manager loads, or expands from the string arrays and saves. Dialog 3 is the progress
 * dialog shown while a track's info is read.
 */
abstract class PlayerScreen extends Activity {
    private static final String EXTRA_PREFIX = "com.dallarix.klasikdj.populer.PlaylistManager.extra.";

    /** Runs the callbacks that are posted to the main thread. */
    final Handler handler = new Handler(Looper.getMainLooper());
    TextView trackView;
    private final String playlistId;
    private final String actionPrefix;
    private List<AudioItem> tracks = new ArrayList<>();

    /** Lists the tracks' titles; a tap on one shows its info. */
    private final RecyclerView.Adapter<ViewHolder> adapter = new RecyclerView.Adapter<ViewHolder>() {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
            return new ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            holder.itemView.setOnClickListener(view -> onTrackClick(item));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    };

    /**
     * A playlist that was not loaded is set up with the screen's id and title and expanded from
     * the string arrays, then saved, so the next start loads it.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((actionPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                Playlist playlist = new Playlist();
                playlist.id = playlistId;
                playlist.title = getTitle().toString();
                setCurrentPlaylist(playlist);
                // The load intent names the manager and the file name.
                startService(new Intent(createLoadIntent()).setAction(actionPrefix + "action.EXPAND")
                        .putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files)
                        .putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles)
                        .putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                        .putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                        .putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true));
            } else {
                tracks = getCurrentPlaylist().tracks;
                adapter.notifyDataSetChanged();
            }
        }
    };

    PlayerScreen(String playlistId, String actionPrefix) {
        this.playlistId = playlistId;
        this.actionPrefix = actionPrefix;
    }

    /** The manager's createLoadIntent for the screen's file. */
    abstract Intent createLoadIntent();

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    /** Shows the info of a tapped track. */
    abstract void onTrackClick(AudioItem item);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        trackView = findViewById(R.id.track_view);
        RecyclerView trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        trackList.setAdapter(adapter);
        IntentFilter filter = new IntentFilter();
        filter.addAction(actionPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        startService(createLoadIntent());
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id != 3)
            return null;
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        return dialog;
    }

    /** Dialog 2: the title, and the fields that are not empty, one a line. */
    final Dialog createInfoDialog(String title, String... fields) {
        return new AlertDialog.Builder(this).setTitle(title).setMessage(lines(fields)).create();
    }

    /** The texts that are not empty, one a line. */
    static String lines(String... texts) {
        StringBuilder lines = new StringBuilder();
        for (String text : texts)
            if (!TextUtils.isEmpty(text))
                lines.append(lines.length() > 0 ? "\n" : "").append(text);
        return lines.toString();
    }
}
