/*
 * The app's start here (host code, not a test): Robolectric stands in for the device. Runs
 * HostSession, which starts MainActivity from the manifest's launcher entry and plays the steps
 * of a file on it. Usage: AppHost STEPS_FILE [MUSIC_DIR]; the README lists the steps.
 */
package com.pelnotra.music.free.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class AppHost {
    public static void main(String[] args) {
        System.setProperty("host.steps", args[0]);
        System.setProperty("host.music", args.length > 1 ? args[1] : "");
        Result result = new JUnitCore().run(Request.method(HostSession.class, "run"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
