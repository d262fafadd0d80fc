/*
 * Tests the static file helpers of FileManager inside a JUnit temporary directory: extracting a
 * file name from a path, copying, reading and writing text in a given charset, and deleting a
 * directory recursively.
 */
package com.evledex.file;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FileManagerTest {
	@TempDir
	Path dir;

	@Test
	public void getFileName() {
		assertEquals("b.png", FileManager.getFileName("http://h/a/b.png"));
		// Both a trailing slash and a name with no slash at all must return null.
		assertNull(FileManager.getFileName("a/b/"));
		assertNull(FileManager.getFileName("b.png"));
	}

	@Test
	public void copy() throws Exception {
		File src = dir.resolve("src.bin").toFile();
		Files.write(src.toPath(), new byte[] {1, 2, 3, 4});
		File dest = dir.resolve("dest.bin").toFile();
		assertTrue(FileManager.copy(src, dest));
		assertArrayEquals(new byte[] {1, 2, 3, 4}, Files.readAllBytes(dest.toPath()));
		// A missing source file must give false, not an exception.
		assertFalse(FileManager.copy(dir.resolve("missing").toFile(), dest));
	}

	@Test
	public void writeThenReadInGbk() throws Exception {
		File f = dir.resolve("t.txt").toFile();
		assertTrue(FileManager.writeFile(f, "GBK", "中文内容"));
		// The raw bytes are compared, which proves the file was written as GBK and not in the
		// platform charset.
		assertArrayEquals("中文内容".getBytes("GBK"), Files.readAllBytes(f.toPath()));
		assertEquals("中文内容", FileManager.readFile(f, "GBK"));
		// Reading a missing file gives an empty string.
		assertEquals("", FileManager.readFile(dir.resolve("missing").toFile(), "GBK"));
	}

	@Test
	public void deleteDirectory() throws Exception {
		Path tree = dir.resolve("a");
		Files.createDirectories(tree.resolve("b/c"));
		Files.write(tree.resolve("b/c/f.txt"), new byte[] {1});
		Files.write(tree.resolve("g.txt"), new byte[] {2});
		// The tree contains files at two levels and a nested directory, and all of them must go.
		assertTrue(FileManager.deleteDirectory(tree.toFile()));
		assertFalse(Files.exists(tree));
	}
}
