/*
 * Builds and shows an information window. The constructor sets title, summary and background
 * image, fills the main area from a URL or a resource string, and calls display. The summary label
 * comes from getProductInfo, which reads a properties file under the zenvizo.home directory, takes
 * a product code from LicenseClientImpl.readProp, and sets two edition flags that choose the
 * edition text. main sets a look and feel and opens either this panel or a PopSynchro.
 */
package zenvizo.spamwars;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.UIManager;

import zenvizo.license.client.LicenseClientImpl;
import zenvizo.ui.InformationPanel;

public class SWAgentPanel extends InformationPanel {

    /**
     * The flags default to the personal edition; getProductInfo may change them before they are
     * read.
     */
    private boolean personalEdition = true;

    private boolean professionalEdition = false;

    public SWAgentPanel(String key) {

        setFrameTitle(SWResource.getResourceString("info"));
        setSummaryLabel(getProductInfo());
        setSummaryText(SWResource.getResourceString("infoSummaryText"));

        ImageIcon image = null;
        try {
            image = new ImageIcon(getClass().getResource("spamwars-128x128.png"));
        } catch (Exception ex) {
        }
        setBackgroundImage(image);
        if (key != null) {
            if (key.startsWith("http://")) {
                setUrl(key);
            } else {
                setMainText(SWResource.getResourceString(key));
            }
        }
        display();
    }

    private String getProductInfo() {

        // Example: with zenvizo.home set to /opt/z on a Unix system, the path is
        // /opt/z/classes/sn.properties; if the property is unset, the StringBuilder constructor
        // throws on null.
        StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.home")).append(File.separatorChar).append("classes").append(File.separatorChar).append("sn.properties");

        File file = new File(sb.toString());
        if (file.exists()) {
            try {
                Properties p = new Properties();
                FileInputStream in = new FileInputStream(file);
                p.load(in);
                // Element 2 of the returned array is the product code. SW selects personal, SP
                // selects professional, and EE or ET clears both flags so the enterprise text is
                // used. Any other code keeps the current flags.
                Object[] retold = LicenseClientImpl.readProp(p);
                String product = (String) retold[2];

                if ("SW".equals(product)) {
                    this.personalEdition = true;
                    this.professionalEdition = false;
                } else if ("SP".equals(product)) {
                    this.personalEdition = false;
                    this.professionalEdition = true;
                } else if ("EE".equals(product) || "ET".equals(product)) {
                    this.personalEdition = false;
                    this.professionalEdition = false;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            System.err.println(":<" + file + "> DOESN'T EXIST");
        }
        if (this.personalEdition) {
            return "SpamWars Episode " + SWResource.getResourceString("versionName") + " " + SWResource.getResourceString("personalEdition");
        } else if (this.professionalEdition) {
            return "SpamWars Episode " + SWResource.getResourceString("versionName") + " " + SWResource.getResourceString("professionalEdition");
        } else {
            return "SpamWars Episode " + SWResource.getResourceString("versionName") + " " + SWResource.getResourceString("entrepriseEdition");
        }
    }

    public static void main(String args[]) {

        try {
            // A look-and-feel failure is ignored, and the default stays in place.
            UIManager.setLookAndFeel("de.muntjak.tinylookandfeel.TinyLookAndFeel");
        } catch (Exception ex) {
        }

        // The single argument "synchronized" opens PopSynchro with 15000 instead of a panel; any
        // other single argument becomes the panel key.
        if (args.length == 1 && "synchronized".equals(args[0])) {
            new PopSynchro(15000);
        } else if (args.length == 1) {
            new SWAgentPanel(args[0]);
        } else {
            new SWAgentPanel(null);
        }
    }

}
