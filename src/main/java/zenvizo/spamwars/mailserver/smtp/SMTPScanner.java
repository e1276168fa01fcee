/*
 * Runs the outgoing mail spool: when started, it creates a pool of SMTPSender threads and, if
 * configured, a second proxy pool, then repeatedly scans the smtp spool directory. Each .ser file
 * found there that no sender is already holding is loaded as an SMTPMessage. It is handed to a
 * ready sender by setting its message, file path and file name, then notifying that sender's
 * monitor. Between passes the scanner waits on its own monitor for the configured delivery
 * interval. Calling shutdown clears running; the loop then ends and every sender is shut down.
 */
package zenvizo.spamwars.mailserver.smtp;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import zenvizo.spamwars.mailserver.ConfigurationManager;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileUtility;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The <CODE>Scanner</CODE> is a Thread that will scan the smtp directory
 * for Messages and hand them to the sender threads.
 *
 */
@ClassVersion(date = { "19/08/2008" , "15/10/2005" , "27/10/2008", "30/10/2008", "09/12/2008" , "19/02/2009" ,"08/04/2009" ,"06/05/2009" },
		reason={"delete unparsable messages","scan dir immediately as message arrives (wait replaces sleep + SMTPMessage.save() notify the scanner)","remove 'Invalid file version' IOException from smtp directory","separated pools for remote + proxy smtp sender","fakeMode can be setup by SMTP_FAKE_MODE system property","if KEEP_ONE_SENDER_NO_MX_DNS=true all senders uses 'useDnxSmtp' ConfigProperty","sender and proxySender are now class variable in order to check their 'isready' field by admin","automatically delete empty .ser files"} )
public class SMTPScanner implements Runnable
{
    private static Log log = LogFactory.getLog(SMTPScanner.class);
	private static Log smtplog = LogFactory.getLog("smtp");
	private static ConfigurationManager configurationManager = ConfigurationManager.getInstance();

    // Volatile because shutdown is called from another thread while run loops on this flag.
    private volatile boolean running=true;

    private int maxThread;
    private int maxProxyThread;
    private boolean fakeMode;

    // Public and static, and recomputed at the start of each run; before run it is false.
    public static boolean allSendersUseMxDns;
    // Both arrays are created in run, so these fields and their getters are null until run has
    // started; proxySender stays null when there is no proxy pool.
    SMTPSender[] sender;
    SMTPSender[] proxySender;

    
    /**
     * Constructs this Scanner object.
     */
    public SMTPScanner(int maxThread)
    {
		this.maxThread=maxThread;
		try
		{
			// Fake mode is on only when the property is exactly "true"; a missing property gives
			// false.
			fakeMode="true".equals(System.getProperty("SMTP_FAKE_MODE"));
		}
		catch (Exception e)
		{}
    }

    /**
     * alternate service + remote sender pools
     */
    public SMTPScanner(int maxThread, int maxProxyThread)
    {
		// With the one-argument constructor maxProxyThread stays 0, which disables the proxy pool
		// everywhere in run.
		this(maxThread);
		this.maxProxyThread=maxProxyThread;
    }

    
    public SMTPSender[] getSender() {
        return sender;
    }

    public SMTPSender[] getProxySender() {
        return proxySender;
    }


    public void run()
    {
    	// Set from the system property, but forced true below when no default SMTP server is
    	// enabled.
    	allSendersUseMxDns="true".equals(System.getProperty("ALL_SENDER_USE_MX_DNS"));

    	// without a default SMTP server every sender uses MX DNS
    	if (!allSendersUseMxDns && !configurationManager.isDefaultSmtpServerEnabled())
    		allSendersUseMxDns=true;
		sender = new SMTPSender[maxThread];
		proxySender = null;
		log.debug("allSendersUseMxDns="+allSendersUseMxDns);

		// sender Pool
		for (int i=0; i<sender.length; i++)
		{
			sender[i] = new SMTPSender("Sender_" + (i+1));
			sender[i].setFakeMode(fakeMode);
			// The last sender is kept on the default outgoing server unless all senders use MX
			// DNS. For example, with maxThread=3, Sender_1 and Sender_2 follow isUseDnxSmtp and
			// Sender_3 gets setUseMxDns(false); with maxThread=1 the only sender uses the default
			// server.
			if (i==sender.length-1 && !allSendersUseMxDns)
			{
				sender[i].setUseMxDns(false);
				smtplog.info("keep one thread using outgoing SMTP server");
			}
			else
				sender[i].setUseMxDns(configurationManager.isUseDnxSmtp());
			sender[i].start();
		}
		if (allSendersUseMxDns)
			smtplog.info("all smtp-send thread are using MX-DNS property (which is actually " + configurationManager.isUseDnxSmtp()+ ")");

		if (maxProxyThread>0)
		{
			proxySender = new SMTPSender[maxProxyThread];

			// alternate sender pool
			for (int i=0; i<proxySender.length; i++)
			{
				proxySender[i] = new SMTPSender("ProxySender_" + (i+1));
				proxySender[i].setFakeMode(fakeMode);
				// Proxy senders never use MX DNS, whatever the configuration says.
				proxySender[i].setUseMxDns(false);
				proxySender[i].start();
			}
		}

        // Messages that fail to load or dispatch are copied into this tmp directory under the base
        // directory.
        StringBuilder sb=new StringBuilder(System.getProperty("zenvizo.base"));
        sb.append(File.separatorChar).append("tmp");
        File tmpDir=new File(sb.toString());

        File smtpDirectory = new File(configurationManager.getMailDirectory() + File.separator + "smtp");
		// The missing spool directory is logged as an error and then created, so the scan loop can
		// proceed.
		if (!smtpDirectory.exists() || !smtpDirectory.isDirectory())
        {
            smtplog.error("SMTP spool directory " + smtpDirectory.getAbsolutePath() + " not found");
            smtpDirectory.mkdirs();
		}

		long t0=System.currentTimeMillis();
        // The label lets the inner per-file loop leave the whole scan as soon as shutdown is seen.
        scan: while (running) {
            try {
            	t0=System.currentTimeMillis();
            	if (smtpDirectory.exists() && smtpDirectory.isDirectory()) {
            		// Files come back in ascending name order, so dispatch follows that order; a
            		// null listing counts as zero files.
            		File[] files=sortSmtpList(smtpDirectory);
            		int numFiles=files==null ?  0 : files.length;

            		// a file is only passed over once a sender has taken it
            		int index=0;
            		while (index<numFiles)
            		{
            			// Only .ser files are messages; anything else is stepped over at once.
            			if (!files[index].getName().endsWith(".ser"))
            			{
            				index++;
            				continue;
            			}
            				// A file that a sender still holds as its message file is in delivery,
            				// so it is counted as found and not dispatched a second time.
            				boolean found=false;
            				if (maxProxyThread>0) {
            					for (int i=0; i<proxySender.length; i++)
            						if (files[index].getAbsolutePath().equals(proxySender[i].getMessageFile()))
            						{
            							found = true;
            							break;
            						}
            				}
            				if (!found)
            				{
            					for (int i=0; i<sender.length; i++)
            						if (files[index].getAbsolutePath().equals(sender[i].getMessageFile()))
            						{
            							found = true;
            							break;
            						}
            				}
        					if (!found) {

        						// alternate sender pool
        						if (maxProxyThread>0 && files[index].getName().startsWith("PP")) {
        							for (int i=0; i<proxySender.length; i++)
        								if (proxySender[i].isReady())
        								{
        									log.debug("Delivering message " + files[index].getName() + " ("+(index+1)+"/"+numFiles+") using proxy sender "+(i+1)+"/"+proxySender.length);
        									SMTPMessage message = null;
        									try {
        										message = SMTPMessage.load(files[index].getAbsolutePath());
        										log.debug("send message "+files[index].getName()+" to " + (i+1)+"/"+proxySender.length);
        										proxySender[i].setMessage(message);
        										proxySender[i].setMessageFile(files[index].getAbsolutePath());
        										proxySender[i].setMessageFileName(files[index].getName());
        										// notifyAll must be called while holding the
        										// sender's monitor; it wakes any thread waiting on
        										// that sender.
        										synchronized(proxySender[i])
        										{
        											proxySender[i].notifyAll();
        										}
        									} catch (Throwable t) {
        										File saved=new File(tmpDir,files[index].getName());
        										log.error("An error occured attempting to deliver SMTP Message " + files[index].getName() + " (saved in " + saved.getAbsolutePath() + ") : " + t.getMessage(),t);
        										smtplog.error("An error occured attempting to deliver SMTP Message " + files[index].getName() + " (saved in " + saved.getAbsolutePath() + ") : " + t.toString());
        										FileUtility.CopyFile(files[index], saved);
        										// Only IOExceptions whose message starts with
        										// "Unable to parse" or "Invalid file version" remove
        										// the spool file. Other failures leave it in place
        										// to be tried again on a later pass, and a copy is
        										// kept in tmp either way.
        										if (t instanceof IOException && (t.getMessage().startsWith("Unable to parse") || t.getMessage().startsWith("Invalid file version")))
        											files[index].delete();
        									}
        									// Marked found even when loading failed, so the scan
        									// moves on instead of retrying this file at once.
        									found=true;
        									break;
        								}
        						}
        						if (!found) {							
        							for (int i=0; i<sender.length; i++)
        								if (sender[i].isReady())
        								{
        									log.debug("Delivering message " + files[index].getName() + " ("+(index+1)+"/"+numFiles+") using sender "+(i+1)+"/"+sender.length);
        									SMTPMessage message = null;
        									try {
        										message = SMTPMessage.load(files[index].getAbsolutePath());
        										log.debug("send message "+files[index].getName()+" to " + (i+1)+"/"+sender.length);
        										sender[i].setMessage(message);
        										sender[i].setMessageFile(files[index].getAbsolutePath());
        										sender[i].setMessageFileName(files[index].getName());
        										synchronized(sender[i])
        										{
        											sender[i].notifyAll();
        										}
        									} catch (Throwable t) {
        										File saved=new File(tmpDir,files[index].getName());
        										log.error("An error occured attempting to deliver SMTP Message " + files[index].getName() + " (saved in " + saved.getAbsolutePath() + ") : " + t.getMessage(),t);
        										smtplog.error("An error occured attempting to deliver SMTP Message " + files[index].getName() + " (saved in " + saved.getAbsolutePath() + ") : " + t.toString());
        										FileUtility.CopyFile(files[index], saved);
        										if (t instanceof IOException && (t.getMessage().startsWith("Unable to parse") || t.getMessage().startsWith("Invalid file version")))
        											files[index].delete();
        									}
        									found=true;
        									break;
        								}
        						}
        					}
            				if (found)
            				{
            					index++;
            				}
            				else
            				{
            					// No sender was free, so the scanner waits up to one second and
            					// retries the same index; later files are not dispatched ahead of
            					// it.
            					synchronized (this)
            					{
            						try
            						{
            							wait(1*1000);
            						}
            						catch (InterruptedException ie)
            						{}
            					}
            				}
            			if (!running)
            				break scan;
            		}
            	}
            	long t = System.currentTimeMillis()-t0;
            	// The pass time is subtracted from the interval: with a 10000 ms interval and a
            	// 3000 ms pass, the wait is 7000 ms.
            	long sleepTime=configurationManager.getDeliveryIntervealMilliseconds() - t;

            	synchronized (this)
    			{
            		try
            		{
            			// If the pass took longer than the interval, the argument is negative and
            			// wait throws IllegalArgumentException, which the Exception branch below
            			// logs.
            			wait(sleepTime);
            		}
            		catch (InterruptedException ie)
            		{
            			log.debug("Scanner sleeping was interrupted...");
            		}
            		catch (Exception e)
            		{
            			log.debug("Scanner sleeping exception", e);
            		}
            	}
            }
            catch (Throwable throwable) {
                log.error("An error occured attempting to deliver an SMTP Message", throwable);
				smtplog.error("An error occured attempting to deliver an SMTP Message", throwable);
				try
				{
					long t = System.currentTimeMillis()-t0;
					long sleepTime=configurationManager.getDeliveryIntervealMilliseconds() - t;
					// After an error the scanner pauses at least 2 s. It sleeps in slices of at
					// most one second so shutdown is noticed quickly; a 2500 ms pause runs as
					// 1000, 1000 and 500.
					if (sleepTime<2*1000)
						sleepTime=2*1000;
					final long ONE_SECOND = (1 * 1000);
					long totalSleepTime = sleepTime;
					while (totalSleepTime > 0 && running)
					{
						long timeToSleep;
						if (totalSleepTime > ONE_SECOND)
						{
							timeToSleep = ONE_SECOND;
							totalSleepTime -= ONE_SECOND;
						}
						else
						{
							timeToSleep = totalSleepTime;
							totalSleepTime = 0;
						}
						Thread.sleep(timeToSleep);
					}
				}
				catch (Throwable t)
				{
					log.error("Sleeping Thread was interrupted.", t);
				}
            }
        }

		// Senders are shut down only after the scan loop has ended.
		for (int i=0; i<sender.length; i++)
		{
			sender[i].shutdown();
		}
		if (proxySender != null)
		{
			for (int i=0; i<proxySender.length; i++)
			{
				proxySender[i].shutdown();
			}
		}
        log.warn("SMTPScanner shut down gracefully.");
		smtplog.warn("SMTP-send spool shut down.");
    }


    /**
     * Request a shutdown of this Scanner object.
     */
    public void shutdown()
    {
    	log.warn("Shuting down SMTPScanner...");
        // No notify is sent here, so the scanner stops only after its current wait or sleep
        // returns.
        running=false;
    }

    
    /**
	 * This method sorts a list of files depending
	 * on filename. Returns an array with files sorted
	 * in order increased by their name.
	 */
	public static File[] sortSmtpList(File smtpDirectory)
	{
		// listFiles returns null when the path is not a readable directory; that null is returned
		// unchanged.
		File[] files = smtpDirectory.listFiles();
		if (files != null)
			Arrays.sort(files, new SmtpFileComparator());
		return files;
	}


    // Prints the names of the files in the directory given as the first argument, in the same
    // order the scanner uses.
    public static void main(String args[]) throws Exception
    {
    	File dir = new File(args[0]);
    	File list[]=sortSmtpList(dir);
    	for (int i=0; i<list.length; i++)
    	{
    		System.out.println(list[i].getName());
    	}
    }
}
