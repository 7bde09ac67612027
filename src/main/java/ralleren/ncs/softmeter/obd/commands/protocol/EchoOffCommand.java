/*
 * Sends "AT E0" so the ELM327 stops echoing each command back, which keeps the echoed text out of
 * the replies that later commands read.
 */
package ralleren.ncs.softmeter.obd.commands.protocol;

import ralleren.ncs.softmeter.obd.commands.ObdCommand;

public class EchoOffCommand extends ObdCommand {
	/***** EchoOffCommand *******************************************************************************/
	public EchoOffCommand() {
		super("AT E0");
	}

	/***** getName **************************************************************************************/
	@Override
	public String getName() {
		return "Echo Off";
	}
}
