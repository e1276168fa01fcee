/*
 * Lets this package call textcat's protected setCategory: the override, declared here, is visible
 * package-wide, and MailLocalization relies on that.
 */
package zenvizo.spamwars;

import java.io.InputStream;

import org.knallgrau.utils.textcat.FingerPrint;

class MailFingerPrint  extends FingerPrint
  {

    public MailFingerPrint(InputStream is)
      {
        super(is);
      }
    
    @Override
    protected void setCategory(String category)
      {
        super.setCategory(category);
      }
  }
