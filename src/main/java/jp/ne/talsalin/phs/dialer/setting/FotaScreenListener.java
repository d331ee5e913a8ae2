package jp.ne.talsalin.phs.dialer.setting;

/**
 * Fota画面監視用リスナ.
 */
public interface FotaScreenListener extends ConnectionListener {

}
