/*
 * Holds one area's id, name and display flags, and records where its picture comes from. The
 * constructor used decides the source: an internal image index or an external image file name.
 * getIcon loads that picture once and caches it, and getGrayscaleIcon builds a gray copy from it.
 * The cached bitmaps are transient, so serialization skips them and a deserialized AreaItem
 * reloads its picture on the next getIcon call.
 */
package cc.ralnero.smarthome.bean;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import cc.ralnero.smarthome.AppContext;
import cc.ralnero.smarthome.res.FileHelper;
import cc.ralnero.smarthome.res.ResourceHelper;
import cc.ralnero.smarthome.tool.ImageHelper;

import java.io.Serializable;

public class AreaItem implements Serializable{
	private static final long serialVersionUID = 1L;
	private int id;
	private String name;

	private boolean noDisturb = false;
	private boolean hasLightOn = false;
	/**
	 * Cache for the deprecated getGrayscaleBitmap; unlike the result of getGrayscaleIcon, it is
	 * kept after the first call.
	 */
	private transient Bitmap grayscaleBitmap = null;
	private transient Bitmap iconBitmap = null;
	private boolean chosen = false;
	private boolean hasLight = false;
	
	/**
	 * Selects which of the next two fields getIcon reads; the other one is ignored.
	 */
	private boolean isInternalImage = true;	// 是否是系统图片
	private int internalImageIndex;			// 如果是系统图片, 表示系统图片索引
	private String externalImageName;		// 如果是外部图片, 表示文件名称

	/**
	 * Internal-image area: imageIndex is later turned into a drawable resource id through
	 * ResourceHelper.
	 */
	public AreaItem(int id, String name, int imageIndex) {
		this.id = id;
		this.name = name;
		this.internalImageIndex = imageIndex;
		this.isInternalImage = true;
	}

	/**
	 * External-image area: imageName is the file name that getIcon passes to
	 * FileHelper.fetchBitmap.
	 */
	public AreaItem(int id, String name, String imageName) {
		super();
		this.id = id;
		this.name = name;
		this.externalImageName = imageName;
		isInternalImage = false;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public boolean isNoDisturb() {
		return noDisturb;
	}

	public void setNoDisturb(boolean noDisturb) {
		this.noDisturb = noDisturb;
	}
	
	public boolean hasLightOn() {
		return hasLightOn;
	}
	
	public void setHasLightOn(boolean hasLightOn) {
		this.hasLightOn = hasLightOn;
	}

	public void setHasLight(boolean hasLight) {
		this.hasLight = hasLight;
	}
	
	public boolean hasLight() {
		return hasLight;
	}
	
	@Deprecated
	public synchronized Bitmap getGrayscaleBitmap() {
		// Always builds from internalImageIndex, whatever isInternalImage says, and caches the
		// result under the object's lock.
		if (grayscaleBitmap == null) {
			Drawable drawable = AppContext.getInstace()
											.getApplicationContext()
											.getResources()
											.getDrawable(ResourceHelper.getInternalInamgeResId(internalImageIndex));
			Bitmap bitmap = ImageHelper.drawableToBitmap(drawable);
			grayscaleBitmap = ImageHelper.getGrayscale_ColorMatrixColorFilter(bitmap);
		}
		return grayscaleBitmap;
	}
	
	/**
	 * 为了与SceneItem保持一致, 获取区域的Icon相当于获取区域对应的图片
	 */
	public Bitmap getIcon() {
		
		// Loaded once and then reused, so changing the image source or name later does not refresh
		// a bitmap that is already cached. If the loader returns null, the cache stays empty and
		// the next call tries again.
		if (iconBitmap == null) {
			if (isInternalImage()) {
				int id = ResourceHelper.getInternalInamgeResId(getInternalImageindex());
				Drawable drawable = AppContext.getInstace().getApplicationContext().getResources().getDrawable(id);
				iconBitmap = ImageHelper.drawableToBitmap(drawable);
			} else {
				String fileName = getExternalImageName();
				iconBitmap = FileHelper.fetchBitmap(fileName);
			}
		}
		return iconBitmap;
	}
	
	public Bitmap getGrayscaleIcon() {
		// Makes a new gray bitmap from the cached icon on every call; returns null when no icon
		// could be loaded.
		Bitmap bm = getIcon();
		if (bm != null) 
			return ImageHelper.getGrayscale_ColorMatrixColorFilter(bm);
		return null;
	}
	
	public boolean isChosen() {
		return chosen;
	}

	public void setChosen(boolean chosen) {
		this.chosen = chosen;
	}
	
	public void setIsInternalImage(boolean isInternalImage) {
		this.isInternalImage = isInternalImage;
	}

	public boolean isInternalImage() {
		return isInternalImage;
	}
	
	public void setExternalImageName(String externalImageName) {
		this.externalImageName = externalImageName;
	}

	public String getExternalImageName() {
		return externalImageName;
	}

	public void setInternalImageIndex(int internalImageIndex) {
		this.internalImageIndex = internalImageIndex;
	}

	public int getInternalImageindex() {
		return internalImageIndex;
	}

}
