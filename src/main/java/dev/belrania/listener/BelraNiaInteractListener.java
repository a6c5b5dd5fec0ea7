package dev.belrania.listener;

import dev.belrania.service.PetTransferService;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;

/**
 * Turns a right-click on a mob into the pet choice of a player who has started an offer.
 */
public final class BelraNiaInteractListener implements Listener {

    private final PetTransferService service;

    public BelraNiaInteractListener(PetTransferService service) {
        this.service = service;
    }

    @EventHandler
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        if (!(event.getRightClicked() instanceof LivingEntity entity)) {
            return;
        }
        Player player = event.getPlayer();
        // Only a player choosing a pet is handled, and a repeated click within the throttle window
        // is ignored.
        if (service.awaitingRecipient(player.getUniqueId()) == null || service.shouldThrottle(player, entity)) {
            return;
        }
        // Cancelled so the click does not also mount the pet or make it sit.
        event.setCancelled(true);
        service.handlePotentialPetClick(player, entity);
    }
}
