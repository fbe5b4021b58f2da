/*
 * Wraps one high-performance Wi-Fi lock, taken from the system Wi-Fi service, behind a lazily
 * created shared instance. getInstance builds it once from the first Context passed and ignores
 * later ones, and acquireLock and releaseLock synchronize on that instance.
 */
package util;

import android.content.Context;
import android.net.wifi.WifiManager;

import app.handoff2.TextHelper;
import app.handoff11.AppLogger;

public final class WifiLockManager
{
	public static final String logTag = TextHelper.appendSimpleName(WifiLockManager.class, TextHelper.startBuilder("Handoff - "));
	public static volatile WifiLockManager instance;
	public WifiManager wifiManager;
	public WifiManager.WifiLock wifiLock;


	public WifiLockManager(Context context)
	{
		AppLogger.info(logTag, "enter WifiLockManager constructor.");
		Object o = context.getSystemService("wifi");
		if(o instanceof WifiManager)
		{
			wifiManager = (WifiManager)o;
		}
		synchronized(this)
		{
			// If the Wi-Fi service was not obtained, wifiLock stays null; acquireLock would then
			// throw NullPointerException, while releaseLock does nothing.
			if(wifiManager != null)
			{
				wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,
						"WifiLockManager");
				AppLogger.info(logTag, "create wifi lock.");
			}
		}
	}

	public static synchronized WifiLockManager getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new WifiLockManager(context);
		}
		return instance;
	}

	public final synchronized void acquireLock()
	{
		wifiLock.acquire();
		AppLogger.info(logTag, "acquire wifi lock.");
	}

	public final synchronized void releaseLock()
	{
		// Checking isHeld first means no release is attempted without a matching acquire.
		if(wifiLock != null && wifiLock.isHeld())
		{
			try
			{
				wifiLock.release();
				AppLogger.info(logTag, "release wifi lock.");
			}
			catch (IllegalArgumentException | IndexOutOfBoundsException e)
			{
				AppLogger.error(logTag, "releaseWifiLock");
			}
		}
	}
}
