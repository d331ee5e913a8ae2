package jp.ne.talsalin.phs.dialer.setting;

/**
 * アンテナIcon監視用リスナ.
 */
public interface AntennaListener extends ConnectionListener {

}
