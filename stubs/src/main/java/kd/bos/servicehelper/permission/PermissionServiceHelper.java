// Stand-in for the platform, written from the project's calls.
package kd.bos.servicehelper.permission;

import kd.bos.host.db.Db;

public class PermissionServiceHelper {
    public static boolean checkPermission(long userId, String appId, String entity, String permItem) {
        return granted(userId, entity, permItem);
    }

    public static boolean hasSpecificPerm(long userId, String appId, String entity, String permItem) {
        return granted(userId, entity, permItem);
    }

    private static boolean granted(long userId, String entity, String permItem) {
        return !Db.rows("select fid from t_perm_grant where fuserid = ? and fentity = ? and fpermitem = ?", userId, entity, permItem).isEmpty();
    }
}
