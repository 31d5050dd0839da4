/*
 * Writes debug trace lines to the Android error log, naming the calling class and method. Each
 * line starts with the thread id and is indented by how many consecutive outer frames belong to
 * the app package. printFunc and print read the current thread's stack, pick the caller's frame at
 * a fixed index, and use getDepth for the indent.
 */
package com.alnetra.handysafe.utils;

import android.util.Log;

public class D {

    private static final String PACKAGE_NAME = "handysafe";

    private D() {
    }

    public static void func() {
        // Passes one empty string, so the line ends in "()".
        printFunc("");
    }

    public static void func(Object... args) {
        printFunc(args);
    }

    public static void printFunc(Object... args) {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();

        if (stackTrace == null || stackTrace.length < 5) {
            return;
        }

        // Index 4 is the frame that called func. Calling printFunc directly reports one frame
        // further out.
        StackTraceElement caller = stackTrace[4];
        if (caller == null) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append('[').append(Thread.currentThread().getId()).append("] ");

        // Counts the frames beyond the caller whose class name contains "handysafe", stopping at
        // the first that does not.
        int depth = getDepth(stackTrace, 4);
        for (int i = 0; i < depth; i++) {
            sb.append("  ");
        }

        String name = caller.getClassName();
        if (name != null) {
            // Keeps only the text after the last dot, so a nested class stays as Outer$Inner.
            String[] names = name.split("\\.");
            if (names != null && names.length != 0) {
                sb.append(names[names.length - 1]).append('.');
            }
        }
        name = caller.getMethodName();
        if (name != null) {
            sb.append(name);
        }

        sb.append('(');
        // For example, args 1 and null give "Foo.bar(1,)": a null prints nothing but still gets
        // its comma.
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg != null) {
                sb.append(arg.toString());
            }
            if (i != args.length - 1) {
                sb.append(',');
            }
        }
        sb.append(')');

        Log.e(PACKAGE_NAME, sb.toString());
    }

    private static int getDepth(StackTraceElement[] aStackTrace, int aCaller) {
        int depth = 0;

        if (aStackTrace != null) {
            StackTraceElement element;
            for (int i = aCaller + 1; i < aStackTrace.length; i++) {
                element = aStackTrace[i];
                if (element == null) {
                    break;
                }
                String name = element.getClassName();
                if (name == null || !name.contains(PACKAGE_NAME)) {
                    break;
                }
                depth++;
            }
        }

        return depth;
    }

    public static void print(Object arg) {
        if (arg != null) {
            StringBuilder sb = new StringBuilder();
            sb.append('[').append(Thread.currentThread().getId()).append("] ");

            // Uses index 3 because print is called without the func layer. The indent here is one
            // space per level, where printFunc uses two.
            int depth = getDepth(Thread.currentThread().getStackTrace(), 3);
            for (int i = 0; i < depth; i++) {
                sb.append(' ');
            }

            sb.append(arg.toString());
            Log.e(PACKAGE_NAME, sb.toString());
        }
    }
}
