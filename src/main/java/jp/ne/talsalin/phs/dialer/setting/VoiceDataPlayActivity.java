/*
 * Player screen built from the list screen's extras. It fills in the name and date, marks a
 * voicemail message as played first, then starts playback. A non-null player field means playback
 * is running. startPlay creates and starts a player; stopPlay releases it and resets the button
 * label. Completion, the button and finishing all end playback through stopPlay.
 */
package jp.ne.talsalin.phs.dialer.setting;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;

import jp.ne.talsalin.phs.dialer.BaseActivity;
import jp.ne.talsalin.phs.dialer.ErrorHandler;
import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.db.RecordingDao;
import jp.ne.talsalin.phs.dialer.phone.CallRecord;
import jp.ne.talsalin.phs.dialer.widget.WidgetController;

/**
 * 録音再生画面. Plays FILE_PATH, a bare file name in the app's files directory, as soon as it
 * opens; the button stops and restarts it. A voicemail message (PLAY_TYPE "VOICEMAIL") is marked
 * played under UPDATE_ID.
 */
public class VoiceDataPlayActivity extends BaseActivity
	implements View.OnClickListener, MediaPlayer.OnCompletionListener {
	MediaPlayer player;
	Button playButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		setTitle(intent.getStringExtra("PLAY_TITLE"));
		setContentView(R.layout.voice_data_play);
		((TextView) findViewById(R.id.tvScreenName)).setText(intent.getStringExtra("SCREEN_NAME"));
		((TextView) findViewById(R.id.tvDate)).setText(intent.getStringExtra("RECORDING_DATE"));
		playButton = (Button) findViewById(R.id.btnPlay);
		playButton.setOnClickListener(this);
		if ("VOICEMAIL".equals(intent.getStringExtra("PLAY_TYPE"))) {
			// A missing UPDATE_ID reads as 0.
			markPlayed(intent.getIntExtra("UPDATE_ID", 0));
		}
		startPlay();
	}

	/**
	 * Sets play_flg, then refreshes the voicemail notification and widget icon.
	 */
	void markPlayed(int id) {
		CallRecord record = RecordingDao.getInstance().getById(id);
		// Every field is copied from the stored record except the play flag, which becomes 1.
		RecordingDao.getInstance().update(new CallRecord(record.getId(), record.getFilePath(),
				record.getTelNo(), record.getDate(), record.getProtectFlag(), 1,
				record.getUnNotifyReason()));
		WidgetController.getInstance().refreshMessages();
	}

	void startPlay() {
		try {
			// A new player is made on every start, since stopPlay releases and drops the old one.
			player = new MediaPlayer();
			player.setOnCompletionListener(this);
			// The bare name resolves under getFilesDir(). prepare() runs synchronously, so the
			// file is opened and checked before start().
			player.setDataSource(new File(getFilesDir(), getIntent().getStringExtra("FILE_PATH")).getPath());
			player.prepare();
			player.start();
			playButton.setText(R.string.record_stop);
		} catch (Exception e) {
			// Any failure, from a missing file to a prepare error, releases the partly built
			// player and restores the play label before the error dialog appears.
			stopPlay();
			ErrorHandler.showErrorDialog(this, e);
		}
	}

	void stopPlay() {
		// With no player this only resets the label, so completion followed by finishing releases
		// the player once.
		if (player != null) {
			player.release();
			player = null;
		}
		playButton.setText(R.string.record_play);
	}

	@Override
	public void onClick(View v) {
		// The player field, not the button text, decides between stop and start.
		if (player != null) {
			stopPlay();
		} else {
			startPlay();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Releasing on completion lets the next click start a new player from the beginning.
		stopPlay();
	}

	@Override
	protected void onFinishing() {
		super.onFinishing();
		// Playback ends with the screen, so no player stays running after it finishes.
		stopPlay();
	}
}
