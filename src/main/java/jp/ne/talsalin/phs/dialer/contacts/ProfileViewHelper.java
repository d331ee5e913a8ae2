/*
 * Builds and refreshes views that show the phone's own number and model, both as read from the
 * connected Bluetooth device and as saved in settings. Each create method inflates a layout and
 * binds only the TextView fields it finds there. updateDeviceInfo needs numberView and modelView
 * set, and updateSettingInfo needs the two setting fields. startBlink runs a BlinkThread while the
 * test-mode antenna level is invalid, and that thread calls toggleBlink about once a second on the
 * UI thread, flashing the number red; stopBlink interrupts it.
 */
package jp.ne.talsalin.phs.dialer.contacts;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import jp.ne.talsalin.phs.dialer.BTConnManager;
import jp.ne.talsalin.phs.dialer.ConnectionState;
import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.phone.PhoneCallHelper;
import jp.ne.talsalin.phs.dialer.setting.BluetoothStateManager;
import jp.ne.talsalin.phs.dialer.setting.TestModeController;
import jp.ne.talsalin.phs.dialer.util.AppLog;
import jp.ne.talsalin.phs.dialer.util.DialogUtil;

/**
 * プロファイルのビューを構築する。
 */
public class ProfileViewHelper {

	/**
	 * Text colour given back to the number whenever blinking is off.
	 */
	private int baseColor;
	/**
	 * このオブジェクトが依存する Context
	 */
	Context context;
	/**
	 * 自端末番号を表示する TextView
	 */
	TextView numberView;
	/**
	 * 自端末機種を表示する TextView
	 */
	TextView modelView;
	/**
	 * 設定ファイルで保持する自端末番号を表示する TextView
	 */
	TextView settingNumberView;
	/**
	 * 設定ファイルで保持する機種名を表示する TextView
	 */
	TextView settingModelView;
	/**
	 * 点滅用スレッド
	 */
	BlinkThread refreshThread;
	/**
	 * 点滅中 ON か OFF か
	 */
	boolean blinkOn = false;

	public ProfileViewHelper(Context context) {
		super();
		this.context = context;
		this.baseColor = this.context.getResources().getColor(R.color.base);
	}

	/**
	 * プロファイルを表示するビューを構築する。
	 *
	 * @return ... ビューを返す。
	 */
	public View createProfileView() {
		LayoutInflater inflater = LayoutInflater.from(context);
		View contents = inflater.inflate(R.layout.profile, null);

		DialogUtil.applyTypeface(contents);

		// Each create call overwrites these fields, so refresh and blinking act only on the view
		// built most recently.
		numberView = (TextView) contents.findViewById(R.id.tvNumber1);
		modelView = (TextView) contents.findViewById(R.id.tvModel1);

		settingNumberView = (TextView) contents.findViewById(R.id.tvNumber2);
		settingModelView = (TextView) contents.findViewById(R.id.tvModel2);

		updateDeviceInfo();
		updateSettingInfo();

		return contents;
	}

	public View createListProfileView() {
		LayoutInflater inflater = LayoutInflater.from(context);
		View contents = inflater.inflate(R.layout.contacts_list_profile, null);

		DialogUtil.applyTypeface(contents);

		numberView = (TextView) contents.findViewById(R.id.tvNumber);
		modelView = (TextView) contents.findViewById(R.id.tvModel);

		updateDeviceInfo();

		return contents;
	}

	public View createSettingsProfileView() {
		LayoutInflater inflater = LayoutInflater.from(context);
		View contents = inflater.inflate(R.layout.contacts_list_profile, null);

		DialogUtil.applyTypeface(contents);

		// The settings view reuses the list profile layout but binds its number and model views to
		// the setting fields.
		settingNumberView = (TextView) contents.findViewById(R.id.tvNumber);
		settingModelView = (TextView) contents.findViewById(R.id.tvModel);

		updateSettingInfo();

		return contents;
	}

	/**
	 * 端末情報を更新する
	 */
	public void refresh() {
		updateDeviceInfo();
	}

	/**
	 * リフレッシュ用スレッドを起動する。
	 */
	public void startBlink() {
		AppLog.logDebug("called.");
		// At most one thread runs, and none is started unless the antenna level is invalid.
		if (refreshThread == null && TestModeController.getInstance().isAntLevelInvalid()) {
			refreshThread = new BlinkThread(this);
			refreshThread.start();
		}
	}

	/**
	 * リフレッシュ用スレッドを停止する。
	 */
	public void stopBlink() {
		AppLog.logDebug("called.");
		if (refreshThread != null) {
			// The interrupt breaks the thread out of its sleep; clearing the field lets a later
			// startBlink start a new thread.
			refreshThread.interrupt();
			refreshThread = null;
		}
	}

	/**
	 * ON/OFFを切り替える
	 */
	void toggleBlink() {
		// Device info is reread on every tick, so a connection change shows within about a second.
		updateDeviceInfo();

		// Checked on every tick, so once the level becomes valid the number returns to the base
		// colour while the thread keeps running.
		boolean enabled = TestModeController.getInstance().isAntLevelInvalid();

		//
		// 切り替える
		//
		blinkOn = !blinkOn;
		if (enabled) {
			// Red and transparent alternate on each tick: about one second shown, one second
			// hidden.
			numberView.setTextColor(blinkOn ? Color.RED : Color.TRANSPARENT);
		} else {
			numberView.setTextColor(this.baseColor);
		}
	}

	/**
	 * 端末から取得した情報を更新する
	 */
	void updateDeviceInfo() {
		ConnectionState state = BTConnManager.getInstance().getState();
		// When not connected, both views are blanked rather than left showing old values.
		if (state.equals(ConnectionState.CONNECTED)) {
            String number = BTConnManager.getInstance().getConfSyncInfo().getTelNumber();
			String model = BTConnManager.getInstance().getConfSyncInfo().getModelName();

            numberView.setText(PhoneCallHelper.formatNumberForDisplay(number));
			modelView.setText(model);
		} else {
			numberView.setText("");
			modelView.setText("");
		}
	}

	/**
	 * 設定ファイルから読み込んだ情報を更新する。
	 */
	void updateSettingInfo() {
		// 設定ファイルの情報を表示する。
		String number = BluetoothStateManager.getInstance().getPhoneNumber();
		String model = BluetoothStateManager.getInstance().getDeviceModel();

		// The saved number goes through the same display formatting as the device number.
		settingNumberView.setText(PhoneCallHelper.formatNumberForDisplay(number));
		settingModelView.setText(model);
	}

}
