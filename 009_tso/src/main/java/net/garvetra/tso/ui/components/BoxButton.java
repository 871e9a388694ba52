/*
 * Provides four shared message-box button descriptors (ok, yes, no, cancel), each pairing a
 * display text with a BoxButtonType that carries a caption key and shortcut characters. Each
 * getter hands back the same static instance every time and first rewrites its text, either to the
 * caller's string or to the localized default. Callers therefore share mutable state.
 */
package net.garvetra.tso.ui.components;

import net.garvetra.tso.core.localization.TextResources;

public class BoxButton {

    public enum BoxButtonType {
        /**
         * The second argument lists shortcut characters: carriage return for ok, Y with carriage
         * return for yes, N with escape for no, escape for cancel.
         */
        ok("captions.ok", "\r"),
        yes("captions.yes", "Y\r"),
        no("captions.no", "N\033"),
        cancel("captions.cancel", "\033");

        public String captionId;
        private String shortcuts;

        BoxButtonType(String captionId, String shortcut) {
            this.captionId = captionId;
            this.shortcuts = shortcut;
        }

        public String getCaptionId() {
            return captionId;
        }

        public String getShortcut() {
            return shortcuts;
        }
    }

    private String buttonText;
    private BoxButtonType type;

    /**
     * Built once at class load, with default texts read through TextResources at that moment.
     */
    private static BoxButton btnOk = new BoxButton(TextResources.getString("messageBox.ok"), BoxButtonType.ok);
    private static BoxButton btnYes = new BoxButton(TextResources.getString("messageBox.yes"), BoxButtonType.yes);
    private static BoxButton btnNo = new BoxButton(TextResources.getString("messageBox.no"), BoxButtonType.no);
    private static BoxButton btnCancel = new BoxButton(TextResources.getString("messageBox.cancel"), BoxButtonType.cancel);

    /**
     * Private, so the four static instances are the only BoxButton objects.
     */
    private BoxButton(String buttonText, BoxButtonType type) {
        setButtonText(buttonText);
        setType(type);
    }

    public static BoxButton getBtnOk() {
        return getBtnOk(null);
    }

    /**
     * Null restores the default text, so custom text does not leak into a later no-argument call;
     * a reference kept from an earlier call still sees whatever text was set last.
     */
    public static BoxButton getBtnOk(String buttonText) {
        if (buttonText != null) {
            btnOk.setButtonText(buttonText);
        } else {
            btnOk.setButtonText(TextResources.getString("messageBox.ok"));
        }
        return btnOk;
    }

    public static BoxButton getBtnYes() {
        return getBtnYes(null);
    }

    public static BoxButton getBtnYes(String buttonText) {
        if (buttonText != null) {
            btnYes.setButtonText(buttonText);
        } else {
            btnYes.setButtonText(TextResources.getString("messageBox.yes"));
        }
        return btnYes;
    }

    public static BoxButton getBtnNo() {
        return getBtnNo(null);
    }

    public static BoxButton getBtnNo(String buttonText) {
        if (buttonText != null) {
            btnNo.setButtonText(buttonText);
        } else {
            btnNo.setButtonText(TextResources.getString("messageBox.no"));
        }
        return btnNo;
    }

    public static BoxButton getBtnCancel() {
        return getBtnCancel(null);
    }

    public static BoxButton getBtnCancel(String buttonText) {
        if (buttonText != null) {
            btnCancel.setButtonText(buttonText);
        } else {
            btnCancel.setButtonText(TextResources.getString("messageBox.cancel"));
        }
        return btnCancel;
    }

    public String getButtonText() {
        return buttonText;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    public BoxButtonType getType() {
        return type;
    }

    public void setType(BoxButtonType type) {
        this.type = type;
    }
}
