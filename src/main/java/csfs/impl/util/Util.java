package csfs.impl.util;

import java.io.File;

public class Util {
    // Paths given to the server use '/' as separator; turn it into the local one.
    public static String systemFileSeparatorToLocalFileSeparator(String path) {
        return path.replace('/', File.separatorChar);
    }
}
