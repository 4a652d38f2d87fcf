package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Registered in onCreate as the click listener for each transport and mode button, and passed to
 * PlaylistAdapter as both its row-click and its context-menu listener, so row taps reach
 * onItemClick and long presses reach onCreateItemContextMenu.
 */
public class Audio480758 extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener
{
    private static boolean sPlayerEnabled = true;
    /**
     * Static, so every instance of this screen shares one reachability checker; isParentReachable
     * asks it with the key material.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

    private int toolbarColor;
    private String statusText;
    /**
     * Set from the binder when playerConnection connects and cleared only in onDestroy, so it is
     * null until the first connection, which is why nearly every caller checks it first. Commands
     * such as play, pause and stop still go to the service as intents through startService, while
     * reads such as position, duration and state go straight to this object.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set to true either by bindService's return value in onStart or by the connection callback;
     * onStop unbinds only when it is set, which keeps bind and unbind calls paired.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one cache sync task is tracked: startCacheSync cancels the previous one before
     * starting another, and onStop cancels it so it does not outlive the bound cache service.
     */
    private PlaylistCacheTask cacheTask;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's text. onSaveInstanceState captures it and onPrepareDialog
     * reapplies it after layout, so a recreated dialog opens where the reader left it.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the contents of dialog 2. showTrackInfo fills them,
     * onPrepareDialog copies them into the view and hides any section whose string is null or
     * empty, and they travel through the saved instance state so the dialog can be rebuilt after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. onSaveInstanceState stores
     * it under GettingTrackInfo, and a non-null value on restore makes onCreate treat the screen
     * as showing info, so the playlist load is requested with a zero age limit.
     */
    AudioItem pendingItem;
    /**
     * Info lookup started in onPrepareDialog. Cancelling dialog 3, or destroying the activity,
     * cancels it with interruption allowed and then nulls it.
     */
    TrackInfoTask pendingTask;
    /**
     * Stream URL compared by isNewHtml: a live stream whose URL equals this value skips the HTML
     * fetch and shows empty metadata at once. It is volatile so a write from another thread is
     * seen on the UI thread, and it survives recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track list needs Audio480758_PlaylistManager. When true, onStop saves the
     * playlist and onRestart reloads or re-expands it, depending on the manager's status.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next bind or setupPlaylistView starts track 0 if the service is stopped or is
     * paused on another playlist; both places clear it once they act on it, and autoPlayTrack
     * takes precedence over it.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, kept so startRefreshAnimation and stopRefreshAnimation can swap its
     * action view for a spinner. It is null before onCreateOptionsMenu runs and whenever the
     * refresh item was removed from the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a spinner was asked for before the menu existed; onCreateOptionsMenu starts the
     * spinner once the refresh item is found. The flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is set for
     * expandable playlists and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is visible; its OK button or a cancel clears it. onCreate uses it to
     * pick the zero age limit, and onSaveInstanceState uses it to decide whether to capture the
     * scroll offset.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheManager loadingTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The app name's string resource id. -1 means not resolved yet; onCreate fills it from
     * AppInfo.
     */
    int appNameRes = -1;
    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) and the row index of a sound-setting
     * request in progress, or -1 when none is pending. Both are stored before any dialog or system
     * screen opens, because the dialog callbacks, onActivityResult and onRequestPermissionsResult
     * resume from these fields rather than from their own arguments. Every path that ends the
     * request resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Reloaded from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is reused by showToast, so a new message replaces the old text instead of queueing
     * another toast.
     */
    private Toast toast = null;
    /**
     * Tints for enabled and disabled controls. applyControlColors overwrites them; if it is given
     * -1 and finds no toolbar theme, the active tint keeps this starting value.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceStarted means bindService has been called for the player, and serviceBound means the
     * connection callback has arrived. onStart binds only when both are false, so a bind still
     * waiting for its callback is not repeated, and onStop unbinds whenever serviceStarted is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    /**
     * Blink phase for the elapsed-time label: when true, the next BlinkTimer tick makes the label
     * visible.
     */
    private boolean textVisible = false;
    /**
     * Created on the thread that constructs the activity, which is the main thread, so runnables
     * posted from showTrackInfo and onPrepareDialog run where dialogs may be shown.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 when the extra is absent.
     * It is consumed once, by whichever of the connection callback or setupPlaylistView first sees
     * both a playlist and a service, and is then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for the player service; onStart and playTrack bind it and onStop unbinds it.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder wraps a reference to the service instance; the null checks below cover a
            // reference that yields null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Redraws the controls now that service state can be read; before this point,
            // refreshPlaybackUi could only show the disabled no-track state.
            refreshPlaybackUi();
            isSeekDebugEnabled();
            // When the service is paused on this screen's playlist, the time label starts
            // blinking, as it would on a Paused broadcast.
            if (audioService != null && isPlayingCurrentPlaylist()
                && audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();
            if (playlist != null && audioService != null)
            {
                // Reconciles the two playlists. A non-empty service playlist that matches this one
                // replaces the activity's copy, so both share the service's current index and
                // state. An empty or missing service playlist is replaced by this screen's
                // playlist. A non-empty service playlist for a different list is left playing
                // untouched.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(isDebugEnabled());
                        isDebugEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(isDebugEnabled());
                }
                isDebugEnabled();
                // An explicit track from the launching intent wins over refreshPending, and both
                // are cleared so that a later reconnect does not start playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else
                if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // The indicators are drawn from saved preferences, not from the service, so they match
            // what the options menu shows.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared here; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service; onStart binds it and onStop unbinds it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Order matters here. The shared cache file is loaded first, then the per-screen cache
            // file is merged into it and deleted, and only after that does the sync pass compare
            // every track with the merged cache.
            audioCacheService.loadCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio480758_cache.dat");
            startCacheSync();
            isDebugEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Clearing the flag means onStop does not unbind a connection that has already
            // dropped.
            cacheBound = false;
            loadingTask = null;
            isDebugEnabled();
        }
    };

    /**
     * Starts a fresh pass of the cache sync task, cancelling one still running.
     */
    private void startCacheSync()
    {
        // cancel(true) sets the old task's cancelled flag and interrupts it. Its loop checks
        // isCancelled between tracks, and AsyncTask delivers a cancelled task's result to
        // onCancelled instead of onPostExecute.
        if (cacheTask != null)
            cacheTask.cancel(true);
        cacheTask = new PlaylistCacheTask();
        // activity must be set before execute, because doInBackground reads every field through
        // it.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Each tick flips the elapsed-time label between visible and hidden. startBlinking runs it
     * while playback is paused, and stopBlinking ends it with the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                int visibility;
                // 0 and 4 are View.VISIBLE and View.INVISIBLE. INVISIBLE keeps the label's space,
                // so the controls do not shift while it blinks.
                if (textVisible)
                    visibility = 0;
                else
                    visibility = 4;
                currentTimeView.setVisibility(visibility);
                textVisible = !textVisible;
            }
        }
    });

    /**
     * Polls the service once per second while it plays. Each run redraws the bar and the label,
     * then reposts itself only if isPlaying is still true, so pausing or stopping ends the chain
     * without further action. refreshPlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // -1 is the service's value for no known position; the label then shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                    return;
                }
                isSeekDebugEnabled();
            }
        }
    };

    // Build-time switches; most call sites ignore the result.
    private static boolean isSeekDebugEnabled()
    {
        return false;
    }

    private static boolean isDebugEnabled()
    {
        return false;
    }

    private static boolean isPlaybackLoggingEnabled()
    {
        return true;
    }

    private static boolean isNowPlayingLoggingEnabled()
    {
        return true;
    }

    /**
     * Builds the share text for one item: the title, then album, artist and year in parentheses,
     * comma separated, with missing parts skipped, then the URL if the item reports it as
     * shareable. Example: title Song, album Live, artist Band and no year give Song (Live, Band).
     * An item with no title falls back to its URL alone. A null item, or one with neither title
     * nor URL, yields an empty name inside the listening_to string.
     */
    private String getNowPlayingText(AudioItem audioItem)
    {
        String nowPlaying = "";
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0)
        {
            String title = audioItem.title;
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasAlbum || hasArtist || hasYear)
            {
                title = title + " (";
                if (hasAlbum)
                {
                    title = title + album;
                    if (hasArtist)
                        title = title + ", " + artist;
                    if (hasYear)
                        title = title + ", " + year;
                } else
                if (hasArtist)
                {
                    title = title + artist;
                    if (hasYear)
                        title = title + ", " + year;
                } else
                if (hasYear)
                    title = title + year;
                title = title + ")";
            }
            nowPlaying = title;
            // The URL follows after one space, and only for items that report a shareable URL.
            if (audioItem.hasShareableUrl())
            {
                if (nowPlaying.length() > 0)
                    nowPlaying = nowPlaying + " ";
                nowPlaying = nowPlaying + audioItem.url;
            }
        } else
        if (audioItem != null && audioItem.url != null && audioItem.url.length() > 0)
            nowPlaying = audioItem.url;
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Storage step of setting a system sound. It stores the request first so every later callback
     * can find it, then either asks for storage permission or, when permission is already granted,
     * calls setSystemSound at once and clears the request. Request codes 1, 2 and 3 map to sound
     * types 1, 2 and 4, the values getSoundTypeName turns into ringtone, notification and alarm
     * names.
     */
    private void ensureStoragePermission(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the user declined before, a confirmation dialog explains the need first; OK
            // asks again, while Cancel or a dismissal drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                            // -1 is DialogInterface.BUTTON_POSITIVE. The early return keeps the
                            // pending fields for onRequestPermissionsResult.
                            case -1:
                                ActivityCompat.requestPermissions(
                                    Audio480758.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode
                                );
                                return;

                            // -2 is DialogInterface.BUTTON_NEGATIVE; it falls through to clearing
                            // the request.
                            case -2:
                                break;

                            default:
                                break;
                            }
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    }
                );
                return;
            }
            // With no explanation needed, the system prompt opens directly, and
            // onRequestPermissionsResult finishes the request using the same code.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            return;
        }
        switch (requestCode)
        {
        case 1:
            setSystemSound(index, 1);
            break;

        case 2:
            setSystemSound(index, 2);
            break;

        case 3:
            setSystemSound(index, 4);
            break;

        default:
            break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to load this screen's saved playlist file under the given
     * age limit. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the latter makes PlaylistManagerReceiver expand the playlist from resources instead.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds)
    {
        Intent intent = new Intent(
            "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480758.PlaylistManager.action.LOAD",
            null,
            this,
            Audio480758_PlaylistManager.class
        );
        intent.putExtra(
            "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.FILENAME",
            "Audio480758_playlist.json"
        );
        intent.putExtra(
            "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMilliseconds
        );
        startService(intent);
    }

    /**
     * Delivers the result of an info lookup. It clears the pending task and item at once; then, on
     * the main thread, it removes progress dialog 3, fills the trackInfo fields and shows dialog
     * 2, whose onPrepareDialog copies those fields into the view.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        pendingTask = null;
        pendingItem = null;
        if (handler == null) return;
        handler.post(new Runnable() {
            @Override
            public void run()
            {
                removeDialog(3);
                String title;
                String artist;
                String album;
                String year;
                String shoutcast;
                // Metadata counts as present only when it is non-null and is not the very object
                // returned by TrackMetadata.empty(), since the comparison is by reference.
                if (metadata != null && metadata != TrackMetadata.empty())
                {
                    String newline = System.getProperty("line.separator");
                    // A non-empty stream title is placed under the item title, after one blank
                    // line.
                    if (metadata.getStreamTitle().length() > 0)
                        title = item.title + newline + newline + metadata.getStreamTitle();
                    else
                        title = item.title;
                    // The shoutcast section is built line by line: online or offline status
                    // (depending on whether metadata.status is non-zero), then current and unique
                    // listeners, peak listeners, maximum listeners and bitrate, each on its own
                    // line. The bitrate comes last, with no trailing separator.
                    shoutcast = getString(
                        metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline
                    );
                    String upToStatus = shoutcast + newline;
                    shoutcast = getString(
                        R.string.metadata_current_listeners,
                        metadata.currentListeners,
                        metadata.uniqueListeners
                    );
                    String upToListeners = upToStatus + shoutcast + newline;
                    shoutcast = getString(
                        R.string.metadata_peak_listeners,
                        metadata.peakListeners
                    );
                    String upToPeak = upToListeners + shoutcast + newline;
                    shoutcast = getString(
                        R.string.metadata_max_listeners,
                        metadata.maxListeners
                    );
                    String upToMax = upToPeak + shoutcast + newline;
                    shoutcast = getString(
                        R.string.metadata_bitrate,
                        metadata.bitrate
                    );
                    shoutcast = upToMax + shoutcast;
                } else
                {
                    title = item.title;
                    shoutcast = "";
                }
                // Artist, album and year are always empty here, so onPrepareDialog hides those
                // three sections and shows only title, shoutcast and description.
                artist = "";
                album = "";
                year = "";
                trackInfoTitle = title;
                trackInfoArtist = artist;
                trackInfoAlbum = album;
                trackInfoYear = year;
                trackInfoShoutcast = shoutcast;
                trackInfoDescription = item.description;
                // Each new result opens the dialog scrolled to the top; only an offset saved
                // across recreation moves it.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isNewHtml(item.url);
            }
        });
    }

    /**
     * The lookup has delivered, so cancelling dialog 3 or destroying the screen finds no task to cancel.
     */
    void closeStreamMediaPlayer()
    {
        pendingTask = null;
    }

    /**
     * Each new info dialog opens scrolled to the top.
     */
    void touch()
    {
        trackInfoScrollY = 0;
    }

    /**
     * The item no longer waits for info, so it is not saved as "GettingTrackInfo" and fetched again after recreation.
     */
    void hideMenus()
    {
        pendingItem = null;
    }

    /**
     * Tints the shuffle button. SEQUENTIAL, and any mode other than SHUFFLE, resets the shuffle
     * icon and uses the inactive tint, while SHUFFLE keeps the current icon and uses the active
     * tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            Drawable shuffleDrawable;
            int colorFilter;
            switch (shuffleMode)
            {
            case SEQUENTIAL:
                shuffleDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                shuffleButton.setImageDrawable(shuffleDrawable);
                colorFilter = inactiveColor;
                break;

            case SHUFFLE:
                colorFilter = activeColor;
                break;

            default:
                shuffleDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                shuffleButton.setImageDrawable(shuffleDrawable);
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffleButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be one
     * object or two. It then redraws the indicator, stores the mode name under PLAYLIST_MODE and
     * shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null)
            audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = shuffleMode;
            // The service copy is shuffled only if its order now differs from the activity's. When
            // both fields hold the same object, the shuffle above has already reordered it, and
            // hasSameOrder prevents a second reshuffle.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist == null || !audioServicePlaylist.hasSameOrder(playlist)))
                audioServicePlaylist.shuffle();
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getSavedShuffleMode, which both the menu and the
                // next toggle read, sees the new value at once.
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Chooses icon and tint for the repeat button. OFF uses the plain icon with the inactive tint,
     * ONE_TRACK uses the repeat-one icon with the active tint, and ALL_TRACKS uses the plain icon
     * and ends with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImageView != null)
        {
            Drawable repeatDrawable;
            int color;
            switch (repeatMode)
            {
            default:
                repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                repeatImageView.setImageDrawable(repeatDrawable);
                repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case OFF:
                repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                repeatImageView.setImageDrawable(repeatDrawable);
                color = inactiveColor;
                repeatImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                repeatImageView.setImageDrawable(repeatDrawable);
                color = activeColor;
                repeatImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                repeatImageView.setImageDrawable(repeatDrawable);
                color = ThemeUtils.getAttrColor(
                    this, R.attr.colorPrimary
                );
                repeatImageView.setColorFilter(color);
                color = activeColor;
                repeatImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and to the activity's playlist, redraws the indicator
     * and stores the mode name under REPEAT_MODE, which getSavedRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * One listener serves both buttons and tells them apart by which (BUTTON_POSITIVE is -1,
     * BUTTON_NEGATIVE is -2). The cancel listener covers back or a tap outside the dialog, which
     * trigger neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, positiveListener).setNegativeButton(android.R.string.cancel, positiveListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause only when the service is playing this screen's playlist. Example: while the
     * service plays another screen's list, playing is true but isPlayingCurrentPlaylist is false,
     * so the play button stays visible here. The button views are looked up lazily and kept in
     * fields.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True when the cache service is bound and the file it maps the given name to exists. A null
     * or empty name, or an unbound service, gives false.
     */
    private boolean isCachedFileAvailable(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0
            && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * True for a non-null URL that differs from lastBadHtml. A null URL yields false, which sends
     * onPrepareDialog straight to showing empty metadata.
     */
    private boolean isNewHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Settings step of setting a system sound, used when the app may not change system settings.
     * It stores the request, then on OK opens the system screen that grants that right for this
     * package. The screen returns with request code 50, which onActivityResult uses to continue
     * with ensureStoragePermission; Cancel or a dismissal clears the request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                    case -1:
                        Intent intent = new Intent(
                            "android.settings.action.MANAGE_WRITE_SETTINGS"
                        );
                        intent.setData(Uri.parse(
                            "package:com.priveria.dj.wik.wikwik.wikwikwik.terbaru"
                        ));
                        startActivityForResult(intent, 50);
                        return;

                    case -2:
                        break;

                    default:
                        break;
                    }
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            }
        );
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track where possible.
    private void restoreCurrentIndex(Playlist newPlaylist)
    {
        // A bound service and a non-null new playlist are both required; otherwise nothing is
        // handed over.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // Playlist's shared setup runs before the comparisons below.
                Playlist.ensureInitialized();
                // When the service already holds the very object in the playlist field, its
                // position is kept and only the state is copied. Otherwise, a service playlist for
                // a different list makes the method return without touching the service.
                if (!servicePlaylist.isSameObject(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    // The service's index is trusted only if it still points at the item the
                    // service plays. Otherwise the item is searched for in the new playlist, first
                    // as an item and then by URL. For example, a track at index 3 in the old list
                    // that moved to 5 is found at 5 and becomes the current track.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUrl(currentItem.url);
                        } else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1, or one beyond the end of the new list, is not applied, so
                    // the new playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new playlist takes over the service's playback state, so the list marks the
                // same row as playing or paused.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the active and inactive tints and applies them to every control. A color of -1 asks for
     * the toolbar theme's primary text colour. The inactive tint starts equal to the active one
     * and, when a toolbar theme exists, becomes the theme's secondary text colour derived from it.
     * onCreate calls this with -1, and onToolbarSwatchReady with the palette's title colour.
     */
    private void applyControlColors(int color)
    {
        if (color == -1)
        {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                color = ThemeUtils.primaryTextColor(ThemeUtils.getThemedContext(this, themeId));
                activeColor = color;
            }
        } else
        {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
            inactiveColor = ThemeUtils.secondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(activeColor);
        TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setTextColor(activeColor);
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setTextColor(activeColor);
    }

    /**
     * Checks, in order: mounted external storage, a playlist, a valid row, a track that is not a
     * live stream and, for ringtones only, telephony support. The first check that fails shows a
     * toast. If all pass, SetRingtoneService receives the item, the playlist folder and the type.
     * Example: on a device without a phone radio, type 1 gets the wifi toast, while type 2 or 4
     * goes ahead.
     */
    private void setSystemSound(int index, final int ringtoneType)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem sourceItem = null;
            if (playlist.isValidIndex(index)) {
                sourceItem = playlist.getItem(index);
            }
            if (sourceItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (sourceItem.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            } else if (hasTelephony() || ringtoneType != 1) {
                Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                serviceIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.SetRingtoneService.AUDIO_ITEM", sourceItem);
                serviceIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                serviceIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(serviceIntent);
            } else {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void setTotalTimeText(String totalTime)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    /**
     * Marks the row as current, then plays it only when the adapter has an item there and a
     * service object exists. The playlist is handed over with retries reset and auto-resume off,
     * and a play intent carrying the index is sent. titleView is dropped so setTrackTitle looks
     * the view up again. Without a live binding, the same intent is also used to bind, and the UI
     * refresh waits for the connection callback.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            if (!serviceBound)
            {
                serviceStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String currentTime)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names. Any other value throws
     * IllegalArgumentException, so callers must pass one of these three.
     */
    private String getSoundTypeName(int type)
    {
        int resId = 0;
        switch (type)
        {
        case 1:
            resId = R.string.ringtone;
            break;

        case 2:
            resId = R.string.notification_sound;
            break;

        case 4:
            resId = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the view is missing, because refreshPlaybackUi, the
     * receivers and the saved state all compare against it.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Rebuilds the playlist from resources through the manager. A playlist carrying the folder,
     * the saved modes and the class name as its id becomes the manager's current playlist. The
     * EXPAND intent then names the resource arrays for files, titles, descriptions and types, and
     * asks for a save afterwards. The refresh spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
            "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480758.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio480758_PlaylistManager.class
        );
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio480758/playlist_911739_793900_480758";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.playlistId = getClass().getName();
        Audio480758_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(
            "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio480758_track_files
        );
        intent.putExtra(
            "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio480758_track_titles
        );
        intent.putExtra(
            "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio480758_track_descriptions
        );
        intent.putExtra(
            "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio480758_track_types
        );
        intent.putExtra(
            "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.FILENAME",
            "Audio480758_playlist.json"
        );
        intent.putExtra(
            "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true
        );
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Attaches the playlist to the list. The adapter is created once and later only given the new
     * playlist, the scroll position saved by savePlaybackState is restored, and pending auto-play
     * is handled when a service exists.
     */
    private void setupPlaylistView()
    {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(
                this, this, this, playlist, R.layout.audio_list_row_audio480758
            ));
        } else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // Per-activity preferences, separate from the file that getPrefs opens.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this means stopped, or paused on a different
                // playlist. Worked example: if the service is playing another playlist, both parts
                // are false and nothing starts. If it is paused on another playlist, the track
                // starts here.
                if (audioService.isStopped() || audioService.isPaused() && !matches)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else
            {
                // Without a pending refresh nothing starts, and the method returns before clearing
                // the flag.
                if (!refreshPending)
                    return;
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches)
                    playTrack(0);
            }
            refreshPending = false;
        }
    }

    /**
     * Holds the shuffle and repeat modes under PLAYLIST_MODE and REPEAT_MODE; the row position and
     * track state use getPreferences instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioActivity", 0);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF when the key is absent; an unknown stored name makes
     * valueOf throw. Since valueOf either returns a constant or throws, the fallbacks to the
     * playlist, the service and OFF apply only when no preferences object was returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null)
        {
            if (playlist != null)
                return playlist.repeatMode;
            if (audioService != null)
                return audioService.getRepeatMode();
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme as getSavedRepeatMode, applied to PLAYLIST_MODE, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, for setupPlaylistView
     * to scroll back to, plus the playlist's state name and current index. Nothing is saved before
     * the layout manager exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null)
            {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null)
                {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist is this screen's playlist, whether it is playing, paused or
     * stopped. Most controls act on the service only in this case.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null &&
            playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite is called only from VERSION_CODES.M on; older versions pass the
     * check.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    private boolean hasTelephony()
    {
        // phone is the telephony service name. A missing manager counts as having telephony; only
        // PHONE_TYPE_NONE, as on a wifi-only tablet, returns false.
        android.telephony.TelephonyManager telephonyManager = (android.telephony.TelephonyManager)getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * When the menu item does not exist yet, the flag defers the spinner to onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Used when playback stops: returns the bar to 0 and the label to 0:00, leaving the total time
     * as it was.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Also clears the deferred flag, so a menu created later does not start a spinner.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        startProgressWhenReady = false;
    }

    /**
     * Redraws every playback control from the service. When the service holds this playlist, the
     * bar is enabled, its range is set to the track duration, its position, labels and title are
     * filled, and polling starts while playing. Otherwise the bar is disabled, the times are
     * reset, the title becomes no_track and the list is redrawn. The seek bar is looked up afresh
     * on each call because onStop drops the field.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                // With no track loaded, the bar stays enabled at position 0.
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view is cached yet or only the no_track
                    // text is shown, so a newer now-playing broadcast is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int currentPosition = audioService.getPosition();
                    String timeString;
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        timeString = TimeFormatter.format(currentPosition);
                    } else
                    {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);
                    int duration = audioService.getDuration();
                    String durationString;
                    // A duration of -1, like a position of -1, is shown as 0:00.
                    if (duration != -1)
                        durationString = TimeFormatter.format(duration);
                    else
                        durationString = "0:00";
                    setTotalTimeText(durationString);
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else
                {
                    seekBar.setProgress(0);
                }
                // The listener is set again on each refresh. Only user drags seek, and only when
                // the service plays this playlist, while the label follows the thumb in either
                // case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Redrawing the rows lets them re-read the playlist state after playback has left
                // this list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent is sent, since
     * the intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
            "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480758.PlaylistManager.action.SAVE",
            null,
            this,
            Audio480758_PlaylistManager.class
        );
        intent.putExtra(
            "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.FILENAME",
            "Audio480758_playlist.json"
        );
        Audio480758_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Stops only when the label is known, and then sets the label visible, since a stop during the
     * hidden phase would otherwise leave it hidden.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. The group id names the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share), and the item id carries the row position, which
     * onContextItemSelected reads back. Nothing is added for an invalid position, and the ringtone
     * entry also requires telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                AudioItem item = playlist.getItem(position);
                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    menu.add(
                        6,
                        position,
                        0,
                        R.string.audio_context_menu_track_info
                    );
                } else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (showRingtoneOption && hasTelephony())
                    menu.add(
                        1,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone
                    );
                if (showNotificationOption)
                    menu.add(
                        2,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound
                    );
                if (showAlarmOption)
                    menu.add(
                        3,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound
                    );
                if (showShareOption)
                    menu.add(
                        4,
                        position,
                        0,
                        R.string.audio_context_menu_share
                    );
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio480758_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission. If the right was granted, the stored request moves on to the
     * storage step; otherwise it is dropped. Every code is also passed on to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                    ensureStoragePermission(pendingRequestCode, pendingItemIndex);
            } else
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes control clicks. Play sends the service a play intent for the playlist's current
     * index; pause and stop send their actions whenever a service exists. Previous and next go to
     * the service when it plays this playlist; otherwise they only move this playlist's current
     * row and redraw the list. Shuffle toggles, and repeat cycles through OFF, ONE_TRACK and
     * ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Handing the playlist over first makes play act on this screen's list, even if
                // the service held another.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null)
                    trackIndex = playlist.getCurrentIndex();
                intent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.TRACK_INDEX", trackIndex);
                // Player type 0 is passed here and also in onStart's bind intent.
                intent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else
        if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else
        if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else
        if (id == R.id.prev)
        {
            if (isPlayingCurrentPlaylist())
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            else
            if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            else
            if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        if (id == R.id.indicator_shuffle)
        {
            if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else
        if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            switch (repeatMode)
            {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;

            default:
                break;
            }
        }
    }

    /**
     * The item id is the row position and the group id is the action. Groups 1 to 3 start the
     * system-sound chain: without the write-settings right the settings screen comes first,
     * otherwise the storage step runs. Each of them returns true even when its option is hidden,
     * so the event counts as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AudioItem audioItem;
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(item);
        switch (item.getGroupId())
        {
        default:
            return super.onContextItemSelected(item);

        case 1:
            if (showRingtoneOption)
                if (canWriteSettings())
                    ensureStoragePermission(1, trackIndex);
                else
                    requestWriteSettingsPermission(1, trackIndex);
            return true;

        case 2:
            if (showNotificationOption)
                if (canWriteSettings())
                    ensureStoragePermission(2, trackIndex);
                else
                    requestWriteSettingsPermission(2, trackIndex);
            return true;

        case 3:
            if (showAlarmOption)
                if (canWriteSettings())
                    ensureStoragePermission(3, trackIndex);
                else
                    requestWriteSettingsPermission(3, trackIndex);
            return true;

        case 4:
            if (showShareOption)
            {
                Intent intent = null;
                // Share builds its text with getNowPlayingText, and the app-name fallback covers
                // an empty result.
                if (playlist == null)
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else
                {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem == null)
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    else
                    {
                        String nowPlaying = getNowPlayingText(audioItem);
                        if (nowPlaying.length() == 0)
                            nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    }
                }
                if (intent != null)
                    startActivity(intent);
            }
            return true;

        // Info: storing the item and showing dialog 3 makes onPrepareDialog start the lookup,
        // which ends in showTrackInfo.
        case 6:
            if (playlist != null)
            {
                audioItem = playlist.getItem(trackIndex);
                if (audioItem != null)
                {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;

        // Download and then play. A PendingIntent to the service's PLAY action carries the row
        // index, the playlist id, the manager prefix, the title and a second PendingIntent for
        // loading the playlist file. Each PendingIntent gets its own request code from
        // RequestCodeGenerator, so the system keeps them apart rather than matching one to the
        // other.
        case 11:
            if (playlist != null)
            {
                audioItem = playlist.getItem(trackIndex);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                {
                    int downloadAutoPlayActionRequestCode = RequestCodeGenerator.next();
                    Playlist tempPlaylist = playlist;
                    String title = audioItem.title;
                    Intent autoPlayActionIntent = new Intent(
                        "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.audio.action.PLAY",
                        null,
                        this,
                        AudioService.class);
                    autoPlayActionIntent.putExtra(
                        "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.TRACK_INDEX",
                        trackIndex);
                    autoPlayActionIntent.putExtra(
                        "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.PLAYER_TYPE",
                        0);
                    if (tempPlaylist != null)
                    {
                        autoPlayActionIntent.putExtra(
                            "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.PLAYLIST_ID",
                            tempPlaylist.id
                        );
                    }
                    autoPlayActionIntent.putExtra(
                        "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio480758_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty())
                        autoPlayActionIntent.putExtra(
                            "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.TITLE",
                            title);
                    Intent loadIntent = Audio480758_PlaylistManager.loadIntent(
                        this, "Audio480758_playlist.json");
                    autoPlayActionIntent.putExtra(
                        "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                    PendingIntent downloadAutoPlayActionIntent = PendingIntent.getService(
                        this, downloadAutoPlayActionRequestCode, autoPlayActionIntent, 0);
                    if (downloadAutoPlayActionIntent == null)
                    {
                        Toast.makeText(
                            this,
                            R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // A bound cache service is called directly; otherwise a DOWNLOAD intent starts
                    // the service with the URL, the autoplay flag and the PendingIntent.
                    if (audioCacheService != null)
                        audioCacheService.startDownload(
                            audioItem.url, false, true,
                            downloadAutoPlayActionIntent);
                    else
                    {
                        Intent downloadIntent = new Intent(
                            "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                        downloadIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.FROM_URI", audioItem.url);
                        downloadIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.AUTOPLAY_INTENT", downloadAutoPlayActionIntent);
                        startService(downloadIntent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            return true;

        // Plain download without autoplay, using the same choice between the bound service and an
        // intent.
        case 12:
            if (playlist != null)
            {
                audioItem = playlist.getItem(trackIndex);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.download(audioItem.url);
                    } else
                    {
                        Intent downloadIntent = new Intent(
                            "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                        downloadIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.FROM_URI", audioItem.url);
                        downloadIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
            }
            return true;

        // Cancelling requires the bound cache service; this case has no intent fallback.
        case 13:
            if (playlist != null && audioCacheService != null)
            {
                audioItem = playlist.getItem(trackIndex);
                if (audioItem != null)
                    audioCacheService.cancelDownload(audioItem.url);
            }
            return true;

        // Both groups play the row exactly as a tap would.
        case 14:
        case 15:
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
            return true;

        // Pause and stop apply only when the row is the current track of the playlist the service
        // holds; retries are reset and auto-resume is turned off first.
        case 16:
            if (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
            {
                audioService.retryCount = 0;
                audioService.setAutoResume(false);
                Intent pausePlaylistIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pausePlaylistIntent);
            }
            return true;

        case 17:
            if (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
            {
                audioService.retryCount = 0;
                audioService.setAutoResume(false);
                Intent stopPlaylistIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopPlaylistIntent);
            }
            return true;

        // Rewind. For the current track, the player seeks to 0 and the stored progress for that
        // URL is zeroed. For other rows, only the stored progress is zeroed, which requires the
        // bound cache service. The list is redrawn when anything changed.
        case 18:
            if (audioService != null && playlist != null)
            {
                boolean updated = false;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null)
                        audioCacheService.setProgress(playlist.getItemUrl(trackIndex), 0);
                    updated = true;
                } else
                if (audioCacheService != null)
                {
                    audioCacheService.setProgress(playlist.getItemUrl(trackIndex), 0);
                    updated = true;
                }
                if (updated)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            return true;

        // Deletes the cached file, either directly or, when the cache service is not bound, with a
        // DELETE intent.
        case 19:
            if (playlist != null)
            {
                audioItem = playlist.getItem(trackIndex);
                if (audioItem != null)
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.delete(audioItem.url);
                    } else
                    {
                        Intent deleteIntent = new Intent(
                            "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                        deleteIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.FROM_URI", audioItem.url);
                        startService(deleteIntent);
                    }
                }
            }
            return true;
        }
    }

    /**
     * Sets up the controls and the list, restores saved state, then obtains the playlist. When the
     * manager is idle, an expandable playlist is loaded through it, and any other playlist is
     * built directly from the resource arrays. When the manager is busy, the playlist arrives
     * later by broadcast, and only expandability and the spinner are set here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio480758_activity_title);
        ViewStub musicControlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsViewStub != null) {
            musicControlsViewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated view keeps the id given in its own layout.
            musicControlsViewStub.setInflatedId(-1);
            View inflatedView = musicControlsViewStub.inflate();
            if (inflatedView == null) {
                musicControlsViewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorButton != null) {
            shuffleIndicatorButton.setOnClickListener(this);
        }
        ImageButton repeatIndicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorButton != null) {
            repeatIndicatorButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameRes == -1) {
            this.appNameRes = AppInfo.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending lookup means dialog 3 was up, so the screen also counts as showing
            // info when the age limit below is chosen.
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                // Restores the last title text before any service broadcast arrives.
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent startIntent = getIntent();
        if (startIntent != null) {
            this.autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        this.refreshPending = false;
        if (!Audio480758_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio480758_track_types, R.array.Audio480758_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86,400,000 ms is 24 hours. When a track info dialog is shown or being fetched, 0
                // is passed instead.
                startPlaylistLoad(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio480758/playlist_911739_793900_480758";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio480758_track_files, R.array.Audio480758_track_titles, R.array.Audio480758_track_descriptions, R.array.Audio480758_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                // A non-expandable playlist needs no manager: it is built here and shown at once.
                this.playlist = resourceBuilder.build();
                setupPlaylistView();
            }
        } else {
            // After recreation, the saved flags already hold these values.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio480758_track_types, R.array.Audio480758_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio480758_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        applyControlColors(-1);
    }

    /**
     * Dialog 2 shows track info in a view kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState; OK and cancel both clear showingTrackInfo. Dialog 3 is the
     * indeterminate progress shown while info is fetched. Cancelling it cancels the lookup and
     * removes the dialog, so the next showDialog(3) builds it fresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int whichButton) {
                        Audio480758.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio480758.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
                gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingTrackInfoDialog.setIndeterminate(true);
                gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio480758.this.pendingTask != null) {
                            Audio480758.this.pendingTask.cancel(true);
                            Audio480758.this.pendingTask = null;
                            Audio480758.this.pendingItem = null;
                            Audio480758.this.removeDialog(3);
                        }
                    }
                });
                return gettingTrackInfoDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share action is forced into the toolbar when enabled and removed otherwise. The refresh
     * item stays only when needRefreshAction is set, and a spinner deferred by
     * startRefreshAnimation starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info lookup so it does not call back into a destroyed activity, and drops
     * the service reference.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles menu actions. Refresh saves the scroll position and expands the playlist again. The
     * repeat items require a playlist. Share prefers the service's now-playing text plus a
     * shareable URL, then the playlist's current item, then the app name. The shuffle items leave
     * result false, so the item is also passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                    break;
                }
                break;
            case R.id.share:
                String nowPlaying = "";
                // With no track in the service, the text comes from this playlist's current row,
                // if it has one.
                if (this.audioService == null || !this.audioService.hasTrack()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        nowPlaying = getNowPlayingText(this.playlist.getCurrentItem());
                    }
                } else {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    // As in getNowPlayingText, the URL is added after a space only for items that
                    // report a shareable URL.
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + currentItem.url;
                    }
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(shareIntent);
                result = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                result = true;
                break;
        }
        if (result) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * Saves the scroll position and track state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Fills a dialog each time it is shown. For dialog 2, each section's heading, line and text
     * are hidden together when its string is null or empty. For dialog 3, the lookup for
     * pendingItem starts: live streams fetch HTML unless their URL equals lastBadHtml, assets are
     * read through a file descriptor, and other items are fetched remotely, each task being given
     * a listener tied to the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(this.trackInfoTitle);
                    }
                }
                View labelView = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView valueView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(this.trackInfoArtist);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }
                labelView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                valueView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(this.trackInfoAlbum);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }
                labelView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                valueView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(this.trackInfoYear);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }
                labelView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                valueView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(this.trackInfoShoutcast);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }
                labelView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                valueView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                    // An empty description ends the method here, before the scroll restore below.
                    return;
                }
                if (labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (valueView != null) {
                    valueView.setText(this.trackInfoDescription);
                    valueView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after the dialog has laid out its text;
                        // scrolling earlier would find no content height to scroll within.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio480758.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.url)) {
                        this.pendingItem = item;
                        ItemDataLoader.LoadCallback htmlListener = new Audio480758$16(this, item);
                        HtmlFetchTask htmlFetchTask = new HtmlFetchTask(htmlListener);
                        this.pendingTask = htmlFetchTask;
                        htmlFetchTask.execute(item.url);
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                this.pendingItem = item;
                InfoListener infoListener = new Audio480758$17(this, item);
                // Bundled assets are read through an asset file descriptor; everything else goes
                // to RemoteInfoTask with the URL.
                if (item.isAsset()) {
                    AssetLoadTask assetLoadTask = new AssetLoadTask(infoListener);
                    this.pendingTask = assetLoadTask;
                    try {
                        String asset = item.url;
                        // The asset path is folder/url, or the bare url when the folder is null or
                        // empty; without a playlist, the resource folder name is used.
                        String folder = this.playlist != null ? this.playlist.folder : "Audio480758/playlist_911739_793900_480758";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + asset : asset;
                        assetLoadTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio480758$18(this, item));
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoListener);
                this.pendingTask = remoteInfoTask;
                remoteInfoTask.execute(item.url);
                return;
            }
            if (handler != null) {
                handler.post(new Audio480758$19(this));
            }
        }
    }

    /**
     * Checks the radio items to match the saved modes: shuffle on unless the mode is SEQUENTIAL,
     * and repeat single, all or off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int id;
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                id = R.id.shuffle_mode_off;
                if (getSavedShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem shuffleModeItemToCheck = shuffleModeMenu.findItem(id);
                if (shuffleModeItemToCheck != null) {
                    shuffleModeItemToCheck.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeItemToCheck = repeatModeMenu.findItem(id);
                if (repeatModeItemToCheck != null) {
                    repeatModeItemToCheck.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage step. Codes 1, 2 and 3 set sound types 1, 2 and 4 for the stored row
     * when permission was granted. A denial or an empty result does nothing, and the stored
     * request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(this.pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(this.pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(this.pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * When a stopped screen with an expandable playlist comes back, an EXPANDED manager status
     * triggers a fresh expansion, SAVED triggers a load with the 24-hour limit, and any other
     * status leaves the playlist alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistManagerStatus pmStatus = Audio480758_PlaylistManager.readStatus(this);
            if (pmStatus == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (pmStatus == PlaylistManagerStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that state is being retained across recreation; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back. The scroll offset is taken from the live dialog only
     * while dialog 2 is showing; otherwise the key is left out and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (this.pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player with a START intent, binds the cache service, registers the three local
     * receivers and draws the controls. Until the connections arrive, the controls show the
     * disabled no-track state. The receivers go through LocalBroadcastManager, so only broadcasts
     * sent inside this app's process reach them.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarted)
        {
            // Set before binding, so a second onStart or a playTrack call does not bind again
            // while the callback is pending.
            serviceStarted = true;
            Intent startIntent = new Intent("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.broadcast.STATE_CHANGED");
            filter.addAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.broadcast.POSITION_CHANGED");
            filter.addAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.broadcast.TRACK_CHANGED");
            filter.addAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480758.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480758.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480758.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480758.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480758.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is busy saving or
     * expanding, cancels the cache pass, unbinds both services, unregisters the receivers and
     * drops the cached views, so the next start looks them up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio480758_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceStarted)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * -1 means no palette colour; the control bar then keeps its background, while the controls
     * are still tinted with the title colour.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int titleColor)
    {
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;
            LinearLayout layout
                  = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyControlColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts while the screen is started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.priveria.dj.wik.wikwik.wikwikwik.terbaru.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies manager results. A loaded or expanded playlist replaces the playlist field, takes
     * the saved modes, keeps the service's current track through restoreCurrentIndex and refreshes
     * the list. A load that finds nothing starts an expansion. An ERROR broadcast with
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean playingCurrentPlaylist;
            Playlist.ShuffleMode shuffleMode;
            Playlist.RepeatMode repeatMode;
            if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480758.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it asks whether the service
                // held the old list; a service with no playlist counts as holding it.
                playingCurrentPlaylist = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                repeatMode = getSavedRepeatMode();
                shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio480758_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restoreCurrentIndex(playlist);
                    setupPlaylistView();
                    updateModeIndicators();
                    // The loaded playlist is saved back after the saved modes and the current
                    // index have been applied.
                    savePlaylist();
                    if (playingCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    isPlaybackLoggingEnabled();
                    refreshPlaybackUi();
                    isSeekDebugEnabled();
                    if (audioService != null &&
                        isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                    isDebugEnabled();
                }
            } else
            if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480758.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            } else
            if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480758.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                playingCurrentPlaylist = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                repeatMode = getSavedRepeatMode();
                shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio480758_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restoreCurrentIndex(playlist);
                    setupPlaylistView();
                    updateModeIndicators();
                    // No save here: the expand request already asked for one with
                    // SAVE_AFTER_EXPANDING.
                    if (playingCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    isDebugEnabled();
                }
                // The spinner stops even when no playlist came back.
                stopRefreshAnimation();
            } else
            if (!"com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480758.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480758.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // A missing status is ignored; valueOf throws on a status name the enum lacks.
                String statusString = intent.getStringExtra(
                    "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.STATUS"
                );
                if (statusString == null)
                    return;
                switch (PlaylistManagerStatus.valueOf(statusString))
                {
                case ERROR_LOADING:
                case ERROR_SAVING:
                    break;

                case ERROR_EXPANDING:
                    stopRefreshAnimation();
                    break;

                default:
                    break;
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isDebugEnabled();
        }
    }

    /**
     * Reflects player broadcasts in the controls, but only while the service holds this screen's
     * playlist, so another screen's playback does not change this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.broadcast.STATE_CHANGED".equals(action))
            {
                String status = intent.getStringExtra(
                    "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.STATE"
                );
                intent.getIntExtra(
                    "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.PLAYER_TYPE",
                    0
                );
                // Playing redraws everything. Stopped resets the bar and clears a shown title.
                // Preparing shows the new title and the pause button with the bar at 0 before
                // sound starts. Paused shows the play button and blinks the time.
                switch (AudioService.PlaybackState.valueOf(status))
                {
                case Playing:
                    isPlaybackLoggingEnabled();
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;

                // Showing pause while preparing lets the user stop a track that has been requested
                // but is not yet audible.
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());

                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null)
                        seekBar.setProgress(0);

                    setCurrentTimeText("0:00");
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;

                default:
                    break;
                }
                // Each state change redraws the rows and starts a new cache pass, so row statuses
                // such as playing, streaming or paused follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                startCacheSync();
            }
            else
            if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra(
                        "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.SEEK_POSITION", 0
                    );
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                isSeekDebugEnabled();
            }
            else
            if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingLoggingEnabled();
                String nowPlaying = intent.getStringExtra(
                    "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.NOW_PLAYING_TEXT"
                );
                // An empty text shows no_track. When the service is stopped and a real title is
                // shown, the title is blanked instead of replaced.
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else
                if (audioService != null
                    && audioService.getState() == AudioService.PlaybackState.Stopped
                    && statusText != null
                    && !statusText.equals(getString(R.string.no_track)))
                    nowPlaying = "";
                setTrackTitle(nowPlaying);
            }
            else
            if (!"com.priveria.dj.wik.wikwik.wikwikwik.terbaru.broadcast.TRACK_CHANGED".equals(action)
                && "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.broadcast.ERROR".equals(action))
            {
                // The error text replaces the title; a missing message leaves the title as it is.
                String errorMessage = intent.getStringExtra(
                    "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.ERROR_MESSAGE"
                );
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    // Reconciles the cache state of every track in the playlist with the files on disk and the player.
    final class PlaylistCacheTask extends AsyncTask
    {
        /**
         * Owning activity, set by startCacheSync before execute; doInBackground reads its playlist
         * and services from the worker thread.
         */
        Audio480758 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Nothing happens without a playlist and a bound cache service, and the result is then
            // false.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                boolean networkOnline = NetworkUtils.isOnline();
                boolean autoDownloadAllowed = NetworkUtils.isAutoDownloadAllowed();
                // With a service, the pass also sets the status of the track the player holds;
                // without one, it only reconciles the downloaded flags.
                if (activity.audioService != null)
                {
                    // currentItem is an empty item when the service plays another list, so in that
                    // case no row matches isPlayingItem.
                    boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null)
                        {
                            String url = trackItem.url;
                            boolean isPlayingItem = trackItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isCached(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A cached entry marked downloaded loses the mark when its file is
                                // gone or the network is offline. An entry
                                // whose status says DOWNLOADED but whose flag is not set is either
                                // marked downloaded, if the file exists, or reset to NONE.
                                if (cacheItem.cached)
                                {
                                    if (!(networkOnline && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setCached(url, false);
                                        changed = true;
                                    }
                                } else
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (networkOnline && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.audioCacheService.setCached(url, true);
                                    else
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // A QUEUED download starts when auto-download is allowed and the
                                // track is cacheable and not live. A PLAYING or STREAMING status
                                // on any row that is not the current track becomes STOPPED.
                                // Example: after playback switches from row 2 to row 5, row 2
                                // still says PLAYING, and this pass sets it to STOPPED.
                                if (autoDownloadAllowed && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (trackItem.isCacheable() && !trackItem.type.isLiveStream())
                                        activity.audioCacheService.download(trackItem.url);
                                } else
                                if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    && (!isCurrent || !isPlayingItem))
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while sound plays and
                            // PAUSED while paused; a stopped player leaves its status as it is.
                            if (isCurrent && isPlayingItem)
                            {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    else
                                        newStatus = CacheItem.CacheState.PLAYING;
                                } else
                                {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else
                {
                    // Without a player, only the downloaded flag is reconciled, with the same
                    // rules as in the branch above.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null)
                        {
                            String url = trackItem.url;
                            if (activity.audioCacheService.isCached(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached)
                                {
                                    if (networkOnline && activity.isCachedFileAvailable(cacheItem.fileName))
                                        continue;
                                    activity.audioCacheService.setCached(url, false);
                                } else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (networkOnline && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.audioCacheService.setCached(url, true);
                                    else
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // True when any entry was changed, which tells onPostExecute to redraw.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // A pass cancelled by a newer one does not redraw, and nothing is redrawn when no
            // entry changed.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
