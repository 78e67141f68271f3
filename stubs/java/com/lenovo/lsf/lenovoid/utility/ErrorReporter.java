/* Stand-in for the sign-in SDK (Lenovo ID, com.lenovo.lsf.lenovoid): a local sign-in service, see LenovoIDApi. */
package com.lenovo.lsf.lenovoid.utility;

import android.content.Context;

/** Keeps the last sign-in error (code and message) for the log; reports nothing remote. */
public final class ErrorReporter {
    private static final ErrorReporter INSTANCE = new ErrorReporter();
    private volatile String lastCode;
    private volatile String lastMessage;

    private ErrorReporter() {
    }

    public static ErrorReporter c() {
        return INSTANCE;
    }

    public void a(String code, Context context) {
        a(code, (String) null);
    }

    public void a(String code, String message) {
        lastCode = code;
        lastMessage = message;
        LogUtils2.c("ErrorReporter", code + (message == null ? "" : " " + message));
    }
}
