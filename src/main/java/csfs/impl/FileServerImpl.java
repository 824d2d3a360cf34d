package csfs.impl;

import csfs.CSFSException;
import csfs.FileServerPOA;
import csfs.RemoteFile;
import csfs.RemoteFileHelper;
import csfs.impl.util.SystemProperties;
import csfs.impl.util.Util;

import java.io.File;
import java.io.IOException;

import org.omg.CORBA.UserException;

public class FileServerImpl extends FileServerPOA {
    private String rootDir;

    public FileServerImpl(String rootDir) {
        this.rootDir = Util.systemFileSeparatorToLocalFileSeparator(rootDir);
    }

    public RemoteFile getFile(String path) throws CSFSException {
        // Refuse a path outside the root before a reference is made for it.
        getLocalFile(path);
        try {
            // The object id carries the path, so the reference stays valid after a restart.
            return RemoteFileHelper.narrow(_default_POA()
                    .find_POA("RemoteFileDefaultServantPOA", false)
                    .create_reference_with_id(path.getBytes(), RemoteFileHelper.id()));
        } catch (UserException e) {
            throw new CSFSException(e.toString());
        }
    }

    // Returns the local file of a path relative to ROOT_DIR, with '/' as separator. Its canonical
    // form must lie under CANONICAL_ROOT_DIR.
    File getLocalFile(String path) throws CSFSException {
        try {
            File file = new File(rootDir,
                    Util.systemFileSeparatorToLocalFileSeparator(path)).getCanonicalFile();
            if (file.toPath().startsWith(
                    SystemProperties.getProperty("CANONICAL_ROOT_DIR"))) {
                return file;
            }
        } catch (IOException e) {
        }
        throw new CSFSException(path + " is outside ROOT_DIR");
    }
}
