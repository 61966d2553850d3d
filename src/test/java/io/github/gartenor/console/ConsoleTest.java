package io.github.gartenor.console;

import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static io.github.gartenor.console.ConsoleLauncher.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConsoleTest {

    private ActivityController<Console> controller;
    private Console console;
    private TextView text;

    @Before
    public void open() {
        controller = Robolectric.buildActivity(Console.class).setup();
        console = controller.get();
        text = console.findViewById(R.id.console);
    }

    private String screen() {
        return text.getText().toString();
    }

    @Test
    public void opensWithThePromptForRoot() {
        assertEquals("/ $ ", screen());
    }

    @Test
    public void aLineTypedWhileAProgramRunsGoesToItsInput() throws Exception {
        type(console, "head -n 1\nhello there\n");
        assertTrue(screen(), screen().endsWith("$ head -n 1\nhello there\nhello there\n/ $ "));
    }
}
