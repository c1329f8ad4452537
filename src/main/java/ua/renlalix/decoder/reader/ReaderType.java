/*
 * Gives each reader kind a text code and an integer code, with static lookups from either code
 * back to the constant. The gs and nfc constants carry a null string and -1 and are left out of
 * both lookup maps.
 */
package ua.renlalix.decoder.reader;

import java.util.HashMap;
import java.util.Map;

public enum ReaderType {

    analog(ReaderTypeStrings.PERSONAL, ReaderTypeInts.PERSONAL),
    mag(ReaderTypeStrings.PROFESSIONAL, ReaderTypeInts.PROFESSIONAL),
    gs(null, ReaderTypeInts.NOT_DEFINED),
    emv(ReaderTypeStrings.BUSINESS, ReaderTypeInts.BUSINESS),
    btReader(ReaderTypeStrings.BLUETOOTH, ReaderTypeInts.BLUETOOTH),
    nfc(null, ReaderTypeInts.NOT_DEFINED);

    private final static Map<String, ReaderType> STRING_VALUES_MAP = new HashMap<String, ReaderType>(6);
    private final static Map<Integer, ReaderType> INT_VALUES_MAP = new HashMap<Integer, ReaderType>(6);

    static {
        STRING_VALUES_MAP.put(ReaderTypeStrings.PERSONAL, analog);
        STRING_VALUES_MAP.put(ReaderTypeStrings.PROFESSIONAL, mag);
        STRING_VALUES_MAP.put(ReaderTypeStrings.BUSINESS, emv);
        STRING_VALUES_MAP.put(ReaderTypeStrings.BLUETOOTH, btReader);


        INT_VALUES_MAP.put(ReaderTypeInts.PERSONAL, analog);
        INT_VALUES_MAP.put(ReaderTypeInts.PROFESSIONAL, mag);
        INT_VALUES_MAP.put(ReaderTypeInts.BUSINESS, emv);
        INT_VALUES_MAP.put(ReaderTypeInts.BLUETOOTH, btReader);
    }

    public static ReaderType fromString(String val) {
        return STRING_VALUES_MAP.get(val);
    }

    public static ReaderType fromInt(int val) {
        // The int is autoboxed to an Integer key, which matches the keys stored by the static
        // block.
        return INT_VALUES_MAP.get(val);
    }

    private final String stringVal;
    private final int intVal;

    ReaderType(String stringVal, int intVal) {
        this.stringVal = stringVal;
        this.intVal = intVal;
    }

    public int toInt() {
        return intVal;
    }

    @Override
    public String toString() {
        // Returns null for gs and nfc, so fromString on their result finds no constant.
        return stringVal;
    }


    private interface ReaderTypeStrings {
        String PERSONAL = "personal";
        String PROFESSIONAL = "professional";
        String BUSINESS = "business";
        String BLUETOOTH = "bluetooth";
    }

    private interface ReaderTypeInts {
        int PERSONAL = 0;
        int PROFESSIONAL = 1;
        int BUSINESS = 2;
        int BLUETOOTH = 3;
        int NOT_DEFINED = -1;
    }

}
