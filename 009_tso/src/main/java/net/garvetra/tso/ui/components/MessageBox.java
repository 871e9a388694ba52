package net.garvetra.tso.ui.components;

/**
 * Thin wrapper over BaseMessageBox; the window and the choice returned by showModal come from the
 * base class.
 */
public class MessageBox extends BaseMessageBox {

    /**
     * Обычно окно показывается через статические методы
     * {@link #show(String, String, BoxButton...)}, <br>
     * {@link #show(boolean, String, String, BoxButton...)}. <br>
     * 
     * @param isIconable
     * @param title
     * @param message
     * @param buttons
     */
    public MessageBox(boolean isIconable, String title, String message, BoxButton[] buttons) {
        super(isIconable, title, message, buttons);
    }

    /**
     * Используется если не нужна иконка
     * 
     * @param title   заголовок
     * @param message текст сообщения
     * @param buttons кнопки
     * @return выбор пользователя
     */
    public static BoxButton.BoxButtonType show(String title, String message, BoxButton... buttons) {
        MessageBox box = new MessageBox(false, title, message, buttons);
        return box.showModal();
    }

    /**
     * Используется если нужна иконка (окно всегда создается с иконкой)
     * 
     * @param icon    иконка
     * @param message текст сообщения
     * @param buttons кнопки
     * @return выбор пользователя
     */
    public static BoxButton.BoxButtonType show(boolean isIconable, String icon, String message, BoxButton... buttons) {
        // The flag argument is not passed on: this overload always builds an iconable box, and the
        // icon string goes into the constructor's title slot.
        MessageBox box = new MessageBox(true, icon, message, buttons);
        return box.showModal();
    }

    @Override
    public BoxButton.BoxButtonType showModal() {
        return super.showModal();
    }
}
