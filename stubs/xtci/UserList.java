// Part of the XTCI server stand-in (see XTCIServer): the accounts of users.xml.
package xtci;

import de.brilaro.cewe.xtci.model.User;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.List;

@Root(name = "users")
public class UserList
{
	@ElementList(entry = "user")
	private List<User> users;

	public List<User> getUsers()
	{
		return users;
	}
}
