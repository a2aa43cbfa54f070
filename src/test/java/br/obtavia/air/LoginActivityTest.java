package br.obtavia.air;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

import java.io.InputStream;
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

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    static final String GAME = "https://s1.creaction-network.com/game.jsp?user=7&key=abc";

    // O stand-in do site; os hosts http do site chegam a ele pelo proxy da JVM.
    static ServerSocket servidor;
    static String local;

    FREContext ctx;
    Activity host;

    @BeforeClass
    public static void startSite() throws Exception {
        servidor = site.SiteDoJogo.iniciar(0);
        local = "http://127.0.0.1:" + servidor.getLocalPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(servidor.getLocalPort()));
    }

    @AfterClass
    public static void stopSite() throws Exception {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        servidor.close();
    }

    @Before
    public void setUp() {
        ctx = new LoginExtension().createContext("");
        host = Robolectric.buildActivity(Activity.class).setup().get();
        ctx.setActivity(host);
    }

    @After
    public void tearDown() {
        ctx.dispose();
    }

    // Abre o login como o app AIR: a função do contexto pede a Activity e ela é criada desse intent.
    ActivityController<LoginActivity> open(String... url) {
        FREObject[] args = new FREObject[url.length];
        for (int i = 0; i < url.length; i++) args[i] = FREObject.newObject(url[i]);
        ctx.getFunctions().get("openLogin").call(ctx, args);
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
        int n = 0;
        for (String[] e : ctx.events.toArray(new String[0][])) if (e[0].equals(code)) n++;
        return n;
    }

    int count(String code, String trecho) {
        int n = 0;
        for (String[] e : ctx.events.toArray(new String[0][])) {
            if (e[0].equals(code) && e[1].contains(trecho)) n++;
        }
        return n;
    }

    String last(String code) {
        String[][] all = ctx.events.toArray(new String[0][]);
        for (int i = all.length - 1; i >= 0; i--) if (all[i][0].equals(code)) return all[i][1];
        return null;
    }

    static String body(WebResourceResponse r) {
        InputStream in = r.getData();
        Scanner s = new Scanner(in, r.getEncoding()).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    @Test
    public void hostOpensLoginWithUrl() {
        LoginActivity a = open("https://lobr.creaction-network.com/x").get();
        assertEquals("https://lobr.creaction-network.com/x", shadowOf(web(a)).getLastLoadedUrl());
        LoginContext.send("res", "oi");
        assertEquals("oi", last("res"));
    }

    @Test
    public void startScreenLoadsHomeWithDesktopAgentAndProgress() {
        LoginActivity a = open().get();
        assertEquals("https://lobr.creaction-network.com/", shadowOf(web(a)).getLastLoadedUrl());
        assertTrue(web(a).getSettings().getUserAgentString().contains("Windows NT 10.0"));
        assertTrue(web(a).getSettings().getJavaScriptEnabled());
        View bar = root(a).getChildAt(1);
        chrome(a).onProgressChanged(web(a), 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        chrome(a).onProgressChanged(web(a), 100);
        assertEquals(View.GONE, bar.getVisibility());

        LoginActivity vazio = open("").get();
        assertEquals("https://lobr.creaction-network.com/", shadowOf(web(vazio)).getLastLoadedUrl());
    }

    @Test
    public void gameUrlIsHandedOverOnce() {
        LoginActivity a = open().get();
        assertFalse(client(a).shouldOverrideUrlLoading(web(a),
                Pedido.html("https://s1.creaction-network.com/game.jsp?user=7", true)));
        assertNull(client(a).shouldInterceptRequest(web(a),
                Pedido.html("https://s1.creaction-network.com/game.jsp?key=abc", false)));
        assertEquals(0, count("game"));

        assertTrue(client(a).shouldOverrideUrlLoading(web(a), Pedido.html(GAME, true)));
        assertEquals(1, count("game"));
        assertEquals(GAME, last("game"));
        assertTrue(a.isFinishing());

        WebResourceResponse r = client(a).shouldInterceptRequest(web(a),
                Pedido.html(GAME + "&outro=1", false));
        assertTrue(body(r).contains("background:#000"));
        assertEquals(1, count("game"));
    }

    @Test
    public void gameUrlByRequestGetsBlackPage() {
        LoginActivity a = open().get();
        WebResourceResponse r = client(a).shouldInterceptRequest(web(a), Pedido.html(GAME, false));
        assertEquals("text/html", r.getMimeType());
        assertTrue(body(r).contains("background:#000"));
        assertEquals(GAME, last("game"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void tokenLoginIsFollowedToGameLinkInPage() {
        LoginActivity a = open().get();
        WebResourceResponse r = client(a).shouldInterceptRequest(web(a),
                Pedido.html("http://lobr.creaction-network.com/login?token=segredo123", true));
        assertTrue(body(r).contains("background:#000"));
        assertEquals(1, count("game"));
        String game = last("game");
        assertTrue(game, game.matches("http://lobr\\.creaction-network\\.com"
                + "/s1/game\\.jsp\\?user=\\d+&key=[0-9a-f]{24}"));
        String key = game.substring(game.indexOf("key=") + 4);
        for (String[] e : ctx.events.toArray(new String[0][])) {
            if (e[0].equals("res")) {
                assertFalse(e[1], e[1].contains("segredo123") || e[1].contains(key));
            }
        }
    }

    @Test
    public void tokenLoginRedirectToGameAndFinalPageWithoutGame() {
        LoginActivity semJogo = open().get();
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
        a.getSharedPreferences("login_emails", 0).edit().putString("list", "ana@x.com").commit();
        client(a).onPageFinished(web(a), "https://lobr.creaction-network.com/");
        WebResourceResponse r = client(a).shouldInterceptRequest(web(a),
                Pedido.html("http://lobr.creaction-network.com/conta/login", false));
        String html = body(r);
        int lista = html.indexOf("<script>window.__loSaved=[\"ana@x.com\"];");
        assertTrue(html, lista > 0 && lista < html.indexOf("</head>"));
        assertTrue(html.contains("type=\"password\""));

        assertNull(client(a).shouldInterceptRequest(web(a),
                Pedido.html("http://lobr.creaction-network.com/entrar?de=login", false)));
        assertNull(client(a).shouldInterceptRequest(web(a),
                Pedido.html("http://login.exemplo.org/login", false)));
        assertEquals(1, count("res", "e-mails salvos ativados"));
    }
}
