/*
 * Auth-session record pairing a source connection with a start time; it declares no methods of its
 * own.
 */
package handoff.source;

import handoff.auth2.DeviceAuthBase;

public final class SourceRef implements DeviceAuthBase.AuthSession {
    public final PhonePadSourceConnect2 owner;
    public final long startTime;

    public SourceRef(PhonePadSourceConnect2 owner, long startTime) {
        this.owner = owner;
        this.startTime = startTime;
    }
}
