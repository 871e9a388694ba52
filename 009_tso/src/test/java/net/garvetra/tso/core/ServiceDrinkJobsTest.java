package net.garvetra.tso.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.verify;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;
import org.mockito.ArgumentCaptor;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.hw.cashin.CashInManager;
import net.garvetra.tso.hw.cups.CupsDispenser;
import net.garvetra.tso.hw.hopper.HopperManager;
import net.garvetra.tso.hw.print.PrintManager;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.components.UiToggleButton;
import net.garvetra.tso.ui.screens.CoffeeMaintainancePopup;
import net.garvetra.tso.ui.screens.CoffeeMaintananceJournalScreen;
import net.garvetra.tso.ui.screens.CoffeeNectaServiceScreen;
import net.garvetra.tso.ui.screens.ServiceMenuScreen;
import net.garvetra.tso.ui.screens.ServiceRoboArmScreen;
import net.garvetra.tso.ui.screens.ServiceTeaStationScreen;
import net.garvetra.tso.ui.screens.TsoScreen;
import net.garvetra.tso.ui.screens.context.ScreenContext;
import net.garvetra.tso.ui.screens.context.ServiceMenuContext;

import stubs.coffee.SensorBoardStandIn;
import stubs.cups.T800StandIn;

/**
 * The service menu's drink-corner and printer jobs (maintenance journal, coffee calibration, Necta service, tea station
 * service, cup dispenser and robotic cup tests, fiscal shift opening) through their screens, built as MainFrame builds
 * them (under xvfb, not shown), on the code's Dummy devices and the stand-ins.
 */
public class ServiceDrinkJobsTest extends ServiceJobsBase {

	/** The modules the service screens use, started in Main's order while Main reports it is starting; the drink devices started. */
	private void startService() throws Exception {
		for (String name : new String[] { "core.NightRebooter", "core.InactivityTimer", "core.AbandonedCartManager",
				"core.IlluminationManager", "core.ServerNotificator", "core.PrintServer", "core.AcquiringManager",
				"core.HeaterManager", "core.SoftwareUpdater", "core.VideoPlayer",
				"core.TimerActivitiesManager", "core.TelemetryAndMaintananceManager", "core.ReKassaTransactionManager",
				"core.CofixTransactionManager", "core.WebHooksSender" })
			joinIdle((AppModule) Class.forName("net.garvetra.tso." + name).getDeclaredConstructor().newInstance());
		joinIdle(new SoftDrinksManager(), new AlcoholManager(), new CreateTempOrderManager());
		setStarting(true);
		try {
			// the cup dispenser, the coffee machine and the tea station start before the main window, as Main starts them
			start(new CupDispenserManager(), new CoffeeMaker(), new TeaStationManager(), new VendingManager(),
					new ShopItemSkusManager(), new ShopManager(), new CurrencyManager(),
					new NotificationManager(), new PrintManager(), new PaysManager(), new ShiftManager(),
					new PasswordsManager(), new TextResources(), new ContentManager(), new SearchManager(), new WalletManager(),
					new CashInManager(), new HopperManager(), new ChangeDispenserManager(), new RelayBlockManager(),
					new LoyaltyManager(), UiResources.getInstance());
		} finally {
			setStarting(false);
		}
		Models.getInstance().createModels();
		screensConfiguration();
	}

	/** The screen the menu button leads to: clicks it and returns the context it navigates with. */
	private <C extends ScreenContext> C navigate(ServiceMenuScreen menu, String button, TsoScreen screen, Class<C> type) {
		assertTrue(button, menu.getById(button).isVisible());
		((UiButton) menu.getById(button)).doClick();
		ArgumentCaptor<C> context = ArgumentCaptor.forClass(type);
		verify(navigator).navigateTo(eq(screen), context.capture());
		return context.getValue();
	}

	/** The code's Dummy coffee machine (a Necta-like one) in the test's copy of main.xml. */
	private void coffeeMachine() throws Exception {
		mainXml("<coffee driver=\"Dummy\" isEnabled=\"false\"/>", "<coffee driver=\"Dummy\" isEnabled=\"true\"/>");
	}

	@Test
	public void maintenanceDoneInThePopupIsListedInTheJournal() throws Exception {
		coffeeMachine();
		startService();
		// the maintainer's popup (his badge scanned): cleaning and descaling, started, then ended
		Thread maintainer = new Thread(() -> {
			try {
				while (UiPopupBox.getCurrentWindow() == null)
					Thread.sleep(10);
				Thread.sleep(50);
				UiPopupBox<?> popup = UiPopupBox.getCurrentWindow();
				SwingUtilities.invokeAndWait(() -> {
					((UiToggleButton) popup.panel.getById("operation.1")).doClick();
					((UiToggleButton) popup.panel.getById("operation.3")).doClick();
					((UiButton) popup.panel.getById("btn.start.maintanance")).doClick();
				});
				assertEquals(TextResources.getString("captions.coffee.end.maintanance"),
						((UiButton) popup.panel.getById("btn.start.maintanance")).getText());
				SwingUtilities.invokeAndWait(() -> ((UiButton) popup.panel.getById("btn.start.maintanance")).doClick());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		maintainer.setDaemon(true);
		maintainer.start();
		net.garvetra.tso.core.server.resp.ShopEmployeesResponse.Employee anna = module(PasswordsManager.class).checkEmployeePin("1111");
		CoffeeMaintainancePopup.getCoffeeMaintainancePopup(anna, new CoffeeMaintainancePopup.CoffeeMaintainanceContext()).showModal();
		// the popup closes once the journal has the operations
		maintainer.join(5000);
		// two later visits the same day on the Necta service screen (the journal keeps the time to the second)
		for (int visit = 0; visit < 2; visit++) {
			Thread.sleep(1000);
			CoffeeNectaServiceScreen necta = new CoffeeNectaServiceScreen();
			SwingUtilities.invokeAndWait(() -> necta.showScreen(new CoffeeNectaServiceScreen.NectaServiceContext(new CoffeeMaintainancePopup.CoffeeMaintainanceContext())));
			SwingUtilities.invokeAndWait(necta::leaveScreen);
		}

		// the service menu's journal button: three rows, newest first; the maintainer's with both operations
		ServiceMenuScreen menu = serviceMenu("1111");
		navigate(menu, "btn.coffee.maintanance.journal", TsoScreen.coffeeMaintananceJournal, ScreenContext.class);
		menu.leaveScreen();
		CoffeeMaintananceJournalScreen journal = new CoffeeMaintananceJournalScreen();
		SwingUtilities.invokeAndWait(() -> journal.showScreen(null));
		laidOut(journal);
		List<Component> names = byId(journal, "label.employee");
		assertEquals(3, names.size());
		assertEquals(anna.fullName, ((UiLabel) names.get(2)).getText());
		List<Component> operations = byId(journal, "label.type.maintanance");
		assertEquals("Necta service", ((UiLabel) operations.get(0)).getText());
		assertEquals("Necta service", ((UiLabel) operations.get(1)).getText());
		assertEquals(new HashSet<>(Arrays.asList("Cleaning", "Descaling")),
				new HashSet<>(Arrays.asList(((UiLabel) operations.get(2)).getText().split(","))));
	}

	@Test
	public void calibrationSavesTheBoardsReadingAndListsTheSensors() throws Exception {
		// the machine's telemetry board: a coffee level sensor and the boiler's temperature (sensor 10); the kiosk
		// listens for the board on a free port
		int port;
		try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
			port = free.getLocalPort();
		}
		mainXml("<coffee driver=\"Dummy\" isEnabled=\"false\"/>", "<coffee driver=\"Dummy\" isEnabled=\"true\">"
				+ "<telemetry port=\"" + port + "\"><sensor id=\"1\" type=\"COFFEE\" name=\"Coffee beans\"/>"
				+ "<sensor id=\"10\" type=\"TEMPERATURE\" name=\"Boiler\"/></telemetry></coffee>");
		// the board (its stand-in): the level sensor reads 850, the boiler 92 C
		SensorBoardStandIn board = new SensorBoardStandIn(java.util.Collections.singletonMap(1, 850));
		try {
			startService();
			board.connect("127.0.0.1", port);
			ServiceMenuScreen menu = serviceMenu("1111");
			navigate(menu, "btn.coffee.calibration", TsoScreen.coffeeCalibration, ScreenContext.class);
			menu.leaveScreen();

			net.garvetra.tso.ui.screens.CoffeeCornerCalibrationScreen[] calibration = new net.garvetra.tso.ui.screens.CoffeeCornerCalibrationScreen[1];
			SwingUtilities.invokeAndWait(() -> {
				calibration[0] = new net.garvetra.tso.ui.screens.CoffeeCornerCalibrationScreen();
				calibration[0].showScreen(null);
			});
			laidOut(calibration[0]);
			List<String> names = new ArrayList<>();
			for (Component c : byId(calibration[0], "label.calibr.name"))
				names.add(((UiLabel) c).getText());
			assertEquals(Arrays.asList("Coffee beans", "Boiler"), names);
			// nothing read from the board yet, nothing calibrated: the level sensor offers its min and max buttons
			UiLabel level = (UiLabel) byId(calibration[0], "label.calibr.value").get(0);
			assertEquals("0 (0%)", level.getText());
			assertTrue(byId(calibration[0], "label.calibr.min").get(0).isEnabled());
			// the temperature is shown in degrees, not calibrated here
			assertFalse(byId(calibration[0], "label.calibr.min").get(1).isEnabled());
			assertFalse(byId(calibration[0], "label.calibr.max").get(1).isEnabled());
			assertEquals(TextResources.getString("captions.calibr.calibrated"), ((UiLabel) byId(calibration[0], "label.calibr.min.value").get(1)).getText());

			// the kiosk reads the board every three minutes: one round of its reader, once the board has answered
			CoffeeMaker coffee = module(CoffeeMaker.class);
			Object sensors = get(coffee, "sensorsManager");
			java.lang.reflect.Method valid = sensors.getClass().getSuperclass().getDeclaredMethod("isValid");
			valid.setAccessible(true);
			waitFor(() -> {
				try {
					return (Boolean) valid.invoke(sensors);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			});
			java.lang.reflect.Constructor<?> reader = Class.forName(CoffeeMaker.class.getName() + "$TelemetryWatcherThread").getDeclaredConstructor(CoffeeMaker.class);
			reader.setAccessible(true);
			Thread round = (Thread) reader.newInstance(coffee);
			round.start();
			try {
				waitFor(() -> "92 C°".equals(((UiLabel) byId(calibration[0], "label.calibr.value").get(1)).getText()));
			} finally {
				round.interrupt();
			}
			assertEquals("850 (0%)", level.getText());
			// the Min button saves what the board reads (three minutes later, once the sensor has settled), then
			// refreshes the rows
			assertEquals(Integer.valueOf(850), coffee.saveCalibration(1, CoffeeMaker.Calibration.min));
			SwingUtilities.invokeAndWait(() -> Models.findModel(net.garvetra.tso.ui.screens.CoffeeCornerCalibrationScreen.CoffeeCalibrationModel.class)
					.modelDataChanged(new net.garvetra.tso.ui.events.ModelChangedEvent(1, 2)));
			waitFor(() -> "850".equals(((UiLabel) byId(calibration[0], "label.calibr.min.value").get(0)).getText()));
		} finally {
			board.stop();
		}
	}

	@Test
	public void nectaServiceScreenPushesTheMachinesButtonsAndShowsItsDisplay() throws Exception {
		coffeeMachine();
		startService();
		ServiceMenuScreen menu = serviceMenu("1111");
		CoffeeNectaServiceScreen.NectaServiceContext context = navigate(menu, "btn.coffee.maintanance.necta",
				TsoScreen.coffeeNectaService, CoffeeNectaServiceScreen.NectaServiceContext.class);
		menu.leaveScreen();

		CoffeeNectaServiceScreen[] necta = new CoffeeNectaServiceScreen[1];
		SwingUtilities.invokeAndWait(() -> {
			necta[0] = new CoffeeNectaServiceScreen();
			necta[0].showScreen(context);
		});
		laidOut(necta[0]);
		// the machine's panel: its display lines, its left, right and service buttons
		List<Component> lines = byId(necta[0], "label.necta.line");
		assertEquals(10, lines.size());
		assertEquals(4, byId(necta[0], "btn.necta.left").size());
		List<Component> service = byId(necta[0], "btn.necta.service");
		assertEquals(3, service.size());
		// the second service button pressed on the machine: its display tells so
		SwingUtilities.invokeAndWait(((UiButton) service.get(1))::doClick);
		waitFor(() -> lines.stream().anyMatch(l -> "SERVICE #1 pressed".equals(((UiLabel) l).getText())));
		SwingUtilities.invokeAndWait(necta[0]::leaveScreen);
	}

	@Test
	public void teaStationServiceFlushesAChannelAndCalibratesOne() throws Exception {
		configure("<tea driver=\"Dummy\" isEnabled=\"true\"/>");
		startService();
		ServiceMenuScreen menu = serviceMenu("1111");
		ServiceMenuContext context = navigate(menu, "btn.tea.service", TsoScreen.teaStationService, ServiceMenuContext.class);
		menu.leaveScreen();

		ServiceTeaStationScreen[] tea = new ServiceTeaStationScreen[1];
		SwingUtilities.invokeAndWait(() -> {
			tea[0] = new ServiceTeaStationScreen();
			tea[0].showScreen(context);
		});
		laidOut(tea[0]);
		// entering service: the boiler's temperature is read
		UiLabel temperature = (UiLabel) tea[0].getById("label.temperature");
		waitFor(() -> temperature.getText() != null && temperature.getText().endsWith(" °C"));
		// the screen's device tasks (temperature, service mode) run one at a time: all done
		java.util.concurrent.locks.ReentrantLock tasks = (java.util.concurrent.locks.ReentrantLock) get(tea[0], "taskLock");
		waitFor(() -> !tasks.isLocked() && !tasks.hasQueuedThreads());
		JLabel[] channels = (JLabel[]) get(get(get(module(TeaStationManager.class), "teaStation"), "frame"), "labelChannel");

		// channel 3 flushed once
		List<Component> flush = byId(tea[0], "btn.flush");
		assertEquals(8, flush.size());
		waitFor(flush.get(2)::isEnabled);
		SwingUtilities.invokeAndWait(((UiButton) flush.get(2))::doClick);
		waitFor(() -> "90 ml".equals(channels[2].getText()));
		assertEquals("0 ml", channels[0].getText());
		// the screen's buttons come back once the station is done
		waitFor(() -> tea[0].getById("btn.calibrate").isEnabled());

		// channel 1 calibrated on 11 ml: the station pours it, then the result can be saved
		AbstractButton save = (AbstractButton) tea[0].getById("btn.save_calibration");
		SwingUtilities.invokeAndWait(() -> {
			((UiButton) tea[0].getById("btn.volume_plus")).doClick();
			((UiButton) tea[0].getById("btn.calibrate")).doClick();
		});
		waitFor(save::isEnabled);
		assertEquals("10 ml", channels[0].getText());
		assertFalse(tea[0].getById("btn.calibrate").isEnabled());
		SwingUtilities.invokeAndWait(save::doClick);
		waitFor(() -> tea[0].getById("btn.calibrate").isEnabled());
		// the station reports no error after its tasks
		assertEquals("No errors", ((UiLabel) tea[0].getById("label.last_error")).getText());
		SwingUtilities.invokeAndWait(tea[0]::leaveScreen);
	}

	@Test
	public void cupTestDispensesACupAndShowsAFailedOne() throws Exception {
		configure("<cups driver=\"Dummy\" isEnabled=\"true\"/>");
		startService();
		// the dispenser's watcher reads its state once the program has started
		waitFor(() -> module(CupDispenserManager.class).getCupsDispenserState() != null);
		ServiceMenuScreen menu = serviceMenu("1111");
		// the dispenser in the overview
		assertTrue(menu.getById("panel.block.cups").isVisible());
		assertEquals("Emulation", ((UiLabel) menu.getById("label.cups.model")).getText());

		UiLabel result = (UiLabel) menu.getById("label.cups.test.result");
		UiButton test = (UiButton) menu.getById("btn.cups.test");
		SwingUtilities.invokeAndWait(test::doClick);
		waitFor(() -> TextResources.getString("captions.service.success").equals(result.getText()) && test.isEnabled());
		assertFalse(result.isSelected());

		// the dispenser fails to give a cup: its error is shown, marked
		AbstractButton success = (AbstractButton) get(module(CupDispenserManager.class).getDispenser(), "btnSuccess");
		SwingUtilities.invokeAndWait(success::doClick);
		SwingUtilities.invokeAndWait(test::doClick);
		waitFor(() -> "Cup not dispensed".equals(result.getText()) && test.isEnabled());
		assertTrue(result.isSelected());
		menu.leaveScreen();
	}

	@Test
	public void roboticCupTestDispensesACupOnTheArm() throws Exception {
		// the robotic cup dispenser (its stand-in) at its address in main.xml
		T800StandIn arm = new T800StandIn(5, 5);
		configure("<cups driver=\"T800\" isEnabled=\"true\"><url>http://127.0.0.1:" + arm.start(0) + "/</url></cups>");
		try {
			startService();
			// the arm answers: its link is reported up
			waitFor(() -> module(CupDispenserManager.class).getCupsDispenserState() == CupsDispenser.State.READY);
			ServiceMenuScreen menu = serviceMenu("1111");
			assertEquals("T800 Robo-arm", ((UiLabel) menu.getById("label.cups.model")).getText());
			navigate(menu, "btn.robocups.test", TsoScreen.robocupsTest, ServiceMenuContext.class);
			menu.leaveScreen();
			ServiceRoboArmScreen[] test = new ServiceRoboArmScreen[1];
			SwingUtilities.invokeAndWait(() -> {
				test[0] = new ServiceRoboArmScreen();
				test[0].showScreen(null);
			});
			// the screen reads the lift from the device
			UiLabel lift = (UiLabel) test[0].getById("label.lift.position");
			waitFor(() -> TextResources.getString("captions.robocups.lift.down.pos").equals(lift.getText()));

			// a small cup given: the dispenser has one less, the screen's buttons come back once it is done
			UiButton small = (UiButton) test[0].getById("btn.cups.give.small");
			SwingUtilities.invokeAndWait(small::doClick);
			waitFor(() -> small.isEnabled() && arm.getCups("small") == 4);
			SwingUtilities.invokeAndWait(test[0]::leaveScreen);
		} finally {
			arm.stop();
		}
	}

	@Test
	public void openShiftButtonOpensTheFiscalPrintersShift() throws Exception {
		// a cashier's terminal: the printer watcher reopens a closed shift by itself only in self-service modes
		mainXml("<account mode=\"kiosk\"", "<account mode=\"cashier\"");
		mainXml("<hopper driver=\"Dummy\" isEnabled=\"true\">", "<hopper driver=\"Dummy\" isEnabled=\"false\">");
		startService();
		PrintManager print = module(PrintManager.class);
		// the day's shift closed by the Z-report
		print.printZReport();
		assertFalse(print.isShiftOpened());
		ServiceMenuScreen menu = serviceMenu("1111");
		UiButton open = (UiButton) menu.getById("btn.printer.open_shift");
		assertTrue(open.isEnabled());

		Thread operator = answer(1, net.garvetra.tso.ui.components.BoxButton.BoxButtonType.ok);
		open.doClick();
		operator.join(5000);
		assertEquals(TextResources.getString("msg.printer.shiftOpened"), messages.get(0));
		assertTrue(print.isShiftOpened());
		// an open shift can't be opened again
		assertFalse(open.isEnabled());
		menu.leaveScreen();
	}
}
