package csfs.impl;

import csfs.CSFSException;
import csfs.RemoteFilePOA;
import csfs.channel.NullWriteChannel;
import csfs.channel.NullWriteChannelHelper;
import csfs.channel.RandomAccessChannel;
import csfs.channel.RandomAccessChannelHelper;
import csfs.channel.ReadChannel;
import csfs.channel.ReadChannelHelper;
import csfs.channel.WriteChannel;
import csfs.channel.WriteChannelHelper;
import csfs.impl.channel.OpenFiles;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.omg.CORBA.UserException;

public class RemoteFileDefaultServantImpl extends RemoteFilePOA {
    private FileServerImpl fs;

    // The root is not kept here: the FileServer resolves each path against it.
    public RemoteFileDefaultServantImpl(String rootDir, FileServerImpl fs) {
        this.fs = fs;
    }

    public ReadChannel openReadChannel() throws CSFSException {
        return ReadChannelHelper.narrow(open("ReadChannelDefaultServantPOA",
                ReadChannelHelper.id(), openFile("r", false)));
    }

    public WriteChannel openWriteChannel() throws CSFSException {
        return WriteChannelHelper.narrow(open("WriteChannelDefaultServantPOA",
                WriteChannelHelper.id(), openFile("rw", true)));
    }

    public RandomAccessChannel openRandomAccessChannel() throws CSFSException {
        return RandomAccessChannelHelper.narrow(open("RandomAccessChannelDefaultServantPOA",
                RandomAccessChannelHelper.id(), openFile("rw", false)));
    }

    public NullWriteChannel openNullWriteChannel() {
        return NullWriteChannelHelper.narrow(open("NullWriteChannelDefaultServantPOA",
                NullWriteChannelHelper.id(), null));
    }

    // Opens the file named by the object id of the current request, emptied if asked.
    private RandomAccessFile openFile(String mode, boolean empty) throws CSFSException {
        try {
            RandomAccessFile file = new RandomAccessFile(
                    fs.getLocalFile(new String(_object_id())), mode);
            if (empty) {
                file.setLength(0);
            }
            return file;
        } catch (IOException e) {
            throw new CSFSException(e.getMessage());
        }
    }

    // Makes a channel for the file on the named child of this servant's POA.
    private org.omg.CORBA.Object open(String poaName, String type, RandomAccessFile file) {
        try {
            return OpenFiles.open(_poa().find_POA(poaName, false), type, file);
        } catch (UserException e) {
            throw new org.omg.CORBA.INTERNAL(e.toString());
        }
    }
}
