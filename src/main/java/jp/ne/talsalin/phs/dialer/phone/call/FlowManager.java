/*
 * Holds the named flows and the current one, and forwards each activity, view and call event to
 * the current flow. Each forward catches any Exception and shows it through ErrorHandler instead
 * of letting it leave the handler; boolean hooks then report false. The manager starts on an
 * unregistered IdleFlow named "". start() moves to the flow given to setStartFlow, goToFlow moves
 * to any registered name, and reset() goes back to a new IdleFlow before finishing the activity.
 * Call setActivity, setViews and register the flows before start, because start enters the first
 * flow at once.
 */
package jp.ne.talsalin.phs.dialer.phone.call;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.Map;
import java.util.Observer;

import jp.ne.talsalin.phs.dialer.ErrorHandler;
import jp.ne.talsalin.phs.dialer.phone.CallEventListener;
import jp.ne.talsalin.phs.dialer.util.AppLog;

public class FlowManager implements View.OnClickListener, View.OnTouchListener,
		CallEventListener {

	/**
	 * Needed by showView, pushView, popView and showBottomView; set through setViews.
	 */
	protected FlowViews views;

	protected Activity activity;

	/**
	 * Maps names to flows; registering an existing name replaces the earlier flow.
	 */
	protected Map flows = new HashMap();

	/**
	 * The constructor and reset install an IdleFlow, and goToFlow passes only a flow that findFlow
	 * found, so these paths never leave it null.
	 */
	protected Flow currentFlow;

	protected String currentName;

	protected Observer observer;

	/**
	 * Shared by all flows for the manager's lifetime; reset doesn't clear it.
	 */
	protected Map params;

	public FlowManager() {
		// Placeholder so the first switchFlow has a flow to exit; it isn't in flows and has no
		// flowManager.
		currentFlow = new IdleFlow();
		currentName = "";
		params = new HashMap();
	}

	@Override
	public void onCreate() {
		try {
			currentFlow.onCreate();
		} catch (Exception x) {
			ErrorHandler.showErrorDialog(activity, x);
		}
	}

	///////////////////////////////////////////////////////////////////
	// Log support
	//

	public void onCallStateChanged(int state, String number) {
		try {
			currentFlow.onCallStateChanged(state, number);
		} catch (Exception x) {
			ErrorHandler.showErrorDialog(activity, x);
		}
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void showView(View view) {
		// Replaces the whole top area, dropping any views stacked by pushView.
		views.topView.removeAllViews();
		views.topView.addView(view);
	}

	///////////////////////////////////////////////////////////////////
	// Flow relative
	//

	public void goToFlow(String name) {
		// An unknown name throws from findFlow before anything is switched; inside a forwarded
		// event, that exception lands in the error dialog.
		Flow next = findFlow(name);
		AppLog.logDebugWithArgs("next ", name, next);

		// There is no same-name check: going to the current flow runs its exit and enter again.
		switchFlow(next, name);
	}

	public void registerFlow(String name, Flow flow) {
		flows.put(name, flow);
		flow.flowManager = this;
	}

	public void setObserver(Observer observer) {
		this.observer = observer;
	}

	public void setStartFlow(Flow startFlow) {
		flows.put("_start_", startFlow);
		startFlow.flowManager = this;
	}

	void switchFlow(Flow next, String name) {
		// Exit runs while the old flow is still active; active moves before enter, so the new flow
		// already counts as current inside enter.
		currentFlow.exit();
		currentFlow.active = false;

		currentFlow = next;
		currentName = name;
		currentFlow.active = true;

		currentFlow.enter();
	}

	public void setViews(FlowViews resource) {
		this.views = resource;
	}

	///////////////////////////////////////////////////////////////////
	// implements CallEventListener
	//

	@Override
	public void onDisconnect(short reason, boolean progInd) {
		try {
			currentFlow.onDisconnect(reason, progInd);
		} catch (Exception x) {
			ErrorHandler.showErrorDialog(activity, x);
		}
	}

	///////////////////////////////////////////////////////////////////
	// implements CallEventListener
	//

	@Override
	public void onVoicePathChanged(boolean open) {
		try {
			currentFlow.onVoicePathChanged(open);
		} catch (Exception x) {
			ErrorHandler.showErrorDialog(activity, x);
		}
	}

	///////////////////////////////////////////////////////////////////
	// Activity events
	//

	public boolean onKey(int keyCode, KeyEvent event) {
		// Stays false if the flow throws, so the key counts as unhandled.
		boolean result = false;
		try {
			result = currentFlow.onKey(keyCode, event);
		} catch (Exception x) {
			ErrorHandler.showErrorDialog(activity, x);
		}
		return result;
	}

	public boolean prepareMenu(Menu menu) {
		boolean result = false;
		try {
			result = currentFlow.prepareMenu(menu);
		} catch (Exception x) {
			ErrorHandler.showErrorDialog(activity, x);
		}
		return result;
	}

	public boolean selectMenuItem(MenuItem item) {
		boolean result = false;
		try {
			result = currentFlow.selectMenuItem(item);
		} catch (Exception x) {
			ErrorHandler.showErrorDialog(activity, x);
		}
		return result;
	}

	Flow findFlow(String name) {
		Flow flow = (Flow) flows.get(name);
		if (flow == null) {
			// For example, goToFlow("x") with nothing registered as x fails with "Flow not exist.
			// x".
			throw new RuntimeException("Flow not exist. " + name);
		}
		return flow;
	}

	@Override
	public void onAlerting() {
		try {
			currentFlow.onAlerting();
		} catch (Exception x) {
			ErrorHandler.showErrorDialog(activity, x);
		}
	}

	public void pushView(View view) {
        // Needs a base child from showView: child 0 is hidden, not removed, under the pushed view.
        views.topView.getChildAt(0).setVisibility(View.INVISIBLE);
		views.topView.addView(view);
	}

	@Override
	public void onConnected() {
		try {
			currentFlow.onConnected();
		} catch (Exception x) {
			ErrorHandler.showErrorDialog(activity, x);
		}
	}

	public void popView(View view) {
		views.topView.removeView(view);
        // Only child 0 is reshown; after two pushes, popping one leaves the other pushed view
        // visible as well.
        views.topView.getChildAt(0).setVisibility(View.VISIBLE);
	}

	@Override
	public void onPause() {
		try {
			currentFlow.onPause();
		} catch (Exception x) {
			ErrorHandler.showErrorDialog(activity, x);
		}
	}

	public void showBottomView(View view) {
		views.bottomView.removeAllViews();
		views.bottomView.addView(view);
	}

	@Override
	public void onProgress() {
		try {
			currentFlow.onProgress();
		} catch (Exception x) {
			ErrorHandler.showErrorDialog(activity, x);
		}
	}

	@Override
	public void onDestroy() {
		try {
			currentFlow.onDestroy();
		} catch (Exception x) {
			ErrorHandler.showErrorDialog(activity, x);
		}
	}

	@Override
	public void onGreetingFinished() {
		try {
			currentFlow.onGreetingFinished();
		} catch (Exception x) {
			ErrorHandler.showErrorDialog(activity, x);
		}
	}

	@Override
	public void onScoAudioChanged() {
		try {
			currentFlow.onScoAudioChanged();
		} catch (Exception x) {
			ErrorHandler.showErrorDialog(activity, x);
		}
	}

	@Override
	public void onConnectionChanged() {
		try {
			currentFlow.onConnectionChanged();
		} catch (Exception x) {
			ErrorHandler.showErrorDialog(activity, x);
		}
	}

	public void start() {
		// Throws unless setStartFlow was called first, since "_start_" is otherwise unknown.
		goToFlow("_start_");
	}

	public void reset() {
		// Returns to the constructor's state, with a new unregistered IdleFlow and an empty name,
		// then finishes the activity; params are kept.
		switchFlow(new IdleFlow(), "");
		activity.finish();

	}

	public String getCurrentName() {
		return currentName;
	}

	public Map getParams() {
		return params;
	}

	public Activity getActivity() {
		return activity;
	}

	public Observer getObserver() {
		return observer;
	}

	//////////////////////////////////////////////////////////////////////
	// implements OnClickListener
	//

	@Override
	public void onClick(View v) {
		try {
			currentFlow.onClick(v);
		} catch (Exception x) {
			ErrorHandler.showErrorDialog(activity, x);
		}
	}

	//////////////////////////////////////////////////////////////////////
	// implements OnTouchListener
	//

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean result = false;
		try {
			result = currentFlow.onTouch(v, event);
		} catch (Exception x) {
			ErrorHandler.showErrorDialog(activity, x);
		}
		return result;
	}

	public void onHangupRequest() {
		try {
			// A hangup request is delivered to the flow as onFinishRequest.
			currentFlow.onFinishRequest();
		} catch (Exception x) {
			ErrorHandler.showErrorDialog(activity, x);
		}
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("FlowManager");
		buf.append("[");
		// Uses the flow's own toString, e.g. FlowManager[IdleFlow[], {}] before any registration.
		buf.append(currentFlow);
		buf.append(", ");
		buf.append(flows);
		buf.append("]");
		return buf.toString();
	}

}
