// Stand-in for the loader's server stopping event: not the loader.
package net.minecraftforge.event.server;

import net.minecraftforge.eventbus.api.bus.EventBus;

public class ServerStoppingEvent {
    public static final EventBus<ServerStoppingEvent> BUS = new EventBus<>();
}
