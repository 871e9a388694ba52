package net.garvetra.tso.hw.print;

/**
 * Ошибки печати: печать прервана, в принтере закончилась бумага, ошибка фискального принтера и т.п.
 */
public class PrintException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public PrintException(String message, Throwable cause) {
		super(message, cause);
	}

	public PrintException(String message) {
		super(message);
	}

	/**
	 * Исключение возникает при отсутствии бумаги в принтере.
	 */
	public static class OutOfPaper extends PrintException {
		private static final long serialVersionUID = 1L;

		public OutOfPaper(String message) {
			super(message);
		}
	}

	/**
	 * Ошибка выполнения команды фискального принтера
	 */
	public static class KKMErrorException extends PrintException {
		private static final long serialVersionUID = 1L;
		private int code;

		public KKMErrorException(int code,String description) {
			super(String.format("Ошибка %02X: %s",code,description));
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}

	/**
	 * Состояние фискальной печати неизвестно (сбой связи, истечение времени ожидания и т.п.).
	 */
	public static class UncertainPrintResultException extends PrintException {
		private static final long serialVersionUID = 1L;

		public UncertainPrintResultException(String message) {
			super(message);
		}
	}
}
