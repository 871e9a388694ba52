/*
 * Response that describes a bonus holder: name, photo, accounts with amounts per currency, average
 * check, and past orders with sums and times.
 */
package net.garvetra.tso.core.server.resp;

import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class BonusInfoResponse extends BaseResponse {

	public Info result;

	public static class Info {
		public String name;
		public String photo;
		public List<Account> accounts;
		/**
		 * Unlike photo, which is a string, this holds a java.awt BufferedImage object.
		 */
		public BufferedImage photoBinary;
		public BigDecimal average_check;


		public List<Order> orders;

	}

	public static class Order {
		public int id;
		public BigDecimal sum;
		public int currency_id;
		public String time_create;
	}

	public static class Account {
		public BigDecimal amount;
		public String currency;
		public int currency_id;
	}

}
