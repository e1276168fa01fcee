/*
 * Contract for mail-classifying plugins. getMailStatus returns one of the three list codes, and
 * each code is also the index of its label in statusText.
 */
package zenvizo.spamwars;

import zenvizo.jms.MailMessage;

public interface RulesPlugin {
    public static final int GREY_LIST   = 0;
    public static final int WHITE_LIST  = 1;
    public static final int BLACK_LIST  = 2;

    public static final String[] statusText = {
        "grey",
        "white",
        "black"
    };

    public String getName();

    public String getDescription();

    public String getConfigPage();

    public int getMailStatus (MailMessage mail);

}
