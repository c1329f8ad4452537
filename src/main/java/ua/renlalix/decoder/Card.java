package ua.renlalix.decoder;

public class Card extends MaskedCard {
    public final String track;

    public Card(String masked, String track, short year, short month) {
        super(masked, year, month);
        this.track = track;
    }
}
