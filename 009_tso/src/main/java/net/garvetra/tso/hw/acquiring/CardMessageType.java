package net.garvetra.tso.hw.acquiring;

/**
 * Canned messages a terminal shows while a card is processed; the screens show the caption
 * "captions.acquiring.<name>".
 */
public enum CardMessageType {
	insertCard,
	enterPin,
	sending,
	waiting
}
