package dev.belrania.command;

import dev.belrania.service.PetTransferService;
import dev.belrania.text.ConfiguredMessages;

/**
 * Handles /acceptpet <player>: takes the pet that player offered.
 */
public final class AcceptPetCommand extends OfferAnswerCommand {

    public AcceptPetCommand(PetTransferService service, ConfiguredMessages messages) {
        super(messages, service::accept);
    }
}
