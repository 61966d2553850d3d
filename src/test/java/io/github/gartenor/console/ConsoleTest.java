package io.github.gartenor.console;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ConsoleTest {

    @Test
    public void opensWithThePromptForRoot() {
        Console console = Robolectric.buildActivity(Console.class).setup().get();
        assertEquals("/ $ ", ((TextView) console.findViewById(R.id.console)).getText().toString());
    }
}
