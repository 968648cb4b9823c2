// Replacement for the desugar runtime's ThrowableExtension (inserted by Android's desugar tool for
// Throwable.printStackTrace), written from the app's callers.
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {
    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
