/*
 * Runs the flow by which a player hands a pet to another player. beginOffer marks the issuer as
 * choosing a pet for a recipient. The next click on a mob, handled on that mob's thread, turns the
 * choice into a pending offer keyed by sender and recipient, which accept or decline later
 * consumes. Selections, pending offers, per-route serials and click timestamps sit in concurrent
 * maps because the steps run on different threads. Each offer starts a global timer that removes
 * it after 120 seconds unless a newer offer replaced it, and accept re-checks the mob's kind and
 * ownership on the mob's own thread before changing its owner.
 */
package dev.belrania.service;

import dev.belrania.pet.PetKinds;
import dev.belrania.pet.PetOwnership;
import dev.belrania.scheduler.RegionExecutor;
import dev.belrania.text.ConfiguredMessages;
import dev.belrania.util.EntityFinder;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Orchestrates the pet transfer flow: pending offers, selection, accept, decline, timeouts.
 */
public final class PetTransferService {

    /**
     * Converted by expireTicks at 20 ticks per second, so 120 seconds becomes 2400 ticks.
     */
    private static final long OFFER_TIMEOUT_SECONDS = 120L;

    private final JavaPlugin plugin;
    private final ConfiguredMessages messages;

    /**
     * Maps an issuer UUID to the intended recipient UUID while the issuer still has to click a
     * pet. Each issuer has at most one recipient; a new beginOffer replaces it.
     */
    private final ConcurrentHashMap<UUID, UUID> awaitingSelectionRecipient = new ConcurrentHashMap<>();
    /**
     * Key: sender+recipient route → UUID of the offered pet.
     */
    private final ConcurrentHashMap<RouteKey, UUID> pendingEntities = new ConcurrentHashMap<>();
    /**
     * Route → serial of its latest offer, counted up on each offer.
     */
    private final ConcurrentHashMap<RouteKey, Long> offerSerials = new ConcurrentHashMap<>();
    /**
     * Short throttle: {@code player+":"+entityUuid} → last interaction timestamp, 250ms window.
     */
    private final ConcurrentHashMap<String, Long> interactionThrottleMillis = new ConcurrentHashMap<>();

    public PetTransferService(JavaPlugin plugin, ConfiguredMessages messages) {
        // Both dependencies are required; a null argument fails at once with a
        // NullPointerException naming it.
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.messages = Objects.requireNonNull(messages, "messages");
    }

    public boolean shouldThrottle(Player player, LivingEntity entity) {
        // Null input is never throttled.
        if (player == null || entity == null) {
            return false;
        }
        UUID playerUuid = player.getUniqueId();
        UUID entityUuid = entity.getUniqueId();
        String key = playerUuid + ":" + entityUuid;
        long now = System.currentTimeMillis();
        // put records the new timestamp and returns the previous one in one step, so every call
        // restarts the window, throttled or not. Clicks at 1000, 1200 and 1400 ms are throttled
        // after the first, while a click at 1500 after one at 1200 passes, since 300 ms is not
        // below 250.
        Long previous = interactionThrottleMillis.put(key, now);
        return previous != null && (now - previous) < 250L;
    }

    public void beginOffer(Player issuer, UUID recipientUuid) {
        // Replaces any earlier selection of this issuer and leaves the issuer's existing offers in
        // place.
        awaitingSelectionRecipient.put(issuer.getUniqueId(), recipientUuid);
    }

    /**
     * Clears pending selection and any offers sent from this player.
     */
    public boolean cancelAll(UUID issuerUuid) {
        // Serial counters are not touched, so a timer still running for a purged offer finds no
        // pending entry and sends nothing.
        boolean changed = awaitingSelectionRecipient.remove(issuerUuid) != null;
        if (purgeOffersFrom(issuerUuid)) {
            changed = true;
        }
        return changed;
    }

    public UUID awaitingRecipient(UUID issuer) {
        return awaitingSelectionRecipient.get(issuer);
    }

    private boolean purgeOffersFrom(UUID senderUuid) {
        boolean changed = false;
        Iterator<Map.Entry<RouteKey, UUID>> iterator = pendingEntities.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<RouteKey, UUID> entry = iterator.next();
            if (senderUuid.equals(entry.getKey().getSender())) {
                // Removing through the iterator is supported by ConcurrentHashMap views and does
                // not throw ConcurrentModificationException.
                iterator.remove();
                changed = true;
            }
        }
        return changed;
    }

    public void handlePotentialPetClick(Player issuer, LivingEntity entity) {
        // The handler runs on the clicked entity's scheduler, so the kind and ownership checks
        // read the entity on the thread that owns it. The issuer's UUID is read when the task
        // runs, and the player is looked up again there.
        RegionExecutor.runAtEntity(plugin, entity, () -> handlePetClickSynced(issuer.getUniqueId(), entity));
    }

    private void handlePetClickSynced(UUID issuerUuid, LivingEntity entity) {
        UUID recipientUuid = awaitingSelectionRecipient.get(issuerUuid);
        if (recipientUuid == null) {
            return;
        }

        Player issuer = Bukkit.getPlayer(issuerUuid);
        // An issuer who has left the server loses the selection with no message.
        if (issuer == null) {
            awaitingSelectionRecipient.remove(issuerUuid);
            return;
        }

        Player recipient = Bukkit.getPlayer(recipientUuid);
        if (recipient == null) {
            messages.sendPrefixed(issuer, "recipient-offline");
            awaitingSelectionRecipient.remove(issuerUuid);
            return;
        }

        if (issuerUuid.equals(recipientUuid)) {
            messages.sendPrefixed(issuer, "self-offer");
            awaitingSelectionRecipient.remove(issuerUuid);
            return;
        }

        // An unsupported or not-owned mob keeps the selection active so the issuer can click
        // another mob. The offline and self-offer failures above end the selection.
        if (!PetKinds.isSupported(entity)) {
            messages.sendPrefixed(issuer, "unsupported-mob");
            return;
        }

        if (!PetOwnership.isOwnedBy(entity, issuer)) {
            messages.sendPrefixed(issuer, "not-your-pet");
            return;
        }

        // The selection is consumed only once an offer is actually made.
        awaitingSelectionRecipient.remove(issuerUuid);

        RouteKey key = RouteKey.of(issuerUuid, recipientUuid);
        UUID entityUuid = entity.getUniqueId();
        // A second offer on the same route replaces the earlier pet, so each sender has at most
        // one pending pet per recipient.
        pendingEntities.put(key, entityUuid);
        // merge starts a route at 1 and adds 1 per offer, so offers on one route get serials 1, 2,
        // 3. The counter is never reset, even after accept, decline or purge.
        long serial = offerSerials.merge(key, 1L, Long::sum);

        messages.sendPrefixed(issuer, "offer-sent-to-sender",
                "recipient",
                recipient.getName());
        messages.sendPrefixed(recipient, "offer-sent-to-recipient",
                "sender",
                issuer.getName());

        long ticks = expireTicks();
        RouteKey snapshot = RouteKey.copy(key);
        // The timer carries the pet UUID and the offer's serial, so a timer for a replaced offer,
        // of the same pet or another, leaves the newer offer alone.
        RegionExecutor.runDelayedGlobally(plugin, () -> expire(snapshot, entityUuid, serial), ticks);
    }

    private long expireTicks() {
        return OFFER_TIMEOUT_SECONDS * 20L;
    }

    private void expire(RouteKey key, UUID expectedEntity, long serial) {
        UUID current = pendingEntities.get(key);
        // The offer expires only if the route still holds this pet and the latest serial is this
        // timer's. After two offers, the first timer carries 1 but reads 2 and returns.
        if (current == null || !current.equals(expectedEntity) || offerSerials.get(key) != serial) {
            return;
        }
        // The two-argument remove drops the entry only if it still maps to this pet, so an offer
        // written between the check and this line is kept.
        pendingEntities.remove(key, expectedEntity);

        notifyExpiry(key.getSender(), key.getRecipient());
    }

    private void notifyExpiry(UUID senderUuid, UUID recipientUuid) {
        Player senderOnline = Bukkit.getPlayer(senderUuid);
        Player recipientOnline = Bukkit.getPlayer(recipientUuid);

        // An offline sender is named by its UUID string, since readableName finds no online player
        // either.
        String senderName = senderOnline != null ? senderOnline.getName() : readableName(senderUuid);
        if (recipientOnline != null) {
            messages.sendPrefixed(recipientOnline, "expired", "sender", senderName);
        }
        if (senderOnline != null) {
            messages.sendPrefixed(senderOnline, "offer-expired-sender-side");
        }
    }

    public void decline(Player declining, UUID senderUuid) {
        RouteKey key = RouteKey.of(senderUuid, declining.getUniqueId());
        // Removing before anything else means that a decline and an accept racing for one offer
        // cannot both find it.
        UUID stored = pendingEntities.remove(key);
        if (stored == null) {
            messages.sendPrefixed(declining, "no-pending-for-sender-from-you",
                    "sender",
                    readableName(senderUuid));
            return;
        }
        messages.sendPrefixed(declining, "declined-by-recipient-recipient");
        Player sender = Bukkit.getPlayer(senderUuid);
        if (sender != null) {
            messages.sendPrefixed(sender, "declined-by-recipient-sender",
                    "recipient",
                    declining.getName());
        }
    }

    public void accept(Player recipient, UUID senderUuid) {
        RouteKey key = RouteKey.of(senderUuid, recipient.getUniqueId());
        // The atomic remove claims the offer, so a repeated accept gets the no-pending message.
        UUID entityUuid = pendingEntities.remove(key);
        if (entityUuid == null) {
            messages.sendPrefixed(recipient, "no-pending-for-sender-from-you",
                    "sender",
                    readableName(senderUuid));
            return;
        }

        // The pet is looked up on the global thread, and the final checks then move to the pet's
        // own thread.
        RegionExecutor.runGlobally(plugin, () -> completeAcceptAsync(recipient, senderUuid, entityUuid));
    }

    private void completeAcceptAsync(Player recipient,
                                     UUID senderUuid,
                                     UUID entityUuid) {
        LivingEntity living = EntityFinder.findLiving(plugin.getServer(), entityUuid);
        // A missing or dead pet fails the transfer without restoring the offer.
        if (living == null || living.isDead()) {
            messages.sendPrefixed(recipient, "transfer-failed");
            return;
        }

        RegionExecutor.runAtEntity(plugin, living, () -> finalizeLivingTransfer(recipient, senderUuid, living));
    }

    private void finalizeLivingTransfer(Player recipient, UUID senderUuid, LivingEntity entity) {
        // Kind and ownership are checked again because the pet may have changed since the offer
        // was made.
        if (!PetKinds.isSupported(entity)) {
            messages.sendPrefixed(recipient, "unsupported-mob");
            return;
        }
        if (!PetOwnership.isOwnedByUuid(entity, senderUuid)) {
            // Restores the offer on the same route without a new serial or timer so the recipient
            // can retry. An expiry timer for this offer that has not yet fired can still remove
            // it.
            pendingEntities.put(RouteKey.of(senderUuid, recipient.getUniqueId()), entity.getUniqueId());
            messages.sendPrefixed(recipient, "transfer-failed");
            return;
        }

        try {
            PetOwnership.transferOwnership(entity, recipient);
        } catch (Exception exception) {
            // Restores the offer as above. Both players are told, and only the exception message
            // is logged.
            pendingEntities.put(RouteKey.of(senderUuid, recipient.getUniqueId()), entity.getUniqueId());
            messages.sendPrefixed(recipient, "transfer-failed");
            Player senderPlayer = Bukkit.getPlayer(senderUuid);
            if (senderPlayer != null) {
                messages.sendPrefixed(senderPlayer, "transfer-failed");
            }
            plugin.getLogger().warning("[BelraNia] Transfer failed (" + recipient.getName() + "): "
                    + exception.getMessage());
            return;
        }

        // The sender may be offline by now; then only the recipient is told, and the sender is
        // named by UUID.
        Player issuer = Bukkit.getPlayer(senderUuid);
        messages.sendPrefixed(recipient, "transfer-complete-recipient", "sender",
                issuer != null ? issuer.getName() : readableName(senderUuid));
        if (issuer != null) {
            messages.sendPrefixed(issuer, "transfer-complete-sender",
                    "recipient",
                    recipient.getName());
        }
    }

    private String readableName(UUID uuid) {
        Player online = Bukkit.getPlayer(uuid);
        // Falls back to the UUID string when the player is not online.
        return online != null ? online.getName() : uuid.toString();
    }

    /**
     * Ordered pair used as the map key. Equality and hash cover both UUIDs in order, so the routes
     * from A to B and from B to A are different keys.
     */
    private static final class RouteKey {
        private final UUID sender;
        private final UUID recipient;

        private RouteKey(UUID sender, UUID recipient) {
            this.sender = sender;
            this.recipient = recipient;
        }

        static RouteKey of(UUID sender, UUID recipient) {
            return new RouteKey(sender, recipient);
        }

        static RouteKey copy(RouteKey routeKey) {
            // Returns an equal key, so the timer's copy finds the same map entries as the
            // original.
            return new RouteKey(routeKey.sender, routeKey.recipient);
        }

        UUID getSender() {
            return sender;
        }

        UUID getRecipient() {
            return recipient;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof RouteKey other)) {
                return false;
            }
            return sender.equals(other.sender) && recipient.equals(other.recipient);
        }

        @Override
        public int hashCode() {
            return Objects.hash(sender, recipient);
        }
    }
}
