/*
 * Data-access helpers for the private drive registry. Each method fetches an ORMLite Dao from the
 * SdManagedObjectContext it is given and runs one create, update, delete or query on one of three
 * tables: private drives, merging drives or discarded drives. No state is held between calls, so
 * the caller owns the context and any transaction around it. Lookups by column return the first
 * matching row, or null when none match.
 */
package com.zenvitec.sd;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.zenvitec.sd.entities.SdMODiscardedPrivateDrive;
import com.zenvitec.sd.entities.SdMOMergingPrivateDrive;
import com.zenvitec.sd.entities.SdMOPrivateDrive;

import java.sql.SQLException;
import java.util.List;

public class SdPrivateDriveMOManager extends SdManagedObjectManager {

    /**
     * Column names used in where clauses; they must match the entity's column names or the where
     * clause is rejected.
     */
    private final static String PRIVATE_ID_NAME = "f_id";
    private final static String USER_ID_NAME = "f_userId";

    public Dao<SdMOPrivateDrive, Integer> getPrivateDriveDao(SdManagedObjectContext context) throws SQLException {
        // Unchecked cast: the context hands back a general Dao, which is narrowed here to the
        // entity type with Integer keys.
        return (Dao<SdMOPrivateDrive, Integer>)context.getDao(SdMOPrivateDrive.class);
    }

    public void createPrivateDrive(SdMOPrivateDrive privateDrive, SdManagedObjectContext context) throws SQLException {
        Dao<SdMOPrivateDrive, Integer> dao = getPrivateDriveDao(context);
        dao.create(privateDrive);
    }

    public void updatePrivateDrive(SdMOPrivateDrive privateDrive, SdManagedObjectContext context) throws SQLException {
        Dao<SdMOPrivateDrive, Integer> dao = getPrivateDriveDao(context);
        dao.update(privateDrive);
    }

    public void createOrUpdatePrivateDrive(SdMOPrivateDrive privateDrive, SdManagedObjectContext context) throws SQLException {
        Dao<SdMOPrivateDrive, Integer> dao = getPrivateDriveDao(context);
        // Inserts when no row has the object's id, and updates that row otherwise.
        dao.createOrUpdate(privateDrive);
    }

    public void deletePrivateDrive(SdMOPrivateDrive privateDrive, SdManagedObjectContext context) throws SQLException {
        Dao<SdMOPrivateDrive, Integer> dao = getPrivateDriveDao(context);
        // ORMLite matches the row to delete by the object's id field.
        dao.delete(privateDrive);
    }

    public SdMOPrivateDrive getPrivateDriveById(String idvalue, SdManagedObjectContext context) throws SQLException {
        Dao<SdMOPrivateDrive, Integer> dao = getPrivateDriveDao(context);
        QueryBuilder<SdMOPrivateDrive, Integer> qb = dao.queryBuilder();
        Where<SdMOPrivateDrive, Integer> where = qb.where();
        where.eq(PRIVATE_ID_NAME, idvalue);
        PreparedQuery<SdMOPrivateDrive> preparedQuery = qb.prepare();
        // Returns null when no drive has this id; generatePrivateId relies on that to find a free
        // id.
        return dao.queryForFirst(preparedQuery);
    }

    public SdMOPrivateDrive getPrivateDriveByUserId(String idvalue, SdManagedObjectContext context) throws SQLException {
        Dao<SdMOPrivateDrive, Integer> dao = getPrivateDriveDao(context);
        QueryBuilder<SdMOPrivateDrive, Integer> qb = dao.queryBuilder();
        Where<SdMOPrivateDrive, Integer> where = qb.where();
        where.eq(USER_ID_NAME, idvalue);
        PreparedQuery<SdMOPrivateDrive> preparedQuery = qb.prepare();
        return dao.queryForFirst(preparedQuery);
    }

    public SdMOPrivateDrive getCurrentPrivateDrive(SdManagedObjectContext context) throws SQLException {
        Dao<SdMOPrivateDrive, Integer> dao = getPrivateDriveDao(context);
        QueryBuilder<SdMOPrivateDrive, Integer> qb = dao.queryBuilder();
        Where<SdMOPrivateDrive, Integer> where = qb.where();
        where.eq("f_current", true);
        PreparedQuery<SdMOPrivateDrive> preparedQuery = qb.prepare();
        return dao.queryForFirst(preparedQuery);
    }

    public List<SdMOPrivateDrive> getPrivateDriveAll(SdManagedObjectContext context) throws SQLException {
        Dao<SdMOPrivateDrive, Integer> dao = getPrivateDriveDao(context);
        QueryBuilder<SdMOPrivateDrive, Integer> qb = dao.queryBuilder();
        PreparedQuery<SdMOPrivateDrive> preparedQuery = qb.prepare();
        // No where clause, so every private drive row is returned.
        return dao.query(preparedQuery);
    }

    public String generatePrivateId(SdManagedObjectContext context) throws SQLException {
        // Builds ids of the form "pr_" plus the current time in milliseconds, for example
        // "pr_12345", and retries while a row already has that id. It returns only once the clock
        // has reached a millisecond that no stored id uses.
        while (true) {
            String candidatePrivateId = "pr_" + String.valueOf(System.currentTimeMillis());
            SdMOPrivateDrive privateDrive = getPrivateDriveById(candidatePrivateId, context);
            if (privateDrive == null) {
                return candidatePrivateId;
            }
        }
    }

    public SdMOPrivateDrive getPrivateDriveWithoutMergingByUserId(String idvalue, SdManagedObjectContext context) throws SQLException {
        Dao<SdMOPrivateDrive, Integer> dao = getPrivateDriveDao(context);
        QueryBuilder<SdMOPrivateDrive, Integer> qb = dao.queryBuilder();
        Where<SdMOPrivateDrive, Integer> where = qb.where();
        where.eq(USER_ID_NAME, idvalue).and().eq("f_merging", false);
        PreparedQuery<SdMOPrivateDrive> preparedQuery = qb.prepare();
        return dao.queryForFirst(preparedQuery);
    }

    public Dao<SdMOMergingPrivateDrive, Integer> getMergingPrivateDriveDao(SdManagedObjectContext context) throws SQLException {
        return (Dao<SdMOMergingPrivateDrive, Integer>)context.getDao(SdMOMergingPrivateDrive.class);
    }

    public void createMergingPrivateDrive(SdMOMergingPrivateDrive mergingPrivateDrive, SdManagedObjectContext context) throws SQLException {
        Dao<SdMOMergingPrivateDrive, Integer> dao = getMergingPrivateDriveDao(context);
        dao.create(mergingPrivateDrive);
    }

    public void deleteMergingPrivateDrive(SdMOMergingPrivateDrive mergingPrivateDrive, SdManagedObjectContext context) throws SQLException {
        Dao<SdMOMergingPrivateDrive, Integer> dao = getMergingPrivateDriveDao(context);
        dao.delete(mergingPrivateDrive);
    }

    /**
     * Returns every merging drive row without filtering; the list is empty when there are none.
     */
    public List<SdMOMergingPrivateDrive> getMergingPrivateDriveAll(SdManagedObjectContext context) throws SQLException {
        Dao<SdMOMergingPrivateDrive, Integer> dao = getMergingPrivateDriveDao(context);
        return dao.queryForAll();
    }

    public Dao<SdMODiscardedPrivateDrive, Integer> getDiscardedPrivateDriveDao(SdManagedObjectContext context) throws SQLException {
        return (Dao<SdMODiscardedPrivateDrive, Integer>)context.getDao(SdMODiscardedPrivateDrive.class);
    }

    public void createDiscardedPrivateDrive(SdMODiscardedPrivateDrive discardedPrivateDrive, SdManagedObjectContext context) throws SQLException {
        Dao<SdMODiscardedPrivateDrive, Integer> dao = getDiscardedPrivateDriveDao(context);
        dao.create(discardedPrivateDrive);
    }

    public void deleteDiscardedPrivateDrive(SdMODiscardedPrivateDrive discardedPrivateDrive, SdManagedObjectContext context) throws SQLException {
        Dao<SdMODiscardedPrivateDrive, Integer> dao = getDiscardedPrivateDriveDao(context);
        dao.delete(discardedPrivateDrive);
    }

    /**
     * Like the merging list, returns all discarded drive rows, or an empty list when there are
     * none.
     */
    public List<SdMODiscardedPrivateDrive> getDiscardedPrivateDriveAll(SdManagedObjectContext context) throws SQLException {
        Dao<SdMODiscardedPrivateDrive, Integer> dao = getDiscardedPrivateDriveDao(context);
        return dao.queryForAll();
    }



}
