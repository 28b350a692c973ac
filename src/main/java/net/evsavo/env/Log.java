/*
 * Sets up Log4j once when the class loads, lets callers point it at a file or URL configuration or
 * shut it down, and wraps SLF4J loggers in a small facade. The static block stores the shared
 * LoggerContext that configure and isLoggingOn both use. Each Log instance only forwards calls to
 * its SLF4J logger.
 */
package net.evsavo.env;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import net.evsavo.util.StringUtils;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MarkerFactory;

public class Log {

    public enum LogConfigState {
        DEFAULT,
        OFF,
        ON,
        CONFIGURED;

        public static LogConfigState[] getValues() {
            // Returns a copy, so callers may change the array without affecting the enum.
            return values().clone();
        }

        public static LogConfigState fromName(String name) {
            // The name must match a constant exactly, e.g. "ON"; any other name throws
            // IllegalArgumentException.
            return Enum.valueOf(LogConfigState.class, name);
        }
    }

    private static boolean hasConfigurationFile() {
        return !StringUtils.isNullOrEmpty(System.getProperty("log4j.configurationFile"));
    }

    private static LogConfigState initLogging() {

        // If the property is set, the context it already configured is kept; otherwise a built
        // configuration whose internal status logging is OFF is installed.
        if(hasConfigurationFile()) {
            // use the configuration given by log4j.configurationFile
            loggerContext = (LoggerContext) org.apache.logging.log4j.LogManager.getContext(false);
            return LogConfigState.CONFIGURED;
        } else {
            // fallback to a silent default configuration

            ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();
            builder.setStatusLevel(org.apache.logging.log4j.Level.OFF);
            loggerContext = org.apache.logging.log4j.core.config.Configurator.initialize(builder.build());

            return LogConfigState.DEFAULT;
        }
    }

    static {
        // The result is discarded; configure works out the state again when given an empty name.
        initLogging();
    }

    /**
     * This field has no initializer on purpose: static initializers run in textual order, so one
     * here would overwrite the context set by the block above.
     */
    private static LoggerContext loggerContext;

    /**
     * An empty name changes nothing and reports the state chosen at class load. "off" shuts the
     * context down. Any name containing "http" is treated as a URL, and any other name as a file
     * path; e.g. "conf/log4j2.xml" becomes a file URI and returns ON.
     */
    public static LogConfigState configure(String configFileName) {
        if(StringUtils.isNullOrEmpty(configFileName)) {
            return hasConfigurationFile() ? LogConfigState.CONFIGURED  : LogConfigState.DEFAULT;
        }

        if(configFileName.equals("off")) {
            Configurator.shutdown(loggerContext);
            return LogConfigState.OFF;
        }

        if(configFileName.contains("http")) {
            URI uri = null;
            try {
                URL url = new URL(configFileName);
                // Opening the stream only checks that the URL can be reached. On any failure the
                // text is downloaded with a User-Agent header instead, and if that also fails OFF
                // is returned with the context unchanged.
                url.openStream(); // can throw an exception
                uri = url.toURI();
            } catch (Exception e) {
                uri = downloadConfig(configFileName);
                if(uri == null) return LogConfigState.OFF;
            }
            loggerContext.setConfigLocation(uri);
        } else {
            loggerContext.setConfigLocation(new File(configFileName).toURI());
        }

        return LogConfigState.ON;
    }

    /**
     * Copies the response body to a temporary .properties file that is deleted when the JVM exits
     * and returns its URI. Returns null on any IOException, including a malformed URL.
     */
    private static URI downloadConfig(String configFileName) {
        URI uri;
        try {
            URL url = new URL(configFileName);
            HttpURLConnection httpcon = (HttpURLConnection) url.openConnection();
            httpcon.addRequestProperty("User-Agent", "*");
            InputStream test = httpcon.getInputStream();
            File tempFile = File.createTempFile("temp", ".properties");
            tempFile.deleteOnExit();
            FileUtils.copyInputStreamToFile(test, tempFile);
            uri = tempFile.toURI();
        } catch (IOException ee) {
            return null;
        }
        return uri;
    }

    public static Log getLogger(Class<?> clazz) {
        return new Log(LoggerFactory.getLogger(clazz));
    }

    private final Logger logger;

    protected Log(Logger logger) {
        this.logger = logger;
    }

    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }

    public void info(String message) {
        logger.info(message);
    }

    public void info(String message, Throwable exception) {
        logger.info(message, exception);
    }

    public void warn(String message) {
        logger.warn(message);
    }

    public void warn(Throwable exception) {
        // The exception's message becomes the log message and may be null.
        logger.warn(exception.getMessage(), exception);
    }

    public void warn(String message, Throwable exception) {
        logger.warn(message, exception);
    }

    public void error(String message) {
        logger.error(message);
    }

    public void error(Throwable exception) {
        logger.error(exception.getMessage(), exception);
    }

    public void error(String message, Throwable exception) {
        logger.error(message, exception);
    }

    public void fatal(String message) {
        // SLF4J has no fatal level, so this logs at error level with a FATAL marker that layouts
        // or filters can pick out.
        logger.error(MarkerFactory.getMarker("FATAL"), message);
    }

    public void fatal(String message, Throwable exception) {
        logger.error(MarkerFactory.getMarker("FATAL"), message, exception);
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public void debug(String message) {
        logger.debug(message);
    }

    public void debug(String message, Throwable exception) {
        logger.debug(message, exception);
    }

    public boolean isLoggingOn() {
        // Reads the root logger's level from the shared context; only the level OFF counts as off.
        return !loggerContext.getRootLogger().get().getLevel().equals(org.apache.logging.log4j.Level.OFF);
    }

}
