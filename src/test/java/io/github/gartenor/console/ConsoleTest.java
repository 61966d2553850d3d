/*
 * Robolectric tests drive the real Console through the launcher's helpers, which send key events
 * and idle the main looper until the prompt comes back. Each test starts from a freshly set up
 * activity, reads the whole console text through screen and checks scrolling against bottom.
 * Keyboard tests fake an open soft keyboard by laying the root view out taller than its frame and
 * then dispatching a global layout pass. In these tests a scroll to the bottom follows such a pass
 * only after openKeyboard's tap.
 */
package io.github.gartenor.console;

import android.content.Context;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static io.github.gartenor.console.ConsoleLauncher.back;
import static io.github.gartenor.console.ConsoleLauncher.press;
import static io.github.gartenor.console.ConsoleLauncher.type;
import static io.github.gartenor.console.ConsoleLauncher.waitForPrompt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConsoleTest {

    /**
     * Set again by open before every test, so no test sees another's typed lines or running
     * program.
     */
    private ActivityController<Console> controller;
    private Console console;
    private TextView text;
    private ScrollView container;

    @Before
    public void open() {
        controller = Robolectric.buildActivity(Console.class).setup();
        console = controller.get();
        text = console.findViewById(R.id.console);
        container = console.findViewById(R.id.activity_console);
    }

    private String screen() {
        return text.getText().toString();
    }

    private int bottom() {
        // The child's height minus the viewport's height is the largest scroll offset: a
        // 3000-pixel child in a 1000-pixel view gives 2000, and a value of zero or less means the
        // text fits without scrolling.
        return container.getChildAt(0).getHeight() - container.getHeight();
    }

    /** A layout pass with no keyboard resets the flag that Enter's tap may have left; a tap then opens it. */
    private ViewTreeObserver openKeyboard() {
        ViewTreeObserver observer = container.getViewTreeObserver();
        observer.dispatchOnGlobalLayout();
        text.performClick();
        return observer;
    }

    /** A layout pass of a window left taller than its visible frame, as an open soft keyboard leaves it. */
    private void layOutWithKeyboard(ViewTreeObserver observer) {
        View root = container.getRootView();
        // Starting from the top means any later nonzero scroll can only come from the console's
        // reaction to this pass.
        container.scrollTo(0, 0);
        root.layout(0, 0, root.getWidth(), 2000);
        observer.dispatchOnGlobalLayout();
    }

    @Test
    public void opensWithActionBarFontAndThePromptForRoot() {
        assertTrue(console.getSupportActionBar().isShowing());
        assertEquals("fonts/DroidSansMono.ttf", shadowOf(text.getTypeface()).getFontDescription().getFamilyName());
        // The prompt is the current directory followed by " $ ", so a fresh console at root shows
        // "/ $ ".
        assertEquals("/ $ ", screen());
    }

    @Test
    public void typedKeysAppearAfterThePrompt() throws Exception {
        type(console, "ls -a /");
        assertEquals("/ $ ls -a /", screen());
    }

    @Test
    public void shiftGivesCapitalsAndPunctuation() throws Exception {
        type(console, "Az09");
        // Robolectric's key map types @#*()+ with keys of their own: a keyboard's Shift and keys are pressed.
        for (int keyCode = KeyEvent.KEYCODE_0; keyCode <= KeyEvent.KEYCODE_9; keyCode++) {
            press(console, keyCode, KeyEvent.META_SHIFT_ON);
        }
        press(console, KeyEvent.KEYCODE_EQUALS, KeyEvent.META_SHIFT_ON);
        type(console, "_{}|:\"<>?~ ,.-=[]\\;'/`");
        // Shifted 0 through 9 give ")!@#$%^&*(" in key order, starting with 0's ")", and Shift
        // with = gives "+".
        assertEquals("/ $ Az09)!@#$%^&*(+_{}|:\"<>?~ ,.-=[]\\;'/`", screen());
    }

    @Test
    public void anActionMultipleEventAddsItsFirstCharacter() {
        // This event names the key A with a repeat count of 3, yet adds nothing; only the next
        // event, which carries "xyz", adds text, and then only its first character.
        console.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_A, 3));
        console.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), "xyz", KeyCharacterMap.VIRTUAL_KEYBOARD, 0));
        assertEquals("/ $ x", screen());
    }

    @Test
    public void backspaceRemovesTypedCharactersButNotThePromptOrOutput() throws Exception {
        type(console, "ab");
        press(console, KeyEvent.KEYCODE_DEL, 0);
        assertEquals("/ $ a", screen());
        press(console, KeyEvent.KEYCODE_DEL, 0);
        press(console, KeyEvent.KEYCODE_DEL, 0);
        assertEquals("/ $ ", screen());
        type(console, "echo hi\n");
        // After a command has run, the editable part starts after the newest prompt, so Backspace
        // cannot eat into "/ $ " or the output above it.
        press(console, KeyEvent.KEYCODE_DEL, 0);
        assertTrue(screen().endsWith("echo hi\nhi\n/ $ "));
    }

    @Test
    public void enterOnAnEmptyLineDoesNothing() throws Exception {
        // With nothing to run, no new line or second prompt is added.
        type(console, "\n");
        assertEquals("/ $ ", screen());
    }

    @Test
    public void runsAProgramLineByLineAndFollowsTheNewestLine() throws Exception {
        type(console, "echo a b\nseq 1 60\n");
        // The screen text is the failure message, so a failed check shows everything the console
        // printed.
        assertTrue(screen(), screen().startsWith("/ $ echo a b\na b\n/ $ seq 1 60\n1\n2\n"));
        assertTrue(screen().endsWith("\n59\n60\n/ $ "));
        // Sixty lines overflow the view, so a scroll range exists and the console must sit at its
        // very end.
        assertTrue(bottom() > 0);
        assertEquals(bottom(), container.getScrollY());
    }

    @Test
    public void mergesStderrAndShowsTheTraceOfAMissingProgram() throws Exception {
        // The line of two spaces makes the console print an ArrayIndexOutOfBoundsException trace,
        // and a fresh prompt still follows it.
        type(console, "ls /no-such-dir\nno-such-program\n  \n");
        assertTrue(screen(), screen().contains("ls /no-such-dir\nls: cannot access '/no-such-dir'"));
        assertTrue(screen().contains("no-such-program\njava.io.IOException: Cannot run program \"no-such-program\""));
        assertTrue(screen().contains("\n\tat java.base/java.lang.ProcessBuilder.start("));
        assertTrue(screen().contains("/ $   \njava.lang.ArrayIndexOutOfBoundsException"));
        assertTrue(screen().endsWith("\n/ $ "));
    }

    @Test
    public void cdChangesTheDirectoryThatPwdAndThePromptShow() throws Exception {
        // The relative "usr" resolves against "/", and the prompt shows the new directory.
        type(console, "cd usr\npwd\n");
        assertEquals("/ $ cd usr\n/usr $ pwd\n/usr\n/usr $ ", screen());
    }

    @Test
    public void cdIgnoresAMissingDirectoryAndNormalizesDots() throws Exception {
        type(console, "cd no-such-dir\ncd usr/../etc/.\ncd ..\n");
        // A missing directory leaves the prompt at "/"; "usr/../etc/." becomes "/etc", and ".."
        // returns to "/".
        assertEquals("/ $ cd no-such-dir\n/ $ cd usr/../etc/.\n/etc $ cd ..\n/ $ ", screen());
    }

    @Test
    public void tappingTheConsoleTogglesTheSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) console.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Each tap flips the soft keyboard, so a second tap closes what the first opened.
        text.performClick();
        assertTrue(shadowOf(imm).isSoftInputVisible());
        text.performClick();
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void layoutPassesScrollWithAnOpenKeyboardAndResetOnAClosedOne() throws Exception {
        type(console, "seq 1 60\n");
        View root = container.getRootView();
        int height = root.getHeight();
        ViewTreeObserver observer = openKeyboard();
        layOutWithKeyboard(observer);
        assertEquals(bottom(), container.getScrollY());

        // Restoring the original height is a layout with the keyboard closed, which takes focus
        // from the text view and records false.
        List<Boolean> focus = new ArrayList<>();
        text.setOnFocusChangeListener((v, hasFocus) -> focus.add(hasFocus));
        root.layout(0, 0, root.getWidth(), height);
        observer.dispatchOnGlobalLayout();
        assertTrue(focus.contains(false));
        // After that reset, a tall layout with no new tap leaves the scroll at the top.
        layOutWithKeyboard(observer);
        assertEquals(0, container.getScrollY());
    }

    @Test
    public void backKillsTheRunningProgramFinishesAndRemovesTheLayoutListener() throws Exception {
        // The sixty lines make the text scrollable, so a scroll would show at the end; "sleep 30"
        // is still running when Back is pressed.
        type(console, "seq 1 60\nsleep 30\n");
        ViewTreeObserver observer = openKeyboard();
        back(controller);
        assertTrue(console.isFinishing());
        // The prompt returns because the program was killed; waitForPrompt gives up after two
        // seconds, far short of thirty.
        waitForPrompt(console);
        assertTrue(screen().endsWith("sleep 30\n/ $ "));
        // With the layout listener removed, even a tall layout pass does not scroll.
        layOutWithKeyboard(observer);
        assertEquals(0, container.getScrollY());
    }

    @Test
    public void aScreenDestroyedWithoutBackKillsTheRunningProgram() throws Exception {
        type(console, "sleep 30\n");
        // The screen goes through pause, stop and destroy with no Back press.
        controller.pause().stop().destroy();
        waitForPrompt(console);
        assertTrue(screen().endsWith("sleep 30\n/ $ "));
    }

    @Test
    public void aLineTypedWhileAProgramRunsGoesToItsInput() throws Exception {
        // "head -n 1" reads the typed line from its input and prints it, so the line shows twice,
        // as typed and as output, before head exits and the prompt returns.
        type(console, "head -n 1\nhello there\n");
        assertTrue(screen(), screen().endsWith("$ head -n 1\nhello there\nhello there\n/ $ "));
    }
}
