/*
 * Holds a loyalty-service reply whose result is a list of client records, and getClient exposes
 * the first of them through the BonusInfoResponse interface. A client record can arrive in either
 * of two shapes: flat nullable counters such as totalPurchases, averageBill and the review counts,
 * or a nested statistics block. Most getters read the flat value first, then the nested one, then
 * fall back to zero. Callers therefore get plain numbers from either shape.
 */
package net.garvetra.tso.core.server.resp;

import java.util.ArrayList;
import java.util.List;

public class BonusInfoArrayResponse extends BaseResponse implements BonusInfoResponse {

	public List<BonusClient> result;
	
	public static class Purchase {
		public double totalAmount;
		public double averageAmount;
		public String amountCurrency;
		public int number;
	}
	
	public static class Feedback {
		public int positive;
		public int neutral;
		public int negative;
	}
	
	public static class Statistics {
		public Purchase purchases = new Purchase();
		public Feedback feedbacks = new Feedback();
	}
	
	public static class Balance {
		public Double amount = 0.0;
		public String currency = "RUB";
		
	}
		
	public static class BonusClient {

		public int id;
		public String externalId;
		public String email = "";
		public String phone = "";
		public String name;
		public String source;
		public int numberOfOrders;
		public double averageAmount;
		public String amountCurrency;
		/**
		 * Starts as an empty record with zeroed purchases and feedbacks, so when a reply has no
		 * statistics the getters' second branch returns zeros.
		 */
		public Statistics statistics = new Statistics();
		
		public Integer paidPurchases;
		public Integer totalPurchases;
		public Double averageBill;
		public Double totalPurchasesAmount;
		public Double paidPurchasesAmount;
		public Integer positiveReviews;
		public Integer neutralReviews;
		public Integer negativeReviews;
		
		public String token;
		public String avatarUrl = "";
		public String status;
		public Balance balance;
		public List<Balance> balances = new ArrayList<>(); 
		
		/**
		 * Example: totalPurchases null and statistics.purchases.number 5 gives 5. The result is 0
		 * only when totalPurchases is null and statistics has been set to null.
		 */
		public int getTotalOrders() {
			if (totalPurchases != null)
				return totalPurchases;
			if (statistics != null)
				return statistics.purchases.number;
			return 0;
		}
		
		public double getAverageAmount() {
			if (averageBill != null)
				return averageBill;
			if (statistics != null)
				return statistics.purchases.averageAmount;
			return 0;
		}
		
		public double getTotalAmount() {
			if (totalPurchasesAmount != null)
				return totalPurchasesAmount;
			if (statistics != null)
				return statistics.purchases.totalAmount;
			return 0;
		}
		
		/**
		 * Unlike the other getters, this one skips statistics and falls back to the plain
		 * numberOfOrders field, which is 0 when unset.
		 */
		public int getPaidOrders() {
			if (paidPurchases != null)
				return paidPurchases;
			return numberOfOrders;
		}
		
		public int getPositiveReviews() {
			if (positiveReviews != null)
				return positiveReviews;
			if (statistics != null)
				return statistics.feedbacks.positive;
			return 0;
		}
		
		public int getNeutralReviews() {
			if (neutralReviews != null)
				return neutralReviews;
			if (statistics != null)
				return statistics.feedbacks.neutral;
			return 0;
		}
		
		public int getNegativeReviews() {
			if (negativeReviews != null)
				return negativeReviews;
			if (statistics != null)
				return statistics.feedbacks.negative;
			return 0;
		}
		
		@Override
		public String toString() {
			// The text labelled numberOfOrders and averageAmount shows the getter results, not the
			// raw fields of those names.
			return "BonusClient [id=" + id + ", externalId=" + externalId + ", email=" + email + ", phone=" + phone
					+ ", name=" + name + ", source=" + source + ", numberOfOrders=" + getPaidOrders() + ", averageAmount="
					+ getAverageAmount() + ", amountCurrency=" + amountCurrency + ", statistics=" + statistics
					+ ", status=" + status + "]";
		}


	}

	@Override
	public BonusClient getClient() {
		// A null or empty list yields null, so callers must check for it. Entries after the first
		// are ignored.
		if (result == null || result.isEmpty())
			return null;
		return result.get(0);
	}
}
