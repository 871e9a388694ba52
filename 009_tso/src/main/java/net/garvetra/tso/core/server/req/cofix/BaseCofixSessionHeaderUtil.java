package net.garvetra.tso.core.server.req.cofix;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Builds the headers for session requests from a salt id, a private key and a salt.
 */
public abstract class BaseCofixSessionHeaderUtil {
	private static Map<String, String> headers = new HashMap<>();
	/*
	 <pre>
	AuthorizationToken equals to sha_256( private_key + salt_value )
	</pre>
	 
	 * @param saltId - one time salt id
	 * @param authorizationToken - private key
	 * @param salt - salt value
	 * @return headers with AuthorizationToken and SaltId
	 */
	public static Map<String, String> getBaseCofixSessionRequest(String saltId, String authorizationToken, String salt){
		// The map is static and cleared on every call, so each call returns the same instance. A
		// caller still holding the previous result sees it overwritten.
		headers.clear();
		headers.put("AuthorizationToken", BaseCofixSessionHeaderUtil.createSignature(authorizationToken, salt));
		headers.put("SaltId", saltId);
		
		return headers;
	}
	
	/**
	 * Returns the SHA-256 of the key followed directly by the salt, as 64 lowercase hex
	 * characters. Swapping the order gives a different value.
	 */
	public static String createSignature(String apiPrivateKey, String salt) {
		return DigestUtils.sha256Hex(apiPrivateKey + salt); 
		
	}
	
	/**
	 * Prints the signature for one key and salt pair.
	 */
	public static void main(String... args) {
		System.out.println(BaseCofixSessionHeaderUtil.createSignature("<api-private-key>", "<salt>"));
	}
}
