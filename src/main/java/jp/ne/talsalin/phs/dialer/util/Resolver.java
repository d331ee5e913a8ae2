package jp.ne.talsalin.phs.dialer.util;

/**
 * 値のチェックと値の変換を行う為のインタフェース。<br>
 */
public interface Resolver {

	/**
	 * 値を変換する。
	 * @param value
	 * @return 変換後の値
	 */
	int resolve(int value);

	/**
	 * 値を変換する。
	 * @param base
	 * @param diff
	 * @return 変換後の値
	 */
	int resolve(int base, int diff);

	/**
	 * 値が変化したかどうかを判定する。
	 * @param oldval
	 * @param newval
	 * @return 変化した場合true
	 */
	boolean isChanged(int oldval, int newval);
}
