// Stand-in for the maker's application server (zenvizo.server): an EJB timer, a Quartz trigger of the host's scheduler.
package zenvizo.server;

import java.io.Serializable;
import java.util.Date;

import javax.ejb.EJBException;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.TimerHandle;

import org.quartz.SchedulerException;
import org.quartz.Trigger;

public class TimerImpl implements javax.ejb.Timer {
	final TimerServiceImpl service;
	final String name;
	final Serializable info;
	final Trigger scheduled;

	TimerImpl(TimerServiceImpl service, String name, Serializable info, Trigger scheduled) {
		this.service = service;
		this.name = name;
		this.info = info;
		this.scheduled = scheduled;
	}

	/** The trigger as the scheduler holds it now, null once it is gone. */
	Trigger live() {
		try {
			return Manager.getInstance().getScheduler().getTrigger(name, scheduled.getGroup());
		} catch (SchedulerException e) {
			throw new EJBException(e);
		}
	}

	/** The Quartz trigger behind the timer: a CronTrigger or a SimpleTrigger. */
	public Trigger getTrigger() {
		Trigger t = live();
		if (t == null)
			throw new NoSuchObjectLocalException("timer " + info + " has expired or was cancelled");
		return t;
	}

	public void cancel() {
		getTrigger();
		try {
			Manager.getInstance().getScheduler().unscheduleJob(name, scheduled.getGroup());
		} catch (SchedulerException e) {
			throw new EJBException(e);
		}
		synchronized (TimerServiceImpl.timers) {
			TimerServiceImpl.timers.remove(name);
		}
	}

	public Date getNextTimeout() {
		Date d = getTrigger().getNextFireTime();
		if (d == null)
			throw new NoSuchObjectLocalException("timer " + info + " has no next timeout");
		return d;
	}

	public long getTimeRemaining() {
		return getNextTimeout().getTime() - System.currentTimeMillis();
	}

	public Serializable getInfo() {
		return info;
	}

	/** Timers live as long as the host runs; they have no persistent handle. */
	public TimerHandle getHandle() {
		throw new IllegalStateException("timers of this host are not persistent");
	}
}
