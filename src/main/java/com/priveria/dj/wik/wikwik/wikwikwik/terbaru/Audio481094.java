/*
 * Runs the player screen for one playlist. The list is either built from resource arrays or loaded
 * and expanded by Audio481094_PlaylistManager, shown in a RecyclerView, and played through a bound
 * AudioService. onCreate sets up the views and the list. onStart binds AudioService and
 * AudioCacheService and registers three local receivers. onStop saves, unbinds and unregisters.
 * The playlist field can become the very object the service plays, so mode and index changes reach
 * both. Context-menu actions cover track-info dialogs, ringtones behind two permission steps,
 * sharing and cache downloads.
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
 * The activity is the click listener for the control buttons wired in onCreate. It is also both
 * the row-click and the context-menu listener passed to PlaylistAdapter in refreshPlaylistView.
 */
public class Audio481094 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Key in the getPlaylistPreferences file under which setShuffleMode writes a ShuffleMode
     * constant name and getShuffleMode reads it back. A stored string that is not a constant name
     * makes valueOf throw.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    /**
     * Key for the RepeatMode constant name in the same file, written by setRepeatMode and read by
     * getRepeatMode, which defaults to OFF when the key is absent.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one reachability check.
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

    /**
     * Color of the primary swatch of the toolbar.
     */
    private int swatchColor;
    /**
     * Last text given to setTrackTitle. updateControls and AudioServiceReceiver compare it with
     * the no_track string to decide whether to overwrite the title. onSaveInstanceState and
     * onCreate carry it across recreation under "StatusText".
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy.
     * onServiceDisconnected resets only serviceBound, so the code here checks this field for null
     * rather than the bound flag before each call.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while its receiver is registered. onStart registers
     * a receiver only when its field is null, and onStop unregisters it and clears the field.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * onStart sets this from the return value of bindService, so it is already true while the
     * connection is still pending. onServiceConnected sets it again, and onStop unbinds only when
     * it is true.
     */
    private boolean cacheServiceBound;
    /**
     * Set in onServiceConnected of the cache connection. The context-menu cache actions read it on
     * the main thread, and CacheSyncTask reads it from its background thread.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate, which always runs before onStart registers the receivers and onStop
     * unregisters them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync task runs: startCacheSync cancels the previous task before starting a new
     * one, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog(2). onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll view, both only while infoLoaded is true.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. It is saved as "TrackInfoScrollY" and reapplied by a
     * posted scrollTo in onPrepareDialog, but only when a description section is shown.
     */
    int trackInfoScrollY;
    /**
     * The info strings are the texts of dialog 2. Each is saved under its own "TrackInfo…" key and
     * restored in onCreate, and a null or empty value hides that section in onPrepareDialog.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    /**
     * Holds the stream status block built by setTrackInfo and fills the shoutcast section. It
     * travels under the key "TrackInfoShoutcast".
     */
    String infoComment;
    String infoDescription;
    /**
     * Item whose info lookup is under way. It is set by context-menu group 6 and by
     * onPrepareDialog. It is cleared when the lookup delivers, is cancelled, fails to open the
     * asset, or when the screen is destroyed.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup task, kept so that the progress dialog's cancel listener and onDestroy
     * can cancel it. Callbacks and showTrackInfo clear it when the lookup ends.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile, so a write from another thread is visible at once. Saved and restored across
     * recreation.
     */
    volatile String lastBadHtml;
    /**
     * True if the playlist can be expanded by the playlist manager.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played as soon as the service and the playlist are both ready, in
     * onServiceConnected or refreshPlaylistView, and the flag is then cleared. onCreate resets it
     * to false.
     */
    private boolean autoPlayFirst;
    private boolean configChanging;
    /**
     * Looked up in onCreate and dereferenced there without a null check, so the audio_main layout
     * must contain R.id.recycler. playTrack, updateControls and the receivers also call getAdapter
     * on it directly.
     */
    protected RecyclerView recyclerView;
    /**
     * Created in onCreate. savePlaybackPosition reads the first fully visible row from it, and
     * refreshPlaylistView scrolls back to that row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only after onCreateOptionsMenu has run with needRefreshAction set. startProgress
     * and stopProgress swap its action view between the spinner and the normal icon.
     */
    private MenuItem refreshMenuItem;
    /**
     * A spinner was requested while no refresh item existed yet. The flag is saved as
     * "StartProgressWhenActionReady" and acted on in onCreateOptionsMenu.
     */
    private boolean progressPending;
    /**
     * True for expandable playlists. onCreateOptionsMenu keeps the refresh item only when it is
     * set, and the flag survives recreation as "NeedRefreshAction".
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 holds loaded info. It is saved as "ShowingTrackInfo" so the dialog can
     * be refilled after recreation, and cleared by the dialog's OK and cancel paths.
     */
    boolean infoLoaded;
    /**
     * The list shown on screen. After onServiceConnected adopts the service's matching list, this
     * is the same object the service plays, so shuffle, repeat and setCurrentIndex here reach the
     * service too.
     */
    private Playlist playlist;
    private AudioCacheManager cacheManager;
    /**
     * The view fields are looked up lazily by their setters. onStop drops seekBar and
     * trackTitleView, so fresh lookups happen after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until the app name's string resource id is read in onCreate.
     */
    int appNameRes = -1;
    // Android 6.0+ permission requests.
    private int pendingType = -1;
    private int pendingIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and reused afterwards.
     */
    private Toast toast = null;
    /**
     * ARGB white at alpha 0xDF (223 of 255, about 87% opaque). It is kept until
     * updateControlColors finds a theme color.
     */
    private int iconColor = 0xDFFFFFFF;
    /**
     * Tint of the shuffle and repeat indicators when they are off. updateControlColors derives it
     * from iconColor and, when a toolbar theme exists, from that theme's secondary text colour.
     */
    private int indicatorColor = 0xDFFFFFFF;
    /**
     * serviceBound is true between onServiceConnected and unbind or disconnect. bindRequested also
     * covers the time a bind is pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These switches gate the context-menu entries and their handlers. They start true, and
     * nothing in this class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The visibility that the next blink tick applies to the current-time view. It is flipped
     * after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created along with the activity, so it posts onto the activity's main thread. showTrackInfo
     * and onPrepareDialog use it to move dialog work out of the current call.
     */
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int displayRotation = -1;
    /**
     * -1 means no track was requested. A value of 0 or more is played once the service and
     * playlist are both ready.
     */
    private int autoPlayTrack = -1;

    /**
     * Used both by the bind in onStart and by the extra bind in playTrack. onStop unbinds it only
     * when bindRequested is set.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder must be a ServiceBinder. The later steps still check audioService for
            // null before using it.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;

            // The controls are refreshed from whatever the service is doing at connect time,
            // before the list is reconciled below.
            updateControls();

            // Restores the paused blink after a rebind, because the receiver only starts it on a
            // Paused broadcast.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If no playlist has arrived yet, reconciliation and autoplay are skipped here.
            // PlaylistManagerReceiver later hands the loaded list over and calls
            // refreshPlaylistView, which handles a pending autoplay.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                // Three cases. If the service already has a non-empty list that is the same as
                // ours, the service's instance is adopted so the current index and state follow
                // what is playing. If the service list is null or empty, our list is handed to it.
                // If it is a different non-empty list, the service keeps it and nothing is
                // replaced.
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameAs(serviceList)) {
                        // From here on the activity and the service share one Playlist object.
                        // setShuffleMode relies on this to avoid shuffling the same list twice.
                        playlist = serviceList;
                        // Every path that hands a list to the service also zeroes retryCount; this
                        // one also turns auto-resume off.
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        // The adapter is pointed at the adopted instance, so row indicators read
                        // the service's current index and state.
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // A track requested through the "AutoPlayTrack" extra wins over autoPlayFirst.
                // Both flags are cleared once used, so a later rebind (after onStop and onStart)
                // does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // The indicators are redrawn from the saved preferences, which take priority over the
            // list's own modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is reset. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder must be a ServiceBinder holding the cache service.
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheServiceBound = true;
            // The shared cache is loaded before this activity's own cache file is merged into it,
            // so merged entries go into the loaded cache.
            cacheService.loadCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio481094_cache.dat");
            // The sync starts only after the merge, so it compares the playlist against the merged
            // cache.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Dropping cacheManager means the cache manager has to be set up again after the
            // service reconnects.
            cacheServiceBound = false;
            cacheManager = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips the time view. The view's visibility follows the flag's value from
        // before the tick, so the display changes once per tick.
        @Override
        public void run() {
            // setCurrentTime looks up the view lazily, so ticks that come before that lookup do
            // nothing.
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
     * Reschedules itself once a second only while the service is playing. After a pause or stop it
     * simply ends, and updateControls starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // The same position drives both the bar's progress and the shown time. It must
                    // therefore be in the unit of getDuration, which updateControls uses as the
                    // bar's maximum.
                    int position = audioService.getPosition();

                    // -1 means the service has no position. The time then shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Rescheduling stops once the service is no longer playing. updateControls
                    // starts the cycle again, for example when a Playing broadcast arrives.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text. For example, title "Song", album "Hits", artist "Band" and year
     * "2001" give "Song (Hits, Band, 2001)". With only year "2001" it is "Song (2001)". A
     * shareable URL is appended after a space. With no title only the URL is used, and with
     * neither the text is built with an empty string.
     */
    private String getListeningToText(AudioItem item) {
        // Stays empty when the item is null or has neither title nor URL. listening_to is then
        // formatted with an empty argument.
        String fullTitle = "";

        if (item != null) {
            String name = item.title;

            if ((name != null) && (name.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Example: title "Song" with only artist "Band" gives "Song (Band)". Album "Hits"
                // and year "2001" without an artist give "Song (Hits, 2001)".
                if (hasAlbum || hasArtist || hasYear) {
                    name += " (";

                    if (hasAlbum) {
                        name += album;

                        if (hasArtist) {
                            name += ", " + artist;
                        }

                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasArtist) {
                        name += artist;

                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasYear) {
                        name += year;
                    }

                    name += ")";
                }

                // Example: title "Song" with a shareable URL u becomes "Song u". Without a
                // shareable URL, the URL is left out altogether.
                if (item.hasShareableUrl()) {
                    // name is non-empty in this branch, so the separator is always a single space.
                    fullTitle = (name.length() > 0 ? name + " " : name) + item.url;
                } else {
                    fullTitle = name;
                }
            } else {
                // Without a title, the raw URL is used whether or not hasShareableUrl holds.
                String url = item.url;

                if ((url != null) && (url.length() > 0)) {
                    fullTitle = item.url;
                }
            }
        }

        return getString(R.string.listening_to, fullTitle);
    }

    /**
     * Type 1, 2 or 3 selects ringtone, notification sound or alarm sound. The same number is the
     * context-menu group id and the permission request code, and onRequestPermissionsResult maps
     * it back. pendingType and pendingIndex carry the request across the permission dialog and are
     * reset to -1 whenever the flow ends.
     */
    private void setRingtoneWithPermission(int type, int index) {
        // Stored before any check, so the permission callbacks, which run after this method
        // returns, can still find the request.
        pendingType = type;
        pendingIndex = index;

        // 0 is PackageManager.PERMISSION_GRANTED. Anything else means storage access still has to
        // be asked for.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // True when the user has refused before without asking not to be asked again. An
            // explanation is shown first, and the system dialog follows only if the user taps OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK and Cancel share this listener, so the which argument tells them apart. Back
                // or a tap outside goes to the cancel listener instead.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingType as the request code, which still holds
                                        // the type passed to this method while the dialog is open.
                                        ActivityCompat.requestPermissions(Audio481094.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
                return;
            }

            // Returns with pendingType and pendingIndex set; onRequestPermissionsResult finishes
            // the job and clears them.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }

        // Types 1 to 3 map onto the RingtoneManager constants. Any other value sets nothing and
        // only clears the pending fields below.
        switch (type) {
            case 1:
                setRingtoneFromTrack(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromTrack(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // Reached only when the permission was already held. The ringtone request has already been
        // started above.
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Sends a LOAD request for Audio481094_playlist.json. The reply comes back as PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED on PlaylistManagerReceiver. onCreate passes one day or 0 as
     * maxAgeMillis; onRestart passes one day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio481094.PlaylistManager.action.LOAD",
                null, this, Audio481094_PlaylistManager.class);
        intent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.FILENAME",
                "Audio481094_playlist.json");
        intent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog 2 fields for a stream lookup: the title, the stream status block and the
     * item's description.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata trackMetadata) {
        String message;

        // TrackMetadata.empty() is compared by identity. Only the shared empty instance counts as
        // "no metadata".
        if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
            // Every line of the status block ends with the platform line separator, so each value
            // sits on its own line.
            String newLine = System.getProperty("line.separator");

            // A stream title is appended below the item title after one blank line. For example,
            // "Radio" and "Song A" give "Radio", an empty line, then "Song A".
            if (trackMetadata.getStreamTitle().length() > 0) {
                infoTitle = item.title + newLine + newLine + trackMetadata.getStreamTitle();
            } else {
                infoTitle = item.title;
            }

            // Order of the block: online or offline (any status other than 0 counts as online),
            // current and unique listeners, peak, maximum and bitrate. For example,
            // currentListeners 12 and uniqueListeners 9 both go into metadata_current_listeners.
            message = getString(trackMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    newLine +
                    getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) +
                    newLine +
                    getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) +
                    newLine +
                    getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) +
                    newLine +
                    getString(R.string.metadata_bitrate, trackMetadata.bitrate);
        } else {
            infoTitle = item.title;
            message = "";
        }

        infoComment = message;
        // Artist, album and year are cleared so that values from an earlier file lookup are not
        // shown for a stream.
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * The task fields are cleared first, so a cancel arriving now no longer finds a running
     * lookup. The dialog switch is posted to the handler, which was created on the activity's
     * thread, because the caller is a task callback.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata trackMetadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is closed and discarded before the info dialog takes its
                    // place.
                    removeDialog(3);
                    setTrackInfo(item, trackMetadata);
                    trackInfoScrollY = 0;
                    infoLoaded = true;
                    // showDialog(2) triggers onPrepareDialog, which reads the fields set just
                    // above, so setTrackInfo and infoLoaded must come first.
                    showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * The lookup has delivered, so cancelling dialog 3 or destroying the screen finds no task to
     * cancel.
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
     * The item no longer waits for info, so it is not saved as "GettingTrackInfo" and fetched again
     * after recreation.
     */
    void hideMenus() {
        pendingTrackInfoItem = null;
    }

    /**
     * Changes only R.id.indicator_shuffle; a missing button is ignored.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            int color;

            // Shuffle on keeps the current drawable and only changes the tint: iconColor when on,
            // indicatorColor when off.
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
                case SHUFFLE:
                    color = iconColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's list and to the service's list, redraws the
     * indicator, saves the mode, and shows the toast if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            // SHUFFLE reshuffles every time it is chosen, even when the list is already shuffled.
            // SEQUENTIAL only sets the mode and leaves the ordering to Playlist.
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // If the service already shares this exact list, or holds a copy in the same order, it
            // was shuffled by the line above. Shuffling it again would give the UI and the service
            // different orders.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Preferences are written even with no playlist or service, so getShuffleMode applies the
        // choice to lists built later, such as in expandPlaylist.
        SharedPreferences preferences = getPlaylistPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                // commit() writes synchronously, so the mode is already on disk for
                // getShuffleMode(), which rereads preferences on every call.
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the drawable and tint of R.id.indicator_repeat for the given mode; a missing view is
     * ignored.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

        if (view != null) {
            int color;

            // ONE_TRACK uses the repeat-one drawable. OFF and ALL_TRACKS share the plain repeat
            // drawable and differ only in tint.
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = iconColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = iconColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and the list, redraws the indicator, saves the mode,
     * and shows the toast if one is given. Options-menu entries pass null and get no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service and the list both get the mode, since either may be the one advancing
        // tracks.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getPlaylistPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one click listener. Dismissing with back or by tapping outside calls the
     * cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only while playing is true and the
     * service holds this activity's list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only while the service plays this activity's list. Otherwise play is
        // shown.
        boolean showPause = playing && isPlayingThisPlaylist();

        // The buttons are looked up once and kept, unlike seekBar and the title view, which onStop
        // drops.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a cache service or with a null or empty file name, so callers treat such
     * entries as not on disk.
     */
    private boolean cacheFileExists(String fileName) {
        // The file check runs on each call, so every CacheSyncTask run sees files removed since
        // the last run.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Null is never new. Any other URL is new unless it equals lastBadHtml.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Request code 50 ties the system settings screen back to onActivityResult. The pending type
     * and index stay set while the user is in that screen.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        // Stored before the dialog, so onActivityResult can continue the flow after the settings
        // screen. Declining or cancelling clears them.
        pendingType = type;
        pendingIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // This action string is the value of
                                // Settings.ACTION_MANAGE_WRITE_SETTINGS. The package URI opens
                                // this app's entry, and the result returns to onActivityResult
                                // with code 50.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.priveria.dj.wik.wikwik.wikwikwik.terbaru"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Hands the loaded playlist to the audio service, keeping the current track when the service plays the same list.
     */
    private void syncServicePlaylist(Playlist loadedList) {
        // Hands the loaded list to the service. The service's current track is carried over only
        // when the service is playing that same list (isSameAs). If the service holds a list that
        // matches neither the activity's list nor the loaded one, the method returns early: the
        // service keeps what it is playing and nothing is handed over. With no service or a null
        // list, nothing happens.
        if (audioService != null && loadedList != null) {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null) {
                Playlist.ensureInitialized();

                // This branch is skipped when the service list still matches the activity's own
                // list (matches); the current index and state set on that list are then left
                // alone.
                if (!serviceList.isSameObject(playlist)) {
                    if (!serviceList.isSameAs(loadedList)) {
                        return;
                    }

                    // The service's own index is trusted only while the item at it is the item the
                    // service reports as current. Otherwise the track is looked up in the loaded
                    // list, first by item and then by URL, because the reloaded list holds
                    // different item instances for the same tracks.
                    int currentTrack = serviceList.getCurrentIndex();

                    if (currentTrack == -1 || !AudioItem.areSame(serviceList.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();

                        if (trackItem != null) {
                            currentTrack = loadedList.indexOf(trackItem);

                            if (currentTrack == -1) {
                                currentTrack = loadedList.indexOfUrl(trackItem.url);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    // An index of -1 (track not found, or no current item) is never applied, so
                    // the loaded list keeps whatever current index it came with.
                    if (loadedList.isValidIndex(currentTrack)) {
                        loadedList.setCurrentIndex(currentTrack);
                    }
                }

                // The playback state is copied even when the track lookup fails, so row indicators
                // show the service's state for the new list.
                loadedList.playbackState = audioService.getState();
            }

            // Reached both when the lists line up and when the service had no list at all. In the
            // second case the loaded list simply becomes the service's list.
            audioService.setPlaylist(loadedList);
            // Every handover resets the service's retry counter.
            audioService.retryCount = 0;
        }
    }

    /**
     * One Toast is reused, so a rapid second message replaces the first instead of queuing after
     * it.
     */
    private void showToast(String message) {
        // Null or empty messages show nothing.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                // Created once with empty text. Later calls only replace the text and show the
                // toast again.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The play, pause, prev and next icons and the title and time texts get iconColor. The shuffle
     * and repeat indicators get indicatorColor.
     */
    private void updateControlColors(int color) {
        // -1 asks for the icon color of the toolbar theme. If no theme is found, iconColor keeps
        // its earlier value. indicatorColor is then derived from iconColor, so shuffle and repeat
        // show a dimmer tint when off.
        if (color == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (themeResId != 0) {
                color = ThemeUtils.primaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
                iconColor = color;
            }
        } else {
            iconColor = color;
        }

        indicatorColor = iconColor;

        // The theme is read again here, so even an explicit colour gets its dimmer indicator tint
        // from the toolbar theme. Without such a theme, indicatorColor equals iconColor.
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (themeResId != 0) {
            indicatorColor = ThemeUtils.secondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), iconColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(iconColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(iconColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        // updateShuffleIndicator and updateRepeatIndicator override this tint by mode whenever
        // they run.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(iconColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and ringtones need telephony. Each failure shows its own message
     * and stops.
     */
    private void setRingtoneFromTrack(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;

                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds are allowed on devices without telephony; only
                    // ringtones are refused.
                    if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // SetRingtoneService gets the item, its playlist folder and the
                    // RingtoneManager type. Its answer arrives as RINGTONE_SET or ERROR on
                    // SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Looked up once and kept for later calls; a missing view is ignored.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * The index is set on the activity's list before the list is handed to the service. The
     * request is sent only if the adapter has an item at that index and the service exists.
     */
    private void playTrack(int index) {
        // The index is set even when the checks below fail, so the list's current position moves
        // anyway.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // recyclerView is used without a null check, so playTrack must not run before onCreate has
        // set it.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

        // Nothing is sent for an index the adapter does not hold, or while the service is not yet
        // connected.
        if ((playlistAdapter != null ? playlistAdapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            // Built from the service's own play action and class, so the same intent serves both
            // startService and the bindService call below.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the view reference makes setTrackTitle look it up again.
            trackTitleView = null;

            // If the service is not bound yet, the play intent is also used to bind.
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // Reached only when already bound. An unbound call returns above and relies on
            // onServiceConnected to refresh the controls.
            updateControls();
        }
    }

    /**
     * Looked up lazily. The blink timer and the progress runnable can reach this view only after
     * this first lookup.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;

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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * statusText is stored even when the view is missing, so it is saved with instance state and
     * compared against "no track".
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the PlaylistManager to expand the playlist from the project's playlist resources.
     */
    private void expandPlaylist() {
        // The builder is seeded with the saved modes and the class name as id, and set as the
        // manager's last playlist before the EXPAND request starts. The spinner runs until
        // PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
        Intent intent = new Intent("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio481094.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio481094_PlaylistManager.class);

        // Same folder, modes and id as the fixed list built in onCreate, so both paths produce
        // lists with the same settings.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio481094/playlist_911739_793900_481094";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio481094_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio481094_track_files);
        intent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio481094_track_titles);
        intent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio481094_track_descriptions);
        intent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio481094_track_types);
        intent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.FILENAME",
                "Audio481094_playlist.json");
        // The manager is asked to write the expanded list to the same file that loadPlaylist
        // reads.
        intent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgress();
    }

    /**
     * Shows the current playlist and restores the saved scroll row. When both the service and a
     * list exist, it also handles any pending autoplay request.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once, and later calls only swap in the new list. The saved scroll
        // row is applied each time.
        if (recyclerView.getAdapter() == null) {
            // The activity is passed three times: as the context, as the row-click listener and as
            // the context-menu listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio481094));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // getPreferences returns this activity's own file, the one savePlaybackPosition writes. A
        // missing value scrolls to row 0.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Example: a stopped service plays the track, and so does a service paused on
                // another list. A service paused on this list, or playing anything, is left alone.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // && binds tighter than ||. Auto-play starts if the service is stopped, or if it
                // is paused on another list. A service that is playing, or paused on this list, is
                // never interrupted.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }

                // The track request is cleared even when it was not played, so it only ever
                // applies to the first opportunity.
                autoPlayTrack = -1;
            } else {
                // With no track request and no autoPlayFirst there is nothing to start, and the
                // flag reset below is skipped.
                if (!autoPlayFirst) {
                    return;
                }

                // Same rule as above, but starting from track 0.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }

            autoPlayFirst = false;
        }
    }

    /**
     * A named file, so every caller using this name reads the same values, unlike getPreferences,
     * whose file is tied to the activity.
     */
    private SharedPreferences getPlaylistPreferences() {
        return getSharedPreferences("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Preferences hold the mode by enum name and default to OFF. The list, the service and the OFF
     * default are consulted only when preferences cannot be opened.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences playlistPreferences = getPlaylistPreferences();

        if (playlistPreferences != null) {
            String modeName = playlistPreferences.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException for a stored string that is not a RepeatMode
            // constant name.
            result = Playlist.RepeatMode.valueOf(modeName);
        }

        if (result == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }

            if (audioService != null) {
                return audioService.getRepeatMode();
            }

            result = Playlist.RepeatMode.OFF;
        }

        return result;
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences playlistPreferences = getPlaylistPreferences();

        if (playlistPreferences != null) {
            String modeName = playlistPreferences.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (result == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }

            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            result = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns NO_POSITION (-1) when no row is fully
     * visible, and 0 is stored instead. The values go to this activity's own preferences, not the
     * shared playlist preferences file.
     */
    private void savePlaybackPosition() {
        // Records the first fully visible row and, when a playlist exists, its playback state and
        // current track. Called from onPause and before a refresh.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // Written only when a playlist exists; listIndex is written regardless.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * False whenever the service or the list is missing; otherwise Playlist.isSameAs decides.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE marks a device without
     * telephony.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Example: a tablet reporting PHONE_TYPE_NONE is not a phone, so the ringtone entry is
        // left out of the context menu.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before the options menu exists there is no refresh item to animate. The request is then
     * remembered, and onCreateOptionsMenu acts on it.
     */
    private void startProgress() {
        boolean pending;

        if (refreshMenuItem != null) {
            // The refresh item's icon is replaced by the refresh_progress layout until
            // stopProgress clears the action view.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        } else {
            pending = true;
        }

        progressPending = pending;
    }

    /**
     * Puts the seek bar at 0 and the time at "0:00"; used when the service reports Stopped.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Also clears progressPending, so a spinner requested earlier does not start when the menu is
     * next created.
     */
    private void stopProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        progressPending = false;
    }

    /**
     * The seek bar is looked up again on every call because onStop drops the reference.
     */
    private void updateControls() {
        // Syncs the seek bar, times, title and buttons with the service while it plays this
        // activity's list; otherwise it resets them.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                // Without a track, the bar stays enabled at 0 and the title and times are left as
                // they were.
                if (audioService.hasTrack()) {
                    // The bar's maximum is the track duration, the same unit used for positions
                    // and seeks.
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when no title has
                    // been shown yet or the title is the "no track" text. An error text set by the
                    // receiver is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String time;

                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }

                    setCurrentTime(time);

                    int duration = audioService.getDuration();
                    // -1 means the service has no duration, shown as "0:00".
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        // Starts the once-a-second position updates while playback runs.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on every call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only when this activity's list is the
                        // one playing. Programmatic progress updates also call this listener.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            // The shown time follows the drag even when the service is not
                            // seeking, because another list is playing.
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                // The buttons follow isPlaying, so a paused track shows the play button.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // When the service plays another list or none, the controls are reset and show "no
            // track", and the rows are redrawn so no row keeps a playing mark.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            // The adapter is read without checking recyclerView, so updateControls relies on
            // onCreate having set it.
            RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();

            if (playlistAdapter != null) {
                playlistAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Makes this list the manager's current playlist and asks the manager to save it to
     * Audio481094_playlist.json, the file loadPlaylist reads. The reply is PLAYLIST_SAVED.
     */
    private void saveLastPlaylist() {
        Intent intent = new Intent("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio481094.PlaylistManager.action.SAVE",
                null, this, Audio481094_PlaylistManager.class);
        intent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.FILENAME",
                "Audio481094_playlist.json");
        Audio481094_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts the ticks that toggle the current-time view while playback is paused.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Stopping also forces the time back to visible, in case the last tick left it hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions (no row) are ignored.
        if (position < 0) {
            return;
        }

        // A row tap starts that track through playTrack, which also binds the service if it is not
        // bound yet.
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each item id is the track position and each group id is the action: 6 track info, 1
        // ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes both.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for a non-null item. A null item still gets the other
                // entries, under a generic header.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices with telephony. Notification and alarm sounds
            // are offered on all devices.
            if (ringtoneEnabled && isPhone()) {
                // Item id 1 in group 1 means "make row 1 the ringtone". onContextItemSelected
                // reads both numbers back.
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            // Sharing needs no permissions, so only the shareEnabled flag gates it.
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio481094_activity_title);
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
        // Names of the classes that count as parents. ParentReachability tries each with
        // Class.forName to decide whether to show the up arrow.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared instance; isReachable ignores the "material" argument.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code that requestWriteSettingsPermission uses for the system settings
        // screen.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Back from the write-settings screen with access granted, the request goes on to
                // the storage-permission step. That step may ask again before the ringtone is set.
                if (pendingType != -1 && pendingIndex != -1) {
                    setRingtoneWithPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        // Every result reaches the superclass, including code 50 after it has been handled here.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        // Play, pause and stop need the service. Prev and next can move through this list without
        // it.
        if (id == R.id.play) {
            if (audioService != null) {
                // Play always hands this list to the service first, so it starts this list even if
                // another was playing. With no playlist it starts from index 0.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                // Pause and stop go to the service, whatever list it is playing.
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When another list or none is playing, prev and next only move this list's current
            // position and redraw, without starting playback.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                // previous and next here change only the current index of the activity's list. The
                // adapter redraw shows the new position.
                playlist.previous();
                RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();

                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();

                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle reads the saved mode rather than the list's own mode, so it follows
            // preferences even before a playlist exists.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                // Example: saved SEQUENTIAL switches to SHUFFLE with the "shuffle is on" toast;
                // anything else switches back to SEQUENTIAL.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The current mode comes from preferences, so the cycle continues from the last saved
            // choice.
            Playlist.RepeatMode repeat = getRepeatMode();

            // Each tap steps OFF, then ONE_TRACK, then ALL_TRACKS, and back to OFF.
            switch (repeat) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position given when the menu entry was added.
        int itemId = item.getItemId();

        // An item id of -1 cannot be a track position, so it goes to the default handling.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        // The group id picks the action: 6 is info, 1 to 3 are ringtone types, 4 is share, and 11
        // to 19 are cache and playback actions.
        int groupId = item.getGroupId();

        // Group 6 only opens the progress dialog. The lookup itself starts in onPrepareDialog for
        // dialog 3.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);

                if (selectedItem != null) {
                    selectedItem.type.isLiveStream();
                    pendingTrackInfoItem = selectedItem;
                    showDialog(3);
                }
            }

            return true;
        }

        // Groups 1 to 3 check write-settings access first. Without it, the settings-screen flow
        // runs, and onActivityResult later continues with setRingtoneWithPermission.
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    // intent stays null when there is no list or item, so only a toast appears.
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);

                        if (selectedItem != null) {
                            // An empty share text falls back to a "listening to" message with the
                            // app name.
                            String listeningTo = getListeningToText(selectedItem);
                            String text = listeningTo.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes))
                                    : listeningTo;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Group 11 downloads the item and plays it once the download is done, through a play
            // PendingIntent aimed at AudioService. Live streams and items that are not cacheable
            // are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);

                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        // Two separate request codes keep the play and load PendingIntents
                        // distinct. PendingIntents with the same request code and matching intents
                        // would be merged into one.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;

                        Intent playIntent = new Intent("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.audio.action.PLAY",
                                null, this, AudioService.class);
                        // The play intent carries the track index, playlist id, manager prefix and
                        // title, so AudioService can locate the track when the intent fires.
                        playIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }

                        playIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio481094_PlaylistManager.getPrefix());

                        // The title is added only when it is non-empty.
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.TITLE", title);
                        }

                        // A PendingIntent for the LOAD request travels with the play intent, so
                        // the list can be loaded from Audio481094_playlist.json when the play
                        // intent fires.
                        Intent loadIntent = Audio481094_PlaylistManager.buildLoadIntent(this, "Audio481094_playlist.json");
                        playIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);

                        // A bound cache service queues the download with the play intent directly.
                        // Otherwise a DOWNLOAD intent with AUTOPLAY set asks AudioCacheService to
                        // fire the same intent after downloading.
                        if (service != null) {
                            // With the cache service bound, the download is queued directly.
                            // Otherwise an intent starts the service with the same play
                            // PendingIntent.
                            if (cacheService != null) {
                                cacheService.startDownload(selectedItem.url, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.FROM_URI",
                                        selectedItem.url);
                                downloadIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.AUTOPLAY_INTENT",
                                        service);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 12 only downloads, with AUTOPLAY false, so nothing plays when the download
            // finishes.
            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);

                    // Only cacheable items that are not live streams are downloaded. Other items
                    // are ignored without a message.
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(selectedItem.url);
                        } else {
                            Intent downloadIntent = new Intent("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.FROM_URI",
                                    selectedItem.url);
                            downloadIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Group 13 cancels a download only while the cache service is bound; otherwise it does
            // nothing.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);

                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.url);
                    }
                }
                break;
            // Groups 14 and 15 both play the row through playTrack.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Group 16 pauses and group 17 stops, each after resetting the retry counter and
            // turning auto-resume off.
            case 16:
                // Pause and stop act only on the current track of the list the service is playing.
                // For any other row the menu choice does nothing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Group 18 rewinds a row; see the comment below for how the current track differs from
            // others.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean handled = false;

                    // Rewind: the current track is sought to 0 and its saved cache position reset.
                    // For other tracks only the saved position is reset, which needs the cache
                    // service. The list is redrawn only if something changed.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUrl(itemId), 0);
                        }

                        handled = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUrl(itemId), 0);
                        handled = true;
                    }

                    if (handled) {
                        RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();

                        if (playlistAdapter != null) {
                            playlistAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the cached copy, directly through the bound service or through a
            // DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);

                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.delete(selectedItem.url);
                        } else {
                            Intent deleteIntent = new Intent("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.FROM_URI",
                                    selectedItem.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the superclass. Every handled group returns true below,
                // even when its checks did nothing.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        // AndromoActivity.onCreate sets the layout through setContentView and configures the
        // action bar, so views can be looked up after this call.
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio481094_activity_title);

        // The controls layout is inflated into the ViewStub before the buttons inside it are
        // looked up and wired to onClick.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id, which onToolbarSwatchReady looks up as
            // R.id.music_controls.
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        // Each control button is wired to onClick only when it exists in the inflated layout.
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

        // setHasFixedSize(true) tells RecyclerView that adapter changes do not change its own
        // size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Read once; getAppName uses it later to build share texts.
        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameResId(this);
        }

        boolean restoringTrackInfo;

        // restoringTrackInfo is true if the info dialog was open or a lookup was in progress. A
        // restored lookup makes onPrepareDialog start the request again.
        if (bundle != null) {
            // Restores the dialog, title, progress and playlist flags written by
            // onSaveInstanceState, using the same keys.
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            infoLoaded = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = bundle.getParcelable("GettingTrackInfo");

            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }

            infoTitle = bundle.getString("TrackInfoTitle");
            infoAlbum = bundle.getString("TrackInfoAlbum");
            infoArtist = bundle.getString("TrackInfoArtist");
            infoYear = bundle.getString("TrackInfoYear");
            infoComment = bundle.getString("TrackInfoShoutcast");
            infoDescription = bundle.getString("TrackInfoDescription");
            // A missing scroll key restores 0, the top of the dialog.
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");

            // A saved title is shown at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restored so the refresh item and the spinner come back with the menu after
            // recreation.
            progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            // A non-negative "AutoPlayTrack" extra asks for that track to be played once the
            // service and the list are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // autoPlayFirst starts false on every create, so only an explicit track request can start
        // playback from here.
        autoPlayFirst = false;

        // No playlist has been kept by the manager yet. An expandable list is loaded from its
        // saved file; a fixed list is built from resources at once.
        if (!Audio481094_PlaylistManager.isLoadingOrExpanding(this)) {
            // Playlist.isExpandable decides from the track types and files arrays whether the
            // manager builds the list or the resources supply it directly.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio481094_track_types, R.array.Audio481094_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload the cached playlist only when it is younger than a day, unless track info is being restored.
                loadPlaylist(!infoLoaded && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A fixed list is built here from the four resource arrays, with the saved shuffle
                // and repeat modes.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio481094/playlist_911739_793900_481094";
                Playlist.PlaylistBuilder loadedBuilder = builder.addTracks(this, R.array.Audio481094_track_files,
                        R.array.Audio481094_track_titles, R.array.Audio481094_track_descriptions,
                        R.array.Audio481094_track_types);
                loadedBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedBuilder.shuffleMode = getShuffleMode();
                loadedBuilder.repeatMode = getRepeatMode();
                loadedBuilder.playlistId = getClass().getName();
                // The fixed list is ready at once, so the view is filled now. Any autoplay waits
                // for the service if it is not yet bound.
                playlist = loadedBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation these flags come from saved state, so they are recomputed only on a
            // fresh start.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio481094_track_types,
                        R.array.Audio481094_track_files);
            }

            // A load or expansion still running from before shows the spinner again.
            if (Audio481094_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The content ad is requested here and again from onDelayedAdLoad after onPostCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // Initial tint from the toolbar theme. onPostCreate then applies the swatch and calls
        // updateControlColors again.
        updateControlColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info; dialog 3 is a cancellable spinner shown while the info is
        // fetched.
        switch (id) {
            case 2:
                // Inflated once per dialog. showDialog reuses the dialog, and onPrepareDialog
                // refills this view each time.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both closing paths clear the flag, so a closed dialog is not restored
                        // after recreation.
                        infoLoaded = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        infoLoaded = false;
                    }
                }).create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Back or a tap outside cancels the dialog, which cancels any running lookup.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog also cancels the lookup. removeDialog
                        // drops the cached dialog so the next showDialog(3) builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing on, the share item always shows as an action with its icon; otherwise it is
        // removed.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh action is present only for expandable playlists. Without it refreshMenuItem
        // is null and progress calls only record the pending flag.
        if (needRefreshAction) {
            // The refresh item comes from the inflated menu; without needRefreshAction it is
            // removed below.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // The refresh item exists now, so a spinner requested earlier, or restored from saved
            // state, is started.
            if (progressPending) {
                startProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument hook in the base returns true, so the menu is shown.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same layout that onCreate used.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A lookup still running would call back into a finished activity, so it is cancelled
        // here.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        // Cleared last, after any lookup has been cancelled, so nothing reaches the service
        // through this activity afterwards.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        int id = item.getItemId();

        // This entry only shows the no_current_track message, whatever is playing.
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
        } else if (id == R.id.refresh) {
            // The scroll row is saved before the list is expanded again, so refreshPlaylistView
            // can scroll back to it.
            savePlaybackPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            consumed = true;
        } else if (id == R.id.repeat_mode_all) {
            // The repeat entries do nothing without a playlist and then fall through to the
            // superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                consumed = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                consumed = true;
            }
        } else if (id == R.id.share) {
            String listeningTo = "";

            // Share text prefers what the service has prepared, even from another list. Next comes
            // this list's current track, then a text with the app name.
            if (audioService != null && audioService.hasTrack()) {
                // Example: with now-playing text "Song" and a shareable URL u, the text becomes
                // listening_to with "Song", then a space, then u.
                String trackTitle = audioService.getNowPlayingText();

                // The "no track" placeholder is never shared as a title.
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    listeningTo = getString(R.string.listening_to, trackTitle);
                }

                AudioItem currentItem = audioService.getCurrentItem();

                if (currentItem != null && currentItem.hasShareableUrl()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }

                    listeningTo += currentItem.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                listeningTo = getListeningToText(playlist.getCurrentItem());
            }

            // An empty result falls back to listening_to with the app name.
            String text = listeningTo.length() == 0
                    ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes))
                    : listeningTo;

            // Sent as plain text with ACTION_SEND, and the system resolves which app receives it.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            consumed = true;
        } else if (id == R.id.shuffle_mode_off) {
            // The shuffle entries do not set consumed, so the item is also passed to the
            // superclass.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.stop) {
            if (audioService != null) {
                // Stop is sent whatever list the service plays. The item counts as handled even
                // without a service.
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            consumed = true;
        }

        // Unhandled items, including the shuffle entries, reach the superclass, which finishes the
        // screen for the up arrow.
        if (!consumed) {
            if (super.onOptionsItemSelected(item)) {
                consumed = true;
            }
        }

        return consumed;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll row and the playback state each time the screen leaves the foreground.
        savePlaybackPosition();
        // Cleared on every pause. onRetainCustomNonConfigurationInstance sets it again when the
        // activity is recreated for a configuration change.
        configChanging = false;
    }

    /**
     * Dialog 2 fills in the info sections. Every optional section (artist, album, year, stream
     * data, description) is hidden along with its heading and line when its text is null or empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is filled only while infoLoaded holds. Dialog 3 starts the lookup for
        // pendingTrackInfoItem.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (infoLoaded && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    // An empty title shows a placeholder, so the dialog never has a blank heading.
                    titleText.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle
                            : getString(R.string.track_has_no_title));
                }

                // Every section below follows one rule: its heading, line and text are shown
                // together with the value, or all hidden together.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (infoArtist != null && infoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(infoArtist);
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

                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(infoAlbum);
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

                if (infoYear != null && infoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(infoYear);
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

                if (infoComment != null && infoComment.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(infoComment);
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

                if (infoDescription != null && infoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(infoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll position is restored only when a description is present.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Restore the scroll position once the dialog has been laid out.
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
        } else if (id == 3) {
            // The lookup starts each time dialog 3 is shown, for the item chosen in the context
            // menu.
            final AudioItem item = pendingTrackInfoItem;

            if (item != null) {
                // Live streams fetch stream metadata only when their URL differs from
                // lastBadHtml. Otherwise the dialog opens straight away with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.url)) {
                        pendingTrackInfoItem = item;
                        HtmlFetchTask metadataTask = new HtmlFetchTask(new Audio481094$16(this, item));
                        // Kept so that cancelling the progress dialog, or destroying the activity,
                        // can cancel it.
                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.url);
                        return;
                    }

                    // Example: a stream whose URL equals lastBadHtml opens dialog 2 at once with
                    // only its title and description.
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                pendingTrackInfoItem = item;

                // One listener serves both the asset lookup and the remote lookup for this item.
                InfoListener listener = new Audio481094$17(this, item);

                // Assets are read through a file descriptor, and any other URL through
                // RemoteInfoTask.
                if (item.isAsset()) {
                    AssetLoadTask assetTask = new AssetLoadTask(listener);
                    trackInfoTask = assetTask;

                    try {
                        String fileName = item.url;
                        // The fallback folder is the same path used when the list is built, so
                        // assets still resolve before a playlist exists.
                        String folder = playlist != null ? playlist.folder : "Audio481094/playlist_911739_793900_481094";
                        // The asset path is the playlist folder plus the file name. For example,
                        // "track.mp3" in folder "Audio481094/playlist_911739_793900_481094" opens
                        // "Audio481094/playlist_911739_793900_481094/track.mp3"; an empty folder
                        // uses the name alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // openFd throws for an asset stored compressed or missing, and both cases
                        // land in the catch below.
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // On failure, the lookup fields are cleared before a runnable for the item
                        // is posted to the handler.
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Audio481094$18(this, item));
                        }

                        return;
                    }
                }

                // Non-asset items are looked up by URL with RemoteInfoTask.
                RemoteInfoTask urlTask = new RemoteInfoTask(listener);
                trackInfoTask = urlTask;
                urlTask.execute(item.url);
                return;
            }

            // With no item to look up, the progress dialog is removed in a posted runnable, so
            // removal runs after the current showDialog call has finished.
            if (handler != null) {
                handler.post(new Audio481094$19(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each submenu's checked entry is set from the saved preferences every time the menu is
        // about to show.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            // The checked submenu entry is set from the saved modes each time the menu opens.
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int subMenuItemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(subMenuItemId);

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF is the default; ONE_TRACK and ALL_TRACKS select their own entries.
                int subMenuItemId = R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK:
                        subMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem subItem = subMenu.findItem(subMenuItemId);

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from setRingtoneWithPermission and select the RingtoneManager
        // type.
        switch (requestCode) {
            case 1:
                // grantResults is empty when the permission dialog was dismissed without a choice,
                // so the length check guards the index.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingIndex still holds the row chosen before the permission dialog.
                    setRingtoneFromTrack(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared on every result, granted or not, and also for request codes that do not belong
        // to this flow.
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists refresh on restart. A finished expansion is redone, and a
        // saved list is reloaded if it is no older than a day (86400000 ms = 24 × 60 × 60 × 1000).
        if (playlistExpandable) {
            // Ads refresh on restart only for expandable playlists.
            AdManager.refresh();
            PlaylistManagerStatus status = Audio481094_PlaylistManager.getStatus(this);

            // Other statuses, such as a load or expansion still running, trigger nothing here.
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        // Does nothing beyond the superclass; onCreate restores the saved fields.
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Writes the keys onCreate reads back: the track-info fields, lastBadHtml, the status
        // text, and the progress and playlist flags.
        super.onSaveInstanceState(bundle);

        // The item being looked up is saved only while a lookup runs. onCreate treats its presence
        // as a dialog to restore.
        if (pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", infoLoaded);

        // The scroll offset is read from the live dialog view. Otherwise the value from the last
        // restore is saved.
        if (infoLoaded && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                // The offset is taken from the live scroll view, so a reopened dialog returns to
                // where the user left it.
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", infoTitle);
        bundle.putString("TrackInfoAlbum", infoAlbum);
        bundle.putString("TrackInfoArtist", infoArtist);
        bundle.putString("TrackInfoYear", infoYear);
        bundle.putString("TrackInfoShoutcast", infoComment);
        bundle.putString("TrackInfoDescription", infoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bind while the first is still pending. Both flags are reset
        // in onStop after unbinding.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // Binding with the START action and BIND_AUTO_CREATE creates the service if it is not
            // running.
            Intent intent = new Intent("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The flag takes the result of bindService, so a failed bind leaves it false and is tried
        // again on the next start.
        if (!cacheServiceBound) cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered once per start, because onStop unregisters it and sets it
        // back to null.
        if (audioServiceReceiver == null) {
            // Each receiver listens only for its own actions; all three are local broadcasts.
            IntentFilter filter = new IntentFilter("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.broadcast.STATE_CHANGED");
            filter.addAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.broadcast.POSITION_CHANGED");
            filter.addAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.broadcast.TRACK_CHANGED");
            filter.addAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio481094.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio481094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio481094.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio481094.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio481094.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The controls refresh on every start, from the service if it is already bound.
        updateControls();
    }

    @Override
    protected void onStop() {
        // Teardown mirrors onStart: save, cancel the sync, unbind both services, unregister the
        // three receivers, and drop the cached views.
        super.onStop();

        // An expandable list is saved on stop, unless the manager is already saving.
        if (playlistExpandable && !Audio481094_PlaylistManager.isSavingOrExpanding(this)) {
            saveLastPlaylist();
        }

        // A running cache sync is cancelled. Its loop checks isCancelled() on every item.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService is called only after a bind was requested, since unbinding a connection that
        // was never bound throws.
        if (bindRequested) {
            // serviceBound and bindRequested are both reset, so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheServiceBound) {
            // The cache connection is unbound whenever the bind succeeded, whether or not it has
            // connected yet.
            unbindService(cacheServiceConnection);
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

        // View references are dropped so they are looked up again after the next start.
        trackTitleView = null;
        // Stopping the spinner also clears progressPending; saved state keeps whatever value
        // onSaveInstanceState already wrote.
        seekBar = null;
        stopProgress();
    }

    /**
     * Starts a fresh cache sync task, cancelling one still running.
     */
    private void startCacheSync() {
        // Cancelling sets the old task's cancel flag, which its loop checks on each item.
        if (cacheSyncTask != null) cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        // -1 means no swatch. The controls keep their background and only the text color is
        // applied.
        if (swatch != -1) {
            // The swatch is kept in swatchColor and painted as the background of the controls bar.
            swatchColor = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }

        // A text colour of -1 makes updateControlColors read the toolbar theme instead.
        updateControlColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Called from AndromoActivity.onCreate after super.onCreate, so the layout exists before
        // this class's onCreate body runs.
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for RINGTONE_SET and ERROR from SetRingtoneService.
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
     * Receives broadcasts from the PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the manager's replies. A loaded or expanded list replaces the activity's
            // list, a missing file triggers an expansion, and an expansion error stops the
            // spinner.
            String action = intent.getAction();
            boolean playlistInSync = true;

            if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio481094.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playlistInSync is false when there is no service, or when the service plays a
                // different list. A service with a null list counts as in sync, so it is given the
                // newly loaded list below.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playlistInSync = false;
                }

                // The modes are read before the playlist is replaced, and then written onto the
                // loaded list. The saved preferences therefore win over whatever modes were stored
                // with the list.
                Playlist.RepeatMode localRepeatMode = getRepeatMode();
                Playlist.ShuffleMode localShuffleMode = getShuffleMode();
                // The manager's current playlist is the one it has just loaded.
                Playlist loadedList = Audio481094_PlaylistManager.getCurrentPlaylist();

                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = localRepeatMode;
                    playlist.shuffleMode = localShuffleMode;
                    // syncServicePlaylist hands the list to the service when the service's list
                    // matches, carrying the current track over.
                    syncServicePlaylist(playlist);
                    // Redraws the rows, scrolls back to the saved row, and handles any pending
                    // autoplay.
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A LOADED list is saved again right away. The EXPANDED branch below does not
                    // save here; onStop saves it later.
                    saveLastPlaylist();

                    // playlistInSync is only true when audioService was non-null at the check
                    // above.
                    if (playlistInSync) {
                        // The service gets the new list when it held this list or none.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // The controls are refreshed from the service once the list is in place.
                    updateControls();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio481094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If the saved file isn't there, expand the playlist instead.
                expandPlaylist();
            } else if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio481094.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same in-sync rule as for PLAYLIST_LOADED.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playlistInSync = false;
                }

                Playlist.RepeatMode localRepeatMode = getRepeatMode();
                Playlist.ShuffleMode localShuffleMode = getShuffleMode();
                Playlist loadedList = Audio481094_PlaylistManager.getCurrentPlaylist();

                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = localRepeatMode;
                    playlist.shuffleMode = localShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistInSync) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Ends the refresh spinner started by expandPlaylist. The other place that ends it
                // is the ERROR_EXPANDING status below.
                stopProgress();
            } else if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio481094.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio481094.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status names which step failed.
                String status = intent.getStringExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // The status extra must be a PlaylistManagerStatus constant name. Only
                    // ERROR_EXPANDING needs handling, because only expanding shows progress.
                    PlaylistManagerStatus thisStatus = PlaylistManagerStatus.valueOf(status);

                    switch (thisStatus) {
                        case ERROR_EXPANDING:
                            stopProgress();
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
     * Registered in onStart for the state, now-playing text, position, track and error broadcasts
     * from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another list are ignored entirely, so one player screen does not
            // show another list's state.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.STATE");
                intent.getIntExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.PLAYER_TYPE", 0);

                // The STATE extra must be an AudioService.PlaybackState constant name.
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    case Preparing:
                        if (audioService != null) {
                            // Preparing shows the new title and the pause button, with the
                            // position back at zero.
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // Stopped zeroes the position, shows play and stops the blink.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // A stopped track leaves the title blank, unless the "no track" text is
                        // showing, which is kept.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes all controls, which also restarts the once-a-second
                    // position updates.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and blinks the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // The rows are redrawn after every state change so their indicators match.
                RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();

                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }

                // A new cache sync runs after each state change, so the PLAYING, STREAMING and
                // PAUSED marks follow the service.
                startCacheSync();
            } else if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 when the extra is absent.
                    int newPosition = intent.getIntExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(newPosition);
                    setCurrentTime(TimeFormatter.format(newPosition));
                }
            } else if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.NOW_PLAYING_TEXT");

                // An empty now-playing text shows "no track". A non-empty one is blanked while the
                // service is stopped and a title other than "no track" is showing.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.broadcast.ERROR".equals(action)) {
                // An error text replaces the title; a missing text leaves the title unchanged.
                String errorText = intent.getStringExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.ERROR_MESSAGE");

                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Syncs the cache state of each playlist item with the AudioCacheService.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute(). The task reads the activity's fields directly from the
         * background thread.
         */
        Audio481094 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs on a background thread and reads the activity's fields directly, without
            // locking.
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.cacheService != null) {
                AudioCacheService cacheService = activity.cacheService;
                // Network and auto-download status are read once per run and applied to every
                // item.
                boolean networkOnline = NetworkUtils.isOnline();
                boolean autoDownloadAllowed = NetworkUtils.isAutoDownloadAllowed();

                if (activity.audioService != null) {
                    // sameList is computed once per run; isServiceItem then picks out the
                    // service's current item in each row.
                    boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the lists differ, sameList is false and the state-marking block further
                    // down is skipped, whatever isSameTrack returns.
                    AudioItem serviceItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();

                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String key = item.url;
                            // AudioItem.isSameAs decides whether a row is the service's current
                            // item.
                            boolean isServiceItem = item.isSameAs(serviceItem);

                            // Only keys for which isCached returns true have their cache entry
                            // checked.
                            if (cacheService.isCached(key)) {
                                CacheItem cacheItem = cacheService.getItem(key);

                                // A downloaded flag is kept only while the network is online and
                                // the cached file still exists; otherwise it is cleared. An entry
                                // in state DOWNLOADED whose flag is false is either confirmed or
                                // reset to NONE under the same rule.
                                if (cacheItem.cached) {
                                    if (!(networkOnline && activity.cacheFileExists(cacheItem.fileName))) {
                                        cacheService.setCached(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (networkOnline && activity.cacheFileExists(cacheItem.fileName)) {
                                        cacheService.setCached(key, true);
                                    } else {
                                        cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued downloads are restarted only when auto-download is
                                // allowed, and never for live streams or items that are not cacheable.
                                if (autoDownloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!sameList || !isServiceItem)) {
                                    cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track is marked from the live service state:
                            // STREAMING or PLAYING while playing, PAUSED while paused. Any other
                            // state leaves the mark as it is.
                            if (sameList && isServiceItem) {
                                // isStreaming decides between STREAMING and PLAYING.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded-flag check runs. Play-state marks are
                    // left as they are.
                    int playlistSize = activity.playlist.size();

                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String key = item.url;

                            if (cacheService.isCached(key)) {
                                CacheItem cacheItem = cacheService.getItem(key);

                                if (cacheItem.cached) {
                                    if (networkOnline && activity.cacheFileExists(cacheItem.fileName)) {
                                        // A downloaded flag that is still valid needs no change,
                                        // so the item is skipped without setting changed.
                                        continue;
                                    }

                                    cacheService.setCached(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (networkOnline && activity.cacheFileExists(cacheItem.fileName)) {
                                        cacheService.setCached(key, true);
                                    } else {
                                        cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            // changed decides whether onPostExecute refreshes the list, so every path that edits
            // the cache sets it.
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread after a run that was not cancelled.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            // The adapter is refreshed only for a run that finished and changed something.
            if (!isCancelled() && result && (activity.recyclerView != null)) {
                RecyclerView.Adapter playlistAdapter = activity.recyclerView.getAdapter();

                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
