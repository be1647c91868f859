/*
 * Authenticates the app against a remote server and keeps the resulting serial number in a static
 * field and in private SharedPreferences. authenticate sends a GET carrying the package name and
 * current time as headers, passes a 200 body to parseAuthResponse, and on an I/O or JSON failure
 * falls back to loadSerialNumber. A success status saves the serial through saveSerialNumber,
 * while a rejected status or a non-200 code erases it through clearSerialNumber, so a later
 * offline fallback then returns false.
 */
package app.kit;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 包含authenticate() 静态方法，它会向认证服务器发送请求，并处理响应
 */
public abstract class AuthManager {

	/**
	 * Null until a successful parse or load; clearSerialNumber resets it to null.
	 */
	public static String serialNumber;

	public static String getSerialNumber() {
		return serialNumber;
	}

	/**
	 * 执行认证流程
	 *
	 * @param context
	 *            Context 对象，用于获取包名作为 deviceId 以及读写偏好设置
	 * @return 认证成功返回 true，否则返回 false；网络或解析出错时回退到本地保存的序列号
	 */
	public static synchronized boolean authenticate(Context context) {
		if (context == null) {
			Log.e("AuthManager", "Context is null.");
			return false;
		}

		HttpURLConnection urlConnection = null;
		BufferedReader reader = null;
		try {
			URL url = new URL("https://auth.example/developer/auth");
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			// Each timeout is 8000 ms, so an unreachable server fails within about 8 s per phase
			// and lands in the IOException fallback.
			urlConnection.setConnectTimeout(8000);
			urlConnection.setReadTimeout(8000);

			// --- 生成并设置请求头 ---
			String packageName = context.getPackageName();
			String currentTimestamp = String.valueOf(System.currentTimeMillis());
			urlConnection.setRequestProperty("deviceId", packageName);
			urlConnection.setRequestProperty("timestamp", currentTimestamp);

			// --- 发起请求并处理响应 ---
			int responseCode = urlConnection.getResponseCode();

			if (responseCode == HttpURLConnection.HTTP_OK) {
				InputStream in = urlConnection.getInputStream();
				StringBuilder response = new StringBuilder();
				reader = new BufferedReader(new InputStreamReader(in));
				String line;
				// readLine drops line breaks, so the body reaches the JSON parser as one joined
				// line.
				while ((line = reader.readLine()) != null) {
					response.append(line);
				}

				return parseAuthResponse(context, response.toString());
			} else {
				Log.e("AuthManager", "Network request failed. Response code: " + responseCode);
				// Any non-200 code counts as a refusal and erases the stored serial, unlike a
				// network error, which keeps it.
				clearSerialNumber(context);
				return false;
			}
		} catch (IOException | JSONException e) {
			Log.e("AuthManager", "An error occurred during network request or parsing.", e);
			return loadSerialNumber(context);
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					Log.e("AuthManager", "Error closing reader.", e);
				}
			}
		}
	}

	public static boolean parseAuthResponse(Context context, String response) throws JSONException {
		JSONObject json = new JSONObject(response);
		String status = json.optString("status");

		// Only the string status 2000 together with a result object counts as success; anything
		// else falls through to the failure path.
		if ("2000".equals(status)) {
			JSONObject result = json.optJSONObject("result");
			if (result != null) {
				// A missing serialNumber does not fail the check; the value is read with optString
				// and stored as is.
				String serialNumber = result.optString("serialNumber");
				Log.d("AuthManager", "Authentication successful.");

				AuthManager.serialNumber = serialNumber;
				saveSerialNumber(context, serialNumber);
				return true;
			}
		}

		Log.w("AuthManager",
				"Authentication failed. Status: " + status + ", Message: " + json.optString("message", "Unknown error"));
		clearSerialNumber(context);
		return false;
	}

	public static void clearSerialNumber(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("KCAuthPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("KCSerialNumber");
		// apply writes asynchronously, while the static field is cleared at once.
		editor.apply();
		serialNumber = null;
	}

	public static void saveSerialNumber(Context context, String serialNumber) {
		SharedPreferences prefs = context.getSharedPreferences("KCAuthPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("KCSerialNumber", serialNumber);
		editor.apply();
	}

	public static boolean loadSerialNumber(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("KCAuthPrefs", Context.MODE_PRIVATE);
		// Returns true only when the key exists; the value is not checked against the server.
		String serialNumber = prefs.getString("KCSerialNumber", null);
		if (serialNumber != null) {
			AuthManager.serialNumber = serialNumber;
			Log.d("AuthManager", "Successfully loaded SerialNumber from persistence.");
			return true;
		} else {
			Log.w("AuthManager", "Failed to load SerialNumber from persistence.");
			return false;
		}
	}
}
