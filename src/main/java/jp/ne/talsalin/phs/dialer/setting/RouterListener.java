package jp.ne.talsalin.phs.dialer.setting;

/**
 * 公共無線LANルータ監視用リスナ.
 */
public interface RouterListener extends ConnectionListener {

}
