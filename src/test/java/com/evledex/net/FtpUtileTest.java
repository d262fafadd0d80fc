/*
 * Tests FtpUtile against an in-memory FakeFtpServer whose user u has home /home/u. That home holds
 * two files and an empty subdirectory. Each test starts a new server on a free port and logs the
 * shared client in. Teardown logs the client out before stopping the server, and the tests check
 * listing, changing directory, download, upload and bulk download.
 */
package com.evledex.net;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.net.ftp.FTPFile;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

public class FtpUtileTest {
	@TempDir
	Path dir;

	private FakeFtpServer server;
	private UnixFakeFileSystem fs;
	private int port;
	private final FtpUtile ftp = new FtpUtile();

	@BeforeEach
	public void start() throws Exception {
		fs = new UnixFakeFileSystem();
		fs.add(new DirectoryEntry("/home/u/sub"));
		fs.add(new FileEntry("/home/u/a.txt", "alpha"));
		fs.add(new FileEntry("/home/u/b.txt", "beta"));
		server = new FakeFtpServer();
		// Port 0 asks for a free port. The real port can be read only after startup, which is why
		// the loop waits on isStarted.
		server.setServerControlPort(0);
		server.setFileSystem(fs);
		server.addUserAccount(new UserAccount("u", "pw", "/home/u"));
		server.start();
		while (!server.isStarted()) {
			Thread.sleep(10);
		}
		port = server.getServerControlPort();
		// Every test relies on this login, and the remote working directory starts at /home/u.
		assertTrue(ftp.ftpLogin("127.0.0.1", port, "u", "pw"));
	}

	@AfterEach
	public void stop() {
		ftp.ftpLogout();
		server.stop();
	}

	/**
	 * The names are sorted so that comparisons do not depend on the order the server lists them
	 * in.
	 */
	private static List<String> names(FTPFile[] files) {
		List<String> names = new ArrayList<String>();
		for (FTPFile f : files) {
			names.add(f.getName());
		}
		names.sort(null);
		return names;
	}

	@Test
	public void loginWithWrongPasswordFails() {
		// A separate instance is used, so the failed login does not affect the shared client that
		// teardown logs out.
		FtpUtile other = new FtpUtile();
		assertFalse(other.ftpLogin("127.0.0.1", port, "u", "wrong"));
		other.ftpLogout();
	}

	@Test
	public void changeDirAndList() {
		// Listing with null uses the current directory and gives the same result as listing
		// /home/u.
		assertEquals(Arrays.asList("a.txt", "b.txt", "sub"), names(ftp.ftpGetFiles(null)));
		assertEquals(Arrays.asList("a.txt", "b.txt", "sub"), names(ftp.ftpGetFiles("/home/u")));
		assertTrue(ftp.ftpChangeDir("sub"));
		// After changing into sub the listing is empty. A missing directory makes ftpChangeDir
		// return false.
		assertEquals(0, ftp.ftpGetFiles(null).length);
		assertFalse(ftp.ftpChangeDir("missing"));
	}

	@Test
	public void downloadOne() throws Exception {
		File f = ftp.ftpDownload("a.txt", dir.toString());
		assertEquals("alpha", new String(Files.readAllBytes(f.toPath()), "UTF-8"));
		// A missing remote file gives null and must not leave an empty local file behind.
		assertNull(ftp.ftpDownload("missing.txt", dir.toString()));
		assertFalse(Files.exists(dir.resolve("missing.txt")));
	}

	@Test
	public void upload() throws Exception {
		Files.write(dir.resolve("up.txt"), "uploaded".getBytes("UTF-8"));
		// The file is uploaded by name into the current remote directory, so it ends up at
		// /home/u/up.txt.
		assertTrue(ftp.ftpUpoad(dir.toString(), "up.txt"));
		FileEntry entry = (FileEntry) fs.getEntry("/home/u/up.txt");
		byte[] b = new byte[(int) entry.getSize()];
		entry.createInputStream().read(b);
		assertEquals("uploaded", new String(b, "UTF-8"));
	}

	@Test
	public void downloadAll() throws Exception {
		// Only the two plain files are downloaded, so the subdirectory sub is skipped.
		assertEquals(2, ftp.ftpDownload(dir.toString() + "/").size());
		assertEquals("alpha", new String(Files.readAllBytes(dir.resolve("a.txt")), "UTF-8"));
		assertEquals("beta", new String(Files.readAllBytes(dir.resolve("b.txt")), "UTF-8"));
		assertFalse(Files.exists(dir.resolve("sub")));
	}
}
