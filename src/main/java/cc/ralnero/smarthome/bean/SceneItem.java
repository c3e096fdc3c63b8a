/*
 * Represents a scene as a DeviceItem so it can be handled alongside devices. Its device list is
 * not stored but read from DeviceListOfSceneDb by scene id each time. getActionList turns that
 * list into the protocol form. setPtlFlag records the scene's on/off flag and switches the image
 * id to match. The area, icon, chosen and action members of DeviceItem return fixed values.
 */
package cc.ralnero.smarthome.bean;

import cc.ralnero.smarthome.db.DeviceListOfSceneDb;
import cc.ralnero.smarthome.model.DevCategory;
import cc.ralnero.smarthome.model.Scene;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlAction;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlActionBit;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlSceneActions;

import java.util.HashMap;
import java.util.List;

public class SceneItem implements DeviceItem{
	private static final long serialVersionUID = 1L;
	private static int IMAGE_ID_OFF;
	private static int IMAGE_ID_ON;
	
	private int id;	    // scene id
	private String name; // scene type
	
	/**
	 * Current image id; setPtlFlag overwrites it, and setImageId can set it directly in between.
	 */
	private int curImageId = IMAGE_ID_OFF;
	
	private boolean turnOn = false;
	private CliPtlAction ptlFlag = CliPtlAction.OFF;
	
	/**
	 * The image source fields are only stored here; nothing in this class loads the picture.
	 */
	private boolean isInternalImage = true;	// 是否是系统图片
	private int internalImageIndex;			// 如果是系统图片, 表示系统图片索引
	private String externalImageName;		// 如果是外部图片, 表示文件名称
	
	public SceneItem(int id, String name) {
		this.id = id;
		this.name = name;
	}

	// 在这里动态获取Scene包含设备列表
	public HashMap<DevCategory, List<DeviceItem>> getDeviceList() {
		// Reads the database on every call, so the result reflects the latest stored scene
		// contents.
		return DeviceListOfSceneDb.queryDeviceList(id);    
	}
	
	/**
	 * 获取格式化的设备列表
	 */
	public CliPtlSceneActions getActionList() {
		CliPtlSceneActions sceneActions = new CliPtlSceneActions();
		
		// getDeviceList is called once for each list, so building the actions queries the database
		// twice. Common devices and dimmable lights go into separate lists.
		sceneActions.commonList = Scene.format(getDeviceList());
		sceneActions.dimmableList = Scene.formatDimmableLight(getDeviceList());

		return sceneActions;
	}
	
	public int getImageId() {
		return curImageId;
	}
	
	public void setImageId(int imageId) {
		this.curImageId = imageId;
	}
	
	public boolean isTurnOn() {
		return turnOn;
	}
	
	@Override
	public String toString() {
	    StringBuilder sb = new StringBuilder();
	    // Gives the name followed by a newline; a null name prints as "null".
	    sb.append( name).append( "\n");
	    return sb.toString();
	}

	@Override
	public String getAreaName() {
		// Scenes carry no area, so area name, icon and area id come back as null, 0 and 0.
		return null;
	}
	
	@Override
	public int getIcon() {
		return 0;
	}
	
	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}
	
	@Override
	public boolean isChosen() {
		return false;
	}
	
	/**
	 * The value is ignored, so isChosen keeps returning false.
	 */
	@Override
	public void setChosen(boolean chosen) {
	}

	@Override
	public int getAreaId() {
		return 0;
	}
	
	@Override
	public int getId() {
		return id;
	}
	
	public CliPtlAction getPtlFlag() {
		return ptlFlag;
	}

	
	public void setPtlFlag(CliPtlAction ptlFlag) {
		this.ptlFlag = ptlFlag;
		
		setImage(ptlFlag);
	}
	
	private void setImage(CliPtlAction ptlFlag) {
		// ON selects IMAGE_ID_ON; OFF or any other action, including null, falls back to
		// IMAGE_ID_OFF.
		if( ptlFlag == CliPtlAction.ON) { // 打开状态
			curImageId =  IMAGE_ID_ON;
		} else { 
			curImageId = IMAGE_ID_OFF;
		}
	}
	
	/**
	 * The action is discarded and getAction returns null.
	 */
	@Override
	public void setAction(CliPtlActionBit action) {
	}

	@Override
	public CliPtlActionBit getAction() {
		return null;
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
