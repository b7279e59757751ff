package io.talmelio.arc.policymanager;

import android.content.pm.PackageInstaller;

import java.net.URL;

final class DownloadPackage {
  final String packageName;
  final URL url;
  int retries = 0;
  /**
   * INVALID_ID means no install session is assigned yet.
   */
  int sessionId = PackageInstaller.SessionInfo.INVALID_ID;

  DownloadPackage(String packageName, URL url) {
    this.packageName = packageName;
    this.url = url;
  }
}
