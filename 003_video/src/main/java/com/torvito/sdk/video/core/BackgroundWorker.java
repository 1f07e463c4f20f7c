/*
 * Runs named background tasks through a headless fragment attached to the activity and retained
 * across configuration changes, so running tasks and stored objects outlive a recreated activity.
 * A task calls Callbacks.executeTaskInBackground on a pool thread and hands its Result to
 * onBackgroundTaskCompleted on the main thread. Starting an id that is still running reuses that
 * task and swaps in the new callbacks, so the result reaches the latest caller. put, get and
 * remove offer a key-value store kept in the same fragment.
 */
package com.torvito.sdk.video.core;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class BackgroundWorker {

    public interface Callbacks {
        Result executeTaskInBackground(String taskId, Bundle args);
        void onBackgroundTaskCompleted(String taskId, Result result);
    }

    private HeadlessFragment mFragment;

    /**
     * One fragment per activity class, found by tag; when the activity is finishing or the commit
     * throws, mFragment stays null and every method below does nothing, with get returning null.
     */
    public BackgroundWorker(FragmentActivity activity) {
        String tag = activity.getClass().getName() + "_torvito";
        FragmentManager fm = activity.getSupportFragmentManager();
        HeadlessFragment fragment = (HeadlessFragment) fm.findFragmentByTag(tag);
        // If the Fragment is non-null, then it is being retained
        // over a configuration change.
        if (fragment == null) {
            if (!activity.isFinishing()) {
                fragment = new HeadlessFragment();
                try {
                    fm.beginTransaction().add(fragment, tag).commit();
                } catch (IllegalStateException e) {
                    // Commit can fail once the activity state has been saved.
                }
            }
        }
        mFragment = fragment;
    }

    public void executeTask(String id, Bundle args, Callbacks callbacks) {
        if (mFragment != null) {
            mFragment.executeTask(id, args, callbacks);
        }
    }

    public void executeNewTask(String id, Bundle args, Callbacks callbacks) {
        if (mFragment != null) {
            mFragment.executeNewTask(id, args, callbacks);
        }
    }

    public void put(String key, Object object) {
        if (mFragment != null) {
            mFragment.put(key, object);
        }
    }

    public void remove(String key) {
        if (mFragment != null) {
            mFragment.remove(key);
        }
    }

    public Object get(String key) {
        return (mFragment != null ? mFragment.get(key) : null);
    }

    public static class HeadlessFragment extends Fragment {

        private Map<String, BackgroundTask> mTasks;
        private Map<String, Object> mObjects;

        public HeadlessFragment() {
            // Map of running tasks by their id
            mTasks = new HashMap<>();
            // Map that is able to store arbitrary object by its unique key
            mObjects = new HashMap<>();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Because the instance is retained, onDestroy runs only when the fragment is really
            // removed, and then cancels every task and clears both maps.
            setRetainInstance(true);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            // Cancel all tasks
            for (Map.Entry<String, BackgroundTask> entry : mTasks.entrySet()) {
                entry.getValue().cancel(true);
            }

            mTasks.clear();
            mObjects.clear();
        }

        public void put(String key, Object object) {
            mObjects.put(key, object);
        }

        public void remove(String key) {
            mObjects.remove(key);
        }

        public Object get(String key) {
            return mObjects.get(key);
        }

        /**
         * A task still in mTasks keeps running and only gets the new args and callbacks; new args
         * count only if doInBackground has not read them yet. Tasks leave the map when they
         * complete or are cancelled, so a later call with that id starts a fresh one.
         */
        public void executeTask(String id, Bundle args, Callbacks callbacks) {
            // Reuse a running task with the same id
            BackgroundTask task = mTasks.get(id);
            if (task != null) {
                task.update(args, callbacks);
                return;
            }

            task = new BackgroundTask(this, id, args, callbacks);

            // Execute task and put into map
            mTasks.put(id, task);
            // Above API 10 tasks run in parallel on the pool below; older releases fall back to
            // execute().
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                task.executeOnExecutor(THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
        }

        /**
         * Cancels any task under this id with interruption and starts a new one; the cancelled
         * task's onCancelled then calls taskCompleted, which leaves the new task in place.
         */
        public void executeNewTask(String id, Bundle args, Callbacks callbacks) {
            BackgroundTask task = mTasks.remove(id);
            if (task != null) {
                task.cancel(true);
            }
            executeTask(id, args, callbacks);
        }

        /**
         * Removes the entry only if it still maps to this exact task, so a cancelled task
         * finishing after executeNewTask replaced it cannot drop its successor.
         */
        public void taskCompleted(String id, BackgroundTask task) {
            if (mTasks.get(id) == task) {
                mTasks.remove(id);
            }
        }
    }

    public static class BackgroundTask extends AsyncTask<Void, Void, Result> {

        private HeadlessFragment mFragment;
        private String mId;
        private Bundle mArgs;
        private Callbacks mCallbacks;

        public BackgroundTask(HeadlessFragment fragment, String id, Bundle args, Callbacks callbacks) {
            mFragment = fragment;
            mId = id;
            mArgs = args;
            mCallbacks = callbacks;
        }

        /**
         * Runs once per task on the main thread, from onPostExecute or onCancelled; clearing the
         * links lets the fragment and old callbacks be collected.
         */
        private void release() {
            mFragment.taskCompleted(mId, this);
            // Break any links with the fragment to avoid memory leaks
            mFragment = null;
            mCallbacks = null;
        }

        @Override
        protected Result doInBackground(Void... params) {
            // Invoke method of implementing class to perform actual task in background
            return mCallbacks.executeTaskInBackground(mId, mArgs);
        }

        @Override
        protected void onPostExecute(Result result) {
            // Notify about the completion
            if (mCallbacks != null) {
                mCallbacks.onBackgroundTaskCompleted(mId, result);
            }
            release();
        }

        /**
         * AsyncTask calls this instead of onPostExecute after cancel, so callbacks never hear of a
         * cancelled task.
         */
        @Override
        protected void onCancelled() {
            release();
        }

        public void update(Bundle args, Callbacks callbacks) {
            mArgs = args;
            mCallbacks = callbacks;
        }
    }

    /**
     *
     * An {@link Executor} that can be used to execute tasks in parallel.
     */
    private static final Executor THREAD_POOL_EXECUTOR;

    /**
     * Names threads BackgroundWorker #1, #2 and so on; the AtomicInteger keeps numbers unique
     * across threads.
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "BackgroundWorker #" + mCount.getAndIncrement());
        }
    };

    private static final int CORE_POOL_SIZE;
    private static final int MAXIMUM_POOL_SIZE;
    private static final int KEEP_ALIVE = 1;
    /**
     * A fixed 8, so the pool always has 9 core threads and at most 17, whatever the device.
     */
    private static final int CPU_COUNT = 8;

    private static final BlockingQueue<Runnable> sPoolWorkQueue =
            new LinkedBlockingQueue<>(128);

    static {
        // This block runs after sThreadFactory and sPoolWorkQueue are set because it follows them
        // in the source; above them it would pass nulls. With 9 core threads busy, new tasks wait
        // in the 128-slot queue, extra threads start only once it is full, up to 17, and idle
        // extras exit after 1 second; 9 + 128 + 8 = 145 tasks can be in flight, and the 146th is
        // rejected with RejectedExecutionException.
        CORE_POOL_SIZE = CPU_COUNT + 1;
        MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;

        THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(
                CORE_POOL_SIZE,
                MAXIMUM_POOL_SIZE,
                KEEP_ALIVE,
                TimeUnit.SECONDS,
                sPoolWorkQueue,
                sThreadFactory);
    }
}
