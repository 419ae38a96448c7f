package inform.general.singleinstance;

import inform.general.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps one running instance per lock file. The registered instance holds a lock on the file and
 * writes into it the loopback port on which it answers messages of other instances.
 */
public class SingleInstanceController {

	private static final Logger logger = LogManager.getLogger(SingleInstanceController.class);
	private static final int TIMEOUT_MILLIS = 5000;

	/** Answers a message sent by another instance. */
	public interface ApplicationStartedListener {
		String messageReceived(String message);
	}

	private final File lockFile;
	private final String name;
	private volatile ApplicationStartedListener listener = message -> "NOP";
	private RandomAccessFile lockedFile;
	private FileLock lock;

	public SingleInstanceController(File lockFile, String name) {
		this.lockFile = lockFile;
		this.name = name;
	}

	public void setApplicationStartedListener(ApplicationStartedListener listener) {
		this.listener = listener;
	}

	/**
	 * @return true when an instance registered on the lock file answers on its port
	 */
	public boolean isOtherInstanceRunning() {
		try (Socket s = connect()) {
			return s != null;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Locks the lock file and answers messages on a loopback port until the process ends.
	 *
	 * @return false when another instance holds the lock or the port cannot be opened
	 */
	public boolean registerApplication() {
		try {
			lockedFile = new RandomAccessFile(lockFile, "rw");
			lock = lockedFile.getChannel().tryLock();
			if (lock == null) {
				lockedFile.close();
				return false;
			}
			ServerSocket server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
			lockedFile.setLength(0);
			lockedFile.write(Integer.toString(server.getLocalPort()).getBytes(StandardCharsets.US_ASCII));
			Thread t = new Thread(() -> serve(server), name);
			t.setDaemon(true);
			t.start();
			return true;
		} catch (IOException | OverlappingFileLockException e) {
			Util.logException(logger, e);
			return false;
		}
	}

	/**
	 * @return the running instance's answer, or an empty string when none answers
	 */
	public String sendMessageToRunningApplication(String message) {
		try (Socket s = connect()) {
			if (s == null) {
				return "";
			}
			PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
			out.println(message);
			String reply = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
			return reply == null ? "" : reply;
		} catch (IOException e) {
			Util.logException(logger, e);
			return "";
		}
	}

	private Socket connect() throws IOException {
		if (!lockFile.exists()) {
			return null;
		}
		int port;
		try {
			port = Integer.parseInt(new String(Files.readAllBytes(lockFile.toPath()), StandardCharsets.US_ASCII).trim());
		} catch (NumberFormatException e) {
			return null;
		}
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), TIMEOUT_MILLIS);
			s.setSoTimeout(TIMEOUT_MILLIS);
			return s;
		} catch (IOException e) {
			s.close();
			return null;
		}
	}

	private void serve(ServerSocket server) {
		while (!server.isClosed()) {
			try (Socket s = server.accept()) {
				String message = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
				PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
				out.println(message == null ? "" : listener.messageReceived(message));
			} catch (IOException e) {
				Util.logException(logger, e);
			}
		}
	}
}
