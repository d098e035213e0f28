/*
 * Schedules and cancels repeating AlarmManager starts of a service, passing a text payload as the
 * info extra.
 */
package com.dalvarel.platform;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class ServiceUtils {

	/**
     * 启动轮询服务
     * @param context
     * @param seconds 间隔秒数
     * @param cls
     * @param action
     */
	
	static AlarmManager manager;
    /**
     * The first alarm fires at the current elapsed time, then every seconds*1000 ms.
     * ELAPSED_REALTIME does not wake the device. With request code 0 and FLAG_UPDATE_CURRENT, an
     * existing matching PendingIntent gets the new extras, so a new info string applies to later
     * firings.
     */
    public static void startPollingService(Context context, int seconds,
                                            Class<?> cls, String action, String info) {
        //获取AlarmManager系统服务
        manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        //包装需要执行Service的Intent
        Intent intent = new Intent(context, cls);
        intent.putExtra("info", info);
        intent.setAction(action);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent,
        		PendingIntent.FLAG_UPDATE_CURRENT);

        //触发服务的起始时间
        long triggerAtTime = SystemClock.elapsedRealtime();

        //使用AlarmManger的setRepeating方法设置定期执行的时间间隔（seconds秒）和需要执行的Service       
        manager.setRepeating(AlarmManager.ELAPSED_REALTIME, triggerAtTime, seconds*1000, pendingIntent);
    }
    
    
    /**
     为了在设定了alarmmanager之后, 再停止service,
      这里采用了service的匹配intent的方式, 和startservice匹配的intent一样, 
      根据这个intent就可以匹配并停止alarmmanager
      * @param context
      */
    public static void stopPollingService(Context context, Class<?> cls, String action) {
        manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        //需要与startPollingService的Intent一致
        Intent intent = new Intent(context, cls);
        intent.setAction(action);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 
        			PendingIntent.FLAG_UPDATE_CURRENT);//service的flag

        //取消alarmmanager持有的pendingintent, 之后不会再定时启动service
        manager.cancel(pendingIntent);
    }
}
