/*
 * Keeps the shared pictogram state and pushes every change to the registered widget and home
 * views, posting each redraw to the UI thread through postRefresh. Status replies and
 * configuration syncs update the antenna, battery and firmware status. The settings, call log and
 * recording stores feed the message, missed call, voicemail and drive mode flags, which status bar
 * notifications mirror. It also owns one StatusPollThread, started when connected with the screen
 * on and stopped on pause or reset; the thread reads the progress flags and intervals from here.
 * initialize must run first, since it sets the context.
 */
package jp.ne.talsalin.phs.dialer.widget;

import android.content.Context;
import android.os.PowerManager;

import com.prilevio.btrouter.CommonDefine;
import com.prilevio.btrouter.ConfSyncInfo;

import java.util.Date;
import java.util.List;

import jp.ne.talsalin.phs.dialer.ConnectionState;
import jp.ne.talsalin.phs.dialer.calllog.CallLogDao;
import jp.ne.talsalin.phs.dialer.db.RecordingDao;
import jp.ne.talsalin.phs.dialer.setting.DialerSettings;
import jp.ne.talsalin.phs.dialer.util.AppLog;
import jp.ne.talsalin.phs.dialer.util.DateUtil;
import jp.ne.talsalin.phs.dialer.util.UiDispatcher;

/**
 * Holds the pictogram state and notifies the registered refreshers.
 */
public class WidgetController {

	private static WidgetController instance = new WidgetController();


	PictoData pictoData = new PictoData();
	Context context;
	/**
	 * The poll thread reads both flags and sends no status request while either is true.
	 */
	boolean requestInProgress = false;
	boolean fotaInProgress = false;
	private boolean initialized = false;
	StatusPollThread statusThread;
	/**
	 * Read from settings in initialize: the poll thread waits pollIntervalMs on every loop and
	 * retryIntervalMs after each request.
	 */
	int pollIntervalMs;
	int retryIntervalMs;
	WidgetRefresher widgetRefresher;
	WidgetRefresher homeRefresher;

	
	/**
	 * Sets the flag when the reported antenna level is -1.
	 */
	private void setFotaInProgress(int antLevel) {
		// An antenna level of -1 sets fotaInProgress, which stops the poll thread from sending
		// requests until a later report carries another level.
		if (antLevel == -1) {
			fotaInProgress = true;
		} else {
			fotaInProgress = false;
		}
	}

	WidgetController() {}

	public static WidgetController getInstance() {
		return instance;
	}

	byte fotaStatus = 0;

	void setFotaStatus(byte fotaUpdateStatus) {
		// Acts only on a change, so repeated reports of the same status neither re-show nor
		// re-cancel the notification; any status other than FOTA_S_NEW_FW_IN_SERVER cancels it.
		if (fotaStatus != fotaUpdateStatus) {
			fotaStatus = fotaUpdateStatus;
			if (fotaStatus == CommonDefine.FOTA_S_NEW_FW_IN_SERVER) {
				StatusBarNotifier.getInstance().showFotaUpdate();
			} else {
				StatusBarNotifier.getInstance().cancelFotaUpdate();
			}
		}
	}

	public void updateStatus(byte antLevel, byte batLevel, byte fotaStatus) {
		AppLog.logDebugWithArgs("called.", antLevel, batLevel, fotaStatus);
		pictoData.antLevel = antLevel;
		pictoData.batLevel = batLevel;	
		setFotaStatus(fotaStatus);
		postRefresh();
		setFotaInProgress(antLevel);
		// A reply resets the poll thread's count of unanswered requests and wakes it; at 6 the
		// thread releases the Bluetooth connection. updateStatusQuietly skips this step.
		if (statusThread != null) {
			statusThread.resetRetryCount();
		}
	}

	public void initialize(Context context) {
		// Later calls are ignored, so the first context passed stays in use.
		if (!initialized) {
			this.context = context;
			pollIntervalMs = DialerSettings.getInstance().getBtPollingTime();
			retryIntervalMs = DialerSettings.getInstance().getAntennaPollingTime();
		
			pictoData.hasCenterVm = DialerSettings.getInstance().isCenterVmStatus();
			if(pictoData.hasCenterVm){
				StatusBarNotifier.getInstance().showCenterVoicemail();
			}

			Date missedCallDate = DialerSettings.getInstance().getMissedCallDate();
			// When no date is stored, the current time is saved, so no earlier call counts as
			// missed on first start.
			if (missedCallDate == null) {
				missedCallDate = DateUtil.now();
				DialerSettings.getInstance().setMissedCallDate(missedCallDate);
			}
			List missedCallList = CallLogDao.getInstance().getUnreadIncomingSince(missedCallDate);
			pictoData.hasMissedCall = !missedCallList.isEmpty();
			StatusBarNotifier.getInstance().showMissedCalls(missedCallList);

			List messages= RecordingDao.getInstance().getUnplayed();
			pictoData.hasMessage = !messages.isEmpty();
			StatusBarNotifier.getInstance().showVoicemailRecordNotification(messages);

			pictoData.mode = DialerSettings.getInstance().getSafetyDriveMode();
			postRefresh();
			initialized = true;
		}
	}

	public void onConfSync(ConfSyncInfo info) {
		pictoData.antLevel = info.getAntLevel();
		pictoData.batLevel = info.getBatLevel();
		setFotaStatus(info.getFotaUpdateStatus());
		// A sync clears busy, and polling starts only if the screen is on; otherwise onScreenOn
		// starts it later while connected.
		pictoData.busy = false;
		postRefresh();
		setFotaInProgress(info.getAntLevel());
		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		if(pm.isScreenOn()){
			startStatusThread();
		}
	}
	
	public void setBtState(ConnectionState btState) {
		AppLog.logDebugWithArgs("called.", btState);
		pictoData.btState = btState;
		postRefresh();
	}
	
	public void setRequestInProgress(boolean value) {
		requestInProgress = value;
	}
	
	public void updateStatusQuietly(byte antLevel, byte batLevel, byte fotaStatus) {
		AppLog.logDebugWithArgs("called.", antLevel, batLevel, fotaStatus);
		pictoData.antLevel = antLevel;
		pictoData.batLevel = batLevel;	
		setFotaStatus(fotaStatus);
		postRefresh();
		setFotaInProgress(antLevel);
	}

	public void setHomeRefresher(WidgetRefresher homeRefresher) {
		// Only the first non-null refresher is kept; a later one is drawn once here but not
		// stored.
		if (this.homeRefresher == null) {
			this.homeRefresher = homeRefresher;
		}
		if (homeRefresher != null && context != null) {
			homeRefresher.refresh(context);
		}
	}

	public void setWidgetRefresher(WidgetRefresher widgetRefresher) {
		this.widgetRefresher = widgetRefresher;
		// Unlike the home refresher, this one is replaced on every call, and null clears it.
		if (widgetRefresher != null  && context != null) {
			widgetRefresher.refresh(context);
		}
	}

	public boolean isRequestInProgress() {
		return requestInProgress;
	}

	public void setBusy(boolean busy) {
		pictoData.busy = busy;
		postRefresh();
	}

	/**
	 * Set by the call screen's proximity sensor while the screen is covered.
	 */
	boolean screenCovered = false;

	public boolean isScreenCovered() {
		return screenCovered;
	}

	public void setScreenCovered(boolean screenCovered) {
		this.screenCovered = screenCovered;
	}

	public void onScreenOn() {
		AppLog.logDebug("called.");
		if (pictoData.btState.equals(ConnectionState.CONNECTED)) {
			startStatusThread();
		}
	}

	public void setCenterVmStatus(boolean hasCenterVm) {
		DialerSettings.getInstance().setCenterVmStatus(hasCenterVm);
		pictoData.hasCenterVm = hasCenterVm;
		if(pictoData.hasCenterVm){
			StatusBarNotifier.getInstance().showCenterVoicemail();
		} else {
			StatusBarNotifier.getInstance().cancelCenterVoicemail();
		}
		
		postRefresh();
	}


	public void onPause() {
		AppLog.logDebug("called.");
		stopStatusThread();
	}

	void startStatusThread() {
		AppLog.logDebug("called.");
		// Creates a thread only when none is held, so a repeated start does nothing.
		if (statusThread == null) {
			statusThread = new StatusPollThread(this);
			statusThread.start();
		}
	}

	void stopStatusThread() {
		AppLog.logDebug("called.");
		if (statusThread != null) {
			// requestStop does not wake the thread, so it leaves its loop only after its current
			// waits end; dropping the reference lets the next start create a fresh thread at once.
			statusThread.requestStop();
			statusThread = null;
		}
	}

	public void postRefresh() {
		UiDispatcher.runOnUiThread(context, new ListenerNotifyTask(this));
	}

	public void reset() {
		stopStatusThread();
		// Setting FOTA_S_NONE cancels any firmware notification if the status was different.
		setFotaStatus(CommonDefine.FOTA_S_NONE);
	}

	public void refreshCallLog() {
		Date missedCallDate = DialerSettings.getInstance().getMissedCallDate();
		List missedCallList = CallLogDao.getInstance().getUnreadIncomingSince(missedCallDate);
		pictoData.hasMissedCall = !missedCallList.isEmpty();
		StatusBarNotifier.getInstance().showMissedCalls(missedCallList);
		postRefresh();
	}

	public void clearMissedCalls() {
		// Moving the date to now makes the next refreshCallLog count only calls after this point.
		DialerSettings.getInstance().setMissedCallDate(DateUtil.now());
		pictoData.hasMissedCall = false;
		StatusBarNotifier.getInstance().cancelMissedCall();
		postRefresh();
	}

	public void refreshMessages() {
		List messages = RecordingDao.getInstance().getUnplayed();
		pictoData.hasMessage = !messages.isEmpty();
		if (messages.isEmpty()) {
			StatusBarNotifier.getInstance().cancelVoicemail();
		} else {
			StatusBarNotifier.getInstance().showVoicemailRecordNotification(messages);
		}
		postRefresh();
	}

	public void refreshMode() {
		pictoData.mode = DialerSettings.getInstance().getSafetyDriveMode();
		postRefresh();
		StatusBarNotifier.getInstance().refreshStatus(pictoData.mode);
	}
	
	final Runnable homeCheckTask = new HomeCheckTask(this);
}
