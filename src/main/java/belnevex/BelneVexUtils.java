/*
 * Static helpers for the BelneVex exchange. They build and read the JSON reply envelopes and the
 * UDID objects, generate the pairing PIN, and read this device's name and UDID. The masking
 * helpers shorten paths and ids for logs. wrapResponse copies the envelope fields from a request
 * into buildResponse, and generatePinCode keeps its latest result in the shared pinCode field.
 */
package belnevex;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;
import android.util.Log;

import com.huawei.android.os.BuildEx;
import com.huawei.pcassistant.common.OneHopApplication;

import app.handoff2.TextHelper;
import app.projection.ProjectionFlags;
import app.device.HandoffUtils;
import util.CommUtils;
import util.LogUtils;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Optional;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public final class BelneVexUtils
{
	public static final String TAG = TextHelper.appendSimpleName(BelneVexUtils.class, TextHelper.startBuilder("BelneVex-"));
	/**
	 * Holds the last generated PIN. It keeps its previous value, initially empty, when generation
	 * fails.
	 */
	public static String pinCode = "";

	public static String buildDeviceIdJson(String udid)
	{
		JSONObject deviceIdJson = new JSONObject();
		try
		{
			deviceIdJson.put("UDID", udid);
		}
		catch (JSONException e)
		{
			String tag = BelneVexUtils.TAG;
			Log.e(tag, "Occur json error when build device id json object.");
		}
		return deviceIdJson.toString();
	}

	/**
	 * On a JSON error the fields already added stay and the object is still returned.
	 */
	public static <T> JSONObject buildResponse(String serialNumber, String responseDeviceId, int responseMethodName, T responseData)
	{
		JSONObject response = new JSONObject();
		try
		{
			response.put("serial_number", serialNumber);
			response.put("response_device_id", responseDeviceId);
			response.put("response_method_name", responseMethodName);
			// org.json removes the key when the value is null rather than storing a null.
			response.put("response_method_value", responseData);
		}
		catch (JSONException e)
		{
			String tag = BelneVexUtils.TAG;
			Log.e(tag, "Occur json error when build json object.");
		}
		return response;
	}

	/**
	 * Missing request fields fall back to an empty serial number, an empty id and method -1. The
	 * request's device id becomes response_device_id, so the reply names the requester.
	 */
	public static <T> JSONObject wrapResponse(JSONObject jsonObject, T responseData)
	{
		return buildResponse(jsonObject.optString("serial_number", ""), jsonObject.optString("request_device_id", ""), jsonObject.optInt("request_method_name", -1), responseData);
	}

	/**
	 * Returns the UDID field, or an empty string when it is absent or the text is not valid JSON.
	 */
	public static String parseDeviceIdJson(String json)
	{
		String udid = "";
		try
		{
			JSONObject deviceIdJson = new JSONObject(json);
			if (deviceIdJson.has("UDID"))
				udid = deviceIdJson.getString("UDID");
		}
		catch (JSONException e)
		{
			String tag = BelneVexUtils.TAG;
			Log.e(tag, "Occur json error when decode device id json object.");
		}
		return udid;
	}

	public static String generatePinCode()
	{
		try
		{
			// Each of the six digits comes from nextInt(10), so leading zeros are kept, as in
			// "042917".
			Random random = SecureRandom.getInstance("SHA1PRNG");
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < 6; i++)
			{
				builder.append(random.nextInt(10));
			}
			pinCode = builder.toString();
			LogUtils.logInfo(BelneVexUtils.TAG, "Generate pin code.");
		}
		catch (NoSuchAlgorithmException e)
		{
			String tag = BelneVexUtils.TAG;
			Log.e(tag, "Generate pin code failed.");
		}
		return pinCode;
	}

	public static String getDeviceName()
	{
		int defaultFlag = ProjectionFlags.FLAG_NONE;
		boolean permitted = true;
		// From API level 31, reading the adapter name needs the BLUETOOTH_CONNECT permission.
		// Below that level the check is skipped.
		if (Build.VERSION.SDK_INT >= 31)
		{
			ArrayList prefixes = CommUtils.allowedPathPrefixes;
			permitted = HandoffUtils.checkSelfPermission(OneHopApplication.themeContext, "android.permission.BLUETOOTH_CONNECT") == 0;
		}
		if (!permitted)
		{
			String tag = BelneVexUtils.TAG;
			Log.e(tag, "Get device name failed, the BlueTooth permission is missing.");
			return "";
		}
		return BluetoothAdapter.getDefaultAdapter().getName();
	}

	/**
	 * Keeps the first 3 and last 7 characters joined by #, so "/storage/emulated/0/DCIM" becomes
	 * "/st#/0/DCIM". Paths shorter than 10 characters give an empty string.
	 */
	public static String maskDirPath(String dirPath)
	{
		if (TextUtils.isEmpty(dirPath))
		{
			String tag = BelneVexUtils.TAG;
			Log.e(tag, "Get mask dirPath error. dirPath is empty.");
			return "";
		}
		if (dirPath.length() < 10)
		{
			String tag = BelneVexUtils.TAG;
			Log.e(tag, "Get mask dirPath error. dirPath's length is invalid.");
			return "";
		}
		String head = dirPath.substring(0, 3);
		String tail = dirPath.substring(dirPath.length() - 7);
		return head + "#" + tail;
	}

	/**
	 * Keeps the first five characters and appends five asterisks, so "ABCDEFGH" becomes
	 * "ABCDE*****". Ids of five characters or fewer give an empty string.
	 */
	public static String maskUdid(String udid)
	{
		if (TextUtils.isEmpty(udid))
		{
			String tag = BelneVexUtils.TAG;
			Log.e(tag, "Get mask udId error. UdId is empty.");
			return "";
		}
		if (udid.length() <= 5)
		{
			String tag = BelneVexUtils.TAG;
			Log.e(tag, "Get mask udId error. UdId's length is invalid.");
			return "";
		}
		String head = udid.substring(0, 5);
		return head + "*****";
	}

	/**
	 * Empty when reading the UDID throws AndroidRuntimeException or SecurityException, or when it
	 * returns null.
	 */
	public static Optional<String> getUdid()
	{
		String udid;
		try
		{
			udid = BuildEx.getHarmonyUDID();
		}
		catch (AndroidRuntimeException e)
		{
			String tag = BelneVexUtils.TAG;
			Log.e(tag, "AndroidRuntimeException happened when get udId.");
			udid = null;
		}
		catch (SecurityException e)
		{
			String tag = BelneVexUtils.TAG;
			Log.e(tag, "Get udId failed, permission denied.");
			udid = null;
		}
		return Optional.ofNullable(udid);
	}
}
