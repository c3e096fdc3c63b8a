/*
 * Holds one switch's options and builds the payload that updates them. The constructor wraps the
 * switch ID, device ID and category in a SwitchItem, and ref then sorts each option into a typed
 * public field for direct access. encode emits the item ID, the encoded device ID, the switch type
 * byte and the output of optionContent. That output opens with a two-byte bitmap of option masks,
 * followed by one type, length, content record per option in list order.
 */
package cc.ralnero.smarthome.protocol.withgateway;

import cc.ralnero.smarthome.bean.SwitchItem;
import cc.ralnero.smarthome.model.DevCategory;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public class SwitchOptions implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** 开关ID */
	private int switchId;
	/** 开关所属设备ID */
	private String switchDevId;
	/** 开关所属设备的类别 */
	private CliPtlDevType type;
	/** 开关的选项组 */
	private List<SwitchOptionBase> options;

	/** 开关条目 */
	private SwitchItem switchItem;

	/******************* 选项引用 ***********************/

	/** 所属区域选项 */
	public SwOptAreaId swOptAreaId;
	/** 绑定的情景选项 */
	public SwOptScenario swOptScenario;
	/** 绑定串口选项 */
	public SwOptPort swOptPort;
	/** 人体感应器延时时间选项 */
	public SwOptExistenceSensorDelay swOptExistenceSensorDelay;
	/** 光感阈值 情景选项 */
	public SwOptLightSensor swOptLightSensor;
	/** 人体感应触发动作选项 */
	public SwOptExistenceSensorAction swOptExistenceSensorAction;
	/** 协议适配器选项 */
	public SwOptProtocolConverter swOptProtocolAdapter;

	public SwitchOptions(int switchId, String switchDevId, CliPtlDevType type, List<SwitchOptionBase> options)
	{
		this.switchId = switchId;
		this.switchDevId = switchDevId;

		this.options = options;
		this.type = type;

		switchItem = new SwitchItem(switchId, switchDevId, DevCategory.from(type), switchDevId);

		// The typed fields are filled only here, so later changes to the list are not reflected in
		// them.
		ref(options);
	}

	/**
	 * Each option goes to the field of the first class test it passes. A later option of the same
	 * class overwrites an earlier one, a null list leaves all fields null, and options of other
	 * classes stay only in the list.
	 */
	private void ref(List<SwitchOptionBase> options)
	{
		if (options != null)
		{
			Iterator<SwitchOptionBase> iter = options.iterator();
			while (iter.hasNext())
			{
				SwitchOptionBase option = iter.next();
				if (option instanceof SwOptAreaId)
				{
					this.swOptAreaId = (SwOptAreaId) option;
				} else if (option instanceof SwOptScenario)
				{
					this.swOptScenario = (SwOptScenario) option;
				} else if (option instanceof SwOptPort)
				{
					this.swOptPort = (SwOptPort) option;
				} else if (option instanceof SwOptExistenceSensorDelay)
				{
					this.swOptExistenceSensorDelay = (SwOptExistenceSensorDelay) option;
				} else if (option instanceof SwOptLightSensor)
				{
					this.swOptLightSensor = (SwOptLightSensor) option;
				} else if (option instanceof SwOptExistenceSensorAction)
				{
					this.swOptExistenceSensorAction = (SwOptExistenceSensorAction) option;
				} else if (option instanceof SwOptProtocolConverter)
				{
					this.swOptProtocolAdapter = (SwOptProtocolConverter) option;
				}
			}
		}
	}

	public SwitchItem getSwitchItem()
	{
		return switchItem;
	}

	public List<SwitchOptionBase> getOptions()
	{
		return options;
	}

	/**
	 * 用于操作更新设置的编码内容
	 */
	public int[] encode()
	{
		int[] swDevId = CliPtlMsg.encodeGatewayId(switchItem.getSwitchDeviceId());

		int[] optionContent = optionContent();

		// Example: a device ID encoded to four ints and a lone SwOptProtocolConverter (2 bitmap
		// ints plus 2 header ints plus 7 content ints = 11) give 1 + 4 + 1 + 11 = 17 ints.
		int[] data = new int[1 + swDevId.length + 1 + optionContent.length];

		data[0] = switchItem.getId();
		/* 开关设备的编码 */
		System.arraycopy(swDevId, 0, data, 1, swDevId.length);
		/* 开关类型编码 */
		data[1 + swDevId.length] = switchItem.getSwitchType().toCliPtlDevType().toByte();
		/* 开关选项编码 */
		System.arraycopy(optionContent, 0, data, 1 + swDevId.length + 1, optionContent.length);

		return data;
	}

	private int[] optionContent()
	{
		// Slots 0 and 1 are reserved for the bitmap, which is known only after every option has
		// been seen. Unlike ref, this needs a non-null list.
		int[] data = new int[2];

		Iterator<SwitchOptionBase> iter = options.iterator();
		int optionBitmap = 0;
		while (iter.hasNext())
		{
			SwitchOptionBase switchOption = iter.next();
			optionBitmap |= switchOption.getOptionMask();

			int type = switchOption.getOpType();
			int[] content = switchOption.encode();
			int contentLen = content.length;

			int[] part = new int[2 + contentLen];
			part[0] = type;
			part[1] = contentLen;

			System.arraycopy(content, 0, part, 2, content.length);
			int[] temp = new int[data.length + part.length];
			System.arraycopy(data, 0, temp, 0, data.length);
			System.arraycopy(part, 0, temp, data.length, part.length);

			data = temp;
		}

		// Only the low 16 bits of the bitmap are sent, high byte first. A lone
		// SwOptProtocolConverter gives 0x08, 0x00, and an empty list yields just {0, 0}.
		int opBitmapLSB = optionBitmap & 0xFF;
		int opBitmapMSB = (optionBitmap >> 8) & 0xFF;

		data[0] = opBitmapMSB;
		data[1] = opBitmapLSB;

		return data;
	}
}
