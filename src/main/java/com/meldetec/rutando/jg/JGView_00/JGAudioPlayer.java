/*
 * Plays a single audio file through a MediaPlayer and drives the play/pause, rewind and on/off
 * buttons, a seek bar and a time label found among its child views. Loading binds the child views
 * on first use and prepares the player asynchronously. The prepared callback then sizes the seek
 * bar and may start playback, and a Handler polls the position every 50 ms while playing. The
 * playing, prepared, seeking and playerEnabled flags are shared by the button listeners, the
 * handler and the player callbacks. To survive recreation, getState or saveStateAndRelease record
 * the file, the playing flag and the position, and setState followed by reloadAndPlay restores
 * them.
 */
package com.meldetec.rutando.jg.JGView_00;

import app.bitmap.TextManager;
import app.bitmap.ViewUtils;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.meldetec.rutando.archiSevilla.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Widget para reproducción de audio.
 */
public class JGAudioPlayer extends ConstraintLayout {
	/**
	 * Holds the widget only weakly, so pending delayed messages do not keep the view alive; once
	 * it is collected, messages are dropped.
	 */
	private static class PlayerHandler extends Handler {
		private final WeakReference<JGAudioPlayer>	playerRef;
		private final static int	EVENT_UPDATE_PROGRESS = 1;

		public PlayerHandler (JGAudioPlayer activity) {
			this.playerRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage (Message msg) {
			JGAudioPlayer player = this.playerRef.get();
			if (player!=null) {
				switch (msg.what) {
					// Each tick moves the seek bar to the player's position and schedules the next
					// tick 50 ms later. The loop ends by itself once playback pauses or the user
					// grabs the bar.
					case EVENT_UPDATE_PROGRESS: if (player.playing && !player.seeking) {
							player.setProgress(player.mediaPlayer.getCurrentPosition());
							sendMessageDelayed(obtainMessage(EVENT_UPDATE_PROGRESS),50);
						}
						break;
					default: super.handleMessage(msg); break;
				}
			}
		}
	}

	private File							audioFile;
	private final PlayerHandler				handler = new PlayerHandler(this);

	private SeekBar							seekBar;
	private ImageButton						onOffButton;
	private ImageButton						playPauseButton;
	private ImageButton						rewindButton;
	private TextView						progressLabel;
	/**
	 * Duration as m:ss, set when the player is prepared; until then a templated label stays empty.
	 */
	private String							durationText;
	/**
	 * Format string taken from the label's initial text in the layout.
	 */
	private String							timeFormat;
	/**
	 * True when the format uses %s, meaning it receives m:ss strings instead of raw second counts.
	 */
	private boolean							formatHasTemplate;
	/**
	 * Read in the prepared callback: true restores the saved position and playing flag, false just
	 * starts playback if the player is enabled.
	 */
	private boolean							autoStart;

	/**
	 * Child views are looked up lazily on the first load, not in the constructor.
	 */
	private boolean							viewsBound = false;
	private MediaPlayer						mediaPlayer;
	
	/**
	 * Playing flag captured by saveStateAndRelease or setState and applied on the next autostart
	 * load.
	 */
	private boolean							resumePlaying;
	private boolean							prepared;
	private boolean							playing;
	private boolean							seeking;
	/**
	 * Whole second last shown in the label; -1 after a load forces the next progress change to
	 * redraw it.
	 */
	private int								lastSecond;
	/**
	 * Position in milliseconds restored on the next autostart load; 0 means start from the
	 * beginning.
	 */
	private int								savedPosition = 0;
	private int								durationSeconds;
	private boolean							playerEnabled;

	public JGAudioPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * With a %s template, the label gets position and duration as m:ss; for example, 65 s of 185 s
	 * gives "1:05" and "3:05". It stays empty until the duration is known. Without a template, the
	 * raw second counts are passed to the format.
	 */
	private String formatLabel (int posSeconds, int durationSeconds) {
		return formatHasTemplate ?
			TextManager.isEmpty(durationText) ? "" : String.format(timeFormat, formatTime(posSeconds),durationText) :
			String.format(timeFormat, posSeconds,durationSeconds);
	}
	
	private String formatTime (int timeSeconds) {
		// Minutes and zero-padded seconds, so 125 becomes "2:05"; the fixed English locale keeps
		// the digits ASCII.
		return String.format(Locale.ENGLISH,"%d:%02d",timeSeconds / 60, timeSeconds % 60);
	}
	
	/* ********************** UI ********************** */
	private void bindViews () {
		viewsBound = true;
		seeking = false;

		formatHasTemplate = false;
		progressLabel = findViewById(R.id.audioProgressName);
		if (progressLabel!=null) {
			// The layout's placeholder text doubles as the format and is cleared so it never shows
			// raw.
			timeFormat = progressLabel.getText().toString();
			formatHasTemplate = timeFormat.contains("%s");
			progressLabel.setText(null);
		}

		playPauseButton = findViewById(R.id.btnPlayPause);
		onOffButton = findViewById(R.id.btnOnOff);
		rewindButton = findViewById(R.id.btnRewind);

		ViewUtils.setSelected(playPauseButton,playing);
		ViewUtils.setSelected(onOffButton,playerEnabled);

		if (rewindButton!=null) rewindButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick (View v) {
				// Before preparation there is nothing to seek, but play still sets the playing
				// flag and the button state.
				if (prepared) mediaPlayer.seekTo(0);
				play();
			}
		});

		if (playPauseButton!=null) playPauseButton.setOnClickListener(new OnClickListener() {
			@Override public void onClick (View view) {
				if (playing) pause(); else play();
			}
		});

		if (onOffButton!=null) onOffButton.setOnClickListener(new OnClickListener() {
			@Override public void onClick (View view) {
				setPlayerEnabled(!playerEnabled);
				if (playerEnabled) play(); else stop();
			}
		});

		seekBar = findViewById(R.id.progressBar);
		if (seekBar!=null) seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (progressLabel!=null) {
					// Progress is in milliseconds, and the label redraws only when the whole
					// second changes; 64500 and 64900 both give 64.
					int secNum = progress / 1000;
					if (secNum!=lastSecond) {
						lastSecond = secNum;
						progressLabel.setText(formatLabel(secNum,durationSeconds));
					}
				}
			}
			// While seeking, the handler stops moving the bar so it does not fight the user's
			// drag.
			@Override public void onStartTrackingTouch (SeekBar seekBar) { seeking = true; }

			@Override
			public void onStopTrackingTouch (SeekBar seekBar) {
				int pos = seekBar.getProgress();
				// Seeks only a loaded player: there is none when loading failed or after release.
				if (mediaPlayer!=null && prepared) mediaPlayer.seekTo(pos);
				// Releasing the bar always resumes playback.
				play();
				seeking = false; if (prepared) startProgressUpdates();
			}
		});
	}

	/* ********************** Public audio controllers ********************** */

	public synchronized void pause () {
		// Acts only when playing; clearing the flag first also makes a pending handler tick stop
		// rescheduling.
		if (playing) {
			playing = false;
			ViewUtils.setSelected(playPauseButton,false);
			if (mediaPlayer!=null && prepared) {
				mediaPlayer.pause();
				stopProgressUpdates();
			}
		}
	}
	
	/**
	 * If the player is not prepared yet, only the flag and the button change and the MediaPlayer
	 * is left untouched.
	 */
	public synchronized void play () {
		if (!playing) {
			playing = true;
			ViewUtils.setSelected(playPauseButton,true);
			if (mediaPlayer!=null && prepared) {
				mediaPlayer.start();
				startProgressUpdates();
			}
		}
	}

	/** Frees all audio resources. */
	public synchronized void releasePlayer () {
		// Stops and rewinds, then resets and releases the player; prepared is cleared so no
		// control touches the freed player.
		if (mediaPlayer!=null) {
			stop();
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
			prepared = false;
		}
	}

	public synchronized void reloadAndPlay () {
		// Loads with autostart, so the saved position and playing flag are applied once the player
		// is prepared.
		if (audioFile!=null) loadAudio(true);
	}
	
	public synchronized void saveStateAndRelease () {
		resumePlaying = playing;
		// The position is kept only while the player is enabled; otherwise the next load starts at
		// 0.
		savedPosition = mediaPlayer!=null && playerEnabled ? mediaPlayer.getCurrentPosition() : 0;
		releasePlayer();
	}

	/* ********************** Private methods ********************** */
	private void loadAudio (boolean autoPlay) {
		// Stop rewinds any previous player before it is reset for the new file.
		stop();
		if (!viewsBound) bindViews();
		// The seek bar stays disabled until the prepared callback enables it.
		if (seekBar != null) seekBar.setEnabled(false);

		prepared = false;
		lastSecond = -1;
		if (audioFile!=null) {
			setupPlayer(autoPlay);
			try {
				FileInputStream ig = new FileInputStream(audioFile);
				// The data is handed over as a file descriptor and the stream is closed once the
				// source is set. Preparation then continues asynchronously into the prepared
				// callback.
				mediaPlayer.setDataSource(ig.getFD());
				ig.close();
				mediaPlayer.prepareAsync();
				return;
			}
			catch (IOException ignored) {}
		}
		// Reached when there is no file or an IOException occurred, leaving no player.
		releasePlayer();
	}

	private void setupPlayer(boolean autoPlay) {
		this.autoStart = autoPlay;
		// Listeners are attached only when the player is created; a reused player is just reset to
		// idle before it gets its new data source.
		if (mediaPlayer==null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared (MediaPlayer mp) {
					synchronized (this) {
						if (seekBar!=null) {
							int duration = mp.getDuration();
							// A zero or negative duration hides the bar and the label. For
							// example, 185000 ms gives 185 seconds and a bar maximum of 185000.
							if (duration>0) {
								durationSeconds = duration / 1000;
								ViewUtils.setVisibility(seekBar,VISIBLE);
								ViewUtils.setVisibility(progressLabel,VISIBLE);
								seekBar.setMax(duration);
								// The bar is enabled only if the user has switched the player on.
								seekBar.setEnabled(playerEnabled);
							}
							else {
								durationSeconds = 0;
								ViewUtils.setVisibility(seekBar,INVISIBLE);
								ViewUtils.setVisibility(progressLabel,INVISIBLE);
							}
							durationText = formatTime(durationSeconds);
						}
						prepared = true;
	
						// On autostart, a saved position such as 30000 ms is sought and shown on
						// the bar; playback resumes only if the player was playing when saved.
						if (autoStart) {
							if (savedPosition>0) { mediaPlayer.seekTo(savedPosition); setProgress(savedPosition); }
							if (resumePlaying) play();
						}
						else if (playerEnabled) play();
					}
				}
			});
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				// The end of the track stops playback and rewinds to the start.
				@Override public void onCompletion(MediaPlayer mp) { stop(); }
			});
		}
		else {
			mediaPlayer.reset();
		}
	}
	
	private void startProgressUpdates() {
		// Message 1 is the handler's progress event; updates run only if there is a view to
		// update.
		if (seekBar!=null || progressLabel!=null) handler.sendEmptyMessage(1);
	}

	private void stopProgressUpdates() {
		handler.removeMessages(1);
	}

	private void setProgress (int progress) {
		if (seekBar!=null) seekBar.setProgress(progress);
	}

	/* ********************** Public players controls ********************** */

	public void loadAudioFile (File audioFile, boolean enabled) {
		// The enabled state is set before loading, so the prepared callback starts playback when
		// enabled is true.
		setPlayerEnabled(enabled);
		this.audioFile = audioFile;
		loadAudio(false);
	}

	/** Pause & Rewind */ 
	public synchronized void stop() {
		if (playing) {
			playing = false;
			ViewUtils.setSelected(playPauseButton,false);
			if (mediaPlayer!=null && prepared) {
				stopProgressUpdates();
				mediaPlayer.pause();
			}
		}
		if (mediaPlayer != null) mediaPlayer.seekTo(0);
		setProgress(0);
	}
	
	
	/* ********************** State management ********************** */
	
	public synchronized void setAudioFile (File file) {
		// Loads the file with the player switched off, so it does not start until the user enables
		// it.
		setPlayerEnabled(false);
		audioFile = file;
		loadAudio(false);
	}

	public void setPlayerEnabled (boolean enabled) {
		// Does not start or stop playback; only the flag and the button and bar states change.
		playerEnabled = enabled;
		ViewUtils.setSelected(onOffButton,enabled);
		ViewUtils.setEnabled(rewindButton,enabled);
		ViewUtils.setEnabled(playPauseButton,enabled);
		ViewUtils.setEnabled(seekBar,enabled);
	}

	public synchronized void setState (Bundle savedInstanceState) {
		// Only stores the values, and nothing loads until reloadAndPlay is called. A restored file
		// also switches the player on.
		if (savedInstanceState!=null) {
            String audioFileName = savedInstanceState.getString("audioFile");
            resumePlaying = savedInstanceState.getBoolean("playing");
            savedPosition = savedInstanceState.getInt("progress",0);
            if (audioFileName!=null) { 
            	audioFile = new File(audioFileName); 
            	setPlayerEnabled(true); 
            }
		}
	}

	public synchronized Bundle getState () {
		// The keys match those read by setState; the position is 0 when no player exists or the
		// player is disabled.
		Bundle savedInstanceState = new Bundle();
		savedInstanceState.putBoolean("playing", playing);
		savedInstanceState.putString("audioFile", audioFile!=null ? audioFile.getAbsolutePath() : null);
		savedInstanceState.putInt("progress", mediaPlayer!=null && playerEnabled ? mediaPlayer.getCurrentPosition() : 0);
		return savedInstanceState;
	}
	
}
