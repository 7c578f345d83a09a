package cz.dorvezo.softphone.util;

import android.content.Context;
import android.media.MediaPlayer;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Plays one call recording at a time. Listeners hear about every start, pause, stop and, while
 * playing, the progress.
 */
public class RecordingPlayer {

	public interface Listener {
		void onPlayerChanged();
	}

	private static final Log LOG = new Log(RecordingPlayer.class);
	private static final long PROGRESS_INTERVAL_MS = 250;
	private static RecordingPlayer sInstance;

	private final Context mContext;
	private final ArrayList<Listener> mListeners = new ArrayList<>();
	private MediaPlayer mPlayer;
	private File mFile;

	private final Runnable mProgressRunnable = new Runnable() {
		@Override
		public void run() {
			notifyListeners();
			if (isPlaying()) {
				AndroidUtil.handler.postDelayed(this, PROGRESS_INTERVAL_MS);
			}
		}
	};


	/**
	 * The player of the running application; a new application (a Robolectric test) gets a new one.
	 */
	public static RecordingPlayer getInstance() {
		Context context = AndroidUtil.getApplicationContext();
		if (sInstance == null || sInstance.mContext != context) {
			sInstance = new RecordingPlayer(context);
		}
		return sInstance;
	}


	private RecordingPlayer(Context pContext) {
		mContext = pContext;
	}


	public void addListener(Listener pListener) {
		if (!mListeners.contains(pListener)) {
			mListeners.add(pListener);
		}
	}


	public void removeListener(Listener pListener) {
		mListeners.remove(pListener);
	}


	/**
	 * Starts the file, or resumes it when it is the paused one. Another recording is stopped first.
	 */
	public void play(File pFile) {
		if (mPlayer == null || !pFile.equals(mFile)) {
			stopPlayer();
			MediaPlayer player = new MediaPlayer();
			try {
				player.setDataSource(pFile.getAbsolutePath());
				player.prepare();
			} catch (IOException | RuntimeException e) {
				LOG.error("Cannot play recording %s: %s", pFile, e);
				player.release();
				notifyListeners();
				return;
			}
			player.setOnCompletionListener(mp -> stopRecording());
			mPlayer = player;
			mFile = pFile;
		}
		mPlayer.start();
		AndroidUtil.handler.removeCallbacks(mProgressRunnable);
		mProgressRunnable.run();
	}


	public void pause() {
		if (isPlaying()) {
			mPlayer.pause();
		}
		AndroidUtil.handler.removeCallbacks(mProgressRunnable);
		notifyListeners();
	}


	public void seekTo(File pFile, int pPositionMs) {
		if (mPlayer != null && pFile.equals(mFile)) {
			mPlayer.seekTo(pPositionMs);
			notifyListeners();
		}
	}


	/**
	 * Stops and forgets the current recording, if any.
	 */
	public void stopRecording() {
		stopPlayer();
		notifyListeners();
	}


	public boolean isPlaying() {
		return mPlayer != null && mPlayer.isPlaying();
	}


	public boolean isPlaying(File pFile) {
		return isPlaying() && isCurrent(pFile);
	}


	/**
	 * Position in ms of the file, 0 when it is not the current recording.
	 */
	public int getProgress(File pFile) {
		return isCurrent(pFile) ? mPlayer.getCurrentPosition() : 0;
	}


	/**
	 * Duration in ms of the file, 0 when it is not the current recording.
	 */
	public int getDuration(File pFile) {
		return isCurrent(pFile) ? mPlayer.getDuration() : 0;
	}


	/**
	 * Whether the file is the one playing or paused.
	 */
	public boolean isCurrent(File pFile) {
		return mPlayer != null && pFile != null && pFile.equals(mFile);
	}


	private void stopPlayer() {
		AndroidUtil.handler.removeCallbacks(mProgressRunnable);
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		mFile = null;
	}


	private void notifyListeners() {
		for (Listener listener : new ArrayList<>(mListeners)) {
			listener.onPlayerChanged();
		}
	}
}
