/*
 * Each subclass supplies its mask, content and op type. These methods are package-private, so only
 * code in this package can encode options.
 */
package cc.ralnero.smarthome.protocol.withgateway;

import java.io.Serializable;

/**
 * One option of a switch. On the wire each option is its op type, a length and its content, and
 * its mask is OR-ed into the 16-bit option bitmap (see SwitchOptions.optionContent and
 * CliPtlMsg.getSwitchOptions).
 */
public abstract class SwitchOptionBase implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Bit of this option in the option bitmap. */
	abstract int getOptionMask();

	/** Content of this option, one byte value per entry; the static decode of each kind reverses it. */
	abstract int[] encode();

	/** Op type written in front of the content. */
	abstract int getOpType();
}
