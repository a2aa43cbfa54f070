// Stand-in do FREFunction do runtime do AIR (a API Java do AIR não pode ser obtida aqui).
package com.adobe.fre;

public interface FREFunction {
    FREObject call(FREContext ctx, FREObject[] args);
}
