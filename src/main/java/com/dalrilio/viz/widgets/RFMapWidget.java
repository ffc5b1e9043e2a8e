/*
 * A map widget that shows data-provider rows as pushpin items and can track the user's location.
 * createView builds the map view, attaches the item overlay and keeps its controller, so it must
 * run before the other methods, which use mView, mMapOverlay and mMapController.
 * setPropertiesInternal applies tags for center, item fields, map type, user location and zoom.
 * execute binds a provider by mRowDataId, and createItems rebuilds the items, with mIndex holding
 * the loop position during each addItem call. The inner location overlay draws a marker at the
 * latest fix and follows it when the fix is near the map center.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Projection;
import com.dalrilio.viz.R;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.maps.RFMapItem;
import com.dalrilio.viz.maps.RFMapOverlay;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.views.RFMapView;

import java.util.ArrayList;
import java.util.List;

public class RFMapWidget extends RFDataWidget {
	protected RFMapOverlay<RFMapItem> mMapOverlay;
	protected int mIndex;
	/**
	 * In millionths of a degree, so 25000 is 0.025 degrees: a floor on the zoom-to-fit span, so a
	 * single item or a tight cluster does not zoom all the way in.
	 */
	protected int MIN_SPAN_1E6 = 25000;
	protected MapController mMapController = null;
	protected boolean mZoomToFit = true;
	protected RFMyLocationOverlay mMyLocationOverlay = null;
	protected boolean mfSatellite = false;

	public RFMapWidget(Activity aActivity, boolean fAssignTagValues, String name, List<RFObject> objectList) {
		super(aActivity, name, objectList);
	}

	@Override
	public void createView(Context context) {
		mView = new RFMapView(this, context);
		((RFMapView) mView).setBuiltInZoomControls(true);
		((RFMapView) mView).setClickable(true);
		((RFMapView) mView).setEnabled(true);

		mMapController = ((RFMapView) mView).getController();

		// The cast requires the pushpin resource to be a bitmap; any other drawable type throws
		// ClassCastException.
		Drawable aPushpinDrawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.pushpin);

		mMapOverlay = new RFMapOverlay<RFMapItem>(aPushpinDrawable, (RFMapView) mView);
		((RFMapView) mView).getOverlays().add(mMapOverlay);
	}

	@Override
	public List<TagValue> setPropertiesInternal(List<TagValue> properties, boolean fAddShortcodes, boolean fExecute) throws RFShortcodeException {
		List<TagValue> unprocessedTagValues = super.setPropertiesInternal(properties, fAddShortcodes, fExecute);

		double latitude;
		double longitude;
		boolean fMapCenterSet = false;
		boolean fShowUserLocation;

		RFMapView rfMapView = (RFMapView) mView;
		// Starting from the current center lets a tag set only one coordinate. For example,
		// center-lat=40.5 alone with a current longitude of -73.9 centers on (40500000,
		// -73900000).
		GeoPoint currentCenter = rfMapView.getMapCenter();

		latitude = currentCenter.getLatitudeE6() / 1E6;
		longitude = currentCenter.getLongitudeE6() / 1E6;

		ArrayList<TagValue> newUnprocessedTagValues = new ArrayList<TagValue>();

		for (int iProp = 0; iProp < unprocessedTagValues.size(); iProp++) {
			TagValue aTagValue = unprocessedTagValues.get(iProp);

			if (aTagValue.mTag.equals("center-lat")) {
				// Unlike the branches below, there is no null check here; a null or non-numeric
				// value throws out of the method.
				latitude = Double.parseDouble(aTagValue.mValue);
				fMapCenterSet = true;
			}
			else if (aTagValue.mTag.equals("center-lon")) {
				longitude = Double.parseDouble(aTagValue.mValue);
				fMapCenterSet = true;
			}
			else if (aTagValue.mTag.equals("item-latitude")) {
				mMapOverlay.setItemLatitude(aTagValue);
			}
			else if (aTagValue.mTag.equals("item-longitude")) {
				mMapOverlay.setItemLongitude(aTagValue);
			}
			else if (aTagValue.mTag.equals("item-title")) {
				mMapOverlay.setItemTitle(aTagValue);
			}
			else if (aTagValue.mTag.equals("item-icon")) {
				mMapOverlay.setItemIcon(aTagValue);
			}
			else if (aTagValue.mTag.equals("item-subtitle")) {
				mMapOverlay.setItemSubtitle(aTagValue);
			}
			else if (aTagValue.mTag.equals("map-type")) {
				// Values other than "standard" and "satellite" leave the map type unchanged.
				if (aTagValue.mValue != null){
					if (aTagValue.mValue.equals("standard")){
						rfMapView.setSatellite(false);
					}
					else if (aTagValue.mValue.equals("satellite")){
						rfMapView.setSatellite(true);
					}
				}
			}	
			else if (aTagValue.mTag.equals("show-user-location")) {
				if (aTagValue.mValue != null){
					fShowUserLocation = Utility.getBoolean(aTagValue.mValue);
					
					// The overlay is created at most once, so repeated true values add no
					// duplicates; false removes it and drops the reference.
					if (fShowUserLocation && mMyLocationOverlay==null){
						mMyLocationOverlay = new RFMyLocationOverlay(mActivity, rfMapView);
						mMyLocationOverlay.enableMyLocation();
						rfMapView.getOverlays().add(mMyLocationOverlay);
					}
					else if (!fShowUserLocation && mMyLocationOverlay!=null){
						rfMapView.getOverlays().remove(mMyLocationOverlay);
						mMyLocationOverlay = null;						
					}
				}
			}
			else if (aTagValue.mTag.equals("zoom-level")) {
				if (aTagValue.mValue != null){
					// parseInt throws NumberFormatException for a non-integer value.
					int iZoomLevel = Integer.parseInt(aTagValue.mValue);
					
					mMapController.setZoom(iZoomLevel);
				}
			}
			else if (aTagValue.mTag.equals("zoom-to-fit")) {
				if (aTagValue.mValue != null){
					mZoomToFit = Utility.getBoolean(aTagValue.mValue);
				}
			}
			
		}

		// The center is applied once, after the loop, so center-lat and center-lon combine
		// whatever their order in the list.
		if (fMapCenterSet) {
			mMapController.setCenter(new GeoPoint((int) (1E6 * latitude), (int) (1E6 * longitude)));
		}

		// The list is never filled, so callers always get an empty list, including for tags this
		// loop does not recognise.
		return newUnprocessedTagValues;
	}

	public int getCurrentIndex() {
		return mIndex;
	}

	public void setCurrentIndex(int index) {
		mIndex = index;
	}

	/**
	 * Reuses the provider cached on the overlay; only when none is set is it looked up by
	 * mRowDataId and cached there.
	 */
	public RFDataProvider getDataProvider(List<RFObject> objectList) {
		RFDataProvider rfDataProvider = mMapOverlay.getDataProvider();

		if (rfDataProvider == null) {
			rfDataProvider = (RFDataProvider) RFObject.findObjectById(objectList, mRowDataId, RFDataProvider.class);

			mMapOverlay.setDataProvider(rfDataProvider);
		}

		return rfDataProvider;
	}

	@Override
	public boolean execute(RFObject callerObject, List<RFObject> objectList) throws Exception {
		// Always looks the provider up again, replacing any cached one, before rebuilding the
		// items.
		RFDataProvider rfDataProvider = (RFDataProvider) RFObject.findObjectById(objectList, mRowDataId, RFDataProvider.class);
		mMapOverlay.setDataProvider(rfDataProvider);

		createItems(objectList);

		return true;
	}

	public void createItems(List<RFObject> objectList) throws Exception {
		// Clearing first keeps repeated calls from stacking items.
		mMapOverlay.clearItems();

		RFDataProvider rfDataProvider = getDataProvider(objectList);

		// A length of zero adds no items but still calls finishPopulate.
		int length = rfDataProvider.getLengthValue(mRowDataPath);

		for (int iItem = 0; iItem < length; iItem++) {
			mIndex = iItem;
			mMapOverlay.addItem(this, objectList);
		}

		mMapOverlay.finishPopulate();
		
		if (mZoomToFit){
			RFMapOverlay<RFMapItem>.Extents itemExtents = mMapOverlay.getItemExtents();

			// The center is the midpoint of the item extents. For example, latitudes 40.0 to 41.0
			// give 40.5, which becomes 40500000; their span of 1000000 is above the floor, while a
			// single item's span of 0 is raised to 25000.
			GeoPoint center = new GeoPoint((int) (((itemExtents.maxLatitude + itemExtents.minLatitude) / 2) * 1E6),
					(int) (((itemExtents.maxLongitude + itemExtents.minLongitude) / 2) * 1E6));

			int latitudeSpan = (int) ((itemExtents.maxLatitude - itemExtents.minLatitude) * 1E6);
			if (latitudeSpan < MIN_SPAN_1E6)
				latitudeSpan = MIN_SPAN_1E6;

			int longitudeSpan = (int) ((itemExtents.maxLongitude - itemExtents.minLongitude) * 1E6);
			if (longitudeSpan < MIN_SPAN_1E6)
				longitudeSpan = MIN_SPAN_1E6;

			mMapController.setCenter(center);
			mMapController.zoomToSpan(latitudeSpan, longitudeSpan);
		}
	}

	@Override
	public void setOnTouchListener(List<RFObject> objectList) {
		// Removing any listener leaves touch handling to the map view itself, so panning and
		// built-in zoom controls keep working.
		mView.setOnTouchListener(null);
	}

	/**
	 * A non-static inner class, so it shares the widget's mMapController and mView.
	 */
	protected class RFMyLocationOverlay extends MyLocationOverlay {
		protected Location myCurrentLocation;
		protected final int MAP_ANIMATE_THRESHOLD = 20;
		protected BitmapDrawable mLocationBitmap = null;
		
		public RFMyLocationOverlay(Context context, MapView mapView) {
			super(context, mapView);
			
			mLocationBitmap = (BitmapDrawable) context.getResources().getDrawable(R.drawable.location);
		}
		
		public synchronized void onLocationChanged(Location location) {
			MapView mapView = (MapView) getView();
			boolean fInitLocation = false;
			
			// True only for the first non-null fix once the controller exists; that first fix
			// forces a redraw so the marker appears at once.
			if (myCurrentLocation==null && location!=null && mMapController!=null){
				fInitLocation = true;
			}
			
			myCurrentLocation = location;
			
			if (fInitLocation){
				// postInvalidate is used because it can be called from a thread other than the UI
				// thread.
				mView.postInvalidate();
			}
				
			try{
				// A null location throws here; the catch logs it and skips recentering.
				GeoPoint myLocationGeoPoint = new GeoPoint((int)(location.getLatitude()*1E6), (int)(location.getLongitude()*1E6));
				
				GeoPoint mapCenterGeoPoint = mapView.getMapCenter();
				
				int latSpan = Math.abs(myLocationGeoPoint.getLatitudeE6() - mapCenterGeoPoint.getLatitudeE6());
				int lonSpan = Math.abs(myLocationGeoPoint.getLongitudeE6() - mapCenterGeoPoint.getLongitudeE6());
				
				// The map follows the user only when the fix is already near the center. For
				// example, with a latitude span of 200000 the fix must be within 10000 (0.01
				// degree), so a map panned away is not pulled back.
				if (latSpan<mapView.getLatitudeSpan()/MAP_ANIMATE_THRESHOLD && lonSpan< mapView.getLongitudeSpan()/MAP_ANIMATE_THRESHOLD){
					mMapController.animateTo(myLocationGeoPoint);
				}
			}
			catch (Exception ex) {
				Log.e("RFWidget", ex.getMessage());
			}
		}

		@Override
		public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
			// super.draw is not called, so only this bitmap is drawn, and nothing appears until a
			// fix arrives.
			if (myCurrentLocation != null) {
				Paint paint = new Paint();
				paint.setARGB(255,255,255,255);
				
				Point locationPoint = new Point();
				
				Projection projection = mapView.getProjection();
				projection.toPixels(new GeoPoint((int)(myCurrentLocation.getLatitude() * 1E6), (int)(myCurrentLocation.getLongitude()*1E6)), locationPoint);
				
				// Subtracting half the intrinsic size centers the bitmap on the location point.
				canvas.drawBitmap(mLocationBitmap.getBitmap(), locationPoint.x-(mLocationBitmap.getIntrinsicWidth()/2), locationPoint.y-(mLocationBitmap.getIntrinsicHeight()/2), paint);
			}

			// Returning false asks for no immediate extra redraw.
			return false;
		}

	}
}
