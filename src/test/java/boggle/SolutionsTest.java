package boggle;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Dico.Solutions;

import java.util.ArrayList;

import org.junit.Test;

public class SolutionsTest
{
	@Test
	public void findsWordsAlongAdjacentDiceOnly()
	{
		// ABANDONNER snakes through the first rows; there is one D, one O and one E.
		String[] rows = {"ABAN", "NNOD", "ERWK", "WKWK"};
		Plateau p = new Plateau();
		for (int i = 0; i < 4; i++)
		{
			for (int j = 0; j < 4; j++)
			{
				String l = "" + rows[i].charAt(j);
				p.emplacements[i][j] = new De(l, l, l, l, l, l);
				p.emplacements[i][j].melangerDe();
			}
		}
		Solutions s = new Solutions();
		s.creerDictionnaire();
		s.updateLetters(p);
		ArrayList<String> found = s.trouver();

		assertTrue(found.contains("DON"));
		assertTrue(found.contains("ABANDON"));
		assertTrue(found.contains("ABANDONNE"));
		assertFalse(found.contains("ABANDONNER")); // 10 letters
		assertFalse(found.contains("DODO")); // the same dice twice
		assertFalse(found.contains("ODE")); // D and E are not neighbours
		for (String w : found)
		{
			assertTrue(w, w.length() >= 3 && w.length() <= 9);
		}
	}
}
