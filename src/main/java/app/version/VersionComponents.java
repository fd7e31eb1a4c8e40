package app.version;

import android.content.Context;

import p3.q_2;

public class VersionComponents {
  /**
   * Use this for a value known up front; it needs no Context.
   */
  public static p3.d_2<?> entryFor(String name, String value) {
    return p3.d_2.g(PackageVersion.of(name, value), PackageVersion.class);
  }

  /**
   * Use this for a value that has to be read from the Context through the resolver.
   */
  public static p3.d_2<?> componentFor(String name, ValueResolver<Context> resolver) {
    return p3.d_2.h(PackageVersion.class)
      .b(q_2.i(Context.class))
      .f(NamedVersionProvider.of(name, resolver))
      .d();
  }

  public interface ValueResolver<T> {
    String resolve(T from);
  }
}
