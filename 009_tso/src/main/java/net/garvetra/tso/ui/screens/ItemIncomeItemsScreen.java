/*
 * Lets an operator review incoming stock items and either accept or decline them all at once. Each
 * ItemInfo in ItemIcomeListModel holds a shop item, a quantity and an income price. The two totals
 * models listen to that list and re-fire its events, so the count and the main-currency amount
 * stay current. On each data change the accept button is enabled or disabled by whether the list
 * is empty. Accepting confirms the totals and sends an AcceptOfferItemsRequest with the typed
 * comment. Declining first asks for a correction reason and then sends a
 * CorrectionAddMultipleRequest. Both requests run through BackgroundOperation, and on success the
 * list is cleared and the navigator goes back.
 */
package net.garvetra.tso.ui.screens;

import java.awt.Color;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.List;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.Models;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.req.AcceptOfferItemsRequest;
import net.garvetra.tso.core.server.req.CorrectionAddMultipleRequest;
import net.garvetra.tso.core.server.resp.BaseResponse;
import net.garvetra.tso.core.server.resp.GetCorrectionReasonResponse;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.ui.BackgroundOperation;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiHeadlessScreen;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.annotations.UiTsoPanel;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.events.EscapeKeyListener;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.model.DefaultScrollableModel;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.model.UiTextModel;
import net.garvetra.tso.ui.screens.context.NullContext;

@UiTsoPanel("screen.itemIncomeList")
@UiHeadlessScreen
public class ItemIncomeItemsScreen extends BaseScreen<NullContext> implements DeniedBannerScreen, DeniedGoHomeByTimer
{
   @UiPanelComponent(id = "label.back")
   private UiLabel labelBack;

   @UiModel("itemIncome.items")
   private ItemIcomeListModel itemsListModel;

   @UiPanelComponent(id = "btn.accept")
   private UiButton btnAccept;
   @UiPanelComponent(id = "btn.decline")
   private UiButton btnDecline;
   @UiPanelComponent(id = "label.comments")
   private UiLabel labelComments;

   @UiAutowire
   private PaysManager paysManager;

   @UiAutowire
   private CurrencyManager currencyManager;
   private TsoPanel popupComments;

   public ItemIncomeItemsScreen()
   {
      super(TsoScreen.itemIncomeList);
      inactivityGoHomePeriod = 2 * 60 * 1000; // go home after specified time of inactivity

      labelBack.addActionListener(e->navigator.navigateBack());

      // The accept button follows the list only on events carrying the CHANGED_DATA bit, which
      // add, remove and clear all send; an empty list disables it.
      itemsListModel.addModelDataListener(e->{
         if((e.getWhatChanged() & ModelChangedEvent.CHANGED_DATA) != 0)
         {
            btnAccept.setEnabled(!itemsListModel.isEmpty());
         }
      });

      btnAccept.addActionListener(e->acceptItems());
      btnDecline.addActionListener(e -> declineItems());
      labelComments.addActionListener(e-> {
         navigator.showPopup("popup.income.comments_keyboard");
      });

      // The comments keyboard popup is looked up once, and KeyboardHelper is given this screen,
      // that popup and the configured main language.
      popupComments = (TsoPanel) navigator.getPopup("popup.income.comments_keyboard");
      new KeyboardHelper(this,popupComments, config.getMainLanguage(),true);
   }

   /**
    * Totals both the item count and the value in the main currency for the confirmation text, and
    * builds one AcceptItem per entry with its offer id, quantity and income price. With items
    * already in the main currency, 3 at 2.50 plus 1 at 10.00 gives a count of 4 and a sum of
    * 17.50. Any answer other than yes returns before a request is sent.
    */
   protected void acceptItems()
   {
      int totalNum = 0;
      BigDecimal totalSum = BigDecimal.ZERO;
      NumberFormat fmt = CurrencyManager.getCurrencyFormat(CurrencyManager.getMainCurrency());

      List<AcceptOfferItemsRequest.AcceptItem> items = new ArrayList<>();

      for(ItemInfo i : itemsListModel.items)
      {
         totalNum += i.getQuantity();
         // convert item price to main currency
         totalSum = totalSum.add(currencyManager.convert(Currency.getInstance(i.getItem().getCurrency()),
                     CurrencyManager.getMainCurrency(), i.getIncomePrice().multiply(new BigDecimal(i.getQuantity()))));

         items.add(new AcceptOfferItemsRequest.AcceptItem(i.getItem().getOfferId(), i.getQuantity(), i.getIncomePrice()));
      }

      if(BoxButton.BoxButtonType.yes != MessageBox.show(TextResources.getString("captions.warn"),
         TextResources.getString("msg.income_accept", totalNum, fmt.format(totalSum)),
            BoxButton.getBtnYes(), BoxButton.getBtnNo()))
      {
         return;
      }

      // Clearing reason makes processItems send the typed comment rather than a correction title,
      // or null when the comment label is empty.
      reason = null;
      processItems(TextResources.getString("captions.income.title"),TextResources.getString("msg.income_ok"),items);
   }

   /**
    * Builds the same totals and item list as acceptItems but asks for a correction reason first.
    * Closing that popup yields null and ends here without a request; only a chosen reason leads on
    * to the confirmation box.
    */
   private void declineItems()
   {
      int totalNum = 0;
      BigDecimal totalSum = BigDecimal.ZERO;
      NumberFormat fmt = CurrencyManager.getCurrencyFormat(CurrencyManager.getMainCurrency());

      List<AcceptOfferItemsRequest.AcceptItem> items = new ArrayList<>();

      for(ItemInfo i : itemsListModel.items)
      {
         totalNum += i.getQuantity();
         // convert item price to main currency
         totalSum = totalSum.add(currencyManager.convert(Currency.getInstance(i.getItem().getCurrency()),
               CurrencyManager.getMainCurrency(), i.getIncomePrice().multiply(new BigDecimal(i.getQuantity()))));

         items.add(new AcceptOfferItemsRequest.AcceptItem(i.getItem().getOfferId(), i.getQuantity(), i.getIncomePrice()));
      }

      // The chosen reason is kept in the field because the background decline request reads
      // reason.id later.
      if((reason =  new ShowCorrectionReasonPopup().showModal())!=null)
      {
         if(BoxButton.BoxButtonType.yes != MessageBox.show(TextResources.getString("captions.warn"),
               TextResources.getString("msg.decline_accept", totalNum, fmt.format(totalSum)),
               BoxButton.getBtnYes(), BoxButton.getBtnNo()))
         {
            return;
         }

         processDeclineItems(TextResources.getString("captions.decline.title"),TextResources.getString("msg.decline_ok"),items);
      }

   }

   /**
    * Shared between the decline flow, which sets it from the popup, and the background requests,
    * which read it when they run.
    */
   GetCorrectionReasonResponse.CorrectionReason reason = null;

   /**
    * run sends AcceptOfferItemsRequest with the channel, profile and current employee ids, the
    * comment and the current date. On success the completion message is shown, the list is emptied
    * and the previous screen returns. A failure only shows the error and keeps the list for
    * another try.
    */
   private void processItems(String messageBoxText, String messageComplete, List<AcceptOfferItemsRequest.AcceptItem> items)
   {
      BackgroundOperation.runBackground(new BackgroundOperation<BaseResponse>()
      {
         @Override
         public BaseResponse run() throws Exception
         {
            return transactionManager.sendRequest(new AcceptOfferItemsRequest(paysManager.getChannelId(),
               paysManager.getProfileId(), paysManager.getCurrentEmployee().id,
                  reason != null ? reason.title : labelComments.getText().isEmpty() ? null : labelComments.getText(),
               new Date(), items));
         }

         @Override
         public void success(BaseResponse value)
         {
            MessageBox.show(messageBoxText, messageComplete, BoxButton.getBtnOk());
            itemsListModel.clear();
            navigator.navigateBack();
         }

         @Override
         public void exception(Exception e)
         {
            MainFrame.displayErrorMessage(messageBoxText, e);
         }
      });
   }

   /**
    * Turns each item into a correction carrying its offer id, quantity and the selected reason's
    * id, dropping the income price, and sends them together in one CorrectionAddMultipleRequest;
    * success and failure are handled as in processItems.
    */
   private void processDeclineItems(String messageBoxText, String messageComplete, List<AcceptOfferItemsRequest.AcceptItem> items)
   {
      BackgroundOperation.runBackground(new BackgroundOperation<BaseResponse>()
      {
         @Override
         public BaseResponse run() throws Exception
         {
            Main.logger.debug("Decline item {}",items);

            List<CorrectionAddMultipleRequest.CorrectionItem> corrections = new ArrayList<>();
            for(AcceptOfferItemsRequest.AcceptItem item : items)
            {
               corrections.add(new CorrectionAddMultipleRequest.CorrectionItem(null, item.offerId,item.quantity,
                     reason.id));
            }

            return transactionManager.sendRequest(new CorrectionAddMultipleRequest(paysManager.getChannelId(), corrections));
         }

         @Override
         public void success(BaseResponse value)
         {
            MessageBox.show(messageBoxText, messageComplete, BoxButton.getBtnOk());
            itemsListModel.clear();
            navigator.navigateBack();
         }

         @Override
         public void exception(Exception e)
         {
            MainFrame.displayErrorMessage(messageBoxText, e);
         }
      });
   }

   @Override
   public void showScreen(NullContext context)
   {
      super.showScreen(context);
      // Each visit starts with an empty comment.
      labelComments.setText("");
   }

   @Override
   public NullContext getCurrentContext()
   {
      return null;
   }

   @Override
   protected void doDefaultEnterOperation()
   {
      // Enter triggers the same confirmation as the accept button, but only while that button is
      // enabled, which is when the list held items at its last data change.
      if(btnAccept.isEnabled())
      {
         acceptItems();
      }
   }

   @Override
   public void onCharacterTyped(char ch)
   {
      // Typed characters are appended to the comment label, and the repaint shows the new text at
      // once.
      labelComments.setText(labelComments.getText() + ch);
      labelComments.repaint();
   }

   @Override
   public void onBackspace()
   {
      // Backspace on an empty comment does nothing; otherwise the last character is cut off.
      if(!labelComments.getText().isEmpty())
      {
         labelComments.setText(labelComments.getText().substring(0, labelComments.getText().length() - 1));
         labelComments.repaint();
      }
   }

   @UiModel("itemIncome.items")
   public static class ItemIcomeListModel extends DefaultScrollableModel
   {
      private static final String LABEL_DELETE = "label.delete";
      private static final String LABEL_ITEM_COUNT = "label.itemCount";
      private static final String LABEL_ITEM_NAME = "label.itemName";

      private List<ItemInfo> items = new ArrayList<>();

      public boolean isEmpty()
      {
         return items.isEmpty();
      }

      public void clear()
      {
         // A fresh list replaces the old one, and CHANGED_DATA tells the accept button and the
         // totals to refresh.
         items = new ArrayList<>();
         fireModelChanged(ModelChangedEvent.CHANGED_DATA);
      }


      @Override
      public int getTotalItems()
      {
         return items.size();
      }

      @Override
      public void prepareComponent(int index, UiComponent component)
      {
         UiLabel labelName = (UiLabel) ((TsoPanel) component).getById(LABEL_ITEM_NAME);
         UiLabel labelCnt = (UiLabel) ((TsoPanel) component).getById(LABEL_ITEM_COUNT);

         ItemInfo i = items.get(index);

         labelName.setText(i.getItem().getName());
         Currency c = Currency.getInstance(i.getItem().getCurrency());
         NumberFormat fmt = CurrencyManager.getCurrencyFormat(c);
         // Fraction digits are fixed to the currency's default, so with two digits a quantity of 3
         // at price 2.5 shows as 3 * 2.50 = 7.50 in that currency's format.
         fmt.setMinimumFractionDigits(c.getDefaultFractionDigits());
         fmt.setMaximumFractionDigits(c.getDefaultFractionDigits());
         labelCnt.setText(String.format("%d * %s = %s", i.getQuantity(), fmt.format(i.getIncomePrice()),
                           fmt.format(i.getIncomePrice().multiply(new BigDecimal(i.getQuantity())))));

         ((UiLabel) ((TsoPanel) component).getById(LABEL_DELETE))
            .addActionListener(e->remove(index));
      }

      /**
       * Called from a row's delete label with the index that row was prepared for; later entries
       * shift down one place, and the event updates the accept button and the totals.
       */
      public void remove(int index)
      {
         items.remove(index);
         fireModelChanged(ModelChangedEvent.CHANGED_DATA);
      }

      @Override
      public void updateComponentState(int index, UiComponent component)
      {
         // do nothing
      }

      public void add(ItemInfo item)
      {
         // Entries with quantity 0 are dropped without an event, so they never reach the totals or
         // the requests.
         if(item.quantity == 0) return;
         items.add(item);
         fireModelChanged(ModelChangedEvent.CHANGED_DATA);
      }
   }

   @Override
   protected boolean isBackAndHomeExists()
   {
      return false;
   }

   @Override
   protected boolean isBasketActive()
   {
      return false;
   }

   /**
    * Forwards every event of the list model as its own so the displayed count is recomputed.
    */
   @UiModel("itemIncome.items.count")
   public static class ItemIncomeTotalCountModel extends DefaultUiModel
         implements UiTextModel, ModelDataListener
   {
      private ItemIcomeListModel itemsModel;

      public ItemIncomeTotalCountModel(ItemIcomeListModel itemsModel)
      {
         this.itemsModel = itemsModel;
         itemsModel.addModelDataListener(this);
      }

      @Override
      public void modelDataChanged(ModelChangedEvent e)
      {
         fireModelChanged(e.getWhatChanged());
      }

      @Override
      public String getText()
      {
         // Sums quantities only; for example, entries of 3 and 1 put 4 into the totalIncome
         // caption.
         int total = 0;
         for (ItemInfo i : itemsModel.items)
         {
            total += i.getQuantity();
         }
         return TextResources.getString("captions.income.totalIncome", total);
      }
   }

   /**
    * Forwards list events the same way as the count model, but shows the summed value in the main
    * currency.
    */
   @UiModel("itemIncome.items.amount")
   public static class ItemIncomeTotalAmountModel extends DefaultUiModel
         implements UiTextModel, ModelDataListener
   {
      private ItemIcomeListModel itemsModel;

      @UiAutowire
      private CurrencyManager currencyManager;

      public ItemIncomeTotalAmountModel(ItemIcomeListModel itemsModel)
      {
         this.itemsModel = itemsModel;
         itemsModel.addModelDataListener(this);
      }

      @Override
      public void modelDataChanged(ModelChangedEvent e)
      {
         fireModelChanged(e.getWhatChanged());
      }

      @Override
      public String getText()
      {
         Currency currency = CurrencyManager.getMainCurrency();

         // Starting from zero at the currency's default scale makes the sum carry at least that
         // many decimals, since BigDecimal addition keeps the larger scale.
         BigDecimal amount = BigDecimal.ZERO.setScale(currency.getDefaultFractionDigits(),RoundingMode.HALF_EVEN);

         // Each line total, price times quantity, is converted from the item's currency to the
         // main currency before it is added.
         for (ItemInfo i : itemsModel.items)
         {
            // convert item price to main currency
            amount = amount.add(currencyManager.convert(Currency.getInstance(i.getItem().getCurrency()),
                  currency, i.getIncomePrice().multiply(new BigDecimal(i.getQuantity()))));
         }

         NumberFormat fmt = CurrencyManager.getCurrencyFormat(currency);
         fmt.setMinimumFractionDigits(currency.getDefaultFractionDigits());
         fmt.setMaximumFractionDigits(currency.getDefaultFractionDigits());

         return TextResources.getString("captions.income.totalIncomeAmount", fmt.format(amount));
      }
   }

   @Override
   public boolean isSearchActive()
   {
      return false;
   }

   /**
    * Fixed pairing of a shop item with its incoming quantity and its price per unit in the item's
    * own currency.
    */
   public static class ItemInfo
   {
      private DtoShopItem item;
      private int quantity;
      private BigDecimal incomePrice;

      public ItemInfo(DtoShopItem item, int quantity, BigDecimal incomePrice)
      {
         this.item = item;
         this.quantity = quantity;
         this.incomePrice = incomePrice;
      }

      public DtoShopItem getItem()
      {
         return item;
      }

      public int getQuantity()
      {
         return quantity;
      }

      public BigDecimal getIncomePrice()
      {
         return incomePrice;
      }
   }

   /**
    * Modal chooser over the reason list model registered as vending.correction.reasons. Close and
    * Escape end with null, while apply ends with that model's current selection, which becomes the
    * reason declineItems reads.
    */
   public class ShowCorrectionReasonPopup extends UiPopupBox<GetCorrectionReasonResponse.CorrectionReason> implements EscapeKeyListener
   {
      VendingCellScreen.CorrectionReasonsModel correctionReasonModel;
      UiLabel labelClose;
      UiLabel labelApply;

      public ShowCorrectionReasonPopup()
      {
         super(UiResources.getPanel("popup.correction.reasons"),0);
         // An alpha of 85 out of 255 gives a translucent black backdrop behind the popup.
         panel.setBackground(new Color(0,0,0, 85));
         correctionReasonModel = (VendingCellScreen.CorrectionReasonsModel) Models.findModel("vending.correction.reasons");

         labelClose = (UiLabel) panel.getById("label.close");

         labelClose.addActionListener(e-> endModal(null));

         labelApply = (UiLabel) panel.getById("label.apply");
         labelApply.addActionListener(e-> endModal(correctionReasonModel.currentReason));
      }
      @Override
      public void onEscapePressed()
      {
         endModal(null);
      }

      @Override
      public void endModal(GetCorrectionReasonResponse.CorrectionReason result)
      {
         super.endModal(result);
      }
   }
}
