/*
 * Lists the supported reader kinds and ties each one to a string holding a fully qualified manager
 * class name. The string is only stored here. Nothing in this enum loads or checks it, so a class
 * that is renamed or moved is not caught at compile time.
 */
package com.ixrenor.android.sdk.reader;

public enum CardReaderType {

    UNILIGHT("com.ixrenor.android.sdk.reader.unilight.UniLightReaderManager"),
    IDTECH("com.ixrenor.android.sdk.reader.unimag.UnimagCardReaderManager"),
    P25("com.ixrenor.android.sdk.reader.p25.P25CardReaderManager"),
    MPED_400("com.ixrenor.android.sdk.reader.mped400.P25Mped400CardReaderManager"),
    MPED_400_DEMO("com.ixrenor.android.sdk.reader.mped400_demo.P25Mped400DemoCardReaderManager"),
    /**
     * NFC stores the literal "no" instead of a package-qualified class name like the other
     * constants.
     */
    NFC("no"),
    WIZARD_POS("com.ixrenor.android.sdk.reader.wizarpos.WizarPosReaderManager"),
    GD_SEED("com.ixrenor.android.sdk.reader.gdseed.GdSeedReaderManager"),
    GD_SEED_LIGHT("com.ixrenor.android.sdk.reader.gdseed_light.GdSeedLightReaderManager"),
    BBPOS("com.ixrenor.android.sdk.reader.bbpos.BbposReaderManager"),
    MIURA("com.ixrenor.android.sdk.reader.miura.MiuraCardReaderManager"),
    MIURA_TEST("com.ixrenor.android.sdk.reader.miuratest.MiuraTestCardReaderManager"),
    MIURA_RXTX("com.ixrenor.android.sdk.reader.miurarxtx.MiuraRxTxReader"),
    DRD50("com.ixrenor.android.sdk.reader.drd50.Drd50ReaderManager"),
    SATURN_6500("com.ixrenor.android.sdk.reader.oti.saturn6500.Saturn6500ReaderManager"),
    TEST("com.ixrenor.android.sdk.reader.test.TestReaderManager"),
    ;

    public final String managerClassName;

    CardReaderType(String aManagerClassName) {
        managerClassName = aManagerClassName;
    }

    /**
     * Because of this override, toString no longer returns the bare constant name. NFC prints
     * CardReaderType.NFC{managerClassName='no'}, so use name() where the plain constant name is
     * needed.
     */
    @Override
    public String toString() {
        return "CardReaderType." + super.toString() +  "{" +
                "managerClassName='" + managerClassName + '\'' +
                '}';
    }
}
