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
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    static final String GAME = "https://s1.creaction-network.com/game.jsp?user=7&key=abc";

    FREContext ctx;
    Activity host;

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
}
