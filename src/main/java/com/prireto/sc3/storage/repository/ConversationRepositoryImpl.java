/*
 * Creates, updates, archives and deletes conversations, and broadcasts each change in two ways:
 * directly to the conversation service, and as an EventBus event posted from a dedicated handler
 * thread. Deletion first clears the conversation's items through the two item repositories and
 * then removes its row. deleteAllData wipes every item table and the conversation table inside one
 * transaction. The two item repositories are public fields that are not set in the constructor;
 * they must be assigned before deleteConversation, markRead or deleteAllData is called, and they
 * must be the concrete Impl classes because those methods cast them.
 */
package com.prireto.sc3.storage.repository;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.soltavia.csg4.services.CsgProvider;
import com.prireto.sc3.eventbus.events.conversations.ConversationArchivedEvent;
import com.prireto.sc3.eventbus.events.conversations.ConversationDeletedEvent;
import com.prireto.sc3.eventbus.events.conversations.ConversationUpdatedEvent;
import com.prireto.sc3.storage.dao.DbAttachment;
import com.prireto.sc3.storage.dao.DbCall;
import com.prireto.sc3.storage.dao.DbCallDao;
import com.prireto.sc3.storage.dao.DbContact;
import com.prireto.sc3.storage.dao.DbConversation;
import com.prireto.sc3.storage.dao.DbConversationDao;
import com.prireto.sc3.storage.dao.DbMessage;

import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.DaoException;
import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;
import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.concurrent.Callable;

public class ConversationRepositoryImpl implements ConversationRepository {

  public final DbConversationDao dao;
  public final ContactRepository contactRepository;
  public final EventBus eventBus;
  /**
   * Runs on the ConversationPoster thread started in the constructor. EventBus posts go through
   * it, so subscribers are called from that thread and not from the caller's.
   */
  public final Handler handler;
  public ConversationItemRepository conversationItemRepository;
  public BaseConversationItemRepository baseConversationItemRepository;

  public ConversationRepositoryImpl(DbConversationDao dao,
      ContactRepository contactRepository) {
    eventBus = EventBus.getDefault();
    HandlerThread handlerThread = new HandlerThread("ConversationPoster");
    handlerThread.start();
    Looper looper = handlerThread.getLooper();
    handler = new Handler(looper);

    this.dao = dao;
    this.contactRepository = contactRepository;
  }

  /**
   * Returns the existing conversation for the contact, or inserts a new one. It throws a
   * RuntimeException if no contact has that id.
   */
  public DbConversation getOrCreateConversation(Long contactId) {
    DbConversation conversation = findByContactId(contactId);
    if (conversation == null) {
      DbContact contact = ((ContactRepositoryImpl) contactRepository).findContactById(contactId);
      if (contact == null) {
        throw new RuntimeException("Trying to create conversation for null contact.");
      }
      conversation = new DbConversation();
      conversation.contactId = contact.id;
      // a newly created conversation starts hidden
      conversation.hidden = true;
      // dated from its making: Chats reads a date for each row, and a first item shows the
      // conversation before its preview is written
      conversation.previewTimestamp = new Date();

      // greenDAO writes the generated key back into conversation, so the returned object carries
      // its id.
      dao.insertOrReplace(conversation);
    }
    return conversation;
  }

  /**
   * Returns null when the contact has none. unique throws if more than one conversation has the
   * same contact id.
   */
  public DbConversation findByContactId(Long id) {
    QueryBuilder<DbConversation> queryBuilder = dao.queryBuilder();
    WhereCondition condition = DbConversationDao.Properties.ContactId.eq(id);
    queryBuilder.whereCollector.add(condition, new WhereCondition[0]);
    return queryBuilder.build().unique();
  }

  public synchronized void deleteConversation(DbConversation conversation) {

    // The contact's uid is read before anything is deleted, because the deleted event needs it.
    String contactUid = conversation.getContact().uid;

    ((ConversationItemRepositoryImpl)conversationItemRepository).deleteConversation(conversation);
    ((BaseConversationItemRepositoryImpl)baseConversationItemRepository).deleteForConversation(conversation);

    // The row is removed only after both item repositories have cleared its items. These steps
    // share no transaction, so a failure partway leaves the earlier deletions in place.
    dao.delete(conversation);

    CsgProvider.INSTANCE.getConversationService().notifyConversationsChanged();

    ConversationDeletedEvent conversationDeletedEvent = new ConversationDeletedEvent(conversation.id, contactUid);
    handler.post(() -> eventBus.post(conversationDeletedEvent));

    CsgProvider.INSTANCE.getConversationService().notifyConversationDeleted(conversation);
  }

  /**
   * Sets hidden and saves the conversation, which posts an updated event, then marks everything
   * read, then posts an archived event.
   */
  public void archiveConversation(DbConversation conversation) {
    conversation.hidden = true;
    updateConversation(conversation);
    CsgProvider.INSTANCE.getConversationService().notifyConversationArchived(conversation);
    markRead(conversation);

    ConversationArchivedEvent conversationArchivedEvent = new ConversationArchivedEvent(conversation.getContact().uid);
    handler.post(() -> eventBus.post(conversationArchivedEvent));
  }

  /**
   * Archiving and opening the conversation mark it read. Its lists are loaded again, so that items
   * stored since they were last loaded are marked too; only those still unread are written.
   */
  public void markRead(DbConversation conversation) {
    conversation.messages = null;
    conversation.attachments = null;
    //mark saved messages, attachments and calls for this conversation as read.
    for (DbMessage message : conversation.getMessages()) {
      if (message.read) continue;
      message.read = true;
      ((ConversationItemRepositoryImpl) conversationItemRepository).updateItem(message);
    }
    for (DbAttachment attachment : conversation.getAttachments()) {
      if (attachment.read) continue;
      attachment.read = true;
      ((ConversationItemRepositoryImpl) conversationItemRepository).updateItem(attachment);
    }
    // Calls are queried directly with Read = false rather than taken from a cached list, so only
    // unread ones come back and no skip check is needed.
    for (DbCall call : ((ConversationItemRepositoryImpl) conversationItemRepository).callDao.queryBuilder()
        .where(DbCallDao.Properties.ConversationId.eq(conversation.id), DbCallDao.Properties.Read.eq(false)).build().list()) {
      call.read = true;
      ((ConversationItemRepositoryImpl) conversationItemRepository).updateItem(call);
    }
  }

  public void unarchiveConversation(DbConversation conversation) {
    // A conversation that is already visible is neither written nor announced.
    if (conversation.hidden) {
      conversation.hidden = false;
      updateConversation(conversation);
    }
  }

  /**
   * Saves first; only then is the updated event queued and the service notified.
   */
  public synchronized void updateConversation(DbConversation conversation) {
    dao.update(conversation);

    ConversationUpdatedEvent conversationUpdatedEvent = new ConversationUpdatedEvent(conversation);
    handler.post(() -> eventBus.post(conversationUpdatedEvent));

    CsgProvider.INSTANCE.getConversationService().notifyConversationUpdated(conversation);
  }

  /**
   * Returns true when every table was cleared and committed, and false when any step threw and the
   * transaction was rolled back.
   */
  public synchronized boolean deleteAllData() {

    Callable<Boolean> deletion = new Callable<Boolean>() {
      public Boolean call() {
        try {
          ((BaseConversationItemRepositoryImpl)baseConversationItemRepository).wipe();
          ConversationItemRepositoryImpl itemRepository = (ConversationItemRepositoryImpl) conversationItemRepository;
          itemRepository.messageDao.deleteAll();
          itemRepository.attachmentDao.deleteAll();
          itemRepository.callDao.deleteAll();
          itemRepository.keyExchangeDao.deleteAll();
          dao.deleteAll();
          return true;
        } catch (Exception e) {
          // Swallowing the exception makes call return false, which leaves the transaction
          // unmarked.
          return false;
        }
      }
    };

    AbstractDaoSession session = dao.getSession();
    // all deletions run in one transaction
    session.getDatabase().beginTransaction();
    Boolean result;
    try {
      try {
        result = deletion.call();
      } catch (Exception e) {
        throw new DaoException("Callable failed", e);
      }
      // With a false result the transaction is never marked successful, so endTransaction rolls
      // back every deletion made so far.
      if (result) {
        session.getDatabase().setTransactionSuccessful();
      }
    } finally {
      session.getDatabase().endTransaction();
    }
    return result;
  }
}
