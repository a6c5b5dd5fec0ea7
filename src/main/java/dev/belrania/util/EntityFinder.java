package dev.belrania.util;

import java.lang.reflect.Method;
import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;

/**
 * Resolves a {@link LivingEntity} by UUID through {@code Server#getEntity} when the server has
 * that method, with a scan of the worlds as the fallback.
 */
public final class EntityFinder {

    private EntityFinder() {}

    /** @return the LivingEntity, or null. */
    public static LivingEntity findLiving(Server server, UUID entityId) {
        if (server == null || entityId == null) return null;

        // Main path: Server#getEntity(UUID).
        // Looked up by reflection: without that method, the fallback runs.
        Entity fromBukkit = tryViaBukkit(server, entityId);
        // Non-living or null results fall through to the scan, which sees only living entities, so
        // such ids still end in null.
        if (fromBukkit instanceof LivingEntity living) return living;

        // Fallback: a scan of the living entities of every world.
        for (World world : server.getWorlds()) {
            // Linear pass over every living entity in every world.
            for (LivingEntity living : world.getLivingEntities()) {
                if (entityId.equals(living.getUniqueId())) return living;
            }
        }
        return null;
    }

    private static Entity tryViaBukkit(Server server, UUID entityId) {
        try {
            // A missing method, or an exception thrown inside getEntity, becomes null here rather
            // than an error.
            Method getEntity = server.getClass().getMethod("getEntity", UUID.class);
            Object result = getEntity.invoke(server, entityId);
            return result instanceof Entity entity ? entity : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }
}
