package callback;

/**
 * Told once the PC accepted a pair response (HandoffConnMgr.pairSuccessNotifier).
 */
public interface PairSuccessNotifier {
    void onPairSuccess();
}
