/*
 * Starts the app-change and top-app-change services and asks an FTP server to start. onReceive
 * does not check the action, so this happens for every broadcast delivered to it.
 */
package com.dorsabex.zkop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {
	String tag = "ZKOPBootReceiver";
	
	static final String ACTION_START_FTPSERVER = "be.ppareit.swiftp.ACTION_START_FTPSERVER";
	static final String ACTION_STOP_FTPSERVER = "be.ppareit.swiftp.ACTION_STOP_FTPSERVER";
	static final String FTPSERVER_STARTED = "be.ppareit.swiftp.FTPSERVER_STARTED";
	static final String FTPSERVER_STOPPED = "be.ppareit.swiftp.FTPSERVER_STOPPED";
	
    @Override
    public void onReceive(Context ctx, Intent intent) {
         Log.e(tag, ">>>>>>");
         
         Intent it = new Intent("appChangeService");
         it.setClass(ctx, KOPAppChangeService.class);
         ctx.startService(it);
         
         Intent it2 = new Intent("topAppChangeService");
         it2.setClass(ctx, KOPTopAppChangeService.class);
         ctx.startService(it2);
         
         // Only the start action is sent; the stop and status constants are not used here.
         Intent it3 = new Intent(ACTION_START_FTPSERVER);
         ctx.sendBroadcast(it3);
    }
}
