package app.version;

final class VersionInfoProvider implements p3.h_2 {
  /**
   * Holds no state, so one shared instance serves every lookup.
   */
  private static final VersionInfoProvider instance = new VersionInfoProvider();

  private VersionInfoProvider() {
  }

  public static p3.h_2 getInstance() {
    return instance;
  }

  @Override
  public Object a(p3.e_2 container) {
    // Pairs the package versions taken from the container with the single shared VersionStore.
    return new VersionInfoImpl(
      container.b(PackageVersion.class),
      VersionStore.getInstance()
    );
  }
}
