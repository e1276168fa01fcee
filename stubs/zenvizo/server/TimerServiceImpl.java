// Stand-in for the maker's application server (zenvizo.server): the EJB timer service of a bean, over the host's Quartz scheduler.
package zenvizo.server;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;

import javax.ejb.EJBException;
import javax.ejb.Timer;
import javax.ejb.TimerService;

import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;

/**
 * Each timer is a Quartz trigger (SimpleTrigger, or CronTrigger for the cron form) in the group of
 * the bean's name; when it fires, the bean gets ejbTimeout(timer) on a new instance.
 */
public class TimerServiceImpl implements TimerService {
	private static final AtomicLong ids = new AtomicLong();
	static final HashMap<String, TimerImpl> timers = new HashMap<String, TimerImpl>();

	final Deployment deployment;

	TimerServiceImpl(Deployment deployment) {
		this.deployment = deployment;
	}

	public Timer createTimer(long duration, Serializable info) {
		return createTimer(new Date(System.currentTimeMillis() + duration), 0, info);
	}

	public Timer createTimer(long initialDuration, long interval, Serializable info) {
		return createTimer(new Date(System.currentTimeMillis() + initialDuration), interval, info);
	}

	public Timer createTimer(Date expiration, Serializable info) {
		return createTimer(expiration, 0, info);
	}

	/** interval 0: a single timeout. */
	public Timer createTimer(Date initialExpiration, long interval, Serializable info) {
		if (initialExpiration == null || interval < 0)
			throw new IllegalArgumentException("expiration " + initialExpiration + ", interval " + interval);
		return schedule(new SimpleTrigger(nextName(), deployment.name, initialExpiration, null,
				interval > 0 ? SimpleTrigger.REPEAT_INDEFINITELY : 0, interval), info);
	}

	/** A timer on a Quartz cron expression (seconds ... year). */
	public Timer createTimer(String cron, Serializable info) {
		CronTrigger t = new CronTrigger(nextName(), deployment.name);
		try {
			t.setCronExpression(cron);
		} catch (ParseException e) {
			throw new IllegalArgumentException(cron, e);
		}
		return schedule(t, info);
	}

	static String nextName() {
		return "timer-" + ids.incrementAndGet();
	}

	Timer schedule(Trigger t, Serializable info) {
		String name = t.getName();
		TimerImpl timer = new TimerImpl(this, name, info, t);
		synchronized (timers) {
			timers.put(name, timer);
		}
		try {
			Manager.getInstance().getScheduler().scheduleJob(new JobDetail(name, deployment.name, Fire.class), t);
		} catch (SchedulerException e) {
			synchronized (timers) {
				timers.remove(name);
			}
			throw new EJBException(e);
		}
		return timer;
	}

	/** The live timers of this bean. */
	public Collection getTimers() {
		ArrayList<Timer> l = new ArrayList<Timer>();
		synchronized (timers) {
			for (Iterator<TimerImpl> it = timers.values().iterator(); it.hasNext();) {
				TimerImpl t = it.next();
				if (t.service != this)
					continue;
				if (t.live() == null)
					it.remove();
				else
					l.add(t);
			}
		}
		return l;
	}

	/** The Quartz job of every timer. */
	public static class Fire implements Job {
		public void execute(JobExecutionContext ctx) {
			TimerImpl t;
			synchronized (timers) {
				t = timers.get(ctx.getTrigger().getName());
			}
			if (t != null)
				t.service.deployment.timeout(t);
		}
	}
}
