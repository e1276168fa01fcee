// Stand-in for the maker's mail-message library (zenvizo.jms): one MIME part of a parsed
// MailMessage, kept as plain serialisable data (filled by MailMessage).
package zenvizo.jms;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public class JBodyPart implements Serializable {
	private static final long serialVersionUID = 1L;

	// bare MIME type (lower case), full Content-Type value, charset parameter
	String contentType, type, charset;
	// text of a text/* part, file holding the decoded data of a leaf part
	String content;
	File file;
	// attachment file name, Content-ID of an inline image
	String name, cid;
	ArrayList<JBodyPart> multiPart;
	ArrayList<MailMessage> message;

	public String getCharset() {
		return charset;
	}

	public String getContent() {
		return content;
	}

	public String getContentType() {
		return contentType;
	}

	public File getFile() {
		return file;
	}

	public ArrayList<MailMessage> getMessage() {
		return message;
	}

	public ArrayList<JBodyPart> getMultiPart() {
		return multiPart;
	}
}
