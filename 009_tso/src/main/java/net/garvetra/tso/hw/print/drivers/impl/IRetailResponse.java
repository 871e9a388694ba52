/*
 * Holds a reply made of a status flag and a Result. Each Result constructor fills one group of
 * fields: an error's code, title and message; fiscal document details; an order id pair; or
 * readiness with online and queue counts. Fields outside that group keep their defaults of 0,
 * false or null. toString prints every field whatever its group.
 */
package net.garvetra.tso.hw.print.drivers.impl;

public class IRetailResponse {
	/**
	 * Nested and static, so a Result can be built without an enclosing response.
	 */
	public  static class Result {
		public int code;
		public String title;
		public String error;
		
		public boolean ready;
		public int online;
		public int queue;
		
		public long order_id;
		public String external_order_id;
		/**
		 * Boxed Integer rather than int, so "not given" stays null instead of becoming 0.
		 */
		public Integer fiscal_number; // Номер фискального документа.
		public String inn; // Инн продавца.
		public String fn; // Номер фискального накопителя.
		public String kkt; // Номер кассы.
		public String fd; // Номер фискального чека.
		public String fpd; // Фискальный признак документа.
		public Integer shift;
		
		/**
		 * Leaves every field at its default.
		 */
		public Result() {
		}
		
		public Result(int code, String title, String error) {
			this.code = code;
			this.title = title;
			this.error = error;
		}
		public Result(long order_id, String external_order_id, Integer fiscal_number, String inn, String fn, String kkt, String fd, String fpd, Integer shift) {
			this.order_id = order_id;
			this.external_order_id = external_order_id;
			this.fiscal_number = fiscal_number;
			this.inn = inn;
			this.fn = fn; // Номер фискального накопителя.
			this.kkt = kkt; // Номер кассы.
			this.fd = fd; // Номер фискального чека.
			this.fpd = fpd; // Фискальный признак документа.
			this.shift = shift;
		}
		public Result(long order_id, String external_order_id) {
			this.order_id = order_id;
			this.external_order_id = external_order_id;
		}	
		
		public Result(boolean ready, int online, int queue) {
			this.ready = ready;
			this.online = online;
			this.queue = queue;
		}
		
		@Override
		public String toString() {
			return "Result [code=" + code + ", title=" + title + ", error=" + error + ", ready=" + ready + ", online=" + online
					+ ", queue=" + queue + ", order_id=" + order_id + ", external_order_id=" + external_order_id + ", fiscal_number="
					+ fiscal_number + ", inn=" + inn + ", fn=" + fn + ", kkt=" + kkt + ", fd=" + fd + ", fpd=" + fpd + ", shift=" + shift + "]";
		}
			  
	}
	/**
	 * Defaults to false when the no-argument constructor is used.
	 */
	public boolean status; 
	public Result result;

	public IRetailResponse() {
	}
	
	public IRetailResponse(boolean status, Result result) {
		this.status = status;
		this.result = result;
	}
	
	@Override
	public String toString() {
		return "IRetailResponse [status=" + status + ", result=" + result + "]";
	}
}
