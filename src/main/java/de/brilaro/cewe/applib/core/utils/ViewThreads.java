/*
 * Runs jobs on the main thread or on background threads in a thread group named after a view, tied
 * to whether the view is attached to a window. Each submission wraps its work in a JobHolder that
 * tracks queued, running and finished states. The job runs at once if the view is attached and
 * otherwise waits. Detaching interrupts the whole thread group and bumps a detach counter, and
 * reattaching re-dispatches every holder still queued. A job that fails with an interrupt after a
 * detach goes back to queued, so the next attach runs it again.
 */
package de.brilaro.cewe.applib.core.utils;

import android.view.View;

import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.collections.CollectionsKt;

import std.Callable;
import std.Panic;

public final class ViewThreads {

    public final ThreadGroup threadGroup;
    private Thread switchThread = null;

    /**
     * Holders kept for a possible rerun; finished ones are dropped on each submission.
     */
    private List<JobHolder> jobs = new ArrayList<>();

    private final AtomicBoolean isViewAttached = new AtomicBoolean(false);
    /**
     * Incremented on each detach; holders compare it with a snapshot to tell a detach from other
     * interrupts.
     */
    private final AtomicInteger detachedCount = new AtomicInteger(0);

    private static class JobHolder {
        enum Kind {
            main,
            switchThread,
            switchThreadIgnoreInterrupt,
            forkIgnoreInterruptInto
        }
        enum State {
            queued,
            running,
            finished;
        }

        private Runnable runnable;
        private Forked.Job job;
        private Kind kind;
        private State state = State.queued;
        /**
         * Reads the owner's current detach count.
         */
        private Callable<Integer> detachCount;

        JobHolder( Runnable runnable, Forked.Job job, Kind kind, Callable<Integer> detachCount){
            this.runnable = runnable;
            this.job = job;
            this.kind = kind;
            this.detachCount = detachCount;
            // The kind-specific wrappers call runnable or job, so at least one must be given.
            if(this.runnable == null && this.job == null){
                throw new Panic("Need runnable or job");
            }
        }

        public Kind getKind() {
            return kind;
        }

        public synchronized boolean isQueued() {
            return state == State.queued;
        }

        public synchronized boolean isFinished() {
            return state == State.finished;
        }

        private synchronized void startJob() {
            // An already interrupted thread leaves the holder queued.
            if (Thread.currentThread().isInterrupted())
                return;
            state = State.running;
        }

        private synchronized void queueJob() {
            state = State.queued;
        }

        private synchronized void finishJob(boolean observeInterrupt) {
            // The interrupt flag is honoured only when asked; an interrupted thread then leaves
            // the state unchanged.
            if (observeInterrupt && Thread.currentThread().isInterrupted())
                return;
            state = State.finished;
            runnable = null;
            job = null;
        }

        public Runnable asRunnable() {
            // Snapshot of the detach count when the job is dispatched, compared after a failure to
            // tell a detach from other interrupts.
            int current = detachCount.call();
            return () -> {
                if (isFinished())
                    return;
                try {
                    startJob();
                    runnable.run();
                    // The interrupt flag is observed only if startJob moved the holder out of
                    // queued.
                    finishJob(!isQueued());
                } catch (Throwable t) {
                    // interrupted without a detach in between: done, otherwise run again on reattach
                    if (Interrupt.traceContainsInterrupt(t)) {
                        if (current == detachCount.call()) {
                            finishJob(false);
                        } else {
                            queueJob();
                        }
                    }
                    // The failure is always rethrown; a failure with no interrupt in its trace
                    // leaves the state as it was.
                    throw t;
                }

            };
        }

        /**
         * Same lifecycle as asRunnable, for Forked.Job work.
         */
        public Forked.Job asForkedJob() {
            int current = detachCount.call();
            return () -> {
                if (isFinished())
                    return;
                try {
                    startJob();
                    job.run();
                    finishJob(!isQueued());
                } catch (Throwable t) {
                    if (Interrupt.traceContainsInterrupt(t)) {
                        if (current == detachCount.call()) {
                            finishJob(false);
                        } else {
                            queueJob();
                        }
                    }
                    throw t;
                }
            };
        }
    }

    public ViewThreads( View view){
        // Each instance owns one thread group under the uppermost group, so interrupting it
        // reaches only this view's threads.
        threadGroup = new ThreadGroup(ThreadUtils.getUppermostThreadGroup(),view.getClass().getName());
        // Starts from the view's current state, so jobs submitted to a view that is already
        // attached run immediately.
        isViewAttached.set(view.isAttachedToWindow());
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                isViewAttached.set(true);
                stateChanged();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                isViewAttached.set(false);
                detachedCount.incrementAndGet();
                stateChanged();
            }
        });
    }

    /**
     * A detach interrupts all threads in the group. An attach re-dispatches queued holders, each
     * taking a fresh detach-count snapshot.
     */
    private synchronized void stateChanged(){
        if(!isViewAttached.get()){
            threadGroup.interrupt();
        }else{
            for(var jobs : jobs){
                if(jobs.isQueued()){
                    runIfAttached(jobs);
                }
            }
        }
    }

    private synchronized void addHolder( JobHolder holder ){
        // Both switch kinds share one slot: a new switch job drops earlier switch holders, so only
        // the latest one is rerun after a reattach.
        jobs = CollectionsKt.filterNot(jobs, JobHolder::isFinished);
        switch(holder.kind){
            case switchThread:
            case switchThreadIgnoreInterrupt:{
                jobs = CollectionsKt.filter(jobs, i -> i.getKind() != JobHolder.Kind.switchThread && i.getKind() != JobHolder.Kind.switchThreadIgnoreInterrupt);
            }
        }
        jobs.add(holder);
        runIfAttached(holder);
    }

    /**
     * Called only from synchronized methods. While detached it does nothing and the holder stays
     * queued.
     */
    private void runIfAttached(JobHolder holder){
        if (isViewAttached.get()){
            switch(holder.kind){
                case main:{
                    de.brilaro.android.core.concurrent.main.runNow(holder.asRunnable());
                    break;
                }
                case switchThread:{
                    // The returned thread is stored and passed in on the next call; both switch
                    // kinds share it.
                    switchThread = ThreadUtils.switchThread(threadGroup,switchThread,holder.asRunnable());
                    break;
                }
                case switchThreadIgnoreInterrupt:{
                    switchThread = ThreadUtils.switchThreadIgnoreInterrupt(threadGroup,switchThread,holder.asForkedJob());
                    break;
                }
                case forkIgnoreInterruptInto:{
                    Forked.forkIgnoreInterruptInto(threadGroup,holder.asForkedJob());
                    break;
                }
            }
        }
    }

    public synchronized void main( Runnable runnable ){
        addHolder(new JobHolder(runnable,null,JobHolder.Kind.main,detachedCount::get));
    }

    public synchronized void switchThread( Runnable runnable){
        addHolder(new JobHolder(runnable,null,JobHolder.Kind.switchThread,detachedCount::get));
    }

    public synchronized void switchThreadIgnoreInterrupt(Forked.Job job){
        addHolder(new JobHolder(null,job,JobHolder.Kind.switchThreadIgnoreInterrupt,detachedCount::get));
    }

    /**
     * Not synchronized itself; addHolder takes the lock.
     */
    public void forkIgnoreInterrupt(Forked.Job job){
        addHolder(new JobHolder(null,job,JobHolder.Kind.forkIgnoreInterruptInto,detachedCount::get));
    }

}
