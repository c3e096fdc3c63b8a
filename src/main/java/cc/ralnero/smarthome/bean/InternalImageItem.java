/*
 * Immutable pair of a built-in image's index and its drawable resource id, so code holding only
 * the index can still find the drawable.
 */
package cc.ralnero.smarthome.bean;

/**
 * 一张系统内置图片: 在内置图片数组中的索引和对应的drawable资源ID
 */
public class InternalImageItem {
	private final int internalImageIndex;
	private final int drawableResId;

	public InternalImageItem(int internalImageIndex, int drawableResId) {
		this.internalImageIndex = internalImageIndex;
		this.drawableResId = drawableResId;
	}

	public int getInternalImageIndex() {
		return internalImageIndex;
	}

	public int getDrawableResId() {
		return drawableResId;
	}
}
