/*
 * Home screen widget provider that shows status icons and two shortcut buttons. onUpdate registers
 * this provider with WidgetController as the home refresher, and onDisabled removes it. Both
 * update paths build a fresh RemoteViews, fill the icons from WidgetController's pictoData, attach
 * the click PendingIntents and hand the views to AppWidgetManager. refresh pushes the views to
 * every placed instance, while onUpdate pushes them only to the ids it is given.
 */
package jp.ne.talsalin.phs.dialer.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.util.AppLog;
import jp.ne.talsalin.phs.dialer.util.IntentFactory;

/**
 * 電話機能をデスクトップに配置できるようにするクラス。Android端末のウィジェット管理機能の指定に従い実装している。
 * Androidのフレームワーク上では、このクラスが提供するメソッドを利用して、ウィジェットの更新処理を行う。
 */
public class DialerWidget extends AppWidgetProvider implements WidgetRefresher {

	/* (Non javadoc)
	 * @see jp.ne.talsalin.phs.dialer.widget.WidgetRefresher#refresh(android.content.Context)
	 */
	@Override
	public void refresh(Context context) {
		AppLog.logDebug("called.");
		
		// Updating by ComponentName reaches every placed instance of this widget without needing
		// their ids.
		final ComponentName serviceName = new ComponentName(context, DialerWidget.class);
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
		views = bindPictos(context, views);
		final AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		// A fresh RemoteViews replaces the widget's whole layout, so the click intents must be
		// attached on every rebuild or the buttons would lose them.
		bindPendingIntents(context, views);
		widgetManager.updateAppWidget(serviceName, views);
	}
	
	/**
	 * PendingIntentを設定する。
	 * @param context
	 * @param views
	 */
	void bindPendingIntents(Context context, RemoteViews views) {
		views.setOnClickPendingIntent(R.id.bPhone, IntentFactory.phoneAliasPendingIntent(context));
		
		views.setOnClickPendingIntent(R.id.bContacts, IntentFactory.contactsAliasPendingIntent(context));
	}
	
	/**
	 * 各種アイコンを設定する。
	 * @param context
	 * @param views
	 * @return
	 */
	RemoteViews bindPictos(Context context, RemoteViews views) {
		// Every icon resource id comes from the shared pictoData, so the widget shows the state
		// WidgetController last stored.
		final PictoData pictoData = WidgetController.getInstance().pictoData;
		AppLog.logDebug("pictoData = " + pictoData);
		views.setImageViewResource(R.id.ivPictoBluetooth, pictoData.getWidgetBluetoothIcon());
		views.setImageViewResource(R.id.ivPictoAntenna, pictoData.getWidgetAntennaIcon());
		views.setImageViewResource(R.id.ivPictoBattery, pictoData.getWidgetBatteryIcon());
		views.setImageViewResource(R.id.ivPictoDrivemode, pictoData.getWidgetDriveModeIcon());
		views.setImageViewResource(R.id.ivPictoMissedcall, pictoData.getWidgetMissedCallIcon());
		views.setImageViewResource(R.id.ivPictoVM, pictoData.getWidgetMessageIcon());
		views.setImageViewResource(R.id.ivPictoCenterVM, pictoData.getWidgetMessageCenterIcon());
		return views;
	}
	/* (Non-Javadoc)
	 * @see android.appwidget.AppWidgetProvider#onDeleted(android.content.Context, int[])
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		AppLog.logDebug("onDeleted called.");
	}

	/* (non-Javadoc)
	 * @see android.appwidget.AppWidgetProvider#onDisabled(android.content.Context)
	 */
	@Override
	public void onDisabled(Context context) {
		AppLog.logDebug("onDisabled called.");
		// Called when the last instance is removed; this removes the provider as
		// WidgetController's refresh target.
		WidgetController.getInstance().setHomeRefresher(null);
	}

	/* (non-Javadoc)
	 * @see android.appwidget.AppWidgetProvider#onEnabled(android.content.Context)
	 */
	@Override
	public void onEnabled(Context context) {
		AppLog.logDebug("onEnabled called.");
	}

	/* (Non-Javadoc)
	 * @see android.appwidget.AppWidgetProvider#onUpdate(android.content.Context, android.appwidget.AppWidgetManager, int[])
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		AppLog.logDebugWithArgs("onUpdate called.", appWidgetManager, appWidgetIds);
		// Registering here gives WidgetController a provider it can call refresh on when state
		// changes.
		WidgetController.getInstance().setHomeRefresher(this);
		
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
		views = bindPictos(context, views);
		bindPendingIntents(context, views);
		// Only the ids passed in are updated here, unlike refresh, which updates by component.
		appWidgetManager.updateAppWidget(appWidgetIds, views);
	}
}
