package br.obtavia.air;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Exemplo: faz o papel do app AIR e do motor do WebView, sob o Robolectric.
//   mvn -B -q test -Dtest=LoginExample -Durl=...   (sem -Durl: a HOME)
@RunWith(RobolectricTestRunner.class)
public class LoginExample {

    @Test
    public void run() throws Exception {
        // O runtime carrega o initializer que o extension.xml nomeia.
        Matcher m = Pattern.compile("<initializer>\\s*([\\w.]+)\\s*</initializer>")
                .matcher(new String(Files.readAllBytes(Paths.get("extension.xml")), "UTF-8"));
        m.find();
        FREExtension ext = (FREExtension) Class.forName(m.group(1))
                .getDeclaredConstructor().newInstance();
        ext.initialize();
        FREContext ctx = ext.createContext("");
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        ctx.setActivity(app);

        String url = System.getProperty("url");
        ctx.getFunctions().get("openLogin").call(ctx, url == null
                ? new FREObject[0] : new FREObject[] { FREObject.newObject(url) });
        Intent pedido = shadowOf(app).getNextStartedActivity();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, pedido)
                .setup().get();

        // O motor do WebView: pede a página inicial e avisa que ela terminou.
        WebView web = LoginActivityTest.web(login);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String inicio = shadowOf(web).getLastLoadedUrl();
        client.shouldInterceptRequest(web, Pedido.html(inicio, true));
        if (!login.isFinishing()) client.onPageFinished(web, inicio);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(ctx.events.size() + " evento(s); login "
                + (login.isFinishing() ? "fechado" : "aberto"));
        ctx.dispose();
        ext.dispose();
    }
}
