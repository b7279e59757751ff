package io.talmelio.arc.policymanager;

/** Where the policy is coming from. */
enum Origin {
  /**
   * LOCAL marks policies read back from the database; HOST is the constructor default.
   */
  HOST,
  LOCAL
}
