/*
 * A Flow with no overrides, so each event only logs; it is FlowManager's resting state.
 */
package jp.ne.talsalin.phs.dialer.phone.call;

public class IdleFlow extends Flow {

}
