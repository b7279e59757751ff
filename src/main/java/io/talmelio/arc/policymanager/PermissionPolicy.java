package io.talmelio.arc.policymanager;

enum PermissionPolicy {
  PERMISSION_POLICY_UNSPECIFIED,
  PROMPT,
  GRANT,
  DENY;

  int toInt() {
    // The ordinal is stored in the policy column, so keep the constant order stable.
    return this.ordinal();
  }

  static PermissionPolicy byName(String name) {
    if (name == null) {
      return null;
    }
    for (PermissionPolicy permission : PermissionPolicy.values()) {
      if (permission.name().equalsIgnoreCase(name)) {
        return permission;
      }
    }
    return null;
  }

  static PermissionPolicy byIndex(int i) {
    PermissionPolicy[] values = PermissionPolicy.values();
    // Out-of-range stored values read back as PERMISSION_POLICY_UNSPECIFIED.
    return i >= 0 && i < values.length ? values[i] : PermissionPolicy.PERMISSION_POLICY_UNSPECIFIED;
  }
}
