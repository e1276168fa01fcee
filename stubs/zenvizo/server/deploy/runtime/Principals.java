// Stand-in for the maker's application server (zenvizo.server): users and groups of the host (admin and RMI login).
package zenvizo.server.deploy.runtime;

public class Principals {
	User[] users = new User[0];
	Group[] groups = new Group[0];

	public User[] getUsers() { return users; }
	public void setUsers(User[] u) { users = u; }
	public Group[] getGroups() { return groups; }
	public void setGroups(Group[] g) { groups = g; }

	/** The user of that name, null if unknown. */
	public User getUser(String name) {
		for (int i = 0; users != null && i < users.length; i++) {
			if (users[i].getName().equals(name))
				return users[i];
		}
		return null;
	}

	/** The group of that name, null if unknown. */
	public Group getGroup(String name) {
		for (int i = 0; groups != null && i < groups.length; i++) {
			if (groups[i].getName().equals(name))
				return groups[i];
		}
		return null;
	}
}
