// Stand-in do FREExtension do runtime do AIR (a API Java do AIR não pode ser obtida aqui).
package com.adobe.fre;

public interface FREExtension {
    void initialize();

    FREContext createContext(String contextType);

    void dispose();
}
