/*
 * Schedules one wakeup broadcast to AlarmReceiver, carrying the package-name action, after a delay
 * chosen from the current hour; stopAlarm cancels it.
 */
package com.classic.phone.ringtones;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import java.util.Calendar;

public class AlarmService {
	
	 public PendingIntent mAlarmSender;  
	 public Context context;
	 public AlarmManager am;
	 
	   public AlarmService(Context ctx) {
	       context = ctx;
	   }

	   public void startAlarm() {
	   	 	 	   
		   Calendar myCalendar = Calendar.getInstance(); // Get Current Time
		   myCalendar.add(Calendar.SECOND, 10);
	   
	       Intent alarm = new Intent(context, AlarmReceiver.class);
	       alarm.setAction(context.getPackageName());
	       mAlarmSender = PendingIntent.getBroadcast(context, 0, alarm, 0);
	       am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);	       
	       	       
	       long firstTime = SystemClock.elapsedRealtime();

	       int hours;
	       
	       int trenutniSati = myCalendar.get(Calendar.HOUR_OF_DAY);
	       
	       // The hour is taken 10 seconds ahead. At 08:xx the delay is 34 hours (18:xx next day),
	       // at 21:xx it is 14 hours (11:xx next day), and at 15:xx it is 24 hours.
	       if(trenutniSati < 10){
				   hours = 24 + 10;
			}
			else if(trenutniSati >= 20){
				   hours = 14;
			}
			else{
				   hours = 24;
			}
	       	       
	       firstTime += hours * 60 * 60 * 1000;

	       	       	
	       // From KitKat on, set may be deferred, so setExact keeps the chosen time.
	       if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
	    	   am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, mAlarmSender);   
	       else
	    	   am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, mAlarmSender);    
	   }

	   /**
	    * Clears its fields afterwards, so startAlarm must run to schedule again.
	    */
	   public void stopAlarm() {
	       am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	       am.cancel(mAlarmSender); 
	       mAlarmSender = null;
	       am = null;
	   }
}
