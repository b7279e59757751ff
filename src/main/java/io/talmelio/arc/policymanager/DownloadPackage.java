package io.talmelio.arc.policymanager;

import java.net.URL;

final class DownloadPackage {
  final String packageName;
  final URL url;
  int retries = 0;
  /**
   * -1 means no install session is assigned yet.
   */
  int sessionId = -1;

  DownloadPackage(String packageName, URL url) {
    this.packageName = packageName;
    this.url = url;
  }
}
