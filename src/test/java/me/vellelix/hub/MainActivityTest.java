/*
 * Robolectric unit tests for MainActivity: each launches a fresh activity, drives it through its
 * views, web engine callbacks and system shadows, then asserts what is shown, loaded or stored.
 * launch() builds the activity and captures the WebView's two clients. click() and enter() perform
 * the click and then drain the main looper, so posted work runs before the assertions. Preferences
 * written before launch() are what the activity starts with, and page, pick, pinDots and
 * ChooserParams come from HubConsole, so the tests and the console simulate the engine and the
 * picker the same way.
 */
package me.vellelix.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;
    private WebChromeClient chrome;

    /**
     * The preferences file holding the PIN and fleet settings; tests seed it before launch() or
     * read it after a save.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("ValeHubPrefs", Context.MODE_PRIVATE);
    }

    /**
     * Must run before any helper that uses activity, webView, client or chrome; the two clients
     * are the ones the activity installed on its WebView.
     */
    private void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webViewMain);
        client = shadowOf(webView).getWebViewClient();
        chrome = shadowOf(webView).getWebChromeClient();
    }

    /**
     * Advances simulated time and runs what falls due, as with idle(599) followed by idle(1)
     * across a 600 ms delay.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void click(View view) {
        view.performClick();
        // Drains the tasks already due, so whatever the click posted is visible to the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        click(activity.findViewById(id));
    }

    /**
     * Each character must be a digit; digit - '0' indexes keys, so enter("13") clicks key 1 then
     * key 3, with a looper drain after each.
     */
    private void enter(String pin) {
        int[] keys = {R.id.btnKey0, R.id.btnKey1, R.id.btnKey2, R.id.btnKey3, R.id.btnKey4,
                R.id.btnKey5, R.id.btnKey6, R.id.btnKey7, R.id.btnKey8, R.id.btnKey9};
        for (char digit : pin.toCharArray()) click(keys[digit - '0']);
    }

    private boolean locked() {
        return activity.findViewById(R.id.lockOverlay).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Counts the '*' in pinDots' four-character string; **__ gives 2.
     */
    private int filledDots() {
        return HubConsole.pinDots(activity).replace("_", "").length();
    }

    /** The drawer slides over frames that the screen draws. */
    private void frames() {
        View root = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // 60 frames of 16 ms, about a second of simulated time, each drawn so the drawer's slide
        // can advance and settle.
        for (int frame = 0; frame < 60; frame++) {
            root.draw(canvas);
            idle(16);
        }
    }

    private void page(String url) {
        HubConsole.page(webView, url);
    }

    /**
     * Pre-order search that includes root itself, so results follow layout order and index 0 is
     * the first match from the top of the tree.
     */
    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return out;
    }

    /**
     * At launch the lock overlay covers a fully built screen, with no page loaded and a biometric
     * prompt already open.
     */
    @Test
    public void startShowsLockOverlayOverTheScreen() {
        launch();
        assertTrue(locked());
        assertEquals(0, filledDots());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.topBar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottomNavContainer).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.customViewContainer).getVisibility());
        assertNull(webView.getUrl());
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
    }

    @Test
    public void defaultPinUnlocksAndLoadsHub() {
        launch();
        // No master_pin is stored, so the digits are checked against the built-in default.
        enter("2026");
        assertFalse(locked());
        assertEquals("https://hub.vale.example", webView.getUrl());
        assertEquals("COMMAND CENTER HUB", text(R.id.txtCurrentService));
        assertEquals(0, filledDots());
    }

    @Test
    public void storedPinUnlocks() {
        // commit() writes synchronously, so the stored PIN is in place before launch().
        prefs().edit().putString("master_pin", "1357").commit();
        launch();
        enter("1357");
        assertFalse(locked());
    }

    @Test
    public void wrongPinShowsErrorIgnoresFifthDigitAndClearsAfter600ms() {
        launch();
        // Four wrong digits fill all the dots and show the error.
        enter("1111");
        assertTrue(locked());
        assertEquals(activity.getString(R.string.invalid_pin), text(R.id.txtLockError));
        // A fifth key press while the error shows is ignored: there are still four dots.
        enter("2");
        assertEquals(4, filledDots());
        // At 599 ms the dots remain; one more millisecond reaches 600 and clears them, which pins
        // the delay exactly.
        idle(599);
        assertEquals(4, filledDots());
        idle(1);
        assertEquals(0, filledDots());
        assertNull(webView.getUrl());
    }

    @Test
    public void deleteRemovesLastDigitAndClearsError() {
        launch();
        enter("1111");
        // Waits out the 600 ms reset so the keypad accepts digits again.
        idle(600);
        enter("29");
        // Two digits and a delete leave one digit, and the delete also empties the error; the next
        // three digits complete the default PIN.
        click(R.id.btnKeyDelete);
        assertEquals(1, filledDots());
        assertEquals("", text(R.id.txtLockError));
        enter("026");
        assertFalse(locked());
    }

    @Test
    public void biometricKeyOpensPromptAndSuccessUnlocks() {
        launch();
        // launch() already opened a prompt; cancelling it ensures the prompt checked below comes
        // from the biometric key.
        ShadowBiometricPrompt.cancelCurrentSession();
        shadowOf(Looper.getMainLooper()).idle();
        click(R.id.btnKeyBiometric);
        BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
        assertEquals(activity.getString(R.string.biometric_title), prompt.getTitle());
        assertEquals(activity.getString(R.string.biometric_subtitle), prompt.getSubtitle());
        assertEquals(activity.getString(R.string.cancel), prompt.getNegativeButtonText());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(locked());
        assertEquals("https://hub.vale.example", webView.getUrl());
    }

    @Test
    public void withoutBiometricsNoPromptOpens() {
        // Set before launch(), so the activity has no usable biometrics from the start; the key
        // then opens no prompt and the overlay stays.
        ShadowBiometricManager biometrics = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(false);
        launch();
        click(R.id.btnKeyBiometric);
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        assertTrue(locked());
    }

    @Test
    public void drawerListsServicesByCategoryAndRowLoadsItsService() {
        launch();
        enter("2026");
        click(R.id.btnMenu);
        // Lets the drawer's opening slide finish before isDrawerOpen is checked.
        frames();
        DrawerLayout drawer = activity.findViewById(R.id.drawerLayout);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        ViewGroup list = activity.findViewById(R.id.drawerServicesList);
        List<String> headers = new ArrayList<>();
        List<View> rows = new ArrayList<>();
        // Direct TextView children are category headers; every other child is a service row.
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child instanceof TextView) headers.add(((TextView) child).getText().toString());
            else rows.add(child);
        }
        assertEquals(Arrays.asList("[ CORE ]", "[ MEDIA ]", "[ AUTOMATION ]", "[ AI & CLOUD ]"), headers);
        assertEquals(19, rows.size());
        List<String> music = new ArrayList<>();
        // Row 3's texts in layout order are icon, name, host and badge.
        for (TextView t : views(rows.get(3), TextView.class)) music.add(t.getText().toString());
        assertEquals(Arrays.asList("🎵", "Navidrome Hi-Res Music", "music.vale.example", "LOSSLESS"), music);

        click(rows.get(3));
        // Tapping the row loads its address, sets the title and host, and closes the drawer, which
        // needs frames to finish sliding.
        frames();
        assertEquals("https://music.vale.example", webView.getUrl());
        assertEquals("NAVIDROME HI-RES MUSIC", text(R.id.txtCurrentService));
        assertEquals("music.vale.example", text(R.id.txtCurrentUrl));
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
    }

    @Test
    public void drawerRowWhileLockedShowsLockGateAndLoadsNothing() {
        launch();
        // The two digits typed first show that opening a service while locked also clears a
        // partial PIN.
        enter("20");
        ViewGroup list = activity.findViewById(R.id.drawerServicesList);
        // The row is clicked directly, without opening the drawer, to reach its handler while the
        // overlay is up.
        click(list.getChildAt(1));
        assertTrue(locked());
        assertEquals(0, filledDots());
        assertNull(webView.getUrl());
    }

    @Test
    public void bottomBarLoadsItsFiveServices() {
        launch();
        enter("2026");
        // Buttons and urls pair by index; each load is checked right after its click.
        int[] buttons = {R.id.navPortfolio, R.id.navJellyfin, R.id.navMusic, R.id.navAI, R.id.navHub};
        String[] urls = {"https://vale.example", "https://play.vale.example", "https://music.vale.example",
                "https://ai.vale.example", "https://hub.vale.example"};
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i]);
            assertEquals(urls[i], webView.getUrl());
        }
    }

    @Test
    public void refreshReloadsAndLockLocksAgain() {
        launch();
        enter("2026");
        click(R.id.btnRefresh);
        // Refresh reloads the current page once instead of loading a new address.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        click(R.id.btnLock);
        assertTrue(locked());
        // While locked, a bottom bar button leaves the address on the hub page loaded at unlock.
        click(R.id.navMusic);
        assertEquals("https://hub.vale.example", webView.getUrl());
    }

    /**
     * Takes ShadowDialog's latest dialog, so the settings button must be the last thing that
     * opened one.
     */
    private AlertDialog openFleetDialog() {
        click(R.id.btnFleetSettings);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void fleetDialogShowsStoredValuesAndSaveStoresThemTrimmed() {
        launch();
        AlertDialog dialog = openFleetDialog();
        // Fields come in layout order, which the index-based assertions below rely on.
        List<EditText> fields = views(dialog.getWindow().getDecorView(), EditText.class);
        CheckBox autoLogin = views(dialog.getWindow().getDecorView(), CheckBox.class).get(0);
        // With nothing seeded, the dialog shows built-in values and auto-login checked.
        assertEquals("jvale", fields.get(0).getText().toString());
        assertEquals("PASSWORD_PLACEHOLDER", fields.get(1).getText().toString());
        assertEquals("jordan.vale@mail.example", fields.get(2).getText().toString());
        assertTrue(autoLogin.isChecked());

        fields.get(0).setText("  ops ");
        fields.get(1).setText(" s3cret ");
        fields.get(2).setText(" ops@vale.example ");
        // Clicking the checked box unchecks it; the false saved below differs from getBoolean's
        // default of true, so it proves a write.
        click(autoLogin);
        // Saving trims the surrounding spaces from each field: "  ops " is stored as ops.
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("ops", prefs().getString("fleet_user", null));
        assertEquals("s3cret", prefs().getString("fleet_pass", null));
        assertEquals("ops@vale.example", prefs().getString("fleet_email", null));
        assertFalse(prefs().getBoolean("fleet_auto_login", true));
        assertEquals(activity.getString(R.string.settings_saved_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fleetDialogCancelKeepsStoredValues() {
        launch();
        AlertDialog dialog = openFleetDialog();
        views(dialog.getWindow().getDecorView(), EditText.class).get(0).setText("ops");
        // Cancel dismisses the dialog and discards the edit, so the stored user keeps the value it
        // had before the dialog opened.
        click(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(dialog.isShowing());
        assertEquals("jvale", prefs().getString("fleet_user", null));
    }

    @Test
    public void clearCookiesClearsCookiesAndCacheToastsAndReloads() {
        // The cookie is set before launch, so it exists when the clear button runs.
        CookieManager.getInstance().setCookie("https://music.vale.example", "sid=1");
        launch();
        AlertDialog dialog = openFleetDialog();
        // The clear button is found by its label among all the dialog's buttons, not by id.
        for (Button button : views(dialog.getWindow().getDecorView(), Button.class)) {
            if (button.getText().toString().equals(activity.getString(R.string.settings_clear_cookies))) click(button);
        }
        assertNull(CookieManager.getInstance().getCookie("https://music.vale.example"));
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertEquals(activity.getString(R.string.settings_cookies_cleared), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageStartSetsTitleHostAndProgressThatHidesAtEndOrError() {
        launch();
        enter("2026");
        View progress = activity.findViewById(R.id.progressBar);
        // onPageStarted alone sets the title and host from the URL's host, ignoring its path, and
        // shows the progress bar.
        client.onPageStarted(webView, "https://music.vale.example/album/7", null);
        assertEquals("NAVIDROME HI-RES MUSIC", text(R.id.txtCurrentService));
        assertEquals("music.vale.example", text(R.id.txtCurrentUrl));
        assertEquals(View.VISIBLE, progress.getVisibility());
        chrome.onProgressChanged(webView, 100);
        assertEquals(View.GONE, progress.getVisibility());

        // A host outside the list falls back to the general fleet title and still shows its host.
        client.onPageStarted(webView, "https://other.example/x", null);
        assertEquals("VALE UNIFIED FLEET", text(R.id.txtCurrentService));
        assertEquals("other.example", text(R.id.txtCurrentUrl));
        assertEquals(View.VISIBLE, progress.getVisibility());
        // A load error hides the progress bar, as reaching 100 does.
        client.onReceivedError(webView, null, null);
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void hubPageGetsLockScreenBypass() {
        launch();
        enter("2026");
        // A full page load on the hub host evaluates a script that contains hub_authenticated.
        page("https://hub.vale.example/");
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("hub_authenticated"));
    }

    @Test
    public void fleetServicePageGetsAutoLoginWithStoredCredentials() {
        // The password holds a double quote to check escaping: the stored p"w must reach the
        // script's argument list backslash-escaped inside quotes.
        prefs().edit().putString("fleet_user", "ops").putString("fleet_pass", "p\"w")
                .putString("fleet_email", "ops@vale.example").putBoolean("fleet_auto_login", true).commit();
        launch();
        enter("2026");
        page("https://vault.vale.example/#/login");
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().endsWith("})(\"ops\", \"p\\\"w\", \"ops@vale.example\");"));
        // The WebView is also set to refuse mixed content.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
    }

    @Test
    public void noAutoLoginForPortfolioPlainHttpUnlistedHostOrWhenOff() {
        launch();
        enter("2026");
        // Three loads that get no script: the portfolio host, a fleet host over plain http, and a
        // host outside the fleet; null means nothing was evaluated since launch.
        page("https://vale.example/");
        page("http://music.vale.example/");
        page("https://other.example/login");
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
        // Turning auto-login off while the activity runs stops the script, even on a fleet login
        // page.
        prefs().edit().putBoolean("fleet_auto_login", false).commit();
        page("https://music.vale.example/login");
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void fullscreenViewReplacesWebViewUntilHidden() {
        launch();
        enter("2026");
        FrameLayout container = activity.findViewById(R.id.customViewContainer);
        View media = new View(activity);
        boolean[] ended = {false};
        // The flag records that hiding fullscreen calls the page's callback.
        chrome.onShowCustomView(media, () -> ended[0] = true);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertSame(media, container.getChildAt(0));
        assertEquals(View.GONE, webView.getVisibility());
        chrome.onHideCustomView();
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(0, container.getChildCount());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertTrue(ended[0]);
    }

    @Test
    public void fileChooserHandsPickedFilesToThePage() {
        launch();
        enter("2026");
        List<Uri[]> received = new ArrayList<>();
        Uri one = Uri.parse("content://media/1");
        Uri two = Uri.parse("content://media/2");

        // Three chooser rounds, each answered by pick(): one file as data, two as ClipData, none
        // as a cancel.
        assertTrue(chrome.onShowFileChooser(webView, received::add, new HubConsole.ChooserParams()));
        HubConsole.pick(activity, one.toString());
        chrome.onShowFileChooser(webView, received::add, new HubConsole.ChooserParams());
        HubConsole.pick(activity, one.toString(), two.toString());
        chrome.onShowFileChooser(webView, received::add, new HubConsole.ChooserParams());
        HubConsole.pick(activity);

        assertEquals(Arrays.asList(one), Arrays.asList(received.get(0)));
        assertEquals(Arrays.asList(one, two), Arrays.asList(received.get(1)));
        // A cancelled pick still calls back, with null instead of an empty array.
        assertNull(received.get(2));
    }

    @Test
    public void fileChooserWithoutPickerToasts() {
        launch();
        // With activity checking on, the chooser intent resolves to nothing and cannot start, so
        // the request is refused and a toast explains why.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertFalse(chrome.onShowFileChooser(webView, uris -> { }, new HubConsole.ChooserParams()));
        assertEquals("Cannot open file chooser", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backLeavesFullscreenThenClosesDrawerThenGoesBackThenFinishes() {
        launch();
        enter("2026");
        // Two loads give the WebView one entry to go back to.
        page("https://music.vale.example/");
        page("https://music.vale.example/album/7");
        DrawerLayout drawer = activity.findViewById(R.id.drawerLayout);
        click(R.id.btnMenu);
        frames();
        // Fullscreen, the drawer and history are all active, so each back press removes one layer.
        chrome.onShowCustomView(new View(activity), () -> { });

        // The first back leaves fullscreen only; the drawer stays open.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        // The second back closes the drawer without navigating.
        activity.onBackPressed();
        frames();
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        assertEquals("https://music.vale.example/album/7", webView.getUrl());
        // The third back goes to the previous page; the fourth, with no history left, finishes the
        // activity.
        activity.onBackPressed();
        assertEquals("https://music.vale.example/", webView.getUrl());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
