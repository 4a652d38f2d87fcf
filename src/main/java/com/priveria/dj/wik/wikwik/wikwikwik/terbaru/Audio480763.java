/*
 * Runs an audio playlist screen. It gets a playlist from resource arrays or from a playlist
 * manager service, binds to a playback service and a cache service, and turns their local
 * broadcasts into seek bar, time, title, button and list updates. onStart binds both services and
 * registers three receivers, and onStop undoes each of these and saves an expandable playlist, so
 * live bindings and broadcasts exist only between those two calls. A background CacheSyncTask
 * corrects every track's cache entry against the files on disk and the player's state after each
 * playback state change and after the cache service connects. Row context menus lead to a track
 * info dialog, to setting a track as ringtone, notification or alarm sound through a chain of
 * permission steps, to sharing, and to cache and playback actions.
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

public class Audio480763 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * Applies playlist manager results. A loaded or expanded list replaces the screen's playlist,
	 * keeps the repeat and shuffle modes from preferences and goes to the audio service. A missing
	 * saved list starts an expansion from the resource arrays, and an expansion error hides the
	 * refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480763.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {              
				
				// This must be worked out before this.playlist is replaced, because isSameAs
				// compares against the old list. A service with no playlist counts as playing this
				// one, so it is given the new list.
				boolean wasPlayingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || (audioService.getPlaylist().isSameAs(Audio480763.this.playlist)));
				
				// Repeat and shuffle come from preferences rather than from the manager's list, so
				// the user's current choice is copied onto whatever list arrives.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				// This is the static slot that savePlaylist and expandPlaylist also write; when it
				// is null the screen keeps its old playlist and skips every step below.
				Playlist loadedPlaylist = Audio480763_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Audio480763.this.playlist = loadedPlaylist;
					Audio480763.this.playlist.repeatMode = repeatMode;
					Audio480763.this.playlist.shuffleMode = shuffleMode;
					
					// this.playlist already points at the new list here, so the isSameObject check
					// inside syncServicePlaylist compares the service's list with the new list,
					// not with the one just replaced.
					Audio480763.this.syncServicePlaylist(Audio480763.this.playlist);
					
					Audio480763.this.refreshPlaylistView();
					Audio480763.this.updateShuffleIcon(getShuffleMode());
					Audio480763.this.updateRepeatIcon(getRepeatMode());
					// Saving right after a load writes the preference modes copied above back to
					// the playlist file; the expanded branch below does not save, because its
					// request already sets SAVE_AFTER_EXPANDING.
					Audio480763.this.savePlaylist();
					
					// The service gets the list again even if syncServicePlaylist already handed
					// it over, and retryCount goes back to 0 as it does every time this screen
					// gives the service a playlist.
					if (wasPlayingCurrentPlaylist) {
						Audio480763.this.audioService.setPlaylist(Audio480763.this.playlist);
						Audio480763.this.audioService.retryCount = 0;
					}
					
					// Rebinding the controls shows the new list's track, times and buttons; a
					// service paused on this list then restarts the blinking time display, as it
					// does on connect.
					Audio480763.this.bindPlaybackControls();

					if (Audio480763.this.audioService != null && Audio480763.this.isPlayingCurrentPlaylist() && Audio480763.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						if (Audio480763.this.currentTimeBlinker != null) {
							Audio480763.this.currentTimeBlinker.start();
						}
					}
				}
			}
			else if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480763.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved playlist file, the list is built from the resource arrays by the
				// manager, which answers later with PLAYLIST_EXPANDED or an ERROR broadcast.
				Audio480763.this.expandPlaylist();
				
			}
			else if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480763.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same replacement as for a loaded list, except that the controls are not rebound
				// and nothing is saved here; the refresh spinner is hidden whether or not a list
				// arrived.
				boolean wasPlayingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || (audioService.getPlaylist().isSameAs(Audio480763.this.playlist)));
				
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
								
				Playlist loadedPlaylist = Audio480763_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Audio480763.this.playlist = loadedPlaylist;
					Audio480763.this.playlist.repeatMode = repeatMode;
					Audio480763.this.playlist.shuffleMode = shuffleMode;
					
					Audio480763.this.syncServicePlaylist(Audio480763.this.playlist);
					
					Audio480763.this.refreshPlaylistView();
					Audio480763.this.updateShuffleIcon(getShuffleMode());
					Audio480763.this.updateRepeatIcon(getRepeatMode());
					
					if (wasPlayingCurrentPlaylist) {
						Audio480763.this.audioService.setPlaylist(Audio480763.this.playlist);
						Audio480763.this.audioService.retryCount = 0;
					}
				}
				
				hideRefreshProgress();
				
			}
			else if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480763.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480763.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra holds a PlaylistManagerStatus name, and valueOf throws on a
				// name that is not one; among the three error kinds only ERROR_EXPANDING changes
				// the screen, by hiding the spinner started in expandPlaylist.
				String status = intent.getStringExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistManagerStatus playlistManagerStatus = PlaylistManagerStatus.valueOf(status);
					if (playlistManagerStatus == PlaylistManagerStatus.ERROR_LOADING) {
					}
					else if (playlistManagerStatus == PlaylistManagerStatus.ERROR_EXPANDING) {
						hideRefreshProgress();
					}
					else if (playlistManagerStatus == PlaylistManagerStatus.ERROR_SAVING) {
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
	 * Turns playback service broadcasts into screen updates: state changes, position ticks,
	 * now-playing text and error messages, each read from its own extra.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The check comes before any action is handled, so while the service plays another
			// list none of its state, position, title or error broadcasts reach this screen.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.STATE");
                
				intent.getIntExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.PLAYER_TYPE", 0);
                
                // The STATE extra must hold a PlaybackState name, since valueOf rejects a missing
                // or unknown one with an exception.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
					// Preparing shows the service's new title, the pause button and a time of 0:00
					// with the bar at 0, so the previous track's position does not remain on
					// screen.
					case Preparing:
						if (audioService != null) {
                        	setTrackTitle(audioService.getNowPlayingText());
                    	}
                    	updatePlayPauseButtons(true);
                    	stopCurrentTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
                    	setCurrentTimeText("0:00");
						break;
						
					// onStop clears seekBar, so a Stopped broadcast that arrives first looks the
					// bar up again before resetting it.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopCurrentTimeBlink();
						// The title is blanked unless it already reads the no-track text, which
						// stays as it is.
						if (statusText != null && !statusText.equals(Audio480763.this.getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
						
					// Playing rebinds the controls, which sets the bar's range to the track
					// duration and starts progressUpdater, then shows pause and a steady time
					// display.
					case Playing:
						bindPlaybackControls();   
						updatePlayPauseButtons(true);
						stopCurrentTimeBlink();
						break;
						
					// Paused shows play and starts blinking the current time until
					// stopCurrentTimeBlink runs on the next Preparing, Stopped or Playing state.
					case Paused:
						updatePlayPauseButtons(false);
						if (currentTimeBlinker != null) {
							currentTimeBlinker.start();
						}
						break;

					default:
						break;
				}
				
				// Every state change redraws the list rows and starts a cache sync, which cancels
				// any sync still running, so cache states follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				startCacheSync();
				
            }
            else if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.broadcast.POSITION_CHANGED".equals(action)) {	
				if (seekBar != null) {
                    // The position extra is also the bar's progress, so its unit matches the
                    // duration used as the bar's maximum in bindPlaybackControls; 0 is used when
                    // the extra is absent.
                    int position = intent.getIntExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.SEEK_POSITION", 0);
                    
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
				}
            }
            else if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	String title = intent.getStringExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.NOW_PLAYING_TEXT");               
                // An empty or missing text becomes the no-track text. A real text that arrives
                // while the service is stopped is blanked unless the title already shows no-track,
                // matching what the Stopped state shows.
                if (title == null || title.length() == 0) {
                	title = getString(R.string.no_track); 
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                	if (statusText != null && !statusText.equals(Audio480763.this.getString(R.string.no_track))) {
                		title = "";
                	}	
                }
                
                setTrackTitle(title);
            }
			else if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.broadcast.TRACK_CHANGED".equals(action)) {
			}
            else if ("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.broadcast.ERROR".equals(action)) {
            	// Error messages replace the track title; a broadcast without a message leaves the
            	// title unchanged.
            	String message = intent.getStringExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.ERROR_MESSAGE");               
                
                if (message != null) {
                	setTrackTitle(message);
                }
            }
		}
	}
	
	/**
	 * Walks the playlist off the main thread and brings each track's cache entry in line with the
	 * files on disk, the network state and the player. It returns whether any entry changed, as a
	 * boxed boolean, so onPostExecute redraws the list only then.
	 */
	final class CacheSyncTask extends AsyncTask {
        
		/**
		 * Must be set before execute, as startCacheSync does, because doInBackground reads it on
		 * the worker thread.
		 */
		Audio480763 activity;
		
		@Override
    	protected Object doInBackground(Object[] params) {
			
			boolean changed = false;
			
			// Returns false when there is no playlist yet or the cache service is not bound; the
			// cache connection starts another sync once it binds.
			if (activity.playlist == null || activity.audioCacheService == null) {
				return changed;
			}

			// Both flags are read once, so a whole pass uses the same network and auto-download
			// values.
			boolean networkOnline = NetworkUtils.isOnline();
			boolean autoDownloadAllowed = NetworkUtils.isAutoDownloadAllowed();
						
			if (activity.audioService != null) {
				// The now-playing item counts only if the service plays this same list; otherwise
				// each track is compared against AudioItem.empty().
				boolean servicePlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				
				AudioItem nowPlayingItem = servicePlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                
				int trackCount = activity.playlist.size();
				// isCancelled is checked before each track, so startCacheSync or onStop can end a
				// pass between tracks.
				for (int i = 0; i < trackCount && !isCancelled(); ++i) {
					AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
						String source = item.url;
                        
						boolean isNowPlayingItem = item.isSameAs(nowPlayingItem);
						
						// Only tracks that already have a cache entry get the file and queue
						// checks; the now-playing update below runs for every track.
						if (activity.audioCacheService.isCached(source)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(source);
							// An entry flagged cached loses the flag when the network is
							// offline or its file is gone.
							if (cacheItem.cached) {
								boolean ok = networkOnline && activity.cachedFileExists(cacheItem.fileName);
								if (!ok) {
									activity.audioCacheService.setCached(source, false);
									changed = true;
								}
							}
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean ok = networkOnline && activity.cachedFileExists(cacheItem.fileName);

                                if (ok) {
									activity.audioCacheService.setCached(source, true);
                                }
                                else {
									activity.audioCacheService.setStatus(source, CacheItem.CacheState.NONE);
                                }
                                
                                changed = true;
                            }
							
							// QUEUED items start downloading only when autoDownloadAllowed holds
							// and the item is cacheable and not a live stream.
							CacheItem.CacheState cacheState = cacheItem.state;
                            
							if (autoDownloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.type.isLiveStream()) {
									activity.audioCacheService.download(item.url);
								}
							}
							else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
								if (!servicePlayingPlaylist || !isNowPlayingItem) {
									activity.audioCacheService.setStatus(source, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
                        
                        // The track the service is on gets STREAMING or PLAYING while playing and
                        // PAUSED while paused; in any other player state it keeps what the steps
                        // above set.
                        if (servicePlayingPlaylist && isNowPlayingItem) {
							if (activity.audioService.isPlaying()) {                                            
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(source, CacheItem.CacheState.STREAMING);
								}
                                else {
									activity.audioCacheService.setStatus(source, CacheItem.CacheState.PLAYING);
                                }
                                
                                changed = true;
							}
							else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(source, CacheItem.CacheState.PAUSED);
                                changed = true;
							}
						}
					}
				}
			}
			else {
				// Without a bound player only the cached and DOWNLOADED file checks run; queued
				// downloads and play states are left as they are.
				int trackCount = activity.playlist.size();
				for (int i = 0; i < trackCount && !isCancelled(); ++i) {
					AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
						String source = item.url;
						if (activity.audioCacheService.isCached(source)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(source);
							if (cacheItem.cached) {
								boolean ok = networkOnline && activity.cachedFileExists(cacheItem.fileName);
								if (!ok) {
									activity.audioCacheService.setCached(source, false);
									changed = true;
								}
							}
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean ok = networkOnline && activity.cachedFileExists(cacheItem.fileName);

                                if (ok) {
                                	activity.audioCacheService.setCached(source, true);
                                }
                                else {
                                	activity.audioCacheService.setStatus(source, CacheItem.CacheState.NONE);
                                }
                                
                                changed = true;
                            }
						}
					}
				}
			}
			
			return changed;
		}
    
    
    	@Override
    	protected void onPostExecute(Object result) {
    	
    		// The cast holds because doInBackground returns a boolean on every path; a cancelled
    		// task or an unchanged pass redraws nothing.
    		Boolean changed = (Boolean)result;
        
        	if (!isCancelled() && changed && activity.recyclerView != null) {
	        	RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            	if (adapter != null) {
                	adapter.notifyDataSetChanged();
            	}
        	}
    	}
    
    	@Override
    	protected void onCancelled() {
    	}
	}
	
	private static boolean isEnabled = true;
	/**
	 * One ParentReachability shared by every instance of this screen, queried by
	 * isParentReachable.
	 */
	private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
	
	private LocalBroadcastManager localBroadcastManager;
	private AudioCacheManager cacheManager;
	/**
	 * At most one sync runs at a time: startCacheSync cancels the previous task before replacing
	 * this field, and onStop cancels and clears it.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * The list shown on screen. It can be replaced by the manager receiver or swapped for the
	 * service's own object on connect, so other code compares lists with isSameAs rather than by
	 * reference.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Both colors start at the same fixed value and are overwritten by applyThemeColors, which
	 * onCreate calls with -1 and the toolbar swatch callback calls with a contrasting color.
	 */
	private int accentColor = -536870913, iconTint = -536870913;
    
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * Each flag gates one context menu entry and its handler, and shareMenuEnabled the toolbar
     * share item; nothing in this class changes them after construction.
     */
    private boolean ringtoneEnabled = true, notificationSoundEnabled = true,
    	alarmSoundEnabled = true, shareEnabled = true, shareMenuEnabled = true;
	
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView;
	private TextView trackTitleView;
	/**
	 * The blinker applies this flag to the current-time view and then flips it, so consecutive
	 * ticks alternate between visible and invisible.
	 */
	private boolean currentTimeVisible = false;
	private int toolbarColor;
	private ImageButton playButton, pauseButton;
    
    private Toast toast = null;
	
	/**
	 * serviceBindRequested prevents a second bind between bindService and the connection callback;
	 * serviceBound becomes true only when the connection arrives, and onStop unbinds whenever a
	 * request was made.
	 */
	private boolean serviceBound = false, serviceBindRequested = false;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	
	/**
	 * On connect, the two playlists are reconciled: a matching nonempty service list replaces the
	 * screen's list so both share one object, and a missing or empty service list is replaced by
	 * the screen's list. A pending auto-play request then runs.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service itself, so state queries and playlist
			// changes are direct calls, while play, pause and stop go through startService
			// intents.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			bindPlaybackControls();
			
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (currentTimeBlinker != null) {
					currentTimeBlinker.start();
				}
			}
			
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// A nonempty service list that differs from this one is left alone; the
					// service keeps playing it and isPlayingCurrentPlaylist keeps this screen's
					// controls disabled.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// With no list or an empty one in the service, the screen's list is installed
					// without auto-resume, so nothing starts playing unless a request below asks
					// for it.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				}
				
				// autoPlayTrack comes from the launching intent and wins over autoPlayPending,
				// which plays track 0. Each is cleared once used, so a later reconnect does not
				// start playback again; refreshPlaylistView consumes the same request if it sees
				// both a playlist and a service first.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	
	/**
	 * Connects the cache service, loads the shared cache file, hands mergeAndDelete this screen's
	 * own cache file name, and only then starts a sync, so the sync runs after both calls.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.loadCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio480763_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheManager = null;
		}
	};
	
	/**
	 * Toggles the current-time view, not the track title, on each tick. stopCurrentTimeBlink forces it
	 * back to visible.
	 */
	private BlinkTimer currentTimeBlinker = new BlinkTimer(new Runnable() {
    	// With the flag initially false, the first tick hides the time; stopCurrentTimeBlink shows
    	// the view again but leaves the flag as it was.
    	public void run() {
    		if (currentTimeView != null) {
    			currentTimeView.setVisibility(currentTimeVisible ? View.VISIBLE : View.INVISIBLE);
            	currentTimeVisible = !currentTimeVisible;
            }
        }
    });
    
    /**
     * Polls the service about once a second and reposts itself only while the service is playing,
     * so the loop ends by itself after a pause or stop; bindPlaybackControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
    	public void run() {
    		if (audioService != null) {
    			if (seekBar != null) {
    				int position = audioService.getPosition();
					// A position of -1 means the service has none; the bar still receives -1,
					// which ProgressBar clamps to 0, and the label shows 0:00.
					if (position != -1) {
                		seekBar.setProgress(position);
                    	
                    	setCurrentTimeText(TimeFormatter.format(position));
                	}
                	else {
                		seekBar.setProgress(position);
                    	setCurrentTimeText("0:00");
                    }
                    
                    if (audioService.isPlaying()) {
                    	seekBar.postDelayed(progressUpdater, 1000);
                	}
                }
            }
        }
    };

    private final Handler handler = new Handler();
    
    int displayRotation = -1;
    
	/**
	 * Carry a sound request across permission dialogs and the write-settings screen: code 1
	 * ringtone, 2 notification, 3 alarm, with the track index. -1 means nothing pending, and every
	 * path that ends a request resets both.
	 */
	private int pendingRequestCode = -1, pendingTrackIndex = -1;

	/**
	 * -1 until onCreate resolves the app name resource, which the share actions use when no track
	 * text is available.
	 */
	int appNameRes = -1;
    
    /**
     * Copy of the title text, kept even when the view is missing; several checks compare it with
     * the no-track string, and it survives recreation through the saved state.
     */
    private String statusText;
    
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed; onCreateOptionsMenu applies
     * it once the refresh item is found.
     */
    private boolean refreshProgressPending;
    /**
     * Whether the refresh menu item is kept; it is set for expandable playlists and restored after
     * recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist the manager must expand; it decides
     * between loading through the manager and building directly, and whether onStop and onRestart
     * touch the manager.
     */
    private boolean playlistExpandable;
    
    private boolean autoPlayPending;
    /**
     * Index to play once both a playlist and a service are available, or -1 for none.
     */
    private int autoPlayTrack = -1;
    
    protected boolean isDetailActivity() {
		return false;
	}
    
    public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
    
    protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Audio480763_activity_title);
	}
	
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/**
	 * Second step of the sound flow: records the request, asks for storage write permission if it
	 * is missing, showing a rationale dialog first when the platform advises one, and otherwise
	 * sets the sound at once. When a prompt is shown, the work resumes in
	 * onRequestPermissionsResult with the recorded values.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex) {
		
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		
		// Ask for the storage permission if it has not been granted yet
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			
			// Show rationale about why the permission is required and get the permission
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				
				// OK requests the permission with the recorded code; Cancel or any other button
				// drops the pending request.
				DialogInterface.OnClickListener yesNoHandler = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio480763.this, 
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
									pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				
				DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
                
                String message = getString(R.string.file_save_permission_request);
				
				showConfirmDialog(message, yesNoHandler, cancelHandler);
				
				return;
			}

			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
					requestCode);

				return;
			}
		}
		
		// If here, we already have permission so we can do what we need to do
		switch (requestCode) {
			// Codes 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm types;
			// any other code does nothing before the pending values are cleared.
			case 1:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}
		
		// Clear pending actions
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * First step of the sound flow when the app may not write system settings: after the user
	 * agrees, the system's manage-write-settings screen opens for this package with request code
	 * 50, and onActivityResult continues with requestStoragePermission if the permission was
	 * granted.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		
		DialogInterface.OnClickListener yesNoHandler = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// The package Uri makes the settings screen open on this app's own entry.
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:com.priveria.dj.wik.wikwik.wikwikwik.terbaru"));
						startActivityForResult(settingsIntent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		
		DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		
		showConfirmDialog(getString(R.string.write_settings_permission_request), yesNoHandler, cancelHandler);
	}
	
	/**
	 * The platform result carries only the request code, so the track comes from
	 * pendingTrackIndex. Only the first grant result is checked because each request asks for a
	 * single permission, and an empty array, as on an interrupted request, grants nothing.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// Pending values are cleared on every path below, including codes handed to the
				// superclass.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		// Clear pending actions
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Asks the manager service to load the saved playlist file, passing maxAge under the
	 * MAX_AGE_MILLISECS extra; the answer arrives in PlaylistManagerReceiver as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void startPlaylistLoad(long maxAge) {
		
		Intent loadPlaylistIntent = new Intent("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480763.PlaylistManager.action.LOAD", 
			null, this, Audio480763_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.FILENAME", "Audio480763_playlist.json");
		loadPlaylistIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadPlaylistIntent);
		
	}
	
	/**
	 * State of the track info dialog (id 2), written to the bundle in onSaveInstanceState and read
	 * back in onCreate, so the dialog is rebuilt with the same text and scroll position after
	 * recreation.
	 */
	boolean showingTrackInfo;
    int trackInfoScrollY;
	View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
	String trackInfoYear;
    String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a lookup for the progress dialog (id 3) runs; cancelling that dialog,
	 * destroying the screen or a delivered result clears them.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask pendingTrackTask;
    /**
     * Written by TrackInfoLoadCallback and read by isNewHtml; volatile makes a write from another
     * thread visible to the next read.
     */
    volatile String lastBadHtml;
    
    /**
     * Called by TrackInfoLoadCallback with the fetched metadata. It clears the pending lookup at
     * once, then posts the dialog work to the handler, which was created with the screen and so
     * runs it on the main thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		
		pendingTrackTask = null;
		pendingTrackItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);

					String shoutcastInfoText = "";
              
					// Metadata other than the object returned by TrackMetadata.empty() adds a
					// stream title and a block of listener and bitrate lines; a nonzero status
					// selects the online text. For a title "Radio" with stream title "Song", the
					// title becomes "Radio", two line separators, then "Song".
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String endLine = System.getProperty("line.separator");
						
						if (metadata.getStreamTitle().length() > 0) {
							trackInfoTitle = item.title + endLine + endLine + metadata.getStreamTitle();
						}
						else {
							trackInfoTitle = item.title;
						}
						
						// Each line is a formatted string resource joined by the platform line
						// separator; the current-listeners line takes both the current and unique
						// counts.
						shoutcastInfoText = getString(metadata.status != 0 ? R.string.metadata_status_online :
R.string.metadata_status_offline) +
							endLine + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
							endLine + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
							endLine + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
							endLine + getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else {
						trackInfoTitle = item.title;
					}
						
					trackInfoShoutcast = shoutcastInfoText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					
					isNewHtml(item.url);
				}
			});
		}
		
	}

	/**
	 * The lookup has delivered, so cancelling dialog 3 or destroying the screen finds no task to cancel.
	 */
	void hideRingtoneProgressBar() {
		pendingTrackTask = null;
	}

	/**
	 * Each new info dialog opens scrolled to the top.
	 */
	void refreshToggleChrome() {
		trackInfoScrollY = 0;
	}

	/**
	 * The item no longer waits for info, so it is not saved as "GettingTrackInfo" and fetched again after recreation.
	 */
	void initCoverArt() {
		pendingTrackItem = null;
	}

	private boolean retainingInstance;
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	// Code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
    	// result code is not used; canWriteSettings is checked directly, and a grant with a
    	// pending request continues to the storage step while a refusal drops the request.
    	if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
    	
    	super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * True for any non-null source that differs from lastBadHtml. A null source never counts as
	 * new.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}
	
	/**
	 * A null or empty name, or no bound cache service, counts as missing; otherwise the file path
	 * comes from the cache service.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
			new File(audioCacheService.getCachePath(fileName)).exists();
	}
	
	// Hands the loaded playlist to the audio service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a service or a new list. A service with no list simply receives the
		// new one.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// When the service already holds the very object now shown, the current index is
				// already shared and nothing is copied. A service list with different content
				// keeps playing, and the method returns without handing it the new list.
				if (!servicePlaylist.isSameObject(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service list's current index is kept only if it points at the item the
					// service is actually playing; otherwise that item is looked up in the new
					// list, first as an item and then by URL. For example, a service index of 4
					// holding the playing item sets index 4 in the new list, while an index of -1
					// with the playing URL at position 7 of the new list sets 7.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem trackItem = audioService.getCurrentItem(); 
						if (trackItem != null) {
							trackIndex = newPlaylist.indexOf(trackItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUrl(trackItem.url);
							}
						}
						else {
							trackIndex = -1;
						}
					}
					
					// An index that is -1 or outside the new list leaves the new list's current
					// index untouched.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new list takes the service's playback state, which savePlaybackState later
				// writes to preferences.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}
	
	/**
	 * Most control paths check this first; it is false until the service connects and whenever the
	 * service plays another list.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}
	
	private boolean canWriteSettings() {
		// Below API 23 there is no runtime check for writing settings, so it always counts as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		return Settings.System.canWrite(this);
    	}
    	
    	return true;
	}
    
	/**
	 * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
	 * false, which hides the ringtone menu entry and blocks ringtone setting.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null ? true :  tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
    
    /**
     * Shows a progress view in place of the refresh item, or, before the menu exists, records the
     * request for onCreateOptionsMenu to apply.
     */
    private void showRefreshProgress() {   	
    	if (refreshMenuItem != null) {
    		android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
    		refreshProgressPending = false;
    	}
    	else {
    		refreshProgressPending = true;
    	}
	}
	
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshProgressPending = false;
	}
	
	/**
	 * Brings every playback control in line with the service. With the service on this list, the
	 * bar's range is the track duration, position and times come from the service, and
	 * progressUpdater starts while playing. Otherwise the bar is disabled and zeroed, times read
	 * 0:00, the title reads no-track and the rows redraw.
	 */
	private void bindPlaybackControls() {
		    	
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
    	
        if (seekBar != null) {       	
    		// The bar is looked up again on each call because onStop clears the field.
    		if (audioService != null && isPlayingCurrentPlaylist()) {   			
            	seekBar.setEnabled(true);
                
                if (audioService.hasTrack()) {
                	seekBar.setMax(audioService.getDuration());
                    
                    // The title comes from the service only if no view is cached, no title is
                    // stored, or it still reads no-track; playTrack clears trackTitleView to force
                    // this branch.
                    if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    	setTrackTitle(audioService.getNowPlayingText());
                    }
                    
                    int position = audioService.getPosition();
					
					// -1 means the service has no position yet, so the bar and label start at
					// zero.
					if (position != -1) {
                    	seekBar.setProgress(position);
                    	setCurrentTimeText(TimeFormatter.format(position));
                	}
                	else {
                		seekBar.setProgress(0);
                    	setCurrentTimeText("0:00");
                    }
                    
                    // A duration of -1 means unknown and shows 0:00; setMax above already received
                    // the same value.
                    int totalTime = audioService.getDuration();
                    
                    if (totalTime != -1) {
                    	setTotalTimeText(TimeFormatter.format(totalTime));
                	}
                    else {
                    	setTotalTimeText("0:00");
                    }
                    
                    // Starts the once-a-second poll only while playing; a paused track keeps the
                    // position just shown.
                    if (audioService.isPlaying()) {
                    	seekBar.postDelayed(progressUpdater, 1000);
                	}
                }
                else {
                	seekBar.setProgress(0);
                }
                
                // A new listener is attached on each bind. Only user drags seek, and only while
                // the service plays this list; the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    	if (fromUser && audioService != null) {
                    		if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
                        	}
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                	}
                    
                    public void onStartTrackingTouch(SeekBar seekBar) {
                	}

                	public void onStopTrackingTouch(SeekBar seekBar) {
                	}
                });
                
                updatePlayPauseButtons(audioService.isPlaying());
    		}
            else {
				seekBar.setEnabled(false);
                seekBar.setProgress(0);
                
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                
                setTrackTitle(getString(R.string.no_track));
				
				stopCurrentTimeBlink();
                
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                	adapter.notifyDataSetChanged();
                }
            }
            
        }
    	
    }
	
	/**
	 * At most one of play and pause is visible: pause only while playing this screen's own list,
	 * so playback of another list still shows play. Both buttons are looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
    	
    	boolean isPlayingCurrent = isPlaying && isPlayingCurrentPlaylist();

    	if (playButton == null) {
    		playButton = (ImageButton)findViewById(R.id.play);
    	}
    	
    	if (playButton != null) {
            if (isPlayingCurrent) {
                playButton.setVisibility(View.GONE);
             }
             else {
                 playButton.setVisibility(View.VISIBLE);
             }
        }
        
        if (pauseButton == null) {
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	}
        
        if (pauseButton != null) {
             if (isPlayingCurrent) {
                 pauseButton.setVisibility(View.VISIBLE);
             }
             else {
                 pauseButton.setVisibility(View.GONE);
             }
        }
	}
	
	/**
	 * Asks the manager service to write the current list to the playlist file.
	 */
	private void savePlaylist() {
		
		Intent savePlaylistIntent = new Intent("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480763.PlaylistManager.action.SAVE", 
			null, this, Audio480763_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.FILENAME", "Audio480763_playlist.json");
		// The manager reads the list from its static slot rather than from the intent, so the slot
		// is filled before the service starts.
		Audio480763_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);	
		
	}
        
    /**
     * Moves the screen's list to index, hands the list to the service without auto-resume and
     * sends a play intent for that index. If not yet bound, it binds with the same intent;
     * otherwise it rebinds the controls at once.
     */
    private void playTrack(int index) {
		    	
    	if (playlist != null) {
    		playlist.setCurrentIndex(index);
    	}
    	
    	// The item comes from the adapter, so with no adapter or an index it cannot return, only
    	// the list's current index changes and nothing plays.
    	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    	AudioItem trackItem = adapter != null ? adapter.getItem(index) : null;
		
		if (trackItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);
			
			Intent playIntent = new Intent(audioService.getPlayAction(), null, 
				this, audioService.getClass());
            playIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.TRACK_INDEX", index);
            
            startService(playIntent);
			
			// Clearing the cached view makes the next bindPlaybackControls take the new title from
			// the service and look the view up again.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				bindPlaybackControls();
			}
		}
                
    }
	
	/**
	 * Applies the mode to the screen's list and to the service's list, shuffling where SHUFFLE is
	 * chosen, then updates the icon, saves the mode under PLAYLIST_MODE for getShuffleMode and
	 * shows the toast text if there is one.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist serviceManagedPlaylist = null;
		if (audioService != null) {
			serviceManagedPlaylist = audioService.getPlaylist();
		}
		
		if (serviceManagedPlaylist != null) {
			serviceManagedPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is reshuffled only when its order differs from the screen's
				// just-shuffled list, or when the screen has no list.
				if (playlist != null ? !serviceManagedPlaylist.hasSameOrder(playlist) : true) {
					serviceManagedPlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIcon(mode);
		
		// commit writes synchronously, so getShuffleMode reads the new value straight away.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", mode.name()); 
				prefsEditor.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
		
	}
	
	/**
	 * SEQUENTIAL and any other value reset the drawable and use the neutral iconTint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    	ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    	if (button != null) {
			switch (mode) {
            	case SEQUENTIAL:
            		button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            		button.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
            		break;
             	// SHUFFLE keeps whatever drawable the button has and tints it with the accent
             	// color.
             	case SHUFFLE:
               		button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                	break;
             	default:
             		button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
             		button.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
             		break;
            }
        }
	}
	
	/**
	 * OFF shows the repeat drawable in iconTint, ONE_TRACK the repeat-one drawable in the accent
	 * color, and ALL_TRACKS the repeat drawable in the accent color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat); 
        if (imageView != null) {                            
            switch (mode) {
            	case OFF:
            		imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            		imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
            		break;
            	case ONE_TRACK:
            		imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            		imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            		break;
            	case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            		imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                	imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
	
	/**
	 * Sets the mode on the service and the screen's list, updates the icon, saves it under
	 * REPEAT_MODE for getRepeatMode and shows the toast text if any.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
        
        if (playlist != null) {
        	playlist.repeatMode = mode;
        }
        
        updateRepeatIcon(mode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name()); 
				prefsEditor.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
		
	}
	
	/**
	 * Both playback modes live in this named preference file, separate from the per-screen
	 * preferences that savePlaybackState writes.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * Returns the stored mode name, defaulting to OFF when none is saved; valueOf throws if the
	 * stored string is not a RepeatMode name.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode;
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		else {
			mode = null;
		}
		// The playlist and service fallbacks apply only when no preferences object is returned.
		if (mode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}
	
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode;
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		else {
			mode = null;
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}
	
	/**
	 * Stops the blinker and forces the time visible; before the time view has been looked up it
	 * does nothing.
	 */
	private void stopCurrentTimeBlink() {
		if (currentTimeBlinker != null) {
			if (currentTimeView != null) {
				currentTimeBlinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

    /**
     * The view is looked up on first use and cached; a layout without it makes this a no-op.
     */
    private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
    }
    
    private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
    }
    
    /**
     * statusText is updated even when the view is missing, so checks against the no-track text
     * still see the latest title.
     */
    private void setTrackTitle(String title) {
    	statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
        	trackTitleView.setText(title);
		}
    }
    
    /**
     * Final step of the sound flow: requires mounted external storage, a playlist, a valid index
     * and a track that is not a live stream. The item, the playlist folder and the RingtoneManager
     * type go to SetRingtoneService; each failure shows its own toast.
     */
    private void setAsSound(int trackIndex, int soundType) {
		
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem trackItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else {
						// A device without phone service can still set notification and alarm
						// sounds; only the ringtone is refused.
						if (hasPhoneService() || soundType != RingtoneManager.TYPE_RINGTONE) {
                        	Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);                                        
                        	setRingtoneIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.SetRingtoneService.AUDIO_ITEM", trackItem);
                        	setRingtoneIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        	setRingtoneIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(setRingtoneIntent);
						}
						else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
		  	Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
		}
		
	}
    
    /**
     * One Toast object is created once and reused, so each new text replaces the previous one on
     * that toast.
     */
    private void showToast(String toastText) {
    	if (toastText != null && toastText.length() > 0) {
    		if (toast == null) {
    			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    		}
    		if (toast != null) {
    			toast.setText(toastText);
    			toast.show();
    		}
    	}
	}
    
    /**
     * Sets the accent color and iconTint, then colors the playback buttons, title and both times
     * with the accent and the shuffle and repeat indicators with iconTint.
     */
    private void applyThemeColors(int accentColor) {
    	
    	// -1 means derive the accent from the toolbar theme as the contrast of its primary color;
    	// with no toolbar theme the accent keeps its previous value.
    	if (accentColor == -1) {
			int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    		if (styleId != 0) {
    			int themeColor = ThemeUtils.getPrimaryColor(this, styleId);
                accentColor = this.accentColor = ThemeUtils.getContrastColor(themeColor);
    		}
    	}
    	else {
    		this.accentColor = accentColor;
    	}
    	
    	// iconTint falls back to the accent when no toolbar theme is set; otherwise it is computed
    	// from the theme's primary color and the accent.
    	iconTint = this.accentColor;
    	int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    	if (styleId != 0) {
            iconTint = ThemeUtils.getTintColor(ThemeUtils.getPrimaryColor(this, styleId), this.accentColor);
        }
    	
    	ImageView iconImageView = (ImageView)findViewById(R.id.play);
	   	if (iconImageView != null) {
	       	iconImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
    	
    	iconImageView = (ImageView)findViewById(R.id.pause);
	   	if (iconImageView != null) {
	       	iconImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
    	
    	TextView titleView = (TextView)findViewById(R.id.track_title);
    	if (titleView != null) {
    		titleView.setTextColor(this.accentColor);
    	}
    	
    	TextView timeView = (TextView)findViewById(R.id.time_current);
    	if (timeView != null) {
    		timeView.setTextColor(this.accentColor);
    	}
    	
    	iconImageView = (ImageView)findViewById(R.id.prev);
	   	if (iconImageView != null) {
	       	iconImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
    	
    	iconImageView = (ImageView)findViewById(R.id.next);
	   	if (iconImageView != null) {
	       	iconImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		iconImageView = (ImageView)findViewById(R.id.indicator_shuffle);
	   	if (iconImageView != null) {
	       	iconImageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		
		iconImageView = (ImageView)findViewById(R.id.indicator_repeat);
	   	if (iconImageView != null) {
	       	iconImageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
    	
    	timeView = (TextView)findViewById(R.id.time_total);
    	if (timeView != null) {
    		timeView.setTextColor(this.accentColor);
    	}
    	
	}
    
    /**
     * Creates the adapter on first use and afterwards only swaps its list, scrolls to the row
     * saved by savePlaybackState, then consumes a pending auto-play request.
     */
    private void refreshPlaylistView() {
		
		if (recyclerView == null) {
			return;
		}
        
    	// This screen serves as both click and context-menu listener for the adapter.
    	if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, 
				this, 
				this, 
				playlist, R.layout.audio_list_row_audio480763));
		}
        else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
        
        // listIndex is the first fully visible row saved in savePlaybackState; 0 when none was
        // saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
        	int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
            	layoutManager.scrollToPosition(index);
            }
        }
        
   	   	// Needs both a playlist and a service; otherwise the request waits for the service
   	   	// connection.
   	   	if (playlist != null && audioService != null) {
        	if (autoPlayTrack >= 0) {
				boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
				
				// By operator precedence this reads stopped OR (paused AND on a different list),
				// so a track playing, or paused on this list, is not interrupted; the request is
				// cleared either way.
				if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch) {
					playTrack(autoPlayTrack);
				}
				
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			
			else if (autoPlayPending) {
				boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
				
				if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch) {
					playTrack(0);
				}
				
				autoPlayPending = false;
			}
        }
        
    }
    
    private static String getEventPrefix() {
    	return "Audio".toLowerCase() + "_event";
	}
    
    /**
     * Seeds the manager's static slot with a playlist built without tracks but with folder, modes
     * and id, then asks the manager to fill it from the four resource arrays and save it to the
     * playlist file. The spinner shows until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
    	
    	Intent expandIntent = new Intent("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480763.PlaylistManager.action.EXPAND", 
    		null, getApplicationContext(), Audio480763_PlaylistManager.class);
        
        // The builder uses the same folder and id as the direct build in onCreate, with modes
        // taken from preferences.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        
        playlistBuilder.folder = "Audio480763/playlist_911739_793900_480763";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.playlistId = getClass().getName();
        
		Playlist seedPlaylist = playlistBuilder.build();
		Audio480763_PlaylistManager.setCurrentPlaylist(seedPlaylist);
        
        expandIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio480763_track_files);
        expandIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio480763_track_titles);
        expandIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio480763_track_descriptions);
        expandIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio480763_track_types);
        expandIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.FILENAME", "Audio480763_playlist.json");
        // Asks the manager to write the expanded list to the file straight away, which is why the
        // expanded branch of the receiver does not save.
        expandIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        
        showRefreshProgress();
    }
    
    /**
     * Builds share text from an item: the title, then artist, album and year in parentheses where
     * present, then the shareable URL. For title "Song", artist "A", no album and year "1999", the
     * info is "Song (A, 1999)". An item without a title uses its URL.
     */
    private String buildNowPlayingText(AudioItem item) {
    	
    	String title = "";
    
    	if (item != null && item.title != null && item.title.length() > 0) {
    		String artist = item.artist;
    		String album = item.album;
    		String year = item.year;
		
			String info = item.title;
		
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			
			// The parentheses appear only when at least one of artist, album or year is present,
			// and the parts are joined by comma and space.
			if (hasArtist || hasAlbum || hasYear) {
				info += " (";
            
				if (hasArtist) {
					info += artist;
					if (hasAlbum) {
						info += ", " + album;
					}
					if (hasYear) {
						info += ", " + year;
					}
				}
				else if (hasAlbum) {
					info += album;
					if (hasYear) {
						info += ", " + year;
					}
				}
				else if (hasYear) {
					info += year;
				}
                
				info += ")";
			}
		
			// The URL is added after a space only when the item reports it as shareable.
			if (item.hasShareableUrl()) {
				if (info.length() > 0) {
					info += " ";
				}
				info += item.url;
        	}
        
	        title = info;
       	}
       	else {
       		// With no item, or no title and no URL, the empty text is still passed to the
       		// listening_to format below.
       		if (item != null && item.url != null && item.url.length() > 0) {
                title = item.url;
            }
		}
                
        return getString(R.string.listening_to, title);
	}
	
	/**
	 * Shows an OK/Cancel dialog in which both buttons share one handler, told apart by the which
	 * argument; back or an outside tap goes to cancelHandler instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener yesNoHandler, 
		DialogInterface.OnCancelListener cancelHandler) {
		
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, yesNoHandler)
			.setNegativeButton(android.R.string.cancel, yesNoHandler)
			.setOnCancelListener(cancelHandler)
			.create()
			.show();
	}
	
	/**
	 * Maps the three RingtoneManager types to their labels; any other value throws, and the
	 * callers in this class pass only those three.
	 */
	private String getSoundTypeLabel(int soundType) {
		
		String soundTypeLabel;
		
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				soundTypeLabel = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundTypeLabel = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				soundTypeLabel = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		
		return soundTypeLabel;
		
	}
    
    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, and with a playlist
     * also its playback state name and current index, to this screen's private preferences.
     */
    private void savePlaybackState() {
    	
        if (layoutManager != null) {
        	int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
            	index = 0;
            }
        
	    	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	    	if (prefs != null) {
	       		SharedPreferences.Editor lastStateEditor = prefs.edit();
	           	if (lastStateEditor != null) {
	        	   	lastStateEditor.putInt("listIndex", index);
	        	   	   	
	           		if (playlist != null) {
	           			// playbackState holds the service's state only after syncServicePlaylist
	           			// has copied it onto the list.
	           			lastStateEditor.putString("playerState", playlist.playbackState.name());
	        	   		lastStateEditor.putInt("currentTrack", playlist.getCurrentIndex());
	           		}
	           		
	           		lastStateEditor.commit();
	           	}
	    	}
        }
       
    }
	
	protected void onUserLeaveHint() {
    }

	/**
	 * A swatch of -1 leaves the controls background unchanged; the contrasting color becomes the
	 * accent, and -1 there too makes applyThemeColors derive it from the theme.
	 */
	protected void onToolbarSwatchReady(int vibrantSwatchRgb, int contrastingColor) {
    			
		if (vibrantSwatchRgb != -1) {
			toolbarColor = vibrantSwatchRgb;
    		LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
    		if (controlsLayout != null) {
    			controlsLayout.setBackgroundColor(toolbarColor);
    		}
    	}
    	
    	applyThemeColors(contrastingColor);
    	
    }
    
    /**
     * Dialog 2 is the track info view, built once and refilled by onPrepareDialog each time it is
     * shown. Dialog 3 is the lookup progress, and cancelling it stops the running task.
     */
    protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				{
					// The inflated view is kept in trackInfoView so onPrepareDialog and
					// onSaveInstanceState can reach its fields and scroll position.
					trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
					return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
						.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				}
			case 3:
				{
					ProgressDialog progressDialog = new ProgressDialog(this);
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					// Only a running task is cancelled, and the dialog is then removed so the next
					// lookup builds a fresh one.
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							if (pendingTrackTask != null) {
								pendingTrackTask.cancel(true);
								pendingTrackTask = null;
								pendingTrackItem = null;
								removeDialog(3);
							}
						}
					});
					return progressDialog;
				}
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	/**
	 * For dialog 2, fills the title and each section, hiding the heading, line and text of any
	 * empty section. For dialog 3, preparing the dialog is what starts the lookup for
	 * pendingTrackItem.
	 */
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					// A missing or empty title shows the no-title text.
					titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? 
						trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View headingView, separatorView;
                TextView textView;
				// Each of the five sections follows the same pattern: visible with text when its
				// field is non-empty, otherwise its heading, line and text are GONE.
				headingView = trackInfoView.findViewById(R.id.artist_heading);
				separatorView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (separatorView != null) separatorView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (separatorView != null) separatorView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.album_heading);
				separatorView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (separatorView != null) separatorView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (separatorView != null) separatorView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.year_heading);
				separatorView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (separatorView != null) separatorView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (separatorView != null) separatorView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (separatorView != null) separatorView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (separatorView != null) separatorView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.description_heading);
				separatorView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (separatorView != null) separatorView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// Scroll back to previous position
						ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							final ScrollView scrollViewRef = scrollView;
							// Posted so the scroll runs after the newly set text has been laid
							// out; trackInfoScrollY is 0 for a fresh dialog and the saved value
							// after recreation.
							scrollView.post(new Runnable() {
								public void run() {
									scrollViewRef.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (separatorView != null) separatorView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3) {
			// A live stream is fetched as HTML, a packaged asset is read from the APK, and any
			// other item is read remotely; each task reports to a listener that receives the same
			// item.
			AudioItem trackItem = pendingTrackItem;
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					// A live stream whose source equals lastBadHtml skips the HTML fetch and
					// shows empty metadata straight away.
					if (isNewHtml(trackItem.url)) {
						// The task is stored so cancelling the progress dialog or destroying the
						// screen can cancel it.
						pendingTrackItem = trackItem;
						ItemDataLoader.LoadCallback htmlListener = new TrackInfoLoadCallback(this, trackItem);
						HtmlFetchTask htmlTask = new HtmlFetchTask(htmlListener);
						pendingTrackTask = htmlTask;
						htmlTask.execute(trackItem.url);
					}
					else {
						showTrackInfo(trackItem, TrackMetadata.empty());
					}
				}
				else {
					pendingTrackItem = trackItem;
					InfoListener trackInfoTaskListener = new TrackInfoResultListener(this, trackItem);
					// Assets are opened here on the main thread and the descriptor is passed to
					// the task.
					if (trackItem.isAsset()) {
						AssetLoadTask assetTask = new AssetLoadTask(trackInfoTaskListener);
						pendingTrackTask = assetTask;
						try {
							String fileName = trackItem.url;
							// The asset path is the playlist folder, a slash, then the item URL;
							// without a playlist the fixed folder used in onCreate applies, and an
							// empty folder leaves the URL alone.
							String audioFolder = playlist != null ? playlist.folder : "Audio480763/playlist_911739_793900_480763";
							if (audioFolder != null && !"".equals(audioFolder)) {
								fileName = audioFolder + "/" + fileName;
							}
							assetTask.execute(getAssets().openFd(fileName));
						}
						catch (IOException e) {
							// If the asset cannot be opened, the pending lookup is cleared and the
							// info dialog shows only the title and description.
							e.printStackTrace();
							pendingTrackTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new ShowTrackInfoRunnable(this, trackItem));
							}
						}
					}
					else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(trackInfoTaskListener);
						pendingTrackTask = remoteTask;
						remoteTask.execute(trackItem.url);
					}
				}
			}
			else {
				// With no item to look up, an error runnable is posted instead of a task.
				if (handler != null) {
					handler.post(new TrackInfoErrorRunnable(this));
				}
			}
		}
	}
	
	/**
	 * Checks the submenu entries that match the modes stored in preferences, so the menu always
	 * reflects getShuffleMode and getRepeatMode.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		MenuItem parent = menu.findItem(R.id.shuffle_mode);
		if (parent != null) {
			SubMenu subMenu = parent.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				// Any mode other than SEQUENTIAL checks the shuffle-on entry.
				MenuItem item = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? 
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
        
        parent = menu.findItem(R.id.repeat_mode);
		if (parent != null) {
			SubMenu subMenu = parent.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
                int itemId;
                switch (mode) {
                	case OFF:
                		itemId = R.id.repeat_mode_off;
                    	break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                    	break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                    	break;
                    default:
                    	itemId = R.id.repeat_mode_off;
                	break;
                }
				MenuItem item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
        return super.onPrepareOptionsMenu(menu);
    }
	
	/**
	 * Dispatches taps on the playback controls and the shuffle and repeat indicators by view id.
	 */
	public void onClick(View v) {
		
		if (v != null) {
			int viewId = v.getId();
			
			if (viewId == R.id.play) {						
				if (audioService != null) {
					// Play hands this screen's list to the service first, so tapping play also
					// takes over from another list the service was on.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					
					Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                    // Plays the list's current index, or 0 without a list, with player type 0.
                    playIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.TRACK_INDEX",
                    	playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.PLAYER_TYPE", 0);
					startService(playIntent);
				 	
				 	getEventPrefix();
				 	getActivityTitleForAnalytics();
				}
			}
			
		 	else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
					startService(pauseIntent);
				}
			}
            
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
                    	this, audioService.getClass());
					startService(stopIntent);
				}
			}
			
			else if (viewId == R.id.prev) {
				// When the service plays this list it moves itself; otherwise only the screen's
				// list cursor moves and the rows redraw, without starting playback.
				if (isPlayingCurrentPlaylist()) {
					Intent backIntent = new Intent(audioService.getPreviousAction(), null,
                    	this, audioService.getClass());
					startService(backIntent);
				}
                else if (playlist != null) {
                	playlist.previous();
                	RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
                		adapter.notifyDataSetChanged();
            		}
                }
                else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
			}
			
			else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent forwardIntent = new Intent(audioService.getNextAction(), null,
                    	this, audioService.getClass());
					startService(forwardIntent);
				}
                else if (playlist != null) {
                	playlist.next(Playlist.AdvanceReason.MANUAL);
                	RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
                		adapter.notifyDataSetChanged();
            		}
                }
                else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
			}
			
			else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, reading the current mode from
                // preferences.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
			}
			
            else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
				// step.
				switch (mode) {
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
		
	}
    
    /**
     * Inflates the controls, wires the buttons, restores track info and refresh state, then loads
     * or builds the playlist. When the manager is already loading or expanding, no new request is
     * made and only the spinner state is restored.
     */
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
		
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio480763_activity_title);
         
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated layout's own ids in place, so the buttons and time views
			// inside it are found by their ids below.
			viewStub.setInflatedId(View.NO_ID);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
        
        if (playButton == null) {
        	playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
        	playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
        	pauseButton.setOnClickListener(this);
        }
        
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
        	button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
        	button.setOnClickListener(this);
        }
				
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
    	if (button != null) {
        	button.setOnClickListener(this);
    	}
        
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
        	button.setOnClickListener(this);
        }
        	
       	// setHasFixedSize is allowed because row changes go through notifyDataSetChanged and never
       	// resize the list view itself.
       	recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
		
		if (appNameRes == -1) {
        	appNameRes = AppInfo.getAppNameResId(this);
        }
        
        boolean gettingTrackInfo = false;
        // Keys match those written in onSaveInstanceState; absent strings come back as null and
        // the scroll offset defaults to 0.
        if (savedInstanceState != null) {  
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	// A saved pending item means a lookup was running; the managed dialog 3 is shown again
        	// on recreation and its prepare step restarts the lookup.
        	gettingTrackInfo = (pendingTrackItem = savedInstanceState.getParcelable(
				"GettingTrackInfo")) != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            // The restored title is pushed to the view at once so it shows before the service
            // reconnects.
            statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
            
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }     
        
        Intent intent = getIntent();
        if (intent != null) {         
            // -1 when the launch intent asks for no track; refreshPlaylistView or the service
            // connection plays it later.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
		}
        
        autoPlayPending = false;
        
       	// Only one load or expansion is started at a time; when the manager is busy, its broadcast
       	// delivers the list.
       	if (!Audio480763_PlaylistManager.isLoadingOrExpanding(this)) { 
	   	    playlistExpandable = Playlist.isExpandable(this, 
	   	    	R.array.Audio480763_track_types, R.array.Audio480763_track_files);
	   	    	
	   	    if (playlistExpandable) {
                needRefreshAction = true;
                
                // One day in milliseconds, 24 × 60 × 60 × 1000; 0 is passed instead while track
                // info is showing or being fetched.
                long maxAge = 86400000L;
                if (showingTrackInfo || gettingTrackInfo) {
                	maxAge = 0;
               	}
                
                startPlaylistLoad(maxAge); 	
	   	    }
            else {
            	// A list that needs no expansion is built straight from the four resource arrays
            	// with the same folder, modes and id that expandPlaylist uses.
            	Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
            	
				playlistBuilder.folder = "Audio480763/playlist_911739_793900_480763";
            	
            	Playlist.PlaylistBuilder trackBuilder = playlistBuilder.addTracks(this, 
            		R.array.Audio480763_track_files, R.array.Audio480763_track_titles,
					R.array.Audio480763_track_descriptions, R.array.Audio480763_track_types);
					
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
            	trackBuilder.shuffleMode = getShuffleMode();
            	trackBuilder.repeatMode = getRepeatMode();
            	trackBuilder.playlistId = getClass().getName();
            	
        		playlist = trackBuilder.build();
        		
        		refreshPlaylistView();
        	}
    	}
       	else {
       		// On a fresh start the expandable flag is computed here; a recreated screen already
       		// restored it, and needRefreshAction with it, from the bundle.
       		if (savedInstanceState == null) {
		   	    playlistExpandable = Playlist.isExpandable(this, 
		   	     R.array.Audio480763_track_types, R.array.Audio480763_track_files);
		   	    needRefreshAction = playlistExpandable;
       		}
       		// Only an expansion shows the spinner; a plain load in progress does not.
       		if (Audio480763_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
       	}
        
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		// -1 makes applyThemeColors derive the accent from the toolbar theme until
		// onToolbarSwatchReady supplies a contrasting color.
		applyThemeColors(-1);
        
    }
    
    /**
     * Keeps the share item always in the action bar when enabled, keeps the refresh item only for
     * expandable playlists, and applies a spinner requested before the menu existed.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
    	
   	   	MenuInflater inflater = getMenuInflater();
   	   	inflater.inflate(R.menu.audio_list_options_menu, menu);
    	
    	// The second block repeats the show-always setting and adds the share icon.
    	if (shareMenuEnabled) {
    		MenuItem shareItem = menu.findItem(R.id.share);
    		if (shareItem != null) {
        		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    		}
			if (shareItem != null) {
    			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    			shareItem.setIcon(R.drawable.ic_share_black_24dp);
    		}
    	}
		else {
			menu.removeItem(R.id.share);
    	}
		
		// refreshMenuItem is cleared when refresh is not offered, so showRefreshProgress only
		// records the request.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);		
			if (refreshProgressPending) {
				showRefreshProgress();
			}
   		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
    	return super.onCreateOptionsMenu(inflater, menu, false);
	}
    
   	/**
   	 * Items marked handled return true without the superclass. Repeat items without a playlist,
   	 * both shuffle items and unknown ids go on to the superclass, whose answer is returned.
   	 */
   	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean handled = true;
	
		switch (item.getItemId()) {
				
			case R.id.stop:
				{
					if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, 
                        	this, audioService.getClass());
                        startService(stopIntent);
					}
				}
				break;
				
			case R.id.refresh:
				{
					// Saving first keeps the scroll row and playback state, so refreshPlaylistView
					// scrolls back to the same row after the expansion.
					savePlaybackState();
				   		
				   	expandPlaylist();
                    
				   	getEventPrefix();
				   	getActivityTitleForAnalytics();
				}
				break;
			
			// The three repeat items only act with a playlist present; without one they fall
			// through to the superclass.
			case R.id.repeat_mode_all:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					handled = false;
				}
				break;
			// Prefers the service's now-playing text plus the shareable URL of its current item;
			// without a service track it builds text from the screen list's current item.
			case R.id.share:
				{
					String nowPlayingText = "";
    	
					// A title that is empty or equal to the no-track text is not used, leaving
					// only the URL if there is one.
					if (audioService != null && audioService.hasTrack()) {
						String title = audioService.getNowPlayingText();
						if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
							nowPlayingText = getString(R.string.listening_to, title);
						}

						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null && currentItem.hasShareableUrl()) {

							if (nowPlayingText.length() > 0) {
								nowPlayingText += " ";
							}
							nowPlayingText += currentItem.url;

						}
					}
					else if (playlist != null && playlist.getCurrentIndex() != -1) {
						// Without a service track the list's current item is used, so share still
						// works before anything has played.
						AudioItem currentItem = playlist.getCurrentItem();
						nowPlayingText = buildNowPlayingText(currentItem);
					}

					// An empty text falls back to "listening to" followed by the app name.
					if (nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.listening_to, 
							AppInfo.getAppName(this, appNameRes));
					}                

					// Sent as plain text, letting the system offer a chooser of apps that accept
					// it.
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
					startActivity(shareIntent);
				}
				break;
			// The mode changes first; handled stays false, so the superclass also receives the
			// item.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.goto_current_track:
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			default:
				handled = false;	
		}
		
		// The superclass's answer decides the return value for anything not handled above.
		if (!handled) {
			if (!super.onOptionsItemSelected(item)) {
	   			handled = false;
			}
			else {
				handled = true;
			}
		}
		
		return handled;
				
   	}
	
    public void onDelayedAdLoad() {
		
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
	}

	/**
	 * Marks that the instance is being retained across a configuration change; onPause clears the
	 * mark.
	 */
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Cancels a running info lookup and drops the pending item, so no result is delivered to a
	 * destroyed screen.
	 */
	protected void onDestroy() {
		
		if (pendingTrackTask != null) {
			pendingTrackTask.cancel(true);
			pendingTrackTask = null;
		}
		pendingTrackItem = null;
		
		// Clearing the service reference makes later callbacks take their no-service paths.
		audioService = null;
		
		super.onDestroy(); 
		
	}
    
    protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}
	
	/**
	 * Saves the track info dialog state, the pending lookup, the refresh flags and the title so
	 * onCreate can restore them.
	 */
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
  
		// Written only while a lookup runs; onCreate treats its presence as a lookup to restart.
		if (pendingTrackItem != null) {
			state.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view, and written to the bundle, only while the
		// dialog shows; otherwise onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
	}
	
	/**
	 * Saves scroll row and playback state each time the screen leaves the foreground.
	 */
	protected void onPause() {
		
		super.onPause(); 
			
		savePlaybackState();
    	
    	retainingInstance = false;
		
	}
	
	protected void onResume() {
   	 
		super.onResume(); 
		
	}
	
	/**
	 * Binds the playback service with a START intent, binds the cache service, registers the three
	 * local receivers, then syncs the controls. Each step is guarded, so an onStart without an
	 * intervening onStop does not bind or register twice.
	 */
	protected void onStart() {
		
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);		
		
		// bindService with BIND_AUTO_CREATE creates the service if needed without delivering the
		// intent to onStartCommand; the connection callback then sets audioService.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent playIntent = new Intent("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.audio.action.START", null,
                this, AudioService.class); 
            playIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.PLAYER_TYPE", 0);
			
			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound) {
			// cacheBound takes bindService's return value, so a refused bind leaves it false;
			// onStop then skips unbinding and the next onStart tries again.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
    
        // Local broadcasts reach only this process; the category is added to the filter alongside
        // the five playback actions.
        if (audioServiceReceiver == null) {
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
        	IntentFilter filter = new IntentFilter("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480763.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480763.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480763.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480763.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.Audio480763.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Called before any service connection, so the controls start in their disabled, no-track
		// state until the player connects.
		bindPlaybackControls();
        
	}
	
	/**
	 * Saves an expandable list unless the manager is busy, cancels the cache sync, unbinds both
	 * services, unregisters all three receivers and drops cached views so the next bind looks them
	 * up again.
	 */
	protected void onStop() {
		
		super.onStop();
				
		// Saving is skipped while the manager is saving or expanding, so two writes to the
		// playlist file do not overlap.
		if (playlistExpandable && !Audio480763_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
 		if (cacheSyncTask != null) {
           	cacheSyncTask.cancel(true);
           	cacheSyncTask = null;
       	}        	
 
		// Unbinds whenever a bind was requested, even if the connection never arrived, and resets
		// both flags so onStart binds again.
		if (serviceBindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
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
 
 		// Views are dropped here and looked up again on next use.
 		trackTitleView = null;
		
		seekBar = null;
        
        hideRefreshProgress();
			
	}
	
	/**
	 * Starts a fresh cache sync task, cancelling one still running.
	 */
	private void startCacheSync() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		// activity is set before execute because doInBackground reads it on the worker thread.
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}
	
	/**
	 * Builds a row's context menu; each entry's group id selects the action and its item id is the
	 * row index, which onContextItemSelected reads back.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
		
		boolean canHandle = false;
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				canHandle = true;
			}
		}

        // An invalid index or missing playlist produces an empty menu.
        if (canHandle) {    	 
        	AudioItem item = playlist.getItem(index);
        	if (item != null) {
            	contextMenu.setHeaderTitle(item.title);

                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
        	}
            else {
            	contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        	}

            // Group 6 is track info (only for a non-null item), 1 ringtone (only with phone
            // service), 2 notification, 3 alarm and 4 share.
            if (ringtoneEnabled && hasPhoneService()) {
            	contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        	}
            
            if (notificationSoundEnabled) {
        		contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        	}
            
            if (alarmSoundEnabled) {
        		contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        	}
            
            if (shareEnabled) {
        		contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
        	}
        }
    }
    
    /**
     * Plays the tapped row; negative indexes, as for no position, are ignored.
     */
    @Override
    public void onItemClick(int index) {
    	
    	if (index < 0) {
        	return;
    	}
        
		playTrack(index);
        
        getEventPrefix();
        getActivityTitleForAnalytics();

    }
    
    /**
     * Dispatches on the menu item's group id; the item id is the row index placed there by
     * onCreateItemContextMenu.
     */
    public boolean onContextItemSelected(MenuItem menuItem) {
    
		final int index = menuItem.getItemId();
        Intent intent = null;
        String toastMessage = null;
     
      	// An item id of -1 carries no row and goes straight to the superclass.
      	if (index != -1) {
			
			switch (menuItem.getGroupId()) {   
                
                // Groups 1 to 3 first need permission to write settings, then storage permission,
                // before setAsSound runs with the recorded type.
                case 1:
                {                	
                	if (ringtoneEnabled) {
						if (canWriteSettings()) {
                    		requestStoragePermission(1, index);
						}
						else {
							requestWriteSettingsPermission(1, index);
						}
                    }
                }
                break;

                case 2:
                {                	
                	if (notificationSoundEnabled) {
						if (canWriteSettings()) {
                    		requestStoragePermission(2, index);
						}
						else {
							requestWriteSettingsPermission(2, index);
						}
                    }
                }
                break;

                case 3:
                {                	
                	if (alarmSoundEnabled) {
						if (canWriteSettings()) {
                    		requestStoragePermission(3, index);
						}
						else {
							requestWriteSettingsPermission(3, index);
						}
                    }
                }
                break;

                // Shares one row's text; an empty result falls back to the app name, and a missing
                // playlist or item shows a toast instead.
                case 4:
                {
            		if (shareEnabled) {
            		
						if (playlist != null) {
							final AudioItem item = playlist.getItem(index);
                    		if (item != null) {
							
								String nowPlayingText = buildNowPlayingText(item);

                                if (nowPlayingText.length() == 0) {
									nowPlayingText = getString(R.string.listening_to, 
										AppInfo.getAppName(this, appNameRes));
								}          
        					
								intent = new Intent(Intent.ACTION_SEND);
    							intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                                
                    		}
                    		else {
                       			toastMessage = getString(R.string.error_could_not_get_selected_item);
                    		}
                		}
						else {
							toastMessage = getString(R.string.error_no_playlist);
						}
                        
                     	if (intent != null) {
							startActivity(intent);
							return true;
						}
                     	else if (toastMessage != null) {
                    		Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                    	}
                	}
            	}
                break;
			
				case 11:
            	{
            		if (playlist != null) {
            			final AudioItem item = playlist.getItem(index);
            			if (item != null &&	item.isCacheable() && !item.type.isLiveStream()) {
            				// Builds a PendingIntent that plays this row of this playlist and
            				// carries a second PendingIntent that reloads the playlist file, then
            				// starts a download with autoplay; each gets a fresh request code so
            				// it is not matched with an earlier PendingIntent.
            				final int enqueuePlayIntentRequestCode = RequestCodeGenerator.next();
            				final Playlist playlist = this.playlist;
            				final String title = item.title;
            				Intent playAudioTrackIntent = new Intent("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.audio.action.PLAY", null, 
            					this, AudioService.class);
            				playAudioTrackIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.TRACK_INDEX", index);
            				playAudioTrackIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.PLAYER_TYPE", 0);
            				if (playlist != null) {
            					playAudioTrackIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.PLAYLIST_ID", playlist.id);
            				}
            				playAudioTrackIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.PLAYLIST_MANAGER_PREFIX", Audio480763_PlaylistManager.getActionPrefix());
            				if (title != null && !title.isEmpty()) {
            					playAudioTrackIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.TITLE", title);
            				}
            				// The reload intent lets the play action rebuild the playlist from its
            				// file, identified by the id and manager prefix also put on the play
            				// intent.
            				Intent playlistLoadIntent = Audio480763_PlaylistManager.newLoadIntent(this, "Audio480763_playlist.json");
            				playAudioTrackIntent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.PLAYLIST_LOAD_INTENT", 
            					PendingIntent.getService(this, RequestCodeGenerator.next(), playlistLoadIntent, 0));
            				// A null PendingIntent shows an error toast and ends handling.
            				PendingIntent playTrackPendingIntent = PendingIntent.getService(this, enqueuePlayIntentRequestCode, 
            					playAudioTrackIntent, 0);
            				if (playTrackPendingIntent != null) {
            					
								// The bound cache service is called directly; otherwise the same
								// request goes out as a DOWNLOAD intent with autoplay set.
								if (audioCacheService != null) {
									
									audioCacheService.startDownload(item.url, false, true, playTrackPendingIntent);
									
								}
								else {
									
									intent = new Intent("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCache.action.DOWNLOAD", null, 
										getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.FROM_URI", item.url);
									intent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.AUTOPLAY", true);
									intent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.AUTOPLAY_INTENT", playTrackPendingIntent);
									startService(intent);
									
								}
								
								getEventPrefix();
								getActivityTitleForAnalytics();
                    		}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
                        }
                	}
                }
                break;
				
				// Group 12 downloads the row without playing it; live streams and items that are
				// not cacheable are skipped.
				case 12:
                {
                	if (playlist != null) {
                		final AudioItem item = playlist.getItem(index);
                		if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
							
							if (audioCacheService != null) {
								
								audioCacheService.download(item.url);
								return true;
								
							}
							else {
								
								intent = new Intent("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCache.action.DOWNLOAD", null, 
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.FROM_URI", item.url);
								intent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.AUTOPLAY", false);
								startService(intent);
								return true;
								
							}
                		}
                	}
                }
                break;
				
				// Group 13 cancels a download and needs the bound cache service; there is no
				// intent path.
				case 13:
				{
					if (playlist != null && audioCacheService != null) {
						
						final AudioItem item = playlist.getItem(index);
						if (item != null) {
		                    	
							audioCacheService.cancelDownload(item.url);
							return true;
								
						}
					
					}
				}
				break;
			
				// Groups 14 and 15 both simply play the row.
				case 14:
                case 15:
				{
                	playTrack(index);
                	
                	getEventPrefix();
                	getActivityTitleForAnalytics();
				}
                break;
                

				// Group 16 pauses only when this row is the current track of the list the service
				// is playing, and turns off auto-resume first.
				case 16:
				{							
					if (audioService != null && playlist != null) {
						boolean playingTrack = (playlist.isSameAs(audioService.getPlaylist()) && 
						playlist.isCurrentIndex(index));
						if (playingTrack) {
							audioService.retryCount = 0;
							audioService.setAutoResume(false);

							Intent pauseIntent = new Intent(audioService.getPauseAction(), 
							null, this, audioService.getClass());
							startService(pauseIntent);
							return true;
						}
					}
				}
				break;	

				// Group 17 stops under the same condition as pause.
				case 17:
				{							
					if (audioService != null && playlist != null) {
						boolean playingTrack = (playlist.isSameAs(audioService.getPlaylist()) && 
						playlist.isCurrentIndex(index));
						if (playingTrack) {
							audioService.retryCount = 0;
							audioService.setAutoResume(false);

							Intent stopIntent = new Intent(audioService.getStopAction(), 
							null, this, audioService.getClass());
							startService(stopIntent);
							return true;
						}
					}
				}
				break;	

				// Rewinds a row: the row the service is playing seeks to 0 and its saved cache
				// progress resets, while any other row only has its saved progress reset. The rows
				// redraw only when something was done.
				case 18:
				{
					if (audioService != null && playlist != null) {
						boolean doneSomething = false;
                        boolean playingTrack = (playlist.isSameAs(audioService.getPlaylist()) && 
                            playlist.isCurrentIndex(index));
                        if (playingTrack) {
                        	audioService.retryCount = 0;
                            audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getItemUrl(index), 0);
							}
                            doneSomething = true;
                        }
						else if (audioCacheService != null) {
							// Without the cache service a non-playing row cannot be reset, so
							// nothing happens and the group falls through.
							audioCacheService.setProgress(playlist.getItemUrl(index), 0);
							doneSomething = true;
						}
						if (doneSomething) {
                        	RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    		if (adapter != null) {
                        		adapter.notifyDataSetChanged();
                    		}
                            return true;
                        }
                    }
				}
				break;


				// Group 19 deletes the row's cached file, directly through the bound service or
				// through a DELETE intent.
				case 19:
					{
						if (playlist != null) {
						
							final AudioItem item = playlist.getItem(index);
							if (item != null) {
								
								if (audioCacheService != null) {
									
									audioCacheService.delete(item.url);
									return true;
									
								}
								else {
									
									intent = new Intent("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.AudioCache.action.DELETE", null, 
										getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.priveria.dj.wik.wikwik.wikwikwik.terbaru.extra.FROM_URI", item.url);
									startService(intent);
									return true;
									
								}
							}

						}
					}
					break;
			
                // Group 6 stores the item and shows the progress dialog, whose prepare step starts
                // the lookup.
                case 6:
					{
						if (playlist != null) {
					
							final AudioItem item = playlist.getItem(index);
							if (item != null) {
								
								item.type.isLiveStream();
								pendingTrackItem = item;
								showDialog(3);
								
							}

						}
					}
					break;
                    
                default:
                    return super.onContextItemSelected(menuItem);
            
            }
            
            // Every listed group that reaches here counts as handled, even when a guard skipped
            // its action.
            return true;
		}
        
        // Reached only when the item id is -1.
        return super.onContextItemSelected(menuItem);

	}
		
	/**
	 * For an expandable list, refreshes ads and picks a refresh from the manager's last status:
	 * EXPANDED expands again, and SAVED reloads the file with the one-day age limit.
	 */
	protected void onRestart() {
		
		super.onRestart();
		
		if (playlistExpandable) {
   			AdManager.refresh();
   			// Other statuses, such as one still in progress, start nothing here.
   			PlaylistManagerStatus status = Audio480763_PlaylistManager.getStatus(this);
   			if (status == PlaylistManagerStatus.EXPANDED) {
   				expandPlaylist();
   			}
    		else if (status == PlaylistManagerStatus.SAVED) {
 				startPlaylistLoad(86400000L);
    		}
		}

   }

/**
 * Forwards loaded item data to the owner and keeps the stream URL in lastBadHtml for certain
 * result codes.
 */
static final class TrackInfoLoadCallback implements ItemDataLoader.LoadCallback {

	/**
	 * Held strongly, so the screen stays reachable until the fetch reports back.
	 */
	private final Audio480763 owner;
	private final AudioItem item;

	TrackInfoLoadCallback(Audio480763 owner,
			AudioItem item) {

		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata itemData) {
		// showTrackInfo clears the pending lookup and posts the dialog work to the screen's
		// handler.
		this.owner.showTrackInfo(this.item, itemData);
	}

	@Override
	public final void onError(String url, int result) {
		// Keep the URL only for result codes -3 and -1
		switch (result) {
		case -3:
		case -1:
			this.owner.lastBadHtml = url;
			break;
		// Other codes leave any URL stored earlier in place instead of clearing it.
		default:
			break;
		}
	}
}

/**
 * Shown when a packaged asset cannot be opened: removes the progress dialog, clears the pending
 * task and item through the owner's helpers and opens the info dialog with only the item's title
 * and description.
 */
static final class ShowTrackInfoRunnable implements Runnable {
	
	private final Audio480763 owner;
	private final AudioItem item;
	
	ShowTrackInfoRunnable(Audio480763 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// removeDialog discards the managed progress dialog instead of keeping it for the next
		// showDialog(3).
		this.owner.removeDialog(3);
		this.owner.hideRingtoneProgressBar();

		this.owner.initCoverArt();

		// The empty fields hide the artist, album, year and stream sections when onPrepareDialog
		// fills dialog 2.
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = ""; //$NON-NLS-1$
		this.owner.trackInfoAlbum = ""; //$NON-NLS-1$
		this.owner.trackInfoYear = ""; //$NON-NLS-1$
		this.owner.trackInfoShoutcast = ""; //$NON-NLS-1$
		this.owner.trackInfoDescription = this.item.description;
		this.owner.refreshToggleChrome();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
}
