/*
 * A single shared factory that builds a VersionInfoImpl from the container's set of PackageVersion
 * entries and the VersionStore instance. VersionInfoImpl.component() registers it.
 */
package app.version;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

final class VersionInfoProvider implements ComponentFactory {
  private static final VersionInfoProvider instance = new VersionInfoProvider();

  private VersionInfoProvider() {
  }

  public static ComponentFactory getInstance() {
    return instance;
  }

  @Override
  public Object create(ComponentContainer container) {
    return new VersionInfoImpl(
      container.setOf(PackageVersion.class),
      VersionStore.getInstance()
    );
  }
}
