package zenvizo.spamwars.install;

import zenvizo.spamwars.Smtp;
import zenvizo.util.MailAccount;

/**
 * Holds one imported account: its mail account, its SMTP settings and whether it is the default. A
 * new instance has null name, mail account and smtp, and defaultAccount false, until the setters
 * are called.
 */
public class Account
{
    String name;
    MailAccount mailAccount;
    Smtp smtp;
    boolean defaultAccount;

    /**
     * get the name
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * set the name
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * get the mail account
     * @return MailAccount the mail account
     */
    public MailAccount getMailAccount() {
        return mailAccount;
    }

    /**
     * set the mail account
     * @param ma the mail account
     */
    public void setMailAccount(MailAccount ma) {
        mailAccount=ma;
    }

    /**
     * get the smtp account
     * @return Smtp the smtp account
     */
    public Smtp getSmtp() {
        return smtp;
    }

    /**
     * set the smtp account
     * @param smtp the smtp account
     */
    public void setSmtp(Smtp smtp) {
        this.smtp=smtp;
    }

    /**
     * is the default account
     * @return boolean
     */
    public boolean isDefaultAccount() {
        return defaultAccount;
    }

    /**
     * set the default account flag
     * @param defaultAccount the default account flag
     */
    public void setDefaultAccount(boolean defaultAccount) {
        this.defaultAccount = defaultAccount;
    }
}
