/*
 * Sends one HTTP request with an optional JSON string body and extra headers, and returns the
 * response body decoded as a String. When the server answers with an error status and an error
 * body, that body is returned instead of an exception, so callers receive it like an ordinary
 * response. The connection is disconnected on every path.
 */
package net.garvetra.tso.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import net.garvetra.tso.Main;

public abstract class SimpleHttpSender {

	/**
	 * requestData must be a String or null; null sends no body and no content headers.
	 */
	public static Object sendRequest(String commandUrl, Object requestData, 
			Map<String, String> headers, String requestType) throws IOException {
		HttpURLConnection connection = null;
		try {
			byte[] postData = null;
			String postString = null;
			postString = (String) requestData;
			if (postString != null)
				postData = postString.getBytes("UTF-8");
			
			Main.logger.debug("Request to {}", commandUrl);
			if (postString != null) {
				// Masks the first password parameter value up to the next '&' or '$':
				// 'user=a&password=pw1&x=2' is logged as 'user=a&password=****&x=2'.
				Main.logger.debug("Request POST data: {}", postString.replaceFirst("password=[^\\&$]*", "password=****"));
			}
			
			URL url = new URL(commandUrl);
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			// Connecting and reading each time out after 45 seconds.
			connection.setConnectTimeout(45000);
			connection.setReadTimeout(45000);
			connection.setDoOutput(true);
			connection.setRequestMethod(requestType);
			
			if (postData != null) {
				connection.setRequestProperty("Content-type", "application/json; charset=UTF-8");
				connection.setRequestProperty("Content-length", Integer.toString(postData.length));
			}
			// Caller headers are applied after the defaults, so they can override Content-type or
			// Content-length.
			if (headers != null) {
				for (Map.Entry<String, String> header: headers.entrySet()) {
					connection.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			
			if (postData != null) {
				OutputStream out = connection.getOutputStream();
				try {
					out.write(postData);
				} finally {
					out.close();
				}
			}
			
			// getInputStream throws IOException on error statuses, which moves control to the
			// catch below that reads the error body.
			InputStream is = connection.getInputStream();
			if (Main.logger.isTraceEnabled()) {
				StringBuilder responseHeaders = new StringBuilder();
				for (Map.Entry<String, List<String>> e : connection.getHeaderFields().entrySet()) {
					String key = e.getKey();
					for (String s : e.getValue()) {
						responseHeaders.append(String.format("%s: %s\n", key, s));
					}
				}
				Main.logger.trace("HTTP Response headers:\n{}", responseHeaders);
			}
			
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] byteBuf = new byte[4096];
			int nRead;
			try {
				while ((nRead = is.read(byteBuf)) > 0)
					buf.write(byteBuf, 0, nRead);
			} finally {
				is.close();
			}
			String contentType = connection.getContentType();
			// The charset is taken from Content-Type. "application/json; charset=windows-1251"
			// yields the value after "charset=", up to any ';', without quotes. Without it, UTF8 is used.
			int n = contentType == null ? -1 : contentType.indexOf("charset=");
			String charset = "UTF8";
			if (n != -1) charset = contentType.substring(n + 8).split(";")[0].trim().replace("\"", "");
			String response = new String(buf.toByteArray(), charset);
			
			// Bodies over 100 * 1024 characters are logged only in part: a 150,000-character body
			// logs its first 10,240 characters.
			if (response.length() > 100 * 1024) // limit of no debug
				Main.logger.debug("Response (total {} bytes): {}", response.length(), response.substring(0, 10*1024));
			else
				Main.logger.debug("Response: {}", response);
			
			return response;
			
		} catch (UnsupportedEncodingException e) {
			// Caught before IOException because it is a subclass of it; this keeps an unknown
			// charset from being treated as an HTTP error.
			throw e;
		} catch (IOException e) {
			// response HTTP code 400/500
			if (connection != null) {
				// The error body is read byte by byte and decoded as UTF-8 regardless of
				// Content-Type; without an error body the original exception is rethrown.
				int responseCode = connection.getResponseCode();
				InputStream errorStream = connection.getErrorStream();
				
				if (errorStream != null) {
					ByteArrayOutputStream errBuf = new ByteArrayOutputStream();
					try {
						for (int b = 0; (b = errorStream.read()) != -1; )
							errBuf.write(b);
					} finally {
						errorStream.close();
					}
					Main.logger.debug("Server response HTTP {}:\n {}", responseCode, new String(
							errBuf.toByteArray(), "UTF-8"));
					return  new String(errBuf.toByteArray(), "UTF-8");
				}
			}
			throw e;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
	
	public static Object sendRequest(String host, String command, 
			String params, Object requestData, Map<String, String> headers, String requestType) throws IOException {
		// Joins host, command and params with no separator, so each part must carry its own slash
		// or '?'.
		String commandUrl = host + command + "" + params;
		return sendRequest(commandUrl, requestData, headers, requestType);
	}
}
