/*
 * Unchecked exception that carries a KvStoreErrorCode and can carry it across a boundary that only
 * passes UnsupportedOperationException: getUnsupportedOperationException throws one whose message
 * is the prefix plus the numeric code, and the matching constructor parses that message back into
 * a code. mappingErrorCode turns a nonzero integer status into a thrown KvStoreException.
 */
package app.kvstore.exception;

import app.device.HandoffUtils;
import app.handoff2.TextHelper;

import com.huawei.distributed.data.kvstore.common.KvStoreErrorCode;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * kvstore exception
 *
 */
public final class KvStoreException extends RuntimeException {
    /**
     * 序列化id
     */
    private static final long serialVersionUID = 7886655667971879440L;

    /**
     * 通信错误跨端重装使用
     */
    public static final String BINDER_EXCEPTION_PREFIX = "KvStoreErrorCode:";

    private KvStoreErrorCode kvStoreErrorCode;

    public KvStoreException(KvStoreErrorCode kvStoreErrorCode) {
        this.kvStoreErrorCode = kvStoreErrorCode;
    }

    public KvStoreException(KvStoreErrorCode kvStoreErrorCode, String message) {
        super(message);
        this.kvStoreErrorCode = kvStoreErrorCode;
    }

    public KvStoreException(KvStoreErrorCode kvStoreErrorCode, Throwable cause) {
        super(cause);
        this.kvStoreErrorCode = kvStoreErrorCode;
    }

    public KvStoreException(KvStoreErrorCode kvStoreErrorCode, String message, Throwable cause) {
        super(message, cause);
        this.kvStoreErrorCode = kvStoreErrorCode;
    }

    /**
     * 跨端重生binder传输error code
     *
     * @param unsupportedOperationException 非kvStore的错误code
     */
    public KvStoreException(UnsupportedOperationException unsupportedOperationException) {
        // A null message is treated as empty, so it falls through to UNKNOWN_ERROR.
        String message = unsupportedOperationException.getMessage() == null
            ? "" : unsupportedOperationException.getMessage();
        // The prefix must start the message and be followed by one to three digits;
        // "KvStoreErrorCode:42" matches while "x KvStoreErrorCode:42" does not.
        Matcher match = Pattern.compile("^KvStoreErrorCode:\\d{1,3}").matcher(message);

        if (match.find()) {
            try {
                // substring(17) drops the 17-character prefix, so "KvStoreErrorCode:42" yields 42,
                // which is mapped back to a code.
                this.kvStoreErrorCode = KvStoreErrorCode
                    .getKvStoreErrorCode(Integer.parseInt(match.group(0).substring(17)));
            } catch (NumberFormatException e) {
                HandoffUtils.logError("KvStoreException", "KvStoreErrorCode:number format is not right.");
                this.kvStoreErrorCode = KvStoreErrorCode.UNKNOWN_ERROR;
            }
        } else {
            this.kvStoreErrorCode = KvStoreErrorCode.UNKNOWN_ERROR;
        }
    }

    public KvStoreErrorCode getKvStoreErrorCode() {
        return kvStoreErrorCode;
    }

    /**
     * map int Error Code to KvStoreException
     *
     * @param errorCode int type errorCode
     * @param message   exception message
     */
    public static void mappingErrorCode(int errorCode, String message) {
        // Zero means success and returns normally; any other value throws.
        if (errorCode != 0) {
            KvStoreErrorCode kvStoreErrorCode = KvStoreErrorCode.getKvStoreErrorCode(errorCode);
            throw new KvStoreException(kvStoreErrorCode, message);
        }
    }

    /**
     * 跨端重装binder传输exception
     */
    public void getUnsupportedOperationException() {
        // Always throws; the message has the form read back by the parsing constructor, so an
        // error code of 42 gives "KvStoreErrorCode:42".
        throw new UnsupportedOperationException(TextHelper.startBuilder(BINDER_EXCEPTION_PREFIX)
            .append(kvStoreErrorCode.getErrorCode()).toString());
    }
}
