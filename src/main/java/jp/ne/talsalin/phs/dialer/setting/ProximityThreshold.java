/*
 * Holds a proximity sensor threshold and the model regex that selected it.
 */
package jp.ne.talsalin.phs.dialer.setting;

import java.util.Arrays;

public class ProximityThreshold {
	public float threshold;
	public String modelPattern;
	@Override
	public String toString() {
		return Arrays.toString(new String[] {
				modelPattern,
				String.valueOf(threshold)
		});
	}

}
