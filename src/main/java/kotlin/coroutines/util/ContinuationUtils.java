/*
 * Returns the intercepted form of a continuation: a ContinuationImpl's intercepted() result when
 * non-null, otherwise the continuation itself. checkNotNullParameter rejects a null argument, and
 * both returns are unchecked casts.
 */
package kotlin.coroutines.util;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.internal.Intrinsics;

class ContinuationUtils {
    public static <T> Continuation<T> intercepted(Continuation<? super T> continuation) {
        Intrinsics.checkNotNullParameter(continuation, "<this>");
        ContinuationImpl impl = continuation instanceof ContinuationImpl ? (ContinuationImpl) continuation : null;
        if (impl != null) {
            Continuation<Object> intercepted = impl.intercepted();
            if (intercepted != null) {
                return (Continuation<T>) intercepted;
            }
        }
        return (Continuation<T>) continuation;
    }
}
