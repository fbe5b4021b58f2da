/*
 * Answers requests from a peer device. Each static method reads the request JSON and builds a
 * result. It wraps the result with BelneVexUtils.wrapResponse, so the reply echoes the request's
 * serial number, device id and method, and then passes it to the shared BelneVexManager instance,
 * over the handoff channel to handoffDeviceId except in exchangeAbility. The methods share the
 * manager's lastSeenTimes map (filled by recordResponse, read by checkPermission), its pair status
 * and its database helper. listTrustDevices and unbindDevice also reach the device auth manager
 * through the connection held by the HandoffDeviceSession singleton.
 */
package belnevex;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.BaseBundle;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.security.deviceauth.HwDeviceAuthManager;

import com.google.zxing.common.BitMatrix;
import app.handoff.session2.HandoffDeviceSession;
import app.handoff2.TextHelper;
import app.projection.ProjectionDefaults;
import app.projection.ProjectionFlags;
import handoff.security.HiChainManager;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.WriterException;
import util.CommUtils;
import util.EmuiUtils;
import util.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.List;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BelneVexHandler
{
	public static final String TAG = TextHelper.appendSimpleName(BelneVexHandler.class, TextHelper.startBuilder("BelneVex-"));

	/**
	 * Replies with result 0 when the requesting device has a last-seen time recorded by
	 * recordResponse, and 1 otherwise.
	 */
	public static void checkPermission(JSONObject request, String handoffDeviceId)
	{
		try
		{
			String deviceId = request.optString("request_device_id", null);
			String managerTag = BelneVexManager.LOG_TAG;
			int result;
			if (BelneVexManager.Holder.instance.lastSeenTimes.get(deviceId) != null)
				result = 0;
			else
				result = 1;
			JSONObject resultJson = new JSONObject();
			resultJson.put("deviceId", deviceId);
			resultJson.put("result", result);
			JSONObject response = BelneVexUtils.wrapResponse(request, resultJson);
			BelneVexManager.Holder.instance.sendByHandOff(handoffDeviceId, response);
		}
		catch (JSONException e)
		{
			String tag = BelneVexHandler.TAG;
			Log.e(tag, "Occur json error when check permission.");
		}
	}

	/**
	 * Adds this device's UDID (empty string if unreadable) and the fixed ability "photo" under
	 * "result" in the request object itself. It then forwards that changed request through
	 * sendByHiCom to the requester's id rather than over the handoff path.
	 */
	public static void exchangeAbility(JSONObject request, String handoffDeviceId)
	{
		JSONObject abilityJson = new JSONObject();
		try
		{
			abilityJson.put("deviceId", BelneVexUtils.getUdid().orElse(""));
			abilityJson.put("deviceAbility", "photo");
			request.put("result", abilityJson);
			String managerTag = BelneVexManager.LOG_TAG;
			BelneVexManager.Holder.instance.sendByHiCom(request.optString("request_device_id"), "requestFromBelnevex", handoffDeviceId, request);
		}
		catch (JSONException e)
		{
			String tag = BelneVexHandler.TAG;
			Log.e(tag, "Occur json error when exchange ability.");
		}
	}

	/**
	 * Replies with the trusted peers, each with its stored name and type. The array holds a single
	 * -1 instead of device objects when the session is not connected, the connection is not
	 * initialized, there is no auth manager or the peer list is null.
	 */
	public static void listTrustDevices(JSONObject request, String handoffDeviceId)
	{
		String sessionTag = HandoffDeviceSession.TAG;
		HandoffDeviceSession session = HandoffDeviceSession.InstanceHolder.instance;
		Optional trustPeers;
		if (!session.isConnected)
		{
			trustPeers = Optional.empty();
		}
		else
		{
			HiChainManager hiChainConn = session.hiChainConn;
			LogUtils.logInfo("Handoff-HiChainManager", "Get all trust devices ...");
			if (!hiChainConn.initialized)
			{
				Log.e("Handoff-HiChainManager", "Check device is trust, do not connect hiChainService");
				trustPeers = Optional.empty();
			}
			else
			{
				HwDeviceAuthManager authManager = hiChainConn.authManager;
				if (authManager == null)
				{
					Log.w("Handoff-HiChainManager", "Device auth manager is null.");
					trustPeers = Optional.empty();
				}
				else
				{
					// ofNullable sends a null peer list into the same -1 branch as the unavailable
					// cases.
					trustPeers = Optional.ofNullable(authManager.listTrustPeers(null, hiChainConn.serviceType, null, hiChainConn.peerType, true));
				}
			}
		}
		List peers = (List) trustPeers.orElse(null);
		JSONArray devices = new JSONArray();
		if (peers == null)
		{
			String tag = BelneVexHandler.TAG;
			Log.w(tag, "Trust device is null.");
			// With only -1 in the array, the receiver can tell an unreadable trust list from an
			// empty one, which arrives as an empty array.
			devices.put(-1);
		}
		else
		{
			for (String peer : (List<String>) peers)
			{
				// Peer ids arrive as hex text. They are turned back into bytes and read as UTF-8,
				// and the result is the device id used for the name lookup, the database query and
				// the pair status.
				String deviceId = CommUtils.bytesToUtf8String(CommUtils.hexStringToBytes(peer));
				JSONObject deviceJson = new JSONObject();
				try
				{
					deviceJson.put("deviceId", deviceId);
					String managerTag = BelneVexManager.LOG_TAG;
					String deviceName = BelneVexManager.Holder.instance.queryDeviceName(deviceId);
					Cursor cursor = (Cursor) BelneVexManager.Holder.instance.dbHelper.queryDevices(new String[] { "device_type" }, new String[] { deviceId }).orElse(null);
					// The value 14 stays when no row is found. When there are several rows, the
					// last one read wins.
					int deviceType = 14;
					if (cursor != null)
					{
						int columnIndex = cursor.getColumnIndex("device_type");
						while (cursor.moveToNext())
							deviceType = cursor.getInt(columnIndex);
						cursor.close();
					}
					// A peer without a stored name is neither added to the reply nor marked
					// paired, because continue skips both steps below.
					if (TextUtils.isEmpty(deviceName))
					{
						String tag = BelneVexHandler.TAG;
						Log.w(tag, "Device name is empty.");
						continue;
					}
					deviceJson.put("deviceName", deviceName);
					deviceJson.put("deviceType", deviceType);
				}
				catch (JSONException e)
				{
					String tag = BelneVexHandler.TAG;
					Log.e(tag, "Occur json error when get all trust devices.");
				}
				devices.put(deviceJson);
				String managerTag = BelneVexManager.LOG_TAG;
				BelneVexManager.Holder.instance.setPairStatus(deviceId, true);
			}
		}
		JSONObject response = BelneVexUtils.wrapResponse(request, devices);
		String managerTag = BelneVexManager.LOG_TAG;
		BelneVexManager.Holder.instance.sendByHandOff(handoffDeviceId, response);
	}

	public static void sendQrCode(JSONObject request, String handoffDeviceId, Context context)
	{
		String utilsTag = BelneVexUtils.TAG;
		String qrImage = "";
		Optional qrCode;
		if (context == null)
		{
			qrCode = Optional.empty();
		}
		else
		{
			BaseBundle bundle = new Bundle();
			String udid = BelneVexUtils.getUdid().isPresent() ? BelneVexUtils.getUdid().get() : "";
			String query;
			try
			{
				// generatePinCode also stores the PIN in BelneVexUtils.pinCode, so each QR request
				// replaces the previous code. The name is URL-encoded twice, so a space becomes +
				// and then %2B.
				query = "?devid=" + udid + "&pin=" + BelneVexUtils.generatePinCode() + "&modeltype=00000A&version=" + EmuiUtils.getAppVersionName(context) + "&devname="
						+ URLEncoder.encode(URLEncoder.encode(BelneVexUtils.getDeviceName(), "utf-8"), "utf-8");
			}
			catch (UnsupportedEncodingException e)
			{
				String tag = BelneVexUtils.TAG;
				Log.e(tag, "Get QR connect failed.");
				query = "";
			}
			// If encoding failed, the query is empty and the bare scheme still gets a QR code.
			bundle.putString("ENCODE_DATA", "tv://mediacenter" + query);
			Object data = bundle.get("ENCODE_DATA");
			String content;
			if (data instanceof String)
				content = (String) data;
			else
				content = null;
			if (TextUtils.isEmpty(content))
			{
				String tag = BelneVexUtils.TAG;
				Log.e(tag, "Get QR code failed, content is null.");
				qrCode = Optional.ofNullable(null);
			}
			else
			{
				int defaultValue = ProjectionDefaults.DEFAULT_MODE;
				int defaultFlag = ProjectionFlags.FLAG_NONE;
				// The side is 900 px on one specific board platform and 600 px elsewhere. The same
				// value sizes both the encoder output and the bitmap.
				int size = "honghu-ntts".equals(SystemPropertiesEx.get("ro.board.platform", "")) ? 900 : 600;
				if (TextUtils.isEmpty(content))
				{
					Log.e("l", "Generate QR code failed, content is null or widthAndHeight is too small.");
					qrCode = Optional.ofNullable(null);
				}
				else
				{
					Bitmap qrBitmap = null;
					try
					{
						Hashtable hints = new Hashtable<>();
						hints.put(EncodeHintType.CHARACTER_SET, StandardCharsets.UTF_8.name());
						// A margin of 1 keeps the quiet zone one module wide.
						hints.put(EncodeHintType.MARGIN, "1");
						BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
						qrBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
						// Pixels are filled row by row at index y * size + x. For size 600 the
						// cell (x=2, y=1) sets pixels[602]. Set cells get one fixed colour and
						// clear cells the other.
						int[] pixels = new int[size * size];
						for (int y = 0; y < size; y++)
						{
							for (int x = 0; x < size; x++)
							{
								pixels[y * size + x] = matrix.get(x, y) ? -16777216 : -1;
							}
						}
						qrBitmap.setPixels(pixels, 0, size, 0, 0, size, size);
					}
					catch (WriterException e)
					{
						qrBitmap = null;
						Log.e("l", "Generate QR code failed.");
					}
					LogUtils.logInfo("l", "Generate QR code.");
					qrCode = Optional.ofNullable(qrBitmap);
				}
			}
		}
		Bitmap bitmap = (Bitmap) qrCode.orElse(null);
		if (bitmap != null)
		{
			try
			{
				String encoded;
				try (ByteArrayOutputStream stream = new ByteArrayOutputStream())
				{
					// PNG ignores the quality value. Base64.DEFAULT inserts line breaks into the
					// text.
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
					encoded = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
				}
				qrImage = encoded;
			}
			catch (OutOfMemoryError | IOException e)
			{
				String tag = BelneVexUtils.TAG;
				Log.e(tag, "Bit map to string error.");
			}
		}
		JSONObject response = BelneVexUtils.wrapResponse(request, qrImage);
		String managerTag = BelneVexManager.LOG_TAG;
		BelneVexManager.Holder.instance.sendByHandOff(handoffDeviceId, response);
	}

	/**
	 * Stores the current time in milliseconds, as a string, under the responding device id, which
	 * checkPermission later tests. A response without an id is stored under the empty string.
	 */
	public static void recordResponse(JSONObject response)
	{
		String deviceId = response.optString("response_device_id", "");
		String managerTag = BelneVexManager.LOG_TAG;
		BelneVexManager.Holder.instance.lastSeenTimes.put(deviceId, String.valueOf(System.currentTimeMillis()));
	}

	/**
	 * When the request has an id, resets the connection's client state (result 0; otherwise -1).
	 * Replies when a handoff device id exists, and otherwise cancels a pending PAKE_SESSION
	 * request. Then it clears the pair status, deletes the device's row, waits and removes the
	 * phone from the manager.
	 */
	public static void unbindDevice(JSONObject request, String handoffDeviceId)
	{
		try
		{
			String deviceId = request.optString("request_device_id", null);
			int result;
			if (deviceId != null)
			{
				String sessionTag = HandoffDeviceSession.TAG;
				HandoffDeviceSession.InstanceHolder.instance.hiChainConn.resetClientState();
				result = 0;
			}
			else
			{
				result = -1;
			}
			if (!TextUtils.isEmpty(handoffDeviceId))
			{
				JSONObject resultJson = new JSONObject();
				resultJson.put("deviceId", deviceId);
				String managerTag = BelneVexManager.LOG_TAG;
				resultJson.put("deviceName", BelneVexManager.Holder.instance.queryDeviceName(deviceId));
				resultJson.put("result", result);
				JSONObject response = BelneVexUtils.wrapResponse(request, resultJson);
				BelneVexManager.Holder.instance.sendByHandOff(handoffDeviceId, response);
			}
			else
			{
				String sessionTag = HandoffDeviceSession.TAG;
				HandoffDeviceSession.InstanceHolder.instance.hiChainConn.authManager.cancelRequest("PAKE_SESSION");
			}
			String managerTag = BelneVexManager.LOG_TAG;
			BelneVexManager.Holder.instance.setPairStatus(deviceId, false);
			BelneVexDbHelper dbHelper = BelneVexManager.Holder.instance.dbHelper;
			String[] whereArgs = { deviceId };
			SQLiteDatabase database = dbHelper.database;
			if (database != null)
				database.delete("t_belnevex_device", "device_id = ?", whereArgs);
			try
			{
				// This 200 ms pause separates the row deletion from removePhone. An interrupt is
				// only logged, and the unbinding continues.
				Thread.sleep(200L);
			}
			catch (InterruptedException e)
			{
				String tag = BelneVexHandler.TAG;
				Log.e(tag, "Unbind device thread sleep exception.");
			}
			BelneVexManager.Holder.instance.removePhone(deviceId);
			LogUtils.logInfo(BelneVexHandler.TAG, "Unbind device end.");
		}
		catch (JSONException e)
		{
			String tag = BelneVexHandler.TAG;
			Log.e(tag, "Occur json error when unbind device on home vision.");
		}
	}
}
