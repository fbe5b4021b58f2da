/*
 * Runs the Initializer classes named in a metadata Bundle and caches what each one creates. A
 * lazily created singleton scans the Bundle for keys whose string value equals a marker read from
 * resources. It loads each of those keys as a class and keeps the ones that implement Initializer.
 * initializeComponent builds an initializer's dependencies depth-first before calling its create,
 * then stores the result by class. A set of classes still being built is passed through the
 * recursion to detect cycles, and all initialization runs under the static lock.
 */
package startup;

import android.content.Context;
import android.os.Bundle;
import android.os.Trace;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import startup.trace.SystemTraceUtils;

public final class StartupManager
{
    public final Context context;

    /**
     * Classes found by discoverInitializers; each is initialized after the whole Bundle has been
     * scanned.
     */
    public final HashSet discoveredInitializers;

    /**
     * Maps an initializer class to the value its create returned; a present key means later
     * requests get this cached value instead of rebuilding.
     */
    public final HashMap initializedComponents;

    /**
     * Guards both singleton creation and every component initialization.
     */
    public static final Object lock = new Object();

    public static volatile StartupManager instance;

    /**
     * The volatile field lets the unlocked first check see a fully built instance, and the second
     * check inside the lock stops two threads from both constructing one. The context argument
     * matters only on the call that creates the instance.
     */
    public static StartupManager getInstance(Context context)
    {

        if (instance == null)
        {
            synchronized (lock)
            {
                if (StartupManager.instance == null)
                {
                    StartupManager.instance = new StartupManager(context);
                }
            }
        }

        return StartupManager.instance;
    }

    public void discoverInitializers(Bundle metadata)
    {
        String startup = this.context.getString(StartupResources.androidx_startup);
        if (metadata == null)
        {
            return;
        }
        try
        {

            // Shared across every top-level initialization in this pass, so a cycle through
            // several discovered classes is still caught.
            Set initializing = new HashSet();
            Set keys = metadata.keySet();
            Iterator keyIterator = keys.iterator();

            while (true)
            {
                String key;
                // Skip metadata entries whose value is not the startup marker
                do
                {
                    if (!keyIterator.hasNext())
                    {
                        Iterator initializerIterator = this.discoveredInitializers.iterator();

                        while (initializerIterator.hasNext())
                        {
                            Class initializer = (Class) initializerIterator.next();
                            this.initializeComponent(initializer, initializing);
                        }

                        return;
                    }

                    key = (String) keyIterator.next();
                }
                while (!startup.equals(metadata.getString(key, (String) null)));

                // A marked key that cannot be loaded is wrapped in StartupException; a loadable
                // class that is not an Initializer is skipped.
                Class clazz = Class.forName(key);
                if (Initializer.class.isAssignableFrom(clazz))
                {
                    this.discoveredInitializers.add(clazz);
                }
            }
        }
        catch (ClassNotFoundException e)
        {
            throw new StartupException(e);
        }
    }

    public <T> T initializeComponent(Class<? extends Initializer<?>> component, Set<Class<?>> initializing)
    {

        Object value;
        boolean isTracingEnabled = SystemTraceUtils.isTraceEnabled();
        try
        {
            if (isTracingEnabled)
            {
                Trace.beginSection(component.getSimpleName());
            }

            // Reaching a class already in progress means its own dependency chain leads back to
            // it. For example, A depends on B and B on A: A is added, B is added, and B's
            // dependency A is found here.
            if (initializing.contains(component))
            {
                String message = String.format("Cannot initialize %s. Cycle detected.", component.getName());
                throw new IllegalStateException(message);
            }
            else synchronized (lock)
            {
                Object result;
                if (!this.initializedComponents.containsKey(component))
                {
                    initializing.add(component);

                    try
                    {
                        Initializer initializer = (Initializer) component.getDeclaredConstructor().newInstance();
                        List dependencies = initializer.dependencies();
                        if (!dependencies.isEmpty())
                        {
                            Iterator dependencyIterator = dependencies.iterator();

                            while (dependencyIterator.hasNext())
                            {
                                Class dependency = (Class) dependencyIterator.next();
                                if (!this.initializedComponents.containsKey(dependency))
                                {
                                    // The recursion takes the lock again on the same thread, which
                                    // Java monitors allow.
                                    this.initializeComponent(dependency, initializing);
                                }
                            }
                        }

                        result = initializer.create(this.context);
                        // Removal happens only on success. A failure, including a nested cycle's
                        // IllegalStateException, is wrapped by the catch below.
                        initializing.remove(component);
                        this.initializedComponents.put(component, result);
                    }
                    catch (Throwable e)
                    {
                        throw new StartupException(e);
                    }
                }
                else
                {
                    result = this.initializedComponents.get(component);
                }

                value = result;
            }
        }
        finally
        {
            Trace.endSection();
        }

        return (T) value;
    }

    public StartupManager(Context context)
    {
        // Keeps the application context rather than the caller's for the singleton's lifetime.
        this.context = context.getApplicationContext();
        this.discoveredInitializers = new HashSet();
        this.initializedComponents = new HashMap();
    }
}
