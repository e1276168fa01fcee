/*
 * Command-line tool that adds or deletes users through the admin EJB. main hands the arguments to
 * getOpt, which fills the instance fields, and then execute looks up SpamadminHome through JNDI,
 * creates a Spamadmin reference and runs the operation named by -o. Users come either from single
 * options or, with -f, from a separated text file that readFile parses into the users list, and
 * checkUser validates each new user before it is sent. The remote bean is released in a finally
 * block whatever the outcome.
 */
package zenvizo.spamwars.system.admin;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;

import zenvizo.spamwars.AntiSpamUser;
import zenvizo.spamwars.MailUser;
import zenvizo.util.MailAccount;
import zenvizo.util.StringParser;

public class SpamadminClient {
	String jbHost = "localhost";
	int jbPort = 1099;
	String operation;
	String user;
	String password;
    String forward;
    String answer;
    /**
     * Defaults to "1"; checkUser demands an own question only when the question is "0", so with
     * this default -own may be left out.
     */
    String question = "1";
    String ownQuestion;
    String email;
	String mailUser;
    String mailPass;
    String mailHost;
    /**
     * Stays -1 unless -port is given and is passed unchanged to setPort, since checkUser does not
     * check the port.
     */
    int mailPort = -1;
    String mailProto = "pop3";
    String mailInbox = "INBOX";
	String infile;
    /**
     * Splits each input file line into fields; replaced by -s.
     */
    String separator = ":";
    /**
     * Filled by readFile and then walked by execute for batch adds or deletes.
     */
    ArrayList<AntiSpamUser> users;

	/**
	 * getOpt must run before execute, which reads the fields it sets; a missing or unknown -o
	 * value still connects and releases the bean without doing anything.
	 */
	public final static void main(String[] args) throws Exception {
		SpamadminClient client = new SpamadminClient();
		client.getOpt(args);
		client.execute();
	}
	
	public void execute() throws Exception {
        Object ret = null;
        Hashtable props = new Hashtable();
		props.put(Context.INITIAL_CONTEXT_FACTORY,
			"zenvizo.client.ClientInitialContextFactory");
		props.put(Context.PROVIDER_URL, "jbrmi://" + jbHost + ":" + jbPort);
		props.put("ejb.home.intf", "zenvizo.spamwars.system.admin.SpamadminHome");
		props.put("ejb.ejb.intf", "zenvizo.spamwars.system.admin.Spamadmin");
		InitialContext ctx = new InitialContext(props);
		// The JNDI name, the home and bean interface names and the context factory must all match
		// the server deployment, or the lookup or the cast fails.
		SpamadminHome home = (SpamadminHome) ctx.lookup("SpamAdminEjb");
		Spamadmin ejb = home.create();
		// The try starts only after create() succeeds, so remove() in finally is always called on
		// a live reference, even when an add, delete or validation step throws.
		try {
			if ("adduser".equals(operation)) {
				// Without -f, a single user is built from the command-line fields.
				if (infile == null) {
					AntiSpamUser as = new AntiSpamUser();
					as.setMailUser(new MailUser());
					as.getMailUser().setUser(user);
					as.getMailUser().setPassword(password);
					as.getMailUser().setForgot(question);
					as.getMailUser().setForgotAnswer(answer);
					as.getMailUser().setOwnquestion(ownQuestion);
					as.getMailUser().setForward(forward);
					// Fixed defaults: deliver both locally and to the forward address, block mode
					// 0, send captcha 1 and empty headers; readFile uses the same values except
					// for delivery, which it reads from the file.
					as.getMailUser().setDeliverBothLocalAndForward(true);
					as.getMailUser().setBlockMode(0);
					as.getMailUser().setSendCaptcha(1);
					as.getMailUser().setBlackHeader("");
					as.getMailUser().setGreyHeader("");
					MailAccount ma[] = new MailAccount[1];
					ma[0] = new MailAccount();
					ma[0].setEnable(true);
					ma[0].setEmail(email);
					ma[0].setUser(mailUser);
					ma[0].setPassword(mailPass);
					ma[0].setHost(mailHost);
					ma[0].setPort(mailPort);
					ma[0].setProto(mailProto);
					ma[0].setMbox(mailInbox);
					as.setMailAccount(ma);
					// Validation runs before the remote call, so an IllegalArgumentException
					// leaves execute through the finally block without contacting addUser.
					checkUser(as);
					ejb.addUser(as);
				} else {
					this.readFile();
					for (int i=0;i<users.size();i++) {
						// In batch mode each failure is printed with the user name and skipped, so
						// later users are still added.
						try {
							ejb.addUser(users.get(i));
						} catch(Exception e) {
							System.err.println("Error while adding user " + users.get(i).getMailUser().getUser() + " : " + e.toString());
						}
					}
				}
			} else if ("deluser".equals(operation)) {
				// Deletion sets only user and password and runs no checkUser.
				if (infile== null) {
					AntiSpamUser as = new AntiSpamUser();
					as.setMailUser(new MailUser());
					as.getMailUser().setUser(user);
					as.getMailUser().setPassword(password);
					ejb.removeUser(as);
				} else {
					this.readFile();
					// Batch deletes have no per-user catch, so the first failing removeUser stops
					// the loop and propagates after remove() in finally.
					for (int i=0;i<users.size();i++) {
						ejb.removeUser(users.get(i));
					}
				}
				
			}
		} finally {
			ejb.remove();
		}
	}

  	/**
  	 * Reads infile line by line, trimming each and skipping blank lines and lines starting with
  	 * '#'. Tokens are taken in the order printed by syntaxe: deluser uses only the first two,
  	 * while adduser uses all fourteen and validates each user.
  	 */
  	private void readFile() throws Exception {
		users = new ArrayList<AntiSpamUser>();
		StringParser sp;
		BufferedReader in = new BufferedReader(new FileReader(this.infile));
		String line;
		// nbline counts every physical line, skipped ones included, so error messages point at the
		// real line in the file.
		int i, nbline=0;
		try {
		while ((line = in.readLine()) != null) {
			line = line.trim();
			nbline++;
			if (line.startsWith("#") || line.length() == 0)
				continue;
			sp = new StringParser(line, separator);
			AntiSpamUser as = new AntiSpamUser();
			as.setMailUser(new MailUser());
			as.getMailUser().setUser(sp.nextToken());
			as.getMailUser().setPassword(sp.nextToken());
			if ("adduser".equals(operation)) {
				as.getMailUser().setForgot(sp.nextToken());
				as.getMailUser().setForgotAnswer(sp.nextToken());
				as.getMailUser().setOwnquestion(sp.nextToken());
				as.getMailUser().setForward(sp.nextToken());
				String s = sp.nextToken();
				// The delivery token is false only for "false", "no" or "0", ignoring case; any
				// other value, such as "yes" or "1", gives true.
				boolean b = true;
				if ("false".equalsIgnoreCase(s) || "no".equalsIgnoreCase(s) || "0".equalsIgnoreCase(s))
					b = false;
				as.getMailUser().setDeliverBothLocalAndForward(b);
				as.getMailUser().setBlockMode(0);
				as.getMailUser().setSendCaptcha(1);
				as.getMailUser().setBlackHeader("");
				as.getMailUser().setGreyHeader("");
				MailAccount ma[] = new MailAccount[1];
				ma[0] = new MailAccount();
				ma[0].setEnable(true);
				ma[0].setEmail(sp.nextToken());
				ma[0].setUser(sp.nextToken());
				ma[0].setPassword(sp.nextToken());
				ma[0].setHost(sp.nextToken());
				// The port is parsed outside the checkUser try, so a non-numeric port raises
				// NumberFormatException, which ends the whole read instead of skipping the line.
				i = Integer.parseInt(sp.nextToken());
				ma[0].setPort(i);
				ma[0].setProto(sp.nextToken());
				ma[0].setMbox(sp.nextToken());
				as.setMailAccount(ma);
				try {
					checkUser(as);
				} catch(IllegalArgumentException iae) {
					System.err.println("Error line " + nbline + " : " + iae.getMessage());
					continue;
				}
			}
			// Lines read for deluser reach this point without validation.
			users.add(as);
		}
		} finally {
			// Closing in finally releases the reader even when parsing throws.
			in.close();
		}
	}
	
	/**
	 * Checks run in a fixed order and the first empty or null field raises
	 * IllegalArgumentException naming it; for example a question of "0" with no own question gives
	 * "own question not defined". Only the first MailAccount is checked, and port, protocol,
	 * mailbox and forward are never tested.
	 */
	public void checkUser(AntiSpamUser as) {
		if (as.getMailUser().getUser() == null || as.getMailUser().getUser().length() == 0) {
			throw new IllegalArgumentException("user not defined");	
		}
		if (as.getMailUser().getPassword() == null || as.getMailUser().getPassword().length() == 0) {
			throw new IllegalArgumentException("password not defined");					
		}
		if (as.getMailUser().getForgot() == null || as.getMailUser().getForgot().length() == 0) {
			throw new IllegalArgumentException("question not defined");	
		}
		if (as.getMailUser().getForgotAnswer() == null || as.getMailUser().getForgotAnswer().length() == 0) {
			throw new IllegalArgumentException("answer not defined");	
		}
		if ("0".equals(as.getMailUser().getForgot()) && (as.getMailUser().getOwnquestion() == null || as.getMailUser().getOwnquestion().length() == 0)) {
			throw new IllegalArgumentException("own question not defined");	
		}
		if (as.getMailAccount()[0].getEmail() == null || as.getMailAccount()[0].getEmail().length() == 0) {
			throw new IllegalArgumentException("email not defined");	
		}
		if (as.getMailAccount()[0].getUser() == null || as.getMailAccount()[0].getUser().length() == 0) {
			throw new IllegalArgumentException("email user not defined");	
		}
		if (as.getMailAccount()[0].getPassword() == null || as.getMailAccount()[0].getPassword().length() == 0) {
			throw new IllegalArgumentException("email password not defined");	
		}
		if (as.getMailAccount()[0].getHost() == null || as.getMailAccount()[0].getHost().length() == 0) {
			throw new IllegalArgumentException("email host not defined");	
		}
	}
	
	/**
	 * Each flag takes the next argument only when one follows, so a flag given last is ignored.
	 * Unknown arguments are skipped silently, a repeated flag keeps its last value, and a
	 * non-numeric -jbp or -port throws NumberFormatException.
	 */
	public void getOpt(String[] args) {
		for (int i = 0; i < args.length; i++) {
			if ("-o".equals(args[i]) && (i < args.length - 1)) {
				operation = args[++i];
			} else if ("-jbh".equals(args[i])	&& (i < args.length - 1)) {
				jbHost = args[++i];
			} else if ("-jbp".equals(args[i])	&& (i < args.length - 1)) {
				jbPort = Integer.parseInt(args[++i]);
			} else if ("-u".equals(args[i]) && (i < args.length - 1)) {
				user = args[++i];
			} else if ("-p".equals(args[i]) && (i < args.length - 1)) {
				password = args[++i];
			} else if ("-fwd".equals(args[i]) && (i < args.length - 1)) {
				forward = args[++i];
			} else if ("-q".equals(args[i]) && (i < args.length - 1)) {
				question = args[++i];
			} else if ("-a".equals(args[i]) && (i < args.length - 1)) {
				answer = args[++i];
			} else if ("-own".equals(args[i]) && (i < args.length - 1)) {
				ownQuestion = args[++i];
			} else if ("-email".equals(args[i]) && (i < args.length - 1)) {
				email = args[++i];
			} else if ("-host".equals(args[i]) && (i < args.length - 1)) {
				mailHost = args[++i];
			} else if ("-port".equals(args[i]) && (i < args.length - 1)) {
				mailPort = Integer.parseInt(args[++i]);
			} else if ("-mu".equals(args[i]) && (i < args.length - 1)) {
				mailUser = args[++i];
			} else if ("-mp".equals(args[i]) && (i < args.length - 1)) {
				mailPass = args[++i];
			} else if ("-proto".equals(args[i]) && (i < args.length - 1)) {
				mailProto = args[++i];
			} else if ("-inbox".equals(args[i]) && (i < args.length - 1)) {
				mailInbox = args[++i];
			} else if ("-f".equals(args[i]) && (i < args.length - 1)) {
				infile = args[++i];
			} else if ("-s".equals(args[i]) && (i < args.length - 1)) {
				separator = args[++i];
			} else if ("-?".equals(args[i])) {
				syntaxe();
			}
		}
	}

	/**
	 * Writes usage to standard error; its last line lists the fourteen file fields in the order
	 * readFile reads them.
	 */
	static void syntaxe() {
		System.err.println(
			"-o <adduser | deluser> options");
		System.err.println("  where options are:");
		System.err.println(
			"  [-jbh Zenvizo host][-jbp Zenvizo RMI port]");
        System.err.println("  <-u user> <-p password>");
        System.err.println("  for adduser:");
        System.err.println("    <-q question #> <-a answer> [-own own_question][-fwd forward]");
        System.err.println("    <-email mail><-host mail host>[-port mail port]<-mu mail user><-mp mail password>[-proto][-inbox]");
		System.err.println("  -f file [-s separator]");
        System.err.println(" where format is (default separator = :) :");
        System.err.println("user:password:question:answer:ownquest:forward:deliverlocal:email:user:password:host:port:proto:mbox");
	}
}
