/*
 * Ties the track list to the cache and playback services. onCreate builds a two-column list over
 * tracks, registers for playlist broadcasts, binds AudioCacheService and asks the playlist manager
 * to load playlist.json; if it is missing, the receiver sets a default playlist and requests its
 * expansion from resource arrays with saving. Tapping a track shows the progress dialog, records
 * pendingUrl and resultListener and asks the cache service to download it, and statusListener
 * resolves the fetch once that URL turns READY or DOWNLOADED, or fails on ERROR. onTrackResult
 * then reads metadata in the background, and the Play button starts AudioService on the fetched
 * path.
 */
package com.norverex.kesayangankusamudracinta;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen. Lists the playlist's tracks; a tapped track is fetched into the cache while
 * dialog 3 shows progress, then dialog 2 shows its info with a Play button.
 */
public class Audioplayer_1591409395_fd66b50a80 extends Activity {
    /**
     * Names the playlist file given to the manager both to load and, after expansion, to save.
     */
    static final String PLAYLIST_FILENAME = "playlist.json";
    /**
     * Handed to the cache service as its active file each time the binding connects.
     */
    static final String CACHE_FILENAME = "audio_cache.json";

    String errorMessage;
    /**
     * updateTrackFields copies these track fields into the info view in the order of its id array.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackDescription;
    /**
     * Reset to false at the start of every selectTrack.
     */
    boolean trackInfoReady;

    /**
     * Created with the activity on the main thread, so posted runnables run on the main looper.
     */
    private final Handler handler = new Handler();
    private final List<AudioItem> tracks = new ArrayList<>();
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    /**
     * Null until the binding connects and again after a disconnect; selectTrack treats null as
     * failure code -1.
     */
    private AudioCacheService cacheService;
    /**
     * The URL of the track being fetched and the listener that gets its result.
     */
    private String pendingUrl;
    /**
     * Non-null only while a fetch is pending; it is always cleared before being called, so a fetch
     * resolves at most once.
     */
    private Callbacks.ResultListener resultListener;
    /**
     * Path of the last fetched file, which the Play button sends to AudioService.
     */
    private String trackPath;
    private View trackInfoView;
    private Dialog progressDialog;
    private Dialog trackDialog;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The unchecked cast relies on the bound service handing back a LocalServiceBinder for
            // AudioCacheService.
            cacheService = ((LocalServiceBinder<AudioCacheService>) binder).getService();
            // Both calls are repeated on every reconnect, pointing the service at audio_cache.json
            // and subscribing statusListener again.
            cacheService.setActiveFile(CACHE_FILENAME);
            cacheService.setStatusListener(statusListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final CacheStatusListener statusListener = new CacheStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheItemState state) {
            // Changes for other URLs, or arriving after the pending fetch was resolved, are
            // ignored.
            if (null == resultListener || !key.equals(pendingUrl)) {
                return;
            }
            // QUEUED, DOWNLOADING and CANCELLED leave the fetch pending with the progress dialog
            // still shown.
            if (state == CacheItem.CacheItemState.READY || state == CacheItem.CacheItemState.DOWNLOADED) {
                Callbacks.ResultListener listener = resultListener;
                // Cleared before the call so a status change raised during onResult can't resolve
                // the fetch a second time.
                resultListener = null;
                listener.onResult(new TrackResult(cacheService.getCachedPath(key)));
            } else if (state == CacheItem.CacheItemState.ERROR) {
                // Code -3 marks a failure reported by the cache; selectTrack uses -1 when the
                // download can't be started.
                onTrackError(-3);
            }
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String prefix = Audioplayer_1591409395_fd66b50a80_PlaylistManager.getPackagePrefix();
            if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // No saved playlist: make one from the track arrays and save it.
                Audioplayer_1591409395_fd66b50a80_PlaylistManager.setLoadedPlaylist(new Playlist("playlist", getString(R.string.app_name)));
                // EXPAND gets the resource ids of four parallel string arrays, not their contents.
                Intent expand = new Intent(prefix + "action.EXPAND", null, context, Audioplayer_1591409395_fd66b50a80_PlaylistManager.class);
                expand.putExtra(Audioplayer_1591409395_fd66b50a80_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files);
                expand.putExtra(Audioplayer_1591409395_fd66b50a80_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles);
                expand.putExtra(Audioplayer_1591409395_fd66b50a80_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions);
                expand.putExtra(Audioplayer_1591409395_fd66b50a80_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
                expand.putExtra(Audioplayer_1591409395_fd66b50a80_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
                // The expanded playlist is saved under PLAYLIST_FILENAME, the same file the load
                // request asked for.
                expand.putExtra(Audioplayer_1591409395_fd66b50a80_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
                startService(expand);
            } else {
                // LOADED and EXPANDED both rebuild the whole list from the manager's loaded
                // playlist.
                tracks.clear();
                tracks.addAll(Audioplayer_1591409395_fd66b50a80_PlaylistManager.getLoadedPlaylist().tracks);
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        // Inflated once without a parent and reused as the track dialog's view, so
        // updateTrackFields can fill it whether or not the dialog is showing.
        trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(getLayoutInflater().inflate(R.layout.track_row, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                final AudioItem item = tracks.get(position);
                ((TextView) holder.itemView).setText(item.title);
                // A new listener is made on each bind and captures this position's item, so
                // recycled rows act on the right track.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectTrack(item);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return tracks.size();
            }
        };
        RecyclerView list = findViewById(R.id.tracks);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        list.setAdapter(adapter);

        String prefix = Audioplayer_1591409395_fd66b50a80_PlaylistManager.getPackagePrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load request starts so an early result broadcast is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // Binding completes asynchronously, so a tap before onServiceConnected finds cacheService
        // null and fails.
        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
        startService(Audioplayer_1591409395_fd66b50a80_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        if (null != cacheService) {
            // The listener is cleared before unbinding so the service no longer calls into the
            // finished activity.
            cacheService.setStatusListener(null);
        }
        unbindService(connection);
        super.onDestroy();
    }

    private void selectTrack(AudioItem item) {
        trackInfoReady = false;
        // pendingUrl and resultListener are set before download is called, because a status change
        // can arrive from within that call.
        showDialog(3);
        pendingUrl = item.file;
        resultListener = new TrackResultListener(this, item);
        // A cached track is reported READY before download returns.
        if (null == cacheService || !cacheService.download(item.file)) {
            onTrackError(-1);
        }
    }

    private void onTrackError(int code) {
        // Taking and clearing the listener first makes later status changes for the same URL
        // ignored; the error runnable is then posted to run after the current call returns.
        Callbacks.ResultListener listener = resultListener;
        resultListener = null;
        listener.onError(getString(R.string.unable_to_get_track_info), code);
        handler.post(new TrackInfoErrorRunnable(this));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is the indeterminate progress shown during a fetch and dialog 2 the track info
        // with Play; any other id goes to the default.
        if (3 == id) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading_track));
            dialog.setIndeterminate(true);
            progressDialog = dialog;
            return dialog;
        } else if (2 == id) {
            trackDialog = new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(R.string.play, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Reads trackPath at click time, so it plays the most recently fetched
                            // file.
                            startService(new Intent(Audioplayer_1591409395_fd66b50a80.this, AudioService.class).putExtra(AudioService.EXTRA_FILE, trackPath));
                        }
                    })
                    .create();
            return trackDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Reads the fetched file's metadata off the main thread and hands it, or null when it has
     * none, to a TrackInfoLoadListener on the main thread. A file it can't read gets the
     * fallback.
     */
    static void onTrackResult(final Audioplayer_1591409395_fd66b50a80 player, final AudioItem item, final TrackResult result) {
        // Stored before the background read so Play still has a path when metadata can't be read.
        player.trackPath = result.path;
        final TrackInfoCallback callback = new TrackInfoLoadListener(player, item);
        new AsyncTask<Void, Void, Runnable>() {
            @Override
            protected Runnable doInBackground(Void... none) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(result.path);
                    String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                    // Null only when all three tags are missing; for example, an artist with no
                    // album or year gives a TrackInfo holding the artist and two nulls.
                    final TrackInfo info = (null == artist && null == album && null == year) ? null : new TrackInfo(artist, album, year);
                    return new Runnable() {
                        @Override
                        public void run() {
                            callback.onTrackInfo(info);
                        }
                    };
                } catch (RuntimeException e) {
                    // setDataSource rejecting the path or an unreadable file lands here; the
                    // fallback runnable then gets the item instead of metadata.
                    return new TrackInfoFallbackRunnable(player, item);
                } finally {
                    try {
                        // release declares IOException, hence the catch; finally runs it on both
                        // the success and failure paths.
                        retriever.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            protected void onPostExecute(Runnable done) {
                // onPostExecute runs on the main thread, so whichever runnable was chosen may
                // touch views.
                done.run();
            }
        }.execute();
    }

    static void clearPlayback(Audioplayer_1591409395_fd66b50a80 player) {
        // Stopping the service ends any playback, whichever track started it.
        player.stopService(new Intent(player, AudioService.class));
    }

    static void dismissDialogs(Audioplayer_1591409395_fd66b50a80 player) {
        // Either dialog may never have been created, so null ones are skipped along with hidden
        // ones.
        for (Dialog dialog : new Dialog[] {player.progressDialog, player.trackDialog}) {
            if (null != dialog && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    static void updateTrackFields(Audioplayer_1591409395_fd66b50a80 player) {
        // The two arrays are parallel, pairing index i of one with index i of the other, so both
        // must keep the same order and length.
        int[] ids = {R.id.track_title, R.id.track_artist, R.id.track_album, R.id.track_year, R.id.track_comment, R.id.track_description};
        String[] values = {player.trackTitle, player.trackArtist, player.trackAlbum, player.trackYear, player.trackComment, player.trackDescription};
        for (int i = 0; i < ids.length; i++) {
            ((TextView) player.trackInfoView.findViewById(ids[i])).setText(values[i]);
        }
    }
}
