/*
 * Starts a new thread named TaskRunner for each call and returns at once; the caller is not told
 * when initialize() finishes.
 */
package co.com.fentator.commons.utils;

import co.com.fentator.commons.bootstrap.StartupInitializer;

public class TaskRunner {

    /**
     * Runs the task's initialize() on a background thread.
     */
    public static void run(final StartupInitializer task) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                task.initialize();
            }
        }, "TaskRunner").start();
    }
}
