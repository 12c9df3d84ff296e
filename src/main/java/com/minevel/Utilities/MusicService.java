/*
 * Plays a list of song maps in the background through one MediaPlayer, and keeps a foreground
 * notification and the shared playback controls in step. Songs are added to the playlist, and
 * playSong then resets the player, reads the entry's "m" link (a URL or an asset path) and starts
 * asynchronous preparation. onPrepared starts playback, while completion and onError move on
 * through playNext. mState and currentPosition are public and read by the controls, which reach
 * this object through GlobalSettings.mediaController. onStartCommand must run first to create the
 * player; until then playSong does nothing.
 */
package com.minevel.Utilities;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.minevel.Dolphin.R;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.Main.GlobalSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class MusicService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener {
	private static MusicService mInstance = null;
	MediaPlayer mMediaPlayer = null;
	/**
	 * Stays Stopped until playSong sets Loading, which lasts until onPrepared sets Playing; only
	 * togglePlay sets Paused. Nothing in this class assigns Retrieving, but togglePlay and
	 * getMusicDuration treat it like Loading.
	 */
	public State mState = State.Stopped;
	/**
	 * Each entry is a map keyed by short names: "m" is the media link, "i" the image, "d" the
	 * artist, "n" the title, and "error" is set to "true" once the song has failed.
	 */
	ArrayList<HashMap<String, Object>> playlist;
	/**
	 * Index of the song playSong last started; it is -1 before the first one, and togglePlay then
	 * starts from index 0.
	 */
	public int currentPosition = -1;
	/**
	 * Created only when Wi-Fi was connected at start, and not acquired there. It is held while a
	 * song loads or plays and released on pause, stop and destroy.
	 */
	private WifiManager.WifiLock wifiLock = null;
    /**
     * Counts failures since the last successful prepare. With 3 songs that all fail, the count of
     * 1 and then 2 lets onError move on, and 3 ends in stop instead of another attempt.
     */
    private int errorSongs = 0;
    private android.app.NotificationManager mNotificationManager;
	/**
	 * Metadata of the current song, copied from its playlist entry by playSong and reused for the
	 * notification when togglePlay resumes.
	 */
	public String image,song,artist;
	/**
	 * Track length in milliseconds, as the player reports it once prepared.
	 */
	public int duration;
    
    public enum State {Retrieving, Stopped, Loading, Playing, Paused};
	
	@SuppressLint("InlinedApi")
    @Override
	public void onCreate() {
		super.onCreate();
		
        // Registers this service as the shared instance that getInstance returns to other screens.
        GlobalSettings.mediaController = this;
		
		mNotificationManager= (android.app.NotificationManager)getSystemService(NOTIFICATION_SERVICE);
				
		playlist = new ArrayList<HashMap<String, Object>>();
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@SuppressWarnings("deprecation")
    @SuppressLint("Wakelock")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// The player is created here and not in onCreate, so the play methods have nothing to act
		// on until the service has been started.
		mMediaPlayer = new MediaPlayer();
		// A partial wake lock keeps the CPU running while audio plays with the screen off. The
		// player holds it only while it plays.
		mMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		mMediaPlayer.setOnPreparedListener(this);
		mMediaPlayer.setOnErrorListener(this);
		mMediaPlayer.setOnBufferingUpdateListener(this);
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mMediaPlayer.setVolume(100, 100);
				
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		    @Override
		    public void onCompletion(MediaPlayer arg0) {
		    	// After the last song, playback simply ends; playNext's wrap to index 0 isn't
		    	// reached from here.
		    	if ((currentPosition+1) < playlist.size()) {
		    		playNext();
		    	}
		   }
		});

    	// The lock is only created here. playSong and togglePlay acquire it.
    	if (UtilitiesClass.isConnectedToWIFI(this)) {
    		wifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE))
        		.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
    	}
    	
		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
	}
	
	public class LocalBinder extends Binder {
		public MusicService getService() {
			return MusicService.this;
		}
	}
	
	private final IBinder mBinder = new LocalBinder();
	
	/**
	 * Returns whatever is stored in GlobalSettings.mediaController, which onCreate sets to the
	 * running service.
	 */
	public static MusicService getInstance() {
		return GlobalSettings.mediaController;
	}
	
	/**
	 * Marks the current song with "error" so that playSong won't try it again, then decides how to
	 * go on. While fewer songs have failed in a row than the playlist holds, it advances if a next
	 * song exists; once every song has failed, it stops. Returning true tells MediaPlayer the
	 * error was handled, so the completion listener isn't also called. playSong calls this
	 * directly when a source can't be opened.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Toast.makeText(this, "Could not open media", Toast.LENGTH_SHORT).show();
        // Reset returns the player to Idle, so the next setDataSource is accepted.
        mMediaPlayer.reset();
        mState = State.Stopped;
        if (playlist.size()>0) {
    		playlist.get(currentPosition).put("error", "true");
        }
        errorSongs++;
        
        
        if (errorSongs>0) {
        	if (errorSongs<playlist.size()) {
        		if ((currentPosition+1) < playlist.size()) {
            		playNext();
            	}
        	}
        	else {
        		stop();
        	}
        }
        else {
        	if ((currentPosition+1) < playlist.size()) {
        		playNext();
        	}
        }
        
		return true;
	}

	/**
	 * Called by MediaPlayer when the prepareAsync started in playSong has finished. A success
	 * clears the failure count, so onError's all-failed check only counts failures in a row.
	 */
	public void onPrepared(MediaPlayer player) {
		mState = State.Playing;
		errorSongs = 0;
        mMediaPlayer.start();
        
        // Replaces the "Loading" notification from setUpAsForeground, since both use the same
        // notification id.
        updateNotification(artist,song,"Playing");
        
        duration = mMediaPlayer.getDuration();
        
        // The audio controls screen may not exist. When it does, its seek bar range becomes the
        // track length in milliseconds.
        if (GlobalSettings.audioManager!=null) {
        	GlobalSettings.audioManager.seekBar.setMax(duration);
        	GlobalSettings.audioManager.updateControlState();
        	GlobalSettings.audioManager.isSeekable(duration);
        }
	}
	
	/**
	 * Posts the status notification under the same id that startForeground uses, which replaces
	 * the current one. The text is "artist - song", or only the song when artist is empty, so
	 * artist and song must not be null. For example, ("", "Intro", "Playing") gives the ticker
	 * "Playing: Intro". If the package's own info can't be found, nothing is posted.
	 */
	public void updateNotification(final String artist, final String song, final String status) {
		ApplicationInfo ai;
		try {
			Intent notificationOpenedIntent = new Intent(MusicService.this, MusicNotificationReceived.class);
			
			// A tap sends a broadcast to MusicNotificationReceived. FLAG_UPDATE_CURRENT keeps one
			// pending intent for this request code and refreshes its extras.
			PendingIntent contentIntent = PendingIntent.getBroadcast(MusicService.this, R.layout.custom_audiomanagernotification, notificationOpenedIntent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			
			PackageManager pm = getApplicationContext().getPackageManager();
			ai = pm.getApplicationInfo( getApplicationContext().getPackageName(), 0);

			NotificationCompat.Builder notificationBuilder =	new NotificationCompat.Builder(getApplicationContext())
				.setDefaults(Notification.DEFAULT_ALL)
				.setAutoCancel(true)
				.setWhen(System.currentTimeMillis())
				.setSmallIcon(R.drawable.icon)
				.setTicker(status+": "+
						(artist.equals("")?"":artist+" - ")+song)
				.setContentTitle(ai.loadLabel(pm).toString() + " - "+ status)
				.setContentText((artist.equals("")?"":artist+" - ")+song)
				.setContentIntent(contentIntent);
			
			mNotificationManager.notify(R.layout.custom_audiomanagernotification, inChannel(notificationBuilder.build()));
		} catch (final PackageManager.NameNotFoundException e1) {
		}
	}

	/**
	 * Builds the same notification as updateNotification with the play-button icon, but marks it
	 * ongoing and hands it to startForeground. This keeps the service in the foreground while a
	 * song loads or plays; stop and pausing in togglePlay undo it with stopForeground(true).
	 */
	public void setUpAsForeground(final String artist, final String song, final String status) {
		ApplicationInfo ai;
		try {
			Intent notificationOpenedIntent = new Intent(MusicService.this, MusicNotificationReceived.class);
			// FLAG_CANCEL_CURRENT discards any earlier pending intent with this request code
			// before the new one is made.
			PendingIntent contentIntent = PendingIntent.getBroadcast(MusicService.this, R.layout.custom_audiomanagernotification, notificationOpenedIntent,
					PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			
			PackageManager pm = getApplicationContext().getPackageManager();
			ai = pm.getApplicationInfo( getApplicationContext().getPackageName(), 0);

			NotificationCompat.Builder notificationBuilder =	new NotificationCompat.Builder(getApplicationContext())
				.setDefaults(Notification.DEFAULT_ALL)
				.setAutoCancel(true)
				.setWhen(System.currentTimeMillis())
				.setSmallIcon(R.drawable.playbutton)
				.setTicker(status+": "+
						(artist.equals("")?"":artist+" - ")+song)
				.setContentTitle(ai.loadLabel(pm).toString() + " - "+ status)
				.setContentText((artist.equals("")?"":artist+" - ")+song)
				.setContentIntent(contentIntent);
			
			Notification mNotification = inChannel(notificationBuilder.build());
			// Assigning flags replaces every bit the builder set, auto-cancel included, with the
			// ongoing flag alone.
			mNotification.flags = Notification.FLAG_ONGOING_EVENT;
			startForeground(R.layout.custom_audiomanagernotification, mNotification);
		} catch (final PackageManager.NameNotFoundException e1) {
		}
	}
	
	// Since Android 8 a notice is shown only in a channel
	private Notification inChannel(Notification notification) {
		// Below API 26 there are no channels, so the notification is returned unchanged.
		if (android.os.Build.VERSION.SDK_INT < 26)
			return notification;
		// Creating a channel whose id already exists changes nothing but its name, so this can run
		// for every notification.
		mNotificationManager.createNotificationChannel(new android.app.NotificationChannel("music", "Music", android.app.NotificationManager.IMPORTANCE_DEFAULT));
		// recoverBuilder rebuilds a framework builder from the compat notification so that the
		// channel id can be set on it.
		return Notification.Builder.recoverBuilder(this, notification).setChannelId("music").build();
	}
	
	@Override
	public void onDestroy() {
		// Releases the player's native resources. mState is then set to Stopped, so readers of the
		// public state don't treat it as live.
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
		}
		
		if (wifiLock!=null && wifiLock.isHeld()) {
			wifiLock.release();
		}
		
		mState = State.Stopped;
	}
	
	public MediaPlayer getMediaPlayer(){
		return mMediaPlayer;
	}
	
	public void addSong(HashMap<String, Object> song){
		playlist.add(song);
	}
	
	/**
	 * With clearOld false, the songs are appended after the existing ones.
	 */
	public void addSongs(ArrayList<HashMap<String, Object>> songs, boolean clearOld){
		if(clearOld)
			playlist.clear();
		playlist.addAll(songs);
	}
	
	/**
	 * Appends the songs and starts one at once. playIndex counts over the whole list, old songs
	 * included.
	 */
	public void addSongs(ArrayList<HashMap<String, Object>> songs, int playIndex){
		playlist.addAll(songs);
		playSong(playIndex);
	}
	
	public void removeSongAtIndex(int location){
		playlist.remove(location);
	}
	
	public void removeAllSongs(){
		playlist.clear();
	}
	
	//Play functions
	@SuppressLint("Wakelock")
	public void playSong(int position){
		// Loads the song at position and starts asynchronous preparation; playback itself begins
		// in onPrepared. position must be a valid playlist index, or the get call throws.
		HashMap<String,Object> tempSongData;
		
		if(mMediaPlayer!=null){
			// Resetting first lets setDataSource be accepted whatever state the player was in.
			mMediaPlayer.reset();
			
			mState = State.Loading;
			
			// Keeps Wi-Fi on while streaming; pause, stop and onDestroy release the lock.
			if (wifiLock!=null && !wifiLock.isHeld()) {
				wifiLock.acquire();
			}
						
			tempSongData = playlist.get(position);
			
			// Entries that failed before carry "error"="true" and are not tried again.
			if (GenericViewController.getVarValueString(tempSongData,tempSongData,"error","false").equals("false")){		
				// currentPosition only moves for a playable song, so the controls updated below
				// show the new song.
				currentPosition = position;
				image = GenericViewController.getVarValueString(tempSongData,tempSongData,"i","");
				artist = GenericViewController.getVarValueString(tempSongData,tempSongData,"d","");
				song = GenericViewController.getVarValueString(tempSongData,tempSongData,"n","");
								
				if (GlobalSettings.audioManager!=null) {
					GlobalSettings.audioManager.setArtistSong(image,song,artist);
					GlobalSettings.audioManager.updateControlState();
				}
				
				// Moves the service to the foreground before the slow prepare, so it is kept while
				// loading.
				setUpAsForeground(artist,song,"Loading");
							
				// Without an "m" link, nothing is prepared and the state stays Loading.
				if(tempSongData.get("m")!=null){
					String musicLink;
					
					// Spaces are percent-encoded so that Uri.parse gives a usable link, e.g. "a
					// b.mp3" becomes "a%20b.mp3".
					musicLink = GenericViewController.getString(tempSongData, "m").replaceAll(" ", "%20");
					// Any link containing "http" is treated as a remote stream. Everything else is
					// a path inside the app's assets.
					if (musicLink.contains("http")) {
						if (musicLink.contains("https")) {
							musicLink = musicLink.replace("https", "http");
						}
						
						// A failure here only shows a toast. prepareAsync is still tried below and
						// handles its own IllegalStateException by resetting and setting the
						// source once more.
						try {
							mMediaPlayer.setDataSource(this, Uri.parse(musicLink));
						} catch (IllegalArgumentException e) {
							Toast.makeText(MusicService.this, "Could not open media", Toast.LENGTH_SHORT).show();
						} catch (IllegalStateException e) {
							// IllegalStateException means the player wasn't Idle, so it is reset
							// and the source is set once more.
							mMediaPlayer.reset();
							try {
								mMediaPlayer.setDataSource(this, Uri.parse(musicLink));
							} catch (IOException e1) {
								Toast.makeText(MusicService.this, "Could not open media", Toast.LENGTH_SHORT).show();
							}
						} catch (IOException e) {
							Toast.makeText(MusicService.this, "Could not open media", Toast.LENGTH_SHORT).show();
						}
						try {
		    				// Asynchronous, so the calling thread isn't blocked while the stream
		    				// buffers; onPrepared or onError follows.
		    				mMediaPlayer.prepareAsync();
						} catch (IllegalStateException e) {
							mMediaPlayer.reset();
							try {
								mMediaPlayer.setDataSource(this, Uri.parse(musicLink));
							} catch (IllegalArgumentException | IOException e1) {
								// still no source: skipped as an unplayable song (onError shows the toast)
								onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
								return;
							}
							mMediaPlayer.prepareAsync();
						}
					}
					else {
						//assets
						AssetFileDescriptor afd = null;
						try {
							// openFd only works for assets stored uncompressed. A missing or
							// compressed asset throws IOException, and the song counts as failed.
							afd = getAssets().openFd(musicLink);
						} catch (IOException e) {
							// no such asset: skipped as an unplayable song (onError shows the toast)
							onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
							return;
						}
						
						try {
							// The descriptor's offset and length pick the song out of the packaged
							// file.
							mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
						} catch (IllegalArgumentException e) {
							Toast.makeText(MusicService.this, "Could not open media", Toast.LENGTH_SHORT).show();
						} catch (IllegalStateException e) {
							mMediaPlayer.reset();
							try {
								mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
							} catch (IOException e1) {
								Toast.makeText(MusicService.this, "Could not open media", Toast.LENGTH_SHORT).show();
							}
						} catch (IOException e) {
							Toast.makeText(MusicService.this, "Could not open media", Toast.LENGTH_SHORT).show();
						}
						
						try {
		    				mMediaPlayer.prepareAsync();
						} catch (IllegalStateException e) {
							mMediaPlayer.reset();
							try {
								mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
							} catch (IllegalArgumentException | IllegalStateException | IOException e1) {
								Toast.makeText(MusicService.this, "Could not open media", Toast.LENGTH_SHORT).show();
							}
							mMediaPlayer.prepareAsync();
						}
						try {
							afd.close();
						} catch (IOException e) {
						}
					}
				
					// Lets the current screen refresh its toggleEQWButton when it is a
					// GenericViewController.
					if (GlobalSettings.currentView instanceof GenericViewController) {
						GlobalSettings.currentView.toggleEQWButton();
					}
				}
			}
			else {
				// a song that failed before isn't played: the reset player stays stopped
				mState = State.Stopped;
				stop();
			}
		}
	}
	
	/**
	 * Advances currentPosition and plays that song, wrapping past the end to index 0; with 3 songs
	 * at index 2, the next is 0. The playlist adapter is told to redraw first, so its rows follow
	 * the change.
	 */
	public void playNext(){
		if (++currentPosition>=playlist.size()) {
			currentPosition = 0;
			if (GlobalSettings.audioManager!=null) {
				GlobalSettings.audioManager.playListAdapter.notifyDataSetChanged();
			}
			playSong(currentPosition);
		}
		else {
			if (GlobalSettings.audioManager!=null) {
				GlobalSettings.audioManager.playListAdapter.notifyDataSetChanged();
			}
			playSong(currentPosition);
		}
	}
	
	public void playPrevious(){
		// Within the first 3000 ms of a song, and past the first entry, this goes back one song.
		// Otherwise it restarts the current song, e.g. 5 s into song 4 it plays song 4 again.
		if(mMediaPlayer.getCurrentPosition()<3000 && currentPosition>=1){			
			if (GlobalSettings.audioManager!=null) {
				GlobalSettings.audioManager.playListAdapter.notifyDataSetChanged();
			}
			playSong(--currentPosition);
		}
		else{
			playSong(currentPosition);
		}
	}
	
	public void playLast(){
		// The playlist must not be empty, since the index would then be -1.
		playSong(playlist.size()-1);
	}
	
	/**
	 * Acts on mState. Playing pauses and leaves the foreground; Stopped restarts the current song,
	 * or the first one when none has been played; Paused resumes and returns to the foreground.
	 * Taps while Loading or Retrieving change nothing. Afterwards every active view refreshes its
	 * toggleEQWButton.
	 */
	public void togglePlay(){
		if(mState.equals(State.Playing)){
			if (GlobalSettings.audioManager!=null && GlobalSettings.audioManager.seekBarThread!=null) {
				GlobalSettings.audioManager.seekBarThread.onPause();
			}
			
			mMediaPlayer.pause();
			
			if (wifiLock!=null && wifiLock.isHeld()) {
				wifiLock.release();
			}
			
			mState = State.Paused;
			// Passing true also removes the notification.
			stopForeground(true);
		}
		else if (mState.equals(State.Stopped)) {
			if(currentPosition!=-1)
				playSong(currentPosition);
			else
				playSong(0);
		}
		else if(!mState.equals(State.Loading) && !mState.equals(State.Retrieving)){
			if (GlobalSettings.audioManager!=null && GlobalSettings.audioManager.seekBarThread!=null) {
				GlobalSettings.audioManager.seekBarThread.onResume();
			}
			
			if (wifiLock!=null && !wifiLock.isHeld()) {
				wifiLock.acquire();
			}
			
			mMediaPlayer.start();
			mState = State.Playing;
			setUpAsForeground(artist,song,"Playing");
		}
		
		for (GenericViewController value : GlobalSettings.activeViews.values()) { 
			if(value.activeView)
				value.toggleEQWButton();
		}
	}
	
	public void stop(){
		// The seek bar thread is interrupted first, so it stops reading a player that is being
		// stopped.
		if (GlobalSettings.audioManager!=null && GlobalSettings.audioManager.seekBarThread!=null) {
			GlobalSettings.audioManager.seekBarThread.interrupt();
		}
		
		// Skipped when already Stopped, e.g. after onError has reset the player, because stop
		// would then be called on an Idle player.
		if(mMediaPlayer!=null && !mState.equals(State.Stopped))
			mMediaPlayer.stop();
						
		if (wifiLock!=null && wifiLock.isHeld()) {
			wifiLock.release();
		}

		mState = State.Stopped;
		
		stopForeground(true);
		
		if (GlobalSettings.currentView!=null && GlobalSettings.currentView instanceof GenericViewController) {
			GlobalSettings.currentView.toggleEQWButton();
		}
		
		if (GlobalSettings.audioManager!=null) {
			GlobalSettings.audioManager.updateControlState();
		}
	}
	
	/**
	 * Seeking needs a prepared player, so it is ignored while Loading or Stopped. progress is in
	 * milliseconds.
	 */
	public void seekMusicTo(int progress){
		if(mState.equals(State.Playing) || mState.equals(State.Paused))
			mMediaPlayer.seekTo(progress);
	}
	
	/**
	 * Returns 0 while a song is preparing, because its duration isn't known yet.
	 */
	public int getMusicDuration(){
		if (mState.equals(State.Loading) || mState.equals(State.Retrieving))
			{return 0;}
		else
			{return mMediaPlayer.getDuration();}
	}

	/**
	 * Buffering progress is not used.
	 */
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
	}
}
