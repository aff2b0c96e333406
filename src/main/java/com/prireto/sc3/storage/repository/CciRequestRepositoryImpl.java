/*
 * Stores pending group requests as DbEcsRequest rows and deletes them by request id. Each insert
 * method copies version, request id and action code into a new row, adds the fields that request
 * type carries, and inserts it; member arrays are serialized to JSON with the shared Gson.
 * deleteRequest looks a row up through a lazily built, cached query and deletes it if one is
 * found.
 */
package com.prireto.sc3.storage.repository;

import com.google.gson.Gson;
import com.prireto.sc3.groups.cci.requests.AddGroupCciRequest;
import com.prireto.sc3.groups.cci.requests.ChangeGroupNameCciRequest;
import com.prireto.sc3.groups.cci.requests.EditMembersCciRequest;
import com.prireto.sc3.groups.cci.requests.GroupInfoCciRequest;
import com.prireto.sc3.groups.cci.requests.GroupMember;
import com.prireto.sc3.groups.cci.requests.ListMembersCciRequest;
import com.prireto.sc3.groups.cci.requests.UpdateGroupPictureCciRequest;
import com.prireto.sc3.storage.dao.DbEcsRequest;
import com.prireto.sc3.storage.dao.DbEcsRequestDao;
import com.prireto.sc3.webservices.NetworkFunctions;

import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

/**
 * Maps each group request onto the generic request row: the group id goes in groupUid, member
 * lists in members.
 */
public class CciRequestRepositoryImpl implements CciRequestRepository {

    /**
     * Taken from NetworkFunctions so members are serialized the same way as elsewhere, always as a
     * GroupMember[] JSON array.
     */
    public final Gson gson;

    public final DbEcsRequestDao dao;

    /**
     * Cached by getRequestQuery; per-thread copies are used for execution.
     */
    public Query<DbEcsRequest> requestQuery;

    public CciRequestRepositoryImpl(DbEcsRequestDao dao) {
        this.dao = dao;
        gson = NetworkFunctions.gson;
    }

    /**
     * Accessibility is stored in groupAccessibility and direction in groupDirection; members stays
     * null when there are no initial members.
     */
    public synchronized void insertAddGroupRequest(AddGroupCciRequest request) {
        // Every row starts from the same three values: version, request id and the action's code
        // string.
        DbEcsRequest dbRequest = new DbEcsRequest(request.getVersion(), request.getRequestId(), request.getAction().getAction());
        dbRequest.groupName = request.getName();
        if(request.getInitialMembers() != null) {
            dbRequest.members = gson.toJson(request.getInitialMembers(), GroupMember[].class);
        }
        dbRequest.groupAccessibility = request.getAccessibility();
        dbRequest.groupDirection = request.getDirection();
        dao.insert(dbRequest);
    }

    public synchronized void insertEditMembersRequest(EditMembersCciRequest request) {
        DbEcsRequest dbRequest = new DbEcsRequest(request.getVersion(), request.getRequestId(), request.getAction().getAction());
        dbRequest.groupUid = request.getGroupSuid();
        // A null member list leaves members unset instead of storing the JSON "null".
        if(request.getMembers() != null) {
            dbRequest.members = gson.toJson(
                    request.getMembers(),
                    GroupMember[].class);
        }
        dao.insert(dbRequest);
    }

    /**
     * A null or blank new name leaves groupName unset rather than storing whitespace. This and the
     * inserts below are not synchronized, unlike the two above.
     */
    public void insertChangeGroupNameRequest(ChangeGroupNameCciRequest request) {
        DbEcsRequest dbRequest = new DbEcsRequest(request.getVersion(), request.getRequestId(), request.getAction().getAction());
        dbRequest.groupUid = request.getGroupSuid();
        if(request.getNewName() != null && !request.getNewName().trim().isEmpty()) {
            dbRequest.groupName = request.getNewName();
        }
        dao.insert(dbRequest);
    }

    /**
     * Only the group id is stored beyond the common fields; the same holds for the list-members
     * and picture requests below.
     */
    public void insertGroupInfoRequest(GroupInfoCciRequest request) {
        DbEcsRequest dbRequest = new DbEcsRequest(request.getVersion(), request.getRequestId(), request.getAction().getAction());
        dbRequest.groupUid = request.getGroupSuid();
        dao.insert(dbRequest);
    }

    public void insertListMembersRequest(ListMembersCciRequest request) {
        DbEcsRequest dbRequest = new DbEcsRequest(request.getVersion(), request.getRequestId(), request.getAction().getAction());
        dbRequest.groupUid = request.getGroupSuid();
        dao.insert(dbRequest);
    }

    public void insertUpdateGroupPictureRequest(UpdateGroupPictureCciRequest request) {
        DbEcsRequest dbRequest = new DbEcsRequest(request.getVersion(), request.getRequestId(), request.getAction().getAction());
        dbRequest.groupUid = request.getGroupSuid();
        dao.insert(dbRequest);
    }

    /**
     * A request id with no row is a no-op.
     */
    public synchronized void deleteRequest(String requestId) {
        Query<DbEcsRequest> query = getRequestQuery();
        query = query.forCurrentThread();
        query.setParameter(0, requestId);
        // greenDAO's unique returns null for no match and throws if more than one row shares the
        // request id.
        DbEcsRequest request = query.unique();
        if (request != null) {
            dao.delete(request);
        }
    }

    public final synchronized Query<DbEcsRequest> getRequestQuery() {
        if (requestQuery == null) {
            QueryBuilder<DbEcsRequest> queryBuilder = dao.queryBuilder();
            // The 0 is a placeholder replaced by setParameter in deleteRequest.
            WhereCondition condition = DbEcsRequestDao.Properties.RequestId.eq(0);
            queryBuilder.whereCollector.add(condition, new WhereCondition[0]);
            requestQuery = queryBuilder.build();
        }
        return requestQuery;
    }
}
