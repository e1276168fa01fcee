// Stand-in for the maker's application server (zenvizo.server): one named, typed setting of server.xml.
package zenvizo.server.deploy;

import java.io.Serializable;
import java.lang.reflect.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConfigProperty implements Serializable {
	private static final long serialVersionUID = 1L;
	private static Log log4j = LogFactory.getLog(ConfigProperty.class);

	String configPropertyName;
	String configPropertyType;
	Object configPropertyValue;

	public ConfigProperty() {
	}

	public String getConfigPropertyName() { return configPropertyName; }
	public void setConfigPropertyName(String s) { configPropertyName = s; }
	public String getConfigPropertyType() { return configPropertyType; }
	public void setConfigPropertyType(String s) { configPropertyType = s; }
	public Object getConfigPropertyValue() { return configPropertyValue; }
	public void setConfigPropertyValue(Object o) { configPropertyValue = o; }

	/** Value of the named property, null when absent. */
	public static Object getValue(String name, ConfigProperty[] cp) {
		for (int i = 0; cp != null && i < cp.length; i++) {
			if (name.equals(cp[i].getConfigPropertyName()))
				return cp[i].getConfigPropertyValue();
		}
		return null;
	}

	/**
	 * Applies each property that has a value through the bean's set&lt;Name&gt; setter, the value
	 * converted to the setter's type; names without a setter go to setConfigProperty(ConfigProperty).
	 */
	public static void configure(Object bean, ConfigProperty[] cp) {
		for (int i = 0; cp != null && i < cp.length; i++) {
			String name = cp[i].getConfigPropertyName();
			Object value = cp[i].getConfigPropertyValue();
			if (name == null || name.length() == 0 || value == null)
				continue;
			String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
			try {
				Method m = null;
				for (Method x : bean.getClass().getMethods()) {
					if (x.getName().equals(setter) && x.getParameterTypes().length == 1) {
						m = x;
						break;
					}
				}
				if (m != null) {
					m.invoke(bean, convert(value.toString(), m.getParameterTypes()[0]));
				} else {
					bean.getClass().getMethod("setConfigProperty", ConfigProperty.class).invoke(bean, cp[i]);
				}
			} catch (NoSuchMethodException e) {
				log4j.warn("no property " + name + " in " + bean.getClass().getName());
			} catch (Exception e) {
				log4j.error("setting " + name + " of " + bean.getClass().getName(), e);
			}
		}
	}

	static Object convert(String s, Class<?> type) {
		if (type == int.class || type == Integer.class)
			return Integer.valueOf(s.trim());
		if (type == long.class || type == Long.class)
			return Long.valueOf(s.trim());
		if (type == short.class || type == Short.class)
			return Short.valueOf(s.trim());
		if (type == boolean.class || type == Boolean.class)
			return Boolean.valueOf(s.trim());
		return s;
	}
}
