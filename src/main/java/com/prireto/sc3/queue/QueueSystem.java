package com.prireto.sc3.queue;

import android.os.Handler;
import android.os.Looper;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.prireto.sc3.threading.WaitNotifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs queued objects one at a time, highest priority first. compute() runs on the thread calling
 * run(), and the optional view step is posted to the handler.
 */
public class QueueSystem implements Runnable
{
    public final WaitNotifier notifier;
    public final Handler handler;
    public final Map<Object, QueueObject> queueByKey;
    public final List<QueueObject> queue;

    // Uses the main looper for the view callbacks
    public QueueSystem()
    {
        this(android.os.Looper.getMainLooper());
    }

    public QueueSystem(Looper handlerLooper)
    {
        this.notifier = new WaitNotifier();
        this.handler = new Handler(handlerLooper); // The handler uses the provided looper
        queueByKey    = new HashMap<>();
        queue         = Collections.synchronizedList(new ArrayList<QueueObject>()
        {
            @Override
            public boolean add(QueueObject param)
            {
                boolean done            = false;
                QueueObject queueObject = param;
                // The strict ">" puts an item after every existing item of equal priority, so
                // equal priorities keep arrival order. The inserting add(int, E) call doesn't
                // re-enter this method.
                for (int i = 0; i < size(); i++)
                {
                    // Higher priority allowed -> inserted at that place
                    QueueObject item = get(i);
                    if (queueObject.priority > item.priority) { add(i, queueObject);
                        done = true;
                        break; }
                }
                // Put at the end otherwise in the list
                if (!done) { done = super.add(queueObject); }
                return done;
            }
        });

        // Thread pool for asynchronous processing; the instance is not kept
        TimeUnit unit         = TimeUnit.MILLISECONDS;
        ArrayBlockingQueue<Runnable> queue = new ArrayBlockingQueue<>(1);
        ThreadFactory factory =
                        new ThreadFactoryBuilder().setDaemon(false).setPriority(5).setNameFormat("QueueSystem-pool-%d").build();
        ThreadPoolExecutor.DiscardPolicy handler = new ThreadPoolExecutor.DiscardPolicy();
        new ThreadPoolExecutor( 1, 1, 0L, unit, queue, factory, handler );
    }

    public enum THREAD_TYPE
    {
        // Process only = queue system
        PROCESS_ONLY,
        // Process + view = queue system, then the handler's thread
        PROCESS_AND_VIEW
    }

    /**
     * An item left at the default priority of Integer.MIN_VALUE never goes ahead of another item.
     */
    public abstract static class QueueObject<ReturnType>
    {
        public WaitNotifier notifier;

        // General priority management
        public int priority = Integer.MIN_VALUE;

        // Thread type execution (process and view by default)
        public THREAD_TYPE threadType = THREAD_TYPE.PROCESS_AND_VIEW;

        public void setNotifier(WaitNotifier notifier) { this.notifier = notifier; }

        // Computes the result, then signals the notifier (after the view callback on the handler if needed)
        public void dispatch(Handler handler)
        {
            // compute() runs on the thread calling dispatch, before anything is posted to the
            // handler.
            final ReturnType result = compute();

            if (threadType == THREAD_TYPE.PROCESS_AND_VIEW)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onProcess();
                        notifier.notifySignal();
                    }
                });
            }
            else
            { notifier.notifySignal(); }
        }

        public abstract ReturnType compute();

        public void onProcess(){}
    }

    public abstract static class KeyedQueueObject<ReturnType, KeyType> extends
                                                                       QueueObject<ReturnType>
    {
        public KeyType key;

        public KeyType getKey() { return key; }
    }

    @Override
    public void run()
    {
        // The loop ends as soon as the list is empty; items added afterwards wait for the next
        // call to run().
        while (!queue.isEmpty())
        {
            QueueObject queueObject = queue.remove(0);
            // Also remove key for keyed objects
            if (queueObject instanceof KeyedQueueObject)
            { queueByKey.remove(((KeyedQueueObject) queueObject).getKey()); }
            // The notifier must be set before dispatch(), which signals through this field.
            queueObject.setNotifier(notifier);
            // In PROCESS_AND_VIEW the signal comes from the handler's thread after onProcess(), so
            // run() must not run on that same looper, or the wait below never ends.
            queueObject.dispatch(handler);
            // Block the queue system until the queue object signals it is done
            notifier.awaitSignal();
        }
    }
}
