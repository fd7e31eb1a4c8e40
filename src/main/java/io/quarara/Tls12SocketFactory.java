/*
 * Wraps another SSL socket factory so every socket it creates is limited to TLS 1.2. Each
 * createSocket variant forwards to the delegate and passes the result through enableProtocols,
 * while cipher suite queries are answered by the delegate unchanged.
 */
package io.quarara;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

class Tls12SocketFactory extends SSLSocketFactory {
  private static final String[] protocols = new String[] { "TLSv1.2" };

  final SSLSocketFactory delegate;

  public Tls12SocketFactory(final SSLSocketFactory delegate) {
    this.delegate = delegate;
  }

  private Socket enableProtocols(final Socket socket) {
    // Plain sockets from the delegate are returned untouched, and only SSL sockets have their
    // enabled protocols replaced, which turns off every other version.
    if (socket instanceof SSLSocket) {
      ((SSLSocket) socket).setEnabledProtocols(protocols);
    }
    return socket;
  }

  @Override
  public Socket createSocket(final String host, final int port) throws IOException {
    return enableProtocols(delegate.createSocket(host, port));
  }

  @Override
  public Socket createSocket(final String host, final int port, final InetAddress localHost, final int localPort) throws IOException {
    return enableProtocols(delegate.createSocket(host, port, localHost, localPort));
  }

  @Override
  public Socket createSocket(final InetAddress host, final int port) throws IOException {
    return enableProtocols(delegate.createSocket(host, port));
  }

  @Override
  public Socket createSocket(final InetAddress address, final int port, final InetAddress localAddress, final int localPort) throws IOException {
    return enableProtocols(delegate.createSocket(address, port, localAddress, localPort));
  }

  @Override
  public Socket createSocket(final Socket s, final String host, final int port, final boolean autoClose) throws IOException {
    // This layers TLS over an already connected socket, as when tunnelling through a proxy, and
    // still restricts the result.
    return enableProtocols(delegate.createSocket(s, host, port, autoClose));
  }

  @Override
  public String[] getDefaultCipherSuites() {
    return delegate.getDefaultCipherSuites();
  }

  @Override
  public String[] getSupportedCipherSuites() {
    return delegate.getSupportedCipherSuites();
  }
}
