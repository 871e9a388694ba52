/*
 * Serializable description of a card reader: a display name, a reader type and an address. The
 * public constants are preset readers, and each one passes null as its address. Other instances,
 * with a real address, come from the public constructor. All fields are final, so an instance
 * never changes after it is built.
 */
package com.ixrenor.android.sdk.reader;

import java.io.Serializable;

/**
 * Information about card reader
 */
public class CardReaderInfo implements Serializable {
    
    /**
     * Every preset here has a null address, so code that reads address must handle null. Several
     * CardReaderType values, such as P25, MIURA and MPED_400, have no preset here.
     */
    public static final CardReaderInfo IDTECH          = new CardReaderInfo("Idtech sdk", CardReaderType.IDTECH, null);
    public static final CardReaderInfo UNILIGHT        = new CardReaderInfo("Unilight sdk", CardReaderType.UNILIGHT, null);
    public static final CardReaderInfo WIZARPOS        = new CardReaderInfo("Wizarpos sdk", CardReaderType.WIZARD_POS, null);
    public static final CardReaderInfo GDSEED          = new CardReaderInfo("GD seed sdk", CardReaderType.GD_SEED, null);
    public static final CardReaderInfo GDSEED_LIGHT    = new CardReaderInfo("GD seed light sdk", CardReaderType.GD_SEED_LIGHT, null);
    public static final CardReaderInfo TEST            = new CardReaderInfo("Test reader", CardReaderType.TEST, null);
    public static final CardReaderInfo BBPOS           = new CardReaderInfo("BBPOS sdk", CardReaderType.BBPOS, null);
    public static final CardReaderInfo DRD50           = new CardReaderInfo("DRD-50 sdk", CardReaderType.DRD50, null);
    public static final CardReaderInfo NFC             = new CardReaderInfo("NFC", CardReaderType.NFC, null);
    public static final CardReaderInfo OTI_SATURN_6500 = new CardReaderInfo("Saturn 6500", CardReaderType.SATURN_6500, null);

    public final CardReaderType type;
    public final String         address;
    public final String         name;

    /**
     * The arguments come in the order name, type, address. None is checked, so any of them may be
     * null.
     */
    public CardReaderInfo(String aName, CardReaderType aType, String aAddress) {
        type = aType;
        address = aAddress;
        name = aName;
    }

    @Override
    public String toString() {
        // For NFC this prints CardReaderInfo{name='NFC',
        // type=CardReaderType.NFC{managerClassName='no'}, address='null'}, because the enum's own
        // toString is used for type.
        return "CardReaderInfo{" +
                "name='" + name + '\'' +
                ", type=" + type +
                ", address='" + address + '\'' +
                '}';
    }
}
