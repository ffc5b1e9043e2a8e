/*
 * Builds map markers from data objects, evaluating each item's position, title, subtitle and icon
 * from TagValue settings that must be set before addItem runs. Icons come from bundled assets, the
 * bitmap cache, or a web request whose handler decodes the response and sets the marker on the UI
 * thread. Items live in a Vector that size and createItem read, so finishPopulate must follow any
 * addItem or clearItems for the base overlay to see the change. On a touch-up, the item whose
 * marker bounds contain the point is passed to the map widget before its "touch" actions run, and
 * getItemExtents gives the bounding box of all item positions.
 */
package com.dalrilio.viz.maps;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.dalrilio.viz.BackgroundHandler;
import com.dalrilio.viz.Config;
import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.cache.CacheInputStream;
import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.network.WebRequest;
import com.dalrilio.viz.network.WebService;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.views.RFMapView;
import com.dalrilio.viz.widgets.RFImageWidget;
import com.dalrilio.viz.widgets.RFMapWidget;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class RFMapOverlay<Item extends OverlayItem> extends ItemizedOverlay<OverlayItem>
{
	/**
	 * Bounding box in degrees; all four values stay 0.0 when there are no items.
	 */
	public class Extents
	{
		public double minLatitude = 0.0;
		public double minLongitude = 0.0;
		public double maxLatitude = 0.0;
		public double maxLongitude = 0.0;
	}
	
	protected static String TAG = "RFMapOverlay";
	
	protected RFDataProvider mDataProvider = null;
	
	/**
	 * Title and subtitle use mValueExpr when present and otherwise the literal mValue, while
	 * latitude, longitude and icon are always read through mValueExpr.
	 */
	protected TagValue mItemTitle = null;
	protected TagValue mItemSubtitle = null;
	protected TagValue mItemLatitude = null;
	protected TagValue mItemLongitude = null;
	protected TagValue mItemIcon = null;
	
	protected Vector<RFMapItem> mItems = null;
	protected RFMapView mRFMapView = null;
	protected Drawable mDefaultMarker = null;
	
	public RFMapOverlay(Drawable defaultMarker, RFMapView rfMapView)
	{
		// The marker's bounds are anchored at its bottom center, and it is kept for items without
		// an icon and as the hit-test fallback.
		super(boundCenterBottom(defaultMarker));
		mItems = new Vector<RFMapItem>();
		mRFMapView = rfMapView;
		mDefaultMarker = defaultMarker;
	}
	
	public void setDataProvider(RFDataProvider dataProvider)
	{
		mDataProvider = dataProvider;
	}
	
	public Vector<RFMapItem> getItems()
	{
		return(mItems);
	}
	
	public Drawable getDefaultMarker()
	{
		return(mDefaultMarker);
	}
	
	public RFDataProvider getDataProvider()
	{
		return(mDataProvider);
	}
	
	public void setItemTitle(TagValue title)
	{
		mItemTitle = title;
	}
	
	public void setItemSubtitle(TagValue subtitle)
	{
		mItemSubtitle = subtitle;
	}

	public void setItemLatitude(TagValue latitude)
	{
		mItemLatitude = latitude;
	}
	
	public void setItemLongitude(TagValue longitude)
	{
		mItemLongitude = longitude;
	}

	public void setItemIcon(TagValue tagValue) 
	{
		mItemIcon = tagValue;
	}

	public void clearItems() 
	{
		mItems.clear();
	}

	/**
	 * Latitude and longitude must be set with expressions whose result parses as a double, or
	 * parseDouble throws NumberFormatException before any item is added.
	 */
	public void addItem(RFMapWidget mapWidget, List<RFObject> objectList) throws RFShortcodeException
	{
		double latitude = Double.parseDouble(mItemLatitude.mValueExpr.eval(mapWidget, objectList));
		double longitude = Double.parseDouble(mItemLongitude.mValueExpr.eval(mapWidget, objectList));
		
		String title = null;
		if (mItemTitle != null)
		{
			if (mItemTitle.mValueExpr != null)
				title = mItemTitle.mValueExpr.eval(mapWidget, objectList);
			else
				title = mItemTitle.mValue;
		}
		
		String subtitle = null;
		if (mItemSubtitle != null)
		{
			if (mItemSubtitle.mValueExpr != null)
				subtitle = mItemSubtitle.mValueExpr.eval(mapWidget, objectList);
			else
				subtitle = mItemSubtitle.mValue;
		}
		
		// Degrees are scaled to microdegrees and truncated toward zero, e.g. 51.5074 becomes
		// 51507400 and -0.1278 becomes -127800.
		GeoPoint pt = new GeoPoint((int)(latitude * 1E6), (int)(longitude * 1E6));
		RFMapItem item = new RFMapItem(pt, title, subtitle);
		
		if (mItemIcon != null) 
		{
			String iconName = mItemIcon.mValueExpr.eval(mapWidget, objectList);
			
			// On a cache miss the marker is set later by the request handler, and until then
			// hitTest falls back to the default marker.
			grabItemBitmap(mapWidget.getActivity(), mapWidget, item, iconName);
		}
		else
		{
			item.setMarker(getDefaultMarker());
		}
		
		mItems.add(item);
	}
	
	protected void grabItemBitmap(Activity activity, RFMapWidget rfMapWidget, RFMapItem item, String bitmapName)
	{
		// Icons resolve three ways: device resource names load from assets; http or https URLs
		// come from the cache or a download; any other name tries assets first, then a download
		// URL built by LoadView.
		if (Utility.isDeviceResource(bitmapName))
		{
			String imageFileName = Utility.getDeviceResourceName(bitmapName);
			if (!getItemImageFromEmbeddedAsset(activity, item, imageFileName))
			{
				Log.e(TAG, "failed to get image from embedded asset " + imageFileName);
			}
		}
		else if (bitmapName != null && (bitmapName.startsWith("http://") || bitmapName.startsWith("https://")))
		{
			Bitmap bm = Config.getBitmapCache().getBitmap(activity, bitmapName);
			if (bm != null)
			{
				RFImageWidget.addBitmapToCount(bm, bitmapName);
				item.setMarker(boundCenterBottom(new BitmapDrawable(bm)));
			}
			else
			{
				// On a cache miss the request runs in the background, and the handler stores the
				// result in the bitmap cache and makes it the item's marker.
				RFMapOverlay<Item>.SetItemImageHandler itemImageHandler = new SetItemImageHandler(activity, item, bitmapName);
				BackgroundHandler imageHandler = new BackgroundHandler(itemImageHandler);
				WebService.makeRequest(bitmapName, false, imageHandler);
			}
		}
		else 
		{
			// A plain name that is not a bundled asset is treated as a remote image.
			if (!getItemImageFromEmbeddedAsset(activity, item, bitmapName))
			{
				String imagePath = LoadView.getDownloadUrl(rfMapWidget, bitmapName);
				
				if (imagePath == null)
				{
					Log.e(TAG, "grabImageBitmap bitmapName is null");
				}
				else 
				{
		          	//Checking cache for bitmap
	               	Bitmap bm = Config.getBitmapCache().getBitmap(activity, imagePath);
		   		   	if (bm != null)
			          {
		                   	//Adding reference to the bitmap in the bitmap cache
		                   	RFImageWidget.addBitmapToCount(bm, imagePath);
			                   	
		                   	item.setMarker(boundCenterBottom(new BitmapDrawable(bm)));
			          }
		   		   	else
		   		   	{
			          	// The handler caches under the URL it gets from the request, so the name
			          	// passed here only shows up in its log lines.
			          	RFMapOverlay<Item>.SetItemImageHandler itemImageHandler = new SetItemImageHandler(activity, item, bitmapName);
		           		BackgroundHandler imageHandler = new BackgroundHandler(itemImageHandler);
		           		WebService.makeRequest(imagePath, imageHandler);
		   		   	}
	   		   }
			}
		}
		
	}
	
    /**
     * Returns false for a null or empty name, an asset that cannot be opened, or a bitmap that
     * fails to decode, including on OutOfMemoryError.
     */
    public boolean getItemImageFromEmbeddedAsset(Activity activity, RFMapItem item, String imageFileName) 
    {
   		boolean success = true;
		
		AssetManager assetManager = activity.getApplicationContext().getAssets();
		InputStream is = null;
		
		if (imageFileName == null || imageFileName.equals("") == true)
			success = false;
		else
		{
			// Asset paths are relative, so "/img/pin.png" is opened as "img/pin.png".
			if (imageFileName.charAt(0) == '/')
				imageFileName = imageFileName.substring(1);
			
			try
			{
				is = assetManager.open(imageFileName);
				
				Bitmap bitmap = null;
				try
				{
					bitmap = BitmapFactory.decodeStream(is);
				}
				catch (OutOfMemoryError oomex)
				{
					Utility.LogException(TAG, oomex);
				}
				
				if (bitmap != null)
				{
			        item.setMarker(boundCenterBottom(new BitmapDrawable(bitmap)));
					RFImageWidget.addBitmapToCount(bitmap, imageFileName);
				}
				else
				{
					success = false;
				}
		    } 
		    catch (Exception e) 
		    {
				success = false;
		    }
		    finally
			{
				// If open failed, is is still null and the exception from close is swallowed here.
				try
		    	{
					is.close();
		    	}
		    	catch(Exception ex)
		    	{
		    	}
			}
		}
		
		return(success);
	}
    
	/**
	 * The first point seeds all four bounds so later ones never compare against the 0.0 defaults;
	 * points (10, 20) and (5, 30) give minimums 5 and 20 and maximums 10 and 30.
	 */
	public RFMapOverlay<Item>.Extents getItemExtents()
	{
		boolean first = true;
		RFMapOverlay<Item>.Extents extents = new Extents();
		
		Iterator<RFMapItem> iter = mItems.iterator();
		while (iter.hasNext())
		{
			OverlayItem item = iter.next();
			GeoPoint pt = item.getPoint();
			
			double latitude = (double)pt.getLatitudeE6() / 1e6;
			double longitude = (double)pt.getLongitudeE6() / 1e6;
			
			if (first)
			{
				extents.minLatitude = latitude;
				extents.minLongitude = longitude;
				extents.maxLatitude = latitude;
				extents.maxLongitude = longitude;
				first = false;
			}
			else 
			{
				if (latitude < extents.minLatitude)
					extents.minLatitude = latitude;
				
				if (longitude < extents.minLongitude)
					extents.minLongitude = longitude;

				if (latitude > extents.maxLatitude)
					extents.maxLatitude = latitude;

				if (longitude > extents.maxLongitude)
					extents.maxLongitude = longitude;
			}
		}
		
		return(extents);
	}
	
	/**
	 * Only ACTION_UP is consumed, even when it misses every item; other actions return false so
	 * the map still gets them.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView)
	{
		boolean consumed = true;
		
		if (event.getAction() == MotionEvent.ACTION_UP)
		{
			int index = getHitTestIndex((int)event.getX(), (int)event.getY());
			
			if (index != -1)
			{
				RFMapWidget rfMapWidget = (RFMapWidget)mRFMapView.getWidget();
				rfMapWidget.setCurrentIndex(index);
				rfMapWidget.executeMatchingActions("touch", rfMapWidget.getObjectList());
			}
		}
		else
		{
			consumed = false;
		}
		
		return(consumed);
	}
	
	/**
	 * Scans every item and keeps overwriting the match, so the last hit in list order wins; -1
	 * means no hit, and indexes match createItem because both read mItems.
	 */
	public int getHitTestIndex(int hitX, int hitY)
	{
		int foundIndex = -1;
		int index = 0;
		
		Iterator<RFMapItem> iterItem = getItems().iterator();
		while (iterItem.hasNext())
		{
			RFMapItem item = iterItem.next();
			
			if (hitTest(item, item.getMarker(0), hitX, hitY))
				foundIndex = index;
			
			index++;
		}
		
		return(foundIndex);
	}

	/**
	 * Marker bounds are relative to the anchor point, so the touch is shifted by the item's
	 * projected pixel position; with bounds (-10, -30, 10, 0), a touch 5 px left of and 10 px
	 * above the point gives (-5, -10), a hit.
	 */
	protected boolean hitTest(OverlayItem item, Drawable marker, int hitX, int hitY)
	{
		boolean hit = false;
		
		if (marker == null)
			marker = mDefaultMarker;
		
		Rect bounds = marker.getBounds();
		
		Point itemScreenPt = new Point();
		
		mRFMapView.getProjection().toPixels(item.getPoint(), itemScreenPt);
		
		int relX = hitX - itemScreenPt.x;
		int relY = hitY - itemScreenPt.y;
		
		hit = bounds.contains(relX, relY);
		
		return(hit);
	}

	@Override
	public int size()
	{
		// Both size and createItem lock the Vector so the base overlay reads a consistent count
		// and element.
		synchronized (mItems)
		{
			return mItems.size();
		}
	}
	
    @Override
	protected Item createItem(int i) 
    {
        synchronized (mItems) 
        {
            return (Item)mItems.get(i);
        }
    }       

	/**
	 * The base overlay rebuilds its item list by calling size and createItem.
	 */
	public void finishPopulate() 
	{
		populate();
	}
	
    /**
     * Wraps the marker swap so it can be posted to the activity's UI thread.
     */
    public class SetItemImageRunnable implements Runnable 
    {
    	protected RFMapItem mMapItem;
    	protected Bitmap mBitmap;
    	
		public SetItemImageRunnable(RFMapItem mapItem, Bitmap bm) 
		{
			mMapItem = mapItem;
			mBitmap = bm;
		}

		public void run() {
			mMapItem.setMarker(boundCenterBottom(new BitmapDrawable(mBitmap)));
		}
    }

    /**
     * Handles only messages with what equal to 0, whose obj is the finished WebRequest; other
     * messages are ignored.
     */
    protected class SetItemImageHandler extends Handler
    {
    	protected RFMapItem mItem;
    	protected String mBitmapName;
    	protected boolean mfCancel;
    	protected Activity mActivity;
    	
    	public SetItemImageHandler(Activity activity, RFMapItem item, String bitmapName)
    	{
			Log.d(TAG, "initiating request for " + bitmapName);
    		mActivity = activity;
    		mItem = item;
    		mBitmapName = bitmapName;
    	}
    	
    	public SetItemImageHandler(Looper looper, Activity activity, RFMapItem item, String bitmapName) 
    	{
    		super(looper);
			Log.d(TAG, "initiating request for " + bitmapName);
    		mActivity = activity;
    		mItem = item;
    		mBitmapName = bitmapName;
    		mfCancel = false;
    	}
    	
    	public void setCancel(boolean f)
    	{
        	Log.d(TAG, "cancel request for " + mBitmapName);
    		mfCancel = true;
    	}
    	
    	@Override
    	public void handleMessage(Message msg) 
    	{
    		if (msg.what == 0)
    		{
                WebRequest webRequest = (WebRequest)msg.obj;

    			FileOutputStream fos = null;
                CacheInputStream cis = null;

                try
                {
					InputStream is = webRequest.getInputStream();
                 	// The cache entry is keyed by the request URL, and the response is decoded
                 	// through a CacheInputStream built on both streams.
                 	fos = Config.getBitmapCache().addStream(webRequest.getURL());

                 	cis = new CacheInputStream(is, fos);
                 	Bitmap image = BitmapFactory.decodeStream(cis);
                        
                 	if (image == null)
                 	{
                		Log.e(TAG, "null image for " + webRequest.getURL());
                 	}
                 	
				 	RFImageWidget.addBitmapToCount(image, webRequest.getURL());
				 	// The marker is swapped on the activity's UI thread rather than on the thread
				 	// this handler runs on.
				 	if (image != null)
				 		mActivity.runOnUiThread(new SetItemImageRunnable(mItem, image));
                }
                catch(Exception ex)
                {
                	Utility.LogException(TAG, ex);
                }
                finally
                {
                	// The cache output stream is closed only when the CacheInputStream was built.
                	if (cis != null)
                	{
                		try
                		{
	                		cis.close();
	                		fos.close();
                		}
                		catch (Exception ex)
                		{
                			
                		}
                	}
                }
    		}
    	}
    	
    }
}
