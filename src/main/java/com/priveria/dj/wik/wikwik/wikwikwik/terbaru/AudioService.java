/*
 * Plays one playlist's tracks with a single MediaPlayer and reports every change as a local
 * broadcast. Commands arrive as intents in onStartCommand and lead to play, pause, stop or a step
 * through the list followed by prepare, which builds a new player, picks the source and prepares
 * it asynchronously; onPrepared then starts it once audio focus is granted. Completion advances
 * the list, errors retry once for network sources, and focus changes pause or resume. The state
 * lives here and is mirrored into the playlist's playbackState.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The one player shared by all screens. The screens bind it to read its state and send it command
 * intents, so playback outlives a screen; it answers through LocalBroadcastManager. All of it runs
 * on the main thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {
	/**
	 * Preparing lasts from prepare until onPrepared; hasTrack counts only Playing and Paused, the
	 * states in which the player is prepared.
	 */
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String ACTION_PLAY = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "com.priveria.dj.wik.wikwik.wikwikwik.terbaru.audio.action.NEXT";
	/**
	 * The channel is created in onCreate on Android O and later; the foreground notification posts
	 * to it.
	 */
	private static final String CHANNEL_ID = "audio_playback";
	private static final int NOTIFICATION_ID = 480700;

	/**
	 * The running instance, for onPlaylistLoaded; set in onCreate and cleared in onDestroy.
	 */
	private static AudioService instance;

	/**
	 * Automatic re-prepares after a MediaPlayer error on the current item. It goes back to 0 on
	 * every command and track end (and the screens reset it on every hand-over), not when the
	 * retry prepares, so a stream that keeps failing is retried only once.
	 */
	public int retryCount;

	private PlaybackState state = PlaybackState.Stopped;
	private Playlist playlist;
	private AudioItem currentItem;
	private String nowPlayingText = "";
	/**
	 * True only while the source is a network URL; onError retries only then.
	 */
	private boolean streaming;
	/**
	 * Armed only by a transient focus loss or setAutoResume; every start or pause clears it.
	 */
	private boolean autoResume;
	/**
	 * Id of the list a PLAY command is waiting for, with pendingIndex as its track. play, stop and
	 * a failed load intent clear it, so a late onPlaylistLoaded is ignored.
	 */
	private String pendingPlaylistId;
	private int pendingIndex;
	private MediaPlayer player;
	private AudioManager audioManager;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Called by the PlaylistManagers on their worker thread. A PLAY request that waits for this
	 * list is finished on the main thread.
	 */
	public static void onPlaylistLoaded(final Playlist p) {
		if (p == null)
			return;
		// Posted to the main looper so pendingPlaylistId and the player are read and changed on
		// the same thread as every other method.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				// A list no PLAY is waiting for, or one with a different id, is ignored; instance
				// is null after onDestroy.
				if (service != null && service.pendingPlaylistId != null && service.pendingPlaylistId.equals(p.id)) {
					service.setPlaylist(p);
					service.play(service.pendingIndex);
				}
			}
		});
	}

	/**
	 * Nothing to do: the screens hand the expanded list over themselves on PLAYLIST_EXPANDED.
	 */
	public static void onPlaylistExpanded(Playlist before) {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Notification channels exist only from API 26.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		audioManager.abandonAudioFocus(this);
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		// Every command starts a fresh retry budget, including commands that end up doing nothing.
		retryCount = 0;
		if (ACTION_PLAY.equals(action)) {
			onPlayCommand(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
			playlist.previous();
			prepare();
		} else if (ACTION_NEXT.equals(action) && playlist != null) {
			playlist.next(Playlist.AdvanceReason.MANUAL);
			prepare();
		}
		// START_NOT_STICKY: a killed service is not restarted to receive a null intent.
		return START_NOT_STICKY;
	}

	/**
	 * A PLAY for another list than the one held (download-and-play) first loads that list through
	 * PLAYLIST_LOAD_INTENT; onPlaylistLoaded then plays the index.
	 */
	private void onPlayCommand(Intent intent) {
		int index = intent.getIntExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.TRACK_INDEX", 0);
		String playlistId = intent.getStringExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.PLAYLIST_ID");
		// A null id means the held list. Example: holding list A, a PLAY for list B at index 3
		// stores B and 3, sends the load intent and returns; onPlaylistLoaded(B) later calls
		// play(3).
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			pendingPlaylistId = playlistId;
			pendingIndex = index;
			String title = intent.getStringExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.TITLE");
			// The title shows while the list loads, since nothing is prepared yet.
			setNowPlayingText(title != null ? title : "");
			PendingIntent loadIntent = intent.getParcelableExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.PLAYLIST_LOAD_INTENT");
			// Without a load intent the request still waits, and a later onPlaylistLoaded with
			// that id completes it.
			if (loadIntent != null) {
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					pendingPlaylistId = null;
					sendError(e.toString());
				}
			}
			return;
		}
		play(index);
	}

	/**
	 * Resumes when the index names the paused item; otherwise prepares it (an invalid index
	 * becomes 0).
	 */
	private void play(int index) {
		// Cleared first, so any play that reaches here drops a pending load request.
		pendingPlaylistId = null;
		if (playlist == null)
			return;
		// A paused item that matches resumes at its position instead of being prepared again.
		if (state == PlaybackState.Paused && AudioItem.areSame(playlist.getItem(index), currentItem)) {
			startPlayback();
		} else {
			// An index the list rejects as invalid plays track 0.
			playlist.setCurrentIndex(playlist.isValidIndex(index) ? index : 0);
			prepare();
		}
	}

	/**
	 * Prepares the playlist's current item from its asset, its cached copy or its URL.
	 */
	private void prepare() {
		AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
		if (item == null) {
			// With no current item, playback ends and the service stops itself.
			stop();
			return;
		}
		// The old player is released before a new one is made, so at most one exists.
		releasePlayer();
		currentItem = item;
		streaming = false;
		setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.url);
		setState(PlaybackState.Preparing);
		// TRACK_CHANGED follows the Preparing broadcast, so screens show the new item while it
		// loads.
		send(new Intent("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.broadcast.TRACK_CHANGED"));

		player = new MediaPlayer();
		// The partial wake lock keeps the CPU running during playback with the screen off.
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				// Asset items are opened as folder/url inside the app's assets, e.g. folder "mix"
				// and url "a.mp3" open "mix/a.mp3".
				AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.url);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// MediaPlayer keeps its own reference once setDataSource returns, so the
				// descriptor can be closed here.
				fd.close();
			} else {
				// Only the map registered as "audio_cache.dat" is consulted; while it is not
				// loaded, every URL track streams.
				AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
				if (cacheMap != null && cacheMap.hasCachedFile(item.url)) {
					player.setDataSource(cacheMap.getPath(item.url));
				} else {
					streaming = true;
					player.setDataSource(item.url);
				}
			}
			// prepareAsync returns at once; onPrepared or onError follows later on the main
			// thread.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// A bad asset or source fails at once without any retry, since retries happen only in
			// onError.
			fail(e.toString());
		}
	}

	/**
	 * Starts the prepared player once audio focus is granted; without focus it stays paused.
	 */
	private void startPlayback() {
		autoResume = false;
		// Focus is requested on every start, resumes included; a denial leaves the prepared player
		// unstarted in Paused, so a later PLAY for the same item resumes it.
		if (audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			setState(PlaybackState.Paused);
			return;
		}
		player.start();
		setState(PlaybackState.Playing);
		// Foreground only while playing: pause drops foreground but keeps the notification, and
		// stop removes both.
		startForeground(NOTIFICATION_ID, buildNotification());
	}

	private void pause() {
		autoResume = false;
		// In any other state the player is not touched.
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
			stopForeground(false);
		}
	}

	private void stop() {
		pendingPlaylistId = null;
		releasePlayer();
		currentItem = null;
		streaming = false;
		audioManager.abandonAudioFocus(this);
		stopForeground(true);
		setState(PlaybackState.Stopped);
		setNowPlayingText("");
		// Ends the started service; screens still bound keep it alive until they unbind.
		stopSelf();
	}

	/**
	 * ERROR goes out after the stop broadcasts, so the screens show the message in place of the
	 * cleared title.
	 */
	private void fail(String message) {
		stop();
		sendError(message);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private Notification buildNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
		builder.setSmallIcon(android.R.drawable.ic_media_play);
		builder.setContentText(getNowPlayingText());
		builder.setOngoing(true);
		builder.setShowWhen(false);
		if (playlist != null && playlist.id != null) {
			// The playlist id is the owning screen's class name.
			Intent intent = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
			// extras, so the notification opens the current list's screen.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return builder.build();
	}

	private void setState(PlaybackState state) {
		this.state = state;
		// Mirrored into the playlist, so a screen that holds the list sees the state without
		// asking the service.
		if (playlist != null)
			playlist.playbackState = state;
		Intent intent = new Intent("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.broadcast.STATE_CHANGED");
		intent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.STATE", state.name());
		// PLAYER_TYPE is always 0 here.
		intent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.PLAYER_TYPE", 0);
		send(intent);
	}

	private void setNowPlayingText(String text) {
		// Null becomes "", so receivers never get a null text.
		nowPlayingText = text != null ? text : "";
		Intent intent = new Intent("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.NOW_PLAYING_TEXT", nowPlayingText);
		send(intent);
	}

	private void sendError(String message) {
		Intent intent = new Intent("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.broadcast.ERROR");
		intent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.ERROR_MESSAGE", message);
		send(intent);
	}

	private void send(Intent intent) {
		// Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
		// to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		startPlayback();
	}

	/**
	 * ONE_TRACK replays the track; otherwise the list moves on, and playback stops when the index
	 * stays put at the end of a list that does not repeat.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		retryCount = 0;
		Playlist.RepeatMode repeatMode = getRepeatMode();
		// Without a list, any mode falls through to prepare, which then stops.
		if (repeatMode != Playlist.RepeatMode.ONE_TRACK && playlist != null) {
			int index = playlist.getCurrentIndex();
			playlist.next(Playlist.AdvanceReason.MANUAL);
			// The index is compared before and after next; an unchanged index on a list that is
			// not ALL_TRACKS means the end was reached.
			if (playlist.getCurrentIndex() == index && repeatMode != Playlist.RepeatMode.ALL_TRACKS) {
				stop();
				return;
			}
		}
		prepare();
	}

	/**
	 * A network item is prepared once more while retryCount is 0; any other error stops.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Example: the first error on a URL stream raises retryCount from 0 to 1 and prepares
		// again; a second error finds 1 and fails. Cached files and assets fail at once because
		// streaming is false.
		if (streaming && retryCount == 0) {
			retryCount++;
			prepare();
		} else {
			fail(nowPlayingText + " (MediaPlayer error " + what + ", " + extra + ")");
		}
		// Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
		// well.
		return true;
	}

	/**
	 * A transient loss pauses and arms the resume; the next gain resumes only if it is still armed.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
		if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
			if (state == PlaybackState.Playing) {
				pause();
				autoResume = true;
			}
		} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
			// A permanent loss pauses without arming the resume, so a later gain does not restart
			// playback.
			pause();
		} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			if (autoResume && state == PlaybackState.Paused)
				startPlayback();
			autoResume = false;
		}
	}

	public PlaybackState getState() {
		return state;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Only swaps the list; a running track keeps playing.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	/**
	 * The position in ms, or -1 without a prepared track.
	 */
	public int getPosition() {
		// The player is read only in Playing or Paused, when it is prepared; Preparing returns -1.
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	/**
	 * The duration in ms, or -1 when unknown or live.
	 */
	public int getDuration() {
		// STREAM items report -1 even when the player knows a duration.
		return hasTrack() && !currentItem.type.isLiveStream() ? player.getDuration() : -1;
	}

	/**
	 * The current item's title (its url when the title is empty); "" when stopped.
	 */
	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public boolean hasTrack() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	/**
	 * True when the current source is a network URL, neither an asset nor a cached file.
	 */
	public boolean isStreaming() {
		return streaming;
	}

	public void seekTo(int ms) {
		if (hasTrack()) {
			// POSITION_CHANGED goes out only for a seek, not during normal playback.
			player.seekTo(ms);
			Intent intent = new Intent("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.broadcast.POSITION_CHANGED");
			intent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.SEEK_POSITION", ms);
			send(intent);
		}
	}

	/**
	 * The item being played or paused; null when stopped.
	 */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		// Without a list the mode is dropped, and getRepeatMode then returns OFF.
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
