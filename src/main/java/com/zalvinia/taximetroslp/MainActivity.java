package com.zalvinia.taximetroslp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

/**
 * The main screen: starts the taximetro in mode 1 (taxi from the street) or 2 (taxi called by
 * phone), shows the readings of PositionLoggerService every second while bound to it, and stops it
 * after saving the route.
 */
public class MainActivity extends Activity {

	protected static final String TAG = "MainAct";

	//The tariff handed to the service, in pesos
	static final double BANDERAZO_DIA = 8.50;
	static final double BANDERAZO_NOCHE = 10.00;
	static final double BANDERAZO_TEL_DIA = 12.00;
	static final double BANDERAZO_TEL_NOCHE = 14.00;
	static final double CAIDA = 1.00; //Charged after 39 s without a distance charge
	static final double COSTO_KM = 8.00; //A quarter of it each 250 m
	static final int PRECISION = 50; //Maximum accepted accuracy of a fix, in meters

	IRemotePositionLogger myLogger; //The running service, while bound
	TextView lectura; //Shows the readings
	Handler myHandler = new Handler();

	private final ServiceConnection myConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			myLogger = IRemotePositionLogger.Stub.asInterface(service);
			myHandler.post(refresh);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			myLogger = null;
		}
	};

	/*
	 * Shows the readings of the service, then again each 1,000 ms while bound
	 */
	private final Runnable refresh = new Runnable() {
		@Override
		public void run() {
			if (myLogger == null) {
				return;
			}
			try {
				lectura.setText(getString(R.string.lectura, myLogger.getCuotaTaxi(),
						myLogger.getDistance(), myLogger.getAverageSpeed(),
						myLogger.getTravelTime() / 1000, myLogger.getLatitude(),
						myLogger.getLongitude(), myLogger.getAccuracy()));
			} catch (RemoteException e) {
				Log.e(TAG, "Exception reading the service " + e.toString());
			}
			myHandler.postDelayed(this, 1000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		lectura = findViewById(R.id.lectura);

		// Without BIND_AUTO_CREATE: this connects only while the service runs, started with its extras
		bindService(new Intent(this, PositionLoggerService.class), myConnection, 0);
	}

	@Override
	protected void onDestroy() {
		myHandler.removeCallbacks(refresh);
		unbindService(myConnection);
		super.onDestroy();
	}

	/*
	 * Starts the taximetro, in mode 2 from its button and in mode 1 from the other
	 */
	public void iniciar(View v) {
		Intent intent = new Intent(this, PositionLoggerService.class);
		intent.putExtra("BanderazoDia", BANDERAZO_DIA);
		intent.putExtra("BanderazoNoche", BANDERAZO_NOCHE);
		intent.putExtra("BanderazoTelDia", BANDERAZO_TEL_DIA);
		intent.putExtra("BanderazoTelNoche", BANDERAZO_TEL_NOCHE);
		intent.putExtra("caida", CAIDA);
		intent.putExtra("CostoKM", COSTO_KM);
		intent.putExtra("Precision", PRECISION);
		intent.putExtra("Modo", v.getId() == R.id.boton_taxi2 ? 2 : 1);
		startService(intent);
	}

	/*
	 * Saves the route and stops the taximetro
	 */
	public void detener(View v) {
		if (myLogger != null) {
			try {
				myLogger.writeLogFile();
			} catch (RemoteException e) {
				Log.e(TAG, "Exception saving the route " + e.toString());
			}
		}
		stopService(new Intent(this, PositionLoggerService.class));
	}
}
