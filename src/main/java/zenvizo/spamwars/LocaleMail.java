/*
 * Guesses the language of a mail message with a textcat TextCategorizer. scanMail tries the
 * message text, then each body part through scanBody, then each attachment file, and returns the
 * first category the categorizer gives. scanBody tries a part's file, then its content, then its
 * nested messages (back through scanMail), then its sub-parts. Each piece is converted by
 * Html2Text before it is categorized. main scans one file given by -f, with debug output, or every
 * file of a -d directory, and removes the extracted attachments after each message.
 */
package zenvizo.spamwars;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import zenvizo.jms.JBodyPart;
import zenvizo.jms.MailMessage;
import zenvizo.util.FileContent;

import org.knallgrau.utils.textcat.TextCategorizer;

public class LocaleMail
  {
    /**
     * One categorizer with textcat's default fingerprints, shared by every call on this instance.
     */
    TextCategorizer guesser = new TextCategorizer();
    /**
     * Only main sets this here; when true, each scan step and its timing go to standard error.
     */
    boolean debug;

    public LocaleMail()
      {
      }

    /**
     * Returns the categorizer's answer unchanged; prompt only labels the debug line. Callers treat
     * a null answer as no result and try the next piece.
     */
    public String getLanguage(String text, String prompt)
      {
        long t0 = System.currentTimeMillis();
        String ret = guesser.categorize(text);
        if (debug)
            System.err.println(prompt + " guest [" + ret + "] on " + text.length() + " bytes in "
                    + (System.currentTimeMillis() - t0)+" ms");
        return ret;
      }

    /**
     * Returns the categorizer's distance for each category; in debug mode every pair is also
     * printed.
     */
    public Map<String, Integer> getLanguageDistances(String text)
      {
        long t0 = System.currentTimeMillis();
        Map<String, Integer> map = guesser.getCategoryDistances(text);
        if (debug)
          {
            System.err.println("guest distances [" + map + "] in " + (System.currentTimeMillis() - t0)+" ms");
            Iterator<String> it = map.keySet().iterator();
            while (it.hasNext())
              {
                String lng = it.next();
                int range = map.get(lng);
                System.err.println("\t" + lng + "=" + range);
              }
          }
        return map;
      }

    /**
     * Order sets priority: plain text that yields a language wins over any body part or
     * attachment. level only labels debug output and does not limit depth. Exceptions from reading
     * or converting a piece reach the caller. Returns null when no piece yields a language.
     */
    public String scanMail(MailMessage mm, int level) throws Exception
      {
        if (debug)
            System.err.println("ScanMail level=" + level);
        Html2Text h2t = new Html2Text();
        if (mm.getText() != null && mm.getText().length() > 0)
          {
            String text = h2t.convert(mm.getText());
            String lang = getLanguage(text, "TEXT");
            if (lang != null)
                return lang;
          }
        if (mm.getBodyPart() != null)
          {
            for (int i = 0; i < mm.getBodyPart().size(); i++)
              {
                // Every part is scanned, including those whose getContent() is null but which
                // carry a file, nested messages or sub-parts.
                if (mm.getBodyPart().get(i) != null)
                  {
                    // Top-level body parts always start at level 0, whatever this message's level
                    // is.
                    String lang = scanBody((JBodyPart) mm.getBodyPart().get(i), 0);
                    if (lang != null)
                        return lang;
                  }
              }
          }
        if (mm.getAttachmentFile() != null)
          {
            for (int i = 0; i < mm.getAttachmentFile().length; i++)
              {
                if (debug)
                    System.err.println("file " + mm.getAttachmentFile()[i] + " type=" + mm.getAttachmentType(i));
                String content = new String(FileContent.getContent(mm.getAttachmentFile()[i]));
                String text = h2t.convert(content);
                String lang = getLanguage(text, "ATT-FILE " + i);
                if (lang != null)
                    return lang;
              }
          }
        return null;
      }

    /**
     * Returns at the first language found. level is raised before each nested call, so from level
     * 0 three sub-parts are labelled 1, 2 and 3 in the debug output.
     */
    public String scanBody(JBodyPart bodyPart, int level) throws Exception
      {
        if (debug)
            System.err.println("ScanBody level=" + level);
        Html2Text h2t = new Html2Text();
        if (bodyPart.getFile() != null)
          {
            String content = new String(FileContent.getContent(bodyPart.getFile()));
            String text = h2t.convert(content);
            String lang = getLanguage(text, "BODY-FILE-" + level);
            if (lang != null)
                return lang;
          }

        if (bodyPart.getContent() != null)
          {
            String text = h2t.convert(bodyPart.getContent());
            String lang = getLanguage(text, "BODY-CONTENT-" + level);
            if (lang != null)
                return lang;
          }
        if (bodyPart.getMessage() != null)
          {
            for (int j = 0; j < bodyPart.getMessage().size(); j++)
              {
                String lang = scanMail((MailMessage) bodyPart.getMessage().get(j), ++level);
                if (lang != null)
                    return lang;
              }
          }
        if (bodyPart.getMultiPart() != null)
          {
            for (int j = 0; j < bodyPart.getMultiPart().size(); j++)
              {
                String lang = scanBody((JBodyPart) bodyPart.getMultiPart().get(j), ++level);
                if (lang != null)
                    return lang;
              }
          }
        return null;
      }

    public static void main(String[] args) throws Exception
      {
        LocaleMail lm = new LocaleMail();
        String filename = null, directory = null;
        for (int i = 0; i < args.length; i++)
          {
            // Value options take the next argument; a flag given as the last argument is ignored.
            if ("-f".equals(args[i]) && i < args.length - 1)
                filename = args[++i];
            else if ("-d".equals(args[i]) && i < args.length - 1)
                directory = args[++i];
          }
        // -f wins when both -f and -d are given.
        if (filename != null)
          {
            lm.debug = true;
            File file = new File(filename);
            long t0 = System.currentTimeMillis();
            MailMessage mm = new MailMessage(file, true, false);
            try
              {
                String lang = lm.scanMail(mm, 0);
                System.err.println(file.getName() + " (" + file.length() + " bytes) : lang=" + lang + " processed in "
                        + (System.currentTimeMillis() - t0) + " ms");
              }
            finally
              {
                // Runs even when the scan throws, so the extracted attachment files are removed.
                mm.removeAttachments();
              }
          }
        else if (directory != null)
          {
            File dir = new File(directory);
            File files[] = dir.listFiles();
            for (int i = 0; i < files.length; i++)
              {
                long t0 = System.currentTimeMillis();
                try
                  {
                    MailMessage mm = new MailMessage(files[i], true, false);
                    try
                      {
                        String lang = lm.scanMail(mm, 0);
                        System.err.println(files[i].getName() + " (" + files[i].length() + " bytes) : lang=" + lang
                                + " processed in " + (System.currentTimeMillis() - t0) + " ms");
                      }
                    finally
                      {
                        mm.removeAttachments();
                      }
                  }
                catch (Exception e)
                  {
                    // A failing file is reported and the loop goes on to the next one.
                    e.printStackTrace();
                  }
              }
          }
      }
  }
