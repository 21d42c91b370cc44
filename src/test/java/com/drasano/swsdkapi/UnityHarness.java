/*
 * Tees System.out into a buffer while a Robolectric UnityPlayerActivity runs, so subclasses can
 * read back the UnitySendMessage calls the code under test printed. startUnity redirects output
 * before starting the activity, and restoreOut puts it back after each test. unityLines drains the
 * main looper and keeps only prefixed lines; sent narrows those to one GameObject and method.
 */
package com.drasano.swsdkapi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/** Starts Unity's activity and reads what reached the Unity stand-in (its printed lines). */
public abstract class UnityHarness {
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream original;
    protected UnityPlayerActivity activity;

    @Before
    public void startUnity() {
        original = System.out;
        // Each byte goes both to the real stdout, so test output stays visible, and to the buffer
        // that unityLines parses.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                original.write(b);
                printed.write(b);
            }
        }, true));
        // Output is redirected first, so messages sent while the activity starts are captured too.
        activity = Robolectric.setupActivity(UnityPlayerActivity.class);
    }

    @After
    public void restoreOut() {
        System.setOut(original);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every message that reached Unity, as "gameObject method payload", oldest first. */
    protected List<String> unityLines() {
        idle();
        List<String> lines = new ArrayList<>();
        // A payload containing a newline is cut there, because its later lines lack the prefix and
        // are dropped.
        for (String line : printed.toString().split("\n")) {
            if (line.startsWith("UnitySendMessage ")) {
                lines.add(line.substring("UnitySendMessage ".length()));
            }
        }
        return lines;
    }

    /** Payloads that reached Unity's GameObject under method, oldest first. */
    protected List<String> sent(String gameObject, String method) {
        List<String> payloads = new ArrayList<>();
        // The trailing space stops method "onX" from also matching lines for "onXY".
        String prefix = gameObject + " " + method + " ";
        for (String line : unityLines()) {
            if (line.startsWith(prefix)) {
                payloads.add(line.substring(prefix.length()));
            }
        }
        return payloads;
    }
}
