package com.prireto.sc3.storage.dao;

import java.util.Date;

/**
 * Class for unifying conversation items' concrete implementations.
 */
public abstract class BaseConversationItem extends DbConversationItem
{
    /**
     * The cast requires every concrete subclass to also be a DbBaseConversationItem. Being final,
     * the date always maps to timestampCreated, the item's TIMESTAMP_CREATED column.
     */
    @Override
    public final void setDate(Date date)
    {
        ((DbBaseConversationItem) this).timestampCreated = date;
    }

    @Override
    public final Date getDate()
    {
        return ((DbBaseConversationItem) this).timestampCreated;
    }
}
