/*
 * Holds one package's install type, default permission policy, download URL and origin, and
 * decides whether a package name falls under it. A name that is not a plain dotted package name is
 * treated as a pattern: "*", a prefix ending in a star, or a regular expression. Policies come
 * from host JSON through createByJsonObject or are rebuilt from the database with a LOCAL origin.
 */
package io.talmelio.arc.policymanager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/** Package policy, including the defaultPermissionPolicy and installUrl if it's forced apk. */
final class PackagePolicy {
  /**
   * Requires at least two dot-separated word segments, so names like "foo" or "com.example.*" are
   * flagged as patterns.
   */
  private static final Pattern PACKAGE_NAME_REGEX = Pattern.compile("^(\\w+\\.)+\\w+$");
  /**
   * Matches a name whose only star is its last character, such as "com.example.*".
   */
  private static final Pattern LAST_STAR_REGEX = Pattern.compile("^[^*]+\\*$");

  final String packageName;
  final InstallType installType;
  final PermissionPolicy permissionPolicy;
  final URL installUrl;
  final Origin origin;
  final boolean isRegex;

  PackagePolicy(
      String packageName,
      InstallType installType,
      PermissionPolicy permissionPolicy,
      URL installUrl) {
    // Origin defaults to HOST, and the pattern flag is derived from the name.
    this(
        packageName,
        installType,
        permissionPolicy,
        installUrl,
        Origin.HOST,
        !PACKAGE_NAME_REGEX.matcher(packageName).matches());
  }

  PackagePolicy(
      String packageName,
      InstallType installType,
      PermissionPolicy permissionPolicy,
      URL installUrl,
      Origin origin) {
    this(
        packageName,
        installType,
        permissionPolicy,
        installUrl,
        origin,
        !PACKAGE_NAME_REGEX.matcher(packageName).matches());
  }

  PackagePolicy(
      String packageName,
      InstallType installType,
      PermissionPolicy permissionPolicy,
      URL installUrl,
      Origin origin,
      boolean isRegex) {
    // A forced install needs a URL to download the apk from.
    if (installType == InstallType.FORCE_INSTALLED && installUrl == null) {
      throw new IllegalArgumentException(
          "Need a valid url for downloading apk with force_installed option.");
    }
    this.packageName = packageName;
    this.installType = installType;
    this.permissionPolicy = permissionPolicy;
    this.installUrl = installUrl;
    this.origin = origin;
    this.isRegex = isRegex;
  }

  /** Match the package name with this policy. */
  boolean match(String packageName) {
    if (!isRegex) {
      return this.packageName.equals(packageName);
    }
    try {
      // A lone star matches every package; LAST_STAR_REGEX needs at least one non-star character,
      // so "*" is handled here.
      if (this.packageName.equals("*")) {
        return true;
      }
      if (LAST_STAR_REGEX.matcher(this.packageName).find()) {
        // Prefix match: "com.example.*" accepts "com.example.app" but not "com.examples".
        return packageName.startsWith(
            this.packageName.substring(0, this.packageName.length() - 1));
      } else {
        // find() matches anywhere in the name, so the pattern "foo" matches "com.foo.bar".
        return Pattern.compile(this.packageName).matcher(packageName).find();
      }
    } catch (Exception e) {
      // An invalid pattern or a null name counts as no match.
      return false;
    }
  }

  static PackagePolicy createByJsonObject(JSONObject object)
      throws JSONException, MalformedURLException {
    // A missing packageName, installType or defaultPermissionPolicy key makes getString throw
    // JSONException.
    String packageName = object.getString("packageName");
    InstallType installType = InstallType.byName(object.getString("installType"));
    PermissionPolicy permissionPolicy =
        PermissionPolicy.byName(object.getString("defaultPermissionPolicy"));
    if (installType == null) {
      throw new JSONException("Unsupported installType for " + packageName);
    }
    if (permissionPolicy == null) {
      throw new JSONException("Unsupported defaultPermissionPolicy for " + packageName);
    }
    URL downloadUrl = null;
    // downloadUrl is optional. A malformed value throws MalformedURLException, and a
    // FORCE_INSTALLED entry without it fails in the constructor with IllegalArgumentException.
    if (object.has("downloadUrl")) {
      downloadUrl = new URL(object.optString("downloadUrl"));
    }
    return new PackagePolicy(packageName, installType, permissionPolicy, downloadUrl);
  }

  @Override
  public String toString() {
    return packageName
        + " Install type:"
        + installType.name()
        + " permission:"
        + permissionPolicy.name()
        + " url:"
        + installUrl;
  }
}
