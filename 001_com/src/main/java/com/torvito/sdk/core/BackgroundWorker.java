/*
 * Runs keyed background jobs through a UI-less fragment that is retained across configuration
 * changes, so jobs and stored objects outlive activity recreation. BackgroundWorker finds or adds
 * that fragment and forwards each call to it, and does nothing when there is none. The fragment
 * keeps running tasks by id and plain objects by key. Each BackgroundTask calls
 * Callbacks.executeTaskInBackground on a pool thread and onBackgroundTaskCompleted on the main
 * thread, then removes itself from the fragment. All workers share one static thread pool.
 */
package com.torvito.sdk.core;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.torvito.sdk.video.core.Result;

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
    /**
     * The CPU count is fixed at 8, not read from the device. That gives 9 core threads and at most
     * 17 threads, and idle threads above the core time out after 1 second.
     */
    private static final int CPU_COUNT = 8;
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    private static final int KEEP_ALIVE = 1;

    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "BackgroundWorker #" + mCount.getAndIncrement());
        }
    };

    /**
     * Threads beyond the 9 core ones start only when this 128-slot queue is full. With 17 threads
     * busy and 128 tasks waiting, ThreadPoolExecutor rejects the next task with
     * RejectedExecutionException.
     */
    private static final BlockingQueue<Runnable> sPoolWorkQueue =
            new LinkedBlockingQueue<>(128);

    private static final Executor THREAD_POOL_EXECUTOR
            = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
            TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);

    private HeadlessFragment mFragment;

    public BackgroundWorker(FragmentActivity activity) {
        // The tag depends only on the activity class, so a recreated activity of the same class
        // finds the retained fragment and its running tasks.
        String tag = activity.getClass().getName() + "_headless";
        FragmentManager fm = activity.getSupportFragmentManager();

        mFragment = (HeadlessFragment) fm.findFragmentByTag(tag);
        // mFragment stays null when the activity is already finishing and no fragment was
        // retained; the calls below then do nothing.
        if (mFragment == null && !activity.isFinishing()) {
            mFragment = new HeadlessFragment();
            // commit throws IllegalStateException once the activity's state has been saved. The
            // exception is ignored, and mFragment still holds the new fragment even though it was
            // not added.
            try {
                fm.beginTransaction()
                        .add(mFragment, tag)
                        .commit();
            } catch (IllegalStateException ignored) {
            }
        }
    }

    /**
     * If a task with this id is running, it keeps running and only its arguments and callbacks are
     * replaced. This reattaches a recreated activity to an existing job.
     */
    public void executeTask(String taskId, Bundle args, Callbacks callbacks) {
        if (mFragment != null) mFragment.executeTask(taskId, args, callbacks);
    }

    /**
     * Cancels any running task with this id, then starts a fresh one with the given arguments.
     */
    public void executeNewTask(String taskId, Bundle args, Callbacks callbacks) {
        if (mFragment != null) mFragment.executeNewTask(taskId, args, callbacks);
    }

    public void put(String key, Object obj) {
        if (mFragment != null) mFragment.put(key, obj);
    }

    public void remove(String key) {
        if (mFragment != null) mFragment.remove(key);
    }

    public Object get(String key) {
        return mFragment != null ? mFragment.get(key) : null;
    }

    /**
     * executeTaskInBackground runs on a pool thread. onBackgroundTaskCompleted runs on the main
     * thread with that result and is not called when the task is cancelled.
     */
    public interface Callbacks {
        Result executeTaskInBackground(String taskId, Bundle args);

        void onBackgroundTaskCompleted(String taskId, Result result);
    }

    public static class HeadlessFragment extends Fragment {
        private Map<String, Object> mObjects = new HashMap<>();
        private Map<String, BackgroundTask> mTasks = new HashMap<>();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retaining the instance keeps both maps through configuration changes, so onDestroy
            // runs only when the hosting activity is finally destroyed.
            setRetainInstance(true);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            // Each running task is cancelled with interruption and both maps are emptied. When
            // onCancelled runs later it finds the id gone and removes nothing.
            for (Map.Entry<String, BackgroundTask> entry : mTasks.entrySet()) {
                BackgroundTask task = entry.getValue();
                task.cancel(true);
            }
            mTasks.clear();
            mObjects.clear();
        }

        public void put(String key, Object obj) {
            mObjects.put(key, obj);
        }

        public void remove(String key) {
            mObjects.remove(key);
        }

        public Object get(String key) {
            return mObjects.get(key);
        }

        public void executeTask(String taskId, Bundle args, Callbacks callbacks) {
            BackgroundTask task = mTasks.get(taskId);
            if (task != null) {
                // Arguments set here reach doInBackground only if it has not started yet.
                task.update(args, callbacks);
            } else {
                BackgroundTask newTask = new BackgroundTask(this, taskId, args, callbacks);
                mTasks.put(taskId, newTask);
                // GINGERBREAD_MR1 is API 10, so from API 11 tasks run on the shared pool; below
                // that execute() is used.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                    newTask.executeOnExecutor(THREAD_POOL_EXECUTOR);
                } else {
                    newTask.execute();
                }
            }
        }

        public void executeNewTask(String taskId, Bundle args, Callbacks callbacks) {
            BackgroundTask task = mTasks.remove(taskId);
            if (task != null) {
                task.cancel(true);
            }

            executeTask(taskId, args, callbacks);
        }

        /**
         * Removes the task only while it is still the one under this id, so a cancelled task does
         * not drop the new task started in its place.
         */
        public void taskCompleted(String id, BackgroundTask task) {
            if (mTasks.get(id) == task) mTasks.remove(id);
        }
    }

    public static class BackgroundTask extends AsyncTask<Void, Void, Result> {
        private HeadlessFragment mFragment;
        private Callbacks mCallbacks;
        private String mId;
        private Bundle mArgs;

        public BackgroundTask(HeadlessFragment fragment, String id, Bundle args, Callbacks callbacks) {
            mFragment = fragment;
            mId = id;
            mArgs = args;
            mCallbacks = callbacks;
        }

        @Override
        protected Result doInBackground(Void... params) {
            return mCallbacks.executeTaskInBackground(mId, mArgs);
        }

        @Override
        protected void onPostExecute(Result result) {
            if (mCallbacks != null) {
                mCallbacks.onBackgroundTaskCompleted(mId, result);
            }
            release();
        }

        @Override
        protected void onCancelled() {
            release();
        }

        public void update(Bundle args, Callbacks callbacks) {
            mArgs = args;
            mCallbacks = callbacks;
        }

        /**
         * Dropping these references means a finished task no longer keeps the fragment or the
         * callbacks object alive.
         */
        private void release() {
            mFragment.taskCompleted(mId, this);
            mFragment = null;
            mCallbacks = null;
        }
    }
}
