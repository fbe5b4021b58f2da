/*
 * Turns a connection DFX entry into a ConnectionInfo that carries only its event, mode and scene,
 * logs it, and hands it to the ReportManager singleton. addConnection and updateConnection go
 * through recordConnection, with false and true. reportSuccess and reportCancel go through
 * reportEvent with event types 1 and 2, which flushes every pending count. Each entry point
 * returns at once on a null entry.
 */
package app.handoff.dfx;

import java.util.Locale;
import java.util.Objects;

import util.LogUtils;

public final class ConnectionInfo {
    public int cancelCount;
    public int mode;
    public int count;
    public int businessType;
    public int connType;
    public int successCount;

    public ConnectionInfo() {
        this.mode = 0;
        this.count = 0;
        this.cancelCount = 0;
        this.successCount = 0;
        this.businessType = 0;
        this.connType = 0;
    }

    /**
     * Records a new attempt: with false, recordConnection counts it under its key and pushes the
     * delayed save back.
     */
    public static void addConnection(ConnectionDfxEntry dfxEntry) {
        if (dfxEntry == null) {
            return;
        }
        ConnectionInfo connectionInfo = fromSource(dfxEntry);
        LogUtils.logInfo("Handoff-ConnectionInfoDfx", String.format(Locale.ENGLISH, "add, connType %s, mode:%s, business type:%s", new Object[]{Integer.valueOf(connectionInfo.connType), Integer.valueOf(connectionInfo.mode), Integer.valueOf(connectionInfo.businessType)}));
        ReportManager.getInstance().recordConnection(connectionInfo, false);
    }

    /**
     * Copies only the three identifying fields and leaves every counter at zero, because
     * ReportManager adds the counts up per key; source must be non-null.
     */
    public static ConnectionInfo fromSource(ConnectionDfxEntry source) {
        ConnectionInfo connectionInfo = new ConnectionInfo();
        connectionInfo.connType = source.connectEvent;
        connectionInfo.mode = source.connectModeCode;
        connectionInfo.businessType = source.connectScene;
        return connectionInfo;
    }

    public static void reportCancel(ConnectionDfxEntry dfxEntry) {
        if (dfxEntry == null) {
            return;
        }
        ReportManager reportManager = ReportManager.getInstance();
        ConnectionInfo connectionInfo = fromSource(dfxEntry);
        Objects.requireNonNull(reportManager);
        LogUtils.logInfo("Handoff-ConnectionInfoDfxHandle", String.format(Locale.ENGLISH, "reportWhenCancel connType:%s, mode:%s, business type:%s", new Object[]{Integer.valueOf(connectionInfo.connType), Integer.valueOf(connectionInfo.mode), Integer.valueOf(connectionInfo.businessType)}));
        // Event type 2 makes reportEvent add one to cancelCount of this key's merged record, if
        // one exists, and then report every pending record.
        reportManager.reportEvent(2, connectionInfo);
    }

    public static void reportSuccess(ConnectionDfxEntry dfxEntry) {
        if (dfxEntry == null) {
            return;
        }
        ReportManager reportManager = ReportManager.getInstance();
        ConnectionInfo connectionInfo = fromSource(dfxEntry);
        Objects.requireNonNull(reportManager);
        LogUtils.logInfo("Handoff-ConnectionInfoDfxHandle", String.format(Locale.ENGLISH, "reportWhenSucess connType %s , mode:%s, business type:%s", new Object[]{Integer.valueOf(connectionInfo.connType), Integer.valueOf(connectionInfo.mode), Integer.valueOf(connectionInfo.businessType)}));
        // Event type 1 adds one to successCount of this key's merged record, if one exists, before
        // everything is reported.
        reportManager.reportEvent(1, connectionInfo);
    }

    public static void updateConnection(ConnectionDfxEntry dfxEntry) {
        if (dfxEntry == null) {
            return;
        }
        ConnectionInfo connectionInfo = fromSource(dfxEntry);
        LogUtils.logInfo("Handoff-ConnectionInfoDfx", String.format(Locale.ENGLISH, "update, connType %s, mode:%s, business type:%s", new Object[]{Integer.valueOf(connectionInfo.connType), Integer.valueOf(connectionInfo.mode), Integer.valueOf(connectionInfo.businessType)}));
        // With true, recordConnection counts this only when mode is 0 or 1 and the matching key
        // already holds a record, and it uses up one count of that record; otherwise nothing is
        // stored.
        ReportManager.getInstance().recordConnection(connectionInfo, true);
    }
}
