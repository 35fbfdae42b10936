/*
 * Keeps at most one in-progress publication submission per scope key in a static map and lets UI
 * code watch its phase text. begin registers a Task, and claimSubmission and uploading advance its
 * phase. finish or finishPreparation ends it and drops it from the map. Every change is pushed to
 * observers through their own executors. All shared state is guarded by the class monitor, which
 * is also the lock the static synchronized methods take.
 */
package com.example.jishu_yanzheng.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

final class PublicationSubmissionTracker {
    /**
     * Tasks by key. Only the task still mapped to its key may be claimed or change phase.
     */
    private static final Map<String, Task> ACTIVE = new HashMap<>();

    private PublicationSubmissionTracker() {}

    public static final class Task {
        private final List<Observer> observers = new ArrayList<>();
        final String key;
        private boolean finished;
        private boolean claimed;
        /**
         * volatile so that phase() can read it without the lock while changes happen under it.
         */
        private volatile String phase = "正在整理发布内容";

        private Task(String key) {
            this.key = key;
        }

        /**
         * Succeeds once per task, and only while the task is unfinished and still the active one
         * for its key; any later caller gets false. Observers are notified from a copy after the
         * lock is released, so the list can change meanwhile without disturbing the loop.
         */
        public boolean claimSubmission() {
            ArrayList<Observer> snapshot;
            synchronized (PublicationSubmissionTracker.class) {
                if (finished || claimed || ACTIVE.get(key) != this) return false;
                claimed = true;
                phase = "正在构建发布内容";
                snapshot = new ArrayList<>(observers);
            }
            for (Observer observer : snapshot) observer.deliver();
            return true;
        }

        public void uploading() {
            changePhase("正在上传发布内容");
        }

        /**
         * Also marks the task claimed, so once uploading has begun, finishPreparation no longer
         * ends it.
         */
        private void changePhase(String phase) {
            ArrayList<Observer> snapshot;
            synchronized (PublicationSubmissionTracker.class) {
                if (finished || ACTIVE.get(key) != this) return;
                claimed = true;
                this.phase = phase;
                snapshot = new ArrayList<>(observers);
            }
            for (Observer observer : snapshot) observer.deliver();
        }

        public String phase() {
            return phase;
        }

        public void finish() {
            finish(false);
        }

        public void finishPreparation() {
            finish(true);
        }

        /**
         * finishPreparation ends the task only if it was never claimed, while finish always ends
         * it. A second finish does nothing. Observers get one last notification and are then
         * dropped. The map entry is removed only if it still points at this task.
         */
        private void finish(boolean preparationOnly) {
            ArrayList<Observer> snapshot;
            synchronized (PublicationSubmissionTracker.class) {
                if (finished || preparationOnly && claimed) return;
                finished = true;
                snapshot = new ArrayList<>(observers);
                observers.clear();
                if (ACTIVE.get(key) == this) ACTIVE.remove(key);
            }
            for (Observer observer : snapshot) observer.deliver();
        }

        /**
         * Delivers once straight away, so a new watcher reads the current phase without waiting
         * for a change. The returned Subscription stops further callbacks before removing the
         * observer.
         */
        public Subscription observe(Executor executor, Runnable changed) {
            Observer observer = new Observer(executor, changed);
            synchronized (PublicationSubmissionTracker.class) {
                observers.add(observer);
            }
            observer.deliver();
            return () -> unsubscribe(this, observer);
        }

        static void unsubscribe(Task task, Observer observer) {
                observer.close();
                synchronized (PublicationSubmissionTracker.class) {
                    task.observers.remove(observer);
                }
        }
    }

    public interface Subscription {
        void close();
    }

    public static final class Observer implements Subscription {
        final Executor executor;
        final Runnable changed;
        volatile boolean active = true;

        public Observer(Executor executor, Runnable changed) {
            this.executor = executor;
            this.changed = changed;
        }

        /**
         * A RuntimeException from the executor, such as a rejected task, is swallowed so the
         * remaining observers in a snapshot are still notified.
         */
        public void deliver() {
            try {
                executor.execute(new LifecycleRunnable(this, 9));
            } catch (RuntimeException ignored) {
            }
        }

        /**
         * Skips the callback after close. Because active is volatile, a close on one thread is
         * seen on the executor thread. Exceptions from the callback are swallowed.
         */
        static void runIfActive(Observer observer) {
            if (!observer.active) return;
            try {
                observer.changed.run();
            } catch (RuntimeException ignored) {
            }
        }

        @Override
        public void close() {
            active = false;
        }
    }

    /**
     * Rejects null or empty parts and joins the rest with |, so ("b", "u", "p") gives b|u|p.
     */
    public static String key(String backend, String userId, String publicationId) {
        if (backend == null || backend.isEmpty() || userId == null || userId.isEmpty()
                || publicationId == null || publicationId.isEmpty()) {
            throw new IllegalArgumentException("publication_scope_required");
        }
        return backend + "|" + userId + "|" + publicationId;
    }

    /**
     * Returns null while a task for the key is active, so at most one submission per key runs at a
     * time.
     */
    public static synchronized Task begin(String key) {
        if (ACTIVE.containsKey(key)) return null;
        Task task = new Task(key);
        ACTIVE.put(key, task);
        return task;
    }

    public static synchronized Task current(String key) {
        return ACTIVE.get(key);
    }
}
