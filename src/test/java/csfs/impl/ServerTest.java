package csfs.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import csfs.CSFSException;
import csfs.FileServer;
import csfs.FileServerHelper;
import csfs.RemoteFile;
import csfs.channel.RandomAccessChannel;
import csfs.channel.ReadChannel;
import csfs.channel.WriteChannel;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORB;

// Runs the real server in a child JVM and talks to it through a client ORB.
public class ServerTest {
    private static File dir;
    private static File root;
    private static File ior;
    private static File log;
    private static int port;
    private static Process server;
    private static FileServer fs;

    @BeforeClass
    public static void startServer() throws Exception {
        dir = Files.createTempDirectory("csfs").toFile();
        root = new File(dir, "root");
        root.mkdir();
        ior = new File(dir, "ior");
        log = new File(dir, "log");
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        start();
        fs = FileServerHelper.narrow(
                ORB.init(new String[0], null).string_to_object(text(ior).trim()));
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.destroy();
        server.waitFor();
    }

    private static Process run(String... options) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), Server.class.getName(), ior.getPath()));
        command.addAll(Arrays.asList(options));
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    // Starts the server and waits until it has logged its settings, just before it serves.
    private static void start() throws Exception {
        log.delete();
        server = run("--ROOT_DIR=" + root, "--SERVER_LOG=" + log, "--PORT=" + port);
        while (!log.exists() || !text(log).contains("OAPort")) {
            assertTrue(server.isAlive());
            Thread.sleep(100);
        }
    }

    private static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    private static File file(String path, String content) throws Exception {
        File file = new File(root, path);
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    @Test
    public void startWritesTheIorAndLogsTheSettings() throws Exception {
        assertTrue(text(ior).startsWith("IOR:"));
        String logged = text(log);
        assertTrue(logged.contains("ROOT_DIR = " + root));
        assertTrue(logged.contains("CANONICAL_ROOT_DIR = " + root.getCanonicalPath()));
        assertTrue(logged.contains("OAIAddr = 127.0.0.1"));
        assertTrue(logged.contains("OAPort = " + port));
    }

    @Test
    public void startRefusesAMissingOrBadRootDirOrAMissingLog() throws Exception {
        String[][] cases = {
            {"informado", "--SERVER_LOG=" + log},
            {"SERVER_LOG", "--ROOT_DIR=" + root},
            {"existe!!", "--ROOT_DIR=" + new File(dir, "missing")},
            {"diret", "--ROOT_DIR=" + ior}};
        for (String[] c : cases) {
            Process bad = run(c[1]);
            String output = new String(bad.getInputStream().readAllBytes());
            assertEquals(255, bad.waitFor());
            assertTrue(output, output.contains(c[0]));
        }
    }

    @Test
    public void getFileRefusesPathsOutsideTheRoot() throws Exception {
        fs.getFile("not/yet/there.txt");
        try {
            fs.getFile("../x");
            fail();
        } catch (CSFSException e) {
        }
    }

    @Test
    public void readChannelReadsUpToCountAndNeedsARegularFile() throws Exception {
        file("read.txt", "hello");
        ReadChannel channel = fs.getFile("read.txt").openReadChannel();
        assertEquals("hel", new String(channel.read(3)));
        assertEquals("lo", new String(channel.read(3)));
        assertEquals(0, channel.read(3).length);
        channel.close();
        for (String path : new String[] {"missing.txt", ""}) {
            try {
                fs.getFile(path).openReadChannel();
                fail(path);
            } catch (CSFSException e) {
            }
        }
    }

    @Test
    public void writeChannelEmptiesTheFileThenAppends() throws Exception {
        File file = file("write.txt", "old content");
        WriteChannel channel = fs.getFile("write.txt").openWriteChannel();
        assertEquals(0, file.length());
        assertEquals(2, channel.write("ab".getBytes()));
        channel.write("c".getBytes());
        channel.close();
        assertEquals("abc", text(file));
        try {
            fs.getFile("missing/write.txt").openWriteChannel();
            fail();
        } catch (CSFSException e) {
        }
    }

    @Test
    public void randomAccessChannelCreatesTheFileAndActsAtItsPosition() throws Exception {
        RemoteFile file = fs.getFile("random.txt");
        RandomAccessChannel channel = file.openRandomAccessChannel();
        channel.write("hello".getBytes());
        channel.close();
        channel = file.openRandomAccessChannel();
        assertEquals(5, channel.length());
        assertEquals("he", new String(channel.read(2)));
        channel.seek(4);
        channel.write("O!".getBytes());
        channel.close();
        assertEquals("hellO!", text(new File(root, "random.txt")));
    }

    @Test
    public void nullWriteChannelDiscardsTheData() throws Exception {
        assertEquals(3, fs.getFile("null.txt").openNullWriteChannel().write("abc".getBytes()));
        assertFalse(new File(root, "null.txt").exists());
    }

    @Test
    public void channelsKeepTheirOwnStateAndOnlyFilesOutliveARestart() throws Exception {
        file("close.txt", "abc");
        RemoteFile file = fs.getFile("close.txt");
        ReadChannel first = file.openReadChannel();
        ReadChannel second = file.openReadChannel();
        assertEquals("a", new String(first.read(1)));
        assertEquals("ab", new String(second.read(2)));
        first.close();
        try {
            first.read(1);
            fail();
        } catch (CSFSException e) {
        }
        stopServer();
        start();
        try {
            second.read(1);
            fail();
        } catch (OBJECT_NOT_EXIST e) {
        }
        assertEquals("abc", new String(file.openReadChannel().read(3)));
        fs.getFile("close.txt");
    }
}
