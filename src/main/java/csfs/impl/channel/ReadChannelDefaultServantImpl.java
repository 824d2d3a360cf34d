package csfs.impl.channel;

import csfs.CSFSException;
import csfs.channel.ReadChannelPOA;

public class ReadChannelDefaultServantImpl extends ReadChannelPOA {
    public byte[] read(int count) throws CSFSException {
        return OpenFiles.read(_object_id(), count);
    }

    public void close() throws CSFSException {
        OpenFiles.close(_object_id());
    }
}
