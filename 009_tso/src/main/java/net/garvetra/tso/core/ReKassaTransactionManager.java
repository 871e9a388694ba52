/*
 * Talks to a cloud cash-register HTTP API through SimpleHttpSender, writing request objects as
 * JSON with Gson and parsing each reply into a response class. startModule reads url and apiKey
 * from the printer's cloud settings, so it must run before any operation. Before each operation,
 * checkAuth logs in on demand and looks up the current shift. The bearer token, cash register id
 * and shared headers are static, so every instance reuses one login. Each reply code goes through
 * processError; on an expired shift the open shift is closed and the operation is resent once,
 * guarded by shiftRetrying.
 */
package net.garvetra.tso.core;

import com.google.gson.Gson;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.config.jaxb.main.XmlPrinter;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.rekassa.ReKLoginRequest;
import net.garvetra.tso.core.server.req.rekassa.ReKMoneyPlacementRequest;
import net.garvetra.tso.core.server.req.rekassa.ReKNewTicketRequest;
import net.garvetra.tso.core.server.req.rekassa.ReKRegisterReceiptRequest;
import net.garvetra.tso.core.server.resp.rekassa.ReKBaseResponse;
import net.garvetra.tso.core.server.resp.rekassa.ReKGetCrsResponse;
import net.garvetra.tso.core.server.resp.rekassa.ReKGetShiftsResponse;
import net.garvetra.tso.core.server.resp.rekassa.ReKLoginResponse;
import net.garvetra.tso.core.server.resp.rekassa.ReKMoneyPlacementResponse;
import net.garvetra.tso.core.server.resp.rekassa.ReKNewTicketResponse;
import net.garvetra.tso.core.server.resp.rekassa.ReKRegisterReceiptResponse;
import net.garvetra.tso.hw.print.drivers.impl.ReKassa.ReKShifExpiredException;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;

import org.slf4j.Logger;

public class ReKassaTransactionManager implements AppModule {
	@UiAutowire
	PosConfiguration config;
	@UiAutowire
	TransactionManager transactionManager;
	XmlPrinter printer;

	static Gson json=new Gson();
	static Logger log=Main.logger;
	/**
	 * Set only by a reply to auth that carries a token; together with cashId it decides in
	 * checkAuth whether a login is needed.
	 */
	static String tokenBearer = null;
	static Integer cashId = null;
	String url = null;
	String apiKey = null;
	/**
	 * Id of the ticket from the last newTicket call, reset to null when that call gives nothing;
	 * sendReceipt attaches receipts to this ticket and sends nothing while it is null.
	 */
	public Integer lastTicketId;
	/**
	 * Shift number of the first entry in the shift list; stays null until getCurrentShiftId finds
	 * a shift, and closeOpenShift skips both null and -1.
	 */
	public Integer currentShifId;
	/**
	 * True while an operation is being resent after a shift expiry, so a second expiry inside the
	 * resend gives up instead of resending again.
	 */
	private boolean shiftRetrying = false;
	/**
	 * Shared by all calls: auth adds the content type and bearer token, and getRequestHeaders
	 * overwrites X-Request-ID on every call.
	 */
	private static Map<String,String> requestHeaders = new HashMap<>();
	private Map<String,String> kkmInfo = new HashMap<>();
	/**
	 * One random UUID per shift number, made the first time getCurrentShiftId sees that shift, so
	 * all requests in one shift carry the same X-Request-ID.
	 */
	private static  Map<Integer,String> xRequestIdByShiftId  = new HashMap<>();

	@Override
	public void preStartModule() {

	}

	@Override
	public void startModule() throws ConfigurationException {
		// Returns early when there is no printer or it is disabled, leaving url and apiKey null.
		printer = config.getConfig().getPrinter();
		if (printer==null)return;
		if (!printer.isEnabled())return;

		if (printer.getCloudSettings()!=null) {
			url = printer.getCloudSettings().getUrl();
			apiKey = printer.getCloudSettings().getKey();
		}
	}

	@Override
	public void stopModule() {
	}



	/**
	 * Logs in with the register number and password and passes the key in the query string. Only a
	 * reply with a token stores the token and cash id and fills the shared headers; a reply
	 * without a token is still returned. Gives null on an empty reply or an IOException.
	 */
	public static ReKLoginResponse auth(String url, String login, String password, String apiKey) {
		ReKLoginRequest request = new ReKLoginRequest();
		request.number =login;
		request.password = password;

		log.debug("Send auth request {}",request);

		String requestData = json.toJson(request,ReKLoginRequest.class);
		try {
			Object response = sendRequest(url,"/api/auth/login",String.format("?apiKey=%s&format=json",apiKey),requestData,null);
			ReKLoginResponse respJson = json.fromJson((String)response,ReKLoginResponse.class);
			if (respJson==null) return null;
			if (respJson.token != null) {
				tokenBearer = respJson.token;
				cashId = respJson.id;
				requestHeaders.put("Content-Type","application/json");
				requestHeaders.put("Authorization","Bearer "+tokenBearer);
			}
			return respJson;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Creates a ticket. When a reply arrives, its id goes to lastTicketId and the reply is
	 * returned. This happens even for a non-expiry error code, because processError only shows a
	 * dialog for those.
	 */
	public ReKNewTicketResponse newTicket(ReKNewTicketRequest request)   {
		log.debug("Send newTicket request {}",request);
		if (checkAuth()) {
			String requestData = json.toJson(request,ReKNewTicketRequest.class);
			try {
				Object response = sendRequest(url, String.format("/api/crs/%s/tickets", cashId), "", requestData, getRequestHeaders());
				ReKNewTicketResponse respJson = json.fromJson((String) response, ReKNewTicketResponse.class);
				if (respJson != null) {
					// On shift expiry processError closes the open shift and throws, and the catch
					// below resends the same request once.
					if (respJson.code!=null) {
						processError(respJson);
					}
				}
				if (respJson !=null) {
					lastTicketId = respJson.id;
					return respJson;
				}

			} catch (IOException e) {
				e.printStackTrace();
			}  catch (ReKShifExpiredException e) {
				// Only the outermost call resends. The finally block clears the flag even if the
				// resend throws, so a later operation can retry again.
				if (!shiftRetrying) {
					shiftRetrying = true;
					try {
						return newTicket(request);
					} finally {
						shiftRetrying = false;
					}
				}
			}
		}
		// Reached without auth, on an IOException, on an empty reply, or when a nested expiry
		// refuses to resend.
		lastTicketId=null;
		return null;
	}

	/**
	 * Records a cash movement of amount stamped with the current local time, passing operation
	 * through unchanged. Returns true only for a reply with no error code.
	 */
	public boolean placementMoney(BigDecimal amount, String operation) {
		ReKMoneyPlacementRequest placementRequest = new ReKMoneyPlacementRequest();
		placementRequest.datetime = new ReKNewTicketRequest.DateTime(new GregorianCalendar());
		placementRequest.sum = new ReKNewTicketRequest.Price(amount);
		placementRequest.operation=operation;

		if (checkAuth()) {
			String requestData = json.toJson(placementRequest,ReKMoneyPlacementRequest.class);
			try {
				Object response = sendRequest(url, String.format("/api/crs/%s/cash", cashId), "", requestData, getRequestHeaders());
				ReKMoneyPlacementResponse respJson = json.fromJson((String) response, ReKMoneyPlacementResponse.class);
				if (respJson == null) return false;
				if (respJson.code!=null) {
					Main.logger.debug("Error code while placement {}, {}",respJson.code,respJson.message);
					processError(respJson);
					return false;
				}
				return true;
			} catch (IOException e) {
				Main.logger.debug("Error code while placement {}",e);
				return false;
			}  catch (ReKShifExpiredException e) {
				if (shiftRetrying)
					return false;
				shiftRetrying = true;
				try {
					return placementMoney(amount, operation);
				} finally {
					shiftRetrying = false;
				}
			}
		}
		return false;
	}

	/**
	 * Asks the service to deliver the last ticket to contact by e-mail or WhatsApp; only these two
	 * types build a request body. Nothing is sent without auth or a last ticket, and failures are
	 * only logged.
	 */
	public void sendReceipt(ReKRegisterReceiptRequest.RegisterType type, String contact) {
		ReKRegisterReceiptRequest sendRecRequest = null;
		if (type == ReKRegisterReceiptRequest.RegisterType.EMAIL) {
			sendRecRequest = new ReKRegisterReceiptRequest.ReKRegisterEmail(contact);
		}
		if (type == ReKRegisterReceiptRequest.RegisterType.WHATSAPP) {
			sendRecRequest = new ReKRegisterReceiptRequest.ReKRegisterWhatSapp(contact);
		}
		if (sendRecRequest!=null)sendRecRequest.type = type;

		if (checkAuth() && lastTicketId!=null) {


			// Written as its own class, so the receiver of an EMAIL or WHATSAPP request is sent too.
			String requestData = json.toJson(sendRecRequest);
			try {
				Object response = sendRequest(url, String.format("/api/crs/%s/tickets/%s/receipts", cashId, lastTicketId), "", requestData, getRequestHeaders());
				ReKRegisterReceiptResponse respJson = json.fromJson((String) response, ReKRegisterReceiptResponse.class);
				if (respJson == null) return ;
				if (respJson.code!=null) {
					Main.logger.debug("Error code while sending receipt {}, {}",respJson.code,respJson.message);
					processError(respJson);
					return ;
				}
				return ;
			} catch (IOException e) {
				Main.logger.debug("Error code while sending receipt {}",e);
				return ;
			}  catch (ReKShifExpiredException e) {
				if (shiftRetrying)
					return ;
				shiftRetrying = true;
				try {
					sendReceipt(type, contact);
				} finally {
					shiftRetrying = false;
				}
				return ;
			}
		}
	}

	/**
	 * Shows the service message in a dialog for the listed blocking codes and ignores any other
	 * code. For an expired shift it looks up the open shift, closes it when one is known, and
	 * throws so the caller resends its request.
	 */
	private void processError(ReKBaseResponse response) throws ReKShifExpiredException {
		switch (response.code) {
			case "BLOCKED":
			case "PROTOCOL_ERROR":
			case "NOT_ENOUGH_CASH":
			case "CASH_REGISTER_WRONG_STATUS":
			case "CASH_REGISTER_BLOCKED":
			case "CASH_REGISTER_OFFLINE_PERIOD_EXPIRED":
			case "PERMISSION_ERROR":
				MessageBox.show("",response.message, BoxButton.getBtnOk());
				break;

			case "CASH_REGISTER_SHIFT_PERIOD_EXPIRED":
				// getCurrentShiftId may give null when no shift was ever listed, or -1 when the
				// lookup failed, so both mean there is no shift to close.
				Integer currentOpenedShift = getCurrentShiftId();
				if (currentOpenedShift!=null && currentOpenedShift!=-1) {
					closeOpenShift();
				}
				throw new ReKShifExpiredException(response.message);
		}
	}

	/**
	 * Closes the shift held in currentShifId with a POST that has no body; this is skipped without
	 * auth or without a known shift.
	 */
	public void closeOpenShift(){
		if (checkAuth() && currentShifId!=null && currentShifId!=-1) {
			try {
				// Copies the shared headers so the cash PIN header goes only with this request and
				// is not kept for later calls.
				Map<String,String> headers = new HashMap<>(getRequestHeaders());
				headers.put("cash-register-password",printer.getCloudSettings().getCashPin());
				Object response = sendRequest(url,String.format("/api/crs/%s/shifts/%s/close",cashId,currentShifId),"",null,headers);
				ReKBaseResponse respJson = json.fromJson((String)response,ReKBaseResponse.class);
				if (respJson!=null) {
					if (respJson.code!=null) {
						processError(respJson);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ReKShifExpiredException e) {
				closeOpenShift();
			}

		}
	}

	/**
	 * Requests up to 20 shifts, including the open one, and takes the shift number of the first
	 * entry as current. With an empty list it keeps and returns the previous currentShifId. It
	 * returns -1 on an IOException or on an error code other than shift expiry, and an expiry
	 * makes it query again.
	 */
	public Integer getCurrentShiftId()  {
		try {
			Object response = sendGetRequest(url,String.format("/api/crs/%s/shifts?includeOpen=true&page=0&size=20",cashId),"",null,getRequestHeaders());
			ReKGetShiftsResponse respJson = json.fromJson((String)response,ReKGetShiftsResponse.class);
			if (respJson!=null) {
				if (respJson.code==null) {
					if (respJson._embedded.shifts!=null && !respJson._embedded.shifts.isEmpty()){
						ReKGetShiftsResponse.Embedded.Shift shift = respJson._embedded.shifts.get(0);
						currentShifId = shift.data.shiftNumber;
					}
					if (!xRequestIdByShiftId.containsKey(currentShifId))
						xRequestIdByShiftId.put(currentShifId, UUID.randomUUID().toString());
					return currentShifId;
				}
				Main.logger.debug("Error code get shifts {}, {}",respJson.code,respJson.message);
				processError(respJson);
			}
		} catch (IOException e) {
			Main.logger.debug("Error code get shifts {}",e);
		}  catch (ReKShifExpiredException e) {
		   return getCurrentShiftId();
		}
		return -1;
	}

	/**
	 * Reads the cash register's own record. Gives null without auth, on an empty reply, on an
	 * error code or on an IOException.
	 */
	public ReKGetCrsResponse getCMInfo() {
		if (checkAuth()) {
			try {
				Object response = sendGetRequest(url,String.format("/api/crs/%s",cashId),"",null,getRequestHeaders());
				ReKGetCrsResponse respJson = json.fromJson((String)response,ReKGetCrsResponse.class);
				if (respJson==null) return null;
				if (respJson.code!=null) {
					Main.logger.debug("Error code get shifts {}, {}",respJson.code,respJson.message);
					processError(respJson);
					return null;
				}
				return respJson;
			} catch (IOException e) {
				Main.logger.debug("Error code get shifts {}",e);
				return null;
			}  catch (ReKShifExpiredException e) {
				if (shiftRetrying)
					return null;
				shiftRetrying = true;
				try {
					return getCMInfo();
				} finally {
					shiftRetrying = false;
				}
			}
		}
		return null;
	}

	/**
	 * Logs in only when both the token and the cash id are missing, then fetches the shift once if
	 * none is known yet. Returns true when both token and cash id are set, whatever the shift
	 * lookup gave.
	 */
	private boolean checkAuth() {
		if (cashId == null && tokenBearer == null) {
			auth(url,printer.getCloudSettings().getLogin(),printer.getCloudSettings().getPassword(), apiKey);
		}
		if (currentShifId == null) {
			getCurrentShiftId();
		}
		return !(cashId == null || tokenBearer == null);
	}

	public Object sendGetRequest(String host, String command, String params, Object requestData, Map<String, String> headers) throws IOException {
		return sendRequest(host,command,params,requestData,headers,"GET");
	}

	public static Object sendRequest(String host, String command, String params, Object requestData, Map<String, String> headers) throws IOException {
		return sendRequest(host,command,params,requestData,headers,"POST");
	}

	/**
	 * The GET and POST variants both land here and hand every argument, plus the method name, to
	 * SimpleHttpSender.
	 */
	public static Object sendRequest(String host, String command, String params, Object requestData, Map<String, String> headers,String requestType) throws IOException {
		return SimpleHttpSender.sendRequest(host,command,params,requestData,headers,requestType);
	}

	/**
	 * Stores the current shift's request id in the shared map and returns the map itself. A shift
	 * with no stored id puts a null value under X-Request-ID.
	 */
	public Map<String, String> getRequestHeaders() {
		requestHeaders.put("X-Request-ID",xRequestIdByShiftId.get(currentShifId));
		return requestHeaders;
	}

	/**
	 * Replaces the static map used by every instance; a later auth adds its headers to the new
	 * map.
	 */
	public void setRequestHeaders(Map<String, String> headers) {
		requestHeaders = headers;
	}

	/**
	 * Fills the register details once from getCMInfo, under fixed keys such as kkm.znm and
	 * kkm.inn. While the map stays empty, each call tries the lookup again.
	 */
	public Map<String, String> getKkmInfo() {
		if (kkmInfo.isEmpty() && checkAuth()) {
			ReKGetCrsResponse kkm = getCMInfo();
			if (kkm!=null) {
				kkmInfo.put("kkm.znm",kkm.serialNumber);
				kkmInfo.put("kkm.rnm",kkm.registrationNumber);
				kkmInfo.put("kkm.model",kkm.model);
				kkmInfo.put("kkm.inn",kkm.data.service.regInfo.org.inn);
				kkmInfo.put("kkm.address",kkm.data.service.regInfo.org.address);
				kkmInfo.put("kkm.title",kkm.data.service.regInfo.org.title);
				kkmInfo.put("ofd.rekassa.url","https://ofd1.kz");
			}
		}
		return kkmInfo;
	}
}
