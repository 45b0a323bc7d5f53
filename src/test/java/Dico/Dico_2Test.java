/*
 * Writes a small word list to a temporary file and builds a Dico_2 from its URL. It checks that
 * contient accepts each listed word, including a duplicate, a one-letter word and an uppercase
 * form. It also checks that prefixes, extensions and a letter found only inside words are
 * rejected.
 */
package Dico;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

public class Dico_2Test
{
	@Test
	public void prefixesDuplicatesAbsentWordsAndCapitals() throws Exception
	{
		Path f = Files.createTempFile("dico", ".txt");
		f.toFile().deleteOnExit();
		// "abc" is added before its longer word, "abcd" after it; "xyz" twice.
		Files.write(f, List.of("abc", "abcde", "abcd", "xyz", "xyz", "x"));
		Dico_2 d = Dico_2.createDictionnary(f.toUri().toURL());

		assertTrue(d.contient("abc"));
		assertTrue(d.contient("abcd"));
		assertTrue(d.contient("abcde"));
		assertTrue(d.contient("xyz"));
		assertTrue(d.contient("x"));
		assertTrue(d.contient("ABCD"));
		assertFalse(d.contient("ab"));
		assertFalse(d.contient("xy"));
		assertFalse(d.contient("abcdef"));
		assertFalse(d.contient("b"));
	}
}
