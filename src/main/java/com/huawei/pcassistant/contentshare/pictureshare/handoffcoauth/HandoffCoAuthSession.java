/*
 * Holds the state of one co-auth session. The password, salt and challenge start as empty arrays,
 * the session key and auth attributes start unset, and a per-session atomic counter hands out ids
 * starting from 0. A static two-level map groups sessions by type and then by id. removeSession
 * only ever touches the type-1 map and creates it if it is absent. maskSessionId shortens ids for
 * log output.
 */
package com.huawei.pcassistant.contentshare.pictureshare.handoffcoauth;

import app.handoff2.TextHelper;

import android.util.Log;

import com.huawei.coauth.pool.helper.AuthAttributes;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import app.intent.ExtractorFunction;

import util.LogUtils;

public final class HandoffCoAuthSession {
    private static final String LOG_TAG = "handoffcoauthRemotePasswordService";

    public int state = -2;

    public int errorCode = -1;

    public byte[] password = new byte[0];

    public byte[] salt = new byte[0];

    public byte[] challenge = new byte[0];

    public byte[] sessionKey;

    /**
     * 认证属性
     */
    public AuthAttributes authAttributes;

    public AtomicLong idCounter;


    public final long sessionId;
    public HandoffCoAuthSession(long sessionId) {
        this.sessionId = sessionId;
        idCounter = new AtomicLong(0);
    }


    /**
     * 原子自增操作
     *
     * @return 下次自增返回的id
     */
    public long nextId() {
        // getAndIncrement returns the value before the increment, so successive calls give 0, 1, 2
        // and so on. Concurrent callers always receive distinct ids.
        return idCounter.getAndIncrement();
    }

    public enum Status {
        INIT, PENDING, RUNNING, FINISHED;
    }

    public static final ConcurrentHashMap<Integer, ConcurrentHashMap<Long, HandoffCoAuthSession>> sessionsByType =
            new ConcurrentHashMap<>(8);

    public static String maskSessionId(long tranId) {
        // Keeps only the low 16 bits. For example, id 0x12345 becomes 0x2345 = 9029 and is logged
        // as "****9029".
        return TextHelper.startBuilder("****").append((int) (tranId & 0xffff)).toString();
    }

    public static void removeSession(long tranId) {
        // If the mapping function returns null, ConcurrentHashMap stores nothing and returns null,
        // which the null check below handles. Removing an id that is not present is a no-op.
        ConcurrentHashMap<Long, HandoffCoAuthSession> idToSession = sessionsByType.computeIfAbsent(1,
                ExtractorFunction.SESSION_MAP_CHAIN);
        LogUtils.logInfo(LOG_TAG + "|AuthSession", TextHelper.startBuilder("remove session id ")
                .append(HandoffCoAuthSession.maskSessionId(tranId)).append("type ").append(1).toString());
        if (idToSession == null) {
            Log.e(LOG_TAG + "|AuthSession" , "map is null");
            return;
        }
        idToSession.remove(tranId);
    }

    /**
     * A null password gives a fresh empty array. Callers can modify the returned array without
     * changing the stored password.
     */
    public byte[] copyPassword() {
        if (password == null) {
            return new byte[0];
        }
        // 拷贝新数组
        return password.clone();
    }
}
