package com.zalvinia.taximetroslp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimeZone;
import java.util.TimerTask;

import org.xmlpull.v1.XmlSerializer;

/**
 * Started service that tracks position, sums the distance driven and updates the taxi fare every
 * second. It exposes these through IRemotePositionLogger and can save the route as a GPX file.
 */
public class PositionLoggerService extends Service implements LocationListener {

	protected static final String TAG = "PosLogServ";
	
	Location location; // location
    double latitude; // latitude
    double longitude; // longitude

	boolean isGPSEnabled = false; //flag for GPS status
    boolean isNetworkEnabled = false; // flag for network status
    boolean canGetLocation = false; // flag for whether any provider is enabled
    
    private int PRECISION; // maximum accepted accuracy (in meters) for a location update
    
    private long MIN_TIME_MS = 1000; //minimum time for using GPS updates
    private long MIN_TIME_MS_NETWORK = 35000; //minimum time for using NETWORK updates
    private float MIN_DISTANCE_IN_MTS = 0; // minimum distance in meters between location updates 
    private float MIN_DISTANCE_IN_MTS_NETWORK = 245; // minimum distance in meters between location updates for NETWORK
    
    protected LocationManager locationManager;
    
    double distance = 0.0; //The distance traveled in meters
    double distance1 = 0.0; //Distance at the last charge of the cuota
    double distance2 = 0.0; //Used for calculations of cuota
    double averageDistance = 1.0; //Not used
    
    double averageSpeed;
    
    float myAccuracy = 0.0f; //The accuracy of each position
    
    boolean isFirstTime = true; //used to store First positions after a restart
    
    /**
     * Travel time and average speed are measured from the moment the service object was built.
     */
    long FirstTime = System.currentTimeMillis(); //The time the service was created
    
    long tmpTime = System.currentTimeMillis(); //used for calculating the cuota/minute
    long lastOnLocationUpdateTime = 0; //stores the time (from loc.getTime()) for the last location update
    
    //Required for the service to work
    private double BANDERAZO_DIA;
    private double BANDERAZO_NOCHE;
    private double BANDERAZO_TEL_DIA;
    private double BANDERAZO_TEL_NOCHE;
    private double CAIDA;
    private double COSTOKM;
    
    CustomLocation tmpLocation; //A temporal CustomLocation to store points in the ListOfLocations
    ArrayList<CustomLocation> ListOfLocations = new ArrayList<CustomLocation>(); // The list to store
    																			//the tracked locations
    
    private double CuotaTaxi = 0.00; //The final Cuota
    private Timer myTimer; //The timer for making the cuota changes
    private int MODO; //Current Mode , for choosing the price
    
    NotificationManager myNotificationManager;// a Manager for the notification that appears when the taximetro is running.
    
    // SimpleDateFormat for getting date and time in ISO 8601 format
    private static SimpleDateFormat sdf;
    
    //The Earth Radius in meters
    public static final double R = 6372800; //~ 6372 km
    
    public PositionLoggerService () { //The constructor
		super();
		
	}
	
    
    @Override
    public void onCreate()
    {
    	super.onCreate();
    	
    	// The formatter is static and created here, so writeUsingXMLSerializer relies on onCreate
    	// having run first. Times are written in the form 2000-01-01T00:00:00Z.
    	sdf = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss'Z'",
				Locale.US);
    	sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	
    	/*
    	 * Get all the data passed by the intent to the service, and then set MODO (1 or 2).
    	 */
    	Bundle myConfigs = intent.getExtras();
    	// A missing key reads as 0.0 or 0, which would make that fare component free.
    	BANDERAZO_DIA = myConfigs.getDouble("BanderazoDia");
    	BANDERAZO_NOCHE = myConfigs.getDouble("BanderazoNoche");
    	BANDERAZO_TEL_DIA = myConfigs.getDouble("BanderazoTelDia");
    	BANDERAZO_TEL_NOCHE = myConfigs.getDouble("BanderazoTelNoche");
    	CAIDA = myConfigs.getDouble("caida");
    	COSTOKM = myConfigs.getDouble("CostoKM");
    	PRECISION = myConfigs.getInt("Precision");
    	MODO = myConfigs.getInt("Modo");

    	
    	myNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    	
    	showNotification(MODO);
    	
    	getLocation();
    	setUpInicialTaximetro(); //CAlls the method for getting the inicial cuota-bandera
    	
    	this.myTimer = new Timer();
		// The first tick runs at once, then every 1000 ms on the Timer's own thread. At fixed
		// rate, late ticks are run back to back to catch up.
		this.myTimer.scheduleAtFixedRate(new calculatePayment(), 0, 1000); //Starts the timer
    	
        // With START_REDELIVER_INTENT the system may recreate the service after killing it and call
        // this method again with the same intent.
        return START_REDELIVER_INTENT;
    }
    
    /*
     * This method takes da inicial cuota depending on what time is now
     */
    public void setUpInicialTaximetro(){
    	
    	Calendar miCalendario = Calendar.getInstance();
    	int miHora = miCalendario.get(Calendar.HOUR_OF_DAY);
    	
    	// Night fare covers hours 22, 23 and 0 to 5; 21:xx still counts as day. A MODO other than
    	// 1 or 2 leaves CuotaTaxi unchanged.
    	if ((miHora > 21 && miHora < 24) || (miHora >=0 && miHora < 6)) {
    		if (MODO == 1 ) { CuotaTaxi = BANDERAZO_NOCHE;}
    		if (MODO == 2 ) { CuotaTaxi = BANDERAZO_TEL_NOCHE;}

    		
    	}else{
    		if (MODO == 1 ) { CuotaTaxi = BANDERAZO_DIA;}
    		if (MODO == 2 ) { CuotaTaxi = BANDERAZO_TEL_DIA;}

    	}
    	
    }

	@Override
    public void onDestroy() {
		// Updates are removed so that no more fixes reach this destroyed listener.
		if(locationManager != null){
			locationManager.removeUpdates(PositionLoggerService.this);
		}
		
		this.myTimer.cancel();
		myNotificationManager.cancel(com.zalvinia.taximetroslp.R.string.Notification_Taximetro);
    }
    
    /**
     * Inputs are in degrees and the result is in meters, because R is in meters. A 0.001 degree
     * change in latitude alone gives about 6372800 * 0.0000175 ≈ 111 m.
     */
    public static double haversine(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);

        lat1 = Math.toRadians(lat1);
        lat2 = Math.toRadians(lat2);

        double a = Math.sin(dLat/2) * Math.sin(dLat/2) + Math.sin(dLon/2) * Math.sin(dLon/2) * Math.cos(lat1) * Math.cos(lat2);
        double c = 2 * Math.asin(Math.sqrt(a));
        return R * c;
    }
    
    private double averageSpeed(){
    	
    	double deltaTimeIn_MS = lastOnLocationUpdateTime-FirstTime;
    	double speed = 0.0;
	
    	if ( distance > 0 && deltaTimeIn_MS > 0) {
			// Meters over seconds, times 3.6, gives km/h. 1000 m over 120000 ms is 1000 / 120 *
			// 3.6 = 30 km/h. lastOnLocationUpdateTime is 0 until a fix is accepted, so the delta
			// is negative and the speed stays 0.
			speed = ( distance / (deltaTimeIn_MS/1000)) * 3.6;
		}
	
    	return speed;
    }
    
    /*
     * Function to get the user location
     */
    public void getLocation() {
        try {
        	
            locationManager = (LocationManager) this
                            .getSystemService(LOCATION_SERVICE);
            
            // getting GPS status
            isGPSEnabled = locationManager
                            .isProviderEnabled(LocationManager.GPS_PROVIDER);
            Log.d(TAG,"GPS provider enabled: " +Boolean.toString(isGPSEnabled));
            
            // getting network status
            isNetworkEnabled = locationManager
                            .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            Log.d(TAG,"Network provider enabled: " +Boolean.toString(isNetworkEnabled));
            
            if (isGPSEnabled || isNetworkEnabled) {
                    this.canGetLocation = true;
                    // First get location from Network Provider
                    
                    if (isNetworkEnabled) {
                            // Network updates come at most every 35 s and 245 m. GPS updates,
                            // registered below, come every second with no minimum distance. Both
                            // deliver to onLocationChanged on this same listener.
                            locationManager.requestLocationUpdates(
                                            LocationManager.NETWORK_PROVIDER,
                                            MIN_TIME_MS_NETWORK,
                                            MIN_DISTANCE_IN_MTS_NETWORK, this);
                            
                            Log.d(TAG, "reqUpdates using Network");
                            
                            if (locationManager != null) {
                                    location = locationManager
                                                    .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                                    
                                if (location != null) {
                                        latitude = location.getLatitude();
                                        longitude = location.getLongitude();
                                        myAccuracy = location.getAccuracy(); 
                                }
                            }
                    }
                    // if GPS Enabled get lat/long using GPS Services
                    if (isGPSEnabled) {
                            locationManager.requestLocationUpdates(
                                            LocationManager.GPS_PROVIDER,
                                            MIN_TIME_MS, MIN_DISTANCE_IN_MTS,
                                            this);
                            
                            Log.d(TAG, " reqUpdates using GPS");
                            if (locationManager != null) {
                               if(isNetworkEnabled && isGPSEnabled)
                               {
                                   // With both providers enabled the last known GPS location replaces the network one
                                   Location loc0 = locationManager
                                                   .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                                   if (loc0 != null && location != null && loc0.getTime() > location.getTime()) {
                                   }
                                   // When both providers are enabled, the last GPS location always
                                   // replaces the network one. If that is null, latitude and
                                   // longitude keep the network values, but the binder reports 0.0
                                   // because location is null.
                                   location = locationManager
                                          .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                               }
                                       
                                    if (location != null) {
                                            latitude = location.getLatitude();
                                            longitude = location.getLongitude();
                                            myAccuracy = location.getAccuracy();
                                            Log.e(TAG,"last known location from GPS");
                                    }
                            }
                    }
                    
            }
            
        } catch (Exception e) {
                    // Any failure here is only logged. Providers already registered stay
                    // registered and the service keeps running.
                    Log.e(TAG,"Exception in getLocation"+e.toString());
        }
        
    }
    
    /*
     * The inner class which is invoked each 1,000 ms
     */
    class calculatePayment extends TimerTask {

		@Override
		public void run() {
			
			distance2 = distance; //Gets current distance
			
			
			// Each one-second tick charges at most one item. Within 39 s of the last charge,
			// crossing 250 m since then adds a quarter of COSTOKM, since 250 m is a quarter km.
			// With COSTOKM = 8 every 250 m adds 2. The check runs once a second, so meters past
			// 250 at that tick (say 262 m) are not carried into the next segment.
			if ((System.currentTimeMillis() - tmpTime) < 39000) { //Checks if less than 39 secs passed since the last charge
				if ( ( distance2 - distance1 ) > 250 ) { //if more than 250 mts were traveled since the last charge
					CuotaTaxi +=  (COSTOKM /4) ; //Adds to the total fee this amount.
					
					distance1 = distance2; //updates the last measurement of the distance-evolution
					tmpTime = System.currentTimeMillis(); //Updates the time of the last charge
					
					
				}
			}else{
				// After 39 s without a distance charge, CAIDA is added and both the clock and the
				// distance mark restart. A taxi standing still for 2 minutes gets drops at about
				// 39, 78 and 117 s.
				CuotaTaxi += CAIDA;// Does a drop
				tmpTime = System.currentTimeMillis(); //Updates the time of the last charge
				distance1 = distance; //Updates the last mesuarment
			}
			
		}
    	
    }
    
    /*
     * This writes all the stored changes (in the ListOfLocations) on a GPX file.
     */
    class SavingFileThread extends Thread {
    	@Override
        public void run()
        {
			// find the xml file..
		
			File dir = new File(Environment.getExternalStorageDirectory()+"/TaxiSanLuis");
	
			if (!dir.exists())
			{
			  dir.mkdir();
			}
			
			// The millisecond timestamp in the name makes each save a new file rather than
			// overwriting the previous route.
			File xmlFile = new File(dir,"Ruta_Taxi_" + System.currentTimeMillis() +".gpx");
			
			try {
		        xmlFile.createNewFile();
	
		        FileOutputStream fOut = new FileOutputStream(xmlFile);
			    OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
			    try {
			        // The whole GPX is built in memory as one string before anything is written.
			        myOutWriter.write(writeUsingXMLSerializer(ListOfLocations));
			        Log.d(TAG, "Writing : " + Integer.toString(ListOfLocations.size()) + " positions");
			    } finally {
				    myOutWriter.close();
			    }
		
			} catch (IOException e) {
		        Log.e(TAG, "File write failed: " + e.toString());
			} catch (Exception e) {
			    Log.e(TAG, "Exception when creating XML:2 ");
			}
    		
	    }
    }
    
    /*
     * This writes the data as a proper GPX XML
     */
    public static String writeUsingXMLSerializer(ArrayList<CustomLocation> locaPoints) throws Exception {
		XmlSerializer xmlSerializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try{
			xmlSerializer.setOutput(writer);
			// start DOCUMENT
			xmlSerializer.startDocument("UTF-8", null);
			// open tag: <gpx>
			
		 	xmlSerializer.startTag("", "gpx");
		 	xmlSerializer.attribute("", "version","1.1");
		 	xmlSerializer.attribute("", "creator","Taxi San Luis");
		 	xmlSerializer.attribute("", "xmlns:xsi","http://www.w3.org/2001/XMLSchema-instance");
			xmlSerializer.attribute("", "xmlns","http://www.topografix.com/GPX/1/1");
			xmlSerializer.attribute("", "xsi:schemaLocation","http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd");
			
			// open tag: <metadata>
			xmlSerializer.startTag("","metadata");
			
			xmlSerializer.startTag("", "time");
			xmlSerializer.text(sdf.format(System.currentTimeMillis()));
			xmlSerializer.endTag("", "time");
			
			// end tag: </metadata>
			xmlSerializer.endTag("","metadata");
			
			// open tag: <trk>
			xmlSerializer.startTag("","trk");
			
			// open tag: <trkseg>
			xmlSerializer.startTag("","trkseg");
	    	
			for (CustomLocation ubi : locaPoints) {
		    	// open a tag called "trkpt" with the lat and lon attributes
		    	xmlSerializer.startTag("", "trkpt");
		    	
		    	xmlSerializer.attribute("", "lat",Double.toString(ubi.getLatitude()));
		    	xmlSerializer.attribute("", "lon",Double.toString(ubi.getLongitude()));
			
				// open a tag called "ele" --> elevation
		    	xmlSerializer.startTag("", "ele");
		    	// fill it with a text
		    	xmlSerializer.text(Double.toString(ubi.getAltitude()));
		    	// close tag ele
		    	xmlSerializer.endTag("", "ele");
			
		    	xmlSerializer.startTag("", "time");
		    	// fill it with a text
		    	xmlSerializer.text(sdf.format(ubi.getTime()));
		    	// close tag time
		    	xmlSerializer.endTag("", "time");
		    	
		    	xmlSerializer.startTag("", "desc");
		    	// fill it with a text, format "$_Fee_POS_Provider_DIST_Distancia
		    	xmlSerializer.text("$_" + Double.toString(ubi.getTarifa()) + "_POS_" + ubi.getProvider() + "_DIST_" + ubi.getDistancia());
		    	// close tag desc
		    	xmlSerializer.endTag("", "desc");
			
		    	// close tag "trkpt"
		    	xmlSerializer.endTag("", "trkpt");
			}
			
			// close tag </trkseg>
			xmlSerializer.endTag("","trkseg");
			// close tag </trk>
			xmlSerializer.endTag("","trk");
			// close tag </gpx>
			xmlSerializer.endTag("","gpx");
			// end DOCUMENT
			xmlSerializer.endDocument();
			
		} catch (Exception e) {
		    // On failure the exception is passed on, so no incomplete XML is returned.
		    Log.e(TAG, "Exception when creating XML:1 ");
		    throw e;
		}
		return writer.toString();
	}


	@Override
	public void onLocationChanged(Location loc) {
		
		this.myAccuracy = loc.getAccuracy();
			// A fix with accuracy 0, meaning no estimate, is rejected, and accuracy must be
			// strictly below PRECISION. If the "Precision" extra is absent, getInt gives 0 and
			// every fix is rejected, so distance never grows.
			if ( (loc.getAccuracy() > 0) && (loc.getAccuracy() < PRECISION) ) {
			
					Log.d(TAG,"Location Changed and with accuracy");
				
					
					// The first accepted fix becomes the reference point, so it adds 0 m. It does
					// not measure from the last known location read in getLocation.
					if(isFirstTime){
						this.latitude = loc.getLatitude();
						this.longitude = loc.getLongitude();
						isFirstTime = false;
					}
					
					// Distance is summed between consecutive accepted fixes only. Rejected fixes
					// never move the reference point. Network and GPS fixes both arrive here and
					// are mixed in the same sum.
					distance += haversine(latitude,longitude,loc.getLatitude(),loc.getLongitude());
					
					latitude = loc.getLatitude();
					longitude = loc.getLongitude();
					
					location=loc;
					
					// Each stored point keeps the fare and total distance at the moment of that
					// fix. The GPX desc field is built from these values.
					tmpLocation = new CustomLocation(loc);
					tmpLocation.setTarifa(CuotaTaxi);
					tmpLocation.setDistancia(distance);
					
					lastOnLocationUpdateTime = loc.getTime();
					ListOfLocations.add(tmpLocation);
			
			}
		return;
	}

	@Override
	public void onProviderDisabled(String arg0) {
	
	}

	@Override
	public void onProviderEnabled(String arg0) {
	
	}

	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {

	}
	

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG,"Called onBind");
		return mBinder;
	}
	
	
	private final IRemotePositionLogger.Stub mBinder = new IRemotePositionLogger.Stub () {
		

		@Override
		public double getLatitude() {
			// This reports 0.0 until some Location has been obtained, even if latitude has been
			// set.
			if (location != null)
				return latitude;
			else
				return 0.0;
		}

		@Override
		public double getLongitude() {
			if (location != null)
				return longitude;
			else
				return 0.0;
		}

		@Override
		public float getAccuracy() {
			return myAccuracy;
		}
		
		@Override
		public double getCuotaTaxi() {
			return CuotaTaxi;
		}
		
		@Override
		public double getDistance() {
			return distance;
		}
		
		@Override
		public double getAverageSpeed() {
			averageSpeed = averageSpeed();
			return averageSpeed;
		}
		
		@Override
		public long getTravelTime() {
			
			if ( ( lastOnLocationUpdateTime - FirstTime ) < 0 ) {
				return -FirstTime;
			}else{
				return (System.currentTimeMillis() - FirstTime);
			}
		}
		
		@Override
		public void writeLogFile() {
			
			// At least two points are needed before a file is written. run() executes the save on
			// the calling binder thread and returns once the file is written.
			if(ListOfLocations.size() > 1){
				SavingFileThread Saver = new SavingFileThread();
				Saver.run();
			}
		}
		
    
	};
    
    
    private void showNotification(int modo) {
    	// The same text is used for the ticker and the expanded notification
        CharSequence text = getText(com.zalvinia.taximetroslp.R.string.Notification_Taximetro);

        // Set the icon, scrolling text and timestamp
        Notification notification ;
        
        // MODO 1 uses the first icon and title. Every other value uses the second pair.
        if (MODO == 1 ){
        	notification = new Notification(com.zalvinia.taximetroslp.R.drawable.ic_buttoninicio, text,
                System.currentTimeMillis());
	        // The PendingIntent to launch our activity if the user selects this notification
	        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
	                new Intent(this, MainActivity.class), 0);
	
	        // Set the info for the views that show in the notification panel.
	        notification.setLatestEventInfo(this, getText(com.zalvinia.taximetroslp.R.string.Notification_Taxi1),
	                       text, contentIntent);
	        
	        // The ongoing flag keeps the notification from being swiped away. onDestroy cancels it
	        // using the same id.
	        notification.flags = Notification.FLAG_ONGOING_EVENT;

        }else {
        	notification = new Notification(com.zalvinia.taximetroslp.R.drawable.ic_buttoninicio2, text,
                System.currentTimeMillis());
	        // The PendingIntent to launch our activity if the user selects this notification
	        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
	                new Intent(this, MainActivity.class), 0);
	
	        // Set the info for the views that show in the notification panel.
	        notification.setLatestEventInfo(this, getText(com.zalvinia.taximetroslp.R.string.Notification_Taxi2),
	                       text, contentIntent);
	        
	        notification.flags = Notification.FLAG_ONGOING_EVENT;

        }

        

        // Send the notification.
        // We use a string id because it is a unique number.  We use it later to cancel.
        myNotificationManager.notify(com.zalvinia.taximetroslp.R.string.Notification_Taximetro, notification);
        
    }
}
