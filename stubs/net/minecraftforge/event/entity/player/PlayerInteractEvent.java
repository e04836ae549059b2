// Stand-in for the loader's player interaction events: not the loader.
package net.minecraftforge.event.entity.player;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.bus.EventBus;

public class PlayerInteractEvent extends PlayerEvent {
    /**
     * The loader's versions also carry the hand and a position; these hold only the player.
     */
    public PlayerInteractEvent(ServerPlayer player) {
        super(player);
    }

    public static class RightClickBlock extends PlayerInteractEvent {
        public static final EventBus<RightClickBlock> BUS = new EventBus<>();

        public RightClickBlock(ServerPlayer player) {
            super(player);
        }
    }

    public static class LeftClickBlock extends PlayerInteractEvent {
        public static final EventBus<LeftClickBlock> BUS = new EventBus<>();

        public LeftClickBlock(ServerPlayer player) {
            super(player);
        }
    }

    public static class RightClickItem extends PlayerInteractEvent {
        public static final EventBus<RightClickItem> BUS = new EventBus<>();

        public RightClickItem(ServerPlayer player) {
            super(player);
        }
    }
}
