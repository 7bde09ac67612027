/*
 * Sends "AT D", which sets the ELM327 settings back to their defaults. Without a digit it is
 * distinct from the "AT D0" and "AT D1" DLC display commands.
 */
package ralleren.ncs.softmeter.obd.commands.protocol;

import ralleren.ncs.softmeter.obd.commands.ObdCommand;

public class LoadDefaultsCommand extends ObdCommand {
	/***** LoadDefaultsCommand **************************************************************************/
	public LoadDefaultsCommand() {
		super("AT D");
	}

	/***** getName **************************************************************************************/
	@Override
	public String getName() {
		return "Load Defaults";
	}
}
