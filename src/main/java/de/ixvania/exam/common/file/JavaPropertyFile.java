/*
 * Keeps a Properties table tied to one file. The constructor resolves the file name and can load
 * it at once. setProperty marks the table dirty and notifies listeners only when a value really
 * changes, and save writes the file only while it is dirty. The typed getters parse stored strings
 * and fall back to a default. The typed setters convert to strings and go through setProperty, so
 * they also set the dirty flag and fire change events.
 */
package de.ixvania.exam.common.file;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**Helper Klasse für den direkten Zugriff auf Werte in Property Dateien.
 * <p>Es wird nur der Default Zeichensatz ISO-8859-1 benutzt!
 * Die Klasse bietet sich z.B. für folgende Anwendungsbereiche an:
 * <ol>
 * <li>Nutzer oder Applikationsspezifische Daten, wie z.B. welches Verzeichnis zuletzt
 * per Dateiauswahlbox ausgewählt wurde, welche Datei zuletzt bearbeitet wurde etc.</li>
 * <li>Applikationsdaten, wie z.B. Fenstergröße oder Position der Trennlinien zwischen
 * SplitPanels</li>
 * <li>Konfigurationsvariablen, die der Endanwender ändert.</li>
 * </ol>
 */
public class JavaPropertyFile extends Properties
{
	public static final String FALSE_VALUE = "false";
	public static final String TRUE_VALUE = "true";
	private static final long serialVersionUID = -4045740335272161553L;
	private static final Logger LOGGER = Logger.getLogger(JavaPropertyFile.class.getName());
	private static final String PROPERTY_FILE_EXTENSION = ".properties";
	private final File propertyFile;
	/**
	 * Set by setProperty on a real change and cleared after a successful write. Entries read by
	 * open() come in through load() rather than this setProperty, so loading alone never makes
	 * save write.
	 */
	private boolean saveRequired = false;
	/**
	 * Events are fired with this object as the source, from setProperty only.
	 */
	PropertyChangeSupport propertyChangeHandler = new PropertyChangeSupport(this);

	/** Diese Klasse arbeitet mit einer Properties Datei. Die Endung ".properties"
	 * wird bei Bedarf an den Dateinamen angehängt.
	 * @param path Pfad zur Property-File
	 * @param propertyFileName Name der PropertyFile
	 * @param auto bei true wird die Datei sofort mit open() gelesen.
	 * Änderungen werden erst mit save() in die Datei geschrieben. */
	public JavaPropertyFile(File path, String propertyFileName, boolean auto)
	{
		String fileName = propertyFileName;
		// The check ignores case: "app.PROPERTIES" is kept as it is, while "app" becomes
		// "app.properties".
		if (!fileName.toLowerCase().endsWith(PROPERTY_FILE_EXTENSION))
		{
			fileName = fileName + PROPERTY_FILE_EXTENSION;
		}
		propertyFile = new File(path, fileName);
		if (auto)
		{
			// A missing or unreadable file makes the constructor itself throw when auto is true.
			open();
		}
		if (LOGGER.isLoggable(Level.FINE))
		{
			LOGGER.fine("Creating EXAMPropertyFile \"" + fileName + "\" at \"" + path + "\"" + (auto ? " with auto open/save" : ""));
		}
	}

	public void open()
	{
		if (LOGGER.isLoggable(Level.FINE))
		{
			LOGGER.fine("Opening EXAMPropertyFile \"" + propertyFile + "\"");
		}
		// load merges into the current entries, replacing keys that appear in the file and keeping
		// the others. Any failure, including a missing file, is wrapped in a RuntimeException.
		try (FileInputStream fi = new FileInputStream(propertyFile))
		{
			load(fi);
		}
		catch (Exception e)
		{
			throw new RuntimeException("Error reading property file \"" + propertyFile.getAbsolutePath() + "\"", e);
		}
	}

	public void save()
	{
		if (LOGGER.isLoggable(Level.FINE))
		{
			LOGGER.fine("Saving EXAMPropertyFile \"" + propertyFile + "\"");
		}
		if (saveRequired)
		{
			try (FileOutputStream out = new FileOutputStream(propertyFile))
			{
				store(out, "EXAM Properties");
			}
			catch (Exception ex)
			{
				throw new RuntimeException("Error writing property file \"" + propertyFile.getAbsolutePath() + "\"", ex);
			}
			// Reached only after store succeeded, so a failed write leaves the flag set and a
			// later save tries again.
			saveRequired = false;
		}
		else
		{
			if (LOGGER.isLoggable(Level.FINE))
			{
				LOGGER.fine("No saving required");
			}
		}
	}

	@Override
	public synchronized Object setProperty(String propertyName, String value)
	{
		if (LOGGER.isLoggable(Level.FINEST))
		{
			LOGGER.finest("Setting Property \"" + propertyName + "\" to \"" + value + "\" in EXAMPropertyFile \"" + propertyFile + "\"");
		}
		String p = getProperty(propertyName);
		// An unchanged value neither marks the file dirty nor fires an event. A key with no
		// current entry always counts as changed.
		if ((p == null) || !p.equals(value))
		{
			saveRequired = true;
			Object oldValue = super.setProperty(propertyName, value);
			this.propertyChangeHandler.firePropertyChange(propertyName, oldValue, value);
			return oldValue;
		}
		else
		{
			// Here value equals the stored value, so returning it matches what super.setProperty
			// would have returned as the old value.
			return value;
		}
	}

	/**
	 * @return the PropertyFile
	 */
	public File getPropertyFile()
	{
		return propertyFile;
	}

	public File getFileProperty(String propertyName, File propertyDefaultValue, boolean checkExist) throws FileNotFoundException
	{
		File f = propertyDefaultValue;
		String s = getProperty(propertyName);
		// An empty stored string is treated like a missing key. checkExist applies only to a
		// stored path and never to the default.
		if ((s != null) && (s.length() != 0))
		{
			f = new File(s);
			if (checkExist && !f.exists())
			{ // check if existing, otherwise a FileNotFoundException is thrown
				throw new FileNotFoundException(s);
			}
		}
		return f;
	}

	public void setFileProperty(File f, String propertyName)
	{
		// Storing the absolute path keeps a later getFileProperty independent of the working
		// directory.
		setProperty(propertyName, f.getAbsolutePath());
	}

	public boolean getBooleanProperty(String propertyName, boolean propertyDefaultValue)
	{
		String s = getProperty(propertyName);
		if ((s != null) && (s.length() != 0))
		{
			// The comparison is trimmed and ignores case, so " TRUE " gives true, while "yes"
			// throws.
			if (s.trim().equalsIgnoreCase(TRUE_VALUE))
			{
				return true;
			}
			else if (s.trim().equalsIgnoreCase(FALSE_VALUE))
			{
				return false;
			}
			else
			{
				throw new RuntimeException("Invalid value \"" + s + "\" for boolean property \"" + propertyName + "\" in property file \"" + getPropertyFile().getAbsolutePath() + "\". \"" + TRUE_VALUE
						+ "\" oder \"" + FALSE_VALUE + "\" expected.");
			}
		}
		return propertyDefaultValue;
	}

	public void setBooleanProperty(boolean b, String propertyName)
	{
		setProperty(propertyName, b ? TRUE_VALUE : FALSE_VALUE);
	}

	public int getIntegerProperty(String propertyName, int propertyDefaultValue)
	{
		String propValue = getProperty(propertyName);
		if ((propValue != null) && (propValue.length() != 0))
		{
			// The value is not trimmed, so " 5" throws NumberFormatException instead of falling
			// back to the default.
			return Integer.parseInt(propValue);
		}
		return propertyDefaultValue;
	}

	public void setIntegerProperty(int propertyValue, String propertyName)
	{
		setProperty(propertyName, Integer.toString(propertyValue));
	}

	public String getTextProperty(String propertyName, String propertyDefaultValue)
	{
		return getProperty(propertyName, propertyDefaultValue);
	}

	public void setTextProperty(String propertyValue, String propertyName)
	{
		setProperty(propertyName, propertyValue);
	}

	public String getComboProperty(String propertyName, String propertyDefaultValue, String possibleValues[])
	{
		String v = getProperty(propertyName, propertyDefaultValue);
		if (possibleValues != null)
		{
			int i = 0;
			// Leaves i at the index of the first match, or at possibleValues.length if nothing
			// matches.
			for (; (i < possibleValues.length) && !(possibleValues[i].equals(v)); i++)
				/* Schleife zur Suche des Wertes */;
			// For example, with {"a","b"} a stored "b" gives i=1 and is returned, while "c" gives
			// i=2 and yields the default. An empty array gives i=0, so the value is returned
			// unchecked.
			if ((i == 0) || (i < possibleValues.length))
			{
				return v;
			}
			else
			{
				return propertyDefaultValue;
			}
		}
		// A null array means there is no restriction, and the stored or default value is returned
		// as is.
		return v;
	}

	public void setComboProperty(String propertyValue, String propertyName)
	{
		setProperty(propertyName, propertyValue);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		// The listener methods only delegate to propertyChangeHandler. Listeners registered with a
		// name receive only events for that key.
		this.propertyChangeHandler.addPropertyChangeListener(listener);
	}

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener)
	{
		this.propertyChangeHandler.addPropertyChangeListener(propertyName, listener);
	}

	public PropertyChangeListener[] getPropertyChangeListeners()
	{
		return this.propertyChangeHandler.getPropertyChangeListeners();
	}

	public PropertyChangeListener[] getPropertyChangeListeners(String propertyName)
	{
		return this.propertyChangeHandler.getPropertyChangeListeners(propertyName);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener)
	{
		this.propertyChangeHandler.removePropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener)
	{
		this.propertyChangeHandler.removePropertyChangeListener(propertyName, listener);
	}

}
