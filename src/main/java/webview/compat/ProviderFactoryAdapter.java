/*
 * Adapts a WebView provider-factory boundary object to the WebViewProviderFactory interface. The
 * feature list is returned directly, while the statics and converter objects it hands out are
 * wrapped through ReflectionProxyFactory.
 */
package webview.compat;

import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;

import reflection.ReflectionProxyFactory;

public class ProviderFactoryAdapter implements WebViewProviderFactory {
    public final WebViewProviderFactoryBoundaryInterface boundary;

    public ProviderFactoryAdapter(WebViewProviderFactoryBoundaryInterface delegate) {
        this.boundary = delegate;
    }

    @Override
    public String[] getSupportedFeatures() {
        return this.boundary.getSupportedFeatures();
    }

    @Override
    public StaticsBoundaryInterface getStatics() {
        // The raw statics object is passed to ReflectionProxyFactory.createProxy with the boundary
        // interface class, and the result is cast to that interface; the converter getter below
        // does the same.
        return (StaticsBoundaryInterface) ReflectionProxyFactory.createProxy(
                StaticsBoundaryInterface.class,
                this.boundary.getStatics());
    }

    @Override
    public WebkitToCompatConverterBoundaryInterface getWebkitToCompatConverter() {
        return (WebkitToCompatConverterBoundaryInterface) ReflectionProxyFactory.createProxy(
                WebkitToCompatConverterBoundaryInterface.class,
                this.boundary.getWebkitToCompatConverter());
    }
}
