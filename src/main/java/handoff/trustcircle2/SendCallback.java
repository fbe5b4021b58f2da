/*
 * Outgoing hook: TrustCircleManager2 hands it sign results and auth data to send.
 */
package handoff.trustcircle2;

public interface SendCallback {
    void onSignResult(TrustCircleSignCmd trustCircleSignCmd);

    void onTransmit(TrustCircleAuthCmd trustCircleAuthCmd);
}
