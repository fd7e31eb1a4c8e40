/*
 * Builds a PackageVersion from a fixed name and a version that an extractor reads from the Android
 * Context. VersionComponents.componentFor registers it together with a required Context
 * dependency, so the container can supply that Context when create() runs.
 */
package app.version;

import android.content.Context;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.firebase.platforminfo.LibraryVersionComponent;

final class NamedVersionProvider implements ComponentFactory {
  private final String name;
  private final LibraryVersionComponent.VersionExtractor<Context> extractor;

  private NamedVersionProvider(String name, LibraryVersionComponent.VersionExtractor<Context> extractor) {
    this.name = name;
    this.extractor = extractor;
  }

  /**
   * The constructor is private, so instances are made only through this method.
   */
  public static ComponentFactory of(
    String name,
    LibraryVersionComponent.VersionExtractor<Context> extractor
  ) {
    return new NamedVersionProvider(name, extractor);
  }

  @Override
  public Object create(ComponentContainer container) {
    // The value is resolved from the container's Context each time create() runs, not when the
    // component is declared.
    Context context = container.get(Context.class);
    return PackageVersion.of(name, extractor.extract(context));
  }
}
