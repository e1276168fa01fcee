/*
 * Contract for a named plug-in that processes a mail file under given properties.
 */
package zenvizo.spamwars;

import java.io.File;
import java.util.Properties;

public interface MailPlugin
  {
    public String getName();
    public void process(File file, Properties processingProperties) throws SecurityException;
  }
