/*
 * Stand-in for fingerprint-dialog-compat's com.kevalpatel2106.fingerprintdialog
 * .FingerprintDialogBuilder (com.kevalpatel2106:fingerprint-dialog-compat), which is not served:
 * show() opens a platform dialog with the given title, subtitle, description and negative button
 * and hands on to android.hardware.fingerprint.FingerprintManager.authenticate, telling the
 * AuthenticationCallback what it reports (success, a finger not recognised, errors), and also
 * when there is no reader, no enrolled finger, or the user cancels. The dialog is shown on the
 * builder's context; the FragmentManager is taken and not used. Only the members the app calls.
 */
package com.kevalpatel2106.fingerprintdialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import androidx.fragment.app.FragmentManager;

public class FingerprintDialogBuilder {

    private final Context context;
    private CharSequence title;
    private CharSequence subtitle;
    private CharSequence description;
    private CharSequence negativeButton;

    public FingerprintDialogBuilder(Context context) {
        this.context = context;
    }

    public FingerprintDialogBuilder setTitle(int titleRes) {
        this.title = context.getText(titleRes);
        return this;
    }

    public FingerprintDialogBuilder setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        return this;
    }

    public FingerprintDialogBuilder setDescription(int descriptionRes) {
        this.description = context.getText(descriptionRes);
        return this;
    }

    public FingerprintDialogBuilder setNegativeButton(int negativeRes) {
        this.negativeButton = context.getText(negativeRes);
        return this;
    }

    public void show(FragmentManager fragmentManager, final AuthenticationCallback callback) {
        FingerprintManager manager = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? context.getSystemService(FingerprintManager.class) : null;
        if (manager == null || !manager.isHardwareDetected()) {
            callback.fingerprintAuthenticationNotSupported();
            return;
        }
        if (!manager.hasEnrolledFingerprints()) {
            callback.hasNoFingerprintEnrolled();
            return;
        }
        final CancellationSignal signal = new CancellationSignal();
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(subtitle + "\n\n" + description)
                .setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        signal.cancel();
                        callback.authenticationCanceledByUser();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        signal.cancel();
                        callback.authenticationCanceledByUser();
                    }
                })
                .create();
        manager.authenticate(null, signal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                dialog.dismiss();
                callback.onAuthenticationSucceeded();
            }

            @Override
            public void onAuthenticationFailed() {
                callback.onAuthenticationFailed();
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                dialog.dismiss();
                callback.onAuthenticationError(errorCode, errString);
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                callback.onAuthenticationHelp(helpCode, helpString);
            }
        }, null);
        dialog.show();
    }
}
