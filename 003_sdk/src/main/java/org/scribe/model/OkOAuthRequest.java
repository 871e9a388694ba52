/*
 * Sends a scribe OAuthRequest through okhttp. send() builds an okhttp call to sendUrl, copies
 * every header and, for POST and PUT, the body, and applies the remembered timeouts to a fresh
 * client. The response is wrapped in OkConnection so scribe's Response can read it.
 */
package org.scribe.model;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.RequestBody;

import org.scribe.exceptions.OAuthConnectionException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * An OAuth request that is signed for one URL and sent with okhttp to another one (both are the
 * same when no OAuth base URL is set). Headers, including the OAuth Authorization header, and the
 * form body are sent as the signing left them.
 */
public class OkOAuthRequest extends OAuthRequest {

	private final String sendUrl;
	/**
	 * Both timeouts stay null until their setter runs; send() then leaves the client's default in
	 * place.
	 */
	private Long connectTimeoutMillis;
	private Long readTimeoutMillis;

	public OkOAuthRequest(Verb aVerb, String aSignedUrl, String aSendUrl) {
		super(aVerb, aSignedUrl);
		sendUrl = aSendUrl;
	}

	@Override
	public void setConnectTimeout(int aDuration, TimeUnit aUnit) {
		super.setConnectTimeout(aDuration, aUnit);
		// Kept in milliseconds because send() hands the client a single unit; e.g. 30 seconds is
		// stored as 30000.
		connectTimeoutMillis = aUnit.toMillis(aDuration);
	}

	@Override
	public void setReadTimeout(int aDuration, TimeUnit aUnit) {
		super.setReadTimeout(aDuration, aUnit);
		readTimeoutMillis = aUnit.toMillis(aDuration);
	}

	@Override
	public Response send() {
		// A new client for each send, so the timeouts set on this request go only to its own call.
		OkHttpClient client = new OkHttpClient();
		if (connectTimeoutMillis != null) {
			client.setConnectTimeout(connectTimeoutMillis, TimeUnit.MILLISECONDS);
		}
		if (readTimeoutMillis != null) {
			client.setReadTimeout(readTimeoutMillis, TimeUnit.MILLISECONDS);
		}
		com.squareup.okhttp.Request.Builder builder = new com.squareup.okhttp.Request.Builder().url(sendUrl);
		for (Map.Entry<String, String> header : getHeaders().entrySet()) {
			builder.header(header.getKey(), header.getValue());
		}
		if (getVerb() == Verb.POST || getVerb() == Verb.PUT) {
			// A Content-Type header set on the request wins; otherwise DEFAULT_CONTENT_TYPE is
			// used for the body.
			String contentType = getHeaders().containsKey("Content-Type") ? getHeaders().get("Content-Type") : DEFAULT_CONTENT_TYPE;
			builder.method(getVerb().name(), RequestBody.create(MediaType.parse(contentType), getByteBodyContents()));
		} else {
			// Other verbs are sent without a body.
			builder.method(getVerb().name(), null);
		}
		try {
			return new Response(new OkConnection(client.newCall(builder.build()).execute()));
		} catch (IOException e) {
			// Rethrown as scribe's unchecked OAuthConnectionException, so send() declares no
			// checked exception.
			throw new OAuthConnectionException(e);
		}
	}

	/**
	 * Shows an okhttp response through the HttpURLConnection methods scribe's Response reads.
	 */
	private static class OkConnection extends HttpURLConnection {

		private final com.squareup.okhttp.Response response;

		OkConnection(com.squareup.okhttp.Response aResponse) {
			super(aResponse.request().url());
			response = aResponse;
		}

		/**
		 * Empty because the okhttp call has already run when this wrapper is built.
		 */
		@Override
		public void connect() {
		}

		@Override
		public void disconnect() {
		}

		@Override
		public boolean usingProxy() {
			return false;
		}

		@Override
		public int getResponseCode() {
			return response.code();
		}

		@Override
		public String getResponseMessage() {
			return response.message();
		}

		@Override
		public Map<String, List<String>> getHeaderFields() {
			return response.headers().toMultimap();
		}

		@Override
		public String getHeaderField(String aName) {
			return response.header(aName);
		}

		@Override
		public InputStream getInputStream() throws IOException {
			return response.body().byteStream();
		}

		@Override
		public InputStream getErrorStream() {
			// The same body stream serves for errors; an IOException becomes null, the value
			// HttpURLConnection uses for no error stream.
			try {
				return response.body().byteStream();
			} catch (IOException e) {
				return null;
			}
		}
	}
}
