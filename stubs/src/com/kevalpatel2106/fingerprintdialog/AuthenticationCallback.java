/*
 * Stand-in for fingerprint-dialog-compat's com.kevalpatel2106.fingerprintdialog
 * .AuthenticationCallback (com.kevalpatel2106:fingerprint-dialog-compat), which is not served:
 * what FingerprintDialogBuilder tells the app. Only the members the app implements.
 */
package com.kevalpatel2106.fingerprintdialog;

public interface AuthenticationCallback {

    /** The device has no fingerprint reader (or is older than Android 6). */
    void fingerprintAuthenticationNotSupported();

    /** The reader is there, but no fingerprint is enrolled. */
    void hasNoFingerprintEnrolled();

    /** An error that ends the authentication, as FingerprintManager reports it. */
    void onAuthenticationError(int errorCode, CharSequence errString);

    void onAuthenticationHelp(int helpCode, CharSequence helpString);

    void onAuthenticationSucceeded();

    /** A finger that is not enrolled; the dialog stays open for another try. */
    void onAuthenticationFailed();

    /** The user pressed the negative button or closed the dialog. */
    void authenticationCanceledByUser();
}
