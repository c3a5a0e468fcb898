// Stand-in for ARCore's ArCoreApk: the service is supported and installed.
package com.google.ar.core;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException;

import java.util.function.Consumer;

public class ArCoreApk {
    public enum Availability {
        SUPPORTED_INSTALLED;
        public boolean isSupported() { return true; }
        public boolean isTransient() { return false; }
    }

    public enum InstallStatus { INSTALLED, INSTALL_REQUESTED }

    private static final ArCoreApk INSTANCE = new ArCoreApk();

    public static ArCoreApk getInstance() { return INSTANCE; }

    /** Answers later on the main thread. */
    public void checkAvailabilityAsync(Context context, Consumer<Availability> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.accept(Availability.SUPPORTED_INSTALLED));
    }

    public InstallStatus requestInstall(Activity activity, boolean userRequestedInstall) throws UnavailableUserDeclinedInstallationException {
        // Always INSTALLED, ignoring both arguments; ARCore's own returns INSTALL_REQUESTED when
        // it must first start an install.
        return InstallStatus.INSTALLED;
    }
}
