/*
 * Builds "AT SP" followed by the protocol's single-character number, so ObdProtocols.AUTO gives
 * "AT SP0", which lets the ELM327 search for the vehicle's protocol itself. The reply stays as
 * text.
 */
package ralleren.ncs.softmeter.obd.commands.protocol;

import ralleren.ncs.softmeter.obd.commands.ObdCommand;
import ralleren.ncs.softmeter.obd.enums.ObdProtocols;

public class SelectProtocolCommand extends ObdCommand {
	/***** SelectProtocolCommand ************************************************************************/
	public SelectProtocolCommand(ObdProtocols protocol) {
		super("AT SP" + protocol.getValue());
	}

	/***** getName **************************************************************************************/
	@Override
	public String getName() {
		return "Select Protocol";
	}
}
