package csfs.impl;

import csfs.impl.channel.NullWriteChannelDefaultServantImpl;
import csfs.impl.channel.RandomAccessChannelDefaultServantImpl;
import csfs.impl.channel.ReadChannelDefaultServantImpl;
import csfs.impl.channel.WriteChannelDefaultServantImpl;
import csfs.impl.util.SystemProperties;
import csfs.impl.util.Util;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.omg.CORBA.ORB;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.IdUniquenessPolicyValue;
import org.omg.PortableServer.ImplicitActivationPolicyValue;
import org.omg.PortableServer.LifespanPolicyValue;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.RequestProcessingPolicyValue;
import org.omg.PortableServer.ServantRetentionPolicyValue;
import org.omg.PortableServer.ThreadPolicyValue;

public class Server {
    public static void main(String[] args) throws Exception {

        // Load the properties contained in the orb_init.properties file.
        Properties props = new Properties();
        // Properties.load throws NullPointerException if orb_init.properties is not on the
        // classpath, because getResourceAsStream then returns null.
        props.load(Server.class.getResourceAsStream("/orb_init.properties"));

        // Load properties from command line.
        for (String arg : args) {
            // Options have the form --KEY=VALUE; for example "--PORT=1050" sets PORT to "1050". An
            // option without '=' makes indexOf return -1, and the substring call then throws. The
            // options stay in args, which also goes to ORB.init.
            if (arg.startsWith("--")) {
                // args[0] is used later as the IOR output path, so the first argument must be that
                // path and not an option.
                int i = arg.indexOf('=');
                SystemProperties.setProperty(arg.substring(2, i), arg.substring(i + 1));
            }
        }

        // Check if the host and port have been provided. Use "OAIAddr" and
        // "OAPort" from the properties file is they hasn't been provided.
        String host = SystemProperties.getProperty("HOST");
        // A HOST given on the command line overrides OAIAddr. It is written back so that the ORB
        // listens on the same address.
        if (host == null) {
            host = props.getProperty("OAIAddr");
            if (host == null) {
                System.err.println("O host n\u201eo foi informado.");
                System.exit(-1);
            }
        } else {
            // This line is reached only for a command-line HOST. Its value replaces OAIAddr before
            // ORB.init reads props.
            props.setProperty("OAIAddr", host);
        }
        
        String port = SystemProperties.getProperty("PORT");
        // PORT follows the same rule as HOST. The value is kept as a string and is not checked to
        // be numeric here.
        if (port == null) {
            port = props.getProperty("OAPort");
            if (port == null) {
                System.err.println("A porta n\u201eo foi informada.");
                System.exit(-1);
            }
        } else {
            props.setProperty("OAPort", port);
        }

        // Set the implementation name property in the properties file.
        props.setProperty("jacorb.implname", "CSFSMgr" + host + port);

        // Check if the ROOT_DIR has been provided.
        String rootDir = SystemProperties.getProperty("ROOT_DIR");
        // ROOT_DIR has no fallback in the properties file and must come from the command line.
        if (rootDir == null) {
            System.err.println("ROOT_DIR n\u201eo foi informado.");
            System.exit(-1);
        }

        // Separators are converted to the local form before the existence checks, so the same
        // ROOT_DIR value works on any platform.
        String localRootDir = Util.systemFileSeparatorToLocalFileSeparator(
                rootDir);
        File dir = new File(localRootDir);
        // Existence is tested before the directory check, so a missing path and a plain file give
        // different messages.
        if (!dir.exists()) {
            System.err.println("ROOT_DIR: " + localRootDir + " n\u201eo existe!!");
            System.exit(-1);
        }
        if (!dir.isDirectory()) {
            System.err.println("ROOT_DIR: " + localRootDir + " n\u201eo \u00c8 diret\u00dbrio!!");
            System.exit(-1);
        }

        // Get the canonical ROOT_DIR and store it as a system property.
        rootDir = dir.getCanonicalPath();
        // The canonical form resolves relative segments and links. The servants below still
        // receive the unconverted ROOT_DIR, and the canonical value is shared only through this
        // property.
        SystemProperties.setProperty("CANONICAL_ROOT_DIR", rootDir);

        // Set the handler to log files.
        Formatter formatter = new SimpleFormatter();
        // SERVER_LOG has no fallback, unlike HOST and PORT.
        if (SystemProperties.getProperty("SERVER_LOG") == null) {
            System.err.println("SERVER_LOG n\u201eo foi informado.");
            System.exit(-1);
        }
        Handler handler = new FileHandler(SystemProperties.getProperty("SERVER_LOG"));
        handler.setFormatter(formatter);
        Logger.global.addHandler(handler);
        // Without this, the global logger would also pass records to the console handler of its
        // parents.
        Logger.global.setUseParentHandlers(false);

        // Intialize the ORB.
        ORB orb = ORB.init(args, props);

        // Get reference to rootpoa.
        POA rootPOA = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));

        // Set the POA policies to handle the FileServer servant
        org.omg.CORBA.Policy[] FSPolicies = new org.omg.CORBA.Policy[7];
        // The ORB controls the threading.
        FSPolicies[0] = rootPOA.create_thread_policy(
                ThreadPolicyValue.ORB_CTRL_MODEL);
        // Persistent living.
        FSPolicies[1] = rootPOA.create_lifespan_policy(
                LifespanPolicyValue.PERSISTENT);
        // User ID's have to be unique.
        FSPolicies[2] = rootPOA.create_id_uniqueness_policy(
                IdUniquenessPolicyValue.UNIQUE_ID);
        // User ID's will be used to activate and deactivate the servant.
        FSPolicies[3] = rootPOA.create_id_assignment_policy(
                IdAssignmentPolicyValue.USER_ID);
        // No implicit activation.
        FSPolicies[4] = rootPOA.create_implicit_activation_policy(
                ImplicitActivationPolicyValue.NO_IMPLICIT_ACTIVATION);
        // Active servants are retained in the active object map.
        FSPolicies[5] = rootPOA.create_servant_retention_policy(
                ServantRetentionPolicyValue.RETAIN);
        // Only active servants are used.
        FSPolicies[6] = rootPOA.create_request_processing_policy(
                RequestProcessingPolicyValue.USE_ACTIVE_OBJECT_MAP_ONLY);

        // Create the FileServer POA.
        POA FileServerPOA = rootPOA.create_POA("FileServerPOA", null,
                FSPolicies);
        // create_POA keeps its own copies of the policies, so these objects can be released once
        // the POA exists.
        for (org.omg.CORBA.Policy fsPolicy : FSPolicies) {
            fsPolicy.destroy();
        }

        // Create a FileServer servant.
        FileServerImpl fs = new FileServerImpl(
                SystemProperties.getProperty("ROOT_DIR"));
        // Activate FileServerImpl servant in FileServerPOA POA.
        FileServerPOA.activate_object_with_id("FileServer".getBytes(), fs);
        // Obtain a reference to the FileServer servant.
        org.omg.CORBA.Object fsRef = FileServerPOA.servant_to_reference(fs);

        // Write the FileServer CORBA IOR in a file
        PrintWriter iorWriter = new PrintWriter(new FileWriter(args[0]));
        // The PERSISTENT lifespan, the fixed id "FileServer" and an implname built from host and
        // port keep this reference valid across restarts on the same host and port.
        iorWriter.println(orb.object_to_string(fsRef));
        iorWriter.flush();
        iorWriter.close();

        // Set the POA policies to handle the RemoteFile servants.
        org.omg.CORBA.Policy[] RFPolicies = new org.omg.CORBA.Policy[7];
        // The ORB controls the threading.
        RFPolicies[0] = rootPOA.create_thread_policy(
                ThreadPolicyValue.ORB_CTRL_MODEL);
        // Persistent living.
        RFPolicies[1] = rootPOA.create_lifespan_policy(
                LifespanPolicyValue.PERSISTENT);
        // User ID's have to be unique.
        RFPolicies[2] = rootPOA.create_id_uniqueness_policy(
                IdUniquenessPolicyValue.UNIQUE_ID);
        // User ID's will be used to activate and deactivate the servant.
        RFPolicies[3] = rootPOA.create_id_assignment_policy(
                IdAssignmentPolicyValue.USER_ID);
        // No implicit activation.
        RFPolicies[4] = rootPOA.create_implicit_activation_policy(
                ImplicitActivationPolicyValue.NO_IMPLICIT_ACTIVATION);
        // Servants are not retained in the active object map.
        RFPolicies[5] = rootPOA.create_servant_retention_policy(
                ServantRetentionPolicyValue.NON_RETAIN);
        // Use always the same default servant.
        RFPolicies[6] = rootPOA.create_request_processing_policy(
                RequestProcessingPolicyValue.USE_DEFAULT_SERVANT);

        // Create the POA for the RemoteFile servants.
        POA RemoteFileDefaultServantPOA =
                rootPOA.create_POA("RemoteFileDefaultServantPOA", null,
                RFPolicies);
        for (org.omg.CORBA.Policy rfPolicy : RFPolicies) {
            rfPolicy.destroy();
        }

        // Create the default servant for the RemoteFile servants.
        RemoteFileDefaultServantImpl rf = new RemoteFileDefaultServantImpl(
                SystemProperties.getProperty("ROOT_DIR"), fs);
        // Use this servant in the default servant POA.
        RemoteFileDefaultServantPOA.set_servant(rf);

        // Set the POA policies to handle the ReadChannel servants.
        org.omg.CORBA.Policy[] RCPolicies = new org.omg.CORBA.Policy[7];
        // The ORB controls the threading.
        RCPolicies[0] = RemoteFileDefaultServantPOA.create_thread_policy(
                ThreadPolicyValue.ORB_CTRL_MODEL);
        // Transient living.
        RCPolicies[1] = RemoteFileDefaultServantPOA.create_lifespan_policy(
                LifespanPolicyValue.TRANSIENT);
        // User ID's have to be unique.
        RCPolicies[2] = RemoteFileDefaultServantPOA.create_id_uniqueness_policy(
                IdUniquenessPolicyValue.UNIQUE_ID);
        // User ID's will be used to activate and deactivate the servant.
        RCPolicies[3] = RemoteFileDefaultServantPOA.create_id_assignment_policy(
                IdAssignmentPolicyValue.USER_ID);
        // No implicit activation.
        RCPolicies[4] =
                RemoteFileDefaultServantPOA.create_implicit_activation_policy(
                ImplicitActivationPolicyValue.NO_IMPLICIT_ACTIVATION);
        // Servants are not retained in the active object map.
        RCPolicies[5] = RemoteFileDefaultServantPOA.create_servant_retention_policy(
                ServantRetentionPolicyValue.NON_RETAIN);
        // Use always the same default servant.
        RCPolicies[6] = RemoteFileDefaultServantPOA.create_request_processing_policy(
                RequestProcessingPolicyValue.USE_DEFAULT_SERVANT);

        // Create the POA for ReadChannel servants.
        POA ReadChannelDefaultServantPOA =
                RemoteFileDefaultServantPOA.create_POA(
                "ReadChannelDefaultServantPOA", null, RCPolicies);

        // Create the defaul servant for ReadChannel servants.
        ReadChannelDefaultServantImpl rcds = new ReadChannelDefaultServantImpl();
        // Use this servant in the default servant POA.
        ReadChannelDefaultServantPOA.set_servant(rcds);

        // Set the POA policies for the WriteChannel servants.
        org.omg.CORBA.Policy[] WCPolicies = RCPolicies;

        // Create the POA for WriteChannel servants.
        POA WriteChannelDefaultServantPOA =
                RemoteFileDefaultServantPOA.create_POA(
                "WriteChannelDefaultServantPOA", null, WCPolicies);

        // Create the default servant for WriteChannel servants.
        WriteChannelDefaultServantImpl wcds =
                new WriteChannelDefaultServantImpl();
        // Use this servant in the default servant POA.
        WriteChannelDefaultServantPOA.set_servant(wcds);

        // Set the POA policies for the RandomAccessChannel servants.
        org.omg.CORBA.Policy[] RAPolicies = RCPolicies;

        // Create the POA for the RandomAccessChannel servants.
        POA RandomAccessChannelDefaultServantPOA =
                RemoteFileDefaultServantPOA.create_POA(
                "RandomAccessChannelDefaultServantPOA", null, RAPolicies);

        // Create the default servant for the RandomAccessChannel servants.
        RandomAccessChannelDefaultServantImpl rads =
                new RandomAccessChannelDefaultServantImpl();
        // Use this servant in the default servant POA.
        RandomAccessChannelDefaultServantPOA.set_servant(rads);

        // Set the POA policies for the NullWriteChannel servants.
        org.omg.CORBA.Policy[] NWCPolicies = RCPolicies;

        // Create the POA for the NullWriteChannel servants.
        POA NullWriteChannelDefaultServantPOA =
                RemoteFileDefaultServantPOA.create_POA(
                "NullWriteChannelDefaultServantPOA", null, NWCPolicies);

        // Create the default servant for NullWriteChannel servants.
        NullWriteChannelDefaultServantImpl nwcds =
                new NullWriteChannelDefaultServantImpl();
        // Use this servant in the default servant POA.
        NullWriteChannelDefaultServantPOA.set_servant(nwcds);

        // Release the policy objects.
        for (org.omg.CORBA.Policy rcPolicy : RCPolicies) {
            // RCPolicies also backs the WriteChannel, RandomAccessChannel and NullWriteChannel
            // POAs, so it can be destroyed only after all four create_POA calls have used it.
            rcPolicy.destroy();
        }

        // Activate the POAs.
        rootPOA.the_POAManager().activate();
        // Each child POA was created with a null manager, so each got its own POAManager, and each
        // must be activated. Until then, requests to that POA are held.
        FileServerPOA.the_POAManager().activate();
        RemoteFileDefaultServantPOA.the_POAManager().activate();
        ReadChannelDefaultServantPOA.the_POAManager().activate();
        WriteChannelDefaultServantPOA.the_POAManager().activate();
        RandomAccessChannelDefaultServantPOA.the_POAManager().activate();
        NullWriteChannelDefaultServantPOA.the_POAManager().activate();

        // Both the given and the canonical root are logged, so a mismatch between them can be
        // seen.
        Logger.global.info("ROOT_DIR = " + 
                SystemProperties.getProperty("ROOT_DIR"));
        Logger.global.info("CANONICAL_ROOT_DIR = " +
                SystemProperties.getProperty("CANONICAL_ROOT_DIR"));
        Logger.global.info("OAIAddr = " + host);
        Logger.global.info("OAPort = " + port);

        // Wait for requests.
        orb.run();
    }
}
