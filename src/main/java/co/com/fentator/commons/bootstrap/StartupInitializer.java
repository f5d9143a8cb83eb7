package co.com.fentator.commons.bootstrap;

/**
 * A start-up step that installs services for the common code.
 */
public abstract class StartupInitializer {

    public abstract void initialize();
}
