/*
 * Records a license key. It decodes the key with LicenseClientImpl.readProp, checks it against the
 * key already stored in sn.properties under zenvizo.home/classes, rewrites that file with a
 * comment header and the key, and then makes the manager singleton reload the license. On success
 * the caller gets a localized "valid until" message. Any failure reaches the caller as an
 * IllegalArgumentException whose text comes from the resource bundle. resetLicense overwrites the
 * same file with a "disabled" header, and getLicenseKey reads the key back. Resource lookups fall
 * back to the key name itself.
 */
package zenvizo.spamwars;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import zenvizo.license.client.LicenseClientImpl;
import zenvizo.ui.util.ResourceLoader;
import zenvizo.util.ClassVersion;

@ClassVersion(
    date    = {"16/05/2008","28/05/2008","09/10/2008"},
    reason  = {
        "add productId +customerId ",
        "correct regression when recording PE license",
        "check for professional license when update"
    }
)

public class RecordLicense {

    // Built once, for the default locale, in the static block; getResourceString depends on it.
    public static ResourceLoader resLoader;

    static {
        resLoader = new ResourceLoader(
            ResourceBundle.getBundle(
                "zenvizo.spamwars.Resources",
                Locale.getDefault()
            ),
            null
        );
    }

    // Formats the generation and end dates in the file header; setLicense builds its own formatter
    // for the returned message.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");

    // Returns "" for a null or blank key and leaves the file alone. Otherwise it returns the
    // localized end-date message, or throws IllegalArgumentException with localized text.
    public String
    setLicense(String licenseKey,String productId,String customerId) {
        // The key itself is masked as *** in the log line.
        System.err.println(
            "RecordLicense.setLicense(" +
            (licenseKey == null ? "null" : "***") +
            "," + productId + "," + customerId + ")"
        );
        if(licenseKey == null) return "";
        licenseKey = licenseKey.trim();
        if(licenseKey.length() == 0) return "";
        // Zero and "" mean no previous license was read, and at those values every comparison
        // against the old license passes.
        long olicenseTime = 0;
        int olicense = 0;
        String oproduct = "";
        Properties p = new Properties();

        p.put("license",licenseKey);
        // customerId and productId go into the lookup only when customerId is non-empty.
        if(customerId != null && customerId.length() > 0) {
            p.put("customerId", customerId);
            p.put("productId",productId);
        }

        try {
            // Judging by how the values are used below: [0] is the end time in ms, [1] the user
            // count, [2] the product code and [3] the generation time in ms.
            Object[] ret = LicenseClientImpl.readProp(p);

            long licenseTime = (Long)ret[0];
            int license = (Integer)ret[1];
            String product = (String)ret[2];
            // Only the codes SW, SP and ET are accepted. Any other code raises a message that the
            // catch below maps to noMonoUserEdition.
            if( !"SW".equals(product) &&
                    !"SP".equals(product) &&
                    !"ET".equals(product)) {
                throw new Exception("no mono-user edition license");
            }

            long generTime = (Long)ret[3];
            StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.home"));
            sb.append(File.separatorChar).append("classes");
            sb.append(File.separatorChar).append("sn.properties");
            File old = new File(sb.toString());
            long now = System.currentTimeMillis();
            // Re-entering the stored key, or an unreadable old file, is swallowed by the inner
            // catch. The old values then stay 0/"", so the checks pass and the file is rewritten
            // with the same key.
            if(old.exists()) {
                try {
                    p = new Properties();
                    FileInputStream in = new FileInputStream(old);
                    p.load(in);
                    if(licenseKey.equals(p.getProperty("license"))) {
                        throw new Exception("sameLicense");
                    }
                    Object[] retold = LicenseClientImpl.readProp(p);
                    olicenseTime = (Long)retold[0];
                    olicense = (Integer)retold[1];
                    oproduct = (String)retold[2];
                }catch(Exception ex) {
                    /** ex not needed **/
                }

                // A stored SP license whose end time has already passed blocks a new SW key.
                if("SP".equals(oproduct) && "SW".equals(product) &&
                    olicenseTime < now) {
                    throw new Exception(
                        getResourceString("invalidLicenseKey3")
                    );
                }
                // A new SP key skips these checks. Any other key is rejected if it ends before the
                // stored one or covers fewer users. Example: stored 10 users, new 5 users, giving
                // invalidLicenseKey2 followed by " (5)".
                if(!"SP".equals(product)) {
                    if(
                        olicense > 0 && olicenseTime > 0 &&
                        licenseTime < olicenseTime
                    ) {
                        throw new Exception(
                            getResourceString("invalidLicenseKey1")
                        );
                    }
                    if(olicense > 0 && license < olicense) {
                        throw new Exception(
                            getResourceString("invalidLicenseKey2") +
                            " (" + license + ")"
                        );
                    }
                }
            }
            // Truncates and rewrites the file. The header line depends on the product code, and
            // any code other than SW or ET gets the professional line.
            PrintWriter out = new PrintWriter(
               new FileOutputStream(sb.toString()),
               true
            );
            out.println("#");
            if("SW".equals(product)) {
                out.println("# SpamWars 2.0 Personal Edition license");
            }else if("ET".equals(product)) {
                out.println(
                    "# SpamWars 2.0 Enterprise Edition (test) temporary license"
                );
            }else {
                out.println("# SpamWars 2.0 Professional Edition license");
            }
            out.println(
                "# Generated on " +
                this.sdf.format(new Date(generTime)) +
                " for " + license + " user(s)"
            );
            out.println(
                "# Will work until " +
                this.sdf.format(new Date(licenseTime))
            );
            out.println("#");
            out.println("# For any matter, please contact SpamWars support team");
            out.println("# at support@vendor.example - (+00) 000 000 000");
            out.println("# Visit SpamWars web site at www.vendor.example");
            out.println("#");
            out.println("license=" + licenseKey);
            // productId is written only when customerId is also non-empty, which matches the
            // lookup above.
            if(customerId != null && customerId.length() > 0) {
                out.println("customerId=" + customerId);
                if(productId != null && productId.length() > 0) {
                    out.println("productId=" + productId);
                }
            }
            out.flush();
            /** process immediately **/
            Sp4mwarsManager.getInstance().reloadLicense();

            // Every "%s" in the validUntil text becomes the end date. If the bundle has no
            // dateFormat entry, the lookup returns the key itself, and that is detected here to
            // fall back to yyyy/MM/dd.
            String msg = getResourceString("validUntil");
            String df = getResourceString("dateFormat");
            if("dateFormat".equals(df)) df = "yyyy/MM/dd";
            SimpleDateFormat sdf = new SimpleDateFormat(df);
            msg = msg.replaceAll("%s",sdf.format(new Date(licenseTime)));
            return msg;
        } catch(IllegalArgumentException ex) {
            ex.printStackTrace();
            throw ex;
        }catch(Exception ex) {
            ex.printStackTrace();
            String msg = ex.getMessage();
            // The first matching substring picks a resource key; for example, a message containing
            // "expired" becomes "expired". An unmatched message is looked up as a key itself and
            // comes back as is when no such key exists.
            if(msg.indexOf("bad license format") != -1) {
                msg = "badformat";
            }else if(msg.indexOf("unreadable") != -1) {
                msg = "unreadable";
            }else if(msg.indexOf("expired") != -1) {
                msg = "expired";
            }else if(msg.indexOf("future") != -1) {
                msg = "futureLicense";
            }else if(msg.indexOf("no mono-user edition license") != -1) {
                msg = "noMonoUserEdition";
            }
            throw new IllegalArgumentException(
                getResourceString(msg)
            );
        }
    }

    // Writes all three values with no checks (a null becomes the text "null"), then reloads. Any
    // Throwable is printed and swallowed, so the caller never learns of a failure.
    public void
    resetLicense(
            String productId,
            String customerId,
            String licenseKey) {
        try {
            StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.home"));
            sb.append(File.separatorChar).append("classes");
            sb.append(File.separatorChar).append("sn.properties");
            PrintWriter out = new PrintWriter(
               new FileOutputStream(sb.toString()),
               true
            );
            out.println("#");
            out.println("# SpamWars 2.0 Professional Edition license disabled");
            out.println("#");
            out.println("# For any matter, please contact SpamWars support team");
            out.println("# at support@vendor.example - (+00) 000 000 000");
            out.println("# Visit SpamWars web site at www.vendor.example");
            out.println("#");
            out.println("license=" + licenseKey);
            out.println("customerId=" + customerId);
            out.println("productId=" + productId);
            out.flush();
            /** process immediately **/
            Sp4mwarsManager.getInstance().reloadLicense();
        }catch(Throwable t) {
            t.printStackTrace();
        }
    }

    // Prefers sn.properties under zenvizo.home, or under the current directory, then the classpath.
    // Returns null if neither exists or reading fails.
    public String
    getLicenseKey() {
        try {
            InputStream in ;
            StringBuilder sb = new StringBuilder();
            // Without zenvizo.home, the path is resolved against the current directory.
            if(System.getProperty("zenvizo.home") != null) {
                sb.append(System.getProperty("zenvizo.home"));
            }else {
                sb.append(".");
            }
            sb.append(File.separatorChar).append("classes");
            sb.append(File.separatorChar).append("sn.properties");
            File file = new File(sb.toString());
            if(file.exists()) {
                in = new FileInputStream(file);
            }else {
                in = getClass().getClassLoader().
                    getResourceAsStream("sn.properties");
            }
            if (in == null) {
                return null;
            }
            Properties prop = new Properties();
            prop.load(in);
            if(file.exists()) {
                in.close();
            }
            // Null if the file has no license entry.
            return prop.getProperty("license");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * get a resource string from the resource bundle, or the key itself
     */
    public static String
    getResourceString (String nm) {
        String str;
        try {
            // A null result, a missing key or any other exception all fall back to the key name.
            str = resLoader.getResourceString(nm);
            if(str != null) return str;
            return nm;
        }
        catch( java.util.MissingResourceException e ) {
            return nm;
        }catch( Exception all ) {
            return nm;
        }
    }

}
