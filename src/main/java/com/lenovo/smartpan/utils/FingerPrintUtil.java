/*
 * Checks in a fixed order whether a fingerprint check can run: sensor present, secure lock screen,
 * at least one enrolled finger. It reports the first missing condition to the listener and starts
 * nothing. When all pass, it cancels any earlier check, stores a fresh CancellationSignal in the
 * shared static field and forwards the compat manager's callbacks to the listener. That static
 * field links callFingerPrint, the success callback and cancel(), so only one check is tracked at
 * a time.
 */
package com.lenovo.smartpan.utils;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

/**
 * Fingerprint check of the phone (needs the USE_FINGERPRINT permission). callFingerPrint reports
 * first why it cannot run (no sensor, no screen lock, no finger enrolled), else starts the
 * check and passes the sensor's callbacks on; cancel() stops a running check.
 */
public class FingerPrintUtil {
    /**
     * Signal of the most recently started check, or null when none is tracked. Each
     * callFingerPrint replaces it; cancel() or a success of that same check clears it.
     */
    private static CancellationSignal cancellationSignal;

    public interface OnCallBackListenr {
        void onSupportFailed();

        void onInsecurity();

        void onEnrollFailed();

        void onAuthenticationStart();

        void onAuthenticationError(int errMsgId, CharSequence errString);

        void onAuthenticationHelp(int helpMsgId, CharSequence helpString);

        void onAuthenticationFailed();

        void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result);
    }

    public static void callFingerPrint(Activity activity, final OnCallBackListenr listener) {
        FingerprintManagerCompat manager = FingerprintManagerCompat.from(activity);
        if (!manager.isHardwareDetected()) {
            listener.onSupportFailed();
            return;
        }
        KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        // A null KeyguardManager is treated like an unsecured lock screen, so onInsecurity also
        // covers a missing service.
        if (keyguardManager == null || !keyguardManager.isKeyguardSecure()) {
            listener.onInsecurity();
            return;
        }
        if (!manager.hasEnrolledFingerprints()) {
            listener.onEnrollFailed();
            return;
        }
        // Stops a check still running from an earlier call. That check's error callback is then
        // dropped because its own signal is canceled.
        cancel();
        // The final local copy lets every callback test its own signal, even after the static
        // field has moved on to a newer check.
        final CancellationSignal signal = new CancellationSignal();
        cancellationSignal = signal;
        // Reported to the listener before authenticate is called.
        listener.onAuthenticationStart();
        // A null crypto object and flags 0 ask for a plain fingerprint match with no key bound to
        // it.
        manager.authenticate(null, 0, signal, new FingerprintManagerCompat.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                if (signal.isCanceled()) {
                    // stopped by cancel(): the caller already knows
                    return;
                }
                // Null error text becomes an empty string, so the listener never gets null here.
                listener.onAuthenticationError(errMsgId, errString == null ? "" : errString);
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                listener.onAuthenticationHelp(helpMsgId, helpString);
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                // Clears the shared field only if no newer check has replaced it, so a late
                // success of an old check cannot drop the current check's signal.
                if (cancellationSignal == signal) {
                    cancellationSignal = null;
                }
                listener.onAuthenticationSucceeded(result);
            }

            @Override
            public void onAuthenticationFailed() {
                listener.onAuthenticationFailed();
            }
        }, null);
    }

    /**
     * With nothing tracked this does nothing. Otherwise it cancels the signal if still live and
     * forgets it, so a second call changes nothing.
     */
    public static void cancel() {
        if (cancellationSignal != null) {
            if (!cancellationSignal.isCanceled()) {
                cancellationSignal.cancel();
            }
            cancellationSignal = null;
        }
    }
}
