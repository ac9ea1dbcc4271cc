/*
 * Signs request parameters with HMAC-SHA256 and sends them over HTTP, returning the response body
 * as text. makeHttpRequest calls createSign on the caller's list, which joins recent values and
 * passes them through createSignHMAC_SHA256 to hmacDigest, then appends the hex result as a Sign
 * pair and sends the list through one lazily built client.
 */
package com.lorlavex.android;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class JSONParser {
	static String json = "";
	
	public static final String TYPE_HMAC_SHA256 = "HmacSHA256";
	public static final String TYPE_SHA256 = "SHA-256";
	public static final String KEY_DEVICE = "Device";
	public static final String KEY_SIGN = "Sign";
	
	/**
	 * Walks backward from the last pair, skipping names containing "Device[" and widening the
	 * window by one per skip; e.g. pairs a=1, b=2, c=3 give "321", because i reaches -1 before the
	 * window limit.
	 */
	public static String createSign(List<NameValuePair> nameValuePairs) {
		String rsSign = "";
		int offset = 0;
		// Concatenates the values of the last four non-device parameters in reverse order
		for (int i = nameValuePairs.size() - 1; i + offset >= nameValuePairs
				.size() - 4 && i >= 0; --i) {
			if (nameValuePairs.get(i).getName().contains(KEY_DEVICE + "[")) {
				++offset;
				continue;
			}
			rsSign += nameValuePairs.get(i).getValue();
		}
		
		// An empty list signs an empty message with this key.
		return createSignHMAC_SHA256(rsSign, "HMAC_KEY_PLACEHOLDER");
	}
	
	public static String createSignHMAC_SHA256(String msg, String keyString) {
		return hmacDigest(msg, keyString, TYPE_HMAC_SHA256);
	}
	
	public static String hmacDigest(String msg, String keyString,
			String algo)
	{
		String digest = null;
		try {
			// Any of the caught exceptions are swallowed, so callers receive null instead of an
			// error.
			SecretKeySpec key = new SecretKeySpec(keyString.getBytes("UTF-8"), algo);
			Mac mac = Mac.getInstance(algo);
			mac.init(key);

			byte[] bytes = mac.doFinal(msg.getBytes("UTF-8"));

			StringBuffer hash = new StringBuffer();
			for (int i = 0; i < bytes.length; i++) {
				// Masking with 0xFF maps a signed byte to 0..255, and the zero pad keeps two
				// digits per byte, e.g. 0x0A gives "0a", so a SHA-256 tag yields 64 characters.
				String hex = Integer.toHexString(0xFF & bytes[i]);
				if (hex.length() == 1) {
					hash.append('0');
				}
				hash.append(hex);
			}
			digest = hash.toString();
		} catch (UnsupportedEncodingException | InvalidKeyException | NoSuchAlgorithmException e) {}
		return digest;
	}

	HttpClient client;
	/**
	 * One client is created lazily per JSONParser, with 3000 ms connect and socket timeouts.
	 */
	public HttpClient getClient(){
		if(client==null) {
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
			HttpConnectionParams.setSoTimeout(httpParams, 3000);
			client = new DefaultHttpClient(httpParams);
		}
		return client;
	}

	@SuppressWarnings("deprecation")
	public String makeHttpRequest(String url, String method, List<NameValuePair> params) {

		String temp=null;
		try {
			// The signature is computed before the Sign pair is added, so it never covers itself;
			// the caller's list is changed and must support add.
			params.add(new BasicNameValuePair(KEY_SIGN, createSign(params)));
			
			if ("POST".equals(method)) {
				HttpPost request = new HttpPost(url);
				HttpClient httpClient = getClient();
				request.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
				request.setHeader("User-Agent", System.getProperty("http.agent"));
				HttpResponse response = httpClient.execute(request);

				HttpEntity httpEntity = response.getEntity();
				temp = EntityUtils.toString(httpEntity);

			} else if("GET".equals(method)){
				// request method is GET
				HttpClient httpClient = getClient();
				// Set on the shared client, this user agent stays in effect for later requests
				// through it.
				httpClient.getParams().setParameter("http.useragent",
						System.getProperty("http.agent"));

				String paramString = URLEncodedUtils.format(params, "utf-8");
				// For GET the signed pairs, Sign included, travel in the query string.
				url += "?" + paramString;
				HttpGet httpGet = new HttpGet(url);
				
				HttpResponse response = httpClient.execute(httpGet);

				HttpEntity httpEntity = response.getEntity();
				temp = EntityUtils.toString(httpEntity);

			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null results when any step throws or method is neither "POST" nor "GET".
		return temp;
	}
}
