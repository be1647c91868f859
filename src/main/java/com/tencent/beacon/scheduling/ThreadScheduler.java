/*
 * Abstract task scheduler with two separate singletons. getDefault lazily creates one through the
 * Holder class. getInstance and init share a volatile field under the class lock.
 */
package com.tencent.beacon.scheduling;

import android.os.Handler;

import java.util.concurrent.ScheduledExecutorService;

public abstract class ThreadScheduler {
    private boolean enabled = true;

    /**
     * Its instance is created when Holder is first used, on the first call to getDefault.
     */
    public static class Holder {
        public static final ThreadScheduler instance = new ThreadSchedulerImpl();
    }

    public static volatile ThreadScheduler instance = null;

    public static ThreadScheduler getDefault() {
        return Holder.instance;
    }


    public static synchronized ThreadScheduler getInstance() {
        if (instance == null) {
            instance = new ThreadSchedulerImpl();
        }
        return instance;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public abstract void cancel(int action);

    public abstract void post(Runnable runnable);

    public abstract void postDelayed(long delayMillis, Runnable runnable);

    public abstract Handler getHandler(int action);

    public abstract void postPeriodic(int action, long delayFirstMillis, long delayNextMillis, Runnable runnable);

    public abstract void setEnabledFor(int action, boolean enabled);

    public abstract void shutdown();

    public abstract void setEnabled(boolean enabled);

    /**
     * Has an effect only if it runs before getInstance or another init call has set the instance.
     */
    public static synchronized void init(ScheduledExecutorService ses) {
        if (instance == null) {
            instance = new ThreadSchedulerImpl(ses);
        }
    }
}
