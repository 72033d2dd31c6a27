/*
 * Answers role questions about the current user from the locally stored cluster member table, and
 * counts the members of a box. The user id comes from SeuMobileUtil as a string and is matched
 * with boxId and userLevel through ORMLite query builders; by the method comments, level 2 means
 * master and level 1 means manager. Every method catches SQLException, logs it and falls back to
 * false or zero, so a database error reads the same as no match.
 */
package com.minonix.iportal.util;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.ClusterMember;

import java.sql.SQLException;

public class ClusterUtil {

    /**
     * check the user whether a cluster master
     */
    public static boolean checkClusterMaster(Context ctx) {
        boolean ret = false;
        String userId = "" + SeuMobileUtil.getCurrentUserId();

        try {
            Dao<ClusterMember, String> dao = DBHelper.getInstance(ctx).getClusterMemberDao();
            // The master test is not tied to a box: a level-2 row in any box makes it true.
            ClusterMember cm = dao.queryBuilder().where().eq("userId", userId).and().eq("userLevel", 2).queryForFirst();
            if (cm != null && cm.getUserLevel() == 2)
                ret = true;
        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }

        return ret;
    }

    /**
     * check the user whether a cluster manager
     */
    public static boolean checkClusterManager(Context ctx, String boxId) {
        boolean ret = false;
        String userId = "" + SeuMobileUtil.getCurrentUserId();

        try {
            Dao<ClusterMember, String> dao = DBHelper.getInstance(ctx).getClusterMemberDao();
            // Only the first row for this user and box is checked; if there is no row the result
            // is false.
            ClusterMember cm = dao.queryBuilder().where().eq("userId", userId).and().eq("boxId", boxId)
                    .queryForFirst();
            if (cm != null) {
                if (cm.getUserLevel() == 1)
                    ret = true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }

        return ret;
    }

    /**
     * check the user whether a cluster manager or master
     */
    public static boolean checkClusterManagerOrMaster(Context ctx, String boxId) {
        boolean ret = false;
        String userId = "" + SeuMobileUtil.getCurrentUserId();

        try {
            Dao<ClusterMember, String> dao = DBHelper.getInstance(ctx).getClusterMemberDao();
            ClusterMember cm = dao.queryBuilder().where().eq("userId", userId).and().eq("boxId", boxId)
                    .queryForFirst();
            if (cm != null) {
                // Either level in this box counts; other levels or no row give false.
                if (cm.getUserLevel() == 1 || cm.getUserLevel() == 2)
                    ret = true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }

        return ret;
    }

    public static int getClusterMembers(Context ctx, String boxId) {
        int count = 0;
        try {
            Dao<ClusterMember, String> dao = DBHelper.getInstance(ctx).getClusterMemberDao();
            // The count over boxId_userId counts the box's rows where that column is not null;
            // boxId is bound as a query parameter.
            String sql = "select count(boxId_userId) from t_m_cluster_member  where boxId=?";
            GenericRawResults<String[]> results = dao.queryRaw(sql,boxId);
            for (String[] string : results) {
                // The count query returns one row, so the loop sets count once; e.g. three member
                // rows give "3" and thus 3.
                count=Integer.parseInt(string[0]);
            }
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        return count;
    }

}
