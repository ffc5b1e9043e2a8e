/*
 * Hosts an ad banner for the RFWidget kept as the view tag and reports the banner's lifecycle to
 * that widget. The inner listener is installed in the constructor. It turns load, load failure and
 * touch callbacks into named actions, each run on the widget with its object list, while the other
 * callbacks only log. After a load it forces a re-measure and re-layout at the view's current
 * size. onDraw lets the widget paint after the banner.
 */
package com.dalrilio.viz.views;

import android.app.Activity;
import android.graphics.Canvas;
import android.util.Log;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.dalrilio.viz.interfaces.RFActivityInterface;
import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.widgets.RFWidget;

public class RFAdView extends AdView implements RFWidgetHolder {
	
	protected class RFAdListener implements AdListener
	{

		public void onDismissScreen(Ad ad) {
			Log.d(TAG,"onDismissScreen");
			
		}

		public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode err) {
			getWidget().executeMatchingActions("ad-failed-load", getWidget().getObjectList());
			Log.d(TAG,"onFailedToReceiveAd");
			
		}

		public void onLeaveApplication(Ad ad) {
			Log.d(TAG,"onLeaveApplication");
			
		}

		public void onPresentScreen(Ad ad) {
			getWidget().executeMatchingActions("user-touched-ad", getWidget().getObjectList());
			Log.d(TAG,"onPresentScreen");
		}

		public void onReceiveAd(Ad ad) {
			getWidget().executeMatchingActions("ad-loaded", getWidget().getObjectList());
			invalidate();
			Activity activity=getWidget().getActivity();
			RFActivityInterface rfai=(RFActivityInterface)activity;
			// re-measure and re-layout at the current size now that the ad has arrived
			int widthSpec = MeasureSpec.EXACTLY | getMeasuredWidth();
        	int heightSpec = MeasureSpec.EXACTLY | getMeasuredHeight();
        	measure( widthSpec, heightSpec);
        	layout(getLeft(), getTop(), getRight(), getBottom());
		}
		
	}
	
	protected final String TAG="RFAdView";
	
	public RFAdView(RFWidget widget, Activity activity, AdSize size, String clientID) {
		super(activity, size, clientID);
		setAdListener(new RFAdListener());
		setTag(widget);
		
	}
	
	public RFWidget getWidget() {
		
		RFWidget widget=(RFWidget)getTag();
		return widget;
	}
	

	
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		RFWidget rfWidget=getWidget();
		rfWidget.draw(canvas);
		
		

	}
	


	
	

}
