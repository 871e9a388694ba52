package net.garvetra.tso.config.jaxb.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.xml.bind.JAXBContext;

import org.junit.Test;

/**
 * The UI scheme that ships in the home folder, read as UiResources reads it.
 */
public class XmlSchemeTest {

    private static final File RESOURCES = new File("009_tso/home/resources");

    @Test
    public void shippedSchemeLoadsWithItsPanelsFontsAndImages() throws Exception {
        XmlScheme scheme = (XmlScheme) JAXBContext.newInstance(XmlScheme.class).createUnmarshaller()
                .unmarshal(new File(RESOURCES, "scheme-mdpi.xml"));

        // the frame's own parts, the first screen and the popup the frame looks up at start
        for (String id : new String[] { "app.footer", "screen.sideBasketPanel", "screen.main", "popup.message" })
            assertNotNull(id, scheme.findPanel(id));
        assertTrue(scheme.findPanel("popup.background_process") instanceof XmlPopupPanel);
        assertNotNull(scheme.findPanel("screen.main").findElement("prov_grid.grid"));
        assertEquals("main.grid", scheme.findPanel("screen.main").findElement("prov_grid.grid").getModel());
        assertEquals(UiState.armed, scheme.findFont("f.button").getFace(UiState.armed).getState());
        assertTrue(!scheme.getModels().isEmpty());

        // every image that a panel, label or button names is in resources/mdpi
        for (XmlPanel p : scheme.getPanels())
            assertImages(p);
    }

    private static void assertImages(XmlElement e) {
        String bg = e.getBackground();
        if (bg != null && !bg.startsWith("#"))
            assertTrue(bg, new File(RESOURCES, "mdpi/" + bg + ".png").isFile());
        if (e instanceof XmlPanel && ((XmlPanel) e).getElements() != null)
            for (XmlElement c : ((XmlPanel) e).getElements())
                assertImages(c);
    }
}
