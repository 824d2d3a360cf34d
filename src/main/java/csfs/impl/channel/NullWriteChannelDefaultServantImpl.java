package csfs.impl.channel;

import csfs.channel.NullWriteChannelPOA;

// The channel has no file: what is written is discarded, as if it had been written.
public class NullWriteChannelDefaultServantImpl extends NullWriteChannelPOA {
    public int write(byte[] data) {
        return data.length;
    }

    public void close() {
    }
}
