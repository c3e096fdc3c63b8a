/*
 * Represents one switch option that sets a 16-bit type, brand and model plus a serial baud rate,
 * and converts it to and from a seven-int payload. encode writes each of the three numbers as a
 * high byte then a low byte and ends with the baud rate's code; decode reads the same layout back.
 * SwitchOptions collects the option under mask bit 11 and op type 0xB, framing the payload as a
 * record.
 */
package cc.ralnero.smarthome.protocol.withgateway;

import java.util.ArrayList;
import java.util.List;

public class SwOptProtocolConverter extends SwitchOptionBase
{
	private static final long serialVersionUID = 1L;
	/**
	 * The static block fills this once with all eight BaudRate constants in ascending order;
	 * getSupportedBaudRate returns this same list object, so a caller that changes it changes it
	 * for every later call.
	 */
	private static List<BaudRate> supported = new ArrayList<BaudRate>();

	static
	{
		supported.add(BaudRate.B2400);
		supported.add(BaudRate.B4800);
		supported.add(BaudRate.B9600);
		supported.add(BaudRate.B14400);
		supported.add(BaudRate.B19200);
		supported.add(BaudRate.B38400);
		supported.add(BaudRate.B57600);
		supported.add(BaudRate.B115200);
	}

	private int id;
	private int areaId;

	private int type;
	private int brand;
	private int model;

	private BaudRate baudRate;

	public SwOptProtocolConverter(int id, int areaId, int type, int brand, int model, BaudRate baudRate)
	{
		this.id = id;
		this.areaId = areaId;

		this.type = type;
		this.brand = brand;
		this.model = model;

		this.baudRate = baudRate;
	}

	/**
	 * baudRate stays null here until setBaudRate is called.
	 */
	public SwOptProtocolConverter(int id, int areaId, int type, int brand, int model)
	{
		this.id = id;
		this.areaId = areaId;

		this.type = type;
		this.brand = brand;
		this.model = model;
	}

	/**
	 * decode uses this constructor; id and areaId keep their default of 0.
	 */
	public SwOptProtocolConverter(int type, int brand, int model, BaudRate baudRate)
	{
		this.type = type;
		this.brand = brand;
		this.model = model;
		this.baudRate = baudRate;
	}

	/**
	 * Needs at least seven entries. Example: {0x00, 0x05, 0x01, 0x02, 0x00, 0x03, 2} gives type 5,
	 * brand 0x0102 = 258, model 3 and B9600; a last entry outside 0 to 7 yields a null baud rate.
	 */
	static SwOptProtocolConverter decode(int[] data)
	{
		int type = data[0] << 8 | data[1];
		int brand = data[2] << 8 | data[3];
		int model = data[4] << 8 | data[5];
		int iBaudRate = data[6];

		BaudRate baudRate = BaudRate.decode(iBaudRate);

		return new SwOptProtocolConverter(type, brand, model, baudRate);
	}

	static public List<BaudRate> getSupportedBaudRate()
	{
		return supported;
	}

	public int getId()
	{
		return id;
	}

	public int getAreaId()
	{
		return areaId;
	}

	public int getType()
	{
		return type;
	}

	public int getBrand()
	{
		return brand;
	}

	public int getModel()
	{
		return model;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setBrand(int brand)
	{
		this.brand = brand;
	}

	public void setModel(int model)
	{
		this.model = model;
	}

	public BaudRate getBaudRate()
	{
		return baudRate;
	}

	public void setBaudRate(BaudRate baudRate)
	{
		this.baudRate = baudRate;
	}

	@Override
	int[] encode()
	{
		// The layout mirrors decode, so decode(encode()) restores type, brand, model and baud rate
		// for values up to 0xFFFF; id and areaId are not sent.
		int[] data = new int[]
		{
				type >> 8, type & 0xFF,
				brand >> 8, brand & 0xFF,
				model >> 8, model & 0x00FF,
				baudRate.encode()
		};

		return data;
	}

	@Override
	int getOptionMask()
	{
		// This is bit 11, 0x800; SwitchOptions ORs it into its option bitmap, where it lands in
		// the high byte as 0x08.
		return 0x1 << 11;
	}

	@Override
	int getOpType()
	{
		return 0xB;
	}

	static public enum BaudRate
	{
		B2400(0, 2400), B4800(1, 4800), B9600(2, 9600), B14400(3, 14400),
		B19200(4, 19200), B38400(5, 38400), B57600(6, 57600), B115200(7, 115200);

		private final int code;
		private final int baudRate;

		private BaudRate(int code, int baudRate)
		{
			this.code = code;
			this.baudRate = baudRate;
		}

		public int getBaudRate()
		{
			return baudRate;
		}

		public int encode()
		{
			return code;
		}

		@Override
		public String toString()
		{
			return Integer.toString(baudRate);
		}

		public static BaudRate decode(int code)
		{
			BaudRate e = null;

			switch (code)
			{
				case 0:
					e = B2400;
					break;
				case 1:
					e = B4800;
					break;
				case 2:
					e = B9600;
					break;
				case 3:
					e = B14400;
					break;
				case 4:
					e = B19200;
					break;
				case 5:
					e = B38400;
					break;
				case 6:
					e = B57600;
					break;
				case 7:
					e = B115200;
					break;
			}

			return e;
		}
	}

}
