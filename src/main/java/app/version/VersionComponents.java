package app.version;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

public class VersionComponents {
  /**
   * Use this for a value known up front; it needs no Context.
   */
  public static Component<?> entryFor(String name, String value) {
    return Component.intoSet(PackageVersion.of(name, value), PackageVersion.class);
  }

  /**
   * Use this for a value that has to be read from the Context through the resolver.
   */
  public static Component<?> componentFor(String name, ValueResolver<Context> resolver) {
    return Component.intoSetBuilder(PackageVersion.class)
      .add(Dependency.required(Context.class))
      .factory(NamedVersionProvider.of(name, resolver))
      .build();
  }

  public interface ValueResolver<T> {
    String resolve(T from);
  }
}
