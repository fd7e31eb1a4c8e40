package app.version;

import android.content.Context;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

final class NamedVersionProvider implements ComponentFactory {
  private final String name;
  private final VersionComponents.ValueResolver resolver;

  private NamedVersionProvider(String name, VersionComponents.ValueResolver resolver) {
    this.name = name;
    this.resolver = resolver;
  }

  public static ComponentFactory of(
    String name,
    VersionComponents.ValueResolver resolver
  ) {
    return new NamedVersionProvider(name, resolver);
  }

  @Override
  public Object create(ComponentContainer container) {
    // The value is resolved from the container's Context each time create() runs, not when the
    // component is declared.
    Context context = (Context) container.get(Context.class);
    return PackageVersion.of(name, resolver.resolve(context));
  }
}
