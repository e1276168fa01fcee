// Stand-in for the maker's application-server client (zenvizo.client): an object answering the named
// methods of the interfaces it is made for (lookup of a naming context, the bean contexts, ...).
package zenvizo.client;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;

/** Methods with no answer throw UnsupportedOperationException. */
public class Dispatch implements InvocationHandler {
	public interface Answer {
		Object answer(Object[] args) throws Exception;
	}

	HashMap<String, Answer> answers = new HashMap<String, Answer>();

	public Dispatch on(String method, Answer a) {
		answers.put(method, a);
		return this;
	}

	@SuppressWarnings("unchecked")
	public <T> T as(Class<T> type) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, this);
	}

	public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
		Answer a = answers.get(m.getName());
		if (a != null)
			return a.answer(args);
		if (m.getName().equals("equals"))
			return proxy == args[0];
		if (m.getName().equals("hashCode"))
			return System.identityHashCode(proxy);
		if (m.getName().equals("toString"))
			return "Dispatch" + answers.keySet();
		throw new UnsupportedOperationException(m.getName());
	}
}
