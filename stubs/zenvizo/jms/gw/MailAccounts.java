// Stand-in for the maker's gateway library (zenvizo.jms.gw): the callbacks a POP gateway makes
// around each poll on the class named by MailEndpointDefinition.getMailAccountClass().
package zenvizo.jms.gw;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import zenvizo.util.MailAccount;

public interface MailAccounts {

	// accounts to poll
	MailAccount[] getMailAccount();

	void notifyBeforeRead(MailAccount ma);

	void notifyAfterRead(MailAccount ma);

	void notifyUserError(MailAccount ma, Exception ex, boolean isError);

	// end of a poll
	void notifyRead();

	// one mail read from the account's address
	void addReceivedMail(String emailAddress);

	// UIDLs of the account already read
	HashMap<String, String> buildUildList(MailAccount ma) throws IOException;

	void addUidl(String email, String uidl);

	// map: UIDL -> message number of what is now on the server
	void cleanupUidls(String email, HashMap<String, Integer> map);

	void removeUidls(String email, ArrayList<String> list);

	// the Pop3Checker is a PopClient on the open mailbox
	void deleteMails(Pop3Checker pop3c, MailAccount ma) throws IOException;

	void performMaintenanceOperation(Pop3Checker pop3c, MailAccount ma);

	boolean isFromMailerDaemon(String from);
}
