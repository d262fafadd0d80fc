/*
 * Tests ImageS by creating real images with the ImageMagick convert command in a temporary
 * directory, then reading sizes back. The tests cover size detection, the target-size calculation
 * in covertSize, resizing to JPEG and PNG, and flattening GIFs into one JPEG. getSize is also used
 * to check the output of resize.
 */
package com.evledex.image;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ImageSTest {
	@TempDir
	Path dir;

	private final ImageS images = new ImageS();

	/** 用ImageMagick生成测试图片 */
	private String make(String name, String... args) throws Exception {
		String path = dir.resolve(name).toString();
		String[] cmd = new String[args.length + 2];
		cmd[0] = "convert";
		System.arraycopy(args, 0, cmd, 1, args.length);
		cmd[cmd.length - 1] = path;
		assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
		return path;
	}

	private String out() {
		// The trailing separator lets the tests build output paths as out() + name.
		return dir.toString() + File.separator;
	}

	@Test
	public void getSize() throws Exception {
		ImageSize size = images.getSize(make("a.png", "-size", "40x30", "xc:red"));
		assertEquals(40, size.getWidth());
		assertEquals(30, size.getHeight());
		Path text = Files.write(dir.resolve("no.png"), "not an image".getBytes());
		// A file that is not an image gives null rather than an exception.
		assertNull(images.getSize(text.toString()));
	}

	@Test
	public void covertSize() {
		// When both target sides are given, they are used as they are.
		ImageSize both = images.covertSize(800, 600, 100, 50);
		assertEquals(100, both.getWidth());
		assertEquals(50, both.getHeight());
		ImageSize byWidth = images.covertSize(800, 600, 400, 0);
		assertEquals(400, byWidth.getWidth());
		// With only the width given, the other side is derived from 800x600, and these exact
		// values pin the rounding used by covertSize.
		assertEquals(303, byWidth.getHeight());
		ImageSize byHeight = images.covertSize(800, 600, 0, 300);
		assertEquals(403, byHeight.getWidth());
		assertEquals(300, byHeight.getHeight());
		// Zero for both sides, or any negative side, gives null.
		assertNull(images.covertSize(800, 600, 0, 0));
		assertNull(images.covertSize(800, 600, -1, 100));
	}

	@Test
	public void resizeJpegAndPng() throws Exception {
		assertTrue(images.resize(out(), "s.jpg", make("b.jpg", "-size", "80x60", "xc:blue"), 40, 30, 80));
		ImageSize jpg = images.getSize(out() + "s.jpg");
		assertEquals(40, jpg.getWidth());
		assertEquals(30, jpg.getHeight());
		assertTrue(images.resize(out(), "s.png", make("b.png", "-size", "80x60", "xc:blue"), 20, 15, 0));
		ImageSize png = images.getSize(out() + "s.png");
		assertEquals(20, png.getWidth());
		assertEquals(15, png.getHeight());
	}

	@Test
	public void resizeGifToJpg() throws Exception {
		// Three xc: inputs make a three-frame GIF.
		String anim = make("anim.gif", "-size", "60x40", "xc:red", "xc:green", "xc:blue");
		assertTrue(images.resize(out(), "anim.jpg", anim, 30, 20, 0));
		ImageSize size = images.getSize(out() + "anim.jpg");
		assertEquals(30, size.getWidth());
		assertEquals(20, size.getHeight());
		for (int i = 0; i < 3; i++) {
			// The result must be the single anim.jpg, with no per-frame anim-N.jpg files left
			// behind.
			assertFalse(new File(out() + "anim-" + i + ".jpg").exists());
		}
		String single = make("one.gif", "-size", "60x40", "xc:red");
		assertTrue(images.resize(out(), "one.jpg", single, 30, 20, 0));
		assertTrue(new File(out() + "one.jpg").exists());
	}
}
