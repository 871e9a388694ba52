/*
 * Emulates a Soyuz box dispenser with no hardware attached and supplies its settings panel.
 * Dispensing only logs the board and channel and waits half a second, opening and closing do
 * nothing, and no box is ever reported open. The inner panel draws an 8-board by 16-channel grid
 * of box-number fields and a second tab of shop-window settings. It fills both from the vending
 * config given to the constructor and from the global Configurator.xmlConfig. On save it turns the
 * grid back into shelves on the supplied vending config and replaces the common vending section of
 * the global config.
 */
package net.garvetra.tso.hw.vending.drivers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.config.app.Configurator;
import net.garvetra.tso.config.app.DeviceConfigPanel;
import net.garvetra.tso.config.jaxb.main.XmlCommonVending;
import net.garvetra.tso.config.jaxb.main.XmlConfiguration;
import net.garvetra.tso.config.jaxb.main.XmlShelfCellConfig;
import net.garvetra.tso.config.jaxb.main.XmlShelfConfig;
import net.garvetra.tso.config.jaxb.main.XmlVendingConfig;
import net.garvetra.tso.hw.ConfigurableDevice;
import net.garvetra.tso.hw.DeviceNotFoundException;
import net.garvetra.tso.hw.vending.BoxDispenser;
import net.garvetra.tso.hw.vending.ItemDispenseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dummy-класс (без железки) для автоматов Soyuz
 *
 */
public class SoyuzDummy implements BoxDispenser, ConfigurableDevice {

    /**
     * Vending section this device was built with; the config panel reads its shelves to prefill
     * the grid.
     */
    private XmlVendingConfig config;
    private Logger logger = LoggerFactory.getLogger(getClass());

    public SoyuzDummy(XmlVendingConfig config) {
        this.config = config;
    }

    @Override
    public boolean isSystemCompatible(String osName, String osArch) {
    	// The emulator needs no native drivers, so every OS name and architecture is accepted.
    	return true;
    }

    @Override
    public void dispenseItem(int boardAddress, int cellPos) throws ItemDispenseException {
        // No hardware is driven; the call only logs and then blocks briefly to mimic a dispense
        // cycle.
        logger.info("Dispensing from board {} channel {}", boardAddress, cellPos);
        try {
            // Wait a while
            Thread.sleep(500L);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers higher up still see the interrupt, then
            // reports the dispense as failed.
            Thread.currentThread().interrupt();
            throw new ItemDispenseException("Interrupted");
        }
    }

    @Override
    public void open() throws DeviceNotFoundException {
    	
    }

    @Override
    public void close() {
    	
    }

    @Override
    public String getModelName() {
        return "Soyuz emulation";
    }

    @Override
    public Set<StorageBox> getOpenedBoxes() {
        // A fresh empty set on each call, so the emulator never reports a box as open.
        return new HashSet<>();
    }

    @Override
    public DeviceConfigPanel getConfigPanel() {
        return new DummyConfigPanel();
    }

    /**
     * Settings form for the emulated vending machine; grid row i and checkbox i both stand for
     * board i+1.
     */
    public class DummyConfigPanel extends DeviceConfigPanel {
        private static final int MAX_BOARDS = 8;
        private static final int MAX_BOXES = 16;
        /**
         * One list of MAX_BOXES channel fields per board, indexed as grid.get(board
         * index).get(channel); filled in the constructor in the same order as boards.
         */
        private List<List<JTextField>> grid = new ArrayList<>(MAX_BOARDS);
        private List<JCheckBox> boards = new ArrayList<>(MAX_BOARDS);
        private JComboBox<String> comboPort;

        private JCheckBox checkUseAsShopWindow;
        private JCheckBox checkUseAsExtraShopWindow;
        private JCheckBox checkShowBasketAfterChoose;
        private JTextField textWebHookNewOnlineOrder;
        private JTextField textWebHookOnlineHelp;
        private JTextArea textInstructionReturnGoods;
        private JTextArea textInstructionBuyGoodsOnline;
        private JTextArea textInstructionChooseAnotherGoods;

        /**
         * Captured once at construction and used only to prefill the shop-window tab; saving
         * writes to Configurator.xmlConfig as read at save time.
         */
        private XmlConfiguration fullConfig = Configurator.xmlConfig;
        private JSpinner spinMinAmount;

        public DummyConfigPanel() {
            super(new MigLayout("gapx 3, gapy 3"));
            JPanel contentPanel = new JPanel(new MigLayout("fill"));

			// The header skips the board-label column and spans the 16 channel columns, so the
			// caption sits over the numbered channel headings.
			contentPanel.add(new JLabel(Configurator.getString("captions.vending.channels")), "alignx center, wrap, skip 1, spanx " + MAX_BOXES);
            contentPanel.add(new JLabel(Configurator.getString("captions.vending.board")));

            for (int j=0; j<MAX_BOXES; j++) {
                contentPanel.add(new JLabel(Integer.toString(j)), "alignx center");
            }

            for (int i = 0; i < MAX_BOARDS; i++) {
                List<JTextField> cells = new ArrayList<>(MAX_BOXES);
                grid.add(cells);
                JCheckBox checkBoard = new JCheckBox("#" + (i+1));
                boards.add(checkBoard);
                // "newline" starts a fresh layout row for each board, so its checkbox lines up
                // under the board caption and its 16 fields under the channel numbers.
                contentPanel.add(checkBoard, "newline");
                // Ticking or unticking a board enables or disables its whole row; the field text
                // is kept either way.
                checkBoard.addActionListener((e) -> {
                    cells.forEach(f -> f.setEnabled(checkBoard.isSelected()));
                });
                for (int j=0; j<MAX_BOXES; j++) {
                     JTextField ed = new JTextField(3);
                     // Fields start disabled and become editable only when their board is ticked,
                     // here or by the config loaded below.
                     ed.setEnabled(false);
                     cells.add(ed);
                     contentPanel.add(ed);
                }
            }

            JPanel shopViewPanel = new JPanel(new MigLayout("fill"));
            checkUseAsShopWindow = new JCheckBox(Configurator.getString("captions.vending.shopview.mode"));
            shopViewPanel.add(checkUseAsShopWindow, "wrap, growx");
            checkUseAsExtraShopWindow = new JCheckBox(Configurator.getString("captions.vending.extra.shopview.mode"));
            shopViewPanel.add(checkUseAsExtraShopWindow, "wrap, growx");
            checkShowBasketAfterChoose = new JCheckBox(Configurator.getString("captions.use_show_basket"));
            shopViewPanel.add(checkShowBasketAfterChoose, "wrap");

            shopViewPanel.add(new JLabel("Сумма для блокировки "), "split 2"); 
            // Starts at 500, allows 10 to 10000, and steps by 100 per click.
            spinMinAmount = new JSpinner(new SpinnerNumberModel(500, 10, 10000, 100));
            shopViewPanel.add(spinMinAmount, "wrap");

            shopViewPanel.add(new JLabel(Configurator.getString("captions.vending.shopview.mode.webhook.online.order")), "wrap, growx");
            textWebHookNewOnlineOrder = new JTextField(80);
            shopViewPanel.add(textWebHookNewOnlineOrder, "wrap, growx, wmax 85%");

            shopViewPanel.add(new JLabel(Configurator.getString("captions.vending.shopview.mode.webhook.online.help")), "wrap, growx");
            textWebHookOnlineHelp = new JTextField(80);
            shopViewPanel.add(textWebHookOnlineHelp, "wrap, growx, wmax 85%");

            shopViewPanel.add(new JLabel(Configurator.getString("captions.vending.shopview.mode.inst.return.goods")), "wrap, growx");
            textInstructionReturnGoods = new JTextArea("Добавить инструкцию", 5, 80);
            shopViewPanel.add(textInstructionReturnGoods, "wrap, growx, wmax 85%");
            shopViewPanel.add(new JLabel(Configurator.getString("captions.vending.shopview.mode.inst.buy.online")), "wrap, growx");
            
            textInstructionBuyGoodsOnline = new JTextArea("Добавить инструкцию", 5, 80);
            shopViewPanel.add(textInstructionBuyGoodsOnline, "wrap, growx, wmax 85%");

            shopViewPanel.add(new JLabel(Configurator.getString("captions.vending.shopview.mode.inst.choose.other")), "wrap, growx");
            textInstructionChooseAnotherGoods = new JTextArea("Добавить инструкцию", 5, 80);
            shopViewPanel.add(textInstructionChooseAnotherGoods, "wrap, growx, wmax 85%");
            

            // The shop-window fields further down are loaded only inside this block, so they keep
            // their defaults when the vending config or its shelf list is null.
            if (config != null && config.getShelves() != null) {
                for (XmlShelfConfig shelf: config.getShelves()) {
                    // Shelf positions are 1-based; e.g. pos 3 ticks boards.get(2) and enables grid
                    // row 2, while pos 0 or 9 is skipped.
                    if (shelf.getPos() > 0 && shelf.getPos() <= MAX_BOARDS) {
                        boards.get(shelf.getPos() - 1).setSelected(true);
                        grid.get(shelf.getPos() - 1).forEach(tf -> tf.setEnabled(true));


                        if (shelf.getCells() != null) {
                            for (XmlShelfCellConfig cell : shelf.getCells()) {
                                // Channel positions are 0-based; with 16 channels pos 15 is
                                // filled, pos 16 or a null number is ignored.
                                if (cell.getPos() >= 0 && cell.getPos() < MAX_BOXES && cell.getNum() != null) {
                                    grid.get(shelf.getPos()-1).get(cell.getPos()).setText(cell.getNum().trim());
                                }
                            }
                        }
                    }
                }

                if (fullConfig != null && fullConfig.getCommonVending() != null) {
                    XmlCommonVending commonVending = fullConfig.getCommonVending();
                    checkUseAsShopWindow.setSelected(commonVending.isShopWindowMode());
                    checkUseAsExtraShopWindow.setSelected(commonVending.isExtraShopWindowMode());
                    checkShowBasketAfterChoose.setSelected(commonVending.isShowItemScreen());
                    spinMinAmount.getModel().setValue(commonVending.getMinAmount());
                    textWebHookNewOnlineOrder.setText(commonVending.getWebHookNewOnlineOrder());
                    textWebHookOnlineHelp.setText(commonVending.getWebHookOnlineHelp());
                    textInstructionReturnGoods.setText(commonVending.getHowToReturnGoods());
                    textInstructionBuyGoodsOnline.setText(commonVending.getHowToBuyOnline());
                    textInstructionChooseAnotherGoods.setText(commonVending.getHowToChooseOther());
                }
            }

            // The grid and the shop-window form become two tabs, wrapped in a scroll pane because
            // the grid and 80-column text areas can exceed the dialog size.
            JTabbedPane tabPanes = new JTabbedPane();
        	tabPanes.addTab("Настройка торгового автомата", contentPanel);
        	tabPanes.addTab("Настройка режима \"Витрина\"", shopViewPanel);
        	add(new JScrollPane(tabPanes), "grow");
        }
        
        @Override
        public void saveChanges(Object cfg) throws ConfigurationException {
            // Keyed by 0-based board index; a shelf is created only when its board has at least
            // one filled channel.
            Map<Integer, XmlShelfConfig> shelves = new HashMap<>();


            // Box numbers seen so far across all ticked boards, so a number may appear only once
            // in the whole machine.
            Set<String> used = new HashSet<>();

            for (int i=0; i<MAX_BOARDS; i++) {
                // Rows of unticked boards are skipped entirely, even if their fields still hold
                // text.
                if (boards.get(i).isSelected()) {
                    for (int j = 0; j < MAX_BOXES; j++) {
                        String s = grid.get(i).get(j).getText().trim();
                        // The number is trimmed before the duplicate check and is stored trimmed.
                        if (!s.trim().isEmpty()) {
                            if (used.contains(s)) {
                                // Thrown before cfg or the global config is changed; e.g. "7" on
                                // board 1 and again on board 4 aborts the save and leaves both as
                                // they were.
                                throw new ConfigurationException(Configurator.getString("msg.duplicate_box", s));
                            }
                            used.add(s);

                            // Worked case: board index 2 ticked with " A12 " in channel 5 gives a
                            // shelf with pos 3 and width 16 holding a cell with pos 5, number
                            // "A12" and capacity 1.
                            if (shelves.get(i) == null) {
                                shelves.put(i, new XmlShelfConfig());
                                shelves.get(i).setCells(new ArrayList<>());
                                shelves.get(i).setWidth(MAX_BOXES);
                                shelves.get(i).setPos(i+1);
                            }
                            XmlShelfCellConfig cell = new XmlShelfCellConfig();
                            cell.setCapacity(1);	//считаем, что на каждую ячейку приходится 1 единица товара
                            cell.setPos(j);
                            cell.setNum(s);
                            shelves.get(i).getCells().add(cell);
                        }
                    }
                }
            }
            ((XmlVendingConfig) cfg).setShelves(new ArrayList<>(shelves.values()));

            // Built from scratch on every save, so every common vending field is taken from the
            // form rather than merged with earlier values.
            XmlCommonVending commonVending = new XmlCommonVending();
            commonVending.setShopWindowMode(checkUseAsShopWindow.isSelected());
            commonVending.setShowItemScreen(checkShowBasketAfterChoose.isSelected());
            commonVending.setExtraShopWindowMode(checkUseAsExtraShopWindow.isSelected());
            // The spinner value is read as a Number and narrowed to int.
            commonVending.setMinAmount(((Number)spinMinAmount.getValue()).intValue());
            commonVending.setWebHookNewOnlineOrder(textWebHookNewOnlineOrder.getText());
            commonVending.setWebHookOnlineHelp(textWebHookOnlineHelp.getText());
            commonVending.setHowToReturnGoods(textInstructionReturnGoods.getText());
            commonVending.setHowToBuyOnline(textInstructionBuyGoodsOnline.getText());
            commonVending.setHowToChooseOther(textInstructionChooseAnotherGoods.getText());

            // Without a loaded global config the shop-window settings are dropped and only the
            // shelves are saved.
            if (Configurator.xmlConfig != null) {
                Configurator.xmlConfig.setCommonVending(commonVending);
            }
        }

        @Override
        public void applyDetectedSettings(Object config) {
        }
    }
}
