package com.elvabex.dali.core;

import java.io.File;

import javax.naming.NamingException;

import org.apache.tomee.embedded.Configuration;
import org.apache.tomee.embedded.Container;

/**
 * Starts the assembled web application once per test JVM in TomEE embedded, as it is deployed.
 */
public final class Deployment {

    public static final int PORT = 8080;
    public static final String BASE = "http://localhost:" + PORT + "/";
    private static Container container;

    private Deployment() {
    }

    public static synchronized void start() {
        if (container == null) {
            container = new Container(new Configuration().http(PORT));
            container.deployClasspathAsWebApp("", new File("src/main/webapp"), true);
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    container.close();
                }
            });
        }
    }

    /**
     * A bean looked up as a caller in the same JVM does, through java:global.
     */
    public static <T> T bean(Class<T> type) {
        start();
        try {
            return type.cast(container.getJndiContext().lookup("java:global/" + type.getSimpleName()));
        } catch (NamingException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
