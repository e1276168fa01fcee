package zenvizo.spamwars;

import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

/** AntispamUtil -o oid decodes a registration OID, also one with trailing garbage. */
public class AntispamUtilOidTest {
	@Test
	public void decodesAnOid() throws Exception {
		String oid = AntispamUtil.getOid("alice@example.org", "bob@localhost", "12345", "127.0.0.1", "SW-1");
		String want = "from=alice@example.org\nto=bob@localhost\nswid=SW-1\ncode=12345\naddr=127.0.0.1\n";
		String out = Programs.run(null, Collections.<String>emptyList(), AntispamUtil.class.getName(), "-o", "oid", "-v", oid);
		assertTrue(out, out.contains(want));
		out = Programs.run(null, Collections.<String>emptyList(), AntispamUtil.class.getName(), "-o", "oid", "-v", oid + ".Z");
		assertTrue(out, out.contains(want));
	}
}
