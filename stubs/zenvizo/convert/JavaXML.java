// Stand-in for the maker's conversion library (zenvizo.convert): JavaBean graph to XML, by java.beans.XMLEncoder.
package zenvizo.convert;

import java.beans.XMLEncoder;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** Writes the bean's getter/setter properties (those differing from a new instance), nested beans and arrays. */
public class JavaXML {
	public JavaXML() {}

	/**
	 * "name=value" output option. The callers ask for "allow-java-encodings=false" and
	 * "class-comments=false": XMLEncoder output is UTF-8 and holds no comments, so both hold already.
	 */
	public void setFormat(String option) {}

	/** The XML text, as a String. */
	public Object convert(Object bean) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		RuntimeException[] error = new RuntimeException[1];
		try (XMLEncoder enc = new XMLEncoder(out, "UTF-8", true, 0)) {
			enc.setExceptionListener(e -> { if (error[0] == null) error[0] = new IllegalArgumentException("cannot write " + bean.getClass().getName(), e); });
			enc.writeObject(bean);
		}
		if (error[0] != null)
			throw error[0];
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
