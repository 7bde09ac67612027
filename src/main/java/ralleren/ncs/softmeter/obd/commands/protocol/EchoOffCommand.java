package ralleren.ncs.softmeter.obd.commands.protocol;

import ralleren.ncs.softmeter.obd.commands.ObdCommand;

public class EchoOffCommand extends ObdCommand
{
    public EchoOffCommand()
    {
        super("AT E0");
    }

    @Override
    public String getName()
    {
        return "Echo Off";
    }
}
