/*
 * Manages the app's status-bar notifications from one shared instance. init keeps the context,
 * fetches the NotificationManager, registers a receiver for the app's own STATUS_BAR action and
 * posts the shortcut notices; most other methods use those fields, so init must run first. Notices
 * are built as NotificationInfo with fixed IDs and sent through postNotification, so reposting an
 * ID replaces its notice and the cancel methods remove it by ID. Notices from the listener setters
 * carry a broadcast that the receiver hands to dispatchEvent and then to that ID's listener. A
 * ConferenceNotifyTask thread refreshes the in-call notice through shared fields.
 */
package jp.ne.talsalin.phs.dialer.widget;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ConditionVariable;
import android.widget.Chronometer;

import java.util.Date;
import java.util.List;

import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.calllog.CallLogDao;
import jp.ne.talsalin.phs.dialer.calllog.CallLogEntry;
import jp.ne.talsalin.phs.dialer.contacts.ContactInfo;
import jp.ne.talsalin.phs.dialer.contacts.ContactManager;
import jp.ne.talsalin.phs.dialer.phone.CallController;
import jp.ne.talsalin.phs.dialer.phone.CallRecord;
import jp.ne.talsalin.phs.dialer.phone.PhoneCallHelper;
import jp.ne.talsalin.phs.dialer.setting.DialerSettings;
import jp.ne.talsalin.phs.dialer.util.AppLog;
import jp.ne.talsalin.phs.dialer.util.DateUtil;
import jp.ne.talsalin.phs.dialer.util.IntentFactory;

/** 
 * ステータスバー操作クラス
 */
public class StatusBarNotifier {
    /**
     * Created when the class loads; callers reach it through getInstance.
     */
    static private StatusBarNotifier instance = new StatusBarNotifier();
    public static StatusBarNotifier getInstance() { return instance; }

    /**
     * Null until init; package-private so the refresh task can read string resources through it,
     * and updateNotifications checks it for null.
     */
    Context context = null;
    /**
     * Created closed by init and opened by cancelAllNotifications.
     */
    private ConditionVariable conditionVariable = null;
    private NotificationManager notificationManager = null;
    /**
     * Points to the latest refresh thread; each showInCallNotification call starts a new one.
     */
    private Thread notifyThread = null;
    /**
     * Set by stopInCallNotification and read by the refresh thread after each one-second sleep.
     */
    boolean stopRequested = false;
    /**
     * The refresh task copies this chronometer's displayed text into the notification's info field
     * on each pass.
     */
    Chronometer callTimer = null; 
 
    /**
     * Built along with the instance; init registers it and release unregisters it.
     */
    StatusBarReceiver receiver = new StatusBarReceiver(this);

    /**
     * Guards init so the receiver is registered only once until release clears it.
     */
    private boolean initialized = false;
    
    StatusBarNotifier() {
    }
    
    /**
     * An empty or null caller number means the number was withheld, so the reason text for the
     * entry's code, cast to a byte, is returned. Otherwise a matching contact's display name wins,
     * and with no match the number is formatted for display.
     */
    String getCallLogName(CallLogEntry log) {
        String telNo = log.getCgNumber();
        if(telNo == null || telNo.length() == 0) {
            // 不通知着信
            return PhoneCallHelper.getUnnotifyReason(context, (byte)log.getUnNotifyReason());
        }
        
        String displayText;
        // A null result means no contact matches the number in any of its formats.
        ContactInfo info = ContactManager.getInstance().findContactByAnyFormat(telNo);
        if(info == null) {
            displayText = PhoneCallHelper.formatNumberForDisplay(telNo);
        } else {
            displayText = info.getDisplayName();
        }
        
        return displayText;
    }
    
    /**
     * Same rule as getCallLogName, applied to a voicemail record's number and withheld-reason
     * code.
     */
    String getVoiceMessageName(CallRecord record) {
        String telNo = record.getTelNo();
        if(telNo == null || telNo.length() == 0) {
            // 不通知着信
            return PhoneCallHelper.getUnnotifyReason(context, (byte)record.getUnNotifyReason());
        }
        
        String displayText;
        ContactInfo info = ContactManager.getInstance().findContactByAnyFormat(telNo);
        if(info == null) {
            displayText = PhoneCallHelper.formatNumberForDisplay(telNo);
        } else {
            displayText = info.getDisplayName();
        }
        
        return displayText;
    }

    /** 
     * ショートカット通知を更新する
     * @param modifier 未使用
     */
    public void refreshStatus(int modifier) {
        updateShortcutNotifications(false);
    }
    
    // ----------------------------------------------------------------------
    // Event Listener
    // ----------------------------------------------------------------------

    // notification -> listener mapping
    NotificationListener testModeListener;
    /**
     * One listener per notification ID, set by the setXxxListener methods and called from
     * dispatchEvent. The BT disconnect and snooze setters both write btDisconnectListener.
     */
    NotificationListener testMode2Listener;
    NotificationListener lowBtListener;
    NotificationListener lowPhsListener;
    NotificationListener lowBatteryListener;
    NotificationListener btDisconnectListener;

    /**
     * Maps each ID to its listener: 123 test mode, 124 low BT, 125 low PHS, 126 low battery, 127
     * BT disconnect, 129 test mode 2. Any other ID, such as the -1 the receiver uses when the
     * extra is missing, and any null listener are ignored.
     */
    void dispatchEvent(int notificationId, String param) {
        AppLog.logDebugWithArgs("called.", notificationId, param);
        switch (notificationId) {
        case 123:
            if (testModeListener!=null) {
                testModeListener.onEvent(notificationId, param);
            }
            break;
        case 124:
            if (lowBtListener!=null) {
                lowBtListener.onEvent(notificationId, param);
            }
            break;
        case 125:
            if (lowPhsListener!=null) {
                lowPhsListener.onEvent(notificationId, param);
            }
            break;
        case 126:
            if (lowBatteryListener!=null) {
                lowBatteryListener.onEvent(notificationId, param);
            }
            break;
        case 127:
            if (btDisconnectListener!=null) {
                btDisconnectListener.onEvent(notificationId, param);
            }
            break;
        case 129:
            if (testMode2Listener!=null) {
                testMode2Listener.onEvent(notificationId, param);
            }
            break;
        }
    }

    /**
     * Repeated calls do nothing until release(), so the receiver is registered only once.
     */
    public void init(Context context) {
    	if (!initialized) {
        	
	        // REGISTER RECEIVER
	        this.context = context;
	        // Created closed; cancelAllNotifications opens it.
	        conditionVariable = new ConditionVariable(false);
	        notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	        IntentFilter filter = new IntentFilter();
	        filter.addAction("jp.ne.talsalin.phs.dialer.action.STATUS_BAR");
	        // RECEIVER_NOT_EXPORTED exists only from API 33, so older versions use the
	        // two-argument call. The flag shuts out other apps' broadcasts, and createStatusIntent
	        // names this package so the app's own broadcasts still arrive.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
	            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
	        } else {
	            context.registerReceiver(receiver, filter);
	        }
	
	        // ショートカット通知を初期化
	        refreshShortcuts();
	        
	        initialized = true;
    	}
        
    }

    // ----------------------------------------------------------------------
    // Notification API
    // ----------------------------------------------------------------------

    NotificationInfo currentNotification = null;
    
    // 通話中通知のタイマ更新
    private Runnable notifyTask = new ConferenceNotifyTask(this);
    
    /** 
     * 通話中通知
     * @param number
     * @param timer
     */
    public void showInCallNotification(String number, Chronometer timer) {
        // Builds ongoing notice 100 with the number as its text and starts a refresh thread; that
        // thread, not this method, makes the first post. Each call starts another thread on the
        // same task, so pair it with stopInCallNotification.
        AppLog.logDebugWithArgs(":called.", number);
        
        this.callTimer = timer;

        PendingIntent intent = IntentFactory.phonePendingIntent(context);
        currentNotification = new NotificationInfo(100,
                R.drawable.icon_notification_incall,
                context.getString(R.string.notification_conference_normal_contenttitle),
                number, "",
                context.getString(R.string.notification_conference_ticker), intent, 0L, false, true);

        // A null thread group places the thread in the caller's group; the name labels it in
        // thread dumps.
        notifyThread = new Thread(null,
                notifyTask,
                "NotifyingService");
        notifyThread.start();
    }

    /** 
     * 留守録通知
     * @param type
     * @param message
     */
    public void showVoicemailNotification(String type, String message) {
        // Uses ID 100, the same as the in-call notice, so it replaces that notice and also
        // replaces currentNotification, the object the refresh thread updates. A type of "play" or
        // "record" sets the title, icon and ticker; any other type leaves them unset.
        PendingIntent contentIntent = IntentFactory.phonePendingIntent(context);
        
        currentNotification = new NotificationInfo();
        currentNotification.setID(100);
        currentNotification.setContentIntent(contentIntent);
        currentNotification.setText(message);
        currentNotification.setAutoCancel(false);
        currentNotification.setOngoing(true);
        
        if(type.equals("play")){
        	currentNotification.setTitle(context.getString(R.string.notification_voicemail_play_title));
        	currentNotification.setIcon(R.drawable.icon_notification_record_play);
        	currentNotification.setTicker(context.getString(R.string.notification_voicemail_play_ticker));
        } else if(type.equals("record")) {
        	currentNotification.setTitle(context.getString(R.string.notification_voicemail_record_title));
        	currentNotification.setIcon(R.drawable.icon_notification_record_recording);
        	currentNotification.setTicker(context.getString(R.string.notification_voicemail_record_ticker));
        }
        
        postNotification(currentNotification);
    }

    /** 
     * 不在着信履歴
     * @param logs
     */
    public void showMissedCalls(List logs) {
        // An empty list posts nothing. One entry shows that caller's name with the single-call
        // icon; more entries show the count, so 3 entries put 3 into notification_number_format
        // and use the multi-call icon. The time shown is the first entry's call date. A tap opens
        // the phone screen when the call controller has an activity, otherwise the BT PHS screen.
        if(!logs.isEmpty()) {
            PendingIntent intent;
            if(CallController.getInstance().hasActivity()) {
                intent = IntentFactory.phonePendingIntent(context);
            } else {
                intent = IntentFactory.btPhsPendingIntent(context);
            }
            
            int icon;
            String text;
            int size = logs.size();
            if(size == 1) {
                CallLogEntry entry = (CallLogEntry)logs.get(0);
                text = getCallLogName(entry);
                icon = R.drawable.icon_notification_missedcall1;
            } else {
                text = String.format(context.getString(R.string.notification_number_format), size);
                icon = R.drawable.icon_notification_missedcall2;
            }
            Date mostRecentDate = DateUtil.parseDateTime(((CallLogEntry)logs.get(0)).getCallDate());
            
            NotificationInfo info = new NotificationInfo(120,
                    icon, 
                    context.getString(R.string.notification_missed_call_title),
                    text, intent);
            info.setTicker(context.getString(R.string.notification_missed_call_ticker));
            info.setWhen(mostRecentDate.getTime());
            
            postNotification(info);
        }
    }
    
    /**
     * Same notice as showMissedCalls, but the caller picks the tap target and no ticker is set, so
     * refreshes through updateNotifications or resetNotifications replace notice 120 without a
     * ticker.
     */
    void showMissedCallList(List logs, boolean isPhoneActivitySourceIntent) {
        if(!logs.isEmpty()) {
            PendingIntent intent;
            if (isPhoneActivitySourceIntent) {
                intent = IntentFactory.phonePendingIntent(context);
            } else {
                intent = IntentFactory.btPhsPendingIntent(context);
            }

            int icon;
            String text;
            int size = logs.size();
            if(size == 1) {
                CallLogEntry entry = (CallLogEntry)logs.get(0);
                text = getCallLogName(entry);
                icon = R.drawable.icon_notification_missedcall1;
            } else {
                text = String.format(context.getString(R.string.notification_number_format), size);
                icon = R.drawable.icon_notification_missedcall2;
            }
            Date mostRecentDate = DateUtil.parseDateTime(((CallLogEntry)logs.get(0)).getCallDate());
            
            NotificationInfo info = new NotificationInfo(120,
                    icon, 
                    context.getString(R.string.notification_missed_call_title),
                    text, intent);
            info.setWhen(mostRecentDate.getTime());

            postNotification(info);
        }
    }

    /**
     * Every field of the info is copied into the builder, so a null or empty field gives the same
     * value on the notice. getNotification builds it, and notify under an ID already shown
     * replaces that notice in place.
     */
    void postNotification(NotificationInfo info) {
        AppLog.logVerboseWithArgs("called.", info);
        
        Notification.Builder builder = new Notification.Builder(context);
        builder.setSmallIcon(info.getIcon());
        builder.setContentTitle(info.getTitle());
        builder.setContentText(info.getText());
        builder.setContentInfo(info.getInfo());
        builder.setTicker(info.getTicker());
        builder.setContentIntent(info.getContentIntent());
        builder.setAutoCancel(info.isAutoCancel());
        builder.setWhen(info.getWhen());
        builder.setOngoing(info.isOngoing());
        
        Notification note = builder.getNotification();

        notificationManager.notify(info.getID(), note);
    }

    /**
     * Stores the listener and posts notice 123; tapping it sends a broadcast with ID 123 back
     * through the receiver to this listener.
     */
    public void setTestModeListener(NotificationListener listener) {
        testModeListener = listener;
        PendingIntent intent = createStatusIntent(123, "");
        postNotification(
                new NotificationInfo(123,
                        android.R.drawable.ic_menu_send,
                        context.getString(R.string.notification_testmode_title),
                        context.getString(R.string.notification_testmode_text),
                        "", context.getString(R.string.notification_testmode_ticker), intent, 0L, false, true));
    }

    /**
     * Each shortcut is posted when its setting is on and cancelled when off, so calling this after
     * a setting changes brings the status bar in line. True makes both shortcuts open the phone
     * screen; false uses their alias targets.
     */
    void updateShortcutNotifications(boolean isPhoneActivitySourceIntent) {
        if(DialerSettings.getInstance().isDialerShortcutNotificationEnabled()) {
            postNotification(createPhoneShortcut(isPhoneActivitySourceIntent));
        } else {
            cancelNotification(110);
        }

        if(DialerSettings.getInstance().isContactsShortcutNotificationEnabled()) {
            postNotification(createContactsShortcut(isPhoneActivitySourceIntent));
        } else {
            cancelNotification(111);
        }
    }

    /**
     * The ID doubles as the request code, so each notice gets its own PendingIntent, since
     * PendingIntents that differ only in extras are treated as the same. FLAG_UPDATE_CURRENT swaps
     * in new extras on an existing one, and setPackage keeps delivery inside this app, which the
     * not-exported receiver needs.
     */
    PendingIntent createStatusIntent(int id, String param) {
        Intent intent = new Intent("jp.ne.talsalin.phs.dialer.action.STATUS_BAR");
        intent.setPackage(context.getPackageName());
        intent.putExtra("notification_id", id);
        intent.putExtra("param", param);
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** 
     * 電話ショートカット作成
     * @return
     */
    NotificationInfo createPhoneShortcut(boolean isPhoneActivitySourceIntent) {

        PendingIntent intent;
        if (isPhoneActivitySourceIntent) {
            intent = IntentFactory.phonePendingIntent(context);
        } else {
            intent = IntentFactory.phoneAliasPendingIntent(context);
        }

        // Safety drive mode values 1 and 2 switch to the drive icon; any other value keeps the
        // default icon.
        int modeIcon = R.drawable.icon_notification_phsdialer;
        int mode = DialerSettings.getInstance().getSafetyDriveMode();
        switch(mode) {
        case 1:
        case 2:
            modeIcon = R.drawable.icon_notification_drivemode;
            break;
        default:
            break;
        }

        NotificationInfo info = new NotificationInfo(110, modeIcon,
                context.getString(R.string.notification_shortcut_phone_title),
                context.getString(R.string.notification_shortcut_phone_text),
                "", null, intent, 0L, false, true); // 電話アプリは常時通知
        return info;
    }
    // ----------------------------------------------------------------------
    // API
    // ----------------------------------------------------------------------

    public void release() {
        // Cancels every notice, shortcuts included, then unregisters the receiver and clears the
        // flag so a later init registers it again.
        cancelAllNotifications();

        context.unregisterReceiver(receiver);
        initialized = false;
    }

    public void cancelNotification(int id) {
        AppLog.logDebugWithArgs("called.", id);
        notificationManager.cancel(id);
    }

    public void cancelShortcuts(Context context) {
        AppLog.logDebug("called.");
        // Works before init by fetching the manager from the given context when none is stored
        // yet.
        if(notificationManager == null) {
            notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        notificationManager.cancel(110);
        notificationManager.cancel(111);
    }

    /** 
     * 概要 : 留守録音声通知がきたときの通知
     * @param records
     */
    public void showVoicemailRecordNotification(List records) {
        // An empty list posts nothing. One record shows its caller's name and more show the count,
        // as in showMissedCalls; the time comes from the first record. With auto-cancel off,
        // notice 121 stays after a tap until cancelVoicemail.
        if(!records.isEmpty()) {
            PendingIntent intent;
            intent = IntentFactory.voiceMailPendingIntent(context);
            
            int icon;
            String text;
            int size = records.size();
            if(size == 1) {
                CallRecord record = (CallRecord)records.get(0);
                text = getVoiceMessageName(record);
                icon = R.drawable.icon_notification_record1;
            } else {
                text = String.format(context.getString(R.string.notification_number_format), size);
                icon = R.drawable.icon_notification_record2;
            }
            Date mostRecentDate = DateUtil.parseDateTime(((CallRecord)records.get(0)).getDate());
            
            NotificationInfo info = new NotificationInfo(121,
                    icon, 
                    context.getString(R.string.notification_voicemail_title),
                    text, intent);
            info.setAutoCancel(false);
            info.setTicker(context.getString(R.string.notification_voicemail_ticker));
            info.setWhen(mostRecentDate.getTime());
            
            postNotification(info);
        }
    }

    public void setTestMode2Listener(NotificationListener listener) {
        testMode2Listener = listener;
        PendingIntent intent = createStatusIntent(129, "");
        postNotification(
                new NotificationInfo(129,
                        android.R.drawable.ic_menu_send,
                        context.getString(R.string.notification_testmode_title2),
                        context.getString(R.string.notification_testmode_text2),
                        "", context.getString(R.string.notification_testmode_ticker2), intent, 0L, false, true));
    }

    /**
     * Same pattern as createPhoneShortcut, using ID 111 and the contacts alias target.
     */
    NotificationInfo createContactsShortcut(boolean isPhoneActivitySourceIntent) {

        PendingIntent intent;
        if (isPhoneActivitySourceIntent) {
            intent = IntentFactory.phonePendingIntent(context);
        } else {
            intent = IntentFactory.contactsAliasPendingIntent(context);
        }

        NotificationInfo info = new NotificationInfo(111,
                R.drawable.icon_notification_address,
                context.getString(R.string.notification_shortcut_contacts_title),
                context.getString(R.string.notification_shortcut_contacts_text),
                "", null, intent, 0L, false, true); // 電話アプリは常時通知
        return info;
    }

    public void stopInCallNotification() {
        // The refresh thread sees the flag after its current sleep, about one second at most, then
        // exits and clears currentNotification.
        stopRequested = true;
        cancelNotification(100);
    }

    public void setLowBtListener(NotificationListener listener) {
        lowBtListener = listener;
        PendingIntent intent = createStatusIntent(124, "");
        NotificationInfo info = new NotificationInfo(124,
                R.drawable.icon_notification_bluetooth_weak,
                context.getString(R.string.notification_low_bt_title),
                context.getString(R.string.notification_low_bt_text),
                intent);
        info.setTicker(context.getString(R.string.notification_low_bt_ticker));
        postNotification(info);
    }

    public void cancelMissedCall() {
        // ID 120 is used by both showMissedCalls and showMissedCallList.
        cancelNotification(120);
    }

    public void setLowPhsListener(NotificationListener listener) {
        lowPhsListener = listener;
        PendingIntent intent = createStatusIntent(125, "");
        NotificationInfo info = new NotificationInfo(125,
                R.drawable.icon_notification_antenna,
                context.getString(R.string.notification_low_phs_title),
                context.getString(R.string.notification_low_phs_text),
                intent);
        info.setTicker(context.getString(R.string.notification_low_phs_ticker));
        postNotification(info);
    }

    public void cancelVoicemail() {
        cancelNotification(121);
    }

    public void setLowBatteryListener(NotificationListener listener) {
        lowBatteryListener = listener;
        PendingIntent intent = createStatusIntent(126, "");
        NotificationInfo info = new NotificationInfo(126,
                R.drawable.icon_notification_battery,
                context.getString(R.string.notification_low_battery_title),
                context.getString(R.string.notification_low_battery_text),
                intent);
        info.setTicker(context.getString(R.string.notification_low_battery_ticker));
        postNotification(info);
    }

    /**
     * Tapping places a call to the number in center_vm_telno; with auto-cancel off, notice 122
     * stays until cancelCenterVoicemail.
     */
    public void showCenterVoicemail() {
        String number = context.getString(R.string.center_vm_telno);
        PendingIntent intent = IntentFactory.callPendingIntent(context, number);
        NotificationInfo info = new NotificationInfo(122,
                R.drawable.icon_notification_record_center,
                context.getString(R.string.notification_center_vm_title),
                "",
                intent);
        info.setTicker(context.getString(R.string.notification_center_vm_ticker));
        info.setAutoCancel(false);
        postNotification(info);
    }

    public void setBtDisconnectListener(NotificationListener listener) {
        btDisconnectListener = listener;
        PendingIntent intent =
                createStatusIntent(127, "");
        NotificationInfo info = new NotificationInfo(127,
                R.drawable.icon_notification_bluetooth_cut,
                context.getString(R.string.notification_bt_disconnected_title),
                context.getString(R.string.notification_bt_disconnected_text),
                intent);
        info.setTicker(context.getString(R.string.notification_bt_disconnected_ticker));
        postNotification(info);
    }

    public void cancelCenterVoicemail() {
        cancelNotification(122);
    }

    public void setBtDisconnectSnoozeListener(NotificationListener listener) {
        // Reuses ID 127 and btDisconnectListener, so this snooze notice replaces the plain
        // disconnect notice and its listener, and cancelBtDisconnected removes either one.
        btDisconnectListener = listener;
        PendingIntent intent =
                createStatusIntent(127, "");
        NotificationInfo info = new NotificationInfo(127,
                R.drawable.icon_notification_bluetooth_cut,
                context.getString(R.string.notification_bt_disconnected_title),
                context.getString(R.string.notification_bt_disconnected_snooze_text),
                intent);
        info.setTicker(context.getString(R.string.notification_bt_disconnected_ticker));
        postNotification(info);
    }

	public void refreshShortcuts() {
	    updateShortcutNotifications(false);
	}

    /**
     * Returns false and does nothing until init has stored a context. Otherwise it reposts the
     * shortcuts with the phone screen as their target and refreshes the missed-call notice.
     */
    public boolean updateNotifications() {
        if (context == null){
            AppLog.logDebug("called. notifyUpdate() context = null");
            return false;
        }
	
	    updateShortcutNotifications(true);
	
	    // 未読着信
	    Date baseDate = DialerSettings.getInstance().getMissedCallDate();
	    // On first use the base date is stored as now, so only unread incoming calls after that
	    // moment are counted; one logged a minute later is counted, older ones are not.
	    if(baseDate == null) {
	        // 基準時間が未設定のときは現在時刻を登録
	        baseDate = DateUtil.now();
	        DialerSettings.getInstance().setMissedCallDate(baseDate);
	    }
	    // A non-empty result replaces notice 120; an empty one leaves any existing notice as it
	    // is.
	    List missedLogs = CallLogDao.getInstance().getUnreadIncomingSince(baseDate);
	    showMissedCallList(missedLogs, true);
	    
	    return true;
	}
		
	/**
	 * Same steps as updateNotifications but with alias tap targets, and without the null-context
	 * check.
	 */
	public void resetNotifications() {
	    updateShortcutNotifications(false);
	
	    // 未読着信
	    Date baseDate = DialerSettings.getInstance().getMissedCallDate();
	    if(baseDate == null) {
	        // 基準時間が未設定のときは現在時刻を登録
	        baseDate = DateUtil.now();
	        DialerSettings.getInstance().setMissedCallDate(baseDate);
	    }
	    List missedLogs = CallLogDao.getInstance().getUnreadIncomingSince(baseDate);
	    showMissedCallList(missedLogs, false);
	}

    public void cancelTestMode() {
        cancelNotification(123);
    }
    public void cancelTestMode2() {
        cancelNotification(129);
    }
    public void cancelLowBt() {
        cancelNotification(124);
    }
    public void cancelLowPhs() {
        cancelNotification(125);
    }
    public void cancelLowBattery() {
        cancelNotification(126);
    }
    public void cancelBtDisconnected() {
        cancelNotification(127);
    }

    /**
     * Notice 128 opens the update screen and stays after a tap until cancelFotaUpdate.
     */
    public void showFotaUpdate() {
        PendingIntent contentIntent = IntentFactory.fotaPendingIntent(context);
        NotificationInfo info = new NotificationInfo(128,
                R.drawable.icon_notification_update,
                context.getString(R.string.notification_fotaupdate_title),
                context.getString(R.string.notification_fotaupdate_text),
                contentIntent);
        info.setTicker(context.getString(R.string.notification_fotaupdate_ticker));
        info.setAutoCancel(false);
        postNotification(info);
    }

    public void cancelFotaUpdate() {
        cancelNotification(128);
    }

    public void cancelAllNotifications() {
        // Opening the condition variable releases any thread blocked on it before every notice of
        // this app is cancelled.
        conditionVariable.open();
        notificationManager.cancelAll();
    }
	    
}
