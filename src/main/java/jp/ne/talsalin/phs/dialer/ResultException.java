/*
 * Unchecked exception whose message carries the API name and the failing result code.
 */
package jp.ne.talsalin.phs.dialer;

public class ResultException extends RuntimeException {

	public ResultException(String api, int result) {
		super(api + " result=" + result);
	}

}
