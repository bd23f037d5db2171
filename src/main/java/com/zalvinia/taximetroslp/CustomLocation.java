package com.zalvinia.taximetroslp;

import android.location.Location;

/**
 * A tracked fix that also keeps the fare (tarifa) and the distance driven in meters (distancia)
 * at the moment it was taken.
 */
public class CustomLocation extends Location {

	private double tarifa;
	private double distancia;

	public CustomLocation(Location l) {
		super(l);
	}

	public double getTarifa() {
		return tarifa;
	}

	public void setTarifa(double tarifa) {
		this.tarifa = tarifa;
	}

	public double getDistancia() {
		return distancia;
	}

	public void setDistancia(double distancia) {
		this.distancia = distancia;
	}
}
