package io.github.gartenor.console;

import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric hosts the real Console, types each line of the file named by
 * -Dcommands and Enter as key events, presses Back and prints the console's whole text.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsoleLauncher {

    @Test
    public void run() throws Exception {
        ActivityController<Console> controller = Robolectric.buildActivity(Console.class).setup();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("commands")))) {
            type(controller.get(), line + "\n");
        }
        back(controller);
        System.out.println(((TextView) controller.get().findViewById(R.id.console)).getText());
    }

    /** Sends the keys of text; after each newline, idles until the prompt is back or for two seconds. */
    static void type(Console console, String text) throws InterruptedException {
        KeyCharacterMap keys = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
        for (char c : text.toCharArray()) {
            if (c == '\n') {
                press(console, KeyEvent.KEYCODE_ENTER, 0);
                waitForPrompt(console);
            } else {
                for (KeyEvent event : keys.getEvents(new char[]{c})) {
                    console.dispatchKeyEvent(event);
                }
            }
        }
    }

    static void press(Console console, int keyCode, int metaState) {
        console.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, metaState));
        console.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0, metaState));
    }

    static void waitForPrompt(Console console) throws InterruptedException {
        TextView text = console.findViewById(R.id.console);
        String prompt = console.getString(R.string.tag, "");
        long deadline = System.currentTimeMillis() + 2000;
        do {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        } while (!text.getText().toString().endsWith(prompt) && System.currentTimeMillis() < deadline);
    }

    /** Presses Back; as Android does, a screen that finishes is then destroyed. */
    static void back(ActivityController<Console> controller) {
        controller.get().onBackPressed();
        if (controller.get().isFinishing()) {
            controller.pause().stop().destroy();
        }
    }
}
