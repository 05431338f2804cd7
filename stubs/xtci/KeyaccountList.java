// Part of the XTCI server stand-in (see XTCIServer): the partners of keyaccounts.xml.
package xtci;

import de.brilaro.cewe.xtci.model.Keyaccount;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.List;

@Root(name = "keyaccounts")
public class KeyaccountList
{
	@ElementList(entry = "keyaccount")
	private List<Keyaccount> keyaccounts;

	public List<Keyaccount> getKeyaccounts()
	{
		return keyaccounts;
	}
}
