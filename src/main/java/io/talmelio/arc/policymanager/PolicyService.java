/*
 * Runs as a started service that, only when this app is device owner, enforces per-package install
 * and permission policies. Policy JSON arriving by intent is parsed on a single-threaded executor,
 * extended with reset entries for previously stored packages, sorted, stored and applied to
 * installed apps. Newly added packages get their stored policy applied. Missing packages marked
 * force-installed are downloaded on a small thread pool into PackageInstaller sessions and retried
 * up to a cap, then tracked by session id until the session result arrives through unWatch. After
 * most pieces of work, the service stops itself if the database reports no stored policy.
 */
package io.talmelio.arc.policymanager;

import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import static io.talmelio.arc.policymanager.PolicyServiceKt.APP_JSON_TAG;
import static io.talmelio.arc.policymanager.PolicyServiceKt.INVALID_INT;
import static io.talmelio.arc.policymanager.PolicyServiceKt.MAX_DOWN_ATTEMPTS;

/**
 * Started service whose onStartCommand dispatches by action. Actions that queue work skip the
 * immediate idle check, so the worker decides when to stop.
 */
public class PolicyService extends ServiceWithNotification {

    private static final String TAG = "PolicyManagerService";

    private static final String ACTION_STOP_MANAGER = "io.talmelio.arc.policymanager.action.STOP_MANAGER";
    private static final String ACTION_INSTALL_FEEDBACK = "io.talmelio.arc.policymanager.action.INSTALL_FEEDBACK";
    private static final String ACTION_SET_COMPONENT_STATE = "io.talmelio.arc.policymanager.action.SET_COMPONENT_STATE";
    private static final String ACTION_APPLY_POLICY = "io.talmelio.arc.ArcGateway.action.APPLY_POLICY";
    private static final String BROADCAST_POLICY_APPLIED = "io.talmelio.arc.policymanager.action.POLICY_APPLIED";
    private static final String EXTRA_POLICY_JSON = "io.talmelio.arc.policymanager.extra.POLICY_JSON";
    private static final String EXTRA_PKG = "pkg";
    private static final String EXTRA_CLS = "cls";
    private static final String EXTRA_STATE = "state";
    private static final String EXTRA_PACKAGE = "package";

    /**
     * One thread serialises policy work, so handlePolicies and setPackagePolicy never run at the
     * same time.
     */
    private final ExecutorService mPolicyExecutor = Executors.newSingleThreadExecutor();
    /**
     * Up to three downloads run at once, and addToDownloadQueue resubmits retries to this same
     * pool.
     */
    private final ExecutorService mDownloadExecutor = Executors.newFixedThreadPool(3);
    /**
     * Holds downloads whose session has been committed and is waiting for a result, matched by
     * DownloadPackage.sessionId in unWatch. That loop iterates under the set's own lock, as a
     * synchronized set requires.
     */
    private final Set<DownloadPackage> mInstallWatchSet = Collections.synchronizedSet(new HashSet<>());
    /**
     * Package names with a download or install in progress. A name is added in applyPolicies
     * before queueing and removed on success in unWatch or once retries run out, so a re-sent
     * policy does not start a second download.
     */
    private final Set<String> mPendingInstalls = Collections.synchronizedSet(new HashSet<>());

    private DevicePolicyManager mDpm;
    private ComponentName mDeviceAdmin;
    private ArcSessionCallback mSessionCallback;
    private PolicyDbHelper mDbHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        mDpm = getSystemService(DevicePolicyManager.class);
        mDeviceAdmin = new ComponentName(this, ArcDeviceAdminReceiver.class);
        mDbHelper = new PolicyDbHelper(getBaseContext());
        mSessionCallback = new ArcSessionCallback(this);
        // The session callback is unregistered in onDestroy, and download sessions are added to
        // its watch list.
        getPackageManager().getPackageInstaller().registerSessionCallback(mSessionCallback);
        PackageInstallStatusReceiver.registerPackageInstallStatusReceiver(getApplicationContext());
    }

    private void stopService() {
        PackageInstallStatusReceiver.unregisterPackageInstallStatusReceiver(getApplicationContext());
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start is refused unless this app is device owner, because the DevicePolicyManager
        // calls below depend on it. In that case the service stops without checking for stored
        // policy.
        if (!mDpm.isDeviceOwnerApp(getApplicationContext().getPackageName())) {
            Log.d(TAG, "Not device owner; nothing to enforce.");
            stopService();
            return START_NOT_STICKY;
        }
        // A restarted service can receive a null intent. That case and a missing action both end
        // in the idle check.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            Log.e(TAG, "Null action");
            stopIfIdle();
            return START_NOT_STICKY;
        }
        // Cleared by branches that hand work to an executor or stop outright, so the service is
        // not stopped before queued work runs.
        boolean doStopIfIdle = true;
        switch (action) {
            case ACTION_STOP_MANAGER:
                stopService();
                doStopIfIdle = false;
                break;
            case ACTION_SET_COMPONENT_STATE:
                String packageName = intent.getStringExtra(EXTRA_PKG);
                String className = intent.getStringExtra(EXTRA_CLS);
                // A missing state extra defaults to COMPONENT_ENABLED_STATE_DEFAULT, which means
                // the manifest's setting. Flags 0 omits DONT_KILL_APP, so the target app may be
                // killed.
                int state = intent.getIntExtra(EXTRA_STATE, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);
                if (packageName != null && className != null) {
                    Log.d(TAG, "set component:" + packageName + ", cls:" + className + ", state:" + state);
                    getPackageManager().setComponentEnabledSetting(
                            new ComponentName(packageName, className), state, 0);
                }
                break;
            case Intent.ACTION_BOOT_COMPLETED:
                Log.d(TAG, "Boot Completed.");
                break;
            case Intent.ACTION_PACKAGE_ADDED:
                // Only fresh installs are handled, because updates carry EXTRA_REPLACING=true. The
                // package name is the scheme-specific part of the package: data URI.
                if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false) && intent.getData() != null) {
                    String pkg = intent.getData().getSchemeSpecificPart();
                    Log.d(TAG, "new installed " + pkg + " apply policy");
                    mPolicyExecutor.execute(() -> setPackagePolicy(pkg));
                    doStopIfIdle = false;
                }
                break;
            case Intent.ACTION_PACKAGE_REMOVED:
                Log.d(TAG, intent.toString());
                break;
            case ACTION_INSTALL_FEEDBACK:
                Log.d(TAG, "Install feedback: " + intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME) +
                        " : " + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
                break;
            case ACTION_APPLY_POLICY:
                // The payload comes from the JSON extra, or from the data URI string when that
                // extra is absent.
                String policyData = extractPolicyJson(intent);
                if (policyData == null) {
                    Log.e(TAG, "PolicyAction with empty data");
                    break;
                }
                Log.d(TAG, policyData);
                mPolicyExecutor.execute(() -> handlePolicies(policyData));
                doStopIfIdle = false;
                break;
            default:
                Log.e(TAG, "Unknown action:" + action);
        }
        if (doStopIfIdle) stopIfIdle();
        return START_NOT_STICKY;
    }

    private String extractPolicyJson(Intent intent) {
        String payload = intent.getStringExtra(EXTRA_POLICY_JSON);
        return payload == null ? intent.getDataString() : payload;
    }

    /**
     * Keeps the service running while mDbHelper.hasPolicy() is true, so later package-added events
     * still get enforced.
     */
    private void stopIfIdle() {
        if (!mDbHelper.hasPolicy()) {
            stopSelf();
        }
    }

    private void handlePolicies(String jsonStr) {
        // Ownership is checked again on the worker thread. This path returns without running the
        // idle check.
        if (!mDpm.isDeviceOwnerApp(getApplicationContext().getPackageName())) {
            Log.d(TAG, getApplicationContext().getPackageName() + " is not device owner, skip any policy!");
            return;
        }
        List<PackagePolicy> policies = parsePolicies(jsonStr);
        if (policies == null) {
            stopIfIdle();
            return;
        }
        applyPolicies(policies);
    }

    /**
     * Returns null only when the top-level object or the APP_JSON_TAG array cannot be read. A
     * single bad entry is logged and skipped, so three entries with the second malformed yield a
     * list of two.
     */
    private List<PackagePolicy> parsePolicies(String jsonStr) {
        List<PackagePolicy> result = new ArrayList<>();
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            JSONArray packageArray = jsonObj.getJSONArray(APP_JSON_TAG);

            for (int i = 0; i < packageArray.length(); i++) {
                try {
                    result.add(PackagePolicy.createByJsonObject(packageArray.getJSONObject(i)));
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse policy at " + i + ", skip: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Parse policy error: " + e.getMessage());
            return null;
        }

        return result;
    }

    private void applyPolicies(List<PackagePolicy> incoming) {
        // Appends the restore entries to the caller's list before a copy of it is sorted.
        incoming.addAll(createRestorePolicies(incoming));

        List<PackagePolicy> ordered = new ArrayList<>(incoming);
        // non-local before local, exact before regex, longer package names first, then by name;
        // the first policy applied to a package wins
        ordered.sort(Comparator.comparing((PackagePolicy p) -> p.origin == Origin.LOCAL)
                .thenComparing((p -> p.isRegex))
                .thenComparingInt(p -> -p.packageName.length())
                .thenComparing(p -> p.packageName));
        // A package is marked only when a policy actually applied to it. With an exact and a regex
        // policy of the same origin both matching com.a.b, the exact one sorts first and applies,
        // and the regex then skips com.a.b. A policy that returns false leaves the package open to
        // later matches.
        Set<String> processedPackages = new HashSet<>();

        for (PackagePolicy policy : ordered) {
            Log.d(TAG, "Apply: " + policy);
            // Every policy is stored before it is applied, even when its package is absent or
            // applying it fails. storePolicy itself skips LOCAL-origin entries.
            storePolicy(policy);
            if (policy.isRegex) {
                // A regex policy is tried against every installed app. Flags 0 returns basic
                // ApplicationInfo, which is enough for the match, system-app and label checks.
                for (ApplicationInfo app : getPackageManager().getInstalledApplications(0)) {
                    if (!processedPackages.contains(app.packageName) && setPackagePolicySafe(policy, app)) {
                        processedPackages.add(app.packageName);
                    }
                }
                continue;
            }

            if (!isPackageInstalled(policy.packageName)) {
                // For a missing package, only a FORCE_INSTALLED policy with a URL leads to a
                // download. Other policies take no action here.
                if (policy.installType == InstallType.FORCE_INSTALLED && policy.installUrl != null) {
                    // Set.add returns false when the name is already pending, which stops a
                    // repeated policy push from queueing a second download.
                    if (mPendingInstalls.add(policy.packageName)) {
                        addToDownloadQueue(new DownloadPackage(policy.packageName, policy.installUrl));
                    } else {
                        Log.d(TAG, "Install already in flight for " + policy.packageName + ", skip");
                    }
                }
                continue;
            }

            try {
                // The install check and this lookup are separate calls, so an uninstall between
                // them ends up in the catch below.
                ApplicationInfo app = getPackageManager().getApplicationInfo(policy.packageName, PackageManager.GET_META_DATA);
                if (!processedPackages.contains(policy.packageName) && setPackagePolicySafe(policy, app)) {
                    processedPackages.add(policy.packageName);
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Package vanished: " + policy.packageName);
            }
        }
        stopIfIdle();
    }

    private List<PackagePolicy> createRestorePolicies(List<PackagePolicy> incoming) {
        List<PackagePolicy> restored = new ArrayList<>();
        // if the local applied policy not in the incoming list, reset to default
        String[] packages = new String[incoming.size()];
        // Names are collected exactly as given, including duplicates and regex patterns, and
        // passed to the helper as one array.
        for (int i = 0; i < incoming.size(); i++) {
            packages[i] = incoming.get(i).packageName;
        }
        // Each stored policy returned becomes an AVAILABLE entry with a null URL that keeps its
        // origin. Applying it re-enables the app and clears its uninstall block. Permissions are
        // left alone because UNSPECIFIED maps to INVALID_INT.
        for (PackagePolicy local : mDbHelper.getExclusivePolicies(packages)) {
            restored.add(new PackagePolicy(local.packageName, InstallType.AVAILABLE,
                    PermissionPolicy.PERMISSION_POLICY_UNSPECIFIED, null, local.origin));
        }
        return restored;
    }

    private void storePolicy(PackagePolicy policy) {
        // LOCAL-origin policies are applied but never written to the database.
        if (policy.origin == Origin.LOCAL) return;
        if (mDbHelper.storePolicy(policy)) {
            Log.d(TAG, "Save " + policy + " to record");
        } else {
            Log.e(TAG, "Failed to insert " + policy + " to database");
        }
    }

    /**
     * Any failure, not just NameNotFoundException, counts as not installed.
     */
    private boolean isPackageInstalled(String packageName) {
        try {
            getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True for apps under a /system path or flagged as system or updated-system.
     * setPackagePolicySafe never changes such apps.
     */
    private boolean isSystemApp(ApplicationInfo app) {
        return app.sourceDir.startsWith("/system") ||
                (app.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
    }

    private void setPackageEnableState(String pkg, int state) {
        getPackageManager().setApplicationEnabledSetting(pkg, state, 0);
    }

    /**
     * PROMPT maps to DEFAULT, which returns the decision to the runtime prompt. Any other value,
     * including unspecified, gives INVALID_INT, which setPermissionGrantState treats as "leave
     * unchanged".
     */
    private int grantStateFor(PermissionPolicy policy) {
        switch (policy) {
            case PROMPT:
                return DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT;
            case GRANT:
                return DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED;
            case DENY:
                return DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED;
            default:
                return INVALID_INT;
        }
    }

    private void setPermissionGrantState(String packageName, String permission, int grantState) {
        if (grantState == INVALID_INT) {
            Log.d(TAG, "Invalid grantState for package:" + packageName + " permission:" + permission);
            return;
        }
        try {
            // Reads the current state and writes only when it differs. Failures are logged and
            // ignored, so one permission cannot stop the loop in the caller.
            if (mDpm.getPermissionGrantState(mDeviceAdmin, packageName, permission) != grantState) {
                mDpm.setPermissionGrantState(mDeviceAdmin, packageName, permission, grantState);
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Returns true only when the policy matches, the app is neither a system app nor this app, and
     * every step ran without throwing. The caller uses the result to mark the package as handled.
     */
    private boolean setPackagePolicySafe(PackagePolicy policy, ApplicationInfo app) {
        String packageName = app.packageName;
        // Excluding this app's own package keeps a broad regex from disabling or blocking the
        // manager.
        if (!policy.match(packageName) || isSystemApp(app) || packageName.equals(getPackageName())) {
            return false;
        }
        try {
            switch (policy.installType) {
                case BLOCKED:
                    setPackageEnableState(packageName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
                    mDpm.setUninstallBlocked(mDeviceAdmin, packageName, false);
                    // The notification shows the app's display label rather than its package name.
                    mSessionCallback.showBlockNotification(getPackageManager().getApplicationLabel(app).toString());
                    break;
                case AVAILABLE:
                    setPackageEnableState(packageName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
                    mDpm.setUninstallBlocked(mDeviceAdmin, packageName, false);
                    break;
                case FORCE_INSTALLED:
                    setPackageEnableState(packageName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
                    mDpm.setUninstallBlocked(mDeviceAdmin, packageName, true);
                    break;
            }

            int state = grantStateFor(policy.permissionPolicy);
            // requestedPermissions is null when the app requests none. Only names under
            // android.permission. that the system recognises are set; a NameNotFoundException from
            // getPermissionInfo skips a permission this OS does not define.
            String[] requestedPermissions = getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions;
            if (requestedPermissions != null) {
                for (String requestedPermission : requestedPermissions) {
                    if (requestedPermission.startsWith("android.permission.")) {
                        try {
                            getPackageManager().getPermissionInfo(requestedPermission, 0);
                        } catch (PackageManager.NameNotFoundException e) {
                            continue;
                        }
                        Log.d(TAG, "set package: " + packageName + " " + requestedPermission + " " + policy.permissionPolicy.name());
                        setPermissionGrantState(packageName, requestedPermission, state);
                    }
                }
            }
            // The applied broadcast is sent only after every step succeeded; any exception skips
            // it and returns false.
            announcePolicyApplied(packageName);
            return true;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return false;
        }
    }

    private void announcePolicyApplied(String packageName) {
        Intent intent = new Intent(BROADCAST_POLICY_APPLIED);
        intent.putExtra(EXTRA_PACKAGE, packageName);
        sendBroadcast(intent);
    }

    /**
     * Runs for a newly added package. A stored non-regex AVAILABLE policy is deleted after one
     * application, whether or not it applied. Regex policies and other types stay stored.
     */
    private void setPackagePolicy(String packageName) {
        try {
            PackagePolicy policy = mDbHelper.getPolicy(packageName);
            if (policy != null) {
                setPackagePolicySafe(policy, getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA));
                if (!policy.isRegex && policy.installType == InstallType.AVAILABLE) {
                    Log.d(TAG, (mDbHelper.deletePolicy(policy) ?
                            "delete policy " : "failed to delete ") + policy);
                }
            } else {
                Log.d(TAG, "There is no policy for " + packageName);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to set permissions of " + packageName + ": " + e.getMessage());
        } finally {
            // Runs in finally so the service can stop once the database is empty, even after a
            // failure.
            stopIfIdle();
        }
    }

    /**
     * dp.retries counts the attempts started and is incremented inside the task. A fresh package
     * starting at 0 gets MAX_DOWN_ATTEMPTS tries, after which its pending mark is cleared so a
     * later policy can try again.
     */
    private void addToDownloadQueue(DownloadPackage dp) {
        if (dp.retries < MAX_DOWN_ATTEMPTS) {
            mDownloadExecutor.execute(() -> {
                ++dp.retries;
                downloadAndInstallPackage(dp);
            });
        } else {
            mPendingInstalls.remove(dp.packageName);
        }
    }

    /**
     * Creates an install session with reason POLICY, streams the APK from dp.url into it, and
     * commits with a PendingIntent that returns the status to this service as
     * ACTION_INSTALL_FEEDBACK. Any exception closes and abandons the session, then re-queues the
     * download.
     */
    private void downloadAndInstallPackage(DownloadPackage dp) {
        int sessionId = PackageInstaller.SessionInfo.INVALID_ID;
        PackageInstaller.Session session = null;
        PackageInstaller packageInstaller = getPackageManager().getPackageInstaller();
        try {
            PackageInstaller.SessionParams params =
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setInstallReason(PackageManager.INSTALL_REASON_POLICY);
            params.setAppPackageName(dp.packageName);
            sessionId = packageInstaller.createSession(params);
            // Throws for an id below 1 so the catch handles it like any other failure.
            if (sessionId < 1) throw new Exception("Failed to get session id");
            Log.d(TAG, "Create new session id:" + sessionId);
            // The session is watched before the download starts. dp.sessionId links the later
            // unWatch call back to this download.
            mSessionCallback.addToWatchList(sessionId);
            dp.sessionId = sessionId;
            session = packageInstaller.openSession(sessionId);
            HttpURLConnection conn = (HttpURLConnection) dp.url.openConnection();
            conn.setConnectTimeout(3000);
            conn.setRequestMethod("GET");
            // Any response other than HTTP 200 counts as a failure and is retried.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("Failed to connect " + dp.url);
            }

            try (
                    InputStream in = conn.getInputStream();
                    OutputStream out = session.openWrite(dp.packageName, 0, -1);
            ) {
                byte[] buffer = new byte[1024 * 64];
                int bytesRead;
                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                }
                // fsync forces the written bytes to storage before commit.
                session.fsync(out);
            }

            Intent intent = new Intent(getBaseContext(), PolicyService.class).setAction(ACTION_INSTALL_FEEDBACK);
            // Using sessionId as the request code gives each session its own PendingIntent.
            // FLAG_MUTABLE lets the installer fill in the status extras that onStartCommand logs.
            session.commit(PendingIntent.getService(getBaseContext(), sessionId, intent, PendingIntent.FLAG_UPDATE_CURRENT |
                    PendingIntent.FLAG_MUTABLE).getIntentSender());
            Log.i(TAG, "session:" + sessionId + " is committed.");
            // unWatch only matches downloads that are in this set.
            mInstallWatchSet.add(dp);
            session.close();
        } catch (Exception e) {
            Log.e(TAG, "Error downloading " + dp.packageName + " from " + dp.url + " retry:" + dp.retries + " err: " + e);
            if (session != null) session.close();
            // Skipped when createSession never returned an id.
            if (sessionId != PackageInstaller.SessionInfo.INVALID_ID) {
                packageInstaller.abandonSession(sessionId);
                mSessionCallback.removeFromWatchList(sessionId, false);
            }
            // The re-queue goes through the retry cap, so repeated failures end by clearing the
            // pending mark.
            addToDownloadQueue(dp);
        }
    }

    @Override
    void unWatch(int sessionId, String message) {
        DownloadPackage target = null;
        synchronized (mInstallWatchSet) {
            for (DownloadPackage pkg : mInstallWatchSet) {
                if (pkg.sessionId == sessionId) {
                    target = pkg;
                    break;
                }
            }
            if (target != null) mInstallWatchSet.remove(target);
        }
        if (target == null) return;
        // a null message means the install succeeded; otherwise retry the download
        if (message == null) {
            // On success the pending mark is cleared and the package name is reported instead of a
            // null message.
            mPendingInstalls.remove(target.packageName);
            super.unWatch(sessionId, target.packageName + " is installed");
        } else {
            super.unWatch(sessionId, message);
            // On failure the download is re-queued, still subject to the retry cap.
            addToDownloadQueue(target);
        }
    }

    @Override
    public void onDestroy() {
        PackageInstaller installer = getPackageManager().getPackageInstaller();
        installer.unregisterSessionCallback(mSessionCallback);
        // shutdown lets queued tasks finish but refuses new ones.
        mPolicyExecutor.shutdown();
        mDownloadExecutor.shutdown();
        mDbHelper.close();
        super.onDestroy();
    }
}
