package ralleren.ncs.softmeter.obd.commands.protocol;

import ralleren.ncs.softmeter.obd.commands.ObdCommand;
import ralleren.ncs.softmeter.obd.enums.ObdProtocols;

public class SelectProtocolCommand extends ObdCommand
{
    public SelectProtocolCommand(ObdProtocols protocol)
    {
        super("AT SP" + protocol.getValue());
    }

    @Override
    public String getName()
    {
        return "Select Protocol";
    }
}
