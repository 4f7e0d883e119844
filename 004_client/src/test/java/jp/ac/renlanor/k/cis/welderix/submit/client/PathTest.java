/*
 * Tests Path: which strings are valid, the bounds of subPath, startsWith and endsWith by whole
 * segments, and that a Path stays equal and usable after Java serialization.
 */
package jp.ac.renlanor.k.cis.welderix.submit.client;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class PathTest {
	@Test
	public void rules() {
		// An empty string, a leading or trailing slash, or an empty segment is invalid, and
		// valueOf rejects each with IllegalArgumentException.
		for(String invalid : new String[] { "", "/a", "a/", "a//b" }) {
			assertFalse(invalid, Path.isValidPathString(invalid));
			try {
				Path.valueOf(invalid);
				fail(invalid);
			} catch(IllegalArgumentException e) {
				// 期待どおり
			}
		}
		Path abc = Path.valueOf("a/b/c");
		assertTrue(Path.isValidPathString("a/b/c"));
		// Indices count segments, with begin inclusive and end exclusive: for a/b/c, (1,3) is b/c
		// and (2) is c. An empty range (1,1), a negative begin, an end past 3, begin after end,
		// and subPath(3) are all rejected.
		assertEquals(Path.valueOf("b/c"), abc.subPath(1, 3));
		assertEquals(Path.valueOf("c"), abc.subPath(2));
		for(int[] bounds : new int[][] { { -1, 1 }, { 1, 1 }, { 0, 4 }, { 2, 1 } }) {
			try {
				abc.subPath(bounds[0], bounds[1]);
				fail(bounds[0] + "," + bounds[1]);
			} catch(IllegalArgumentException e) {
				// 期待どおり
			}
		}
		try {
			abc.subPath(3);
			fail();
		} catch(IllegalArgumentException e) {
			// 期待どおり
		}
		Path abC = Path.valueOf("ab/c");
		// Matching compares whole segments, not characters: ab/c starts with ab but not with a,
		// and a/bc does not end with c.
		assertTrue(abC.startsWith(Path.valueOf("ab")));
		assertFalse(abC.startsWith(Path.valueOf("a")));
		assertFalse(abC.startsWith(Path.valueOf("ab/c/d")));
		assertTrue(Path.valueOf("a/bc").endsWith(Path.valueOf("bc")));
		assertFalse(Path.valueOf("a/bc").endsWith(Path.valueOf("c")));
		assertTrue(abc.endsWith(Path.valueOf("b/c")));
		assertFalse(abc.endsWith(Path.valueOf("a/c")));
	}

	@Test
	public void survivesSerialization() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try(ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(Path.valueOf("a/b"));
		}
		Object copy = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(Path.valueOf("a/b"), copy);
		// getLast checks that the segments of the copy were restored, beyond its equality.
		assertEquals("b", ((Path) copy).getLast());
	}
}
