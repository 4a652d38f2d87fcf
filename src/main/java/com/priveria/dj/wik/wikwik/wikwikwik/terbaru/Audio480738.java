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
import android.support.v4.content.ContextCompat;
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
 * The activity is its own click listener for the transport buttons and serves as both the
 * item-click and the context-menu listener for PlaylistAdapter, which is why refreshAdapter passes
 * `this` three times when it builds the adapter.
 */
public class Audio480738 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Ids for the managed dialogs: showDialog creates each one once through onCreateDialog and
     * then runs onPrepareDialog every time it is shown.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    /**
     * Showing this progress dialog is what starts a track-info fetch, because onPrepareDialog
     * launches the task for pendingTrack.
     */
    private final static int DIALOG_PROGRESS = 3;

    /**
     * Asset folder shared by the direct build in onCreate and the build in expandPlaylist.
     */
    private final static String PLAYLIST_FOLDER = "Audio480738/playlist_911739_793900_480738";
    /**
     * Single file name used for loading, saving and expanding the playlist, and for the reload
     * intent attached to a download-then-play request, so all of these refer to the same stored
     * playlist.
     */
    private final static String PLAYLIST_FILENAME = "Audio480738_playlist.json";
    /**
     * Cache records file loaded into AudioCacheService as soon as the cache connection arrives.
     */
    private final static String CACHE_FILENAME = "audio_cache.dat";

    /**
     * Stays -1 until onCreate resolves the app name resource; share text falls back to the app
     * name through this id.
     */
    int appNameRes = -1;

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared static checker under the
        // "material" key.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * a pending tone request.
     */
    private final static int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Preferences file holding the shuffle and repeat modes. It is separate from getPreferences(),
     * which savePlaybackState and refreshAdapter use for the list scroll position.
     */
    private final static String PREFS_NAME = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioActivity";

    /**
     * Both keys store an enum constant's name() and are read back through valueOf, so a renamed
     * constant makes an existing stored value fail to parse.
     */
    private final static String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Despite its name, this key holds the shuffle mode.
     */
    private final static String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Pending tone request: the group id (1, 2 or 3) that chose ringtone, notification or alarm.
     * It stays set across the permission dialogs and the settings screen, and -1 means nothing is
     * pending; every path that finishes or abandons the request resets it.
     */
    private int permissionRequest = -1;
    /**
     * Playlist position of the track waiting for permission, paired with permissionRequest and
     * reset to -1 together with it.
     */
    private int permissionTrackIndex = -1;
    /**
     * Refreshed in every onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * URL of the last live stream whose HTML fetch returned empty metadata. It is saved in
     * instance state, and asking again for the same URL shows the dialog straight away without
     * fetching. It is volatile because the value can be read and written from callbacks outside
     * the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * The trackInfo* strings hold the dialog contents. showTrackInfo fills them, onPrepareDialog
     * reads them, and they are saved and restored so the dialog looks the same after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Vertical scroll of the track-info ScrollView, captured in onSaveInstanceState and reapplied
     * through a posted scrollTo once the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * True while the track-info dialog should be on screen; OK and cancel clear it. In onCreate it
     * also makes the playlist load use a zero max age.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Track whose info is being fetched. A non-null value restored from instance state marks an
     * interrupted fetch, and showTrackInfo or a cancel clears it.
     */
    AudioItem pendingTrack;
    /**
     * The running info fetch, kept so that onDestroy and cancelling the progress dialog can stop
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last text passed to setTrackTitle. It is saved so the title survives recreation, and it is
     * compared with the no_track string to decide whether the title may be replaced or blanked.
     */
    private String statusText;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * The activity's playlist. It may be replaced by the service's instance in onServiceConnected
     * when both describe the same list, or by the manager's instance when a load or expand
     * finishes.
     */
    private Playlist playlist;
    /**
     * Refresh action item, non-null only when onCreateOptionsMenu kept it; startProgress puts a
     * spinner into it.
     */
    private MenuItem refreshItem;
    /**
     * Whether the refresh menu item is shown. It is set for expandable playlists and saved across
     * recreation.
     */
    private boolean refreshNeeded;
    /**
     * Remembers that a spinner was asked for before the refresh item existed, so
     * onCreateOptionsMenu can start it later.
     */
    private boolean progressWhenReady;
    /**
     * Whether the playlist comes from the playlist manager and not straight from the resource
     * arrays; it controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private AudioService audioService;
    /**
     * serviceBound becomes true only when the connection callback arrives, while serviceStarted
     * marks that a bind was requested. onStop unbinds on serviceStarted because the callback may
     * not have come yet.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * These flags decide which context menu entries are added and which selections are acted on.
     * They are all initialised to true and nothing in the class changes them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    private TextView currentTimeView;
    /**
     * Phase of the blinking time label; BlinkTimer flips it on every tick.
     */
    private boolean blinkVisible = false;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    /**
     * Created with the activity on the main thread, so its posts run on the UI thread;
     * showTrackInfo relies on this when it is called from background callbacks.
     */
    private final Handler handler = new Handler();
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Starting tint for controls; applyThemeColors replaces it in onCreate and again when the
     * toolbar swatch is ready.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int toolbarColor;
    private Toast toast = null;

    /**
     * Screen rotation captured at creation, or -1 when no display is available.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is cleared
     * after one use in onServiceConnected or refreshAdapter.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to start track 0 once both the service and the playlist are available; onCreate
     * resets it to false.
     */
    private boolean resumePending;
    /**
     * Set when the framework asks to retain a non-configuration instance, and cleared again in
     * onPause.
     */
    private boolean retainingInstance;

    // Toggles the current time label on and off while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick applies the current phase and then flips it, so the first tick after
        // blinkVisible is false hides the label and the next tick shows it.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The connection to AudioService matches the two playlists and runs any auto-play or resume
     * that was waiting for the service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder holds a reference to the service; if get() yields null, the null checks
            // below skip the playlist matching.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlayerControls();
            // Blinking restarts on reconnect when the service is paused on this playlist, so a
            // paused state set while away still shows.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Both objects must exist before the two playlists can be matched.
            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty list that isSameAs ours, the activity
                // adopts the service's instance, so the current index and shuffle order come from
                // playback. A different non-empty list is left alone, and an empty or missing one
                // is replaced by ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {

                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        // Rebinding the adapter is needed because the rows still point at the
                        // activity's old playlist object.
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit AutoPlayTrack takes precedence over a pending resume. Both are
                // cleared here so they cannot fire again in refreshAdapter.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePending = false;
                } else if (resumePending) {
                    playTrack(0);
                    resumePending = false;
                }
            }
            // Icons follow the stored preferences, not the service's modes.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference, so later calls
            // still reach the old object until onDestroy nulls it.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService cacheService;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // Cache records are loaded from CACHE_FILENAME, then the activity-specific cache file
            // is passed to mergeAndDelete, and only after that does the first sync run, so it sees
            // the combined records.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.loadCache(CACHE_FILENAME);

            cacheService.mergeAndDelete("Audio480738_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // Drops the cached state object together with the binding.
            cacheState = null;
        }
    };

    private CacheSyncTask cacheSyncTask;
    private AudioCacheManager cacheState;

    /**
     * Starts a fresh pass of the cache sync task, cancelling one still running.
     */
    private void startCacheSync() {
        // AsyncTask instances run only once, so each sync creates a fresh task; cancel(true) stops
        // the loop of the previous one at its next isCancelled check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The activity must be set before execute because doInBackground and onPostExecute read
        // every field through it.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    @Override
    protected void onDestroy() {
        // Cancels any info fetch so its callback cannot post a dialog to a destroyed activity,
        // then drops the pending item and the service reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio480738_activity_title);
    }

    /**
     * Builds "audio_event" from two literals.
     */
    private static String getEventName() {
        return ("Audio".toLowerCase() + "_" + "event");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts from the services and the playlist manager all come through this
        // manager; onStart registers on it and onStop unregisters.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio480738_activity_title);

        // The controls layout is inflated into the stub at runtime. When the layout has no stub,
        // the controls are expected to be in the layout already and the lookups below simply find
        // them or get null.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID makes the inflated root keep the id from its own layout and not take the
            // stub's id.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when still null; the later null checks let layouts without
        // some controls work.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        playlistView = (RecyclerView) findViewById(R.id.recycler);

        // Fixed size lets RecyclerView skip re-measuring itself when rows change, which the many
        // notifyDataSetChanged calls trigger.
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Resolved once; the app name is the share fallback when no track text is available.
        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameResId(this);
        }

        // Set when a pending info fetch is restored, so the playlist load below uses a zero max
        // age.
        boolean trackInfoRestored = false;

        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState exactly, or the
            // restored value is null or false.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                trackInfoRestored = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Putting the restored text back at once avoids a blank title until the service
            // reports again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // A spinner requested before the configuration change is started again once the
            // options menu is created.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A launching intent can name a track to play; it is held until the service and the
            // playlist are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        resumePending = false;

        // When the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so nothing is started here.
        if (!Audio480738_PlaylistManager.isLoadingOrExpanding(this)) {

            // Whether the track types and files describe a list that must be expanded by the
            // playlist manager.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio480738_track_types, R.array.Audio480738_track_files);

            if (playlistExpandable) {
                // Max age is 0 while the info dialog is showing or an info fetch was restored.
                // Otherwise it is 24 * 60 * 60 * 1000 = 86,400,000 ms, and it is sent as the
                // MAX_AGE_MILLISECS extra of the load request.
                long maxAgeMillis = 0L;

                // Expandable lists always offer the refresh menu item.
                refreshNeeded = true;

                if (!showingTrackInfo && !trackInfoRestored) {
                    maxAgeMillis = (24 * 60 * 60 * 1000L);
                }

                loadPlaylist(maxAgeMillis);
            } else {

                // Non-expandable lists are built synchronously from the four resource arrays, with
                // the saved modes and this class's name as the playlist id that the matching
                // checks use.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.folder = PLAYLIST_FOLDER;
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio480738_track_files, R.array.Audio480738_track_titles, R.array.Audio480738_track_descriptions, R.array.Audio480738_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getSavedShuffleMode();
                trackBuilder.repeatMode = getSavedRepeatMode();
                trackBuilder.playlistId = getClass().getName();
                playlist = trackBuilder.build();
                refreshAdapter();
            }
        } else {

            // On a fresh start during a manager operation, expandability is recomputed; on
            // recreation the saved flags are already in place.
            if (savedInstanceState == null) {

                playlistExpandable = Playlist.isExpandable(this, R.array.Audio480738_track_types, R.array.Audio480738_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expand in progress keeps the refresh spinner going; PLAYLIST_EXPANDED or an
            // expand error stops it.
            if (Audio480738_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // Hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        View contentAd = findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, ((LinearLayout) contentAd));

        // Display lookup may return null, in which case the rotation stays -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 asks applyThemeColors to take the text colour from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on every start, so a preference change made while the activity was stopped takes
        // effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding does not run the intent as a start command; the START action and the player-type
        // extra travel only in the bind intent. serviceStarted is set first so a second onStart
        // before the connection arrives does not bind twice.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent startIntent = new Intent("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Unlike the audio service flags, cacheBound takes bindService's return value, so a
            // failed bind is retried on the next start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created once per start and nulled in onStop, which keeps registration and
        // unregistration paired.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.broadcast.STATE_CHANGED");
            filter.addAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.broadcast.POSITION_CHANGED");
            filter.addAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.broadcast.TRACK_CHANGED");
            filter.addAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.broadcast.ERROR");
            // DEFAULT category matches the broadcasts sent for these actions.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {

            IntentFilter filter = new IntentFilter("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480738.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480738.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480738.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480738.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480738.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Draws the idle state at once; onServiceConnected calls it again when the service
        // arrives.
        updatePlayerControls();
    }

    /**
     * Redraws the seek bar, the time labels, the title and the play/pause buttons from the service
     * when it holds this playlist, and resets them all otherwise. The seek bar is looked up again
     * because onStop nulls it.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                // Without a current track the bar stays enabled but at zero.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // An existing title is kept unless there is none yet or it shows the no_track
                    // text, so an error or status message is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    String currentTimeText;
                    // The service reports -1 when it has no position yet, shown as 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        currentTimeText = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the once-a-second updater only while playing; it reschedules itself
                    // until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every redraw. Only drags by the user seek the
                // service, so setProgress calls from the updater do not cause seeks.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Idle state: playback controls disabled, zero times, no_track title, blinking stopped
            // and rows redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys here must match those read in onCreate; pendingTrack is written only when set, so a
        // missing key restores null.
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Scroll position is captured only while the dialog is showing, because trackInfoView may
        // belong to a dialog that is already gone.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the scroll position and the playback summary every time the activity leaves the
        // foreground.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state before the default result is
        // returned.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved when the activity stops, unless the manager is already
        // saving or expanding; such an operation writes the file itself.
        if (playlistExpandable && !Audio480738_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync task reads service fields, so it is stopped before the bindings are released.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding is keyed on serviceStarted because a bind may have been requested without its
        // connection arriving yet.
        if (serviceStarted) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Every receiver is unregistered and nulled, so onStart registers a fresh set.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next updates look them up again, which ends the progress
        // updater at its next run when seekBar is null.
        titleView = null;
        seekBar = null;
        // Removes the refresh spinner; progressWhenReady is cleared too.
        stopProgress();

    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists depend on the manager's state. After an EXPANDED status the list
        // is expanded again; after SAVED it is reloaded with a one-day max age (86,400,000 ms).
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistManagerStatus status = Audio480738_PlaylistManager.getStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {

                long maxAgeMillis = (24 * 60 * 60 * 1000L);
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyColor) {
        // A swatch of -1 means none, and the controls keep their background; the body colour is
        // still applied.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(bodyColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When shown, share is always an action button with the share icon; otherwise it is
        // removed from the menu.
        if (shareMenuVisible) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {

                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareMenuItem != null) {

                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Refresh exists only when refreshNeeded. A spinner requested earlier through
        // progressWhenReady is started now that the item exists.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startProgress();
            }
        } else {
            // Clearing refreshItem makes startProgress record a request, not change a removed
            // item.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class gets the inflater and menu to add its own items.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked entries in the shuffle and repeat submenus are taken from preferences every
        // time the menu opens.
        final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            final SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                final MenuItem currentShuffleMenuItem = shuffleMenu.findItem(id);
                if (currentShuffleMenuItem != null) {
                    currentShuffleMenuItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            final SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // Starts at the off entry in case the mode matches no case.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                final MenuItem currentRepeatMenuItem = repeatMenu.findItem(id);
                if (currentRepeatMenuItem != null) {
                    currentRepeatMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // allowParent decides whether the base class also handles the item; cases that consume the
        // item set it to false.
        int itemId = item.getItemId();
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean allowParent = true;

        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                allowParent = false;
                break;

            // The scroll position is saved before the expand replaces the playlist, so
            // refreshAdapter can scroll back to it.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                allowParent = false;
                break;

            // Repeat items are consumed only when a playlist exists; without one they fall through
            // to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    allowParent = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    allowParent = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    allowParent = false;
                }
                break;

            // Shuffle items leave allowParent true, so the base class is also offered them after
            // the mode changes.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            // Share text is built from the service's now-playing text plus a shareable URL when
            // the service has a track. Otherwise it comes from the local current item through
            // getNowPlayingText, and an empty result falls back to "listening to" with the app
            // name.
            case R.id.share: {
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {

                    String trackTitle = audioService.getNowPlayingText();
                    // For a now-playing text "Song" with a shareable URL u, the result is
                    // listening_to formatted with "Song", then a space, then u.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentAudioItem = audioService.getCurrentItem();
                    if (currentAudioItem != null) {
                        if (currentAudioItem.hasShareableUrl()) {

                            if (nowPlayingText.length() > 0) {
                                nowPlayingText += " ";
                            }
                            nowPlayingText += currentAudioItem.url;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used when nothing is loaded in the service but the local list has a selected
                    // track.
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlayingText = getNowPlayingText(audioItem);
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                allowParent = false;
            }
            break;

            case R.id.stop:
                // Stop is sent as a start command to the service's class and not called on the
                // bound object, so it goes through the same action handling as the notification
                // controls.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                allowParent = false;
                break;
        }

        // Only unhandled items reach the base class, and its result is passed on.
        if (allowParent) {

            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Builds share text for one item: the title with a bracket of the non-empty fields among
     * artist, album and year, a space and the URL when the item allows sharing it, or only the URL
     * when there is no title. The result is always wrapped in listening_to.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // For title "Song", artist "A", no album and year "1999", the text becomes "Song
                // (A, 1999)"; with only an album "B" it becomes "Song (B)".
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                nowPlayingText = title;
                if (audioItem.hasShareableUrl()) {

                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.url;
                }
            } else {
                // Without a title, the raw URL is the whole text, and it is used even when the
                // item is not shareable.
                String uri = audioItem.url;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = audioItem.url;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Button clicks are told apart by view id. Play, pause and stop are sent as service commands,
     * prev and next go to the service when it holds this list and otherwise move the local
     * selection, and the two indicators cycle the modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The service gets this playlist before the play command, so the track index
                    // in the intent refers to this list; with no playlist the index is 0.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // When the service holds this list it changes track. Otherwise only the local
                // selection moves and the rows redraw, without starting playback.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle based on the stored mode, not on the
                // playlist's field.
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {

                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {

                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a
                // toast for each step.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Group ids encode the action and the item id encodes the track position;
        // onContextItemSelected decodes both. Nothing is added for an invalid position.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Group 6 opens track info; it is offered only when the item itself exists.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed) {
                // The ringtone entry also requires telephony, which setTone checks again before
                // setting a ringtone.
                if (hasTelephony()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Items with id -1 do not come from the per-track menu and go to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:

                if (ringtoneAllowed) {
                    // Tone setting needs two grants: write-settings first (here or after the
                    // system screen), then external storage inside setToneWithPermission.
                    if (canWriteSettings()) {
                        setToneWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
                break;

            case 2:

                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setToneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
                break;

            case 3:

                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setToneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
                break;

            // Shares the text for the chosen track; errors show a toast and the item is still
            // reported as handled.
            case 4: {

                if (shareAllowed) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String nowPlayingText = getNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        return true;
                    }
                }
            }
            break;

            case 6:

                // Setting pendingTrack before showDialog is what lets onPrepareDialog know which
                // track to fetch.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();

                        pendingTrack = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                return true;

            // Download then play, for cacheable non-live items. A play PendingIntent carrying the
            // index, playlist id, manager prefix, title and a reload PendingIntent is given to the
            // cache service, which can fire it once the file is ready. When the cache service is
            // not bound, the same request goes out as a DOWNLOAD start command.
            case 11:

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {

                        // Each PendingIntent gets its own request code from the generator. With
                        // flags 0, a matching intent with the same code would return an existing
                        // PendingIntent and keep its old extras.
                        int requestCode = RequestCodeGenerator.next();

                        Playlist nowPlayingPlaylist = playlist;
                        String trackTitle = audioItem.title;
                        Intent playIntent = new Intent("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.audio.action.PLAY", null, this, AudioService.class);

                        playIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.PLAYER_TYPE", 0);
                        if (nowPlayingPlaylist != null) {
                            playIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.PLAYLIST_ID", nowPlayingPlaylist.id);
                        }
                        playIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.PLAYLIST_MANAGER_PREFIX", Audio480738_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {

                            playIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.TITLE", trackTitle);
                        }
                        // The load intent lets the play request reload the saved playlist by file
                        // name.
                        Intent loadIntent = Audio480738_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

                        PendingIntent pendingLoadIntent = PendingIntent.getService(
                                this, RequestCodeGenerator.next(), loadIntent, 0);

                        playIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                        final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.url, false, true, pendingIntent);
                            } else {
                                Intent cacheItemIntent = new Intent("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheItemIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.FROM_URI", audioItem.url);
                                cacheItemIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.AUTOPLAY", true);
                                cacheItemIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheItemIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {

                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Plain download without autoplay, through the bound service or a DOWNLOAD start
            // command.
            case 12:

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.url);
                        } else {
                            Intent cacheItemIntent = new Intent("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheItemIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.FROM_URI", audioItem.url);
                            cacheItemIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.AUTOPLAY", false);
                            startService(cacheItemIntent);
                        }
                    }
                }
                return true;

            // Cancelling works only through the bound cache service; without it the selection is
            // still reported as handled.
            case 13:

                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {

                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                return true;

            // Deletes the cached copy, through the bound service or a DELETE start command.
            case 19:

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.delete(audioItem.url);
                        } else {
                            Intent cacheItemIntent = new Intent("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheItemIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.FROM_URI", audioItem.url);
                            startService(cacheItemIntent);
                        }
                    }
                }
                return true;

            // Groups 14 and 15 both play the chosen track.
            case 14:

            case 15:

                playTrack(itemId);

                getEventName();
                getActivityTitleForAnalytics();

                return true;

            // Pause and stop act only when the chosen row is the current track of the list the
            // service is playing; otherwise they fall to the final return true.
            case 16:

                if (audioService != null && playlist != null) {
                    boolean isPlayingList = playlist.isSameAs(audioService.getPlaylist());
                    if (isPlayingList && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;

            case 17:

                if (audioService != null && playlist != null) {
                    boolean isPlayingList = playlist.isSameAs(audioService.getPlaylist());
                    if (isPlayingList && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;

            // Restart from the beginning: the current track is sought to 0 and its cache progress
            // reset, while another track only has its stored progress reset. The rows then redraw.
            case 18: {

                if (audioService != null && playlist != null) {
                    boolean restartNeeded = false;
                    boolean isPlayingList = playlist.isSameAs(audioService.getPlaylist());
                    if (isPlayingList && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUrl(itemId), 0);
                        }
                        restartNeeded = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUrl(itemId), 0);
                        restartNeeded = true;
                    }

                    // If the adapter is missing, the switch still ends in the final return true.
                    if (restartNeeded) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen the grant is checked again. A pending request
        // then moves on to the storage permission step, and a refusal clears it.
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:

                if (canWriteSettings()) {
                    if (permissionRequest != -1 && permissionTrackIndex != -1) {
                        setToneWithPermission(permissionRequest, permissionTrackIndex);
                    }
                } else {
                    permissionRequest = -1;
                    permissionTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the tone group (1, 2 or 3), mapped here to the RingtoneManager type.
        // The pending request is cleared afterwards whatever the outcome.
        switch (requestCode) {
            case 1:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequest = -1;
        permissionTrackIndex = -1;
    }

    // Request codes: 1 = ringtone, 2 = notification sound, 3 = alarm sound
    private void setToneWithPermission(final int toneType, int trackIndex) {
        // Records the request first so the permission callbacks can find the track. Without the
        // storage permission it either shows a rationale dialog or asks directly, using the tone
        // group as the request code; with the permission it sets the tone straight away and clears
        // the request.
        permissionRequest = toneType;
        permissionTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final android.content.DialogInterface.OnClickListener onClickListener = new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored permissionRequest as the request code, which
                                // equals toneType here.
                                ActivityCompat.requestPermissions(Audio480738.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:

                            default:
                                // Negative deliberately falls through to the default, so any
                                // answer other than OK abandons the request.
                                permissionRequest = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };

                final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        permissionRequest = -1;
                        permissionTrackIndex = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
            } else {

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, toneType);
            }
        } else {
            // Maps group ids to RingtoneManager types: 1 is TYPE_RINGTONE, 2 is TYPE_NOTIFICATION,
            // 3 is TYPE_ALARM.
            switch (toneType) {
                case 1:
                    setTone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequest = -1;
            permissionTrackIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(final int toneType, int trackIndex) {
        // Stores the request, then explains and offers the system write-settings screen for this
        // package; the result comes back through onActivityResult with
        // REQUEST_CODE_WRITE_SETTINGS.
        permissionRequest = toneType;
        permissionTrackIndex = trackIndex;

        final android.content.DialogInterface.OnClickListener onClickListener = new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.priveria.dj.wik.wikwik.wikwikwik.terbaru"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    // Negative and any other button end the request, as does cancelling the
                    // dialog.
                    case DialogInterface.BUTTON_NEGATIVE:

                    default:
                        permissionRequest = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        };

        final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                permissionRequest = -1;
                permissionTrackIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Each managed dialog is built once per id and reused; content changes belong in
        // onPrepareDialog.
        switch (id) {
            case DIALOG_TRACK_INFO:

                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Both OK and cancel clear the flag, so the dialog is not treated
                                // as open after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();

            case DIALOG_PROGRESS:

                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next showDialog builds
                // a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section's heading, rule and text are shown only when its string is non-empty and
        // hidden with GONE otherwise, so empty fields take no space.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {

                    // An empty title shows the track_has_no_title text.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted because the ScrollView has no laid-out content
                            // yet while the dialog is being prepared.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // Preparing the progress dialog starts the fetch for pendingTrack: live streams fetch
            // HTML metadata, asset tracks read their file descriptor, and other tracks fetch
            // remotely. Every path ends in showTrackInfo.
            final AudioItem trackItem = pendingTrack;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    String htmlUrl = trackItem.url;
                    // The fetch is skipped when the URL is null or equals the last URL that gave
                    // empty metadata, and the dialog opens with empty metadata.
                    if (!differsFromLastBadHtml(htmlUrl)) {

                        showTrackInfo(trackItem, TrackMetadata.empty());
                        return;
                    }

                    pendingTrack = trackItem;

                    ItemDataLoader.LoadCallback htmlCallback = new ItemDataLoader.LoadCallback() {
                        @Override
                        public void onLoaded(final TrackMetadata metadata) {
                            // Compared by identity with the shared empty instance; an empty result
                            // records the URL so later requests for it skip the fetch.
                            if (metadata == TrackMetadata.empty()) {
                                lastBadHtml = trackItem.url;
                                showTrackInfo(trackItem, TrackMetadata.empty());
                            } else {
                                showTrackInfo(trackItem, metadata);
                            }
                        }
                        @Override
                        public void onError(final String url, final int code) {
                        }
                    };

                    HtmlFetchTask htmlFetchTask = new HtmlFetchTask(htmlCallback);
                    trackInfoTask = htmlFetchTask;
                    htmlFetchTask.execute(htmlUrl);
                } else {
                    pendingTrack = trackItem;

                    // The callback shows the item's own title and description with empty metadata,
                    // whatever TrackInfo it receives.
                    InfoListener callback = new InfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo trackInfo) {
                            showTrackInfo(trackItem, TrackMetadata.empty());
                        }
                    };

                    if (trackItem.isAsset()) {
                        AssetLoadTask assetLoadTask = new AssetLoadTask(callback);
                        trackInfoTask = assetLoadTask;

                        try {

                            String assetName = trackItem.url;
                            // Asset paths are resolved against the playlist's folder, or
                            // PLAYLIST_FOLDER when there is no playlist. An empty folder leaves
                            // the name as it is, so "a.mp3" in folder "F" becomes "F/a.mp3".
                            String folderName = playlist != null ? playlist.folder : PLAYLIST_FOLDER;
                            if (folderName != null && !"".equals(folderName)) {
                                assetName = folderName + "/" + assetName;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(assetName);

                            assetLoadTask.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(trackItem, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {

                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteInfoTask;

                        remoteInfoTask.execute(trackItem.url);
                    }
                }
            } else {

                // With nothing pending, the dialog is removed in a posted runnable, after the
                // current prepare call has returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }
            }
        }
    }

    // Tone types: 1 = ringtone, 2 = notification sound, 4 = alarm sound
    private void setTone(int trackIndex, int toneType) {
        // Checks in order that external storage is mounted, the index is valid, the item is not a
        // live stream, and a ringtone has telephony. It then hands the item, its folder and the
        // type to SetRingtoneService; each failure shows a toast instead.
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getToneTypeName(toneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (audioItem != null) {

                if (audioItem.type.isLiveStream()) {

                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getToneTypeName(toneType)), Toast.LENGTH_LONG).show();
                    return;

                } else if (!hasTelephony() && toneType == RingtoneManager.TYPE_RINGTONE) {

                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.SetRingtoneService.RINGTONE_TYPE", toneType);

                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types and throws IllegalArgumentException for
     * anything else, such as the raw group id 3.
     */
    private String getToneTypeName(int toneType) {
        switch (toneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + toneType);
        }
    }

    private void playTrack(int trackIndex) {
        // The local selection changes even when playback cannot start, so the list still
        // highlights the chosen row.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        // The item comes from the adapter, so nothing plays before refreshAdapter has set one up.
        AudioItem audioItem = (adapter != null ? adapter.getItem(trackIndex) : null);
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);
                // Nulling the title view makes the next setTrackTitle look it up again.
                titleView = null;
                // If the connection is not up yet, the play intent is also used to bind, and
                // onServiceConnected then redraws the controls.
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerControls();

                }
            }
        }
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
        // absent.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean canWriteSettings() {

        // Before API 23 (M) no runtime grant exists for writing settings, so it returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void startProgress() {
        // With the refresh item available, a spinner replaces it and nothing is remembered.
        // Otherwise progressWhenReady stays true until onCreateOptionsMenu can show it.
        boolean progressWhenReady = true;
        if (refreshItem != null) {

            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressWhenReady = false;
        }
        this.progressWhenReady = progressWhenReady;
    }

    private void stopProgress() {
        if (refreshItem != null) {

            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        this.progressWhenReady = false;
    }

    /**
     * Private preferences for the shuffle and repeat modes, shared by every instance of this
     * activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private void applyThemeColors(int bodyColor) {
        // -1 means the colour is taken from the toolbar theme's primary text colour; without a
        // toolbar theme, primaryColor keeps its earlier value.
        if (bodyColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                bodyColor = ThemeUtils.primaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = bodyColor;
            }
        } else {
            primaryColor = bodyColor;
        }

        // The secondary colour defaults to the primary and is replaced by the theme's secondary
        // text colour derived from it when a toolbar theme exists.
        secondaryColor = primaryColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.secondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }
        // Transport icons and time and title texts get the primary colour, and the shuffle and
        // repeat indicators the secondary one; updateShuffleIcon and updateRepeatIcon re-tint
        // those indicators by mode.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is stored even when the view is missing, so the text is still saved and
        // restored.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // The mode goes to the service, then the local playlist, the icon and preferences; commit
        // writes synchronously, so the mode is on disk before the toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // The local list is reshuffled each time shuffle is chosen. The service's list is
        // reshuffled only when there is no local list or hasSameOrder reports that its order
        // differs from ours.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    // Hands a newly loaded playlist to the service, keeping the current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's list is a different object from the activity's (the callers set
        // playlist to newPlaylist first), the service's current track is looked for in the new
        // list and selected there. A list that is not isSameAs the new one makes the method return
        // without changing the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // If the service's index is -1 or no longer points at the item it is playing,
                    // the item is searched in the new list, first as an item and then by URL. For
                    // example, a track now at position 5 of the new list becomes index 5, and no
                    // match leaves the new list's index as it was.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so its rows show the
                // correct state.
                newPlaylist.playbackState = audioService.getState();
            }
            // With no service playlist at all, the new list is simply handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void savePlaylist() {
        // The playlist is given to the manager through a static setter before the start command,
        // so it must be set first for the save to write the current list.
        Intent savePlaylistIntent = new Intent("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480738.PlaylistManager.action.SAVE", null, this, Audio480738_PlaylistManager.class);

        savePlaylistIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio480738_PlaylistManager.setCurrentPlaylist(playlist);

        startService(savePlaylistIntent);
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter starts an
        // expand.
        Intent loadPlaylistIntent = new Intent("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480738.PlaylistManager.action.LOAD", null, this, Audio480738_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadPlaylistIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadPlaylistIntent);
    }

    private void expandPlaylist() {

        // Builds an empty shell playlist with folder, modes and id, and publishes it to the
        // manager. The intent tells the manager which resource arrays to expand it from and to
        // save afterwards. The application context is used for the intent, and the spinner runs
        // until PLAYLIST_EXPANDED or an expand error.
        Intent expandPlaylistIntent = new Intent("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480738.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio480738_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.folder = PLAYLIST_FOLDER;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.playlistId = getClass().getName();
        Playlist newPlaylist = builder.build();
        Audio480738_PlaylistManager.setCurrentPlaylist(newPlaylist);

        expandPlaylistIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio480738_track_files);
        expandPlaylistIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio480738_track_titles);
        expandPlaylistIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio480738_track_descriptions);
        expandPlaylistIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio480738_track_types);
        expandPlaylistIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandPlaylistIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);

        startProgress();
    }

    private void refreshAdapter() {
        // Called before onCreate has set up the view, it does nothing.
        if (playlistView == null) return;

        if (playlistView.getAdapter() == null) {
            // The first call builds the adapter and later calls only swap its playlist.
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio480738));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the first fully visible row saved by savePlaybackState, or to the top
        // when none was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Pending auto-play or resume runs only with both the playlist and the service present;
        // otherwise it waits for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingList = playlist.isSameAs(audioService.getPlaylist());
                // An auto-play request is honoured only while the service is stopped, or paused on
                // a different list, so a track already playing is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingList)) {

                    playTrack(autoPlayTrack);
                }
                // The auto-play request is cleared even when the service state kept it from
                // playing.
                autoPlayTrack = -1;
            } else if (resumePending) {
                boolean isPlayingList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingList)) {

                    playTrack(0);
                }
            } else {
                // With nothing pending there is no flag to clear.
                return;
            }
            resumePending = false;
        }
    }

    private void updatePlayPauseButtons(boolean isActive) {

        // Pause shows only when playback is active and on this playlist; exactly one of the two
        // buttons is visible.
        isActive = (isActive && isPlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {

            if (isActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void stopBlinking() {
        // Needs the time view to have been looked up, and leaves the label visible when it stops.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private Runnable progressUpdater = new Runnable() {
        // Refreshes the bar and the current time, then reschedules itself every 1000 ms while the
        // service reports playing. It stops when playback stops or onStop has nulled seekBar.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    String currentTimeText;
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        currentTimeText = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(seekPosition);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private boolean isPlayingPlaylist() {
        // True whenever the service holds a list that isSameAs ours, whether that list is playing,
        // paused or stopped.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private void savePlaybackState() {

        // Records the first fully visible row (0 when none), plus the playlist's playback state
        // name and current index, in the activity's private preferences.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        // Reads the stored name with OFF as the default. A stored name that matches no constant
        // makes valueOf throw, and the playlist, service and OFF fallbacks apply only when the
        // preferences object is null.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeString = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        // Same lookup for the shuffle mode, with SEQUENTIAL as the default and the same valueOf
        // failure for an unknown name.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeString = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // One-track repeat uses its own icon. OFF and the default use the secondary tint and the
        // active modes the primary one; the final setColorFilter with SRC_IN replaces any filter
        // set in a case.
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            int tintColor = 0;
            switch (repeatMode) {
                case OFF:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = secondaryColor;

                    break;

                case ONE_TRACK:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = primaryColor;
                    break;

                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int baseColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatImageView.setColorFilter(baseColor);
                    tintColor = primaryColor;

                    break;

                default:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = secondaryColor;
                    break;
            }
            repeatImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // Shuffle on is tinted with the primary colour, and off, or any other mode, with the
        // secondary colour.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int tintColor = 0;
            switch (shuffleMode) {
                case SHUFFLE:
                    tintColor = primaryColor;

                    break;

                case SEQUENTIAL:

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = secondaryColor;
                    break;
            }
            shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private boolean differsFromLastBadHtml(String htmlUrl) {
        // False for a null URL or one equal to lastBadHtml; true means a fetch is worth trying.
        return (htmlUrl != null && !htmlUrl.equals(lastBadHtml));
    }

    private void showPermissionDialog(String message, android.content.DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons, and the `which` argument tells OK from cancel;
        // cancelling the dialog goes to the separate cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // A single Toast is reused, so quick taps on the mode buttons replace the text and do
            // not queue several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showTrackInfo(final AudioItem trackItem, final TrackMetadata trackMetadata) {
        // Fetch state is cleared at once on the calling thread, which may be a background
        // callback, while all dialog work is posted to the main thread.
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);

                    if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // With metadata, the title is the item title, two line separators and the
                        // stream title. For item "Radio" and stream title "Song" this gives
                        // "Radio", a blank line, then "Song"; an empty stream title leaves just
                        // "Radio".
                        trackInfoTitle = (trackMetadata.getStreamTitle().length() > 0 ? trackItem.title + lineSeparator + lineSeparator + trackMetadata.getStreamTitle() : trackItem.title);
                        // The server summary lists online or offline status, current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = getString(
                                trackMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, trackMetadata.bitrate);
                    } else {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always empty here, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = trackItem.description;
                    // A new dialog starts at the top, unlike a restored one.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBadHtml(trackItem.url);
                }
            });
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts about a list other than ours are ignored entirely.
            String action = intent.getAction();
            if (!isPlayingPlaylist()) return;

            if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.STATE");
                intent.getIntExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.PLAYER_TYPE", 0);
                // The state name must be a PlaybackState constant; valueOf throws for an unknown
                // or missing name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopped blanks the title unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {

                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button and resets the time, before
                        // playback actually starts.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // Playing redraws everything, which also restarts the once-a-second
                        // progress updater.
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // Every state change re-runs the cache sync so PLAYING, STREAMING and PAUSED marks
                // follow the service.
                startCacheSync();
            } else if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position changes are applied only while the seek bar reference is set.
                    int seekPosition = intent.getIntExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. While stopped, a title that shows something
                // other than no_track is blanked, and the new text is not shown.
                String text = intent.getStringExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.broadcast.ERROR".equals(action)) {
                // Service errors replace the track title; a null message leaves it as it was.
                String error = intent.getStringExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles playlist manager outcomes: a loaded or expanded list replaces ours and is
            // synced to the service, a missing saved list starts an expand, and errors may stop
            // the spinner.
            String action = intent.getAction();

            if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480738.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, because afterwards it would compare
                // against the new object: the list counts as ours when the service has none or
                // holds one that isSameAs the old one.
                boolean isPlayingList = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist updatedPlaylist = Audio480738_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    // The loaded list gets the stored modes, so preferences win over whatever was
                    // saved with the list.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // The loaded list is saved again straight away with these modes applied.
                    savePlaylist();

                    // Only a service that was on our list, or on none, is switched to the new
                    // object.
                    if (isPlayingList) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;

                    }

                    updatePlayerControls();
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480738.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No usable saved list, so it is rebuilt from the resource arrays.
                expandPlaylist();

            } else if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480738.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as after a load, but without saving, since the expand request
                // already asked the manager to save afterwards.
                boolean isPlayingList = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist updatedPlaylist = Audio480738_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (isPlayingList) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Runs even when the manager gave no playlist, so the spinner never stays on.
                stopProgress();

            } else if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480738.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480738.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name must be a PlaylistManagerStatus constant; only an expand error
                // stops the spinner.
                String statusName = intent.getStringExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:

                            break;

                        case ERROR_EXPANDING:

                            stopProgress();
                            break;

                        case ERROR_SAVING:

                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Checks the cache records against the files on disk and the service's state for each track
     * off the UI thread, and returns whether anything changed so onPostExecute can redraw the
     * rows. It reads activity fields directly, so the activity must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio480738 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {

            boolean changed = false;
            // Nothing is checked until both the playlist and the bound cache service exist; the
            // result is then false.
            if (activity.playlist != null && activity.cacheService != null) {

                boolean networkOnline = NetworkUtils.isOnline();
                boolean autoDownloadAllowed = NetworkUtils.isAutoDownloadAllowed();
                if (activity.audioService != null) {

                    boolean isPlayingList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another list is playing, AudioItem.empty() stands for "no current
                    // item", so no track of ours matches it.
                    AudioItem audioItem = isPlayingList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    // The loop checks isCancelled on each track, so startCacheSync or onStop can
                    // end a pass early.
                    for (int index = 0; index < size && !isCancelled(); index++) {

                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String itemUri = item.url;

                            boolean isSameAudioItem = item.isSameAs(audioItem);
                            if (activity.cacheService.isCached(itemUri)) {

                                CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                                // A file counts as present only when the network is online and the
                                // named file exists; otherwise the record is marked not cached.
                                if (cacheItem.cached) {

                                    boolean inCache = false;
                                    if (networkOnline && activity.cacheService != null) {

                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {

                                            String filePath = activity.cacheService.getCachePath(cacheItem.fileName);

                                            if ((new File(filePath)).exists()) {

                                                inCache = true;
                                            }
                                        }
                                    }
                                    if (!inCache) {
                                        activity.cacheService.setCached(itemUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A download marked DOWNLOADED but not cached is confirmed
                                    // when its file is found and reset to NONE when it is not;
                                    // either way it counts as a change.
                                    boolean inCache = false;
                                    if (networkOnline && activity.cacheService != null) {

                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {

                                            String filePath = activity.cacheService.getCachePath(cacheItem.fileName);

                                            if ((new File(filePath)).exists()) {

                                                inCache = true;
                                            }
                                        }
                                    }
                                    if (inCache) {
                                        activity.cacheService.setCached(itemUri, true);
                                    } else {
                                        activity.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;

                                // Queued items start downloading only when auto-download is
                                // allowed and the item is cacheable and not live.
                                if (autoDownloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {

                                        activity.cacheService.download(item.url);
                                    }

                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {

                                    // A PLAYING or STREAMING mark left on a track that is no
                                    // longer current on our list is changed to STOPPED.
                                    if (!isPlayingList || !isSameAudioItem) {

                                        activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and left alone when stopped.
                            if (isPlayingList && isSameAudioItem) {

                                if (activity.audioService.isPlaying()) {

                                    CacheItem.CacheState state = activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;

                                    activity.cacheService.setStatus(itemUri, state);
                                    changed = true;

                                } else if (activity.audioService.isPaused()) {

                                    CacheItem.CacheState state = CacheItem.CacheState.PAUSED;

                                    activity.cacheService.setStatus(itemUri, state);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; playback marks are left as they
                    // are.
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {

                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String itemUri = item.url;

                            if (activity.cacheService.isCached(itemUri)) {

                                CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                                if (cacheItem.cached) {

                                    boolean inCache = false;
                                    if (networkOnline && activity.cacheService != null) {

                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {

                                            String filePath = activity.cacheService.getCachePath(cacheItem.fileName);

                                            if ((new File(filePath)).exists()) {

                                                inCache = true;
                                            }
                                        }
                                    }
                                    if (!inCache) {
                                        activity.cacheService.setCached(itemUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean inCache = false;
                                    if (networkOnline && activity.cacheService != null) {

                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {

                                            String filePath = activity.cacheService.getCachePath(cacheItem.fileName);

                                            if ((new File(filePath)).exists()) {

                                                inCache = true;
                                            }
                                        }
                                    }
                                    if (inCache) {
                                        activity.cacheService.setCached(itemUri, true);
                                    } else {
                                        activity.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }

                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rows redraw on the UI thread only when something changed and the task was not
            // cancelled, since a cancelled pass may be stale.
            boolean changed = (Boolean) result;

            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
