package csfs.impl.channel;

import csfs.CSFSException;
import csfs.channel.RandomAccessChannelPOA;

public class RandomAccessChannelDefaultServantImpl extends RandomAccessChannelPOA {
    public byte[] read(int count) throws CSFSException {
        return OpenFiles.read(_object_id(), count);
    }

    public int write(byte[] data) throws CSFSException {
        return OpenFiles.write(_object_id(), data);
    }

    public void seek(long position) throws CSFSException {
        OpenFiles.apply(_object_id(), file -> {
            file.seek(position);
            return null;
        });
    }

    public long length() throws CSFSException {
        return OpenFiles.apply(_object_id(), file -> file.length());
    }

    public void close() throws CSFSException {
        OpenFiles.close(_object_id());
    }
}
