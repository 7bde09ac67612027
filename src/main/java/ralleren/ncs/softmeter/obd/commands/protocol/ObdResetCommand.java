/*
 * Sends "AT Z", a full reset of the ELM327. Its reply is the adapter's identification text, which
 * the base class returns unparsed.
 */
package ralleren.ncs.softmeter.obd.commands.protocol;

import ralleren.ncs.softmeter.obd.commands.ObdCommand;

public class ObdResetCommand extends ObdCommand {
	/***** ObdResetCommand ******************************************************************************/
	public ObdResetCommand() {
		super("AT Z");
	}

	/***** getName **************************************************************************************/
	@Override
	public String getName() {
		return "Reset OBD";
	}
}
