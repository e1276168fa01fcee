// Stand-in for the maker's conversion library (zenvizo.convert): XML to a JavaBean, by java.beans.XMLDecoder.
package zenvizo.convert;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.XMLDecoder;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

/** Reads the XML JavaXML writes and copies the decoded bean's properties into the target. */
public class XMLJava {
	public XMLJava() {}

	public Object convert(String xml, Object target) {
		return convert(xml.getBytes(StandardCharsets.UTF_8), target);
	}

	/** Fills the target's writable properties from the same-named readable ones of the decoded bean; returns the target. */
	public Object convert(byte[] xml, Object target) {
		Exception[] error = new Exception[1];
		Object bean;
		try (XMLDecoder dec = new XMLDecoder(new ByteArrayInputStream(xml), null,
				e -> { if (error[0] == null) error[0] = e; }, target.getClass().getClassLoader())) {
			bean = dec.readObject();
		} catch (RuntimeException e) {
			throw new IllegalArgumentException("no bean in XML", error[0] != null ? error[0] : e);
		}
		if (error[0] != null)
			throw new IllegalArgumentException("bad XML for " + target.getClass().getName(), error[0]);
		try {
			BeanInfo from = Introspector.getBeanInfo(bean.getClass());
			for (PropertyDescriptor pd : Introspector.getBeanInfo(target.getClass()).getPropertyDescriptors()) {
				Method set = pd.getWriteMethod();
				if (set == null)
					continue;
				for (PropertyDescriptor src : from.getPropertyDescriptors())
					if (src.getName().equals(pd.getName()) && src.getReadMethod() != null)
						set.invoke(target, src.getReadMethod().invoke(bean));
			}
		} catch (IntrospectionException | ReflectiveOperationException | IllegalArgumentException e) {
			throw new IllegalArgumentException("cannot fill " + target.getClass().getName(), e);
		}
		return target;
	}
}
