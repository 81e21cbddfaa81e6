/*
 * Stand-in for the game engine, which is another host and is not part of this project. It does
 * the engine's part of the bridge and no more: it starts the app's activities, hands messages to
 * CISApiDispatcher and takes the messages the app sends back.
 */
package com.gallaria.engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.CISEntryActivity;
import com.gallaria.cisframework.INativeMethod;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class Engine implements INativeMethod {
    /** Every message the app sent, in JSON, oldest first. */
    public final List<String> sent = new ArrayList<>();
    private final PrintStream out;
    public ActivityController<? extends Activity> main;

    /**
     * @param out where each message the app sends is printed, or null
     */
    public Engine(PrintStream out) {
        this.out = out;
        CISApplication.RegistNativeMothod(this);
    }

    @Override
    public void SendMessage(String json) {
        sent.add(json);
        if (out != null) out.println(json);
    }

    /**
     * Opens the app as its launcher (url null) or a link does: the entry activity starts the
     * main activity, which comes to the front with the window focused.
     */
    public Activity start(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, url == null ? null : Uri.parse(url));
        Robolectric.buildActivity(CISEntryActivity.class, intent).setup();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        main = Robolectric.buildActivity(CISApplication.mainActivityClass.asSubclass(Activity.class), next)
                .setup().windowFocusChanged(true);
        idle();
        return main.get();
    }

    /**
     * Hands one line to the app: a message, or a call when it holds "Call": true.
     *
     * @return the reply to a call, or an error, in JSON; null for a message that went through
     */
    public String line(String line) {
        JsonObject msg;
        try {
            msg = JsonParser.parseString(line).getAsJsonObject();
        } catch (RuntimeException e) {
            return error("not a JSON message: " + line);
        }
        String protocol = msg.has("Protocol") ? msg.get("Protocol").getAsString() : null;
        if (protocol == null || !CISApiDispatcher.HasReceiver(protocol)) {
            return error("no receiver for protocol " + protocol);
        }
        String reply = null;
        if (msg.has("Call") && msg.get("Call").getAsBoolean()) {
            reply = CISApiDispatcher.CISAPIProtocol_Call(line);
            if (reply == null) reply = error("no reply to " + msg.get("Method"));
        } else {
            CISApiDispatcher.CISAPIProtocol_Receive(line);
        }
        idle();
        return reply;
    }

    /** Lets the app's main thread run what is due, a second of its time passing. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String error(String text) {
        JsonObject e = new JsonObject();
        e.addProperty("Error", text);
        return e.toString();
    }
}
