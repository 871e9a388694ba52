/*
 * Shared base for vending screens: the constructor wires the back button to the overridable
 * onGoBack and the exit button to recalculate vending items, refresh the main screen and go home,
 * while showScreen copies the context's employee into the header labels. Since canExitFromScreen
 * always returns false, those two buttons are the way out of the screen.
 */
package net.garvetra.tso.ui.screens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import net.garvetra.tso.core.ContentManager;
import net.garvetra.tso.core.VendingManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.resp.ShopEmployeesResponse;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.screens.context.BaseVendingContext;

/**
 * Basic screen for any vending screen
 */
public abstract class BaseVendingScreen<T extends BaseVendingContext> extends BaseScreen<T>
{
	/**
	 * These fields have no initializers, and btnBack and btnExit are read right after super(id);
	 * adding an initializer would overwrite, after the superclass constructor returns, any value
	 * it had given them.
	 */
	@UiAutowire protected ContentManager contentManager;
	@UiPanelComponent(id = "btn.goBack") protected UiButton btnBack;
	@UiPanelComponent(id = "btn.header.exit") protected UiButton btnExit;
	@UiPanelComponent(id = "label.header.employeeId") protected UiLabel labelEmployeeId;
	@UiPanelComponent(id = "label.header.account") protected UiLabel labelEmployeeName;
	protected ShopEmployeesResponse.Employee employee;
	@UiAutowire protected VendingManager vendingManager;

	protected BaseVendingScreen(TsoScreen id)
	{
		super(id);

		btnBack.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onGoBack();
			}
		});

		btnExit.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Recalculate what is left for each vending item before going home
				vendingManager.recalcVendingItems();
				contentManager.refreshMainScreen();
				navigator.navigateHome();
			}
		});
	}

	@Override
	public void showScreen(T context)
	{
		super.showScreen(context);

		// Kept in a protected field for subclasses; the context must supply a non-null employee or
		// the header lines below throw.
		employee = context.getEmployee();
		labelEmployeeId.setText(TextResources.getString("captions.vending.employee_id", employee.id));
		labelEmployeeName.setText(employee.first_name + " " + employee.last_name);
	}

	protected void onGoBack()
	{
		navigator.navigateBack();
	}

	@Override
	protected boolean canExitFromScreen()
	{
		// Cannot leave screen unless using specific button
		return false;
	}
}
