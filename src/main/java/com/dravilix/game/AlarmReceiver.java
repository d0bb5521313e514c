/*
 * Turns a broadcast into a status-bar notification. It reads the message, title, tag and target
 * activity from the intent's extras, looks up that activity's icon, and builds a back-stack
 * PendingIntent that reopens the activity with the same tag. Any exception along the way is
 * printed and the broadcast produces no notification.
 */
package com.dravilix.game;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;

public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String message = intent.getStringExtra("message");
			String title = intent.getStringExtra("title");
			// A missing tag extra arrives as 0, and that 0 is passed on to the reopened activity.
			long tag = intent.getLongExtra("tag", 0);
			String packageName = intent.getStringExtra("packageName");
			String className = intent.getStringExtra("className");
			
			int iconResource = getIconResource(context, packageName, className);
			
			Intent resultIntent = new Intent();
			resultIntent.setClassName(packageName, className);
			resultIntent.putExtra("tag", tag);
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			// Class.forName throws when className cannot be loaded, which lands in the catch, so
			// no notification is shown; otherwise the activity's declared parents become the back
			// stack.
			stackBuilder.addParentStack(Class.forName(className));
			stackBuilder.addNextIntent(resultIntent);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent
			// and replaces its extras, so the most recent tag is the one delivered.
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

			// Construct the notification
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			Notification notification = builder.setContentTitle(title)
					.setContentText(message).setSmallIcon(iconResource)
					.setTicker(message).setContentIntent(resultPendingIntent).build();

			// Send the notification
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	        // Every notification uses id 0, so a new alarm replaces the one already shown instead
	        // of adding a second.
	        notificationManager.notify(0, notification);
		}
		catch (Exception exception) {
			exception.printStackTrace();
		}
	}
	
	/**
	 * Returns 0 when the component cannot be resolved; the exception is printed rather than
	 * thrown, so the notification is still built.
	 */
	int getIconResource(Context context, String packageName, String className) {
		int iconResource = 0;
		try {
			PackageManager packageManager = context.getPackageManager();
			ComponentName componentName = new ComponentName(packageName, className);
			ActivityInfo activityInfo = packageManager.getActivityInfo(componentName, 0);
			iconResource = activityInfo.getIconResource();
		}
		catch (Exception exception) {
			exception.printStackTrace();
		}
		return iconResource;
	}
}
