/*
 * One JUnit test drives a Robolectric-built MainActivity from lines read on standard input. run()
 * reads each line, perform() turns its first word into a simulated input or engine event, the main
 * looper is drained, and print() writes a text snapshot of what is visible. The activity, its
 * WebView, the last page-side result and the drawer's drag state are fields shared across steps.
 * page, pick, pinDots and ChooserParams are static so MainActivityTest can reuse them, and
 * screen() renders the window plus any showing dialog, both to advance the drawer's slide and for
 * screenshots.
 */
package me.vellelix.hub;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: runs the real MainActivity under Robolectric, its host here, and lets a person use it by
 * typed commands on standard input, one a line, printing after each what the screen shows. It plays the
 * device's part (keys, biometrics, the file picker) and the web engine's (page loads, fullscreen, the
 * file chooser) and reads the screen; the app's own work all runs in MainActivity. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class HubConsole {

    /**
     * Runs this class's single test through JUnit, prints each failure's stack trace to standard
     * error, and sets the exit status to 0 on success or 1 otherwise.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(HubConsole.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // Robolectric leaves non-daemon threads behind
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private MainActivity activity;
    private WebView webView;
    /**
     * Last result reported back on the page side: the fullscreen end callback, the file chooser
     * outcome or the files it delivered. It is only ever overwritten, never cleared, so the PAGE
     * line repeats until a later step replaces it.
     */
    private String pageReceived = "";
    /**
     * Updated by the drawer listener registered in run(); the loop after each step keeps drawing
     * frames while this is not idle.
     */
    private int drawerState = DrawerLayout.STATE_IDLE;

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so the lock overlay and the
        // first biometric prompt already exist for the first snapshot.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webViewMain);
        ((DrawerLayout) activity.findViewById(R.id.drawerLayout)).addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                drawerState = newState;
            }
        });
        print();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        // Reads until end of input; blank lines and lines starting with # are skipped with no echo
        // and no snapshot.
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // the screen shows the scripts that this step runs in the page
            ReflectionHelpers.setField(shadowOf(webView), "lastEvaluatedJavascript", null);
            try {
                perform(line);
            } catch (Exception e) {
                System.out.println("! " + e);
            }
            // Runs the tasks the command posted to the main looper that are already due, before
            // the screen is read.
            shadowOf(Looper.getMainLooper()).idle();
            // the drawer slides over frames that the screen draws: look once it has settled
            for (int frame = 0; frame < 100 && drawerState != DrawerLayout.STATE_IDLE; frame++) {
                screen();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            }
            print();
        }
        // Pause, stop and destroy at end of input, so the activity completes its lifecycle before
        // JUnit reports.
        controller.pause().stop().destroy();
    }

    private void perform(String line) throws Exception {
        // Splits at the first run of whitespace so the argument keeps its inner spaces; type 1 a b
        // gives command type and argument 1 a b.
        String[] words = line.split("\\s+", 2);
        String arg = words.length > 1 ? words[1] : "";
        WebViewClient client = shadowOf(webView).getWebViewClient();
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        switch (words[0]) {
            case "tap": tap(arg); break;
            case "type": {
                String[] parts = arg.split(" ", 2);
                // Field numbers are 1-based over the shown EditTexts in fields() order, dialog
                // fields first; type 2 with no text sets the second field to empty.
                fields().get(Integer.parseInt(parts[0]) - 1).setText(parts.length > 1 ? parts[1] : "");
                break;
            }
            case "back":
                if (ShadowBiometricPrompt.getCurrentPrompt() != null) {
                    // the system's prompt is on top: back dismisses it
                    ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                            android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancel");
                } else {
                    activity.onBackPressed();
                }
                break;
            // Advances the looper clock by the given milliseconds and runs whatever falls due;
            // wait 600 runs tasks posted with delays up to 600 ms.
            case "wait": shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(arg))); break;
            case "page": page(webView, arg); break;
            case "error":
                // Starts a load of the current URL, then reports a failure with no request or
                // error object.
                client.onPageStarted(webView, webView.getUrl(), null);
                client.onReceivedError(webView, null, null);
                break;
            case "fullscreen":
                // The callback writes to pageReceived when the activity ends fullscreen, so the
                // PAGE line shows whether it was called.
                chrome.onShowCustomView(new View(activity), () -> pageReceived = "fullscreen ended");
                break;
            case "exit-fullscreen": chrome.onHideCustomView(); break;
            case "upload": {
                // The callback shows which URIs the activity handed back; a cancelled pick prints
                // null, since Arrays.toString(null) yields null.
                boolean opened = chrome.onShowFileChooser(webView,
                        uris -> pageReceived = "files " + Arrays.toString(uris), new ChooserParams());
                // The return value says whether the activity accepted the request; it is false
                // when no picker could be started.
                pageReceived = opened ? "file chooser open" : "file chooser not opened";
                break;
            }
            // pick with no argument passes an empty array, which pick() sends back as a cancelled
            // result.
            case "pick": pick(activity, arg.isEmpty() ? new String[0] : arg.split("\\s+")); break;
            // picker off makes Robolectric require started intents to resolve, so the picker
            // intent fails to start; any other argument turns the check off again.
            case "picker": shadowOf(activity.getApplication()).checkActivities(arg.equals("off")); break;
            // Any argument other than on reports biometrics as unavailable.
            case "biometric":
                ((ShadowBiometricManager) Shadow.extract(
                        activity.getSystemService(android.hardware.biometrics.BiometricManager.class)))
                        .setCanAuthenticate(arg.equals("on"));
                break;
            // Completes the open biometric prompt as a successful scan.
            case "finger": ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully(); break;
            case "shot":
                // Writes the current screen bitmap as PNG to the file named by the argument.
                try (FileOutputStream out = new FileOutputStream(arg)) {
                    screen().compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                break;
            default: System.out.println("! commands: tap, type, back, wait, page, error, fullscreen, exit-fullscreen,"
                    + " upload, pick, picker on|off, biometric on|off, finger, shot");
        }
    }

    /** The web engine loads a page as a link would: its events, and the progress up to 100. */
    static void page(WebView webView, String url) {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // Pushing the URL into history first makes getUrl() return it and gives back navigation an
        // entry to return to.
        shadowOf(webView).pushEntryToHistory(url);
        client.onPageStarted(webView, url, null);
        // The intermediate 40 lets the bar be seen partly filled before the final 100.
        chrome.onProgressChanged(webView, 40);
        client.onPageCommitVisible(webView, url);
        chrome.onProgressChanged(webView, 100);
        client.onPageFinished(webView, url);
    }

    /** Draws the window, and an open dialog centred over it, as the device's screen would. */
    private Bitmap screen() {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Draws state-change animations such as pressed highlights at their end state rather than
        // mid-transition.
        root.jumpDrawablesToCurrentState();
        root.draw(canvas);
        Dialog dialog = openDialog();
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            window.jumpDrawablesToCurrentState();
            // Centres the dialog by offsetting half the size difference: a window 1080 pixels wide
            // and a dialog 900 wide give an x offset of 90.
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        return bitmap;
    }

    /** tap NAME clicks the view whose R.id is NAME; tap "TEXT" the shown view with that text. */
    private void tap(String target) throws Exception {
        View view = null;
        if (target.startsWith("\"")) {
            // Strips every quote character, so tap "OK" matches a view whose text is exactly OK.
            String text = target.replace("\"", "");
            // The first match wins, in shownTexts() order, which puts an open dialog's texts
            // before the window's.
            for (TextView shown : shownTexts()) {
                if (shown.getText().toString().equals(text)) {
                    view = shown;
                    break;
                }
            }
            // Climbs to the nearest clickable ancestor, so tapping a text inside a clickable
            // container clicks the container; it stops at the top of the view tree.
            while (view != null && !view.isClickable() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
        } else {
            // Looks the name up as a static field of R.id by reflection; an unknown name throws
            // NoSuchFieldException, which run() prints.
            view = activity.findViewById(R.id.class.getField(target).getInt(null));
        }
        if (view == null) throw new IllegalArgumentException("nothing shown to tap: " + target);
        // performClick calls the click listener directly, without touch events; run() drains the
        // looper afterwards.
        view.performClick();
    }

    /** The picker returns those files to the activity that started it; none: the pick is cancelled. */
    static void pick(Activity activity, String... uris) {
        // Takes the next intent the activity started for a result; without one there is nothing
        // for the pick to answer.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started == null) throw new IllegalStateException("no picker is open");
        Intent result = null;
        // A single file travels as the intent's data; several go as ClipData created with the
        // first URI and the rest appended, so picking a b c yields three items.
        if (uris.length == 1) {
            result = new Intent().setData(Uri.parse(uris[0]));
        } else if (uris.length > 1) {
            ClipData clip = ClipData.newRawUri("files", Uri.parse(uris[0]));
            for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(Uri.parse(uris[i])));
            result = new Intent();
            result.setClipData(clip);
        }
        // A null result means no files and is sent as RESULT_CANCELED with no data intent.
        shadowOf(activity).receiveResult(started.intent,
                result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
    }

    /**
     * Only ShadowDialog's latest dialog counts, and only while it is showing, so a dismissed
     * dialog drops out of snapshots and taps.
     */
    private Dialog openDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * Dialog texts come first, so taps and field numbers prefer what lies on top.
     */
    private List<TextView> shownTexts() {
        List<TextView> out = new ArrayList<>();
        Dialog dialog = openDialog();
        if (dialog != null) collectTexts(dialog.getWindow().getDecorView(), out);
        collectTexts(activity.getWindow().getDecorView(), out);
        return out;
    }

    private List<EditText> fields() {
        List<EditText> out = new ArrayList<>();
        for (TextView view : shownTexts()) {
            if (view instanceof EditText) out.add((EditText) view);
        }
        return out;
    }

    /**
     * Depth-first in child order; a view that is not shown, including one under a hidden ancestor,
     * is skipped together with its whole subtree.
     */
    private static void collectTexts(View view, List<TextView> out) {
        if (!view.isShown()) return;
        if (view instanceof TextView) out.add((TextView) view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), out);
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The four PIN dots as shown: '*' filled, '_' empty. */
    static String pinDots(Activity activity) {
        // Drawables loaded from the same resource share an equal ConstantState, so comparing each
        // dot's background with a freshly loaded filled drawable tells filled from empty; after
        // two digits the result is **__.
        Drawable.ConstantState filled = ContextCompat.getDrawable(activity, R.drawable.pin_dot_filled_bg).getConstantState();
        StringBuilder dots = new StringBuilder();
        for (int id : new int[] {R.id.dot1, R.id.dot2, R.id.dot3, R.id.dot4}) {
            dots.append(filled.equals(activity.findViewById(id).getBackground().getConstantState()) ? '*' : '_');
        }
        return dots.toString();
    }

    /**
     * Builds the whole snapshot and prints it once; a section appears only for what is shown, in a
     * fixed order: lock, top bar, web view, progress, fullscreen, drawer, dialog, prompt, toast,
     * page result, finishing.
     */
    private void print() {
        StringBuilder s = new StringBuilder();
        if (activity.findViewById(R.id.lockOverlay).isShown()) {
            s.append("LOCK      PIN ").append(pinDots(activity)).append("  error: \"").append(text(R.id.txtLockError)).append("\"\n");
        }
        s.append("TOP       ").append(text(R.id.txtCurrentService)).append(" | ").append(text(R.id.txtCurrentUrl)).append('\n');
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        s.append("WEB       ").append(webView.isShown() ? "shown" : "hidden").append("  url: ").append(webView.getUrl());
        if (script != null) {
            // Prints the first 40 characters and at most the last 70: a 200-character script shows
            // characters 0 to 39 and 130 to 199, while for a 100-character one the start stays at
            // 40, so nothing repeats.
            s.append("\n          script: ").append(script.substring(0, 40)).append(" ... ")
                    .append(script.substring(Math.max(40, script.length() - 70)));
        }
        s.append('\n');
        ProgressBar progress = activity.findViewById(R.id.progressBar);
        // The percentage is printed only while the bar is shown; a hidden bar prints hidden,
        // whatever its last value was.
        s.append("PROGRESS  ").append(progress.isShown() ? progress.getProgress() + "%" : "hidden").append('\n');
        if (activity.findViewById(R.id.customViewContainer).isShown()) s.append("FULLSCREEN  media view shown\n");
        ViewGroup list = activity.findViewById(R.id.drawerServicesList);
        if (list.isShown()) {
            s.append("DRAWER    open\n");
            for (int i = 0; i < list.getChildCount(); i++) {
                List<TextView> texts = new ArrayList<>();
                collectTexts(list.getChildAt(i), texts);
                // A child with a single text gets the short indent and one with several texts the
                // longer one, which sets category headers apart from service rows.
                s.append(texts.size() == 1 ? "  " : "      ");
                for (TextView t : texts) s.append(t.getText()).append("  ");
                s.append('\n');
            }
        }
        Dialog dialog = openDialog();
        if (dialog != null) {
            s.append("DIALOG\n");
            List<TextView> texts = new ArrayList<>();
            collectTexts(dialog.getWindow().getDecorView(), texts);
            // Fields are numbered in the same order fields() uses, so field 1 here is the one that
            // type 1 sets.
            int field = 0;
            for (TextView t : texts) {
                if (t instanceof EditText) s.append("  field ").append(++field).append(": ").append(t.getText());
                else if (t instanceof CheckBox) s.append(((CheckBox) t).isChecked() ? "  [x] " : "  [ ] ").append(t.getText());
                else if (t instanceof Button) s.append("  button \"").append(t.getText()).append('"');
                else s.append("  ").append(t.getText());
                s.append('\n');
            }
        }
        android.hardware.biometrics.BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
        if (prompt != null) {
            s.append("PROMPT    ").append(prompt.getTitle()).append(" | ").append(prompt.getSubtitle())
                    .append(" | button \"").append(prompt.getNegativeButtonText()).append("\"\n");
        }
        if (ShadowToast.getTextOfLatestToast() != null) s.append("TOAST     ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        if (!pageReceived.isEmpty()) s.append("PAGE      ").append(pageReceived).append('\n');
        // FINISHED appears once the activity has called finish(), for example after back with no
        // page history left.
        if (activity.isFinishing()) s.append("FINISHED\n");
        System.out.print(s);
    }

    /** What a page's file input asks for: any file, one or several. */
    static class ChooserParams extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
        @Override public String[] getAcceptTypes() { return new String[] {"*/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        /**
         * Builds a GET_CONTENT request for openable files of any type with multiple selection
         * allowed, matching getMode() and getAcceptTypes().
         */
        @Override public Intent createIntent() {
            return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
    }
}
