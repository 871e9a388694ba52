package net.garvetra.tso.ui.events;

/**
 * This is a keyboard event listener that receives
 * typed characters, backspace and enter key presses.
 * 
 */
public interface KeyboardListener {

	/**
	 * Backspace, Enter and typed characters each get their own separate callback.
	 */
	void onBackspace();
	void onEnterPressed();
	void onCharacterTyped(char character);

}
