package dev.belrania.pet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belrania.StandIn;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Mob;

/** PetOwnership with its fox and horse bridges. */
class PetOwnershipTest {

    private Player alice;
    private Player bob;
    private List<LivingEntity> mobs;

    @BeforeEach
    void start(@TempDir Path dir) throws Exception {
        StandIn standIn = new StandIn(dir);
        for (String line : List.of("join Alice", "join Bob", "join Carol", "spawn FOX Carol", "spawn WOLF", "spawn PIG")) {
            standIn.server.console(line);
        }
        alice = Bukkit.getPlayerExact("Alice");
        bob = Bukkit.getPlayerExact("Bob");
        // The tests index this list by spawn order: 0 fox, 1 wolf, 2 pig.
        mobs = Bukkit.getServer().getWorlds().get(0).getLivingEntities();
    }

    @Test
    void foxTrustInEitherSlotOwnsItAndATransferLeavesOnlyTheNewOwner() throws Exception {
        Mob.Fox fox = (Mob.Fox) mobs.get(0);
        // Alice is trusted in the second slot while Carol holds the first, yet Alice counts as
        // owner.
        fox.setSecondTrustedPlayer(alice);
        assertTrue(PetOwnership.isOwnedBy(fox, alice));
        assertFalse(PetOwnership.isOwnedBy(fox, bob));

        PetOwnership.transferOwnership(fox, bob);

        assertTrue(PetOwnership.isOwnedBy(fox, bob));
        assertFalse(PetOwnership.isOwnedBy(fox, alice));
        // The transfer also cleared Carol's trust.
        assertFalse(PetOwnership.isOwnedByUuid(fox, Bukkit.getPlayerExact("Carol").getUniqueId()));
    }

    @Test
    void aFoxWithoutATrustSetterFailsTheTransfer() {
        // This fox has a first-slot getter but no setter, so the transfer fails with a
        // ReflectiveOperationException.
        LivingEntity fox = new Creature(EntityType.FOX) {
            public AnimalTamer getFirstTrustedPlayer() {
                return alice;
            }
        };
        assertTrue(PetOwnership.isOwnedBy(fox, alice));
        assertThrows(ReflectiveOperationException.class, () -> PetOwnership.transferOwnership(fox, bob));
    }

    @Test
    void aFoxPassesFromAnOfflinePlayerItTrustsPastARemoverThatTakesOnlyOnlinePlayers() throws Exception {
        LivingEntity fox = new Creature(EntityType.FOX) {
            // The first trusted UUID belongs to no player, and the remover takes only a Player, so
            // the transfer must succeed through the setter, which replaces it with Bob.
            private UUID first = UUID.randomUUID();

            public UUID getFirstTrustedUuid() {
                return first;
            }

            public void setFirstTrustedPlayer(AnimalTamer player) {
                first = player.getUniqueId();
            }

            public void removeTrustedPlayer(Player player) {
                first = null;
            }
        };
        PetOwnership.transferOwnership(fox, bob);
        assertTrue(PetOwnership.isOwnedBy(fox, bob));
    }

    @Test
    void onlyATamedPetOfASupportedKindIsOwned() throws Exception {
        Tameable wolf = (Tameable) mobs.get(1);
        wolf.setOwner(alice);
        // An owner on a wolf that is not tamed does not count as owned; after the transfer it
        // does.
        assertFalse(PetOwnership.isOwnedBy(wolf, alice));

        PetOwnership.transferOwnership(wolf, alice);
        assertTrue(PetOwnership.isOwnedBy(wolf, alice));

        // A pig is not a supported kind.
        assertFalse(PetOwnership.isOwnedBy(mobs.get(2), alice));
    }

    @Test
    void aHorseThatIsNotTameableGoesThroughHorseBridge() throws Exception {
        // Mount is neither Tameable nor a fox and keeps its owner as a UUID.
        Mount horse = new Mount();
        assertFalse(PetOwnership.isOwnedBy(horse, bob));

        PetOwnership.transferOwnership(horse, bob);

        // The transfer stored Bob's UUID through setOwner(UUID).
        assertEquals(bob.getUniqueId(), horse.getOwner());
        assertTrue(PetOwnership.isOwnedBy(horse, bob));
        assertFalse(PetOwnership.isOwnedBy(horse, alice));
    }

    /** A mob of the given kind that implements no Bukkit pet type. */
    public static class Creature implements LivingEntity {
        private final UUID id = UUID.randomUUID();
        private final EntityType type;

        Creature(EntityType type) {
            this.type = type;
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
            return null;
        }

        @Override
        public boolean isDead() {
            return false;
        }
    }

    /** A horse whose owner methods take the owner's UUID, as some servers' horses do. */
    public static final class Mount extends Creature {
        /**
         * Starts untamed with no owner.
         */
        private boolean tamed;
        private UUID owner;

        Mount() {
            super(EntityType.HORSE);
        }

        public boolean isTamed() {
            return tamed;
        }

        public void setTamed(boolean tamed) {
            this.tamed = tamed;
        }

        public UUID getOwner() {
            return owner;
        }

        public void setOwner(UUID owner) {
            this.owner = owner;
        }
    }
}
