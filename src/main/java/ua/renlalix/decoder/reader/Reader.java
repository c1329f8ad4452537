/*
 * Pairs a reader type with a mutable set of card types the reader accepts. Equality and hashing
 * use only the reader type, so two readers with different card sets compare equal.
 */
package ua.renlalix.decoder.reader;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import ua.renlalix.decoder.TypeCard;

public final class Reader {

    private final ReaderType readerType;
    private final Set<TypeCard> allowedCards;

    public Reader(ReaderType readerType, TypeCard... allowedCards) {
        if (readerType == null) {
            throw new IllegalArgumentException("Reader type must be set");
        }
        // A null varargs array is treated as no allowed cards instead of failing.
        if (allowedCards == null) {
            allowedCards = new TypeCard[0];
        }
        this.readerType = readerType;
        this.allowedCards = new HashSet<TypeCard>(allowedCards.length);
        Collections.addAll(this.allowedCards, allowedCards);
    }

    public ReaderType getReaderType() {
        return readerType;
    }

    public boolean addCard(TypeCard card) {
        return allowedCards.add(card);
    }

    public Set<TypeCard> getAllowedCards() {
        // Returns a copy, so changing the result leaves this reader unchanged; addCard is the way
        // to extend the set.
        return new HashSet<TypeCard>(allowedCards);
    }

    public boolean isCardAllowed(TypeCard typeCard) {
        return allowedCards.contains(typeCard);
    }

    @Override
    public boolean equals(Object o) {
        return o == this ||
                o instanceof Reader &&
                        ((Reader)o).readerType == readerType;
    }

    @Override
    public int hashCode() {
        return readerType.hashCode();
    }

}
