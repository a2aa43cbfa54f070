// Stand-in do FREObject do runtime do AIR (a API Java do AIR não pode ser obtida aqui): só guarda um
// texto, o único tipo que o código usa. O real lança exceções verificadas; quem chama as captura.
package com.adobe.fre;

public class FREObject {
    private final String valor;

    private FREObject(String valor) {
        this.valor = valor;
    }

    public static FREObject newObject(String value) {
        return new FREObject(value);
    }

    public String getAsString() {
        return valor;
    }
}
