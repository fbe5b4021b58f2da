/*
 * Logs the thread name and exception message of any exception that escapes the download thread.
 */
package app.handoff2;

import android.util.Log;

public final class ExceptionLoggingHandler
  implements Thread.UncaughtExceptionHandler
{
  @Override
  public final void uncaughtException(Thread t, Throwable e)
  {
    Log.e("Handoff-FileDownload", TextHelper.startBuilder("t.getName():").append(t.getName()).append("  Throwable:").append(e.getMessage()).toString());
  }
}
