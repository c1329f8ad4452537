/*
 * Immutable value pairing a card number with its expiry year and month.
 */
package ua.renlalix.decoder;

public class MaskedCard {
    public final short year;
    public final short month;
    public final String pan;

    public MaskedCard(String pan, short year, short month) {
        this.year = year;
        this.month = month;
        this.pan = pan;
    }
}
