/*
 * Sends Logger calls to log4j loggers named by tag, writing to a size-rolled file under the
 * storage base directory. configure sets log4j up lazily, once, with a check taken both outside
 * and inside a lock on logConfigurator. It returns false while ResourceLookup has no instance, so
 * a later call can try again. The logging methods don't check configured themselves.
 */
package co.com.fentator.commons.bootstrap.impl;

import android.util.Log;

import co.com.fentator.commons.util.Logger;
import co.com.fentator.commons.util.ResourceLookup;
import co.com.fentator.commons.util.StorageUtils;

import java.io.File;

import org.apache.log4j.Level;

import de.mindpipe.android.logging.log4j.LogConfigurator;

/**
 * Default android log implementation that uses Apache Log4j as logging.
 */
public class AndroidPlatformLogger implements Logger.PlatformLogger {

    private LogConfigurator logConfigurator = null;
    /**
     * Set only after log4j configuration succeeds; the fast path reads it without holding the
     * lock.
     */
    private boolean configured = false;

    public AndroidPlatformLogger() {
        logConfigurator = new LogConfigurator();
    }

    @Override
    public boolean configure() {
        if (configured) {
            return true;
        }

        synchronized (logConfigurator) {
            // Checked again under the lock so two threads racing past the first check don't
            // configure twice.
            if (configured) {
                return true;
            }

            // Returns without setting configured, so the next call tries again.
            if (ResourceLookup.of() == null) {
                // this is an attempted log but
                // commons has not initialized yet
                return false;
            }

            try {
                // Called before the storage base directory is read for the file path.
                ResourceLookup.of().prepare();
                logConfigurator.setFileName(StorageUtils.getBaseDirectory() + File.separator + "logs" + File.separator + "log4j.txt");
                logConfigurator.setFilePattern("%d{MMM dd, HH:mm:ss,SSS} %-1p [%c{1}]-%m%n");
                // 100 KB (102400 bytes) per file with one backup, so the logs stay at about two
                // files.
                logConfigurator.setMaxFileSize(1024 * 100);
                logConfigurator.setImmediateFlush(true);
                logConfigurator.setMaxBackupSize(1);
                // With the root at INFO, messages from debug() below are dropped, and org.apache
                // loggers report errors only.
                logConfigurator.setRootLevel(Level.INFO);
                logConfigurator.setLevel("org.apache", Level.ERROR);
                logConfigurator.configure();
                // Set configured to true
                configured = true;
            } catch (Exception e) {
                // Reported to the Android log, since log4j is not ready; configured stays false,
                // so the next call retries.
                Log.e("AndroidPlatformLogger", "Error configuring log file. " + e);
            }
        }

        return configured;
    }

    @Override
    public void info(final String tag, final String message) {
        // log4j keeps one logger per name, so each tag maps to the same logger on every call.
        org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(tag);
        logger.info(message);
    }

    @Override
    public void debug(String tag, String message) {
        org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(tag);
        logger.debug(message);
    }

    @Override
    public void warn(String tag, String message) {
        org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(tag);
        logger.warn(message);
    }

    @Override
    public void error(String tag, String msg, Throwable e) {
        org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(tag);
        logger.error(msg, e);
    }

    @Override
    public void error(String tag, String message) {
        org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(tag);
        logger.error(message);
    }

    @Override
    public boolean isConfigured() {
        return configured;
    }

    @Override
    public String getFileName() {
        // Gives the path set in configure once configure has reached that step.
        return logConfigurator.getFileName();
    }

 }
