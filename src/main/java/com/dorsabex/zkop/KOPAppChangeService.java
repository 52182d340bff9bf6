/*
 * Runs as a background service that listens for app click, start, close, install and uninstall
 * broadcasts, passes them to CountUtil and FileUtil, and also serves two local TCP ports. Port
 * 9876 serves one client at a time: startAppChangeListener accepts a connection, and its UpdateGo
 * worker answers line commands with a RETURNLIST of .png file names, then calls
 * startAppChangeListener again when the connection drops. Port 22737 is handled by
 * startKOPAppCloseService, whose CloseGo worker polls the shared static closename, written by the
 * close broadcast, and pushes each new name to the client. The static changeMsg, set through
 * setChangeMsg, makes the next heartbeat rebuild and resend the list.
 */
package com.dorsabex.zkop;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.dorsabex.zkop.global.Global;
import com.dorsabex.zkop.util.CountUtil;
import com.dorsabex.zkop.util.FileUtil;
import com.dorsabex.zkop.util.ThreadUtil;
import com.dorsabex.zkop.util.Util;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.List;

import org.json.JSONException;

public class KOPAppChangeService extends Service {

	/**
	 * Broadcast actions registered in onCreate; onReceive compares each incoming action against
	 * these strings.
	 */
	String PACKAGE_CLICK = "TianTian.StartpackageName.Broadcast";
	String PACKAGE_START = "TianTian.Startpackage.Broadcast";
	String PACKAGE_CLOSE = "TianTian.Closepackage.Broadcast";
	String PACKAGE_INSTALL_START = "TianTian.Startinstall.Broadcast";
	String PACKAGE_INSTALL_END = "TianTian.Endinstall.Broadcast";
	String PACKAGE_UNINSTALL_START="TianTian.Startuninstall.Broadcast";
	String APPINFO_FROM_LAUNCHER = "com.android.launcher.tools.receiver.StatisticsReceiver";
	
	static String TAG = "ZKOPAppChangeService";
	/**
	 * Set only by onDestroy; CloseGo loops check it on every pass, so it ends close-notification
	 * workers once the service is destroyed. UpdateGo does not read it.
	 */
	public volatile boolean exit = false;
	/**
	 * Volatile because it is written by setChangeMsg and read by UpdateGo threads; when it equals
	 * APP_SYNC_MSG, the next HEARTBEAT reply carries a fresh list and the value is reset to empty.
	 */
	private static volatile String changeMsg = "";
	public static String APP_SYNC_MSG = "sync_all";
	/**
	 * Holds the package name of the app that closed most recently, or the sentinel noChange when
	 * there is nothing to send; the receiver writes it and CloseGo reads and resets it.
	 */
	private static volatile String closename = "noChange";
	public static void setChangeMsg(String changeMsg) {
		KOPAppChangeService.changeMsg = changeMsg;
	}

	public static void setclosename(String closename) {
		KOPAppChangeService.closename = closename;
	}

	

	/**
	 * clientSocket is the current connection on port 9876 and closeSocket the current one on port
	 * 22737; mcloseThread is the CloseGo thread serving closeSocket.
	 */
	private Socket clientSocket;
	private Socket closeSocket = null;
	private ServerSocket closeserverSocket;
	private ServerSocket serverSocket = null;
	private Thread mcloseThread = null;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service cannot be bound, only started.
		return null;
	}

	private Context mContext;

	@Override
	public void onCreate() {
		mContext = this.getApplicationContext();

		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(this);

		try {
			// Opened before startAppChangeListener runs because that thread calls accept on
			// serverSocket directly; if binding fails, the error is only printed and startup
			// continues.
			serverSocket = new ServerSocket(9876); 
		} catch (IOException e1) {
			e1.printStackTrace();
		} 

		// icon data init.
		try {
			Log.w(TAG,"TEST1");
			// Refreshes the data before any client can ask for a list; failures are logged and do
			// not stop startup.
			Util.refreshJson(mContext);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Both listeners run on ThreadUtil threads, so onCreate returns without blocking on
		// accept.
		startAppChangeListener();
		startKOPAppCloseService();
		super.onCreate();
		FileUtil.CreateMap();
		
		// Seven filters, one action each, all delivered to mReceiver, which dispatches on the
		// action string; unregisterReceiver in onDestroy removes all of them together.
		IntentFilter mFilter1 = new IntentFilter();
		mFilter1.addAction(PACKAGE_START);
		registerReceiver(mReceiver, mFilter1);
		
		IntentFilter mFilter2 = new IntentFilter();
		mFilter2.addAction(PACKAGE_CLOSE);
		registerReceiver(mReceiver, mFilter2);
		
		IntentFilter mFilter3 = new IntentFilter();
		mFilter3.addAction(PACKAGE_CLICK);
		registerReceiver(mReceiver, mFilter3);
		
		IntentFilter mFilter4 = new IntentFilter();
		mFilter4.addAction(PACKAGE_INSTALL_START);
		registerReceiver(mReceiver, mFilter4);
		
		IntentFilter mFilter5 = new IntentFilter();
		mFilter5.addAction(PACKAGE_UNINSTALL_START);
		registerReceiver(mReceiver, mFilter5);
		
		IntentFilter mFilter6 = new IntentFilter();
		mFilter6.addAction(PACKAGE_INSTALL_END);
		registerReceiver(mReceiver, mFilter6);
		
		IntentFilter mFilter7 = new IntentFilter();
		mFilter7.addAction(APPINFO_FROM_LAUNCHER);
		registerReceiver(mReceiver, mFilter7);
		
	}
	
	/**
	 * Runs on the main thread; the branches are separate ifs, but only one can match because the
	 * action strings differ. Each branch expects the sender to supply extras, since getExtras is
	 * dereferenced directly.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();	
			Log.w(TAG,action);
			
			if(action.equals(PACKAGE_INSTALL_START)){
				Bundle bundle = intent.getExtras();
				String packageName = bundle.getString("packageName");
				String APPName = bundle.getString("labelName");
				CountUtil.Do(Global.FUN_ID_INSTALL,packageName,APPName,mContext);
			}
			
			if(action.equals(PACKAGE_INSTALL_END)){
				Bundle bundle = intent.getExtras();
				String packageName = bundle.getString("packageName");
				String APPName = bundle.getString("labelName");
				int returnCode = bundle.getInt("returnCode");
			}
			
			if(action.equals(PACKAGE_UNINSTALL_START)){
				Bundle bundle = intent.getExtras();
				String packageName = bundle.getString("packageName");
				// An uninstall is counted under the literal id "35", with no app name.
				CountUtil.Do("35",packageName,null,mContext);
			}
			
			if(action.equals(PACKAGE_CLICK)){
				
				Bundle bundle = intent.getExtras();
				String packageName = bundle.getString("packageName");
				// These two packages are counted under the Google Play click id and every other
				// package under the ordinary click id; for example, com.android.vending goes to
				// FUN_ID_GOOGLEPLAY_CLICK.
				if(packageName.equals("com.android.vending")||packageName.equals("com.google.android.gsf.login"))
				{
					CountUtil.Do(Global.FUN_ID_GOOGLEPLAY_CLICK,packageName,null,mContext);
				}
				else{
				CountUtil.Do(Global.FUN_ID_CLICK,packageName,null,mContext);	
				}
			}
			
			if(action.equals(PACKAGE_START)){
				Bundle bundle = intent.getExtras();
				String packageName = bundle.getString("packageName");
				String timestamp = bundle.getString("timestamp");
			
				// Starts of the same two packages are dropped entirely: they are neither counted
				// nor passed to CtrlMap.
				if(packageName.equals("com.android.vending")||packageName.equals("com.google.android.gsf.login")){
					return;
				}
				CountUtil.Do(Global.FUN_ID_START,packageName,null,mContext);
				// The timestamp extra is passed through as a string; the close branch makes the
				// matching CtrlMap call with the close id.
				FileUtil.CtrlMap(Global.FUN_ID_START,packageName,timestamp);
			}
			
			if(action.equals(PACKAGE_CLOSE)){
				Bundle bundle = intent.getExtras();
				String packageName = bundle.getString("packageName");
				String timestamp = bundle.getString("timestamp");
				
				// Publishing the name through closename is what hands it to the CloseGo thread; if
				// two closes arrive before CloseGo polls, only the latest name is sent.
				setclosename(packageName);
				FileUtil.CtrlMap(Global.FUN_ID_CLOSE,packageName,timestamp);
				
			}
			
			if(action.equals(APPINFO_FROM_LAUNCHER)){
				Bundle bundle = intent.getExtras();
			String StatisicsInfo = bundle.getString("StatisicsInfo");
			CountUtil.LauncherDo(StatisicsInfo);
		}	
		
	}
	};
	
	/**
	 * Runs the accept loop for port 22737 on a ThreadUtil thread; each new connection replaces the
	 * previous one, so only one client receives close notifications at a time.
	 */
	private void startKOPAppCloseService() {
		ThreadUtil.execute(new Runnable() {

			@Override
			public void run() {
				try {
					closeserverSocket = new ServerSocket(22737);

					while (true) {
						Socket sk = closeserverSocket.accept();
						// A freshly accepted socket always differs from closeSocket, so the old
						// socket is closed and its thread interrupted before the new one is
						// adopted. Closing the socket is what stops the old CloseGo, because that
						// loop catches the interrupt from sleep and keeps going.
						if (closeSocket != sk) {
							if (closeSocket != null) {
								Log.e(TAG, "close socket");
								closeSocket.close();
								closeSocket = null;
							}
							if (mcloseThread != null) {
								Log.e(TAG, "interrupt mcloseThread");
								mcloseThread.interrupt();
								mcloseThread = null;
							}
							closeSocket = sk;
						}
						Log.e(TAG, "before Connected!! " + closeSocket);
						CloseGo mcloseGO = new CloseGo(closeSocket);

						mcloseThread = new Thread(mcloseGO);
						mcloseThread.start();
						try {
							Thread.sleep(1L);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					// Any IOException, including the one accept throws after onDestroy closes
					// closeserverSocket, ends the loop and this thread.
					return;
				}
			}
		});
	}
	
	
	
	/**
	 * Accepts exactly one connection on port 9876, hands it to a new UpdateGo thread, and then the
	 * task ends; UpdateGo calls this method again when its connection drops, which is how the next
	 * client gets accepted.
	 */
	public void startAppChangeListener() {
		Log.e(TAG, "startAppChangeListener ");
		ThreadUtil.execute(new Runnable() {
			@Override
			public void run() {
				clientSocket = null;
				try {
					// Blocks until a client connects; once onDestroy closes serverSocket, accept
					// throws and no new worker starts.
					clientSocket = serverSocket.accept();
					UpdateGo changeGo = new UpdateGo(clientSocket);
					Thread listenerThread = new Thread(changeGo);
					listenerThread.start();
					Log.e(TAG, "listenerThread");
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					Thread.sleep(1L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		});
	}

	@Override
	public void onDestroy() {
		// Broadcasts are stopped first, then exit is raised for the CloseGo loops, then both
		// server sockets are closed so that any blocked accept throws and its thread finishes.
		unregisterReceiver(mReceiver);
		exit = true;
		try {
			serverSocket.close();
			closeserverSocket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}


	/**
	 * Polls roughly every millisecond instead of waiting for a signal; it stops when exit is set
	 * or its socket has been closed, either by the accept loop replacing it or by the
	 * SocketException branch below.
	 */
	class CloseGo implements Runnable {
		private Socket client;

		public CloseGo(Socket client) {
			this.client = client;
		}

		@Override
		public void run() {
			Log.e(TAG, "App run20");
			while (!exit) {
				if (client.isClosed()) {
					Log.e(TAG, "App Close client closed");
					break;
				} else {
					// Example: a close broadcast for com.example.app sets closename, so the next
					// pass writes those bytes in UTF-8 with no separator or newline and then
					// resets the value to noChange.
					if (!closename.equals("noChange")) {
						Log.e(TAG, "App Close");

						try {
							Log.e(TAG, closename);
							client.getOutputStream().write(closename.getBytes("UTF-8"));
							// Reset only after a successful write; on IOException the name is kept
							// and retried on the next pass.
							setclosename("noChange");
						}

						catch (SocketException e) {
							try {
								// Closing the socket makes isClosed true, so the next iteration
								// breaks out of the loop.
								client.close();
							} catch (IOException e2) {
								e2.printStackTrace();
							}
							e.printStackTrace();
							Log.e(TAG, "Connect retry!!  SocketException");
						} catch (IOException e) {
							e.printStackTrace();
							Log.e(TAG, "Connect retry!!  IOException");
						}
					}

					try {
						Thread.sleep(1L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}

	}

	class UpdateGo implements Runnable {
		private Socket client;

		public UpdateGo(Socket client) {
			this.client = client;
		}

		/**
		 * Lists only the .png files directly inside the fixed directory, creating the directory if
		 * it is missing. Returns null if the path is not a directory or listFiles fails, and the
		 * file order is whatever listFiles yields.
		 */
		private File[] getIconList() {
			final String dir = "/mnt/shared/UserData/Gadget";
			File file1 = new File(dir);
			if (!file1.exists()) {
				file1.mkdirs();
			}
			File[] fileList = null;
			if (file1.isDirectory()) {
				fileList = file1.listFiles(new FileFilter() {
					public boolean accept(File pathname) {
						if (pathname.getName().endsWith(".png")) {
							return true;
						}
						return false;
					}
				});
			}
			return fileList;
		}

		/**
		 * Saves icons only for apps that are neither system apps nor updated system apps; a
		 * failure for one package is logged and the loop moves on.
		 */
		private void initAllIcon() {
			List<ResolveInfo> appList = Util.getUserApp(mContext);
			
			for (ResolveInfo ri : appList) {
					if ((ri.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0
							&& (ri.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) {
						try {
						Log.e(TAG, "saveIcon " + ri.activityInfo.packageName);
						Util.saveIcon(ri.activityInfo.packageName,mContext.getPackageManager());
						} catch (IOException e) {
							e.printStackTrace();
						}
					} 
				}
		}

		@Override
		public void run() {
			BufferedReader reader = null;
			InputStream is = null;
			OutputStream os = null;
			try {
				is = client.getInputStream();
				os = client.getOutputStream();
				// Each command is one line read as GBK text; replies are written with the platform
				// default charset and each ends in a newline.
				reader = new BufferedReader(new InputStreamReader(is, "GBK"));
				while (true) {
					String msg = reader.readLine();
					// A line that matches none of the prefixes below gets this default reply.
					String sendBack = "ByeBye Baby\n";
					String packageName = "";
					// readLine returns null when the peer closes the connection; turning that into
					// an EOFException routes it to the reconnect branch.
					if (msg == null)
						throw new EOFException();
					else if (msg.startsWith("LIST:")) {
						try {
							Log.w(TAG,"TEST3");
							Util.refreshJson(mContext);
						} catch (Exception e) {
							e.printStackTrace();
						}

						/**
						 * 传送list出去
						 */
						File[] iconName = getIconList();
						// Reply format: RETURNLIST, then ":name" for each file, then a newline;
						// for example, files a.png and b.png give RETURNLIST:a.png:b.png.
						StringBuilder sb = new StringBuilder("RETURNLIST");
						for (File fd : iconName) {
							sb.append(":" + fd.getName());
						}
						sb.append("\n");
						sendBack = sb.toString();
						// end
					} else if (msg.startsWith("INITLIST:")) {
						try {
							Util.refreshJson(mContext);
						} catch (IOException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						//开始新的初始化
						//保存图片到内存
						initAllIcon();
						

						/** 传送list出去 **/
						File[] iconName = getIconList();
						StringBuilder sb = new StringBuilder("RETURNLIST");
						for (File fd : iconName) {
							sb.append(":" + fd.getName());
						}
						sb.append("\n");
						sendBack = sb.toString();

						// end
					} else if (msg.startsWith("HEARTBEAT:")) {
						sendBack = "HEARTBEAT:Hello tommrow\n";
						// A heartbeat normally gets the fixed reply; while a sync is pending, the
						// reply is replaced by a full list and changeMsg is cleared, so each
						// setChangeMsg call produces one resend.
						if (changeMsg.equals(APP_SYNC_MSG)) {
							try {
								Util.refreshJson(mContext);
							} catch (IOException e) {
								e.printStackTrace();
							} catch (JSONException e) {
								e.printStackTrace();
							}
							//保存图片到内存
							initAllIcon();                    
							/** 传送list出去 **/
							File[] iconName = getIconList();
							StringBuilder sb = new StringBuilder("RETURNLIST");
							for (File fd : iconName) {
								sb.append(":" + fd.getName());
							}
							sb.append("\n");
							sendBack = sb.toString();
							changeMsg = "";
							// end
						} 
						// 如果在connect期间有ApplicaionChange事件产生，则传输
						// 接受心跳消息
					}
					Log.e(TAG, packageName);
					Log.e(">>>>", "sendBack  :" + sendBack);
					os.write(sendBack.getBytes());
				}
			} catch (SocketException e) {
				// If the connection fails.
				try {
					// Closes the connection and calls startAppChangeListener so that port 9876
					// accepts the next client; the EOF branch below does the same.
					client.close();
					os.close();
					is.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				startAppChangeListener();
				Log.w(TAG, "Catch SocketException");
				e.printStackTrace();
			}catch (EOFException e) {
				// If the connection fails.
				try {
					client.close();
					os.close();
					is.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				startAppChangeListener();
				Log.w(TAG, "Catch EOFException");
				e.printStackTrace();
			} catch (IOException e) {
				// Other IOExceptions are only logged; unlike the two branches above, they do not
				// call startAppChangeListener.
				e.printStackTrace();
			} finally {
				// Runs after every branch, so the socket and streams are closed a second time
				// after the reconnect branches; closing an already closed socket has no effect.
				Log.w(TAG, "socket.close");
				try {
					client.close();
					os.close();
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void sendIconToLocal(String action, String packageName) {

	}
}
