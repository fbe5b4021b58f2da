/*
 * Bundles one of four deferred actions into a single Runnable whose meaning is picked by kind,
 * which each constructor sets. The four-argument constructors store their values in the shared
 * fields target, first, number and second, and run() casts them back according to kind. Kind 0
 * sends a string-int-string response through the share-screen handler, and kind 1 reports a
 * file-send result to the peer channel's callback. Kind 2 replaces the distributed-file business
 * and resets its state, and any other kind moves stacks from the PC. Constructors and run() must
 * agree on which field holds which argument.
 */
package app.handoff3;

import android.content.Context;
import android.util.Log;

import channel.ChannelBase;
import handoff.dfs.DistributedFileManager;
import handoff.dfs2.HandoffDistributedFileManager;
import handoff.dfx.DfxReportUtil;
import protocol.StringIntStringMessage;
import model.MdfsEntry;
import app.handoff.service.ServiceCallback;
import app.session.SessionChannelManager;
import app.handoff11.ShareScreenMessageHandler;
import app.handoff2.TextHelper;

import com.huawei.distributed.file.DFSPCAssistantHelper;
import com.huawei.hwddmp.sessionservice.Session;
import com.huawei.hwddmp.sessionservice.SessionService;
import com.huawei.pcassistant.collaboration.newarchitecture.service.MultiStreamCastManager;
import com.huawei.pcassistant.collaboration.util.bdreport.SubWindowEntry;

import util.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public final class DispatchRunnable implements Runnable {
	// 选择 run() 中执行的分支
	public final int kind;
	/**
	 * Object the action works on, cast in run() to the type its kind's constructor accepted.
	 */
	public final Object target;
	/**
	 * Per-kind string or object argument: the object string, the local path, the Context or the
	 * package name.
	 */
	public final Object first;
	/**
	 * Per-kind int: action, error code, channel id or the int passed to moveStacksFromPc.
	 */
	public final int number;
	/**
	 * For kind 1 this holds the session while first holds the path, the reverse of the
	 * constructor's parameter order.
	 */
	public final Object second;

	/**
	 * Kind 2: registers a new distributed-file business for channelId.
	 */
	public DispatchRunnable(HandoffDistributedFileManager fileManager, Context context, ServiceCallback serviceCallback, int channelId) {
		this.kind = 2;
		this.target = fileManager;
		this.first = context;
		this.second = serviceCallback;
		this.number = channelId;
	}

	/**
	 * Kind 0: queues a response of objStr, action and message.
	 */
	public DispatchRunnable(HandoffManager handoffManager, String objStr, int action, String message) {
		this.kind = 0;
		this.target = handoffManager;
		this.first = objStr;
		this.number = action;
		this.second = message;
	}

	/**
	 * Kind 1: reports that sending localPath to the session's peer finished with errorCode.
	 */
	public DispatchRunnable(SessionChannelManager.SendFileListener sendFileListener, Session session, int errorCode, String localPath) {
		this.kind = 1;
		this.target = sendFileListener;
		this.second = session;
		this.number = errorCode;
		this.first = localPath;
	}

	/**
	 * Kind 3, handled by the default branch, so any kind other than 0 to 2 would take this path
	 * too.
	 */
	public DispatchRunnable(MultiStreamCastManager multiStreamCastManager, int intValue, String packageName, SubWindowEntry entry) {
		this.kind = 3;
		this.target = multiStreamCastManager;
		this.number = intValue;
		this.first = packageName;
		this.second = entry;
	}

	@Override
	public void run() {
		switch (this.kind) {
			case 0:
				HandoffManager handoffManager = (HandoffManager) this.target;
				int action = this.number;
				String objStr = (String) this.first;
				String message = (String) this.second;
				// With no share-screen handler the response is dropped and only logged.
				ShareScreenMessageHandler server = handoffManager.shareScreenHandler;
				if (server != null) {
					StringIntStringMessage stringIntMessage = new StringIntStringMessage();
					stringIntMessage.head = objStr;
					stringIntMessage.count = action;
					stringIntMessage.tail = message;
					server.sendResponse(stringIntMessage);
				} else {
					Log.e("g", "sendCameraChangeNotification mHandoffShareScreenServer is null");
				}
				return;
			case 1:
				SessionChannelManager.SendFileListener sendFileListener = (SessionChannelManager.SendFileListener) this.target;
				Session session = (Session) this.second;
				int errorCode = this.number;
				String localPath = (String) this.first;
				SessionChannelManager sessionChannelManager = sendFileListener.channelManager;
				// A null session or path ends the action after a log, and no callback is made.
				if (session == null) {
					Log.e("Handoff-SessionChannelManager", "handleSendFileFinished, session is null");
				} else if (localPath == null) {
					Log.e("Handoff-SessionChannelManager", "handleSendFileFinished, localPath is null");
				} else {
					// The channel is found through the session's peer device id.
					ChannelBase channel = sessionChannelManager.getSession(session.getPeerDeviceId());
					if (channel == null) {
						Log.e("Handoff-SessionChannelManager", "handleSendFileFinished, sessionEvent is null");
						return;
					}
					ChannelBase.ChannelCallback callback = channel.callback;
					if (callback == null) {
						Log.e("Handoff-SessionEvent", "notifySendFileFinished, callback is null");
						return;
					} else {
						// The error code and path are passed to onError unchanged.
						callback.onError(errorCode, localPath);
						return;
					}
				}
				return;
			case 2:
				HandoffDistributedFileManager fileManager = (HandoffDistributedFileManager) this.target;
				Context context = (Context) this.first;
				ServiceCallback serviceCallback = (ServiceCallback) this.second;
				int channelId = this.number;
				// The old business must finish before channelId is overwritten, because
				// finishBusiness is given the old id.
				// At most one business is registered at a time: finish it before registering the new one.
				for (Integer lastChannelId : new ArrayList<>(fileManager.channelSessions.keySet())) {
					TextHelper.logDebugBuilderInt(TextHelper.startBuilder("finish last business, last channelId="),
							lastChannelId, "handoff-dfs-HandoffDistributedFileManagerNew");
					fileManager.deInitDfsBusiness(lastChannelId);
				}
				fileManager.channelSessions.put(channelId, serviceCallback);
				// The business's commands go out through the session of this channel.
				fileManager.pendingState = channelId;
				fileManager.context = context;
				// The report entry is replaced under DfxReportUtil.LOCK, so the new business
				// starts with a fresh MdfsEntry.
				synchronized (DfxReportUtil.LOCK) {
					DfxReportUtil.exceptionInfo = new MdfsEntry();
				}
				// Connect mode is 1 when sessionServerRegistered is set and 0 otherwise.
				DfxReportUtil.getExceptionInfo().mConnectMode = fileManager.sessionServerRegistered ? 1 : 0;
				String[] paths = new String[3];
				StringBuilder builder = new StringBuilder();
				String separator = File.separator;
				// With "/" as the separator, the three allowed roots become "/storage", "/sdcard"
				// and "/hw_product".
				paths[0] = builder.append(separator).append("storage").toString();
				paths[1] = separator + "sdcard";
				paths[2] = separator + "hw_product";
				List<String> list = Arrays.asList(paths);
				// The list from Arrays.asList is fixed-size, so it is copied into an ArrayList
				// that can grow.
				fileManager.allowedDirs = new ArrayList<>(list);
				fileManager.intentMap = new HashMap<>(8);
				fileManager.hmdfsServer = new DFSPCAssistantHelper(context);
				fileManager.distributedFileManager = new DistributedFileManager();
				// The session server is created only when the flag is set, and a non-zero result
				// is logged without a retry.
				if (fileManager.sessionServerRegistered) {
					int result = SessionService.createSessionServer("com.huawei.pcassistant",
							"com.huawei.pcassistant.distributed-file-manager-session", fileManager.sessionListener);
					if (result != 0) {
						Log.e("handoff-dfs-HandoffDistributedFileManagerNew",
								TextHelper.concatStringInt("create session server failed, result=", result));
					} else {
						LogUtils.logInfo("handoff-dfs-HandoffDistributedFileManagerNew", "create session server success.");
					}
				}
				return;
			default:
				((MultiStreamCastManager) this.target).moveStacksFromPc(this.number, (String) this.first, (SubWindowEntry) this.second, false);
		}
	}

}
