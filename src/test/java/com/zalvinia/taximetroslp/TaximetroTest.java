/*
 * Drives MainActivity and PositionLoggerService together under Robolectric, the way the phone
 * would. start() taps a start button, takes the intent the screen started, builds the service from
 * it, calls onStartCommand and onBind, and hands the binder to each recorded connection; tests
 * then read the meter through the IRemotePositionLogger proxy. fix() advances the main looper one
 * second and delivers one simulated GPS fix. tearDown destroys the service unless a test already
 * did so and set the field to null, and it restores the default time zone that atHour changes.
 */
package com.zalvinia.taximetroslp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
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
import java.time.Duration;
import java.time.Instant;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class TaximetroTest {

	private final TimeZone zone = TimeZone.getDefault();
	private final Application app = RuntimeEnvironment.getApplication();
	private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	private final NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	private ActivityController<MainActivity> screen;
	private ServiceController<PositionLoggerService> service;
	private IRemotePositionLogger logger;
	/**
	 * Kept so a test can check that a restarted service gets its intent again.
	 */
	private int restart; // what onStartCommand asks of the system after a kill

	/* Makes the local hour of the day the given one. */
	private static void atHour(int hour) {
		// Example: at 15 UTC, hour 23 gives (23 - 15 + 24) % 24 = 8, so the zone GMT+08:00 makes
		// the local hour 23.
		int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT+%02d:00", (hour - utc + 24) % 24)));
	}

	/* Taps a start button of the screen, then runs the service and connects the screen, as the phone would. */
	private void start(int button) {
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		screen = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(app).clearStartedServices(); // Robolectric records the screen's bindService here too
		screen.get().findViewById(button).performClick();
		Intent intent = shadowOf(app).getNextStartedService();
		service = Robolectric.buildService(PositionLoggerService.class, intent).create();
		// Called directly rather than through the controller so that its return value can be kept
		// in restart.
		restart = service.get().onStartCommand(intent, 0, 1);
		IBinder binder = service.get().onBind(intent);
		// The screen binds without auto-create, so nothing connects it by itself; connecting it
		// here posts its refresh runnable, which keeps rereading the meter.
		for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
			connection.onServiceConnected(intent.getComponent(), binder);
		}
		logger = IRemotePositionLogger.Stub.asInterface(binder);
	}

	/* A GPS fix one second after the last one. */
	private void fix(double latitude, double longitude, float accuracy) {
		// Advancing the looper clock first puts consecutive fixes one second apart and runs any
		// screen refresh that falls due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(latitude);
		loc.setLongitude(longitude);
		loc.setAccuracy(accuracy);
		loc.setTime(System.currentTimeMillis());
		loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager).simulateLocation(loc);
		// Runs the location callbacks posted to the main looper, so the meter has the fix before
		// the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Notification notification() {
		// The service posts its notification under this string id, which the test reuses as the
		// lookup key.
		return shadowOf(notificationManager).getNotification(R.string.Notification_Taximetro);
	}

	@After
	public void tearDown() {
		// Tests that destroy the service themselves set it to null so that it is not destroyed
		// twice.
		if (service != null) {
			service.destroy();
		}
		TimeZone.setDefault(zone);
	}

	@Test
	public void mode1StartsAtItsNightFlagDropWithItsNotification() throws Exception {
		// Hour 23 must pick the night flag drop for a street taxi.
		atHour(23);
		start(R.id.boton_taxi1);

		assertEquals(MainActivity.BANDERAZO_NOCHE, logger.getCuotaTaxi(), 0);
		assertEquals(app.getString(R.string.Notification_Taxi1), notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(app.getString(R.string.Notification_Taximetro), notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue((notification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(MainActivity.class.getName(), shadowOf(notification().contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(Service.START_REDELIVER_INTENT, restart); // a restart gets the intent, not null
	}

	@Test
	public void mode2StartsAtItsFlagDropByTheHour() throws Exception {
		atHour(21);
		start(R.id.boton_taxi2);
		assertEquals(MainActivity.BANDERAZO_TEL_DIA, logger.getCuotaTaxi(), 0);
		assertEquals(app.getString(R.string.Notification_Taxi2), notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());

		// Hours 22 and 5 must give the night fare and hours 21 and 6 the day fare;
		// setUpInicialTaximetro rereads the hour each time.
		atHour(22);
		service.get().setUpInicialTaximetro();
		assertEquals(MainActivity.BANDERAZO_TEL_NOCHE, logger.getCuotaTaxi(), 0);
		atHour(5);
		service.get().setUpInicialTaximetro();
		assertEquals(MainActivity.BANDERAZO_TEL_NOCHE, logger.getCuotaTaxi(), 0);
		atHour(6);
		service.get().setUpInicialTaximetro();
		assertEquals(MainActivity.BANDERAZO_TEL_DIA, logger.getCuotaTaxi(), 0);
	}

	@Test
	public void sumsTheFixesWithinPrecisionOnly() throws Exception {
		start(R.id.boton_taxi1);
		// The first fix only sets the starting point, so the distance is still 0.
		fix(22.150, -100.98, 5);
		assertEquals(0.0, logger.getDistance(), 0);

		fix(22.151, -100.98, 10);
		fix(22.160, -100.98, MainActivity.PRECISION);
		fix(22.170, -100.98, 0);

		// Only the move to 22.151 counts: 0.001 degrees of latitude is about 111.2 m. The fix at
		// accuracy PRECISION and the fix at accuracy 0 are both left out, so the latitude stays
		// 22.151.
		assertEquals(111.2, logger.getDistance(), 0.1);
		assertEquals(22.151, logger.getLatitude(), 0);
	}

	@Test
	public void chargesAQuarterKmPer250mWithin39sElseADrop() throws Exception {
		start(R.id.boton_taxi1);
		// With the timer stopped, each tick.run() is one fare step that the test controls.
		service.destroy(); // the fare timer stops: the test runs its task
		PositionLoggerService meter = service.get();
		service = null;
		PositionLoggerService.calculatePayment tick = meter.new calculatePayment();
		double cuota = logger.getCuotaTaxi();

		// 250 m earns no charge and 251 m earns one quarter, COSTO_KM / 4 = 2.00.
		meter.distance = 250;
		tick.run();
		assertEquals(cuota, logger.getCuotaTaxi(), 0);

		meter.distance = 251;
		tick.run();
		assertEquals(cuota + MainActivity.COSTO_KM / 4, logger.getCuotaTaxi(), 1e-9);

		meter.distance = 400;
		// Moving tmpTime 39 s into the past makes the step charge CAIDA without a further quarter
		// km; distance1 then records the distance at 400.
		meter.tmpTime -= 39000;
		tick.run();
		assertEquals(cuota + MainActivity.COSTO_KM / 4 + MainActivity.CAIDA, logger.getCuotaTaxi(), 1e-9);
		assertEquals(400, meter.distance1, 0);
	}

	@Test
	public void screenShowsTheReadings() throws Exception {
		// At noon a mode 1 meter reads the day flag drop, 8.50. The extra second lets refresh
		// repaint the two fixes, which are 111 m apart.
		atHour(12);
		start(R.id.boton_taxi1);
		fix(22.150, -100.98, 5);
		fix(22.151, -100.98, 10);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		String text = ((TextView) screen.get().findViewById(R.id.lectura)).getText().toString();
		assertTrue(text, text.startsWith("Cuota: $8.50\nDistancia: 111 m\n"));
		assertTrue(text, text.endsWith("\nLatitud: 22.151000\nLongitud: -100.980000\nPrecisión: 10 m"));
	}

	@Test
	public void savesOneTrkptPerKeptFixFromTwoFixes() throws Exception {
		// A zone away from UTC shows whether the metadata time is written in UTC, which
		// Instant.parse needs.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT-06:00"));
		start(R.id.boton_taxi1);
		File dir = new File(Environment.getExternalStorageDirectory(), "TaxiSanLuis");
		fix(22.150, -100.98, 5);
		// With a single fix nothing is written, not even the folder.
		logger.writeLogFile();
		assertFalse(dir.exists());

		// The accuracy 0 fix is dropped, so two trkpts remain. The 222 m in the track name is
		// twice the 111.2 m step.
		fix(22.151, -100.98, 0);
		fix(22.152, -100.98, 10);
		logger.writeLogFile();

		File[] files = dir.listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().matches("Ruta_Taxi_\\d+\\.gpx"));
		String gpx = new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
		assertEquals(2, gpx.split("<trkpt ").length - 1);
		assertTrue(gpx, gpx.contains("<trkpt lat=\"22.152\" lon=\"-100.98\">"));
		assertTrue(gpx, gpx.contains("_POS_gps_DIST_222."));
		String time = gpx.replaceAll("(?s).*<metadata><time>([^<]*)</time>.*", "$1");
		assertTrue(time, Math.abs(Instant.parse(time).toEpochMilli() - System.currentTimeMillis()) < 60000); // in UTC
	}

	@Test
	public void stopEndsTheNotificationAndTheFixes() throws Exception {
		start(R.id.boton_taxi1);
		fix(22.150, -100.98, 5);
		// Destroying the service must cancel the notification and stop the fixes; the later fix
		// leaves the latitude at 22.150.
		service.destroy();
		service = null;

		assertEquals(0, shadowOf(notificationManager).size());
		fix(22.151, -100.98, 5);
		assertEquals(22.150, logger.getLatitude(), 0);
	}

	@Test
	public void notificationOpensTheScreenWhoseButtonsStartSaveAndStop() throws Exception {
		start(R.id.boton_taxi2);
		Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

		fix(22.150, -100.98, 5);
		fix(22.151, -100.98, 5);
		// The stop button saves the route and then stops the service, so exactly one file exists.
		screen.get().findViewById(R.id.boton_detener).performClick();

		assertEquals(PositionLoggerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(1, new File(Environment.getExternalStorageDirectory(), "TaxiSanLuis").listFiles().length);
	}
}
