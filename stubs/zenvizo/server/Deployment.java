// Stand-in for the maker's application server (zenvizo.server): one bean of the deployment descriptor (META-INF/ejb-jar.xml) and its contexts.
package zenvizo.server;

import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

import javax.ejb.EJBObject;
import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.ejb.TimedObject;
import javax.ejb.Timer;
import javax.naming.InitialContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import zenvizo.client.Dispatch;

public class Deployment {
	private static Log log4j = LogFactory.getLog(Deployment.class);

	String name;
	String home;
	String remote;
	String ejbClass;
	/** Queue of a message-driven bean, null for a session bean. */
	String queue;
	JrmpHome jrmpHome;
	TimerServiceImpl timerService;

	/** A new bean instance that has had its context; ejbObject is its remote object (may be null). */
	Object newBean(final EJBObject ejbObject) throws Exception {
		Object bean = Class.forName(ejbClass).getDeclaredConstructor().newInstance();
		Dispatch ctx = new Dispatch()
				.on("getTimerService", a -> timerService())
				.on("getEJBHome", a -> jrmpHome.stub())
				.on("getEJBObject", a -> ejbObject)
				.on("getEnvironment", a -> new Properties())
				.on("lookup", a -> new InitialContext().lookup((String) a[0]))
				.on("getRollbackOnly", a -> false)
				.on("setRollbackOnly", a -> null);
		if (queue != null && bean instanceof MessageDrivenBean)
			((MessageDrivenBean) bean).setMessageDrivenContext(ctx.as(MessageDrivenContext.class));
		else if (bean instanceof SessionBean)
			((SessionBean) bean).setSessionContext(ctx.as(SessionContext.class));
		return bean;
	}

	/** A new bean instance, its context set and its ejbCreate() called. */
	Object createBean() throws Exception {
		Object bean = newBean(null);
		try {
			bean.getClass().getMethod("ejbCreate").invoke(bean);
		} catch (InvocationTargetException e) {
			throw (Exception) e.getCause();
		}
		return bean;
	}

	static void removeBean(Object bean) {
		try {
			bean.getClass().getMethod("ejbRemove").invoke(bean);
		} catch (Exception e) {
			log4j.error("ejbRemove", e);
		}
	}

	synchronized TimerServiceImpl timerService() {
		if (timerService == null)
			timerService = new TimerServiceImpl(this);
		return timerService;
	}

	/** A timer fired (null: the host's call at start): ejbTimeout on a new instance of the bean. */
	void timeout(Timer timer) {
		Object bean = null;
		try {
			bean = createBean();
			((TimedObject) bean).ejbTimeout(timer);
		} catch (Throwable t) {
			log4j.error(name + ": ejbTimeout " + (timer == null ? null : timer.getInfo()), t);
		} finally {
			if (bean != null)
				removeBean(bean);
		}
	}
}
