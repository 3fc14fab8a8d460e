/*
 * Uploads files over SFTP into a fresh remote temporary directory and, on commit, renames that
 * directory into a commit folder; it also downloads a remote directory tree and moves each fetched
 * file into a "downloaded" folder on the server. The JSch client is built once, but connect opens
 * a new session and channel on each call and re-enters lastPwd, so a pending upload batch survives
 * a reconnect. send opens a transaction when tempDir is null, openNewTransaction sets tempDir and
 * lastPwd, and commit renames lastPwd and then clears both. One shared progress monitor reports
 * every put and get.
 */
package it.renvalor.transferclient.transfer.upload.sftp;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Proxy;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;

import it.renvalor.transferclient.compat.StreamSupport;
import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.properties.PropertiesHelper;
import it.renvalor.transferclient.properties.Property;
import it.renvalor.transferclient.transfer.download.DownloadClient;
import it.renvalor.transferclient.transfer.upload.UploadClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class SftpClient implements UploadClient, DownloadClient {

    /**
     * Folder names are read by initialize on each connect and stay null until the first connect.
     */
    private String COMMIT_DIRECTORY_NAME;
    private static final String TEMP_DIRECTORY_PREFIX = "temp-";
    private String TEMP_DIRECTORY_NAME;
    private JSch client;
    private Session session;
    private ChannelSftp channel;
    /**
     * Name of the current batch directory, "temp-" plus a millisecond timestamp; while it is
     * non-null a transaction is open.
     */
    private String tempDir;
    /**
     * Absolute remote path of the batch directory. connect cds back into it and commit uses it as
     * the rename source.
     */
    private String lastPwd;
    /**
     * Login directory reported by pwd right after the channel opens. All commit and download
     * targets are built from it.
     */
    private String home;
    private SftpProgressMonitor monitor;
    private Properties properties;
    private String DOWNLOADED_DIR;

    private static final Logger log = Logger.getLogger(SftpClient.class.getName());

    public SftpClient(Properties properties, EventNotifier eventNotifier) {
        this.properties = properties;
        this.monitor = new FileProgressMonitor(eventNotifier);
    }

    protected void initialize() {
        COMMIT_DIRECTORY_NAME = properties.getProperty(Property.SFTP_UPLOAD_FOLDER, "TO_WORK");
        TEMP_DIRECTORY_NAME = properties.getProperty(Property.SFTP_TEMP_FOLDER, "temp");
        DOWNLOADED_DIR = properties.getProperty(Property.SFTP_DOWNLOADED_FOLDER, "downloaded");
    }

    @Override
    public void connect() throws JSchException, SftpException {
        if (client == null) {
            log.fine("creating client");
            client = createJSHClient();

            String knownHostsFile = properties.getProperty(Property.SSH_KNOWN_HOST_FILE);
            if (knownHostsFile != null) {
                // try as system path then as jar resource
                if (Files.exists(Paths.get(knownHostsFile))) {
                    client.setKnownHosts(knownHostsFile);
                } else {
                    try (InputStream in = getClass().getResourceAsStream(knownHostsFile)) {
                        client.setKnownHosts(in);
                    } catch (IOException e) {
                        log.severe("Could not set known hosts file " + knownHostsFile);
                    }
                }
            }

            String identityfile = properties.getProperty(Property.SSH_IDENTITY_FILE);
            if (identityfile != null) {
                log.fine("adding identity: " + identityfile);
                client.addIdentity(identityfile);
            }
        }

        // Runs on every connect, so changed folder properties take effect at the next reconnect.
        initialize();

        // Drops any old session and channel before a new one is opened, so a reconnect leaves no
        // stale connection.
        disconnect();

        log.fine("creating session");
        session = client.getSession(properties.getProperty(Property.SSH_USER),
                properties.getProperty(Property.SSH_HOST), properties.getIntProperty(Property.SSH_PORT, 22));
        // Password and proxy are applied only when those properties are present.
        properties.ifBytesProperty(Property.SSH_PASSWORD, session::setPassword);
        properties.ifProperty(Property.SSH_PROXY_TYPE, type -> setupProxy(session, properties, type));

        java.util.Properties config = new java.util.Properties();
        // If the custom SSH config cannot be loaded, the error is logged and the session still
        // connects with an empty config.
        try {
            Map<String, String> customMap = PropertiesHelper.loadMapProperty(properties, Property.SSH_CLIENT_CONFIG);
            log.fine("---- Loading custom properties ----");
            StreamSupport.stream(customMap.entrySet()).map(e -> e.getKey() + " -> " + e.getValue()).forEach(log::fine);
            log.fine("---- Custom properties end ----");
            config.putAll(customMap);
        } catch (Throwable e) {
            log.log(Level.SEVERE, "unable to load custom ssh client properties", e);
        }
        session.setConfig(config);
        // The timeout is in milliseconds and defaults to 30000; the port above defaults to 22.
        session.setTimeout(properties.getIntProperty(Property.SSH_TIMEOUT, 30000));

        log.finer("connecting to ssh");
        session.connect();

        log.fine("ssh connected, creating sftp channel");
        channel = (ChannelSftp) session.openChannel("sftp");
        channel.connect();
        log.fine("sftp channel connected");
        // Must be read before the cd below, so home stays the login directory even when a batch
        // path is restored.
        home = channel.pwd();
        log.finest("home is: " + home);

        if (lastPwd != null) {
            log.finer("restoring last path: " + lastPwd);
            channel.cd(lastPwd);
        }

    }

    /**
     * Protected so a subclass can supply its own JSch instance.
     */
    protected JSch createJSHClient() {
        return new JSch();
    }

    /**
     * The type is a class name of a JSch Proxy implementation, built with (host, port) or (host).
     * Any failure is logged and the session connects without that proxy.
     */
    private void setupProxy(Session session, Properties properties, String type) {
        try {
            log.fine("setting up proxy: " + type);
            Class<?> proxyClass = Class.forName(type);
            if (Proxy.class.isAssignableFrom(proxyClass)) {
                String proxyHost = properties.getProperty(Property.PROXY_HOST);
                String proxyPort = properties.getProperty(Property.PROXY_PORT);
                if (proxyHost != null) {
                    Proxy instance;
                    if (proxyPort != null)
                        instance = (Proxy) proxyClass.getConstructor(String.class, int.class).newInstance(proxyHost,
                                Integer.parseInt(proxyPort));
                    else
                        instance = (Proxy) proxyClass.getConstructor(String.class).newInstance(proxyHost);
                    log.finest("proxy instance created");
                    // Credentials are set through a reflective call to setUserPasswd, since not
                    // every Proxy type is known to have it; the password defaults to an empty
                    // string.
                    properties.ifProperty(Property.PROXY_USER, proxyUser -> {
                        log.finest("proxy setting up credentials");
                        try {
                            Method setCredentialsMethod = instance.getClass().getMethod("setUserPasswd", String.class,
                                    String.class);
                            setCredentialsMethod.invoke(instance, proxyUser,
                                    properties.getProperty(Property.PROXY_PASSWORD, ""));
                            log.finest("proxy credentials set");
                        } catch (NoSuchMethodException | SecurityException | IllegalAccessException
                                | IllegalArgumentException | InvocationTargetException e) {
                            log.log(Level.SEVERE, "unable to set proxy credentials", e);
                        }
                    });
                    session.setProxy(instance);
                } else
                    log.severe("skipping proxy setup because proxy host is not set");
            } else {
                log.severe("invalid proxy class: " + type);
            }
        } catch (ClassNotFoundException e) {
            log.severe("could not find proxy class: " + type);
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException
                | NoSuchMethodException | SecurityException e) {
            log.log(Level.SEVERE, "could not setup proxy class: " + type, e);
        }
    }

    @Override
    public void disconnect() {
        if (session != null) {
            session.disconnect();
        }
        if (channel != null) {
            channel.exit();
        }
        session = null;
        channel = null;
    }

    /**
     * Finishes the batch: the rename runs first, and the transaction state is cleared only if the
     * rename does not throw.
     */
    @Override
    public void commit() throws SftpException {
        commitTransaction();
        closeTransaction();
    }

    private void commitTransaction() throws SftpException {
        // With no open batch there is nothing to rename, so commit only resets the directory to
        // home.
        if (!hasPendingTransition()) {
            log.finer("no pending transaction");
            return;
        }
        if (channel != null && channel.isConnected() && !channel.isClosed() && !channel.isEOF()) {
            // exec rename
            log.finest("changing to home dir: " + home);
            // ensureDirTree works from the current directory, so the channel must be in home
            // before the commit folder is checked.
            channel.cd(home);
            log.fine("current dir is: " + channel.pwd());
            String src = lastPwd;
            // Drops the "temp-" prefix, so "temp-12345" becomes home + "/TO_WORK/12345" with the
            // default commit folder.
            String dest = home + "/" + COMMIT_DIRECTORY_NAME + "/" + tempDir.substring(TEMP_DIRECTORY_PREFIX.length());
            ensureDirTree(COMMIT_DIRECTORY_NAME);
            log.fine("renaming: " + src + " to: " + dest);
            channel.rename(src, dest);
        } else
            throw new SftpException(1, "not connected");
    }

    private boolean hasPendingTransition() {
        return tempDir != null;
    }

    /**
     * Creates each missing segment of a slash-separated path, relative to the current directory,
     * and leaves the channel where it started.
     */
    private void ensureDirTree(String dir) throws SftpException {
        String[] dirTree = dir.split("/");
        ensureDir(dirTree, 0);
    }

    /**
     * Descends into each segment in turn and then steps back with "..". For "TO_WORK/a" it runs cd
     * TO_WORK, cd a, cd .., cd .., so the final directory equals the starting one.
     */
    private void ensureDir(String[] dirTree, int index) throws SftpException {
        String dir = dirTree[index];
        try {
            channel.cd(dir);
            if (dirTree.length != index + 1) {
                ensureDir(dirTree, index + 1);
            }
            channel.cd("..");
        } catch (SftpException e) {
            // A missing segment is created and the same index is tried again, which now succeeds
            // and continues the descent. Any other SFTP error is rethrown.
            if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
                log.fine("creating dir: " + dir);
                channel.mkdir(dir);
                ensureDir(dirTree, index);
            } else
                throw e;
        }
    }

    /**
     * Both fields are cleared together, so the next send opens a new batch and a later reconnect
     * does not re-enter the committed path.
     */
    private void closeTransaction() throws SftpException {
        tempDir = null;
        lastPwd = null;
        if (channel != null) {
            log.finest("changing to home dir: " + home);
            channel.cd(home);
        }
        log.finest("transaction closed");
    }

    @Override
    public void send(Path... paths) throws JSchException, SftpException, IOException {
        for (Path p : paths) {
            // Checked for each file, so a channel lost during an earlier put is reopened before
            // the next one; connect then restores lastPwd.
            if (channel == null || !channel.isConnected() || channel.isClosed() || channel.isEOF()) {
                connect();
            }
            if (tempDir == null) {
                // if we don't have a temp dir we don't have a pending transaction
                openNewTransaction();
            }
            log.fine("current remote path is: " + channel.pwd());
            log.fine("sending file: " + p.getFileName());
            // Uploads into the current remote directory, which is the batch directory, keeping
            // only the local file name.
            channel.put(p.toString(), p.getFileName().toString(), monitor);
        }
    }

    /**
     * Moves into the temp folder and creates a uniquely named batch directory in it, then records
     * its absolute path in lastPwd.
     */
    private void openNewTransaction() throws SftpException, JSchException {
        if (channel == null || !channel.isConnected() || channel.isClosed() || channel.isEOF()) {
            connect();
        }
        String path = channel.pwd();
        // Unless the current path already contains the temp folder as a middle segment, the
        // channel enters the temp folder below the current directory, creating it if the server
        // reports SSH_FX_NO_SUCH_FILE.
        if (!path.contains("/" + TEMP_DIRECTORY_NAME + "/")) {
            try {
                channel.cd(TEMP_DIRECTORY_NAME);
            } catch (SftpException e) {
                if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
                    log.fine("creating temp dir");
                    channel.mkdir(TEMP_DIRECTORY_NAME);
                    channel.cd(TEMP_DIRECTORY_NAME);
                } else
                    throw e;
            }
        }
        // The timestamp makes the name unique per batch; mkdir fails if a directory with that name
        // already exists.
        tempDir = TEMP_DIRECTORY_PREFIX + System.currentTimeMillis();
        log.finest("creating temp dir: " + tempDir);
        channel.mkdir(tempDir);
        log.finest("moving to temp dir: " + tempDir);
        channel.cd(tempDir);
        lastPwd = channel.pwd();
        log.fine("current remote path is: " + lastPwd);
    }

    @Override
    public void download(String directoryToDownload, Path outputDirectory) throws Exception {
        if (channel == null || !channel.isConnected() || channel.isClosed() || channel.isEOF()) {
            connect();
        }
        // initialPath is the absolute root of the download, later used to work out each file's
        // relative subfolder.
        download(directoryToDownload, outputDirectory, home + "/" + directoryToDownload);
        // Returns to home so later operations start from a known directory.
        channel.cd(home);
    }

    /**
     * Walks one remote directory: each file is written locally and then moved on the server, and
     * each subdirectory is created locally and walked in turn.
     */
    private void download(String directoryToDownload, Path outputDirectory, String initialPath) throws Exception {
        if (channel == null || !channel.isConnected() || channel.isClosed() || channel.isEOF()) {
            connect();
        }
        // The cd is relative, so at the top level the name is taken from home and in each
        // recursive call from the parent directory.
        channel.cd(directoryToDownload);

        // Filters out "." and ".." so the walk does not revisit the current or parent directory.
        List<ChannelSftp.LsEntry> entries = StreamSupport.stream(channel.ls("."))
                .filter(entry -> !entry.getFilename().equals(".") && !entry.getFilename().equals(".."))
                .collect(Collectors.toList());

        for (ChannelSftp.LsEntry entry : entries) {
            // A name such as ".." would resolve outside the local output folder, so such an entry
            // is logged and skipped.
            if (!isInsideDirectory(outputDirectory, entry.getFilename())) {
                log.severe("skipping entry outside of output directory: " + entry.getFilename());
                continue;
            }
            if (!entry.getAttrs().isDir()) {
                Path targetFile = outputDirectory.resolve(entry.getFilename());
                log.info("Downloading file: " + entry.getFilename());
                // The local stream is closed after the remote file has been read and moved; a
                // failure there leaves a partial local file in place.
                try (OutputStream outStream = Files.newOutputStream(targetFile)) {
                    downloadAndMoveEntry(entry.getFilename(), outStream, initialPath);
                    log.fine("downloaded: " + entry.getFilename() + " to: " + targetFile);
                }
            } else { // create dir and call recoursively
                Path newDir = outputDirectory.resolve(entry.getFilename());
                log.fine("creating dir: " + newDir);
                if (!Files.exists(newDir)) {
                    Files.createDirectory(newDir);
                }
                download(entry.getFilename(), newDir, initialPath);
                // Goes back to the parent after the recursive call, so the next entry is resolved
                // in the right remote directory.
                channel.cd("..");
            }
        }

    }

    /**
     * Both paths are normalized before the check, so "a/../b" resolves to "b" and is kept, while
     * "." or "" equals the base and is rejected.
     */
    private static boolean isInsideDirectory(Path directory, String name) {
        Path base = directory.toAbsolutePath().normalize();
        Path target = base.resolve(name).normalize();
        return target.startsWith(base) && !target.equals(base);
    }

    protected void downloadAndMoveEntry(String filename, OutputStream outStream, String initialPath)
            throws SftpException {
        log.fine("downloading: " + filename);
        channel.get(filename, outStream, monitor);

        // Saved so the channel can return here after creating the target folders from home.
        String pwd = channel.pwd();
        String relativePathToDownloadDir = pwd;
        // Example: with initialPath "/home/u/in" and pwd "/home/u/in/a/b", the relative part is
        // "a/b" and the target becomes "downloaded/a/b"; at the root it is just "downloaded".
        if (relativePathToDownloadDir.equals(initialPath))
            relativePathToDownloadDir = "";
        else if (relativePathToDownloadDir.startsWith(initialPath))
            relativePathToDownloadDir = relativePathToDownloadDir.substring(initialPath.length() + 1);

        final String targetDir = relativePathToDownloadDir.length() == 0 ? DOWNLOADED_DIR
                : DOWNLOADED_DIR + "/" + relativePathToDownloadDir;
        // ensureDirTree expects to start in home, because targetDir is relative to it.
        channel.cd(home);
        ensureDirTree(targetDir);
        channel.cd(pwd);

        // The destination is absolute, while the source name is relative to the current directory,
        // which was restored above.
        String dest = home + "/" + targetDir + "/" + filename;
        log.fine("renaming: " + filename + " to: " + dest);
        channel.rename(filename, dest);

    }

}
