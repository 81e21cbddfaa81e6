/*
 * The start: boots the app under Robolectric with the engine stand-in and plays the engine's
 * side from standard input, one JSON message a line (see the README). Each reply and each message
 * the app sends is printed as one JSON line.
 */
package com.gallaria.engine;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class Session {
    @Test
    public void run() throws Exception {
        Engine engine = new Engine(System.out);
        engine.start(System.getProperty("cis.url"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            String reply = engine.line(line);
            if (reply != null) System.out.println(reply);
        }
    }

    public static void main(String[] args) {
        // The test runs in Robolectric's class loader, so the link goes there as a property.
        if (args.length > 0) System.setProperty("cis.url", args[0]);
        for (Failure failure : JUnitCore.runClasses(Session.class).getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(0);
    }
}
