/*
 * Keeps per-device session state, keyed by small integer ids drawn from a fixed pool.
 * createSession takes an id from the front of idPool and stores a Session2 filled with sentinels
 * (-1, "INVALID_STRING", null). removeSession puts the id back at the tail, and the getters and
 * setters address a session by that id. Accessors tolerate an unknown id: getters return the
 * sentinels and setters do nothing. The map and pool are plain unsynchronized collections.
 */
package handoff5;

import android.util.Log;

import app.handoff2.TextHelper;
import util.CommUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public final  class HandoffSessionRecord {

    /**
     * createSession and removeSession keep each id in exactly one of sessions and idPool.
     */
    public final HashMap<Integer, Session2> sessions;
    /**
     * Free ids in FIFO order, 1 to 500 at start, so at most 500 sessions can be live at once.
     */
    public final LinkedList<Integer> idPool; // to make sure no id duplication

    public HandoffSessionRecord() {
        this.sessions = new HashMap<Integer, Session2>();
        this.idPool = new LinkedList<Integer>();

        // Ids start at 1, so 0 and negative ids are never issued, which lets -1 serve as the
        // failure value.
        for (int i = 1; i <= 500; i++) {
            idPool.offer(Integer.valueOf(i));
        }
    }

    /**
     * Mutable holder for one session's fields. Fields that createSession does not set start at
     * Java defaults: status 0, cachedData null, and pairing, closing, supportSyraTec and
     * sameAccount false.
     */
    public static final class Session2{

        public String deviceId;

        public int deviceType;

        public int channelId;
        public int remoteChannelId;
        public int pairedChannelId;

        public int lastCode;

        public int status;

        public int flowType;

        public int version;

        public String displayName;
        public String remoteName;
        public byte[] pendingData;
        public byte[] cachedData;

        public byte[] payload;
        public String sessionKey;
        public boolean finished;
        public boolean pairing;

        public HashSet<Integer> pendingChannels;
        public HashSet<Integer> trackedChannels;
        public String tag;
        public String extraText;

        public boolean closing;

        /** The peer supports the soft-bus (SyraTec) channel; set for channel type 4. */
        public boolean supportSyraTec;

        /** The peer is logged in with the same account as this phone. */
        public boolean sameAccount;

    }

    /**
     * Returns the new id, or -1 when all 500 ids are in use. No check is made for an existing
     * session with the same address and model, so two calls yield two sessions.
     */
    public int createSession(String address, int sinkModel) {
        // The address is logged only through CommUtils.maskBtAddress, and the pool size is logged
        // before an id is taken.
        Log.i("Handoff-PcRecord", TextHelper.startBuilder("create a new session data, pool remains ")
                .append(idPool.size()).append(CommUtils.maskBtAddress(address)).toString());
        if (idPool.isEmpty()) {
            Log.e("Handoff-PcRecord", "session id exhausted");
            return -1;
        }

        Session2 session2 = new Session2();
        session2.deviceId = address;
        session2.deviceType = sinkModel;
        // -1 marks values not yet assigned. Getters return the same -1 for unknown sessions, so
        // callers cannot tell an unset value from a missing session.
        session2.channelId = -1;
        session2.remoteChannelId = -1;
        session2.pairedChannelId = -1;
        session2.lastCode = -1;
        session2.pendingData = null;
        session2.payload = null;
        session2.pendingChannels = new HashSet<Integer>();
        session2.trackedChannels = new HashSet<Integer>();
        session2.displayName = "INVALID_STRING";
        session2.remoteName = "INVALID_STRING";
        session2.flowType = -1;
        session2.version = -1;
        session2.tag = "INVALID_STRING";
        session2.extraText = "INVALID_STRING";
        session2.sessionKey = "INVALID_STRING";
        session2.finished = false;
        // The isEmpty check above keeps poll from returning null here, which would throw
        // NullPointerException on unboxing to int.
        int sessionId = idPool.poll();
        sessions.put(sessionId, session2);
        return sessionId;
    }

    /**
     * Returns the removed session's deviceType, or -1 for an unknown id. The freed id goes to the
     * tail of idPool: after creating 1 and 2 and removing 1, the next create gets 3, and id 1
     * comes back only after 3 to 500 are taken.
     */
    public int removeSession(int sessionId) {
        if (!sessions.containsKey(sessionId)) {
            Log.e("Handoff-PcRecord", "illegal sessionId ");
            return -1;
        }

        Session2 session2 = sessions.get(sessionId);
        int sinkModel = session2.deviceType;

        sessions.remove(sessionId);
        idPool.offer(sessionId);
        return sinkModel;
    }

    /**
     * An unknown session gives -1, and the log line is written only for a found session.
     */
    public int getChannelId(int sessionId) {
        Session2 session2 = sessions.get(sessionId);
        int channelId = 0;

        if (null != session2) {
            channelId = session2.channelId;
            TextHelper.logInfoStringInt("sessionId : ", sessionId, "Handoff-PcRecord");
        } else {
            channelId = -1;
        }

        return channelId;
    }

    public int getLastCode(int sessionId) {
        Session2 session2 = sessions.get(sessionId);
        int lastCode=0;

        if (null != session2) {

            lastCode=session2.lastCode;
        } else {
            lastCode=-1;
        }

        return lastCode;
    }

    public String getDeviceId(int sessionId) {
        Session2 session2 = sessions.get(sessionId);
        String deviceId = "INVALID_STRING";

        if (null != session2) {
            deviceId = session2.deviceId;
        }

        return deviceId;
    }

    public String getSessionKey(int sessionId) {
        Session2 session2 = sessions.get(sessionId);
        String sessionKey = "INVALID_STRING";

        if (null != session2) {
            sessionKey = session2.sessionKey;
        }

        return sessionKey;
    }

    /**
     * Maps each session's channelId to its pairedChannelId. Sessions sharing a channelId, such as
     * several still at -1, collapse into one entry holding whichever is iterated last.
     */
    public Map<Integer, Integer> getChannelMap() {
        Map<Integer, Integer> channels = new HashMap<Integer, Integer>();

        for (Session2 session2 : sessions.values()) {
            if (null != session2) {
                channels.put(session2.channelId, session2.pairedChannelId);
            }
        }

        return channels;
    }

    /**
     * Being a set, sessions still at channelId -1 contribute a single -1.
     */
    public Set<Integer> getAllChannelIds() {
        HashSet<Integer> channelIds = new HashSet<Integer>();

        for (Session2 session2 : sessions.values()) {
            if (null != session2) {
                channelIds.add(session2.channelId);
            }
        }

        return channelIds;
    }


    public boolean isFinished(int sessionId) {
        Session2 session2 = sessions.get(sessionId);

        if (null != session2) {
            return session2.finished;
        }

        return false;
    }

    public String getDisplayName(int sessionId) {
        Session2 session2 = sessions.get(sessionId);
        String displayName = "INVALID_STRING";

        if (null != session2) {
            displayName = session2.displayName;
        }

        return displayName;
    }

    public byte[] getPayload(int sessionId) {
        Session2 session2 = sessions.get(sessionId);
        byte[] payload = null;

        if (null != session2) {
            payload = session2.payload;
        }

        return payload;
    }

    public int getPairedChannelId(int sessionId) {
        Session2 session2 = sessions.get(sessionId);
        int pairedChannelId = -1;

        if (null != session2) {
            pairedChannelId = session2.pairedChannelId;
        }

        return pairedChannelId;
    }

    public int getRemoteChannelId(int sessionId) {
        Session2 session2 = sessions.get(sessionId);
        int remoteChannelId = -1;

        if (null != session2) {
            remoteChannelId = session2.remoteChannelId;
        }

        return remoteChannelId;
    }

    public int getStatus(int sessionId) {
        Session2 session2 = sessions.get(sessionId);
        int status = -1;

        if (null != session2) {
            status = session2.status;
        }

        return status;
    }

    /**
     * Linear scan returning the first session whose deviceId equals address and whose deviceType
     * equals sinkModel, with HashMap order deciding among duplicates. A null address never
     * matches, because equals is called on the stored id.
     */
    public int findSessionId(String address, int sinkModel) {
        Session2 session2;
        String deviceId;

        for (Map.Entry<Integer, Session2> entry : sessions.entrySet()) {

            session2 = sessions.get(entry.getKey());
            if (null != session2) {
                deviceId = session2.deviceId;
                if (null != deviceId && deviceId.equals(address) && session2.deviceType == sinkModel) {
                    return entry.getKey();
                }
            }
        }

        Log.e("Handoff-PcRecord", "no sessionId exists for this deviceId");
        return -1;
    }

    /**
     * Same scan by channelId; passing -1 can match any session whose channel is still unset.
     */
    public int  findSessionIdByChannel(int channelId) {
        Session2 session2;

        for (Map.Entry<Integer, Session2> entry : sessions.entrySet()) {

            session2 = sessions.get(entry.getKey());
            if (null != session2 && session2.channelId == channelId) {
                return entry.getKey();
            }
        }

        return -1;
    }

    public String getRemoteName(int sessionId) {
        Session2 session2 = sessions.get(sessionId);
        String remoteName = "INVALID_STRING";

        if (null != session2) {
            remoteName = session2.remoteName;
        }

        return remoteName;
    }

    public int getFlowType(int sessionId) {
        Session2 session2 = sessions.get(sessionId);
        int flowType = -1;

        if (null != session2) {
            flowType = session2.flowType;
        }

        return flowType;
    }

    public boolean isPairing(int sessionId) {
        Session2 session2 = sessions.get(sessionId);

        if (null != session2) {
            return session2.pairing;
        }

        return false;
    }

    /**
     * The copy keeps callers from changing the session's set. An unknown id gives null, not an
     * empty set, so callers must check before iterating.
     */
    public Set<Integer> getTrackedChannels(int sessionId) {
        Session2 session2 = sessions.get(sessionId);
        HashSet<Integer> channels = null;

        if (null != session2) {
            channels = new HashSet<Integer>(session2.trackedChannels);
        }

        return channels;
    }

    /**
     * Like getTrackedChannels, returns a fresh copy, or null for an unknown id.
     */
    public Set<Integer> getPendingChannels(int sessionId) {
        Session2 session2 = sessions.get(sessionId);
        HashSet<Integer> channels = null;

        if (null != session2) {
            channels = new HashSet<Integer>(session2.pendingChannels);
        }

        return channels;
    }

    /**
     * The request is logged even for an unknown id, in which case nothing changes.
     */
    public void setChannelId(int sessionId, int channelId) {
        Log.i("Handoff-PcRecord", "sessionId : " + sessionId + ",channelId : " + channelId);
        Session2 session2 = sessions.get(sessionId);

        if (null != session2) {
            session2.channelId = channelId;
        }
    }

    public void setLastCode(int sessionId, int lastCode) {
        Session2 session2 =  sessions.get(sessionId);
        if (null != session2) {
            session2.lastCode = lastCode;
        }
    }

    public void logNullState(int sessionId) {
        Session2 session2 = sessions.get(sessionId);

        if (null != session2) {
            Log.e("Handoff-PcRecord", "null data, state 0");
        }
    }

    public void setPayload(int sessionId, byte[] payload) {
        Session2 session2 = sessions.get(sessionId);

        if (null != session2) {
            session2.payload = payload;
        }
    }

    public void markFinished(int sessionId) {
        Session2 session2 = sessions.get(sessionId);

        if (null != session2) {
            session2.finished = true;
        }
    }

    public void setPairing(int sessionId, boolean pairing) {
        Session2 session2 = sessions.get(sessionId);

        if (null != session2) {
            session2.pairing = pairing;
        }
    }

    public void setPairedChannelId(int sessionId, int pairedChannelId) {
        Session2 session2 = sessions.get(sessionId);

        if (null != session2) {
            session2.pairedChannelId = pairedChannelId;
        }
    }

    /*
     * The device manager's view of a session: status is the connection progress, flowType the
     * connect type, lastCode the trigger type, payload the peer capability, sessionKey the peer
     * udid, displayName/remoteName the producer (module) and device type (sub-model) ids,
     * pendingData/cachedData the SN hash and random key, pairing the single-PC mark and
     * trackedChannels the running businesses.
     */

    public void setProgress(int sessionId, int progress) {
        // status holds the progress value. getStatus reads it back as -1 for an unknown id and 0
        // for a session never given one.
        Session2 session2 = sessions.get(sessionId);
        if (null != session2) {
            session2.status = progress;
        }
    }

    /**
     * This accessor and the ones below read and write the same fields as the generic accessors
     * above, so setConnectType(id, 2) makes getFlowType(id) return 2.
     */
    public int getConnectType(int sessionId) {
        return getFlowType(sessionId);
    }

    public void setConnectType(int sessionId, int connectType) {
        Session2 session2 = sessions.get(sessionId);
        if (null != session2) {
            session2.flowType = connectType;
        }
    }

    public int getTriggerType(int sessionId) {
        return getLastCode(sessionId);
    }

    public byte[] getCapability(int sessionId) {
        return getPayload(sessionId);
    }

    public String getRemoteUdid(int sessionId) {
        return getSessionKey(sessionId);
    }

    public String getProducerId(int sessionId) {
        return getDisplayName(sessionId);
    }

    public String getDeviceTypeId(int sessionId) {
        return getRemoteName(sessionId);
    }

    public boolean isSinglePc(int sessionId) {
        return isPairing(sessionId);
    }

    /**
     * Only ever sets pairing to true; clearing it takes setPairing(id, false).
     */
    public void markSinglePc(int sessionId) {
        setPairing(sessionId, true);
    }

    /**
     * Returns a copy of the running businesses, or null for an unknown session.
     */
    public Set<Integer> getActiveBusiness(int sessionId) {
        return getTrackedChannels(sessionId);
    }

    /**
     * Returns false both for an unknown id and for a session that never set the flag.
     */
    public boolean isSupportSyraTec(int sessionId) {
        Session2 session2 = sessions.get(sessionId);
        return null != session2 && session2.supportSyraTec;
    }

    public void setSupportSyraTec(int sessionId, boolean support) {
        Session2 session2 = sessions.get(sessionId);
        if (null != session2) {
            session2.supportSyraTec = support;
        }
    }

    /**
     * A copy of the current ids, so callers can iterate it while sessions are created or removed.
     */
    public Set<Integer> getSessionIds() {
        return new HashSet<Integer>(sessions.keySet());
    }
}
