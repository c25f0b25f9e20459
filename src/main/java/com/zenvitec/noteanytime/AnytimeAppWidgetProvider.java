package com.zenvitec.noteanytime;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class AnytimeAppWidgetProvider extends AppWidgetProvider
{
	///////////////////////////////////////////////////////////////////////////////
	// override
	///////////////////////////////////////////////////////////////////////////////
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    	super.onUpdate(context, appWidgetManager, appWidgetIds);
    	
        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int appWidgetId : appWidgetIds) {
        	// Every widget gets the same service intent; the widget ID reaches items only through
        	// the click template.
        	Intent appWidgetServiceIntent = new Intent(context, AnytimeAppWidgetService.class);
        	
            // Get the layout for the App Widget
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget_main);
            
            // グリッドビューのアダプター設定
            views.setRemoteAdapter(R.id.widget_shortcuts, appWidgetServiceIntent);

            // サービスで使用する template の設定
            setItemTemplateIntent(context, appWidgetId, views);
            
            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    // private
    ///////////////////////////////////////////////////////////////////////////////
	// サービスで使用する template の設定
    private void setItemTemplateIntent(Context context, int appWidgetId, RemoteViews views) {
    	// サービスでのグリッドビューの表示はアプリ本体とは別プロセスのため直接起動はできない。
    	// そのため PendingIntentTemplate を使用して、ウィジェットが押下された時に
    	// 後で起動できるようにする。
    	
		PendingIntent templateIntent = PendingIntent.getActivity(
    			context,
    			appWidgetId,// この ID を request code にいれる事で一意に Intent が決まる
    			ShortcutManager.getTemplateIntent(context, appWidgetId),
    			// Mutable, because each item's fill-in intent is merged into it (required from Android 12).
    			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		
		// Each item supplies a fill-in intent that is merged into this template when tapped.
		views.setPendingIntentTemplate(R.id.widget_shortcuts, templateIntent);
    }

	///////////////////////////////////////////////////////////////////////////////
	// static
	///////////////////////////////////////////////////////////////////////////////
    // ウィジェットの更新
    public static void notifyUpdate(Context context)
    {
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		int[] widgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, AnytimeAppWidgetProvider.class));
    	// Makes each widget's factory run onDataSetChanged and reload its items.
    	widgetManager.notifyAppWidgetViewDataChanged(widgetIds, R.id.widget_shortcuts);
    }
    
    // ウィジェットが存在しているかどうか
    public static boolean isWidgetExist(Context context)
    {
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		int[] widgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, AnytimeAppWidgetProvider.class));
		// True as soon as any instance of this provider is placed on the home screen.
		return (widgetIds.length > 0);
    }
}
