/*
 * Stand-in for the device VM's sun.misc.CVM (not available on JDK 17): only
 * getCallerClass, which XletContainer calls. JDK 17's StackWalker does the work.
 */
package sun.misc;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.function.Function;
import java.util.stream.Stream;

public final class CVM {

    private static final StackWalker walker = (StackWalker)
        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);
            }
        });

    private CVM() {
    }

    /**
     * Returns the class of a method on the caller's stack: 0 is the method that calls
     * getCallerClass, 1 is its caller, and so on.
     */
    public static Class getCallerClass(final int depth) {
        return (Class) walker.walk(new Function() {
            public Object apply(Object frames) {
                return ((StackWalker.StackFrame) ((Stream) frames).skip(depth + 1)
                        .findFirst().get()).getDeclaringClass();
            }
        });
    }
}
