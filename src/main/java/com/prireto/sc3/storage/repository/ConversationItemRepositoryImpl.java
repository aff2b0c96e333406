/*
 * Stores conversation items of four kinds (key exchanges, messages, calls and attachments), each
 * through its own greenDAO DAO, and reports inserts and updates to services obtained from
 * CsgProvider. Writes enter through addItem, createCall or updateItem, which dispatch on the
 * item's type to the matching DAO and then fire item events. Lookups by guid or request id reuse
 * parameterized queries that are built lazily, cached in fields and rebound to the calling thread
 * with forCurrentThread before each use. Listing methods build one fresh query per requested kind,
 * filtered by direction, time and status, and concatenate the results. addItem, updateItem, the
 * guid lookups and the query builders lock on the repository instance, so addItem's duplicate
 * check and its insert cannot interleave with another addItem.
 */
package com.prireto.sc3.storage.repository;

import android.os.Handler;
import android.os.HandlerThread;

import com.soltavia.csg4.services.CsgProvider;
import com.soltavia.csg4.services.call.CsgDisconnectCause;
import com.soltavia.csg4.services.message.CsgMessageItemEvent;
import com.prireto.sc3.storage.dao.DbAttachment;
import com.prireto.sc3.storage.dao.DbAttachmentDao;
import com.prireto.sc3.storage.dao.DbCall;
import com.prireto.sc3.storage.dao.DbCallDao;
import com.prireto.sc3.storage.dao.DbContact;
import com.prireto.sc3.storage.dao.DbConversation;
import com.prireto.sc3.storage.dao.DbConversationDao;
import com.prireto.sc3.storage.dao.DbConversationItem;
import com.prireto.sc3.storage.dao.DbConversationItemType;
import com.prireto.sc3.storage.dao.DbKeyExchange;
import com.prireto.sc3.storage.dao.DbKeyExchangeDao;
import com.prireto.sc3.storage.dao.DbKeyExchangeType;
import com.prireto.sc3.storage.dao.DbMessage;
import com.prireto.sc3.storage.dao.DbMessageApiItem;
import com.prireto.sc3.storage.dao.DbMessageDao;
import com.prireto.sc3.storage.dao.DbMessageStatus;
import com.prireto.sc3.utils.Utils;

import de.greenrobot.dao.query.DeleteQuery;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Stores and looks up conversation items (key exchanges, messages, calls and attachments) across
 * their four DAOs, and sends change events through CsgProvider.
 */
public class ConversationItemRepositoryImpl implements ConversationItemRepository {

	static {
		// Builds the SQL text "<ConversationId column> IN (SELECT <conversation Id column> FROM
		// DB_CONVERSATION WHERE DB_CONVERSATION.<Hidden column> = 0)", using the generated column
		// names so it follows the DAO schema.
		StringBuilder builder = new StringBuilder();
		builder.append(DbMessageDao.Properties.ConversationId.columnName);
		builder.append(" IN (SELECT ");
		builder.append(DbConversationDao.Properties.Id.columnName);
		builder.append(" FROM ");
		builder.append("DB_CONVERSATION");
		builder.append(" WHERE ");
		builder.append("DB_CONVERSATION");
		builder.append(".");
		builder.append(DbConversationDao.Properties.Hidden.columnName);
		builder.append(" = 0)");
		// Condition limiting items to conversations that are not hidden; the result is not kept
		new WhereCondition.StringCondition(builder.toString());
	}
	


	/**
	 * DAOs for the four item tables, held final; every query and write in this class goes through
	 * one of them.
	 */
	public final DbCallDao callDao;
	public final DbAttachmentDao attachmentDao;
	public final DbMessageDao messageDao;
	public final DbKeyExchangeDao keyExchangeDao;
	/**
	 * Used by addItem to unarchive a conversation; it must be a ConversationRepositoryImpl or that
	 * cast throws ClassCastException.
	 */
	public final ConversationRepository conversationRepository;

	public ConversationItemRepositoryImpl(ConversationRepository conversationRepository, DbCallDao callDao, DbAttachmentDao attachmentDao, DbMessageDao messageDao, DbKeyExchangeDao keyExchangeDao) {
		EventBus.getDefault();
		final HandlerThread handlerThread = new HandlerThread("ConversationItemPoster");
        handlerThread.start();
        new Handler(handlerThread.getLooper());
        handlerThread.quit();

		// Only the constructor arguments are kept; none of them is checked for null here, so a
		// null DAO fails later at its first use.
		this.keyExchangeDao = keyExchangeDao;
		this.messageDao = messageDao;
		this.attachmentDao = attachmentDao;
		this.callDao = callDao;
		this.conversationRepository = conversationRepository;
	}

	@Override
	public void deleteConversation(DbConversation conversation) {
		// Deletes only the items belonging to the conversation, looked up by its id; the
		// conversation row itself is left alone. A null id throws NullPointerException when it is
		// unboxed.
		deleteConversationItems(conversation.id.longValue());
	}

	/**
	 * Returns true only when a row was inserted. Incoming messages, key exchanges and attachments
	 * are deduplicated by guid: for example, an incoming message with guid "g1" is rejected when
	 * findMessageByGuid("g1") already finds a row, and an incoming one with no guid is always
	 * rejected. Outgoing items and all calls are inserted without any check. A type outside the
	 * four cases returns false.
	 */
	public final boolean insertItemIfAbsent(DbConversationItem item) {
		switch (item.getType()) {
		case MESSAGE:
			DbMessage message = (DbMessage) item;
			if (message.incoming) {
				String guid = message.guid;
				if (guid == null || findMessageByGuid(guid) != null) {
					return false;
				}
			}
			messageDao.insert(message);
			return true;
		case CALL:
			callDao.insert((DbCall) item);
			return true;
		case KEY_EXCHANGE:
			DbKeyExchange keyExchange = (DbKeyExchange) item;
			if (keyExchange.incoming) {
				String guid = keyExchange.guid;
				if (guid == null || findKeyExchangeByGuid(guid) != null) {
					return false;
				}
			}
			keyExchangeDao.insert(keyExchange);
			return true;
		case ATTACHMENT:
			DbAttachment attachments = (DbAttachment) item;
			if (attachments.incoming) {
				String guid = attachments.guid;
				if (guid == null || findAttachmentByGuid(guid) != null) {
					return false;
				}
			}
			attachmentDao.insert(attachments);
			return true;
		default:
		}
		return false;
	}

	@Override
	public synchronized void addItem(DbConversationItem newItem) {
		// The caller's lock is held across the guid check in insertItemIfAbsent and the insert
		// that follows, so two concurrent adds of the same incoming guid cannot both pass the
		// check.
		if (insertItemIfAbsent(newItem)) {
			DbConversation conv = newItem.getConversation();
			// Key exchanges leave the archive state alone; every other new item unarchives its
			// conversation before the created events go out.
			if (newItem.getType() != DbConversationItemType.KEY_EXCHANGE) {
				((ConversationRepositoryImpl) conversationRepository).unarchiveConversation(conv);
			}
			// Events fire only after a successful insert, so listeners can rely on the item
			// already having its database id.
			CsgProvider.INSTANCE.getConversationService().notifyConversationItemEvent(CsgMessageItemEvent.MESSAGE_ITEM_CREATED, newItem);
			CsgProvider.INSTANCE.getMessagingService().notifyMessagingItemEvent(CsgMessageItemEvent.MESSAGE_ITEM_CREATED, newItem);
		}
	}

	@Override
	public DbCall createCall(DbConversation conversation, DbContact contact, CsgDisconnectCause cause, Date startTime, boolean isIncoming, boolean read) {
		// addItem is also synchronized; the lock is reentrant, so nesting it here holds a single
		// lock for the whole create-and-notify sequence.
		synchronized (this) {
			// The last constructor argument is passed as null; read is set before addItem so that
			// the stored row already carries it.
			DbCall call  = new DbCall(isIncoming, conversation, contact, cause, startTime, null);
			call.read = read;
			addItem(call);
			// call.id is the key assigned during the insert inside addItem. This adds a created
			// event on the message service and an updated event on the messaging service, on top
			// of the created events that addItem has already sent.
			CsgProvider.INSTANCE.getMessageService().notifyMessageItemEvent(CsgMessageItemEvent.MESSAGE_ITEM_CREATED, call.id);
			CsgProvider.INSTANCE.getMessagingService().notifyMessagingItemEvent(CsgMessageItemEvent.MESSAGE_ITEM_UPDATED, call);
			return call;
		}
	}

	@Override
	public void updateItem(DbConversationItem item) {
		synchronized (this) {
			// Each type is written through its own DAO. Only calls also notify the message
			// service, by id; a type outside the four cases writes nothing but still fires both
			// update events below.
			switch (item.getType()) {
			case KEY_EXCHANGE:
				keyExchangeDao.update((DbKeyExchange) item);
			break;
			case ATTACHMENT:
				attachmentDao.update((DbAttachment) item);
			break;
			case CALL:
				callDao.update((DbCall) item);
				CsgProvider.INSTANCE.getMessageService().notifyMessageItemEvent(CsgMessageItemEvent.MESSAGE_ITEM_UPDATED, item.getId());
			break;
			case MESSAGE:
				messageDao.update((DbMessage) item);
			break;
			default:
			}
			// These two events fire for every item passed in, whether or not a DAO update ran.
			CsgProvider.INSTANCE.getMessagingService().notifyMessagingItemEvent(CsgMessageItemEvent.MESSAGE_ITEM_UPDATED, item);
			CsgProvider.INSTANCE.getConversationService().notifyConversationItemEvent(CsgMessageItemEvent.MESSAGE_ITEM_UPDATED, item);
		}
	}

	@Override
	public DbMessageApiItem findItemByGuid(String guid) {
		// Searches messages, then key exchanges, then attachments, and returns the first match;
		// calls are not searched, and null means no table has the guid.
		DbMessageApiItem result = findMessageByGuid(guid);
		if (result == null) {
			result = findKeyExchangeByGuid(guid);
		}
		if (result == null) {
			result = findAttachmentByGuid(guid);
		}
		return result;
	}

	@Override
	public DbMessageApiItem findItemByRequestId(String requestId, DbConversationItemType type) {
		// Only attachments, messages and key exchanges are looked up; CALL or any other type
		// returns null. unique() returns null when there is no row.
		switch (type) {
		case ATTACHMENT:
			Query<DbAttachment> query = getAttachmentByRequestIdQuery();
			// Cached Query objects are bound to the thread that built them; forCurrentThread
			// returns an instance usable on this thread, and setParameter replaces the 0
			// placeholder from the builder.
			query = query.forCurrentThread();
			query.setParameter(0, requestId);
			DbAttachment att = query.unique();
			return att;
		
		case MESSAGE:
			Query<DbMessage> query2 = getMessageByRequestIdQuery();
			query2 = query2.forCurrentThread();
			query2.setParameter(0, requestId);
			return query2.unique();
		case KEY_EXCHANGE:
			Query<DbKeyExchange> query3 = getKeyExchangeByRequestIdQuery();
			query3 = query3.forCurrentThread();
			query3.setParameter(0, requestId);
			return query3.unique();
		default:
		}
		return null;
	}


	@Override
	public List<DbMessageApiItem> listAllItems(DbConversationItemType[] types, DbMessageStatus[] statuses) {
		// The cutoff is fixed at one week back, and listItemsSince queries only outgoing rows, so
		// older or incoming items never appear here.
		return listItemsSince(Utils.getDateOneWeekAgo(), Arrays.asList(types), statuses);
	}

	@Override
	public List<DbMessageApiItem> listItemsForConversation(Long conversationId, DbConversationItemType[] types, DbMessageStatus[] statuses) {
		// Same one-week cutoff as listAllItems, but limited to one conversation and sorted by date
		// via listItems.
		return listItems(conversationId, Utils.getDateOneWeekAgo(), Arrays.asList(types), statuses);
	}

	@Override
	public DbConversationItem loadItem(long itemId, DbConversationItemType type) {
		// The null check is needed because a switch on a null enum throws NullPointerException.
		if (type == null) {
			return null;
		}
		switch (type) {
		case CALL:
			return callDao.load(itemId);
			
		case KEY_EXCHANGE:
			return (DbConversationItem) keyExchangeDao.load(itemId);
		case ATTACHMENT:
			return (DbConversationItem) attachmentDao.load(itemId);
			
		case MESSAGE:
			return messageDao.load(itemId);
		}
		return null;
	}

	@Override
	public List<DbMessageApiItem> listItemsSince(Date date, List<DbConversationItemType> kinds, DbMessageStatus... statuses) {
		// Builds one query per requested kind, each filtered to outgoing rows (inbound false)
		// newer than date and matching one of statuses. CALL has no case and is skipped, and a
		// kind listed twice is queried twice, giving duplicates.
		List<Query<? extends DbMessageApiItem>> messageQueries = new ArrayList<>();
		for (DbConversationItemType kind : kinds) {
			switch(kind) {
			case ATTACHMENT:
				messageQueries.add(queryAttachmentsByDirection(false, date, statuses));
			break;
			case KEY_EXCHANGE:
				messageQueries.add(queryKeyExchangesByDirection(false, date, statuses));
			break;
			case MESSAGE:
				messageQueries.add(queryMessagesByDirection(false, date, statuses));
			break;
			}
		}
		// The result follows the order of kinds, then each query's own order; it is not sorted by
		// date, unlike listItems.
		return mergeQueryResults(messageQueries);
	}

	public List<DbMessageApiItem> listItems(Long conversationId, Date date, List<DbConversationItemType> kinds, DbMessageStatus... statuses) {
		// A null conversation id gives an empty list without running any query; the list returned
		// is immutable.
		if (conversationId == null) {
			return Collections.emptyList();
		}
		List<Query<? extends DbMessageApiItem>> messageQueries = new ArrayList<>();
		for (DbConversationItemType kind : kinds) {
			switch(kind) {
			case ATTACHMENT:
				messageQueries.add(queryAttachments(conversationId, false, date, statuses));
			break;
			case KEY_EXCHANGE:
				messageQueries.add(queryKeyExchanges(conversationId, false, date, statuses));
			break;
			case MESSAGE:
				messageQueries.add(queryMessages(conversationId, false, date, statuses));
			break;
			}
		}
		List<DbMessageApiItem> result = mergeQueryResults(messageQueries);
		// Sorts the merged list by getDate() in ascending order, so the kinds interleave
		// chronologically; an item whose date is null makes the comparator throw.
		Collections.sort(result, (o1, o2) -> o1.getDate().compareTo(o2.getDate()));
		return result;
	}

	@Override
	public synchronized DbAttachment findAttachmentByGuid(String guid) {
		// Lazily built and shared among callers; the method's lock keeps the rebinding and the
		// parameter setting together.
		Query<DbAttachment> query = getAttachmentByGuidQuery();
		query = query.forCurrentThread();
		query.setParameter(0, guid);
		return query.unique();
	}

	@Override
	public synchronized DbMessage findMessageByGuid(String guid) {
		Query<DbMessage> query = getMessageByGuidQuery();
		query = query.forCurrentThread();
		query.setParameter(0, guid);
		return query.unique();
	}

	@Override
	public synchronized DbKeyExchange findKeyExchangeByGuid(String guid) {
		Query<DbKeyExchange> query = getKeyExchangeByGuidQuery();
		query = query.forCurrentThread();
		query.setParameter(0, guid);
		return query.unique();
	}

	@Override
	public synchronized void deleteConversationItems(long convId) {
		// Deletes by conversation id in a fixed order: key exchanges, messages, attachments
		// (content files first), then calls. Rows are removed from the database without detaching
		// entities already loaded into the DAO session, so objects held in memory stay reachable.
		DeleteQuery<DbKeyExchange> delQ1 = getKeyExchangeDeleteQuery().forCurrentThread();
		delQ1.setParameter(0, convId);
		delQ1.executeDeleteWithoutDetachingEntities();
		DeleteQuery<DbMessage> delQ2 = getMessageDeleteQuery().forCurrentThread();
		delQ2.setParameter(0, convId);
		delQ2.executeDeleteWithoutDetachingEntities();
		deleteAttachments(convId);
		DeleteQuery<DbCall> delQ3 = getCallDeleteQuery().forCurrentThread();
		delQ3.setParameter(0, convId);
		delQ3.executeDeleteWithoutDetachingEntities();
	}

	@Override
	public synchronized Query<DbMessage> queryMessages(long conversationId, boolean inbound, Date createdBefore, DbMessageStatus... statuses) {
		QueryBuilder<DbMessage> qb = messageDao.queryBuilder();
		WhereCondition statusCond = buildMessageStatusCondition(qb, statuses);
		WhereCondition convCond = DbMessageDao.Properties.ConversationId.eq(conversationId);
		WhereCondition dirCond = DbMessageDao.Properties.Incoming.eq(inbound);
		// Keeps rows whose TimestampSort is strictly greater than the given date in milliseconds;
		// despite its name, createdBefore acts as a lower bound.
		WhereCondition timeCond = DbMessageDao.Properties.TimestampSort.gt(createdBefore.getTime());
		// The first condition and the array are ANDed: conversation, direction, time window and
		// the status OR-group.
		qb.whereCollector.add(convCond,
				new WhereCondition[] {dirCond, timeCond, statusCond});
		// A new Query is built on each call and is not cached, so it belongs to the calling
		// thread.
		return qb.build();
	}

	@Override
	public synchronized Query<DbMessage> queryMessagesByDirection(boolean inbound, Date createdBefore, DbMessageStatus... statuses) {
		QueryBuilder<DbMessage> qb = messageDao.queryBuilder();
		WhereCondition statusCond = buildMessageStatusCondition(qb, statuses);
		WhereCondition dirCond = DbMessageDao.Properties.Incoming.eq(inbound);
		WhereCondition timeCond = DbMessageDao.Properties.TimestampSort.gt(createdBefore.getTime());
		// Same filters as queryMessages, minus the conversation, so the query spans all
		// conversations.
		qb.whereCollector.add(dirCond, new WhereCondition[] {timeCond, statusCond});
		return qb.build();
	}

	/**
	 * Turns statuses into a single condition; the qb argument is used only to combine the parts. A
	 * null or empty array throws RuntimeException, so every listing call needs at least one
	 * status.
	 */
	public final WhereCondition buildMessageStatusCondition(QueryBuilder<DbMessage> qb, DbMessageStatus[] statuses) {
		WhereCondition statusCond;
		if (statuses == null || statuses.length == 0) {
			throw new RuntimeException("Must have statuses set");
		}
		// combineWhereConditions takes two conditions plus an array for the rest. For example,
		// with [A, B, C] the array has length 1 and holds C, and the result is status=A OR
		// status=B OR status=C. With exactly two statuses the array is empty.
		if (statuses.length > 1) {
			WhereCondition[] additionalConds = new WhereCondition[statuses.length - 2];

			for (int i = 2; i < statuses.length; i++) {
				additionalConds[i - 2] = DbMessageDao.Properties.MessageStatus.eq(statuses[i]
						.getCode());
			}

			WhereCondition firstCond = DbMessageDao.Properties.MessageStatus.eq(statuses[0]
					.getCode());

			WhereCondition secondCond = DbMessageDao.Properties.MessageStatus.eq(statuses[1]
					.getCode());

			statusCond = qb.whereCollector.combineWhereConditions(" OR ", firstCond, secondCond, additionalConds);
		} else {
			// A single status needs no OR and becomes a plain equality on its code.
			statusCond = DbMessageDao.Properties.MessageStatus.eq(statuses[0].getCode());
		}
		return statusCond;
	}

	@Override
	public synchronized Query<DbKeyExchange> queryKeyExchanges(long conversationId, boolean inbound, Date createdBefore, DbMessageStatus... statuses) {
		QueryBuilder<DbKeyExchange> qb = keyExchangeDao.queryBuilder();
		WhereCondition statusCond = buildKeyExchangeStatusCondition(qb, statuses);
		WhereCondition convCond = DbKeyExchangeDao.Properties.ConversationId.eq(conversationId);
		WhereCondition dirCond = DbKeyExchangeDao.Properties.Incoming.eq(inbound);
		WhereCondition timeCond = DbKeyExchangeDao.Properties.TimestampSort.gt(createdBefore.getTime());
		qb.whereCollector.add(convCond, new WhereCondition[] {dirCond, timeCond, statusCond});
		return qb.build();
	}

	@Override
	public synchronized Query<DbKeyExchange> queryKeyExchangesByDirection(boolean inbound, Date createdBefore, DbMessageStatus... statuses) {
		QueryBuilder<DbKeyExchange> qb = keyExchangeDao.queryBuilder();
		WhereCondition statusCond = buildKeyExchangeStatusCondition(qb, statuses);
		WhereCondition dirCond = DbKeyExchangeDao.Properties.Incoming.eq(inbound);
		WhereCondition timeCond = DbKeyExchangeDao.Properties.TimestampSort.gt(createdBefore.getTime());
		qb.whereCollector.add(dirCond, new WhereCondition[] {timeCond, statusCond});
		return qb.build();
	}

	/**
	 * Same construction as buildMessageStatusCondition, but against the key exchange MessageStatus
	 * column; it also rejects a null or empty status array.
	 */
	public final WhereCondition buildKeyExchangeStatusCondition(QueryBuilder<DbKeyExchange> qb, DbMessageStatus[] statuses) {
		WhereCondition statusCond;
		if (statuses == null || statuses.length == 0) {
			throw new RuntimeException("Must have statuses set");
		}
		if (statuses.length > 1) {
			WhereCondition[] additionalConds = new WhereCondition[statuses.length - 2];

			for (int i = 2; i < statuses.length; i++) {
				additionalConds[i - 2] = DbKeyExchangeDao.Properties.MessageStatus.eq(statuses[i]
						.getCode());
			}

			WhereCondition firstCond = DbKeyExchangeDao.Properties.MessageStatus.eq(statuses[0]
					.getCode());

			WhereCondition secondCond = DbKeyExchangeDao.Properties.MessageStatus.eq(statuses[1]
					.getCode());

			statusCond = qb.whereCollector.combineWhereConditions(" OR ", firstCond, secondCond, additionalConds);
		} else {
			statusCond = DbKeyExchangeDao.Properties.MessageStatus.eq(statuses[0].getCode());
		}
		return statusCond;
	}

	@Override
	public boolean hasPendingKeyExchange(long conversationId) {
		synchronized (this) {
			// Both conditions are added separately and ANDed: this conversation and KEY_UP type
			// only.
			QueryBuilder<DbKeyExchange> qb = keyExchangeDao.queryBuilder();
			WhereCondition condition = DbKeyExchangeDao.Properties.ConversationId.eq(conversationId);
			qb.whereCollector.add(condition, new WhereCondition[0]);
			condition = DbKeyExchangeDao.Properties.KeyType.eq(DbKeyExchangeType.KEY_UP.getCode());
			qb.whereCollector.add(condition, new WhereCondition[0]);
			// Ordering by id descending with a limit of 1 picks the most recently inserted KEY_UP
			// row.
			qb.limit(1);
			qb.orderDesc(DbKeyExchangeDao.Properties.Id);
			Query<DbKeyExchange> query = qb.build();
			List<DbKeyExchange> keExchange = query.list();
			if (keExchange != null && !keExchange.isEmpty()) {
				DbKeyExchange keyEx = keExchange.get(0);
				int messageStatus = keyEx.messageStatus;
				// A key exchange counts as pending while its status is NONE, PENDING, SENDING or
				// SENT; any other status on the latest KEY_UP, or no KEY_UP at all, gives false.
				return messageStatus == DbMessageStatus.NONE.getCode() || messageStatus == DbMessageStatus.PENDING.getCode() || messageStatus == DbMessageStatus.SENDING.getCode() || messageStatus == DbMessageStatus.SENT.getCode();
			}
		}
		return false;
	}

	@Override
	public void deleteAttachments(long conversationId) {
		// Loads only incoming attachments of the conversation so their stored content can be
		// removed through the content manager before the rows go; outgoing attachments' content is
		// left in place.
		Query<DbAttachment> query = getIncomingAttachmentQuery().forCurrentThread();
		query.setParameter(0, conversationId);
		List<DbAttachment> attachments = query.list();
		for (DbAttachment att : attachments) {
			CsgProvider.INSTANCE.getContentManager().deleteContent(att.path);
		}
		// Deletes every attachment row of the conversation, whatever its direction, once the
		// content loop has finished.
		DeleteQuery<DbAttachment> delQ4 = getAttachmentDeleteQuery().forCurrentThread();
		delQ4.setParameter(0, conversationId);
		delQ4.executeDeleteWithoutDetachingEntities();
	}

	@Override
	public synchronized Query<DbAttachment> queryAttachments(long conversationId, boolean inbound, Date createdBefore, DbMessageStatus... statuses) {
		QueryBuilder<DbAttachment> qb = attachmentDao.queryBuilder();
		WhereCondition statusCond = buildAttachmentStatusCondition(qb, statuses);
		WhereCondition convCond = DbAttachmentDao.Properties.ConversationId.eq(conversationId);
		WhereCondition dirCond = DbAttachmentDao.Properties.Incoming.eq(inbound);
		WhereCondition timeCond = DbAttachmentDao.Properties.TimestampSort.gt(createdBefore.getTime());
		qb.whereCollector.add(convCond, new WhereCondition[] {dirCond, timeCond, statusCond});
		return qb.build();
	}

	/**
	 * Same construction as the other two status builders, against the attachment MessageStatus
	 * column; a null or empty array throws.
	 */
	public final WhereCondition buildAttachmentStatusCondition(QueryBuilder<DbAttachment> qb, DbMessageStatus[] statuses) {
		WhereCondition statusCond;
		if (statuses == null || statuses.length == 0) {
			throw new RuntimeException("Must have statuses set");
		}
		if (statuses.length > 1) {
			WhereCondition[] additionalConds = new WhereCondition[statuses.length - 2];

			for (int i = 2; i < statuses.length; i++) {
				additionalConds[i - 2] = DbAttachmentDao.Properties.MessageStatus.eq(statuses[i]
						.getCode());
			}

			WhereCondition firstCond = DbAttachmentDao.Properties.MessageStatus.eq(statuses[0]
					.getCode());

			WhereCondition secondCond = DbAttachmentDao.Properties.MessageStatus.eq(statuses[1]
					.getCode());

			statusCond = qb.whereCollector.combineWhereConditions(" OR ", firstCond, secondCond, additionalConds);
		} else {
			statusCond = DbAttachmentDao.Properties.MessageStatus.eq(statuses[0].getCode());
		}
		return statusCond;
	}

	@Override
	public synchronized Query<DbAttachment> queryAttachmentsByDirection(boolean inbound, Date createdBefore, DbMessageStatus... statuses) {
		QueryBuilder<DbAttachment> qb = attachmentDao.queryBuilder();
		WhereCondition statusCond = buildAttachmentStatusCondition(qb, statuses);
		WhereCondition dirCond = DbAttachmentDao.Properties.Incoming.eq(inbound);
		WhereCondition timeCond = DbAttachmentDao.Properties.TimestampSort.gt(createdBefore.getTime());
		qb.whereCollector.add(dirCond, new WhereCondition[] {timeCond, statusCond});
		return qb.build();
	}

	/**
	 * Lazily built queries, each created once by its synchronized getter and reused afterwards.
	 * The getters use 0 as a placeholder value that callers replace with setParameter(0, ...).
	 */
	public DeleteQuery<DbKeyExchange> keyExchangeDeleteQuery;
	public Query<DbKeyExchange> keyExchangeByGuidQuery;
	public Query<DbKeyExchange> keyExchangeByRequestIdQuery;
	public DeleteQuery<DbMessage> messageDeleteQuery;
	public Query<DbMessage> messageByGuidQuery;
	public Query<DbMessage> messageByRequestIdQuery;
	public DeleteQuery<DbAttachment> attachmentDeleteQuery;
	public Query<DbAttachment> attachmentByGuidQuery;
	public Query<DbAttachment> incomingAttachmentQuery;
	public DeleteQuery<DbCall> callDeleteQuery;
	public Query<DbAttachment> attachmentByRequestIdQuery;


	/**
	 * Checking and assigning under the instance lock means concurrent first calls build the query
	 * only once.
	 */
	public final synchronized DeleteQuery<DbKeyExchange> getKeyExchangeDeleteQuery() {
		if (keyExchangeDeleteQuery == null) {
			QueryBuilder<DbKeyExchange> qb = keyExchangeDao.queryBuilder();
			// Placeholder value: deleteConversationItems overwrites parameter 0 with the real
			// conversation id before it runs the delete.
			WhereCondition paramCondition = DbKeyExchangeDao.Properties.ConversationId.eq(0);
			qb.whereCollector.add(paramCondition, new WhereCondition[0]);
			keyExchangeDeleteQuery = qb.buildDelete();
		}
		return keyExchangeDeleteQuery;
	}


	public final synchronized Query<DbKeyExchange> getKeyExchangeByGuidQuery() {
		if (keyExchangeByGuidQuery == null) {
			QueryBuilder<DbKeyExchange> qb = keyExchangeDao.queryBuilder();
			// Guid is bound later as a string through setParameter; the 0 only reserves parameter
			// slot 0.
			WhereCondition paramCondition = DbKeyExchangeDao.Properties.Guid.eq(0);
			qb.whereCollector.add(paramCondition, new WhereCondition[0]);
			keyExchangeByGuidQuery = qb.build();
		}
		return keyExchangeByGuidQuery;
	}

	public final synchronized Query<DbKeyExchange> getKeyExchangeByRequestIdQuery() {
		if (keyExchangeByRequestIdQuery == null) {
			QueryBuilder<DbKeyExchange> qb = keyExchangeDao.queryBuilder();
			WhereCondition paramCondition = DbKeyExchangeDao.Properties.RequestId.eq(0);
			qb.whereCollector.add(paramCondition, new WhereCondition[0]);
			keyExchangeByRequestIdQuery = qb.build();
		}
		return keyExchangeByRequestIdQuery;
	}

	public final synchronized DeleteQuery<DbMessage> getMessageDeleteQuery() {
		if (messageDeleteQuery == null) {
			QueryBuilder<DbMessage> qb = messageDao.queryBuilder();
			WhereCondition paramCondition = DbMessageDao.Properties.ConversationId.eq(0);
			qb.whereCollector.add(paramCondition, new WhereCondition[0]);
			messageDeleteQuery = qb.buildDelete();
		}
		return messageDeleteQuery;
	}

	public final synchronized Query<DbMessage> getMessageByGuidQuery() {
		if (messageByGuidQuery == null) {
			QueryBuilder<DbMessage> qb = messageDao.queryBuilder();
			WhereCondition paramCondition = DbMessageDao.Properties.Guid.eq(0);
			qb.whereCollector.add(paramCondition, new WhereCondition[0]);
			messageByGuidQuery = qb.build();
		}
		return messageByGuidQuery;
	}

	/**
	 * Used by findItemByRequestId for messages; parameter 0 takes the request id.
	 */
	public final synchronized Query<DbMessage> getMessageByRequestIdQuery() {
		if (messageByRequestIdQuery == null) {
			QueryBuilder<DbMessage> qb = messageDao.queryBuilder();
			WhereCondition paramCondition = DbMessageDao.Properties.RequestId.eq(0);
			qb.whereCollector.add(paramCondition, new WhereCondition[0]);
			messageByRequestIdQuery = qb.build();
		}
		return messageByRequestIdQuery;
	}

	public final synchronized DeleteQuery<DbAttachment> getAttachmentDeleteQuery() {
		if (attachmentDeleteQuery == null) {
			QueryBuilder<DbAttachment> qb = attachmentDao.queryBuilder();
			WhereCondition paramCondition = DbAttachmentDao.Properties.ConversationId.eq(0);
			qb.whereCollector.add(paramCondition, new WhereCondition[0]);
			attachmentDeleteQuery = qb.buildDelete();
		}
		return attachmentDeleteQuery;
	}

	public final synchronized Query<DbAttachment> getAttachmentByGuidQuery() {
		if (attachmentByGuidQuery == null) {
			QueryBuilder<DbAttachment> qb = attachmentDao.queryBuilder();
			WhereCondition paramCondition = DbAttachmentDao.Properties.Guid.eq(0);
			qb.whereCollector.add(paramCondition, new WhereCondition[0]);
			attachmentByGuidQuery = qb.build();
		}
		return attachmentByGuidQuery;
	}

	/**
	 * Two fixed conditions: a conversation id bound at parameter 0, and Incoming = true, which
	 * stays fixed and cannot be changed per call.
	 */
	public final synchronized Query<DbAttachment> getIncomingAttachmentQuery() {
		if (incomingAttachmentQuery == null) {
			QueryBuilder<DbAttachment> qb = attachmentDao.queryBuilder();
			WhereCondition paramCondition = DbAttachmentDao.Properties.ConversationId.eq(0);
			qb.whereCollector.add(paramCondition, new WhereCondition[] {DbAttachmentDao.Properties.Incoming.eq(true)});
			incomingAttachmentQuery = qb.build();
		}
		return incomingAttachmentQuery;
	}

	/**
	 * Calls are removed only through this query, inside deleteConversationItems; no other lookup
	 * in this class touches the call table by conversation.
	 */
	public final synchronized DeleteQuery<DbCall> getCallDeleteQuery() {
		if (callDeleteQuery == null) {
			QueryBuilder<DbCall> qb = callDao.queryBuilder();
			WhereCondition paramCondition = DbCallDao.Properties.ConversationId.eq(0);
			qb.whereCollector.add(paramCondition, new WhereCondition[0]);
			callDeleteQuery = qb.buildDelete();
		}
		return callDeleteQuery;
	}

	/**
	 * Parameter 0 takes the request id, bound in findItemByRequestId.
	 */
	public final synchronized Query<DbAttachment> getAttachmentByRequestIdQuery(){
		if (attachmentByRequestIdQuery == null) {
			QueryBuilder<DbAttachment> qb = attachmentDao.queryBuilder();
			WhereCondition paramCondition = DbAttachmentDao.Properties.RequestId.eq(0);
			qb.whereCollector.add(paramCondition, new WhereCondition[0]);
			attachmentByRequestIdQuery = qb.build();
		}
		return attachmentByRequestIdQuery;
	}

	/**
	 * Runs each query in list order and concatenates the rows; there is no deduplication or
	 * sorting, and an empty query list gives an empty mutable list.
	 */
	public final List<DbMessageApiItem> mergeQueryResults(List<Query<? extends DbMessageApiItem>> messageQueries) {
		List<DbMessageApiItem> mixedList = new ArrayList<>();
		for (Query<? extends DbMessageApiItem> query : messageQueries) {
			List<? extends DbMessageApiItem> results = query.list();
			mixedList.addAll(results);
		}
		return mixedList;
	}

	@Override
	public DbAttachment loadAttachment(Long attachmentId) {
		// Loads by primary key through the attachment DAO; the cast narrows the DAO's return to
		// DbAttachment.
		return (DbAttachment) attachmentDao.load(attachmentId);
	}
	
}
