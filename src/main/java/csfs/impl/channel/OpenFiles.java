package csfs.impl.channel;

import csfs.CSFSException;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAPackage.WrongPolicy;

// The files opened for the channels, each kept under the object id of its channel. The channels'
// default servants reach their file through the object id of the current request.
public class OpenFiles {
    private static Map<String, RandomAccessFile> files = new ConcurrentHashMap<>();
    private static AtomicLong lastId = new AtomicLong();

    interface FileOperation<T> {
        T apply(RandomAccessFile file) throws IOException;
    }

    // Makes a channel of the given type on the POA, with an object id of its own, and keeps its
    // file (null for a channel without one) under that id.
    public static org.omg.CORBA.Object open(POA poa, String type, RandomAccessFile file)
            throws WrongPolicy {
        String id = String.valueOf(lastId.incrementAndGet());
        if (file != null) {
            files.put(id, file);
        }
        return poa.create_reference_with_id(id.getBytes(), type);
    }

    // Applies the operation to the file of the channel with the given object id.
    static <T> T apply(byte[] id, FileOperation<T> operation) throws CSFSException {
        RandomAccessFile file = files.get(new String(id));
        if (file == null) {
            throw new CSFSException("The channel is closed.");
        }
        try {
            synchronized (file) {
                return operation.apply(file);
            }
        } catch (IOException e) {
            throw new CSFSException(e.getMessage());
        }
    }

    // Returns the next at most count bytes, none at the end of the file.
    static byte[] read(byte[] id, int count) throws CSFSException {
        return apply(id, file -> {
            byte[] data = new byte[count];
            return Arrays.copyOf(data, Math.max(file.read(data), 0));
        });
    }

    static int write(byte[] id, byte[] data) throws CSFSException {
        return apply(id, file -> {
            file.write(data);
            return data.length;
        });
    }

    static void close(byte[] id) throws CSFSException {
        apply(id, file -> {
            files.remove(new String(id));
            file.close();
            return null;
        });
    }
}
