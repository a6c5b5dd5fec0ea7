package dev.belrania.command;

import dev.belrania.service.PetTransferService;
import dev.belrania.text.ConfiguredMessages;

/**
 * Handles /declinepet <player>: turns down the pet that player offered.
 */
public final class DeclinePetCommand extends OfferAnswerCommand {

    public DeclinePetCommand(PetTransferService service, ConfiguredMessages messages) {
        super(messages, service::decline);
    }
}
