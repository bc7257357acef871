package com.symbol.software.multiusernotifier;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.symbol.osx.multiuser.MultiUserManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the handheld on Robolectric: the multi-user manager bound for the platform's action,
 * services started as Android starts them, listed while they run and destroyed when they stop.
 */
class Device {
	//---------------------------------------------------------
	//	Final Variables
	//---------------------------------------------------------
	static final String BIND_ACTION = "com.symbol.osx.proxyframework.IMultiUserManager";
	private static final long SETTLE_LIMIT = 3000;
	
	//---------------------------------------------------------
	//	Global Variables
	//---------------------------------------------------------
	final Application mApp = RuntimeEnvironment.getApplication();
	final MultiUserManager mManager;
	private ServiceController<? extends Service> mController = null;
	private int mStartId = 0;
	
	//---------------------------------------------------------
	//	Constructor
	//---------------------------------------------------------
	/** @param manager the multi-user manager to bind, or null when there is none */
	Device(MultiUserManager manager) {
		mManager = manager;
		if( manager != null ) {
			shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(new Intent(BIND_ACTION), new ComponentName("com.symbol.osx", "MultiUserManagerService"), manager);
		} else {
			shadowOf(mApp).declareActionUnbindable(BIND_ACTION);
		}
	}
	
	//---------------------------------------------------------
	//	Class Methods
	//---------------------------------------------------------
	/** Acts out one event: boot, locale, logout, login NAME PASSWORD or mode N */
	void event(String event) {
		String[] words = event.trim().split("\\s+");
		switch( words[0] ) {
			case "boot": mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); break;
			case "locale": mApp.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED)); break;
			case "logout": mManager.logout(); break;
			case "login": mManager.login(words[1], words[2]); break;
			case "mode": mManager.setMode(Integer.parseInt(words[1])); break;
			default: throw new IllegalArgumentException("Unknown event: " + event);
		}
		waitFor(() -> !isStarting());
	}
	
	/**
	 * Delivers what is queued, starts and stops services, until the condition holds
	 * @return whether it held within the limit
	 */
	boolean waitFor(BooleanSupplier condition) {
		long enterTime = System.currentTimeMillis();
		while( true ) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(mApp).getNextStartedService();
			if( started != null ) {
				start(started);
			}
			if( mController != null && shadowOf(mController.get()).isStoppedBySelf() && !isStarting() ) {
				mController.destroy();
				mController = null;
				setRunning(Collections.emptyList());
			}
			if( condition.getAsBoolean() ) {
				return true;
			}
			if( System.currentTimeMillis() - enterTime > SETTLE_LIMIT ) {
				return false;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) { }
		}
	}
	
	/** Android resolves the intent through the manifest, creates the service once and starts it; bindings to the manager go by */
	private void start(Intent intent) {
		ResolveInfo resolved = mApp.getPackageManager().resolveService(intent, 0);
		if( resolved == null ) {
			return;
		}
		if( mController == null ) {
			String name = resolved.serviceInfo.name;
			try {
				mController = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(mApp, name);
			setRunning(Collections.singletonList(info));
		}
		mController.withIntent(intent).startCommand(0, ++mStartId);
	}
	
	/** What ActivityManager lists as running, as JumpStarter asks it */
	private void setRunning(List<ActivityManager.RunningServiceInfo> services) {
		shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
	}
	
	/** Whether the running service is still in its start: waiting for the manager and placing its notification */
	private boolean isStarting() {
		return mController != null && ((Thread) ReflectionHelpers.getField(mController.get(), "t_InitNotifications")).isAlive();
	}
	
	Service service() {
		return mController == null ? null : mController.get();
	}
	
	List<StatusBarNotification> notifications() {
		List<StatusBarNotification> showing = new ArrayList<StatusBarNotification>();
		Collections.addAll(showing, ((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications());
		return showing;
	}
	
	/** The notification showing under this id, or null */
	Notification shown(int id) {
		for( StatusBarNotification shown : notifications() ) {
			if( shown.getId() == id ) {
				return shown.getNotification();
			}
		}
		return null;
	}
}
