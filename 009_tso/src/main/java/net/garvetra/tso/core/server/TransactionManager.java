/*
 * Sends kiosk requests to the back-end and turns the replies into response objects. sendRequest
 * reads the annotations on the request class. An external request goes out as a GET. Any other
 * request has its fields encoded into a form body by encodeForm, collect and addValue, and is
 * posted by post. post sorts failed replies into TransactionException kinds and decodes good JSON
 * through a per-class Gson from gsonFor. The tokens, profileId, the reply cache and the link
 * status fields are shared state. Before the first authorised request a token is got, and it is
 * refreshed once on a 401. startModule or setShopCredentials must run before sendRequest(request),
 * because serverUrl starts out null.
 */
package net.garvetra.tso.core.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.server.annotations.FileParameter;
import net.garvetra.tso.core.server.annotations.PipoCacheable;
import net.garvetra.tso.core.server.annotations.PipoNoAuth;
import net.garvetra.tso.core.server.annotations.PipoRequestArray;
import net.garvetra.tso.core.server.annotations.PipoRequestBean;
import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestExternal;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.annotations.PipoRequestFile;
import net.garvetra.tso.core.server.annotations.PipoRequestJSON;
import net.garvetra.tso.core.server.req.AuthRequest;
import net.garvetra.tso.core.server.req.BaseServerRequest;
import net.garvetra.tso.core.server.req.RefreshTokenRequest;
import net.garvetra.tso.core.server.req.SetProfileAccessTokenRequest;
import net.garvetra.tso.core.server.resp.AuthResponse;
import net.garvetra.tso.core.server.resp.BaseResponse;
import net.garvetra.tso.core.server.resp.BinaryResponse;
import net.garvetra.tso.core.server.resp.ErrorResponse;
import net.garvetra.tso.core.server.resp.ShopInfoResponse;
import net.garvetra.tso.ui.annotations.UiAutowire;

/**
 * The kiosk's client of the back-end. A request is a POST to the command URL (relative to the
 * <shop> system URL) with the request's annotated fields as form parameters; the reply is JSON
 * decoded into the request's response class, or a TransactionException when its status is false.
 * Requests are authorised with the access token got for the <merchant> credentials.
 */
public class TransactionManager implements AppModule {

	/** Code of an error reply that means the access token has expired. */
	public static final int CODE_TOKEN_EXPIRED = 401;

	/**
	 * startModule reads the shop system URL and the merchant login and password from this.
	 */
	@UiAutowire private PosConfiguration config;

	/**
	 * Encodes JSON request fields and reads error replies. buildGson also returns it for any reply
	 * class that has no hidden field.
	 */
	private final Gson gson = new Gson();
	/** Gson for each reply class, built once (see gsonFor). */
	private final Map<Class<?>, Gson> gsons = new ConcurrentHashMap<>();

	private String serverUrl;
	private String login;
	private String password;
	/**
	 * Null until authenticate succeeds. setShopCredentials clears it, so the next authorised
	 * request signs in first.
	 */
	private String accessToken;
	private String refreshToken;
	/**
	 * Taken from the last ShopInfoResponse that has a result, and 0 until then.
	 * setProfileAccessToken sends whatever value it holds.
	 */
	private int profileId;

	private boolean cacheable = true;
	private final Map<String, Object> cache = new HashMap<>();

	/**
	 * These three are volatile because their getters read them without the lock that post runs
	 * under.
	 */
	private volatile String lastError;
	private volatile Date lastServerLink;
	private volatile boolean connectionOk;

	@Override
	public void preStartModule() {
	}

	@Override
	public void startModule() throws ConfigurationException {
		if (config.getShop() == null || config.getShop().getSystemUrl() == null)
			throw new ConfigurationException("No system URL in the shop settings");
		setShopCredentials(config.getShop().getSystemUrl(), config.getMerchant().getLogin(), config.getMerchant().getPassword());
	}

	@Override
	public void stopModule() {
	}

	/** Sets the server and the account; the next request signs in again. */
	public synchronized void setShopCredentials(String url, String login, String password) {
		this.serverUrl = url;
		this.login = login;
		this.password = password;
		// Clearing both tokens makes the next authorised sendRequest sign in with the new account.
		this.accessToken = null;
		this.refreshToken = null;
	}

	/**
	 * With false, replies are neither stored nor served from the cache, but entries already stored
	 * stay.
	 */
	public void setCacheable(boolean cacheable) {
		this.cacheable = cacheable;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	/** The PIPO (news, events, top-up) server; the system server unless -Dpipo.url names another. */
	public String getPipoServerUrl() {
		// The system property is read on every call, so a change at runtime takes effect at the
		// next request.
		return System.getProperty("pipo.url", serverUrl);
	}

	public String getLastError() {
		return lastError;
	}

	public Date getLastServerLink() {
		return lastServerLink;
	}

	public boolean isConnectionOk() {
		return connectionOk;
	}

	/**
	 * Sends the request to the system server. A null request only signs in with the credentials.
	 */
	public <T extends BaseResponse> T sendRequest(BaseServerRequest request) throws TransactionException {
		return sendRequest(serverUrl, request);
	}

	@SuppressWarnings("unchecked")
	public synchronized <T extends BaseResponse> T sendRequest(String server, BaseServerRequest request) throws TransactionException {
		// A null request signs in without looking at PipoNoAuth or at whether a login is set, and
		// then returns null.
		if (request == null) {
			authenticate(server);
			return null;
		}
		Class<?> clazz = request.getClass();
		PipoRequestExternal external = clazz.getAnnotation(PipoRequestExternal.class);
		// An external request skips auth, the cache and post's status check. It is a GET on the
		// annotated host, with the form body as the query string.
		if (external != null) {
			return (T) sendGETRequest(external.host(), commandOf(clazz) + "?" + encodeForm(request), request.getResponseClass());
		}
		// With no login there is nothing to sign in with, so the request is sent without a token.
		// @PipoNoAuth classes never carry a token.
		boolean auth = !clazz.isAnnotationPresent(PipoNoAuth.class) && login != null;
		if (auth && accessToken == null)
			authenticate(server);
		String body = encodeForm(request);
		// The key is the command plus the body, so the command "shop/info" with body "id=5" gives
		// "shop/info?id=5". The same command with other parameters is a separate entry.
		String cacheKey = commandOf(clazz) + "?" + body;
		try {
			Object result;
			try {
				// post throws with CODE_TOKEN_EXPIRED on HTTP 401. Only that case on an authorised
				// request is retried, and only once. The retry runs after refreshAccessToken,
				// which may fall back to a full sign-in, so a second 401 propagates.
				result = post(server, request, body, auth);
			} catch (TransactionException e) {
				if (!auth || e.getCode() != CODE_TOKEN_EXPIRED)
					throw e;
				refreshAccessToken(server);
				result = post(server, request, body, true);
			}
			// A reply is stored only after it succeeded, so an error never enters the cache.
			if (cacheable && clazz.isAnnotationPresent(PipoCacheable.class))
				cache.put(cacheKey, result);
			// Any ShopInfoResponse with a result sets the profile id that setProfileAccessToken
			// sends.
			if (result instanceof ShopInfoResponse && ((ShopInfoResponse) result).result != null)
				profileId = ((ShopInfoResponse) result).result.profile_id;
			return (T) result;
		} catch (TransactionException.IoException e) {
			if (cacheable && cache.containsKey(cacheKey)) {
				Main.logger.warn("Server unreachable, using the cached reply to {}", cacheKey);
				return (T) cache.get(cacheKey);
			}
			throw e;
		}
	}

	/** Binds the access token to the shop's profile (known from the shop info reply). */
	public void setProfileAccessToken() throws TransactionException {
		// Both tokens are read before sendRequest can sign in. Call this only after an authorised
		// request has run, or the tokens are sent as null.
		sendRequest(new SetProfileAccessTokenRequest(profileId, accessToken, refreshToken));
	}

	/** GET of host + path, the JSON reply decoded into the class. */
	public Object sendGETRequest(String host, String path, Class<?> responseClass) throws TransactionException {
		try {
			// Connection and link status are not touched on this path, and no status field is
			// checked.
			HttpURLConnection conn = (HttpURLConnection) new URL(join(host, path)).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(60000);
			// readAll switches to the error stream for codes of 400 and above. That makes the body
			// readable before the code is looked at.
			byte[] data = readAll(conn);
			int code = conn.getResponseCode();
			if (code >= 400)
				throw new TransactionException("Error reply (HTTP " + code + ") from " + host + path, code, null, null);
			return gsonFor(responseClass).fromJson(new String(data, StandardCharsets.UTF_8), responseClass);
		} catch (JsonParseException e) {
			throw new TransactionException("Unreadable reply from " + host + path, e);
		} catch (IOException e) {
			throw new TransactionException.IoException("Error requesting " + host + path, e);
		}
	}

	/** Saves the file at the URL. */
	public void downloadInternetFile(File target, String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(60000);
		// The code is checked before the target file is opened, so a refused download creates no
		// file. A copy that fails partway leaves a partial file.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
			throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
		try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(target)) {
			net.garvetra.tso.Utils.copy(in, out);
		}
	}

	private void authenticate(String server) throws TransactionException {
		// Cleared first, so a failed sign-in leaves no token, and the next authorised request
		// tries to sign in again.
		accessToken = null;
		// The sign-in is posted without an Authorization header. An error reply throws from post.
		// A reply that succeeds but has no access token throws AuthFailedException below.
		AuthResponse r = (AuthResponse) post(server, new AuthRequest(login, password), encodeForm(new AuthRequest(login, password)), false);
		if (r.result == null || r.result.access_token == null)
			throw new TransactionException.AuthFailedException("No access token in the reply", null);
		accessToken = r.result.access_token;
		refreshToken = r.result.refresh_token;
	}

	/**
	 * If the refresh throws any TransactionException, this falls back to a full sign-in with the
	 * stored login and password.
	 */
	private void refreshAccessToken(String server) throws TransactionException {
		try {
			RefreshTokenRequest req = new RefreshTokenRequest(refreshToken);
			AuthResponse r = (AuthResponse) post(server, req, encodeForm(req), false);
			accessToken = r.result.access_token;
			// The old refresh token is kept when the reply carries no new one.
			if (r.result.refresh_token != null)
				refreshToken = r.result.refresh_token;
		} catch (TransactionException e) {
			authenticate(server);
		}
	}

	private Object post(String server, BaseServerRequest request, String body, boolean auth) throws TransactionException {
		String url = join(server, commandOf(request.getClass()));
		byte[] data;
		String contentType;
		int code;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// Timeouts are in milliseconds: 15 s to connect and 120 s to read, against 60 s for
			// reads in sendGETRequest.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(120000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			conn.setRequestProperty("Accept", "application/json");
			// The header is sent only when asked for and a token is held. authenticate and
			// refreshAccessToken always pass false.
			if (auth && accessToken != null)
				conn.setRequestProperty("Authorization", "Bearer " + accessToken);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			// getResponseCode sends the body and waits for the reply. readAll then reads the error
			// stream for codes of 400 and above, so error bodies are still parsed below.
			code = conn.getResponseCode();
			contentType = conn.getContentType();
			data = readAll(conn);
		} catch (IOException e) {
			// Only transport failures mark the link as down. Any HTTP reply, even an error, counts
			// as a link and updates lastServerLink.
			connectionOk = false;
			lastError = e.getMessage();
			throw new TransactionException.IoException("Error sending " + url, e);
		}
		connectionOk = true;
		lastServerLink = new Date();
		// A 401 becomes CODE_TOKEN_EXPIRED before the body is looked at, and that code is what
		// sendRequest retries on.
		if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
			lastError = "HTTP 401";
			throw new TransactionException("Unauthorized: " + url, CODE_TOKEN_EXPIRED, null, null);
		}
		boolean json = contentType != null && contentType.contains("json");
		// A raw BinaryResponse is returned only for a 200 reply whose content type is missing or
		// lacks "json". A JSON reply to a binary request still goes through the status check, so
		// an error there is reported.
		if (request.getResponseClass() == BinaryResponse.class && !json && code == HttpURLConnection.HTTP_OK) {
			lastError = null;
			return new BinaryResponse(data, contentType);
		}
		String text = new String(data, StandardCharsets.UTF_8);
		JsonElement element;
		try {
			// Malformed JSON becomes a plain TransactionException, and lastError keeps only the
			// HTTP code.
			element = JsonParser.parseString(text);
		} catch (RuntimeException e) {
			lastError = "HTTP " + code;
			throw new TransactionException("Unreadable reply (HTTP " + code + ") from " + url, e);
		}
		// A reply is good only when it is a JSON object whose status is a primitive true. A
		// non-object reply, a missing status or a false status all count as errors.
		if (!element.isJsonObject() || !isStatusOk(element.getAsJsonObject())) {
			ErrorResponse err = element.isJsonObject() ? gson.fromJson(element, ErrorResponse.class) : null;
			// The message comes from err.getMessage() when there is a result, else from user_msg,
			// else a generic text with the HTTP code.
			String message = err != null && err.result != null && err.getMessage() != null ? err.getMessage()
					: err != null && err.user_msg != null ? err.user_msg : "Error reply (HTTP " + code + ") from " + url;
			lastError = message;
			// The code comes from result.code, else from the HTTP code. For example, HTTP 200 with
			// {"status":false,"result":{"code":301}} gives InvalidTokenException. A 500 with no
			// result gives a plain TransactionException with code 500.
			int errCode = err != null && err.result != null ? err.result.code : code;
			String title = err != null && err.result != null ? err.result.title : null;
			// Codes 300 and 301 in the reply map to their own subclasses. Any other code goes out
			// as a plain TransactionException carrying the title and params.
			if (errCode == 300)
				throw new TransactionException.AuthFailedException(message, title);
			if (errCode == 301)
				throw new TransactionException.InvalidTokenException(message, title);
			throw new TransactionException(message, errCode, title, err != null && err.result != null ? err.result.params : null);
		}
		lastError = null;
		return gsonFor(request.getResponseClass()).fromJson(element, request.getResponseClass());
	}

	private static boolean isStatusOk(JsonObject o) {
		// getAsBoolean on a non-boolean primitive parses its text, so only "true" in any case
		// passes. A status of 1 counts as false.
		return o.has("status") && o.get("status").isJsonPrimitive() && o.get("status").getAsBoolean();
	}

	private static byte[] readAll(HttpURLConnection conn) throws IOException {
		// getErrorStream can give null when there is no body, and then an empty array is returned.
		InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		if (in != null) {
			try (InputStream i = in) {
				net.garvetra.tso.Utils.copy(i, buf);
			}
		}
		return buf.toByteArray();
	}

	private static String join(String base, String path) {
		if (base.endsWith("/") && path.startsWith("/"))
			return base + path.substring(1);
		if (!base.endsWith("/") && !path.startsWith("/"))
			return base + "/" + path;
		return base + path;
	}

	/**
	 * This is unchecked, so a request class with no command annotation escapes every
	 * TransactionException catch.
	 */
	private static String commandOf(Class<?> clazz) {
		PipoRequestCommand cmd = clazz.getAnnotation(PipoRequestCommand.class);
		if (cmd == null)
			throw new IllegalArgumentException("Request " + clazz.getName() + " has no @PipoRequestCommand");
		return cmd.url();
	}

	// ---- request encoding ----

	/** The request's annotated fields as an application/x-www-form-urlencoded body. */
	public String encodeForm(BaseServerRequest request) {
		// Parameters keep the order collect found them in.
		List<String[]> params = new ArrayList<>();
		collect(params, null, request);
		StringBuilder sb = new StringBuilder();
		for (String[] p : params) {
			if (sb.length() > 0)
				sb.append('&');
			// Names are encoded as well as values, so the nested name a[b] goes out as a%5Bb%5D.
			sb.append(URLEncoder.encode(p[0], StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(p[1], StandardCharsets.UTF_8));
		}
		return sb.toString();
	}

	/**
	 * Some replies redeclare a field of the class they extend (ShopOffer.categories over
	 * Offer.categories); Gson takes no two fields of one name, so the hidden one is left out.
	 */
	private Gson gsonFor(Class<?> responseClass) {
		// The map is concurrent because sendGETRequest reaches here without the instance lock.
		// Each class's Gson is built on its first reply.
		return gsons.computeIfAbsent(responseClass, this::buildGson);
	}

	private Gson buildGson(Class<?> responseClass) {
		Set<String> hidden = new HashSet<>();
		collectHidden(responseClass, new HashSet<>(), hidden);
		// When nothing is hidden the shared gson is returned, so such classes share one instance.
		if (hidden.isEmpty())
			return gson;
		return new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
			@Override
			public boolean shouldSkipField(FieldAttributes f) {
				// Keys have the form "declaring class#field". Only the superclass's field is
				// skipped and the subclass's own declaration is kept, so ShopOffer.categories is
				// read and Offer.categories is not.
				return hidden.contains(f.getDeclaringClass().getName() + "#" + f.getName());
			}

			@Override
			public boolean shouldSkipClass(Class<?> clazz) {
				return false;
			}
		}).create();
	}

	/**
	 * Walks the reply's type graph: type arguments (List<Item> leads to Item), array components,
	 * and the fields of each class outside java.* packages. seen stops cycles and repeat visits.
	 * Wildcards and type variables are not followed.
	 */
	private static void collectHidden(Type type, Set<Class<?>> seen, Set<String> hidden) {
		if (type instanceof ParameterizedType) {
			for (Type t : ((ParameterizedType) type).getActualTypeArguments())
				collectHidden(t, seen, hidden);
		} else if (type instanceof GenericArrayType) {
			collectHidden(((GenericArrayType) type).getGenericComponentType(), seen, hidden);
		} else if (type instanceof Class && ((Class<?>) type).isArray()) {
			collectHidden(((Class<?>) type).getComponentType(), seen, hidden);
		} else if (type instanceof Class && !((Class<?>) type).isPrimitive() && !((Class<?>) type).getName().startsWith("java.")
				&& seen.add((Class<?>) type)) {
			Set<String> names = new HashSet<>();
			// The walk starts at the subclass, so the first declaration of a name is kept and each
			// later one up the chain is recorded as hidden.
			for (Class<?> c = (Class<?>) type; c != null && c != Object.class; c = c.getSuperclass())
				for (Field f : c.getDeclaredFields()) {
					// Static and transient fields are passed over, matching the fields Gson leaves
					// out by default.
					if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers()))
						continue;
					if (!names.add(f.getName()))
						hidden.add(c.getName() + "#" + f.getName());
					collectHidden(f.getGenericType(), seen, hidden);
				}
		}
	}

	private void collect(List<String[]> params, String prefix, Object bean) {
		List<Class<?>> classes = new ArrayList<>();
		// Classes are inserted superclass first, so inherited fields come before the subclass's
		// own in the body.
		for (Class<?> c = bean.getClass(); c != null && c != Object.class; c = c.getSuperclass())
			classes.add(0, c);
		for (Class<?> c : classes) {
			for (Field f : c.getDeclaredFields()) {
				PipoRequestField rf = f.getAnnotation(PipoRequestField.class);
				boolean json = f.isAnnotationPresent(PipoRequestJSON.class);
				// Only fields with @PipoRequestField or @PipoRequestJSON are sent, and static
				// fields never are.
				if ((rf == null && !json) || Modifier.isStatic(f.getModifiers()))
					continue;
				Object value;
				try {
					f.setAccessible(true);
					value = f.get(bean);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
				// A JSON field without its own name goes out under the field's name.
				String field = rf != null ? rf.name() : f.getName();
				// Nested names use brackets. Prefix "item" with field "qty" gives "item[qty]", and
				// list indexes are added by addValue, as in "items[0][qty]".
				String name = prefix == null ? field : prefix + "[" + field + "]";
				if (value == null) {
					// A null is sent as an empty parameter unless the field is marked ommitable. A
					// null field that has only @PipoRequestJSON is always left out.
					if (rf != null && !rf.ommitable())
						params.add(new String[] {name, ""});
					continue;
				}
				addValue(params, name, value, json,
						f.isAnnotationPresent(PipoRequestBean.class), f.isAnnotationPresent(PipoRequestArray.class),
						f.isAnnotationPresent(PipoRequestFile.class));
			}
		}
	}

	/**
	 * The checks run in a fixed order: JSON, file, list, bean, then scalar types. A field's
	 * annotations therefore win over the runtime type of its value.
	 */
	private void addValue(List<String[]> params, String name, Object value, boolean json, boolean bean, boolean array, boolean file) {
		if (json) {
			params.add(new String[] {name, gson.toJson(value)});
		} else if (file) {
			// A FileParameter becomes two parameters, name[name] and name[content], with the
			// content in Base64. A bare byte[] becomes one Base64 value.
			if (value instanceof FileParameter) {
				params.add(new String[] {name + "[name]", ((FileParameter) value).getFileName()});
				params.add(new String[] {name + "[content]", Base64.getEncoder().encodeToString(((FileParameter) value).getContent())});
			} else if (value instanceof byte[]) {
				params.add(new String[] {name, Base64.getEncoder().encodeToString((byte[]) value)});
			} else {
				params.add(new String[] {name, value.toString()});
			}
		} else if (array || value instanceof Collection || value.getClass().isArray()) {
			List<Object> items = new ArrayList<>();
			if (value instanceof Collection)
				items.addAll((Collection<?>) value);
			else if (value instanceof byte[])
				for (byte b : (byte[]) value) items.add(b);
			else if (value instanceof int[])
				for (int i : (int[]) value) items.add(i);
			else if (value instanceof Object[])
				for (Object o : (Object[]) value) items.add(o);
			else
				items.add(value);
			for (int i = 0; i < items.size(); i++) {
				Object item = items.get(i);
				// Null items are skipped but the index still advances, so [a, null, b] gives
				// name[0] and name[2].
				if (item == null)
					continue;
				// Each item is sent without the JSON, file and array flags. The bean flag comes
				// from the field or from the item's own class.
				addValue(params, name + "[" + i + "]", item, false, bean || item.getClass().isAnnotationPresent(PipoRequestBean.class), false, false);
			}
		} else if (bean || value.getClass().isAnnotationPresent(PipoRequestBean.class)) {
			// A bean recurses into collect with the current name as its prefix.
			collect(params, name, value);
		} else if (value instanceof Boolean) {
			// Booleans go out as 1 and 0, enums by constant name, and BigDecimal without an
			// exponent, so 1E+2 gives "100".
			params.add(new String[] {name, ((Boolean) value) ? "1" : "0"});
		} else if (value instanceof Enum) {
			params.add(new String[] {name, ((Enum<?>) value).name()});
		} else if (value instanceof BigDecimal) {
			params.add(new String[] {name, ((BigDecimal) value).toPlainString()});
		} else {
			params.add(new String[] {name, value.toString()});
		}
	}

	// ---- trust of the nightly-build server's certificate ----

	/** Trusts every server certificate. */
	public static class AllTrustManager implements X509TrustManager {
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}

	/** Factory of {@link AllTrustManager}. */
	public static class AllTrustManagerFactory extends TrustManagerFactorySpi {
		@Override
		protected void engineInit(KeyStore ks) {
		}

		@Override
		protected void engineInit(ManagerFactoryParameters spec) {
		}

		@Override
		protected TrustManager[] engineGetTrustManagers() {
			return new TrustManager[] {new AllTrustManager()};
		}
	}

	/** Security provider whose trust manager factory trusts every certificate (nightly builds). */
	public static class AllTrustProvider extends Provider {
		private static final long serialVersionUID = 1L;
		private static final String ALGORITHM = "AllTrust";

		public AllTrustProvider() {
			super("AllTrustProvider", "1.0", "Trusts all server certificates");
			// Registers the factory class by name as the TrustManagerFactory service for the
			// algorithm name AllTrust.
			put("TrustManagerFactory." + ALGORITHM, AllTrustManagerFactory.class.getName());
		}

		public static void setAlwaysTrust(boolean alwaysTrust) {
			if (alwaysTrust) {
				// The provider is looked up by name first, so repeated calls do not insert it
				// twice.
				if (Security.getProvider("AllTrustProvider") == null)
					Security.insertProviderAt(new AllTrustProvider(), 1);
				// With the provider first in the list, this property makes
				// TrustManagerFactory.getDefaultAlgorithm() name AllTrust.
				Security.setProperty("ssl.TrustManagerFactory.algorithm", ALGORITHM);
			} else {
				Security.removeProvider("AllTrustProvider");
				// Turning it off sets the property to PKIX, whatever its value was before.
				Security.setProperty("ssl.TrustManagerFactory.algorithm", "PKIX");
			}
		}
	}
}
