package zenvizo.spamwars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

import zenvizo.server.TestHost;
import zenvizo.spamwars.system.http.HttpRegistration;
import zenvizo.spamwars.system.http.HttpRegistrationHome;
import zenvizo.util.Cipher;

/** The web registration calls over RMI, as the registration page makes them. */
public class HttpRegistrationTest {

	@Test
	public void registerWithTheCaptcha() throws Exception {
		MailAccountPollTest.addUser(MailAccountPollTest.admin(), "webq", "pw", "webq@example.org", null, null);
		RegisterTest.hold("lou@remote.test", "webq", "webq@example.org", "w2e3r4");
		HttpRegistration reg = ((HttpRegistrationHome) TestHost.lookup("HttpRegistration")).create();
		// the oid of the link in the challenge mail
		String oid = AntispamUtil.getOid("lou@remote.test", "webq@example.org", "w2e3r4", "127.0.0.1", "sw");
		assertEquals("lou@remote.test", reg.getOidFrom(oid));
		assertEquals("webq@example.org", reg.getOidTo(oid));
		assertEquals("webq user", reg.getNameFromOid(oid));

		File image = File.createTempFile("captcha", ".jpg");
		String ref = reg.drawCaptcha(image);
		BufferedImage img = ImageIO.read(image);
		assertTrue(img.getWidth() > 0 && img.getHeight() > 0);
		image.delete();
		// the text the person reads on the image
		String text = Cipher.decrypt("SWR", ref);

		assertNull(reg.register("x" + text, ref, oid));
		assertEquals("1,w2e3r4", RegisterTest.ruleNow("lou@remote.test"));
		assertEquals("OK\fwebq user", reg.register(text.toUpperCase(), ref, oid));
		assertEquals("OK,w2e3r4", RegisterTest.ruleNow("lou@remote.test"));
		assertEquals(1, MailAccountPollTest.count("webq", "Subject: held w2e3r4"));
		reg.remove();
	}
}
