package io.quarara;

import android.os.Build;
import android.util.Log;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class HttpClientFactory {
  static i7.x_2 createHttpClient() {
    i7.x_2.a_2 builder = new i7.x_2.a_2()
            .K(60, TimeUnit.SECONDS)
            .d(2000, TimeUnit.MILLISECONDS);

    builder = enableTls12(builder);

    return builder.b();
  }

  private static i7.x_2.a_2 enableTls12(i7.x_2.a_2 builder) {
    // From API 22 the builder is returned unchanged; the TLS 1.2 setup below runs only on older
    // devices.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
      return builder;
    }

    try {
      final TrustManager[] trustManagers = createTrustManagers();
      X509TrustManager trustManager = null;
      if (trustManagers != null) {
        trustManager = findX509TrustManager(trustManagers);
      }

      final SSLContext sc = SSLContext.getInstance("TLSv1.2");
      // Null trust managers make the context fall back to the platform defaults.
      sc.init(null, trustManagers, null);
      final Tls12SocketFactory socketFactory = new Tls12SocketFactory(sc.getSocketFactory());

      // trustManager is null when the factory could not be created or held no X509 manager, so
      // only the socket factory is passed.
      if (trustManager != null) {
        builder.N(socketFactory, trustManager);
      } else {
        builder.M(socketFactory);
      }

      i7.l_2 cs = new i7.l_2.a_2(i7.l_2.g)
              .e(i7.e0_2.TLS_1_2)
              .a();

      List<i7.l_2> specList = new ArrayList<i7.l_2>();
      specList.add(cs);

      builder.e(specList);
    } catch (final Exception e) {
      Log.e("QuararaIO", "Error while setting TLS v1.2", e);
    }

    return builder;
  }

  private static TrustManager[] createTrustManagers() {
    try {
      final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      factory.init((KeyStore) null);
      return factory.getTrustManagers();
    } catch (final NoSuchAlgorithmException | KeyStoreException e) {
      Log.e("QuararaIO", "Cannot obtain TrustManager instances", e);
      return null;
    }
  }

  private static X509TrustManager findX509TrustManager(TrustManager[] trustManagers) {
    for (TrustManager trustManager : trustManagers) {
      if (trustManager instanceof X509TrustManager) {
        return (X509TrustManager) trustManager;
      }
    }

    Log.e("QuararaIO", "Cannot find an X509TrustManager instance");
    return null;
  }

  static i7.x_2 getSharedClient() {
    return ClientHolder.client;
  }

  /**
   * Holder idiom: the shared client is created once, on the first getSharedClient call, with
   * thread safety from class initialisation.
   */
  private static class ClientHolder {
    private static final i7.x_2 client = createHttpClient();
  }
}
