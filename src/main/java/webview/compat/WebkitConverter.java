/*
 * Converts between framework webkit objects and their InvocationHandler forms by delegating each
 * call to a converter boundary object. The boundary overload is chosen by the argument's type.
 */
package webview.compat;

import android.webkit.SafeBrowsingResponse;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceError;

import java.lang.reflect.InvocationHandler;

import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;

public class WebkitConverter {
    public final WebkitToCompatConverterBoundaryInterface boundary;

    public WebkitConverter(WebkitToCompatConverterBoundaryInterface delegate) {
        this.boundary = delegate;
    }

    public SafeBrowsingResponse toSafeBrowsingResponse(InvocationHandler handler) {
        // The boundary returns a plain Object; the cast throws ClassCastException if it is not a
        // SafeBrowsingResponse, and the other to-methods cast the same way.
        return (SafeBrowsingResponse) this.boundary.convertSafeBrowsingResponse(handler);
    }

    public InvocationHandler fromSafeBrowsingResponse(SafeBrowsingResponse response) {
        // Passing the framework object selects the reverse overload, which yields the handler
        // form.
        return this.boundary.convertSafeBrowsingResponse(response);
    }

    public WebMessagePort toWebMessagePort(InvocationHandler handler) {
        return (WebMessagePort) this.boundary.convertWebMessagePort(handler);
    }

    public WebResourceError toWebResourceError(InvocationHandler error) {
        return (WebResourceError) this.boundary.convertWebResourceError(error);
    }

    public InvocationHandler fromWebResourceError(WebResourceError error) {
        return this.boundary.convertWebResourceError(error);
    }
}
