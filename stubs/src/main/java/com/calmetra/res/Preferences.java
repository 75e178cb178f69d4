// Stand-in for the host program's class: its preference store, read from Java system properties.
package com.calmetra.res;

/**
 * Settings are read from the system property "key.name", e.g.
 * -DNIES-Alignment.plugin.1.0.TypicalPeakWidth1=2; the default where it is absent.
 */
public class Preferences
{
  private static final Preferences SYSTEM_STORE = new Preferences();

  public static Preferences getSystemStore()
  {
    return SYSTEM_STORE;
  }

  public double getDouble(String key, String name, double defaultValue)
  {
    String value = System.getProperty(key + "." + name);
    return value == null ? defaultValue : Double.parseDouble(value);
  }

  public boolean getBoolean(String key, String name, boolean defaultValue)
  {
    String value = System.getProperty(key + "." + name);
    return value == null ? defaultValue : Boolean.parseBoolean(value);
  }
}
