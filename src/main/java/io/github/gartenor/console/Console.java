/*
 * Runs a minimal shell inside an activity: key events on a text view are echoed there and
 * collected into a line buffer, and Enter hands that line to a background task. The task handles
 * cd and pwd itself and otherwise starts the line as a child process in the tracked working
 * directory. It streams the child's merged output back to the text view line by line, then prints
 * a fresh prompt. While a child runs, later Enter presses send the buffered line to its standard
 * input instead of starting a new command. A layout listener infers the soft keyboard's height to
 * scroll and focus the view, and leaving the screen destroys any running child.
 */
package io.github.gartenor.console;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;

public class Console extends AppCompatActivity {

    /**
     * Shows the prompt, echoed input and command output; both the key listener and the background
     * task append to its editable text.
     */
    private TextView console;
    private ScrollView container;
    /**
     * visible_keyboard is the keyboard state as this class assumes it: it flips on each tap and is
     * cleared when the layout shows the keyboard gone. The other flag keeps the layout listener
     * from being registered twice and tells onDestroy whether to remove it.
     */
    private boolean visible_keyboard = false, keyboardListenersAttached = false;
    /**
     * Holds only the characters typed since the last prompt or forwarded line, and Delete never
     * trims the text view past it. The background task or exec() clears it once the line is used,
     * so it is read and cleared on the background thread while the UI thread appends to it.
     */
    private StringBuffer buffer = new StringBuffer();
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            // Each bar's height is looked up by its platform resource name; getIdentifier returns
            // 0 when the name doesn't exist, so a missing bar counts as zero height.
            int NavigationBarHeight = 0;
            int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                NavigationBarHeight = getResources().getDimensionPixelSize(resourceId);
            }
            int StatusBarHeight = 0;
            resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                StatusBarHeight = getResources().getDimensionPixelSize(resourceId);
            }

            Rect r = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(r);

            // Whatever the system bars and the visible frame don't cover is taken by the soft keyboard
            int keyboardHeight = container.getRootView().getHeight() - (StatusBarHeight + NavigationBarHeight + r.height());

            // Acts only while the keyboard is believed open. With root height 1920, status bar 72,
            // navigation bar 144 and a visible frame of 1000 px, the keyboard is 704 px and
            // onShowKeyboard(704) runs. If the frame grows to 1704 px the result is 0, and the
            // keyboard is treated as dismissed, for example by the system Back key.
            if (keyboardHeight <= 0 && visible_keyboard) {
                onHideKeyboard();
            } else if (visible_keyboard) {
                onShowKeyboard(keyboardHeight);
            }
        }
    };
    /**
     * Working directory for every started process and the path shown in the prompt; it starts at
     * the filesystem root and changes only through cd in the background task.
     */
    private File current_directory = new File("/");
    /**
     * Non-null from the Enter that starts a command until its task finishes; exec() uses it to
     * choose between starting a command and feeding the running one.
     */
    private Async async = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_console);
        container = findViewById(R.id.activity_console);
        console = findViewById(R.id.console);
        // All view wiring depends on the text view being found, while the layout listener below is
        // attached whenever the scroll container exists.
        if (console != null) {
            console.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/DroidSansMono.ttf"));
            console.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleKeyboard();
                }
            });
            console.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (container != null) {
                        // The scroll is posted rather than run here so it happens after the new
                        // text has been laid out and the content height includes it.
                        container.post(new Runnable() {
                            @Override
                            public void run() {
                                container.fullScroll(ScrollView.FOCUS_DOWN);
                            }
                        });
                    }
                }
            });
            // Initial prompt formatted with the current directory path; onPostExecute appends the
            // same prompt after each command.
            console.setText(getString(R.string.tag, current_directory.getPath()));
            console.setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    System.out.println("keyCode = [" + keyCode + "], event = [" + event + "]");
                    // Zero means nothing to echo: Enter, Delete and unmapped keys all leave it
                    // zero.
                    char c = 0;

                    // Only key-down events are mapped, so each press yields one character and the
                    // matching key-up adds nothing.
                    switch (event.getAction()) {
                        case KeyEvent.ACTION_DOWN:
                            switch (keyCode) {
                                case KeyEvent.KEYCODE_SPACE:
                                    c = ' ';
                                    break;
                                case KeyEvent.KEYCODE_A:
                                    // Letters follow Shift; the digit and punctuation cases below
                                    // give the shifted symbols of a US keyboard layout.
                                    c = event.isShiftPressed() ? 'A' : 'a';
                                    break;
                                case KeyEvent.KEYCODE_B:
                                    c = event.isShiftPressed() ? 'B' : 'b';
                                    break;
                                case KeyEvent.KEYCODE_C:
                                    c = event.isShiftPressed() ? 'C' : 'c';
                                    break;
                                case KeyEvent.KEYCODE_D:
                                    c = event.isShiftPressed() ? 'D' : 'd';
                                    break;
                                case KeyEvent.KEYCODE_E:
                                    c = event.isShiftPressed() ? 'E' : 'e';
                                    break;
                                case KeyEvent.KEYCODE_F:
                                    c = event.isShiftPressed() ? 'F' : 'f';
                                    break;
                                case KeyEvent.KEYCODE_G:
                                    c = event.isShiftPressed() ? 'G' : 'g';
                                    break;
                                case KeyEvent.KEYCODE_H:
                                    c = event.isShiftPressed() ? 'H' : 'h';
                                    break;
                                case KeyEvent.KEYCODE_I:
                                    c = event.isShiftPressed() ? 'I' : 'i';
                                    break;
                                case KeyEvent.KEYCODE_J:
                                    c = event.isShiftPressed() ? 'J' : 'j';
                                    break;
                                case KeyEvent.KEYCODE_K:
                                    c = event.isShiftPressed() ? 'K' : 'k';
                                    break;
                                case KeyEvent.KEYCODE_L:
                                    c = event.isShiftPressed() ? 'L' : 'l';
                                    break;
                                case KeyEvent.KEYCODE_M:
                                    c = event.isShiftPressed() ? 'M' : 'm';
                                    break;
                                case KeyEvent.KEYCODE_N:
                                    c = event.isShiftPressed() ? 'N' : 'n';
                                    break;
                                case KeyEvent.KEYCODE_O:
                                    c = event.isShiftPressed() ? 'O' : 'o';
                                    break;
                                case KeyEvent.KEYCODE_P:
                                    c = event.isShiftPressed() ? 'P' : 'p';
                                    break;
                                case KeyEvent.KEYCODE_Q:
                                    c = event.isShiftPressed() ? 'Q' : 'q';
                                    break;
                                case KeyEvent.KEYCODE_R:
                                    c = event.isShiftPressed() ? 'R' : 'r';
                                    break;
                                case KeyEvent.KEYCODE_S:
                                    c = event.isShiftPressed() ? 'S' : 's';
                                    break;
                                case KeyEvent.KEYCODE_T:
                                    c = event.isShiftPressed() ? 'T' : 't';
                                    break;
                                case KeyEvent.KEYCODE_U:
                                    c = event.isShiftPressed() ? 'U' : 'u';
                                    break;
                                case KeyEvent.KEYCODE_V:
                                    c = event.isShiftPressed() ? 'V' : 'v';
                                    break;
                                case KeyEvent.KEYCODE_W:
                                    c = event.isShiftPressed() ? 'W' : 'w';
                                    break;
                                case KeyEvent.KEYCODE_X:
                                    c = event.isShiftPressed() ? 'X' : 'x';
                                    break;
                                case KeyEvent.KEYCODE_Y:
                                    c = event.isShiftPressed() ? 'Y' : 'y';
                                    break;
                                case KeyEvent.KEYCODE_Z:
                                    c = event.isShiftPressed() ? 'Z' : 'z';
                                    break;
                                case KeyEvent.KEYCODE_COMMA:
                                    c = event.isShiftPressed() ? '<' : ',';
                                    break;
                                case KeyEvent.KEYCODE_PERIOD:
                                    c = event.isShiftPressed() ? '>' : '.';
                                    break;
                                case KeyEvent.KEYCODE_0:
                                    c = event.isShiftPressed() ? ')' : '0';
                                    break;
                                case KeyEvent.KEYCODE_1:
                                    c = event.isShiftPressed() ? '!' : '1';
                                    break;
                                case KeyEvent.KEYCODE_2:
                                    c = event.isShiftPressed() ? '@' : '2';
                                    break;
                                case KeyEvent.KEYCODE_3:
                                    c = event.isShiftPressed() ? '#' : '3';
                                    break;
                                case KeyEvent.KEYCODE_4:
                                    c = event.isShiftPressed() ? '$' : '4';
                                    break;
                                case KeyEvent.KEYCODE_5:
                                    c = event.isShiftPressed() ? '%' : '5';
                                    break;
                                case KeyEvent.KEYCODE_6:
                                    c = event.isShiftPressed() ? '^' : '6';
                                    break;
                                case KeyEvent.KEYCODE_7:
                                    c = event.isShiftPressed() ? '&' : '7';
                                    break;
                                case KeyEvent.KEYCODE_8:
                                    c = event.isShiftPressed() ? '*' : '8';
                                    break;
                                case KeyEvent.KEYCODE_9:
                                    c = event.isShiftPressed() ? '(' : '9';
                                    break;
                                case KeyEvent.KEYCODE_MINUS:
                                    c = event.isShiftPressed() ? '_' : '-';
                                    break;
                                case KeyEvent.KEYCODE_EQUALS:
                                    c = event.isShiftPressed() ? '+' : '=';
                                    break;
                                case KeyEvent.KEYCODE_LEFT_BRACKET:
                                    c = event.isShiftPressed() ? '{' : '[';
                                    break;
                                case KeyEvent.KEYCODE_RIGHT_BRACKET:
                                    c = event.isShiftPressed() ? '}' : ']';
                                    break;
                                case KeyEvent.KEYCODE_BACKSLASH:
                                    c = event.isShiftPressed() ? '|' : '\\';
                                    break;
                                case KeyEvent.KEYCODE_SEMICOLON:
                                    c = event.isShiftPressed() ? ':' : ';';
                                    break;
                                case KeyEvent.KEYCODE_APOSTROPHE:
                                    c = event.isShiftPressed() ? '"' : '\'';
                                    break;
                                case KeyEvent.KEYCODE_SLASH:
                                    c = event.isShiftPressed() ? '?' : '/';
                                    break;
                                case KeyEvent.KEYCODE_GRAVE:
                                    c = event.isShiftPressed() ? '~' : '`';
                                    break;
                                // An empty line does nothing, not even a newline, so Enter at a
                                // bare prompt is ignored; otherwise the newline is echoed before
                                // exec() uses the buffer.
                                case KeyEvent.KEYCODE_ENTER:
                                    if (buffer.length() > 0) {
                                        console.getEditableText().append('\n');
                                        exec();
                                    }
                                    break;
                                // Deletion is bounded by the buffer, so the prompt and earlier
                                // output can't be erased; one buffered character and the last
                                // visible character are removed together.
                                case KeyEvent.KEYCODE_DEL:
                                    if (buffer.length() > 0) {
                                        buffer.setLength(buffer.length() - 1);
                                        int length = console.getEditableText().length();
                                        if (length > 0) {
                                            console.getEditableText().delete(length - 1, length);
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case KeyEvent.ACTION_MULTIPLE:
                            // A repeated key with a real key code carries no characters.
                            if (event.getCharacters() != null) {
                                // Only the first of the supplied characters is taken.
                                c = event.getCharacters().charAt(0);
                            }
                            break;
                    }

                    // Every accepted character goes to both the buffer and the echo, keeping them
                    // in step.
                    if (c != 0) {
                        buffer.append(c);
                        console.getEditableText().append(c);
                    }
                    // The event is never reported as consumed, so the view's default key handling
                    // still runs afterwards.
                    return false;
                }
            });
        }
        if (container != null && !keyboardListenersAttached) {
            container.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
            keyboardListenersAttached = true;
        }
    }

    /**
     * Flips the soft keyboard and the assumed-visible flag together. The flag is never read back
     * from the system, so the layout listener corrects it when the keyboard closes by other means.
     */
    public void toggleKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.SHOW_IMPLICIT);
        visible_keyboard = !visible_keyboard;
    }

    /**
     * A new task reads the buffer itself on its background thread, so the buffer is not cleared
     * here. While a task exists, the line plus a newline goes to the child's standard input. If
     * that stream isn't set yet, as during cd or pwd or before the child starts, the line stays
     * buffered and nothing is sent.
     */
    public void exec() {
        if (async == null) {
            async = new Async();
            async.execute();
        } else {
            try {
                if (async.outputStream() != null) {
                    async.outputStream().write((buffer.toString() + "\n").getBytes());
                    async.outputStream().flush();
                    buffer.setLength(0);
                }
            } catch (IOException e) {
                // A failed write, such as to a child that no longer reads its input, is shown in
                // the console as a full stack trace, and the buffer is kept.
                e.printStackTrace();
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                console.getEditableText().append(errors.toString()).append('\n');
            }
        }
    }

    /**
     * Scrolls to the latest output and gives the text view focus so key events are delivered to
     * its key listener.
     */
    protected void onShowKeyboard(int keyboard_height_px) {
        System.out.println("keyboardHeight = [" + keyboard_height_px + "]");
        if (container != null) {
            container.fullScroll(ScrollView.FOCUS_DOWN);
        }
        if (console != null) {
            console.requestFocus();
        }
    }

    /**
     * Called from the layout listener once the keyboard is gone; resetting the flag stops further
     * hide calls until the next tap.
     */
    protected void onHideKeyboard() {
        System.out.println("Console.onHideKeyboard");
        visible_keyboard = false;
        if (console != null) {
            console.clearFocus();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen destroyed without Back, e.g. on rotation, kills its child process as well.
        if (async != null && async.process() != null) {
            async.process().destroy();
        }
        if (keyboardListenersAttached) {
            container.getViewTreeObserver().removeGlobalOnLayoutListener(keyboardLayoutListener);
        }
    }

    @Override
    public void onBackPressed() {
        // Kills a running child before the screen closes.
        if (async != null && async.process() != null) {
            async.process().destroy();
        }
        super.onBackPressed();
    }

    /**
     * Runs one buffered line off the UI thread and reports output through onProgressUpdate. It
     * exposes the process and its input stream so exec() can feed the child and the activity can
     * kill it.
     */
    public class Async extends AsyncTask<Void, String, Void> {

        /**
         * Both stay null for cd and pwd and until the child has started.
         */
        private Process process;
        private DataOutputStream outputStream;

        @Override
        protected Void doInBackground(Void... params) {
            // The line is read but not cleared yet; each branch below clears the buffer itself.
            String command = buffer.toString();
            // Tokens are split on single spaces with no quoting, so "ls  -l" yields an empty token
            // between the two spaces; trailing empty tokens are kept, so a line of spaces still has
            // a first token.
            String[] arguments = command.split(" ", -1);
            // split with a negative limit returns at least one element, so this length is zero or
            // more. For example, "cd /sdcard" splits into ["cd", "/sdcard"], leaving arguments
            // ["/sdcard"], while "pwd" leaves an empty array.
            String[] tmp = new String[arguments.length - 1];

            System.arraycopy(arguments, 1, tmp, 0, arguments.length - 1);

            arguments = tmp;

            int index = command.indexOf(" ");

            // The command word ends at the first space. With no space (-1) or a leading space (0)
            // the whole line is compared, so " cd x" is not treated as cd.
            if (index > 0) {
                command = command.substring(0, index);
            }

            System.out.println(command + " " + Arrays.toString(arguments));

            if (command.equalsIgnoreCase("cd")) {
                buffer.setLength(0);
                if (arguments.length > 0) {
                    // Only the first argument is used, and it is resolved against the current
                    // directory.
                    File tmp_directory = new File(current_directory, arguments[0]);
                    try {
                        // A target that is missing or not a directory leaves the directory
                        // unchanged, with no message. For an existing one, URI normalization drops
                        // . and .. segments: from /sdcard, "cd .." builds /sdcard/.. and stores /.
                        if (tmp_directory.exists() && tmp_directory.isDirectory()) {
                            current_directory = new File(new URI(tmp_directory.getAbsolutePath()).normalize().getPath());
                        }
                        return null;
                    } catch (SecurityException | URISyntaxException e) {
                        StringWriter errors = new StringWriter();
                        e.printStackTrace(new PrintWriter(errors));
                        publishProgress(errors.toString().split("\n"));
                    }
                }
                // cd never runs a program, even with no argument or a failed lookup.
                return null;
            }
            // pwd prints the directory and reaches the common return, so onPostExecute still
            // prints the prompt.
            if (command.equalsIgnoreCase("pwd")) {
                buffer.setLength(0);
                publishProgress(current_directory.getPath());
            } else {
                System.out.println(buffer.toString());
                // The child's argument list comes from the raw buffer split on single spaces, with
                // trailing empty pieces dropped. A line of only spaces yields an empty list, and
                // start() then throws the IndexOutOfBoundsException caught below.
                ProcessBuilder builder = new ProcessBuilder(buffer.toString().split(" "));
                buffer.setLength(0);
                builder.directory(current_directory);
                // Standard error is merged into standard output, so one reader shows both in
                // arrival order and the child never stalls on an unread error pipe.
                builder.redirectErrorStream(true);
                BufferedReader br;
                String line;
                try {
                    System.out.println(builder.environment());
                    process = builder.start();
                    // Set before the read loop so that Enter presses made while output streams in
                    // reach the child's input through exec().
                    outputStream = new DataOutputStream(process.getOutputStream());
                    br = new BufferedReader(new InputStreamReader(process.getInputStream()));

                    // Each output line is published as it arrives; the loop blocks until the child
                    // closes its output, usually when it exits.
                    while ((line = br.readLine()) != null) {
                        publishProgress(line);
                    }
                    System.out.println("done");
                    // The exit code is only logged, never shown in the console.
                    System.out.println(process.waitFor());
                    outputStream.close();
                    br.close();
                } catch (IOException | IndexOutOfBoundsException e) {
                    StringWriter errors = new StringWriter();
                    e.printStackTrace(new PrintWriter(errors));
                    publishProgress(errors.toString().split("\n"));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        public Process process() {
            return process;
        }

        public DataOutputStream outputStream() {
            return outputStream;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            for (String value : values) {
                if (console != null) {
                    console.getEditableText().append(value).append('\n');
                }
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (console != null) {
                console.getEditableText().append(getString(R.string.tag, current_directory.getPath()));
            }
            async = null;
        }
    }
}
