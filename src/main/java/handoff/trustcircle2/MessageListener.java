/*
 * Receives the sign and auth commands that TrustCircleServer decodes in mode 0.
 */
package handoff.trustcircle2;

public interface MessageListener {
    void onSignResult(TrustCircleSignCmd trustCircleSignCmd);

    void onTransmit(TrustCircleAuthCmd trustCircleAuthCmd);
}
