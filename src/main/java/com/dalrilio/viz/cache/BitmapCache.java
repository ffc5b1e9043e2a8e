package com.dalrilio.viz.cache;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.util.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Hashtable;

public class BitmapCache extends Cache {
	
	// Simple class that keeps track of the # of references held for a cached
	// bitmap. The bitmap is recycled when the last reference is released.
	public class BitmapReference {

		public BitmapReference(Bitmap bitmap) {
			mBitmap = bitmap;
			mRefCnt = 1;
		}

		/**
		 * Returns the count before the increment, e.g. 1 is returned and the count becomes 2.
		 */
		public int addref() {
			return mRefCnt++;
		}

		/**
		 * Returns the count after the decrement. At zero the bitmap is recycled, and releaseBitmap
		 * takes the entry out of mLiveTable.
		 */
		public int release() {
			int retval = mRefCnt - 1;
			mRefCnt = retval;
			if (mRefCnt == 0) {
				mBitmap.recycle();
			}
			return retval;
		}

		public Bitmap mBitmap;

		public int mRefCnt;
	}

	final static String BITMAP_DIR = "bitmaps";

	protected final String TAG = "BitmapCache";

	/**
	 * Holds ref-counted in-memory bitmaps by id, kept apart from the files on disk.
	 */
	protected Hashtable<String, BitmapReference> mLiveTable;

	protected File mExternalPath = null;

	public BitmapCache(Context c) {
		super(c);
		mExternalPath = Environment.getExternalStorageDirectory();
		mLiveTable = new Hashtable<String, BitmapReference>();
	}

	/**
	 * Returns true in every case, even when the write fails. Errors are only logged, and a failed
	 * write leaves no file, so no partial picture is read back.
	 */
	public boolean addBitmapRawData(byte[] rawdata, int size, String addr) {
		FileOutputStream fos = null;

		String filename = happyfilename(addr);
		File testFile = new File(filename);
		if (testFile.exists()) {
			return true;
		}
		try {

			if (mExternal == false) {
				fos = mContext.openFileOutput(filename, Context.MODE_PRIVATE);
				fos.write(rawdata, 0, size);
			} else {
				File rfDir = new File(mExternalPath, BITMAP_DIR);

				if (!rfDir.exists()) {
					rfDir.mkdirs();
				}

				File cacheFile = new File(rfDir, filename);
				fos = new FileOutputStream(cacheFile);
				fos.write(rawdata, 0, size);
			}

		} catch (Exception ex) {
			Utility.LogException(TAG, ex);
			if (mExternal == false) {
				mContext.deleteFile(filename);
			} else {
				new File(new File(mExternalPath, BITMAP_DIR), filename).delete();
			}
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception ex) {
				}
			}
		}

		return true;
	}

	public Bitmap getBitmap(Activity activity, String addr) {
		FileInputStream fis = null;
		Bitmap bitmap = null;
		String filename = happyfilename(addr);
		try {
			if (mExternal == false) {
				fis = mContext.openFileInput(filename);
				bitmap = BitmapFactory.decodeStream(fis);
			} else {
				File rfDir = new File(mExternalPath, BITMAP_DIR);

				if (!rfDir.exists()) {
					rfDir.mkdirs();
				}

				File cacheFile = new File(rfDir, filename);
				// Touching the file on read makes clearCacheDirectory see it as recently used, so
				// its age check and eviction keep it longer.
				cacheFile.setLastModified(System.currentTimeMillis());
				fis = new FileInputStream(cacheFile);
				bitmap = BitmapFactory.decodeStream(fis);
			}

		} catch (FileNotFoundException ex) {
		} catch (OutOfMemoryError ex) {
			LoadView.onLowMemory(activity);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception ex) {
				}
			}
		}

		return bitmap;
	}

	public void clearCache(Activity activity, long maxAge, long maxSize,
			long clearSize) {
		File bitmapDir = null;

		if (mExternal == true) {
			bitmapDir = new File(mExternalPath, BITMAP_DIR);
		} else {
			// In internal mode this is the whole files directory, which TextCache also clears.
			bitmapDir = activity.getFilesDir();
		}

		Cache.clearCacheDirectory(bitmapDir, maxAge, maxSize, clearSize);
	}

	// Live cache methods

	public Bitmap getBitmap(String id) {
		BitmapReference mapObj = mLiveTable.get(id);
		Bitmap retObj = null;
		if (mapObj != null) {
			mapObj.addref();
			retObj = mapObj.mBitmap;
		}
		return retObj;
	}

	/**
	 * The count starts at 1. Any existing entry for the id is replaced without being released.
	 */
	public void addBitmap(String id, Bitmap bitmap) {
		BitmapReference mapObj = new BitmapReference(bitmap);
		mLiveTable.put(id, mapObj);
		return;
	}

	/**
	 * Throws for an id never added, or whose count already reached zero: that entry is removed.
	 */
	public int releaseBitmap(String id) throws Exception {

		BitmapReference mapObj = mLiveTable.get(id);
		if (mapObj == null) {
			throw new Exception("removeBitmap " + id
					+ " has already been removed from the live cache");
		}
		int count = mapObj.release();
		if (count == 0) {
			mLiveTable.remove(id);
		}
		return count;
	}

}
