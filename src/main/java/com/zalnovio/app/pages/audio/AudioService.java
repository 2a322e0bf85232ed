package com.zalnovio.app.pages.audio;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.zalnovio.app.ConduitApplication;
import com.zalnovio.app.Utils;

/**
 * Plays one track at a time from its address, in the background. Started with the extras
 * EXTRA_URL and EXTRA_TITLE, it plays that track; while it lives, getBinder() gives access to it
 * and an ongoing notification opens the app's audio resume activity. The listener (the audio
 * panel) is told of every change. After a track ends the service stops once nothing is bound.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public static final String EXTRA_URL = "url";
	public static final String EXTRA_TITLE = "title";

	private static final String TAG = "AudioService";
	/**
	 * A fixed id lets each new track replace the previous notification and lets onDestroy cancel
	 * it.
	 */
	private static final int NOTIFICATION_ID = 1001;

	/**
	 * Told when the playing track or its state changes (UI thread).
	 */
	public interface Listener {
		void onAudioChanged();
	}

	/**
	 * Gives the service to those bound to it.
	 */
	public class AudioBinder extends Binder {
		public AudioService getService() {
			return AudioService.this;
		}
	}

	/**
	 * Static, so the UI reaches the service without binding. It is non-null only between onCreate
	 * and onDestroy.
	 */
	private static AudioBinder sBinder;
	private static Listener sListener;

	private MediaPlayer mPlayer;
	private String mTitle;
	private boolean mPrepared;

	/**
	 * @return the running service's binder, null when no service runs
	 */
	public static AudioBinder getBinder() {
		return sBinder;
	}

	public static void setListener(Listener listener) {
		sListener = listener;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created in onCreate so getBinder is non-null as soon as the service exists, even before
		// a track plays.
		sBinder = new AudioBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A start without EXTRA_URL leaves playback as it is.
		if (intent.getStringExtra(EXTRA_URL) != null) {
			play(intent.getStringExtra(EXTRA_URL), intent.getStringExtra(EXTRA_TITLE));
		}
		// Not sticky: a service killed with its process is not recreated.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return sBinder;
	}

	/**
	 * Plays the track at url, replacing the one playing.
	 */
	private void play(String url, String title) {
		mTitle = title;
		// Stays false until onPrepared, so togglePlay and isPlaying leave the player alone while
		// it prepares.
		mPrepared = false;
		if (mPlayer == null) {
			mPlayer = new MediaPlayer();
			mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mPlayer.setOnPreparedListener(this);
			mPlayer.setOnCompletionListener(this);
			mPlayer.setOnErrorListener(this);
		} else {
			// Reuses one player. reset returns it to idle so setDataSource accepts the new track.
			mPlayer.reset();
		}
		try {
			mPlayer.setDataSource(url);
			mPlayer.prepareAsync();
		} catch (Exception e) {
			// A source that fails still shows the notification and reports a change, with
			// mPrepared false, so the panel shows play.
			Utils.Log.e(TAG, "Cannot play " + url, e);
		}
		showNotification();
		changed();
	}

	public String getTitle() {
		return mTitle;
	}

	public boolean isPlaying() {
		// Checks mPrepared first, so the player is queried only once it has been prepared.
		return mPrepared && mPlayer.isPlaying();
	}

	/**
	 * Pauses the track playing, or plays the track paused or ended.
	 */
	public void togglePlay() {
		if (!mPrepared) {
			return;
		}
		if (mPlayer.isPlaying()) {
			mPlayer.pause();
		} else {
			// After a track has ended, start plays it again from the beginning.
			mPlayer.start();
		}
		changed();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mPrepared = true;
		mp.start();
		changed();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		changed();
		// stopSelf destroys the service only when nothing is bound. While AudioController holds
		// its binding, the service and the panel remain.
		stopSelf();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Utils.Log.e(TAG, "Playback error " + what + "/" + extra);
		mPrepared = false;
		changed();
		// Returning true marks the error handled, so onCompletion is not also called.
		return true;
	}

	@Override
	public void onDestroy() {
		if (mPlayer != null) {
			mPlayer.release();
		}
		// Cleared before changed, so the panel sees no service and hides itself.
		sBinder = null;
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
		changed();
		super.onDestroy();
	}

	private void changed() {
		if (sListener != null) {
			sListener.onAudioChanged();
		}
	}

	/**
	 * The ongoing notification of the track; touching it resumes the app's audio activity.
	 */
	private void showNotification() {
		// Ongoing, so the user cannot dismiss it; onDestroy removes it.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
				.setContentText(mTitle)
				.setOngoing(true);
		// A service has no task of its own, so NEW_TASK is needed. SINGLE_TOP reuses the activity
		// when it is already on top.
		Intent intent = new Intent(this, ((ConduitApplication) getApplication()).getAudioResumeActivityClass())
				.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent and refreshes its intent
		// on each track.
		builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, builder.build());
	}
}
