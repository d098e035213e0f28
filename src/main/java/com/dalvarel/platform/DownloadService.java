/*
 * Downloads a set of resource files over HTTP into a local directory and shows progress in a
 * status-bar notification. One worker thread fetches file_list.txt and fills fileList. A second
 * thread calls update() every 50 ms, and update() moves the volatile status through the request,
 * read-chunk and end-of-file steps for one file at a time. Progress, failure and success are
 * posted to a Handler, which updates notification 1 and stops the service. client/bp.dat records
 * the file in progress so a later run can resume there, and on success the list and build time are
 * saved.
 */
package com.dalvarel.platform;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.dalvarel.yuqi.R;
import com.dalvarel.yuqi.SanGuoActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

public class DownloadService extends Service{
	public void onCreate() {  
		super.onCreate();	
		createNotification();
	}  
  
	public IBinder onBind(Intent intent) {  
		return null;  
	}  
  
	public void onDestroy() {  
		super.onDestroy();
		// Clearing the flag ends the polling loop started in start().
		isRunning = false;
	}

	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	public void onStart(Intent intent, int startId) {  
		super.onStart(intent, startId);

		// A second start while a download is active is ignored. When the intent is null, the
		// extras from the previous start are reused, because these fields are only overwritten
		// here.
		if(!isRunning) {
			if(intent != null) {
				// Remote paths are built by plain concatenation of URL, the directory extra and
				// the file name, so each part must carry its own separators.
				fileUrl = intent.getStringExtra("URL");
				serverFileListDir = intent.getStringExtra("ServerFileListDir");
				serverFileDir = intent.getStringExtra("ServerFileDir");
				// Local names are appended to SDDir directly, e.g. /sdcard/game/ plus
				// client/bp.dat gives /sdcard/game/client/bp.dat.
				fileDir = intent.getStringExtra("SDDir");
				buildTime = intent.getStringExtra("BuildTime");
				Log.d(TAG, "fileUrl=" + fileUrl);
				Log.d(TAG, "serverFileListDir=" + serverFileListDir);
				Log.d(TAG, "serverFileDir=" + serverFileDir);
				Log.d(TAG, "fileDir=" + fileDir);
				Log.d(TAG, "buildTime=" + buildTime);
			}
			start();
		}
	}
	
	
	
	private static String TAG = "DownloadService";
	/**
	 * 262144 bytes, the most read from the network on one polling tick into fileDataBuffer.
	 */
	private static int MAX_BYTE = 1024 * 256;
	
	/**
	 * States of the download state machine. update() acts only on REQ_FILE, SEND_FILE and
	 * SEND_FINISH. START waits for the list, and COMPLETE and NULL end the run.
	 */
	private static int STATUS_START = 1;	//从服务器下载文件列表
	private static int STATUS_REQ_FILE = 2;	//请求服务器上的一个文件
	private static int STATUS_SEND_FILE = 3;	//获取文件的数据
	private static int STATUS_SEND_FINISH = 4;	//结束一个文件
	private static int STATUS_COMPLETE = 5;	//结束全部文件
	private static int STATUS_NULL = 7;
	
	//存放一个文件数据的内存
	private byte[] fileDataBuffer = new byte[MAX_BYTE];
	//服务器上文件列表资源包地址
	private String fileUrl;
	//服务器上文件列表存放的地址
	private String serverFileListDir;
	//服务器上文件存放的地址
	private String serverFileDir;
	//要下载的文件列表, 每个文件的名字, md5字符串和长度
	private FileListInfo[] fileList;
	//下载的文件总数量
	private String fileNumber;
	//网络返回的IO流
	private InputStream httpInputStream;
	//手机本地存放资源文件的地址
	private String fileDir;
	/**
	 * Written verbatim to client/build.dat once every file has arrived.
	 */
	private String buildTime;
	
	//当前状态
	private volatile int status;
	//当前正在下载的是第几个文件
	private int currentFileIndex;
	//当前正在下载的文件已接收的大小
	private int currentFileSize;
	//当前已经下载的数据量
	private int currentSendSize;
	//正在下载的文件名字
	private String currentSendFileName;
	//客户端文件的流
	private FileOutputStream currentFileStream;		//长时间占用文件资源
	
	//需要下载的总数据量
	private int totalSendSize;
	/**
	 * Counts consecutive size mismatches and is reset by any file whose size matches.
	 */
	private int errorCount = 0;
	
	/**
	 * Set by updateFile after a size mismatch, so handlerEndSendFile requests the same index again
	 * instead of moving on.
	 */
	private boolean isDownloadAgain;
	/**
	 * Read by the polling loop and written from the worker, polling and handler threads.
	 */
	private volatile boolean isRunning;
	/**
	 * Timestamps that limit progress messages to one per second and breakpoint saves to one per
	 * ten seconds in updateFile.
	 */
	private long startTime = System.currentTimeMillis();
	private long saveTime = System.currentTimeMillis();
	
	/**显示进度的通知跳转间*/
	private Intent updateIntent;
	/**显示进度的通知跳转条*/
	private PendingIntent updatePendingIntent;
	/**显示进度的通知对象*/
	private Notification updateNotification;
	private NotificationManager updateNotificationMgr;
	/**
	 * Guards createNotification so the notification objects are built only once.
	 */
	private boolean isFirstNoti;  //是否第一次下载，即第一次显示通知条

	/**显示进度文字抬头*/
	private String progressTitle = "玉契OL---安装游戏资源";
	/**显示进度失败的文字抬头*/
	private String failTitle = "玉契OL---安裝失败";
	
	/**
	 * Created with the service, so messages run on the looper of the thread that constructed it,
	 * not on the download threads. Every case reuses notification id 1.
	 */
	private Handler handler = new Handler() {
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what) {
			case DOWNLOAD_RUNNING:		// 更新进度条
				final float bytesPerMB = 1048576f;
				// Sizes are shown in megabytes with two decimals, e.g. 3145728 of 20971520 bytes
				// gives 3.00M/20.00M. arg1 carries the percentage computed in updateFile.
				float currentMB = currentSendSize / bytesPerMB;
				float totalMB = totalSendSize / bytesPerMB;
				updateNotification.setLatestEventInfo(DownloadService.this, progressTitle, "正在下载: " + msg.arg1 +"%    "+
						String.format("%.2f", currentMB)+"M/"+String.format("%.2f", totalMB)+"M"
						, updatePendingIntent);
				updateNotificationMgr.notify(1, updateNotification);
				break;
			case DOWNLOAD_FAIL:
				updateNotification.setLatestEventInfo(DownloadService.this, failTitle, "请检查网络或者储存卡的容量！", updatePendingIntent);
				updateNotificationMgr.notify(1, updateNotification);
				Toast.makeText(DownloadService.this, "玉契OL安装失败！", Toast.LENGTH_LONG).show();
				stopSelf();
				break;
			case DOWNLOAD_SUCCESS:
				// Writes build.dat and fl.dat and removes bp.dat before the notification is made
				// auto-cancel and pointed at the activity.
				handlerFinish();
				updateNotification.flags |= Notification.FLAG_AUTO_CANCEL;
				updatePendingIntent = PendingIntent.getActivity(DownloadService.this, 0, updateIntent, 0);
				updateNotification.setLatestEventInfo(DownloadService.this, progressTitle, "完成下载: 100%", updatePendingIntent);
				updateNotificationMgr.notify(1, updateNotification);
				Toast.makeText(DownloadService.this, "安裝完成！欢迎进入玉契OL的游戏世界！", Toast.LENGTH_LONG).show();
				isRunning = false;
				stopSelf();
				break;
			default:
				stopSelf();
				break;
			}
		}
	};

	private static final int DOWNLOAD_RUNNING = 1;
	private static final int DOWNLOAD_FAIL = 2;
	private static final int DOWNLOAD_SUCCESS = 3;
	
	/**
	 * Resets the error count and state, then starts two threads. One downloads and parses the list
	 * and moves status to REQ_FILE. The other calls update() every 50 ms until isRunning turns
	 * false, whether through success, failure or onDestroy.
	 */
	private void start() {
		isRunning = true;
		errorCount = 0;
		status = STATUS_START;
		new Thread(new Runnable() {
			public void run() {
				reqFileList();
			}
		}).start();

		new Thread(new Runnable() {
			public void run() {
				while(isRunning) {
					update();
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	
	/**
	 * Runs one step per call. While status is START, COMPLETE or NULL nothing happens, so the loop
	 * idles until the list thread or an error changes status.
	 */
	private void update() {
		if(status != STATUS_START) {
			if(status == STATUS_REQ_FILE) {
				handlerReqSendFile();
			} else if(status == STATUS_SEND_FILE) {
				handlerSendFileData();
			} else if(status == STATUS_SEND_FINISH) {
				handlerEndSendFile();
			}
		}
	}

	private void reqFileList() {
		try {
			// The list holds the file count, the total byte count, then three lines per file:
			// name, md5 and size in bytes, e.g. 2, 300, a.bin, md5, 100, b.bin, md5, 200.
			String name = fileUrl + serverFileListDir + "file_list.txt";
			Log.d(TAG, "FileListName=" + name);
			URL url = new URL(name);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			InputStream inputStream = conn.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
			Vector<String> lines = new Vector<String>();
			while((name = br.readLine()) != null) {
				lines.add(name);
			}
			
			fileNumber = lines.elementAt(0);
			Log.d(TAG, "fileNumber=" + fileNumber);
			// fileNumber stays text because handlerFinish writes it back to fl.dat unchanged.
			totalSendSize = Integer.valueOf(lines.elementAt(1));
			Log.d(TAG, "totalSendSize=" + totalSendSize);
			fileList = new FileListInfo[Integer.parseInt(fileNumber)];
			int index = 2;
			for(int i = 0;i < fileList.length;i++) {
				fileList[i] = new FileListInfo();
				fileList[i].name = lines.elementAt(index);
				// Any of these aborts the whole list: a name whose canonical path falls outside
				// the local directory, a list too short for elementAt, or a count that is not a
				// number. All of them go to handlerError(false), which saves no breakpoint.
				if(!isInsideFileDir(fileList[i].name)) {
					throw new IOException("Invalid file name: " + fileList[i].name);
				}
				fileList[i].md5 = lines.elementAt(index + 1);
				fileList[i].size = lines.elementAt(index + 2);
				index += 3;
			}
			
			conn.disconnect();
			inputStream.close();
			br.close();
			currentSendSize = 0;
			currentFileIndex = 0;
			currentFileSize = 0;
			// readBreakPoint below replaces the index and byte count when client/bp.dat exists.
			status = STATUS_REQ_FILE;
			
			//查询断点记录
			readBreakPoint();
		} catch (Exception e) {
			e.printStackTrace();
			handlerError(false);
		}
	}
	
	/**
	 * Compares canonical paths. With the prefix /sdcard/game/, the name ../x resolves to
	 * /sdcard/x, which does not start with /sdcard/game/ and is rejected. Without a trailing
	 * separator the name is glued to the prefix, so /sdcard/game plus data.bin becomes
	 * /sdcard/gamedata.bin and is checked against the parent /sdcard/.
	 */
	private boolean isInsideFileDir(String name) throws IOException {
		String prefix = fileDir + "";
		File base = new File(prefix.length() == 0 ? "." : prefix).getCanonicalFile();
		File target = new File(new File(prefix.length() == 0 ? "." : prefix), name).getCanonicalFile();
		if(!prefix.endsWith("/") && !prefix.endsWith(File.separator) && prefix.length() > 0) {
			target = new File(prefix + name).getCanonicalFile();
			File parent = base.getParentFile();
			base = parent != null ? parent : base;
		}
		// A separator is appended to base before startsWith so that a sibling such as
		// /sdcard/gamex is not taken as inside /sdcard/game.
		return target.getPath().startsWith(base.getPath().endsWith(File.separator)
				? base.getPath() : base.getPath() + File.separator);
	}
	
	//先请求一个文件
	private void handlerReqSendFile() {
		// Opens the local file and the HTTP stream for fileList[currentFileIndex]. newFile
		// truncates any earlier partial copy, so each file is fetched from its first byte. A
		// failure in either call has already gone through handlerError(true).
		currentSendFileName = fileList[currentFileIndex].name;
		String localFileName = fileDir + currentSendFileName;
		newFile(localFileName);
		String remoteFileName = fileUrl + serverFileDir + currentSendFileName;
		httpInputStream = requestFile(remoteFileName);
		status = STATUS_SEND_FILE;
	}
	
	//处理文件数据
	private void handlerSendFileData() {
		boolean isend = true;
		int count;
		try {
			// A result of -1 or 0 counts as end of file and closes the stream, and updateFile is
			// still called so the size check runs. A read error closes the local file as failed
			// and skips the size check.
			count = httpInputStream.read(fileDataBuffer);
			if(count > 0) isend = false;
			else httpInputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			closeFile(true);
			return;
		}
		updateFile(fileDataBuffer, count, isend);
		if(!isend) {
			status = STATUS_SEND_FILE;
		} else {
			status = STATUS_SEND_FINISH;
		}
	}
	
	//结束一个文件
	private void handlerEndSendFile() {
		// After a mismatch the same index is requested again. Otherwise the index advances, and
		// once past the last entry success is posted and the polling loop is told to stop.
		if(isDownloadAgain) {
			isDownloadAgain = false;
			status = STATUS_REQ_FILE;
		} else {
			currentFileIndex++;
			status = STATUS_REQ_FILE;
			//所有文件接收完毕
			if(currentFileIndex >= fileList.length) {
				status = STATUS_COMPLETE;
				isRunning = false;
				sendMessage(DOWNLOAD_SUCCESS, 0);
			}
		}
	}
	
	
	/**
	 * Runs on the handler's thread after the last file. It writes the build time to
	 * client/build.dat, rewrites client/fl.dat in the same line format as file_list.txt, then
	 * deletes client/bp.dat. Any exception is swallowed, so a partial write is still followed by
	 * the success notification.
	 */
	private void handlerFinish() {
		try {
			String name = fileDir + "client/build.dat";
			File file = new File(name);
			if(file.exists()) {
				file.delete();
				file.createNewFile();
			}
			FileWriter fw = new FileWriter(name);
			fw.write(buildTime);
			fw.flush();
			fw.close();
			
			//资源更新成功之后, 保存当前的完整文件列表
			Vector<String> lines = new Vector<String>();
			lines.add(fileNumber);
			lines.add(String.valueOf(totalSendSize));
			for(int i = 0;i < fileList.length;i++) {
				lines.add(fileList[i].name);
				lines.add(fileList[i].md5);
				lines.add(fileList[i].size);
			}

			name = fileDir + "client/fl.dat";
			File fileListFile = new File(name);
			if(fileListFile.exists()) {
				fileListFile.delete();
				fileListFile.createNewFile();
			}

			FileWriter fileListWriter = new FileWriter(name);
			int len = lines.size();
			for(int i = 0;i < len;i++) {
				fileListWriter.write(lines.elementAt(i));
				fileListWriter.write("\n");
			}
			fileListWriter.flush();
			fileListWriter.close();

			//保存断点文件已经没有用了, 可以删除
			name = fileDir + "client/bp.dat";
			File breakfile = new File(name);
			if(breakfile.exists()) breakfile.delete();

		} catch (Exception e) {
		}
	}
	
	/**
	 * Stops the polling loop and parks the state machine at NULL, which update() ignores, then
	 * posts the failure. When isbreak is true, a resume point is saved first.
	 */
	private void handlerError(boolean isbreak) {
		if(isbreak) saveBreakPoint();
		isRunning = false;
		status = STATUS_NULL;
		sendMessage(DOWNLOAD_FAIL, 0);
	}
	
	//保存断点记录
	private void saveBreakPoint() {
		// Writes three lines to client/bp.dat: the current file name, its index and the bytes
		// finished before it. For example, 40000 sent with 15000 of the current file gives 25000.
		// Write errors are ignored.
		try {
			String name = fileDir + "client/bp.dat";
			File file = new File(name);
			if(file.exists()) {
				file.delete();
				file.createNewFile();
			}
			FileWriter fw = new FileWriter(name);
			fw.write(currentSendFileName);
			fw.write("\n");
			fw.write(String.valueOf(currentFileIndex));
			fw.write("\n");
			fw.write(String.valueOf(currentSendSize - currentFileSize));	//当前文件会重新下载, 不计入已下载量
			fw.flush();
			fw.close();
		} catch (Exception e) {}
	}
	
	//读取断点记录
	private void readBreakPoint() {
		try {
			String name = fileDir + "client/bp.dat";
			File file = new File(name);
			if(file.exists()) {
				FileReader fr = new FileReader(name);
				BufferedReader br = new BufferedReader(fr);
				currentSendFileName = br.readLine();
				currentFileIndex = Integer.parseInt(br.readLine());
				currentSendSize = Integer.parseInt(br.readLine());
				// The stored name takes precedence over the stored index: if the name appears at
				// another position, the index follows it. If the name is not found, the stored
				// index is kept.
				for(int i = 0;i < fileList.length;i++) {
					if(fileList[i].name.equals(currentSendFileName)) {
						if(currentFileIndex != i) currentFileIndex = i; //检测读取到的断点数据是否准确
						break;
					}
				}
				br.close();
				fr.close();
			}
		} catch (Exception e) {
			// Any read or parse error resets both counters to zero, so the download restarts from
			// the first file.
			currentFileIndex = 0;
			currentSendSize = 0;
		}
	}

	//请求下载文件(返回文件流)
	private InputStream requestFile(String filename) {
		// Returns null when the connection fails, after handlerError(true) has stopped the run.
		// Connect and read timeouts of 10 s bound each stall.
		InputStream inputStream = null;
		try {
			URL url = new URL(filename);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			inputStream = conn.getInputStream();
		} catch (Exception e) {
			e.printStackTrace();
			handlerError(true);
		}
		return inputStream;
	}

	//新建一个文件
	private void newFile(String filename) {
		// currentFileStream stays open across polling ticks until closeFile releases it.
		try {
			File file = new File(filename);
			if(file.exists()) {
				//先删除旧文件
				file.delete();
			}
			file.createNewFile();
			currentFileStream = new FileOutputStream(filename);
		} catch (Exception e) {
			e.printStackTrace();
			handlerError(true);
		}
	}
	/**
	 * Appends one chunk and updates both counters. On the end-of-file call it checks the received
	 * length against the listed size.
	 */
	private void updateFile(byte[] buffer, int len, boolean isend) {
		if(len > 0) {
			try {
				currentFileStream.write(buffer, 0, len);
				currentSendSize += len;
				currentFileSize += len;
				// Percentage of all files, e.g. 5242880 of 20971520 bytes gives 25, capped at 100.
				int count = (int)(((float)currentSendSize / totalSendSize) * 100);
				if(count > 100) count = 100;
				long now = System.currentTimeMillis();
				if((now - startTime) > 1000) {
					startTime = now;
					sendMessage(DOWNLOAD_RUNNING, count);
				}
				if((now - saveTime) > 10000) {
					saveTime = now;
					saveBreakPoint();
				}
			} catch (Exception e) {
				e.printStackTrace();
				closeFile(true);
			}
		}
		if(isend) {
			boolean iserror = false;
			// A mismatch removes this file's bytes from the running total and retries the file.
			// errorCount counts consecutive mismatches, so the first three retry and the fourth
			// fails the run with a breakpoint saved.
			if(currentFileSize != Integer.parseInt(fileList[currentFileIndex].size)) {
				currentSendSize -= currentFileSize;
				iserror = ++errorCount > 3;	//同一文件大小连续不符, 不再重新下载
				isDownloadAgain = !iserror;
			} else errorCount = 0;
			// Reset before closeFile so the next file, or the retry, counts from zero.
			currentFileSize = 0;
			closeFile(iserror);
		}
	}
	/**
	 * Flushes and releases the local stream. If iserror is true, or closing fails, the run ends
	 * through handlerError(true).
	 */
	private void closeFile(boolean iserror) {
		try {
			currentFileStream.flush();
			currentFileStream.close();
			currentFileStream = null;
			if(iserror) handlerError(true);
		} catch (Exception e) {
			handlerError(true);
		}
	}

	
	/**
	 * Hands what and arg1 to the handler, so the notification and Toast work happens on its
	 * thread.
	 */
	private void sendMessage(int what, int count) 
	{
		Message msg = handler.obtainMessage();
		msg.what = what;
		msg.arg1 = count;
		handler.sendMessage(msg);
	}

	/**
	 * Posts the initial 0% notification with id 1, which every later progress, failure and success
	 * update replaces. Its PendingIntent opens the activity.
	 */
	private void createNotification(){
		if(!isFirstNoti) {
			isFirstNoti = true;
			updateNotificationMgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			updateNotification = new Notification(R.drawable.ic_launcher2, "", System.currentTimeMillis());
			updateIntent = new Intent(this,  SanGuoActivity.class);
			updatePendingIntent = PendingIntent.getActivity(this, 0, updateIntent, 0);
			updateNotification.setLatestEventInfo(this, progressTitle, "正在下载: 0%", updatePendingIntent);
			updateNotificationMgr.notify(1, updateNotification);
		}
	}

	
	/**
	 * One entry of file_list.txt. size stays text and is parsed only when a file ends, and md5 is
	 * only copied back to fl.dat.
	 */
	public class FileListInfo {
		public String name;
		public String md5;
		public String size;
	}

}
