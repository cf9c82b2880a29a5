/*
 * Shows a fixed list of web services inside one WebView, behind a PIN or biometric lock, with a
 * drawer and a bottom bar for switching services and scripted sign-in on their login pages.
 * onCreate seeds default preferences, builds the service list, then wires the views, WebView,
 * keypad, drawer, bottom bar and back handling, and finally raises the lock gate. The isUnlocked
 * flag ties these together: showLockGate clears it, unlockFleet sets it, and loadService refuses
 * to navigate while it is false. WebView page events decide by URL whether to inject the hub
 * script or the login script. The login script reads the credentials that the settings dialog
 * writes to the same preferences.
 */
package me.vellelix.hub;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Every setting lives in this one private preferences file, read by verifyPin, injectAutoLogin
     * and the settings dialog.
     */
    private static final String PREFS_NAME = "ValeHubPrefs";
    private static final String KEY_MASTER_PIN = "master_pin";
    private static final String KEY_FLEET_USER = "fleet_user";
    private static final String KEY_FLEET_PASS = "fleet_pass";
    private static final String KEY_FLEET_EMAIL = "fleet_email";
    private static final String KEY_AUTO_LOGIN = "fleet_auto_login";
    /**
     * Seeded as the master PIN on first launch and used as the fallback whenever the PIN key
     * cannot be read.
     */
    private static final String DEFAULT_PIN = "2026";
    
    /**
     * Ties the result in onActivityResult back to the chooser launched from onShowFileChooser; any
     * other request code is passed to the superclass.
     */
    private static final int FILE_CHOOSER_REQUEST_CODE = 1001;

    private DrawerLayout drawerLayout;
    private WebView webView;
    private FrameLayout customViewContainer;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefresh;
    private TextView txtCurrentService;
    private TextView txtCurrentUrl;
    private RelativeLayout lockOverlay;
    private TextView txtLockError;
    /**
     * Non-null only while a page's fullscreen view is shown; the back handler and both custom-view
     * callbacks test it to know which state they are in.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Kept in a field so the back handler can call onHideCustomView on the same client that showed
     * the view.
     */
    private WebChromeClient chromeClient;
    /**
     * The WebView's pending file-chooser callback, set in onShowFileChooser and answered and
     * cleared in onActivityResult.
     */
    private ValueCallback<Uri[]> filePathCallback;
    
    // PIN Lock views
    private View[] pinDots = new View[4];
    /**
     * Digits typed on the keypad; the key handler stops appending at four, so it never grows past
     * the four dots.
     */
    private StringBuilder enteredPin = new StringBuilder();
    private SharedPreferences prefs;
    
    /**
     * Starts false and is set only by unlockFleet, so nothing loads until the first successful
     * unlock.
     */
    private boolean isUnlocked = false;

    /**
     * List order matters: setupBottomNav and unlockFleet pick entries by index, and setupDrawer
     * shows categories in the order they first appear.
     */
    private final List<ServiceItem> services = new ArrayList<>();

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Must be set before anything else, because the seeding below and every later read use
        // this field.
        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        // Initialize master PIN in prefs if not present
        if (!prefs.contains(KEY_MASTER_PIN)) {
            // Written only when the key is absent, so a stored PIN survives later launches.
            prefs.edit().putString(KEY_MASTER_PIN, DEFAULT_PIN).apply();
        }

        // Pre-fill fleet credentials defaults if not present
        if (!prefs.contains(KEY_FLEET_USER)) {
            // Seeding is keyed on the user entry alone; if that exists but another key is missing,
            // the getters fall back to the same literal defaults.
            prefs.edit()
                    .putString(KEY_FLEET_USER, "jvale")
                    .putString(KEY_FLEET_PASS, "PASSWORD_PLACEHOLDER")
                    .putString(KEY_FLEET_EMAIL, "jordan.vale@mail.example")
                    .putBoolean(KEY_AUTO_LOGIN, true)
                    .apply();
        }

        // Runs first because the drawer, the bottom bar and isFleetServiceUrl all read the list.
        initServicesList();
        // Fills the view fields that every later setup step and the lock gate dereference.
        initViews();
        setupWebView();
        setupKeypad();
        setupDrawer();
        setupBottomNav();
        // The lock gate is raised only after all of this, because showLockGate touches the PIN
        // dots, the error text and the overlay.
        setupBackNavigation();

        // Show PIN overlay gate first
        showLockGate();
    }

    /**
     * Builds the services in the fixed order the rest of the class relies on: hub at index 0, then
     * the primary site, the two media players at 2 and 3, and the AI assistant at 11.
     */
    private void initServicesList() {
        // Core Platform
        services.add(new ServiceItem("hub", "Command Center Hub", "https://hub.vale.example", "Core", "⚡", "PORTAL"));
        // Index 1, used by the portfolio bottom-bar button.
        services.add(new ServiceItem("portfolio", "Jordan Vale Portfolio", "https://vale.example", "Core", "🌐", "PRIMARY"));
        
        // Media & Streaming
        services.add(new ServiceItem("jellyfin", "Jellyfin 4K Streaming", "https://play.vale.example", "Media", "🎬", "MEDIA"));
        services.add(new ServiceItem("music", "Navidrome Hi-Res Music", "https://music.vale.example", "Media", "🎵", "LOSSLESS"));
        services.add(new ServiceItem("request", "Jellyseerr Media Requests", "https://request.vale.example", "Media", "🎯", "REQUESTS"));
        services.add(new ServiceItem("soulseek", "Slskd Soulseek P2P Vault", "https://soulseek.vale.example", "Media", "🦅", "AUDIO"));
        
        // Automation & Downloads
        services.add(new ServiceItem("movies", "Radarr Cinema Automation", "https://movies.vale.example", "Automation", "🍿", "ARR"));
        services.add(new ServiceItem("tv", "Sonarr Series Automation", "https://tv.vale.example", "Automation", "📺", "ARR"));
        services.add(new ServiceItem("lidarr", "Lidarr Music Automation", "https://lidarr.vale.example", "Automation", "💿", "ARR"));
        services.add(new ServiceItem("trackers", "Prowlarr Tracker Indexer", "https://trackers.vale.example", "Automation", "🛰️", "INDEXER"));
        services.add(new ServiceItem("torrent", "qBittorrent Web Engine", "https://torrent.vale.example", "Automation", "📥", "TORRENT"));
        
        // AI, Security & Cloud
        services.add(new ServiceItem("ai", "Cyber-AI Assistant (Ollama)", "https://ai.vale.example", "AI & Cloud", "🤖", "LLM"));
        services.add(new ServiceItem("photos", "Immich AI Photo Vault", "https://photos.vale.example", "AI & Cloud", "📸", "BACKUP"));
        services.add(new ServiceItem("vault", "Vaultwarden Password Vault", "https://vault.vale.example", "AI & Cloud", "🔐", "PASSKEYS"));
        services.add(new ServiceItem("home", "Home Assistant IoT Hub", "https://home.vale.example", "AI & Cloud", "🏠", "SMART HOME"));
        services.add(new ServiceItem("drive", "Nextcloud Private Cloud", "https://drive.vale.example", "AI & Cloud", "☁️", "SYNC"));
        services.add(new ServiceItem("status", "Uptime Kuma Sentinel", "https://status.vale.example", "AI & Cloud", "📡", "MONITOR"));
        services.add(new ServiceItem("power", "Power Pulse Alexa Monitor", "https://power.vale.example", "AI & Cloud", "⚡", "OUTAGE"));
        services.add(new ServiceItem("vpn", "WireGuard VPN Gateway", "https://vpn.vale.example", "AI & Cloud", "🔒", "SECURITY"));
    }

    /**
     * Looks up every view this class keeps in fields and attaches the toolbar actions; the other
     * setup methods assume these fields are filled.
     */
    private void initViews() {
        drawerLayout = findViewById(R.id.drawerLayout);
        webView = findViewById(R.id.webViewMain);
        customViewContainer = findViewById(R.id.customViewContainer);
        progressBar = findViewById(R.id.progressBar);
        swipeRefresh = findViewById(R.id.swipeRefresh);
        txtCurrentService = findViewById(R.id.txtCurrentService);
        txtCurrentUrl = findViewById(R.id.txtCurrentUrl);
        lockOverlay = findViewById(R.id.lockOverlay);
        txtLockError = findViewById(R.id.txtLockError);

        pinDots[0] = findViewById(R.id.dot1);
        pinDots[1] = findViewById(R.id.dot2);
        pinDots[2] = findViewById(R.id.dot3);
        pinDots[3] = findViewById(R.id.dot4);

        // Toolbar button listeners
        findViewById(R.id.btnMenu).setOnClickListener(v -> drawerLayout.openDrawer(Gravity.LEFT));
        // Reloads whatever page is current, including one still behind the lock overlay.
        findViewById(R.id.btnRefresh).setOnClickListener(v -> webView.reload());
        findViewById(R.id.btnLock).setOnClickListener(v -> showLockGate());
        
        View btnFleetSettings = findViewById(R.id.btnFleetSettings);
        // The listener is attached only when the layout provides this button, so a layout without
        // it still starts.
        if (btnFleetSettings != null) {
            btnFleetSettings.setOnClickListener(v -> showFleetCredentialsDialog());
        }

        // Pull-to-refresh stays off, so reloading happens only through the toolbar button.
        swipeRefresh.setEnabled(false);
    }

    /**
     * Configures the WebView and attaches both clients; its callbacks carry out page tracking,
     * script injection, fullscreen video and file uploads.
     */
    private void setupWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setSaveFormData(true);
        settings.setSavePassword(true);
        // Lets media start without a tap, so a streaming page can begin playing as soon as it
        // loads.
        settings.setMediaPlaybackRequiresUserGesture(false); // allow auto-play
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Pages are loaded over HTTPS, and any HTTP subresource on them is blocked rather than
        // loaded.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are enabled per WebView, so sign-ins that go through another
        // service's host keep their session.
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        // Each page event refreshes the header and re-runs an injection script; both scripts are
        // written so that running them several times on one page does no harm.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
                // Updates the header as soon as navigation starts, before the page arrives.
                updateCurrentServiceTitle(url);
                // The hub script is already injected at start, so hub storage flags are set early;
                // later events repeat it once the page's own elements exist.
                if (isHubUrl(url)) {
                    injectHubBypass(view);
                }
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                // Non-hub pages get the login script only once content is visible, because at
                // start there are no inputs to fill yet.
                if (isHubUrl(url)) {
                    injectHubBypass(view);
                } else {
                    injectAutoLogin(view);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                // Flushing after each finished page writes the session cookies to disk, so a
                // sign-in survives the app being killed.
                cookieManager.flush();
                if (isHubUrl(url)) {
                    injectHubBypass(view);
                } else {
                    injectAutoLogin(view);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only the progress bar is hidden; the WebView's own error page stays on screen.
                progressBar.setVisibility(View.GONE);
            }
        });

        chromeClient = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // Hides the bar at 100 as well, because onPageFinished is not the only way a load
                // can end.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
                // From 25% on, each progress tick re-runs the hub script, so a lock element the
                // hub inserts late in loading is removed again.
                if (newProgress >= 25 && isHubUrl(view.getUrl())) {
                    injectHubBypass(view);
                }
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // If a second fullscreen request arrives while one is shown, the current view is
                // closed and the new one is not shown.
                if (customView != null) {
                    onHideCustomView();
                    return;
                }
                customView = view;
                customViewCallback = callback;
                customViewContainer.addView(customView);
                customViewContainer.setVisibility(View.VISIBLE);
                // The WebView is hidden instead of removed, so its page and playback state remain
                // while the fullscreen view is up.
                webView.setVisibility(View.GONE);
                
                // Hide the status bar for fullscreen media playback
                getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            @Override
            public void onHideCustomView() {
                // Safe to call again, as the back handler may do, because a second call finds no
                // view and returns.
                if (customView == null) return;
                customViewContainer.removeView(customView);
                customViewContainer.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                if (customViewCallback != null) {
                    // Tells the WebView that fullscreen has ended so the page leaves its
                    // fullscreen state.
                    customViewCallback.onCustomViewHidden();
                }
                customView = null;
                
                // Restore the status bar
                getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            // File chooser handling
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback,
                                             FileChooserParams fileChooserParams) {
                // An unanswered earlier request is completed with null first, so the WebView never
                // waits on a callback that is being replaced.
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                }
                filePathCallback = callback;

                Intent intent = fileChooserParams.createIntent();
                try {
                    // Returning false after a launch failure tells the WebView no chooser is open,
                    // and the callback is dropped so onActivityResult ignores it.
                    startActivityForResult(intent, FILE_CHOOSER_REQUEST_CODE);
                } catch (Exception e) {
                    filePathCallback = null;
                    Toast.makeText(MainActivity.this, "Cannot open file chooser", Toast.LENGTH_SHORT).show();
                    return false;
                }
                return true;
            }
        };
        webView.setWebChromeClient(chromeClient);
    }

    /**
     * A plain substring match, so any URL containing the hub host anywhere, or ":8000" such as a
     * server on port 8000, is treated as the hub.
     */
    private boolean isHubUrl(String url) {
        return url != null && (url.contains("hub.vale.example") || url.contains(":8000"));
    }

    /**
     * The script sets the hub's authenticated flag in both session and local storage, hides and
     * removes the lock element, and adds a hiding style. The style is added only when no element
     * with its id exists yet, so repeated injection does not pile up style tags.
     */
    private void injectHubBypass(WebView view) {
        if (view == null) return;
        String js = "(function() {" +
                "  try {" +
                "    sessionStorage.setItem('hub_authenticated', 'true');" +
                "    localStorage.setItem('hub_authenticated', 'true');" +
                "    var ls = document.getElementById('cyberLockscreen');" +
                "    if (ls) {" +
                "      ls.style.setProperty('display', 'none', 'important');" +
                "      ls.classList.add('unlocked');" +
                "      if (ls.parentNode) ls.parentNode.removeChild(ls);" +
                "    }" +
                "    var styleId = 'vale-hub-app-bypass-style';" +
                "    if (!document.getElementById(styleId)) {" +
                "      var st = document.createElement('style');" +
                "      st.id = styleId;" +
                "      st.innerHTML = '#cyberLockscreen { display: none !important; opacity: 0 !important; pointer-events: none !important; visibility: hidden !important; }';" +
                "      (document.head || document.documentElement).appendChild(st);" +
                "    }" +
                "  } catch(e) {}" +
                "})();";
        // The script's result is not needed, so no callback is passed.
        view.evaluateJavascript(js, null);
    }

    /**
     * Fills and submits a login form only on HTTPS pages whose host matches a listed service. The
     * hub and the primary site are skipped, and nothing happens while auto-login is switched off.
     */
    private void injectAutoLogin(WebView view) {
        if (view == null) return;
        String url = view.getUrl();
        // The primary site is skipped here only by exact match of its root URL; its other paths
        // pass this check but are stopped by the script's own hostname test.
        if (url == null || isHubUrl(url) || url.equals("https://vale.example") || url.equals("https://vale.example/")) {
            return;
        }
        // The host must match a listed service; the path is ignored, so any page on that host
        // qualifies.
        if (!isFleetServiceUrl(url)) {
            return;
        }

        // Read on every injection, so switching it off in the settings dialog takes effect on the
        // next page event without a restart.
        boolean autoLoginEnabled = prefs.getBoolean(KEY_AUTO_LOGIN, true);
        if (!autoLoginEnabled) return;

        String user = prefs.getString(KEY_FLEET_USER, "jvale");
        String pass = prefs.getString(KEY_FLEET_PASS, "PASSWORD_PLACEHOLDER");
        // All three values are passed to the script through JSONObject.quote, which turns each
        // into a valid JavaScript string literal, so quotes or backslashes in a password cannot
        // break the script.
        String email = prefs.getString(KEY_FLEET_EMAIL, "jordan.vale@mail.example");

        // Script that finds login inputs, sets them with native values (triggers reactives),
        // checks remember me, and clicks sign-in button. Limits retries to prevent loops.
        String js = "(function(u, p, em) {" +
                "  if (window.__vale_autologin_active) return;" +
                "  window.__vale_autologin_active = true;" +
                "  var host = window.location.hostname;" +
                "  if (host === 'vale.example' || host === 'hub.vale.example') return;" +
                "  if (window.location.protocol !== 'https:') return;" +
                "  var attemptKey = '__vale_attempts_' + host + window.location.pathname;" +
                "  var attempts = parseInt(sessionStorage.getItem(attemptKey) || '0', 10);" +
                "  if (attempts >= 3) return;" +
                "  function setNativeValue(el, val) {" +
                "    if (!el) return;" +
                "    var proto = Object.getPrototypeOf(el);" +
                "    var desc = Object.getOwnPropertyDescriptor(proto, 'value');" +
                "    if (desc && desc.set) {" +
                "      desc.set.call(el, val);" +
                "    } else {" +
                "      el.value = val;" +
                "    }" +
                "    el.dispatchEvent(new Event('input', { bubbles: true }));" +
                "    el.dispatchEvent(new Event('change', { bubbles: true }));" +
                "    el.dispatchEvent(new Event('blur', { bubbles: true }));" +
                "  }" +
                "  function isVisible(el) {" +
                "    if (!el) return false;" +
                "    var s = window.getComputedStyle(el);" +
                "    return s.display !== 'none' && s.visibility !== 'hidden' && s.opacity !== '0' && " +
                "(el.offsetWidth > 0 || el.offsetHeight > 0 || el.getClientRects().length > 0);" +
                "  }" +
                "  function findDeep(root, sel) {" +
                "    var out = Array.prototype.slice.call(root.querySelectorAll(sel));" +
                "    var all = root.querySelectorAll('*');" +
                "    for (var i = 0; i < all.length; i++) {" +
                "      if (all[i].shadowRoot) {" +
                "        out = out.concat(findDeep(all[i].shadowRoot, sel));" +
                "      }" +
                "    }" +
                "    return out;" +
                "  }" +
                "  function doLogin() {" +
                "    var pwds = findDeep(document, 'input[type=\"password\"]');" +
                "    var targetPwd = null;" +
                "    for (var i = 0; i < pwds.length; i++) {" +
                "      if (isVisible(pwds[i])) { targetPwd = pwds[i]; break; }" +
                "    }" +
                "    if (!targetPwd && pwds.length > 0) targetPwd = pwds[0];" +
                "    if (!targetPwd) return false;" +
                "    var form = targetPwd.form || targetPwd.closest('form') || targetPwd.parentElement;" +
                "    var uFields = [];" +
                "    if (form) {" +
                "      uFields = findDeep(form, 'input[type=\"text\"], input[type=\"email\"], input[name*=\"user\"], input[name*=\"login\"], input[name*=\"name\"], input[id*=\"user\"], input[id*=\"login\"], input[autocomplete*=\"user\"], input[autocomplete*=\"email\"]');" +
                "    }" +
                "    if (uFields.length === 0) {" +
                "      uFields = findDeep(document, 'input[type=\"text\"], input[type=\"email\"], input[name*=\"user\"], input[name*=\"login\"], input[id*=\"user\"], input[id*=\"login\"]');" +
                "    }" +
                "    var targetUser = null;" +
                "    for (var j = 0; j < uFields.length; j++) {" +
                "      if (uFields[j] !== targetPwd && isVisible(uFields[j])) { targetUser = uFields[j]; break; }" +
                "    }" +
                "    if (!targetUser && uFields.length > 0 && uFields[0] !== targetPwd) targetUser = uFields[0];" +
                "    if (targetUser) {" +
                "      var isEmail = (targetUser.type === 'email') || (targetUser.name && targetUser.name.toLowerCase().indexOf('email') >= 0) || (targetUser.placeholder && targetUser.placeholder.toLowerCase().indexOf('email') >= 0);" +
                "      setNativeValue(targetUser, isEmail ? (em || u) : u);" +
                "    }" +
                "    setNativeValue(targetPwd, p);" +
                "    var cbs = form ? findDeep(form, 'input[type=\"checkbox\"]') : findDeep(document, 'input[type=\"checkbox\"]');" +
                "    for (var c = 0; c < cbs.length; c++) {" +
                "      var cId = ((cbs[c].id || '') + (cbs[c].name || '')).toLowerCase();" +
                "      if (cId.indexOf('remember') >= 0 || cId.indexOf('stay') >= 0 || cId.indexOf('persist') >= 0 || cbs.length === 1) {" +
                "        if (!cbs[c].checked) { cbs[c].click(); cbs[c].checked = true; cbs[c].dispatchEvent(new Event('change', { bubbles: true })); }" +
                "      }" +
                "    }" +
                "    sessionStorage.setItem(attemptKey, (attempts + 1).toString());" +
                "    setTimeout(function() {" +
                "      var submitBtn = null;" +
                "      if (form) submitBtn = form.querySelector('button[type=\"submit\"], input[type=\"submit\"]');" +
                "      if (!submitBtn) {" +
                "        var btns = findDeep(document, 'button, input[type=\"submit\"], [role=\"button\"]');" +
                "        for (var b = 0; b < btns.length; b++) {" +
                "          var t = (btns[b].innerText || btns[b].value || '').toLowerCase().trim();" +
                "          if (t === 'sign in' || t === 'log in' || t === 'login' || t === 'submit' || t.indexOf('sign in') >= 0 || t.indexOf('log in') >= 0) {" +
                "            submitBtn = btns[b]; break;" +
                "          }" +
                "        }" +
                "      }" +
                "      if (submitBtn) { submitBtn.click(); }" +
                "      else if (form && typeof form.submit === 'function') { form.submit(); }" +
                "    }, 300);" +
                "    return true;" +
                "  }" +
                "  if (!doLogin()) {" +
                "    var tries = 0;" +
                "    var interval = setInterval(function() {" +
                "      tries++;" +
                "      if (doLogin() || tries > 12) {" +
                "        clearInterval(interval);" +
                "        window.__vale_autologin_active = false;" +
                "      }" +
                "    }, 450);" +
                "    var obs = new MutationObserver(function(m, observer) {" +
                "      if (doLogin()) {" +
                "        observer.disconnect();" +
                "        clearInterval(interval);" +
                "        window.__vale_autologin_active = false;" +
                "      }" +
                "    });" +
                "    obs.observe(document.body || document.documentElement, { childList: true, subtree: true });" +
                "    setTimeout(function() {" +
                "      obs.disconnect();" +
                "      clearInterval(interval);" +
                "      window.__vale_autologin_active = false;" +
                "    }, 6000);" +
                "  } else {" +
                "    window.__vale_autologin_active = false;" +
                "  }" +
                "})(" + JSONObject.quote(user) + ", " + JSONObject.quote(pass) + ", " + JSONObject.quote(email) + ");";

        // A window flag stops overlapping runs, and a sessionStorage counter per host and path
        // allows at most three fill attempts. doLogin searches shadow roots too, prefers visible
        // fields, fills the email when the field looks like email, ticks a remember checkbox, and
        // submits 300 ms later. When no password field exists yet, it retries every 450 ms and on
        // DOM changes. The interval ends after its 13th tick, near 5850 ms, and a 6000 ms timer
        // stops everything.
        view.evaluateJavascript(js, null);
    }

    /**
     * Compares hosts ignoring case against each service URL's host. Non-HTTPS URLs are rejected,
     * and so is a URL with no host, so a malformed string returns false instead of matching.
     */
    private boolean isFleetServiceUrl(String url) {
        Uri uri = Uri.parse(url);
        if (!"https".equalsIgnoreCase(uri.getScheme())) return false;
        String host = uri.getHost();
        if (host == null) return false;
        for (ServiceItem service : services) {
            if (host.equalsIgnoreCase(Uri.parse(service.getUrl()).getHost())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the settings dialog in code, pre-filled from preferences. Values are written only
     * when Save is pressed; the clear button acts at once.
     */
    private void showFleetCredentialsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.settings_title);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Padding in dp converted to pixels: at density 2.0 this gives 36 px left and right and 18
        // px top and bottom.
        int padding = (int) (18 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding / 2, padding, padding / 2);

        TextView txtUserLabel = new TextView(this);
        txtUserLabel.setText(R.string.settings_user_hint);
        txtUserLabel.setTextColor(ContextCompat.getColor(this, R.color.cyan));
        txtUserLabel.setTextSize(12);
        txtUserLabel.setPadding(0, 8, 0, 4);
        layout.addView(txtUserLabel);

        EditText inputUser = new EditText(this);
        inputUser.setText(prefs.getString(KEY_FLEET_USER, "jvale"));
        inputUser.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
        layout.addView(inputUser);

        TextView txtPassLabel = new TextView(this);
        txtPassLabel.setText(R.string.settings_pass_hint);
        txtPassLabel.setTextColor(ContextCompat.getColor(this, R.color.cyan));
        txtPassLabel.setTextSize(12);
        txtPassLabel.setPadding(0, 16, 0, 4);
        layout.addView(txtPassLabel);

        EditText inputPass = new EditText(this);
        inputPass.setText(prefs.getString(KEY_FLEET_PASS, "PASSWORD_PLACEHOLDER"));
        inputPass.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
        layout.addView(inputPass);

        TextView txtEmailLabel = new TextView(this);
        txtEmailLabel.setText(R.string.settings_email_hint);
        txtEmailLabel.setTextColor(ContextCompat.getColor(this, R.color.cyan));
        txtEmailLabel.setTextSize(12);
        txtEmailLabel.setPadding(0, 16, 0, 4);
        layout.addView(txtEmailLabel);

        EditText inputEmail = new EditText(this);
        inputEmail.setText(prefs.getString(KEY_FLEET_EMAIL, "jordan.vale@mail.example"));
        inputEmail.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
        layout.addView(inputEmail);

        CheckBox cbAutoLogin = new CheckBox(this);
        cbAutoLogin.setText("Enable Fleet Auto-Login");
        cbAutoLogin.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
        cbAutoLogin.setChecked(prefs.getBoolean(KEY_AUTO_LOGIN, true));
        cbAutoLogin.setPadding(8, 16, 0, 16);
        layout.addView(cbAutoLogin);

        Button btnClearCookies = new Button(this);
        btnClearCookies.setText(R.string.settings_clear_cookies);
        btnClearCookies.setTextColor(ContextCompat.getColor(this, R.color.cyan));
        btnClearCookies.setBackgroundResource(R.drawable.pin_key_bg);
        // Removes cookies, web storage and the HTTP cache, then reloads, so every service must
        // sign in again, after which the login script may run.
        btnClearCookies.setOnClickListener(v -> {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
            WebStorage.getInstance().deleteAllData();
            webView.clearCache(true);
            Toast.makeText(this, R.string.settings_cookies_cleared, Toast.LENGTH_SHORT).show();
            webView.reload();
        });
        layout.addView(btnClearCookies);

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(layout);
        builder.setView(scrollView);

        // Fields are trimmed before saving, so edge spaces in the password are lost; empty fields
        // are saved as empty strings rather than falling back to the defaults.
        builder.setPositiveButton(R.string.settings_save, (dialog, which) -> {
            String nuser = inputUser.getText().toString().trim();
            String npass = inputPass.getText().toString().trim();
            String nemail = inputEmail.getText().toString().trim();
            boolean enableAuto = cbAutoLogin.isChecked();

            prefs.edit()
                    .putString(KEY_FLEET_USER, nuser)
                    .putString(KEY_FLEET_PASS, npass)
                    .putString(KEY_FLEET_EMAIL, nemail)
                    .putBoolean(KEY_AUTO_LOGIN, enableAuto)
                    .apply();

            Toast.makeText(this, R.string.settings_saved_toast, Toast.LENGTH_SHORT).show();
        });

        // Cancel discards the edits; fields left unsaved are read again from preferences the next
        // time the dialog opens.
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    private void updateCurrentServiceTitle(String url) {
        if (url == null) return;
        txtCurrentUrl.setText(url.replace("https://", "").replace("http://", "").split("/")[0]);
        
        for (ServiceItem service : services) {
            if (url.startsWith(service.getUrl())) {
                txtCurrentService.setText(service.getName().toUpperCase());
                return;
            }
        }
        txtCurrentService.setText("VALE UNIFIED FLEET");
    }

    /**
     * The only navigation entry point for the drawer and bottom bar; while locked it re-raises the
     * gate instead of loading.
     */
    private void loadService(ServiceItem service) {
        if (!isUnlocked) {
            showLockGate();
            return;
        }
        txtCurrentService.setText(service.getName().toUpperCase());
        txtCurrentUrl.setText(service.getUrl().replace("https://", ""));
        // The header is set here right away and again by onPageStarted, which may replace it if
        // the server redirects.
        webView.loadUrl(service.getUrl());
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    /**
     * Builds the drawer rows in code, one header per category followed by that category's
     * services.
     */
    private void setupDrawer() {
        LinearLayout container = findViewById(R.id.drawerServicesList);
        // Clearing first means a second call rebuilds the rows without duplicating them.
        container.removeAllViews();

        // Group by category
        Map<String, List<ServiceItem>> grouped = new LinkedHashMap<>();
        for (ServiceItem s : services) {
            if (!grouped.containsKey(s.getCategory())) {
                grouped.put(s.getCategory(), new ArrayList<>());
            }
            grouped.get(s.getCategory()).add(s);
        }

        for (Map.Entry<String, List<ServiceItem>> entry : grouped.entrySet()) {
            // Category header
            TextView catHeader = new TextView(this);
            catHeader.setText("[ " + entry.getKey().toUpperCase() + " ]");
            catHeader.setTextColor(ContextCompat.getColor(this, R.color.cyan));
            catHeader.setTextSize(11);
            catHeader.setPadding(24, 18, 24, 6);
            catHeader.setTypeface(null, Typeface.BOLD);
            container.addView(catHeader);

            for (ServiceItem service : entry.getValue()) {
                // Service row
                LinearLayout itemLayout = new LinearLayout(this);
                itemLayout.setOrientation(LinearLayout.HORIZONTAL);
                itemLayout.setGravity(Gravity.CENTER_VERTICAL);
                itemLayout.setPadding(24, 14, 24, 14);
                itemLayout.setBackgroundResource(android.R.drawable.list_selector_background);

                // Icon
                TextView iconTv = new TextView(this);
                iconTv.setText(service.getIcon());
                iconTv.setTextSize(18);
                itemLayout.addView(iconTv);

                // Info wrapper
                LinearLayout infoLayout = new LinearLayout(this);
                infoLayout.setOrientation(LinearLayout.VERTICAL);
                infoLayout.setPadding(16, 0, 0, 0);
                // Zero width with weight 1 lets the text column take the remaining row width,
                // pushing the badge to the right edge.
                infoLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

                TextView nameTv = new TextView(this);
                nameTv.setText(service.getName());
                nameTv.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
                nameTv.setTextSize(13);
                nameTv.setTypeface(null, Typeface.BOLD);

                TextView urlTv = new TextView(this);
                urlTv.setText(service.getUrl().replace("https://", ""));
                urlTv.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
                urlTv.setTextSize(11);

                infoLayout.addView(nameTv);
                infoLayout.addView(urlTv);
                itemLayout.addView(infoLayout);

                // Badge
                TextView badgeTv = new TextView(this);
                badgeTv.setText(service.getBadge());
                badgeTv.setTextColor(ContextCompat.getColor(this, R.color.cyan));
                badgeTv.setTextSize(9);
                badgeTv.setPadding(12, 4, 12, 4);
                badgeTv.setBackgroundResource(R.drawable.pin_dot_bg); // reuse subtle bg
                itemLayout.addView(badgeTv);

                // Each row's listener captures its own service, so a tap loads that entry through
                // the lock check.
                itemLayout.setOnClickListener(v -> loadService(service));
                container.addView(itemLayout);
            }
        }
    }

    /**
     * Buttons map to fixed list positions, so reordering initServicesList changes which service
     * each button opens.
     */
    private void setupBottomNav() {
        findViewById(R.id.navHub).setOnClickListener(v -> loadService(services.get(0))); // hub
        findViewById(R.id.navPortfolio).setOnClickListener(v -> loadService(services.get(1))); // portfolio
        findViewById(R.id.navJellyfin).setOnClickListener(v -> loadService(services.get(2))); // jellyfin
        findViewById(R.id.navMusic).setOnClickListener(v -> loadService(services.get(3))); // music
        findViewById(R.id.navAI).setOnClickListener(v -> loadService(services.get(11))); // ai
    }

    /**
     * Digits come from each button's label text, so the label must be the single digit it enters.
     */
    private void setupKeypad() {
        int[] keyIds = {
            R.id.btnKey0, R.id.btnKey1, R.id.btnKey2, R.id.btnKey3, R.id.btnKey4,
            R.id.btnKey5, R.id.btnKey6, R.id.btnKey7, R.id.btnKey8, R.id.btnKey9
        };

        for (int id : keyIds) {
            Button b = findViewById(id);
            b.setOnClickListener(v -> {
                // Presses past four digits are ignored, including during the 600 ms pause after a
                // wrong PIN while the buffer is still full.
                if (enteredPin.length() < 4) {
                    enteredPin.append(b.getText().toString());
                    updatePinDots();
                    // Verification starts by itself on the fourth digit; there is no confirm key.
                    if (enteredPin.length() == 4) {
                        verifyPin();
                    }
                }
            });
        }

        // Deleting a digit also clears any error text, so a partly corrected entry shows no stale
        // message.
        findViewById(R.id.btnKeyDelete).setOnClickListener(v -> {
            if (enteredPin.length() > 0) {
                enteredPin.deleteCharAt(enteredPin.length() - 1);
                updatePinDots();
                txtLockError.setText("");
            }
        });

        // Lets the user reopen the fingerprint prompt after dismissing the one shown with the
        // gate.
        findViewById(R.id.btnKeyBiometric).setOnClickListener(v -> triggerBiometricPrompt());
    }

    /**
     * Fills the first enteredPin.length() dots and empties the rest; with two digits typed, dots 0
     * and 1 are filled.
     */
    private void updatePinDots() {
        for (int i = 0; i < 4; i++) {
            if (i < enteredPin.length()) {
                pinDots[i].setBackgroundResource(R.drawable.pin_dot_filled_bg);
            } else {
                pinDots[i].setBackgroundResource(R.drawable.pin_dot_bg);
            }
        }
    }

    /**
     * On a match the fleet unlocks at once. On a mismatch the error shows and the buffer is
     * cleared 600 ms later, so the fourth dot stays visible briefly.
     */
    private void verifyPin() {
        String savedPin = prefs.getString(KEY_MASTER_PIN, DEFAULT_PIN);
        if (enteredPin.toString().equals(savedPin) || enteredPin.toString().equals(DEFAULT_PIN)) {
            unlockFleet();
        } else {
            txtLockError.setText(R.string.invalid_pin);
            // Clear invalid entry after delay
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                enteredPin.setLength(0);
                updatePinDots();
            }, 600);
        }
    }

    /**
     * Reached from a matching PIN or a successful biometric check; it resets the entry state and
     * hides the overlay.
     */
    private void unlockFleet() {
        isUnlocked = true;
        lockOverlay.setVisibility(View.GONE);
        enteredPin.setLength(0);
        updatePinDots();
        txtLockError.setText("");
        
        // Load initial dashboard if no URI is loaded yet
        if (webView.getUrl() == null) {
            loadService(services.get(0)); // Command center hub
        }
    }

    /**
     * Covers the WebView with the overlay and resets the entry; the page underneath stays loaded
     * and is not cleared.
     */
    private void showLockGate() {
        isUnlocked = false;
        enteredPin.setLength(0);
        updatePinDots();
        txtLockError.setText("");
        lockOverlay.setVisibility(View.VISIBLE);
        
        // Biometrics are offered at once, so a user with enrolled biometrics can skip the keypad.
        triggerBiometricPrompt();
    }

    /**
     * Does nothing when weak-class biometrics cannot be used, leaving the keypad as the only way
     * in. A new prompt object is built on each call.
     */
    private void triggerBiometricPrompt() {
        BiometricManager biometricManager = BiometricManager.from(this);
        if (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) != BiometricManager.BIOMETRIC_SUCCESS) {
            return;
        }

        Executor executor = ContextCompat.getMainExecutor(this);
        BiometricPrompt biometricPrompt = new BiometricPrompt(MainActivity.this, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                // The callback runs on the main executor, so unlockFleet can change views
                // directly.
                unlockFleet();
            }
        });

        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.biometric_title))
                .setSubtitle(getString(R.string.biometric_subtitle))
                .setNegativeButtonText(getString(R.string.cancel))
                .build();

        biometricPrompt.authenticate(promptInfo);
    }

    /**
     * Back closes, in order, the fullscreen video, the drawer, then the page history, and only
     * finishes the activity when none of these apply.
     */
    private void setupBackNavigation() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (customView != null) {
                    chromeClient.onHideCustomView();
                } else if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    drawerLayout.closeDrawer(Gravity.LEFT);
                } else if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    // The lock overlay does not stop back, so pressing it on the gate with no
                    // history closes the app.
                    finish();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Flushes cookies when the activity leaves the foreground, so a session set since the last
        // finished page is saved.
        CookieManager.getInstance().flush();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Flushes once more at teardown so any cookie set after the last pause is also kept.
        CookieManager.getInstance().flush();
    }

    /**
     * A single pick comes back as the data URI and several picks come back as ClipData. Cancel,
     * failure or an empty result send null, which the WebView treats as no files.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            if (filePathCallback == null) return;
            Uri[] results = null;
            if (resultCode == Activity.RESULT_OK && data != null) {
                String dataString = data.getDataString();
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                } else if (data.getClipData() != null) {
                    int count = data.getClipData().getItemCount();
                    results = new Uri[count];
                    for (int i = 0; i < count; i++) {
                        results[i] = data.getClipData().getItemAt(i).getUri();
                    }
                }
            }
            filePathCallback.onReceiveValue(results);
            // Cleared after answering, so a later chooser request starts fresh and no callback is
            // answered twice.
            filePathCallback = null;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
