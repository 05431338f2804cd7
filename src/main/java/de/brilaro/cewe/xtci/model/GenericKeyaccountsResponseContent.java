/*
 * Holds the keyaccount entries of the answer directly as a list, each entry element mapped to one
 * Keyaccount.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import java.util.List;

/**
 * The partners to choose from.
 */
@Root(name = "content")
public class GenericKeyaccountsResponseContent {

	@ElementList(entry = "keyaccount")
	private List<Keyaccount> keyaccounts;

	public List<Keyaccount> getKeyaccounts() {
		return keyaccounts;
	}

	public void setKeyaccounts(List<Keyaccount> keyaccounts) {
		this.keyaccounts = keyaccounts;
	}
}
