/*
 * Runs the game site's login in a full-screen WebView and closes as soon as it learns a game
 * address that carries user and key parameters, which deliver passes to LoginContext.send under
 * the "game" tag. Candidate addresses come from several places: navigations and subresource
 * requests checked by isGameUrl, the manual following of /login?token= redirects in followLogin,
 * and the GAME_SCAN_JS page scan reporting back through the LOGame bridge. The volatile done flag
 * is shared by all these paths, so only the first finding is delivered. currentHost is updated
 * whenever a page starts or finishes and gates script injection and most bridge calls to the
 * TRUSTED domains. Emails typed into login forms are stored in SharedPreferences through the
 * LOEmails bridge and offered back by EMAIL_JS, and pop-up windows are stacked over the main view
 * and reuse the same clients.
 */
package br.obtavia.air;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Only one game address is ever delivered per activity: once deliver runs, the activity finishes.
 */
public class LoginActivity extends Activity {

    /**
     * Loaded only when the launching Intent has no non-empty "url" extra.
     */
    private static final String HOME =
            "https://lobr.creaction-network.com/";

    // Força o site a servir a versão desktop.
    private static final String DESKTOP_UA =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 "
          + "(KHTML, like Gecko) Chrome/130.0.0.0 Safari/537.36";

    /**
     * Main view. onDestroy sets it to null, and the delayed runnables in fitPage and scanForGame
     * check for null so they do nothing after teardown.
     */
    private WebView web;
    private WebChromeClient chrome;
    private WebViewClient client;
    private ProgressBar progress;
    private FrameLayout root;
    /**
     * Set by the first deliver or by the double back press that exits. It is volatile because
     * shouldInterceptRequest and the JavaScript bridge methods run off the UI thread. Once it is
     * true, the token follow, the login-frame rewrite, the delayed scripts and found all stop.
     */
    private volatile boolean done;

    // Janelas secundárias abertas pelo próprio site (window.open,
    // target=_blank), mostradas por cima da página de login.
    private final List<WebView> popups = new ArrayList<WebView>();

    // Host da página que está na tela agora — só neste host atendemos as
    // pontes JavaScript.
    private volatile String currentHost = "";
    /**
     * Time of the last back press that reached the exit prompt. A second press less than 2000 ms
     * later cancels the login.
     */
    private long lastBack;

    // Um registro por recurso já mostrado (para não inundar o log)
    private final Set<String> logged =
            Collections.synchronizedSet(new HashSet<String>());

    // Domínios do jogo/plataforma: só neles os scripts são injetados e as
    // pontes JavaScript respondem.
    private static final String[] TRUSTED = {
            "creaction-network.com", "wan.com", "7road.com", "7road.net" };

    /**
     * Builds the views, settings, cookies, clients and bridges before calling loadUrl, so the very
     * first request already goes out with the desktop user agent and passes through interception.
     */
    @SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar and keeps the screen on for as long as the login is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        web = new WebView(this);
        root.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // A horizontal bar 3 dp tall, pinned to the top above the WebView. onProgressChanged
        // drives it.
        progress = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        root.addView(progress, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, dp(3),
                Gravity.TOP));
        setContentView(root);
        hideBars();

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        // Lets scripts call window.open without a user gesture. Together with the next setting,
        // this routes every new window to onCreateWindow.
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        // Janelas novas (window.open/pop-up) chegam ao nosso
        // WebChromeClient.onCreateWindow.
        s.setSupportMultipleWindows(true);
        // Bloqueia conteúdo misto (http dentro de https).
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // The same string is also sent by followLogin and baixarFormulario, so those manual
        // requests look like the WebView's own requests.
        s.setUserAgentString(DESKTOP_UA);

        // Aceita cookies, inclusive de terceiros.
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // The third-party cookie flag is set per WebView, which is why newPopup sets it again for
        // each pop-up.
        cm.setAcceptThirdPartyCookies(web, true);

        // Kept in a field so that newPopup can attach the same chrome client to every pop-up.
        chrome = new WebChromeClient() {
            // Janela nova pedida pelo site: abre por cima, dentro do app.
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                    boolean isUserGesture, Message resultMsg) {
                // The new view must be placed in the transport and the message sent, or the site's
                // window.open never receives it. Returning true tells the WebView that a window
                // was created.
                WebView popup = newPopup();
                ((WebView.WebViewTransport) resultMsg.obj)
                        .setWebView(popup);
                resultMsg.sendToTarget();
                LoginContext.send("res", "login: janela nova aberta pelo site");
                return true;
            }

            @Override
            public void onCloseWindow(WebView window) {
                // closePopup ignores views it is not tracking, so a close that arrives after the
                // back button already removed the pop-up does nothing.
                closePopup(window);
            }

            @Override
            public void onProgressChanged(WebView v, int p) {
                progress.setProgress(p);
                // The bar is hidden once progress reaches 100 and shown again as soon as the next
                // load reports less.
                progress.setVisibility(p >= 100 ? View.GONE : View.VISIBLE);
            }
            // Alerts are confirmed right away and no dialog is shown. Returning true marks the
            // alert as handled, so the page script continues.
            @Override
            public boolean onJsAlert(WebView v, String url, String msg,
                    JsResult r) { r.confirm(); return true; }
        };
        web.setWebChromeClient(chrome);

        // Kept in a field so that pop-ups share it. As a result, currentHost follows whichever
        // view last started or finished a page.
        client = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                    WebResourceRequest req) {
                String url = req.getUrl().toString();
                // A game address in a navigation is delivered, and the navigation is cancelled by
                // returning true.
                if (isGameUrl(url)) { deliver(url); return true; }
                String scheme = req.getUrl().getScheme();
                // Web addresses load inside the view, and every other scheme is handed to the
                // system with ACTION_VIEW.
                if ("http".equals(scheme) || "https".equals(scheme)) {
                    return false;
                }
                // Outros esquemas vão para o app do sistema.
                try { startActivity(new Intent(Intent.ACTION_VIEW,
                        req.getUrl())); } catch (Throwable ignore) { }
                // Returns true even when no app accepts the Intent, because the failure is
                // swallowed, so the view never tries to load a non-web scheme itself.
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view,
                    WebResourceRequest req) {
                String url = req.getUrl().toString();
                // Runs for every request, including scripts, images and frames, before any of the
                // checks below.
                logInteresting(url);

                // Registra cada documento HTML aberto (página ou iframe).
                try {
                    // The Accept header tells document loads (pages and iframes) apart from
                    // subresources. A request without headers is treated as not a document.
                    String accept = req.getRequestHeaders() == null ? null
                            : req.getRequestHeaders().get("Accept");
                    // The add comes before the size check, so each document URL is reported at
                    // most once. The set is shared with logInteresting and dbg, so their entries
                    // count toward the 60.
                    if (accept != null && accept.contains("text/html")
                            && logged.add("doc:" + url)
                            && logged.size() < 60) {
                        // Masks the values of sensitive query parameters. For example,
                        // "a?token=abc&x=1" is logged as "a?token=***&x=1".
                        String mostrar = url.replaceAll(
                                "(key|pass|password|token)=[^&]*", "$1=***");
                        LoginContext.send("res", "login página"
                                + (req.isForMainFrame() ? "" : " (iframe)")
                                + " " + req.getMethod() + ": "
                                + (mostrar.length() > 200
                                ? mostrar.substring(0, 200) + "…" : mostrar));
                    }
                } catch (Throwable ignore) { }

                // O retorno do login (/login?token=) é seguido à mão, sem
                // redirect automático, para achar o link do jogo.
                if (!done
                        && "GET".equals(req.getMethod())
                        && url.contains("/login?token=")) {
                    // followLogin returns null when a request fails or all six hops were
                    // redirects. The request then falls through to the checks below and finally to
                    // normal loading.
                    WebResourceResponse followed = followLogin(url,
                            req.getRequestHeaders());
                    if (followed != null) return followed;
                }

                // Tela de login num iframe: serve a página com os e-mails
                // salvos já injetados.
                if (!done && !req.isForMainFrame() && "GET".equals(req.getMethod())
                        && isLoginFrame(req)) {
                    // Only subframe GETs reach here. A null result (non-200, non-HTML or an error)
                    // leaves the frame to the WebView's own request.
                    WebResourceResponse formulario = baixarFormulario(url,
                            req.getRequestHeaders());
                    if (formulario != null) return formulario;
                }

                // Endereço do jogo: entrega e devolve uma página preta.
                if (isGameUrl(url)) {
                    // The game address is handed off, and a black page takes its place so the game
                    // page itself never renders here.
                    deliver(url);
                    return new WebResourceResponse("text/html", "utf-8",
                            new ByteArrayInputStream(
                                    ("<html><body style='background:#000'>"
                                    + "</body></html>").getBytes()));
                }
                // Null lets the WebView perform the request itself.
                return null;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap f) {
                // Updating the host at page start means bridge calls from the new page's early
                // scripts are checked against the new host. getHost can be null, and isTrusted
                // then rejects it.
                try { currentHost = Uri.parse(url).getHost(); }
                catch (Throwable t) { currentHost = ""; }
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                // Writes cookies to storage after each page, so the session persists even if the
                // process dies before deliver.
                CookieManager.getInstance().flush();
                try { currentHost = Uri.parse(url).getHost(); }
                catch (Throwable t) { currentHost = ""; }
                // The saved list is set first and EMAIL_JS runs after it, because EMAIL_JS reads
                // window.__loSaved when it hooks a field.
                if (trustedHost()) {
                    // E-mails salvos: ativa no formulário da página, só nos
                    // domínios do próprio site.
                    view.evaluateJavascript(savedEmailsJs() + EMAIL_JS, null);
                }
                // Both helpers schedule runs at 0, 1500 and 4000 ms, which catches content that
                // scripts add after load.
                fitPage(view);
                scanForGame(view);
            }
        };
        web.setWebViewClient(client);

        // Pontes chamadas pelo JavaScript injetado.
        web.addJavascriptInterface(new EmailBridge(), "LOEmails");
        web.addJavascriptInterface(new GameBridge(), "LOGame");

        // A caller can start the login at a page other than HOME.
        String start = getIntent().getStringExtra("url");
        if (start == null || start.length() <= 0) {
            start = HOME;
        }
        web.loadUrl(start);
    }

    // Alarga o viewport quando a página tem conteúdo mais largo que a tela,
    // para que caiba inteira com zoom. Roda em 0 s, 1,5 s e 4 s.
    private void fitPage(final WebView view) {
        // The three delays give late-rendering pages three chances. __loFit inside FIT_JS keeps a
        // repeat run at the same width from changing anything.
        int[] quando = { 0, 1500, 4000 };
        for (int ms : quando) {
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Delivery or destruction can happen before a delayed run, so each run checks
                    // again.
                    if (done || web == null) return;
                    view.evaluateJavascript(FIT_JS, null);
                }
            }, ms);
        }
    }

    // ----- e-mails salvos: tudo dentro do jogo -----
    // A lista de e-mails usados no login vive no SharedPreferences (chave
    // "login_emails", um por linha, mais recente primeiro): ela sobrevive
    // ao reinício do jogo. Só os domínios do próprio site leem ou
    // alimentam essa lista.
    private static final String PREFS = "login_emails";
    /**
     * Upper bound on the stored list. save drops the oldest entries beyond it.
     */
    private static final int MAX_EMAILS = 8;

    private boolean trustedHost() {
        return isTrusted(currentHost);
    }

    static boolean isTrusted(String host) {
        if (host == null) return false;
        host = host.toLowerCase();
        for (String t : TRUSTED) {
            if (host.equals(t) || host.endsWith("." + t)) return true;
        }
        return false;
    }

    // Monta window.__loSaved com os e-mails salvos, lido pelo EMAIL_JS.
    private String savedEmailsJs() {
        StringBuilder js = new StringBuilder("window.__loSaved=[");
        boolean first = true;
        for (String e : loadEmails()) {
            if (!first) js.append(',');
            first = false;
            js.append(JSONObject.quote(e));
        }
        js.append("];");
        return js.toString();
    }

    // Mostra só o começo e o domínio no log ("fu***@gmail.com").
    private static String mask(String email) {
        int at = email.indexOf('@');
        return email.substring(0, at <= 2 ? Math.max(0, at) : 2)
                + "***" + email.substring(Math.max(0, at));
    }

    private List<String> loadEmails() {
        // The list lives under the "list" key, one entry per line. Missing preferences yield ""
        // and therefore an empty list. Blank lines are dropped and surrounding spaces trimmed.
        String s = getSharedPreferences(PREFS, MODE_PRIVATE)
                .getString("list", "");
        List<String> out = new ArrayList<String>();
        for (String e : s.split("\n")) {
            if (e.trim().length() > 0) out.add(e.trim());
        }
        return out;
    }

    // Registra recursos relevantes (.jsp, .swf, cliente, chave) UMA vez cada.
    private void logInteresting(String url) {
        // Matching and deduplication use the lowercased path without its query, so the same
        // resource requested with different parameters is logged once. Only the "key=" test looks
        // at the full query.
        try {
            String l = url.toLowerCase();
            int q = l.indexOf('?');
            String semQs = q >= 0 ? l.substring(0, q) : l;
            boolean interessa =
                    semQs.endsWith(".jsp")
                 || semQs.endsWith(".swf")
                 || semQs.contains("/client/")
                 || semQs.contains("/play")
                 || l.contains("key=");
            if (!interessa) return;
            if (logged.add(semQs) && logged.size() < 40) {
                String mostrar = url.replaceAll("(key|pass|password|token)=[^&]*",
                        "$1=***");
                if (mostrar.length() > 220) mostrar = mostrar.substring(0, 220) + "…";
                LoginContext.send("res", "login abriu: " + mostrar);
            }
        } catch (Throwable ignore) { }
    }

    // Procura o caminho real do jogo na página carregada: lê os scripts,
    // objects/embeds e iframes do mesmo site, procura o .swf de "loading" e
    // os parâmetros (user/key/site/p2/rid/logintype). Se achar, avisa por
    // LOGame.found.
    private void scanForGame(WebView view) {
        // The host is checked only when the runs are scheduled. found checks it again when a
        // result comes back.
        if (!trustedHost()) return; // só o próprio site fornece caminhos de jogo
        int[] quando = { 0, 1500, 4000 };
        for (int ms : quando) {
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (done || web == null) return;
                    view.evaluateJavascript(GAME_SCAN_JS, null);
                }
            }, ms);
        }
    }

    /**
     * Installs itself once per document through the __loEmails flag. It treats as an email field
     * any input of type email, any input whose name, id, placeholder or similar attributes contain
     * words like mail, user or login, and any text input followed by a password input. Each hooked
     * field gets a datalist of saved emails, is prefilled with the most recent one (again after
     * 800 ms if the page cleared it), and is saved on change, blur, Enter and submit. Global
     * click, Enter, pagehide and visibility handlers save all hooked fields, and a
     * MutationObserver rescans for fields added later.
     */
    private static final String EMAIL_JS =
"(function(){if(window.__loEmails)return;window.__loEmails=1;"
+"function D(m){try{LOEmails.dbg(m+' ['+location.host+']');}catch(e){}}"
+"function saved(){return window.__loSaved||[];}"
+"function isMail(i){if(!i||i.tagName!=='INPUT')return false;"
+"var t=(i.type||'text').toLowerCase(); "
+"if(t==='password'||t==='hidden'||t==='checkbox'||t==='radio'||t==='submit'||t==='button'||t==='search')return false; "
+"if(t==='email')return true;"
+"var k=((i.name||'')+' '+(i.id||'')+' '+(i.placeholder||'')+' '+(i.className||'')+' '+(i.getAttribute('autocomplete')||'')+' '+(i.getAttribute('aria-label')||'')).toLowerCase(); "
+"if(/mail|user|login|account|conta|usu|e-mail|acc/.test(k))return true; "
// Um input de texto logo antes de um type=password também conta como
// campo de e-mail.
+"var f=i.form||document;var ins=f.querySelectorAll('input');"
+"for(var j=0;j<ins.length-1;j++){if(ins[j]===i){"
+"for(var q=j+1;q<ins.length;q++){if((ins[q].type||'').toLowerCase()==='password')return true;"
+"if((ins[q].type||'text').toLowerCase()==='text')break;}}}"
+"return false;}"
// Grava o e-mail digitado pela ponte nativa LOEmails.
+"var last={};"
+"function store(i){var v=(i.value||'').trim();"
+"if(v.indexOf('@')>0&&v.indexOf('.',v.indexOf('@'))>0){"
+"try{LOEmails.save(v);}catch(e){D('erro ao salvar '+e);}}}"
+"function storeAll(){var a=document.querySelectorAll('input');"
+"for(var j=0;j<a.length;j++){if(a[j].__lo)store(a[j]);}}"
+"function setVal(i,v){try{Object.getOwnPropertyDescriptor(HTMLInputElement.prototype,'value').set.call(i,v);}"
+"catch(e){i.value=v;} i.dispatchEvent(new Event('input',{bubbles:true}));"
+"i.dispatchEvent(new Event('change',{bubbles:true}));}"
+"function hook(i){if(i.__lo)return;i.__lo=1;var l=saved(); "
+"D('campo de e-mail encontrado, '+l.length+' salvo(s)'); "
+"var dl=document.getElementById('lo-emails');"
+"if(!dl){dl=document.createElement('datalist');dl.id='lo-emails';"
+"(document.body||document.documentElement).appendChild(dl);} "
+"dl.innerHTML='';l.forEach(function(e){var o=document.createElement('option');"
+"o.value=e;dl.appendChild(o);}); "
+"i.setAttribute('list','lo-emails');i.setAttribute('autocomplete','email'); "
+"if(!i.value&&l.length){setVal(i,l[0]);"
+"setTimeout(function(){if(!i.value)setVal(i,l[0]);},800);} "
+"i.addEventListener('change',function(){store(i);});"
+"i.addEventListener('blur',function(){store(i);}); "
+"i.addEventListener('keydown',function(ev){if(ev.key==='Enter'||ev.keyCode===13)store(i);}); "
+"if(i.form)i.form.addEventListener('submit',function(){store(i);},true);}"
+"function scan(){var a=document.querySelectorAll('input');"
+"for(var j=0;j<a.length;j++){if(isMail(a[j]))hook(a[j]);}}"
// Salva ao clicar em algo com cara de botão, ao Enter e ao sair ou
// esconder a página.
+"document.addEventListener('click',function(ev){var t=ev.target;"
+"for(var k=0;t&&k<4;k++,t=t.parentElement){"
+"if(t.tagName==='BUTTON'||t.tagName==='A'||t.type==='submit'||t.type==='image'||"
+"/login|entrar|giri|acceder|sign|logar|btn/i.test((t.textContent||'')+' '+(t.className||'')+' '+(t.id||'')))"
+"{storeAll();return;}}},true);"
+"document.addEventListener('keydown',function(ev){if(ev.key==='Enter'||ev.keyCode===13)storeAll();},true);"
+"window.addEventListener('pagehide',storeAll);"
+"window.addEventListener('beforeunload',storeAll);"
+"document.addEventListener('visibilitychange',storeAll);"
+"scan();setTimeout(function(){scan();"
+"if(!document.querySelector('input[type=password]'))return;"
+"var n=0,a=document.querySelectorAll('input');"
+"for(var j=0;j<a.length;j++)if(a[j].__lo)n++;"
+"if(!n)D('tela de login sem campo de e-mail reconhecido');},2500);"
+"new MutationObserver(scan).observe(document.documentElement,"
+"{childList:true,subtree:true});})();";

    /**
     * Looks at up to 3000 elements for the widest one that is wider than the current scroll width,
     * narrower than 4000 px and taller than 40 px. It skips elements that merely overflow a
     * narrower parent. If the result exceeds the window by more than 16 px, it rewrites the
     * viewport meta tag and the body's min-width to that width. For example, with innerWidth 800
     * and a 1000 px element, the viewport becomes width=1000 and LOGame.fit(800,1000) is reported.
     */
    private static final String FIT_JS =
            "(function(){try{var vw=window.innerWidth,w=document.documentElement.scrollWidth;"
          + "var a=document.body?document.body.getElementsByTagName('*'):[];"
          + "for(var i=0;i<a.length&&i<3000;i++){var el=a[i],r=el.getBoundingClientRect();"
          + "if(r.width<=w||r.width>=4000||r.height<=40)continue;"
          + "var p=el.parentElement;"
          + "if(p&&p!==document.body&&p!==document.documentElement&&p.getBoundingClientRect().width+2<r.width)continue;"
          + "w=r.width;}"
          + "w=Math.ceil(w);"
          + "if(w<=vw+16||w>4000||window.__loFit==w)return;"
          + "window.__loFit=w;"
          + "var m=document.querySelector('meta[name=viewport]');"
          + "if(!m){m=document.createElement('meta');m.name='viewport';"
          + "(document.head||document.documentElement).appendChild(m);}"
          + "m.setAttribute('content','width='+w+', user-scalable=yes');"
          + "if(document.body){document.documentElement.style.overflowX='auto';"
          + "document.body.style.overflowX='auto';"
          + "document.body.style.minWidth=w+'px';}"
          + "try{LOGame.fit(vw,w);}catch(e){}"
          + "}catch(e){}})();";

    /**
     * Collects inline script text, object/embed/param markup and frame addresses, descending into
     * frames up to depth 3; access to a frame from another origin throws and is skipped. It takes
     * the first quoted string containing "loading" and ".swf" and resolves it against the frame
     * that holds such a string, or else the page. It then pulls out user, key, site, p2, rid and
     * logintype, so for example `user: "7", key='x'` gives "user=7&key=x". found is called only
     * when both user and key are present. Otherwise, text mentioning swf or flash is passed to
     * dump.
     */
    private static final String GAME_SCAN_JS =
"(function(){try{var texts=[];var swfBase=null;function grab(doc,depth){if(!doc||depth>3)return;try{var ss=doc.getElementsByTagName('script');"
+"for(var i=0;i<ss.length;i++){if(!ss[i].src&&ss[i].text)texts.push(ss[i].text);}"
+"var os=doc.querySelectorAll('object,embed,param');for(var j=0;j<os.length;j++)texts.push(os[j].outerHTML);"
+"var fr=doc.querySelectorAll('iframe,frame');for(var k=0;k<fr.length;k++){"
+"if(fr[k].src)texts.push(' \"'+fr[k].src+'\" ');"
+"try{var d=fr[k].contentDocument||fr[k].contentWindow.document;if(d&&/Loading[^\"']*\\.swf/.test(d.documentElement.innerHTML))swfBase=d.URL||fr[k].src;"
+"grab(d,depth+1);}catch(e){}}"
+"}catch(e){}}"
+"grab(document,0);var all=texts.join('\\n');"
+"var m=all.match(/[\"']([^\"']*?[Ll]oading[^\"']*?\\.swf[^\"']*)[\"']/);var swf=m?m[1]:null;"
+"if(swf&&swf.indexOf('://')<0){try{swf=new URL(swf,swfBase||location.href).href;}catch(e){}}"
+"var names=['user','key','site','p2','rid','logintype'];var q=[];"
+"for(var n=0;n<names.length;n++){"
+"var re=new RegExp('[\\\\x22\\\\x27\\\\s,{&?.]'+names[n]+'[\\\\x22\\\\x27]?\\\\s*[:=]\\\\s*[\\\\x22\\\\x27]?([^\\\\x22\\\\x27&,\\\\s}]+)');"
+" var mm=all.match(re);if(mm){var v=mm[1];try{v=decodeURIComponent(v);}catch(e){}"
+" q.push(names[n]+'='+encodeURIComponent(v));}}"
+"var vars=q.join('&');"
+"if(swf&&vars.indexOf('user=')>=0&&vars.indexOf('key=')>=0){LOGame.found(swf,vars);return;}"
+"if(/swf|flash/i.test(all))LOGame.dump(all.replace(/\\s+/g,' '));"
+"}catch(e){}})();";

    /**
     * Exposed to page scripts as LOEmails. Every method checks currentHost at call time, so a page
     * outside TRUSTED can neither read nor change the stored list.
     */
    private class EmailBridge {
        // Tira um e-mail da lista salva.
        @JavascriptInterface
        public void remove(String email) {
            // Removes only an exact match of the trimmed value. apply writes the change
            // asynchronously.
            if (!trustedHost() || email == null) return;
            List<String> list = loadEmails();
            list.remove(email.trim());
            StringBuilder sb = new StringBuilder();
            for (String e : list) {
                if (sb.length() > 0) sb.append('\n');
                sb.append(e);
            }
            getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                    .putString("list", sb.toString()).apply();
        }

        // Chamado pela JavaScript da página a cada e-mail digitado/enviado.
        // O e-mail vai para o topo da lista, sem repetir.
        @JavascriptInterface
        public void save(String email) {
            if (!trustedHost() || email == null) return;
            email = email.trim();
            // Newline is the list separator, so entries containing one are refused. The other
            // rules are a trimmed length from 3 to 120 and an '@' that is not the first character.
            if (email.length() < 3 || email.length() > 120
                    || email.indexOf('@') < 1 || email.indexOf('\n') >= 0) {
                return;
            }
            // Moves the email to the front without duplicating it and trims the list to
            // MAX_EMAILS. For example, saving b into [a,b,c] gives [b,a,c], and saving a ninth new
            // email drops the oldest entry.
            List<String> list = loadEmails();
            boolean novo = !list.contains(email);
            list.remove(email);
            list.add(0, email);
            while (list.size() > MAX_EMAILS) {
                list.remove(list.size() - 1);
            }
            StringBuilder sb = new StringBuilder();
            for (String e : list) {
                if (sb.length() > 0) sb.append('\n');
                sb.append(e);
            }
            // commit writes synchronously. This runs on the bridge thread, not the UI thread.
            getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                    .putString("list", sb.toString()).commit();
            // Only an email that was not already in the list is logged, and the log shows it
            // masked.
            if (novo) LoginContext.send("res", "login: e-mail salvo "
                    + mask(email) + " (" + list.size() + " na lista)");
        }

        // Diagnóstico vindo do JavaScript da página.
        @JavascriptInterface
        public void dbg(String msg) {
            // Each distinct message is logged once, truncated to 160 characters, through the same
            // logged set used for resources.
            if (msg == null || !trustedHost()) return;
            if (logged.add("email:" + msg)) {
                LoginContext.send("res", "login e-mails: "
                        + (msg.length() > 160 ? msg.substring(0, 160) : msg));
            }
        }
    }

    /**
     * Exposed to page scripts as LOGame. A new instance is created for each WebView, so dumped
     * applies per view.
     */
    private class GameBridge {
        /**
         * Set after the first accepted dump, so each view reports at most one excerpt.
         */
        private boolean dumped;

        // Só aceita achados vindos do próprio site (trustedHost) e só até
        // entregar um jogo.
        @JavascriptInterface
        public void found(String fullUrl, String vars) {
            // Rejects reports when the page on screen is not a TRUSTED host, when delivery already
            // happened, or when user or key is missing.
            if (!trustedHost() || done) return;
            if (fullUrl == null || vars == null) return;
            if (!vars.contains("user=") || !vars.contains("key=")) return;
            // O achado veio de TEXTO da página: o .swf também precisa
            // estar num domínio do jogo.
            String src = null;
            // A URL without a host, or one that cannot be parsed, leaves src null, which isTrusted
            // rejects.
            try { src = Uri.parse(fullUrl).getHost(); }
            catch (Throwable t) { }
            if (!isTrusted(src)) {
                LoginContext.send("res",
                        "jogo embutido ignorado: domínio "
                        + src + " não é do jogo");
                return;
            }
            // O game.jsp fica na mesma pasta do .swf.
            String base = fullUrl.substring(0, fullUrl.lastIndexOf('/') + 1);
            LoginContext.send("res", "jogo embutido na página: "
                    + fullUrl.replaceAll("\\?.*", "") + " | parâmetros: "
                    + vars.replaceAll("key=[^&]*", "key=***"));
            deliver(base + "game.jsp?" + vars);
        }

        // Aviso do FIT_JS: largura da tela e largura aplicada à página.
        @JavascriptInterface
        public void fit(int screenWidth, int pageWidth) {
            // Only writes a log line and changes nothing.
            LoginContext.send("res", "login: página ajustada à tela"
                    + " (" + screenWidth + " -> " + pageWidth + " px de largura)");
        }

        // Trecho da página que fala de swf/flash sem caminho de jogo
        // reconhecido; registrado uma única vez.
        @JavascriptInterface
        public void dump(String texto) {
            if (!trustedHost() || dumped) return;
            if (texto == null) return;
            dumped = true;
            // Masks sensitive values in script-style assignments as well as in queries. For
            // example, `key: "abc"` becomes `key: "***"`.
            String mostrar = texto.replaceAll(
                    "(key|pass|password|token)([\"']?\\s*[:=]\\s*[\"']?)"
                    + "[^\"'&,\\s}]+", "$1$2***");
            LoginContext.send("res", "página do jogo (trecho): "
                    + (mostrar.length() > 1500
                    ? mostrar.substring(0, 1500) + "…" : mostrar));
        }
    }

    /**
     * Both tests are needed: the part before '?' must end in .jsp, and key and user must each
     * appear as parameters directly after '?' or '&'. For example, "s/game.jsp?user=1&key=2"
     * qualifies, while "s/game.jsp?key=2" or "s/game.jsp?mykey=2&user=1" does not.
     */
    static boolean isGameUrl(String u) {
        if (u == null) return false;
        int q = u.indexOf('?');
        String path = q >= 0 ? u.substring(0, q) : u;
        // Um .jsp só conta como jogo se trouxer os parâmetros de
        // autenticação (key + user).
        return path.endsWith(".jsp")
                && (u.contains("?key=") || u.contains("&key="))
                && (u.contains("?user=") || u.contains("&user="));
    }

    /**
     * Synchronized together with the done check, so that simultaneous calls from the UI thread,
     * interception threads and bridge threads deliver only once. Cookies are flushed before the
     * address goes out, and finish runs on the UI thread.
     */
    private synchronized void deliver(String url) {
        if (done) return;
        done = true;
        // Garante todos os cookies escritos antes de carregar o jogo.
        CookieManager.getInstance().flush();
        LoginContext.send("game", url);
        runOnUiThread(new Runnable() {
            @Override public void run() {
                Toast.makeText(LoginActivity.this,
                        "Abrindo o jogo…", Toast.LENGTH_SHORT).show();
                LoginActivity.this.finish();
            }
        });
    }

    /**
     * The topmost pop-up is handled first, then the main view's history. Only after that does the
     * two-press exit apply.
     */
    @Override
    public void onBackPressed() {
        // Volta primeiro dentro da navegação da janela de cima.
        if (!popups.isEmpty()) {
            WebView top = popups.get(popups.size() - 1);
            // A pop-up with no history left is closed instead of going back.
            if (top.canGoBack()) top.goBack();
            else closePopup(top);
            return;
        }
        if (web != null && web.canGoBack()) { web.goBack(); return; }
        long agora = System.currentTimeMillis();
        // A second press within 2 s sends "cancel" and sets done, which stops pending scans and
        // interception before finish. A first press only records the time and shows the prompt.
        if (agora - lastBack < 2000) {
            done = true;
            LoginContext.send("cancel", "");
            finish();
        } else {
            lastBack = agora;
            Toast.makeText(this, "Toque voltar de novo para sair",
                    Toast.LENGTH_SHORT).show();
        }
    }

    // Cria uma janela nova (pop-up) ocupando toda a tela, por cima do
    // login, com as mesmas configurações, clientes e pontes da principal.
    @SuppressLint({ "SetJavaScriptEnabled" })
    private WebView newPopup() {
        // The settings mirror onCreate so that a pop-up gets the same user agent, cookies and
        // window handling as the main view. The bridges are new instances.
        WebView w = new WebView(this);
        WebSettings s = w.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setSupportMultipleWindows(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setUserAgentString(DESKTOP_UA);
        CookieManager.getInstance().setAcceptThirdPartyCookies(w, true);
        w.setBackgroundColor(Color.WHITE); // página nova que ainda não pintou
        w.setWebViewClient(client);
        w.setWebChromeClient(chrome);
        w.addJavascriptInterface(new EmailBridge(), "LOEmails");
        w.addJavascriptInterface(new GameBridge(), "LOGame");
        // The pop-up is added after the main view, so it covers it. The progress bar is then
        // raised so it stays visible above every pop-up.
        root.addView(w, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        if (progress != null)
            progress.bringToFront();
        // The order of the list is the stacking order, and its last entry is the window that back
        // acts on.
        popups.add(w);
        return w;
    }

    // Fecha uma janela secundária (botão voltar na última página, ou o site
    // chamou window.close()).
    private void closePopup(WebView w) {
        // Ignores views that are not tracked, so a second close of the same pop-up does nothing.
        if (w == null || !popups.remove(w)) return;
        try { root.removeView(w); } catch (Throwable ignore) { }
        try { w.stopLoading(); w.destroy(); } catch (Throwable ignore) { }
        CookieManager.getInstance().flush();
        LoginContext.send("res", "login: janela nova fechada");
        // O login pode ter terminado na janela fechada: procura o jogo de
        // novo na página principal.
        if (web != null && !done) scanForGame(web);
    }

    /**
     * Immersive sticky mode with hidden navigation. onWindowFocusChanged applies it again each
     * time the window regains focus.
     */
    private void hideBars() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    @Override
    public void onWindowFocusChanged(boolean has) {
        super.onWindowFocusChanged(has);
        if (has) hideBars();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses only the main view. Cookies are flushed so the session survives if the app is
        // killed while paused.
        if (web != null) web.onPause();
        CookieManager.getInstance().flush();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (web != null) web.onResume();
    }

    @Override
    protected void onDestroy() {
        // Iterates over a copy because the list is cleared right after. Pop-ups are destroyed
        // before the main view.
        for (WebView p : new ArrayList<WebView>(popups)) {
            try { root.removeView(p); p.destroy(); }
            catch (Throwable ignore) { }
        }
        popups.clear();
        if (web != null) {
            web.stopLoading();
            web.destroy();
            // Setting the field to null makes any still-pending delayed runnables return without
            // touching the destroyed view.
            web = null;
        }
        super.onDestroy();
    }

    /**
     * Converts dp to pixels. For example, at density 2.0, dp(3) returns 6.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    // Segue o /login?token=... à mão (até 6 redirects), com os cookies do
    // WebView. Se um redirect ou o HTML final trouxer o link do jogo
    // (user + key), entrega o jogo; senão devolve a página final ao WebView.
    private WebResourceResponse followLogin(String startUrl,
            Map<String, String> reqHeaders) {
        // Makes at most six requests, and returns null if every one of them is a redirect.
        String url = startUrl;
        try {
            for (int hop = 0; hop < 6; hop++) {
                HttpURLConnection c = (HttpURLConnection)
                        new URL(url).openConnection();
                // Following redirects manually lets every Location header be checked for user and
                // key before anything loads it.
                c.setInstanceFollowRedirects(false);
                c.setConnectTimeout(15000);
                c.setReadTimeout(20000);
                c.setRequestProperty("User-Agent", DESKTOP_UA);
                if (reqHeaders != null && reqHeaders.get("Referer") != null) {
                    c.setRequestProperty("Referer",
                            reqHeaders.get("Referer"));
                }
                // Sends the WebView's cookies and stores each Set-Cookie back in the WebView, so
                // the session cookies from this chain are there when the WebView shows the result.
                String cookies = CookieManager.getInstance().getCookie(url);
                if (cookies != null) {
                    c.setRequestProperty("Cookie", cookies);
                }
                int code = c.getResponseCode();
                List<String> setc = c.getHeaderFields().get("Set-Cookie");
                if (setc != null) {
                    for (String sc : setc) {
                        CookieManager.getInstance().setCookie(url, sc);
                    }
                }
                if (code >= 300 && code < 400
                        && c.getHeaderField("Location") != null) {
                    url = new URL(new URL(url),
                            c.getHeaderField("Location")).toString();
                    LoginContext.send("res", "login redireciona: "
                            + url.replaceAll("(key|token|sign)=[^&]*", "$1=***"));
                    c.disconnect();
                    if (looksLikeGame(url)) {
                        deliver(url);
                        return blankPage();
                    }
                    continue;
                }
                // For 400 and above, the error body is read so that the error page is still
                // returned. A null stream skips the loop and leaves an empty body.
                InputStream is = code >= 400 ? c.getErrorStream()
                        : c.getInputStream();
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] part = new byte[8192];
                try {
                    while (is != null) {
                        int n = is.read(part);
                        if (n <= 0) break;
                        buf.write(part, 0, n);
                    }
                } finally {
                    if (is != null) is.close();
                    c.disconnect();
                }
                byte[] data = buf.toByteArray();
                // The body is decoded as UTF-8 only for searching and logging. The original bytes
                // are what the WebView receives.
                String html = new String(data, "UTF-8");
                // Captures the first quoted or parenthesised string that has a "?" followed by
                // user= and then key=, in that order. For example, "play.jsp?user=7&amp;key=x"
                // becomes play.jsp?user=7&key=x, resolved against the current URL.
                Matcher m = Pattern.compile(
                    "[\"'(]([^\"'()\\s]*\\?[^\"'()\\s]*user=[^\"'()\\s]*"
                    + "key=[^\"'()\\s]*)").matcher(html);
                // A match is delivered only if looksLikeGame also agrees. For example, a quoted
                // "a?ruser=1&key=2" matches the pattern but has no "?user=" or "&user=", so the
                // page falls through to normal return.
                if (m.find()) {
                    String link = new URL(new URL(url), m.group(1)
                            .replace("&amp;", "&")).toString();
                    LoginContext.send("res", "login achou no HTML: "
                            + link.replaceAll("(key|token|sign)=[^&]*", "$1=***"));
                    if (looksLikeGame(link)) {
                        deliver(link);
                        return blankPage();
                    }
                }
                // Takes a window from 300 characters before the first "swf" to 900 after it. When
                // there is no "swf", s is -1 and the window is the first 900 characters.
                int s = html.toLowerCase().indexOf("swf");
                String trecho = html.substring(
                        Math.max(0, s - 300),
                        Math.min(html.length(), Math.max(0, s) + 900));
                LoginContext.send("res", "login página final "
                        + url.replaceAll("(key|token|sign)=[^&]*", "$1=***")
                        + " (" + code + ", " + data.length + " bytes) trecho: "
                        + trecho.replaceAll("(key|token|sign|pass)"
                        + "([\"']?\\s*[:=]\\s*[\"']?)[^\"'&,\\s}]+",
                        "$1$2***").replaceAll("\\s+", " "));
                String type = "text/html";
                String charset = "utf-8";
                // Splits the media type from the charset. For example, "text/html;
                // charset=ISO-8859-1" gives type "text/html" and charset "ISO-8859-1". Without a
                // header, the defaults stay text/html and utf-8.
                String contentType = c.getContentType();
                if (contentType != null) {
                    type = contentType.split(";")[0].trim();
                    int charsetAt = contentType.toLowerCase()
                            .indexOf("charset=");
                    if (charsetAt >= 0) {
                        charset = contentType
                                .substring(charsetAt + 8).trim();
                    }
                }
                // The final page is answered from the bytes already downloaded, so the WebView
                // does not request the token URL a second time.
                return new WebResourceResponse(type, charset,
                        new ByteArrayInputStream(data));
            }
        } catch (Throwable t) {
            // Any failure is logged and ends in null, so the WebView then makes its own request.
            LoginContext.send("res", "login: falha ao seguir " + t);
        }
        return null;
    }

    // Documento HTML de um domínio do jogo, aberto a partir de uma página
    // do jogo, com "login" no endereço e que não seja o retorno do token
    // nem o próprio jogo.
    private boolean isLoginFrame(WebResourceRequest req) {
        // The frame must be a document from a TRUSTED host and the page on screen must be TRUSTED
        // too. Its address must contain "login", and it must be neither the token return nor a
        // game address.
        try {
            Uri u = req.getUrl();
            String accept = req.getRequestHeaders() == null ? null
                    : req.getRequestHeaders().get("Accept");
            if (accept == null || !accept.contains("text/html")) return false;
            String l = u.toString().toLowerCase();
            return isTrusted(u.getHost()) && trustedHost()
                    && l.contains("login") && !l.contains("token=")
                    && !isGameUrl(l);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Looser than isGameUrl because it does not require .jsp. Any address with user and key
     * parameters counts.
     */
    private static boolean looksLikeGame(String url) {
        return url != null
                && (url.contains("?user=") || url.contains("&user="))
                && (url.contains("?key=") || url.contains("&key="));
    }

    // Baixa a tela de login do iframe e injeta o script dos e-mails salvos
    // antes do </head>; sem HTML 200, deixa o WebView carregar normalmente.
    private WebResourceResponse baixarFormulario(String startUrl,
            Map<String, String> reqHeaders) {
        try {
            // Makes a single request with redirects disabled. A 3xx, any other non-200 status, or
            // a non-HTML type returns null and leaves the frame to the WebView. Cookies are copied
            // both ways before that check.
            HttpURLConnection c = (HttpURLConnection) new URL(startUrl).openConnection();
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(15000);
            c.setReadTimeout(20000);
            c.setRequestProperty("User-Agent", DESKTOP_UA);
            if (reqHeaders != null) {
                for (String h : new String[]{"Referer","Accept","Accept-Language"}) {
                    if (reqHeaders.get(h) != null) c.setRequestProperty(h, reqHeaders.get(h));
                }
            }
            String cookies = CookieManager.getInstance().getCookie(startUrl);
            if (cookies != null) c.setRequestProperty("Cookie", cookies);
            int code = c.getResponseCode();
            List<String> setc = c.getHeaderFields().get("Set-Cookie");
            if (setc != null) for (String sc : setc) CookieManager.getInstance().setCookie(startUrl, sc);
            String type = c.getContentType();
            if (code != 200 || type == null || !type.toLowerCase().contains("text/html")) {
                c.disconnect(); return null;
            }
            String charset = "utf-8";
            int at = type.toLowerCase().indexOf("charset=");
            // Quotes around the charset value are removed. For example, charset="utf-8" becomes
            // utf-8.
            if (at >= 0) charset = type.substring(at + 8).trim().replace("\"", "");
            InputStream is = c.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] part = new byte[8192]; int n;
            try {
                while ((n = is.read(part)) > 0) buf.write(part, 0, n);
            } finally {
                is.close(); c.disconnect();
            }
            String html = new String(buf.toByteArray(), charset);
            // The saved list is set as soon as the script tag is parsed. EMAIL_JS waits for
            // DOMContentLoaded so that the form inputs already exist when it scans.
            String injetado = "<script>" + savedEmailsJs()
                    + "document.addEventListener('DOMContentLoaded',function(){" + EMAIL_JS + "});</script>";
            // The script goes just before the first </head>, found ignoring case. Without a
            // </head>, it is put at the very start of the document.
            int fim = html.toLowerCase().indexOf("</head>");
            html = fim >= 0 ? html.substring(0, fim) + injetado + html.substring(fim)
                    : injetado + html;
            LoginContext.send("res", "login: e-mails salvos ativados no formulário ("
                    + Uri.parse(startUrl).getHost() + ")");
            // The page is encoded back in the charset it was read with, and that same charset is
            // declared to the WebView.
            return new WebResourceResponse("text/html", charset,
                    new ByteArrayInputStream(html.getBytes(charset)));
        } catch (Throwable t) {
            LoginContext.send("res", "login: formulário sem e-mails salvos ("
                    + t + ")");
            return null;
        }
    }

    /**
     * The same black page that shouldInterceptRequest returns for game addresses. It shows briefly
     * while the activity finishes.
     */
    private static WebResourceResponse blankPage() {
        return new WebResourceResponse("text/html", "utf-8",
                new ByteArrayInputStream(
                        "<html><body style='background:#000'></body></html>"
                                .getBytes()));
    }
}
