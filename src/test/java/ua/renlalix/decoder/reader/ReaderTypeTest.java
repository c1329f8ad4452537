package ua.renlalix.decoder.reader;

import org.junit.Test;

import ua.renlalix.decoder.TypeCard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ReaderTypeTest {

    @Test
    public void namesAndNumbersParse() {
        ReaderType[] named = {ReaderType.analog, ReaderType.mag, ReaderType.emv, ReaderType.btReader};
        String[] names = {"personal", "professional", "business", "bluetooth"};
        for (int i = 0; i < named.length; i++) {
            assertEquals(named[i], ReaderType.fromString(names[i]));
            assertEquals(named[i], ReaderType.fromInt(i));
            assertEquals(names[i], named[i].toString());
            assertEquals(i, named[i].toInt());
        }
        assertNull(ReaderType.fromString("gs"));
        assertNull(ReaderType.fromInt(-1));

        assertEquals(TypeCard.visa, TypeCard.fromString("visa"));
        assertEquals(TypeCard.master, TypeCard.fromString("master"));
        assertNull(TypeCard.fromString("amex"));
    }
}
