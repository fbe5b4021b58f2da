package handoff5;

 public final class HandoffSessionHolder {

    /**
     * The nested class creates the single instance when it is first accessed. JVM class
     * initialization makes that creation thread-safe.
     */
    public static final class Instance {public static final HandoffSessionHolder instance=new HandoffSessionHolder();  }

    public boolean ready=false;

    /** elapsedRealtime when the trigger service last asked for the main service binding. */
    public long bindMainServiceTime = 0L;
}
