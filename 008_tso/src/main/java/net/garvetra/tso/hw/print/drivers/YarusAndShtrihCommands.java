/*
 * Integer command codes shared by the printer drivers. Most fit in one byte, but a few, such as
 * CMD_CLOSE_RECEIPT_V2 and CMD_GOOD_ITEM, are larger than 0xff.
 */
package net.garvetra.tso.hw.print.drivers;

public interface YarusAndShtrihCommands {

	/**
	 * Each constant is a plain int command number. The values are unique, so a code can be mapped
	 * back to one name.
	 */
	public static final int
			CMD_GET_STATE_SHORT = 0x10,
			CMD_PRINT_LINE = 0x2f,
			CMD_PAPERCUR = 0x25,
			CMD_OPEN_RECEIPT = 0x8d,
			CMD_CLOSE_RECEIPT = 0x85,
			CMD_CLOSE_RECEIPT_V2 = 0xff45,
			CMD_ANUL_RECEIPT = 0x88,
			CMD_GIVE_RECEIPT = 0xf1,
			CMD_CONTINUE_PRINT = 0xB0,
			CMD_PAPERFEED = 0x29,
			CMD_SELL = 0x80,
			CMD_REFUND = 0x82,
			CMD_LOAD_IMG = 0xc0,
			CMD_LOAD_IMG_EX = 0xc4,
			CMD_PRINT_LOADED_IMG_EX = 0xc3,
			CMD_PRINT_IMG = 0xc1,
			CMD_PRINT_BARCODE = 0xc2,
			CMD_GET_DEVICE_TYPE = 0xfc,			
			CMD_BEEP = 0x13,
			CMD_OPEN_SHIFT = 0xe0,
			CMD_PRINT_ZREPORT = 0x41,
			CMD_PRINT_XREPORT = 0x40,
			CMD_PRINT_ZREPORT_TO_BUFFER = 0xC6,
			CMD_PRINT_BUFFERED_ZREPORTS = 0xC7,
			CMD_GET_STATE_EX = 0x11,
			CMD_PRINT_GRAPHICAL_LINE = 0xc5,
			CMD_WRITE_TABLE = 0x1e,
			CMD_READ_TABLE = 0x1f,
			CMD_SET_ATTRIBUTE = 0xff0c,
			CMD_GOOD_ITEM = 0xff0d,
			CMD_GET_SHIFTRECEIPT = 0xff40;

}
