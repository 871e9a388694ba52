/*
 * Lists the screen identifiers: each screen passes its own to the base constructor, and navigation
 * takes one to choose the target screen. The terminal blocker compares the current screen type
 * against these values to decide whether to block or unblock.
 */
package net.garvetra.tso.ui.screens;

/**
 * 
 * This enum specifies a list of screens.
 * 
 */
public enum TsoScreen {

	main,
	shopByCategory,
	shopItem,
	paysCatalog,
	providerEdit,
	providerConfirm,
	choosePayMethod,
	payMethodAccount,
	orderIssued,
	cashIn,
	cashierInput,
	paidByCash,
	basket,
	information,
	search,
	searchResults,
	changeToPhone,
	appLock,
	serviceMenuAccess,
	serviceMenu,
	checkOrder,
	orders,
	checkPayment,
	cashierDashboard,
	cashierChange,
	acquireCard,
	paymentsReport,
	bonusPayerInfo,
	newsAndEvents,
	randomizer,
	vendingShelves,
	vendingShelf,
	vendingCell,
	addNewOffer,
	/**
	 * TerminalBlockerScreen returns this value, and the blocker service compares the navigator's
	 * current screen type against it.
	 */
	blockerScreen,
	setDiscount,
	refundOrder,
	refundCardPayment,
	itemIncome,
    itemIncomeList,
    closeShift,
    openShift,
    orderEdit,
    coffeeMaintananceJournal,
    coffeeCalibration,
    shopItemFavories,
    usersManagers,
    coffeeNectaService,
    teaStationService,
    robocupsTest,
    miniMarketTrust,
    miniMarketPlusTrust,
    authCardError,
    basketForMarket,
    vendingAddFood,
    heatFood,
    rekassaTest,
    vendingShopWindow,
    vendingShopViewDispence,
    vendingShopViewActions,
    onlinePayment,
    mdbCoffee,
}
