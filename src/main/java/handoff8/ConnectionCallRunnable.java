/*
 * Holds a pair-connection manager, two connection strings, a type and a kind in final fields, so
 * that the createSessionConnect call can be deferred to whichever thread later executes this
 * Runnable.
 */
package handoff8;

import com.huawei.pcassistant.adapter.connection.HandoffPairConnManager;

/**
 * Runs createSessionConnect on the captured manager with the captured arguments.
 */
public final class ConnectionCallRunnable implements Runnable {
    public ConnectionCallRunnable(HandoffPairConnManager connection, String pairInfo, String pcConnectInfo, int type, int kind) {
        this.kind = kind;
        this.connection = connection;
        this.pairInfo = pairInfo;
        this.pcConnectInfo = pcConnectInfo;
        this.type = type;
    }

    @Override
    public final void run() {
        // The kind 0 case and the default case both pass pairInfo, pcConnectInfo and type
        // unchanged, so kind does not change which call is made, and the manager's result is not
        // observed.
        switch (kind) {
            case 0: {
                connection.createSessionConnect(pairInfo, pcConnectInfo, type);
                break;
            }
            default: {
                connection.createSessionConnect(pairInfo, pcConnectInfo, type);
                break;
            }
        }
    }

    public final int kind;

    public final HandoffPairConnManager connection;

    public final String pairInfo;

    public final String pcConnectInfo;

    public final int type;

}
