/*
 * Drives LoginActivity under Robolectric in the roles of both the AIR app and the WebView engine.
 * Each test opens the activity through the context's openLogin function, rebuilds it from the
 * intent that the host activity started, then calls its WebViewClient, WebChromeClient and
 * JavaScript bridges directly. Results are read back from the status events recorded in
 * ctx.events. A local HTTP server, started once for the whole class, answers the http pages that
 * the activity fetches itself. Views are found by position: root's child 0 is the main WebView,
 * and child 1 holds the progress bar or, in the popup tests, the popup.
 */
package br.obtavia.air;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Scanner;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Carries both user and key; gameUrlIsHandedOverOnce shows that a game.jsp URL with only one
     * of the two is not handed over.
     */
    static final String GAME = "https://s1.creaction-network.com/game.jsp?user=7&key=abc";

    // O stand-in do site; os hosts http do site chegam a ele pelo proxy da JVM.
    static ServerSocket servidor;
    /**
     * Base URL for requests that must reach the local server by its own address instead of through
     * a site host name.
     */
    static String local;

    FREContext ctx;
    /**
     * Plain Activity in the AIR app's place; openLogin starts LoginActivity from it.
     */
    Activity host;

    @BeforeClass
    public static void startSite() throws Exception {
        // Port 0 binds any free port, and the server keeps accepting on its own thread.
        servidor = site.SiteDoJogo.iniciar(0);
        local = "http://127.0.0.1:" + servidor.getLocalPort();
        // The JVM's http connections to any host now go to the local server; https connections are
        // not affected by these two properties.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(servidor.getLocalPort()));
    }

    @AfterClass
    public static void stopSite() throws Exception {
        // Cleared before closing so that later classes in the same JVM are not sent to a closed
        // port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        servidor.close();
    }

    @Before
    public void setUp() {
        // Going through the extension runs the LoginContext constructor, which makes this context
        // the live one that LoginContext.send delivers to.
        ctx = new LoginExtension().createContext("");
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // Must come before open(), because openLogin builds its intent from ctx.getActivity().
        ctx.setActivity(host);
    }

    @After
    public void tearDown() {
        // dispose clears the static live context only while it is still this one, so events from
        // the next test do not land here.
        ctx.dispose();
    }

    // Abre o login como o app AIR: a função do contexto pede a Activity e ela é criada desse intent.
    ActivityController<LoginActivity> open(String... url) {
        // One FREObject per string; open() with no strings passes an empty array, which openLogin
        // treats as "no url".
        FREObject[] args = new FREObject[url.length];
        for (int i = 0; i < url.length; i++) args[i] = FREObject.newObject(url[i]);
        ctx.getFunctions().get("openLogin").call(ctx, args);
        // Consumes the intent that openLogin started on the host; setup then runs the activity
        // through create, start and resume.
        Intent pedido = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(LoginActivity.class, pedido).setup();
    }

    static ViewGroup root(Activity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        return (ViewGroup) content.getChildAt(0);
    }

    static WebView web(Activity a) {
        return (WebView) root(a).getChildAt(0);
    }

    static WebViewClient client(Activity a) {
        return shadowOf(web(a)).getWebViewClient();
    }

    static WebChromeClient chrome(Activity a) {
        return shadowOf(web(a)).getWebChromeClient();
    }

    int count(String code) {
        return count(code, "");
    }

    /**
     * Counts events with this code whose level contains trecho; an empty trecho matches every
     * event of the code. toArray takes one consistent snapshot of the synchronized list.
     */
    int count(String code, String trecho) {
        int n = 0;
        for (String[] e : ctx.events.toArray(new String[0][])) {
            if (e[0].equals(code) && e[1].contains(trecho)) n++;
        }
        return n;
    }

    /**
     * Newest level for the code, found by scanning backwards, or null if the code never occurred.
     */
    String last(String code) {
        String[][] all = ctx.events.toArray(new String[0][]);
        for (int i = all.length - 1; i >= 0; i--) if (all[i][0].equals(code)) return all[i][1];
        return null;
    }

    // Chama uma ponte JavaScript (LOEmails, LOGame) como o script da página faria.
    static void js(Activity a, String ponte, String metodo, Object... args) throws Exception {
        // Uses the object registered under that bridge name and invokes the first public method
        // with the given name. setAccessible lets reflection call a public method of a non-public
        // class, and boxed ints such as 412 are unboxed for int parameters.
        Object b = shadowOf(web(a)).getJavascriptInterface(ponte);
        for (Method m : b.getClass().getMethods()) {
            if (m.getName().equals(metodo)) {
                m.setAccessible(true);
                m.invoke(b, args);
                return;
            }
        }
        throw new NoSuchMethodException(metodo);
    }

    static String emails(Activity a) {
        // The saved list is one newline-separated string, and "" when nothing is stored.
        return a.getSharedPreferences("login_emails", Activity.MODE_PRIVATE).getString("list", "");
    }

    static void idle(long ms) {
        // Advances the main looper's clock by ms and runs every delayed task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    /**
     * Plays the engine's part in opening a window. The chrome client must return true, place its
     * new WebView in the transport and send the message; the handler records that delivery, and
     * idle(0) runs it.
     */
    static WebView popup(Activity a) {
        WebView.WebViewTransport t = web(a).new WebViewTransport();
        final boolean[] entregue = { false };
        Handler alvo = new Handler(Looper.getMainLooper(), m -> entregue[0] = true);
        assertTrue(chrome(a).onCreateWindow(web(a), false, true, Message.obtain(alvo, 0, t)));
        idle(0);
        assertTrue(entregue[0]);
        return t.getWebView();
    }

    static String body(WebResourceResponse r) {
        InputStream in = r.getData();
        // The \A delimiter matches only at the start of input, so next() returns the whole body in
        // the response's own encoding; an empty body gives "".
        Scanner s = new Scanner(in, r.getEncoding()).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    @Test
    public void hostOpensLoginWithUrl() {
        LoginActivity a = open("https://lobr.creaction-network.com/x").get();
        assertEquals("https://lobr.creaction-network.com/x", shadowOf(web(a)).getLastLoadedUrl());
        // Reaches ctx because the context created in setUp is the live one.
        LoginContext.send("res", "oi");
        assertEquals("oi", last("res"));
    }

    @Test
    public void startScreenLoadsHomeWithDesktopAgentAndProgress() {
        LoginActivity a = open().get();
        assertEquals("https://lobr.creaction-network.com/", shadowOf(web(a)).getLastLoadedUrl());
        assertTrue(web(a).getSettings().getUserAgentString().contains("Windows NT 10.0"));
        assertTrue(web(a).getSettings().getJavaScriptEnabled());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web(a).getSettings().getMixedContentMode());
        View bar = root(a).getChildAt(1);
        // At 40 the bar is shown; at 100 it is hidden with GONE.
        chrome(a).onProgressChanged(web(a), 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        chrome(a).onProgressChanged(web(a), 100);
        assertEquals(View.GONE, bar.getVisibility());

        // An empty url argument falls back to the home page, just like no argument.
        LoginActivity vazio = open("").get();
        assertEquals("https://lobr.creaction-network.com/", shadowOf(web(vazio)).getLastLoadedUrl());
    }

    @Test
    public void gameUrlIsHandedOverOnce() {
        LoginActivity a = open().get();
        // Missing the key, this URL is loaded normally, and the request below, missing the user,
        // is not intercepted.
        assertFalse(client(a).shouldOverrideUrlLoading(web(a),
                Pedido.html("https://s1.creaction-network.com/game.jsp?user=7", true)));
        assertNull(client(a).shouldInterceptRequest(web(a),
                Pedido.html("https://s1.creaction-network.com/game.jsp?key=abc", false)));
        assertEquals(0, count("game"));

        assertTrue(client(a).shouldOverrideUrlLoading(web(a), Pedido.html(GAME, true)));
        assertEquals(1, count("game"));
        assertEquals(GAME, last("game"));
        assertTrue(a.isFinishing());

        // After the handover, a repeat game URL still gets the black page but emits no second game
        // event.
        WebResourceResponse r = client(a).shouldInterceptRequest(web(a),
                Pedido.html(GAME + "&outro=1", false));
        assertTrue(body(r).contains("background:#000"));
        assertEquals(1, count("game"));
    }

    @Test
    public void gameUrlByRequestGetsBlackPage() {
        LoginActivity a = open().get();
        // A subresource request (mainFrame false) also triggers the handover, and its response is
        // replaced by a black HTML page.
        WebResourceResponse r = client(a).shouldInterceptRequest(web(a), Pedido.html(GAME, false));
        assertEquals("text/html", r.getMimeType());
        assertTrue(body(r).contains("background:#000"));
        assertEquals(GAME, last("game"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void tokenLoginIsFollowedToGameLinkInPage() {
        LoginActivity a = open().get();
        // Goes through the proxy to the local server, which sets a session cookie and redirects to
        // /entrar, whose link names the game. The key has 24 hex digits because the server draws
        // 12 random bytes and writes two digits per byte. Neither the token nor the key may appear
        // in a res event.
        WebResourceResponse r = client(a).shouldInterceptRequest(web(a),
                Pedido.html("http://lobr.creaction-network.com/login?token=segredo123", true));
        assertTrue(body(r).contains("background:#000"));
        assertEquals(1, count("game"));
        String game = last("game");
        assertTrue(game, game.matches("http://lobr\\.creaction-network\\.com"
                + "/s1/game\\.jsp\\?user=\\d+&key=[0-9a-f]{24}"));
        assertEquals(0, count("res", "segredo123"));
        assertEquals(0, count("res", game.substring(game.indexOf("key=") + 4)));
    }

    @Test
    public void tokenLoginRedirectToGameAndFinalPageWithoutGame() {
        LoginActivity semJogo = open().get();
        // With an empty token the server sets no session, so /entrar answers 403; the activity
        // must return that page with its own type and ISO-8859-1 charset, and emit no game event.
        WebResourceResponse r = client(semJogo).shouldInterceptRequest(web(semJogo),
                Pedido.html(local + "/login?token=", true));
        assertEquals("text/html", r.getMimeType());
        assertEquals("ISO-8859-1", r.getEncoding());
        assertTrue(body(r).contains("Sess\u00e3o expirada"));
        assertEquals(0, count("game"));

        LoginActivity a = open().get();
        r = client(a).shouldInterceptRequest(web(a),
                Pedido.html(local + "/login?token=abc&direto=1", true));
        assertTrue(body(r).contains("background:#000"));
        assertTrue(last("game"), last("game").matches(".*/s1/game\\.jsp\\?user=\\d+&key=\\w+"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void loginIframeGetsSavedEmailsBeforeHead() {
        LoginActivity a = open().get();
        a.getSharedPreferences("login_emails", Activity.MODE_PRIVATE).edit().putString("list", "ana@x.com").commit();
        // The site page finishing first is what the saved-list injection below relies on.
        client(a).onPageFinished(web(a), "https://lobr.creaction-network.com/");
        WebResourceResponse r = client(a).shouldInterceptRequest(web(a),
                Pedido.html("http://lobr.creaction-network.com/conta/login", false));
        String html = body(r);
        // The list script must sit inside the head, so it runs before the form.
        int lista = html.indexOf("<script>window.__loSaved=[\"ana@x.com\"];");
        assertTrue(html, lista > 0 && lista < html.indexOf("</head>"));
        assertTrue(html.contains("type=\"password\""));

        // Only the path counts: "login" in the query alone, or a host outside the site, gets no
        // injection.
        assertNull(client(a).shouldInterceptRequest(web(a),
                Pedido.html("http://lobr.creaction-network.com/entrar?de=login", false)));
        assertNull(client(a).shouldInterceptRequest(web(a),
                Pedido.html("http://login.exemplo.org/login", false)));
        assertEquals(1, count("res", "e-mails salvos ativados"));
    }

    @Test
    public void savedEmailsOnTopAtMostEightOnlyTrusted() throws Exception {
        LoginActivity a = open().get();
        client(a).onPageFinished(web(a), "https://lobr.creaction-network.com/");
        js(a, "LOEmails", "save", " a@x.com ");
        js(a, "LOEmails", "save", "b@x.com");
        js(a, "LOEmails", "save", "a@x.com");
        assertEquals("a@x.com\nb@x.com", emails(a));
        // Empty, domain-only and multi-line entries are ignored.
        for (String ruim : new String[] { "", "@x.com", "c@x\n.com" }) js(a, "LOEmails", "save", ruim);
        js(a, "LOEmails", "remove", "b@x.com");
        assertEquals("a@x.com", emails(a));
        for (int i = 1; i <= 8; i++) js(a, "LOEmails", "save", "u" + i + "@x.com");
        assertTrue(emails(a).startsWith("u8@x.com\n"));
        assertEquals(8, emails(a).split("\n").length);
        assertFalse(emails(a).contains("a@x.com"));

        // Once a page outside the site starts, bridge calls change nothing.
        client(a).onPageStarted(web(a), "https://outro.org/", null);
        js(a, "LOEmails", "save", "z@x.com");
        js(a, "LOEmails", "remove", "u8@x.com");
        assertTrue(emails(a).startsWith("u8@x.com\n"));

        LoginActivity nova = open().get();
        // A new activity reads the stored list back and injects it when a trusted page finishes.
        client(nova).onPageFinished(web(nova), "https://www.wan.com/");
        assertTrue(shadowOf(web(nova)).getLastEvaluatedJavascript()
                .startsWith("window.__loSaved=[\"u8@x.com\",\"u7@x.com\","));
    }

    @Test
    public void gameFoundInPageOnlyWithTrustedSwf() throws Exception {
        LoginActivity a = open().get();
        client(a).onPageFinished(web(a), "https://lobr.creaction-network.com/");
        // Two dumps yield a single "trecho" event, and the key's value is never logged.
        js(a, "LOGame", "dump", "swf key=segredo");
        js(a, "LOGame", "dump", "swf outro");
        assertEquals(1, count("res", "trecho"));
        assertEquals(0, count("res", "segredo"));
        js(a, "LOGame", "found", "https://mal.org/Loading.swf", "user=1&key=2");
        assertEquals(1, count("res", "mal.org não é do jogo"));
        assertEquals(0, count("game"));
        // The trusted swf URL's file and query are replaced: .../res/Loading.swf?v=3 with
        // "user=1&key=2" becomes .../res/game.jsp?user=1&key=2.
        js(a, "LOGame", "found", "https://s1.7road.com/res/Loading.swf?v=3", "user=1&key=2");
        assertEquals("https://s1.7road.com/res/game.jsp?user=1&key=2", last("game"));
    }

    @Test
    public void fitRunsAtZeroAndAfterOneAndAHalfAndFourSeconds() throws Exception {
        LoginActivity a = open().get();
        client(a).onPageFinished(web(a), "https://outro.org/");
        // idle is cumulative, so checks fall at 0, 1500 and 4000 ms. "nada" resets the last
        // evaluated script, so each assertion sees only a fresh fit call.
        for (long ms : new long[] { 0, 1500, 2500 }) {
            web(a).evaluateJavascript("nada", null);
            idle(ms);
            assertTrue(shadowOf(web(a)).getLastEvaluatedJavascript().contains("__loFit"));
        }
        js(a, "LOGame", "fit", 412, 1000);
        // fit reports the two sizes it received.
        assertEquals(1, count("res", "(412 -> 1000 px"));
    }

    @Test
    public void popupOverLoginClosedByBackAndByCloseWindowOnce() {
        LoginActivity a = open().get();
        WebView p = popup(a);
        // The popup carries the same mixed-content rule as the main WebView.
        assertSame(root(a).getChildAt(1), p);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, p.getSettings().getMixedContentMode());
        // Back closes the popup first and destroys it, and the activity stays open.
        a.onBackPressed();
        assertEquals(2, root(a).getChildCount());
        assertTrue(shadowOf(p).wasDestroyCalled());

        WebView q = popup(a);
        chrome(a).onCloseWindow(q);
        // The second close of the same window is ignored: the two events come from the back press
        // and the first close.
        chrome(a).onCloseWindow(q);
        assertEquals(2, root(a).getChildCount());
        assertEquals(2, count("res", "janela nova fechada"));
        assertFalse(a.isFinishing());
    }

    @Test
    public void backTwiceCancels() {
        LoginActivity a = open().get();
        a.onBackPressed();
        // The first back press only warns; the second sends cancel and finishes.
        assertEquals("Toque voltar de novo para sair", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertEquals(1, count("cancel"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void otherSchemeGoesToSystem() {
        LoginActivity a = open().get();
        // A non-web scheme is taken from the WebView and handed to the system as ACTION_VIEW.
        assertTrue(client(a).shouldOverrideUrlLoading(web(a), Pedido.html("mailto:a@x.com", true)));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("mailto:a@x.com", i.getDataString());
    }

    @Test
    public void interestingResourceLoggedOnceMasked() {
        LoginActivity a = open().get();
        // The same resource path with two different keys is logged once, with the key value
        // masked.
        for (String q : new String[] { "?key=segredo", "?key=outra" }) {
            client(a).shouldInterceptRequest(web(a), new Pedido(
                    "https://x.wan.com/Loading.swf" + q, "GET", "*/*", false));
        }
        assertEquals(1, count("res", "login abriu: https://x.wan.com/Loading.swf?key=***"));
        assertEquals(0, count("res", "segredo"));
    }

    @Test
    public void destroyRemovesPopupsAndWebView() {
        ActivityController<LoginActivity> c = open();
        WebView w = web(c.get());
        WebView p = popup(c.get());
        ViewGroup root = root(c.get());
        // Destroy removes the popup from the root and destroys both WebViews.
        c.pause().stop().destroy();
        assertEquals(-1, root.indexOfChild(p));
        assertTrue(shadowOf(p).wasDestroyCalled());
        assertTrue(shadowOf(w).wasDestroyCalled());
    }
}
