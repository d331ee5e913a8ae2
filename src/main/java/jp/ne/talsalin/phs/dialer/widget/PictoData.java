/*
 * Holds the status the pictograms show and maps it to drawable ids for two image sets, one for the
 * in-app pictogram row and one for the widget. Each pair of getters shares one index function, so
 * both sets pick the same slot. The controller sets the public fields, and the views read the
 * getters. The Bluetooth, antenna, battery and center voicemail icons depend on btState; the
 * message, missed call and drive mode icons do not.
 */
package jp.ne.talsalin.phs.dialer.widget;

import static jp.ne.talsalin.phs.dialer.ConnectionState.*;

import com.prilevio.btrouter.CommonDefine;

import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.ConnectionState;

/**
 * Represents all pictogram icons and their state.
 */
public class PictoData {
	/**
	 * Indexed by bluetoothIconIndex: 0 off, 1 disconnected, 2 connecting, 3 connected, 4 connected
	 * while busy.
	 */
	static final int [] pictoBluetoothIcons = {
		R.drawable.picticon_bluetooth_off,
		R.drawable.picticon_bluetooth_cut,
		R.drawable.picticon_bluetooth_connecting,
		R.drawable.picticon_bluetooth_normal,
		R.drawable.picticon_bluetooth_weak,
	};
	static final int [] widgetBluetoothIcons = {
		R.drawable.widgeticon_bluetooth_off,
		R.drawable.widgeticon_bluetooth_cut,
		R.drawable.widgeticon_bluetooth_connecting,
		R.drawable.widgeticon_bluetooth_normal,
		R.drawable.widgeticon_bluetooth_weak,
	};
	/**
	 * Indexed by antLevel + 1, so slot 0 is reserved for the not-connected case; both antenna
	 * arrays are read with the same index, so they need the same length and order.
	 */
	static final int [] pictoAntennaIcons = {
		R.drawable.translucent, // Not Connected
		R.drawable.picticon_antenna0, // Level 0
		R.drawable.picticon_antenna1, // Level 1
		R.drawable.picticon_antenna2, // Level 2
		R.drawable.picticon_antenna3, // Level 3
		R.drawable.picticon_antenna3, // Level 3
		R.drawable.picticon_antenna4, // Level 4
		R.drawable.picticon_antenna4, // Level 4
	};
	static final int [] widgetAntennaIcons = {
		R.drawable.translucent, // Not Connected
		R.drawable.widgeticon_antenna0, // Level 0
		R.drawable.widgeticon_antenna1, // Level 1
		R.drawable.widgeticon_antenna2, // Level 2
		R.drawable.widgeticon_antenna3, // Level 3
		R.drawable.widgeticon_antenna3, // Level 3
		R.drawable.widgeticon_antenna4, // Level 4
		R.drawable.widgeticon_antenna4, // Level 4
	};
	/**
	 * Indexed by batLevel + 1; slot 0 shows nothing when the link is not connected or the level is
	 * out of range.
	 */
	static final int [] pictoBatteryIcons = {
		R.drawable.translucent,
		R.drawable.picticon_battery0, // Level 0
		R.drawable.picticon_battery1, // Level 1
		R.drawable.picticon_battery2, // Level 2
		R.drawable.picticon_battery3, // Level 3
		R.drawable.picticon_battery_charge, //Charging
	};
	static final int [] widgetBatteryIcons = {
		R.drawable.translucent,
		R.drawable.widgeticon_battery0, // Level 0
		R.drawable.widgeticon_battery1, // Level 1
		R.drawable.widgeticon_battery2, // Level 2
		R.drawable.widgeticon_battery3, // Level 3
		R.drawable.widgeticon_battery_charge, //Charging
	};
 	/**
 	 * Slot 1 is shown only while connected with hasCenterVm set, as messageCenterIndex decides.
 	 */
 	static final int [] pictoMessageCenterIcons = {
 		R.drawable.translucent,
 		R.drawable.picticon_message_center,
 	};
 	static final int [] widgetMessageCenterIcons = {
 		R.drawable.translucent,
 		R.drawable.widgeticon_message_center,
 	};
	static final int [] pictoMessageIcons = {
		R.drawable.translucent, // Not present
		R.drawable.picticon_message, // present
	};
	static final int [] widgetMessageIcons = {
		R.drawable.translucent, // Not present
		R.drawable.widgeticon_message, // present
	};
	static final int [] pictoMissedCallIcons = {
		R.drawable.translucent, // Not present
		R.drawable.picticon_missedcall, // present
	};
	static final int [] widgetMissedCallIcons = {
		R.drawable.translucent, // Not present
		R.drawable.widgeticon_missedcall, // present
	};
	static final int [] pictoDriveModeIcons = {
		R.drawable.translucent, // Not present
		R.drawable.picticon_drivemode, // present
	};
	static final int [] widgetDriveModeIcons = {
		R.drawable.translucent, // Not present
		R.drawable.widgeticon_drivemode, // present
	};

	/**
	 * Starts as DISABLED_BT, which no branch of bluetoothIconIndex matches, so the off icon shows
	 * until a state is set.
	 */
	public ConnectionState btState = DISABLED_BT;
	public byte antLevel;
	public byte batLevel;
	public boolean hasMessage;
	public boolean hasMissedCall;
	public boolean hasCenterVm;
	/**
	 * Values 1 and 2 show the drive mode icon; any other value hides it.
	 */
	public int mode;
	/**
	 * When true and connected, the Bluetooth icon switches to the weak variant; onConfSync in
	 * WidgetController clears it.
	 */
	public boolean busy;
	
	/**
	 * Any state other than the three checked, such as DISABLED_BT, falls to index 0. Example:
	 * CONNECTED with busy true gives 4, the weak icon.
	 */
	private int bluetoothIconIndex() {
		int index = 0;
		if (btState.equals(DISCONNECTED)) {
			index = 1;
		} else if (btState.equals(CONNECTING)) {
			index = 2;
		} else if (btState.equals(CONNECTED)) {
			index = busy ? 4 : 3;
		}
		return index;
	}
	
	/**
	 * Example: connected with antLevel 2, if 2 lies within the CommonDefine range, gives index 3,
	 * the level 2 image; a level outside the range or any unconnected state gives 0.
	 */
	private int antennaIconIndex() {
		return btState.equals(ConnectionState.CONNECTED) && antLevel>=CommonDefine.MIN_ANT_LEVEL && antLevel<=CommonDefine.MAX_ANT_LEVEL  ?
				antLevel + 1 : 0;
	}
	
	/**
	 * Same rule with the battery bounds: connected with batLevel 1 in range gives 2, the level 1
	 * image; otherwise 0.
	 */
	private int batteryIconIndex() {
		return btState.equals(CONNECTED) && batLevel>=CommonDefine.MIN_BAT_LEVEL && batLevel<=CommonDefine.MAX_BAT_LEVEL ?
				batLevel + 1 : 0;
	}
	
	public int getPictoBluetoothIcon() {
		return pictoBluetoothIcons[bluetoothIconIndex()];
	}

	public int getWidgetBluetoothIcon() {
		return widgetBluetoothIcons[bluetoothIconIndex()];
	}
	
	public int getPictoAntennaIcon() {
		return pictoAntennaIcons[antennaIconIndex()];
	}
	
	public int getWidgetAntennaIcon() {
		return widgetAntennaIcons[antennaIconIndex()];
	}
	
	public int getPictoBatteryIcon() {
		return pictoBatteryIcons[batteryIconIndex()];
	}

	public int getWidgetBatteryIcon() {
		return widgetBatteryIcons[batteryIconIndex()];
	}

	public int getPictoMessageCenterIcon() {
		return pictoMessageCenterIcons[messageCenterIndex()];
	}

	public int getWidgetMessageCenterIcon() {
		return widgetMessageCenterIcons[messageCenterIndex()];
	}

	/**
	 * hasCenterVm holds the center voicemail status; the drive mode icon is driven by mode instead.
	 */
	public int messageCenterIndex() {
		// Unlike the message and missed call icons, this one also hides when the link is not
		// connected.
		return btState.equals(CONNECTED) && hasCenterVm ? 1 : 0;
	}
	
	public int getPictoMessageIcon() {
		// Picks slot 1 or 0 straight from the flag, without checking the connection state.
		return hasMessage ? pictoMessageIcons[1] : pictoMessageIcons[0];
	}
	
	public int getWidgetMessageIcon() {
		return hasMessage ? widgetMessageIcons[1] : widgetMessageIcons[0];
	}
	
	public int getPictoMissedCallIcon() {
		return hasMissedCall ? pictoMissedCallIcons[1] : pictoMissedCallIcons[0];
	}
	
	public int getWidgetMissedCallIcon() {
		return hasMissedCall ? widgetMissedCallIcons[1] : widgetMissedCallIcons[0];
	}
	
	public int getPictoDriveModeIcon() {
		// Tests only for 1 or 2, so a mode such as 0 or 3 leaves the icon translucent.
		return (mode ==1 || mode==2) ? pictoDriveModeIcons[1] : pictoDriveModeIcons[0]; 		
	}
	
	public int getWidgetDriveModeIcon() {
		return (mode ==1 || mode==2) ? widgetDriveModeIcons[1] : widgetDriveModeIcons[0]; 
	}

	@Override
	public String toString() {
		// Prints flags as Y or N and the rest as raw values, in the order state, busy, antenna,
		// battery, center voicemail, message, missed call, mode.
		return new StringBuilder()
			.append("PictoData[")
			.append(btState).append(",")
			.append(busy? "Y" : "N").append(",")
			.append(antLevel).append(",")
			.append(batLevel).append(",")
			.append(hasCenterVm? "Y" : "N").append(",")
			.append(hasMessage? "Y" : "N").append(",")
			.append(hasMissedCall? "Y" : "N").append(",")
			.append(mode).append(",")
			.append("]").toString();
	}
}
