package app.version;

import android.content.Context;

final class NamedVersionProvider implements p3.h_2 {
  private final String name;
  private final VersionComponents.ValueResolver resolver;

  private NamedVersionProvider(String name, VersionComponents.ValueResolver resolver) {
    this.name = name;
    this.resolver = resolver;
  }

  public static p3.h_2 of(
    String name,
    VersionComponents.ValueResolver resolver
  ) {
    return new NamedVersionProvider(name, resolver);
  }

  @Override
  public Object a(p3.e_2 container) {
    // The value is resolved from the container's Context each time a() runs, not when the
    // component is declared.
    Context context = (Context) container.a(Context.class);
    return PackageVersion.of(name, resolver.resolve(context));
  }
}
