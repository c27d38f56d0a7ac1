/*
 * Builds display strings from the specification and implementation attributes recorded in a
 * class's Package. Each method joins the two values with a single space, leaving out whichever
 * value is absent.
 */
package de.ixvania.exam.common.util;

/**
 * Provides utility functions for extracting information from the manifest file.
 */
public class ManifestUtil {
    public static String getTitle(final Class<?> cl) {
        final String implTitle = cl.getPackage().getImplementationTitle();
        final String specTitle = cl.getPackage().getSpecificationTitle();
        // Example: specification "A" with implementation "B" gives "A B". "A" with no
        // implementation gives "A". When both are missing, nothing is appended at all.
        return (specTitle == null ? "" : specTitle) + (specTitle != null && implTitle != null ? " " : "")
                + (implTitle == null ? "" : implTitle);
    }

    public static String getVersion(final Class<?> cl) {
        final String implVersion = cl.getPackage().getImplementationVersion();
        final String specVersion = cl.getPackage().getSpecificationVersion();
        return (specVersion == null ? "" : specVersion) + (specVersion != null && implVersion != null ? " " : "")
                + (implVersion == null ? "" : implVersion);
    }
}
