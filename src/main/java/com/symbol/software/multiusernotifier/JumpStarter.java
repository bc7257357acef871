/*
 * Relays multi-user broadcasts (mode change, login, logout) and boot completion to MainService,
 * but only while that service is not running. Each accepted action is turned into an explicit
 * start of MainService. The start intent carries a state code, plus the user name and login status
 * for login and logout events. Once MainService is up, its own receiver handles the same
 * multi-user actions, so this receiver covers only the events the service would otherwise miss.
 */
package com.symbol.software.multiusernotifier;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class JumpStarter extends BroadcastReceiver {
	//---------------------------------------------------------
	//	Global Variables
	//---------------------------------------------------------
	private final static String TAG = "NotifierJumpStarter";
	
	//---------------------------------------------------------
	//	Interface Methods
	//---------------------------------------------------------
	/**
	 * OVERRIDDEN METHOD
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		processIntent(context, intent);
	}
	
	//---------------------------------------------------------
	//	Class Methods
	//---------------------------------------------------------
	private void processIntent(Context context, Intent intent) {
		// The running check prevents a second path from handling the same broadcast. A running
		// service already receives these actions through its own dynamically registered receiver.
		if( !isNotifierServiceRunning(context) ) {
			String cmd = intent.getAction();
			if( cmd != null ) {
				if (cmd.equals("com.symbol.osx.MultiUserManagerService.MODE_CHANGE") ) {
					// Only modes 1 and 2 start the service; any other mode starts nothing.
					// STATE_NOT_ENABLED makes MainService call isMultiUserEnabled after connecting
					// and stop itself if that reports false.
					if( (intent.getExtras().getInt("com.symbol.osx.MultiUserManagerService.MODE") == 1) || (intent.getExtras().getInt("com.symbol.osx.MultiUserManagerService.MODE") == 2) ) {
						// Only startup the service if the mode change is to multi-user is explicitly enabled 
						sendServiceIntent(context, intent, MainService.STATE_NOT_ENABLED);
					}
				}
				else if (cmd.equals("com.symbol.osx.MultiUserManagerService.LOGOUT") ) {
					sendServiceIntent(context, intent, MainService.STATE_LOGOUT_OCCURED);
				}
				else if (cmd.equals("com.symbol.osx.MultiUserManagerService.LOGIN") ) {
					sendServiceIntent(context, intent, MainService.STATE_LOGIN_OCCURED);
				}
				else if (cmd.equals("android.intent.action.BOOT_COMPLETED")) {
					// After boot, the service starts with STATE_BOOTED and likewise exits unless
					// the manager reports multi-user enabled.
					sendServiceIntent(context, intent, MainService.STATE_BOOTED);
				}
			}
		}
	}
	
	private void sendServiceIntent(Context context, Intent receivedIntent, int state) {
		Intent serviceIntent = new Intent();
		serviceIntent.setAction(MainService.ACTION_NOTIFIER_SERVICE);
		// MainService reads this back from mInitialIntent in placeForegroundNotification and
		// replays it through adjustForMissedState once the manager connection exists.
		serviceIntent.putExtra(MainService.EXTRA_LAST_STATE, state);
		String userName;
		boolean logSuccess;
		switch(state) {
			case MainService.STATE_LOGOUT_OCCURED:
				userName = receivedIntent.getExtras().getString("com.symbol.osx.MultiUserManagerService.USERNAME");
				// A missing name is forwarded as an empty string rather than null.
				if( userName == null ) {
					userName = "";
				}
				serviceIntent.putExtra(MainService.EXTRA_INITIAL_USERNAME, userName);
			break;
			case MainService.STATE_LOGIN_OCCURED:
				userName = receivedIntent.getExtras().getString("com.symbol.osx.MultiUserManagerService.USERNAME");
				// When the broadcast carries no status, false is used, so the replayed
				// notification shows a failed login.
				logSuccess = receivedIntent.getExtras().getBoolean("com.symbol.osx.MultiUserManagerService.STATUS", false);
				if( userName == null ) {
					userName = "";
				}
				serviceIntent.putExtra(MainService.EXTRA_INITIAL_USERNAME, userName);
				serviceIntent.putExtra(MainService.EXTRA_INITIAL_LOGINSUCCESS, logSuccess);
			break;
			// Mode-change and boot states send only the state extra.
			default:
			break;
		}
		// MainService stores this intent as mInitialIntent in onStartCommand or onStart before its
		// init thread reads it.
		context.startService(serviceIntent);
    }
	
	/**
	 * Check if the Main-Notifier service is currently running
	 * @param context a application context from which to retrieve activity manager
	 * @return true if the notifier service is running, false otherwise
	 */
	private boolean isNotifierServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE lifts the result limit so every running service is checked. The match
		// is on MainService's fully qualified class name; no match returns false.
		for( ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE) ) {
			if( MainService.class.getName().equals(service.service.getClassName()) ) {
				return true;
			}
		}
		return false;
	}
}
