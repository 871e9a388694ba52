package net.garvetra.tso.config.jaxb.mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;

import javax.xml.bind.JAXBContext;

import org.junit.Test;

import net.garvetra.tso.config.jaxb.common.XmlLocalization;
import net.garvetra.tso.config.jaxb.common.XmlLocalizedString;

/**
 * The generated main screen and its localization files, as ContentManager writes them and the
 * screens and TextResources read them back.
 */
public class XmlMainScreenTest {

    @Test
    public void tilesKeepTheirKindAndOrder() throws Exception {
        XmlMainScreen screen = new XmlMainScreen();
        screen.setItems(new ArrayList<>());
        XmlMainScreenKassa kassa = new XmlMainScreenKassa();
        kassa.setCaption("pays.cashier");
        XmlMainScreenPaysRef pays = new XmlMainScreenPaysRef();
        pays.setCaption("pays.all");
        pays.setGroupId("3");
        XmlMainScreenShopRef category = new XmlMainScreenShopRef();
        category.setCaption("Drinks");
        category.setCategoryId("c1");
        category.setShortName("DR");
        XmlMainScreenShopItemRef offer = new XmlMainScreenShopItemRef();
        offer.setCaption("Tea");
        offer.setOfferId("o7");
        offer.setPrice(new BigDecimal("2.50"));
        offer.setCurrency("EUR");
        screen.getItems().add(kassa);
        screen.getItems().add(pays);
        screen.getItems().add(category);
        screen.getItems().add(offer);

        JAXBContext jc = JAXBContext.newInstance(XmlMainScreen.class);
        StringWriter out = new StringWriter();
        jc.createMarshaller().marshal(screen, out);
        XmlMainScreen back = (XmlMainScreen) jc.createUnmarshaller().unmarshal(new StringReader(out.toString()));

        assertEquals(4, back.getItems().size());
        assertTrue(back.getItems().get(0) instanceof XmlMainScreenKassa);
        assertEquals("pays.cashier", back.getItems().get(0).getCaption());
        assertEquals("3", ((XmlMainScreenPaysRef) back.getItems().get(1)).getGroupId());
        assertEquals("c1", ((XmlMainScreenShopRef) back.getItems().get(2)).getCategoryId());
        assertEquals("DR", ((XmlMainScreenShopRef) back.getItems().get(2)).getShortName());
        XmlMainScreenShopItemRef o = (XmlMainScreenShopItemRef) back.getItems().get(3);
        assertEquals("o7", o.getOfferId());
        assertEquals(new BigDecimal("2.50"), o.getPrice());
        assertEquals("EUR", o.getCurrency());
    }

    @Test
    public void localizationFileKeepsIdsAndTexts() throws Exception {
        XmlLocalization l = new XmlLocalization();
        l.setLanguage("ru");
        l.setStrings(new ArrayList<>());
        l.getStrings().add(new XmlLocalizedString("pays.all", "Все платежи"));
        l.getStrings().add(new XmlLocalizedString("field.option.12.account.ru", "Лицевой <счёт> & номер"));

        JAXBContext jc = JAXBContext.newInstance(XmlLocalization.class);
        StringWriter out = new StringWriter();
        jc.createMarshaller().marshal(l, out);
        XmlLocalization back = (XmlLocalization) jc.createUnmarshaller().unmarshal(new StringReader(out.toString()));

        assertEquals("ru", back.getLanguage());
        assertEquals(null, back.getCountry());
        assertEquals(2, back.getStrings().size());
        assertEquals("field.option.12.account.ru", back.getStrings().get(1).getId());
        assertEquals("Лицевой <счёт> & номер", back.getStrings().get(1).getValue());
    }
}
