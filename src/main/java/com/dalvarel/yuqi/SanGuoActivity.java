/*
 * Bridges a Unity game to Android services. Its public methods, called from Unity, report device,
 * network, carrier and storage details, start a download service and notification polling, and
 * launch Alipay or UnionPay payments. Payment outcomes reach Unity through unityCallback, which
 * sends a "ret:msg:extra" string to the Control object's DeviceCallback method. The static orderID
 * is set by pay and read later by the payment thread and by both result paths, so it ties a
 * payment request to the outcome that is reported. Alipay results come back through mHandler on
 * the main thread, and UnionPay results arrive through onActivityResult.
 */
package com.dalvarel.yuqi;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.dalvarel.platform.DownloadService;
import com.dalvarel.platform.NotiService;
import com.dalvarel.platform.ServiceUtils;
import com.dalvarel.platform.pay.alipay.Result;
import com.unionpay.UPPayAssistEx;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;

public class SanGuoActivity extends UnityPlayerActivity
{
	/**
	 * Return codes from UPPayAssistEx.startPay; the two checked in unionPay trigger the plugin
	 * install prompt.
	 */
	private static final int PLUGIN_NOT_INSTALLED = -1;
    private static final int PLUGIN_VALID = 0;
    private static final int PLUGIN_NEED_UPGRADE = 2;
    /**
     * Message.what tag for the Alipay result string that the payment thread posts to mHandler.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_CHECK_FLAG = 2;

    /**
     * Replaced on every pay call, so a second pay before the first result arrives changes the id
     * that the success callbacks report.
     */
    public static String orderID;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
    } 
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Opens the given file path with an ACTION_VIEW intent typed as an Android package, which
	 * hands installation to the system installer.
	 */
	public void InstallClient(String file)  
	{  
	    Intent intent = new Intent(Intent.ACTION_VIEW);  
	    intent.setDataAndType(Uri.fromFile(new File(file)), "application/vnd.android.package-archive");  
	    startActivity(intent);  
	}
	
	public String GetOS(){
		return "1";
	}
	
	public String GetNetworkType(){
		ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		
		String info;
		// Wi-Fi is checked first, so when both links are up the result is WIFI. Any connected
		// mobile link is reported as GPRS, whatever its generation.
		if (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED) {
			info = "WIFI";
		} else if (mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) {
			info = "GPRS";
		} else {
			info = "NO-CONNECT";
		}
		return info;
	}
	
	public String Get3GType(){		
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);  
		int nettype = telephonyManager.getNetworkType();  
		String info = "";
		// Groups the telephony network types into labels. Any type not listed here, including an
		// unknown one, falls to the default TD_SCDMA.
		switch (nettype) {          
			case TelephonyManager.NETWORK_TYPE_GPRS:          
			case TelephonyManager.NETWORK_TYPE_EDGE:          
				info = "GSM";              
				break;          
			case TelephonyManager.NETWORK_TYPE_UMTS:          
			case TelephonyManager.NETWORK_TYPE_HSDPA:              
				info = "WCDMA";              
				break;          
			case TelephonyManager.NETWORK_TYPE_EVDO_0:          
			case TelephonyManager.NETWORK_TYPE_EVDO_A:              
				info = "CDMA2000";              
				break;          
			case TelephonyManager.NETWORK_TYPE_CDMA:              
				info = "CDMA";              
				break;          
			default:
				info = "TD_SCDMA";              
				break;      
		} 
		
		return info;
	}
	
	public String GetProvider(){
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        String imsi = telephonyManager.getSubscriberId();
		String info = "";
	    if(imsi == null){
	    	info = "未知运营商";
	    }
	    else{     
	      // Matches on the leading digits of the subscriber id and returns a fixed carrier label.
	      // A null id, or a prefix not listed here, gives the unknown-carrier label.
	      if(imsi.startsWith("46000") || imsi.startsWith("46002")){
	    	  info = "中国移动";
	      } 	      
	      else if(imsi.startsWith("46001")){
	    	  info = "中国联通";
	      } 
	      else if(imsi.startsWith("46003")){
	    	  info = "中国电信";
	      }
	      else{
	    	  info = "未知运营商";
	      }
	      }
	    return info;
	}
	
	public String GetArea(){
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		String countryIso = telephonyManager.getNetworkCountryIso();
		// A null or empty country code is replaced by a fixed placeholder, so this method never
		// returns null or an empty string.
		if(countryIso==null||countryIso.equals("")){
			countryIso="未知地区";
		}
		return countryIso;
	}
	
	public static void unityCallback(int ret,String msg,String extra) {
		// For example, ret 1, msg doPay and extra A17 give "1:doPay:A17". A receiver that splits
		// on colons sees extra fields if msg or extra contains a colon.
		String jdata = ret + ":" + msg + ":" + extra;
		UnityPlayer.UnitySendMessage("Control","DeviceCallback",jdata); 
	}
	
	public static void Debug(String msg){
		UnityPlayer.UnitySendMessage("Control","InterfaceDebug",msg); 
	}
	
	public boolean checkSDcard() {
        boolean flag = true;
        //true:可用
        //false:被USB共享
        String state = Environment.getExternalStorageState();
        // Only the shared state gives false. Unmounted or removed media still return true.
        if(state.equals(Environment.MEDIA_SHARED)) {
            flag = false;
        }
        return flag;
    }
	
	public String getSDcardDir() {
        boolean sdCardExist = Environment.getExternalStorageState()
                .equals(android.os.Environment.MEDIA_MOUNTED);// 判断sd卡是否存在
        String dir = null;
        if (sdCardExist) {
            dir = android.os.Environment.getExternalStorageDirectory().toString();
        }
        else
        {
        	// Fixed fallback returned when external storage is not mounted; whether this path
        	// exists is not checked.
        	dir = "/mnt/sdcard/";
        }
        
        return dir;
    }

	
	public boolean getWifiConnect() {
        ConnectivityManager manager = (ConnectivityManager) this
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.getState() == NetworkInfo.State.CONNECTED;
    }
	
	public void notiInfo(String info) {
        // A null info leaves any existing polling untouched. Otherwise the NotiService polling
        // under the "activity" tag is stopped and then started again with the new info.
        if (info != null) {
            ServiceUtils.stopPollingService(SanGuoActivity.this, NotiService.class,
                    "activity");
            ServiceUtils.startPollingService(SanGuoActivity.this, 20, NotiService.class,
                    "activity",info);
        }
    }
	
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // Result parses the raw string returned by PayTask.pay; only its resultStatus
                    // is used.
                    Result resultObj = new Result((String) msg.obj);
                    String resultStatus = resultObj.resultStatus;

                    // 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
                    
                    if (TextUtils.equals(resultStatus, "9000")) {
                    	unityCallback(1,"doPay",orderID);
                    } else {
                        // 判断resultStatus 为非“9000”则代表可能支付失败
                        // “8000”代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
                        if (TextUtils.equals(resultStatus, "8000")) {
                        	unityCallback(-1,"doPay","PAY_WAITING");
                        } else {
                            // 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
                        	unityCallback(-1,"doPay","PAY_USER_EXIT");
                        }
                    }
                    break;
                }  
                default:
                    break;
            }
        };
    };

	public void installService(String url, String serverFileListDir, String serverFileDir, String sdCardDir, String buildTime) {
		Log.d("SanGuoActivity", "installService");
		// Starts DownloadService with the URL, the two server directories, the storage directory
		// and the build time as string extras.
		Intent service = new Intent(this,DownloadService.class);
		service.putExtra("URL", url);
		service.putExtra("ServerFileListDir", serverFileListDir);
		service.putExtra("ServerFileDir", serverFileDir);
		service.putExtra("SDDir", sdCardDir);
		service.putExtra("BuildTime", buildTime);
		startService(service);
	}

	public void setServer(String host,String versionurl){
		
	}
	
	public void pay(int type, int money, String orderid,String desc) {
		Log.i("EasyPay","pay="+type+":"+money+":"+orderid);
		// Stored before dispatch because the payment code and the result handlers read it later. A
		// type other than 0 or 1 only records the id.
		orderID = orderid;
		if(type == 1) startUnionPay();
		else if(type == 0) startAliPay();
	}
	
	private void startAliPay(){
		// Posting to the main looper makes aliPay run on the UI thread, whatever thread pay was
		// called from.
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				aliPay();
			}
		});
		
	}
	
	private void aliPay(){
		// PayTask.pay blocks until the payment finishes, so it runs on a new thread. The thread
		// passes its result string to mHandler, tagged SDK_PAY_FLAG.
		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				PayTask alipay = new PayTask(SanGuoActivity.this);
				String result = alipay.pay(orderID);

				Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
				
			}	
		};
		
		Thread payThread = new Thread(payRunnable);
        payThread.start();
	 }
	
	private void startUnionPay(){
		// Runs unionPay on the main thread, which the AlertDialog it may build requires.
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				unionPay();
			}
		});
		
	}
	
	private void unionPay(){
		
		// Starts the payment with orderID. A return of PLUGIN_NEED_UPGRADE or PLUGIN_NOT_INSTALLED
		// shows a dialog whose confirm button starts the plugin install. Any other return does
		// nothing more here.
		int ret = UPPayAssistEx.startPay(SanGuoActivity.this, null, null, orderID, "00");
		Log.i("EasyPay"," startPay ret="+ret);
		if (ret == PLUGIN_NEED_UPGRADE || ret == PLUGIN_NOT_INSTALLED) {
            // 需要重新安装控件
            AlertDialog.Builder builder = new AlertDialog.Builder(SanGuoActivity.this);
            builder.setTitle("提示");
            builder.setMessage("需要安装银联安全支付控件，是否安装？");

            builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    UPPayAssistEx.installUPPayPlugin(SanGuoActivity.this);
                }
            });

            builder.setPositiveButton("取消",
                    new android.content.DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }

                    });
            builder.create().show();
		}
	}
	
    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
    	Log.i("EasyPay"," onActivityResult");
        // Every activity result is treated as a payment result, whatever its requestCode. Null
        // data is reported as PAY_USER_EXIT, "success" reports 1 with orderID, and "fail" and
        // "cancel" both report PAY_USER_EXIT.
        if(data == null){  
        	Log.i("EasyPay"," onActivityResult data=null");
        	unityCallback(-1,"doPay","PAY_USER_EXIT"); 
        }
        else{  
        String str = data.getExtras().getString("pay_result");  
        if(str.equalsIgnoreCase("success")){
        	Log.i("EasyPay"," onActivityResult success");
        	unityCallback(1,"doPay",orderID); 
        }  
        else if(str.equalsIgnoreCase("fail")){ 
        	Log.i("EasyPay"," onActivityResult fail");
        	unityCallback(-1,"doPay","PAY_USER_EXIT"); 
        }  
        else if(str.equalsIgnoreCase("cancel")){
        	Log.i("EasyPay"," onActivityResult cancel");
        	unityCallback(-1,"doPay","PAY_USER_EXIT"); 
        }  
        }          
}
    
    public void fbPlugins(String strID, String strType, String strData) { 
    	// Only writes a log line with the server id and the role id.
    	Log.i("SanGuo","fbPlugins----serverid="+strID+"-----roleid="+strType);
    }
    public void eventCount(String eventId, String strExdata){ 
    	// Only logs the event id.
    	Log.i("SanGuo","eventCount----event="+eventId);
    }
}
