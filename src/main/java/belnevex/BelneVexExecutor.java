/*
 * Holds one shared thread pool, reached through InstanceHolder.INSTANCE, which is built the first
 * time that nested class is loaded.
 */
package belnevex;

import app.handoff2.TextHelper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class BelneVexExecutor
{
	public static final String TAG = TextHelper.appendSimpleName(BelneVexExecutor.class, TextHelper.startBuilder("BelneVex-"));
	public static final Object LOCK = new Object();
	public ThreadPoolExecutor executor;
	public LinkedBlockingQueue queue = new LinkedBlockingQueue<>(100);

	public BelneVexExecutor()
	{
		if (this.executor == null)
		{
			// One core thread; more threads, up to five, start only once the 100-slot queue is
			// full, and after that the oldest queued task is dropped to make room.
			this.executor = new ThreadPoolExecutor(1, 5, 0L, TimeUnit.MILLISECONDS, this.queue, new ThreadPoolExecutor.DiscardOldestPolicy());
		}
	}

	public static final class InstanceHolder
	{
		public static final BelneVexExecutor INSTANCE = new BelneVexExecutor();
	}
}
