/*
 * Sets the ELM327 reply timeout with "AT ST". Only the low byte of the value is sent, as unpadded
 * lowercase hex, so 300 masks to 0x2C and sends "AT ST 2c".
 */
package ralleren.ncs.softmeter.obd.commands.protocol;

import ralleren.ncs.softmeter.obd.commands.ObdCommand;

public class TimeoutCommand extends ObdCommand {
	/***** TimeoutCommand *******************************************************************************/
	public TimeoutCommand(int timeout) {
		super("AT ST " + Integer.toHexString(0xFF & timeout));
	}

	/***** getName **************************************************************************************/
	@Override
	public String getName() {
		return "Timeout";
	}
}
