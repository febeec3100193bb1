package com.selvinor.xdata.util;

import java.lang.annotation.Annotation;
import java.util.Set;

import org.reflections.Reflections;
import org.reflections.scanners.Scanners;
import org.reflections.util.ConfigurationBuilder;

/**
 * Classpath scanning over the project's own package and the classpath roots that hold it.
 */
public class Reflection {
    private static final String PACKAGE = "com.selvinor.xdata";

    public static Set<Class<?>> getTypesAnnotatedWith(Class<? extends Annotation> annotation) {
        return new Reflections(PACKAGE).getTypesAnnotatedWith(annotation);
    }

    /**
     * Scans the resources of every classpath root (directory or jar) that holds the project's
     * package.
     */
    public static Reflections getResourceReflections() {
        return new Reflections(new ConfigurationBuilder().forPackage(PACKAGE).setScanners(Scanners.Resources));
    }
}
