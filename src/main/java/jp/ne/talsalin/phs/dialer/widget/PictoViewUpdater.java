/*
 * Draws the pictogram row inside an activity. The constructor looks up seven ImageViews once. Each
 * refresh copies the current PictoData from the WidgetController singleton into them, using the
 * in-app icon set.
 */
package jp.ne.talsalin.phs.dialer.widget;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.util.AppLog;

public class PictoViewUpdater implements WidgetRefresher {

	ImageView bluetoothIcon;
	ImageView antennaIcon;
	ImageView batteryIcon;
	ImageView driveModeIcon;
	ImageView missedCallIcon;
	ImageView voiceMailIcon;
	ImageView centerVoiceMailIcon;

	/**
	 * Must run after the activity's layout is set, since findViewById returns null for views not
	 * in the hierarchy; the cached views serve every later refresh.
	 */
	public PictoViewUpdater(Activity activity) {
		bluetoothIcon = (ImageView) activity.findViewById(R.id.ivPictoBluetooth);
		antennaIcon = (ImageView) activity.findViewById(R.id.ivPictoAntenna);
		batteryIcon = (ImageView) activity.findViewById(R.id.ivPictoBattery);
		driveModeIcon = (ImageView) activity.findViewById(R.id.ivPictoDrivemode);
		missedCallIcon = (ImageView) activity.findViewById(R.id.ivPictoMissedcall);
		voiceMailIcon = (ImageView) activity.findViewById(R.id.ivPictoVM);
		centerVoiceMailIcon = (ImageView) activity.findViewById(R.id.ivPictoCenterVM);
	}

	@Override
	public void refresh(Context context) {
		WidgetController controller = WidgetController.getInstance();
		PictoData pictoData = controller.pictoData;
		AppLog.logDebug("pictoData = " + pictoData);
		int bluetoothIconId = pictoData.getPictoBluetoothIcon();
		bluetoothIcon.setImageResource(bluetoothIconId);
	
		int antennaIconId = pictoData.getPictoAntennaIcon();
		antennaIcon.setImageResource(antennaIconId);
	
		int batteryIconId = pictoData.getPictoBatteryIcon();
		batteryIcon.setImageResource(batteryIconId);
	
		int driveModeIconId = pictoData.getPictoDriveModeIcon();
		driveModeIcon.setImageResource(driveModeIconId);
	
		int missedCallIconId = pictoData.getPictoMissedCallIcon(); 
		missedCallIcon.setImageResource(missedCallIconId);
	
		// This icon follows hasMessage, which reflects unplayed recordings.
		int voiceMailIconId = pictoData.getPictoMessageIcon();
		voiceMailIcon.setImageResource(voiceMailIconId);
		
		// This icon follows the hasCenterVm flag, while driveModeIcon above follows mode.
		int centerVoiceMailIconId = pictoData.getPictoMessageCenterIcon();
		centerVoiceMailIcon.setImageResource(centerVoiceMailIconId);
	}
}
