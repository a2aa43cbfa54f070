// Stand-in do FREContext do runtime do AIR (a API Java do AIR não pode ser obtida aqui): só os
// membros que o código chama. O host (o exemplo e os testes, no papel do runtime) entrega a Activity
// com setActivity e lê de volta os eventos de status recebidos em events; cada um é impresso.
package com.adobe.fre;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class FREContext {
    private Activity activity;

    // Eventos de status entregues ao app AIR: { code, level }.
    public final List<String[]> events =
            Collections.synchronizedList(new ArrayList<String[]>());

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void dispatchStatusEventAsync(String code, String level) {
        System.out.println("evento " + code + ": " + level);
        events.add(new String[] { code, level });
    }
}
