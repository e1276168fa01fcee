/*
 * Guesses the language of a mail message with textcat, optionally limited to chosen languages. The
 * class extends TextCategorizer and reaches its private fingerprint list by reflection, so the
 * list constructor can replace the default fingerprints with those from the textcat jar whose
 * names start with requested prefixes. getMailLanguage walks the text, body parts and attachments,
 * skipping image content, and cuts the category name at its first '-'. Static helpers list the
 * supported languages and look up a language for a country key; main is a command-line driver.
 */
package zenvizo.spamwars;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;

import zenvizo.jms.JBodyPart;
import zenvizo.jms.MailMessage;
import zenvizo.util.FileContent;
import zenvizo.util.JarUtility;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.knallgrau.utils.textcat.FingerPrint;
import org.knallgrau.utils.textcat.TextCategorizer;

public class MailLocalization extends TextCategorizer
  {
    private static Log log4j = LogFactory.getLog("Sp4mWars");
    boolean debug;
    // textcat's own list (private there), the one its categorize and getCategoryDistances use
    private ArrayList<FingerPrint> categories = textcatCategories();

    /**
     * Keeps textcat's default fingerprints.
     */
    public MailLocalization()
      {

      }

    /**
     * Passes config to TextCategorizer, which builds the fingerprint list from it.
     */
    public MailLocalization(String config)
      {
        super(config);
      }

    /**
     * Each requested entry is a prefix: every catalog name that begins with it is loaded, so one
     * entry can load several fingerprints, and a name matching two entries is added twice. An
     * empty list leaves no categories. Order follows the requested list, then the catalog.
     */
    public MailLocalization(ArrayList<String> lang)
      {
        ArrayList<String> catalog = getLanguageFile();
        this.categories.clear();
        for (int i = 0; i < lang.size(); i++)
          {
            for (int j = 0; j < catalog.size(); j++)
              {
                if (catalog.get(j).startsWith(lang.get(i)))
                  {
                    String lm = "org/knallgrau/utils/textcat/language_fp/" + catalog.get(j) + ".lm";
                    String lng = catalog.get(j);
                    // The .lm file is read through textcat's own class loader, so it comes from
                    // the textcat classpath.
                    MailFingerPrint fp = new MailFingerPrint(TextCategorizer.class.getClassLoader().getResourceAsStream(
                            lm));
                    // The full file name, suffix included, becomes the category; getLanguage and
                    // getMailLanguage cut it later.
                    fp.setCategory(lng);
                    this.categories.add(fp);
                  }
              }
          }
      }

    /**
     * Any reflection failure, such as a renamed field or denied access, becomes an
     * IllegalStateException and aborts construction.
     */
    @SuppressWarnings("unchecked")
    private ArrayList<FingerPrint> textcatCategories()
      {
        try
          {
            Field f = TextCategorizer.class.getDeclaredField("categories");
            f.setAccessible(true);
            return (ArrayList<FingerPrint>) f.get(this);
          }
        catch (Exception e)
          {
            throw new IllegalStateException(e);
          }
      }

    /**
     * Names are cut at the first '-' and kept in a TreeMap, which drops duplicates and sorts them:
     * "beta", "alpha-x" and "alpha-y" give [alpha, beta].
     */
    public static ArrayList<String> getSupportedLanguages()
      {
        ArrayList<String> list = getLanguageFile();
        ArrayList<String> catalog = new ArrayList<String>();
        TreeMap<String, String> map = new TreeMap<String, String>();
        for (int i = 0; i < list.size(); i++)
          {
            String line = list.get(i);
            int sep = line.indexOf('-');
            if (sep != -1)
                line = line.substring(0, sep);
            map.put(line, line);
          }
        Iterator<String> it = map.keySet().iterator();
        while (it.hasNext())
            catalog.add(it.next());
        return catalog;
      }

    public void setDebug(boolean b)
      {
        this.debug = b;
      }

    /**
     * @param text
     * @return -null or not recognized. Or the language guessed
     */
    public String getLanguage(String text)
      {
        // Cuts at the first '-', so a category "alpha-x" gives "alpha".
        String ret = getLanguage(text, "");
        if (ret == null)
            return ret;
        int sep = ret.indexOf('-');
        if (sep != -1)
            ret = ret.substring(0, sep);
        return ret;
      }

    /**
     * Reads country.properties from the classpath on every call. A missing key, a missing resource
     * or any load failure all give "english".
     */
    public static String getCountryLanguage(String country)
      {
        try
          {
            Properties p = new Properties();
            InputStream in = MailLocalization.class.getClassLoader().getResourceAsStream("zenvizo/spamwars/country.properties");
            try
              {
                p.load(in);
              }
            finally
              {
                in.close();
              }
            if (p.getProperty(country) == null)
                return "english";
            return p.getProperty(country);
          }
        catch (Exception e)
          {
            return "english";
          }

      }

    /**
     * Same cut as getLanguage(String); null means no piece of the message was recognized.
     */
    public String getMailLanguage(MailMessage mm) throws Exception
      {
        String ret = scanMail(mm, 0);
        if (ret == null)
            return ret;
        int sep = ret.indexOf('-');
        if (sep != -1)
            ret = ret.substring(0, sep);
        return ret;
      }

    /**
     * Tries text, then body parts, then attachments, stopping at the first language. Top-level
     * body parts always start at level 0; level only labels debug output.
     */
    private String scanMail(MailMessage mm, int level) throws Exception
      {
        if (debug)
            System.err.println("ScanMail level=" + level);
        log4j.debug("ScanMail level=" + level);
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
                JBodyPart bp = (JBodyPart) mm.getBodyPart().get(i);
                // A part with no content, sub-parts, nested message or file has nothing to scan
                // and is skipped.
                if (bp.getContent() != null || bp.getMultiPart() != null || bp.getMessage() != null
                        || bp.getFile() != null)
                  {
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
                // Attachments whose type starts with "image" are skipped; a null type is still
                // scanned.
                if (mm.getAttachmentType(i) != null && mm.getAttachmentType(i).startsWith("image"))
                    continue;// skip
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
     * Checks the part's file, its content, nested messages (through scanMail), then sub-parts.
     * level is raised before each nested call, so from level 0 three sub-parts are labelled 1, 2
     * and 3.
     */
    private String scanBody(JBodyPart bodyPart, int level) throws Exception
      {
        if (debug)
            System.err.println("ScanBody level=" + level);
        log4j.debug("ScanBody level=" + level);
        Html2Text h2t = new Html2Text();
        if (bodyPart.getFile() != null)
          {
            String mime = bodyPart.getContentType();
            // A null content type does not skip the file; only types starting with "image" do.
            if (mime == null || !mime.startsWith("image"))
              {
                String content = new String(FileContent.getContent(bodyPart.getFile()));
                String text = h2t.convert(content);
                String lang = getLanguage(text, "BODY-FILE-" + level);
                if (lang != null)
                    return lang;
              }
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

    /**
     * Uses this instance's categorize, so a restricted fingerprint list applies. prompt only
     * labels the debug log entry.
     */
    private String getLanguage(String text, String prompt)
      {
        long t0 = System.currentTimeMillis();
        String ret = categorize(text);
        log4j.debug(prompt + " guessed [" + ret + "] on " + text.length() + " bytes in "
                + (System.currentTimeMillis() - t0) + " ms");
        return ret;
      }

    /**
     * Returns getCategoryDistances unchanged; the sorting below only orders the debug log.
     */
    public Map<String, Integer> getLanguageDistances(String text)
      {
        long t0 = System.currentTimeMillis();
        Map<String, Integer> map = getCategoryDistances(text);
        if (log4j.isDebugEnabled())
          {
            ArrayList<String> lang = new ArrayList<String>();
            ArrayList<Integer> note = new ArrayList<Integer>();
            Iterator<String> it = map.keySet().iterator();
            while (it.hasNext())
              {
                String lng = it.next();
                int distance = map.get(lng);
                boolean found = false;
                // Insertion sort, largest distance first: each distance goes before the first
                // stored one it exceeds. Distances 5, 9, 7 build [5], then [9, 5], then [9, 7, 5];
                // equal values keep arrival order.
                for (int i = 0; i < note.size(); i++)
                  {
                    if (distance > note.get(i))
                      {
                        note.add(i, distance);
                        lang.add(i, lng);
                        found = true;
                        break;
                      }
                  }
                if (!found)
                  {
                    note.add(distance);
                    lang.add(lng);
                  }
              }
            log4j.debug("guess distances in " + (System.currentTimeMillis() - t0) + " ms");
            for (int i = 0; i < note.size(); i++)
              {
                String lng = lang.get(i);
                int distance = note.get(i);
                log4j.debug("\t" + lng + "=" + distance);
              }
          }
        return map;
      }

    // Lists the language fingerprint names found in the textcat jar
    private static ArrayList<String> getLanguageFile()
      {
        // The jar is located through the resource URL of TextCategorizer's own class file.
        Class cl = TextCategorizer.class;
        String name = cl.getName().replace('.', '/') + ".class";
        String url = cl.getClassLoader().getResource(name).toString();
        log4j.debug("language jar url : [" + url + "]");
        // For "jar:file:/lib/textcat.jar!/org/knallgrau/utils/textcat/TextCategorizer.class" this
        // keeps "jar:file:/lib/textcat.jar!/", and the steps below reduce it to
        // "/lib/textcat.jar".
        name = url.substring(0, url.indexOf(name));
        log4j.debug("language jar name : [" + name + "]");
        // Only a non-jar URL, such as a classes directory, has its slashes turned into the
        // platform separator.
        if (!name.startsWith("jar:"))
            name = name.replace('/', File.separatorChar);
        if (name.startsWith("jar:"))
            name = name.substring("jar:".length());
        if (name.startsWith("file:"))
            name = name.substring("file:".length());
        if (name.endsWith("!/"))
            name = name.substring(0, name.length() - 2);
        log4j.debug("language jar name processed : [" + name + "]");
        File jarFile = new File(name);
        // Falls back to common/lib under the zenvizo.home system property.
        if (!jarFile.exists())
          {
            StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.home"));
            sb.append(File.separatorChar).append("common");
            sb.append(File.separatorChar).append("lib");
            sb.append(File.separatorChar).append("textcat-1.0.1.jar");
            jarFile = new File(sb.toString());
          }
        log4j.debug("language jar : [" + jarFile + "]");
        ArrayList<String> l = null;
        try
          {
            // On failure the error is logged and l stays null, so an empty list is returned.
            l = JarUtility.ListJar(jarFile);
          }
        catch (IOException ioe)
          {
            log4j.error("error in getLanguageFile", ioe);
          }
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; l != null && i < l.size(); i++)
          {
            if (l.get(i).indexOf("language_fp") != -1 && l.get(i).endsWith(".lm"))
              {
                String s = l.get(i);
                int slash = s.lastIndexOf('/');
                // Keeps the name between the last '/' and the last '.', so "a/language_fp/x-y.lm"
                // gives "x-y".
                s = s.substring(slash + 1);
                int dot = s.lastIndexOf('.');
                s = s.substring(0, dot);
                list.add(s);
              }
          }
        return list;
      }

    /**
     * Options: -c config, -l comma-separated language prefixes, -f one mail file, -d a directory
     * of mail files, -D debug for parsing the -f file. -L and -C act as soon as they are read and
     * return, so options after them are ignored. -c beats -l, and -f beats -d.
     */
    public static void main(String[] args)
      {
        try
          {
            String config = null, languages = null, filename = null, directory = null;
            boolean debug = false;
            ArrayList<String> languageList = null;
            for (int i = 0; i < args.length; i++)
              {
                // Value options need a following argument; one given last is ignored.
                if ("-c".equals(args[i]) && i < args.length - 1)
                    config = args[++i];
                else if ("-l".equals(args[i]) && i < args.length - 1)
                    languages = args[++i];
                else if ("-f".equals(args[i]) && i < args.length - 1)
                    filename = args[++i];
                else if ("-d".equals(args[i]) && i < args.length - 1)
                    directory = args[++i];
                else if ("-D".equals(args[i]))
                    debug = true;
                else if ("-L".equals(args[i]))
                  {
                    ArrayList<String> list = MailLocalization.getSupportedLanguages();
                    for (int ii = 0; ii < list.size(); ii++)
                        System.err.println(list.get(ii));
                    return;
                  }
                else if ("-C".equals(args[i]) && i < args.length - 1)
                  {
                    System.err.println(MailLocalization.getCountryLanguage(args[++i]));
                    return;
                  }
              }
            MailLocalization lm;
            if (config != null)
                lm = new MailLocalization(config);
            else if (languages != null)
              {
                languageList = new ArrayList<String>();
                StringTokenizer st = new StringTokenizer(languages, ",");
                while (st.hasMoreTokens())
                    languageList.add(st.nextToken());
                lm = new MailLocalization(languageList);
              }
            else
                lm = new MailLocalization();
            if (filename != null)
              {
                // Turns on the scan-level lines on standard error for the single-file run.
                lm.debug = true;
                File file = new File(filename);
                long t0 = System.currentTimeMillis();
                MailMessage mm = new MailMessage(file, true, debug);
                try
                  {
                    String lang = lm.getMailLanguage(mm);
                    System.err.println(file.getName() + " (" + file.length() + " bytes) : lang=" + lang + " on ["
                            + languageList + "] processed in " + (System.currentTimeMillis() - t0) + " ms");
                  }
                finally
                  {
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
                            String lang = lm.getMailLanguage(mm);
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
        catch (Throwable t)
          {
            // Any Throwable, including one from building the categorizer, is printed and main
            // returns normally.
            t.printStackTrace();
          }
      }
  }
