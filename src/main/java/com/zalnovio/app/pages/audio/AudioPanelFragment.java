/*
 * Reflects AudioService's state through the service's static binder and its single static listener
 * slot. The fragment holds that slot only while resumed and refreshes as soon as it takes it. The
 * button toggles playback only when a service is running.
 */
package com.zalnovio.app.pages.audio;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.R;

/**
 * The audio controls at the top of the app: the title of the track AudioService plays and a
 * play/pause button. Hidden while no AudioService runs.
 */
public class AudioPanelFragment extends Fragment implements AudioService.Listener {

	private TextView mTrackName;
	private ImageView mPlayButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.audio_page_control_bar, container, false);
		mTrackName = (TextView) root.findViewById(R.id.track_name);
		mPlayButton = (ImageView) root.findViewById(R.id.music_control);
		mPlayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null binder means no service is running, so the press does nothing.
				AudioService.AudioBinder binder = AudioService.getBinder();
				if (binder != null) {
					binder.getService().togglePlay();
				}
			}
		});
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// There is only one listener slot, so registering here replaces any earlier listener.
		AudioService.setListener(this);
		// Changes made while the fragment was paused were not delivered, so the panel refreshes at
		// once.
		onAudioChanged();
	}

	@Override
	public void onPause() {
		AudioService.setListener(null);
		super.onPause();
	}

	@Override
	public void onAudioChanged() {
		AudioService.AudioBinder binder = AudioService.getBinder();
		getView().setVisibility(binder == null ? View.GONE : View.VISIBLE);
		if (binder != null) {
			AudioService service = binder.getService();
			mTrackName.setText(service.getTitle());
			// Between play() and onPrepared, isPlaying is false, so the play icon shows until
			// preparation finishes.
			mPlayButton.setImageResource(service.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
		}
	}
}
