/*
 * Lists the drawable ids of the built-in images in a fixed order, looked up by index.
 */
package cc.ralnero.smarthome.res;

import cc.ralnero.smarthome.R;

/**
 * 获取预置资源文件的工具。
 */
public class ResourceHelper {

	/**
	 * Twenty-three entries: indexes 0 to 11 are the area icons and 12 to 22 the scene icons, so
	 * index 12 gives scene_default_ic_1 and 23 is already out of range.
	 */
	private static final int[] internalImageArray = {
			R.drawable.area_default_icon_vestibule,
			R.drawable.area_default_icon_parlor,
			R.drawable.area_default_icon_dinner_room,
			R.drawable.area_default_icon_hallway,
			
			R.drawable.area_default_icon_washroom,
			R.drawable.area_default_icon_study_room,
			R.drawable.area_default_icon_playroom,
			R.drawable.area_default_icon_balcony,
			
			R.drawable.area_default_icon_master_bedroom, 
			R.drawable.area_default_icon_secondary_bedroom, 
			R.drawable.area_default_icon_guest_room, 
			R.drawable.area_default_icon_leisure_room,
			
			R.drawable.scene_default_ic_1,
			R.drawable.scene_default_ic_2,
			R.drawable.scene_default_ic_3,
			R.drawable.scene_default_ic_4,
			R.drawable.scene_default_ic_5,
			R.drawable.scene_default_ic_6,
			R.drawable.scene_default_ic_7,
			R.drawable.scene_default_ic_8,
			R.drawable.scene_default_ic_9,
			R.drawable.scene_default_ic_10,
			R.drawable.scene_default_ic_11,
	};

	// 索引越界时返回 -1
	public static int getInternalInamgeResId(int id) {
		int count = internalImageArray.length;
		if (id < 0 || id >= count) {
			return -1;
		} else {
			return internalImageArray[id];
		}
	}
	
	/**
	 * 获取预设图片资源数组。这个函数应该只在那些需要展示所有预设图片的时候才使用。
	 */
	public static int[] getInternalImageArray() {
		// The array itself is returned, so writing into it changes what getInternalInamgeResId
		// returns.
		return internalImageArray;
	}
	
}
