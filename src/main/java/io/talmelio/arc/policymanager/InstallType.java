/*
 * Install modes for a package policy, converted to and from the ordinals stored in the database.
 */
package io.talmelio.arc.policymanager;

enum InstallType {
  AVAILABLE,
  BLOCKED,
  FORCE_INSTALLED;

  /**
   * Ordinals are persisted, so reordering the constants changes what stored rows mean.
   */
  int toInt() {
    return this.ordinal();
  }

  static InstallType byName(String name) {
    if (name == null) {
      return null;
    }
    for (InstallType type : InstallType.values()) {
      if (type.name().equalsIgnoreCase(name)) {
        return type;
      }
    }
    return null;
  }

  static InstallType byIndex(int i) {
    InstallType[] values = InstallType.values();
    // Out-of-range indexes fall back to AVAILABLE.
    return i >= 0 && i < values.length ? values[i] : InstallType.AVAILABLE;
  }
}
