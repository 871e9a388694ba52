/*
 * Supplies the icon picture for the order's payment method, fetched from the content manager
 * service under the method's numeric id as a string key.
 */
package net.garvetra.tso.ui.screens.models.orders;

import java.awt.image.BufferedImage;

import net.garvetra.tso.Main;
import net.garvetra.tso.core.ContentManager;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.model.UiPictureModel;

public class OrderPayTypeIconModel extends DefaultUiModel implements UiPictureModel {
    private OrderContentsModel model;
    private ContentManager contentManager;

    public OrderPayTypeIconModel(OrderContentsModel model) {
        this.model = model;
        // The service is looked up once here and reused for every picture request.
        contentManager = Main.findService(ContentManager.class);
    }

    @Override
    public BufferedImage getPicture() {
        // No payment method means no picture, so callers receive null.
        if (model.payMethod == null) return null;

        return contentManager.getContentImage(ContentManager.ContentType.payMethods, Integer.toString(model.payMethod.getId()));
    }
}
