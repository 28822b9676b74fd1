/*
 * Keeps a local SQLite copy of the organization (the company row, the departments in t_depart and
 * the membership links in t_depart_member) in step with the server, and answers organization
 * queries from it. Sync is incremental. Each diff request sends the version last stored through
 * VersionHelper, applies the returned rows, and then stores the server timestamp as the new
 * version. After every department batch, depart_path is rebuilt from the parent links, and the
 * subtree queries for staff, executive counts and paths rely on that column. Asynchronous lookups
 * run on the dispatcher's work handler, read the local tables first, and for single departments
 * and member lists fall back to the server. onInit registers a message router that schedules
 * delayed diffs, and onPrepareSyncData starts the three requests that onSyncDataCount counts.
 */
package cn.rongcloud.rce.lib;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import cn.rongcloud.rce.lib.config.EABConfig;
import cn.rongcloud.rce.lib.db.DbHelper;
import cn.rongcloud.rce.lib.db.VersionHelper;
import cn.rongcloud.rce.lib.db.adapter.SQLiteDatabase;
import cn.rongcloud.rce.lib.db.adapter.SQLiteStatement;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.message.UpdateStatusMessage;
import cn.rongcloud.rce.lib.model.CompanyInfo;
import cn.rongcloud.rce.lib.model.DepartmentInfo;
import cn.rongcloud.rce.lib.model.DepartmentMemberDetailInfo;
import cn.rongcloud.rce.lib.model.DepartmentMemberInfo;
import cn.rongcloud.rce.lib.model.DepartmentPathInfo;
import cn.rongcloud.rce.lib.model.DiffDepartmentMember;
import cn.rongcloud.rce.lib.model.SearchOrganizationInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.model.UserType;
import cn.rongcloud.rce.lib.model.internal.InternalDepartmentList;
import cn.rongcloud.rce.lib.model.internal.InternalDepartmentMemberListInfo;
import cn.rongcloud.rce.lib.model.internal.InternalDiffDepartmentMemberList;
import cn.rongcloud.rce.lib.net.HttpClientHelper;
import cn.rongcloud.rce.lib.utils.IAM;
import cn.rongcloud.rce.lib.utils.SearchUtils;

import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Singleton reached through getInstance. Every method gets the database, the HTTP client, the work
 * handler and the sync result handling from taskDispatcher, which is inherited from ITask. The
 * only mutable fields are the two pending runnables used by the update-message router.
 */
public class OrganizationTask extends ITask {

    /**
     * Log tag for the error and debug lines written by the sync callbacks.
     */
    private static final String TAG = "OrganizationTask";
    /**
     * Endpoint paths passed to HttpClientHelper.get. The ones containing %s are filled with
     * String.format before each request.
     */
    private static final String COMPANY_INFO = "/company";
    /**
     * %s takes the long version passed to diffDepartment, so version 1500 gives
     * "/departments/diff/1500".
     */
    private static final String DEPARTMENTS_DIFF = "/departments/diff/%s";
    /**
     * %s takes the department id asked for by getDepartmentInfoFromServer.
     */
    private static final String DEPARTMENTS_INFO = "/departments/%s";
    /**
     * %s takes the stored department member version, formatted the same way as the department diff
     * path.
     */
    private static final String DEPARTMENTS_MEMBER_DIFF = "/organization/diff/%s";
    private static final String DEPARTMENTS_TREE = "/departments/tree";
    /**
     * Used for DEPARTMENT_MEMBER_TYPE.ROOT. No id is inserted into it.
     */
    private static final String DEPARTMENTS_ROOT_MEMBERS = "/departments/root";
    /**
     * Used for DEPARTMENT_MEMBER_TYPE.DIRECT. %s takes the department id whose branches are
     * listed.
     */
    private static final String DEPARTMENTS_MEMBERS = "/departments/%s/branches";
    /**
     * The first %s takes the department id and the second the user uid, in that order.
     */
    private static final String DEPARTMENTS_MEMBER_DETAIL_INFO = "/departments/%s/members/%s";
    /**
     * Separator between department ids in depart_path. Every id is followed by it, including the
     * last, so a path always ends with it. The LIKE prefix queries depend on that: "A;;;B;;;%"
     * matches B and its descendants but not a sibling "A;;;B2;;;".
     */
    private static final String DEPARTMENT_PATH_SPLIT = ";;;";
    /**
     * The department diff that is currently waiting on the work handler, or null before the first
     * update message. It is kept so a newer message can remove it before posting its replacement.
     */
    private Runnable departmentRunnable;
    /**
     * Same role as departmentRunnable, but for the department member diff. The two are cancelled
     * and rescheduled independently.
     */
    private Runnable memberRunnable;

    /**
     * Private so that the only instance is the one created in SingleTonHolder.
     */
    private OrganizationTask() {
    }

    /**
     * Recomputes depart_path for every row of t_depart from the uid/parent_id links. Whatever path
     * was stored before is overwritten. An empty table leaves everything untouched.
     */
    private void buildAndSaveDepartTree() {
        // Only uid and parent_id are needed, because paths are built purely from the parent links
        // already stored in the table.
        Cursor cursor = taskDispatcher.getDbHelper().getReadableDatabase().rawQuery("SELECT uid, parent_id FROM t_depart", null);
        List<DepartmentMemberInfo> departmentMemberInfos = new ArrayList<>();
        while (cursor.moveToNext()) {
            DepartmentMemberInfo departmentMemberInfo = new DepartmentMemberInfo();
            departmentMemberInfo.setId(cursor.getString(0));
            departmentMemberInfo.setParentId(cursor.getString(1));
            departmentMemberInfos.add(departmentMemberInfo);
        }
        cursor.close();
        // With no departments there is nothing to link or update, and the UPDATE statement is
        // never compiled.
        if (departmentMemberInfos.isEmpty())
            return;
        // One node per row, in cursor order. The node list is both the linking work list and the
        // update order.
        List<DepartNode> departNodes = new ArrayList<>();
        for (DepartmentMemberInfo info : departmentMemberInfos) {
            DepartNode node = new DepartNode();
            node.departmentMemberInfo = info;
            departNodes.add(node);
        }
        // 构造树
        for (int i = 0; i < departNodes.size(); i++) {
            DepartNode from = departNodes.get(i);
            // Each pair of nodes is visited once, with j starting after i, and both directions of
            // the parent link are tested. n departments therefore cost n(n-1)/2 comparisons, for
            // example 499,500 for 1000 rows. A node is never compared with itself.
            for (int j = i + 1; j < departNodes.size(); j++) {
                DepartNode to = departNodes.get(j);
                if (from.departmentMemberInfo.getId().equals(to.departmentMemberInfo.getParentId())) {
                    to.parent = from;
                    if (from.children == null) {
                        from.children = new ArrayList<>();
                    }
                    from.children.add(to);
                }
                // Handles a parent that appears later in the cursor than its child, which the
                // check above cannot catch because it only links `from` as the parent.
                if (to.departmentMemberInfo.getId().equals(from.departmentMemberInfo.getParentId())) {
                    from.parent = to;
                    if (to.children == null) {
                        to.children = new ArrayList<>();
                    }
                    to.children.add(from);
                }
            }
        }
        // Compiled once and reused for every node. Bindings are cleared before each use so no
        // value carries over. When called from diffDepartment, these updates run inside that
        // method's open transaction.
        SQLiteStatement updateStatement = taskDispatcher.getDbHelper().getWritableDatabase().compileStatement("UPDATE t_depart SET depart_path = ? WHERE uid = ?");
        List<String> departPathIds = new ArrayList<>();
        for (DepartNode node : departNodes) {
            // The reused list collects ids from the node itself up to its topmost ancestor, so it
            // holds them in leaf-to-root order.
            departPathIds.clear();
            departPathIds.add(node.departmentMemberInfo.getId());
            DepartNode current = node;
            // Climbs parent links until a node without a parent is reached. The walk depends on
            // the parent links forming no cycle.
            while (current.parent != null) {
                departPathIds.add(current.parent.departmentMemberInfo.getId());
                current = current.parent;
            }
            // Starts empty for each node. A department with no parent in the table ends up with
            // just its own id and the separator, for example "A;;;".
            String path = "";
            // Walks the collected ids back from the root, so for root A, child B and grandchild C
            // the path stored for C is "A;;;B;;;C;;;". A node whose parent_id is not in t_depart
            // stops the chain, and its path starts at itself.
            for (int i = departPathIds.size() - 1; i >= 0; i--) {
                String id = departPathIds.get(i);
                path += id + DEPARTMENT_PATH_SPLIT;
            }
            // Clearing prevents the previous node's path or uid from being reused if a bind were
            // skipped.
            updateStatement.clearBindings();
            updateStatement.bindString(1, path);
            updateStatement.bindString(2, node.departmentMemberInfo.getId());
            // Each node gets its own UPDATE keyed by uid. Every row read at the start is rewritten
            // once.
            updateStatement.executeUpdateDelete();
        }
        // Released after the last node. Nothing is closed on the early return, because nothing was
        // compiled there.
        updateStatement.close();
    }

    /**
     * Reads columns by name, so the cursor must include every column listed here.
     */
    private DepartmentInfo cursor2DepartmentInfo(Cursor cursor) {
        // Maps the nine named columns of the current row. member_count and the extra columns are
        // not read here, even if the cursor contains them.
        DepartmentInfo departmentInfo = new DepartmentInfo();
        departmentInfo.setId(cursor.getString(cursor.getColumnIndex("uid")));
        departmentInfo.setName(cursor.getString(cursor.getColumnIndex("name")));
        departmentInfo.setParentId(cursor.getString(cursor.getColumnIndex("parent_id")));
        departmentInfo.setCreateDt(cursor.getLong(cursor.getColumnIndex("create_dt")));
        departmentInfo.setUpdateDt(cursor.getLong(cursor.getColumnIndex("update_dt")));
        departmentInfo.setManagerId(cursor.getString(cursor.getColumnIndex("manager_id")));
        departmentInfo.setDepartPath(cursor.getString(cursor.getColumnIndex("depart_path")));
        departmentInfo.setFullName(cursor.getString(cursor.getColumnIndex("full_name")));
        departmentInfo.setCompanyId(cursor.getString(cursor.getColumnIndex("company_id")));
        return departmentInfo;
    }

    /**
     * Requests the department changes for the given version, passes the list to the caller,
     * applies it locally and records the new version. callback may be null. onFail only forwards
     * the error, so on failure the stored version stays as it was.
     */
    private void diffDepartment(long version, final Callback<List<DepartmentInfo>> callback) {
        // The long version is formatted with %s, for example version 0 gives
        // "/departments/diff/0".
        String api = String.format(DEPARTMENTS_DIFF, version);
        taskDispatcher.getHttpClientHelper().get(api, new HttpClientHelper.Callback<InternalDepartmentList>() {
            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null)
                    callback.onFail(errorCode);
            }

            @Override
            public void onSuccess(InternalDepartmentList data) {
                // May be null. In that case the caller receives null and the local write is
                // skipped.
                List<DepartmentInfo> departmentList = data.getData();
                if (callback != null)
                    callback.onSuccess(departmentList);
                if (departmentList != null && departmentList.size() > 0)
                    diffDepartment(departmentList);
                // The callback runs before the local write. The version advances only after the
                // write returns, so if the write throws, the next sync asks again from the old
                // version. An empty diff still advances the version to the server timestamp.
                VersionHelper.setVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.DEPARTMENT, data.getTimestamp());
            }
        });
    }

    /**
     * Applies one batch of department changes and then rebuilds every depart_path, all inside a
     * single transaction. If any step throws, setTransactionSuccessful is skipped and
     * endTransaction still runs from the finally block.
     */
    private void diffDepartment(List<DepartmentInfo> departmentList) {
        SQLiteDatabase database = taskDispatcher.getDbHelper().getWritableDatabase();
        // INSERT OR REPLACE overwrites the whole row that conflicts on a unique key. Columns not
        // listed here do not keep their old values in a replaced row.
        SQLiteStatement insertStatement =
                database.compileStatement("INSERT OR REPLACE INTO t_depart (uid, name, parent_id, manager_id, portrait_url, depart_path, full_name, company_id, member_count, create_dt, update_dt, version, int_p1, int_p2, vchar_p3, name_pinyin_initial, name_pinyin_full)  VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        // A deletion removes only the department row. Its t_depart_member links are left to the
        // member diff.
        SQLiteStatement deleteStatement =
                database.compileStatement("DELETE FROM t_depart WHERE uid = ?");
        database.beginTransaction();
        try {
        // Entries are applied in list order, so if one uid appears as a delete followed by an
        // insert, the row exists afterwards, and the reverse order removes it.
        for (DepartmentInfo info : departmentList) {
            // State 2 removes the department. Any other state inserts or replaces the whole row.
            if (info.getState() == DepartmentInfo.SATE_DELETED) {
                deleteStatement.clearBindings();
                deleteStatement.bindString(1, info.getId());
                deleteStatement.executeUpdateDelete();
                continue;
            }
            insertStatement.clearBindings();
            insertStatement.bindString(1, info.getId());
            insertStatement.bindString(2, info.getName());
            // An empty parent id is stored as "0" so parent_id is never empty.
            insertStatement.bindString(3, TextUtils.isEmpty(info.getParentId()) ? "0" : info.getParentId());
            insertStatement.bindString(4, info.getManagerId());
            insertStatement.bindString(5, info.getPortraitUrl());
            // The server's path is stored here, but buildAndSaveDepartTree at the end of the batch
            // overwrites it for every row.
            insertStatement.bindString(6, info.getDepartPath());
            insertStatement.bindString(7, info.getFullName());
            insertStatement.bindString(8, info.getCompanyId());
            insertStatement.bindLong(9, info.getMemberCount());
            insertStatement.bindLong(10, info.getCreateDt());
            insertStatement.bindLong(11, info.getUpdateDt());
            insertStatement.bindLong(12, info.getVersion()); /* version */
            insertStatement.bindLong(13, info.getExtra1());
            insertStatement.bindLong(14, info.getExtra2());
            // clearBindings leaves slot 15 NULL, so an empty extra3 is stored as NULL rather than
            // "".
            if (!TextUtils.isEmpty(info.getExtra3()))
                insertStatement.bindString(15, info.getExtra3());
            // These two columns are what searchOrganizationFromDb matches by initials and by full
            // pinyin, so they are recomputed from the name on every write.
            insertStatement.bindString(16, SearchUtils.initialSearchableString(info.getName()));
            insertStatement.bindString(17, SearchUtils.fullSearchableString(info.getName()));
            insertStatement.executeInsert();
        }
        // The paths are rebuilt only after all inserts and deletes in the batch, so they reflect
        // the final parent links. This runs before the transaction is marked successful.
        buildAndSaveDepartTree();
        database.setTransactionSuccessful();
        } finally {
            // Statements are closed in the finally block so they are released whether or not the
            // batch committed.
            deleteStatement.close();
            insertStatement.close();
            database.endTransaction();
        }
    }

    /**
     * Same request pattern as the department diff, but against the member table and the
     * DEPARTMENT_MEMBER version. callback may be null, and a failure leaves the stored version
     * unchanged.
     */
    private void diffDepartmentMember(long version, final Callback<List<DiffDepartmentMember>> callback) {
        String api = String.format(DEPARTMENTS_MEMBER_DIFF, version);
        taskDispatcher.getHttpClientHelper().get(api, new HttpClientHelper.Callback<InternalDiffDepartmentMemberList>() {
            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null)
                    callback.onFail(errorCode);
            }

            @Override
            public void onSuccess(InternalDiffDepartmentMemberList data) {
                // May be null. The caller then receives null and nothing is written, but the
                // version still moves to the server timestamp.
                List<DiffDepartmentMember> list = data.getDeptMemberList();
                if (list != null && list.size() > 0)
                    diffDepartmentMembers(list);
                // The write and the version update happen before the callback, so by the time the
                // callback runs the table already holds the diff.
                VersionHelper.setVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.DEPARTMENT_MEMBER, data.getTimestamp());
                if (callback != null)
                    callback.onSuccess(list);
            }
        });
    }

    /**
     * Applies member link changes in one transaction. A row is identified by the member and
     * department pair, so a member can belong to several departments at once.
     */
    private void diffDepartmentMembers(List<DiffDepartmentMember> list) {
        SQLiteDatabase database = taskDispatcher.getDbHelper().getWritableDatabase();
        SQLiteStatement deleteStatement =
                database.compileStatement("DELETE FROM t_depart_member WHERE member_id = ? and depart_id = ?");
        SQLiteStatement insertStatement =
                database.compileStatement("INSERT OR REPLACE INTO t_depart_member (depart_id, type, member_id, dorder, create_dt, update_dt)  VALUES(?, ?, ?, ?, ?, ?)");
        // The statements are compiled before the transaction starts and closed before it is marked
        // successful. The commit happens in endTransaction.
        database.beginTransaction();
        for (int i = 0; i < list.size(); i++) {
            DiffDepartmentMember diffDeptMember = list.get(i);
            // A delete is keyed on the member and parent pair, so the same member stays listed
            // under its other departments.
            if (diffDeptMember.getMemberState().equals(DiffDepartmentMember.MemberState.DELETED)) {
                deleteStatement.clearBindings();
                deleteStatement.bindString(1, diffDeptMember.getMemberUid());
                deleteStatement.bindString(2, diffDeptMember.getParentUid());
                deleteStatement.executeUpdateDelete();
            } else {
                insertStatement.clearBindings();
                // A member with no parent uid is stored under "0", matching the department table.
                insertStatement.bindString(1, TextUtils.isEmpty(diffDeptMember.getParentUid()) ? "0" : diffDeptMember.getParentUid());
                // The numeric value of the member type is stored. getDepartmentMembersFromDb reads
                // it back and tests for TYPE_STAFF against the same value.
                insertStatement.bindLong(2, diffDeptMember.getMemberType().getValue());
                insertStatement.bindString(3, diffDeptMember.getMemberUid());
                // dorder is the sort key for member lists read by getDepartmentMembersFromDb.
                insertStatement.bindLong(4, diffDeptMember.getOrder());
                insertStatement.bindLong(5, diffDeptMember.getCreateDt());
                insertStatement.bindLong(6, diffDeptMember.getUpdateDt());
                insertStatement.executeInsert();
            }
        }
        insertStatement.close();
        deleteStatement.close();
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Fetches the company record, stores it, reports it, and records its version as
     * COMPANY_VERSION. callback may be null. A failure writes nothing.
     */
    private void getCompanyInfoFromServer(final Callback<CompanyInfo> callback) {
        taskDispatcher.getHttpClientHelper().get(COMPANY_INFO, new HttpClientHelper.Callback<CompanyInfo>() {
            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null)
                    callback.onFail(errorCode);
            }

            @Override
            public void onSuccess(CompanyInfo data) {
                // Runs before the callback, so the caller sees the stored row if it reads the
                // table from its onSuccess.
                saveCompanyInfoToDb(data);
                if (callback != null)
                    callback.onSuccess(data);
                // The company row is saved before the version is recorded.
                VersionHelper.setVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.COMPANY_VERSION, data.getVersion());
            }
        });
    }

    /**
     * Staff of a department and of every department below it, each with the name and path of the
     * department it directly belongs to. Values are read by position, so the SELECT list order
     * must match the getters below.
     */
    private List<StaffInfo> getDepartmentAllStaffFromDb(String departId) {
        String sql = "SELECT t_staff.uid,\n"
                + "       t_staff.email,\n"
                + "       t_staff.name,\n"
                + "       t_staff.mobile,\n"
                + "       t_staff.tel,\n"
                + "       t_staff.portrait_url,\n"
                + "       t_staff.depart_id,\n"
                + "       t_staff.duty,\n"
                + "       t_staff.version,\n"
                + "       depart_path,\n"
                + "       t_depart.name,\n"
                + "       t_staff.executive_level\n"
                + "FROM t_staff\n"
                + "LEFT JOIN t_depart ON t_staff.depart_id = t_depart.uid\n"
                + "WHERE depart_id IN\n"
                + "    (SELECT UID\n"
                + "     FROM t_depart\n"
                + "     WHERE depart_path LIKE\n"
                + "         (SELECT depart_path\n"
                + "          FROM t_depart\n"
                + "          WHERE UID = ? ) || '%')";
        // The LIKE pattern is the department's own path plus '%', so staff of the department and
        // of all its descendants are returned. For an unknown departId the subquery yields NULL
        // and the query returns no rows.
        Cursor cursor = taskDispatcher.getDbHelper().getReadableDatabase().rawQuery(sql, new String[]{departId});
        List<StaffInfo> staffInfoList = new ArrayList<>();
        while (cursor.moveToNext()) {
            StaffInfo staffInfo = new StaffInfo();
            staffInfo.setId(cursor.getString(0));
            staffInfo.setEmail(cursor.getString(1));
            staffInfo.setName(cursor.getString(2));
            staffInfo.setMobile(cursor.getString(3));
            staffInfo.setTel(cursor.getString(4));
            staffInfo.setPortraitUrl(cursor.getString(5));
            staffInfo.setDepartmentId(cursor.getString(6));
            staffInfo.setDuty(cursor.getString(7));
            // Column 8 is read as an int, not a long.
            staffInfo.setVersion(cursor.getInt(8));
            staffInfo.setDepartPath(cursor.getString(9));
            staffInfo.setDepartmentName(cursor.getString(10));
            // Only the value 1 counts as executive. Any other value, NULL included, gives false.
            staffInfo.setExecutive(cursor.getInt(11) == 1 ? true : false);
            staffInfoList.add(staffInfo);
        }
        cursor.close();
        return staffInfoList;
    }

    /**
     * Returns null when no department has this uid.
     */
    private DepartmentInfo getDepartmentInfoFromDb(String id) {
        // The uid is not selected because it is the query argument itself. It is set from id
        // below.
        Cursor departmentCursor = taskDispatcher.getDbHelper().getReadableDatabase().rawQuery("SELECT `name`, `parent_id`, `create_dt`, `update_dt`, `manager_id`, `depart_path`, `full_name`, `company_id`, `member_count`, `int_p1`, `int_p2`, `vchar_p3` FROM t_depart WHERE `uid` = ?", new String[]{id});
        DepartmentInfo departmentInfo = null;
        // Only the first matching row is used. With no match the method returns the initial null.
        if (departmentCursor.moveToFirst()) {
            departmentInfo = new DepartmentInfo();
            departmentInfo.setId(id);
            departmentInfo.setName(departmentCursor.getString(departmentCursor.getColumnIndex("name")));
            departmentInfo.setParentId(departmentCursor.getString(departmentCursor.getColumnIndex("parent_id")));
            departmentInfo.setCreateDt(departmentCursor.getLong(departmentCursor.getColumnIndex("create_dt")));
            departmentInfo.setUpdateDt(departmentCursor.getLong(departmentCursor.getColumnIndex("update_dt")));
            departmentInfo.setManagerId(departmentCursor.getString(departmentCursor.getColumnIndex("manager_id")));
            departmentInfo.setDepartPath(departmentCursor.getString(departmentCursor.getColumnIndex("depart_path")));
            departmentInfo.setFullName(departmentCursor.getString(departmentCursor.getColumnIndex("full_name")));
            departmentInfo.setCompanyId(departmentCursor.getString(departmentCursor.getColumnIndex("company_id")));
            departmentInfo.setMemberCount(departmentCursor.getInt(departmentCursor.getColumnIndex("member_count")));
            departmentInfo.setExtra1(departmentCursor.getInt(departmentCursor.getColumnIndex("int_p1")));
            departmentInfo.setExtra2(departmentCursor.getInt(departmentCursor.getColumnIndex("int_p2")));
            departmentInfo.setExtra3(departmentCursor.getString(departmentCursor.getColumnIndex("vchar_p3")));
        }
        departmentCursor.close();
        return departmentInfo;
    }

    /**
     * Fetches one department, saves it with saveDepartmentInfoToDb, then reports it. callback must
     * not be null. The saved row keeps the server's depart_path unchanged until the next
     * diffDepartment batch rebuilds paths.
     */
    private void getDepartmentInfoFromServer(String id, final SimpleResultCallback<DepartmentInfo> callback) {
        String api = String.format(DEPARTMENTS_INFO, id);
        taskDispatcher.getHttpClientHelper().get(api, new HttpClientHelper.Callback<DepartmentInfo>() {
            @Override
            public void onFail(RceErrorCode errorCode) {
                callback.onFail(errorCode);
            }

            @Override
            public void onSuccess(DepartmentInfo data) {
                saveDepartmentInfoToDb(data);
                callback.onSuccess(data);
            }
        });
    }

    /**
     * Batch lookup of departments by uid. Every id is bound as a query argument, so no id text is
     * placed into the SQL.
     */
    private List<DepartmentInfo> getDepartmentInfos(String[] ids) {
        if (ids == null || ids.length == 0)
            return null;
        // Returns null both for no ids and for no matching rows, never an empty list.
        List<DepartmentInfo> departmentInfos = null;
        String sql = "SELECT `uid`, `name`, `parent_id`, `create_dt`, `update_dt`, `manager_id`, `depart_path`, `full_name`, `company_id`, `member_count` FROM t_depart WHERE `uid` IN (";
        // One placeholder per id, for example three ids give "?,?,?".
        sql += TextUtils.join(",", Collections.nCopies(ids.length, "?"));
        sql += ")";
        // No ORDER BY is used, so rows come back in the order SQLite returns them, not in the
        // order of ids. Ids with no row are simply missing.
        Cursor cursor = taskDispatcher.getDbHelper().getReadableDatabase().rawQuery(sql, ids);
        if (cursor.moveToFirst()) {
            departmentInfos = new ArrayList<>();
            do {
                departmentInfos.add(cursor2DepartmentInfo(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return departmentInfos;
    }

    /**
     * Shared by the public member queries. On the work handler it reads the local page first and
     * asks the server only when that page is empty or null. filterType affects only the local
     * path. The server request uses type, offset and limit, and its result is not stored. callback
     * must not be null.
     */
    private void getDepartmentMembers(final String id, final int filterType, final DEPARTMENT_MEMBER_TYPE type,
                                      final int offset, final int limit, final SimpleResultCallback<List<DepartmentMemberInfo>> callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                List<DepartmentMemberInfo> list = getDepartmentMembersFromDb(id, filterType, offset, limit);
                if (list != null && list.size() != 0)
                    callback.onSuccess(list);
                else
                    getDepartmentMembersFromServer(id, type, offset, limit, callback);
            }
        });
    }

    /**
     * Reads one page of direct members of departId, joined with department or staff details. An
     * empty departId returns an empty list without querying. filterType bit 2 hides staff rejected
     * by IAM.granted and lowers sub-department counts. Bit 1 attaches executive counts instead.
     */
    private List<DepartmentMemberInfo> getDepartmentMembersFromDb(String departId, int filterType, int offset, int limit) {
        List<DepartmentMemberInfo> departmentMemberInfos = new ArrayList<>();
        if (!TextUtils.isEmpty(departId)) {
            // The CASE join gives each row a department. A row of type 1 joins the department
            // named by member_id, which is the member department itself. Any other type joins the
            // containing department. For staff rows, dname and parent_id therefore describe the
            // department the staff member is listed in.
            String sql = "SELECT type, member_id, parent_id, t_depart.portrait_url as dportrait_url, t_staff.portrait_url as sportrait_url"
                    + ", t_depart.member_count as member_count,"
                    + "t_depart.name as dname, t_staff.name as sname, t_staff.alias as salias, t_staff.executive_level as executive_level"
                    + ", t_depart_member.create_dt, t_depart_member.update_dt from t_depart_member "
                    + "left join t_depart on CASE \n"
                    + "                    WHEN t_depart_member.type = 1 THEN t_depart.uid = t_depart_member.member_id \n"
                    + "                    ELSE t_depart.uid = t_depart_member.depart_id \n"
                    + "          END  left join t_staff on t_staff.uid = t_depart_member.member_id "
                    + "where t_depart_member.depart_id = ? order by t_depart_member.dorder limit ? offset ? ";
            // limit and offset go in as strings in that order, matching "limit ? offset ?". The
            // public callers pass limit Integer.MAX_VALUE and offset 0, which returns every row.
            Cursor cursor =
                    taskDispatcher.getDbHelper().getReadableDatabase().rawQuery(sql, new String[]{departId, "" + limit, "" + offset});
            if (cursor.moveToFirst()) {
                // Sized to the cursor's row count. Staff filtered out at bit 2 leave the list
                // shorter than that count.
                departmentMemberInfos = new ArrayList<>(cursor.getCount());
                do {
                    DepartmentMemberInfo info = new DepartmentMemberInfo();
                    info.setId(cursor.getString(cursor.getColumnIndex("member_id")));
                    info.setParentId(cursor.getString(cursor.getColumnIndex("parent_id")));
                    info.setCreateDate(cursor.getLong(cursor.getColumnIndex("create_dt")));
                    info.setUpdateDate(cursor.getLong(cursor.getColumnIndex("update_dt")));
                    info.setMemberCount(cursor.getInt(cursor.getColumnIndex("member_count")));
                    info.setDepartmentName(cursor.getString(cursor.getColumnIndex("dname")));
                    int type = cursor.getInt(cursor.getColumnIndex("type"));
                    // The stored type is used as an index into values(), so MemberType ordinals
                    // must match the values written by diffDepartmentMembers.
                    info.setType(DepartmentMemberInfo.MemberType.values()[type]);
                    // Compared with getValue, the same number diffDepartmentMembers stores. Every
                    // row that is not staff takes the department branch below.
                    if (type == DepartmentMemberInfo.MemberType.TYPE_STAFF.getValue()) {
                        info.setName(cursor.getString(cursor.getColumnIndex("sname")));
                        info.setAlias(cursor.getString(cursor.getColumnIndex("salias")));
                        info.setPortraitUrl(cursor.getString(cursor.getColumnIndex("sportrait_url")));
                        info.setExecutive(cursor.getInt(cursor.getColumnIndex("executive_level")) == 1 ? true : false);
                        // Bit 2 of filterType drops staff rows that IAM.granted rejects. The
                        // member counts further down are reduced for the same filter.
                        if ((filterType & 2) != 0) {
                            // continue inside this do-while jumps to the moveToNext condition, so
                            // the rejected row is skipped and the loop goes on with the next row.
                            if (!IAM.granted(info.getId(), info.isExecutive()))
                                continue;
                        }
                    } else {
                        // Departments and the company use the name and portrait of the department
                        // joined by the CASE above.
                        info.setName(cursor.getString(cursor.getColumnIndex("dname")));
                        info.setPortraitUrl(cursor.getString(cursor.getColumnIndex("dportrait_url")));
                    }
                    departmentMemberInfos.add(info);
                } while (cursor.moveToNext());
            }
            cursor.close();
            // Counts are adjusted only when the current user is not an executive. Bit 2 takes
            // precedence: the subtree's non-friend executives are subtracted from member_count.
            // With only bit 1, the count is kept and the executive count is attached instead.
            if (!CacheTask.getInstance().getMyStaffInfo().isExecutive() && departmentMemberInfos != null) {
                for (DepartmentMemberInfo departInfo : departmentMemberInfos) {
                    if (departInfo.getType().equals(DepartmentMemberInfo.MemberType.TYPE_DEPARTMENT)
                            || departInfo.getType().equals(DepartmentMemberInfo.MemberType.TYPE_COMPANY)) {
                        // Departments with a count of zero or less skip the executive query. Each
                        // remaining department runs one getExecutiveCnt query.
                        if (departInfo.getMemberCount() > 0) {
                            int executiveCnt = getExecutiveCnt(departInfo.getId());
                            if ((filterType & 2) != 0) {
                                departInfo.setMemberCount(departInfo.getMemberCount() - executiveCnt);
                            } else if ((filterType & 1) != 0) {
                                departInfo.setExecutiveCount(executiveCnt);
                            }
                        }
                    }
                }
            }
        }
        return departmentMemberInfos;
    }

    /**
     * Server fallback for member lists. The result is handed straight to the callback and never
     * written to the local tables.
     */
    private void getDepartmentMembersFromServer(String id, DEPARTMENT_MEMBER_TYPE type,
                                                int offset, int limit, final SimpleResultCallback<List<DepartmentMemberInfo>> callback) {
        // ROOT ignores id and lists the company root. DIRECT lists the branches of id.
        String api = DEPARTMENTS_ROOT_MEMBERS;
        switch (type) {
            case ROOT:
                api = DEPARTMENTS_ROOT_MEMBERS;
                break;
            case DIRECT:
                api = String.format(DEPARTMENTS_MEMBERS, id);
                break;
        }
        Map<String, String> params = new HashMap<>();
        // Sent as query parameters. Integer.MAX_VALUE becomes "2147483647".
        params.put("offset", "" + offset);
        params.put("limit", "" + limit);
        taskDispatcher.getHttpClientHelper().get(api, params, new HttpClientHelper.Callback<InternalDepartmentMemberListInfo>() {
            @Override
            public void onFail(RceErrorCode errorCode) {
                callback.onFail(errorCode);
            }

            @Override
            public void onSuccess(InternalDepartmentMemberListInfo data) {
                // When the response body is null the callback is not invoked.
                if (data != null)
                    callback.onSuccess(data.getData());
            }
        });
    }

    /**
     * 获取部门下非好友的高管数量
     */
    private int getExecutiveCnt(String departId) {
        // Executives who are friends of the current user are excluded, so they are not counted.
        // With a null or empty friend list, every executive in the subtree is counted.
        List<String> csIds = FriendTask.getInstance().getFriendIdList();
        String sql = "SELECT t_staff.uid\n"
                + "FROM t_staff\n"
                + "LEFT JOIN t_depart ON t_staff.depart_id = t_depart.uid\n"
                + "WHERE depart_id IN\n"
                + "    (SELECT UID\n"
                + "     FROM t_depart\n"
                + "     WHERE depart_path LIKE\n"
                + "         (SELECT depart_path\n"
                + "          FROM t_depart\n"
                + "          WHERE UID = ? ) || '%')\n"
                + "and executive_level = 1 ";

        if (csIds != null && csIds.size() > 0) {
            String conditions = " AND t_staff.uid not IN (";
            for (int i = 0; i < csIds.size(); i++) {
                // Friend ids are placed into the SQL text itself, with each single quote doubled,
                // so the id a'b becomes 'a''b'. departId stays a bound argument.
                String id = String.valueOf(csIds.get(i)).replace("'", "''");
                // Every id except the last is followed by a comma, so three ids give "'x', 'y',
                // 'z' ".
                if (i != csIds.size() - 1) {
                    conditions += "'" + id + "', ";
                } else {
                    conditions += "'" + id + "' ";
                }
            }
            conditions += " )";
            sql += conditions;
        }
        Cursor cursor = taskDispatcher.getDbHelper().getReadableDatabase().rawQuery(sql,
                new String[]{departId});
        // The result is the row count of the query, so one row per matching staff member is
        // counted.
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Returns the one instance held by SingleTonHolder.
     */
    public static OrganizationTask getInstance() {
        return SingleTonHolder.sIns;
    }

    /**
     * Every uid in t_company. Callers use the first one as the root department id.
     */
    private List<String> getRootDeptId() {
        // Order follows the rows as SQLite returns them, because the query has no ORDER BY. An
        // empty table gives an empty list.
        List<String> rootIds = new ArrayList<>();
        String sql = "SELECT uid FROM t_company";
        Cursor cursor = taskDispatcher.getDbHelper().getWritableDatabase().rawQuery(sql, null);
        while (cursor.moveToNext()) {
            rootIds.add(cursor.getString(cursor.getColumnIndex("uid")));
        }
        cursor.close();
        return rootIds;
    }

    /**
     * Stores the company row. The cursor is used only to test whether the row with the fixed uid
     * exists, and it is closed after the write.
     */
    private void saveCompanyInfoToDb(CompanyInfo info) {
        SQLiteDatabase database = taskDispatcher.getDbHelper().getWritableDatabase();
        // If a row with the fixed uid in this query exists, only its uid is replaced by the server
        // id and every other column is left as it was. Otherwise the full company row is inserted.
        Cursor cursor = database.rawQuery("SELECT * FROM t_company where uid = 'rongcloud';",
                null);
        if (cursor.moveToNext()) {
            database.beginTransaction();
            SQLiteStatement updateStatment =
                    database.compileStatement("UPDATE t_company SET uid = ? where uid = 'rongcloud'");
            // Moves the existing row to the server's company id. Name, version and the other
            // columns keep their stored values.
            updateStatment.bindString(1, info.getId());
            updateStatment.executeUpdateDelete();
            updateStatment.close();
            database.setTransactionSuccessful();
            database.endTransaction();
        } else {
            database.beginTransaction();
            // INSERT OR REPLACE, so an existing row that conflicts on a unique key with this id is
            // replaced as a whole.
            SQLiteStatement statement =
                    database.compileStatement("INSERT OR REPLACE INTO t_company (uid, name, full_name, address, version, portrait_url, email, phone, member_count, group_id, group_manager_id, level, hidden, int_p1, int_p2, vchar_p3)  VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            statement.bindString(1, info.getId());
            statement.bindString(2, info.getName());
            statement.bindString(3, info.getFullName());
            // Optional text fields are bound only when non-empty, so empty values are stored as
            // NULL.
            if (!TextUtils.isEmpty(info.getAddress()))
                statement.bindString(4, info.getAddress());
            statement.bindLong(5, info.getVersion());
            if (!TextUtils.isEmpty(info.getPortraitUrl()))
                statement.bindString(6, info.getPortraitUrl());
            if (!TextUtils.isEmpty(info.getEmail()))
                statement.bindString(7, info.getEmail());
            if (!TextUtils.isEmpty(info.getPhone()))
                statement.bindString(8, info.getPhone());
            statement.bindLong(9, info.getMemberCount());
            if (!TextUtils.isEmpty(info.getGroupId()))
                statement.bindString(10, info.getGroupId());
            if (!TextUtils.isEmpty(info.getGroupManagerId()))
                statement.bindString(11, info.getGroupManagerId());
            // level, hidden and the two int extras are always bound, so they are never left NULL.
            statement.bindLong(12, info.getLevel());
            statement.bindLong(13, info.getHidden());
            statement.bindLong(14, info.getExtra1());
            statement.bindLong(15, info.getExtra2());
            if (!TextUtils.isEmpty(info.getExtra3()))
                statement.bindString(16, info.getExtra3());
            statement.executeInsert();
            statement.close();
            database.setTransactionSuccessful();
            database.endTransaction();
        }
        cursor.close();
    }

    /**
     * Writes a single department as received, depart_path included. The tree is not rebuilt here
     * and the version column is not set.
     */
    private void saveDepartmentInfoToDb(DepartmentInfo info) {
        // Stores one department as a single-statement transaction. Unlike the diff batch, the
        // version column is not written, so it keeps its column default on insert or replace.
        SQLiteDatabase database = taskDispatcher.getDbHelper().getWritableDatabase();
        database.beginTransaction();
        SQLiteStatement statement = database.compileStatement("INSERT OR REPLACE INTO t_depart (uid, name, parent_id, manager_id, portrait_url, depart_path, full_name, company_id, member_count, create_dt, update_dt, int_p1, int_p2, vchar_p3, name_pinyin_initial, name_pinyin_full)  VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        statement.bindString(1, info.getId());
        statement.bindString(2, info.getName());
        // The same "0" rule as diffDepartment, so lookups by parent id treat single saves and diff
        // batches alike.
        statement.bindString(3, TextUtils.isEmpty(info.getParentId()) ? "0" : info.getParentId());
        statement.bindString(4, info.getManagerId());
        statement.bindString(5, info.getPortraitUrl());
        statement.bindString(6, info.getDepartPath());
        statement.bindString(7, info.getFullName());
        statement.bindString(8, info.getCompanyId());
        statement.bindLong(9, info.getMemberCount());
        statement.bindLong(10, info.getCreateDt());
        statement.bindLong(11, info.getUpdateDt());
        statement.bindLong(12, info.getExtra1());
        statement.bindLong(13, info.getExtra2());
        if (!TextUtils.isEmpty(info.getExtra3()))
            statement.bindString(14, info.getExtra3());
        statement.bindString(15, SearchUtils.initialSearchableString(info.getName()));
        statement.bindString(16, SearchUtils.fullSearchableString(info.getName()));
        statement.executeInsert();
        statement.close();
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Finds departments whose name, pinyin initials or full pinyin contain the search value.
     * Results carry member count, portrait and the position of the match in the name for
     * highlighting.
     */
    private List<SearchOrganizationInfo> searchOrganizationFromDb(String searchValue) {
        List<SearchOrganizationInfo> list = new ArrayList<>();
        if (TextUtils.isEmpty(searchValue))
            return list;
        // The escaped value is used in the LIKE patterns with '/' as escape character. If nothing
        // is left after escaping, the result is empty.
        String sanitizedSearchValue = DbHelper.sqliteEscape(searchValue);
        if (TextUtils.isEmpty(sanitizedSearchValue))
            return list;
        // Results are ordered by full pinyin with '|' removed, with uid as a tie-breaker so equal
        // names come back in a fixed order.
        String sql = "SELECT t_depart.uid, t_depart.name, t_depart.member_count, t_depart.portrait_url, REPLACE(t_depart.name_pinyin_full,'|','') as full FROM t_depart"
                + " WHERE (t_depart.name LIKE ? ESCAPE '/' OR t_depart.name_pinyin_initial LIKE ? ESCAPE '/' OR t_depart.name_pinyin_full LIKE ? ESCAPE '/')"
                + " ORDER BY full ASC, t_depart.uid ASC";
        // The first two patterns are plain substring matches on name and initials. The third
        // requires a '$' right before the value in name_pinyin_full. Where '$' appears in that
        // column is decided by SearchUtils.fullSearchableString.
        String[] args = new String[]{
                "%" + sanitizedSearchValue + "%",
                "%" + sanitizedSearchValue + "%",
                "%$" + sanitizedSearchValue + "%"};
        Cursor cursor = taskDispatcher.getDbHelper().getReadableDatabase().rawQuery(sql, args);
        while (cursor.moveToNext()) {
            SearchOrganizationInfo info = new SearchOrganizationInfo();
            info.setId(cursor.getString(0));
            String name = cursor.getString(1);
            info.setName(name);
            // Column 2 is member_count, so the count shown is the stored department size, without
            // the executive adjustments of the member queries.
            info.setCount(cursor.getInt(2));
            info.setPortraitUrl(cursor.getString(3));
            if (name != null) {
                // The highlight range is computed on the raw search value, not the escaped one.
                SearchUtils.Range range = SearchUtils.rangeOfKeyword(name, searchValue);
                if (range != null) {
                    info.setNameMatchStart(range.getStart());
                    // The stored end is one past the range end: a range of 2..3 gives start 2 and
                    // end 4.
                    info.setNameMatchEnd(range.getEnd() + 1);
                }
            }
            list.add(info);
        }
        cursor.close();
        return list;
    }

    /**
     * Local read only, run on the work handler. The callback receives null when no company row is
     * stored. A null callback is allowed.
     */
    public void getCompanyInfo(final SimpleResultCallback<CompanyInfo> callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                CompanyInfo info = getCompanyInfoFromDb();
                if (callback != null)
                    callback.onSuccess(info);
            }
        });
    }

    /**
     * Reads only the first company row. Returns null when the table is empty.
     */
    public CompanyInfo getCompanyInfoFromDb() {
        // Runs on the calling thread. getCompanyInfo wraps it for asynchronous use.
        CompanyInfo companyInfo = null;
        Cursor companyCursor = taskDispatcher.getDbHelper().getReadableDatabase().rawQuery("SELECT uid, name, full_name, address, version, portrait_url, email, phone, member_count, group_id, group_manager_id, level, hidden, int_p1, int_p2, vchar_p3  FROM t_company", null);
        if (companyCursor.moveToFirst()) {
            companyInfo = new CompanyInfo();
            companyInfo.setId(companyCursor.getString(companyCursor.getColumnIndex("uid")));
            companyInfo.setName(companyCursor.getString(companyCursor.getColumnIndex("name")));
            companyInfo.setFullName(companyCursor.getString(companyCursor.getColumnIndex("full_name")));
            companyInfo.setAddress(companyCursor.getString(companyCursor.getColumnIndex("address")));
            companyInfo.setVersion(companyCursor.getInt(companyCursor.getColumnIndex("version")));
            companyInfo.setPortraitUrl(companyCursor.getString(companyCursor.getColumnIndex("portrait_url")));
            companyInfo.setEmail(companyCursor.getString(companyCursor.getColumnIndex("email")));
            companyInfo.setPhone(companyCursor.getString(companyCursor.getColumnIndex("phone")));
            companyInfo.setMemberCount(companyCursor.getInt(companyCursor.getColumnIndex("member_count")));
            companyInfo.setGroupId(companyCursor.getString(companyCursor.getColumnIndex("group_id")));
            companyInfo.setGroupManagerId(companyCursor.getString(companyCursor.getColumnIndex("group_manager_id")));
            companyInfo.setLevel(companyCursor.getInt(companyCursor.getColumnIndex("level")));
            companyInfo.setHidden(companyCursor.getInt(companyCursor.getColumnIndex("hidden")));
            companyInfo.setExtra1(companyCursor.getInt(companyCursor.getColumnIndex("int_p1")));
            companyInfo.setExtra2(companyCursor.getInt(companyCursor.getColumnIndex("int_p2")));
            companyInfo.setExtra3(companyCursor.getString(companyCursor.getColumnIndex("vchar_p3")));
        }
        companyCursor.close();
        return companyInfo;
    }

    public void getCompanyMembers(int filterType, SimpleResultCallback<List<DepartmentMemberInfo>> callback) {
        // The root id is looked up on the calling thread. With no company row the callback fails
        // with COMPANY_NOT_FOUND.
        if (getRootDeptId().size() > 0) {
            // getRootDeptId queries the table a second time here. The first company uid is used as
            // the root department, and ROOT makes the server fallback use the root endpoint.
            getDepartmentMembers(getRootDeptId().get(0), filterType, DEPARTMENT_MEMBER_TYPE.ROOT, 0, Integer.MAX_VALUE, callback);
        } else {
            callback.onFail(RceErrorCode.COMPANY_NOT_FOUND);
        }
    }

    /**
     * Same as the overload above with filterType 0: no staff are hidden and no counts are changed.
     */
    public void getCompanyMembers(SimpleResultCallback<List<DepartmentMemberInfo>> callback) {
        if (getRootDeptId().size() > 0) {
            getDepartmentMembers(getRootDeptId().get(0), 0, DEPARTMENT_MEMBER_TYPE.ROOT, 0, Integer.MAX_VALUE, callback);
        } else {
            callback.onFail(RceErrorCode.COMPANY_NOT_FOUND);
        }
    }

    /**
     * Local data only, with no server fallback. An unknown department gives an empty list.
     * callback must not be null.
     */
    public void getDepartmentAllStaffs(final String departId, final SimpleResultCallback<List<StaffInfo>> callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                List<StaffInfo> list = getDepartmentAllStaffFromDb(departId);
                callback.onSuccess(list);
            }
        });
    }

    /**
     * Answers from the local table when the department exists there. Otherwise it fetches from the
     * server and stores the result.
     */
    public void getDepartmentInfo(final String id, final SimpleResultCallback<DepartmentInfo> callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                DepartmentInfo departmentInfo = getDepartmentInfoFromDb(id);
                if (departmentInfo != null)
                    callback.onSuccess(departmentInfo);
                else
                    getDepartmentInfoFromServer(id, callback);
            }
        });
    }

    /**
     * DIRECT lists the branches of id itself. An empty local result falls back to the branches
     * endpoint for id.
     */
    public void getDepartmentMembers(String id, int filterType, SimpleResultCallback<List<DepartmentMemberInfo>> callback) {
        getDepartmentMembers(id, filterType, DEPARTMENT_MEMBER_TYPE.DIRECT, 0, Integer.MAX_VALUE, callback);
    }

    /**
     * filterType 0, so no staff filtering and no count changes.
     */
    public void getDepartmentMembers(String id, SimpleResultCallback<List<DepartmentMemberInfo>> callback) {
        getDepartmentMembers(id, 0, DEPARTMENT_MEMBER_TYPE.DIRECT, 0, Integer.MAX_VALUE, callback);
    }

    /**
     * Runs synchronously on the calling thread. Returns an empty list when the department is
     * unknown or has no stored path.
     */
    public List<DepartmentPathInfo> getDepartmentPath(String departmentId) {
        // The list starts empty and stays empty unless the department row holds a non-empty path.
        List<DepartmentPathInfo> list = new ArrayList<>();
        SQLiteDatabase database = taskDispatcher.getDbHelper().getReadableDatabase();
        String sql = "SELECT depart_path FROM t_depart WHERE uid = ? ";
        Cursor cursor = database.rawQuery(sql, new String[]{departmentId});
        if (cursor.moveToFirst()) {
            String departPath = cursor.getString(0);
            if (!TextUtils.isEmpty(departPath)) {
                // String.split drops trailing empty strings, so "A;;;B;;;C;;;" gives [A, B, C].
                String[] departIds = departPath.split(DEPARTMENT_PATH_SPLIT);
                // Path ids are placed into the SQL text with single quotes doubled, as in
                // getExecutiveCnt, instead of being bound.
                sql = "SELECT uid, name FROM t_depart WHERE uid IN ( ";
                for (int i = 0; i < departIds.length; i++) {
                    String escapedId = departIds[i].replace("'", "''");
                    if (i != departIds.length - 1) {
                        sql += "'" + escapedId + "', ";
                    } else {
                        sql += "'" + escapedId + "'";
                    }
                }
                sql += ")";
                // Earlier path entries get larger CASE values: A 3, B 2, C 1. The ascending sort
                // therefore returns C, B, A, and the reverse below turns that into root-first
                // order A, B, C. Ids with no row in t_depart are simply absent from the result.
                sql += " ORDER BY CASE uid \n";
                for (int i = 0; i < departIds.length; i++) {
                    sql += "WHEN '" + departIds[i].replace("'", "''") + "' THEN " + (departIds.length - i) + '\n';
                }
                sql += "END";
                // The second query gets no arguments because every id is already in the SQL text.
                Cursor pathCursor = database.rawQuery(sql, null);
                while (pathCursor.moveToNext()) {
                    DepartmentPathInfo info = new DepartmentPathInfo();
                    info.setDepartmentId(pathCursor.getString(0));
                    info.setDepartmentName(pathCursor.getString(1));
                    list.add(info);
                }
                Collections.reverse(list);
                pathCursor.close();
            }
        }
        cursor.close();
        return list;
    }

    public void getDepartmentPath(final String departmentId, final SimpleResultCallback<List<DepartmentPathInfo>> callback) {
        // With no callback nothing is done. An empty id fails with ARGUMENT_ERROR and no query is
        // run.
        if (callback == null)
            return;
        if (TextUtils.isEmpty(departmentId)) {
            callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            return;
        }
        // The lookup runs on the work handler. Its result, possibly an empty list, always goes to
        // onSuccess.
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                List<DepartmentPathInfo> list = getDepartmentPath(departmentId);
                callback.onSuccess(list);
            }
        });
    }

    /**
     * Always asks the server. Nothing is cached locally and the callback must not be null.
     */
    public void getDepartmentUserMemberDetailInfo(String departmentId, String uid, final SimpleResultCallback<DepartmentMemberDetailInfo> callback) {
        // Formatted in argument order, department first and user uid second, for example
        // "/departments/d1/members/u1".
        String api = String.format(DEPARTMENTS_MEMBER_DETAIL_INFO, departmentId, uid);
        taskDispatcher.getHttpClientHelper().get(api,
                new HttpClientHelper.Callback<DepartmentMemberDetailInfo>() {
                    @Override
                    public void onFail(RceErrorCode errorCode) {
                        callback.onFail(errorCode);
                    }

                    @Override
                    public void onSuccess(DepartmentMemberDetailInfo data) {
                        callback.onSuccess(data);
                    }
                }
        );
    }

    /**
     * The staff row is read on the calling thread. A missing staff row or department id fails with
     * ARGUMENT_ERROR.
     */
    public void getStaffDepartmentPath(String staffId, SimpleResultCallback<List<DepartmentPathInfo>> callback) {
        if (callback == null)
            return;
        // Staff lookup delegated to UserTask on the current thread. The path query itself is then
        // posted by the callback overload.
        StaffInfo info = UserTask.getInstance().getStaffInfoFromDB(staffId);
        if (info != null && info.getDepartmentId() != null)
            getDepartmentPath(info.getDepartmentId(), callback);
        else
            callback.onFail(RceErrorCode.ARGUMENT_ERROR);
    }

    @Override
    protected void onInit(Context context, EABConfig eabConfig, TaskDispatcher dispatcher) {
        super.onInit(context, eabConfig, dispatcher);
        // Registered on every onInit call. The router sees each incoming message and returns true
        // to consume it.
        IMTask.getInstance().addMessageRouter(new IMTask.MessageRouter() {
            @Override
            public boolean onReceived(Message message, int left) {
                boolean intercept = false;
                // Only UpdateStatusMessage content is handled. Any other message returns false and
                // is passed on.
                if (message.getContent() instanceof UpdateStatusMessage) {
                    UpdateStatusMessage updateStatusMessage = (UpdateStatusMessage) message.getContent();
                    // Only Depart_Member_Updated schedules diffs. It can schedule the department
                    // diff, the member diff, both, or neither.
                    if (updateStatusMessage.getCommandType() == UpdateStatusMessage.CommandType.Depart_Member_Updated) {
                        // The upper bound of the random delay in seconds. Delays fall in 0..299 s,
                        // for example 120 becomes 120000 ms in postDelayed.
                        int interval = 300;
                        Random random = new Random();
                        // One random delay from 0 to 299 is drawn per message and shared by both
                        // diffs that message schedules.
                        interval = random.nextInt(interval);
                        // The version is read when the message arrives and captured by the
                        // runnable. A diff is scheduled only when the local version is older than
                        // the message's sent time.
                        final long departmentVersion = VersionHelper.getVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.DEPARTMENT);
                        if (departmentVersion < message.getSentTime()) {
                            // A pending diff is cancelled and rescheduled, so a burst of update
                            // messages leads to one request, made after the last message's delay.
                            if (departmentRunnable != null)
                                taskDispatcher.getWorkHandler().removeCallbacks(departmentRunnable);
                            departmentRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    // Uses the version captured when the message arrived, not the
                                    // one stored when the runnable runs. A diff that finished in
                                    // between is therefore requested again from the older version.
                                    diffDepartment(departmentVersion, new Callback<List<DepartmentInfo>>() {
                                        @Override
                                        public void onFail(RceErrorCode errorCode) {
                                            RceLog.e(TAG, "diffDepartment failed errorCode : " + errorCode.getValue());
                                        }

                                        @Override
                                        public void onSuccess(List<DepartmentInfo> data) {

                                        }
                                    });
                                }
                            };
                            // Seconds are converted to milliseconds, so a delay of 45 posts the
                            // runnable 45000 ms later on the work handler.
                            taskDispatcher.getWorkHandler().postDelayed(departmentRunnable, interval * 1000);
                        }
                        // Read and compared separately from the department version, so either
                        // table can be behind while the other is current.
                        final long departmentMemberVersion = VersionHelper.getVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.DEPARTMENT_MEMBER);
                        if (departmentMemberVersion < message.getSentTime()) {
                            if (memberRunnable != null)
                                taskDispatcher.getWorkHandler().removeCallbacks(memberRunnable);
                            memberRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    diffDepartmentMember(departmentMemberVersion, new Callback<List<DiffDepartmentMember>>() {
                                        @Override
                                        public void onFail(RceErrorCode errorCode) {
                                            RceLog.e(TAG, "diffDepartmentMember failed errorCode : " + errorCode.getValue());
                                        }

                                        @Override
                                        public void onSuccess(List<DiffDepartmentMember> data) {

                                        }
                                    });
                                }
                            };
                            // Uses the same delay as the department diff drawn above for this
                            // message.
                            taskDispatcher.getWorkHandler().postDelayed(memberRunnable, interval * 1000);
                        }
                    }
                    // Every UpdateStatusMessage is intercepted, whatever its command type.
                    intercept = true;
                }
                // True for every UpdateStatusMessage, whether or not any diff was scheduled.
                return intercept;
            }
        });
    }

    @Override
    protected void onLogout() {
        // Only delegates to ITask. The fields of this class are not touched here.
        super.onLogout();
    }

    @Override
    protected void onPrepareSyncData(UserType userType, final SyncDataResultCallback callback) {
        // All three versions are read before any request starts. Each completion reports the
        // version it started from to handleSyncResult.
        final long departVersion = VersionHelper.getVersion(
                taskDispatcher.getDbHelper(), VersionHelper.ServiceType.DEPARTMENT);
        final long departMemberVersion = VersionHelper.getVersion(
                taskDispatcher.getDbHelper(), VersionHelper.ServiceType.DEPARTMENT_MEMBER);
        final long companyVersion = VersionHelper.getVersion(
                taskDispatcher.getDbHelper(), VersionHelper.ServiceType.COMPANY_VERSION);
        // The three requests start back to back without waiting for each other. Each of their
        // success and failure paths calls handleSyncResult, matching the count of 3 from
        // onSyncDataCount. userType is not read here.
        diffDepartment(departVersion, new Callback<List<DepartmentInfo>>() {
            @Override
            public void onFail(RceErrorCode errorCode) {
                taskDispatcher.handleSyncResult(callback,
                        OrganizationTask.this, departVersion, errorCode);
            }

            @Override
            public void onSuccess(List<DepartmentInfo> data) {
                // data can be null when the server sent no list, which is logged as size 0.
                RceLog.d(TAG, "diffDepartment, size = " + (data == null ? 0 : data.size()));
                taskDispatcher.handleSyncResult(callback,
                        OrganizationTask.this, departVersion, RceErrorCode.SUCCESS);
            }
        });
        diffDepartmentMember(departMemberVersion, new Callback<List<DiffDepartmentMember>>() {
            @Override
            public void onFail(RceErrorCode errorCode) {
                taskDispatcher.handleSyncResult(callback,
                        OrganizationTask.this, departMemberVersion, errorCode);
            }

            @Override
            public void onSuccess(List<DiffDepartmentMember> data) {
                taskDispatcher.handleSyncResult(callback,
                        OrganizationTask.this, departMemberVersion, RceErrorCode.SUCCESS);
            }
        });
        // The company fetch reports with the COMPANY_VERSION value read above, not with the
        // version in the new response.
        getCompanyInfoFromServer(new Callback<CompanyInfo>() {
            @Override
            public void onFail(RceErrorCode errorCode) {
                taskDispatcher.handleSyncResult(callback,
                        OrganizationTask.this, companyVersion, errorCode);
            }

            @Override
            public void onSuccess(CompanyInfo data) {
                taskDispatcher.handleSyncResult(callback,
                        OrganizationTask.this, companyVersion, RceErrorCode.SUCCESS);
            }
        });
    }

    @Override
    public int onSyncDataCount(UserType userType) {
        // Visitors sync nothing from this task.
        return UserType.VISITOR.equals(userType) ? 0 : 3;
    }

    /**
     * Runs searchOrganizationFromDb on the work handler and reports the list, which is empty when
     * nothing matches. The value is checked here and escaped again inside the search.
     */
    public void searchOrganization(final String searchValue, final SimpleResultCallback<List<SearchOrganizationInfo>> callback) {
        // An empty search value fails with ARGUMENT_ERROR. With a null callback no search runs.
        if (TextUtils.isEmpty(searchValue)) {
            if (callback != null)
                callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            return;
        }
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                // Checked here, so a null callback with a non-empty value still posts a runnable
                // that does nothing.
                if (callback != null) {
                    List<SearchOrganizationInfo> list = searchOrganizationFromDb(searchValue);
                    callback.onSuccess(list);
                }
            }
        });
    }

    /**
     * The holder class is initialized on the first getInstance call, and JVM class initialization
     * creates the single instance only once, even with several threads.
     */
    private static class SingleTonHolder {
        /**
         * Created during class initialization of the holder, which happens on the first
         * getInstance call.
         */
        private static OrganizationTask sIns = new OrganizationTask();
    }

    /**
     * Selects the server endpoint used when the local table has no members.
     */
    private enum DEPARTMENT_MEMBER_TYPE {
        /**
         * The member query uses the root endpoint and ignores the id.
         */
        ROOT,
        /**
         * The member query uses the branches endpoint of the given id.
         */
        DIRECT;
    }

    /**
     * Tree node used only while depart_path is being rebuilt. A null parent marks a node whose
     * chain ends there.
     */
    private static class DepartNode {
        /**
         * The row this node stands for. Only its id and parent id are filled.
         */
        DepartmentMemberInfo departmentMemberInfo;
        /**
         * Set while the tree is linked when another row's uid equals this row's parent_id.
         */
        DepartNode parent;
        /**
         * Created lazily, so it stays null for leaves. Path building reads only parent, never
         * children.
         */
        List<DepartNode> children;
    }
}
