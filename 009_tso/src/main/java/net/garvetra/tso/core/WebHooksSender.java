/*
 * Posts JSON webhook notifications about coffee cooking progress to URLs taken from the main
 * configuration. startModule reads the web hook section and keeps the start and end URLs in static
 * fields. The isSend methods combine "URL present" with the configured switches. send(orderNumber,
 * ...) picks the URL and percent for a status and hands off to the full send, which fills a
 * request bean, serializes it with Gson and posts it. startModule must run before the isSend
 * methods, because they read webHooksConfig, which it assigns.
 */
package net.garvetra.tso.core;

import com.google.gson.Gson;

import java.io.IOException;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.config.jaxb.main.XmlWebHooks;
import net.garvetra.tso.core.server.req.WebHookCoffeeCokingRequest;
import net.garvetra.tso.ui.annotations.UiAutowire;

import org.slf4j.Logger;

public class WebHooksSender implements AppModule {
	@UiAutowire
	private PosConfiguration config;
	private XmlWebHooks webHooksConfig;
	/**
	 * A URL counts as present only when it is non-null and non-empty.
	 */
	private boolean isStartUrlExist = false;
	/**
	 * Static, so every instance and static reader sees the value from the most recent startModule
	 * call.
	 */
	public static String startUrl;
	private boolean isEndUrlExist = false;
	public static String endUrl;
	
	static Gson json = new Gson();
	static Logger log=Main.logger;
	
	@Override
	public void preStartModule() {

	}

	@Override
	public void startModule() throws ConfigurationException {
		webHooksConfig = config.getConfig().getWebHooks();

		isStartUrlExist = webHooksConfig.getStartUrl() != null && !webHooksConfig.getStartUrl().isEmpty();
		startUrl = webHooksConfig.getStartUrl();
		isEndUrlExist = webHooksConfig.getEndUrl() != null && !webHooksConfig.getEndUrl().isEmpty();
		endUrl = webHooksConfig.getEndUrl();
	}

	@Override
	public void stopModule() {
	}

	public boolean isSendStartCookingCoffee() {
		return isStartUrlExist && webHooksConfig.isSendStartCookingCoffee();
	}
	
	public boolean isSendSuccessfulFinishCookingCoffee() {
		return isEndUrlExist && webHooksConfig.isSendSuccessfulFinishCookingCoffee();
	}
	
	public boolean isSendUnsuccessfulFinishCookingCoffee() {
		return isEndUrlExist && webHooksConfig.isSendUnsuccessfulFinishCookingCoffee();
	}
	
	public static enum WebHookStatus {
		START_COOKING,
		SUCCESSFUL_FINISH_COOKING,
		UNSUCCESSFUL_FINISH_COOKING
	}
	
	
	/**
	 * START_COOKING sends 0 percent to startUrl and SUCCESSFUL_FINISH_COOKING sends 100 percent to
	 * endUrl, both with a null error message. UNSUCCESSFUL_FINISH_COOKING and any other value send
	 * nothing. The isSend switches are not checked here.
	 */
	public void send(String orderNumber, String offerId, String contact, WebHookStatus cookingStatus) {
		switch (cookingStatus) {
		case START_COOKING:
			send(startUrl, orderNumber, offerId, contact, cookingStatus, 0, null);
			break;
		case SUCCESSFUL_FINISH_COOKING:
			send(endUrl, orderNumber, offerId, contact, cookingStatus, 100, null);
			break;
		case UNSUCCESSFUL_FINISH_COOKING:
		default:
			break;
		}
	}
	
	public void send(String url, String orderNumber, String offerId, String contact, WebHookStatus cookingStatus, Integer percentReady, String errorMessage) {
		WebHookCoffeeCokingRequest request = new WebHookCoffeeCokingRequest();
		request.orderNumber = orderNumber;
		request.offerId = offerId;
		request.contact = contact;
		
		request.percentReady = percentReady;
		request.status = cookingStatus;
		request.errorMessage = errorMessage;

		// Serializing against the explicit bean class makes Gson use WebHookCoffeeCokingRequest's
		// declared fields.
		String requestData = json.toJson(request, WebHookCoffeeCokingRequest.class);
		
		try {
			// An IOException is logged at debug level and swallowed, so a failed webhook never
			// reaches the caller.
			Object response = SimpleHttpSender.sendRequest(url, requestData, null, "POST");
			Main.logger.debug("Return code from sending webhook {}", response);
		} catch (IOException e) {
			Main.logger.debug("Error code while sending webhook {}", e);
		}
		
	}
}
