/*
 * Exercises JavaPropertyFile against a real file in a temporary folder. Typed setters store values
 * as text, save writes them, and a second instance reads them back through typed getters. Setters
 * report real changes to registered listeners. Getters apply defaults, allowed-value lists and
 * existence checks. Each test starts from an empty app.properties created before the instance
 * opens it.
 */
package de.ixvania.exam.common.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JavaPropertyFileTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private JavaPropertyFile properties;

    @Before
    public void openEmptyFile() throws Exception {
        // Created first so the instance starts from an existing, empty file.
        folder.newFile("app.properties");
        properties = new JavaPropertyFile(folder.getRoot(), "app", true);
    }

    @Test
    public void typedValuesSavedAndReadBackByNewInstance() throws Exception {
        properties.setIntegerProperty(4711, "port");
        properties.setBooleanProperty(true, "enabled");
        properties.setTextProperty("doors -batch %s%", "command");
        properties.setFileProperty(folder.getRoot(), "dir");
        properties.save();

        // The name is given here with its suffix and above without it. Both must reach the same
        // file, or the reads would see none of the saved values.
        final JavaPropertyFile read = new JavaPropertyFile(folder.getRoot(), "app.properties", true);
        assertEquals(4711, read.getIntegerProperty("port", 0));
        assertTrue(read.getBooleanProperty("enabled", false));
        assertEquals("doors -batch %s%", read.getTextProperty("command", null));
        // The folder comes back as an absolute file.
        assertEquals(folder.getRoot().getAbsoluteFile(), read.getFileProperty("dir", null, false));
    }

    @Test
    public void changeFiresEventAndSameValueDoesNot() {
        final List<PropertyChangeEvent> events = new ArrayList<PropertyChangeEvent>();
        properties.addPropertyChangeListener(events::add);
        properties.setIntegerProperty(1, "port");
        properties.setIntegerProperty(1, "port");
        properties.setIntegerProperty(2, "port");
        // Three calls but two events: setting the value the property already holds fires nothing.
        assertEquals(2, events.size());
        // Values travel as strings, so the event carries "1" and "2", not integers.
        assertEquals("1", events.get(1).getOldValue());
        assertEquals("2", events.get(1).getNewValue());
    }

    @Test
    public void typedGetterRulesAndMissingFile() throws Exception {
        properties.setTextProperty("maybe", "enabled");
        try {
            properties.getBooleanProperty("enabled", false);
            fail("no boolean");
        } catch (final RuntimeException e) {
            // The message names the property file's absolute path so the bad entry can be found.
            assertTrue(e.getMessage(), e.getMessage().contains(properties.getPropertyFile().getAbsolutePath()));
        }

        final String[] colors = { "red", "green" };
        properties.setComboProperty("green", "color");
        assertEquals("green", properties.getComboProperty("color", "red", colors));
        properties.setComboProperty("blue", "color");
        // A value outside the allowed list gives the default instead of an error.
        assertEquals("red", properties.getComboProperty("color", "red", colors));

        properties.setFileProperty(new File(folder.getRoot(), "missing"), "dir");
        try {
            // With true, the file named by the value must exist; a missing one throws
            // FileNotFoundException.
            properties.getFileProperty("dir", null, true);
            fail("missing file");
        } catch (final FileNotFoundException e) {
            // expected
        }

        try {
            // With false and no such file, open fails with a runtime error.
            new JavaPropertyFile(folder.getRoot(), "missing", false).open();
            fail("missing property file");
        } catch (final RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Error reading property file"));
        }
    }
}
