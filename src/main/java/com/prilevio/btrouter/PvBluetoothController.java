/*
 * Coordinates a Bluetooth voice and control link through one shared instance that holds the
 * connection (BTConn), the receiver (BtVoiceReceiver) and a SoundPlayer. Its request methods start
 * and stop WAV recordings, call hold, alarms, voicemail greetings and gain settings. Control
 * payloads are framed with a sequence number, length and CRC in sendControlTx, and most of them
 * wait in a retransmit queue whose head retransmit resends after a 300 ms message. initialize must
 * run first because context and handler are used throughout, and setupBtConnection then creates
 * the connection; methods that check for a missing connection log and return. Hold state,
 * recording flags and the write start time are shared with other classes through getters.
 */
package com.prilevio.btrouter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class PvBluetoothController {
	private final static String TAG = "BTComS_Pvp";
	/**
	 * Created eagerly when the class loads, so every caller of getInstance shares this one object
	 * and all of its fields.
	 */
	private static PvBluetoothController instance = new PvBluetoothController();
	/**
	 * Static and set by initialize from SoundPlayer.getInstance(); the alarm methods log and do
	 * nothing while it is null.
	 */
	private static SoundPlayer soundManager = null;
	private BTCom btCom = null;
	/**
	 * Obtained lazily in setupBtConnection and null until then.
	 */
	private BTConn btConn = null;
	/**
	 * The receiver used for gain and pause control; set in setupBtConnection and also handed to
	 * BTConn.init.
	 */
	private BtVoiceReceiver msgProc = null;
	/**
	 * Target for the status and timer messages this class posts (codes 3, 5, 7 and 101); supplied
	 * by initialize.
	 */
	private Handler handler = null;
	private Context context = null;
	/**
	 * From BluetoothAdapter.getDefaultAdapter(), which returns null on a device without Bluetooth.
	 */
	private BluetoothAdapter btAdapter = null;

	/**
	 * Passed to BTConn.setSecure() on each setupBtConnection call.
	 */
	private boolean testFlag = true;

	/**
	 * Entry 0 of the resourceIds given to initializeParams; setCallHold checks it with
	 * checkResource before starting any hold.
	 */
	private int callHoldToneResId = 0;
	/**
	 * 0 means no hold, 1 a tone hold that pauses the receiver, 2 a hold that closes the audio
	 * paths; only setCallHold sets 1 or 2, and both reset methods return it to 0.
	 */
	private int holdState = 0;
	/**
	 * Set by initializeParams; a recording is created as this directory plus "/" plus the file
	 * name.
	 */
	private String vmailDir = null;
	private String vmemoDir = null;
	/**
	 * Open from startVoiceRec until stopVoiceRec; audio data starts at offset 44, leaving room for
	 * the header written on close.
	 */
	private RandomAccessFile vmailFile = null;
	/**
	 * Set only after the file opened, so stopVoiceRec calls closeVmail only when vmailFile exists.
	 */
	private boolean vmailRecording = false;
	private RandomAccessFile vmemoFile = null;
	/**
	 * Created over vmemoFile when a memo opens, using the current voice sequence counters; stopped
	 * and dropped in closeVmemo.
	 */
	private VoiceFrameBuffer vmemoWriter = null;
	private boolean vmemoRecording = false;
	private boolean autoConnectFlag = false;
	/**
	 * Set while a network release with progress indication plays its in-band announcement.
	 */
	private boolean progInd = false;
	private float[] outGainBase = new float[2];
	private float[] outGainStep = new float[2];
	private float[] inGainBase = new float[2];
	/**
	 * One row per output device with seven levels each, rebuilt by setGains and handed to the
	 * receiver.
	 */
	private float[][] outGainTable = new float[2][7];
	/**
	 * Copy of the input gains; index IDEV_IDX_MIC feeds the normal uplink gain and
	 * IDEV_IDX_VM_GREET the greeting gain.
	 */
	private float[] micGainLevels = new float[2];
	/**
	 * Alarm resource ids indexed by alarm type minus one.
	 */
	private int[] alarmResIds = new int[4];

	/**
	 * Starts true, so the first poll in setCallHold() passes unless setUplinkStopped(false) has
	 * run.
	 */
	private boolean uplinkStopped = true;

	/**
	 * Start time of the write in progress, or 0 when no write is running.
	 */
	private long txStartTime = 0;

	/**
	 * Queue of control frames for retransmission; only its head is transmitted by sendControlTx
	 * and retransmit.
	 */
	public RetxQueue layer2Buffer = new RetxQueue();
	/**
	 * Public for use by other classes; initialized and cleared in initialize.
	 */
	public DupFilter commandFilter = new DupFilter();

	public static PvBluetoothController getInstance() {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "BTMain getInstance");
		}
		return instance;
	}

	/**
	 * Overwrites the first 44 bytes of a recording with a RIFF/WAVE header whose sizes come from
	 * the current file pointer, which after sequential writes equals the file length. The data
	 * size is that length minus 44 and the RIFF size is the data size plus 36, both stored
	 * little-endian. For example, a pointer of 16044 gives a data size of 16000 and a RIFF size of
	 * 16036. Each I/O failure is logged, and the next step still runs.
	 */
	static void writeWaveHeader(RandomAccessFile raf, String tag) {

		if (raf == null) {
			if (Log.isLoggable(TAG, Log.ERROR)) {
				Log.e(TAG, "setWaveheader raf = null");
			}
			return;
		}
		int fileSize = 0;
		try {
			fileSize = (int) raf.getFilePointer();
		} catch (IOException e) {
			if (Log.isLoggable(TAG, Log.ERROR)) {
				Log.e(TAG, tag + " getFilePointer failed", e);
			}
		}
		fileSize -= 44;
		try {
			raf.seek(0);
		} catch (IOException e) {
			if (Log.isLoggable(TAG, Log.ERROR)) {
				Log.e(TAG, tag + " seek failed", e);
			}
		}

		// Every field is constant except the two size fields, which are split into bytes lowest
		// first.
		byte[] header = new byte[] { 'R', 'I', 'F', 'F', (byte) ((fileSize + 36) & 0xff),
				(byte) (((fileSize + 36) >>> 8) & 0xff), (byte) (((fileSize + 36) >>> 16) & 0xff),
				(byte) (((fileSize + 36) >>> 24) & 0xff), 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ', 16, 0, 0, 0, 1, 0, 1, 0, 64, 31, 0, 0,
				(byte) 0x80, 62, 0, 0, 2, 0, 16, 0, 'd', 'a', 't', 'a', (byte) (fileSize & 0xFF), (byte) (fileSize >>> 8 & 0xFF),
				(byte) (fileSize >>> 16 & 0xFF), (byte) (fileSize >>> 24 & 0xFF) };
		try {
			raf.write(header);
		} catch (IOException e) {
			if (Log.isLoggable(TAG, Log.ERROR)) {
				Log.e(TAG, tag + " header write failed", e);
			}
		}
	}

	/**
	 * Closes any file left open, then opens filename read-write and seeks past the 44-byte header.
	 * Returns false if the file cannot be opened or positioned, and the caller then leaves
	 * vmailRecording unset.
	 */
	private boolean openVmailFile(String filename) {
		boolean result = false;
		if (vmailFile != null) {
			if (Log.isLoggable(TAG, Log.ERROR)) {
				Log.e(TAG, "vmail not closed");
			}
			try {
				vmailFile.close();
			} catch (IOException e) {
				if (Log.isLoggable(TAG, Log.ERROR)) {
					Log.e(TAG, "vmail close failed", e);
				}
			}
		}
		vmailFile = null;
		try {
			vmailFile = new RandomAccessFile(filename, "rw");
			if (Log.isLoggable(TAG, Log.VERBOSE)) {

				Log.v(TAG, "vmail create success");
			}
		} catch (FileNotFoundException e) {
			if (Log.isLoggable(TAG, Log.ERROR)) {
				Log.e(TAG, "vmail create failed FileNotFoundException", e);
			}
			return result;
		} catch (IllegalArgumentException e) {
			if (Log.isLoggable(TAG, Log.ERROR)) {
				Log.e(TAG, "vmail create failed IllegalArgumentException", e);
			}
			return result;
		}

		try {
			// Audio written later starts at offset 44; the header that closeVmail writes fills
			// bytes 0 to 43.
			vmailFile.seek(44);
			result = true;
		} catch (IOException e) {
			if (Log.isLoggable(TAG, Log.ERROR)) {
				Log.e(TAG, "vmail seek failed", e);
			}
			if (vmailFile != null) {
				if (Log.isLoggable(TAG, Log.ERROR)) {
					Log.e(TAG, "vmail not closed2");
				}
				try {
					vmailFile.close();
				} catch (IOException e2) {
					if (Log.isLoggable(TAG, Log.ERROR)) {
						Log.e(TAG, "vmail close failed2", e2);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Follows the same steps as openVmailFile and then creates vmemoWriter over the file; the
	 * writer is created only once the seek has succeeded.
	 */
	private boolean openVmemoFile(String filename) {
		boolean result = false;
		if (vmemoFile != null) {
			if (Log.isLoggable(TAG, Log.ERROR)) {
				Log.e(TAG, "vmemo not closed");
			}
			try {
				vmemoFile.close();
			} catch (IOException e) {
				if (Log.isLoggable(TAG, Log.ERROR)) {
					Log.e(TAG, "vmemo close failed", e);
				}
			}
		}
		vmemoFile = null;
		try {
			vmemoFile = new RandomAccessFile(filename, "rw");
			if (Log.isLoggable(TAG, Log.DEBUG)) {

				Log.d(TAG, "vmemo create success");
			}
		} catch (FileNotFoundException e) {
			if (Log.isLoggable(TAG, Log.ERROR)) {
				Log.e(TAG, "vmemo create failed FileNotFoundException", e);
			}
			return result;
		} catch (IllegalArgumentException e) {
			if (Log.isLoggable(TAG, Log.ERROR)) {
				Log.e(TAG, "vmemo create failed IllegalArgumentException", e);
			}
			return result;
		}
		try {
			vmemoFile.seek(44);
		} catch (IOException e) {
			if (Log.isLoggable(TAG, Log.ERROR)) {
				Log.e(TAG, "vmemo seek failed", e);
			}
			return result;
		}
		// The writer starts from the current expected voice sequence number and voice transmit
		// sequence number in PacketStats.
		vmemoWriter = new VoiceFrameBuffer(vmemoFile, PacketStats.getVoiceExpSeqNo(), PacketStats.getVoiceTxSeqNo());
		result = true;

		return result;
	}

	/**
	 * Writes the header and then closes the file. vmailFile must be non-null, which stopVoiceRec
	 * ensures by calling this only while vmailRecording is set.
	 */
	private void closeVmail() {
		writeWaveHeader(vmailFile, "vmail");
		try {
			vmailFile.close();
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, "vmail close success");
			}
		} catch (IOException e) {
			if (Log.isLoggable(TAG, Log.ERROR)) {
				Log.e(TAG, "vmail close failed", e);
			}
		}
		vmailFile = null;
	}

	/**
	 * The writer shares vmemoFile, so it is stopped and dropped before writeWaveHeader moves the
	 * file pointer back to 0.
	 */
	private void closeVmemo() {
		vmemoWriter.stop();
		vmemoWriter = null;
		writeWaveHeader(vmemoFile, "vmemo");
		try {
			vmemoFile.close();
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, "vmemo close success");
			}
		} catch (IOException e) {
			if (Log.isLoggable(TAG, Log.ERROR)) {
				Log.e(TAG, "vmemo close failed", e);
			}
		}
		vmemoFile = null;
	}

	/**
	 * Undoes a hold when the call resumes. State 1 stops the hold tone, restores output gain from
	 * the current voice-call volume and unpauses the receiver. State 2 clears the alarm block,
	 * reopens both paths and unblocks transmission.
	 */
	private void resetCallHold() {
		if (btConn == null) {
			if (Log.isLoggable(TAG, Log.ERROR)) {
				Log.e(TAG, "mBTConn is null");
			}
			return;
		}

		VoiceUplink upward;

		// The current voice-call volume is read so that the receiver gain returns to the user's
		// present level rather than the volume-0 level a type 1 hold applied.
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
		int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		if (holdState == 1) {
			upward = btConn.getUpwardPath();
			if (upward == null) {
				if (Log.isLoggable(TAG, Log.ERROR)) {
					Log.e(TAG, "resetCallHoldResource upward = null");
				}
				return;
			}
			upward.stopCallHoldTone();
			msgProc.applyGainLevel(maxVolume, currentVolume);
			msgProc.setPaused(false);
			holdState = 0;
		} else if (holdState == 2) {
			// Lets alarms through again, undoing the block set when the type 2 hold began.
			btCom.setBTAlarmBlockFlag(false);
			// A closed upward path is reopened, and in both branches any transmit block is
			// cleared.
			if (!btConn.isUpwardOpen()) {
				btConn.openUpwardPath();
				if (btCom.getBTConn().getUpwardPath().isTxBlocked())
					btCom.getBTConn().getUpwardPath().setTxBlocked(false);
			} else {
				if (btCom.getBTConn().getUpwardPath().isTxBlocked())
					btCom.getBTConn().getUpwardPath().setTxBlocked(false);
			}

			if (!btConn.isDownwardOpen()) {
				btConn.openDownwardPath();
			}
			msgProc.applyGainLevel(maxVolume, currentVolume);
			holdState = 0;
		}
	}

	/**
	 * Drops all links through BTConn.resetConnections(); reason is only logged.
	 */
	public void releaseBtConnection(byte reason) {
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "[requestPvBTConRelease begin]");
		}
		if (DebugFlags.verboseLog && Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "  reason:" + reason);
		}

		if (btConn == null) {
			if (Log.isLoggable(TAG, Log.ERROR)) {
				Log.e(TAG, "mBTConn is null");
			}
		} else {
			btConn.resetConnections();
			if (Log.isLoggable(TAG, Log.VERBOSE)) {
				Log.v(TAG, "[requestPvBTConRelease end]");
			}
		}
	}

	/**
	 * recType selects a memo (RECORD_MEMO) or a voicemail (RECORD_VOICEMAIL); any other value
	 * opens nothing. Both kinds need the connection, its data listener, its upward path and a
	 * directory set by initializeParams.
	 */
	public void startVoiceRec(byte recType, String fname) {
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "[requestPvVoiceRecStart begin]");
		}
		if (DebugFlags.verboseLog && Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "  recordType:" + recType + " fileName:" + fname);
		}

		if (btConn == null) {
			if (Log.isLoggable(TAG, Log.ERROR)) {
				Log.e(TAG, "mBTConn is null");
			}
		} else {
			BtVoiceReceiver downward = btConn.getDataListener();
			if (downward == null) {
				if (Log.isLoggable(TAG, Log.ERROR)) {
					Log.e(TAG, "requestPvVoiceRecStart rxproc = null");
				}
			} else {
				VoiceUplink upward = btConn.getUpwardPath();
				if (upward == null) {
					if (Log.isLoggable(TAG, Log.ERROR)) {
						Log.e(TAG, "requestPvVoiceRecStart upward = null");
					}
				} else {
					if (recType == CommonDefine.RECORD_MEMO) {
						if (!new File(vmemoDir).isDirectory()) {
							if (Log.isLoggable(TAG, Log.ERROR)) {
								Log.e(TAG, "requestPvVoiceRecStart vmemo loc error");
							}
							return;
						}
						String location = vmemoDir + "/" + fname;
						if (Log.isLoggable(TAG, Log.VERBOSE)) {
							Log.d(TAG, "vmemo: " + location);
						}
						// If the file cannot be opened, the recording flags stay false, so
						// stopVoiceRec will not try to close it.
						if (!openVmemoFile(location)) {
							return;
						}
						// Uplink processing is turned on for memos unless the debug flag skips it;
						// downlink monitoring is turned on either way.
						if (!DebugFlags.skipVmemoProcessing) {
							if (upward != null)
								upward.setProcessingEnabled(true);
						}
						if (downward != null)
							downward.setMonitoring(true);
						vmemoRecording = true;
					} else if (recType == CommonDefine.RECORD_VOICEMAIL) {
						// Transmission is blocked before the directory check. On that failure, or
						// when the file cannot be opened, it stays blocked until stopVoiceRec(true)
						// or a hold reset clears it.
						upward.setTxBlocked(true);
						if (!new File(vmailDir).isDirectory()) {
							if (Log.isLoggable(TAG, Log.ERROR)) {
								Log.e(TAG, "requestPvVoiceRecStart vmail loc error");
							}
							return;
						}
						String location = vmailDir + "/" + fname;
						if (Log.isLoggable(TAG, Log.VERBOSE)) {
							Log.v(TAG, "vmail: " + location);
						}
						if (!openVmailFile(location)) {
							return;
						}
						// The receiver is handed the open file for recording, positioned after the
						// header gap.
						if (downward != null)
							downward.setVmailRecording(true, vmailFile);
						vmailRecording = true;
					}
					if (Log.isLoggable(TAG, Log.VERBOSE)) {
						Log.v(TAG, "[requestPvVoiceRecStart end]");
					}
				}
			}
		}
	}

	/**
	 * With flag true, starts a hold of holdType 1 or 2, and other types change nothing; with flag
	 * false, undoes the current hold through resetCallHold. The hold tone resource must resolve
	 * even for type 2, or no hold starts.
	 */
	public void setCallHold(byte holdType, boolean flag) {
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "[requestPvCallHold begin]");
		}
		if (DebugFlags.verboseLog && Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "  flag:" + flag);
		}

		if (flag) {
			if (!checkResource(callHoldToneResId)) {
				if (Log.isLoggable(TAG, Log.ERROR)) {
					Log.e(TAG, "requestPvCallHold mCallHoldToneRscId not found");
				}
				return;
			}
			if (btConn == null) {
				if (Log.isLoggable(TAG, Log.ERROR)) {
					Log.e(TAG, "mBTConn is null");
				}
				return;
			}
			VoiceUplink upward = btConn.getUpwardPath();
			if (upward == null) {
				if (Log.isLoggable(TAG, Log.ERROR)) {
					Log.e(TAG, "setCallHoldToneStart upward = null");
				}
				return;
			}
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

			int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
			// Type 1 keeps the paths open: the uplink plays the hold tone, the receiver gain drops
			// to volume 0 of the maximum, and the receiver pauses.
			if (holdType == 1) {
				if (!upward.startCallHoldTone(callHoldToneResId))

				{
					if (Log.isLoggable(TAG, Log.ERROR)) {
						Log.e(TAG, "requestPvCallHold setCallHoldToneStart fail");
					}
					return;
				}
				msgProc.applyGainLevel(maxVolume, 0);

				msgProc.setPaused(true);

				holdState = 1;
			} else if (holdType == 2) {
				// Type 2 blocks alarms and closes both paths; only the upward path is reopened
				// below, so the downward path stays closed during the hold.
				btCom.setBTAlarmBlockFlag(true);
				if (btConn.isUpwardOpen()) {
					btConn.closeUpwardPath();
				}

				if (btConn.isDownwardOpen()) {
					btConn.closeDownwardPath();
				}

				// The upward path is reopened only once isUplinkStopped() reports true, which can
				// block the caller for up to 600 ms. If it never does, the path stays closed, yet
				// holdState still becomes 2.
				if (!btConn.isUpwardOpen()) {
					int cnt;
					// poll up to 20 times, 30 ms apart, before reopening the upward path
					for (cnt = 0; cnt < 20; cnt++) {
						if (isUplinkStopped()) {
							btConn.openUpwardPath();
							break;
						}
						SystemClock.sleep(30L);
					}
					if (Log.isLoggable(TAG, Log.DEBUG)) {
						Log.d(TAG, "cnt = " + cnt);
					}
				}
				holdState = 2;
			}
		}

		else {
			resetCallHold();
		}
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "[requestPvCallHold end]");
		}
	}

	/**
	 * alarmType must be 1 to 4 because it maps to alarmResIds[alarmType - 1]; other values index
	 * outside the array. repeat and useTone are passed to SoundPlayer.loadSound unchanged.
	 */
	public void startAlarm(byte alarmType, boolean repeat, boolean useTone) {
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "[requestPvStartAlarm begin]");
		}
		if (DebugFlags.verboseLog && Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "  alarmType:" + alarmType + " repeatFlag:" + repeat + " idleFlag:" + useTone);
		}
		if (soundManager == null) {
			if (Log.isLoggable(TAG, Log.ERROR)) {
				Log.e(TAG, "requestPvStartAlarm mSoundMgr = null");
			}
		} else {
			int alarmResId = alarmResIds[alarmType - 1];
			soundManager.loadSound(alarmResId, repeat, useTone);
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, "play alarm = " + alarmResId);
			}
			if (Log.isLoggable(TAG, Log.VERBOSE)) {
				Log.v(TAG, "[requestPvStartAlarm end]");
			}
		}
	}

	/**
	 * Frames the payload and writes it to the connection. Payloads whose first byte is 127 or 65
	 * are sent at once and never queued. All others enter layer2Buffer; if the queue already held
	 * a frame, this one waits, so only the queue head is transmitted here. A full queue posts
	 * message 7 and drops the payload.
	 */
	public void sendControlTx(int bytesToWrite, byte[] payload) {
		if ((payload[0] != 127) && (payload[0] != 65)) {
			if (!layer2Buffer.offer(payload[0], 0, SystemClock.elapsedRealtime(), bytesToWrite, payload)) {

				if (Log.isLoggable(TAG, Log.ERROR)) {
					Log.e(TAG, "l2: buffer full !");
				}

				Message msg = handler.obtainMessage(7, 0, 0, "Layer2 Buffer Full");
				handler.sendMessage(msg);
				return;
			}
			// A size of 1 means this payload is now the head and is sent immediately.
			if (layer2Buffer.size() != 1) {

				return;
			}
		}

		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "[requestPvBTControlTx begin]");
		}
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "  length:" + bytesToWrite);
		}
		if (btConn == null) {
			if (Log.isLoggable(TAG, Log.ERROR)) {
				Log.e(TAG, "mBTConn is null");
			}
		} else {
			if (msgProc == null) {
				if (Log.isLoggable(TAG, Log.ERROR)) {
					Log.e(TAG, "mMsgProc is null");
				}
			} else {
				// The frame holds three fixed bytes, the sequence number, a big-endian 16-bit
				// length, the payload and two bytes for the CRC. A 10-byte payload gives an
				// 18-byte frame whose CRC covers the 13 bytes starting at index 3.
				byte[] frame = new byte[bytesToWrite + 6 + 2];

				// Takes the shared command sequence number and advances the counter in
				// PacketStats; retransmit draws from the same counter for a head that has not been
				// sent yet.
				byte seq = (byte) PacketStats.getCmdTxSeqNo();
				PacketStats.setCmdTxSeqNo((seq + 1) % 256);

				frame[0] = 67;
				frame[1] = 77;
				frame[2] = 68;
				frame[3] = seq;
				frame[4] = (byte) (bytesToWrite >>> 8);
				frame[5] = (byte) (bytesToWrite & 0xFF);
				System.arraycopy(payload, 0, frame, 6, bytesToWrite);

				int crcLen = bytesToWrite + 6;

				Crc16.appendCrc(frame, 3, crcLen - 3);
				int frameLen = crcLen + 2;
				if (DebugFlags.dumpTxFrames) {
					String msg = String.format("tx cmd seq:%d len:%d : %02x %02x %02x", Integer.valueOf(DebugFlags.toUnsigned(seq)),
							Integer.valueOf(bytesToWrite), Byte.valueOf(payload[0]), Byte.valueOf(payload[1]), Byte.valueOf(payload[2]));
					if (Log.isLoggable(TAG, Log.DEBUG)) {
						Log.d("BTComS_Pvp", msg);
					}
				}
				if (DebugFlags.dumpTxFrames) {
					PacketLog.hexDump(bytesToWrite, payload);
				}
				if (DebugFlags.traceStatus) {
					if (payload[0] == 65) {
						if (Log.isLoggable(TAG, Log.DEBUG)) {
							Log.d("BTComS_Pvp", SystemClock.elapsedRealtime() + " : Tx PHS_STATUS_REQ");
						}
					} else if ((payload[0] == 127) && (payload[2] == -47) && Log.isLoggable(TAG, Log.DEBUG)) {
						Log.d("BTComS_Pvp", SystemClock.elapsedRealtime() + " : Tx PHS_STATUS_RSP Ack");
					}
				}

				// Stores the sequence number on the queued head and sets its tag to 1 so that
				// retransmit reuses that number, then posts message 101 to fire 300 ms later.
				if ((payload[0] != 127) && (payload[0] != 65)) {
					layer2Buffer.setHeadSeq(seq);
					layer2Buffer.peek().setTag(1);

					Message msg = handler.obtainMessage(101, 0, 0);
					handler.sendMessageAtTime(msg, SystemClock.uptimeMillis() + 300L);
				}

				// txStartTime is non-zero only while write() is running, so getTxElapsed() reports
				// how long the current write has taken. WriteWatchdog gets message 1 two seconds
				// after the write begins. The guard keeps an earlier start time if one is already
				// set.
				if (txStartTime == 0L) {
					txStartTime = SystemClock.elapsedRealtime();
					WriteWatchdog.setWriteBlocked(true);
					Message msg = WriteWatchdog.handler.obtainMessage(1, 0, 0);
					WriteWatchdog.handler.sendMessageAtTime(msg, SystemClock.uptimeMillis() + 2000L);
				}

				// write() may block; txStartTime and the watchdog flag are cleared only after it
				// returns.
				btConn.write(frame, frameLen);

				txStartTime = 0L;
				WriteWatchdog.setWriteBlocked(false);

				// The byte count includes the full frame with header and CRC; a 10-byte payload
				// adds 18.
				PacketStats.addCmdTxBytes(frameLen);
				PacketStats.addCmdTxPkts(1);
				if (payload.length >= 3) {
					PacketLog.logTx(payload[0], DebugFlags.toUnsigned(seq), DebugFlags.toUnsigned(payload[1]), DebugFlags.toUnsigned(payload[2]));
				} else {
					PacketLog.logTx(payload[0], DebugFlags.toUnsigned(seq), 0, 0);

				}

				if (Log.isLoggable(TAG, Log.VERBOSE))
					Log.v(TAG, "[requestPvBTControlTx end]");
			}
		}
	}

	/**
	 * Must run before the other methods, since they use context and handler. If
	 * SoundPlayer.getInstance() returns null, the queue, filter, hold and recording state are left
	 * as they were.
	 */
	public void initialize(Context ctx, Handler handler, BTCom com) {
		context = ctx;
		this.handler = handler;
		btCom = com;
		btAdapter = BluetoothAdapter.getDefaultAdapter();

		soundManager = SoundPlayer.getInstance();
		if (soundManager == null) {
			if (Log.isLoggable(TAG, Log.ERROR)) {
				Log.e(TAG, "initialize: mSoundMgr getInstance is null");
			}
		} else {
			soundManager.init(context, btCom, 1);

			layer2Buffer.allocate();
			commandFilter.init();
			commandFilter.clearAll();
			holdState = 0;
			vmailRecording = false;
			vmemoRecording = false;
			vmemoWriter = null;
			txStartTime = 0L;
		}
	}

	public void setTestFlag(boolean flag) {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "testPvSet flag=" + flag);
		}
		testFlag = flag;
	}

	/**
	 * Copies two entries of each stored gain array into the caller's arrays, so each of those must
	 * hold at least two.
	 */
	public void getGainLevels(float[] outputBases, float[] outputSteps, float[] inputGains) {
		for (int i = 0; i < 2; i++) {
			outputBases[i] = outGainBase[i];
			outputSteps[i] = outGainStep[i];
		}
		for (int i = 0; i < 2; i++) {
			inputGains[i] = inGainBase[i];
		}
	}

	/**
	 * Opens the raw resource and closes it at once to see whether rscId resolves; it needs the
	 * context from initialize.
	 */
	public boolean checkResource(int rscId) {
		boolean result = false;
		try {
			Resources res = context.getResources();
			res.openRawResource(rscId).close();
			result = true;
		} catch (Resources.NotFoundException nfe) {
			if (Log.isLoggable(TAG, Log.ERROR)) {
				Log.e(TAG, "checkResource not found res:" + rscId, nfe);
			}
		} catch (IOException e) {
			// Only the close failed, so the resource is there.
			result = true;
		}
		return result;
	}

	/**
	 * Gets the receiver and connection singletons on first use and initializes BTConn only once,
	 * while the receiver is initialized again and given the gain table on every call. Returns
	 * false only when a singleton cannot be obtained; otherwise returns true after connect()
	 * returns.
	 */
	public boolean setupBtConnection(String macAddress) {
		boolean result = false;
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "[requestPvBTConSetup begin]");
		}
		if (DebugFlags.verboseLog && Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "  bdAddress:" + macAddress);
		}

		if (msgProc == null) {
			msgProc = BtVoiceReceiver.getInstance();
			if (msgProc == null) {
				if (Log.isLoggable(TAG, Log.ERROR)) {
					Log.e(TAG, "requestPvBTConSetup: mMsgProc is null");
				}
				return result;
			}
		}
		if (btConn == null) {
			btConn = BTConn.getInstance();
			if (btConn == null) {
				if (Log.isLoggable(TAG, Log.ERROR)) {
					Log.e(TAG, "requestPvBTConSetup: mBTConn getInstance is null");
				}
				return result;
			}
			btConn.init(context, this, handler, msgProc);
		}
		if (msgProc != null) {
			if (btConn != null) {
				msgProc.init(context, handler, this);
				msgProc.setGainTable(outGainTable);
			} else {
				if (Log.isLoggable(TAG, Log.ERROR)) {
					Log.e(TAG, "requestPvBTConSetup: mBTConn is null");
				}
			}
		} else {
			if (Log.isLoggable(TAG, Log.ERROR)) {
				Log.e(TAG, "requestPvBTConSetup: mMsgProc is null");
			}
		}
		// The socket choice must be set before connect().
		btConn.setSecure(testFlag);
		// getRemoteDevice throws IllegalArgumentException for an address that is not a valid
		// Bluetooth address string.
		BluetoothDevice device = btAdapter.getRemoteDevice(macAddress);
		btConn.connect(device);
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "[requestPvBTConSetup end]");
		}
		result = true;
		return result;
	}

	/**
	 * resourceIds needs at least five entries (six with verbose logging), directories two, and
	 * each gain array two. Index 0 is the hold tone, and indexes 3, 2, 1, 4 become alarm types 1
	 * to 4. Returns true only when both directories exist; otherwise vmemoDir and the auto-connect
	 * flag are left unchanged.
	 */
	public boolean initializeParams(int[] resourceIds, String[] directories, float[] outputBases, float[] outputSteps, float[] inputGains,
			boolean autoConnect) {
		boolean result = false;
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "[requestPvInitialize begin]");
		}

		if (DebugFlags.verboseLog && Log.isLoggable(TAG, Log.VERBOSE)) {
			String fmt = "  holdTone:0x%x btQual:0x%x phsQual:0x%x lowBat:0x%x overCall:0x%x vmGreet:0x%x vmailLoc:%s vmemoLoc:%s outAudioGain[ear:[0]=%f,step=%f spk:[0]=%f,step=%f]"
					+ " inAudioGain[mic:%f,vmg:%f] autoConnectFlag:%s";
			String msg = String.format(fmt, Integer.valueOf(resourceIds[0]), Integer.valueOf(resourceIds[1]), Integer.valueOf(resourceIds[2]), Integer.valueOf(resourceIds[3]),
					Integer.valueOf(resourceIds[4]), Integer.valueOf(resourceIds[5]), directories[0], directories[1], Float.valueOf(outputBases[0]),
					Float.valueOf(outputSteps[0]), Float.valueOf(outputBases[1]), Float.valueOf(outputSteps[1]), Float.valueOf(inputGains[0]),
					Float.valueOf(inputGains[1]), Boolean.valueOf(autoConnect));

			Log.v(TAG, msg);
		}

		// Nothing is stored unless initialize obtained a SoundPlayer.
		if (soundManager == null) {
			if (Log.isLoggable(TAG, Log.ERROR)) {
				Log.e(TAG, "requestPvInitialize mSoundMgr = null");
			}
		} else {
			// Gains are applied before the directory checks, so they remain even when the method
			// returns false.
			setGains(outputBases, outputSteps, inputGains);
			alarmResIds[0] = resourceIds[CommonDefine.RSC_IDX_LOW_BAT_ALARM];
			alarmResIds[1] = resourceIds[CommonDefine.RSC_IDX_PHS_QUAL_ALARM];
			alarmResIds[2] = resourceIds[CommonDefine.RSC_IDX_BT_QUAL_ALARM];
			alarmResIds[3] = resourceIds[CommonDefine.RSC_IDX_OVERLAP_CALL_NOTI];

			callHoldToneResId = resourceIds[CommonDefine.RSC_IDX_CALL_HOLD_TONE];
			// vmailDir is stored before it is checked, so a call that fails here still replaces
			// it.
			vmailDir = directories[CommonDefine.FLOC_IDX_VOC_MAIL];
			if (!new File(vmailDir).isDirectory()) {
				if (Log.isLoggable(TAG, Log.ERROR)) {
					Log.e(TAG, "requestPvInitialize vocMail dir not found " + vmailDir);
				}
			} else {
				vmemoDir = directories[CommonDefine.FLOC_IDX_VOC_MEMO];
				if (!new File(vmemoDir).isDirectory()) {
					if (Log.isLoggable(TAG, Log.ERROR)) {
						Log.e(TAG, "requestPvInitialize vocMemo dir not found " + vmemoDir);
					}
				} else {
					autoConnectFlag = autoConnect;
					if (Log.isLoggable(TAG, Log.VERBOSE)) {
						Log.v(TAG, "[requestPvInitialize end]");
					}
					result = true;
				}
			}
		}
		return result;
	}

	public BTCom getBtCom() {
		return btCom;
	}

	/**
	 * Starts the voicemail greeting from resourceId on the upward path; any failure is only
	 * logged.
	 */
	public void startVmGreeting(int resourceId) {
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "[requestPvVmGreetStart begin]");
		}
		if (DebugFlags.verboseLog && Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "  resId:" + resourceId);
		}

		if (btConn == null) {
			if (Log.isLoggable(TAG, Log.ERROR)) {
				Log.e(TAG, "mBTConn is null");
			}
			return;
		}
		VoiceUplink upward = btConn.getUpwardPath();
		if (upward == null) {
			if (Log.isLoggable(TAG, Log.ERROR)) {
				Log.e(TAG, "requestPvVmGreetStart upward = null");
			}
			return;
		}
		if (!upward.startVMGreeting(resourceId)) {
			if (Log.isLoggable(TAG, Log.ERROR)) {
				Log.e(TAG, "requestPvVmGreetStart setVMGreetingStart fail");
			}
			return;
		}

		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "[requestPvVmGreetStart end]");
		}
	}

	/**
	 * flag is only logged; the greeting is stopped whenever the upward path exists.
	 */
	public void stopVmGreeting(boolean flag) {
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "[requestPvVmGreetStop begin]");
		}
		if (DebugFlags.verboseLog && Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "  talkFlag:" + flag);
		}

		if (btConn == null) {
			if (Log.isLoggable(TAG, Log.ERROR)) {
				Log.e(TAG, "mBTConn is null");
			}
			return;
		}
		VoiceUplink upward = btConn.getUpwardPath();
		if (upward == null) {
			Log.d(TAG, "requestPvVmGreetStop upward = null");
		} else {
			upward.stopVMGreeting();
			if (Log.isLoggable(TAG, Log.VERBOSE)) {
				Log.v(TAG, "[requestPvVmGreetStop end]");
			}
		}
	}

	/**
	 * Stores the gains and rebuilds outGainTable as base plus step times level for levels 0 to 6;
	 * a base of 1.0 and a step of 0.5 give 1.0, 1.5, and so on up to 4.0. Each input array needs
	 * at least two entries. An existing upward path gets the mic and greeting gains at once, and
	 * an existing receiver gets the new table, so calls made after setup update them in place.
	 */
	public void setGains(float[] outputGainBase, float[] outputGainStep, float[] inputGains) {
		for (int i = 0; i < 2; i++) {
			outGainBase[i] = outputGainBase[i];
			outGainStep[i] = outputGainStep[i];
		}
		for (int i = 0; i < 2; i++) {
			inGainBase[i] = inputGains[i];
		}
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 7; j++) {
				outGainTable[i][j] = outputGainBase[i] + outputGainStep[i] * j;
			}
		}

		for (int i = 0; i < 2; i++) {
			micGainLevels[i] = inputGains[i];
		}

		if ((btConn != null) && (btConn.getUpwardPath() != null)) {
			btConn.getUpwardPath().setNormalGain(micGainLevels[CommonDefine.IDEV_IDX_MIC]);
			btConn.getUpwardPath().setGreetingGain(micGainLevels[CommonDefine.IDEV_IDX_VM_GREET]);
		}
		if (msgProc != null)
			msgProc.setGainTable(outGainTable);
	}

	public BTConn getBtConn() {
		return btConn;
	}

	/**
	 * Closes whichever recordings are active, and with flag true also lifts the transmit block
	 * that a voicemail start sets. A missing listener or upward path is logged, and the remaining
	 * steps still run.
	 */
	public void stopVoiceRec(boolean flag) {
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "[requestPvVoiceRecStop begin]");
		}
		if (DebugFlags.verboseLog && Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "  talkFlag:" + flag);
		}
		if (btConn == null) {
			if (Log.isLoggable(TAG, Log.ERROR)) {
				Log.e(TAG, "mBTConn is null");
			}
			return;
		}
		BtVoiceReceiver downward = btConn.getDataListener();
		if (downward == null) {
			if (Log.isLoggable(TAG, Log.ERROR)) {
				Log.e(TAG, "recstop down = null");
			}
		}
		VoiceUplink upward = btConn.getUpwardPath();
		if (upward == null) {
			if (Log.isLoggable(TAG, Log.ERROR)) {
				Log.e(TAG, "recstop up = null");
			}
		}
		// The receiver is detached from the file before closeVmail writes the header and closes
		// it.
		if (vmailRecording) {
			if (downward != null) {
				downward.setVmailRecording(false, null);
			}

			closeVmail();
			vmailRecording = false;
		}
		// Uplink processing and downlink monitoring are switched off before the memo file is
		// finished.
		if (vmemoRecording) {
			if (!DebugFlags.skipVmemoProcessing) {
				if (upward != null) {
					upward.setProcessingEnabled(false);
				}
			}
			if (downward != null) {
				downward.setMonitoring(false);
			}

			closeVmemo();
			vmemoRecording = false;
		}
		if (flag && upward != null) {
			if (upward.isTxBlocked())
				upward.setTxBlocked(false);
		}
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "[requestPvVoiceRecStop end]");
		}
	}

	public BtVoiceReceiver getMsgProc() {
		return msgProc;
	}

	/**
	 * A type 2 hold in setCallHold polls this value before it reopens the upward path.
	 */
	public void setUplinkStopped(boolean stopped) {
		uplinkStopped = stopped;
	}

	/**
	 * The microphone input gain stored by setGains.
	 */
	public float getMicGainLow() {
		return micGainLevels[CommonDefine.IDEV_IDX_MIC];
	}

	/**
	 * Sets the silent flag on the upward path; btConn must already exist.
	 */
	public void setMicMute(boolean enabled) {
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "[requestPvMicMute begin]");
		}
		if (DebugFlags.verboseLog && Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "  flag:" + enabled);
		}

		VoiceUplink upward = btConn.getUpwardPath();
		if (upward == null) {
			if (Log.isLoggable(TAG, Log.ERROR)) {
				Log.e(TAG, "requestPvMicMute upward = null");
			}
		} else {
			upward.setSilent(enabled);
			if (Log.isLoggable(TAG, Log.VERBOSE)) {
				Log.v(TAG, "[requestPvMicMute end]");
			}
		}
	}

	/**
	 * The greeting input gain stored by setGains.
	 */
	public float getMicGainHigh() {
		return micGainLevels[CommonDefine.IDEV_IDX_VM_GREET];
	}

	/**
	 * Returns true only when an adapter exists and is enabled. Otherwise it shows a Toast, and if
	 * the Toast cannot be shown, for example from a thread without a Looper, it logs instead.
	 */
	public boolean isBluetoothReady() {
		boolean isOn = false;
		if (btAdapter == null) {
			try {
				Toast.makeText(context, "Bluetooth is not available", Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				if (Log.isLoggable(TAG, Log.ERROR))
					Log.e(TAG, "Bluetooth is not available");
			}

		} else if (!btAdapter.isEnabled()) {
			try {
				Toast.makeText(context, "Bluetooth is not enabled", Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				if (Log.isLoggable(TAG, Log.ERROR))
					Log.e(TAG, "Bluetooth is not enabled");
			}

		} else {

			isOn = true;
		}
		return isOn;
	}

	public void setProgInd(boolean on) {
		progInd = on;
	}

	public boolean isAutoConnect() {
		return autoConnectFlag;
	}

	/**
	 * Stops any alarm and closes whichever audio paths are open; without a connection it only
	 * logs.
	 */
	public void releaseAudio() {
		if (btConn == null) {
			if (Log.isLoggable(TAG, Log.ERROR)) {
				Log.e(TAG, "relAudio: mBTConn is null");
			}
		}

		else {
			stopAlarm();
			if (btConn.isUpwardOpen())
				btConn.closeUpwardPath();
			if (btConn.isDownwardOpen())
				btConn.closeDownwardPath();
		}
	}

	/**
	 * Reports the connection as message 3 with arg1 set to the state and arg2 to the mode; mode is
	 * a byte, so values above 127 arrive negative.
	 */
	public void requestBtStatus() {
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "[requestPvBTStatus begin]");
		}
		if (btConn == null) {
			if (Log.isLoggable(TAG, Log.ERROR)) {
				Log.e(TAG, "mBTConn is null");
			}
		} else {
			int state = btConn.getState();
			byte mode = btConn.getMode();
			handler.obtainMessage(3, state, mode).sendToTarget();
			if (Log.isLoggable(TAG, Log.VERBOSE)) {
				Log.v(TAG, "[requestPvBTStatus end]");
			}
		}
	}

	/**
	 * Time since the current write began, or 0 when no write is in progress.
	 */
	public long getTxElapsed() {
		long elapsed = 0L;
		if (txStartTime != 0L) {
			elapsed = SystemClock.elapsedRealtime() - txStartTime;
		}
		return elapsed;
	}

	/**
	 * Resends the head of layer2Buffer, framed as in sendControlTx. An empty queue is reset and
	 * nothing is sent.
	 */
	public void retransmit() {
		int bytesToWrite = 0;
		RetxFrame frame;
		if ((frame = layer2Buffer.peek()) == null) {
			if (Log.isLoggable(TAG, Log.ERROR)) {
				Log.e(TAG, "l2: fail to get retx data2");
			}
			layer2Buffer.reset();

			return;
		}
		bytesToWrite = frame.getPayloadLength();
		byte[] payload = frame.getPayload();
		int tag = frame.getTag();
		boolean direct = false;
		byte seq = 0;
		// A tag of 0 means the head has not yet been sent with a sequence number, so it takes a
		// fresh one from the counter; otherwise the stored number is reused.
		if (tag == 0) {
			direct = true;
			seq = (byte) PacketStats.getCmdTxSeqNo();
			PacketStats.setCmdTxSeqNo((seq + 1) % 256);
		} else {
			seq = frame.getSeq();
		}

		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			if (direct) {
				Log.v(TAG, "[requestPvBTControlTx2 begin]");
			} else {
				Log.v(TAG, "[requestPvBTControlReTx begin]");
			}
		}

		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "  length:" + bytesToWrite);
		}

		if (btConn == null) {
			if (Log.isLoggable(TAG, Log.ERROR)) {
				Log.e(TAG, "mBTConn is null");
			}
		} else if (msgProc == null) {
			if (Log.isLoggable(TAG, Log.ERROR)) {
				Log.e(TAG, "mMsgProc is null");
			}
		} else {
			byte[] buffer = new byte[bytesToWrite + 6 + 2];

			buffer[0] = 67;
			buffer[1] = 77;
			buffer[2] = 68;
			buffer[3] = seq;
			buffer[4] = (byte) (bytesToWrite >>> 8);
			buffer[5] = (byte) (bytesToWrite & 0xFF);
			System.arraycopy(payload, 0, buffer, 6, bytesToWrite);

			int txLen = bytesToWrite + 6;

			Crc16.appendCrc(buffer, 3, txLen - 3);
			txLen += 2;
			if (DebugFlags.dumpTxFrames) {
				String msg = String.format("retx cmd seq:%d len:%d : %02x %02x %02x", Byte.valueOf(seq), Integer.valueOf(bytesToWrite),
						Byte.valueOf(payload[0]), Byte.valueOf(payload[1]), Byte.valueOf(payload[2]));

				if (Log.isLoggable(TAG, Log.DEBUG)) {
					Log.d("BTComS_Pvp", msg);
				}
			}

			if (DebugFlags.dumpTxFrames) {
				PacketLog.hexDump(bytesToWrite, payload);
			}
			if (DebugFlags.traceStatus) {
				if (payload[0] == 65) {
					if (direct) {
						if (Log.isLoggable(TAG, Log.DEBUG))
							Log.d("BTComS_Pvp", SystemClock.elapsedRealtime() + " : Tx PHS_STATUS_REQ");
					} else if (Log.isLoggable(TAG, Log.DEBUG)) {
						Log.d("BTComS_Pvp", SystemClock.elapsedRealtime() + " : ReTx PHS_STATUS_REQ");
					}
				}
			}

			// Each send raises the tag by one, so a tag of 1 becomes 2 on the first resend. It
			// then stores the number used and arms message 101 again for 300 ms; types 127 and 65
			// do not arm it.
			if ((payload[0] != 127) && (payload[0] != 65)) {
				tag++;
				frame.setTag(tag);
				frame.setSeq(seq);
				Message msg = handler.obtainMessage(101, 0, 0);
				handler.sendMessageAtTime(msg, SystemClock.uptimeMillis() + 300L);
			}

			// Uses the same write timing and watchdog handling as sendControlTx.
			if (txStartTime == 0L) {
				txStartTime = SystemClock.elapsedRealtime();
				WriteWatchdog.setWriteBlocked(true);
				Message msg = WriteWatchdog.handler.obtainMessage(1, 0, 0);
				WriteWatchdog.handler.sendMessageAtTime(msg, SystemClock.uptimeMillis() + 2000L);
			}

			btConn.write(buffer, txLen);

			txStartTime = 0L;
			WriteWatchdog.setWriteBlocked(false);

			PacketStats.addCmdTxBytes(txLen);
			PacketStats.addCmdTxPkts(1);
			if (payload.length >= 3) {
				PacketLog.logTx(payload[0], DebugFlags.toUnsigned(seq), DebugFlags.toUnsigned(payload[1]), DebugFlags.toUnsigned(payload[2]));
			} else {
				PacketLog.logTx(payload[0], DebugFlags.toUnsigned(seq), 0, 0);
			}
			if (Log.isLoggable(TAG, Log.VERBOSE)) {
				if (direct) {
					Log.v(TAG, "[requestPvBTControlTx2 end]");
				} else {
					Log.v(TAG, "[requestPvBTControlReTx end]");
				}
			}
		}
	}

	public VoiceFrameBuffer getVmemoWriter() {
		return vmemoWriter;
	}

	public boolean isVmailRecording() {
		return vmailRecording;
	}

	/**
	 * True for either hold type.
	 */
	public boolean isHoldActive() {
		return (holdState == 1) || (holdState == 2);
	}

	public boolean isUplinkStopped() {
		return uplinkStopped;
	}

	/**
	 * Ends a hold without resuming the call. Type 1 stops the tone and restores gain and the
	 * receiver as resetCallHold does, but type 2 unblocks alarms and closes both paths instead of
	 * reopening them.
	 */
	public void releaseCallHold() {
		if (btConn == null) {
			if (Log.isLoggable(TAG, Log.ERROR)) {
				Log.e(TAG, "mBTConn is null");
			}
		}

		else if (holdState == 1) {
			VoiceUplink upward = btConn.getUpwardPath();
			if (upward == null) {
				if (Log.isLoggable(TAG, Log.ERROR)) {
					Log.e(TAG, "releaseCallHoldResource upward = null");
				}
			} else {
				upward.stopCallHoldTone();
			}
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

			int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
			int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
			msgProc.applyGainLevel(maxVolume, currentVolume);
			msgProc.setPaused(false);
			holdState = 0;
		} else if (holdState == 2) {
			btCom.setBTAlarmBlockFlag(false);
			if (btConn.isUpwardOpen()) {
				btConn.closeUpwardPath();
			}
			if (btConn.isDownwardOpen()) {
				btConn.closeDownwardPath();
			}
			holdState = 0;
		}
	}

	/**
	 * Sends message 5 with arg1 set to 1 when the uplink is silent and 0 otherwise.
	 */
	public void requestMicStatus() {

		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "[requestPvMicStatus begin]");
		}
		if (btConn == null) {
			if (Log.isLoggable(TAG, Log.ERROR)) {
				Log.e(TAG, "mBTConn is null");
			}
			return;
		}
		VoiceUplink upward = btConn.getUpwardPath();
		if (upward == null) {
			if (Log.isLoggable(TAG, Log.ERROR))
				Log.e(TAG, "requestPvMicStatus upward = null");
		} else {
			boolean silent = upward.isSilent();

			int obj = silent ? 1 : 0;
			handler.obtainMessage(5, obj, 0).sendToTarget();
			if (Log.isLoggable(TAG, Log.VERBOSE)) {
				Log.v(TAG, "[requestPvMicStatus end]");
			}
		}
	}

	/**
	 * Reads the mute state from BTCom, which initialize must have set.
	 */
	public boolean isMuted() {
		return btCom.getMuteState();
	}

	/**
	 * Stops whatever SoundPlayer is playing; releaseAudio also calls this.
	 */
	public void stopAlarm() {
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "[requestPvStopAlarm begin]");
		}

		if (soundManager == null) {
			if (Log.isLoggable(TAG, Log.ERROR)) {
				Log.e(TAG, "requestPvStopAlarm mSoundMgr = null");
			}
		} else {
			soundManager.stopSound();
			if (Log.isLoggable(TAG, Log.VERBOSE))
				Log.v(TAG, "[requestPvStopAlarm end]");
		}
	}
}
