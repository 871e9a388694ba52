package net.garvetra.tso.hw.acquiring;

/**
 * Fields of a card slip as the terminal reports them; AcquiringManager prints each as "acquire.<name>".
 */
public enum SlipField {
	RRN,
	authCode,
	responseCode,
	terminalId,
	receiptId,
	lastFourDigits,
	cardType,
	cardHolderName,
	hostProcessingDate,
	acquirerProcessingDate,
	readerProcessingDate,
	emvAID,
	emvApplication,
	emvApplicationCryptogramm,
	emvCID,
	emvCVR,
	emvTVR,
	emvPANSequence
}
