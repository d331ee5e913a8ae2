package jp.ne.talsalin.phs.dialer.util;

/**
 * 何もしないResolver。<br>
 */
public class IdentityResolver implements Resolver {

	/**
	 * 値を何も変換しない
	 */
	@Override
	public int resolve(int value) {
		return value;
	}

	/* (non-Javadoc)
	 * @see jp.ne.talsalin.phs.dialer.util.Resolver#resolve(int, int)
	 */
	@Override
	public int resolve(int base, int diff) {
		// diff is ignored and base is returned unchanged.
		return base;
	}

	/**
	 * 値が変化して、元の値か新しい値が負でないかを示す。
	 */
	@Override
	public boolean isChanged(int oldval, int newval) {
		// Examples: (5, 5) and (-1, -2) are false, (-1, 5) is true.
		return oldval != newval && (oldval >= 0  || newval >= 0);
	}
}
