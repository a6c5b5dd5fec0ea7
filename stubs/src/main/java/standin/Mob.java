// Stand-in for the game server's mobs: plain in-memory objects with only what the plug-in and the
// console read.
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Tameable;

/** A mob with no owner, such as a pig. */
public class Mob implements LivingEntity {
    private final EntityType type;
    private final UUID id;
    private final World world;
    private boolean dead;

    Mob(EntityType type, UUID id, World world) {
        this.type = type;
        this.id = id;
        this.world = world;
    }

    /** A fox trusts its owner; a wolf, cat, parrot or horse-like mob is tamed by them; others stay wild. */
    static Mob spawn(EntityType type, World world, AnimalTamer owner) {
        Mob mob = switch (type) {
            case FOX -> new Fox(world);
            case WOLF, CAT, PARROT, HORSE, DONKEY, MULE, LLAMA, CAMEL, SKELETON_HORSE, ZOMBIE_HORSE -> new Pet(type, world);
            default -> new Mob(type, UUID.randomUUID(), world);
        };
        if (owner != null && mob instanceof Fox fox) {
            fox.setFirstTrustedPlayer(owner);
        } else if (owner != null && mob instanceof Pet pet) {
            pet.setOwner(owner);
            pet.setTamed(true);
        }
        return mob;
    }

    /** The names that own or are trusted by this mob, joined by commas. */
    String owners() {
        return "";
    }

    void kill() {
        dead = true;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public Location getLocation() {
        return new Location(world, 0, 64, 0);
    }

    @Override
    public boolean isDead() {
        return dead;
    }

    static String names(AnimalTamer... tamers) {
        StringBuilder out = new StringBuilder();
        for (AnimalTamer tamer : tamers) {
            if (tamer != null) {
                out.append(out.length() == 0 ? "" : ", ").append(tamer.getName());
            }
        }
        return out.toString();
    }

    /** A mob that a player tames and owns. */
    public static final class Pet extends Mob implements Tameable {
        private boolean tamed;
        private AnimalTamer owner;

        Pet(EntityType type, World world) {
            super(type, UUID.randomUUID(), world);
        }

        @Override
        String owners() {
            return tamed ? names(owner) : "";
        }

        @Override
        public boolean isTamed() {
            return tamed;
        }

        @Override
        public void setTamed(boolean tamed) {
            this.tamed = tamed;
        }

        @Override
        public AnimalTamer getOwner() {
            return owner;
        }

        @Override
        public void setOwner(AnimalTamer owner) {
            this.owner = owner;
        }
    }

    /** A fox: no owner, but two slots for the players it trusts. */
    public static final class Fox extends Mob {
        private AnimalTamer first;
        private AnimalTamer second;

        Fox(World world) {
            super(EntityType.FOX, UUID.randomUUID(), world);
        }

        @Override
        String owners() {
            return names(first, second);
        }

        public AnimalTamer getFirstTrustedPlayer() {
            return first;
        }

        public void setFirstTrustedPlayer(AnimalTamer player) {
            first = player;
        }

        public AnimalTamer getSecondTrustedPlayer() {
            return second;
        }

        public void setSecondTrustedPlayer(AnimalTamer player) {
            second = player;
        }
    }
}
