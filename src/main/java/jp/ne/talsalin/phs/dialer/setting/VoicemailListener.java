package jp.ne.talsalin.phs.dialer.setting;

/**
 * ボイスメール設定画面監視用リスナ.
 */
public interface VoicemailListener extends ConnectionListener {

}
