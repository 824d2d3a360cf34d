package csfs.impl.util;

public class SystemProperties {
    // The server's settings are kept as JVM system properties, so every class can read them.
    public static String getProperty(String key) {
        return System.getProperty(key);
    }

    public static void setProperty(String key, String value) {
        System.setProperty(key, value);
    }
}
