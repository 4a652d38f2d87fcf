/*
 * Runs a playlist screen whose playback lives in AudioService and whose downloaded copies live in
 * AudioCacheService. onStart binds both services and registers local broadcast receivers, and
 * onStop saves, unbinds and unregisters them again. The playlist is either built straight from
 * resource arrays in onCreate or loaded and expanded by Audio480746_PlaylistManager, which hands
 * the result back through its static current playlist and a broadcast to PlaylistManagerReceiver,
 * which then syncs it into the service. Control and row taps send play, pause, stop, previous and
 * next intents to the service, while AudioServiceReceiver and progressUpdater push state, title
 * and position back into the controls. CacheSyncTask keeps each track's cache state in step with
 * the files on disk and with playback, and row context menus lead to sharing, track info, cache
 * actions and ringtone, notification or alarm settings.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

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
 * Serves as the click listener for the control buttons and as the item click and context menu
 * listener for PlaylistAdapter rows. Row positions travel as context menu item ids, and group ids
 * select the action in onContextItemSelected.
 */
public class Audio480746 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. Both sides must use
     * the same constant, or the track info dialog, the title and the refresh spinner state are
     * lost when the screen is recreated.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_BAD_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String STATE_TRACK_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Keys in the getPrefs file. Their values are enum name() strings, and getRepeatMode and
     * getShuffleMode turn them back with valueOf.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Folder given to every built playlist. When the playlist is null, onPrepareDialog also uses
     * it as the asset path prefix for asset tracks.
     */
    private static final String PLAYLIST_NAME = "Audio480746/playlist_911739_793900_480746";

    /**
     * Request code for the system write-settings screen, matched in onActivityResult to continue a
     * pending ringtone-type action.
     */
    private static final int REQUEST_CONFIRM_WRITE_SETTINGS = 50;
    /**
     * Group ids of the row context menu. The ringtone, notification and alarm ids also serve as
     * permission request codes, so onRequestPermissionsResult can switch on them directly. They
     * must therefore stay distinct from each other and from REQUEST_CONFIRM_WRITE_SETTINGS.
     */
    private static final int RINGTONE_MENU_GROUP_ID = 1;
    private static final int NOTIFICATION_MENU_GROUP_ID = 2;
    private static final int ALARM_MENU_GROUP_ID = 3;
    private static final int SHARE_MENU_GROUP_ID = 4;
    private static final int TRACK_INFO_MENU_GROUP_ID = 6;
    private static final int PLAY_CACHED_MENU_GROUP_ID = 11;
    private static final int DOWNLOAD_MENU_GROUP_ID = 12;
    private static final int CANCEL_DOWNLOAD_MENU_GROUP_ID = 13;
    private static final int PLAY_MENU_GROUP_ID = 14;
    private static final int PLAY_TEXT_MENU_GROUP_ID = 15;
    private static final int PAUSE_MENU_GROUP_ID = 16;
    private static final int STOP_MENU_GROUP_ID = 17;
    private static final int RESET_MENU_GROUP_ID = 18;
    private static final int DELETE_MENU_GROUP_ID = 19;

    private static boolean firstRun = true;
    /**
     * Static, so one reachability checker is shared by every instance of this screen.
     * isParentReachable uses it.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
    private int toolbarColor;
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy. Code that runs before the connection or
     * after destruction sees null, so every use is null-checked.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds the result of bindService in onStart and is set again on connection. onStop unbinds
     * only while it is true.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync runs at a time: startCacheSync cancels the previous task before starting a
     * new one, and onStop cancels the running one.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the track info description. onSaveInstanceState stores it and
     * onPrepareDialog restores it.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by dialog 2. showTrackInfo fills them, onPrepareDialog displays each non-empty
     * one, and the saved state carries them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is stored as a parcelable in the saved state, so the
     * restored dialog 3 starts the fetch again in onPrepareDialog.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info fetch. It is cancelled when dialog 3 is cancelled and in onDestroy, and cleared
     * when showTrackInfo delivers a result.
     */
    TrackInfoTask trackInfoTask;
    // last stream URL whose status page gave no track info
    volatile String lastBadHtml;
    /**
     * True when the track resources need expansion through the playlist manager. It decides
     * whether onCreate loads or builds the playlist, and whether onStop saves and onRestart
     * reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 plays once both the playlist and the service are ready.
     * refreshPlaylistView and onServiceConnected each clear it after acting.
     */
    private boolean startPlayOnLoad;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action of the options menu. It is null before the menu exists or when the menu has
     * no refresh item, and both spinner methods check for that.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed. onCreateOptionsMenu starts the
     * spinner when it sees it, and the saved state keeps it across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is set for expandable playlists, the only
     * ones that expandPlaylist can rebuild.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be on screen. The dialog's OK button and cancel listener
     * clear it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheManager cacheClient;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app name, resolved in onCreate while still -1. Share texts fall back to
     * this name.
     */
    int appNameRes = -1;
    /**
     * Menu group and row position of a ringtone-type action that is waiting for a permission. Both
     * are -1 when nothing waits, and every exit path of the permission flow resets them together.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single reused Toast, so quick toggles of shuffle or repeat replace the shown text instead
     * of queueing one toast per tap.
     */
    private Toast toast = null;
    /**
     * Tints for the control icons. applyThemeColors replaces both defaults from the toolbar theme
     * or the swatch colour.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop.
     * serviceStartRequested is true from a bindService call until onStop, so onStart does not bind
     * a second time while a connection is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * Gates for the row context menu entries. onContextItemSelected checks the same flags again
     * before it acts.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    /**
     * Visibility that the blinker gives the current time on its next tick. The blinker flips it on
     * each tick.
     */
    private boolean timeVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables touch
     * views on that thread even when showTrackInfo is called from a background callback.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track to play on start, taken from the launching intent's "AutoPlayTrack" extra, where -1
     * means none. Whichever runs first, onServiceConnected or refreshPlaylistView with a bound
     * service, plays it and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Connects the playlist screen to AudioService and merges the activity's playlist with the one
     * the service already holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected( final ComponentName name, final IBinder service ) {
            // The binder holds a reference to the service, and get() may return null. The null
            // checks that follow cover that case.
            audioService = (AudioService) ( (ServiceBinder) service ).serviceRef.get();
            serviceBound = true;
            // The UI refresh runs before the playlist sync below, so it reflects whatever playlist
            // the service held at connection time.
            refreshPlaybackUi();

            // A paused track of this playlist makes the current time blink, the same signal
            // AudioServiceReceiver gives on a Paused broadcast.
            if ( audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused ) {
                startTitleBlink();
            }

            if ( playlist != null && audioService != null ) {
                final Playlist servicePlaylist = audioService.getPlaylist();

                // If the service holds the same tracks, the activity adopts the service's
                // instance, so both share current index, order and state. If the service holds a
                // different non-empty playlist, it is left playing that one.
                if ( servicePlaylist != null && servicePlaylist.size() != 0 ) {
                    // adopt the service playlist when it holds the same tracks
                    if ( playlist.isSameAs( servicePlaylist ) ) {
                        playlist = servicePlaylist;
                        // Retries start over and auto-resume is switched off whenever this screen
                        // takes over the service's playlist.
                        audioService.retryCount = 0;
                        audioService.setAutoResume( false );

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.setPlaylist( servicePlaylist );
                        }
                    }
                }
                else {
                    // An empty or missing service playlist is replaced by this screen's playlist.
                    audioService.setPlaylist( playlist );
                    audioService.retryCount = 0;
                    audioService.setAutoResume( false );
                }

                // The auto-play request wins over startPlayOnLoad, and both are consumed here, so
                // refreshPlaylistView does not start playback a second time.
                if ( autoPlayTrackIndex >= 0 ) {
                    playTrack( autoPlayTrackIndex );
                    autoPlayTrackIndex = -1;
                    startPlayOnLoad = false;
                }
                else if ( startPlayOnLoad ) {
                    playTrack( 0 );
                    startPlayOnLoad = false;
                }
            }

            // Repeats the indicator update after the sync, because getShuffleMode and
            // getRepeatMode may fall back to the service once it is known.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected( final ComponentName name ) {
            serviceBound = false;
        }
    };
    /**
     * Connects AudioCacheService, loads its cache index and then starts a sync of the rows' cache
     * states.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected( final ComponentName name, final IBinder service ) {
            audioCacheService = (AudioCacheService) ( (ServiceBinder) service ).serviceRef.get();
            cacheServiceBound = true;
            // The shared cache file is loaded first and this screen's file is merged into it
            // afterwards. The sync runs last so it sees the combined entries.
            audioCacheService.loadCache( "audio_cache.dat" );
            audioCacheService.mergeAndDelete( "Audio480746_cache.dat" );
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected( final ComponentName name ) {
            cacheServiceBound = false;
            cacheClient = null;
        }
    };
    /**
     * Blinks the current time while a track of this playlist is paused by flipping its visibility
     * on each tick. stopTitleBlink stops it and leaves the time visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer( new Runnable() {

        @Override
        public final void run() {
            if ( currentTimeView != null ) {
                currentTimeView.setVisibility( timeVisible ? View.VISIBLE : View.INVISIBLE );
                timeVisible = !timeVisible;
            }
        }
    } );

    /**
     * Updates the seek bar and the current time once a second while playing.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if ( audioService == null ) {
                return;
            }

            if ( seekBar == null ) {
                return;
            }

            final int seekPosition = audioService.getPosition();

            // A position of -1 means the service has none, and the time then reads "0:00".
            if ( seekPosition != -1 ) {
                seekBar.setProgress( seekPosition );
                setCurrentTime( TimeFormatter.format( seekPosition ) );
            }
            else {
                seekBar.setProgress( seekPosition );
                setCurrentTime( "0:00" );
            }

            // The updater reposts itself only while playing, so it stops after a pause or stop.
            // refreshPlaybackUi posts it again when playback resumes.
            if ( audioService.isPlaying() ) {
                seekBar.postDelayed( progressUpdater, 1000L );
            }
        }
    };

    /**
     * Builds share text as title, then album, artist and year in brackets, then the URL when
     * shareable, all wrapped in the listening_to string. Example: title "Song", no album, artist
     * "Band", year "1999" gives "Song (Band, 1999)", and album "A" with year "Y" gives "Song (A,
     * Y)". Without a title, only a non-empty URL is used.
     */
    private String formatTrackDescription( final AudioItem audioItem ) {
        String description = "";

        if ( audioItem != null ) {
            final String titleString = audioItem.title;

            if ( titleString != null && titleString.length() > 0 ) {
                description = titleString;

                final String albumString = audioItem.album;
                final String artistString = audioItem.artist;
                final String yearString = audioItem.year;
                final boolean hasAlbumName = ( albumString != null && albumString.length() > 0 );
                final boolean hasArtistName = ( artistString != null && artistString.length() > 0 );
                final boolean hasYearName = ( yearString != null && yearString.length() > 0 );

                if ( hasAlbumName || hasArtistName || hasYearName ) {
                    description += " (";

                    if ( hasAlbumName ) {
                        description += albumString;

                        if ( hasArtistName ) {
                            description += ", " + artistString;
                        }

                        if ( hasYearName ) {
                            description += ", " + yearString;
                        }
                    }
                    else if ( hasArtistName ) {
                        description += artistString;

                        if ( hasYearName ) {
                            description += ", " + yearString;
                        }
                    }
                    else if ( hasYearName ) {
                        description += yearString;
                    }

                    description += ")";
                }

                // The URL is appended only in the titled branch. Untitled items already use the
                // URL as the whole description.
                if ( audioItem.hasShareableUrl() ) {
                    if ( description.length() > 0 ) {
                        description += " ";
                    }

                    description += audioItem.url;
                }
            }
            else {
                final String urlString = audioItem.url;

                if ( urlString != null && urlString.length() > 0 ) {
                    description = audioItem.url;
                }
            }
        }

        return getString( R.string.listening_to, description );
    }

    /**
     * Runs a ringtone, notification or alarm action once storage write permission is held. The
     * group and position are stored first, because a permission request ends later in
     * onRequestPermissionsResult, which reads pendingTrackIndex. Group ids other than the three
     * ringtone types do nothing.
     */
    private void checkStoragePermissionAndSet( final int menuGroupId, final int menuItemId ) {
        permissionRequestCode = menuGroupId;
        pendingTrackIndex = menuItemId;

        if ( ContextCompat.checkSelfPermission( this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {
            // When the platform asks for a rationale, the user confirms first. OK requests the
            // permission, and Cancel, other buttons or dismissing the dialog drop the pending
            // action.
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
                showConfirmDialog( getString( R.string.file_save_permission_request ), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick( final DialogInterface dlg, final int button ) {
                        switch ( button ) {

                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the menu group id, so
                                // onRequestPermissionsResult knows which ringtone type to set.
                                ActivityCompat.requestPermissions( Audio480746.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode );
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel( final DialogInterface dialog ) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                } );
            }
            else {
                ActivityCompat.requestPermissions( this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, menuGroupId );
            }

            // Returns with the pending values still set, for the permission result callback to
            // use.
            return;
        }

        switch ( menuGroupId ) {

            case RINGTONE_MENU_GROUP_ID:
                sendToRingtoneService( menuItemId, RingtoneManager.TYPE_RINGTONE );
                break;

            case NOTIFICATION_MENU_GROUP_ID:
                sendToRingtoneService( menuItemId, RingtoneManager.TYPE_NOTIFICATION );
                break;

            case ALARM_MENU_GROUP_ID:
                sendToRingtoneService( menuItemId, RingtoneManager.TYPE_ALARM );
                break;

            default:
                break;
        }

        // The action ran synchronously, so nothing stays pending.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing requiredAge as
     * the maximum age in milliseconds. The result comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist( final long requiredAge ) {
        final Intent intent = new Intent( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480746.PlaylistManager.action.LOAD", null, this, Audio480746_PlaylistManager.class );
        intent.putExtra( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.FILENAME", "Audio480746_playlist.json" );
        intent.putExtra( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", requiredAge );
        startService( intent );
    }

    /**
     * Takes the result of a track info fetch, which may arrive off the main thread. The task and
     * pending item are cleared at once, and the view work is posted to the handler: it closes the
     * progress dialog 3, fills the fields and shows dialog 2.
     */
    void showTrackInfo( final AudioItem audioItem, final TrackMetadata metadata ) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if ( handler != null ) {
            handler.post( new Runnable() {
                @Override
                public final void run() {
                    removeDialog( 3 );

                    // The identity check treats the object returned by TrackMetadata.empty() as no
                    // metadata. Any stream title is added below the item title after a blank line,
                    // so "Radio" with stream title "Now" becomes "Radio", an empty line, then
                    // "Now".
                    if ( metadata != null && metadata != TrackMetadata.empty() ) {
                        final String sep = System.getProperty( "line.separator" );

                        if ( metadata.getStreamTitle().length() > 0 ) {
                            trackInfoTitle = audioItem.title + sep + sep + metadata.getStreamTitle();
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }

                        // The status line reads online for any non-zero status. It is
                        // followed by current/unique, peak and maximum listeners and the bitrate,
                        // one per line.
                        trackInfoShoutcast = getString( metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) + sep + getString( R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners ) +
                                sep + getString( R.string.metadata_peak_listeners, metadata.peakListeners ) +
                                sep + getString( R.string.metadata_max_listeners, metadata.maxListeners ) +
                                sep + getString( R.string.metadata_bitrate, metadata.bitrate );
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for the fetched info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog( 2 );
                    isNewBadHtml( audioItem.url );
                }
            } );
        }
    }

    /**
     * The lookup has delivered, so cancelling dialog 3 or destroying the screen finds no task to cancel.
     */
    void closeStreamMediaPlayer() {
        trackInfoTask = null;
    }

    /**
     * Each new info dialog opens scrolled to the top.
     */
    void touch() {
        trackInfoScrollY = 0;
    }

    /**
     * The item no longer waits for info, so it is not saved as "GettingTrackInfo" and fetched again after recreation.
     */
    void hideMenus() {
        pendingTrackInfoItem = null;
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon in the inactive colour, and SHUFFLE keeps the icon
     * and uses the active colour. Any other value falls back to the inactive look.
     */
    private void updateShuffleIndicator( final Playlist.ShuffleMode shuffleMode ) {
        final ImageButton shuffleImageButton = (ImageButton) findViewById( R.id.indicator_shuffle );
        if ( shuffleImageButton != null ) {
            int color;

            switch ( shuffleMode ) {
                case SEQUENTIAL:
                    shuffleImageButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    shuffleImageButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    shuffleImageButton.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    return;
            }

            shuffleImageButton.setColorFilter( color, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, updates the
     * indicator, stores the mode and shows a non-empty toast. commit writes the preference
     * synchronously, so getShuffleMode reads the new value right away.
     */
    private void setShuffleMode( final Playlist.ShuffleMode mode, final String toastMessage ) {
        if ( playlist != null ) {
            playlist.shuffleMode = mode;

            if ( mode == Playlist.ShuffleMode.SHUFFLE ) {
                playlist.shuffle();
            }
        }

        final Playlist servicePlaylist = ( audioService != null ? audioService.getPlaylist() : null );

        if ( servicePlaylist != null ) {
            servicePlaylist.shuffleMode = mode;

            if ( mode == Playlist.ShuffleMode.SHUFFLE ) {
                // When both references are the same shuffled instance, the orders match and the
                // service playlist is not shuffled a second time. With no activity playlist, the
                // service playlist is always shuffled.
                if ( playlist != null ? !servicePlaylist.hasSameOrder( playlist ) : true ) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator( mode );

        final SharedPreferences prefs = getPrefs();

        if ( prefs != null ) {
            final SharedPreferences.Editor editor = prefs.edit();

            if ( editor != null ) {
                editor.putString( PREF_PLAYLIST_MODE, mode.name() );
                editor.commit();
            }
        }

        if ( toastMessage != null && toastMessage.length() > 0 ) {
            showToast( toastMessage );
        }
    }

    /**
     * OFF uses the repeat icon in the inactive colour, ONE_TRACK the repeat-one icon in the active
     * colour, and ALL_TRACKS the repeat icon in the active colour. Other values get the inactive
     * look.
     */
    private void updateRepeatIndicator( final Playlist.RepeatMode repeatMode ) {
        final ImageView repeatImageView = (ImageView) findViewById( R.id.indicator_repeat );
        if ( repeatImageView != null ) {
            int color;

            switch ( repeatMode ) {
                case OFF:
                    repeatImageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    repeatImageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    repeatImageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeatImageView.setColorFilter( ThemeUtils.getAttrColor( this, R.attr.colorPrimary ) );
                    color = activeColor;
                    break;

                default:
                    repeatImageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeatImageView.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    return;
            }

            repeatImageView.setColorFilter( color, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * Applies the repeat mode to the service and to the activity's playlist, then updates the
     * indicator, stores the mode name with a synchronous commit and shows a non-empty toast.
     */
    private void setRepeatMode( final Playlist.RepeatMode mode, final String toastMessage ) {
        if ( audioService != null ) {
            audioService.setRepeatMode( mode );
        }

        if ( playlist != null ) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator( mode );

        final SharedPreferences prefs = getPrefs();

        if ( prefs != null ) {
            final SharedPreferences.Editor editor = prefs.edit();

            if ( editor != null ) {
                editor.putString( PREF_REPEAT_MODE, mode.name() );
                editor.commit();
            }
        }

        if ( toastMessage != null && toastMessage.length() > 0 ) {
            showToast( toastMessage );
        }
    }

    /**
     * Both buttons share one click listener, so callers switch on the button id. The cancel
     * listener handles back presses and taps outside the dialog.
     */
    private void showConfirmDialog( final String msg, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener ) {
        new android.support.v7.app.AlertDialog.Builder( this ).setMessage( msg ).setPositiveButton( android.R.string.ok, clickListener ).setNegativeButton( android.R.string.cancel, clickListener ).setOnCancelListener( cancelListener ).create().show();
    }

    /**
     * Shows pause only when playback is active and the service holds this playlist. Otherwise play
     * is shown, so exactly one of the two buttons is visible when both exist. Views are looked up
     * lazily, because onStop and playTrack may have dropped cached references.
     */
    private void updatePlayPauseButtons( final boolean isPlaying ) {
        final boolean playing = ( isPlaying && isPlayingThisPlaylist() );

        if ( playButton == null ) {
            playButton = (ImageButton) findViewById( R.id.play );
        }

        if ( playButton != null ) {
            if ( playing ) {
                playButton.setVisibility( View.GONE );
            }
            else {
                playButton.setVisibility( View.VISIBLE );
            }
        }

        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }

        if ( pauseButton != null ) {
            if ( playing ) {
                pauseButton.setVisibility( View.VISIBLE );
            }
            else {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    /**
     * The path comes from the cache service's getCachePath for the stored file name.
     */
    private boolean cacheFileExists( final String fileName ) {
        // False while the cache service is not bound or the file name is empty.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File( audioCacheService.getCachePath( fileName ) ).exists();
    }

    /**
     * True for a non-null URL that differs from lastBadHtml. With lastBadHtml null, every non-null
     * URL counts as new.
     */
    private boolean isNewBadHtml( final String url ) {
        return ( url != null ) && !url.equals( lastBadHtml );
    }

    /**
     * Asks the user to open the system write-settings screen for this package. The screen's result
     * arrives in onActivityResult under REQUEST_CONFIRM_WRITE_SETTINGS, which re-checks the
     * permission and moves on to the storage step. Any other button or cancelling drops the
     * pending action.
     */
    private void requestWriteSettings( final int menuGroupId, final int menuItemId ) {
        permissionRequestCode = menuGroupId;
        pendingTrackIndex = menuItemId;

        showConfirmDialog( getString( R.string.write_settings_permission_request ), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick( final DialogInterface dialog, final int which ) {
                switch ( which ) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                        intent.setData( Uri.parse( "package:" + getPackageName() ) );
                        startActivityForResult( intent, REQUEST_CONFIRM_WRITE_SETTINGS );
                        break;

                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel( final DialogInterface dialog ) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        } );
    }

    /**
     * Points the service at the freshly loaded playlist, keeping the current track when the service was playing a
     * matching playlist.
     */
    private void syncServicePlaylist( final Playlist newPlaylist ) {
        if ( audioService != null && newPlaylist != null ) {
            final Playlist servicePlaylist = audioService.getPlaylist();

            if ( servicePlaylist != null ) {
                Playlist.ensureInitialized();

                // When the service still holds the activity's previous playlist object, its index
                // is not copied and only the playback state is carried over. Otherwise the service
                // playlist must hold the same tracks, or the service is left alone.
                if ( !servicePlaylist.isSameObject( playlist ) ) {
                    if ( !servicePlaylist.isSameAs( newPlaylist ) ) {
                        return;
                    }

                    // The service's index is kept only if it still points at the playing item.
                    // Otherwise the item is looked up in the new playlist, first as an item and
                    // then by URL. Example: the service at index 3 while the playing item sits at
                    // 5 in the new list gives 5.
                    int trackIndex = servicePlaylist.getCurrentIndex();

                    if ( trackIndex == -1 || !AudioItem.areSame( servicePlaylist.getItem( trackIndex ), audioService.getCurrentItem() ) ) {
                        final AudioItem audioItem = audioService.getCurrentItem();

                        if ( audioItem != null ) {
                            trackIndex = newPlaylist.indexOf( audioItem );

                            if ( trackIndex == -1 ) {
                                trackIndex = newPlaylist.indexOfUrl( audioItem.url );
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }

                    // Invalid indexes, including -1, leave the new playlist's own current index
                    // unchanged.
                    if ( newPlaylist.isValidIndex( trackIndex ) ) {
                        newPlaylist.setCurrentIndex( trackIndex );
                    }
                }

                newPlaylist.playbackState = audioService.getState();
            }

            // Reached with a null service playlist too, so the service always ends up with the new
            // playlist and a fresh retry count.
            audioService.setPlaylist( newPlaylist );
            audioService.retryCount = 0;
        }
    }

    /**
     * Reuses the single toast field, creating it on first use. Null or empty text shows nothing.
     */
    private void showToast( final String text ) {
        if ( text != null && text.length() > 0 ) {
            if ( toast == null ) {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }

            if ( toast != null ) {
                toast.setText( text );
                toast.show();
            }
        }
    }

    /**
     * Picks the control colours. A text colour of -1 means none was supplied, so the active colour
     * comes from the toolbar theme's primary text colour, if that theme exists. The inactive
     * colour starts equal to the active one and becomes the theme's secondary text colour when the
     * theme exists.
     */
    private void applyThemeColors( final int toolbarTextColor ) {
        if ( toolbarTextColor == -1 ) {
            final int toolbarThemeId = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );

            if ( toolbarThemeId != 0 ) {
                activeColor = ThemeUtils.primaryTextColor( ThemeUtils.getThemedContext( this, toolbarThemeId ) );
            }
        }
        else {
            activeColor = toolbarTextColor;
        }

        inactiveColor = activeColor;
        final int toolbarThemeId = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );

        if ( toolbarThemeId != 0 ) {
            inactiveColor = ThemeUtils.secondaryTextColor( ThemeUtils.getThemedContext( this, toolbarThemeId ), activeColor );
        }

        final ImageView playImageView = (ImageView) findViewById( R.id.play );
        if ( playImageView != null ) {
            playImageView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }

        final ImageView pauseImageView = (ImageView) findViewById( R.id.pause );
        if ( pauseImageView != null ) {
            pauseImageView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }

        final TextView currentTrackTextView = (TextView) findViewById( R.id.track_title );
        if ( currentTrackTextView != null ) {
            currentTrackTextView.setTextColor( activeColor );
        }

        final TextView currentTimeTextView = (TextView) findViewById( R.id.time_current );
        if ( currentTimeTextView != null ) {
            currentTimeTextView.setTextColor( activeColor );
        }

        final ImageView prevImageView = (ImageView) findViewById( R.id.prev );
        if ( prevImageView != null ) {
            prevImageView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }

        final ImageView nextImageView = (ImageView) findViewById( R.id.next );
        if ( nextImageView != null ) {
            nextImageView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }

        // Shuffle and repeat start in the inactive colour here. The indicator updates then
        // recolour them by mode.
        final ImageView shuffleImageView = (ImageView) findViewById( R.id.indicator_shuffle );
        if ( shuffleImageView != null ) {
            shuffleImageView.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        }

        final ImageView repeatImageView = (ImageView) findViewById( R.id.indicator_repeat );
        if ( repeatImageView != null ) {
            repeatImageView.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        }

        final TextView totalTimeTextView = (TextView) findViewById( R.id.time_total );
        if ( totalTimeTextView != null ) {
            totalTimeTextView.setTextColor( activeColor );
        }
    }

    /**
     * Sends a track to SetRingtoneService, which reports back by broadcast. The request is refused
     * with a toast when external storage is not mounted, the playlist or item is missing, the
     * track is a live stream, or a ringtone is requested on a device that is not a phone.
     */
    private void sendToRingtoneService( final int position, final int ringtoneType ) {
        final String state = Environment.getExternalStorageState();

        if ( Environment.MEDIA_MOUNTED.equals( state ) ) {
            if ( playlist != null ) {
                AudioItem audioItem = null;

                if ( playlist.isValidIndex( position ) ) {
                    audioItem = playlist.getItem( position );
                }

                if ( audioItem != null ) {
                    if ( audioItem.type.isLiveStream() ) {
                        Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
                    }
                    else if ( !isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE ) {
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                    }
                    else {
                        // The playlist folder travels with the item so the service can locate the
                        // track's file.
                        final Intent intent = new Intent( this, SetRingtoneService.class );
                        intent.putExtra( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.SetRingtoneService.AUDIO_ITEM", audioItem );
                        intent.putExtra( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                        intent.putExtra( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
                        startService( intent );
                    }
                }
                else {
                    Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                }
            }
            else {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
        else {
            final String message = getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( ringtoneType ) );
            Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
        }
    }

    private void setTotalTime( final String time ) {
        if ( totalTimeView == null ) {
            totalTimeView = (TextView) findViewById( R.id.time_total );
        }

        if ( totalTimeView != null ) {
            totalTimeView.setText( time );
        }
    }

    /**
     * Makes a track current and asks the service to play it. The item is read from the adapter,
     * which may hold the service's playlist after a sync. Nothing happens when the item or the
     * service is missing.
     */
    private void playTrack( final int trackIndex ) {
        if ( playlist != null ) {
            playlist.setCurrentIndex( trackIndex );
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = ( adapter != null ? adapter.getItem( trackIndex ) : null );

        if ( audioItem != null && audioService != null ) {
            audioService.setPlaylist( playlist );
            audioService.retryCount = 0;
            audioService.setAutoResume( false );

            final Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            intent.putExtra( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.TRACK_INDEX", trackIndex );
            startService( intent );

            // Dropping the cached title view makes refreshPlaybackUi set the new track's title
            // instead of keeping the old one.
            trackTitleView = null;

            // Without a bound service, the play intent also binds it. onServiceConnected then
            // refreshes the UI, so this path returns early.
            if ( !serviceBound ) {
                serviceStartRequested = true;
                bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
                return;
            }

            refreshPlaybackUi();
        }
    }

    private void setCurrentTime( final String time ) {
        if ( currentTimeView == null ) {
            currentTimeView = (TextView) findViewById( R.id.time_current );
        }

        if ( currentTimeView != null ) {
            currentTimeView.setText( time );
        }
    }

    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names and throws for any other value. Every
     * caller in this class passes one of those three.
     */
    private String getRingtoneTypeName( final int ringtoneType ) {
        final int typeStringId;

        switch ( ringtoneType ) {
            case RingtoneManager.TYPE_RINGTONE:
                typeStringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeStringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeStringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
        }

        return getString( typeStringId );
    }

    /**
     * Also stores the text in statusText, which is saved in the instance state and compared with
     * the no_track string by several callers.
     */
    private void setTrackTitle( final String title ) {
        statusText = title;

        if ( trackTitleView == null ) {
            trackTitleView = (TextView) findViewById( R.id.track_title );
        }

        if ( trackTitleView != null ) {
            trackTitleView.setText( title );
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. The empty builder playlist, with the current modes and the class name as its id,
     * is handed over through the static setter before the intent is sent. The spinner runs until
     * PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480746.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio480746_PlaylistManager.class );
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
        builder.folder = PLAYLIST_NAME;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio480746_PlaylistManager.setCurrentPlaylist( builder.build() );
        intent.putExtra( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio480746_track_files );
        intent.putExtra( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio480746_track_titles );
        intent.putExtra( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio480746_track_descriptions );
        intent.putExtra( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio480746_track_types );
        intent.putExtra( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.FILENAME", "Audio480746_playlist.json" );
        intent.putExtra( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( intent );

        startRefreshSpinner();
    }

    /**
     * Binds the playlist to the list, creating the adapter on first use, and restores the scroll
     * position saved by savePlaylistState. It then handles a pending auto-play request.
     */
    private void refreshPlaylistView() {
        if ( recyclerView == null ) {
            return;
        }

        if ( recyclerView.getAdapter() == null ) {
            recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio480746 ) );
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.setPlaylist( playlist );
            }
        }

        final SharedPreferences preferences = getPreferences( MODE_PRIVATE );
        if ( preferences != null ) {
            final int listViewScrollIndex = preferences.getInt( "listIndex", 0 );
            if ( layoutManager != null ) {
                layoutManager.scrollToPosition( listViewScrollIndex );
            }
        }

        // Auto-play starts only when the service is stopped, or paused on a different playlist, so
        // it never interrupts playback of this playlist. Without a service, the request waits for
        // onServiceConnected.
        if ( playlist != null && audioService != null ) {
            if ( autoPlayTrackIndex >= 0 ) {
                final boolean samePlaylist = playlist.isSameAs( audioService.getPlaylist() );

                if ( audioService.isStopped() || ( audioService.isPaused() && !samePlaylist ) ) {
                    playTrack( autoPlayTrackIndex );
                }

                autoPlayTrackIndex = -1;
            }
            else {
                // Returns without clearing startPlayOnLoad, so onServiceConnected can still act on
                // it.
                if ( !startPlayOnLoad ) {
                    return;
                }

                final boolean samePlaylist = playlist.isSameAs( audioService.getPlaylist() );

                if ( audioService.isStopped() || ( audioService.isPaused() && !samePlaylist ) ) {
                    playTrack( 0 );
                }
            }

            startPlayOnLoad = false;
        }
    }

    /**
     * Repeat and shuffle modes live in this named preferences file, separate from the activity
     * preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioActivity", Context.MODE_PRIVATE );
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. valueOf throws rather than returning null,
     * so the fallbacks to the playlist, the service and then OFF run only when the preferences
     * object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        final SharedPreferences preferences = getPrefs();

        if ( preferences != null ) {
            repeatMode = Playlist.RepeatMode.valueOf( preferences.getString( PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name() ) );
        }

        if ( repeatMode == null ) {
            if ( playlist != null ) {
                return playlist.repeatMode;
            }

            if ( audioService != null ) {
                return audioService.getRepeatMode();
            }

            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default and last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        final SharedPreferences preferences = getPrefs();

        if ( preferences != null ) {
            shuffleMode = Playlist.ShuffleMode.valueOf( preferences.getString( PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name() ) );
        }

        if ( shuffleMode == null ) {
            if ( playlist != null ) {
                return playlist.shuffleMode;
            }

            if ( audioService != null ) {
                return audioService.getShuffleMode();
            }

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, together with the
     * playlist's state name and current index. refreshPlaylistView scrolls back to the stored row.
     */
    private void savePlaylistState() {
        if ( layoutManager != null ) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( listIndex == -1 ) {
                listIndex = 0;
            }

            final SharedPreferences preferences = getPreferences( MODE_PRIVATE );
            if ( preferences != null ) {
                final SharedPreferences.Editor editor = preferences.edit();

                if ( editor != null ) {
                    editor.putInt( "listIndex", listIndex );

                    if ( playlist != null ) {
                        editor.putString( "playerState", playlist.playbackState.name() );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same tracks as this screen, whether or not it is
     * playing. Receivers and controls use it to ignore another screen's playback.
     */
    private boolean isPlayingThisPlaylist() {
        return ( audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() ) );
    }

    /**
     * Before Android M no runtime grant exists, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            return Settings.System.canWrite( this );
        }

        return true;
    }

    /**
     * A missing telephony service counts as a phone. Only an explicit PHONE_TYPE_NONE blocks the
     * ringtone entry.
     */
    private boolean isCellularPhone() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );

        return ( telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
    }

    /**
     * Replaces the refresh item's action view with the progress layout.
     */
    private void startRefreshSpinner() {
        if ( refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.setActionView( refreshMenuItem, R.layout.refresh_progress );
            startProgressWhenReady = false;
        }
        else {
            // the menu is not ready yet, so start the spinner once it is created
            startProgressWhenReady = true;
        }
    }

    private void resetSeekBar() {
        if ( seekBar == null ) {
            seekBar = (SeekBar) findViewById( R.id.seekbar );
        }

        if ( seekBar != null ) {
            seekBar.setProgress( 0 );
        }

        setCurrentTime( "0:00" );
    }

    /**
     * Also clears the deferred request, so a menu created later does not start the spinner.
     */
    private void stopRefreshSpinner() {
        if ( refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.setActionView( refreshMenuItem, null );
        }

        startProgressWhenReady = false;
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service. The seek bar is looked up on
     * each call because onStop drops the reference.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById( R.id.seekbar );

        if ( seekBar != null ) {
            if ( audioService != null && isPlayingThisPlaylist() ) {
                seekBar.setEnabled( true );

                if ( audioService.hasTrack() ) {
                    seekBar.setMax( audioService.getDuration() );

                    // Keeps a title already set by broadcasts, replacing it only when no view is
                    // cached or the text is missing or reads no_track.
                    if ( trackTitleView == null || statusText == null || statusText.equals( getString( R.string.no_track ) ) ) {
                        setTrackTitle( audioService.getNowPlayingText() );
                    }

                    final int seekPosition = audioService.getPosition();
                    final String positionString;

                    if ( seekPosition != -1 ) {
                        seekBar.setProgress( seekPosition );
                        positionString = TimeFormatter.format( seekPosition );
                    }
                    else {
                        seekBar.setProgress( 0 );
                        positionString = "0:00";
                    }

                    setCurrentTime( positionString );

                    final int duration = audioService.getDuration();
                    // A duration of -1 means unknown and is shown as "0:00".
                    setTotalTime( duration != -1 ? TimeFormatter.format( duration ) : "0:00" );

                    if ( audioService.isPlaying() ) {
                        seekBar.postDelayed( progressUpdater, 1000L );
                    }
                }
                else {
                    seekBar.setProgress( 0 );
                }

                // Seeks only for user drags, and only while the service still holds this playlist.
                // The time label follows the drag in either case.
                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged( final SeekBar bar, final int progress, final boolean fromTouch ) {
                        if ( fromTouch && audioService != null ) {
                            if ( isPlayingThisPlaylist() ) {
                                audioService.seekTo( progress );
                            }

                            setCurrentTime( TimeFormatter.format( progress ) );
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch( final SeekBar bar ) {
                    }

                    @Override
                    public final void onStopTrackingTouch( final SeekBar bar ) {
                    }
                } );

                updatePlayPauseButtons( audioService.isPlaying() );
                return;
            }

            // Without this playlist in the service, the controls are reset to an idle state and
            // the rows are redrawn, so no row still shows a playing state.
            seekBar.setEnabled( false );
            seekBar.setProgress( 0 );

            updatePlayPauseButtons( false );
            setCurrentTime( "0:00" );
            setTotalTime( "0:00" );
            setTrackTitle( getString( R.string.no_track ) );
            stopTitleBlink();

            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist is handed to the manager through the static setter before the SAVE intent
     * starts, so the service finds it when it handles the request.
     */
    private void savePlaylist() {
        final Intent intent = new Intent( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480746.PlaylistManager.action.SAVE", null, this, Audio480746_PlaylistManager.class );
        intent.putExtra( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.FILENAME", "Audio480746_playlist.json" );
        Audio480746_PlaylistManager.setCurrentPlaylist( playlist );
        startService( intent );
    }

    private void startTitleBlink() {
        if ( titleBlinker != null ) {
            titleBlinker.start();
        }
    }

    private void stopTitleBlink() {
        // Stops only while the time view is known, and leaves it visible, so a blink never stops
        // with the time hidden.
        if ( titleBlinker != null && currentTimeView != null ) {
            titleBlinker.stop();
            currentTimeView.setVisibility( View.VISIBLE );
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator( getShuffleMode() );
        updateRepeatIndicator( getRepeatMode() );
    }

    @Override
    public final void onItemClick( final int position ) {
        // Negative positions come from rows without an adapter position and are ignored.
        if ( position < 0 ) {
            return;
        }

        playTrack( position );
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu with the row position as the item id. An item with a title gets a track
     * info entry. The ringtone entry appears only on phones, matching the check in
     * sendToRingtoneService.
     */
    @Override
    public final void onCreateItemContextMenu( final ContextMenu menu, final int position ) {
        if ( playlist != null && playlist.isValidIndex( position ) ) {
            final AudioItem audioItem = playlist.getItem( position );

            if ( audioItem != null ) {
                menu.setHeaderTitle( audioItem.title );
                menu.add( TRACK_INFO_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_track_info );
            }
            else {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }

            if ( ringtoneAllowed && isCellularPhone() ) {
                menu.add( RINGTONE_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone );
            }

            if ( notificationAllowed ) {
                menu.add( NOTIFICATION_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound );
            }

            if ( alarmAllowed ) {
                menu.add( ALARM_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound );
            }

            if ( shareAllowed ) {
                menu.add( SHARE_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_share );
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString( R.string.Audio480746_activity_title );
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker with the "material" argument.
        return parentChecker.isReachable( this, "material" );
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * After the system write-settings screen, the pending action continues to the storage step
     * only if writing is now allowed and both pending values are set. A refused grant drops the
     * pending action.
     */
    @Override
    protected void onActivityResult( final int requestCode, final int resultCode, final Intent data ) {
        if ( requestCode == REQUEST_CONFIRM_WRITE_SETTINGS ) {
            if ( canWriteSettings() ) {
                if ( permissionRequestCode != -1 && pendingTrackIndex != -1 ) {
                    checkStoragePermissionAndSet( permissionRequestCode, pendingTrackIndex );
                }
            }
            else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick( final View v ) {
        if ( v != null ) {
            final int id = v.getId();

            // Play hands this playlist to the service and starts its current index, or 0 without a
            // playlist, with player type 0.
            if ( id == R.id.play ) {
                if ( audioService != null ) {
                    audioService.setPlaylist( playlist );
                    audioService.retryCount = 0;

                    final Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                    intent.putExtra( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
                    intent.putExtra( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.PLAYER_TYPE", 0 );

                    startService( intent );
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if ( id == R.id.pause ) {
                if ( audioService != null ) {
                    startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
                }
            }
            else if ( id == R.id.stop ) {
                if ( audioService != null ) {
                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                }
            }
            else if ( id == R.id.prev ) {
                // Previous and next go through the service when it holds this playlist. Otherwise
                // only the local current index moves and the rows are redrawn, with nothing
                // played.
                if ( isPlayingThisPlaylist() ) {
                    startService( new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() ) );
                }
                else if ( playlist != null ) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            }
            else if ( id == R.id.next ) {
                if ( isPlayingThisPlaylist() ) {
                    startService( new Intent( audioService.getNextAction(), null, this, audioService.getClass() ) );
                }
                else if ( playlist != null ) {
                    playlist.next( Playlist.AdvanceReason.MANUAL );
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            }
            else if ( id == R.id.indicator_shuffle ) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, based on the stored
                // mode.
                if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
                    setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
                }
                else {
                    setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
                }
            }
            else if ( id == R.id.indicator_repeat ) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();

                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a
                // toast at each step.
                switch ( repeatMode ) {
                    case OFF:
                        setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                        break;

                    case ONE_TRACK:
                        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                        break;

                    case ALL_TRACKS:
                        setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected( final MenuItem item ) {
        final int menuItemId = item.getItemId();

        // An item id of -1 carries no row position, so the item goes to the superclass.
        if ( menuItemId != -1 ) {
            final int groupId = item.getGroupId();

            switch ( groupId ) {
                // Ringtone-type actions run in up to three steps: write settings, then storage
                // permission, then SetRingtoneService. Example: group 2, row 5, on Android M
                // without write access calls requestWriteSettings(2, 5). onActivityResult then
                // calls checkStoragePermissionAndSet(2, 5), which calls sendToRingtoneService(5,
                // TYPE_NOTIFICATION) once storage is granted.
                case RINGTONE_MENU_GROUP_ID:
                    if ( ringtoneAllowed ) {
                        if ( canWriteSettings() ) {
                            checkStoragePermissionAndSet( RINGTONE_MENU_GROUP_ID, menuItemId );
                        }
                        else {
                            requestWriteSettings( RINGTONE_MENU_GROUP_ID, menuItemId );
                        }
                    }

                    break;

                case NOTIFICATION_MENU_GROUP_ID:
                    if ( notificationAllowed ) {
                        if ( canWriteSettings() ) {
                            checkStoragePermissionAndSet( NOTIFICATION_MENU_GROUP_ID, menuItemId );
                        }
                        else {
                            requestWriteSettings( NOTIFICATION_MENU_GROUP_ID, menuItemId );
                        }
                    }

                    break;

                case ALARM_MENU_GROUP_ID:
                    if ( alarmAllowed ) {
                        if ( canWriteSettings() ) {
                            checkStoragePermissionAndSet( ALARM_MENU_GROUP_ID, menuItemId );
                        }
                        else {
                            requestWriteSettings( ALARM_MENU_GROUP_ID, menuItemId );
                        }
                    }

                    break;

                // Shares the row's formatted description as plain text, falling back to
                // listening_to with the app name when the description is empty.
                case SHARE_MENU_GROUP_ID:
                    if ( shareAllowed ) {
                        Intent intent = null;

                        if ( this.playlist != null ) {
                            final AudioItem audioItem = this.playlist.getItem( menuItemId );

                            if ( audioItem != null ) {
                                final String shareMessage = formatTrackDescription( audioItem );
                                final String shareText = shareMessage.length() == 0
                                        ? getString( R.string.listening_to, AppInfo.getAppName( this, appNameRes ) ) : shareMessage;

                                intent = new Intent( Intent.ACTION_SEND );
                                intent.setType( "text/plain" );
                                intent.putExtra( Intent.EXTRA_TEXT, shareText );
                            }
                            else {
                                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                            }
                        }
                        else {
                            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                        }

                        if ( intent != null ) {
                            startActivity( intent );
                        }
                    }

                    break;

                // Stores the item and shows the progress dialog. onPrepareDialog for dialog 3 then
                // starts the fetch.
                case TRACK_INFO_MENU_GROUP_ID:
                    if ( playlist != null ) {
                        final AudioItem trackInfoSelectedItem = playlist.getItem( menuItemId );

                        if ( trackInfoSelectedItem != null ) {
                            trackInfoSelectedItem.type.isLiveStream();
                            pendingTrackInfoItem = trackInfoSelectedItem;
                            showDialog( 3 );
                        }
                    }

                    break;

                // Plays a downloadable track from the cache. The cache service starts the download
                // and fires the play PendingIntent when it is done. The play intent carries the
                // track index, playlist id, manager prefix, an optional title and a second
                // PendingIntent that reloads the playlist file.
                case PLAY_CACHED_MENU_GROUP_ID:
                    if ( playlist != null ) {
                        final AudioItem audioItem = playlist.getItem( menuItemId );

                        if ( audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream() ) {
                            // Each PendingIntent gets a fresh request code from
                            // RequestCodeGenerator.next(). PendingIntents that compare equal apart from
                            // extras would otherwise be reused with their old extras under flag 0.
                            final int requestCode = RequestCodeGenerator.next();
                            final Playlist cachePlaylist = playlist;
                            final String title = audioItem.title;
                            final Intent playIntent = new Intent( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.audio.action.PLAY", null, this, AudioService.class );
                            playIntent.putExtra( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.TRACK_INDEX", menuItemId );
                            playIntent.putExtra( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.PLAYER_TYPE", 0 );

                            if ( cachePlaylist != null ) {
                                playIntent.putExtra( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.PLAYLIST_ID", cachePlaylist.id );
                            }

                            playIntent.putExtra( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.PLAYLIST_MANAGER_PREFIX", Audio480746_PlaylistManager.getActionPrefix() );

                            if ( title != null && !title.isEmpty() ) {
                                playIntent.putExtra( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.TITLE", title );
                            }

                            final Intent loadIntent = Audio480746_PlaylistManager.createLoadIntent( this, "Audio480746_playlist.json" );
                            // The reload PendingIntent gets its own fresh request code, so it does
                            // not collide with the play intent or an earlier reload.
                            playIntent.putExtra( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, RequestCodeGenerator.next(), loadIntent, 0 ) );

                            final PendingIntent playCachedTrackIntent = PendingIntent.getService( this, requestCode, playIntent, 0 );

                            if ( playCachedTrackIntent != null ) {
                                // A bound cache service is called directly. Otherwise a DOWNLOAD
                                // intent with the autoplay extras starts the service.
                                if ( audioCacheService != null ) {
                                    audioCacheService.startDownload( audioItem.url, false, true, playCachedTrackIntent );
                                }
                                else {
                                    final Intent cacheIntent = new Intent( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                                    cacheIntent.putExtra( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.FROM_URI", audioItem.url );
                                    cacheIntent.putExtra( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.AUTOPLAY", true );
                                    cacheIntent.putExtra( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.AUTOPLAY_INTENT", playCachedTrackIntent );
                                    startService( cacheIntent );
                                }

                                buildEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                            }
                        }
                    }

                    break;

                // Same download path without autoplay.
                case DOWNLOAD_MENU_GROUP_ID:
                    if ( playlist != null ) {
                        final AudioItem audioItem = playlist.getItem( menuItemId );

                        if ( audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream() ) {
                            if ( audioCacheService != null ) {
                                audioCacheService.download( audioItem.url );
                            }
                            else {
                                final Intent cacheIntent = new Intent( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                                cacheIntent.putExtra( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.FROM_URI", audioItem.url );
                                cacheIntent.putExtra( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.AUTOPLAY", false );
                                startService( cacheIntent );
                            }
                        }
                    }

                    break;

                // Cancelling needs the bound cache service. Without it, the selection does
                // nothing.
                case CANCEL_DOWNLOAD_MENU_GROUP_ID:
                    if ( playlist != null && audioCacheService != null ) {
                        final AudioItem audioItem = playlist.getItem( menuItemId );

                        if ( audioItem != null ) {
                            audioCacheService.cancelDownload( audioItem.url );
                        }
                    }

                    break;

                case PLAY_MENU_GROUP_ID:
                case PLAY_TEXT_MENU_GROUP_ID:
                    playTrack( menuItemId );
                    buildEventName();
                    getActivityTitleForAnalytics();

                    break;

                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing.
                case PAUSE_MENU_GROUP_ID:
                    if ( audioService != null && playlist != null
                            && playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( menuItemId ) ) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume( false );
                        startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
                    }

                    break;

                case STOP_MENU_GROUP_ID:
                    if ( audioService != null && playlist != null
                            && playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( menuItemId ) ) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume( false );
                        startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                    }

                    break;

                // For the current track of this playlist in the service, playback returns to 0 and
                // any cached progress resets. For other rows, only the cached progress resets, and
                // only with a bound cache service. Rows are redrawn when something changed.
                case RESET_MENU_GROUP_ID:
                    if ( audioService != null && playlist != null ) {
                        boolean needRefresh = false;

                        if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( menuItemId ) ) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume( false );
                            audioService.seekTo( 0 );

                            if ( audioCacheService != null ) {
                                audioCacheService.setProgress( playlist.getItemUrl( menuItemId ), 0 );
                            }

                            needRefresh = true;
                        }
                        else if ( audioCacheService != null ) {
                            audioCacheService.setProgress( playlist.getItemUrl( menuItemId ), 0 );
                            needRefresh = true;
                        }

                        if ( needRefresh ) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if ( adapter != null ) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                // Deletes through the bound cache service, or through a DELETE intent when it is
                // not bound.
                case DELETE_MENU_GROUP_ID:
                    if ( playlist != null ) {
                        final AudioItem audioItem = playlist.getItem( menuItemId );

                        if ( audioItem != null ) {
                            if ( audioCacheService != null ) {
                                audioCacheService.delete( audioItem.url );
                            }
                            else {
                                final Intent cacheIntent = new Intent( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                                cacheIntent.putExtra( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.FROM_URI", audioItem.url );
                                startService( cacheIntent );
                            }
                        }
                    }

                    break;

                default:
                    return super.onContextItemSelected( item );
            }

            // Every listed group counts as handled, even when its guards let nothing happen.
            return true;
        }

        return super.onContextItemSelected( item );
    }

    @Override
    public void onCreate( final Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        localBroadcastManager = LocalBroadcastManager.getInstance( this );
        setToolbarTitle( R.string.Audio480746_activity_title );
        final ViewStub musicControlsViewStub = (ViewStub) findViewById( R.id.music_controls );

        if ( musicControlsViewStub != null ) {
            // NO_ID lets the inflated layout keep the id set on its own root.
            musicControlsViewStub.setLayoutResource( R.layout.music_controls );
            musicControlsViewStub.setInflatedId( ViewStub.NO_ID );

            if ( musicControlsViewStub.inflate() == null ) {
                musicControlsViewStub.setVisibility( View.GONE );
            }
        }

        if ( playButton == null ) {
            playButton = (ImageButton) findViewById( R.id.play );
        }

        if ( playButton != null ) {
            playButton.setOnClickListener( this );
        }

        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }

        if ( pauseButton != null ) {
            pauseButton.setOnClickListener( this );
        }

        final ImageButton previousImageButton = (ImageButton) findViewById( R.id.prev );

        if ( previousImageButton != null ) {
            previousImageButton.setOnClickListener( this );
        }

        final ImageButton nextImageButton = (ImageButton) findViewById( R.id.next );

        if ( nextImageButton != null ) {
            nextImageButton.setOnClickListener( this );
        }

        final ImageButton shuffleImageButton = (ImageButton) findViewById( R.id.indicator_shuffle );

        if ( shuffleImageButton != null ) {
            shuffleImageButton.setOnClickListener( this );
        }

        final ImageButton repeatImageButton = (ImageButton) findViewById( R.id.indicator_repeat );

        if ( repeatImageButton != null ) {
            repeatImageButton.setOnClickListener( this );
        }

        recyclerView = (RecyclerView) findViewById( R.id.recycler );
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        if ( appNameRes == -1 ) {
            appNameRes = AppInfo.getAppNameResId( this );
        }

        // true while track info is shown or still being fetched
        boolean trackInfoPending;

        // Restores the track info texts, the title and the spinner flags saved by
        // onSaveInstanceState.
        if ( savedInstanceState != null ) {
            trackInfoPending = savedInstanceState.getBoolean( STATE_SHOWING_TRACK_INFO );
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString( STATE_BAD_HTML );
            pendingTrackInfoItem = savedInstanceState.getParcelable( STATE_GETTING_TRACK_INFO_ITEM );

            // A pending fetch alone also marks track info as pending, so the playlist load below
            // is not limited by age.
            if ( pendingTrackInfoItem != null ) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString( STATE_TRACK_TITLE );
            trackInfoAlbum = savedInstanceState.getString( STATE_TRACK_ALBUM );
            trackInfoArtist = savedInstanceState.getString( STATE_TRACK_ARTIST );
            trackInfoYear = savedInstanceState.getString( STATE_TRACK_YEAR );
            trackInfoShoutcast = savedInstanceState.getString( STATE_TRACK_SHOUTCAST );
            trackInfoDescription = savedInstanceState.getString( STATE_TRACK_DESCRIPTION );
            trackInfoScrollY = savedInstanceState.getInt( STATE_TRACK_INFO_SCROLL_Y, 0 );
            statusText = savedInstanceState.getString( STATE_STATUS_TEXT );

            if ( statusText != null ) {
                setTrackTitle( statusText );
            }

            startProgressWhenReady = savedInstanceState.getBoolean( STATE_START_PROGRESS_WHEN_ACTION_READY );
            needRefreshAction = savedInstanceState.getBoolean( STATE_NEED_REFRESH_ACTION );
            playlistExpandable = savedInstanceState.getBoolean( STATE_PLAYLIST_IS_EXPANDABLE );
        }
        else {
            trackInfoPending = false;
        }

        final Intent intent = this.getIntent();

        if ( intent != null ) {
            autoPlayTrackIndex = intent.getIntExtra( "AutoPlayTrack", -1 );
            intent.getBooleanExtra( "fromNotification", false );
        }

        startPlayOnLoad = false;

        // Only starts work when the manager is idle. An expandable playlist is loaded through the
        // manager, with a maximum age of 86400000 ms, one day, or 0 while track info is shown or
        // pending. A fixed playlist is built from the resource arrays right away.
        if ( !Audio480746_PlaylistManager.isLoadingOrExpanding( this ) ) {
            playlistExpandable = Playlist.isExpandable( this, R.array.Audio480746_track_types, R.array.Audio480746_track_files );

            if ( playlistExpandable ) {
                needRefreshAction = true;
                loadPlaylist( !showingTrackInfo && !trackInfoPending ? 86400000L : 0L );
            }
            else {
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
                builder.folder = PLAYLIST_NAME;

                final Playlist.PlaylistBuilder resourceBuilder = builder
                        .addTracks( this, R.array.Audio480746_track_files, R.array.Audio480746_track_titles, R.array.Audio480746_track_descriptions, R.array.Audio480746_track_types );

                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            // While the manager is busy, its broadcast delivers the playlist later. A fresh start
            // only works out the flags, and an expansion in progress shows the spinner.
            if ( savedInstanceState == null ) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable( this, R.array.Audio480746_track_types, R.array.Audio480746_track_files );
            }

            if ( Audio480746_PlaylistManager.isExpanding( this ) ) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        AdManager.loadContentAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

        final Display display = ( (WindowManager) getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();

        if ( display != null ) {
            displayRotation = display.getRotation();
        }

        // Theme defaults apply until onToolbarSwatchReady supplies swatch colours.
        applyThemeColors( -1 );
    }

    @Override
    protected Dialog onCreateDialog( final int id ) {
        switch ( id ) {
            case 2: // track info
                // The inflated view is kept in a field, so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
                return new android.support.v7.app.AlertDialog.Builder( this ).setCancelable(true).setView( trackInfoView ).setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick( final DialogInterface dialog, final int which ) {
                        showingTrackInfo = false;
                    }
                } ).setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel( final DialogInterface dialog ) {
                        showingTrackInfo = false;
                    }
                } ).create();

            case 3: { // getting track info
                final ProgressDialog progressDialog = new ProgressDialog( this );
                progressDialog.setMessage( getString( R.string.getting_track_info ) );
                progressDialog.setIndeterminate( true );
                // Cancelling the progress dialog stops a running fetch and forgets the item, so
                // recreation does not restart the fetch.
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel( final DialogInterface dialog ) {
                        if ( trackInfoTask != null ) {
                            trackInfoTask.cancel( true );
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog( 3 );
                        }
                    }
                } );

                return progressDialog;
            }

            default:
                return super.onCreateDialog( id );
        }
    }

    /**
     * Inflates the options menu, forces share into the action bar when shareMenuShown is set, and
     * keeps the refresh item only for expandable playlists. A spinner requested before the menu
     * existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu( final Menu menu ) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate( R.menu.audio_list_options_menu, menu );

        if ( shareMenuShown ) {
            final MenuItem menuItem = menu.findItem( R.id.share );
            if ( menuItem != null ) {
                menuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

                if ( menuItem != null ) {
                    menuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    menuItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else {
            menu.removeItem( R.id.share );
        }

        if ( needRefreshAction ) {
            refreshMenuItem = menu.findItem( R.id.refresh );
            if ( startProgressWhenReady ) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( menuInflater, menu, false );
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
    }

    /**
     * Stops a running info fetch and drops the pending item and service reference before the
     * activity goes away.
     */
    @Override
    protected void onDestroy() {
        if ( trackInfoTask != null ) {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected( final MenuItem item ) {
        boolean handled;

        switch ( item.getItemId() ) {

            // Always shows a toast that no track is current, whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                handled = true;
                break;

            // Saves the list position before expandPlaylist replaces the list.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    handled = true;
                    break;
                }

                handled = false;
                break;

            case R.id.repeat_mode_off:
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    handled = true;
                    break;
                }

                handled = false;
                break;

            case R.id.repeat_mode_single:
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    handled = true;
                    break;
                }

                handled = false;
                break;

            // Prefers the service's now-playing text plus a shareable URL whenever the service has
            // a track, even from another playlist. Otherwise it uses the current playlist item,
            // and finally listening_to with the app name.
            case R.id.share: {
                String listeningTo = "";

                if ( audioService != null && audioService.hasTrack() ) {
                    final String title = audioService.getNowPlayingText();

                    if ( title != null && title.length() > 0 && !title.equals( getString( R.string.no_track ) ) ) {
                        listeningTo = getString( R.string.listening_to, title );
                    }

                    final AudioItem audioItem = audioService.getCurrentItem();

                    if ( audioItem != null && audioItem.hasShareableUrl() ) {
                        if ( listeningTo.length() > 0 ) {
                            listeningTo += " ";
                        }

                        listeningTo += audioItem.url;
                    }
                }
                else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
                    listeningTo = formatTrackDescription( playlist.getCurrentItem() );
                }

                final String shareText = listeningTo.length() == 0
                        ? getString( R.string.listening_to, AppInfo.getAppName( this, appNameRes ) ) : listeningTo;

                final Intent intent = new Intent( Intent.ACTION_SEND );
                intent.setType( "text/plain" );
                intent.putExtra( Intent.EXTRA_TEXT, shareText );
                startActivity( intent );
                handled = true;
                break;
            }

            // The shuffle items return unhandled after applying the mode, so the superclass also
            // sees them.
            case R.id.shuffle_mode_off:
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                handled = false;
                break;

            case R.id.stop:
                if ( audioService != null ) {
                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                }

                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if ( !handled ) {
            return super.onOptionsItemSelected( item );
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position each time the screen leaves the foreground.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog( final int id, final Dialog dialog ) {
        super.onPrepareDialog( id, dialog );

        switch ( id ) {
            // Each section, whether artist, album, year, status or description, shows its heading,
            // divider and text only when the text is non-empty, and hides all three otherwise.
            case 2: { // track info dialog
                if ( showingTrackInfo && trackInfoView != null ) {
                    final TextView titleTextView = (TextView) trackInfoView.findViewById( R.id.title_text );
                    if ( titleTextView != null ) {
                        titleTextView.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString( R.string.track_has_no_title ) );
                    }

                    final View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
                    final View artistLine = trackInfoView.findViewById( R.id.artist_line );
                    final TextView artistText = (TextView) trackInfoView.findViewById( R.id.artist_text );

                    if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                        if ( artistHeading != null ) {
                            artistHeading.setVisibility( View.VISIBLE );
                        }

                        if ( artistLine != null ) {
                            artistLine.setVisibility( View.VISIBLE );
                        }

                        if ( artistText != null ) {
                            artistText.setText( trackInfoArtist );
                            artistText.setVisibility( View.VISIBLE );
                        }
                    }
                    else {
                        if ( artistHeading != null ) {
                            artistHeading.setVisibility( View.GONE );
                        }

                        if ( artistLine != null ) {
                            artistLine.setVisibility( View.GONE );
                        }

                        if ( artistText != null ) {
                            artistText.setVisibility( View.GONE );
                        }
                    }

                    final View albumHeading = trackInfoView.findViewById( R.id.album_heading );
                    final View albumLine = trackInfoView.findViewById( R.id.album_line );
                    final TextView albumText = (TextView) trackInfoView.findViewById( R.id.album_text );

                    if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                        if ( albumHeading != null ) {
                            albumHeading.setVisibility( View.VISIBLE );
                        }

                        if ( albumLine != null ) {
                            albumLine.setVisibility( View.VISIBLE );
                        }

                        if ( albumText != null ) {
                            albumText.setText( trackInfoAlbum );
                            albumText.setVisibility( View.VISIBLE );
                        }
                    }
                    else {
                        if ( albumHeading != null ) {
                            albumHeading.setVisibility( View.GONE );
                        }

                        if ( albumLine != null ) {
                            albumLine.setVisibility( View.GONE );
                        }

                        if ( albumText != null ) {
                            albumText.setVisibility( View.GONE );
                        }
                    }

                    final View yearHeading = trackInfoView.findViewById( R.id.year_heading );
                    final View yearLine = trackInfoView.findViewById( R.id.year_line );
                    final TextView yearText = (TextView) trackInfoView.findViewById( R.id.year_text );

                    if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                        if ( yearHeading != null ) {
                            yearHeading.setVisibility( View.VISIBLE );
                        }

                        if ( yearLine != null ) {
                            yearLine.setVisibility( View.VISIBLE );
                        }

                        if ( yearText != null ) {
                            yearText.setText( trackInfoYear );
                            yearText.setVisibility( View.VISIBLE );
                        }
                    }
                    else {
                        if ( yearHeading != null ) {
                            yearHeading.setVisibility( View.GONE );
                        }

                        if ( yearLine != null ) {
                            yearLine.setVisibility( View.GONE );
                        }

                        if ( yearText != null ) {
                            yearText.setVisibility( View.GONE );
                        }
                    }

                    final View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
                    final View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
                    final TextView shoutcastText = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );

                    if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                        if ( shoutcastHeading != null ) {
                            shoutcastHeading.setVisibility( View.VISIBLE );
                        }

                        if ( shoutcastLine != null ) {
                            shoutcastLine.setVisibility( View.VISIBLE );
                        }

                        if ( shoutcastText != null ) {
                            shoutcastText.setText( trackInfoShoutcast );
                            shoutcastText.setVisibility( View.VISIBLE );
                        }
                    }
                    else {
                        if ( shoutcastHeading != null ) {
                            shoutcastHeading.setVisibility( View.GONE );
                        }

                        if ( shoutcastLine != null ) {
                            shoutcastLine.setVisibility( View.GONE );
                        }

                        if ( shoutcastText != null ) {
                            shoutcastText.setVisibility( View.GONE );
                        }
                    }

                    final View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
                    final View descriptionLine = trackInfoView.findViewById( R.id.description_line );
                    final TextView descriptionText = (TextView) trackInfoView.findViewById( R.id.description_text );

                    if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                        if ( descriptionHeading != null ) {
                            descriptionHeading.setVisibility( View.VISIBLE );
                        }

                        if ( descriptionLine != null ) {
                            descriptionLine.setVisibility( View.VISIBLE );
                        }

                        if ( descriptionText != null ) {
                            descriptionText.setText( trackInfoDescription );
                            descriptionText.setVisibility( View.VISIBLE );

                            // restore the saved scroll position of the description
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );

                            if ( scrollView != null ) {
                                scrollView.post( new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo( 0, trackInfoScrollY );
                                    }
                                } );
                            }
                        }
                    }
                    else {
                        if ( descriptionHeading != null ) {
                            descriptionHeading.setVisibility( View.GONE );
                        }

                        if ( descriptionLine != null ) {
                            descriptionLine.setVisibility( View.GONE );
                        }

                        if ( descriptionText != null ) {
                            descriptionText.setVisibility( View.GONE );
                        }
                    }
                }
            }
            break;

            // Runs each time dialog 3 is shown, including the re-shown dialog after recreation, so
            // a restored pendingTrackInfoItem starts a new fetch. Each branch stores the task in
            // trackInfoTask, so cancelling or destroying can stop it.
            case 3: { // getting track info
                final AudioItem item = pendingTrackInfoItem;

                // Starts fetching the info for the item chosen in the context menu or restored
                // from saved state.
                if ( item != null ) {
                    if ( item.type.isLiveStream() ) {
                        // the stream status page is only requested when it has not failed before
                        if ( isNewBadHtml( item.url ) ) {
                            pendingTrackInfoItem = item;
                            final ItemDataLoader.LoadCallback callback = new TrackInfoLoadCallback( this, item );

                            final HtmlFetchTask htmlFetchTask = new HtmlFetchTask( callback );
                            trackInfoTask = htmlFetchTask;
                            htmlFetchTask.execute( item.url );
                            return;
                        }

                        showTrackInfo( item, TrackMetadata.empty() );
                        return;
                    }

                    pendingTrackInfoItem = item;

                    final InfoListener listener = new TrackInfoListenerImpl( this, item );

                    // Asset tracks are read from the asset folder. Example: folder "X" and URL
                    // "a.mp3" open "X/a.mp3", while an empty folder opens the URL as given.
                    if ( item.isAsset() ) {
                        final AssetLoadTask assetLoadTask = new AssetLoadTask( listener );
                        trackInfoTask = assetLoadTask;

                        try {
                            final String trackUrl = item.url;
                            final String audioFolder = playlist != null ? playlist.folder : PLAYLIST_NAME;
                            final String assetPath = audioFolder != null && !"".equals( audioFolder ) ? audioFolder + "/" + trackUrl : trackUrl;

                            assetLoadTask.execute( getAssets().openFd( assetPath ) );
                            return;
                        }
                        catch ( final IOException ex ) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if ( handler != null ) {
                                handler.post( new ShowTrackInfoRunnable( this, item ) );
                            }

                            return;
                        }
                    }

                    // Any other track has its info read from its URL.
                    final RemoteInfoTask remoteInfoTask = new RemoteInfoTask( listener );
                    trackInfoTask = remoteInfoTask;
                    remoteInfoTask.execute( item.url );
                    return;
                }

                // No pending item means nothing to fetch, and an error message is posted instead.
                if ( handler != null ) {
                    handler.post( new UnableToGetTrackInfoRunnable( this ) );
                }
            }
            break;

            default:
                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes, with repeat
     * defaulting to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu( final Menu menu ) {
        MenuItem menuItem = menu.findItem( R.id.shuffle_mode );
        if ( menuItem != null ) {
            final SubMenu subMenu = menuItem.getSubMenu();
            if ( subMenu != null ) {
                final int shuffleModeMenuItemId =
                        ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on );

                final MenuItem shuffleModeMenuItem = subMenu.findItem( shuffleModeMenuItemId );
                if ( shuffleModeMenuItem != null ) {
                    shuffleModeMenuItem.setChecked( true );
                }
            }
        }

        menuItem = menu.findItem( R.id.repeat_mode );

        if ( menuItem != null ) {
            final SubMenu subMenu = menuItem.getSubMenu();
            if ( subMenu != null ) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeMenuItemId = R.id.repeat_mode_off;

                switch ( repeatMode ) {
                    case ONE_TRACK:
                        repeatModeMenuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatModeMenuItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                final MenuItem repeatModeMenuItem = subMenu.findItem( repeatModeMenuItemId );
                if ( repeatModeMenuItem != null ) {
                    repeatModeMenuItem.setChecked( true );
                }
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    /**
     * Request codes are menu group ids from checkStoragePermissionAndSet. A granted permission
     * sets the pending row as the matching sound type. The pending values are cleared whatever the
     * outcome.
     */
    @Override
    public void onRequestPermissionsResult( final int requestCode, final String[] permissions, final int[] grantResults ) {
        switch ( requestCode ) {

            case RINGTONE_MENU_GROUP_ID:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    sendToRingtoneService( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
                }

                break;

            case NOTIFICATION_MENU_GROUP_ID:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    sendToRingtoneService( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
                }

                break;

            case ALARM_MENU_GROUP_ID:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    sendToRingtoneService( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
                }

                break;

            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed when the screen returns. After an expansion, the
     * playlist is expanded again, and after a save it is reloaded with a maximum age of one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if ( playlistExpandable ) {
            AdManager.refresh();

            final PlaylistManagerStatus status = Audio480746_PlaylistManager.readStatus( this );

            if ( status == PlaylistManagerStatus.EXPANDED ) {
                expandPlaylist();
                return;
            }

            if ( status == PlaylistManagerStatus.SAVED ) {
                loadPlaylist( 86400000L );
            }
        }
    }

    @Override
    protected void onRestoreInstanceState( final Bundle savedInstanceState ) {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the track info state read back by onCreate. The live scroll position is read from the
     * dialog only while it shows, and onCreate defaults the position to 0 when it is absent.
     */
    @Override
    public void onSaveInstanceState( final Bundle outState ) {
        super.onSaveInstanceState( outState );

        if ( pendingTrackInfoItem != null ) {
            outState.putParcelable( STATE_GETTING_TRACK_INFO_ITEM, pendingTrackInfoItem );
        }

        outState.putString( STATE_BAD_HTML, lastBadHtml );
        outState.putBoolean( STATE_SHOWING_TRACK_INFO, showingTrackInfo );

        if ( showingTrackInfo && trackInfoView != null ) {
            final View scrollView = trackInfoView.findViewById( R.id.scrollview );

            if ( scrollView != null ) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt( STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY );
            }
        }

        outState.putString( STATE_TRACK_TITLE, trackInfoTitle );
        outState.putString( STATE_TRACK_ALBUM, trackInfoAlbum );
        outState.putString( STATE_TRACK_ARTIST, trackInfoArtist );
        outState.putString( STATE_TRACK_YEAR, trackInfoYear );
        outState.putString( STATE_TRACK_SHOUTCAST, trackInfoShoutcast );
        outState.putString( STATE_TRACK_DESCRIPTION, trackInfoDescription );
        outState.putBoolean( STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady );
        outState.putBoolean( STATE_NEED_REFRESH_ACTION, needRefreshAction );
        outState.putBoolean( STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable );
        outState.putString( STATE_STATUS_TEXT, statusText );
    }

    /**
     * Binds the audio service with a START intent unless a bind is already pending, binds the
     * cache service and registers the three local receivers. It then refreshes the controls. Each
     * receiver is registered only while its field is null, and onStop clears the fields.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType( this );

        if ( !serviceBound && !serviceStartRequested ) {
            serviceStartRequested = true;
            final Intent intent = new Intent( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.audio.action.START", null, this, AudioService.class );
            intent.putExtra( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.PLAYER_TYPE", 0 );
            bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
        }

        if ( !cacheServiceBound ) {
            // bindService returns false when the service cannot be bound, so the flag stays false
            // and onStop skips the unbind.
            cacheServiceBound = bindService( new Intent( this, AudioCacheService.class ), cacheServiceConnection, Context.BIND_AUTO_CREATE );
        }

        if ( audioServiceReceiver == null ) {
            final IntentFilter filter = new IntentFilter( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.broadcast.STATE_CHANGED" );
            filter.addAction( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new AudioServiceReceiver();

            if ( audioServiceReceiver != null ) {
                localBroadcastManager.registerReceiver( audioServiceReceiver, filter );
            }
        }

        if ( setRingtoneReceiver == null ) {
            final IntentFilter filter = new IntentFilter( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            setRingtoneReceiver = new SetRingtoneReceiver();

            if ( setRingtoneReceiver != null ) {
                localBroadcastManager.registerReceiver( setRingtoneReceiver, filter );
            }
        }

        if ( playlistManagerReceiver == null ) {
            final IntentFilter filter = new IntentFilter( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480746.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480746.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480746.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480746.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480746.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if ( playlistManagerReceiver != null ) {
                localBroadcastManager.registerReceiver( playlistManagerReceiver, filter );
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then stops
     * the cache sync. Unbinding leaves the service running, but receivers stop until the next
     * onStart, and cached views are dropped so they are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if ( playlistExpandable && !Audio480746_PlaylistManager.isSavingOrExpanding( this ) ) {
            savePlaylist();
        }

        if ( cacheSyncTask != null ) {
            cacheSyncTask.cancel( true );
            cacheSyncTask = null;
        }

        // release the service without stopping it, so playback can go on in the background
        if ( serviceStartRequested ) {
            unbindService( audioServiceConnection );
            serviceBound = false;
            serviceStartRequested = false;
        }

        if ( cacheServiceBound ) {
            unbindService( cacheServiceConnection );
            cacheServiceBound = false;
        }

        if ( audioServiceReceiver != null ) {
            localBroadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if ( setRingtoneReceiver != null ) {
            localBroadcastManager.unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }

        if ( playlistManagerReceiver != null ) {
            localBroadcastManager.unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * Starts a fresh cache sync task, cancelling one still running.
     */
    private void startCacheSync() {
        if ( cacheSyncTask != null ) {
            cacheSyncTask.cancel( true );
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * A background colour of -1 means the swatch has none, and the controls keep their background.
     * The text colour is passed on, where -1 again selects the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady( final int swatchBackgroundColor, final int swatchTextColor ) {
        if ( swatchBackgroundColor != -1 ) {
            toolbarColor = swatchBackgroundColor;
            final LinearLayout musicControlsLayout = (LinearLayout) findViewById( R.id.music_controls );
            if ( musicControlsLayout != null ) {
                musicControlsLayout.setBackgroundColor( toolbarColor );
            }
        }

        applyThemeColors( swatchTextColor );
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView( R.layout.audio_main );
    }

    /**
     * Receives the results of SetRingtoneService. Both actions are matched, and neither changes
     * the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( final Context context, final Intent intent ) {
            final String action = intent.getAction();

            if ( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
                // no action required
            }
            else if ( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.SetRingtoneService.ERROR".equals( action ) ) {
                // no action required
            }
        }
    }

    /**
     * Applies the playlist manager's results to the screen and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( final Context context, final Intent intent ) {
            final String action = intent.getAction();

            if ( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480746.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
                // Evaluated before the playlist field is replaced. It is true when a service
                // exists and holds no playlist or the same tracks as the old one. Example: a null
                // service gives false, a service playlist of null gives true, and a different
                // playlist gives false.
                final boolean sameServicePlaylist = !( audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs( playlist ) );
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio480746_PlaylistManager.getCurrentPlaylist();

                // The loaded playlist takes the stored modes, is synced into the service and the
                // list, and is saved again through the manager.
                if ( loadedPlaylist != null ) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist( playlist );
                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylist();

                    if ( sameServicePlaylist ) {
                        audioService.setPlaylist( playlist );
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackUi();

                    if ( audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused ) {
                        startTitleBlink();
                    }
                }
            }
            else if ( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480746.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
                // A missing or unreadable saved playlist leads to a full expansion from the
                // resources.
                expandPlaylist();
            }
            else if ( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480746.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
                // Same adoption as for a load, minus the save, because expansion was requested
                // with SAVE_AFTER_EXPANDING. The spinner stops whether or not a playlist came
                // back.
                final boolean sameServicePlaylist = !( audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs( playlist ) );
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio480746_PlaylistManager.getCurrentPlaylist();

                if ( loadedPlaylist != null ) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist( playlist );
                    refreshPlaylistView();
                    updateModeIndicators();

                    if ( sameServicePlaylist ) {
                        audioService.setPlaylist( playlist );
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshSpinner();
            }
            else if ( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480746.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {
                // no action required
            }
            else if ( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480746.PlaylistManager.broadcast.ERROR".equals( action ) ) {
                // Only expansion errors change the screen, by stopping the spinner. Save and load
                // errors are ignored.
                final String stateString = intent.getStringExtra( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.STATUS" );

                if ( stateString != null ) {
                    final PlaylistManagerStatus stateValue = PlaylistManagerStatus.valueOf( stateString );

                    switch ( stateValue ) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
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
        public void onReceive( final Context context, final Intent intent ) {
        }
    }

    /**
     * Mirrors service broadcasts into the controls. Every broadcast is ignored unless the service
     * holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( final Context context, final Intent intent ) {
            final String action = intent.getAction();

            if ( !isPlayingThisPlaylist() ) {
                return;
            }

            if ( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.broadcast.STATE_CHANGED".equals( action ) ) {
                final String stateString = intent.getStringExtra( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.STATE" );
                intent.getIntExtra( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.PLAYER_TYPE", 0 );

                // Preparing shows the new title and the pause button from zero. Stopped resets the
                // bar and clears the title. Playing refreshes everything, and Paused shows play
                // and starts the blink.
                switch ( AudioService.PlaybackState.valueOf( stateString ) ) {
                    case Preparing:
                        if ( audioService != null ) {
                            setTrackTitle( audioService.getNowPlayingText() );
                        }

                        updatePlayPauseButtons( true );
                        stopTitleBlink();

                        if ( seekBar != null ) {
                            seekBar.setProgress( 0 );
                        }

                        setCurrentTime( "0:00" );
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons( false );
                        stopTitleBlink();

                        // Clears the title only when it holds a track title, so a no_track text
                        // stays in place.
                        if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) {
                            setTrackTitle( "" );
                        }

                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons( true );
                        stopTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons( false );
                        startTitleBlink();
                        break;

                    default:
                        break;
                }

                // After any state change, rows are redrawn and a cache sync starts, so each row's
                // cache state follows playback.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }

                startCacheSync();
            }
            else if ( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.broadcast.POSITION_CHANGED".equals( action ) ) {
                if ( seekBar != null ) {
                    final int seekPosition = intent.getIntExtra( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.SEEK_POSITION", 0 );

                    seekBar.setProgress( seekPosition );
                    setCurrentTime( TimeFormatter.format( seekPosition ) );
                }
            }
            else if ( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
                String text = intent.getStringExtra( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.NOW_PLAYING_TEXT" );

                // Empty text becomes no_track. While stopped with a title showing, the new text is
                // blanked, the same way a Stopped broadcast clears it.
                if ( text == null || text.length() == 0 ) {
                    text = getString( R.string.no_track );
                }
                else if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals( getString( R.string.no_track ) ) ) {
                    text = "";
                }

                setTrackTitle( text );
            }
            else if ( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.broadcast.TRACK_CHANGED".equals( action ) ) {
                // no action required
            }
            else if ( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.broadcast.ERROR".equals( action ) ) {
                final String message = intent.getStringExtra( "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.ERROR_MESSAGE" );

                // The error message replaces the title. A broadcast without a message leaves the
                // title as it is.
                if ( message != null ) {
                    setTrackTitle( message );
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist tracks in line with the cached files and the playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute and read from the background thread.
         */
        Audio480746 activity;

        /**
         * Returns true when any row's cache state changed, so onPostExecute redraws the list.
         */
        @Override
        protected final Object doInBackground( final Object[] params ) {
            boolean changed = false;

            if ( activity.playlist != null && activity.audioCacheService != null ) {
                final boolean networkOnline = NetworkUtils.isOnline();
                final boolean autoDownloadAllowed = NetworkUtils.isAutoDownloadAllowed();

                if ( activity.audioService != null ) {
                    final boolean samePlaylist = activity.playlist.isSameAs( activity.audioService.getPlaylist() );
                    // For another playlist, the current item is AudioItem.empty(), so no row
                    // matches it as current.
                    final AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int trackCount = activity.playlist.size();

                    // The loop checks for cancellation on each track, so onStop and a new sync end
                    // it early.
                    for ( int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex ) {
                        final AudioItem audioItem = activity.playlist.getItem( trackIndex );

                        if ( audioItem == null ) {
                            continue;
                        }

                        final String url = audioItem.url;
                        final boolean isCurrentItem = audioItem.isSameAs( currentItem );

                        if ( activity.audioCacheService.isCached( url ) ) {
                            final CacheItem cacheItem = activity.audioCacheService.getItem( url );

                            // A track stays marked cached only while the network is online and the
                            // cached file is still on disk. Losing either condition clears the
                            // flag.
                            if ( cacheItem.cached ) {
                                if ( !( networkOnline && activity.cacheFileExists( cacheItem.fileName ) ) ) {
                                    activity.audioCacheService.setCached( url, false );
                                    changed = true;
                                }
                            }
                            else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                if ( networkOnline && activity.cacheFileExists( cacheItem.fileName ) ) {
                                    activity.audioCacheService.setCached( url, true );
                                }
                                else {
                                    activity.audioCacheService.setStatus( url, CacheItem.CacheState.NONE );
                                }

                                changed = true;
                            }

                            final CacheItem.CacheState state = cacheItem.state;

                            // Queued tracks start downloading only when automatic downloads are
                            // allowed, and only for cacheable tracks that are not live streams.
                            if ( autoDownloadAllowed && state == CacheItem.CacheState.QUEUED ) {
                                if ( audioItem.isCacheable() && !audioItem.type.isLiveStream() ) {
                                    activity.audioCacheService.download( audioItem.url );
                                }
                            }
                            else if ( ( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING )
                                    && ( !samePlaylist || !isCurrentItem ) ) {
                                activity.audioCacheService.setStatus( url, CacheItem.CacheState.STOPPED );
                                changed = true;
                            }
                        }

                        // The current item is marked STREAMING or PLAYING while it plays, and
                        // PAUSED while paused. In any other state it is skipped without counting a
                        // change.
                        if ( samePlaylist && isCurrentItem ) {
                            if ( activity.audioService.isPlaying() ) {
                                if ( activity.audioService.isStreaming() ) {
                                    activity.audioCacheService.setStatus( url, CacheItem.CacheState.STREAMING );
                                }
                                else {
                                    activity.audioCacheService.setStatus( url, CacheItem.CacheState.PLAYING );
                                }
                            }
                            else {
                                if ( !activity.audioService.isPaused() ) {
                                    continue;
                                }

                                activity.audioCacheService.setStatus( url, CacheItem.CacheState.PAUSED );
                            }

                            changed = true;
                        }
                    }
                }
                else {
                    // without the service only the cached files are checked
                    final int trackCount = activity.playlist.size();

                    for ( int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex ) {
                        final AudioItem audioItem = activity.playlist.getItem( trackIndex );

                        if ( audioItem == null ) {
                            continue;
                        }

                        final String url = audioItem.url;

                        if ( activity.audioCacheService.isCached( url ) ) {
                            final CacheItem cacheItem = activity.audioCacheService.getItem( url );

                            // A flagged row that is still online with its file present is left
                            // alone, and otherwise it loses the flag.
                            if ( cacheItem.cached ) {
                                if ( networkOnline && activity.cacheFileExists( cacheItem.fileName ) ) {
                                    continue;
                                }

                                activity.audioCacheService.setCached( url, false );
                            }
                            else {
                                // Only unflagged finished downloads are checked, with the same
                                // rule as the service branch.
                                if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED ) {
                                    continue;
                                }

                                if ( networkOnline && activity.cacheFileExists( cacheItem.fileName ) ) {
                                    activity.audioCacheService.setCached( url, true );
                                }
                                else {
                                    activity.audioCacheService.setStatus( url, CacheItem.CacheState.NONE );
                                }
                            }

                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute( final Object result ) {
            final Boolean changed = (Boolean) result;

            // A cancelled task or an unchanged result leaves the list as it is. Otherwise every
            // row is redrawn.
            if ( !isCancelled() && changed && activity.recyclerView != null ) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
