/*
 * Models one six-faced die: melangerDe picks a random face index from 0 to 5 and getFaceAffichee
 * returns that face, so a die must be rolled before its face is read.
 */
package boggle;

import java.util.Random;

public class De
{
	private String[] faces; 
	private int face_affichee = -1;

	public De(	String l1, String l2,
				String l3, String l4,
				String l5, String l6)
	{
		faces = new String[6];
	
		faces[0] = l1; 
		faces[1] = l2;
		faces[2] = l3; 
		faces[3] = l4; 
		faces[4] = l5; 
		faces[5] = l6;
	}

	public String getFaceAffichee()
	{
		return faces[face_affichee];
	}

	public void melangerDe() // Call this function to change the displayed face.
	{
		Random r = new Random();
		face_affichee = r.nextInt(6);
	}
}
