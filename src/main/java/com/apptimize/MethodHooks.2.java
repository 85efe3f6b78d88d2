package com.apptimize;

import android.content.Context;
import android.os.Build;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * Method call hooks that notify listeners, or let an override supply the return value,
 * when a hooked method is invoked.
 */
public class MethodHooks
{
	public static final String LOG_TAG;

	private static boolean available;
	private static boolean bridgeLoaded;
	private static volatile boolean active;
	private static final AtomicInteger activeCount;
	private static Map<Method, CopyOnWriteArrayList<MethodListener>> listenersByMethod;
	// Handlers that supply the return value of a hooked method
	private static Map<Method, HookOverride> methodHandlers;
	private static Class<?> bridgeClass;
	private static HookRegistry bridge;
	private static boolean initStarted, checked;
	static boolean hooksReady;
	static boolean secondaryHooksReady;
	private static final String[] stringTable;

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
	 * Throwing here reaches the catch block only when hooks are not available. An available
	 * install keeps hooksReady untouched.
	 */
	static void resetAfterFailure() {
		try {
			if( !isAvailable())
				throw new Exception();
		}
		catch(Exception e) {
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

		if(Build.VERSION.SDK_INT < 9) {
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
			diagnostics.getLogger().log(LOG_TAG, stringTable[30], ExceptionFormatter.format(e));
			return false;
		} catch( IllegalAccessException e) {
			diagnostics.getLogger().log(LOG_TAG, stringTable[27], ExceptionFormatter.format(e));
			return false;
		} catch( InvocationTargetException e) {
			diagnostics.getLogger().log(LOG_TAG, stringTable[28], ExceptionFormatter.format(e));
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
		int guard = MethodListener.guard;
		// Install the native hook only if neither an override nor a listener has already hooked
		// this method. A later override replaces an earlier one.
		if( guard == 0 && !methodHandlers.containsKey( method)) {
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
		CopyOnWriteArrayList<MethodListener> S;
		// Both lookups are read under the lock, and handlers then run outside it, so a listener
		// may register further hooks without deadlocking.
		synchronized( MethodHooks.class)
		{
			methodHandler = methodHandlers.get( method);
			S = listenersByMethod.get( method);
		}

		// An override supplies the return value, and the listeners for that method are not called.
		if( methodHandler != null) {
			return methodHandler.handle( method, thiz, retval);
		}

		if(S == null)
		{
			return retval;
		}

		// Call all the listeners registered for the method
		for( MethodListener listener : S)
		{
			listener.onInvoke( method, thiz, args, retval);

			if( MethodListener.stopEarly)
				return retval;
		}

		return retval;
	}

	static boolean isApi20OrLater() {
		return Build.VERSION.SDK_INT >= 20;
	}

	static private Class<?> loadBridgeClass( Context contextForLib, String encodedData) {
		try {
			byte[] libBytes = ByteCodec.decode( encodedData);

			// The cached jar's name is derived from its contents
			String targetArcName = ((stringTable[20] + HexEncoder.encode( libBytes)) + stringTable[23]);
			File targetArch = new File( contextForLib.getCacheDir(), targetArcName);

			Object cl = targetArch;
			if( MethodListener.guard == 0) {
				if( !targetArch.exists()) {
					// The jar is written to a temp file and renamed afterwards, so the target name
					// never points at a partly written jar.
					File tempArch = File.createTempFile( stringTable[21], stringTable[25], contextForLib.getCacheDir());

					JarOutputStream jos = new JarOutputStream( new FileOutputStream( tempArch));
					jos.putNextEntry( new JarEntry( stringTable[22]));
					jos.write( libBytes);
					jos.closeEntry();

					jos.close();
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
}
