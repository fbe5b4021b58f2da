package app.continuity;

import com.huawei.pcassistant.adapter.continuity.IntPair;

import java.util.Optional;

/**
 * Continuity capabilities negotiated with the peer: two collaboration values (f), the local
 * capability pair (h) and the peer's capability pair (g). The pairs read back as absent until
 * they are set.
 */
public class ContinuityConfig {
    public int a;

    public int b;

    public IntPair localPair;

    public IntPair peerPair;

    public final void f(int first, int second) {
        this.a = first;
        this.b = second;
    }

    public final void h(int first, int second) {
        this.localPair = new IntPair(first, second);
    }

    public final void g(int first, int second) {
        this.peerPair = new IntPair(first, second);
    }

    /**
     * The peer's capability pair.
     */
    public final Optional<IntPair> a() {
        return Optional.ofNullable(peerPair);
    }

    /**
     * The local capability pair.
     */
    public final Optional<IntPair> b() {
        return Optional.ofNullable(localPair);
    }
}
