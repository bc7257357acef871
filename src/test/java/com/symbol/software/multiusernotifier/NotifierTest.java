/*
 * Tests the notifier as Device plays it: each test sends platform events through a stub manager
 * holding admin alice (pw1) and user bob (pw2). It checks whether MainService runs, the text of
 * its foreground notification and its login ticker, its MY_ACTION broadcast, and what callers
 * bound to it get from the manager. Device waits after each event until the service has finished
 * starting, so the assertions read settled state.
 */
package com.symbol.software.multiusernotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;

import com.symbol.osx.multiuser.MultiUserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotifierTest {
	private static final int FOREGROUND = R.string.app_name;
	/**
	 * The login ticker is expected under the id one above the foreground notification's.
	 */
	private static final int TICKER = FOREGROUND + 1;
	
	/**
	 * JUnit makes a new instance for each test, so each test starts with a fresh manager, device
	 * and user list.
	 */
	private final MultiUserManager mManager = new MultiUserManager(RuntimeEnvironment.getApplication(), true, true);
	private final Device mDevice = new Device(mManager);
	
	public NotifierTest() {
		mManager.addUser("alice", "pw1", true);
		mManager.addUser("bob", "pw2", false);
	}
	
	private String foreground() {
		Notification shown = mDevice.shown(FOREGROUND);
		// Gives null when no foreground notification is showing; otherwise its text line.
		return shown == null ? null : shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}
	
	private String ticker() {
		Notification shown = mDevice.shown(TICKER);
		return shown == null ? null : shown.tickerText.toString();
	}
	
	@Test
	public void bootShowsUserAndSeparation() {
		mDevice.event("boot");
		assertNotNull(mDevice.service());
		// With no one logged in the user reads N/A.
		assertEquals("Current user: N/A (Data separation - enabled)", foreground());
		// started again while running
		RuntimeEnvironment.getApplication().startService(new Intent(MainService.ACTION_NOTIFIER_SERVICE).putExtra(MainService.EXTRA_LAST_STATE, MainService.STATE_BOOTED));
		// The second start request reaches the service that is already running; Device creates the
		// service only once.
		mDevice.event("login alice pw1");
		assertNotNull(mDevice.service());
		assertEquals("Current user: alice (Data separation - enabled)", foreground());
	}
	
	@Test
	public void bootWithMultiUserOffStops() {
		MultiUserManager manager = new MultiUserManager(RuntimeEnvironment.getApplication(), false, false);
		Device device = new Device(manager);
		device.event("boot");
		assertNull(device.service());
		assertTrue(device.notifications().isEmpty());
	}
	
	@Test
	public void modeChangeStartsOnlyForMultiUserAndStopsOnZero() {
		// With multi-user off, a mode-0 change does not leave the service running.
		mDevice.event("mode 0");
		assertNull(mDevice.service());
		mDevice.event("mode 1");
		assertNotNull(mDevice.service());
		assertEquals("Current user: N/A (Data separation - enabled)", foreground());
		mDevice.event("mode 0");
		assertNull(mDevice.service());
		assertTrue(mDevice.notifications().isEmpty());
		// Any nonzero mode counts as multi-user on in the stub, so mode 2 starts the service as
		// mode 1 does.
		mDevice.event("mode 2");
		assertNotNull(mDevice.service());
	}
	
	@Test
	public void loginFlashesTickerAndNamesUser() {
		// not running: the login starts the service with its state
		mDevice.event("login alice pw1");
		assertNotNull(mDevice.service());
		assertEquals("alice logged in", ticker());
		assertEquals("Current user: alice (Data separation - enabled)", foreground());
		// The stub makes a user active only on a correct password, so a failed login flashes its
		// ticker but leaves alice named.
		mDevice.event("login bob nope");
		assertEquals("bob login failed", ticker());
		assertEquals("Current user: alice (Data separation - enabled)", foreground());
		mDevice.event("login bob pw2");
		assertEquals("bob logged in", ticker());
		assertEquals("Current user: bob (Data separation - enabled)", foreground());
		// The ticker has to disappear by itself within Device's 3000 ms limit.
		assertTrue(mDevice.waitFor(() -> ticker() == null));
	}
	
	@Test
	public void logoutBroadcastsAndClearsUser() {
		final List<String> received = new ArrayList<String>();
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Records whether the broadcast was ordered and its DATAPASSED extra, which reads
				// -1 when absent.
				received.add(isOrderedBroadcast() + " " + intent.getIntExtra("DATAPASSED", -1));
			}
		}, new IntentFilter(MainService.MY_ACTION));
		mDevice.event("boot");
		mDevice.event("login alice pw1");
		mDevice.event("logout");
		// Exactly one MY_ACTION broadcast arrives over boot, login and logout: an ordered one from
		// the logout carrying 1.
		assertEquals(Arrays.asList("true 1"), received);
		assertEquals("Current user: N/A (Data separation - enabled)", foreground());
		// not running: the logout starts the service, which stops once it sees multi-user off
		mDevice.event("mode 0");
		mDevice.event("logout");
		// waitFor gives false if the service is still running after 3 seconds.
		assertTrue(mDevice.waitFor(() -> mDevice.service() == null));
	}
	
	@Test
	public void localeChangeBuildsForegroundAgain() {
		mDevice.event("boot");
		mDevice.event("login alice pw1");
		((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(FOREGROUND);
		mDevice.event("locale");
		assertEquals("Current user: alice (Data separation - enabled)", foreground());
		// the manager's process dies: the notifier goes on without it
		for( ServiceConnection connection : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections() ) {
			connection.onServiceDisconnected(null);
		}
		mDevice.event("locale");
		// Once the connection is gone, the user reads N/A and data separation reads disabled.
		assertEquals("Current user: N/A (Data separation - disabled)", foreground());
		mDevice.event("login bob pw2");
		// The stub's LOGIN broadcast still carries the user name, and the notification shows it
		// while separation stays reported as disabled.
		assertEquals("Current user: bob (Data separation - disabled)", foreground());
	}
	
	@Test
	public void withoutManagerServiceGivesUp() {
		// With no manager, binding to the platform action fails.
		Device device = new Device(null);
		device.event("boot");
		assertNull(device.service());
		assertTrue(device.notifications().isEmpty());
	}
	
	@Test
	@SuppressWarnings("unchecked")
	public void boundCallersReachManager() {
		mDevice.event("boot");
		// Binding gives a LocalService, whose getService returns the running MainService itself.
		MainService service = ((LocalService<MainService>) mDevice.service().onBind(new Intent())).getService();
		// Before anyone logs in, the stub's active user is the empty string.
		assertEquals("", service.getActiveUser());
		// The stub refuses a password change while no user is active.
		assertFalse(service.doChangePassword("new", "pw1"));
		mDevice.event("login alice pw1");
		assertEquals("alice", service.getActiveUser());
		assertTrue(service.isActiveUserAdmin());
		assertTrue(service.isMultiUserEnabled());
		// Users come back in the order they were added, as the stub keeps them in a LinkedHashMap.
		assertEquals(Arrays.asList("alice", "bob"), service.doFetchUsers());
		assertFalse(service.doChangePassword("new", "wrong"));
		assertTrue(service.doChangePassword("new", "pw1"));
		// Logout reports true because a user was active.
		assertTrue(service.doLogout());
		assertEquals("", service.getActiveUser());
		// The new password reached the manager itself, so it now logs alice in.
		assertTrue(mManager.login("alice", "new"));
	}
}
