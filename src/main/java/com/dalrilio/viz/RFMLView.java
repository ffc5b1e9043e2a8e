/*
 * Describes one view to load: the path and root of its layout file, optional credentials, the
 * virtual display size and scale mode it lays out against, a property table keyed by tag, an
 * options menu and a registry of dialogs. Dialog entries are created by id with addDialogId,
 * filled in with setDialogID, and then looked up or removed by id or by dialog object. Ids stay
 * unique because addDialogId refuses duplicates.
 */
package com.dalrilio.viz;

import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class RFMLView {
	public final static int SCALE_NONE = 1;
	public final static int SCALE_STRETCH = 2;
	public final static int SCALE_PRESERVE_ASPECT = 3;
	
	protected final String TAG = "RFMLView";
	public RFMLMenu mMenu;
	public int mViewIndex;
	public Hashtable<String, TagValue> mProperties;
	public String mRFMLPath; //  File path or URL
	public String mRFMLRoot; // Application layout URL
	public String mUsername;
	public String mPassword;
	/**
	 * These defaults of handheld size and aspect-preserving scaling hold until setDimensions
	 * replaces all three.
	 */
	public int mScaleType = SCALE_PRESERVE_ASPECT;
	public float mVirtualDisplayWidth = RFConstants.VIRTUAL_DEVICE_WIDTH_HANDHELD;
	public float mVirtualDisplayHeight = RFConstants.VIRTUAL_DEVICE_HEIGHT_HANDHELD;
	
	public RFMLView(final String RFML_PATH, final String RFML_ROOT, final String USERNAME, final String PASSWORD, final int VIEW_INDEX) {
		mRFMLPath = RFML_PATH;
		mRFMLRoot = RFML_ROOT;
		mUsername = USERNAME;
		mPassword = PASSWORD;
		mViewIndex = VIEW_INDEX;
		// The dialog list is created here so the find and remove methods can iterate it on any
		// instance.
		mDialogIDs = new ArrayList<DialogID>();
	}
	
	public void setDimensions(float width, float height, int scaleType) {
		mVirtualDisplayWidth = width;
		mVirtualDisplayHeight = height;
		mScaleType = scaleType;
	}
	
	public void setProperties(final Hashtable<String, TagValue> propertyTable) {
		// The given table itself is stored, so a later addProperties call adds into it.
		mProperties = propertyTable;
	}
	
	public void addProperties(final List<TagValue> propertyList) {
		if(mProperties == null) {
			mProperties = new Hashtable<String, TagValue>();
		}
		Iterator<TagValue> iter = propertyList.iterator();
		while(iter.hasNext()) {
			TagValue tagValue = iter.next();
			// Entries are keyed by tag, so a later entry with the same tag replaces the earlier
			// one.
			mProperties.put(tagValue.mTag, tagValue);
		}
	}
	
	public void setMenu(RFMLMenu menu) {
		mMenu = menu;
	}

	public String getAssetName() {
		if((mRFMLPath == null) || ((mRFMLPath != null) && mRFMLPath.equals(""))) {
        	Log.e("RFMLView", "rfmlPath is empty!");
        }
        String assetName = null;
        if(Uri.parse(mRFMLPath).isAbsolute() || (mRFMLPath.charAt(0) == '/')) {
        	final int ICH_LAST_SLASH = mRFMLPath.lastIndexOf('/');
        	assetName = mRFMLPath.substring(ICH_LAST_SLASH + 1);
        }
        else {
        	// This launchView path doesn't appear to be a URL or absolute path
        	// This is an internal asset reference so just use the whole thing
        	assetName = mRFMLPath;
        }
        
        return(assetName);
	}
	
	public String getRootPath() {
		return(mRFMLRoot);
	}
	
	public boolean sameRoot(RFMLView that) {
		boolean same = false;
		final String ROOT_1 = getRootPath();
		final String ROOT_2 = that.getRootPath();
		
		// Two non-null roots compare by content. Otherwise == is true only when both are null, so
		// a null root never matches a non-null one.
		if((ROOT_1 != null) && (ROOT_2 != null)) {
			same = ROOT_1.equals(ROOT_2);
		}
		else {
			same = (ROOT_1 == ROOT_2);
		}
		
		return(same);
	}
	// *** Dialog support ***
	/*
	 * List of Activity Dialogs and their IDs.  This needs to be kept
	 * in sync with the layout itself.
	 */
	public class DialogID {
		public DialogID(int id, Object dialog) {
			this.mDialog = dialog;
			this.mID = id;
		}
		public Object mDialog;
		public int mID;
	}
	public List<DialogID> mDialogIDs;
	/**
	 * Linear search that returns the first entry with this id, or null.
	 */
	public DialogID findDialogID(int id) {
		Iterator<DialogID> iter = mDialogIDs.iterator();
		DialogID foundID = null;
		while(iter.hasNext()) {
			DialogID dialogId = iter.next();
			if(dialogId.mID == id) {
				foundID = dialogId;
				break;
			}
		}
		
		return(foundID);
	}
	
	 public DialogID findDialog(Object dialog) {
	    Iterator<DialogID> iter = mDialogIDs.iterator();
	    DialogID foundID = null;
	    while(iter.hasNext()) {
	    	DialogID dialogId = iter.next();
			// Matches by identity, not equals; passing null finds the first entry whose dialog has
			// not been set yet.
			if(dialogId.mDialog == dialog) {
				foundID = dialogId;
				break;
			}
	     }
		
		return(foundID);
	 }
	
	public boolean addDialogId(int id) {
		boolean added = false;
		final DialogID ID = findDialogID(id);
		
		// Add only if it doesn't exist
		if(ID != null) {
			added = false;
		}
		else {
			// New entries hold no dialog until setDialogID supplies one.
			DialogID newId = new DialogID(id, null);
			mDialogIDs.add(newId);
			added = true;
		}
		return(added);
	}
	
	public boolean setDialogID(int id, Object dialog) {
		boolean status = false;
		final DialogID ID = findDialogID(id);
		
		// Set to the provided value
		if(ID != null) {
			ID.mDialog = dialog;
			status = true;
		}
		else
			status = false;
			
		return(status);
	}
	
	public boolean removeDialogId(int id) {
		boolean status = false;
		final DialogID ID = findDialogID(id);
		
		if(ID != null) {
			// Removes the entry that findDialogID located; the result is false when the id was
			// never registered.
			status = mDialogIDs.remove(ID);
		}
	
		return(status);
	}
	
	public boolean removeDialog(Object dialog) {
		boolean status = false;
		final DialogID ID = findDialog(dialog);
		
		if(ID != null) {
			status = mDialogIDs.remove(ID);
		}
	
		return(status);
	}
}
