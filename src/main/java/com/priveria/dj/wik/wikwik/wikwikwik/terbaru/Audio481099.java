/*
 * Shows a track list and plays it through a bound AudioService, with play, pause, seek, previous,
 * next, shuffle and repeat controls. The list is either built at once from resource arrays or
 * loaded and expanded by a playlist manager service. Playlist results, player state changes and
 * ringtone results arrive as local broadcasts, handled by inner receivers that are registered in
 * onStart and released in onStop. The activity and the service may each hold their own playlist
 * instance, and onServiceConnected, syncServicePlaylist and the receivers reconcile the two so the
 * list follows the service. A context menu per row sets sounds, shares, shows track info in
 * managed dialogs or drives the cache service, while a background task keeps cache states in line
 * with files and playback.
 */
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
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * The activity is the click listener for the control buttons wired in onCreate, and the adapter's
 * item click and context menu listener. Row taps, row menus and button presses all report back to
 * the methods below.
 */
public class Audio481099 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {
    /**
     * Used to check whether the parent activity is reachable.
     */
    private static ParentReachability parentReachability = new ParentReachability();

    /**
	 * AudioService service binder
	 */
    private AudioService audioService;
    /**
     * Set when the cache service connects. onServiceDisconnected and onStop clear only
     * cacheServiceBound, not this reference.
     */
    private AudioCacheService cacheService;
    /**
     * Each receiver field is non-null exactly while its receiver is registered. onStart creates
     * and registers it, and onStop unregisters it and sets it back to null.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained once in onCreate. Every receiver registration and unregistration goes through this
     * instance, and LocalBroadcastManager delivers only within the app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds bindService's return value from onStart and is set again on connect. onStop unbinds
     * the cache connection only while it is true.
     */
    private boolean cacheServiceBound;
    /**
     * Inflated by onCreateDialog for dialog 2 and null until that dialog is first created.
     * onPrepareDialog and onSaveInstanceState look up the dialog's views through it.
     */
    private View trackInfoView;

    /**
     * The one CacheSyncTask this activity keeps a handle to. startCacheSync cancels it before
     * replacing it, and onStop cancels and clears it.
     */
    private CacheSyncTask syncTask;
    /**
     * True when Playlist.isExpandable reports that the track arrays need the manager. It decides
     * whether onCreate loads through the manager, whether onRestart reloads and whether onStop
     * saves. It is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu.
     */
    private boolean needRefresh;
    /**
     * Records a refresh animation that could not start yet because refreshMenuItem was null. It is
     * saved across recreation as StartProgressWhenActionReady.
     */
    private boolean refreshInProgress;
    /**
     * Found in onCreateOptionsMenu only while needRefresh is true, and otherwise null. The start
     * and stop animation methods check it before use.
     */
    private MenuItem refreshMenuItem;
    /**
     * Several methods call recyclerView.getAdapter() with no null check, so onCreate must set this
     * before any playback or broadcast handling runs.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * May be replaced by the service's instance on connect, or by the manager's result on load or
     * expansion. Each replacement is also handed to the adapter, so the list always shows this
     * field's playlist.
     */
    private Playlist playlist;
    /**
     * When set, onServiceConnected or refreshPlaylistView starts track 0 once both a playlist and
     * the service exist, then clears it. onCreate sets it to false.
     */
    private boolean startPlaybackPending;
    private boolean configChanging;
    private AudioCacheManager loadTask;

    /**
     * Looked up again in every refreshPlaybackUi and dropped in onStop. The broadcast handlers and
     * the progress runnable check it for null before use.
     */
    private SeekBar seekBar;
    /**
     * True while track info dialog 2 is meant to be visible. It is saved in the instance state,
     * and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The item whose track info is being fetched for progress dialog 3. It is set by the context
     * menu before showDialog(3), and cleared when the result is shown or the fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Compared by hasNewBadHtml to decide whether a live-stream page is fetched. Declared
     * volatile, so a write made on one thread is visible to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * The running track info task. Cancelling dialog 3 or destroying the activity cancels it, and
     * showTrackInfo and resetTrackInfo clear it once a result has been delivered.
     */
    TrackInfoTask infoTask;
    /**
     * -1 in pendingRequestCode and pendingIndex means no sound request is waiting.
     */
    private int pendingRequestCode = -1;
    private int pendingIndex = -1;

    /**
     * These fields hold the texts of the track info dialog's sections. showTrackInfo or
     * ShowTrackInfoRunnable sets them, onSaveInstanceState stores them, and onPrepareDialog
     * applies them.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll offset of the info dialog's ScrollView, in pixels. It is read from the live
     * view at save time and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * The last text set on the title line, kept even when the view was not found. Several places
     * compare it with the no-track string to decide whether the title may be replaced.
     */
    private String statusText;
    /**
     * Cached title view. Both onStop and playTrackAt null it, and refreshPlaybackUi treats a null
     * view as permission to take the service's now-playing text.
     */
    private TextView trackTitleView;

    /**
     * Looked up lazily by setCurrentTimeText. The blink runnable and stopBlinking act only once
     * this lookup has set it.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    
    /**
     * Both buttons come from the inflated music_controls stub. They are found in onCreate and
     * again in updatePlayPauseButtons if still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The app name's string resource id. -1 means it has not been read yet. onCreate fills it in.
     */
    int appNameRes = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showMessage and reused for every later message.
     */
    private Toast toast = null;
    /**
     * Last primary color from onToolbarSwatchReady, painted behind the music controls. It stays at
     * the int default 0 until a color other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Replaced in applyToolbarTheme, which onCreate calls with -1. This starting value remains
     * only when that call finds no toolbar theme.
     */
    private int accentColor = -536870913;
    /**
     * Recomputed on every applyToolbarTheme call. The shuffle and repeat indicators use it while
     * their mode is off.
     */
    private int tintColor = -536870913;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService has been called for the player, and cleared in onStop together with the
     * unbind. onStart binds only while this and serviceBound are both false.
     */
    private boolean serviceStartRequested = false;
    
    /*
     * Flags for the items offered in the context and options menus.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * shareMenuEnabled governs the share action in the options menu, while shareEnabled governs
     * the share entry in each row's context menu.
     */
    private boolean shareMenuEnabled = true;
    
    /**
     * Flag to blink the current time view.
     */
    private boolean blinkOn = false;
    
    /**
     * Handler for posting track info updates.
     */
    private final Handler handler = new Handler();

    /**
     * Current display rotation.
     */
    private int displayRotation = -1;

    /**
     * The track to auto-start playing once the track list has loaded.
     */
    private int autoPlayTrack = -1;

    /**
     * Service connection for AudioService service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        
        // The system calls this on the main thread once a bindService from onStart or playTrackAt
        // connects. The steps below install the service and reconcile playlists, then act on any
        // pending auto-start request.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
			// audioService can still be null after this, so every use below checks it first.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            // serviceBound is set even when the reference came back null. That keeps onStart from
            // binding a second time until onStop clears the flags.
            serviceBound = true;
            // The controls are refreshed before the playlists are reconciled, so they show
            // whatever the service held at connect time.
            refreshPlaybackUi();
            // isPlayingCurrentPlaylist already returns false without a service. The separate null
            // check still keeps getState from running on a null reference.
            if ((audioService != null) && isPlayingCurrentPlaylist() &&
                (audioService.getState() == AudioService.PlaybackState.Paused)) {
                // A paused track of this playlist makes the current time blink, as the Paused
                // broadcast does.
                if (blinker != null) blinker.start();
            }
            // Reconciliation needs a playlist, which may still be loading through the manager.
            // Without one, only the indicators below are updated, and the receivers sync the
            // service later.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service without tracks takes this activity's playlist. Auto-resume is turned
                // off so nothing starts by itself.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // When both describe the same playlist, the activity adopts the service's
                    // instance, so that instance's current index and player state drive the list.
                    // The adapter is switched to it as well.
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    // Without an adapter yet, refreshPlaylistView later creates one from the
                    // playlist field, which now points to the service's instance.
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }
                // A track named in the start intent wins over a pending start at track 0. Both
                // requests are cleared, so playback is started at most once per connection.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrackAt(0);
                    startPlaybackPending = false;
                }
            }
            // The indicators follow the saved preferences, not the modes stored in the service.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }
        
        // The system calls this when the service's process goes away without an unbind.
        // audioService keeps its last reference, and serviceStartRequested stays true, so onStart
        // binds again only after onStop has cleared it.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    
    /**
     * Service connection for AudioCacheService service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder must be a ServiceBinder, or this cast throws ClassCastException.
			// loadCache is then called on the reference without a null check.
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            // The bound flag is set here as well as from bindService's return value in onStart.
            cacheServiceBound = true;
            // The shared cache is loaded first, so that the per-activity file has something to be
            // merged into.
            cacheService.loadCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio481099_cache.dat");
            // The sync starts only after both cache files are in place, so it checks each track
            // against the merged data.
            startCacheSync();
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The cacheService reference itself is left as it was, so later null checks on it
            // still pass after a disconnect.
            cacheServiceBound = false;
            loadTask = null;
        }
    };

    /**
     * Timer for blinking current time display.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    
        @Override
        public final void run() {
            // Each tick flips visibility, so the time shows on every second tick.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    
    /**
     * Runnable to update the progress display.
     */
    private Runnable progressUpdater = new Runnable() {
    
        // Runs on the main thread because it is posted through seekBar.postDelayed, so it may
        // touch views directly. Each run does one update and schedules the next one second later.
        @Override
        public final void run() {
            int position;
            // Without a service nothing is reposted, which ends the update chain.
            if (audioService == null) return;
            if (seekBar != null) {
                // getPosition is read once per tick, and the same value feeds both the bar and the
                // time text.
                position = audioService.getPosition();
                // A position of -1 means the service has none. ProgressBar clamps the value into
                // its range, and the text shows "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // The runnable reposts itself only while playing, so a pause or stop ends the
                // chain. refreshPlaybackUi starts it again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
                // The runnable ends here after its single update. Without a seek bar nothing is
                // updated, and nothing is reposted either.
                return;
            }
        }
    };

    /**
     * Formats text for track being played.
     * @param       currentItem        Current audio item.
     * @return      Formatted string.
     *
     */
    private String formatTrackText(AudioItem currentItem) {
        String track = "";
        if (currentItem != null) {
            // The title is the base of the text. When it is null or empty, the else branch below
            // discards it and falls back to the URL.
            track = currentItem.title;
            if ((track != null) && (track.length() > 0)) {
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;
                // A part counts only when it is non-null and non-empty, so an empty artist string
                // is treated the same as a missing one.
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // The parts present are joined with ", " inside brackets. Title "Song" with artist
                // "Artist" and album "Album" gives "Song (Artist, Album)". Title "Song" with only
                // an album gives "Song (Album)".
                if (hasArtist || hasAlbum || hasYear) {
                    track += " (";
                    if (hasArtist) {
                        track += artist;
                        if (hasAlbum) {
                            track += ", " + album;
                            if (hasYear) {
                                track += ", " + year;
                            }
                        } else if (hasYear) {
                            // Artist and year without an album give "Song (Artist, Year)". The
                            // year is always the last part.
                            track += ", " + year;
                        }
                    } else if (hasAlbum) {
                        track += album;
                        if (hasYear) {
                            track += ", " + year;
                        }
                    } else if (hasYear) {
                        track += year;
                    }
                    track += ")";
                }
                // A shareable URL is added after a single space, also when no bracket part was
                // added.
                if (currentItem.hasShareableUrl()) {
                    // track holds at least the non-empty title here, so the space is always added
                    // in this branch.
                    if (track.length() > 0) track += " ";
                    // For example, "Song (Artist)" with a shareable URL u becomes "Song (Artist)
                    // u", and listening_to then wraps the whole string.
                    track += currentItem.url;
                }
            } else {
                // Without a title, the URL alone is used, or "" if the URL is empty too.
                track = "";
                String url = currentItem.url;
                // A missing title and a missing URL leave track empty, so only the listening_to
                // wrapper text remains.
                if ((url != null) && (url.length() > 0)) track = currentItem.url;
            }
        }
        // The result is always wrapped in the listening_to format, even for a null item, where the
        // inserted text is "".
        track = getString(R.string.listening_to, track);
        return track;
    }

    /**
     * Requests storage permission, if not granted.
     * @param   requestCode     Request code.
     * @param   iIndex          Index in playlist of item to set.
     */
    private void requestSoundPermission(int requestCode, final int iIndex) {
        // The request is stored first, so the rationale dialog and onRequestPermissionsResult can
        // finish it later. While nothing is pending, both fields hold -1.
        pendingRequestCode = requestCode;
        pendingIndex = iIndex;
        // On Android 6 and later this is the runtime permission check. Older releases grant the
        // permission at install time, so execution goes straight to the switch below.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the system request is made only after the user confirms.
            // Declining or cancelling drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The stored pendingRequestCode is read when OK is pressed, so
                                    // the code recorded above is the one
                                    // onRequestPermissionsResult receives.
                                    ActivityCompat.requestPermissions(Audio481099.this, new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    }, pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingIndex = -1;
                        }
                    });
                // The request stays recorded in both fields. What happens next depends on the
                // dialog button or a cancel.
                return;
            } else {
                // The result arrives later in onRequestPermissionsResult, which applies the sound
                // to pendingIndex.
                ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, requestCode);
                // requestPermissions returns at once, and the system reports the answer later.
                // Both fields keep the request until onRequestPermissionsResult clears them.
                return;
            }
        }
        // This runs only when the permission is already held. Codes 1, 2 and 3 are the ringtone,
        // notification and alarm codes, shared with the context menu groups and
        // onRequestPermissionsResult. Any other code only clears the pending request.
        switch (requestCode) {
            case 1:
                setAsSound(iIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(iIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(iIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        // The sound has been requested from SetRingtoneService, or the code was unknown, so
        // nothing is pending any more.
        pendingRequestCode = -1;
        pendingIndex = -1;
    }

    /**
     * Loads playlist, if possible.
     *
     * @param   maxAge  Max age of playlist in milliseconds.
     */
    private void loadPlaylist(long maxAge) {
        // The file name must match expandPlaylist and savePlaylist. PlaylistManagerReceiver
        // listens for the load result.
        Intent loadIntent = new Intent("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio481099.PlaylistManager.action.LOAD", null,
            this, Audio481099_PlaylistManager.class);
        loadIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.FILENAME", "Audio481099_playlist.json");
        // maxAge travels as a long. onCreate passes one day, or 0 while track info is involved,
        // and onRestart passes one day.
        loadIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, on which the
        // receiver falls back to expandPlaylist. The answer arrives only while the receiver
        // registered in onStart is active.
        startService(loadIntent);
    }

    /**
     * Displays the Track Info dialog with the indicated metadata.
     * @param   track           Audio item for track.
     * @param   metadata        Metadata for track.
     */
    void showTrackInfo(final AudioItem track, final TrackMetadata metadata) {
        // The task and pending item are cleared at once, so a later state save no longer carries a
        // fetch that has finished.
        infoTask = null;
        pendingItem = null;
        if (handler == null) return;
        // The dialog work is posted to handler, which belongs to the thread that created the
        // activity. That lets this be called from a task callback.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // removeDialog discards the managed progress dialog rather than just hiding it, so
                // a later showDialog(3) builds a fresh one through onCreateDialog.
                removeDialog(3);       // ProgressDialog
                String shoutcast = "";
                // TrackMetadata.empty() is compared by reference, so only that shared instance
                // counts as "no metadata".
                if ((metadata != null) && metadata != TrackMetadata.empty()) {
                    // The platform line separator joins the title and all Shoutcast lines below.
                    String sep = System.getProperty("line.separator");
                    // A non-empty stream title goes two line separators below the track title.
                    trackTitle = metadata.getStreamTitle().length() > 0 ? track.title + sep + sep + metadata.getStreamTitle() :
                        track.title;
                    // Any non-zero status reads as online. The result has five lines joined by
                    // sep: status, current and unique listeners, peak listeners, maximum listeners
                    // and bitrate.
                    shoutcast = getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                        sep + getString(R.string.metadata_current_listeners,
                        metadata.currentListeners, metadata.uniqueListeners) +
                        sep + getString(R.string.metadata_peak_listeners,
                        metadata.peakListeners) +
                        sep + getString(R.string.metadata_max_listeners,
                        metadata.maxListeners) +
                        sep + getString(R.string.metadata_bitrate,
                        metadata.bitrate);
                } else {
                    // Without metadata, or with the shared empty instance, only the track title is
                    // shown and the Shoutcast section stays empty, so onPrepareDialog hides it.
                    trackTitle = track.title;
                }
                trackShoutcast = shoutcast;
                // Artist, album and year are always cleared here, so their sections stay hidden in
                // this dialog.
                trackArtist = "";
                trackAlbum = "";
                trackYear = "";
                // The description comes straight from the item and may be null. onPrepareDialog
                // then hides the description section.
                trackDescription = track.description;
                // Each new dialog starts scrolled to the top. onSaveInstanceState replaces this
                // value on rotation.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // Dialog 2 is filled from these fields in onPrepareDialog, so they must be set
                // before showDialog.
                showDialog(2);
                hasNewBadHtml(track.url);
            }
        });
    }

    /**
     * The lookup has delivered, so cancelling dialog 3 or destroying the screen finds no task to cancel.
     */
    void resetTrackInfo() {
        infoTask = null;
    }

    /**
     * Each new info dialog opens scrolled to the top.
     */
    void setupWebView() {
        trackInfoScrollY = 0;
    }

    /**
     * The item no longer waits for info, so it is not saved as "GettingTrackInfo" and fetched again after recreation.
     */
    void hideControlsHandler() {
        pendingItem = null;
    }

    /**
     * Updates the shuffle indicator with the specified shuffle mode.
     * @param       mode        New shuffle mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // The view is looked up on each call, so a missing indicator makes this a no-op. It exists
        // only after the music controls stub was inflated in onCreate.
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                // SHUFFLE keeps the current drawable and only switches to the accent tint. Every
                // other mode also resets the drawable and uses the tint color.
                case SHUFFLE:
                    // The tint is applied with SRC_IN, which keeps the drawable's shape and
                    // replaces its colors with the filter color.
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets shuffle mode for playlist.
     * @param       mode            New shuffle mode.
     * @param       message         Status message to display.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            // For example, switching from SEQUENTIAL to SHUFFLE shuffles the activity's playlist
            // here. The service's separate instance below is shuffled only if its order now
            // differs.
            playlist.shuffleMode = mode;
            // Every switch to SHUFFLE reshuffles, even when shuffle was already on.
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null) servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // A service playlist that is this very instance, or already has the same order, is not
            // shuffled again. A second shuffle would leave the two orders apart.
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) ||
                !servicePlaylist.hasSameOrder(playlist))) servicePlaylist.shuffle();
        }
        // The indicator and the preference are updated even without any playlist. The receivers
        // give the saved mode to the next playlist that loads.
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPreferencesStore();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is stored as the enum name, the form getSavedShuffleMode reads back.
                // commit writes synchronously.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // The options menu passes null here, so its shuffle items change the mode without a toast.
        if ((message != null) && (message.length() > 0)) showMessage(message);
    }

    /**
     * Updates the repeat indicator with the specified repeat mode.
     * @param       mode        New repeat mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            // ONE_TRACK is the only mode with its own drawable. OFF and unknown modes use the tint
            // color, while ONE_TRACK and ALL_TRACKS use the accent.
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets repeat mode for playlist.
     * @param       aMode           New repeat mode.
     * @param       message         Status message to display.
     */
    private void setRepeatMode(Playlist.RepeatMode aMode, String message) {
        // The service gets the new mode even when no playlist is loaded.
        if (audioService != null) audioService.setRepeatMode(aMode);
        // Unlike setShuffleMode, the service gets the mode through its own setter, and no
        // reshuffle or order comparison is involved.
        if (playlist != null) playlist.repeatMode = aMode;
        updateRepeatIndicator(aMode);
        SharedPreferences prefs = getPreferencesStore();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is stored as the enum name, which getSavedRepeatMode reads back.
                editor.putString("REPEAT_MODE", aMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) showMessage(message);
    }

    /**
     * Shows a confirm dialog.
     * @param                   message         Message to display.
     * @param                   listener        Dialog OnClick listener.
     * @param                   onCancel        onCancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener onCancel) {
        // The same listener object is passed twice, so it must tell the buttons apart by its which
        // argument. Both callers treat anything but BUTTON_POSITIVE as a refusal.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(onCancel)
            .create()
            .show();
    }

    /**
     * Update the play and pause buttons.
     * @param playOn True if we're playing, else false.
     */
    private void updatePlayPauseButtons(boolean playOn) {
        boolean playing = false;
        // Pause shows only when playOn is true and the service plays this playlist. In every other
        // case play shows, so exactly one of the two buttons is visible.
        if ((playOn) && isPlayingCurrentPlaylist()) playing = true;
        // The buttons are looked up on demand because they come from the ViewStub inflated in
        // onCreate.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        // GONE rather than INVISIBLE removes the hidden button from layout, so the visible one
        // takes its place.
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Checks whether a cached file exists for the given cache file name.
     * @param   fileName    Cache file name.
     * @return  true if the cached file exists, else false.
     */
    private boolean isCachedFileAvailable(String fileName) {
        // False without a bound cache service, or with a null or empty file name. The path itself
        // comes from the service.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0) &&
            new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Checks whether the specified HTML page is the same as the last "bad" URL.
     * @param   url     URL of web page in HTML.
     * @return  true if this URL is not the same as the last "bad" one, false if it is
     */
    private boolean hasNewBadHtml(String url) {
        // A null URL never counts as new. While lastBadHtml is null, every non-null URL counts as
        // new.
        return ((url != null) && !url.equals(lastBadHtml));
    }

    /**
     * Requests WRITE_SETTINGS permission for Android 6+.
     * @param   requestCode     Request code.
     * @param   iIndex          Index in playlist of item to set.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int iIndex) {
        // The request waits here until the user comes back from the system settings screen.
        // onActivityResult picks it up by request code 50.
        pendingRequestCode = requestCode;
        pendingIndex = iIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // ACTION_MANAGE_WRITE_SETTINGS opens the system screen on which the
                            // user can allow this package to change system settings.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The settings page opened is the one for this exact package name.
                            intent.setData(Uri.parse("package:com.priveria.dj.wik.wikwik.wikwikwik.terbaru"));
                            // The answer comes back in onActivityResult under request code 50,
                            // which ignores the result code and checks canWriteSettings again.
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingIndex = -1;
                }
            });
    }

    /**
     * Hands the given playlist to AudioService, carrying over the current track when the service
     * holds the same playlist.
     * @param   newPlaylist     Newly loaded playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The service only gets newPlaylist if it holds no playlist, holds the activity's own
        // playlist object, or holds one that isSameAs newPlaylist. A service playing some other
        // playlist is left alone.
        if ((audioService != null) && (newPlaylist != null)) {
            // pl is the service's playlist before this call. It decides whether the index and
            // player state are carried over to newPlaylist.
            Playlist pl = audioService.getPlaylist();
            // With no playlist in the service, newPlaylist is handed over as it is, with no index
            // or player state carried across.
            if (pl != null) {
                Playlist.ensureInitialized();
                // this.playlist is compared here, and both receivers have already set it to
                // newPlaylist before calling, so this branch runs when the service still holds an
                // earlier instance.
                if (!pl.isSameObject(playlist)) {
                    // Returning here leaves a service that plays a different playlist untouched.
                    if (!pl.isSameAs(newPlaylist)) return;
                    // For example, if the service's earlier instance is on index 4 and getItem(4)
                    // matches the service's current item, 4 is kept. If the item there differs,
                    // newPlaylist is searched instead.
                    int index = pl.getCurrentIndex();
                    // The service's own index is kept only while it still points at the item the
                    // service reports as current. Otherwise the item is looked up in newPlaylist,
                    // first as an item and then by URL. The result is -1 when neither finds it or
                    // the service has no current item.
                    if ((index == -1) || !AudioItem.areSame(pl.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else index = -1;
                    }
                    // An index of -1 or out of range leaves newPlaylist's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        // If indexOf finds the service's current item at position 2 of
                        // newPlaylist, newPlaylist becomes current at 2. Its index then names the
                        // track the service is on.
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied even when the service holds the identical instance,
                // so the list shows the state the service really has.
                newPlaylist.playbackState = audioService.getState();
            }
            // As at every setPlaylist call in this class, retryCount is reset to 0 whenever the
            // service receives a playlist.
            audioService.setPlaylist(newPlaylist);
            // The service always ends up holding newPlaylist here, whichever branch ran above.
            audioService.retryCount = 0;
        }
    }

    /**
     * Displays a message as a toast.
     * @param   message     String to display. If empty, no toast is displayed.
     */
    private void showMessage(String message) {
        if ((message != null) && (message.length() > 0)) {
            // A single Toast is reused, so a new message replaces the shown text instead of
            // queueing behind it.
            if (toast == null) {
                // The toast is created once with empty text and then given each message through
                // setText, so first and later calls share one path.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies theme based on toolbar color.
     * @param       color       Toolbar color, or -1 for normal app theme.
     */
    private void applyToolbarTheme(int color) {
        // -1 asks for the theme's own colors: the accent becomes the contrast color of the toolbar
        // theme's primary. Without a toolbar theme, the accent keeps its previous value.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // A toolbar_theme attribute id of 0 is treated as no toolbar theme.
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(this, toolbarTheme);
                color = ThemeUtils.getContrastColor(color);
                accentColor = color;
            }
        } else accentColor = color;
        // Shuffle and repeat use tintColor, a blend of the toolbar primary and the accent. The
        // other controls use the accent, which the indicators switch to when their mode is on.
        // Without a toolbar theme, both colors are equal.
        tintColor = accentColor;
        // The toolbar theme is looked up again, apart from the branch above, so an explicit color
        // from onToolbarSwatchReady still gets a blended tint.
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int primaryColor = ThemeUtils.getPrimaryColor(this, toolbarTheme);
            tintColor = ThemeUtils.getTintColor(primaryColor, accentColor);
        }
        // Each view is looked up and null-checked, so the coloring works with whatever part of the
        // controls layout exists.
        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null) image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView)findViewById(R.id.pause);
        if (image != null) image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) title.setTextColor(accentColor);
        title = (TextView)findViewById(R.id.time_current);
        if (title != null) title.setTextColor(accentColor);

        // Previous and next take the accent color like play and pause. Shuffle and repeat start in
        // the tint color, and their update methods switch them to the accent when their mode is
        // on.
        ImageView controlImage = (ImageView)findViewById(R.id.prev);
        if (controlImage != null) controlImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        controlImage = (ImageView)findViewById(R.id.next);
        if (controlImage != null) controlImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        controlImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (controlImage != null) controlImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        controlImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (controlImage != null) controlImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        title = (TextView)findViewById(R.id.time_total);
        if (title != null) title.setTextColor(accentColor);
    }

    /**
     * Sets or stores audio file as Android sound (ringtone, notification, alarm).
     * @param       iIndex          Index position of file in playlist.
     * @param       iType           Sound type.
     */
    private void setAsSound(int iIndex, int iType) {
        AudioItem audioItem = null;
        String folder = null;
        // The checks run in order: mounted external storage, a playlist, an item at iIndex, no
        // live stream, and a phone for ringtones. Each failure ends with a toast.
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts. A read-only mount reports a different state and also ends in
        // the no-external-storage toast.
        boolean writeEnabled = Environment.MEDIA_MOUNTED.equals(state);
        if (writeEnabled) {
            if (playlist != null) {
                // An index outside the playlist, or a null item at a valid index, leaves audioItem
                // null and ends in the could-not-get-item toast.
                if (playlist.isValidIndex(iIndex)) audioItem = playlist.getItem(iIndex);
                if (audioItem != null) {
                    // The live-stream toast names the sound type, so iType must be one of the
                    // three types getSoundTypeName accepts, or it throws.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(iType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            // Ringtones require telephony. Notification and alarm sounds are allowed without it.
            if (!hasPhone() && (iType == RingtoneManager.TYPE_RINGTONE)) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
                return;
            }
            // The work itself is done by SetRingtoneService. SetRingtoneReceiver listens for its
            // RINGTONE_SET and ERROR broadcasts.
            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
            // The whole item travels in the intent, in the same Parcelable form that
            // onSaveInstanceState stores for pendingItem.
            serviceIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.SetRingtoneService.AUDIO_ITEM", audioItem);
            // playlist is non-null here, because the checks above return when it is missing.
            folder = playlist.folder;
            serviceIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.SetRingtoneService.AUDIO_FOLDER", folder);
            serviceIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.SetRingtoneService.RINGTONE_TYPE", iType);
            startService(serviceIntent);
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(iType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets total time text.
     * @param   totalTime      Text to display as the total time (minutes:seconds).
     */
    private void setTotalTimeText(String totalTime) {
        // The view is cached after its first successful lookup, and a failed lookup is simply
        // retried on the next call.
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(totalTime);
    }

    /**
     * Starts playing the specified track.
     * @param       trackIndex      Index of track to start playing.
     */
    private void playTrackAt(int trackIndex) {
        // The current index is set before the playlist goes to the service, so the service
        // receives it with the chosen track current.
        if (playlist != null) playlist.setCurrentIndex(trackIndex);
        // recyclerView is used without a null check, so this must run after onCreate has set it.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter. Nothing plays without an adapter, an item at that
        // index, or a bound service.
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (audioItem != null) {
            if (audioService != null) {
                // The service is always handed the activity's playlist instance, which takes the
                // place of whatever it held.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);
                // The play action string comes from the bound service, and the intent names that
                // service's class, so the start request reaches the same service.
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
                // The track index travels as an extra, in addition to the current index set on the
                // playlist above.
                serviceIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.TRACK_INDEX", trackIndex);
                startService(serviceIntent);
                // Dropping the title view makes the next refreshPlaybackUi take the now-playing
                // text from the service.
                trackTitleView = null;
                // If the connection was lost, the same intent is used to bind again.
                // serviceStartRequested keeps onStart from binding a second time.
                if (!serviceBound) {
                    serviceStartRequested = true;
                    bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else refreshPlaybackUi();
            }
        }
    }

    /**
     * Sets current time text.
     * @param       currentTime     Text to display as the current time (minutes:seconds).
     */
    private void setCurrentTimeText(String currentTime) {
        // The blink runnable and stopBlinking use currentTimeView, so they act only after this
        // first lookup has set it.
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(currentTime);
    }

    /**
     * Returns the name used for event logging.
     * @return  Debug name of event.
     */
    private static String getEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returns the name of the sound type.
     * @param       type        The type of sound to return.
     * @return                  Name of the type of sound as a string.
     */
    private String getSoundTypeName(int type) {
        int resId;
        // The three RingtoneManager types map to display names used in the toasts of setAsSound.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types are accepted. No caller in this class
                // passes any other.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Sets status text with track title.
     * @param       status      Status text to display.
     */
    private void setTrackTitleText(String status) {
        // statusText keeps the text even without a view, so onSaveInstanceState can store it.
        statusText = status;
        // The view is cached after the first successful lookup. onStop and playTrackAt clear it,
        // so the next call looks it up again.
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(status);
    }

    /**
     * Starts playlist expansion.
     */
    private void expandPlaylist() {
        // The manager answers with a PLAYLIST_EXPANDED or ERROR broadcast. Both end the refresh
        // animation started below.
        Intent expandIntent = new Intent("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio481099.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio481099_PlaylistManager.class);
        // The playlist skeleton goes to the manager through the static setCurrentPlaylist. The
        // intent only carries the resource ids of the track arrays.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // This must be the same storage key as in onCreate's non-expandable branch.
        builder.folder = "Audio481099/playlist_911739_793900_481099";
        // The skeleton gets the saved shuffle and repeat modes, so the expanded playlist starts
        // with the modes the user last chose.
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        // The class name is used as the playlist id, the same id the non-expandable branch of
        // onCreate sets.
        builder.playlistId = getClass().getName();
        Audio481099_PlaylistManager.setCurrentPlaylist(builder.build());
        // These are the same four resource arrays that onCreate passes to addTracks for a
        // non-expandable playlist.
        expandIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio481099_track_files);
        expandIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio481099_track_titles);
        expandIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio481099_track_descriptions);
        expandIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio481099_track_types);
        expandIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.FILENAME", "Audio481099_playlist.json");
        // The manager is asked to save after expanding. The PLAYLIST_EXPANDED handler does not
        // save by itself.
        expandIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The manager runs as a started service, so the request goes out through startService, not
        // a bind.
        startService(expandIntent);
        // The animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    /**
     * Refreshes playlist display.
     */
    private void refreshPlaylistView() {
        // Before onCreate has set recyclerView, nothing happens, including the auto-start checks
        // below.
        if (recyclerView == null) return;
        // The adapter is created once. Later calls only hand it the current playlist, which may be
        // null.
        if (recyclerView.getAdapter() == null) {
            // The adapter receives this activity as context, item click listener and context menu
            // listener, plus the row layout for this screen.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio481099));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        // This restores the position saved by saveListState in getPreferences(0), or 0 when none
        // was saved.
        SharedPreferences listState = getPreferences(0);
        if (listState != null) {
            // For example, a saved listIndex of 12 scrolls so that row 12 comes into view. Without
            // a saved value the list starts at row 0.
            int listIndex = listState.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
        if ((playlist != null) && (audioService != null)) {
            boolean resume = false;
            // An auto-start begins playback only when the service is stopped, or paused on another
            // playlist. A playing track, or this playlist paused, is left alone. The request is
            // cleared either way, so it runs only once.
            if (autoPlayTrack >= 0) {
                // isPlaying here only says that the service's playlist is this one. It does not
                // say that audio is running.
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    resume = true;
                } else if (audioService.isPaused() && !isPlaying) {
                    resume = true;
                }
                // For example, with the service paused on another playlist and autoPlayTrack 3,
                // track 3 starts. With this playlist paused, nothing starts, but the request is
                // cleared anyway.
                if (resume) playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
                startPlaybackPending = false;
            } else if (startPlaybackPending) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    resume = true;
                } else if (audioService.isPaused() && !isPlaying) {
                    resume = true;
                }
                if (resume) playTrackAt(0);
                startPlaybackPending = false;
            }
        }
    }

    /**
     * Gets SharedPreferences store for activity.
     */
    private SharedPreferences getPreferencesStore() {
        // Shuffle and repeat are kept in this named file. The list position lives in
        // getPreferences(0) instead.
        return getSharedPreferences("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioActivity", 0);
    }

    /**
     * Retrieves saved (last used) repeat mode.
     * @return      Previously used repeat mode, or current mode from playlist or service.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPreferencesStore();
        if (prefs != null) {
            // The stored string must be a RepeatMode constant name, as setRepeatMode writes it.
            // valueOf throws IllegalArgumentException for anything else. Without a stored value
            // the mode is OFF.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // mode is null here only when there is no preference store, because valueOf either returns
        // a constant or throws.
        if (mode == null) {
            // The fallback order is the playlist's mode, then the service's mode, then OFF.
            if (playlist != null) mode = playlist.repeatMode;
            else if (audioService != null) mode = audioService.getRepeatMode();
            else mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Retrieves saved (last used) shuffle mode.
     * @return      Previously used shuffle mode, or current mode from playlist or service.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPreferencesStore();
        if (prefs != null) {
            // The stored string must be a ShuffleMode constant name, as setShuffleMode writes it.
            // Without a stored value the mode is SEQUENTIAL.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // This uses the same fallback order as getSavedRepeatMode: the playlist, then the service,
        // then SEQUENTIAL.
        if (mode == null) {
            if (playlist != null) mode = playlist.shuffleMode;
            else if (audioService != null) mode = audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves current location for audio list.
     */
    private void saveListState() {
        if ((layoutManager != null)) {
            // Only a fully visible row counts. With the first row half scrolled away, the next
            // row's index is stored.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no item is completely visible, as in an empty list, and is stored as 0.
            if (listIndex == -1) listIndex = 0;
            SharedPreferences listState = getPreferences(0);
            if (listState != null) {
                SharedPreferences.Editor listEditor = listState.edit();
                if (listEditor != null) {
                    listEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Player state and current track are saved along with the list position.
                        listEditor.putString("playerState", playlist.playbackState.name());
                        listEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // goes further into pause.
                    listEditor.commit();
                }
            }
        }
    }

    /**
     * Checks if we are playing the current playlist (if any) in AudioService.
     * @return      true if AudioService.playlist is the same as this.playlist, otherwise false.
     */
    private boolean isPlayingCurrentPlaylist() {
        // This guards most controls. It is false without a service, without a playlist, or while
        // the service plays a different one.
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Returns true if the application can write system settings.
     * @return                      true if it's okay to write system settings, otherwise false.
     */
    private boolean canWriteSettings() {
        // Before Android 6 the system grants WRITE_SETTINGS at install time, and
        // Settings.System.canWrite exists only from that level.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Checks if device has phone. (true phone included, WiFi-only is false.)
     * @return  true if phone, otherwise false.
     */
    private boolean hasPhone() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone, so the ringtone option stays available
        // when the phone type cannot be read.
        return (manager == null) || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts playlist refresh animation.
     */
    private void startRefreshAnimation() {
        boolean pending = true;
        // Before the menu item exists, refreshInProgress stays true, so onCreateOptionsMenu can
        // start the animation later. The flag is also saved across rotation.
        if (refreshMenuItem != null) {
            // The action view replaces the refresh icon with the refresh_progress layout until
            // stopRefreshAnimation clears it.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        }
        refreshInProgress = pending;
    }

    /**
     * Stops playlist refresh animation.
     */
    private void stopRefreshAnimation() {
        // Setting the action view to null brings back the plain refresh icon. The flag is cleared
        // even when there is no menu item.
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        refreshInProgress = false;
    }

    /**
     * Updates the play/pause indicator and the progress display.
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up again on every call, because onStop drops the reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        // Without the seek bar nothing is updated at all, not even the buttons or the title.
        if (seekBar != null) {
            // The controls are live only while the service plays this playlist. Otherwise
            // everything is reset to the no-track state.
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's range is the track duration, in the same unit as getPosition, so
                    // progress and maximum line up.
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only if nothing better is shown: no view
                    // yet, no status text, or the no-track text.
                    if ((trackTitleView == null) || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    String timeText;
                    int position = audioService.getPosition();
                    // A value of -1 from getPosition or getDuration is shown as "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
						timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int total = audioService.getDuration();
					timeText = (total != -1 ? TimeFormatter.format(total) : "0:00");
                    setTotalTimeText(timeText);
                    // This starts the once-a-second progress chain. While paused, nothing is
                    // posted.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // A service on this playlist without a track enables the bar at 0 and leaves
                    // the texts as they were.
                    seekBar.setProgress(0);
                }
                // A new listener is installed on every refresh and replaces the one set before.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        // Only user drags seek. Progress set from code also calls this listener,
                        // with fromUser false, and must not seek back.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(position);
                            }
                            // The time text follows the drag even when no seek is made, because
                            // the service plays another playlist.
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    }
                    
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) { }
                    
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) { }
                });
                // The buttons reflect isPlaying directly, so a paused track of this playlist shows
                // the play button.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // When the service is not playing this playlist, everything goes to the no-track
                // state, which also replaces any title shown before.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();
                // The adapter is told its data changed, so every row is bound again against the
                // current playlist state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Saves the current playlist.
     */
    private void savePlaylist() {
        // The manager saves to the same file name that loadPlaylist and expandPlaylist use.
        Intent saveIntent = new Intent("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio481099.PlaylistManager.action.SAVE", null,
            this, Audio481099_PlaylistManager.class);
        saveIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.FILENAME", "Audio481099_playlist.json");
        // The playlist is handed over through the static setter before the service starts, because
        // the intent carries only the file name.
        Audio481099_PlaylistManager.setCurrentPlaylist(playlist);
        // The manager answers with PLAYLIST_SAVED or an ERROR status. The receiver takes no action
        // on either, apart from what its ERROR_SAVING case does.
        startService(saveIntent);
    }

    /**
     * Stops blinking and leaves the current time visible.
     */
    private void stopBlinking() {
        if (blinker == null) return;
        // Visibility is forced back on, so stopping in the middle of a blink never leaves the time
        // hidden.
        if (currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;
        // playTrackAt does nothing for a position without an adapter item, or while no service is
        // bound.
        playTrackAt(position);
        // Analytics lookups.
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Only a valid position gets entries. Otherwise the menu is left empty.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                // The item may be null even at a valid index. The header then falls back to a
                // generic title, and no track info entry is added.
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    // The group id carries the action code and the item id the playlist position.
                    // onContextItemSelected reads both back. Groups 1 to 3 double as the sound
                    // request codes.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry appears only on devices with telephony, matching the check in
                // setAsSound.
                if (ringtoneEnabled && hasPhone()){
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    // For example, choosing the alarm entry on row 5 arrives in
                    // onContextItemSelected as group 3 with item id 5. It becomes
                    // requestSoundPermission(3, 5), or the write-settings route first.
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio481099_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    /**
     * The class names are read from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Continues a pending sound request once WRITE_SETTINGS has been granted.
     *
     * @param   requestCode     Request code, returned with activity result.
     * @param   resultCode      Request result.
     * @param   data            Returned intent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code from the settings screen is not used. The permission is checked again
        // instead.
        if (requestCode == 50) {
            // The request code 50 matches the one passed to startActivityForResult in
            // requestWriteSettingsPermission.
            if (canWriteSettings()) {
                // Both fields must still hold a request. A declined dialog or a finished request
                // leaves them at -1, and then nothing continues.
                if ((pendingRequestCode != -1) && (pendingIndex != -1)) {
                    // Once write-settings access is granted, the request continues with the
                    // storage permission step.
                    requestSoundPermission(pendingRequestCode, pendingIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingIndex = -1;
            }
        }
        // The superclass always receives the result, request code 50 included.
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * The override adds nothing, so back behaves as the superclass defines.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Every press hands the service this activity's playlist, so play switches the
                    // service away from any other playlist it held.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                    // The track to play is the playlist's current index, or 0 without a playlist.
                    serviceIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop go to the service as start intents, even while it plays another
                // playlist.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous goes through the service.
                // Otherwise only the local current index moves and the list is redrawn, and
                // nothing starts playing.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // MANUAL is passed as the advance reason for a step made by the user without
                    // the service.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the saved preference rather than the playlist field, so it
                // agrees with the indicator, which follows the same preference.
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                // Each press moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back
                // to OFF, with a toast for the new mode.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row position travels as the menu item id, which onCreateItemContextMenu sets.
        int position = item.getItemId();
        // An item id of -1 carries no playlist position, so it is left to the superclass.
        if (position == -1) return super.onContextItemSelected(item);
        // The group id selects the action. Groups 1 to 3 are also the permission request codes.
        int groupId = item.getGroupId();
        if (groupId == 6) {         // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    // The fetch starts in onPrepareDialog for dialog 3, which reads pendingItem,
                    // so the item must be set before showDialog.
                    pendingItem = audioItem;
                    // The managed dialog is reused if it was created before. onPrepareDialog still
                    // runs on every showDialog, and that is where the fetch begins.
                    showDialog(3);
                }
            }
            return true;
        }
        // Only the download-and-play and play groups set this, and it decides whether the
        // analytics lookups at the end run.
        boolean playbackRequested = false;
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    // Without write-settings access, the user is sent to system settings first.
                    // onActivityResult then continues with the storage permission.
                    if (canWriteSettings()) requestSoundPermission(1, position);
                    else requestWriteSettingsPermission(1, position);
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) requestSoundPermission(2, position);
                    else requestWriteSettingsPermission(2, position);
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) requestSoundPermission(3, position);
                    else requestWriteSettingsPermission(3, position);
                }
                break;
            case 4:
                if (shareEnabled) {
                    // The share intent is built only when a playlist and an item exist. Each
                    // failure shows its own toast, and nothing is started.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String track = formatTrackText(audioItem);
                            if (track.length() == 0) track = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, track);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) startActivity(shareIntent);
                }
                break;
            case 11:        // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only cacheable items that are not live streams are downloaded. Anything else
                    // falls through with playbackRequested still false.
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own call to RequestCodeGenerator.next(). The
                        // system reuses an existing PendingIntent when the request code and an
                        // equal intent match one.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // The intent names AudioService by class with the PLAY action string, so
                        // it does not depend on audioService being bound.
                        Intent playIntent = new Intent("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.audio.action.PLAY", null,
                            this, AudioService.class);
                        playIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio481099_PlaylistManager.getPlaylistPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.TITLE", title);
                        }
                        // The play intent also carries a PendingIntent that loads this activity's
                        // playlist file.
                        Intent playlistLoadIntent = Audio481099_PlaylistManager.createLoadIntent(this, "Audio481099_playlist.json");
                        playIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodeGenerator.next(), playlistLoadIntent, 0));
                        // Flags 0 asks for no special PendingIntent behavior.
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly. Otherwise AudioCacheService is
                        // started with the URL, autoplay and the autoplay intent as extras.
                        if (cacheService != null) {
                            // The bound call gets the same autoplay PendingIntent that the
                            // fallback intent carries as an extra.
                            cacheService.startDownload(audioItem.url, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        playbackRequested = true;
                    }
                }
                break;
            case 12:        // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // The same cacheable, non-live test as download-and-play applies.
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // When the cache service is bound, the item is queued directly. Otherwise
                        // the service is started with autoplay off.
                        if (cacheService != null) {
                            cacheService.download(audioItem.url);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.FROM_URI", audioItem.url);
                        downloadIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                break;
            case 13:        // Cancel download
                // Cancelling needs a bound cache service. Without one, nothing happens.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both start playback of the chosen row.
                playTrackAt(position);
                playbackRequested = true;
                break;
            case 16:        // Pause
                // Pause and stop act only on the track the service is on, in this playlist.
                if ((audioService != null) && (playlist != null) &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:        // Stop
                if ((audioService != null) && (playlist != null) &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:        // Rewind to start
                // Rewind needs the player service, even when only the cache progress is reset.
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    // The track the service is on is rewound in the service itself. Any other
                    // track only has its stored position in the cache reset. The list is redrawn
                    // only if one of these happened.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        // The service seeks to 0 on the track it is playing, and retry and
                        // auto-resume are reset first, as for pause and stop.
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            // The cache's stored progress for this URL is also set to 0.
                            cacheService.setProgress(playlist.getItemUrl(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUrl(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:        // Delete cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // With a bound service the delete returns at once. Starting the service
                        // with a DELETE intent is the fallback.
                        if (cacheService != null) {
                            cacheService.delete(audioItem.url);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.FROM_URI", audioItem.url);
                        startService(deleteIntent);
                    }
                }
                break;
            default:
                // Groups this activity does not know are left to the superclass.
                return super.onContextItemSelected(item);
        }
        // Analytics names are looked up only when playback was requested.
        if (playbackRequested) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        // Every known group counts as handled, even when its checks stopped it from doing
        // anything.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize local broadcast manager.
        //
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        // The superclass has set the content view by now, so the lookups below find the views of
        // audio_main.
        setToolbarTitle(R.string.Audio481099_activity_title);

        // The music controls come from a ViewStub, so the buttons exist only after inflate and
        // must be looked up after it.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With an inflated id of View.NO_ID, the inflated view keeps the id set in its own
            // layout.
            stub.setInflatedId(-1);
            View mediaView = stub.inflate();
            // If inflation yields nothing, the stub is hidden and the button lookups below find
            // nothing.
            if (mediaView == null) stub.setVisibility(View.GONE);
        }
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) imageButton.setOnClickListener(this);
        
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not change its own size, so it can
        // skip a full layout pass for them.
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // Get the app name's string resource.
        //
        if (appNameRes == -1) appNameRes = AppInfo.getAppNameResId(this);
        boolean requestLoad = false;
        // A non-null bundle means recreation, for example after rotation. The dialog texts, the
        // status line and the refresh flags are restored from it.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // This key must match the one written in onSaveInstanceState exactly, spelling
            // included.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A track info fetch that was running at save time is treated as interrupted. The
            // restored progress dialog fetches it again in onPrepareDialog.
            if (pendingItem != null) requestLoad = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is applied through setTrackTitleText, which also keeps it
            // in statusText for the next save.
            if (statusText != null) setTrackTitleText(statusText);
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The launch intent can name a track to start automatically once the list and the service
        // are ready.
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // -1 means no track should start automatically.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        // A fresh start never begins playback by itself. Only autoPlayTrack can start it.
        startPlaybackPending = false;
        // While the manager is already loading or expanding, no new request is made. The playlist
        // then arrives by broadcast.
        if (!Audio481099_PlaylistManager.isLoadingOrExpanding(this)) {
            // The expandable check reads the same two resource arrays that are later passed to the
            // manager.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio481099_track_types, R.array.Audio481099_track_files);
            if (playlistExpandable) {
                // An expandable playlist keeps the refresh menu item.
                needRefresh = true;
                // A max age of 0 is passed while track info is shown or being fetched.
                loadPlaylist(!showingTrackInfo && !requestLoad ? 86400000 : 0);      // 24 * 60 * 60 *  1000
            } else {
                // A non-expandable playlist is built from the resource arrays right away, without
                // the manager, under the same storage key as expandPlaylist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio481099/playlist_911739_793900_481099";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio481099_track_files, R.array.Audio481099_track_titles,
                    R.array.Audio481099_track_descriptions, R.array.Audio481099_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getSavedShuffleMode();
                trackBuilder.repeatMode = getSavedRepeatMode();
                trackBuilder.playlistId = getClass().getName();
                // A built playlist has the saved shuffle and repeat modes and the same id as an
                // expanded one.
                playlist = trackBuilder.build();
                // The list is filled at once, because no manager broadcast will deliver this
                // playlist.
                refreshPlaylistView();
            }
        } else {
            // On a restore, the saved expandable and refresh flags are kept as they were.
            if (savedInstanceState == null) {
                // Without a saved bundle the flags are worked out fresh, since the manager's
                // running job does not report them.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio481099_track_types, R.array.Audio481099_track_files);
                needRefresh = playlistExpandable;
            }
            // If expansion is under way, the animation is requested now, and onCreateOptionsMenu
            // shows it once the item exists.
            if (Audio481099_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Load content ad.
        //
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // -1 applies the theme's own colors until onToolbarSwatchReady supplies others.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Dialog 2 is track info and dialog 3 is the progress dialog shown while info is fetched.
        // The framework keeps the created dialog and calls onPrepareDialog before each showDialog.
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // trackInfoView is kept so that onPrepareDialog and onSaveInstanceState can reach
                // its views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                // The dialog can be closed with OK or by cancelling. Both paths clear
                // showingTrackInfo, so it is not shown again after recreation.
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Closing the dialog either way clears showingTrackInfo, so it is not
                            // shown again after rotation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case 3:         // ProgressDialog
                // An indeterminate spinner, because the fetch reports no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface cancelDialog) {
                        // Cancelling the progress dialog cancels a running fetch and drops the
                        // pending item, so it is not fetched again after rotation.
                        if (infoTask != null) {
                            // cancel(true) also interrupts the task's thread if it is running.
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            // The dialog is removed rather than kept, so the next request builds a
                            // new one.
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                // Other ids are left to the superclass.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // The menu is inflated fresh on each call. The share and refresh items are then kept or
        // removed according to the flags.
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // Always show the share item as an action item.
                //
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            // With sharing off, the item is removed rather than hidden.
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists. A refresh started before the menu
        // existed begins animating here.
        if (needRefresh) {
            // The item is kept so that the start and stop animation methods can swap its action
            // view.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) startRefreshAnimation();
        } else {
            // Clearing the reference makes later animation calls only update refreshInProgress.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running info task is cancelled, so its onPostExecute is not called after the activity
        // is gone.
        if (infoTask != null) {
            // cancel(true) interrupts the running task, and the null keeps it from being cancelled
            // again.
            infoTask.cancel(true);
            infoTask = null;
        }
        // pendingItem is dropped, so no retry of the fetch is left behind.
        pendingItem = null;
        // The activity stops holding the service reference.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId) {
            // This item always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the refresh replaces the playlist, so
                // refreshPlaylistView can scroll back to it.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String track = "";
                // With a track in the service, the share text is its now-playing text plus any
                // shareable URL. Otherwise the current playlist item is formatted. An empty result
                // falls back to the app name.
                if ((audioService != null) && audioService.hasTrack()) {
                    // The service's now-playing text becomes the share text only when it is
                    // non-empty and not the no-track text.
                    String title =  audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        track = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // For example, a now-playing text "Song" and a shareable URL u give the
                    // listening_to text of "Song" followed by " u".
                    if ((currentItem != null) && currentItem.hasShareableUrl()) {
                        if (track.length() > 0) track += " ";
                        track += currentItem.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Without a track in the service, the playlist's current item is formatted,
                    // but only when the playlist has one.
                    AudioItem currentItem = playlist.getCurrentItem();
                    track = formatTrackText(currentItem);
                }
                if (track.length() == 0) track = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                // A plain text ACTION_SEND lets the system offer any app that accepts shared text.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, track);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat items act only with a playlist. Without one they fall through to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                // Stop is counted as handled even without a service.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause, so a refresh or a new instance can scroll
        // back to it.
        saveListState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only while showingTrackInfo is set and its view exists.
        if (id == 2) {
            // Each section is shown only when its text is non-empty. Its heading and divider
            // follow the text's visibility.
            if (showingTrackInfo && (trackInfoView != null)) {
                // A missing or empty title shows the no-title text instead of an empty line.
                TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    text.setText(((trackTitle != null) && (trackTitle.length() > 0)) ?
                        trackTitle : getString(R.string.track_has_no_title));
                }
                // The sections below all follow one pattern: heading, divider and text are shown
                // together, or all three are hidden.
                View header = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackArtist != null) && (trackArtist.length() > 0)) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                header = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                header = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackYear != null) && (trackYear.length() > 0)) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                // The Shoutcast section is filled only by showTrackInfo with real metadata. The
                // other paths leave it empty and hidden.
                if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                header = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackDescription != null) && (trackDescription.length() > 0)) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackDescription);
                        text.setVisibility(View.VISIBLE);
                        // The restored scroll offset is applied only when the description section
                        // is shown, because that is the section that scrolls.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted because the text set above is laid out only
                            // after this call returns.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {           // ProgressDialog
            // pendingItem is copied into a final local that the task callbacks and runnables below
            // capture.
            final AudioItem fPendingItem = pendingItem;
            if (fPendingItem != null) {
                // Live streams fetch the station page unless the URL equals lastBadHtml. In that
                // case the dialog opens with empty metadata and no fetch is made.
                if (fPendingItem.type.isLiveStream()) {
                    if (hasNewBadHtml(fPendingItem.url)) {
                        // pendingItem stays set while the fetch runs, so a state save keeps the
                        // item for a retry.
                        pendingItem = fPendingItem;
                        AudioItemLoadCallback listener = new AudioItemLoadCallback(this, fPendingItem);
                        // The live-stream fetch reads the station page and reports through the
                        // callback.
                        infoTask = new HtmlFetchTask(listener);
                        infoTask.execute(fPendingItem.url);
                    } else showTrackInfo(fPendingItem, TrackMetadata.empty());
                } else {
                    pendingItem = fPendingItem;
                    // Non-live items share one listener, whether read from an asset or from a
                    // remote URL.
                    InfoListener listener = new ShowTrackInfoListener(this, fPendingItem);
                    // Assets are opened from the playlist folder, or from the asset root when the
                    // folder is null or empty.
                    if (fPendingItem.isAsset()) {
                        // infoTask is set before the asset is opened, so a failure can clear it in
                        // the catch block.
                        AssetLoadTask loadTask = new AssetLoadTask(listener);
                        infoTask = loadTask;
                        try {
                            AssetFileDescriptor fd = null;
                            String assetPath;
                            String url = fPendingItem.url;
                            // Without a playlist, the built-in folder key is used. For example,
                            // folder F and url a.mp3 give the asset path F/a.mp3.
                            String audioFolder = playlist != null ? playlist.folder : "Audio481099/playlist_911739_793900_481099";
                            if ((audioFolder == null) || "".equals(audioFolder)) assetPath = url;
                            else assetPath = audioFolder + "/" + url;
                            AssetManager assets = getAssets();
                            // openFd works only for assets stored uncompressed. Any IOException it
                            // throws leads to the basic info shown in the catch block.
                            fd = assets.openFd(assetPath);
                            loadTask.execute(fd);
                        } catch (IOException e) {
							// If the asset cannot be opened, the dialog still appears, just
							// without metadata.
							e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                Runnable showBasicInfo = new ShowTrackInfoRunnable(this, fPendingItem);
                                handler.post(showBasicInfo);
                            }
                        }
                    } else {
                        // Items that are not assets are read from their URL by the remote task.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        infoTask = remoteTask;
                        remoteTask.execute(fPendingItem.url);
                    }
                }
            } else {
                // Without a pending item, an error is shown instead of track info.
                if (handler != null) {
                    // The error is posted, so it runs after the progress dialog has been set up.
                    Runnable showError = new TrackInfoErrorRunnable(this);
                    handler.post(showError);
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The check marks reflect the saved preferences, not the playlist fields.
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu submenu = shuffleMode.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                // SHUFFLE checks the on item, and SEQUENTIAL checks the off item.
                int subItemId = (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = submenu.findItem(subItemId);
                if (subItem != null) subItem.setChecked(true);
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu submenu = repeatMode.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                // Off is preselected for a mode that has no entry of its own.
                int subItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        subItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subItem = submenu.findItem(subItemId);
                if (subItem != null) subItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults) {
        // The codes here match the group ids of the context menu and the codes passed to
        // requestPermissions.
        switch (requestCode) {
            case 1:         // setRingtone
                // The grant is applied to pendingIndex. The pending request is cleared afterwards
                // whether or not the permission was granted.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:         // setNotificationSound
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:         // setAlarmSound
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Other codes are left to the superclass, but the pending fields below are still
                // cleared.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The request is over whether granted or not, so both fields go back to -1.
        pendingRequestCode = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A non-expandable playlist is built in memory, so there is nothing to reload on return.
        if (playlistExpandable) {
            AdManager.refresh();
            // The manager's status is read at restart time, so a job still running is not
            // interrupted.
            PlaylistManagerStatus status = Audio481099_PlaylistManager.getStatus(this);
            // On return, an expanded playlist is expanded again and a saved one is reloaded with
            // the one-day max age. Other states are left to whatever work is running.
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(86400000);             // 24 * 60 * 60 *  1000
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        // All values this activity saves are read back in onCreate, so only the superclass's
        // restore runs here.
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is saved only while a fetch is running. Its presence makes onCreate treat
        // the fetch as interrupted.
        if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        // showingTrackInfo is always saved, so onPrepareDialog knows after recreation whether to
        // fill dialog 2.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll position is read from the live view, so it is updated only while the
                // dialog is showing.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The dialog texts are saved even when no dialog is showing, so a later recreation
        // restores them as they stood.
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        // The refresh flags are saved under the keys that onCreate reads.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        PlayerType type = PodcastPreferences.getPlayerType(this);
        playerType = type;
        // serviceStartRequested covers the time between bindService and onServiceConnected, so a
        // second onStart does not bind twice.
        if ((!serviceBound) && (!serviceStartRequested)) {
            serviceStartRequested = true;
            // The START action with player type 0 binds the service and also creates it if needed.
            // The connection callbacks then reconcile playlists.
            Intent serviceIntent = new Intent("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.audio.action.START", null,
                this, AudioService.class);
            serviceIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.PLAYER_TYPE", 0);
            // serviceStartRequested was set just before, so a second onStart before the connection
            // does not bind again.
            bindService(serviceIntent, playerConnection,Context.BIND_AUTO_CREATE);
        }
        // bindService returns false when the service cannot be bound. The flag then stays false,
        // and the next onStart tries again.
        if (!cacheServiceBound) cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Receivers are registered on each start and released in onStop, so broadcasts are handled
        // only while the activity is visible.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = null;
            // The service's state, text, position, track and error broadcasts all go to one
            // receiver.
            intentFilter = new IntentFilter("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter, matching the category of the broadcast
            // intents.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register ringtone receiver.
        //
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Register playlist manager receiver.
        //
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio481099.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio481099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio481099.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio481099.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio481099.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Update controls.
        //
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only when it is expandable and the manager is idle, so a running
        // save or expansion is not overlapped.
        if (playlistExpandable && !Audio481099_PlaylistManager.isSavingOrExpanding(this)) {
            // The save hands the current playlist to the manager through its static setter.
            savePlaylist();
        }
        if (syncTask != null) {
            // cancel(true) interrupts a sync still running, and onPostExecute then does not run.
            syncTask.cancel(true);
            syncTask = null;
        }
        // Both flags are cleared so the next onStart binds again.
        if (serviceStartRequested) {
            // This unbinds whichever bind happened, from onStart or from playTrackAt, because both
            // set serviceStartRequested.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        if (cacheServiceBound) {
            // The cache service is unbound, but cacheService keeps its reference.
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped, so the next refresh looks them up again.
        trackTitleView = null;
        // The seek bar reference is dropped, so a pending progress tick finds it null and stops
        // reposting.
        seekBar = null;
        // The menu item's animation is cleared. Any refresh still running is not restarted by
        // onCreateOptionsMenu unless onCreate requests it again.
        stopRefreshAnimation();
    }

    /**
     * Starts a fresh cache sync task, cancelling one still running.
     */
    private void startCacheSync() {
        // Only one sync runs at a time. An older run is cancelled and stops at its next item
        // check.
        if (syncTask != null) syncTask.cancel(true);
        syncTask = new CacheSyncTask();
        // The task reads the activity through this field, so it must be set before execute.
        syncTask.activity = this;
        syncTask.execute();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int titleColor) {
        // -1 means no primary color. titleColor goes to applyToolbarTheme, where -1 selects the
        // theme's own colors.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            // The controls' background takes the toolbar's primary color.
            LinearLayout mediaLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (mediaLayout != null) mediaLayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(titleColor);
    }

    /**
     * The override has an empty body, so the superclass's handling does not run.
     */
    @Override
    protected void onUserLeaveHint() {
        // Do nothing.
        //
    }
    
    /**
     * audio_main must provide the recycler, seek bar and music_controls stub that onCreate looks
     * up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * BroadcastReceiver for AudioService receiver intent filter.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
    
        /**
         * Runs on the main thread, because LocalBroadcastManager delivers through the main looper.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored completely, errors included.
            if (!isPlayingCurrentPlaylist()) return;
            if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.STATE");
				intent.getIntExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState constant name. valueOf throws on null or
                // any other string.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // While preparing, the title shows the service's now-playing text, the pause
                    // button appears and the time resets before any position is known.
                    case Preparing:
                        if (audioService != null) setTrackTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        // The bar and time are reset, because the new track has no position yet.
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Playing refreshes the whole control area, which also restarts the one-second
                    // progress chain.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and starts the blink. The progress chain stops by itself
                    // at its next tick, because isPlaying is then false.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                    // The seek bar is looked up if it is not cached, so the reset reaches it.
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked on stop unless it already shows the no-track text.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                }
                // Every state change rebinds all rows, so their playing marks follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                // Each state change also resyncs cache states, so the current track's PLAYING,
                // PAUSED or STREAMING mark follows the service.
                startCacheSync();
            } else if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra counts as position 0.
                    int position = intent.getIntExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.NOW_PLAYING_TEXT");
                if ((text != null) && (text.length() != 0)) {
                    // While stopped, new now-playing text is shown blank unless the title reads
                    // no-track. Null or empty text becomes the no-track message.
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else text = getString(R.string.no_track);
                setTrackTitleText(text);
            } else if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.broadcast.ERROR".equals(action)) {
                // An error message replaces the title line. A null message leaves the title as it
                // was.
                String message = intent.getStringExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.ERROR_MESSAGE");
                if (message != null) setTrackTitleText(message);
            }
        }
    }

    /**
     * BroadcastReceiver for AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * BroadcastReceiver for Playlist Manager receiver intent filter.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
    
        /**
         * The manager's result playlist is read from its static getter, not from the intent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio481099.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is decided against the old playlist, before it is replaced. The service is
                // resynced when it holds no playlist or held the same one as this activity.
                boolean resyncService = (audioService != null) && ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // A null result leaves the activity's playlist and the service as they were.
                Playlist currentPlaylist = Audio481099_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    // The saved shuffle and repeat modes override whatever the loaded playlist
                    // file contained.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs with the field already replaced, so it compares the
                    // service's list with the new instance.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // The loaded playlist is written back through the manager after the saved
                    // modes are applied.
                    savePlaylist();

                    if (resyncService) {
                        // resyncService was decided before the replacement. When it is true, the
                        // service gets the new instance again after syncServicePlaylist.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // The controls are refreshed once the service and the activity hold the same
                    // playlist.
                    refreshPlaybackUi();
                    if ((audioService != null) && isPlayingCurrentPlaylist() &&
                        (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) blinker.start();
                    }
                }
            } else if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio481099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded from the file, so the playlist is built from the
                // resource arrays instead.
                expandPlaylist();
            } else if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio481099.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same handover as PLAYLIST_LOADED, but without the save, the control refresh
                // and the blink.
                boolean resyncService = (audioService != null) && ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist currentPlaylist = Audio481099_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (resyncService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The animation stops even when no playlist came back.
                stopRefreshAnimation();
            } else if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio481099.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio481099.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status extra is ignored.
                String statusName = intent.getStringExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra must be a PlaylistManagerStatus constant name. valueOf
                    // throws IllegalArgumentException for any other string.
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Only an expansion error changes the display, by ending the refresh
                            // animation.
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            // nothing
                            break;
                    }
                }
            }
        }
    }

    /**
     * BroadcastReceiver for Ringtone receiver intent filter.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
    
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Asynchronous task to synchronize the playlist and cache database.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute. The task reads the activity's fields from a background
         * thread.
         */
        Audio481099                         activity;

        /**
         * Runs on a background worker thread. Every activity field it reads, and every cache and
         * audio service call it makes, happens on that thread.
         */
        @Override
        protected final Object doInBackground(Object[] unused) {
            // changed records whether any cache flag or state was written, and onPostExecute
            // redraws the list only if it did.
            boolean changed = false;
            // Nothing changes without both a playlist and a bound cache service. The result is
            // then false.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // Network state and auto-download permission are read once before the loop, so one
                // run uses a single snapshot of both.
                boolean networkOnline = NetworkUtils.isOnline();
                boolean autoDownloadAllowed = NetworkUtils.isAutoDownloadAllowed();

                // With the player bound, also bring the cache state of the current track in line
                // with the playback state.
                //
                AudioItem currentItem = null;
                if (activity.audioService != null) {
                    // playingPlaylist is fixed for the whole run and decides whether the
                    // current-track rules below apply at all.
                    boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in as the
                    // current item, and each playlist item is compared against it.
                    currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // Cancellation is checked before each item, so a cancelled run stops partway
                    // through, and the changes it already made stay in the cache.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.isCached(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // For example, an item flagged cached while offline is unflagged
                                // and changed becomes true. Back online with the file present, a
                                // DOWNLOADED item is flagged cached again.
                                if (cacheItem.cached) {
                                    // The cached flag is kept only with the network online and the
                                    // file present. A DOWNLOADED item is flagged as cached under
                                    // the same two conditions, and otherwise goes back to NONE.
                                    if (!networkOnline || !activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (networkOnline && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setCached(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download allowed, queued items are queued again, but
                                // only if they are still downloadable and not a live stream.
                                if (autoDownloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                    // A QUEUED item is handed to download again on each run while
                                    // auto-download is allowed.
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING mark stays only on the track the
                                    // service is on, in this playlist. Every other item with such
                                    // a mark becomes STOPPED.
                                    if (!playingPlaylist || !isCurrentItem) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track is marked from the live service state. A stopped
                            // service leaves its cache state as it was.
                            if (playingPlaylist && isCurrentItem) {
                                // A playing current track is marked STREAMING or PLAYING according
                                // to isStreaming, and a paused one PAUSED.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No player bound. Only check the cached flags of all files.
                    //
                    int count = activity.playlist.size();
                    // Without a player, only the cached and DOWNLOADED checks run. PLAYING and
                    // STREAMING marks are left as they are.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            if (activity.cacheService.isCached(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (!networkOnline || !activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (networkOnline && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setCached(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // The boolean is autoboxed into the task's Object result.
            return changed;
        }

        /**
         * A cancelled task gets this call instead of onPostExecute, so nothing is redrawn.
         */
        @Override
        protected final void onCancelled() {
            // No action needed
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so this cast holds.
            Boolean changed = (Boolean)result;
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
    
/**
 * Shows track info.
 */
static final class ShowTrackInfoRunnable implements Runnable {

	/**
	 * Audio ref.
	 */
	final Audio481099 audio;

	/**
	 * item ref.
	 */
	final AudioItem item;

	/**
	 * Shows track info.
	 * @param audio audio ref.
	 * @param item item ref.
	 */
	ShowTrackInfoRunnable(Audio481099 audio, AudioItem item) {
		// The runnable holds the activity until the handler runs it.
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Posted by onPrepareDialog when an asset cannot be opened, so it runs after the progress
	 * dialog setup has returned.
	 */
	@Override
	public final void run() {

		// show track info
		audio.removeDialog(3);
		// Clears the previous track's fields; this path has no fetched info, so only title and
		// description come from the item.
		audio.resetTrackInfo();
		// resetTrackInfo drops infoTask and hideControlsHandler drops pendingItem, so the failed
		// fetch is neither cancelled later nor saved for a retry.
		audio.hideControlsHandler();
		// The title and description come from the item, and the fetched-metadata sections are left
		// empty.
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		// The fields must be assigned before setupWebView and showDialog read them.
		audio.setupWebView();
		audio.showingTrackInfo = true;
		// showingTrackInfo is set before showDialog, so onPrepareDialog fills the dialog from the
		// fields above.
		audio.showDialog(2);
	}
}

/**
 * Track info unavailable runnable.
 */
static final class TrackInfoErrorRunnable implements Runnable {

	/**
	 * Audio ref.
	 */
	final Audio481099 audio;

	/**
	 * Creates the runnable.
	 * @param audio audio ref.
	 */
	TrackInfoErrorRunnable(Audio481099 audio) {
		// The runnable holds the activity until the handler runs it.
		this.audio = audio;
	}

	/**
	 * Posted by onPrepareDialog when dialog 3 opens with no pending item. It closes the progress
	 * dialog and shows a toast instead of track info.
	 */
	@Override
	public final void run() {

		// Dialog 3 is removed before the toast, the same first step as the paths that show track
		// info.
		audio.removeDialog(3);

		// show error message
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
}
