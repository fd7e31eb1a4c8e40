package app.version;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;
import com.google.firebase.platforminfo.LibraryVersionComponent;

public class VersionComponents {
  /**
   * Use this for a value known up front; it needs no Context.
   */
  public static Component<?> entryFor(String name, String value) {
    return Component.intoSet(PackageVersion.of(name, value), PackageVersion.class);
  }

  /**
   * Use this for a value that has to be read from the Context through the extractor.
   */
  public static Component<?> componentFor(String name, LibraryVersionComponent.VersionExtractor<Context> extractor) {
    return Component.intoSetBuilder(PackageVersion.class)
      .add(Dependency.required(Context.class))
      .factory(NamedVersionProvider.of(name, extractor))
      .build();
  }
}
