/*
 * Shows controls for one recording file on the shared RecordingPlayer. While attached the view is
 * a player listener and redraws its button and seek bar from the player's state on every change.
 * The seek bar runs in milliseconds, so a user drag maps straight to a seek position. setRecording
 * must be called before the buttons act, and the display updates on the next player change or
 * attach.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.util.RecordingPlayer;

import java.io.File;

/**
 * Play/pause, progress and a menu (delete) for one call recording, played by RecordingPlayer.
 */
public class PlaybackControlsView extends LinearLayout implements RecordingPlayer.Listener {

	public interface OnMenuListener {
		void onDeleteRecording();
	}

	private ImageButton mPlayButton;
	private SeekBar mSeekBar;
	private ImageButton mMenuButton;
	private File mRecording;
	private OnMenuListener mOnMenuListener;


	public PlaybackControlsView(Context pContext, AttributeSet pAttrs) {
		super(pContext, pAttrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		mPlayButton = new ImageButton(getContext());
		mPlayButton.setBackground(null);
		mPlayButton.setImageResource(android.R.drawable.ic_media_play);
		mPlayButton.setContentDescription(getContext().getString(R.string.hist_play_recording));
		mPlayButton.setOnClickListener(v -> togglePlayback());
		addView(mPlayButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		mSeekBar = new SeekBar(getContext());
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar pSeekBar, int pProgress, boolean pFromUser) {
				// pFromUser skips the setProgress calls made by setPlayerProgress, which would
				// otherwise seek the player back in a loop.
				if (pFromUser && mRecording != null) {
					RecordingPlayer.getInstance().seekTo(mRecording, pProgress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar pSeekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar pSeekBar) {
			}
		});
		// Zero width with weight 1 lets the seek bar take the space the two buttons leave.
		addView(mSeekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

		mMenuButton = new ImageButton(getContext());
		mMenuButton.setBackground(null);
		mMenuButton.setImageResource(android.R.drawable.ic_menu_more);
		mMenuButton.setContentDescription(getContext().getString(R.string.hist_recording_options));
		mMenuButton.setOnClickListener(this::showMenu);
		addView(mMenuButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}


	/**
	 * Nothing is redrawn here; the controls show the new file on the next attach or player change.
	 */
	public void setRecording(File pRecording) {
		mRecording = pRecording;
	}


	/**
	 * Shows the player's state and position for this view's recording.
	 */
	public void setPlayerProgress() {
		RecordingPlayer player = RecordingPlayer.getInstance();
		// isPlaying for the file is false when another recording plays, so only this file's row
		// shows pause.
		boolean playing = player.isPlaying(mRecording);
		mPlayButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
		mPlayButton.setContentDescription(getContext().getString(playing ? R.string.hist_pause_recording
				: R.string.hist_play_recording));
		int duration = player.getDuration(mRecording);
		// Duration is 0 when this file is not the current one; the max stays at least 1, so with
		// progress 0 the bar just shows empty.
		mSeekBar.setMax(Math.max(duration, 1));
		mSeekBar.setProgress(player.getProgress(mRecording));
	}


	public void setControlsColor(int pColor) {
		mPlayButton.setColorFilter(pColor);
		mMenuButton.setColorFilter(pColor);
		// mutate keeps the tint from reaching other seek bars that share the same drawable state.
		mSeekBar.getProgressDrawable().mutate().setColorFilter(pColor, PorterDuff.Mode.SRC_IN);
		if (mSeekBar.getThumb() != null) {
			mSeekBar.getThumb().mutate().setColorFilter(pColor, PorterDuff.Mode.SRC_IN);
		}
	}


	public void setOnMenuListener(OnMenuListener pListener) {
		mOnMenuListener = pListener;
	}


	@Override
	public void onPlayerChanged() {
		setPlayerProgress();
	}


	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// setPlayerProgress right after registering catches up with changes made while the view
		// was detached.
		RecordingPlayer.getInstance().addListener(this);
		setPlayerProgress();
	}


	@Override
	protected void onDetachedFromWindow() {
		// Removing the listener on detach keeps the singleton player from calling into a view that
		// is off screen.
		RecordingPlayer.getInstance().removeListener(this);
		super.onDetachedFromWindow();
	}


	private void togglePlayback() {
		if (mRecording == null) {
			return;
		}
		RecordingPlayer player = RecordingPlayer.getInstance();
		if (player.isPlaying(mRecording)) {
			player.pause();
		} else {
			// play resumes this file when it is the paused one; otherwise it stops any other
			// recording and starts this one from the beginning.
			player.play(mRecording);
		}
	}


	private void showMenu(View pAnchor) {
		PopupMenu menu = new PopupMenu(getContext(), pAnchor);
		// The menu has a single item, so the click listener does not check which one was chosen.
		menu.getMenu().add(R.string.hist_delete_recording);
		menu.setOnMenuItemClickListener(item -> {
			// The file goes away, so it must not keep playing.
			if (RecordingPlayer.getInstance().isCurrent(mRecording)) {
				RecordingPlayer.getInstance().stopRecording();
			}
			// Without a listener the recording is still stopped, but nothing is deleted.
			if (mOnMenuListener != null) {
				mOnMenuListener.onDeleteRecording();
			}
			return true;
		});
		menu.show();
	}
}
