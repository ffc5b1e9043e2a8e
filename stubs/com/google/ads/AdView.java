/*
 * Plain stand-in for AdView of the legacy AdMob SDK (com.google.ads), written for this project.
 * The SDK is not served by any package registry, and this project talks to no ad service: every
 * request succeeds, and the view shows a plain box labelled with its size, e.g. "Ad 320x50".
 */
package com.google.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout implements Ad {
	private final AdSize mAdSize;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private AdListener mAdListener;

	/**
	 * adUnitId is ignored, while the SDK's AdView requests ads for that unit.
	 */
	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		mAdSize = adSize;
		setWillNotDraw(false);
	}

	public void setAdListener(AdListener listener) {
		mAdListener = listener;
	}

	/**
	 * Tells the listener onReceiveAd, or onFailedToReceiveAd without a connected network, later on
	 * the UI thread, as an answer from an ad service would.
	 */
	public void loadAd(AdRequest request) {
		NetworkInfo network = ((ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		final boolean online = network != null && network.isConnected();
		post(new Runnable() {
			public void run() {
				if (mAdListener == null)
					return;
				if (online)
					mAdListener.onReceiveAd(AdView.this);
				else
					mAdListener.onFailedToReceiveAd(AdView.this, AdRequest.ErrorCode.NETWORK_ERROR);
			}
		});
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();

		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.rgb(224, 224, 224));
		canvas.drawRect(0, 0, width, height, mPaint);

		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(Color.DKGRAY);
		canvas.drawRect(0, 0, width - 1, height - 1, mPaint);

		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.BLACK);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(Math.min(height / 2f, width / 8f));
		float baseline = (height - mPaint.ascent() - mPaint.descent()) / 2f;
		canvas.drawText("Ad " + mAdSize.getWidth() + "x" + mAdSize.getHeight(), width / 2f, baseline, mPaint);
	}
}
