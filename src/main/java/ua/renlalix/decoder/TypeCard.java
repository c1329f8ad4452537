/*
 * Two-member card brand enum with a lookup from its lowercase string name.
 */
package ua.renlalix.decoder;

import java.util.HashMap;
import java.util.Map;

public enum TypeCard {
    visa, master;

    private static final Map<String, TypeCard> VALUES = new HashMap<>();

    static {
        VALUES.put(TypeCardStrings.VISA, visa);
        VALUES.put(TypeCardStrings.MASTER, master);
    }

    /**
     * Exact, case-sensitive lookup: "visa" gives visa, while "VISA", null or any other string
     * gives null.
     */
    public static TypeCard fromString(String val) {
        return VALUES.get(val);
    }

    private interface TypeCardStrings {
        String VISA = "visa";
        String MASTER = "master";
    }
}
