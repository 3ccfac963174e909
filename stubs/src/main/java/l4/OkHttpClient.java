// Bridge: the app's name for com.squareup.okhttp.OkHttpClient (okhttp 2.7.5), adding the
// obfuscated names the code calls: y = interceptors(), B = setConnectTimeout,
// D = setReadTimeout, E = setWriteTimeout.
package l4;

import com.squareup.okhttp.Interceptor;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class OkHttpClient extends com.squareup.okhttp.OkHttpClient {

    public List<Interceptor> y() {
        return interceptors();
    }

    public void B(long timeout, TimeUnit unit) {
        setConnectTimeout(timeout, unit);
    }

    public void D(long timeout, TimeUnit unit) {
        setReadTimeout(timeout, unit);
    }

    public void E(long timeout, TimeUnit unit) {
        setWriteTimeout(timeout, unit);
    }
}
