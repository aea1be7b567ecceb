// Stand-in for Fabric API's send-message events: run with each command sent to the server, without its slash.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;

public final class ClientSendMessageEvents {
    public static final Event<Command> COMMAND = new Event<>();

    public interface Command {
        void onSendCommand(String command);
    }
}
