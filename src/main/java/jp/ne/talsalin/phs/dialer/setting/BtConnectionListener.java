package jp.ne.talsalin.phs.dialer.setting;

/**
 * コンセントレータ監視用リスナ.
 */
public interface BtConnectionListener extends ConnectionListener {

}
