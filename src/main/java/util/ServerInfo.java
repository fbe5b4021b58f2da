/*
 * Mutable record of a server's integer IP address and port plus a configured flag. setServer fills
 * all three and reset clears them, and the constructor calls reset so a new instance starts
 * unconfigured.
 */
package util;

import android.util.Log;

import app.handoff2.TextHelper;

public final class ServerInfo
{

	public int ipAddress;

	public int port;

	public boolean configured = false;
	private static final String logTag = "Handoff - ServerInfo";

	public ServerInfo()
	{
		reset();
	}

	/**
	 * A port of zero or below is logged and returned as 0.
	 */
	public final int getServerPort()
	{
		if (port <= 0)
		{
			Log.w(logTag, TextHelper.startBuilder("getServerPortStr: invalid server port value:").append(port).toString());
			return 0;
		}
		return port;
	}

	public final void setServer(int ipNumber, int portNum)
	{
		ipAddress = ipNumber;
		port = portNum;
		configured = true;
	}

	public final boolean isConfigured()
	{
		LogUtils.checkModuleLoggable(logTag);
		return configured;
	}

	public final void reset()
	{
		configured = false;
		ipAddress = 0;
		port = 0;
	}

	public final String getServerIp()
	{
		return CommUtils.ipIntToString(ipAddress);
	}
}
