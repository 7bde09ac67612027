/*
 * Builds the ELM327 adaptive timing command by appending the mode in decimal, so mode 1 gives "AT
 * AT1". No range is checked, and the reply is kept as text.
 */
package ralleren.ncs.softmeter.obd.commands.protocol;

import ralleren.ncs.softmeter.obd.commands.ObdCommand;

public class AdaptiveTimingCommand extends ObdCommand {
	/***** AdaptiveTimingCommand ************************************************************************/
	public AdaptiveTimingCommand(int mode) {
		super("AT AT" + mode);
	}

	/***** getName **************************************************************************************/
	@Override
	public String getName() {
		return "Adaptive Timing Control";
	}
}
