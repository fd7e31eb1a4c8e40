package app.version;

import java.util.Iterator;
import java.util.Set;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;
import com.google.firebase.platforminfo.UserAgentPublisher;

public class VersionInfoImpl implements UserAgentPublisher {
  private final String joinedVersions;
  private final VersionStore store;

  VersionInfoImpl(Set<PackageVersion> packageVersionSet, VersionStore store) {
    // The fixed set is joined once here, so later changes to it are not seen; store entries are
    // joined again on every getUserAgent().
    this.joinedVersions = joinVersions(packageVersionSet);
    this.store = store;
  }

  public static Component<UserAgentPublisher> component() {
    return Component.builder(UserAgentPublisher.class)
      .add(Dependency.setOf(PackageVersion.class))
      .factory(VersionInfoProvider.getInstance())
      .build();
  }

  // Joins the entries as "name/version", separated by spaces
  private static String joinVersions(Set<PackageVersion> versions) {
    StringBuilder builder = new StringBuilder();
    Iterator<PackageVersion> iterator = versions.iterator();
    while (iterator.hasNext()) {
      PackageVersion version = iterator.next();
      builder.append(version.getName());
      builder.append('/').append(version.getVersion());
      // The separator goes only between entries, so there is no trailing space. An empty set gives
      // an empty string.
      if (iterator.hasNext()) {
        builder.append(' ');
      }
    }
    return builder.toString();
  }

  @Override
  public String getUserAgent() {
    // The check keeps an empty store from adding a trailing space. For example, {a/1} with store
    // {b/2} gives "a/1 b/2".
    if (store.getVersions().isEmpty()) {
      return joinedVersions;
    } else {
      return joinedVersions + " " + joinVersions(store.getVersions());
    }
  }
}
