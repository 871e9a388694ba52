/*
 * Sends form POSTs carrying an OAuth 1.0a HMAC-SHA1 header built from an api token and secret,
 * implementing the client's IClientHttpService. The four-argument constructor makes the URL
 * modifier swap one base URL for another, while the two-argument one leaves URLs untouched. doPost
 * passes both the modified and the original URL to the request. createOAuthService is protected,
 * so a subclass can supply another service, and LogOutputStream routes the library's debug output
 * to the logger.
 */
package com.ixrenor.android.sdk.receipt.impl;

import com.ixrenor.android.sdk.util.LoggerUtil;
import com.ixrenor.android.sdk.util.Strings;
import com.ixrenor.paynet.processing.client.IClientHttpService;
import com.ixrenor.paynet.processing.exception.ConnectionIOException;
import com.ixrenor.paynet.processing.exception.ConnectionTimeoutException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.scribe.builder.api.DefaultApi10a;
import org.scribe.model.OAuthConfig;
import org.scribe.model.OAuthRequest;
import org.scribe.model.OkOAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.SignatureType;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuth10aServiceImpl;
import org.scribe.oauth.OAuthService;
import org.scribe.services.HMACSha1SignatureService;
import org.scribe.services.SignatureService;
import org.slf4j.Logger;

public class AndroidSignedHttpServiceImpl implements IClientHttpService {

	private final static Logger LOG = LoggerUtil.create(AndroidSignedHttpServiceImpl.class);

	private final String apiToken;
	private final String secret;
	private final IOauthUrlModifier oauthUrlModifier;

	protected AndroidSignedHttpServiceImpl(String apiToken, String secret, final String aOrigBaseUrl, final String aOauthBaseUrl) {
		this.apiToken = apiToken;
		this.secret = secret;
		this.oauthUrlModifier = new IOauthUrlModifier() {
			@Override
			public String modifyUrl(String aOrigUrl) {
				// String.replace swaps every literal occurrence, not just a prefix: with orig base
				// A and oauth base B, A/sale/A becomes B/sale/B, and a url without A comes back
				// unchanged.
				String ret = aOrigUrl.replace(aOrigBaseUrl, aOauthBaseUrl);
				LOG.debug("Oauth: orig base url: {}, oauth base url: {}", aOrigBaseUrl, aOauthBaseUrl);
				LOG.debug("Oauth Replaced: {} -> {}", aOrigUrl, ret);
				return ret;
			}
		};
	}

	protected AndroidSignedHttpServiceImpl(String apiToken, String secret) {
		this.apiToken = apiToken;
		this.secret = secret;
		this.oauthUrlModifier = new IOauthUrlModifier() {
			@Override
			public String modifyUrl(String aOrigUrl) {
				return aOrigUrl;
			}
		};
	}

	@Override
	public final String doPost(String url, Map<String, String> parameters) throws ConnectionIOException, ConnectionTimeoutException {

		// A fresh request, config and service are built on each call, so no signing state is kept
		// between requests.
		OAuthRequest request = new OkOAuthRequest(Verb.POST, oauthUrlModifier.modifyUrl(url), url);
		request.setConnectionKeepAlive(true);
		request.setConnectTimeout(2, TimeUnit.MINUTES);
		request.setReadTimeout(2, TimeUnit.MINUTES);
		for(Map.Entry<String, String> entry : parameters.entrySet()) {
			// Entries whose key or value Strings.hasText rejects are left out of the body.
			if(Strings.hasText(entry.getKey()) && Strings.hasText(entry.getValue())) {
				request.addBodyParameter(entry.getKey(), entry.getValue());
			}
		}
		Token token = new Token("", "");
		OAuthConfig config = new OAuthConfig(this.apiToken, this.secret, "oob", SignatureType.Header, null, new LogOutputStream());
		OAuthService service = createOAuthService(config);
		service.signRequest(token, request);
		LOG.debug("Sending POST to {} ...", url);
		Response response = request.send();
		String responseBody = response.getBody();
		// Only 200 and 204 count as success; any other code is logged with its body and raised as
		// ConnectionIOException, while a 204 returns whatever body the response has.
		if(response.getCode() != 200 && response.getCode() != 204) {
			LOG.error("Error with code {} and text {}", response.getCode(), responseBody);
			throw new ConnectionIOException("Error http code is " + response.getCode());
		} else {
			LOG.info("Response with code {} and text {}", response.getCode(), responseBody);
		}
		return response.getBody();
	}

	protected OAuthService createOAuthService(OAuthConfig config) {
		// Only getSignatureService yields a value; the token and authorization endpoints return
		// null, and doPost only calls signRequest.
		return new OAuth10aServiceImpl(
                new DefaultApi10a() {
                    @Override
                    public String getRequestTokenEndpoint() {
                        return null;
                    }

                    @Override
                    public String getAccessTokenEndpoint() {
                        return null;
                    }

                    @Override
                    public String getAuthorizationUrl(Token requestToken) {
                        return null;
                    }

                    @Override
                    public SignatureService getSignatureService() {
                        return new HMACSha1SignatureService();
                    }
                }, config
        );
	}

	public static class LogOutputStream extends OutputStream {
		@Override
		public void write(int b) throws IOException {
		}

		@Override
		public void write(byte[] b) throws IOException {
			// Drops the last byte of each array write and skips arrays of length one or zero;
			// single-byte writes are ignored entirely.
			if(b.length > 1) {
				LOG.debug("oauth: {}", new String(b, 0, b.length - 1));
			}
		}
	}

	private interface IOauthUrlModifier {
		String modifyUrl(String aOrigUrl);
	}

}
