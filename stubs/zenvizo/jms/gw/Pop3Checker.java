// Stand-in for the maker's gateway library (zenvizo.jms.gw): the POP3 session of a gateway on one
// account, as handed to the MailAccounts callbacks; the working client is PopClient.
package zenvizo.jms.gw;

public abstract class Pop3Checker {
}
