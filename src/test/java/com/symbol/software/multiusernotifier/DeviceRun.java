/*
 * Runs one scripted session on Robolectric: it builds a multi-user manager with multi-user on and
 * data separation taken from a system property, hands it to Device, and adds the listed users. It
 * then acts out each event in order and, after each one, prints the notifications showing, any new
 * MY_ACTION broadcasts and whether MainService runs. Between events it keeps Device pumping for
 * 1.2 seconds.
 */
package com.symbol.software.multiusernotifier;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.symbol.osx.multiuser.MultiUserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Starts the app as the handheld would, on Robolectric:
 * mvn -q test -Dtest=DeviceRun -Dusers=alice:pw1:admin,bob:pw2 -Dseparation=true -Devents="boot;login alice pw1;logout;mode 0"
 * After each event it prints the notifications showing, what MainService broadcast and whether it runs.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceRun {
	@Test
	public void run() {
		MultiUserManager manager = new MultiUserManager(RuntimeEnvironment.getApplication(), true, Boolean.parseBoolean(System.getProperty("separation", "true")));
		Device device = new Device(manager);
		// With no users property the split yields one empty entry, which has a single field and is
		// skipped.
		for( String user : System.getProperty("users", "").split(",") ) {
			String[] fields = user.split(":");
			if( fields.length >= 2 ) {
				// Entries with fewer than two fields are ignored, and only an exact third field
				// "admin" grants admin rights, so "bob:pw2" and "bob:pw2:user" both add a plain
				// user.
				manager.addUser(fields[0], fields[1], fields.length > 2 && fields[2].equals("admin"));
			}
		}
		// Robolectric's list of broadcast intents keeps growing across events, so this index
		// carries over and each broadcast is printed only once, after the event that sent it.
		int broadcastsSeen = 0;
		for( String event : System.getProperty("events", "boot").split(";") ) {
			device.event(event);
			System.out.println("== " + event.trim());
			for( StatusBarNotification shown : device.notifications() ) {
				Notification notification = shown.getNotification();
				// A missing ticker prints as an empty string; a missing title or text prints as
				// "null".
				System.out.println(String.format("   notification %d: ticker \"%s\", title \"%s\", text \"%s\"", shown.getId(), notification.tickerText == null ? "" : notification.tickerText, notification.extras.getCharSequence(Notification.EXTRA_TITLE), notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
			}
			List<Intent> broadcasts = shadowOf(device.mApp).getBroadcastIntents();
			for( ; broadcastsSeen < broadcasts.size(); broadcastsSeen++ ) {
				Intent sent = broadcasts.get(broadcastsSeen);
				if( MainService.MY_ACTION.equals(sent.getAction()) ) {
					System.out.println("   broadcast " + MainService.MY_ACTION + " DATAPASSED=" + sent.getIntExtra("DATAPASSED", -1));
				}
			}
			System.out.println("   MainService " + (device.service() != null ? "running" : "not running"));
			// a person's pace: the login ticker goes after a second
			long nextEvent = System.currentTimeMillis() + 1200;
			// The pause ends after 1200 ms, within Device's 3000 ms limit, so waitFor returns true
			// while still starting and stopping services as they are asked for.
			device.waitFor(() -> System.currentTimeMillis() > nextEvent);
		}
	}
}
