/*
 * Callback that receives a notification's ID and parameter when its status broadcast arrives.
 */
package jp.ne.talsalin.phs.dialer.widget;

public interface NotificationListener {
    void onEvent(int eventID, String param);
}
