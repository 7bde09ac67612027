/*
 * Requests OBD mode 01 PID 00, whose reply is a bitmap of the PIDs 01 to 20 the vehicle supports.
 * The base class keeps the raw reply text unparsed.
 */
package ralleren.ncs.softmeter.obd.commands.protocol;

import ralleren.ncs.softmeter.obd.commands.ObdCommand;

public class AvailablePidsCommand_01_20 extends ObdCommand {
	/***** AvailablePidsCommand_01_20 *******************************************************************/
	public AvailablePidsCommand_01_20() {
		super("01 00");
	}

	/***** getName **************************************************************************************/
	@Override
	public String getName() {
		return "Available PIDs 01-20";
	}
}
