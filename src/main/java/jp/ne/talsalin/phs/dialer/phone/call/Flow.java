/*
 * Base state of the call-screen state machine that FlowManager drives. Every event hook only logs
 * the subclass's simple name and, where a boolean is needed, returns false, so a subclass
 * overrides just the events it handles. FlowManager links itself through flowManager when the flow
 * is registered, and it flips active as flows are switched. getActivity, getParams, finishFlow and
 * a goToFlow from an active flow all reach through that link, so they work only after
 * registration.
 */
package jp.ne.talsalin.phs.dialer.phone.call;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import java.util.Map;

import jp.ne.talsalin.phs.dialer.phone.CallEventListener;
import jp.ne.talsalin.phs.dialer.util.AppLog;

public class Flow implements View.OnClickListener, View.OnTouchListener,
		CallEventListener {

	/**
	 * Set by FlowManager.registerFlow or setStartFlow; stays null until then.
	 */
	protected FlowManager flowManager;

	/**
	 * Written only by FlowManager.switchFlow: true from just before enter until just after exit.
	 */
	protected boolean active = false;

	// ////////////////////////////////////////////////////////////
	// Log support
	//

	@Override
	public void onCreate() {
		AppLog.logDebug(getClass().getSimpleName() + ":" + "called.");
	}

	public void onCallStateChanged(int state, String number) {
		AppLog.logDebugWithArgs(getClass().getSimpleName() + ":" + "called.",
				state, number);
	}

	public void goToFlow(String name) {
		// An inactive flow can't move the manager; its request is logged and dropped, so only the
		// current flow changes flows.
		if (isActive()) {
			flowManager.goToFlow(name);
		} else {
			AppLog.logDebugWithArgs("flow is inactive.", this);
		}
	}

	// ////////////////////////////////////////////////////////////
	// CallEventListener implementation
	//

	@Override
	public void onDisconnect(short reason, boolean progInd) {
		AppLog.logDebugWithArgs(getClass().getSimpleName() + ":" + "called.",
				reason, progInd);
	}

	@Override
	public void onVoicePathChanged(boolean open) {
		AppLog.logDebug(getClass().getSimpleName() + ":" + "called.");
	}

	// ////////////////////////////////////////////////////////////
	// Activity events
	//
	public boolean onKey(int keyCode, KeyEvent event) {
		AppLog.logDebugWithArgs(getClass().getSimpleName() + ":" + "called.",
				keyCode);
		// False means not handled; FlowManager passes it back to its own caller.
		return false;
	}

	public boolean prepareMenu(Menu menu) {
		AppLog.logDebugWithArgs(getClass().getSimpleName() + ":" + "called.",
				menu);
		return false;
	}

	public boolean selectMenuItem(MenuItem item) {
		AppLog.logDebugWithArgs(getClass().getSimpleName() + ":" + "called.",
				item);
		return false;
	}

	@Override
	public void onAlerting() {
		AppLog.logDebug(getClass().getSimpleName() + ":" + "called.");
	}

	@Override
	public void onConnected() {
		AppLog.logDebug(getClass().getSimpleName() + ":" + "called.");
	}

	@Override
	public void onPause() {
		AppLog.logDebug(getClass().getSimpleName() + ":" + "called.");
	}

	@Override
	public void onProgress() {
		AppLog.logDebug(getClass().getSimpleName() + ":" + "called.");
	}

	@Override
	public void onDestroy() {
		AppLog.logDebug(getClass().getSimpleName() + ":" + "called.");
	}

	@Override
	public void onGreetingFinished() {
		AppLog.logDebug(getClass().getSimpleName() + ":" + "called.");
	}

	@Override
	public void onScoAudioChanged() {
		AppLog.logDebug(getClass().getSimpleName() + ":" + "called.");
	}

	@Override
	public void onConnectionChanged() {
		AppLog.logDebug(getClass().getSimpleName() + ":" + "called.");
	}

	// ////////////////////////////////////////////////////////////
	// Flow transitions
	//

	/**
	 * called by FlowManager.
	 * @see #exit()
	 */
	public void enter() {
		// Runs after active is set, so goToFlow works from here.
		AppLog.logDebug(getClass().getSimpleName() + ":" + "called.");
	}

	/**
	 * called by FlowManager.
	 * @see #enter()
	 */
	public void exit() {
		AppLog.logDebug(getClass().getSimpleName() + ":" + "called.");
	}

	// ////////////////////////////////////////////////////////////
	// onClick implementation
	//

	/**
	 #see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		AppLog.logDebug(getClass().getSimpleName() + ":" + "called.");
	}

	// ////////////////////////////////////////////////////////////
	// onTouch implementation
	//

	/**
	 #see android.view.View.OnTouchListener#onTouch(android.view.View,android.view.MotionEvent)
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		AppLog.logDebugWithArgs(getClass().getSimpleName() + ":" + "called.",
				v, event);
		// Returning false leaves the touch unconsumed, so the view still gets its normal handling.
		return false;
	}

	protected String getDescription() {
		// Empty by default, giving a toString such as "IdleFlow[]".
		return "";
	}

	public boolean isActive() {
		return active;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(getClass().getSimpleName());
		buf.append("[").append(getDescription()).append("]");
		return buf.toString();
	}

	public Activity getActivity() {
		return flowManager.getActivity();
	}

	public Map getParams() {
		// One map shared by every flow of the manager; HangupFlow reads its inputs from it by key.
		return flowManager.getParams();
	}

	public void finishFlow() {
		// Ends the whole screen: the manager switches to a new IdleFlow and finishes the activity.
		flowManager.reset();
	}

	public void onFinishRequest() {
		// Reached through FlowManager.onHangupRequest.
		AppLog.logDebug(getClass().getSimpleName() + ":" + "called.");
	}

	public FlowManager getFlowManager() {
		return flowManager;
	}
}
