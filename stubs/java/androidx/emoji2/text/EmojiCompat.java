// Stand-in for androidx.emoji2 EmojiCompat (AAR not served as a jar here): the shared instance with its init lock, init callbacks and load state; no emoji font is loaded.
package androidx.emoji2.text;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class EmojiCompat {
    public static final int LOAD_STATE_DEFAULT = 3;
    public static final int LOAD_STATE_LOADING = 0;
    public static final int LOAD_STATE_SUCCEEDED = 1;
    public static final int LOAD_STATE_FAILED = 2;

    private static final EmojiCompat INSTANCE = new EmojiCompat();

    public final ReadWriteLock mInitLock = new ReentrantReadWriteLock();
    public final Set<Object> mInitCallbacks = new CopyOnWriteArraySet<>();
    private volatile int mLoadState = LOAD_STATE_DEFAULT;

    public static EmojiCompat get() {
        return INSTANCE;
    }

    public int getLoadState() {
        mInitLock.readLock().lock();
        try {
            return mLoadState;
        } finally {
            mInitLock.readLock().unlock();
        }
    }
}
