/*
 * Runs in the background and checks saved game preferences once a minute for areas whose timers
 * have run out, posting a notification when the app is not in front. A Timer fires on its own
 * thread and starts a new thread for getMessage. getMessage marks each finished area as notified
 * and hands the text to a Handler, whose handleMessage picks a label and calls inform. onDestroy
 * restarts the service.
 */
package com.ixratix.dstorm.localpush;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ixratix.dstorm.R;
import com.ixratix.dstorm.WeakWarrior2;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class TimerService extends Service {

	private static String TAG = "TimerService";
	
	/**
	 * Set in onCreate and refreshed by getMessage on a worker thread; handleMessage reads it to
	 * choose the label.
	 */
	private static String m_locale = "";
	private static String en_pushLabel = "Dragon Storm";
	private static String en_CompleteExpeditionMessage = "Your character has returned from an expedition!";
	private static String ko_pushLabel = "드래곤 스톰";
	private static String ko_CompleteExpeditionMessage = "탐험이 끝난지역이 있습니다! 확인해보세요";
	
	private NotificationManager _nm;
	private Timer mTimer;
	private TimerTask mTimerTask;
	/**
	 * Milliseconds; the first check runs one minute after onCreate and then every minute.
	 */
	private final int TIMER_DELAY = 60000;
	/**
	 * Incremented after each post so each notification gets a new id and does not replace the
	 * previous one.
	 */
	private int m_notificationId = 2313;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
    public void onCreate() {
        super.onCreate();
		m_locale = Locale.getDefault().getLanguage();
        Log.d(TAG, "========= oncreate start");
		_nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);  
        mTimer = new Timer();
        mTimerTask = new TimerTask() {
			@Override
			public void run() {
				runGetMessage();
			}
        };
        mTimer.schedule(mTimerTask, TIMER_DELAY, TIMER_DELAY);
    }
	
	private void runGetMessage() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				getMessage();
			}
		}).start();
	}
	
	private void getMessage() {
		SharedPreferences prefs = getSharedPreferences("Cocos2dxPrefsFile", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// A missing setting defaults to 1, so checks run unless another value was stored.
		if(prefs.getInt("SETTINGLOCALPUSHALLOW", 1) == 1)
		{
			m_locale = Locale.getDefault().getLanguage();
			// Current time in whole seconds; the stored last-time and remaining-time values are
			// compared against it directly.
			long iCurrentTime = System.currentTimeMillis() / 1000L;
			String pushMsg;
			if ("ko".equals(m_locale)) {
				pushMsg = ko_CompleteExpeditionMessage;
			}
			else {
				pushMsg = en_CompleteExpeditionMessage;
			}
			
			Log.d(TAG, "areas check...");
			String encCheck;
			int areaStatus;
			int areaRemainTime;
			int areaLastTime;
			// Area slots 0 to 9; keys are built from the index, e.g. AREA3_STATUS, AREA3_RT,
			// AREA3_LT and Area3NTShowed.
			for(int i = 0; i < 10; ++i)
			{
				areaStatus = prefs.getInt("AREA" + i + "_STATUS", -1);
		    	areaStatus = FUC_DECODING_INT(areaStatus);

				areaRemainTime = prefs.getInt("AREA" + i + "_RT", -1);
				areaLastTime = prefs.getInt("AREA" + i + "_LT", -1);
				boolean areaNoticeShowed = prefs.getBoolean("Area" + i + "NTShowed", false);
				// Only a decoded status of 1, a stored remaining time and no earlier notice
				// qualify; the flag prevents a repeat every minute.
				if(areaStatus == 1 && areaRemainTime != -1 && areaNoticeShowed == false) 
				{
					encCheck = "N";
					// Finished when elapsed seconds exceed the remaining time, e.g. last 1000,
					// remaining 600, now 1700: 600 < 700 gives Y.
					if(areaRemainTime < iCurrentTime - areaLastTime) {
						encCheck = "Y";
					}
					
					if(encCheck.equals("Y")) {
						Message msg = new Message();
						msg.getData().putString("content", pushMsg);
						// The Handler was created while the service was being constructed on the
						// main thread, so handleMessage runs there rather than on this worker
						// thread.
						handler.sendMessage(msg);
						editor.putBoolean("Area" + i + "NTShowed", true);
						// Committed at once so a later check or restart does not notify the same
						// area again.
						editor.commit();
					}
				}
			}
		}
	}
	
	
	
	Handler handler = new Handler() {
		  @Override
		  public void handleMessage(Message msg){
		    super.handleMessage(msg);
		    String pushLabel;
		    if ("ko".equals(m_locale)) {
				pushLabel = ko_pushLabel;
		    }
		    else {
		    	pushLabel = en_pushLabel;
		    }
		    inform(pushLabel, msg.getData().getString("content"));
		  }
		};
	
	private void inform(String label, String content) {    
				
        // Nothing is posted while this app's activity is on top of the current task.
        if(!isTopActivity(this)) {
        	Intent intent = new Intent(this, WeakWarrior2.class);
        	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	// Tapping opens WeakWarrior2; FLAG_UPDATE_CURRENT reuses the PendingIntent for request
        	// code 0 and updates it.
        	PendingIntent contentIntent = PendingIntent.getActivity(this,0,intent, PendingIntent.FLAG_UPDATE_CURRENT);
			Notification notification = new Notification.Builder(this)  
			.setSmallIcon(R.drawable.push_icon)  
			.setWhen( System.currentTimeMillis() )  
			.setContentTitle(label)  
			.setContentText(content)  
			.setContentIntent(contentIntent).getNotification();  
			// Auto-cancel removes the notification when tapped; defaults are set to lights only.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;  
			notification.defaults = Notification.DEFAULT_LIGHTS;  
			_nm.notify(m_notificationId, notification);
			m_notificationId++;		
        }
	} 
	
	protected boolean isTopActivity(Context context)
	{	
	    String packageName = "com.ixratix.dstorm";
	    ActivityManager activityManager = (ActivityManager)context.getSystemService(ACTIVITY_SERVICE);
	    // Only the most recent task is examined, comparing its top activity's package with this
	    // app's.
	    List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(1);
	    if(tasksInfo.size() > 0)
	    {
	   		if(packageName.equals(tasksInfo.get(0).topActivity.getPackageName()))
	        	return true;
	    }
	    
	    return false;
	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the minute timer, then starts the service again, so destroying it does not end
        // polling.
        mTimer.cancel();
        Intent s = new Intent(this, TimerService.class);
        startService(s);
    }
	
	public static boolean isServiceRun(Context context) {
		boolean isRun = false;
		
		ActivityManager manager = (ActivityManager)context.getSystemService(ACTIVITY_SERVICE);
		// Scans at most 30 running services for this class by its full name.
		List<ActivityManager.RunningServiceInfo> list = manager.getRunningServices(30);
		
		Iterator<ActivityManager.RunningServiceInfo> itr = list.iterator();
        while (itr.hasNext()) {
            ActivityManager.RunningServiceInfo service = itr.next();
            if (service.service.getClassName().equals("com.ixratix.dstorm.localpush.TimerService"))
            {
            	isRun = true;
            	break;
            }
        }
		
		return isRun;		
	}
	
	// Reverses the encoding applied to values stored in the preferences
	public int FUC_DECODING_INT(int Num)
	{
			// Integer division truncates: a stored 1053 gives 351 - 350 = 1, while the -1 default
			// gives 0 - 350 = -350, which never equals status 1.
			return (Num/3-350);
	}
}
