package ralleren.ncs.softmeter.obd.commands;

/**
 * An ELM327 command: the served obd-java-api sends it and reads the answer up to the '>' prompt.
 * Also holds the requests the soft meter polls and the reply prefixes its receiver parses.
 */
public abstract class ObdCommand extends com.github.pires.obd.commands.ObdCommand {
	public static final String getSpeed      = "010D";
	public static final String speed         = "410D";
	public static final String getOdometer   = "01A6";
	public static final String odometer      = "41A6";
	public static final String supportedPIDs = "4100";

	/***** ObdCommand ***********************************************************************************/
	protected ObdCommand(String command) {
		super(command);
	}

	/***** performCalculations **************************************************************************/
	@Override
	protected void performCalculations() {
	}

	/***** fillBuffer ***********************************************************************************/
	// Adapter answers such as "OK" or "ELM327 v1.5" are text, not data bytes.
	@Override
	protected void fillBuffer() {
	}

	/***** getCalculatedResult **************************************************************************/
	@Override
	public String getCalculatedResult() {
		return getResult();
	}

	/***** getFormattedResult ***************************************************************************/
	@Override
	public String getFormattedResult() {
		return getResult();
	}
}
