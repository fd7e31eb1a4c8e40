/*
 * Builds the OkHttp client used for network calls, with a 60 second read timeout and a 2 second
 * connect timeout. On Android versions before 5.1 it also forces TLS 1.2 through a custom socket
 * factory and connection spec. getSharedClient hands out a single client that a holder class
 * creates on first use.
 */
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
  static okhttp3.OkHttpClient createHttpClient() {
    okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder()
            .readTimeout(60, TimeUnit.SECONDS)
            .connectTimeout(2000, TimeUnit.MILLISECONDS);

    builder = enableTls12(builder);

    return builder.build();
  }

  private static okhttp3.OkHttpClient.Builder enableTls12(okhttp3.OkHttpClient.Builder builder) {
    // API 22 and later are returned unchanged, and only older devices get the TLS 1.2 setup below.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
      return builder;
    }

    try {
      final TrustManager[] trustManagers = createTrustManagers();
      X509TrustManager trustManager = null;
      if (trustManagers != null) {
        trustManager = findX509TrustManager(trustManagers);
      }

      final SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
      // If createTrustManagers returned null, passing null here makes the context fall back to the
      // platform's default trust managers.
      sslContext.init(null, trustManagers, null);
      final Tls12SocketFactory socketFactory = new Tls12SocketFactory(sslContext.getSocketFactory());

      if (trustManager != null) {
        builder.sslSocketFactory(socketFactory, trustManager);
      } else {
        builder.sslSocketFactory(socketFactory);
      }

      okhttp3.ConnectionSpec spec = new okhttp3.ConnectionSpec.Builder(okhttp3.ConnectionSpec.MODERN_TLS)
              .tlsVersions(okhttp3.TlsVersion.TLS_1_2)
              .build();

      List<okhttp3.ConnectionSpec> specList = new ArrayList<okhttp3.ConnectionSpec>();
      specList.add(spec);

      // This replaces the default spec list, so only TLS 1.2 connections with the modern cipher
      // suites are allowed.
      builder.connectionSpecs(specList);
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

  static okhttp3.OkHttpClient getSharedClient() {
    return ClientHolder.client;
  }

  /**
   * The JVM initialises this class, and so the client, once on first access, with class
   * initialisation doing the synchronisation, so concurrent callers all get the same instance.
   */
  private static class ClientHolder {
    private static final okhttp3.OkHttpClient client = createHttpClient();
  }
}
