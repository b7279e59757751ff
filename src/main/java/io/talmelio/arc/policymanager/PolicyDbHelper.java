/*
 * Persists package policies in one SQLite table keyed by a unique package name. Install and
 * permission types are stored as enum ordinals and the pattern flag as 0 or 1. Rows are read back
 * as LOCAL policies, and no URL is stored. getPolicy picks the longest matching row, and
 * getExclusivePolicies returns the rows outside a given name set and then clears the table.
 */
package io.talmelio.arc.policymanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** Database helper. Stores host provided policies locally. */
final class PolicyDbHelper extends SQLiteOpenHelper {
  /**
   * Every policy rebuilt from a row carries this URL, since the table has no URL column.
   */
  private static final URL DUMMY_URL;

  static {
    URL dummy = null;
    try {
      dummy = new URL("http://");
    } catch (MalformedURLException ignored) {
      // shouldn't happen
    }
    DUMMY_URL = dummy;
  }

  PolicyDbHelper(Context context) {
    super(context, "Policy.db", null, 2);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL(
        "CREATE TABLE IF NOT EXISTS talmelio_policy_table ("
            + "_id INTEGER PRIMARY KEY,"
            + "package_name TEXT UNIQUE,"
            + "install_type INTEGER,"
            + "policy INTEGER,"
            + "is_regex INTEGER)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Any version change, up or down, discards all stored policies.
    db.execSQL("DROP TABLE IF EXISTS talmelio_policy_table");
    onCreate(db);
  }

  @Override
  public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    onUpgrade(db, oldVersion, newVersion);
  }

  boolean storePolicy(PackagePolicy policy) {
    ContentValues values = new ContentValues();
    values.put("package_name", policy.packageName);
    values.put("install_type", policy.installType.toInt());
    values.put("policy", policy.permissionPolicy.toInt());
    values.put("is_regex", policy.isRegex ? 1 : 0);

    // Because package_name is UNIQUE, replace first deletes any row with the same name; -1 means
    // the write failed.
    return getWritableDatabase().replace("talmelio_policy_table", null, values) != -1;
  }

  /**
   * Column indexes follow the columns arrays in the queries: name, install type, permission,
   * pattern flag. Unknown ordinals fall back through byIndex.
   */
  private PackagePolicy fromCursor(Cursor cursor) {
    return new PackagePolicy(
        cursor.getString(0),
        InstallType.byIndex(cursor.getInt(1)),
        PermissionPolicy.byIndex(cursor.getInt(2)),
        DUMMY_URL,
        Origin.LOCAL,
        cursor.getInt(3) == 1);
  }

  PackagePolicy getPolicy(String packageName) {
    final String tableName = "talmelio_policy_table";
    final String[] columns = {"package_name", "install_type", "policy", "is_regex"};
    // Fetches the exact-name row plus every pattern row, then filters them in Java with match.
    final String selection = "package_name = ? OR is_regex = 1";
    final String[] selectionArgs = {packageName};
    // longer package names are checked first, the first matching policy is returned
    final String orderBy = "LENGTH(package_name) DESC";

    // For "com.example.app", an exact row (15 characters) is tried before "com.example.*" (13),
    // which is tried before "com.*" (5).
    try (Cursor cursor =
        getReadableDatabase()
            .query(tableName, columns, selection, selectionArgs, null, null, orderBy); ) {
      while (cursor.moveToNext()) {
        PackagePolicy packagePolicy = fromCursor(cursor);
        if (packagePolicy.match(packageName)) {
          return packagePolicy;
        }
      }
    }
    return null;
  }

  List<PackagePolicy> getExclusivePolicies(String[] exclusives) {
    final SQLiteDatabase database = getReadableDatabase();
    final String[] columns = {"package_name", "install_type", "policy", "is_regex"};
    final String selection;
    final String[] selectionArgs;
    if (exclusives.length > 0) {
      StringBuilder builder = new StringBuilder();
      for (int i = 0; i < exclusives.length; ++i) {
        // Builds one placeholder per name, so three names give "?,?,?" and the names are bound as
        // arguments.
        builder.append(i == 0 ? "?" : ",?");
      }
      selection = "package_name NOT IN (" + builder + ")";
      selectionArgs = exclusives;
    } else {
      // With no exclusions, every row is returned.
      selection = null;
      selectionArgs = null;
    }

    List<PackagePolicy> packagePolicies = new ArrayList<>();
    try (Cursor cursor =
        database.query(
            "talmelio_policy_table", columns, selection, selectionArgs, null, null, null)) {
      while (cursor.moveToNext()) {
        packagePolicies.add(fromCursor(cursor));
      }
    }

    // After reading, deletes every row, the excluded ones included, and logs the count.
    Log.d(
        "PolicyManagerDB",
        "removed "
            + getWritableDatabase().delete("talmelio_policy_table", null, null)
            + " record(s)");
    return packagePolicies;
  }

  boolean deletePolicy(PackagePolicy packagePolicy) {
    // Deletes by exact name only, so a pattern row goes only when its own pattern string is
    // passed.
    return getWritableDatabase()
            .delete(
                "talmelio_policy_table",
                "package_name = ?",
                new String[] {packagePolicy.packageName})
        > 0;
  }

  boolean hasPolicy() {
    try (Cursor cursor =
        getReadableDatabase()
            .query("talmelio_policy_table", new String[] {"package_name"}, null, null, null, null, null)) {
      // True when at least one row exists.
      return cursor.moveToNext();
    }
  }
}
