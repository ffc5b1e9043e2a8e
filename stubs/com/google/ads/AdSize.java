/*
 * Plain stand-in for AdSize of the legacy AdMob SDK (com.google.ads), written for this project.
 * The SDK is not served by any package registry, and this project talks to no ad service.
 */
package com.google.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);
	public static final AdSize IAB_BANNER = new AdSize(468, 60);
	public static final AdSize IAB_LEADERBOARD = new AdSize(728, 90);
	public static final AdSize IAB_MRECT = new AdSize(300, 250);

	private final int mWidth;
	private final int mHeight;

	/**
	 * Private here, while the SDK's constructor is public for custom sizes.
	 */
	private AdSize(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}
}
