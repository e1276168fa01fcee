package zenvizo.spamwars;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import zenvizo.jms.MailMessage;

/** The language of a French and of an English mail, by MailLocalization and LocaleMail. */
public class MailLanguageTest {

	private static MailMessage mail(String charset, String text) throws Exception {
		return mail("text/plain", charset, text);
	}

	private static MailMessage mail(String type, String charset, String text) throws Exception {
		File f = File.createTempFile("lang", ".eml");
		f.deleteOnExit();
		Files.write(f.toPath(), ("From: a@example.org\r\nTo: b@example.org\r\nSubject: x\r\nMIME-Version: 1.0\r\n"
				+ "Content-Type: " + type + "; charset=" + charset + "\r\n\r\n" + text + "\r\n").getBytes("ISO-8859-1"));
		return new MailMessage(f, true, false);
	}

	@Test
	public void frenchAndEnglish() throws Exception {
		MailMessage fr = mail("ISO-8859-1", "Bonjour Marie, je voulais te confirmer notre rendez-vous de demain matin \u00e0 la mairie. "
				+ "Nous devons apporter les documents pour la demande de permis de construire, ainsi que les plans de la maison. "
				+ "Si tu as une question, n'h\u00e9site pas \u00e0 m'appeler ce soir. A demain, et bonne soir\u00e9e \u00e0 toute la famille.");
		MailMessage en = mail("US-ASCII", "Hello Mary, I just wanted to confirm our meeting tomorrow morning at the town hall. "
				+ "We need to bring the documents for the building permit application, as well as the plans of the house. "
				+ "If you have any question, please do not hesitate to call me this evening. See you tomorrow.");
		MailLocalization all = new MailLocalization();
		assertEquals("french", all.getMailLanguage(fr));
		assertEquals("english", all.getMailLanguage(en));
		// -l fr,en: only the fingerprints whose names start with these
		MailLocalization two = new MailLocalization(new ArrayList<String>(Arrays.asList("fr", "en")));
		assertEquals("french", two.getMailLanguage(fr));
		assertEquals("english", two.getMailLanguage(en));
		assertEquals("german", new MailLocalization(new ArrayList<String>(Arrays.asList("german"))).getMailLanguage(fr));
		LocaleMail lm = new LocaleMail();
		assertEquals("french", lm.scanMail(fr, 0));
		assertEquals("english", lm.scanMail(en, 0));
		assertEquals("french", MailLocalization.getCountryLanguage("FR"));
	}

	/** An HTML-only mail has no plain text: its language comes from the body part. */
	@Test
	public void htmlOnlyMail() throws Exception {
		MailMessage fr = mail("text/html", "ISO-8859-1", "<html><body><p>Bonjour, je vous écris pour vous dire que la réunion de demain est annulée. "
				+ "Nous nous verrons la semaine prochaine pour parler du projet et de nos idées.</p></body></html>");
		assertEquals("french", new MailLocalization().getMailLanguage(fr));
	}
}
