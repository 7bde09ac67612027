/*
 * Sends "AT L0" so the ELM327 ends its replies with a carriage return only, without a line feed.
 * The reply comes back as plain text.
 */
package ralleren.ncs.softmeter.obd.commands.protocol;

import ralleren.ncs.softmeter.obd.commands.ObdCommand;

public class LineFeedOffCommand extends ObdCommand {
	/***** LineFeedOffCommand ***************************************************************************/
	public LineFeedOffCommand() {
		super("AT L0");
	}

	/***** getName **************************************************************************************/
	@Override
	public String getName() {
		return "Line Feed Off";
	}
}
