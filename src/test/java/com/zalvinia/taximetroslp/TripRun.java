package com.zalvinia.taximetroslp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Not a test: the phone's part of a trip, started by the README's command
 * (mvn -q test -Dtest=TripRun -Droute=stubs/gps-route.csv -Dmodo=1). It opens the main screen, taps
 * the start button of the mode asked for, runs the service it started, hands it the route file's
 * fixes one real second apart and prints the screen after each; then the notification and the
 * screen its tap opens, and what the stop button saved.
 */
@RunWith(RobolectricTestRunner.class)
public class TripRun {

	@Test
	public void trip() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(app).clearStartedServices(); // Robolectric records the screen's bindService here too
		screen.findViewById("2".equals(System.getProperty("modo")) ? R.id.boton_taxi2 : R.id.boton_taxi1).performClick();
		Intent intent = shadowOf(app).getNextStartedService();
		System.out.println("startService: " + intent + " " + intent.getExtras());

		ServiceController<PositionLoggerService> service =
				Robolectric.buildService(PositionLoggerService.class, intent).create().startCommand(0, 1);
		IBinder binder = service.get().onBind(intent);
		shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), binder);
		for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
			connection.onServiceConnected(intent.getComponent(), binder);
		}

		shadowOf(Looper.getMainLooper()).idle(); // the screen shows the meter before the first fix
		TextView lectura = screen.findViewById(R.id.lectura);
		System.out.println(lectura.getText());
		for (String line : Files.readAllLines(Paths.get(System.getProperty("route")))) {
			if (line.startsWith("#") || line.trim().isEmpty()) {
				continue;
			}
			String[] field = line.split(",");
			Location loc = new Location(LocationManager.GPS_PROVIDER);
			loc.setLatitude(Double.parseDouble(field[0]));
			loc.setLongitude(Double.parseDouble(field[1]));
			loc.setAccuracy(Float.parseFloat(field[2]));
			loc.setTime(System.currentTimeMillis());
			loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(locationManager).simulateLocation(loc);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the screen refreshes
			System.out.println("\nGPS " + line + "\n" + lectura.getText());
			Thread.sleep(1000); // the meter's timer runs on real time
		}

		Notification notification = shadowOf(notificationManager).getNotification(R.string.Notification_Taximetro);
		System.out.println("\nNotification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
				+ " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		notification.contentIntent.send();
		Intent tap = shadowOf(app).getNextStartedActivity();
		Activity opened = Robolectric.buildActivity(Class.forName(tap.getComponent().getClassName()).asSubclass(Activity.class), tap).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Tap opens " + opened.getClass().getSimpleName() + ":\n"
				+ ((TextView) opened.findViewById(R.id.lectura)).getText());

		screen.findViewById(R.id.boton_detener).performClick();
		Intent stopped = shadowOf(app).getNextStoppedService();
		System.out.println("\nstopService: " + stopped);
		if (stopped != null) {
			service.destroy();
		}
		System.out.println("Notifications left: " + shadowOf(notificationManager).size());
		File[] saved = new File(Environment.getExternalStorageDirectory(), "TaxiSanLuis").listFiles();
		if (saved == null || saved.length == 0) {
			System.out.println("No route was saved");
			return;
		}
		for (File gpx : saved) {
			System.out.println("Saved " + gpx + ":\n" + new String(Files.readAllBytes(gpx.toPath()), "UTF-8"));
		}
	}
}
