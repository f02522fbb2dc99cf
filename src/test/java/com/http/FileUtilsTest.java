/*
 * Exercises FileUtils against a JUnit temporary folder, which is created and removed around each
 * test. It covers hex and MD5 of bytes and files, file sizes and reads, path and name splitting,
 * creating, copying and gzipping files, and listing, wildcard search and deletion. Most calls
 * report failure by returning false or null rather than throwing, and many tests pin those return
 * values. path() gives a location inside the folder, and names() sorts file names so results don't
 * depend on directory order.
 */
package com.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileUtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String path(String name) {
		return tmp.getRoot().getPath() + "/" + name;
	}

	private static List<String> names(List<File> files) {
		List<String> names = new ArrayList<String>();
		for (File f : files) names.add(f.getName());
		Collections.sort(names);
		return names;
	}

	@Test
	public void hexDigestAndSizes() throws Exception {
		assertEquals("0aff", FileUtils.byte2hex(new byte[]{0x0A, (byte) 0xFF}));
		assertEquals("", FileUtils.byte2hex(null));
		// createFile also creates the missing parent folder "d".
		assertTrue(FileUtils.createFile(path("d/a.txt"), "123456789"));
		assertEquals("25f9e794323b453885f5181f1b624d0b", FileUtils.getFileMD5(new File(path("d/a.txt"))));
		// A directory or a null File gives a null digest.
		assertNull(FileUtils.getFileMD5(new File(path("d"))));
		assertNull(FileUtils.getFileMD5(null));
		assertEquals(9, FileUtils.getFileSize(new File(path("d/a.txt"))));
		assertEquals(9, FileUtils.getFileSize(path("d/a.txt")));
		// A directory or a missing path counts as size 0, and reading a missing file gives null.
		assertEquals(0, FileUtils.getFileSize(path("d")));
		assertEquals(0, FileUtils.getFileSize(new File(path("none"))));
		assertArrayEquals("123456789".getBytes(), FileUtils.getFileBytes(path("d/a.txt")));
		assertNull(FileUtils.getFileBytes(path("none")));
	}

	@Test
	public void pathAndNameParsing() {
		assertArrayEquals(new String[]{"/a/b", "c.txt"}, FileUtils.parseFilePathAndName("/a/b/c.txt"));
		// Splitting is at the last "/" or "\", and a bare name gets an empty path.
		assertArrayEquals(new String[]{"a\\b", "c"}, FileUtils.parseFilePathAndName("a\\b\\c"));
		assertArrayEquals(new String[]{"", "c"}, FileUtils.parseFilePathAndName("c"));
		assertNull(FileUtils.parseFilePathAndName(""));
		// The extension is taken after the last dot, so "a.tar.gz" splits into "a.tar" and "gz". A
		// name without a dot gets an empty extension.
		assertArrayEquals(new String[]{"a.tar", "gz"}, FileUtils.parseFileName("/a.tar.gz"));
		assertArrayEquals(new String[]{"readme", ""}, FileUtils.parseFileName("readme"));
		assertNull(FileUtils.parseFileName(null));
	}

	@Test
	public void createCopyAndCompress() throws Exception {
		assertTrue(FileUtils.createFile(path("x/y/empty")));
		assertTrue(FileUtils.pathIsExist(path("x/y/empty")));
		assertFalse(FileUtils.pathIsExist(""));
		assertFalse(FileUtils.createFile(""));
		assertFalse(FileUtils.createFile(null, "a"));
		// Only the folders before the last slash are made: "p/q" becomes a directory, "file" is
		// not created. A path with no slash returns false.
		assertTrue(FileUtils.createDirs(path("p/q/file")));
		assertTrue(new File(path("p/q")).isDirectory());
		assertFalse(FileUtils.createDirs("noslash"));

		FileUtils.createFile(path("src.txt"), "old content");
		// Writing to an existing file replaces its content instead of appending.
		FileUtils.createFile(path("src.txt"), "data");
		assertArrayEquals("data".getBytes(), FileUtils.getFileBytes(path("src.txt")));
		assertTrue(FileUtils.copyFile(path("src.txt"), path("c1/copy.txt")));
		assertTrue(FileUtils.copyFile(new File(path("src.txt")), path("c2/copy.txt")));
		// This File target succeeds because c2 was created by the previous copy. The same call
		// into the missing "none" folder returns false.
		assertTrue(FileUtils.copyFile(new File(path("src.txt")), new File(path("c2/copy2.txt"))));
		assertFalse(FileUtils.copyFile(new File(path("src.txt")), new File(path("none/copy.txt"))));
		assertFalse(FileUtils.copyFile(path("none.txt"), path("c1/x")));
		assertArrayEquals("data".getBytes(), FileUtils.getFileBytes(path("c2/copy2.txt")));

		assertTrue(FileUtils.gzipFile(path("src.txt"), path("z/src.txt.gz")));
		assertTrue(FileUtils.unGzipFile(path("z/src.txt.gz"), path("u/src.txt")));
		assertArrayEquals("data".getBytes(), FileUtils.getFileBytes(path("u/src.txt")));
		// Unzipping a file that is not gzip data returns false.
		assertFalse(FileUtils.unGzipFile(path("src.txt"), path("u/x")));
		assertFalse(FileUtils.gzipFile(new File(path("none")), path("z/n.gz")));
	}

	@Test
	public void listFindAndDelete() throws Exception {
		FileUtils.createFile(path("t/a.json"), "1");
		FileUtils.createFile(path("t/b.txt"), "2");
		FileUtils.createFile(path("t/sub/c.json"), "3");
		// listAllFiles counts the file in "sub" as well (3). listFiles sees only the two top-level
		// files, and listDirs only the folder name.
		assertEquals(3, FileUtils.listAllFiles(path("t")).size());
		assertEquals(2, FileUtils.listFiles(path("t")).size());
		assertEquals(Collections.singletonList("sub"), FileUtils.listDirs(path("t")));
		assertNull(FileUtils.listFiles(path("none")));

		assertEquals(Collections.singletonList("a.json"), names(FileUtils.findFiles(path("t"), "*.json", false)));
		assertEquals(java.util.Arrays.asList("a.json", "c.json"), names(FileUtils.findFiles(path("t"), "*.json", true)));
		// "?" matches exactly one character, so "b?.txt" cannot match "b.txt".
		assertEquals(Collections.singletonList("b.txt"), names(FileUtils.findFiles(path("t"), "?.txt", false)));
		assertTrue(FileUtils.findFiles(path("t"), "b?.txt", false).isEmpty());
		assertNull(FileUtils.findFiles(path("none"), "*", false));
		// Given a plain file instead of a folder, filePattern returns null. filePatternAll gives
		// null for a file the pattern does not match.
		assertNull(FileUtils.filePattern(new File(path("t/a.json")), java.util.regex.Pattern.compile(".*")));
		assertNull(FileUtils.filePatternAll(new File(path("t/b.txt")), java.util.regex.Pattern.compile("a.*")));

		// The recursive variant also removes sub/c.json.
		assertTrue(FileUtils.deleteMatchThoroFiles(path("t"), "*.json"));
		assertFalse(FileUtils.pathIsExist(path("t/sub/c.json")));
		FileUtils.createFile(path("t/d.log"), "4");
		assertTrue(FileUtils.deleteMatchFiles(path("t"), "*.log"));
		assertFalse(FileUtils.deleteMatchFiles(path("none"), "*.log"));
		assertTrue(FileUtils.deleteFile(path("t/b.txt")));
		// A second delete of the same path returns false.
		assertFalse(FileUtils.deleteFile(path("t/b.txt")));
		FileUtils.createFile(path("t/e"), "5");
		FileUtils.deleteFiles(Collections.singletonList(new File(path("t/e"))));
		assertFalse(FileUtils.deleteFile(new File(path("t/e"))));

		FileUtils.createFile(path("t/sub/deep/f"), "6");
		// deleteAllFiles empties the tree but leaves the top folder, which deleteDir then removes;
		// a second deleteDir returns false.
		assertTrue(FileUtils.deleteAllFiles(path("t")));
		assertTrue(FileUtils.listAllFiles(path("t")).isEmpty());
		assertTrue(FileUtils.deleteDir(path("t")));
		assertFalse(FileUtils.deleteDir(path("t")));
	}
}
