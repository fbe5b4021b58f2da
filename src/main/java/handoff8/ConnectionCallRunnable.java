/*
 * Defers a session connect: the constructor captures a HandoffPairConnManager, two strings and an
 * int, and run passes them unchanged to createSessionConnect on whatever thread runs this object.
 */
package handoff8;

import com.huawei.pcassistant.adapter.connection.HandoffPairConnManager;

/**
 * Runs createSessionConnect on the captured manager with the captured arguments.
 */
public final class ConnectionCallRunnable implements Runnable {
    public ConnectionCallRunnable(HandoffPairConnManager connection, String arg1, String arg2, int arg3, int kind) {
        this.kind = kind;
        this.connection = connection;
        this.stringArg1 = arg1;
        this.stringArg2 = arg2;
        this.intArg = arg3;
    }

    @Override
    public final void run() {
        // Both branches make the same createSessionConnect call, so kind does not change
        // behaviour; arg1 goes in as the pair info, arg2 as the PC connect info and arg3 as the
        // type.
        switch (kind) {
            case 0: {
                HandoffPairConnManager connectionManager = connection;
                String pairInfo = stringArg1;
                String pcConnectInfo = stringArg2;
                int type = intArg;
                connectionManager.createSessionConnect(pairInfo, pcConnectInfo, type);
                break;
            }
            default: {
                HandoffPairConnManager connectionManager = connection;
                String pairInfo = stringArg1;
                String pcConnectInfo = stringArg2;
                int type = intArg;
                connectionManager.createSessionConnect(pairInfo, pcConnectInfo, type);
                break;
            }
        }
    }

    public final int kind;

    public final HandoffPairConnManager connection;

    public final String stringArg1;

    public final String stringArg2;

    public final int intArg;

}
