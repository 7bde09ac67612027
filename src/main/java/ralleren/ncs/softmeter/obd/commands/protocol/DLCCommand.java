/*
 * Switches the ELM327 display of CAN data length codes: true sends "AT D1", false sends "AT D0".
 * The reply is kept as plain text.
 */
package ralleren.ncs.softmeter.obd.commands.protocol;

import ralleren.ncs.softmeter.obd.commands.ObdCommand;

public class DLCCommand extends ObdCommand {
	/***** DLCCommand ***********************************************************************************/
	public DLCCommand(boolean display) {
		super("AT D" + (display ? "1" : "0"));
	}

	/***** getName **************************************************************************************/
	@Override
	public String getName() {
		return "Display DLC";
	}
}
