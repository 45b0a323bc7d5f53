package Dico;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * Words are kept as a first-child/next-sibling trie, where a word is present when the first child
 * of its last letter is the "fin" marker.
 */
public class Dico_2
{
	Node rootnode;

	Dico_2(Node root)
	{
		this.rootnode = root;
	}
	
	public static Dico_2 createDictionnary(URL dic_file) throws IOException
	{
		InputStream in;
		try //open the dictionnary file
		{
			if (dic_file == null) //no such resource
			{
				throw new FileNotFoundException();
			}
			in = dic_file.openStream();
		}
		catch (FileNotFoundException ex)
		{
			System.out.println("Error dictionnary not found !");
			return null;
		}
		
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) //Déclaration de tout ce bazar pour lire un fichier
		{
			// The "debut" head never equals a one-character string, so every search walks past it to
			// the first letters.
			Node racine = new Node("racine", new Node("debut")); //create the root node

			String line = reader.readLine();
			while (line != null)
			{
				racine.addWord(line); //add a new word
				line = reader.readLine();
			}

			return new Dico_2(racine); //create the Dico_2 instance
		}
	}
	
	public boolean contient(String m)
	{
		// Only the query is lower-cased, so dictionary lines with capitals can never match.
		m = m.toLowerCase();

		Node Ncur = rootnode.left;
		String cur;

		for (int k = 0; k < m.length(); k++)
		{
			cur = "" + m.charAt(k);
			while (!(Ncur.lettre.equals(cur)))
			{
				if (Ncur.right == null)
				{
					return false;
				}
				Ncur = Ncur.right;
			}
			Ncur = Ncur.left;
		}
		// Only the first child is checked, which works because Node.addWord always puts "fin"
		// first.
		if (!(Ncur.lettre.equals("fin")))
		{
			return false;
		}
		return true;
	}
}
