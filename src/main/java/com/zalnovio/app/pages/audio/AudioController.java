package com.zalnovio.app.pages.audio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.R;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.audio.data.IAudioPageData.IAudioFeedData;
import com.zalnovio.app.pages.audio.data.IAudioPageData.IAudioTrack;
import com.zalnovio.app.pages.data.IPageData;

/**
 * Page controller for audio pages: the active album's tracks in a list; choosing a track plays it
 * in AudioService and shows the audio panel. While the activity lives the controller stays bound
 * to the service, so a track that ends leaves the panel in place; the activity unbinds it when it
 * goes.
 */
public class AudioController extends BaseCmsPageController {

	private ServiceConnection mConnection;

	public AudioController(IPageData pageData, Context context) {
		super(pageData, context);
	}

	@Override
	public Fragment getPageFragment() {
		return new AudioListFragment(this);
	}

	/**
	 * Plays the track at pos of the active album.
	 */
	@Override
	public void onItemClicked(FragmentActivity activity, int pos, boolean forceExpantion) {
		IAudioFeedData album = (IAudioFeedData) getActiveFeed();
		// Does nothing when there is no active album or no track at pos.
		IAudioTrack track = album == null ? null : album.getFeedItem(pos);
		if (track == null) {
			return;
		}
		Intent intent = new Intent(activity, AudioService.class);
		// Starting the service keeps it alive apart from the binding. The extras go on a copy, so
		// the bind uses the plain intent.
		activity.startService(new Intent(intent).putExtra(AudioService.EXTRA_URL, track.getUrl())
				.putExtra(AudioService.EXTRA_TITLE, track.getTitle()));
		// Binds only once per controller. While bound, stopSelf after a track ends does not
		// destroy the service, so the panel stays.
		if (mConnection == null) {
			mConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
				}
			};
			activity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}
		// The panel is added only when the container is empty, so repeated clicks do not stack
		// panels.
		if (activity.getSupportFragmentManager().findFragmentById(R.id.music_layout_container) == null) {
			activity.getSupportFragmentManager().beginTransaction().replace(R.id.music_layout_container, new AudioPanelFragment()).commit();
		}
	}

	/**
	 * Lets go of the audio service; a service still playing goes on.
	 */
	public void unbindAudioService(Context context) {
		// A null connection means not bound, so a second call does nothing.
		if (mConnection != null) {
			context.unbindService(mConnection);
			mConnection = null;
		}
	}
}
