/*
 * Keeps group-member rows in the local greenDAO table and announces changes in two ways: a
 * created, updated or deleted event posted to the default EventBus from a private background
 * looper, and, for inserts and for merges that change a field, a member-list notice to the group
 * service. addOrUpdateMember and upsertMember look a member up by group and member uid through a
 * cached per-thread query, then either insert it through createMember or merge new values through
 * updateMemberFields, which writes through updateMember only when something differs. The
 * synchronized methods and the upsert block share the repository's monitor, so a lookup and the
 * insert or update that follows it are not interleaved with another writer. Write methods return
 * the entity with a flag, which is 0 when updateMemberFields found nothing to change.
 */
package com.prireto.sc3.storage.repository;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.soltavia.csg4.services.CsgProvider;
import com.prireto.sc3.eventbus.events.groupmembers.GroupMemberCreatedEvent;
import com.prireto.sc3.eventbus.events.groupmembers.GroupMemberDeletedEvent;
import com.prireto.sc3.eventbus.events.groupmembers.GroupMemberUpdatedEvent;
import com.prireto.sc3.modules.group_profile.service.CsgGroupMemberListEvent;
import com.prireto.sc3.storage.dao.DbGroupMember;
import com.prireto.sc3.storage.dao.DbGroupMemberDao;

import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.event.EventBus;

import java.util.List;

public class GroupMembersRepositoryImpl implements GroupMemberRepository {

    public final DbGroupMemberDao groupMemberDao;
    public final ContactRepository contactRepository;
    public final EventBus eventBus;
    /**
     * Handler on a dedicated HandlerThread; every EventBus post goes through it, so events leave
     * the writing thread and are posted in the order the writes queued them.
     */
    public final Handler handler;

    /**
     * Built lazily by getGroupMembersQuery and reused afterwards; null until first use, like
     * groupMemberByUidQuery below.
     */
    public Query<DbGroupMember> groupMembersQuery;

    public Query<DbGroupMember> groupMemberByUidQuery;

    public GroupMembersRepositoryImpl(DbGroupMemberDao groupMemberDao,
                                      ContactRepository contactRepository) {
        this.eventBus = EventBus.getDefault();
        HandlerThread handlerThread = new HandlerThread("GroupMemberRepositoryPoster");
        // start must run before getLooper, which waits until the new thread has its looper ready.
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        this.handler = new Handler(looper);
        this.groupMemberDao = groupMemberDao;
        this.contactRepository = contactRepository;
    }

    /**
     * For an existing member the stored status is passed back, so the bit-mask check in
     * updateMemberFields finds it already present and only nickname, name and permission can
     * change; the lookup is repeated inside upsertMember under the same reentrant monitor.
     */
    public synchronized DbGroupMember addOrUpdateMember(String groupUid, String memberUid,
                                                        String nickname, String name,
                                                        int permission) {
        DbGroupMember dbGroupMember = findMember(groupUid, memberUid);

        if (dbGroupMember == null) {
            // new members start with status 1
            return upsertMember(groupUid, memberUid, nickname, name, permission, 1);

        } else {
            return upsertMember(groupUid, memberUid, nickname, name, permission,
                    dbGroupMember.getMemberStatus());

        }
    }

    public DbGroupMember upsertMember(String groupUid, String memberUid, String nickname,
                                      String memberName, int permission,
                                      int memberStatus) {
        // Same monitor as the synchronized methods, so no other writer can insert the same group
        // and member between findMember and createMember.
        synchronized (this) {
            DbGroupMember dbGroupMember = findMember(groupUid, memberUid);

            if (dbGroupMember == null) {
                dbGroupMember = createMember(groupUid, memberUid, nickname, memberName, permission,
                        memberStatus);
            } else {
                dbGroupMember = updateMemberFields(dbGroupMember, nickname, memberName, permission,
                        memberStatus);
            }

            // Attaches the contact for memberUid to the returned object; the cast requires the
            // injected ContactRepository to be a ContactRepositoryImpl.
            dbGroupMember.setContact(((ContactRepositoryImpl) contactRepository).getContactByUid(memberUid));
            return dbGroupMember;
        }
    }

    public DbGroupMember createMember(String groupUid, String memberUid, String nickname,
                                      String memberName, int permission,
                                      int memberStatus) {
        DbGroupMember dbGroupMember = new DbGroupMember();
        dbGroupMember.setGroupUid(groupUid);
        dbGroupMember.setUid(memberUid);
        dbGroupMember.setAlias(nickname);
        dbGroupMember.setName(memberName);
        dbGroupMember.setPermission(permission);
        dbGroupMember.setMemberStatus(memberStatus);

        // The insert comes before the event and the group-service notice, so anything they trigger
        // can already read the row.
        groupMemberDao.insert(dbGroupMember);
        // flags: 1 created, 2 updated, 3 deleted
        dbGroupMember.setFlags(1);

        final GroupMemberCreatedEvent event = new GroupMemberCreatedEvent(dbGroupMember);
        // Queued on the background handler instead of posted here, so this call returns without
        // running subscribers itself.
        handler.post(new Runnable() {
            @Override
            public void run() {
                eventBus.post(event);
            }
        });

        CsgProvider.INSTANCE.getGroupService()
                .notifyGroupMemberListChanged(dbGroupMember.getGroupUid(),
                        CsgGroupMemberListEvent.GROUP_MEMBER_ADDED);

        return dbGroupMember;
    }

    /**
     * Writes the entity back, sets flag 2 and queues an update event; the group-service notice is
     * sent by updateMemberFields after calling it, not here.
     */
    public synchronized DbGroupMember updateMember(DbGroupMember groupMember) {
        groupMemberDao.update(groupMember);
        groupMember.setFlags(2);
        final GroupMemberUpdatedEvent event = new GroupMemberUpdatedEvent(groupMember);

        handler.post(new Runnable() {
            @Override
            public void run() {
                eventBus.post(event);
            }
        });
        return groupMember;
    }

    public List<DbGroupMember> getMembersByGroup(String groupUid) {
        // forCurrentThread gives this thread its own copy of the cached query, so setting
        // parameter 0 cannot clash with another thread using the same query.
        Query<DbGroupMember> query = getGroupMembersQuery().forCurrentThread();
        query.setParameter(0, groupUid);
        List<DbGroupMember> dbGroupMemberList = query.list();

        for (DbGroupMember groupMember : dbGroupMemberList) {
            ((ContactRepositoryImpl) contactRepository).getContactByUid(groupMember.getUid());
        }

        return dbGroupMemberList;
    }

    public final synchronized Query<DbGroupMember> getGroupMembersQuery() {
        if (groupMembersQuery == null) {
            QueryBuilder<DbGroupMember> queryBuilder = groupMemberDao.queryBuilder();
            // eq(0) is a placeholder that callers replace through setParameter(0, groupUid) on a
            // per-thread copy.
            queryBuilder.where(DbGroupMemberDao.Properties.GroupUid.eq(0));
            groupMembersQuery = queryBuilder.build();
        }
        return groupMembersQuery;
    }

    public DbGroupMember updateMemberFields(DbGroupMember groupMember,
                                            String nickname, String memberName,
                                            int permission,
                                            int memberStatus) {
        boolean shouldUpdate = false;
        // Reset first, so a member whose values all match comes back with flag 0 and with no
        // write, event or notice.
        groupMember.setFlags(0);
        CsgGroupMemberListEvent event = null;

        // Null-aware comparison of the alias, so a stored null alias is handled.
        if (nickname != null ? !nickname.equals(groupMember.getAlias())
                : groupMember.getAlias() != null) {
            groupMember.setAlias(nickname);
            shouldUpdate = true;
        }

        // Name changes when the new value is non-null and differs, or is null while a name is
        // stored; null over null is left alone.
        if (memberName != null && !memberName.equals(groupMember.getName())
                || groupMember.getName() != null && memberName == null) {
            groupMember.setName(memberName);
            shouldUpdate = true;
        }

        if (groupMember.getPermission() != permission) {
            // From 0 to a positive value counts as joining and from positive to 0 as leaving;
            // stored 0 with given 2 gives ADDED, stored 2 with given 3 gives UPDATED.
            if (groupMember.getPermission() == 0 && permission > 0) {
                //user added
                event = CsgGroupMemberListEvent.GROUP_MEMBER_ADDED;
            } else if (permission == 0 && groupMember.getPermission() > 0) {
                //user removed
                event = CsgGroupMemberListEvent.GROUP_MEMBER_REMOVED;
            } else {
                //user updated
                event = CsgGroupMemberListEvent.GROUP_MEMBER_UPDATED;
            }
            groupMember.setPermission(permission);
            shouldUpdate = true;
        }

        // member status is a bit mask; add the given bits if not yet set
        boolean found = (groupMember.getMemberStatus() & memberStatus) == memberStatus;

        // Present only when all given bits are set. Stored 1 with given 2 becomes 3. Stored 3 with
        // given 6 lacks bit 4, so it becomes 7.
        if (!found) {
            // Clearing the given bits and then setting them equals OR-ing them in, so other stored
            // bits stay and no bit is cleared here.
            groupMember.setMemberStatus(
                    groupMember.getMemberStatus() & ~memberStatus | memberStatus);
            shouldUpdate = true;
        }

        if (shouldUpdate) {
            this.updateMember(groupMember);
            // The event is still null when only alias, name or status changed, so those are
            // reported as GROUP_MEMBER_UPDATED.
            if (event == null) {
                event = CsgGroupMemberListEvent.GROUP_MEMBER_UPDATED;
            }
            CsgProvider.INSTANCE.getGroupService()
                    .notifyGroupMemberListChanged(groupMember.getGroupUid(), event);
        }

        return groupMember;
    }

    public DbGroupMember findMember(String groupUid, String memberUid) {
        // Null, empty or whitespace-only uids return null without touching the database.
        if (groupUid == null || memberUid == null
                || groupUid.trim().isEmpty() || memberUid.trim().isEmpty()) {
            return null;
        }
        Query<DbGroupMember> query = getMemberByUidQuery().forCurrentThread();
        query.setParameter(0, groupUid);
        query.setParameter(1, memberUid);

        // unique() gives null when no row matches both uids.
        DbGroupMember groupMember = query.unique();
        if (groupMember != null) {
            ((ContactRepositoryImpl) contactRepository).getContactByUid(memberUid);
        }

        return groupMember;
    }

    /**
     * Deletes the row, sets flag 3 on the entity and queues a delete event carrying it.
     */
    public synchronized DbGroupMember deleteMember(DbGroupMember groupMember) {
        groupMemberDao.delete(groupMember);
        groupMember.setFlags(3);

        final GroupMemberDeletedEvent event = new GroupMemberDeletedEvent(groupMember);
        handler.post(new Runnable() {
            @Override
            public void run() {
                eventBus.post(event);
            }
        });
        return groupMember;
    }

    public synchronized void deleteMembersByGroup(String groupUid) {
        // Members are deleted one at a time, so subscribers get one delete event per member; a
        // group with no rows deletes nothing.
        for (DbGroupMember member : getMembersByGroup(groupUid)) {
            deleteMember(member);
        }
    }

    public final synchronized Query<DbGroupMember> getMemberByUidQuery() {
        if (groupMemberByUidQuery == null) {
            QueryBuilder<DbGroupMember> queryBuilder = groupMemberDao.queryBuilder();
            // Parameter 0 is the group uid and parameter 1 the member uid, matching the indexes
            // findMember sets.
            queryBuilder.where(DbGroupMemberDao.Properties.GroupUid.eq(0),
                    DbGroupMemberDao.Properties.Uid.eq(0));
            groupMemberByUidQuery = queryBuilder.build();
        }
        return groupMemberByUidQuery;
    }
}
