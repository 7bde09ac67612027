package ralleren.ncs.softmeter.obd.commands.protocol;

import ralleren.ncs.softmeter.obd.commands.ObdCommand;

public class LineFeedOffCommand extends ObdCommand
{
    public LineFeedOffCommand()
    {
        super("AT L0");
    }

    @Override
    public String getName()
    {
        return "Line Feed Off";
    }
}
