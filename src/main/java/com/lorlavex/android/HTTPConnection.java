package com.lorlavex.android;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URI;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Wraps one GET request for a fixed URL. The constructor already runs it once to read the size,
 * and every getter sends the request again.
 */
public class HTTPConnection {

	private final static int __CONTINUE__ = 100;
	private final static int __OK__ = 200;
	private final static int __UNAUTHO__ = 401;
	private final static int __BAD__ = 400;
	private final static int __NOTFOUND__ = 404;

	// Set Time Out
	private final static int TIMEOUT_SOCKET = 5000;// milliseconds
	private final static int TIMEOUT_CONNECTION = 5000;// milliseconds

	private HttpClient mHttpClient = null;
	private int RECEIVEBUFFERSIZE = 600 * 1024;

	public int total = 0;

	HttpGet mHttpGet;
	String mUrl;

	/**
	 * If the URL does not parse, this returns early and leaves mHttpGet and mHttpClient null.
	 * Every later call then fails inside its catch and returns null, 0 or an empty result.
	 */
	public HTTPConnection(String url) {

		mUrl = url;

		URI _url = null;
		try {
			_url = new URI(url);

		} catch (Exception e) {
			System.out.println("Error url:" + e.toString());
			return;
		}

		if (mHttpGet == null) {
			mHttpGet = new HttpGet(_url);

			String userAgent = System.getProperty("http.agent");
			mHttpGet.setHeader("user-agent", userAgent);
		}

		mHttpGet.setURI(_url);

		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_CONNECTION);
		HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_SOCKET);

		if (mHttpClient == null) {
			mHttpClient = new DefaultHttpClient(httpParameters);
			mHttpClient.getParams().setParameter("http.useragent",
					System.getProperty("http.agent"));
		}

		// This is the Content-Length of a full GET. It is -1 when the server sends no length and 0
		// when the request fails.
		total = getSize();
	}

	/**
	 * Set time for connection
	 * 
	 * @param timeConnect
	 *            connection timeout in milliseconds
	 * @param timeSocket
	 *            socket timeout in milliseconds
	 */

	public void setTimeoutConnection(int timeConnect, int timeSocket) {
		// Set the timeout in milliseconds until a connection is established.
		// The default value is zero, that means the timeout is not used.

		mHttpClient = null;

		HttpParams httpParameters = new BasicHttpParams();
		// Set the default socket timeout (SO_TIMEOUT)
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeConnect);
		HttpConnectionParams.setSoTimeout(httpParameters, timeSocket);

		// The new client replaces the one from the constructor, so the "http.useragent" parameter
		// set there is no longer applied. The timeouts only affect requests made after this call.
		mHttpClient = new DefaultHttpClient(httpParameters);
	}

	/**
	 * Results returned from server. It will return InputStream
	 * 
	 * @param nothing
	 * @return InputStream
	 */
	@SuppressLint("NewApi")
	public InputStream getContent() {

		InputStream is = null;

		try {

			CookieManager manager = new CookieManager();
			CookieHandler.setDefault(manager);

			BasicCookieStore cookieStore = new BasicCookieStore();
			
			HttpContext httpContext = new BasicHttpContext();
	        httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

			// Each call sends mHttpGet again. The caller owns the returned stream and must close
			// it. Any failure gives null.
			HttpResponse response = mHttpClient.execute(mHttpGet);

			is = response.getEntity().getContent();
		} catch (Exception e) {
		}

		return is;
	}

	public String getString() {
		String result = "";

		try {
			HttpResponse execute = mHttpClient.execute(mHttpGet);
			HttpEntity httpEntity = execute.getEntity();
			if (httpEntity != null) {
				result = EntityUtils.toString(httpEntity);
			}
		} catch (Exception e) {
			result = null;
		}

		return result;
	}

	/**
	 * get size of file
	 * 
	 * @param
	 * @return size
	 */
	public int getSize() {

		int result = 0;
		try {
			HttpResponse execute = mHttpClient.execute(mHttpGet);
			HttpEntity httpEntity = execute.getEntity();
			if (httpEntity != null) {

				// getContentLength returns a long; Math.round widens it to float and returns an
				// int.
				result = Math.round(httpEntity.getContentLength());
				httpEntity.consumeContent();
			}
		} catch (Exception e) {
			result = 0;
		}

		return result;
	}

	/**
	 * After getting the InputStream, it will be converted to array byte
	 * 
	 * @param nothing
	 * @return byte array
	 */

	public byte[] getArrByteContent() {
		InputStream is = null;

		int count = 0;
		// Makes up to 3 attempts, because getContent reports failure only as null. If all attempts
		// fail, the read below throws and the method returns null.
		do {
			is = this.getContent();
			count++;
		} while (is == null && count < 3);

		try {
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			// The buffer is 600 * 1024 = 614,400 bytes and is allocated on each call.
			byte[] abInBuffer = new byte[RECEIVEBUFFERSIZE];
			int nBytesRead = 0;
			while (nBytesRead != -1) {
				nBytesRead = is.read(abInBuffer, 0, RECEIVEBUFFERSIZE);
				if (nBytesRead != -1) {
					bao.write(abInBuffer, 0, nBytesRead);
				}
			}
			byte[] byteArray = bao.toByteArray();
			is.close();

			return byteArray;
		} catch (Exception e) {
			System.out.println("errrrrrrrrrr" + e.toString());
		}

		return null;
	}

	/**
	 * After getting the InputStream, it will be converted to String
	 * 
	 * @param nothing
	 * @return data
	 */
	public String getStringContent() {
		String data = null;
		InputStream is = null;

		// Makes up to 4 attempts. If all fail, the read throws and null is returned.
		int count = 0;
		do {
			is = this.getContent();
			count++;
		} while (is == null && count < 4);

		try {
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			byte[] abInBuffer = new byte[RECEIVEBUFFERSIZE];
			int nBytesRead = 0;
			while (nBytesRead != -1) {
				nBytesRead = is.read(abInBuffer, 0, RECEIVEBUFFERSIZE);
				if (nBytesRead != -1) {
					bao.write(abInBuffer, 0, nBytesRead);
				}
			}
			byte[] byteArray = bao.toByteArray();

			// A body of fewer than 3 bytes makes these index checks throw, so an empty response
			// returns null. "UTF-16" reads the FE FF or FF FE byte order mark to choose
			// endianness.
			if (byteArray[0] == 0x0 && byteArray[1] == 0x0
					&& byteArray[2] == (byte) 0xFE && byteArray[3] == (byte) 0xFF) {
				data = new String(byteArray, "UTF-32");
			} else if (byteArray[0] == (byte) 0xFF && byteArray[1] == (byte) 0xFE
					&& byteArray[2] == 0x0 && byteArray[3] == 0x0) {
				data = new String(byteArray, "UTF-32");
			} else if (byteArray[0] == (byte) 0xEF && byteArray[1] == (byte) 0xBB
					&& byteArray[2] == (byte) 0xBF) {
				data = new String(byteArray, "UTF-8");
			} else if (byteArray[0] == (byte) 0xFE && byteArray[1] == (byte) 0xFF) {
				data = new String(byteArray, "UTF-16");
			} else if (byteArray[0] == (byte) 0xFF && byteArray[1] == (byte) 0xFE) {
				data = new String(byteArray, "UTF-16");
			} else {
				// With no byte order mark, the platform default charset is used.
				data = new String(byteArray);
			}
			is.close();
		} catch (Exception e) {
			System.out.println("errrrrrrrrrr" + e.toString());
			data = null;
		}

		return data;
	}

	/**
	 * Convert InputStream to String in specified encoding format
	 * 
	 * @param is
	 *            (InputStream)
	 * @param cs
	 *            (The encoding format required)
	 * @param size
	 *            (buffer size of the reader)
	 * @return result (the stream content, line by line)
	 */
	public static String convertStreamToString(InputStream is, String cs,
			int size) {
		/*
		 * To convert the InputStream to String we use the
		 * BufferedReader.readLine() method. We iterate until the BufferedReader
		 * return null which means there's no more data to read. Each line will
		 * appended to a StringBuilder and returned as String.
		 */

		StringBuilder sb = new StringBuilder();

		// Every line, including the last, gets "\n" appended, so CR LF endings come back as LF. If
		// cs is not a supported charset, the reader constructor throws and an empty string is
		// returned.
		try {
			String sr = null;
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is, cs), size);

			try {
				while ((sr = reader.readLine()) != null) {
					sb.append(sr + "\n");
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			Log.e("Exception", "Exception found in convertStreanToString Utilities.java: " + e.toString());
		}
		return sb.toString();

	}

	/**
	 * Convert InputStream to String in default encoding format (utf-8)
	 * 
	 * @param is
	 *            (InputStream)
	 * @return result (the stream content, line by line)
	 */
	public static String convertStreamToString(InputStream is) {
		/*
		 * To convert the InputStream to String we use the
		 * BufferedReader.readLine() method. We iterate until the BufferedReader
		 * return null which means there's no more data to read. Each line will
		 * appended to a StringBuilder and returned as String.
		 */

		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		// The default charset is used here. The stream is closed even when reading fails, and
		// whatever was read so far is returned.
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * Send data to specified server
	 * 
	 * @param nameValuePairs
	 *            (Dữ liệu cần gửi)
	 * @param url
	 *            (Mục tiêu)
	 * @return String (result from server)
	 */

	private static HttpResponse		response;
	/**
	 * These static fields are shared by all instances, so concurrent SendData calls overwrite each
	 * other's values.
	 */
	private static HttpEntity			entity;
	private static InputStream			instream;

	/**
	 * Returns the body only for status 200. For any other status, or on any exception, it returns
	 * null.
	 */
	public String SendData(String url, List<NameValuePair> nameValuePairs) {

		HttpPost requestPost = new HttpPost(url);
		String response_from_server = null;

		try {

//            Fill in the URL-encoded form data
			
			requestPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

//            Execute our post request
			response = mHttpClient.execute(requestPost);

//			Get the status code back from the server HTTP 200 is good

			if (response.getStatusLine().getStatusCode() == __OK__) {

				//  The HTTP response was OK Do what you want to using the response

				entity = response.getEntity();
				instream = entity.getContent();

				response_from_server = convertStreamToString(instream);

				instream.close();

			} else {
				Log.d("Checked", "Status not 200. ConnectionManagement.java - nameValuePairs");
				response.getEntity().consumeContent();

			}

		} catch (Exception e) {

			Log.w("Exception", "Found exceptiion in ConnectionManagement.java: "
					+ e.toString());
			
		}

		return response_from_server;
	}

}
