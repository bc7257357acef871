/*
 * Keeps a persistent foreground notification showing the multi-user manager's active user and
 * whether data separation is enabled, and flashes short-lived login and logout notifications.
 * onCreate registers a receiver for mode change, login, logout and locale change and binds the
 * remote IMultiUserManager. The start methods record the start intent and launch a one-shot thread
 * that waits up to two seconds for the binding. That thread then places the foreground
 * notification and replays the state carried in the start intent, or stops the service if no
 * connection arrived. Every query wrapper returns a default ("", false or null) while
 * mMultiUserManager is null. cleanExit unbinds, removes the notification, unregisters the receiver
 * and stops the service.
 */
package com.symbol.software.multiusernotifier;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.symbol.osx.multiuser.IMultiUserManager;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainService extends Service {
	//---------------------------------------------------------
	//	Final Variables
	//---------------------------------------------------------
	private static final String TAG = "MultiUserNotifier";
	
	//	State
	protected static final int STATE_NOT_ENABLED = 0;
	/**
	 * These codes, together with STATE_NOT_ENABLED = 0, travel in EXTRA_LAST_STATE from
	 * JumpStarter and select the branch in adjustForMissedState. 0 is also the fallback when the
	 * extra is absent.
	 */
	protected static final int STATE_LOGOUT_OCCURED = 1;
	protected static final int STATE_LOGIN_OCCURED = 2;
	protected static final int STATE_BOOTED = 3;
	
	//	Notifications
	static final String MY_ACTION= "MY_ACTION";
	/**
	 * Rebuilt on each logout and sent as an ordered broadcast with action MY_ACTION and extra
	 * DATAPASSED set to NOTIFICATION_STOP_ACTIVITY.
	 */
	private Intent alertDialog=null;
	private int NOTIFICATION_STOP_ACTIVITY= 01;
	
	/** ID of the forground notification */
	private int mForegroundNotifyID = R.string.app_name;
	/** ID for the one time logout/login notifications */
	private int mTemporaryID = mForegroundNotifyID + 1;
	
	//	Intent
	protected final static String ACTION_NOTIFIER_SERVICE = "com.symbol.software.multiusernotifier.MainService";
	
	//	Intent Extras
	protected final static String EXTRA_LAST_STATE = "last_state";
	/**
	 * Of the two keys here, the service reads both only in the STATE_LOGIN_OCCURED branch of
	 * adjustForMissedState; JumpStarter also sends the user name for logout.
	 */
	protected final static String EXTRA_INITIAL_LOGINSUCCESS = "initial_lsuccess";
	protected final static String EXTRA_INITIAL_USERNAME = "initial_user"; 
	
	//	Delays
	/** The length of time in milliseconds to take before LOGIN/LOGOUT notifications are removed */
	private final static long FLASH_TICKER_TEXT_DELAY = 1000;
	/**
	 * waitForServiceConnection sleeps 10 ms per loop for at most 2000 ms, so about 200 polls
	 * before it gives up.
	 */
	private final static long TIMEOUT_SERVICE_DELAY = 2000;	
	/**
	 * Delay before a logout is rechecked, giving the manager time to change its enabled state.
	 */
	private final static long CHECK_MUTLIUSER_ENABLED_DELAY = 200;
	private final static long SLEEP_FOR_SERVICE_DELAY = 10;
	
	//---------------------------------------------------------
	//	Global Variables
	//---------------------------------------------------------
	private NotificationManager mNotifyManager = null;
	private LocalService<MainService> mBinder;
	/**
	 * Volatile because onServiceConnected writes it on the main thread while the init thread and
	 * timer threads read it.
	 */
	private volatile IMultiUserManager mMultiUserManager = null;
	/**
	 * True only if bindService accepted the request, so unbindServices unbinds at most once.
	 */
	private boolean mMultiUserBound = false;
	private BroadcastReceiver mRequestReceiver = null;
	/**
	 * Replaced on every start command. With START_STICKY a restarted service can receive a null
	 * intent, which is why placeForegroundNotification checks for null.
	 */
	private Intent mInitialIntent = null;
	
	//---------------------------------------------------------
	//	Interface Methods
	//---------------------------------------------------------
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	@Override
	public void onCreate() {
		mNotifyManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// The binder is created first so onBind has something to return as soon as the service
		// exists.
		mBinder = new LocalService<MainService>(this);
		Log.d(TAG, String.format("Attempting to bind to MultiUser service..."));
		registerReceivers();
		if( mMultiUserManager == null ) {
			mMultiUserBound = bindMultiUserService();
		}
		super.onCreate();
		Log.d(TAG, String.format("Done onCreate..."));
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		if( BuildConfig.DEBUG ) { Log.d(TAG, "Recieved start intent (onStart) [[Notif]]"); }
		mInitialIntent = intent;
		// A Thread can be started only once, so later start commands just overwrite
		// mInitialIntent. If one arrives while the thread is still waiting, that newer intent's
		// state is the one replayed.
		if( t_InitNotifications.getState() == Thread.State.NEW ) {
			t_InitNotifications.start();
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mInitialIntent = intent;
		if( t_InitNotifications.getState() == Thread.State.NEW ) {
			t_InitNotifications.start();
		}
		// START_STICKY asks the system to recreate the service if its process is killed.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		if( BuildConfig.DEBUG ) { Log.d(TAG, "Destroy invoked!"); }
		// Mirrors cleanExit's teardown; the receiver is nulled so a second unregister cannot
		// happen.
		unbindServices();
		mMultiUserManager = null;
		if( mRequestReceiver != null ) {
			unregisterReceiver(mRequestReceiver);
			mRequestReceiver = null;
		}
		super.onDestroy();
	}
	
	private ServiceConnection mMultiUserConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Once this is non-null, the polling loop in waitForServiceConnection ends and the
			// init thread proceeds.
			mMultiUserManager = IMultiUserManager.Stub.asInterface(service);
        }
        public void onServiceDisconnected(ComponentName className) {
        	// After a disconnect, all wrapper methods fall back to their defaults until a
        	// reconnect.
        	mMultiUserManager = null;
        }
    };
    
    //---------------------------------------------------------
	//	Class Methods
	//---------------------------------------------------------
	private void registerReceivers() {
		// This receiver exists only while the service runs, which is when JumpStarter stops
		// relaying.
		mRequestReceiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {
		    	processIntent(intent);
		    }
		    
		};
		
		IntentFilter requestFilter = new IntentFilter();
		requestFilter.addAction("com.symbol.osx.MultiUserManagerService.MODE_CHANGE");
		requestFilter.addAction("com.symbol.osx.MultiUserManagerService.LOGIN");
		requestFilter.addAction("com.symbol.osx.MultiUserManagerService.LOGOUT");
		// A locale change only rebuilds the foreground text, because every label comes from string
		// resources.
		requestFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
		registerReceiver(mRequestReceiver, requestFilter);
	}
	
	private void processIntent(Intent intent) {
		String cmd = intent.getAction();
		Log.d(TAG, "processIntent cmd = " + cmd );
		if( cmd != null ) {
			if (cmd.equals("com.symbol.osx.MultiUserManagerService.MODE_CHANGE") ) {
				handleModeChange(intent);
			}
			else if (cmd.equals("com.symbol.osx.MultiUserManagerService.LOGIN") ) {
				handleLogin(intent);
			}
			else if (cmd.equals("com.symbol.osx.MultiUserManagerService.LOGOUT") ) {
				handleLogout(intent);
			}
			else if (cmd.equals(Intent.ACTION_LOCALE_CHANGED) ) {
				updateNotificationMessage();
			}		
		}
	}
	
	private void updateNotificationMessage() {
		String user = getActiveUser();
		boolean dataSeparated = false;
		try {
			// Data separation is treated as disabled when the manager is absent or the remote call
			// throws.
			dataSeparated = mMultiUserManager != null && mMultiUserManager.isDataSeparationEnabled();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// Worked example: for active user "user1" with separation on, the text reads
		// notif_CurrUser, then user1, then (notif_DataSeparation - notif_Enabled). An empty user
		// shows notif_NA instead.
		String notifMessage = String.format("%s %s (%s - %s)", getString(R.string.notif_CurrUser), user.equals("") ? getString(R.string.notif_NA) : user, getString(R.string.notif_DataSeparation), dataSeparated ? getString(R.string.notif_Enabled) : getString(R.string.notif_Disabled) );
		updateForegroundNotification(notifMessage);
	}
	
	private void handleModeChange( Intent intent ) {
		int multiEnabled = intent.getExtras().getInt("com.symbol.osx.MultiUserManagerService.MODE");
		// Any nonzero mode is only logged; mode 0 stops the service and removes its notification.
		if( multiEnabled != 0 ) {
			// we should not be receiving a request that enables multi-user, this service is used for Notification manipulation only
			Log.d(TAG, "This should not occur! error! MutliUser has been enabled and the notifier prempted it!");
		} else {
			cleanExit();
		}
	}
	
	private void handleLogin( Intent intent ) {
		boolean loginSuccess = intent.getExtras().getBoolean("com.symbol.osx.MultiUserManagerService.STATUS");
		String tickerMessage;
		String notifMessage;
		boolean dataSeparated = false;
		try {
			dataSeparated = mMultiUserManager != null && mMultiUserManager.isDataSeparationEnabled();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// On success, the ticker names the new user and the persistent notification is rewritten
		// for that user.
		if( loginSuccess ) {
			String user = intent.getExtras().getString("com.symbol.osx.MultiUserManagerService.USERNAME");
	        tickerMessage = String.format("%s %s", user.equals("") ? getString(R.string.notif_NA) : user, getString(R.string.notif_TickerLogin) );
	        notifMessage = String.format("%s %s (%s - %s)", getString(R.string.notif_CurrUser), user.equals("") ? getString(R.string.notif_NA) : user, getString(R.string.notif_DataSeparation), dataSeparated ? getString(R.string.notif_Enabled) : getString(R.string.notif_Disabled));
			flashTickerMessage(tickerMessage, notifMessage, R.anim.login_success);
			updateForegroundNotification(notifMessage);
		} else {
			// On failure, the ticker names the attempted user, but the flashed body shows the
			// still-active user from getActiveUser.
			String user = intent.getExtras().getString("com.symbol.osx.MultiUserManagerService.USERNAME");
			String userOrig = getActiveUser();
	        tickerMessage = String.format("%s %s", user.equals("") ? getString(R.string.notif_NA) : user, getString(R.string.notif_TickerLoginFail) );
	        notifMessage = String.format("%s %s (%s - %s)", getString(R.string.notif_CurrUser), userOrig.equals("") ? getString(R.string.notif_NA) : userOrig, getString(R.string.notif_DataSeparation), dataSeparated ? getString(R.string.notif_Enabled) : getString(R.string.notif_Disabled));
			flashTickerMessage(tickerMessage, notifMessage, R.anim.login_failure);
			// if it failed the username probably wasn't valid/correct, so we shouldn't update the foreground notification
		}
	}
	
	private void handleLogout( Intent intent ) {
		PendingIntent pending= getModelessActivityPendingIntent();
		boolean dataSeparated = false;
		try {
			dataSeparated = mMultiUserManager != null && mMultiUserManager.isDataSeparationEnabled();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		alertDialog = new Intent(MY_ACTION);
		alertDialog.setAction(MY_ACTION);
		alertDialog.putExtra("DATAPASSED", NOTIFICATION_STOP_ACTIVITY);
		
		// Sent ordered and with no receiver permission, so any registered MY_ACTION receiver gets
		// it in priority order.
		sendOrderedBroadcast(alertDialog, null);
		
	    Notification notification = new  Notification.Builder(getApplicationContext())
        .setContentTitle(getText(R.string.notif_ForegroundMsg))
		.setSmallIcon(R.drawable.multi_user_foreground)
		.setContentText(String.format("%s %s (%s - %s)", getText(R.string.notif_CurrUser), getText(R.string.notif_NA), getString(R.string.notif_DataSeparation), dataSeparated ? getString(R.string.notif_Enabled) : getString(R.string.notif_Disabled))).build();
        
		// This schedules a recheck 200 ms later that stops the service if multi-user is now
		// disabled. Meanwhile the notification below shows notif_NA as the current user.
		adjustForMissedState(STATE_LOGOUT_OCCURED);
		startForeground(mForegroundNotifyID, notification);
	}
	
	private Thread t_InitNotifications = new Thread() {
		@Override
		public void run() {
			// Runs once per service instance. Without a connection within the timeout, the service
			// tears itself down instead of posting a notification.
			boolean success = waitForServiceConnection();
			if( success ) {
				placeForegroundNotification();
			} else {
				cleanExit();
			}
		}
	};
	
	private void placeForegroundNotification() {
		PendingIntent pending = getModelessActivityPendingIntent();
		
		String activeUser = getActiveUser();
	    boolean dataSeparated = false;
		try {
			dataSeparated = mMultiUserManager != null && mMultiUserManager.isDataSeparationEnabled();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	    
	    Notification notification = new  Notification.Builder(getApplicationContext())
        .setContentTitle(getText(R.string.notif_ForegroundMsg))
		.setSmallIcon(R.drawable.multi_user_foreground)
		.setContentText(String.format("%s %s (%s - %s)", getText(R.string.notif_CurrUser), activeUser.equals("") ? getText(R.string.notif_NA) : activeUser, getString(R.string.notif_DataSeparation), dataSeparated ? getString(R.string.notif_Enabled) : getString(R.string.notif_Disabled))).build();
		// Replays the event that started the service while it was not running, for example a
		// flashed login ticker or an enabled-state check.
		if( mInitialIntent != null ) {
			adjustForMissedState(mInitialIntent.getExtras().getInt(EXTRA_LAST_STATE, STATE_NOT_ENABLED));
		}
		startForeground(mForegroundNotifyID, notification);
	}
	
	/**
	 * Place or modify the notification indicating that multi-user is enabled/running
	 * @param content the content to display in the notification
	 */
	private void updateForegroundNotification(String content) {
		// Posting under mForegroundNotifyID replaces the foreground notification's content in
		// place. FLAG_NO_CLEAR keeps it from being dismissed by a clear-all.
		Notification notification = new Notification();
		notification.icon = R.drawable.multi_user_foreground;
		final PendingIntent pIntent = getModelessActivityPendingIntent();
		notification.setLatestEventInfo(this, getText(R.string.notif_ForegroundMsg), content, pIntent);
		notification.flags = Notification.FLAG_NO_CLEAR;
		mNotifyManager.notify(mForegroundNotifyID, notification);
	}
	
	private void flashTickerMessage(final String tickerText, final String message, final int animId) {
		// A new Timer is created per call. Each flash reuses mTemporaryID, so a newer flash
		// replaces an older one, and the first timer to fire removes whichever is showing.
		final Timer timer = new Timer();
		TimerTask scheduleRemoval = new TimerTask() {
			@Override
			public void run() {
				// Cancelling inside the task ends the timer's thread after this single run.
				timer.cancel();
				mNotifyManager.cancel(mTemporaryID);
			}
		};
		PendingIntent pending= getModelessActivityPendingIntent();
		Notification notification = new Notification(animId, tickerText, System.currentTimeMillis() );
		notification.setLatestEventInfo(this, tickerText, message, pending);
		mNotifyManager.notify(mTemporaryID, notification);
		timer.schedule(scheduleRemoval, FLASH_TICKER_TEXT_DELAY);
	}
	
	/**
	 * Callers compare the result against "" to substitute notif_NA, so "" means no user, no
	 * connection or a failed remote call.
	 */
	protected String getActiveUser() {
		String retVal = "";
		if (mMultiUserManager != null) {
			try {
				retVal = mMultiUserManager.getActiveUser();
			} catch ( RemoteException re ) {
				re.printStackTrace();
			}
		}
		return retVal;
	}
	
	protected boolean isActiveUserAdmin() {
		boolean retVal = false;
		if( mMultiUserManager != null ) {
			try {
				retVal = mMultiUserManager.hasAdminPermission();
			} catch (RemoteException re) {
				re.printStackTrace();
			}
		}
		return retVal;
	}

	protected boolean isMultiUserEnabled() {
		boolean retVal = false;
		if( mMultiUserManager != null ) {
			try {
				retVal = mMultiUserManager.isMultiUserEnabled();
			} catch (RemoteException re) {
				re.printStackTrace();
			}
		}
		return retVal;
	}
	
	protected boolean doLogout() {
		boolean retVal = false;
		if( mMultiUserManager != null ) {
			try {
				retVal = mMultiUserManager.logout();
			} catch (RemoteException re) {
				re.printStackTrace();
			}
		}
		return retVal;
	}
	
	protected boolean doChangePassword(String newPassword, String oldPassword) {
		boolean retVal = false;
		// A password change is attempted only while a user is active; otherwise false is returned
		// without a remote call.
		if( mMultiUserManager != null && !getActiveUser().equals("") ) {
			try {
				retVal = mMultiUserManager.setPassword(newPassword, oldPassword);
			} catch (RemoteException re) {
				Log.d(TAG, "Remote exception changing password");
				re.printStackTrace();
			}
		}
		return retVal;
	}
	
	protected List<String> doFetchUsers() {
		// Returns null rather than an empty list when the manager is unavailable or the call
		// fails.
		List<String> retVal = null;
		if (this.mMultiUserManager != null ) {
			try {
				retVal = mMultiUserManager.getUsers();
			} catch (RemoteException re) {
				re.printStackTrace();
			}
		}
		return retVal;
	}
	
	protected boolean doAddUser(String userName) {
		return false;	
	}
	
	protected boolean doRemoveUser(String userName) {
		return false;
	}
	
	protected boolean doChangeAccountType(String chgUserName) {
		return false;
	}
	
	private void adjustForMissedState(int state) {
		switch(state) {
			case STATE_NOT_ENABLED:
				// we perform this last ditch effort to ensure that mutli-user isn't enabled behind our back
				if(!isMultiUserEnabled()) {
					cleanExit();
				}
			break;
			case STATE_LOGOUT_OCCURED:
				//Make sure logout was successful, by checking if mutli-user is still enabled
				final Timer timer = new Timer();
				TimerTask checkIfEnabledTask = new TimerTask() {
					@Override
					public void run() {
						timer.cancel();
						if(!isMultiUserEnabled()) {
							cleanExit();
						}
					}
				};
				timer.schedule(checkIfEnabledTask, CHECK_MUTLIUSER_ENABLED_DELAY);
			break;
			case STATE_LOGIN_OCCURED:
				// The replayed user name is formatted as received, so an empty name stays empty
				// here, unlike handleLogin, which substitutes notif_NA.
				String user = mInitialIntent.getExtras().getString(EXTRA_INITIAL_USERNAME);
				boolean loginSuccess = mInitialIntent.getExtras().getBoolean(EXTRA_INITIAL_LOGINSUCCESS);
				String tickerMessage = String.format("%s %s", user, loginSuccess ? getString(R.string.notif_TickerLogin) : getString(R.string.notif_TickerLoginFail));
				String notifMessage = String.format("%s %s", getString(R.string.notif_CurrUser), user);
				flashTickerMessage(tickerMessage, notifMessage, loginSuccess ? R.anim.login_success : R.anim.login_failure);
			break;
			case STATE_BOOTED:
				// After boot, the service stays only if multi-user is enabled.
				if(!isMultiUserEnabled()) {
					cleanExit();
				}
			break;
		}
	}
	
	private boolean isUserNameValid(String userName) {
		boolean retVal = true;
		char[] chars = userName.toCharArray();
		for( char c : chars ) {
			// Any character that is not a letter or digit fails the check. For example, "ab_1" is
			// false, while "" is true because the loop never runs.
			if( !(Character.isDigit(c) || Character.isLetter(c)) ) {
				retVal = false;
			}
		}
		return retVal;
	}
	
	/**
	 * Stop this service, this will also remove the foreground notification
	 */
	private void cleanExit() {
		Log.d(TAG, "Dying gracefully.. ");
		unbindServices();
		mMultiUserManager = null;
		// The true argument also removes the foreground notification.
		stopForeground(true);
		if( mRequestReceiver != null ) {
			unregisterReceiver(mRequestReceiver);
			mRequestReceiver = null;
		}
		stopSelf();
	}
	
	/**
	 * Create a pending intent for a modeless activity
	 * @return pending intent containing the activity
	 * 
	 */
	private PendingIntent getModelessActivityPendingIntent() {
		Intent modelessActivityIntent = new Intent();
	    // Every notification uses this as its content intent; the wrapped intent has no action or
	    // component and uses request code 0.
	    return PendingIntent.getActivity(getApplicationContext(), 0, modelessActivityIntent, 0);
	}
	
	private boolean bindMultiUserService() {
		// A true result means only that the bind was requested. The connection arrives later in
		// onServiceConnected, which is why the init thread polls.
		return bindService(new Intent("com.symbol.osx.proxyframework.IMultiUserManager"), mMultiUserConnection, Context.BIND_AUTO_CREATE);
	}
	
	private void unbindServices() {
		if( mMultiUserBound ) {
			unbindService(mMultiUserConnection);
			mMultiUserBound = false;
		}
	}
	
	/**
	 * Wait for a connection to be made to the Mulitiuser manager service
	 * @return true if a connection was made, otherwise false
	 */
	private boolean waitForServiceConnection() {
		long enterTime = System.currentTimeMillis();
		// Polls until connected or 2000 ms have passed; interruptions are ignored and polling
		// continues. Example: a connection after 35 ms ends the loop after about four sleeps and
		// returns true.
		while( (mMultiUserManager == null) && (System.currentTimeMillis() - enterTime <= TIMEOUT_SERVICE_DELAY) ) {
			try {
				Thread.sleep(SLEEP_FOR_SERVICE_DELAY);
			} catch (InterruptedException e) { }
		}
		return (mMultiUserManager != null);
	}
}
