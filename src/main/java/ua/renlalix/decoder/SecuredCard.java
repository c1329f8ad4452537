/*
 * Card value that adds a transaction id, an EMV flag and a card type to the masked number and
 * expiry. The card type is the only field that can be reassigned after construction.
 */
package ua.renlalix.decoder;

public class SecuredCard extends MaskedCard {
    public final String transactionId;
    public final boolean isEmv;
    public TypeCard typeCard;

    public SecuredCard(String pan, String transactionId, short year, short month, TypeCard typeCard, boolean isEmv) {
        super(pan, year, month);
        this.transactionId = transactionId;
        this.typeCard = typeCard;
        this.isEmv = isEmv;
    }
}
