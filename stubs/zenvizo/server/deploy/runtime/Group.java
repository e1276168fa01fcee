// Stand-in for the maker's application server (zenvizo.server): a host group ("system" is the administrators' group).
package zenvizo.server.deploy.runtime;

public class Group {
	String name;
	String[] member = new String[0];

	public String getName() { return name; }
	public void setName(String s) { name = s; }
	public String[] getMember() { return member; }
	public void setMember(String[] m) { member = m; }

	public boolean hasMember(String user) {
		for (int i = 0; member != null && i < member.length; i++) {
			if (member[i].equals(user))
				return true;
		}
		return false;
	}
}
