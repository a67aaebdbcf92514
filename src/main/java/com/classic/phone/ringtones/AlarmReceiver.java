/*
 * Handles the boot broadcast and this app's own alarm broadcast, whose action is the package name;
 * on boot it reschedules the alarm, and on the alarm it posts a notification, unlocks ringtones in
 * the shared list, stores the incremented counter under "Brojac" and schedules the next alarm.
 * Once the stored counter reaches MELODIES_COUNT, every broadcast is ignored.
 */
package com.classic.phone.ringtones;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

public class AlarmReceiver extends BroadcastReceiver {
	 
	int brojacNotifikacija;
		 
	   @Override
	   public void onReceive(Context context, Intent intent) { 
		   
		   // With nothing stored yet, the count starts at MELODIES_COUNT - FIRST_LOCKED_INDEX.
		   brojacNotifikacija = UIApplication.prefs.getInt("Brojac", UIApplication.MELODIES_COUNT - UIApplication.FIRST_LOCKED_INDEX);
		   		   
		   if(brojacNotifikacija <= UIApplication.MELODIES_COUNT - 1){
			   
			   boolean boot = intent.getAction().equalsIgnoreCase("android.intent.action.BOOT_COMPLETED");
		   
			   // Any action other than boot or the package name is dropped; matching ignores case.
			   if(!boot && !intent.getAction().equalsIgnoreCase(context.getPackageName())){
				   return;
			   }
			   
			   if(intent.getAction().equalsIgnoreCase("android.intent.action.BOOT_COMPLETED")){
				   if(brojacNotifikacija <= UIApplication.MELODIES_COUNT - 1){
						AlarmService service = new AlarmService(context);
					    service.stopAlarm();
						service.startAlarm();
				   }
				   
				   return;
			   }
			   else
				   if(intent.getAction().equalsIgnoreCase(context.getPackageName())){
					   
					   Intent notificationIntent = new Intent(context, MainActivity.class);
					   notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					   // The notification body and its action button share this PendingIntent, and
					   // both open MainActivity in a new, cleared task.
					   PendingIntent intentNotifikacije = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					   					   
					   NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					   
					   NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_launcher).setContentTitle(context.getString(R.string.notif_title)).setContentText(context.getString(R.string.notif_text)).setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL);
					   notificationBuilder.setContentIntent(intentNotifikacije);
					   notificationBuilder.addAction(R.drawable.ic_launcher, context.getString(R.string.notif_icon_text), intentNotifikacije);					   					   
					   				   						  
					   // The fixed id 1250 makes each new notification replace the previous one.
					   notificationManager.notify(1250,notificationBuilder.build());
					   
					   if(UIApplication.listOfRingtones != null && UIApplication.listOfRingtones.size() > 0 && UIApplication.listOfRingtones.size() <= UIApplication.MELODIES_COUNT){
						   
						   // Unlocks items 0 through brojacNotifikacija inclusive; a counter of 5
						   // unlocks six items.
						   for(int i = 0;i < brojacNotifikacija + 1;i++){
							   
							   RingtoneItem item = (RingtoneItem) UIApplication.listOfRingtones.get(i);
							   item.state = RingtoneItem.State.UNLOCKED;
						   } 
						   
						   // Refreshes the list on screen when MainActivity.cla is set.
						   if(MainActivity.cla != null){
							   MainActivity.cla.notifyDataSetChanged();
						   }
					   }
					   
					   AlarmService service = new AlarmService(context);
					   
					   brojacNotifikacija++;
					   
					   // A counter of MELODIES_COUNT - 1 becomes MELODIES_COUNT here, so no new
					   // alarm is set and later broadcasts fail the first check.
					   if(brojacNotifikacija <= UIApplication.MELODIES_COUNT - 1){
							
							service.stopAlarm();
							service.startAlarm();
					   }
					   
					   UIApplication.editor.putInt("Brojac", brojacNotifikacija);
					   UIApplication.editor.commit();
					   UIApplication.editor.apply();
					   
					   return;
				   }
		   }
	   }
}
