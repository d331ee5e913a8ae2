package jp.ne.talsalin.phs.dialer.contacts;

/**
 * アドレス帳の表示単位.
 * 
 */
public enum DisplayMode {
    /**
     * メイン画面.
     */
    MAIN,
    
    /**
     * 選択画面.
     */
    SELECT,
    
    /**
     * 詳細画面.
     */
    VIEW,

    /**
     * ピック用.
     */
    PICK
};
