package csfs.impl.channel;

import csfs.CSFSException;
import csfs.channel.WriteChannelPOA;

public class WriteChannelDefaultServantImpl extends WriteChannelPOA {
    public int write(byte[] data) throws CSFSException {
        return OpenFiles.write(_object_id(), data);
    }

    public void close() throws CSFSException {
        OpenFiles.close(_object_id());
    }
}
