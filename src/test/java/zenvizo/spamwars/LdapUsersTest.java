package zenvizo.spamwars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Map;

import javax.naming.AuthenticationException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import zenvizo.server.TestHost;
import zenvizo.spamwars.system.admin.Spamadmin;
import zenvizo.spamwars.system.admin.SpamadminHome;

/**
 * Users found in a directory on loopback by mail and proxyAddresses, and their password checked;
 * TestLDAP looks an address up.
 */
public class LdapUsersTest {
	private static InMemoryDirectoryServer ldap;
	private static Sp4mwarsManager sm;

	@BeforeClass
	public static void start() throws Exception {
		TestHost.start();
		InMemoryDirectoryServerConfig c = new InMemoryDirectoryServerConfig("dc=example,dc=org");
		c.setSchema(null);
		c.addAdditionalBindCredentials("CN=reader,ou=system,dc=example,dc=org", "readpw");
		c.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		ldap = new InMemoryDirectoryServer(c);
		ldap.add("dn: dc=example,dc=org", "objectClass: domain", "dc: example");
		ldap.add("dn: ou=people,dc=example,dc=org", "objectClass: organizationalUnit", "ou: people");
		ldap.add("dn: uid=alice,ou=people,dc=example,dc=org", "objectClass: inetOrgPerson", "uid: alice", "cn: Alice Liddell",
				"sn: Liddell", "name: Alice Liddell", "mail: alice@localhost", "userPassword: wonder");
		ldap.add("dn: uid=bob,ou=people,dc=example,dc=org", "objectClass: inetOrgPerson", "uid: bob", "cn: Bob Builder", "sn: Builder",
				"name: Bob Builder", "mail: bob@localhost", "proxyAddresses: smtp:robert@localhost", "userPassword: canwefix");
		ldap.startListening();
		// the LDAP settings of server.xml, as MailServer hands them to the manager at start
		sm = Sp4mwarsManager.getInstance();
		sm.setLdapHost("127.0.0.1");
		sm.setLdapPort(ldap.getListenPort());
		sm.setLdapPrincipal("reader");
		sm.setLdapAuthName("ou=system,dc=example,dc=org");
		sm.setLdapCredential("readpw");
		sm.setLdapUserBase("ou=people,dc=example,dc=org");
		sm.setLdapUserId("uid");
		sm.setLdapUserName("cn");
		sm.setLdapUserPattern("uid={0}");
	}

	@AfterClass
	public static void stop() {
		ldap.shutDown(true);
	}

	@Test
	public void usersByMailAndProxyAddresses() throws Exception {
		Map<String, String> u = sm.getUser("alice@localhost");
		assertEquals("alice", u.get("user"));
		assertEquals("Alice Liddell", u.get("name"));
		assertEquals("bob", sm.getUser("robert@localhost").get("user"));
		assertTrue(sm.getUser("nobody@localhost").isEmpty());
		ArrayList<String[]> all = sm.getAllUsers();
		assertEquals(2, all.size());
		assertEquals("bob@localhost", all.get(1)[0]);

		Spamadmin admin = ((SpamadminHome) TestHost.lookup("SpamAdminEjb")).create();
		assertEquals("dc=example,dc=org", admin.checkLdap().get("namingContexts"));
		assertTrue(admin.checkLdapEmail("robert@localhost"));
		admin.remove();
	}

	@Test
	public void passwordChecked() throws Exception {
		sm.ldapCheck("alice", "wonder");
		for (String bad : new String[] { "wrong", "" }) {
			try {
				sm.ldapCheck("alice", bad);
				fail("password '" + bad + "' accepted");
			} catch (AuthenticationException e) {
			}
		}
	}

	@Test
	public void testLdapFindsAnAddress() throws Exception {
		// the directory TestLDAP's code names, ldap://srv2003:389 (port fixed in the code: bound on 127.0.0.2, as root)
		InMemoryDirectoryServerConfig c = new InMemoryDirectoryServerConfig("dc=win2003,dc=local");
		c.setSchema(null);
		c.addAdditionalBindCredentials("CN=administrator,CN=Users,DC=win2003,DC=local", "<LDAP_PASSWORD>");
		c.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.2"), 389, null));
		InMemoryDirectoryServer d = new InMemoryDirectoryServer(c);
		d.add("dn: dc=win2003,dc=local", "objectClass: domain", "dc: win2003");
		d.add("dn: CN=Users,dc=win2003,dc=local", "objectClass: container", "cn: Users");
		d.add("dn: OU=MyBusiness,dc=win2003,dc=local", "objectClass: organizationalUnit", "ou: MyBusiness");
		d.add("dn: CN=carol,CN=Users,dc=win2003,dc=local", "objectClass: user", "cn: carol", "name: carol", "displayName: Carol Ann",
				"mail: carol@win2003.local");
		d.add("dn: CN=dan,OU=MyBusiness,dc=win2003,dc=local", "objectClass: user", "cn: dan", "name: dan", "displayName: Dan Dare",
				"proxyAddresses: smtp:dan@win2003.local");
		d.startListening();
		try {
			java.util.List<String> p = java.util.Arrays.asList(Programs.hosts("127.0.0.2 srv2003\n"));
			String out = Programs.run(null, p, "zenvizo.spamwars.TestLDAP", "carol@win2003.local");
			assertTrue(out, out.contains("user=carol") && out.contains("name=Carol Ann"));
			// not under CN=Users: found by proxyAddresses under OU=MyBusiness
			out = Programs.run(null, p, "zenvizo.spamwars.TestLDAP", "dan@win2003.local");
			assertTrue(out, out.contains("user=dan") && out.contains("name=Dan Dare"));
		} finally {
			d.shutDown(true);
		}
	}
}
