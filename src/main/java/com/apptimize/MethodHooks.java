package com.apptimize;

import android.content.Context;
import android.os.Build;
import android.view.View;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * Method call hooks that notify listeners, or let an override supply the return value,
 * when a hooked method is invoked.
 */
public class MethodHooks {
    static boolean hooksReady;
    public static final String LOG_TAG;
    private static final String[] stringTable;
    private static boolean available;
    private static boolean bridgeLoaded;
    private static final AtomicInteger activeCount;
    private static volatile boolean active;
    private static Class<?> bridgeClass;
    private static HookRegistry bridge;
    private static boolean loadSucceeded;
    private static Map<Object, Method> callbacksByTarget;
	private static Map<Method, CopyOnWriteArrayList<MethodListener>> listenersByMethod;
	// Handlers that supply the return value of a hooked method
	private static Map<Method, HookOverride> methodHandlers;
	private static boolean initStarted, checked;
	static boolean secondaryHooksReady;

    static {
        LOG_TAG = MethodHooks.class.getSimpleName();
        // The entries are hidden strings that this source does not hold.
        stringTable = new String[33];
        activeCount = new AtomicInteger();
        methodHandlers = new HashMap<>();
        listenersByMethod = new HashMap<>();
        callbacksByTarget = new HashMap<>();
    }

    /**
     * Registration and lookup share the class lock, so the map is never read while it is being
     * updated.
     */
    public static synchronized void register(Object target, Method method) {
        callbacksByTarget.put(target, method);
    }

    public static synchronized Method findMethod(Object target) {
        return callbacksByTarget.get(target);
    }

    public static synchronized boolean isAvailable() {
        return available;
    }

    /**
     * This reports bridgeLoaded, which is a different flag from the one isAvailable returns.
     */
    public static boolean isEnabled() {
        return bridgeLoaded;
    }

    public static void activate() {
        active = true;
    }

    public static void deactivate() {
        active = false;
    }

    public static boolean hasActive() {
        // True whenever at least one activation is counted; the count itself is not changed
        // here.
        return activeCount.get() > 0;
    }

    private static boolean loadNativeLibrary(Context context, Diagnostics diagnostics) {
        int flags = MethodHook.flags;
        // The outcome of the first attempt is cached
        boolean alreadyChecked = checked;
        // When flags is nonzero the cache is neither consulted nor marked, and the answer
        // comes straight from the capability check without loading anything.
        if (flags == 0) {
            if (alreadyChecked) {
                return loadSucceeded;
            }
            alreadyChecked = true;
        }
        // Marks the attempt as made before any loading, so a later call with flags zero
        // returns the cached result even if this attempt throws.
        checked = alreadyChecked;
        List<String> candidates = new ArrayList<>();
        if (flags != 0) {
            return Capabilities.supportsLevelOne();
        }

        // Collect the candidate libraries to try, in order
        if (isApi20OrLater()) {
            bridgeClass = loadBridgeClass(context, stringTable[6]);
            if (bridgeClass == null) {
                return false;
            }
            bridge = new BridgeHook(bridgeClass, diagnostics);
            // The capability checks are tried in order and the first match decides the
            // candidates, so level one wins over levels two and three.
            if (Capabilities.supportsLevelOne()) {
                candidates.add(stringTable[12]);
            } else if (Capabilities.supportsLevelTwo()) {
                candidates.add(stringTable[7]);
                // Level two supplies two candidates, tried in list order until one loads.
                candidates.add(stringTable[13]);
            } else if (Capabilities.supportsLevelThree()) {
                candidates.add(stringTable[14]);
            } else {
                diagnostics.getLogger().log(LOG_TAG, stringTable[17], Capabilities.describe());
                return false;
            }
        } else {
            bridgeClass = loadBridgeClass(context, stringTable[5]);
            if (bridgeClass == null) {
                return false;
            }
            bridge = new NativeBridge(bridgeClass, diagnostics);
            if (Capabilities.supportsLevelOne()) {
                candidates.add(stringTable[16]);
            } else if (Capabilities.supportsLevelThree()) {
                candidates.add(stringTable[11]);
            } else {
                diagnostics.getLogger().log(LOG_TAG, stringTable[8], Capabilities.describe());
                return false;
            }
        }

        File file = new File(context.getFilesDir().getPath(), stringTable[18]);
        try {
            int i = 0;
            while (i < candidates.size()) {
                // Every candidate is written to the same file, which truncates the previous
                // one, so only one payload exists on disk at a time.
                OutputStream stream = new BufferedOutputStream(new FileOutputStream(file));
                try {
                    stream.write(ByteCodec.decode(candidates.get(i)));
                } finally {
                    stream.close();
                }
                Reporter.prepare(diagnostics);
                try {
                    // The method is looked up on the bridge class and invoked statically with
                    // a null receiver, taking the absolute path of the file just written.
                    bridgeClass.getMethod(stringTable[2], String.class)
                            .invoke(null, file.getAbsolutePath());
                    // Only a successful load sets this, so a failed first attempt is cached as
                    // false for later calls.
                    loadSucceeded = true;
                    return true;
                } catch (InvocationTargetException e) {
                    // Fall through to the next candidate; the last failure is reported
                    if (i == candidates.size() - 1) {
                        // Rethrowing on the last candidate sends the failure to the
                        // InvocationTargetException handler below, which logs it and returns
                        // false.
                        throw e;
                    }
                    i++;
                }
            }
            return false;
        } catch (IOException e) {
            diagnostics.getLogger().log(LOG_TAG, stringTable[15] + e.getClass().getName() + stringTable[10], ErrorFormatter.format(e));
            return false;
        } catch (NoSuchMethodException e) {
            diagnostics.getLogger().log(LOG_TAG, stringTable[4], ErrorFormatter.format(e));
            return false;
        } catch (IllegalAccessException e) {
            diagnostics.getLogger().log(LOG_TAG, stringTable[9], ErrorFormatter.format(e));
            return false;
        } catch (InvocationTargetException e) {
            diagnostics.getLogger().log(LOG_TAG, stringTable[3], ErrorFormatter.format(e));
            return false;
        } finally {
            // The payload file is deleted on every exit path, whether loading succeeded,
            // failed or threw.
            file.delete();
        }
    }

	/**
	 * Installs method hooks and the native library.
	 *
	 * @param contextForLib context to install native library
	 */
	public static synchronized boolean tryInstall(Context contextForLib, Diagnostics diagnostics) {
		// Install stops at the first failing stage, and available is only set once every stage has
		// passed, so a partial install never counts as usable.
		if( isApi20OrLater() && RuntimeFlags.disabled)
		{
			return false;
		}

		if( !loadNativeLibrary( contextForLib, diagnostics))
		{
			return false;
		}

		// The bridge must be prepared before any hook is added, because verifyHooks registers
		// hooks through it.
		if( !bridge.prepare()) {
			return false;
		}

		// Run the live hook test before the bridge's own check so that a hook which installs but
		// never fires still fails the install.
		if (!verifyHooks()) {
			return false;
		}

		if( !bridge.check())
		{
			return false;
		}

		// Bootstrap runs only after hooks are known to fire.
		Bootstrap.init();

		available = true;
		return true;
	}

	/**
	 * Resets only when hooks are not available. An available install keeps hooksReady untouched.
	 */
	static void resetAfterFailure() {
		if( !isAvailable()) {
			if( isApi20OrLater())
				Runtime.getRuntime().gc();

			hooksReady = false;
		}
	}

	/**
	 * Hooks two test methods, calls them and checks that both hooks fired.
	 *
	 * @return true if all hooked and working fine
	 */
	private static boolean verifyHooks() {
		try {
			// The flags are read right after these calls, so both test hooks must fire
			// synchronously while the call runs.
			Method testMethod = NativeBridge.class.getDeclaredMethod("a", String.class);

			addListener(testMethod, new StringHook(), 1, false);

			// The first test hook covers one argument (argCount 1). The calendar hook below covers
			// zero arguments.
			NativeBridge.runHookTest( stringTable[31]);

			addListener(GregorianCalendar.class.getDeclaredMethod(stringTable[32]), new CalendarHook(), 0, false);

			new GregorianCalendar().setGregorianChange( new Date());

			// Either flag still being false means that hook was installed but never called.
			if( !hooksReady)
				return false;

			if( !secondaryHooksReady)
				return false;

			return true;
		} catch( NoSuchMethodException e) {
			return false;
		}
	}

	/**
	 * Initializes the bridge, or assures it has been initialized.
	 *
	 * @param contextForLib context to install native library
	 */
	public static synchronized void initialize( Diagnostics diagnostics, Context contextForLib) {
		// initStarted is set before any check, so a failed or skipped initialization is never
		// retried.
		if(initStarted) {
			return;
		}

		initStarted = true;

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			return;
		}

		if( !loadNativeLibrary( contextForLib, diagnostics)) {
			return;
		}

		// bridgeLoaded holds whatever the bridge's init method returned for the app data
		// directory.
		bridgeLoaded = verifyBridge(diagnostics, AppPaths.resolve(contextForLib).getAbsolutePath());
	}

	private static boolean verifyBridge(Diagnostics diagnostics, String dataDirectory) {
		try {
			Method initMethod = bridgeClass.getMethod(stringTable[29], String.class);

			// Reflection failures below are logged and reported as false, not thrown.
			return (Boolean) initMethod.invoke( null, dataDirectory);
		} catch( NoSuchMethodException e) {
			diagnostics.getLogger().log(LOG_TAG, stringTable[30], ErrorFormatter.format(e));
			return false;
		} catch( IllegalAccessException e) {
			diagnostics.getLogger().log(LOG_TAG, stringTable[27], ErrorFormatter.format(e));
			return false;
		} catch( InvocationTargetException e) {
			diagnostics.getLogger().log(LOG_TAG, stringTable[28], ErrorFormatter.format(e));
			return false;
		}
	}

	static synchronized void addListener( Method method, MethodListener listener, int argCount, boolean overloadedArgs)
	{
		int guard = MethodListener.guard;
		// The native hook is added once per method. It is skipped when an override has already
		// installed one.
		if( guard == 0) {
			if( !listenersByMethod.containsKey( method)) {
				if( !methodHandlers.containsKey( method))
					bridge.addHook( method, argCount, overloadedArgs);

				listenersByMethod.put( method, new CopyOnWriteArrayList<MethodListener>());
			}

			listenersByMethod.get( method).add( listener);
		}
		if( guard != 0)
			HookState.count++;
	}

	/**
	 * Hooks the given method and registers the listener for its calls.
	 *
	 * @param method the method to hook
	 * @param listener the listener to make callbacks
	 */
	public static synchronized void registerListener( Method method, MethodListener listener) {
		if( !isAvailable())
			return;
		addListener( method, listener, 0, false);
	}

	/**
	 * Hooks the given method and registers the listener for its calls. The method may take
	 * at most two arguments, none of them primitive.
	 *
	 * @param method the method to hook
	 * @param listener the listener to make callbacks
	 */
	public static synchronized void registerValidatedListener( Method method, MethodListener listener) {
		boolean stopEarly = MethodListener.stopEarly;
		if( !isAvailable())
			return;

		Class<?>[] args = method.getParameterTypes();
		// Methods with more than two arguments, or with primitive arguments, are rejected before
		// any hook is installed.
		if( args.length > 2)
			throw new IllegalArgumentException(stringTable[0]);

		for( Class<?> clazz : args ) {
			if( clazz.isPrimitive())
				throw new IllegalArgumentException(stringTable[1]);
			if( stopEarly)
				break;
		}

		// The real argument count is passed so the bridge hooks the method with that many
		// arguments.
		addListener( method, listener, args.length, false);
	}

	/**
	 * Hooks the given method and registers the listener, unless listeners are already registered for it.
	 *
	 * @param method the method to hook
	 * @param listener the listener to make callbacks
	 */
	public static synchronized void addListenerIfAbsent( Method method, MethodListener listener) {
		// Running under the class lock makes the check and the registration one step with respect
		// to other registrations.
		if( !listenersByMethod.containsKey( method))
			registerListener( method, listener);
	}

	/**
	 * Hooks the given method and registers the listener with argument checks, unless listeners
	 * are already registered for it.
	 *
	 * @param method the method to hook
	 * @param listener the listener to make callbacks
	 */
	public static synchronized void addValidatedListenerIfAbsent( Method method, MethodListener listener) {
		if( !listenersByMethod.containsKey( method))
			registerValidatedListener( method, listener);
	}
	/**
	 * Hooks the given method and registers the listener with argument checks.
	 *
	 * @param listener the listener to make callbacks
	 * @param clazz The clazz to get the the method to hook from
	 * @param methodName the method to hook
	 * @param params the parameter types for the method
	 */
	public static void addListenerForMethod( MethodListener listener, Class<?> clazz, String methodName, Class<?>... params) {
		try {
			registerValidatedListener(MethodLookup.find(clazz, methodName, params), listener);
		} catch( NoSuchMethodException e) {
			// The method wasn't found... swallow for now
			return;
		}
	}

	/**
	 * Attach a method listener to every method with the given name in a class and all its superclasses.
	 *
	 * @param clazz the childmost class in the class hierarchy to look for the for the method
	 * @param method the method to hook
	 * @param listener the listener to make callbacks
	 */
	public static void addListenerToHierarchy( Class<?> clazz, String method, MethodListener listener)
	{
		boolean stopEarly = MethodListener.stopEarly;
		if( clazz == null)
			return;

		// Only declared methods are scanned, so the recursion visits each superclass until
		// getSuperclass returns null. A method that already has listeners is not given a second
		// one.
		for( Method classMethod : clazz.getDeclaredMethods()) {
			if( classMethod.getName().equals( method))
				addListenerIfAbsent( classMethod, listener);
			if( stopEarly)
				break;
		}

		addListenerToHierarchy(clazz.getSuperclass(), method, listener);
	}

	static synchronized void setOverride(Method method, HookOverride override)
	{
		// Install the native hook only if neither an override nor a listener has already hooked
		// this method. A later override replaces an earlier one.
		if( MethodListener.guard == 0 && !methodHandlers.containsKey( method)) {
			if( !listenersByMethod.containsKey( method))
				bridge.addHook( method, 0, false);
		}
		methodHandlers.put( method, override);

		if( HookState.count != 0)
			MethodListener.guard++;
	}

	/**
	 * Call by automatically inserted code to implement method callbacks. Should not be used directly
	 * by application code.
	 *
	 * @param thiz the 'this' parameter for the hooked method being called
	 * @param method the method being called
	 * @param retval the current return value of the method
	 * @param args the arguments passed to the hooked method
	 * @return an object to return to the calling code
	 */
	static public Object dispatch(Object thiz, Method method, Object retval, Object... args)
	{
		// While active is set, calls on View instances return their current value without
		// dispatching.
		if(active && thiz instanceof View)
			return retval;

		try {
			// activeCount counts dispatches in progress. The finally block decrements it even when
			// the call throws.
			activeCount.incrementAndGet();
			return SafeInvoker.invoke(LOG_TAG, retval, new InvocationContext( thiz, method, retval, args));
		} finally {
			activeCount.decrementAndGet();
		}
	}

	private static Object dispatchToListeners( Object thiz, Method method, Object retval, Object[] args) {
		HookOverride methodHandler;
		CopyOnWriteArrayList<MethodListener> listeners;
		// Both lookups are read under the lock, and handlers then run outside it, so a listener
		// may register further hooks without deadlocking.
		synchronized( MethodHooks.class)
		{
			methodHandler = methodHandlers.get( method);
			listeners = listenersByMethod.get( method);
		}

		// An override supplies the return value, and the listeners for that method are not called.
		if( methodHandler != null) {
			return methodHandler.handle( method, thiz, retval);
		}

		if(listeners == null)
		{
			return retval;
		}

		// Call all the listeners registered for the method
		for( MethodListener listener : listeners)
		{
			listener.onInvoke( method, thiz, args, retval);

			if( MethodListener.stopEarly)
				return retval;
		}

		return retval;
	}

	static boolean isApi20OrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH;
	}

	static private Class<?> loadBridgeClass( Context contextForLib, String encodedData) {
		try {
			byte[] libBytes = ByteCodec.decode( encodedData);

			// The cached jar's name is derived from its contents
			String targetArcName = stringTable[20] + HexEncoder.encode( libBytes) + stringTable[23];
			File targetArch = new File( contextForLib.getCacheDir(), targetArcName);

			Object cl = targetArch;
			if( MethodListener.guard == 0) {
				if( !targetArch.exists()) {
					// The jar is written to a temp file and renamed afterwards, so the target name
					// never points at a partly written jar.
					File tempArch = File.createTempFile( stringTable[21], stringTable[25], contextForLib.getCacheDir());

					FileOutputStream fos = new FileOutputStream( tempArch);
					JarOutputStream jos = new JarOutputStream( fos);
					try {
						jos.putNextEntry( new JarEntry( stringTable[22]));
						jos.write( libBytes);
						jos.closeEntry();

						jos.close();
					} catch( IOException ex) {
						// A failed write still closes the jar and its file, and removes the partly
						// written temp file.
						try {
							jos.close();
						} finally {
							fos.close();
							tempArch.delete();
						}
						throw ex;
					}
					tempArch.renameTo( targetArch);
				}

				cl = Class.forName( stringTable[24]).getConstructor( String.class, String.class, String.class, ClassLoader.class).newInstance( targetArch.getPath(), contextForLib.getCacheDir().getAbsolutePath(), null, MethodHooks.class.getClassLoader());
			}

			return (Class<?>) cl.getClass().getMethod(stringTable[19], String.class).invoke(cl, stringTable[26]);
		}
		catch(ClassNotFoundException ex)
		{
			// Any reflection or I/O failure yields null rather than throwing.
			return null;
		}
		catch(InvocationTargetException ex)
		{
			return null;
		}
		catch(InstantiationException ex)
		{
			return null;
		}
		catch(NoSuchMethodException ex)
		{
			return null;
		}
		catch(IllegalAccessException ex)
		{
			return null;
		}
		catch(IOException ex)
		{
			return null;
		}
	}

    /**
     * One hooked call, handed to SafeInvoker so that a failing listener falls back to retval.
     */
    static class InvocationContext implements Callable<Object> {
        private final Object thiz;
        private final Method method;
        private final Object retval;
        private final Object[] args;

        InvocationContext(Object thiz, Method method, Object retval, Object[] args) {
            this.thiz = thiz;
            this.method = method;
            this.retval = retval;
            this.args = args;
        }

        @Override
        public Object call() {
            return dispatchToListeners(thiz, method, retval, args);
        }
    }
}
