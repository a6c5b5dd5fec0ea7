/*
 * Handles /belrania for players who have belrania.use. A first argument of "cancel" cancels the
 * sender's outgoing offers through cancelAll. Any other first argument must resolve to a different
 * online player, and it starts an offer through beginOffer, after which the sender is told to
 * right-click a pet. Tab completion suggests "cancel" and then online names that match the typed
 * prefix. Every path returns true, so Bukkit never prints the plugin.yml usage text.
 */
package dev.belrania.command;

import dev.belrania.service.PetTransferService;
import dev.belrania.text.ConfiguredMessages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Handles /belrania <player|cancel> and completes its first argument.
 */
public final class BelraNiaCommand implements CommandExecutor, TabCompleter {

    private final PetTransferService service;
    private final ConfiguredMessages messages;

    public BelraNiaCommand(PetTransferService service, ConfiguredMessages messages) {
        this.service = service;
        this.messages = messages;
    }

    @Override
    public boolean onCommand(
            CommandSender sender,
            Command command,
            String label,
            String[] args) {

        // A non-player such as the console gets notify instead of the prefixed message that
        // players receive.
        if (!(sender instanceof Player player)) {
            messages.notify(sender, "player-only");
            return true;
        }
        if (!player.hasPermission("belrania.use")) {
            messages.sendPrefixed(player, "no-permission");
            return true;
        }

        // The usage line is built from the label, so it shows the alias that was actually typed.
        if (args.length == 0) {
            player.sendMessage("/" + label + " <player|cancel>");
            return true;
        }

        // This is checked before the player lookup, so a player named "cancel" in any case can
        // never be made the recipient through this command.
        if ("cancel".equalsIgnoreCase(args[0])) {
            // cancelAll returns false when the sender had nothing to cancel, which selects the
            // idle message.
            if (service.cancelAll(player.getUniqueId())) {
                messages.sendPrefixed(player, "cancelled-outgoing-notice");
            } else {
                messages.sendPrefixed(player, "idle-cancel");
            }
            return true;
        }

        Player recipient = CommandSupport.matchOnlinePlayer(args[0]);
        if (recipient == null) {
            messages.sendPrefixed(player, "recipient-offline");
            return true;
        }
        // UUIDs are compared because a loose name match can resolve to the sender.
        if (recipient.getUniqueId().equals(player.getUniqueId())) {
            messages.sendPrefixed(player, "self-offer");
            return true;
        }

        // Arguments after the first are ignored.
        service.beginOffer(player, recipient.getUniqueId());
        messages.sendPrefixed(player, "selection-started", "recipient", recipient.getName());
        return true;
    }

    @Override
    public List<String> onTabComplete(
            CommandSender sender,
            Command command,
            String alias,
            String[] args) {
        if (!(sender instanceof Player player) || !player.hasPermission("belrania.use")) {
            return Collections.emptyList();
        }
        if (args.length == 1) {
            List<String> tail = CommandSupport.onlineNameCompletion(args[0]);
            List<String> head = new ArrayList<>();
            // For example, typing "ca" puts "cancel" first and then online names that start with
            // "ca".
            if ("cancel".startsWith(args[0].toLowerCase(Locale.ENGLISH))) {
                head.add("cancel");
            }
            head.addAll(tail);
            // The list is filtered by the same token again, and an empty token keeps everything.
            return CommandSupport.filterPrefix(head, args[0]);
        }
        return Collections.emptyList();
    }
}
