/*
 * Process-wide registry of library versions: registerVersion adds a PackageVersion to an
 * insertion-ordered set, and getVersions hands out a copy so callers can iterate while others keep
 * registering.
 */
package app.version;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The versions registered at run time, one store for the process. Firebase's GlobalLibraryVersionRegistrar
 * does this job but keeps its reader package-private.
 */
final class VersionStore {
  /**
   * Created eagerly when the class loads, so getInstance needs no lock.
   */
  private static final VersionStore instance = new VersionStore();
  private final Set<PackageVersion> versions = new LinkedHashSet<>();

  static VersionStore getInstance() {
    return instance;
  }

  /**
   * Both methods lock the same instance, so a copy never sees a half-finished add.
   */
  synchronized void registerVersion(String name, String version) {
    versions.add(PackageVersion.of(name, version));
  }

  synchronized Set<PackageVersion> getVersions() {
    return new LinkedHashSet<>(versions);
  }
}
