/*
 * Defines the twenty-four built-in areas as a fixed table of id, display name and image index.
 */
package cc.ralnero.smarthome.res;

public class AreaResHelper {
	
	public static class DefaultArea {
		private int id;
		private String name;
		private int internalImageIndex;
		
		public DefaultArea(int id, String name, int internalImageIndex) {
			this.id = id;
			this.name = name;
			this.internalImageIndex = internalImageIndex;
		}
		
		public int getId() {
			return id;
		}
		
		/**
		 * Returns a 0 to 11 image index rather than a drawable id.
		 */
		public int getInternalImageIndex() {
			return internalImageIndex;
		}
		
		public String getName() {
			return name;
		}
		
	}

	/**
	 * Ids run from 0x01 to 0x18 while image indexes cycle from 0 to 11, so the numbered rooms
	 * reuse the first twelve images: 0x0e gets index 1, the same as 0x02. These indexes match
	 * positions 0 to 11 of ResourceHelper's internal image array, which hold the area icons.
	 */
	public static final DefaultArea defaultAreaArray[] = {
			new DefaultArea(0x01, "玄关", 0),
			new DefaultArea(0x02, "客厅", 1),
			new DefaultArea(0x03, "餐厅", 2),
			new DefaultArea(0x04, "走廊", 3),
			new DefaultArea(0x05, "主卫", 4),
			new DefaultArea(0x06, "书房", 5),
			new DefaultArea(0x07, "娱乐", 6),
			new DefaultArea(0x08, "阳台", 7),
			new DefaultArea(0x09, "主卧", 8),
			new DefaultArea(0x0a, "次卧", 9),
			new DefaultArea(0x0b, "客房", 10),
			new DefaultArea(0x0c, "休闲", 11),
			
			new DefaultArea(0x0d, "房间13", 0),
			new DefaultArea(0x0e, "房间14", 1),
			new DefaultArea(0x0f, "房间15", 2),
			new DefaultArea(0x10, "房间16", 3),
			new DefaultArea(0x11, "房间17", 4),
			new DefaultArea(0x12, "房间18", 5),
			new DefaultArea(0x13, "房间19", 6),
			new DefaultArea(0x14, "房间20", 7),
			new DefaultArea(0x15, "房间21", 8),
			new DefaultArea(0x16, "房间22", 9),
			new DefaultArea(0x17, "房间23", 10),
			new DefaultArea(0x18, "房间24", 11),
			
	};

	/**
	 * Returns the shared array itself, so a caller that writes into it changes the table for every
	 * other user.
	 */
	public static DefaultArea[] getDefaultAreaArray() {
		return defaultAreaArray;
	}
	
	
}
