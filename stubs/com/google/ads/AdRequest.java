/*
 * Plain stand-in for AdRequest of the legacy AdMob SDK (com.google.ads), written for this project.
 * The SDK is not served by any package registry, and this project talks to no ad service, so a
 * request carries nothing.
 */
package com.google.ads;

public class AdRequest {

	public enum ErrorCode {
		INVALID_REQUEST, NO_FILL, NETWORK_ERROR, INTERNAL_ERROR
	}

	/**
	 * Records nothing and returns this; the SDK's AdRequest keeps the device id so that device
	 * gets test ads.
	 */
	public AdRequest addTestDevice(String deviceId) {
		return this;
	}
}
