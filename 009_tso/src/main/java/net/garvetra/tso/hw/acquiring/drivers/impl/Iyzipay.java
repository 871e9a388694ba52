/*
 * Posts card payment and cancellation requests to a gateway as JSON and reads the JSON reply into
 * a class the caller names. sendRequest picks the path from the request's type and sends the API
 * key as the Authorization header. Gson serialises the request's private fields, so the nested
 * request classes need only setters, and fills PaymentResponse the same way from the reply. An
 * Iyzipay holds just the base URL and key, and opens a new connection for each call.
 */
package net.garvetra.tso.hw.acquiring.drivers.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.gson.Gson;

/**
 * Client of the card payment gateway: each request is posted as JSON to the gateway URL from the
 * acquiring host settings (payments to /payment/auth, cancellations to /payment/cancel) with the
 * API key in the Authorization header, and the JSON reply is read into the response class.
 */
public class Iyzipay {
	private static Logger logger = LoggerFactory.getLogger(Iyzipay.class);
	/**
	 * Milliseconds, used for both the connect timeout and the read timeout.
	 */
	private static final int TIMEOUT = 30000;

	private String url;
	private String apiKey;
	private Gson gson = new Gson();

	public Iyzipay(String url, String apiKey) {
		this.url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
		this.apiKey = apiKey;
	}

	public <T> T sendRequest(Object request, Class<T> responseClass) throws IOException {
		// Only a CancellationRequest goes to /payment/cancel. A PaymentRequest, or any other
		// object, goes to /payment/auth.
		String path = request instanceof CancellationRequest ? "/payment/cancel" : "/payment/auth";
		HttpURLConnection con = (HttpURLConnection) new URL(url + path).openConnection();
		try {
			con.setConnectTimeout(TIMEOUT);
			con.setReadTimeout(TIMEOUT);
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			con.setRequestProperty("Accept", "application/json");
			// The key is the whole header value, with no scheme prefix.
			con.setRequestProperty("Authorization", apiKey);
			// Null fields are left out of the JSON, while primitive fields such as installment and
			// registerCard are always written, as 0 if never set.
			String body = gson.toJson(request);
			// Only the path is logged, because the body can hold the card details.
			logger.debug("Gateway request {}", path);
			try (OutputStream os = con.getOutputStream()) {
				os.write(body.getBytes(StandardCharsets.UTF_8));
			}
			// For codes of 400 and above the error body is parsed the same way, so a gateway error
			// comes back as a response object. Only a missing body throws.
			InputStream is = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
			if (is == null)
				throw new IOException("Gateway replied HTTP " + con.getResponseCode());
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			try (InputStream in = is) {
				byte[] b = new byte[4096];
				int n;
				while ((n = in.read(b)) != -1)
					buf.write(b, 0, n);
			}
			String reply = new String(buf.toByteArray(), StandardCharsets.UTF_8);
			logger.debug("Gateway response: {}", reply);
			// An empty reply makes fromJson return null, which the next line turns into an
			// IOException.
			T response = gson.fromJson(reply, responseClass);
			if (response == null)
				throw new IOException("Empty gateway response");
			return response;
		} catch (com.google.gson.JsonParseException e) {
			throw new IOException("Incorrect gateway response", e);
		} finally {
			// Runs on every path, including when the output stream was never opened.
			con.disconnect();
		}
	}

	/**
	 * The field names are the JSON keys the gateway receives, since Gson writes them as declared,
	 * so renaming a field changes the request.
	 */
	public static class PaymentRequest {
		private String locale;
		private String conversationId;
		private BigDecimal price;
		private BigDecimal paidPrice;
		private String basketId;
		private String paymentChannel;
		private String paymentGroup;
		private int installment;
		private PaymentCard paymentCard;
		private List<BasketItem> basketItems;
		private Buyer buyer;
		private Address billingAddress;
		private Address shippingAddress;

		public void setLocale(String locale) { this.locale = locale; }
		public void setConversationId(String conversationId) { this.conversationId = conversationId; }
		public void setPrice(BigDecimal price) { this.price = price; }
		public void setPaidPrice(BigDecimal paidPrice) { this.paidPrice = paidPrice; }
		public void setBasketId(String basketId) { this.basketId = basketId; }
		public void setPaymentChannel(String paymentChannel) { this.paymentChannel = paymentChannel; }
		public void setPaymentGroup(String paymentGroup) { this.paymentGroup = paymentGroup; }
		public void setInstallment(int installment) { this.installment = installment; }
		public void setPaymentCard(PaymentCard paymentCard) { this.paymentCard = paymentCard; }
		public void setBasketItems(List<BasketItem> basketItems) { this.basketItems = basketItems; }
		public void setBuyer(Buyer buyer) { this.buyer = buyer; }
		public void setBillingAddress(Address billingAddress) { this.billingAddress = billingAddress; }
		public void setShippingAddress(Address shippingAddress) { this.shippingAddress = shippingAddress; }

		public static class PaymentCard {
			private String cardHolderName;
			private String cardNumber;
			private String expireMonth;
			private String expireYear;
			private int registerCard;

			public void setCardHolderName(String cardHolderName) { this.cardHolderName = cardHolderName; }
			public void setCardNumber(String cardNumber) { this.cardNumber = cardNumber; }
			public void setExpireMonth(String expireMonth) { this.expireMonth = expireMonth; }
			public void setExpireYear(String expireYear) { this.expireYear = expireYear; }
			public void setRegisterCard(int registerCard) { this.registerCard = registerCard; }
		}

		public static class BasketItem {
			private String id;
			private String name;
			private String category1;
			private String itemType;
			private BigDecimal price;

			public void setId(String id) { this.id = id; }
			public void setName(String name) { this.name = name; }
			public void setCategory1(String category1) { this.category1 = category1; }
			public void setItemType(String itemType) { this.itemType = itemType; }
			public void setPrice(BigDecimal price) { this.price = price; }
		}

		public static class Buyer {
			private String id;
			private String name;
			private String surname;
			private String gsmNumber;
			private String email;
			private String identityNumber;
			private String lastLoginDate;
			private String registrationDate;
			private String registrationAddress;
			private String ip;
			private String city;
			private String country;
			private String zipCode;

			public void setId(String id) { this.id = id; }
			public void setName(String name) { this.name = name; }
			public void setSurname(String surname) { this.surname = surname; }
			public void setGsmNumber(String gsmNumber) { this.gsmNumber = gsmNumber; }
			public void setEmail(String email) { this.email = email; }
			public void setIdentityNumber(String identityNumber) { this.identityNumber = identityNumber; }
			public void setLastLoginDate(String lastLoginDate) { this.lastLoginDate = lastLoginDate; }
			public void setRegistrationDate(String registrationDate) { this.registrationDate = registrationDate; }
			public void setRegistrationAddress(String registrationAddress) { this.registrationAddress = registrationAddress; }
			public void setIp(String ip) { this.ip = ip; }
			public void setCity(String city) { this.city = city; }
			public void setCountry(String country) { this.country = country; }
			public void setZipCode(String zipCode) { this.zipCode = zipCode; }
		}

		public static class Address {
			private String contactName;
			private String city;
			private String country;
			private String address;
			private String zipCode;

			public void setContactName(String contactName) { this.contactName = contactName; }
			public void setCity(String city) { this.city = city; }
			public void setCountry(String country) { this.country = country; }
			public void setAddress(String address) { this.address = address; }
			public void setZipCode(String zipCode) { this.zipCode = zipCode; }
		}
	}

	/**
	 * This class alone routes a request to /payment/cancel in sendRequest.
	 */
	public static class CancellationRequest {
		private String locale;
		private String conversationId;
		private String paymentId;
		private String ip;

		public void setLocale(String locale) { this.locale = locale; }
		public void setConversationId(String conversationId) { this.conversationId = conversationId; }
		public void setPaymentId(String paymentId) { this.paymentId = paymentId; }
		public void setIp(String ip) { this.ip = ip; }
	}

	/**
	 * Gateway answer: success flag and message of the call, and the payment result.
	 */
	public static class PaymentResponse {
		/**
		 * Filled from the reply keys success, message and result. A missing key leaves false or
		 * null.
		 */
		private boolean success;
		private String message;
		private Result result;

		public boolean isSuccess() { return success; }
		public String getMessage() { return message; }
		public Result getResult() { return result; }

		/**
		 * status and errorCode are kept as the strings sent and are not checked here, so callers
		 * decide whether the payment went through.
		 */
		public static class Result {
			private String status;
			private String paymentId;
			private String authCode;
			private String errorCode;
			private String errorMessage;

			public String getStatus() { return status; }
			public String getPaymentId() { return paymentId; }
			public String getAuthCode() { return authCode; }
			public String getErrorCode() { return errorCode; }
			public String getErrorMessage() { return errorMessage; }
		}
	}
}
