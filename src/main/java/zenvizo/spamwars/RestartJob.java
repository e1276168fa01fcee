/*
 * Quartz job whose only action, each time it fires, is printing a restart notice to standard
 * error.
 */
package zenvizo.spamwars;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class RestartJob implements Job {

    public void
    execute(JobExecutionContext context)
            throws JobExecutionException {
        System.err.println("SpamWars must be restarted.");
    }
}
