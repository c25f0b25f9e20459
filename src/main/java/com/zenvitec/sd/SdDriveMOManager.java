/*
 * Reads and writes drive records and discarded-drive records through ORMLite DAOs. Each method
 * asks the caller's SdManagedObjectContext for the DAO on every call, so nothing is cached here
 * and the context decides which database helper serves the query. The group and id queries use raw
 * queries, which return each row as a String array whose columns follow the selectColumns order.
 */
package com.zenvitec.sd;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.zenvitec.sd.entities.SdMODiscardedDrive;
import com.zenvitec.sd.entities.SdMODrive;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SdDriveMOManager extends SdManagedObjectManager {

    /* Getter/Setter */
    public Dao<SdMODrive, Integer> getDriveDao(SdManagedObjectContext context) throws SQLException {
        // The cast is unchecked; the DAO's type comes from whatever the context's helper registers
        // for SdMODrive.
        return (Dao<SdMODrive, Integer>) context.getDao(SdMODrive.class);
    }

    public void createDrive(SdMODrive drive, SdManagedObjectContext context) throws SQLException {
        Dao<SdMODrive, Integer> dao = getDriveDao(context);
        dao.create(drive);
    }

    public void updateDrive(SdMODrive drive, SdManagedObjectContext context) throws SQLException {
        Dao<SdMODrive, Integer> dao = getDriveDao(context);
        dao.update(drive);
    }

    public void deleteDrive(SdMODrive drive, SdManagedObjectContext context) throws SQLException {
        Dao<SdMODrive, Integer> dao = getDriveDao(context);
        dao.delete(drive);
    }

    public SdMODrive getDriveById(String idvalue, SdManagedObjectContext context) throws SQLException {
        // A null id returns null without touching the database; otherwise the first row whose f_id
        // matches is returned, or null when none matches.
        if (idvalue == null) {return null;}
        Dao<SdMODrive, Integer> dao = getDriveDao(context);
        QueryBuilder<SdMODrive, Integer> query = dao.queryBuilder();
        return dao.queryForFirst(query.where().eq(DRIVE_ID_NAME, idvalue).prepare());
    }

    public List<SdMODrive> getDriveAll(SdManagedObjectContext context) throws SQLException {
        Dao<SdMODrive, Integer> dao = getDriveDao(context);
        QueryBuilder<SdMODrive, Integer> query = dao.queryBuilder();
        // Drives come back sorted by f_name, ascending.
        return dao.query(query.orderBy("f_name", true).prepare());
    }

    public List<String> getDriveIdAll(SdManagedObjectContext context) throws SQLException {
        List<String> ret = new ArrayList<String>();
        Dao<SdMODrive, Integer> dao = getDriveDao(context);
        QueryBuilder<SdMODrive, Integer> query = dao.queryBuilder();
        query.selectColumns(DRIVE_ID_NAME);

        // Only f_id is selected, so r[0] of each raw row is the id as a string.
        GenericRawResults<String[]> results = dao.queryRaw(query.prepareStatementString());
        for (String[] r : results) {
            ret.add(r[0]);
        }

        return ret;
    }

    /**
     * Grouping on both f_groupId and f_groupName yields one row per distinct pair, and drives with
     * a null group id are left out; withoutHidden adds f_hidden = 0 to the filter.
     */
    public List<Map<String, Object>> getDriveGroupAllWithOrderAscending(boolean ascending, boolean withoutHidden, SdManagedObjectContext context) throws SQLException {
        Dao<SdMODrive, Integer> dao = getDriveDao(context);
        QueryBuilder<SdMODrive, Integer> query = dao.queryBuilder();
        query.groupBy("f_groupId");
        query.groupBy("f_groupName");
        query.selectColumns("f_groupId", "f_groupName");
        Where<SdMODrive, Integer> where = query.where();
        where.isNotNull("f_groupId");
        if (withoutHidden)
            where.and().eq("f_hidden", 0);
        query.orderBy("f_groupOrder", ascending);
        List<Map<String, Object>> ret = new ArrayList<Map<String, Object>>();
        GenericRawResults<String[]> results = dao.queryRaw(query.prepareStatementString());
        for (String[] r : results) {
            Map<String, Object> row = new HashMap<String, Object>();
            // r[0] and r[1] follow the selectColumns order; both values are strings from the raw
            // result, whatever the column types.
            row.put("f_groupId", r[0]);
            row.put("f_groupName", r[1]);
            ret.add(row);
        }
        return ret;
    }

    public List<SdMODrive> getDrivesByGroupId(String groupid, boolean ascending, boolean withoutHidden, SdManagedObjectContext context) throws SQLException {
        Dao<SdMODrive, Integer> dao = getDriveDao(context);
        QueryBuilder<SdMODrive, Integer> query = dao.queryBuilder();
        Where<SdMODrive, Integer> where = query.where();
        // A null groupid selects ungrouped drives instead of matching a group.
        if (groupid != null)
            where.eq("f_groupId", groupid);
        else
            where.isNull("f_groupId");
        if (withoutHidden)
            where.and().eq("f_hidden", 0);
        // f_order is only applied to grouped drives; f_name, ascending, is then the secondary
        // order, or the only order for ungrouped drives.
        if (groupid != null)
            query.orderBy("f_order", ascending);
        query.orderBy("f_name", true);
        return dao.query(query.prepare());
    }

    public String getGroupNameByGroupId(String groupid, SdManagedObjectContext context) throws SQLException {
        String ret = null;
        Dao<SdMODrive, Integer> dao = getDriveDao(context);
        QueryBuilder<SdMODrive, Integer> query = dao.queryBuilder();
        query.selectColumns("f_groupName");
        Where<SdMODrive, Integer> where = query.where();
        // A null groupid returns null without a query.
        if (groupid != null) {
            where.eq("f_groupId", groupid);
            query.limit(1L);
            // getFirstResult gives null when no row matches, which leaves ret null.
            String[] r = dao.queryRaw(query.prepareStatementString()).getFirstResult();
            if (r != null) {
                ret = r[0];
            }
        }
        return ret;
    }

    public Dao<SdMODiscardedDrive, Integer> getDiscardedDriveDao(SdManagedObjectContext context) throws SQLException {
        return (Dao<SdMODiscardedDrive, Integer>) context.getDao(SdMODiscardedDrive.class);
    }

    public void createDiscardedDrive(SdMODiscardedDrive drive, SdManagedObjectContext context) throws SQLException {
        Dao<SdMODiscardedDrive, Integer> dao = getDiscardedDriveDao(context);
        dao.create(drive);
    }

    public void deleteDiscardedDrive(SdMODiscardedDrive drive, SdManagedObjectContext context) throws SQLException {
        Dao<SdMODiscardedDrive, Integer> dao = getDiscardedDriveDao(context);
        dao.delete(drive);
    }

    public List<SdMODiscardedDrive> getDiscardedDriveAll(SdManagedObjectContext context) throws SQLException {
        Dao<SdMODiscardedDrive, Integer> dao = getDiscardedDriveDao(context);
        // No ordering is applied here, unlike getDriveAll.
        return dao.queryForAll();
    }


    /* private */
    private static final String DRIVE_ID_NAME = "f_id";
}
