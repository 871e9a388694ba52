/*
 * Carries one shop product: identifiers, category, name, current and old price, currency, tax id,
 * offer type, chosen SKU variant, barcodes, weight data and device-related settings. Most fields
 * are fixed by the constructor; price, variant, barcodes, cell number, product codes and extra
 * mark also have setters. equals and hashCode use the same eleven fields. Items that differ only
 * in price, variant or barcode are therefore distinct, and changing one of those fields alters the
 * hash of an item already stored in a hash-based collection.
 */
package net.garvetra.tso.dto;

import com.google.common.base.Objects;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.garvetra.tso.core.localization.TextResources;

public class DtoShopItem implements SearchedItem
{
    private String id;
    private String offerId;
    private String category;
    private String name;
    /**
     * price, variant and weight are protected so subclasses can work on them directly; the other
     * fields are private.
     */
    protected BigDecimal price;
    private BigDecimal oldPrice;
    private String currency;
    private int pictures;
    private OfferType offerType;
    private String shopOfferId;
    private int taxId;
    protected DtoShopItemSku variant;
    private String fullBarCode;
    private String barcode;
    protected double weight;
    private boolean isWeight;
    private String weightNameTranslate;
    private String cellNumber;
    private Integer microwavePower;
    private Integer microwaveTime;
    private boolean isMarked;
    private List<String> productCodes;
    private String extraMark;
    private Integer gcodeChannel;
    private Integer gcodeVolume;
    private String gcode;
    private boolean isFree;

    /**
     * Parameters follow a different order from the fields, with pictures before price, and articul
     * is stored as shopOfferId. weight is unboxed at once, so a null Double throws
     * NullPointerException. cellNumber, productCodes and extraMark are not set here and start as
     * null.
     */
    public DtoShopItem(String id,
            String offerId,
            String category,
            String name,
            int pictures,
            BigDecimal price,
            BigDecimal oldPrice,
            String currency,
            OfferType offerType,
            String articul,
            int taxId,
            Double weight,
            boolean isWeight,
            String weightName,
            Integer microwavePower,
            Integer microwaveTime,
            boolean isMarked,
            Integer gcodeChannel,
            Integer gcodeVolume,
            String gcode,
            boolean isFree,
            String fullBarCode,
            String barcode)
    {
        this.id = id;
        this.offerType = offerType;
        shopOfferId = articul;
        this.offerId = offerId;
        this.category = category;
        this.name = name;
        this.pictures = pictures;
        this.price = price;
        this.oldPrice = oldPrice;
        this.currency = currency;
        this.taxId = taxId;
        this.fullBarCode = fullBarCode;
        this.barcode = barcode;
        this.weight = weight.doubleValue();
        this.isWeight = isWeight;
        this.weightNameTranslate = weightName;
        this.microwavePower = microwavePower;
        this.microwaveTime = microwaveTime;
        this.isMarked = isMarked;
        this.gcodeChannel = gcodeChannel;
        this.gcodeVolume = gcodeVolume;
        this.gcode = gcode;
        this.isFree = isFree;
    }

    /**
     * Sets only the three identifiers, to empty strings. Every other reference stays null and
     * weight is 0.0, so getWeightText returns "n/a" and getWeightName returns the no-unit key.
     */
    public DtoShopItem()
    {
        id = "";
        offerId = "";
        shopOfferId = "";
    }

    public String getId()
    {
        return id;
    }

    public String getOfferId()
    {
        return offerId;
    }

    public String getShopOfferId()
    {
        return shopOfferId;
    }

    public String getName()
    {
        return name;
    }

    public BigDecimal getPrice()
    {
        return price;
    }

    public BigDecimal getOldPrice()
    {
        return oldPrice;
    }

    public String getCurrency()
    {
        return currency;
    }

    public int getPictures()
    {
        return pictures;
    }

    public String getCategory()
    {
        return category;
    }

    public int getTaxId()
    {
        return taxId;
    }

    public OfferType getOfferType()
    {
        return offerType;
    }

    public DtoShopItemSku getVariant()
    {
        return variant;
    }

    public void setVariant(DtoShopItemSku variant)
    {
        this.variant = variant;
    }

    @Override
    public int hashCode()
    {
        // Uses Guava's Objects.hashCode over the fields that equals compares. Weight is boxed as a
        // Double, whose hash follows the same notion of equality as Double.compare, so both
        // methods agree even on 0.0 versus -0.0.
        return Objects.hashCode(new Object[]
        { barcode, category, fullBarCode, id, name, offerId, price, shopOfferId, taxId, variant, Double.valueOf(weight) });
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison means a subclass instance never equals a plain DtoShopItem, even
        // with identical fields.
        if (getClass() != obj.getClass()) {
            return false;
        }
        DtoShopItem other = (DtoShopItem) obj;
        // Each reference field matches only when both sides are null or equals holds; the variant
        // check relies on DtoShopItemSku.equals.
        if (this.barcode == null)
        {
            if (other.barcode != null) {
                return false;
            }
        }
        else if (!this.barcode.equals(other.barcode)) {
            return false;
        }
        if (this.category == null)
        {
            if (other.category != null) {
                return false;
            }
        }
        else if (!this.category.equals(other.category)) {
            return false;
        }
        if (this.fullBarCode == null)
        {
            if (other.fullBarCode != null) {
                return false;
            }
        }
        else if (!this.fullBarCode.equals(other.fullBarCode)) {
            return false;
        }
        if (this.id == null)
        {
            if (other.id != null) {
                return false;
            }
        }
        else if (!this.id.equals(other.id)) {
            return false;
        }
        if (this.name == null)
        {
            if (other.name != null) {
                return false;
            }
        }
        else if (!this.name.equals(other.name)) {
            return false;
        }
        if (this.offerId == null)
        {
            if (other.offerId != null) {
                return false;
            }
        }
        else if (!this.offerId.equals(other.offerId)) {
            return false;
        }
        // BigDecimal.equals counts scale, so prices 1.0 and 1.00 make two items unequal.
        if (this.price == null)
        {
            if (other.price != null) {
                return false;
            }
        }
        else if (!this.price.equals(other.price)) {
            return false;
        }
        if (this.shopOfferId == null)
        {
            if (other.shopOfferId != null) {
                return false;
            }
        }
        else if (!this.shopOfferId.equals(other.shopOfferId)) {
            return false;
        }
        if (this.taxId != other.taxId) {
            return false;
        }
        if (this.variant == null)
        {
            if (other.variant != null) {
                return false;
            }
        }
        else if (!this.variant.equals(other.variant)) {
            return false;
        }
        if (Double.compare(this.weight, other.weight) != 0) {
            return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        // Prints only some of the fields; old price, pictures, tax id, barcodes, unit key and
        // device settings are left out.
        return "DtoShopItem [id=" + id + ", offerId=" + offerId + ", category=" + category + ", name=" + name + ", price=" + price + ", currency=" + currency + ", offerType=" + offerType + ", shopOfferId="
                + shopOfferId + ", variant=" + variant + ", weight=" + weight + ", isWeight=" + isWeight + ", isMarked=" + isMarked + "]";
    }

    public void setPrice(BigDecimal price)
    {
        this.price = price;
    }

    public String getFullBarCode()
    {
        return fullBarCode;
    }

    public void setFullBarCode(String fullBarCode)
    {
        this.fullBarCode = fullBarCode;
    }

    public String getBarcode()
    {
        return barcode;
    }

    public void setBarcode(String barcode)
    {
        this.barcode = barcode;
    }

    public double getWeight()
    {
        return weight;
    }

    public boolean isWeight()
    {
        return isWeight;
    }

    public String getWeightName()
    {
        // Returns the stored unit key, or the fallback key "offer.unit.noUnit" when it is null or
        // empty. The result is a resource key that getWeightText looks up.
        return (this.weightNameTranslate != null) && (!this.weightNameTranslate.isEmpty()) ? this.weightNameTranslate : "offer.unit.noUnit";
    }

    public String getWeightText()
    {
        // A non-zero weight is formatted with grouping and three decimals in the default locale
        // and followed by the localized unit name. In an English locale, 1234.5 becomes "1,234.500
        // " plus the unit name. A weight of exactly 0.0 yields "n/a".
        String text = "n/a";
        Double weight = Double.valueOf(getWeight());
        if (weight.doubleValue() != 0.0D)
        {
            text = String.format("%,.3f", new Object[]{weight});
            text = text + " ";
            text = text + TextResources.getString(getWeightName());
        }
        return text;
    }

    public String getCellNumber()
    {
        return cellNumber;
    }

    public void setCellNumber(String cellNumber)
    {
        this.cellNumber = cellNumber;
    }

    public Integer getMicrowavePower()
    {
        return microwavePower;
    }

    public Integer getMicrowaveTime()
    {
        return microwaveTime;
    }

    public boolean isMarked()
    {
        return isMarked;
    }

    public List<String> getProductCodes()
    {
        return productCodes;
    }

    public void setProductCodes(List<String> productCodes)
    {
        // Stores a copy of a non-empty list, so later changes to the caller's list do not show
        // here. Null or empty input stores null rather than an empty list.
        this.productCodes = ((productCodes != null) && (!productCodes.isEmpty()) ? new ArrayList<>(productCodes) : null);
    }

    public String getExtraMark()
    {
        return extraMark;
    }

    public void setExtraMark(String dmMark)
    {
        this.extraMark = dmMark;
    }

    public Integer getGcodeChannel()
    {
        return gcodeChannel;
    }

    public Integer getGcodeVolume()
    {
        return gcodeVolume;
    }

    public String getGcode()
    {
        return gcode;
    }

    public boolean isFree()
    {
        return isFree;
    }
}
