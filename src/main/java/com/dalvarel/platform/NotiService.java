/*
 * Posts scheduled reminder notifications. The first start that carries an info extra parses it
 * into notiData: entries are separated by # and fields by @, as day@hour@minute@text. Each start
 * with info then launches a thread that compares the current weekday, hour and minute with every
 * entry and shows a notification on a match. Per-entry flags keep an entry from firing twice and
 * are cleared once every entry of its kind has fired. The check runs once per start, so recurring
 * checks depend on the service being started repeatedly.
 */
package com.dalvarel.platform;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.format.Time;
import android.util.Log;

import com.dalvarel.yuqi.R;
import com.dalvarel.yuqi.SanGuoActivity;

@SuppressLint("NewApi")
public class NotiService extends Service {  
	private NotificationManager nm;
	
	/**
	 * day 0 marks a daily entry, and any other day is matched against Time.weekDay. isNoti and
	 * isEverydayNoti record that a weekly or daily entry has already fired.
	 */
	public class NotiData {
		public String info;		
		public boolean isNoti;
		public int  day;
		public int  hour;
		public int  minute;
		public boolean isEverydayNoti;
	}
	
	private Time time;
	
	/**
	 * Numbers of parsed daily and weekly entries, used to tell when every entry of a kind has
	 * fired.
	 */
	private int everyDayNotiCount,notiCount;
	private String info;
	private NotiData notiData[];

	
	public void onCreate() {  
		super.onCreate();  
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		time = new Time();
	}  
  
	public IBinder onBind(Intent intent) {  
		return null;  
	}  
  
	public void onStart(Intent intent, int startId) {  
		super.onStart(intent, startId);  
		
		if(intent != null) {
			info = intent.getStringExtra("info");
		}
		
		if(info != null) {
			
			Log.i("SanGuoActivity", "onStart info="+info);
			
			String entries[] = info.split("#");
			// Later info strings are ignored once notiData exists. For example,
			// 0@8@30@Morning#3@20@0@Raid gives one daily entry at 8:30 and one for Wednesdays at
			// 20:00.
			if(entries != null && entries.length >0 && notiData ==null) {
				notiData = new NotiData[entries.length];
				for(int i = 0; i < entries.length; i++) {
					notiData[i] = new NotiData();
					
					String fields[] = entries[i].split("@");
					if(fields != null && fields.length >0) {
						try {
							notiData[i].day = Integer.parseInt(fields[0]);
							notiData[i].hour = Integer.parseInt(fields[1]);
							notiData[i].minute = Integer.parseInt(fields[2]);
							notiData[i].info = fields[3];
						} catch (Exception e) {
							notiData[i].hour = -1;	//格式不对的条目从不通知
							continue;
						}
						
						if(notiData[i].day == 0) everyDayNotiCount ++;
						else notiCount ++;
					}
				}
			}
			
			new Thread(new Runnable() {
				public void run()
				{
					checkNotifications();
				}
			}).start();
		}
		
		
	}  
	
	private void checkNotifications()
	{
		// Values are compared exactly, so an entry fires only when a check happens within its
		// minute.
		time.setToNow();
		int day = time.weekDay; //星期四为4 ，星期天为0
		Log.i("EasyPay", " day="+day);
		int hour = time.hour;
		Log.i("EasyPay", " hour="+hour);
		int minute = time.minute;
		Log.i("EasyPay", " minute="+minute);
		
		
		int everyDayNotiIndex = 0;
		int notiIndex = 0;
		for(int i = 0; i < notiData.length; i++) {
			// The counters see flags set before this pass, so a kind is reset only on the pass
			// after its last entry fired. With one daily entry, the firing pass sees 0 of 1 and
			// the next pass sees 1 of 1 and clears it.
			if(notiData[i].isEverydayNoti) everyDayNotiIndex ++;
			if(notiData[i].isNoti) notiIndex ++;
			
			if(notiData[i].day > 0) {
				if(!notiData[i].isNoti) {
					//每周开始于周日【0】，结束于周六【6】
					if((notiData[i].day == day) && 
							(notiData[i].hour == hour) && (notiData[i].minute == minute)){
						notiData[i].isNoti = true;
						//通知
						showNotification(notiData[i].info) ;
					}
				}
			}
			else {
				if(!notiData[i].isEverydayNoti && (notiData[i].hour == hour) && (notiData[i].minute == minute)){
					notiData[i].isEverydayNoti = true;
					//通知
					showNotification(notiData[i].info) ;
				}
			}
		}
		
		if(everyDayNotiIndex >= everyDayNotiCount) {
			for(int i = 0; i < notiData.length; i++) {
				notiData[i].isEverydayNoti = false;
			}
		}
		
		if(notiIndex >= notiCount) {
			for(int i = 0; i < notiData.length; i++) {
				notiData[i].isNoti = false;
			}
		}
		
	}
	
	

	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	public void onDestroy() {  
		super.onDestroy();	
		
	}  
 
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	
	/**
	 * Every reminder uses id 1, so each one replaces the previous. Tapping opens the activity in a
	 * new or cleared task, and the PendingIntent is updated in place.
	 */
	private void showNotification(String contentTextInfo) {  
		Log.i("EasyPay", " showNotification="+contentTextInfo);
		
    	// 定义Notification的各种属性    
        Notification notification =new Notification(R.drawable.ic_launcher, "勇者斗恶魔", 	System.currentTimeMillis());  
        notification.flags |= Notification.FLAG_AUTO_CANCEL; //FLAG_AUTO_CANCEL	该通知能被状态栏的清除按钮给清除掉 
        //FLAG_NO_CLEAR	该通知不能被状态栏的清除按钮给清除掉 
        //FLAG_ONGOING_EVENT	通知放置在正在运行 
        //FLAG_INSISTENT	是否一直进行，比如音乐一直播放，知道用户响应    
        notification.defaults |= Notification.DEFAULT_SOUND;    

        Intent notificationIntent = new Intent(this, SanGuoActivity.class); //点击该通知后要跳转的Activity  
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,  PendingIntent.FLAG_UPDATE_CURRENT);    
        notification.setLatestEventInfo(this, "勇者斗恶魔", contentTextInfo, contentIntent);   
            // 把Notification传递给NotificationManager   
        nm.notify(1, notification);    
	}  

	
}
