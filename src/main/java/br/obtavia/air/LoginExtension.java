package br.obtavia.air;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

// Extensão nativa que o runtime do AIR carrega (o initializer do extension.xml).
public class LoginExtension implements FREExtension {

    @Override
    public void initialize() { }

    @Override
    public FREContext createContext(String contextType) {
        return new LoginContext();
    }

    @Override
    public void dispose() { }
}
