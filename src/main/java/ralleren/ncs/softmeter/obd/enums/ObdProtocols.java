/*
 * Maps protocol choices to the character that SelectProtocolCommand appends to "AT SP". It holds
 * only AUTO, whose '0' asks the adapter to detect the protocol itself.
 */
package ralleren.ncs.softmeter.obd.enums;

/**
 * ELM327 protocol numbers for AT SP.
 */
public enum ObdProtocols {
	AUTO('0');

	private final char value;

	/***** ObdProtocols *********************************************************************************/
	ObdProtocols(char value) {
		this.value = value;
	}

	/***** getValue *************************************************************************************/
	public char getValue() {
		return value;
	}
}
