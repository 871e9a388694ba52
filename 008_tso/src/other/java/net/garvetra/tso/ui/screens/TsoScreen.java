package net.garvetra.tso.ui.screens;

/**
 * Описание всех типов экранов сенсора.
 */
public enum TsoScreen {
    /**
     * Screens are identified by these constants; the navigator compares them, for example against
     * blockerScreen to decide blocking and unblocking.
     */
    main,
    shopByCategory, // экран товаров в категории
    shopItem, // экран выбора опций услуги / атрибутов товара
    paysCatalog, // каталог платежных провайдеров
    providerEdit, // ввод платежных реквизитов
    providerConfirm, // проверка платежных реквизитов перед оплатой
    choosePayMethod, // выбор способа оплаты
    payMethodAccount, // оплата со счета
    orderIssued, // заказ создан
    cashIn, // ожидание внесения наличных
    cashierInput,
    paidByCash, // оплата наличными
    basket, // корзина заказа
    information, // нужная пользователю информация
    search, // поиск товаров в каталоге
    searchResults, // результаты поиска
    changeToPhone,
    appLock, // ввод пароля блокировки приложения
    serviceMenuAccess, // проверка пароля для ввода в сервис-меню
    serviceMenu, // сервис-меню
    checkOrder, // проверка статуса заказа
    orders,
    checkPayment, // проверка оплаты
    cashierDashboard,
    cashierChange,
    acquireCard,
    paymentsReport,
    bonusPayerInfo, // информация о БП
    newsAndEvents, // новости и события
    randomizer,  // рандомайзер
    vendingShelves, // автоматы торговые
    vendingShelf, // ячейки одного шкафа автомата
    vendingCell, // ячейка торгового автомата
    addNewOffer, // добавление новой услуги
    /**
     * Shown while the terminal is blocked; unblocking navigates home only when this is the current
     * screen.
     */
    blockerScreen, // заглушка для блокировки интерфейса
    setDiscount, // задание скидки на заказ
    refundOrder, // экран возврата
    itemIncome,
    itemIncomeList,
    closeShift, // закрытие очередной смены
    openShift
}
