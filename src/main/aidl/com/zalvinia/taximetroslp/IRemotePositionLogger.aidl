package com.zalvinia.taximetroslp;

/* The readings of the running PositionLoggerService, for the screen that binds to it. */
interface IRemotePositionLogger {
	double getLatitude();
	double getLongitude();
	float getAccuracy();
	double getCuotaTaxi();
	double getDistance();
	double getAverageSpeed();
	long getTravelTime();
	void writeLogFile();
}
