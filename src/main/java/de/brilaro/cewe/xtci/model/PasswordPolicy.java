package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * How strong a password must be: its least length, and the strengths at which it shows yellow and green.
 */
@Root(name = "passwordpolicy")
public class PasswordPolicy {

	@Attribute
	private int minCharacters;

	@Attribute
	private int yellowWord;

	@Attribute
	private int greenWord;

	public int getMinCharacters() {
		return minCharacters;
	}

	public void setMinCharacters(int minCharacters) {
		this.minCharacters = minCharacters;
	}

	public int getYellowWord() {
		return yellowWord;
	}

	public void setYellowWord(int yellowWord) {
		this.yellowWord = yellowWord;
	}

	public int getGreenWord() {
		return greenWord;
	}

	public void setGreenWord(int greenWord) {
		this.greenWord = greenWord;
	}
}
