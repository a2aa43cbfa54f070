package br.obtavia.air;

import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.util.HashMap;
import java.util.Map;

// Contexto da extensão: abre o LoginActivity a pedido do app AIR e leva
// a ele os eventos de status ("res", "game", "cancel").
public class LoginContext extends FREContext {

    // Contexto vivo; sem ele os eventos se perdem.
    private static volatile LoginContext atual;

    public LoginContext() {
        atual = this;
    }

    public static void send(String code, String level) {
        LoginContext c = atual;
        if (c != null) c.dispatchStatusEventAsync(code, level);
    }

    @Override
    public Map<String, FREFunction> getFunctions() {
        Map<String, FREFunction> f = new HashMap<String, FREFunction>();
        // openLogin(url?): sem url, o LoginActivity abre a HOME.
        f.put("openLogin", new FREFunction() {
            @Override
            public FREObject call(FREContext ctx, FREObject[] args) {
                Intent i = new Intent(ctx.getActivity(), LoginActivity.class);
                try {
                    if (args != null && args.length > 0 && args[0] != null) {
                        i.putExtra("url", args[0].getAsString());
                    }
                } catch (Exception e) {
                    send("res", "login: url inválida " + e);
                }
                ctx.getActivity().startActivity(i);
                return null;
            }
        });
        return f;
    }

    @Override
    public void dispose() {
        if (atual == this) atual = null;
    }
}
