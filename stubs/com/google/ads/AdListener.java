/*
 * Plain stand-in for AdListener of the legacy AdMob SDK (com.google.ads), written for this
 * project. The SDK is not served by any package registry, and this project talks to no ad service.
 */
package com.google.ads;

public interface AdListener {

	void onReceiveAd(Ad ad);

	void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);

	void onPresentScreen(Ad ad);

	void onDismissScreen(Ad ad);

	void onLeaveApplication(Ad ad);
}
