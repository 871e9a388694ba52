package net.garvetra.tso.ui.screens.models;

/**
 * 
 * <br/>
 * <strong>Description/Usage</strong>
 * <br/>
 * The <b>SliderItemModel</b> is the item model of the slider. 
 * 
 * <br/> 
 * <strong>UI Components</strong>
 * <ul style="font-size:75%;">
 * <li><b>QuantityModel()</b></li>
 * <li><b>PriceModel()</b></li>
 * <li><b>ShopItemQRCodeModel()</b></li>
 * </ul>
 */
public class SliderItemModel extends BaseItemModel {
	
	/**
	 * These nested models only hand the item model to their BaseItemModel counterparts and add no
	 * behaviour. The constructors accept any BaseItemModel, not only a SliderItemModel.
	 */
	public static class QuantityModel extends BaseItemModel.QuantityModel{
		/**
		 * SliderItemModel QuantityModel constructor
		 * @param itemModel The SliderItemModel
		 */
		public QuantityModel( BaseItemModel itemModel ) {	super(itemModel);  }
	}
	
	/**
	 * The inner class which extends the BaseItemModel.PriceModel;
	 * provides the price of the item
	 */
	public static class PriceModel extends BaseItemModel.PriceModel{
		/**
		 * 
		 * @param itemModel SliderItemModel
		 */
		public PriceModel( BaseItemModel itemModel ) {	super(itemModel);  }
	}
	
	/**
	 * The inner class which extends the BaseItemModel.ShopItemQRCodeModel;
	 * the QR Code model of the item
	 */
	public static class ShopItemQRCodeModel extends BaseItemModel.ShopItemQRCodeModel{
		/**
		 * 
		 * @param itemModel SliderItemModel
		 */
		public ShopItemQRCodeModel( BaseItemModel itemModel ) {	super(itemModel);  }
	}
	
}
