/*
 * Keeps app images as PNG files and scene actions as serialized maps, each kind in its own
 * subdirectory of the app's internal files directory. The save, fetch and remove methods for one
 * kind all resolve the same directory name, so a file written by one is found by the others. The
 * context is read once, when the class is loaded, and every call reuses it.
 */
package cc.ralnero.smarthome.res;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cc.ralnero.smarthome.AppContext;
import cc.ralnero.smarthome.bean.DeviceItem;
import cc.ralnero.smarthome.model.DevCategory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;

public class FileHelper {
	
	private static Context context = AppContext.getInstace().getApplicationContext();
	
	public static boolean saveBitmapAsPng(Bitmap bm, String fileName) {
		String dirName = FileHelper.getDirNameForExternalImage();
		boolean ret = saveBitmapAsPng(bm, dirName, fileName);
		return ret;
	}
	
	/**
	 * Creates the directory even though it only deletes. Returns false when the file does not
	 * exist or cannot be removed.
	 */
	public static boolean removeExternalImage(String fileName) {
		File path = new File(context.getFilesDir(), getDirNameForExternalImage());
		path.mkdirs();
		File file = new File(path, fileName);	
		boolean ret = file.delete();
		return ret;
	}
	
	/**
	 * Get an external image file name built from the current time.
	 */
	public static String getAvalialeExternalImageFileName() {
		// Two calls within the same millisecond return the same name, and saving under that name
		// replaces the earlier file.
		return Long.toString(System.currentTimeMillis()) + ".png";
	}

	private static String getDirNameForExternalImage() {
		String dirname = "external_images";
		return dirname;
	}
	
	private static boolean saveBitmapAsPng(Bitmap bm, String dirName,
			String fileName) {

		File path = new File(context.getFilesDir(), dirName);
		path.mkdirs();
		File file = new File(path, fileName);

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			// PNG is lossless, so the quality argument of 100 has no effect. The result is false
			// if the bitmap could not be compressed.
			boolean ret = bm.compress(Bitmap.CompressFormat.PNG, 100, bos);
			try {
				// Only fos is closed below, so bytes still buffered in bos would be lost without
				// this flush. A flush error is printed and returns false.
				bos.flush();
			} catch (IOException e) {
				e.printStackTrace();
				ret = false;
			}
			return ret;
		} catch (FileNotFoundException e) {
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static Bitmap fetchBitmap(String fileName) {
		return fetchBitmap(getDirNameForExternalImage(), fileName);
	}

	/**
	 * Returns null when the file is missing or cannot be opened, and BitmapFactory also returns
	 * null for data it cannot decode. Only fins is closed; the buffered wrapper around it is just
	 * dropped.
	 */
	private static Bitmap fetchBitmap(String dirName, String fileName) {
		
		FileInputStream fins = null;
		try {
			File dir = new File(context.getFilesDir(), dirName);
			File file = new File(dir, fileName);			
			if (!file.exists()) {
				return null;
			}
			fins = new FileInputStream(file);
			BufferedInputStream bins = new BufferedInputStream(fins);
			Bitmap bitmap = BitmapFactory.decodeStream(bins);
			return bitmap;
		} catch (FileNotFoundException e) {
			return null;
		} finally {
			if (fins != null) {
				try {
					fins.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	
	
	
	
	private static String getDirNameForSceneAction() {
		String dirname = "custom_scene";
		return dirname;
	}
	
	/**
	 * Scene id 7, for example, gives the name "7.scn".
	 */
	public static String getSceneActionFileName(int id) {
		return id + ".scn";
	}

	/**
	 * Writes the whole map with Java serialization, so DevCategory, DeviceItem and the list types
	 * must be serializable, or writeObject throws and the method returns false. It returns true
	 * only after write, flush and close have all succeeded; any IOException, including one from
	 * close, gives false.
	 */
	public static boolean saveSceneActionFile(String fileName, HashMap<DevCategory, List<DeviceItem>> actionList) {
		File path = new File(context.getFilesDir(), getDirNameForSceneAction());
		path.mkdirs();
		File file = new File(path, fileName);	
		
		try {
			FileOutputStream fout = new FileOutputStream(file);
			OutputStream bout = new BufferedOutputStream(fout);
			ObjectOutput oo = new ObjectOutputStream(bout);
			try {
				oo.writeObject(actionList);
				oo.flush();
			} catch (IOException e) {
				return false;
			} finally {
				oo.close();
			}
		} catch (FileNotFoundException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Only resolves the path and checks that the file exists; reading and deserializing the map is
	 * left to the caller. Unlike the save and remove methods, it does not create the directory.
	 */
	public static File fetchSceneActionFile(String fileName) {
		File dir = new File(context.getFilesDir(), getDirNameForSceneAction());
		File file = new File(dir, fileName);			
		if (!file.exists()) {
			return null;
		}
		
		return file;
	}
	
	public static boolean removeSceneActionFile(String fileName) {
		File path = new File(context.getFilesDir(), getDirNameForSceneAction());
		path.mkdirs();
		File file = new File(path, fileName);	
		boolean ret = file.delete();
		return ret;
	}
	
}
