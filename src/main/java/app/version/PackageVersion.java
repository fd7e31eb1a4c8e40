/*
 * Immutable pair of a library name and its version string, built only through the static factory
 * because the constructor is private; VersionStore creates one for each registration.
 */
package app.version;

/**
 * One library's name and version. Firebase's own LibraryVersion (firebase-common platforminfo) does this job
 * but is package-private there.
 */
final class PackageVersion {
  private final String name;
  private final String version;

  private PackageVersion(String name, String version) {
    this.name = name;
    this.version = version;
  }

  static PackageVersion of(String name, String version) {
    return new PackageVersion(name, version);
  }

  String getName() {
    return name;
  }

  String getVersion() {
    return version;
  }
}
