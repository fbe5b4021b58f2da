/*
 * Joins a Wi-Fi P2P group as a client using the credentials in a setup request, finds the IPv4
 * address of the client interface that results, binds a server socket on that address and accepts
 * incoming connections on a background thread. The usual order is: construct, connectWifi, record
 * the interface through onGcInterfaceCreated or refreshConnectionInfo, bindServer,
 * startAcceptThread, and finally stopAccepter to tear everything down. Two static flags let
 * connectWifi wait for the asynchronous removal of a leftover client group. The last client
 * interface name is stored through HandoffManager, where "none" means nothing is left to clean up.
 */
package handoff10;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

import com.huawei.android.net.wifi.WifiManagerEx;
import com.huawei.distributedgw.DistributedGatewayManagerEx;
import com.huawei.pcassistant.adapter.sinkadapter.connection.SinkMessageConsumer;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import app.ble.MessageListener;
import app.handoff15.HandoffManager;
import app.handoff2.TextHelper;
import app.onehop.ThreadExceptionHandler;
import handoff.protocol.ConnWifiP2pSetupRequest;
import handoff.protocol.RemoteServerStatus;
import util.CommUtils;
import util.LogUtils;
import util.WifiP2pHandoffManager;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Optional;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

public final class HandoffWifiAccepter {
   /**
    * Static, so it is shared by every instance: connectWifi sets it true before its wait loop and
    * false when the loop ends, and the loop keeps running only while it stays true.
    */
   public static boolean connectWaiting = true;
   /**
    * Becomes true when the leftover group has been removed, either from GcGroupRemoveListener or
    * at once in removeExistNetwork when nothing is left over; either way it ends connectWifi's
    * wait loop early.
    */
   public static boolean gcGroupRemoved = false;
   public WifiAccepterListener listener = null;
   public WifiP2pManager p2pManager = null;
   public WifiP2pManager.Channel p2pChannel = null;
   public AcceptThread acceptThread = null;
   public MessageListener socketListener = null;
   public ConnWifiP2pSetupRequest connectInfo = null;
   /**
    * The SSID wrapped in double quotes, so it can be compared directly with the group's network
    * name quoted the same way in refreshConnectionInfo. stopAccepter sets it to null, after which
    * onGcInterfaceCreated and requestConnectionInfo no longer treat an interface as belonging to
    * this accepter.
    */
   public String realSsid = null;
   /**
    * The IPv4 address as an int, from CommUtils.strIpToInt; 0 means it is not yet known.
    * serverPort likewise stays 0 until a bind succeeds.
    */
   public int selfGcIp = 0;
   public int serverPort = 0;
   public ServerSocket serverSocket = null;
   public String p2pIfName = null;
   public Context context;
   /**
    * connectWifi sets this to false; releaseHotspot then knows there is a connection to undo even
    * when no interface name was ever recorded.
    */
   public boolean hotspotReleased = true;
   public WifiManager wifiManager;
   public boolean connectedFlag = false;
   public String localDeviceName = null;
   /**
    * Forwards Wi-Fi configuration notifications to the current listener and only logs them while
    * no listener is set.
    */
   public WifiManagerEx.WifiCfgCallback wifiCfgCallback = new WifiManagerEx.WifiCfgCallback() {
      public final void onNotifyWifiCfg(int cfgType, byte[] message) {
         TextHelper.logDebugStringInt("onNotifyWifiCfg cfgType:", cfgType, "HandoffWifiAccepter");
         WifiAccepterListener currentListener = HandoffWifiAccepter.this.listener;
         if (currentListener == null) {
            Log.e("HandoffWifiAccepter", "mP2pListener null.");
         } else {
            currentListener.onNotifyWifiCfg(cfgType, message);
         }
      }
   };

   /**
    * info must be non-null, because its ssid is read right away. The callback registered here is
    * unregistered in stopAccepter.
    */
   public HandoffWifiAccepter(Context context, ConnWifiP2pSetupRequest info, String deviceName) {
      this.context = context;
      Object obj = this.context.getApplicationContext().getSystemService("wifi");
      if (obj instanceof WifiManager) {
         this.wifiManager = (WifiManager)obj;
      }

      this.connectInfo = info;
      // For example, the SSID DIRECT-ab becomes "DIRECT-ab" with the quote characters included.
      this.realSsid = SinkLogHelper.appendTwoStrings(TextHelper.startBuilder("\""), this.connectInfo.ssid, "\"");
      WifiP2pHandoffManager p2pManager = WifiP2pHandoffManager.getInstance(this.context);
      this.p2pManager = p2pManager.manager;
      this.p2pChannel = p2pManager.channel;
      this.localDeviceName = deviceName;
      WifiP2pHandoffManager.registerCfgCallback(this.context, this.wifiCfgCallback);
   }

   /**
    * Asynchronously asks for the current group and picks one of three release consumers depending
    * on the path taken. On the full path, removal of the group is only requested and may still be
    * pending when the callback runs; the IP release happens after the callback. The stored last
    * client interface is cleared only when it names this group's interface.
    */
   public static void removeAllP2PNetworks(final Context context, final ReleaseCallback callback) {
      LogUtils.logInfo("HandoffWifiAccepter", "removeAllP2PNetworks entry...");
      WifiP2pHandoffManager p2pManager = WifiP2pHandoffManager.getInstance(context);
      p2pManager.manager.requestGroupInfo(p2pManager.channel, new WifiP2pManager.GroupInfoListener() {
         public final void onGroupInfoAvailable(WifiP2pGroup group) {
            LogUtils.checkModuleLoggable("HandoffWifiAccepter");
            if (group == null) {
               Log.w("HandoffWifiAccepter", "removeAllP2PNetworks group is null");
               Optional.ofNullable(callback).ifPresent(SinkMessageConsumer.onReleasedA);
            } else {
               String interfaceName = group.getInterface();
               if (interfaceName == null) {
                  Optional.ofNullable(callback).ifPresent(SinkMessageConsumer.onReleasedB);
               } else {
                  HandoffWifiAccepter.removeGcGroup(context, interfaceName);
                  Optional.ofNullable(callback).ifPresent(SinkMessageConsumer.onReleasedC);
                  WifiP2pHandoffManager.releaseIpAddr(interfaceName);
                  String networkName = "\"" + group.getNetworkName() + "\"";
                  LogUtils.logInfo("HandoffWifiAccepter", "removeAllP2PNetworks remove network is " + networkName + ". interfaceName is " + interfaceName);
                  String existGc = HandoffManager.getInstance().getLastGcIface(context);
                  if (existGc != null && interfaceName.equals(existGc)) {
                     HandoffManager.getInstance().setLastGcIface(context, "none");
                  }
               }
            }
         }
      });
   }

   /**
    * A false return means the removal request was not issued; the listener result is only logged.
    */
   public static void removeGcGroup(Context context, final String ifName) {
      LogUtils.logInfo("HandoffWifiAccepter", "removeGcGroup " + ifName);
      if (!WifiP2pHandoffManager.getInstance(context).removeGc(ifName, new WifiP2pManager.ActionListener() {
         public final void onFailure(int reason) {
            Log.w("HandoffWifiAccepter", TextHelper.startBuilder("removeGcGroup call back failure. iface is ").append(ifName).append(" reason ").append(reason).toString());
         }

         public final void onSuccess() {
            SinkLogHelper.appendAndLog(TextHelper.startBuilder("removeGcGroup call back success. iface is "), ifName, "HandoffWifiAccepter");
         }
      }, true)) {
         Log.e("HandoffWifiAccepter", "removeGcNetwork fail");
      }
   }

   /**
    * Does work only while the IP or the port is still 0; once both are set, later calls return the
    * same address and port without rebinding. The address lookup can block for several seconds
    * (see getIpByInterface). Returns a status with responseCode 0, or null when either value is
    * still 0.
    */
   public final RemoteServerStatus bindServer() {
      if (this.selfGcIp == 0 || this.serverPort == 0) {
         boolean gotSelfIp = true;
         if (this.selfGcIp == 0) {
            String selfGcIpStr = this.getIpByInterface(this.p2pIfName);
            if (selfGcIpStr != null && !selfGcIpStr.isEmpty()) {
               LogUtils.logInfo("HandoffWifiAccepter", "success to get self gc's ip");
               this.selfGcIp = CommUtils.strIpToInt(selfGcIpStr);
            } else {
               Log.e("HandoffWifiAccepter", "fail to get self gc's ip.");
               gotSelfIp = false;
            }
         } else {
            Log.e("HandoffWifiAccepter", "already to get self gc's ip");
         }

         if (this.selfGcIp != 0) {
            String selfGcIpstr = CommUtils.ipIntToString(this.selfGcIp);
            int bindConIt = 0;

            // The counter advances only on an exception, so there are at most 20 attempts, and the
            // first successful bind leaves the loop.
            while(bindConIt < 20) {
               try {
                  // Any earlier socket is closed and dropped before each attempt, so a retry never
                  // leaves two sockets bound.
                  if (this.serverSocket != null) {
                     Log.e("HandoffWifiAccepter", "bindServer mServerSocket is already exist, to rebind...");
                     if (!this.serverSocket.isClosed()) {
                        this.serverSocket.close();
                     }

                     this.serverSocket = null;
                  }

                  this.serverSocket = new ServerSocket();
                  // Port 0 lets the OS choose a free ephemeral port; getLocalPort reads back the
                  // port actually chosen.
                  this.serverSocket.bind(new InetSocketAddress(selfGcIpstr, 0));
                  this.serverPort = this.serverSocket.getLocalPort();
                  break;
               } catch (IOException | SecurityException | IllegalArgumentException e) {
                  Log.e("HandoffWifiAccepter", TextHelper.startBuilder("mServerSocket.bind exception. ").append(e.getMessage()).toString());
                  ++bindConIt;
               }
            }
         } else if (gotSelfIp) {
            Log.e("HandoffWifiAccepter", "bindServer mWifiIp is 0!");
         }
      } else {
         LogUtils.checkModuleLoggable("HandoffWifiAccepter");
      }

      RemoteServerStatus remoteServerStatus = null;
      if (this.selfGcIp != 0 && this.serverPort != 0) {
         LogUtils.checkModuleLoggable("HandoffWifiAccepter");
         remoteServerStatus = new RemoteServerStatus();
         remoteServerStatus.responseCode = 0;
         remoteServerStatus.ip = this.selfGcIp;
         remoteServerStatus.port = this.serverPort;
      } else {
         Log.e("HandoffWifiAccepter", "fail to bind server.");
      }

      return remoteServerStatus;
   }

   /**
    * Requires wifiManager to be present and Wi-Fi to be enabled. It builds a newline-separated
    * string of five fields in this order: SSID, GO MAC, passphrase, frequency derived from the
    * channel, and local device name. It removes any leftover client group, waits briefly, then
    * returns the result of connectGc.
    */
   public final boolean connectWifi() {
      if (!this.wifiManager.isWifiEnabled()) {
         Log.e("HandoffWifiAccepter", "connectWifi...wifi disabled.");
         return false;
      } else {
         LogUtils.logInfo("HandoffWifiAccepter", "connectP2pWifi start...");
         // This is set before the null check, so releaseHotspot still runs its cleanup after a
         // call that returns false because connectInfo is missing.
         this.hotspotReleased = false;
         String connectInfoStr = null;
         if (this.connectInfo != null) {
            String connectMacStr = CommUtils.macBytesToString(this.connectInfo.goMac);
            int frequency = CommUtils.channelToFrequency(this.connectInfo.channel);
            connectInfoStr = this.connectInfo.ssid + System.lineSeparator() + connectMacStr + System.lineSeparator() + this.connectInfo.passphrase + System.lineSeparator() + Integer.toString(frequency) + System.lineSeparator() + this.localDeviceName;
         }

         if (connectInfoStr == null) {
            Log.e("HandoffWifiAccepter", "connectP2pWifi null connectInfo");
            return false;
         } else {
            connectWaiting = true;
            gcGroupRemoved = false;
            // When there is nothing to remove, this sets gcGroupRemoved synchronously, so the wait
            // loop below does not sleep at all.
            this.removeExistNetwork();

            try {
               int loopTimes = 0;

               // The loop polls every 50 ms and breaks after the sleep at loopTimes 40, so it
               // sleeps at most 41 times (about 2.05 s). After that the connect proceeds whether
               // or not the removal finished.
               for(; connectWaiting && !gcGroupRemoved; ++loopTimes) {
                  LogUtils.logInfo("HandoffWifiAccepter", "please sleep for waitting GcGroup'Count :" + loopTimes);
                  Thread.sleep(50L);
                  if (loopTimes >= 40) {
                     break;
                  }
               }
            } catch (InterruptedException | IllegalArgumentException | IndexOutOfBoundsException e) {
               Log.e("HandoffWifiAccepter", "wait sleep error" + e.getMessage());
            } finally {
               // Both flags are reset however the wait ended: by removal, by timeout or by an
               // exception.
               connectWaiting = false;
               gcGroupRemoved = false;
            }

            LogUtils.logInfo("HandoffWifiAccepter", TextHelper.startBuilder("HandoffConnectTime Source: [connect wifi] connectWifi time=").append(CommUtils.getElapsedMillis()).toString());
            return WifiP2pHandoffManager.connectGc(this.p2pChannel, connectInfoStr, new ConnectP2pListener(this));
         }
      }
   }

   /**
    * Returns the first IPv4 address on the named interface, or "" when the name is empty or the
    * interface does not exist. While the interface exists but has no IPv4 address yet, it retries
    * up to 133 times with a 30 ms sleep between tries, roughly 4 s in all. An exception uses up a
    * try without sleeping.
    */
   public final String getIpByInterface(String interfaceName) {
      if (interfaceName != null && !interfaceName.isEmpty()) {
         String targetIp = "";
         int tryCount = 0;
         int tryTime;

         while(true) {
            // tryTime is the 1-based number of the current attempt; for example, an address found
            // on the third query logs a try time of 3, and exhausting every try logs 134.
            tryTime = tryCount + 1;
            if (tryCount >= 133) {
               break;
            }

            try {
               NetworkInterface ni = NetworkInterface.getByName(interfaceName);
               if (ni == null) {
                  return targetIp;
               }

               Enumeration<InetAddress> addrs = ni.getInetAddresses();
               int inetAddIndex = 0;

               // The scan stops at the first IPv4 address. inetAddIndex is that address's 1-based
               // position among all the addresses on the interface, IPv6 ones included.
               while(addrs.hasMoreElements()) {
                  InetAddress addr = (InetAddress)addrs.nextElement();
                  if (addr != null && addr instanceof Inet4Address) {
                     targetIp = addr.getHostAddress();
                  }

                  ++inetAddIndex;
                  if (!targetIp.isEmpty()) {
                     LogUtils.logInfo("HandoffWifiAccepter", "getIpByInterface ok, interface name is " + interfaceName + ", index is " + inetAddIndex);
                     break;
                  }
               }

               if (!targetIp.isEmpty()) {
                  LogUtils.checkModuleLoggable("HandoffWifiAccepter");
                  break;
               }

               // Sleeps only when no IPv4 address was found, giving the interface time to get one.
               Thread.sleep(30L);
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
               Log.e("HandoffWifiAccepter", "IllegalArgumentException | IndexOutOfBoundsException fail");
            } catch (IOException e) {
               Log.e("HandoffWifiAccepter", "IOException fail to get info from interface name.");
            } catch (InterruptedException e) {
               Log.e("HandoffWifiAccepter", "InterruptedException fail to get info");
            }

            tryCount = tryTime;
         }

         LogUtils.logInfo("HandoffWifiAccepter", "interface name is " + interfaceName + ", try time is " + tryTime);
         return targetIp;
      } else {
         Log.e("HandoffWifiAccepter", "getIpByInterface interfaceName error.");
         return "";
      }
   }

   /**
    * Runs the blocking address lookup on the shared pool and delivers the result, possibly "", on
    * a pool thread. It always returns true, even when the executor is null or rejects the task; in
    * those cases ipListener is never called.
    */
   public final boolean fetchIpAsync(final WifiAccepterListener ipListener) {
      WifiAccepterThreadPool threadPool = WifiAccepterThreadPool.getInstance();
      Runnable task = new Runnable() {
         public final void run() {
            LogUtils.checkModuleLoggable("HandoffWifiAccepter");
            ipListener.onIpAvailable(HandoffWifiAccepter.this.getIpByInterface(HandoffWifiAccepter.this.p2pIfName));
         }
      };
      synchronized(threadPool) {
         LogUtils.checkModuleLoggable("handoff-WifiAccepterThreadPool");
         ThreadPoolExecutor executor = threadPool.executor;
         if (executor != null) {
            try {
               executor.execute(task);
            } catch (RejectedExecutionException e) {
               Log.e("handoff-WifiAccepterThreadPool", "executeTask\uff1a ree exception " + task);
            }
         }
      }
      return true;
   }

   /**
    * The interface is stored as the last client interface in both branches, so removeExistNetwork
    * can clean it up later. It is adopted as p2pIfName only while realSsid is set.
    */
   public final void onGcInterfaceCreated(String ifName) {
      if (this.realSsid == null) {
         Log.w("HandoffWifiAccepter", SinkLogHelper.concatStrings("don't handle onGCInterfaceCreated message, ifName is ", ifName));
         HandoffManager.getInstance().setLastGcIface(this.context, ifName);
      } else {
         LogUtils.checkModuleLoggable("HandoffWifiAccepter");
         this.p2pIfName = ifName;
         HandoffManager.getInstance().setLastGcIface(this.context, this.p2pIfName);
      }

   }

   /**
    * Does nothing once an interface is known. Otherwise it asynchronously adopts the current
    * group's interface, but only when the group's quoted network name equals realSsid, so
    * p2pIfName may still be null when this returns.
    */
   public final void refreshConnectionInfo() {
      if (this.p2pIfName != null) {
         LogUtils.checkModuleLoggable("HandoffWifiAccepter");
      } else {
         WifiP2pManager.GroupInfoListener groupInfoListener = new WifiP2pManager.GroupInfoListener() {
            public final void onGroupInfoAvailable(WifiP2pGroup group) {
               if (group == null) {
                  Log.e("HandoffWifiAccepter", "refreshConnectionInfo group is null");
               } else {
                  String curNetwork = TextHelper.startBuilder("\"").append(group.getNetworkName()).append("\"").toString();
                  if (HandoffWifiAccepter.this.realSsid == null) {
                     Log.e("HandoffWifiAccepter", SinkLogHelper.concatStrings("refreshConnectionInfo not connect to dest go. mRealSsid is null. cur network is ", curNetwork));
                  } else if (!curNetwork.equals(HandoffWifiAccepter.this.realSsid)) {
                     Log.e("HandoffWifiAccepter", SinkLogHelper.concatStrings("refreshConnectionInfo not connect to dest go. cur network is ", curNetwork));
                  } else {
                     HandoffWifiAccepter.this.p2pIfName = group.getInterface();
                     HandoffManager.getInstance().setLastGcIface(HandoffWifiAccepter.this.context, HandoffWifiAccepter.this.p2pIfName);
                     SinkLogHelper.appendAndLog(new StringBuilder().append("refreshConnectionInfo connect to dest go. cur network is ").append(curNetwork).append(". IfName is "), HandoffWifiAccepter.this.p2pIfName, "HandoffWifiAccepter");
                  }
               }
            }
         };
         this.p2pManager.requestGroupInfo(this.p2pChannel, groupInfoListener);
      }
   }

   /**
    * Reads the stored last client interface; null, empty and "none" all mean there is nothing to
    * remove. The stored name is reset to "none" right away, before the asynchronous removal is
    * confirmed.
    */
   public final void removeExistNetwork() {
      LogUtils.checkModuleLoggable("HandoffWifiAccepter");
      String existGc = HandoffManager.getInstance().getLastGcIface(this.context);
      if (existGc != null && !existGc.isEmpty() && !existGc.equals("none")) {
         WifiP2pHandoffManager.getInstance(this.context).removeGc(existGc, new GcGroupRemoveListener(), true);
         WifiP2pHandoffManager.releaseIpAddr(existGc);
         HandoffManager.getInstance().setLastGcIface(this.context, "none");
         LogUtils.logInfo("HandoffWifiAccepter", "removeExistNetwork remove already exist gc:" + existGc);
      } else {
         gcGroupRemoved = true;
         LogUtils.checkModuleLoggable("HandoffWifiAccepter");
      }

   }

   /**
    * With a known interface, it undoes internet sharing, removes the client group and clears the
    * stored interface. With no interface but after connectWifi started, it asks for the current
    * group to remove it and also clears any leftover. If neither holds, it does nothing.
    */
   public final void releaseHotspot() {
      if (this.p2pIfName != null) {
         LogUtils.checkModuleLoggable("HandoffWifiAccepter");
         String destIfName = this.p2pIfName;
         Context appContext = this.context;
         LogUtils.checkModuleLoggable("handoff-HotspotUtils");
         if (appContext == null) {
            Log.e("handoff-HotspotUtils", "releaseHotspotResource context is null");
         } else if (destIfName != null && !destIfName.equals("none") && !destIfName.equals("")) {
            try {
               // The sharing flag is read, acted on and then cleared, so disableInternetSharing is
               // called at most once per set flag. If the gateway class or method is missing, the
               // error skips the commit and the flag stays set.
               boolean lastWifiDirect = appContext.getSharedPreferences("coffee_mate_preference", 0).getBoolean("last_wifi_direct_flag", false);
               LogUtils.checkModuleLoggable("handoff-HotspotUtils");
               if (lastWifiDirect) {
                  DistributedGatewayManagerEx.disableInternetSharing(2, destIfName);
               }

               SharedPreferences.Editor editor = appContext.getSharedPreferences("coffee_mate_preference", 0).edit();
               editor.putBoolean("last_wifi_direct_flag", false);
               editor.commit();
            } catch (NoSuchMethodError | NoClassDefFoundError e) {
               Log.e("handoff-HotspotUtils", "DistributedGatewayManagerEx isInternetSharing method not exist.");
            }

            LogUtils.checkModuleLoggable("handoff-HotspotUtils");
         } else {
            Log.e("handoff-HotspotUtils", "releaseHotspotResource ifName is null");
         }

         // Runs even when the branch above only logged an error for the interface name.
         WifiP2pHandoffManager.getInstance(this.context).removeGc(this.p2pIfName, new GcGroupRemoveListener(), false);
         String existGc = HandoffManager.getInstance().getLastGcIface(this.context);
         if (existGc != null && this.p2pIfName.equals(existGc)) {
            HandoffManager.getInstance().setLastGcIface(this.context, "none");
         }

         this.p2pIfName = null;
         this.hotspotReleased = true;
      } else if (!this.hotspotReleased) {
         LogUtils.checkModuleLoggable("HandoffWifiAccepter");
         LogUtils.checkModuleLoggable("HandoffWifiAccepter");
         this.p2pManager.requestGroupInfo(this.p2pChannel, new RemoveCurrentNetworkListener(this));
         this.removeExistNetwork();
         this.hotspotReleased = true;
      }

   }

   /**
    * With a known interface, the callback runs synchronously and reports success only while
    * realSsid is set, which also sets connectedFlag. Otherwise the callback is handed to
    * ConnectionInfoListener through an asynchronous group query.
    */
   public final void requestConnectionInfo(ConnectionInfoCallback callback) {
      if (this.p2pIfName != null) {
         boolean isSuccess = true;
         if (this.realSsid == null) {
            Log.e("HandoffWifiAccepter", TextHelper.startBuilder("requestConnectionInfo mRealSsid is null. new p2p IfName is ").append(this.p2pIfName).toString());
            isSuccess = false;
         } else {
            this.connectedFlag = true;
         }

         callback.onResult(isSuccess);
      } else {
         this.p2pManager.requestGroupInfo(this.p2pChannel, new ConnectionInfoListener(this, callback));
      }

   }

   /**
    * bindServer must have succeeded first; otherwise the thread finds serverSocket null and exits
    * at once. Each call creates and starts a new thread.
    */
   public final void startAcceptThread() {
      LogUtils.checkModuleLoggable("HandoffWifiAccepter");
      synchronized(this) {
         this.acceptThread = new AcceptThread();
         this.acceptThread.setUncaughtExceptionHandler(ThreadExceptionHandler.getInstance());
         this.acceptThread.start();
      }

   }

   /**
    * closeSocket comes before join: closing the server socket makes the blocked accept fail, so
    * the thread can finish and join returns.
    */
   public final void stopAccepter() {
      synchronized(this) {
         LogUtils.checkModuleLoggable("HandoffWifiAccepter");
         if (this.acceptThread != null) {
            this.acceptThread.closeSocket();

            try {
               this.acceptThread.join();
            } catch (InterruptedException | IllegalArgumentException | IndexOutOfBoundsException e) {
               Log.e("HandoffWifiAccepter", "stop occur exception." + e.getMessage());
            }

            this.acceptThread = null;
         }

         LogUtils.logInfo("HandoffWifiAccepter", "stop step 2");
         // Resetting these to 0 makes the next bindServer look up the address and bind again
         // instead of returning the old values.
         this.selfGcIp = 0;
         this.serverPort = 0;
         LogUtils.logVerbose("HandoffWifiAccepter", "stop step 3");
         this.releaseHotspot();
         this.connectedFlag = false;
         this.realSsid = null;
         this.connectInfo = null;
         // Pairs with the registration in the constructor.
         WifiP2pHandoffManager.unregisterCfgCallback(this.context);
      }
   }

   /**
    * Writes the static flag that connectWifi polls; a failure leaves the flag false, so the wait
    * runs until it times out.
    */
   public static final class GcGroupRemoveListener implements WifiP2pManager.ActionListener {
      public final void onSuccess() {
         gcGroupRemoved = true;
         LogUtils.logInfo("HandoffWifiAccepter", "removeGcGroup call back success.");
      }

      public final void onFailure(int reason) {
         gcGroupRemoved = false;
         Log.w("HandoffWifiAccepter", TextHelper.concatStringInt("removeGcGroup call back failure. reason ", reason));
      }
   }

   /**
    * Accepts connections on the accepter's server socket, wraps each one in a WifiChannel and
    * passes it to socketListener. The loop ends when the socket is null or accept throws, for
    * example after closeSocket closed it.
    */
   public final class AcceptThread extends Thread {
      public boolean running = false;

      public AcceptThread() {
         super("WifiAcceptThread");
      }

      public final void run() {
         // The running flag stops run from starting a second accept loop on an instance that is
         // already running.
         if (this.running) {
            Log.e("HandoffWifiAccepter", "thread already running.");
         } else {
            this.running = true;
            LogUtils.checkModuleLoggable("HandoffWifiAccepter");

            while(this.running) {
               try {
                  ServerSocket server = HandoffWifiAccepter.this.serverSocket;
                  if (server == null) {
                     break;
                  }

                  // Blocks until a client connects or the socket is closed from another thread.
                  Socket newSocket = server.accept();
                  LogUtils.checkModuleLoggable("HandoffWifiAccepter");
                  WifiChannel channel = new WifiChannel(newSocket);
                  if (HandoffWifiAccepter.this.socketListener != null) {
                     HandoffWifiAccepter.this.socketListener.onMessage(channel);
                  }
               } catch (IOException | IllegalArgumentException | IndexOutOfBoundsException e) {
                  Log.e("HandoffWifiAccepter", TextHelper.startBuilder("thread exception: ").append(e.getMessage()).toString());
                  break;
               }
            }

            LogUtils.checkModuleLoggable("HandoffWifiAccepter");
            // Closing here releases the shared server socket and sets it to null after any exit
            // from the loop.
            this.closeSocket();
         }

      }

      /**
       * Called both from stopAccepter and from the accept thread itself. running is cleared first
       * so that the loop does not go back to accept.
       */
      public final void closeSocket() {
         this.running = false;

         try {
            ServerSocket server = HandoffWifiAccepter.this.serverSocket;
            if (server != null) {
               server.close();
               HandoffWifiAccepter.this.serverSocket = null;
            }
         } catch (IOException | IllegalArgumentException | IndexOutOfBoundsException e) {
            Log.e("HandoffWifiAccepter", TextHelper.startBuilder("close unkown error. ").append(e.getMessage()).toString());
         }

      }
   }

   /**
    * Receives the result of requestConnectionInfo.
    */
   public interface ConnectionInfoCallback {
      void onResult(boolean isSuccess);
   }

   /**
    * Receives the completion signal from removeAllP2PNetworks.
    */
   public interface ReleaseCallback {
      void onReleased();
   }

   /**
    * Receives configuration notifications from wifiCfgCallback and address results from
    * fetchIpAsync.
    */
   public interface WifiAccepterListener {
      void onNotifyWifiCfg(int cfgType, byte[] message);

      void onIpAvailable(String ip);
   }
}
