/*
 * Tests sFtpUtile against an embedded Apache SSHD server with an SFTP subsystem. The server
 * accepts only user u with password pw and serves the temporary root directory as its file system.
 * user.home is pointed at a temporary home before each test and restored afterwards. That makes
 * the client's known_hosts file the one trustHost writes, so login succeeds only after the
 * server's host key has been trusted.
 */
package com.evledex.net;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.jcraft.jsch.ChannelSftp.LsEntry;

public class sFtpUtileTest {
	@TempDir
	Path tmp;

	private SshServer sshd;
	private Path root, home, local;
	private String oldHome;
	private final sFtpUtile sftp = new sFtpUtile();

	@BeforeEach
	public void start() throws Exception {
		root = Files.createDirectories(tmp.resolve("root"));
		home = Files.createDirectories(tmp.resolve("home"));
		local = Files.createDirectories(tmp.resolve("local"));
		Files.createDirectories(root.resolve("sub"));
		Files.write(root.resolve("a.txt"), "alpha".getBytes("UTF-8"));
		Files.write(root.resolve("b.txt"), "beta".getBytes("UTF-8"));
		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(0);
		// The host key is generated on first use and stored in the temporary directory, so the
		// server gets a new key for each test run.
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(tmp.resolve("hostkey")));
		// Authentication accepts only u/pw, which lets the test check that a wrong password is
		// refused.
		sshd.setPasswordAuthenticator((user, pass, session) -> "u".equals(user) && "pw".equals(pass));
		sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		// Remote paths resolve inside root, so "/" on the server is the root directory made here.
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(root));
		sshd.start();
		// The old value is kept so that stop can restore user.home and the redirected home cannot
		// leak into other tests.
		oldHome = System.getProperty("user.home");
		System.setProperty("user.home", home.toString());
	}

	@AfterEach
	public void stop() throws Exception {
		sftp.ftpLogout();
		System.setProperty("user.home", oldHome);
		sshd.stop(true);
	}

	/** 将服务器公钥写入临时home的known_hosts */
	private void trustHost() throws Exception {
		StringBuilder sb = new StringBuilder();
		// Each line uses the "[host]:port key" form of known_hosts, which a non-default port needs
		// in order to match.
		for (KeyPair kp : sshd.getKeyPairProvider().loadKeys(null)) {
			sb.append("[127.0.0.1]:").append(sshd.getPort()).append(' ')
				.append(PublicKeyEntry.toString(kp.getPublic())).append('\n');
		}
		Files.write(Files.createDirectories(home.resolve(".ssh")).resolve("known_hosts"), sb.toString().getBytes("UTF-8"));
	}

	private void login() throws Exception {
		trustHost();
		assertTrue(sftp.sFtpLogin("127.0.0.1", sshd.getPort(), "u", "pw"));
	}

	@Test
	public void loginNeedsKnownHostAndPassword() throws Exception {
		// Before trustHost the host is unknown, so even the right password must fail.
		assertFalse(sftp.sFtpLogin("127.0.0.1", sshd.getPort(), "u", "pw"));
		trustHost();
		assertFalse(sftp.sFtpLogin("127.0.0.1", sshd.getPort(), "u", "wrong"));
		assertTrue(sftp.sFtpLogin("127.0.0.1", sshd.getPort(), "u", "pw"));
		sftp.ftpLogout();
		// Closing a session is asynchronous on the server. Polling up to 50 times at 100 ms gives
		// it at most five seconds to drop the session after ftpLogout.
		for (int i = 0; i < 50 && !sshd.getActiveSessions().isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertTrue(sshd.getActiveSessions().isEmpty());
	}

	@Test
	public void changeDirAndList() throws Exception {
		login();
		List<String> names = new ArrayList<String>();
		for (LsEntry e : sftp.sFtpGetFiles("/")) {
			names.add(e.getFilename());
		}
		// containsAll is used because the listing may hold entries beyond the three files created
		// here.
		assertTrue(names.containsAll(Arrays.asList("a.txt", "b.txt", "sub")));
		assertTrue(sftp.sFtpChangeDir("sub"));
		assertFalse(sftp.sFtpChangeDir("missing"));
	}

	@Test
	public void downloadOne() throws Exception {
		login();
		File f = sftp.sFtpDownload("a.txt", local.toString());
		assertArrayEquals(Files.readAllBytes(root.resolve("a.txt")), Files.readAllBytes(f.toPath()));
		// A missing remote file gives null and must not leave a partial local file.
		assertNull(sftp.sFtpDownload("missing.txt", local.toString()));
		assertFalse(Files.exists(local.resolve("missing.txt")));
	}

	@Test
	public void upload() throws Exception {
		login();
		Files.write(local.resolve("up.txt"), "uploaded".getBytes("UTF-8"));
		assertTrue(sftp.sFtpUpoad(local.toString(), "up.txt"));
		// The upload goes into the server's current directory, which is root, and the content is
		// checked there.
		assertEquals("uploaded", new String(Files.readAllBytes(root.resolve("up.txt")), "UTF-8"));
	}

	@Test
	public void downloadAll() throws Exception {
		login();
		// Called with an empty remote path, it copies the two plain files and skips the sub
		// directory.
		assertEquals(2, sftp.sFtpAllDownload(local.toString(), "").size());
		assertEquals("alpha", new String(Files.readAllBytes(local.resolve("a.txt")), "UTF-8"));
		assertEquals("beta", new String(Files.readAllBytes(local.resolve("b.txt")), "UTF-8"));
		assertFalse(Files.exists(local.resolve("sub")));
	}
}
