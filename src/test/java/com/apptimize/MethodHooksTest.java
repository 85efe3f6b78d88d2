/*
 * Exercises MethodHooks dispatch, overrides, target registration and listener validation, plus the
 * superclass method lookup and the ABI checks. Robolectric runs them on the JVM so that Build and
 * Log resolve. The MethodHooks tests share static state, so the guard and hooksReady changes are
 * undone within the test that makes them.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.AbstractCollection;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class MethodHooksTest {
    /**
     * A listener that does nothing, for registrations where only whether the call is accepted
     * matters.
     */
    private static final MethodListener IGNORING = new MethodListener() {
        @Override
        public void onInvoke(Method method, Object thiz, Object[] args, Object retval) {
        }
    };

    @Test
    public void dispatchReturnsRetvalWhenNothingIsHooked() throws Exception {
        Method method = Object.class.getMethod("hashCode");
        assertEquals("retval", MethodHooks.dispatch(this, method, "retval"));
        assertFalse(MethodHooks.hasActive());
    }

    @Test
    public void overrideSuppliesTheReturnValueAndFallsBackWhenItThrows() throws Exception {
        Method method = Object.class.getMethod("toString");
        MethodListener.guard = 1; // no native hook to add: no bridge is loaded here
        try {
            // The override throws for a null receiver, so the second dispatch below shows the
            // fallback to the passed retval.
            MethodHooks.setOverride(method, (m, thiz, retval) -> {
                if (thiz == null) {
                    throw new IllegalStateException();
                }
                return "override";
            });
        } finally {
            MethodListener.guard = 0;
        }
        assertEquals("override", MethodHooks.dispatch(this, method, "retval"));
        assertEquals("retval", MethodHooks.dispatch(null, method, "retval"));
        // An override alone leaves hasActive false.
        assertFalse(MethodHooks.hasActive());
    }

    @Test
    public void registerKeepsEachTargetsMethod() throws Exception {
        Object first = new Object();
        Object second = new Object();
        Method hashCode = Object.class.getMethod("hashCode");
        Method toString = Object.class.getMethod("toString");
        MethodHooks.register(first, hashCode);
        MethodHooks.register(second, toString);
        assertEquals(hashCode, MethodHooks.findMethod(first));
        assertEquals(toString, MethodHooks.findMethod(second));
        // An object never registered maps to null rather than throwing.
        assertNull(MethodHooks.findMethod(new Object()));
    }

    @Test
    public void listenersAreIgnoredWhileHooksAreUnavailable() throws Exception {
        Method threeArguments = String.class.getMethod("valueOf", char[].class, int.class, int.class);
        assertFalse(MethodHooks.isAvailable());
        // Called while isAvailable is false; the test only needs it to return without throwing.
        MethodHooks.registerValidatedListener(threeArguments, IGNORING);
        MethodHooks.hooksReady = true;
        // resetAfterFailure must clear the hooksReady flag that StringHook sets.
        MethodHooks.resetAfterFailure();
        assertFalse(MethodHooks.hooksReady);
    }

    @Test
    public void lookupSearchesSuperclassesAndFailsWhenNoneDeclares() throws Exception {
        // ArrayList declares no toString of its own, so the search climbs to AbstractCollection; a
        // name no class declares ends in NoSuchMethodException.
        assertEquals(AbstractCollection.class, MethodLookup.find(ArrayList.class, "toString").getDeclaringClass());
        assertThrows(NoSuchMethodException.class, () -> MethodLookup.find(ArrayList.class, "missing"));
    }

    @Test
    public void capabilitiesReadCpuFamilies() {
        // "x86_64" starts with "x86", so the prefix match counts it as level one.
        ShadowBuild.setSupportedAbis(new String[] {"x86_64"});
        assertTrue(Capabilities.supportsLevelOne());
        // "armeabi-v7a" matches the "armeabi" prefix for level three, and neither entry starts
        // with "x86".
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a", "armeabi-v7a"});
        assertFalse(Capabilities.supportsLevelOne());
        assertTrue(Capabilities.supportsLevelTwo());
        assertTrue(Capabilities.supportsLevelThree());
    }
}
