// Stand-in for the loader's block events: not the loader.
package net.minecraftforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.bus.EventBus;

public class BlockEvent extends Event {
    private final BlockPos pos;

    /**
     * The loader's block events also carry the level and block state; these keep only the
     * position.
     */
    public BlockEvent(BlockPos pos) {
        this.pos = pos;
    }

    public BlockPos getPos() {
        return pos;
    }

    public static class BreakEvent extends BlockEvent {
        public static final EventBus<BreakEvent> BUS = new EventBus<>();
        private final ServerPlayer player;

        public BreakEvent(BlockPos pos, ServerPlayer player) {
            super(pos);
            this.player = player;
        }

        public ServerPlayer getPlayer() {
            return player;
        }
    }

    public static class EntityPlaceEvent extends BlockEvent {
        public static final EventBus<EntityPlaceEvent> BUS = new EventBus<>();
        private final Entity entity;

        public EntityPlaceEvent(BlockPos pos, Entity entity) {
            super(pos);
            this.entity = entity;
        }

        public Entity getEntity() {
            return entity;
        }
    }
}
