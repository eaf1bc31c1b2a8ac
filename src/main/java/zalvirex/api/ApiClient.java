/*
 * Sends HTTP GET requests with custom headers and parses the response body as a JSON object, and
 * also stores JSON text in app-private files and reads it back. Each of the three request methods
 * follows the same path: open a connection, set timeouts and headers, check the status code, pass
 * the body to readStream, then parse it. Any failure returns null instead of throwing. Header
 * values for the device hash and user come from static AppConfig fields, so those must be set
 * before the matching request is sent.
 */
package zalvirex.api;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {

	public ApiClient() {
	}

	/**
	 * Sends the token in the Access-Token header along with the team selector and device hash.
	 * Returns null for any status other than 200 or 401, an empty body, a malformed URL, a
	 * timeout, or an I/O or JSON error.
	 */
	public JSONObject requestWithToken(String urlString, String teamSelector, String tokenId) {
		URL url;
		HttpURLConnection urlConnection = null;
		
		try {
			url = new URL(urlString);
			urlConnection = (HttpURLConnection) url.openConnection();
			// Timeouts are in milliseconds: 20 s to connect and 14 s between reads; when one
			// expires, the SocketTimeoutException is caught below.
			urlConnection.setConnectTimeout(20000);
			urlConnection.setReadTimeout(14000);
			// Turning caches off makes each call fetch a fresh response from the server.
			urlConnection.setUseCaches(false);
			urlConnection.setRequestProperty("User-Agent", "ExampleClient");
			urlConnection.setRequestProperty("Team-Selector", teamSelector);
			urlConnection.setRequestProperty("Hashed-ID", AppConfig.hashedDeviceId);
			urlConnection.setRequestProperty("Access-Token", tokenId);

			int code = urlConnection.getResponseCode();
			// The body is read only for 200 and 401; every other code returns null without
			// reading.
			if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_OK) {
				
				String resp = readStream(new BufferedInputStream(urlConnection.getInputStream()));
				
				// readStream returns an empty string both for an empty body and for a read
				// failure, so both give null here rather than a JSONException.
				if (resp.equals("")) return null;
				
				return new JSONObject(resp);

			}else {
				
				return null;
			}

		} catch (MalformedURLException e) {
			
			return null;
		
		} catch (SocketTimeoutException e) {
			
			return null;
		
		} catch (IOException e) {
		
			return null;
			
		} catch (JSONException e) {
			
			return null;
		
		} finally {
			// finally runs after every return above; the null check covers a URL that failed to
			// parse before any connection was assigned.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

	}

	/**
	 * Same flow as requestWithToken, but with longer timeouts (30 s connect, 24 s read). It sends
	 * the user id and name from AppConfig in place of a token, and it also turns an
	 * OutOfMemoryError on a large body into null.
	 */
	public JSONObject requestUserData(String urlString, String teamSelector) {
		URL url;
		HttpURLConnection urlConnection = null;

		try {
			url = new URL(urlString);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(30000);
			urlConnection.setReadTimeout(24000);
			urlConnection.setUseCaches(false);
			urlConnection.setRequestProperty("User-Agent", "ExampleClient");
			urlConnection.setRequestProperty("Team-Selector", teamSelector);
			urlConnection.setRequestProperty("Hashed-ID", AppConfig.hashedDeviceId);
			urlConnection.setRequestProperty("U-ID", AppConfig.userId);
			urlConnection.setRequestProperty("U-Name", AppConfig.userName);

			int code = urlConnection.getResponseCode();
			if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_OK) {

				String resp = readStream(new BufferedInputStream(urlConnection.getInputStream()));

				if (resp.equals("")) return null;

				return new JSONObject(resp);

			}else {

				return null;
			}

		} catch (MalformedURLException e) {

			return null;

		} catch (SocketTimeoutException e) {

			return null;

		} catch (IOException e) {

			return null;

		} catch (JSONException e) {

			return null;

		} catch (OutOfMemoryError e) {

			return null;

		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

	}

	/**
	 * Sends only the team and ad selectors, with no device hash or token.
	 */
	public JSONObject requestAd(String urlString, String teamSelector, String adSelector) {
		URL url;
		HttpURLConnection urlConnection = null;

		try {
			url = new URL(urlString);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(20000);
			urlConnection.setReadTimeout(14000);
			urlConnection.setUseCaches(false);
			urlConnection.setRequestProperty("User-Agent", "ExampleClient");
			urlConnection.setRequestProperty("Team-Selector", teamSelector);
			urlConnection.setRequestProperty("Ad-Selector", adSelector);

			int code = urlConnection.getResponseCode();
			if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_OK) {

				String resp = readStream(new BufferedInputStream(urlConnection.getInputStream()));

				if (resp.equals("")) return null;

				return new JSONObject(resp);

			}else {

				return null;
			}

		} catch (MalformedURLException e) {

			return null;

		} catch (SocketTimeoutException e) {

			return null;

		} catch (IOException e) {

			return null;

		} catch (JSONException e) {

			return null;

		}  catch (OutOfMemoryError e) {

			return null;

		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

	}

	/**
	 * Joins the lines with no separators, so a body of "{\"a\":" then "1}" on two lines becomes
	 * "{\"a\":1}", which JSON parsing still accepts; any exception or OutOfMemoryError gives an
	 * empty string.
	 */
	private String readStream(InputStream is) throws IOException {
		StringBuilder sb = new StringBuilder();
		BufferedReader r;
		try {
			r = new BufferedReader(new InputStreamReader(is,Charset.forName("UTF-8")));
			for (String line = r.readLine(); line != null; line =r.readLine()){
				sb.append(line);
			}
			if (is!=null) is.close();
			try {
				r.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		} catch (Exception e) {
			return "";
		} catch (OutOfMemoryError e) {
			return "";
		}

		return sb.toString();
	}

	/**
	 * Writes the string's bytes, which on Android use UTF-8 by default and so match loadFromFile's
	 * decoding. MODE_PRIVATE replaces any earlier content of the file. Errors are only printed, so
	 * the caller is never told that a save failed.
	 */
	public void saveToFile(String txtData, Context context, String path) {

		FileOutputStream fos = null;
		try {
			fos = context.openFileOutput(path, Context.MODE_PRIVATE);
			fos.write(txtData.getBytes());
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * A missing file throws FileNotFoundException, an IOException, so the result is null, just as
	 * for unreadable or non-JSON content.
	 */
	public JSONObject loadFromFile(Context context, String path) {
		
		JSONObject txt = null;
		FileInputStream fis = null;
		
		try {
			fis = context.openFileInput(path);
			// The buffer is sized from available() on a local file and filled with a single read
			// call.
			int size = fis.available();
			byte[] buffer = new byte[size];
			fis.read(buffer);
			fis.close();
			txt = new JSONObject(new String(buffer, "UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return txt;
	}
}
