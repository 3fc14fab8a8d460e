/*
 * Stand-in for the CODI / DH archive SFTP server: a local Apache MINA SSHD server with the SFTP
 * subsystem. It serves rootDir as its file system root, with the home of the one user (password
 * login) at /<user>, i.e. rootDir/<user>, as on a usual server; 127.0.0.1 only, host key generated
 * at start. Used by the tests and, from main, for manual runs:
 *   main(port, rootDir, user, password)
 */
package stubs.sftp;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.sftp.server.SftpSubsystem;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

public class LocalSftpServer implements AutoCloseable {

	private final SshServer sshd;

	/** Port 0 picks a free port, see {@link #getPort()}. */
	public LocalSftpServer(int port, Path rootDir, String user, String password) throws IOException {
		Files.createDirectories(rootDir.resolve(user));
		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(port);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		sshd.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(rootDir.toAbsolutePath()));
		sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory() {
			@Override
			public Command createSubsystem(ChannelSession channel) throws IOException {
				return new SftpSubsystem(channel, this) {
					@Override
					public void setFileSystem(FileSystem fileSystem) {
						super.setFileSystem(fileSystem);
						defaultDir = fileSystem.getPath("/" + user);
					}
				};
			}
		}));
		sshd.start();
	}

	public int getPort() {
		return sshd.getPort();
	}

	@Override
	public void close() throws IOException {
		sshd.stop(true);
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 4) {
			System.err.println("usage: LocalSftpServer <port> <rootDir> <user> <password>");
			System.exit(2);
		}
		LocalSftpServer server = new LocalSftpServer(Integer.parseInt(args[0]), Paths.get(args[1]), args[2], args[3]);
		System.out.println("SFTP stand-in on 127.0.0.1:" + server.getPort() + " serving " + Paths.get(args[1]).toAbsolutePath());
		Thread.currentThread().join();
	}
}
