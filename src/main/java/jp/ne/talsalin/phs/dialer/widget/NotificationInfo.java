/*
 * Holds the values of one notification as plain fields with getters and setters. Nothing is
 * checked, so a null title, text or intent passes through unchanged to whatever posts it.
 */
package jp.ne.talsalin.phs.dialer.widget;

import android.app.PendingIntent;

/**
 * The fields of one status-bar notification, posted by StatusBarNotifier.postNotification().
 * Unless set otherwise it cancels itself on tap, is not ongoing and carries the creation time.
 */
public class NotificationInfo {
    private int id;
    private int icon;
    private String title;
    private String text;
    private String info;
    private String ticker;
    private PendingIntent contentIntent;
    /**
     * Set once when the object is built, so a notification built early and posted later shows the
     * build time.
     */
    private long when = System.currentTimeMillis();
    private boolean autoCancel = true;
    private boolean ongoing = false;

    /**
     * Leaves the id and icon at 0, and every text and the intent null, until the setters run.
     */
    public NotificationInfo() {
    }

    /**
     * Leaves info and ticker null and keeps the field defaults for when, autoCancel and ongoing.
     */
    public NotificationInfo(int id, int icon, String title, String text, PendingIntent contentIntent) {
        this.id = id;
        this.icon = icon;
        this.title = title;
        this.text = text;
        this.contentIntent = contentIntent;
    }

    /**
     * A when of 0 is kept, so the notification shows no time.
     */
    public NotificationInfo(int id, int icon, String title, String text, String info, String ticker,
            PendingIntent contentIntent, long when, boolean autoCancel, boolean ongoing) {
        // Delegates first and then overwrites the defaults, so every value passed to this
        // constructor wins.
        this(id, icon, title, text, contentIntent);
        this.info = info;
        this.ticker = ticker;
        this.when = when;
        this.autoCancel = autoCancel;
        this.ongoing = ongoing;
    }

    public int getID() {
        return id;
    }

    public void setID(int id) {
        this.id = id;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getTicker() {
        return ticker;
    }

    public void setTicker(String ticker) {
        this.ticker = ticker;
    }

    public PendingIntent getContentIntent() {
        return contentIntent;
    }

    public void setContentIntent(PendingIntent contentIntent) {
        this.contentIntent = contentIntent;
    }

    public long getWhen() {
        return when;
    }

    public void setWhen(long when) {
        this.when = when;
    }

    public boolean isAutoCancel() {
        return autoCancel;
    }

    public void setAutoCancel(boolean autoCancel) {
        this.autoCancel = autoCancel;
    }

    public boolean isOngoing() {
        return ongoing;
    }

    public void setOngoing(boolean ongoing) {
        this.ongoing = ongoing;
    }
}
