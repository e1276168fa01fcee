/*
 * Builds the registration step of the install wizard as a form whose combo boxes, text fields and
 * checkbox store answers in the shared PrefsModel's volatile properties, and read them back to
 * restore earlier choices. The constructor seeds defaults, builds the combo boxes and preselects
 * them from the model. createMainPanel then lays out the form by walking the keys array, using
 * size for text field widths. actionPerformed turns combo and checkbox choices into stored values,
 * while text fields are bound through ModelAdapter document listeners. enableNext gates moving on
 * with an email check outside the personal edition, and componentShown and wizardCardChanged keep
 * the help window in step with this card.
 */
package zenvizo.spamwars.install;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import zenvizo.install.AbstractWizard;
import zenvizo.install.ZenvizoInstall;
import zenvizo.install.ModelAdapter;
import zenvizo.ui.JBGridLayoutPanel;
import zenvizo.ui.PrefsModel;
import zenvizo.ui.util.UIFactory;
import zenvizo.ui.wizard.EnableNext;
import zenvizo.ui.wizard.WizardCardEvent;
import zenvizo.util.ClassVersion;

@ClassVersion(date = "07/04/2009", reason = "add email field for EE")
class SWRegisterCard extends SWCard implements  ActionListener {

  /**
   * Shared model that this card's widgets take their initial values from and write their answers
   * to.
   */
  PrefsModel pModel;

  ZenvizoInstall install;

  /**
   * Text field widths, indexed in step with keys; a 0 sits at each index whose row holds a combo
   * box or the checkbox, so those entries are never read.
   */
  int[] size = {40, 0, 20, 20, 30, 20, 3, 0, 15, 0 , 0, 0 };

  /**
   * Model property names, one per form row in display order, also used as the resource key for a
   * row's label where one is shown; the last entry is kept out of the layout loop and becomes the
   * trailing checkbox.
   */
  String[] keys = {"userMailEmail",
                   "sWSex",
                   "userMailName",
                   "userMailFirstname",
                   "sWAddress",
                   "sWCity",
                   "sWZip",
                   "sWCountry",
                   "sWPhone",
                   "sWBusiness",
                   "sWHowKnown",
                   "sWKeepInform",
  };
                   
  JComboBox sex;
  JComboBox country;
  JComboBox business;
  JComboBox howknown;
  JCheckBox keepInform;

  JLabel email;

  JTextField name;

  JTextField firstname;

  JTextField emailAddress;

  SWRegisterCard(AbstractWizard wizard, PrefsModel pModel) {
    super(wizard, true);
    summaryTxt.setRows(2);
    this.pModel = pModel;
    install = (ZenvizoInstall)wizard.install;
    setSummaryTitle(Sp4mwarsWizard.getResourceString("title"));
    setSummaryText(Sp4mwarsWizard.getResourceString("summary-register"));
    setStatus("");
    setStatusColor(Color.RED);
    // Seeds defaults so the checkbox and the sex combo always have a value to restore; sWSex
    // defaults to the first entry of the list built below, so the matching loop finds it.
    if (pModel.getVolatileProperty("sWKeepInform") == null)
      pModel.setVolatileProperty("sWKeepInform", "false");
    
    if (pModel.getVolatileProperty("sWSex") == null)
      pModel.setVolatileProperty("sWSex", Sp4mwarsWizard.getResourceString("register.Mr"));

    ArrayList<String> l = new ArrayList<String>();
    l.add(Sp4mwarsWizard.getResourceString("register.Mr"));
    l.add(Sp4mwarsWizard.getResourceString("register.Mme"));
    l.add(Sp4mwarsWizard.getResourceString("register.Mlle"));
    sex = UIFactory.CreateComboBox(l);
    sex.setActionCommand("sex");
    sex.addActionListener(this);
    // The listener is attached before this preselection, and JComboBox fires an action event from
    // setSelectedItem, so restoring a choice writes the same value back to the model through
    // actionPerformed.
    for (int i = 0; i < l.size(); i++) {
      if (l.get(i).equals(pModel.getVolatileProperty("sWSex"))) {
        sex.setSelectedItem(l.get(i));
        break;
      }
    }

    // Index 0 is blank to pair with buz[0], so list index i always shows the label for code
    // buz[i].
    l = new ArrayList<String>();
    l.add("");
    for (int i = 1; i < buz.length; i++) {
      l.add(Sp4mwarsWizard.getResourceString("register." + buz[i]));
    }
    business = UIFactory.CreateComboBox(l);
    business.setActionCommand("business");
    business.addActionListener(this);
    // the stored value is the business code, not the displayed label
    if (pModel.getVolatileProperty("sWBusiness") != null) {
      // For example a stored code equal to buz[3] selects l.get(3); a code not in buz leaves the
      // default selection.
      for (int i = 0; i < l.size(); i++) {
        if (buz[i].equals(pModel.getVolatileProperty("sWBusiness"))) {
          business.setSelectedItem(l.get(i));
          break;
        }
      }
    }

    l = new ArrayList<String>();
    // A blank entry followed by the nine questions register.q1 to register.q9; picking the blank
    // stores an empty string, so "q0" is never stored.
    l.add("");
    for (int i = 1; i < 10; i++) {
      l.add(Sp4mwarsWizard.getResourceString("register.q" + i));
    }
    howknown = UIFactory.CreateComboBox(l);
    howknown.setActionCommand("howknown");
    howknown.addActionListener(this);
    // the stored value is "q" followed by the selected index
    if (pModel.getVolatileProperty("sWHowKnown") != null) {
      for (int i = 0; i < l.size(); i++) {
        if (("q" + i).equals(pModel.getVolatileProperty("sWHowKnown"))) {
          howknown.setSelectedItem(l.get(i));
          break;
        }
      }
    }

    // Countries are stored by their displayed name, so restoring is a direct string match against
    // the same array.
    country = UIFactory.CreateComboBox(countries);
    country.setActionCommand("country");
    country.addActionListener(this);

    if (pModel.getVolatileProperty("sWCountry") != null) {
    for (int i = 0; i < countries.length; i++) {
      if (countries[i].equals(pModel.getVolatileProperty("sWCountry"))) {
        country.setSelectedItem(countries[i]);
        break;
      }
    }
    }

    // Built last because createMainPanel places the combo boxes created above.
    setCenter(createMainPanel(pModel));
    addDataAdapter(new EnableNext(this, wizard.getNextBtn()));
  }

  public boolean hasHelp() {
    return true;
  }

  /**
   * Also refreshes the status line, since enableNext sets or clears it as a side effect.
   */
  public boolean hasNext() {
    return enableNext();
  }

  public boolean hasPrev() {
    return true;
  }

  public boolean isLast() {
    return false;
  }

  public boolean enablePrev() {
    return true;
  }

  /**
   * Only editions other than personal require an email. A null or empty address reports the
   * mandatory message first; otherwise the test just needs an '@' and a '.' anywhere, so "a@b"
   * fails with badEmailaddress while "a.b@c" passes. On success the status is cleared.
   */
  public boolean enableNext() {
    if (!wizard.personalEdition) {
      String addr = (String)pModel.getVolatileProperty("userMailEmail");
      if (addr == null || addr.length() == 0) {
        setStatus(Sp4mwarsWizard.getResourceString("userMailEmail") + " : " + Sp4mwarsWizard.getResourceString("mandatory"));
        return false;
      }
      if (addr.indexOf('@') == -1 || addr.indexOf('.') == -1) {
        setStatus(Sp4mwarsWizard.getResourceString("badEmailaddress"));
        return false;
      }
    }
    setStatus("");
    return true;
  }

  public boolean validated() {
    return true;
  }

  public void wizardCardChanged(WizardCardEvent evt) {
    // Acts only on events whose old component is this card. Type 2 toggles the register help,
    // hiding it when it is already the page shown and showing it otherwise; types 3 and 4 only
    // close the help window when it is open.
    if (!evt.getOldComponent().equals(this))
      return;
    switch (evt.getType()) {
      case 2:
        if ("sp4mwars.help.register".equals(((AbstractWizard)parent).currentHelp) && ((AbstractWizard)parent).helpFrame.isShowing()) {
          ((AbstractWizard)parent).hideHelp();
        } else {
          ((AbstractWizard)parent).showHelp("sp4mwars.help.register");
        }
        break;
      case 3:
        if (((AbstractWizard)parent).helpFrame.isShowing()) {
          ((AbstractWizard)parent).hideHelp();
        }
        break;
      case 4:
        if (((AbstractWizard)parent).helpFrame.isShowing()) {
          ((AbstractWizard)parent).hideHelp();
        }
        break;
      default:
        break;
    }
  }
  
  public void componentShown() {
    super.componentShown();
    wizard.setCurrentScreen("registration");
    // Each time the card is shown, copies email, name and first name from the model into their
    // widgets, skipping any copy whose value or widget is null.
    if (pModel.getVolatileProperty("userMailEmail") != null && email != null)
      email.setText((String)pModel.getVolatileProperty("userMailEmail"));
    if (pModel.getVolatileProperty("userMailName") != null && name != null)
      name.setText((String)pModel.getVolatileProperty("userMailName"));
    if (pModel.getVolatileProperty("userMailFirstname") != null && firstname != null)
      firstname.setText((String)pModel.getVolatileProperty("userMailFirstname"));
    // When the help window is open on another page it switches to this card's help; a closed
    // window stays closed.
    if (!"sp4mwars.help.register".equals(((AbstractWizard)parent).currentHelp) && ((AbstractWizard)parent).helpFrame.isShowing()) {
      ((AbstractWizard)parent).showHelp("sp4mwars.help.register");
    }
    if (wizard.debug)
      System.err.println("card " + this.getClass().getName());
  }
  
  /**
   * Builds the form top to bottom: two heading labels, the per-key rows, then the keep-inform
   * checkbox and the privacy note.
   */
  JPanel createMainPanel(PrefsModel pModel) {
    JBGridLayoutPanel p = new JBGridLayoutPanel();
    p.setFill(0);
    p.setAnchor(18);
    JLabel lab = UIFactory.CreateLabel(Sp4mwarsWizard.getResourceString("fillForm"));
    lab.setFont(new Font(getFont().getName(), Font.BOLD, getFont().getSize()));
    p.add(lab, 3, 1);
    p.changeLine();
    lab = UIFactory.CreateLabel(Sp4mwarsWizard.getResourceString("fillForm2"));
    p.add(lab, 3, 1);
    p.changeLine();
    p.addVerticalStrut(15);
    p.changeLine();
    JTextField fld;
    // Indices 2, 3, 4, 5 and 8 get no label, no panel slot and no line break; their text fields
    // are still created, registered in wizard.components and bound to the model. The same index
    // test is repeated below for adding and for ending the line, so those copies must stay in
    // step.
    for (int i = 0; i < keys.length - 1; i++) {
      // In the personal edition the email row is skipped entirely.
      if (i == 0 && wizard.personalEdition)
        continue;
      if (i != 2 && i != 3 && i != 4 && i != 5 && i != 8) {
        p.addHorizontalStrut(20);
        lab = UIFactory.CreateLabel(Sp4mwarsWizard.getResourceString(keys[i]));
        if (i == 0)
          lab.setFont(new Font(getFont().getName(), Font.BOLD, getFont().getSize()));
        p.addLabel(lab);
      }

      switch (i) {
        case 0: {
          if (!wizard.personalEdition) {
            // emailAddress keeps the field so actionPerformed can read it, while wizard.components
            // exposes it by its key.
            emailAddress = fld = UIFactory.CreateTextField((String)pModel.getVolatileProperty(keys[i]), size[i]);   
            wizard.components.put(keys[i], fld);
            fld.getDocument().addDocumentListener(new ModelAdapter(keys[i], pModel));
            p.add(fld, true);
          } else {
            email = UIFactory.CreateLabel((String)pModel.getVolatileProperty(keys[i]));
            email.setFont(new Font(getFont().getName(), Font.BOLD | Font.ITALIC, getFont().getSize()));
            if (i != 2 && i != 3 && i != 4 && i != 5 && i != 8)
              p.add(email);
          }
          break;
        }
        case 1: {
          p.add(sex, true); break;
        }
        case 2:;
        case 3:;
        case 4:;
        case 5: {
          fld = UIFactory.CreateTextField((String)pModel.getVolatileProperty(keys[i]), size[i]);
          // name and firstname are kept so componentShown can refresh them from the model.
          if (i == 2)
            name = fld;
          else if (i == 3)
            firstname = fld;
          wizard.components.put(keys[i], fld);
          fld.getDocument().addDocumentListener(new ModelAdapter(keys[i], pModel));
          if (i != 2 && i != 3 && i != 4 && i != 5 && i != 8) 
            p.add(fld, true);
          break;
        }
        case 7: {
          p.add(country, true); break;
        }
        case 6:
        case 8: {
          fld = UIFactory.CreateTextField((String)pModel.getVolatileProperty(keys[i]), size[i]);
          
          wizard.components.put(keys[i], fld);
          fld.getDocument().addDocumentListener(new ModelAdapter(keys[i], pModel));
          if (i != 2 && i != 3 && i != 4 && i != 5 && i != 8) 
          p.add(fld, true); 
          break; 
        }
        case 9: {
          p.add(business, 2, 1); break;
        }
        case 10: {
          // The how-known combo starts a new line after its label, so it sits below the question
          // rather than beside it.
          p.changeLine();
          p.addHorizontalStrut(20); 
          p.add(howknown, 2, 1); 
          break;
        }
        case 11:;
      }
      if (i != 2 && i != 3 && i != 4 && i != 5 && i != 8)        
        p.changeLine();
      // An extra gap separates the business row from the how-known question.
      if (i == 9) {
        p.addVerticalStrut(10);
        p.changeLine();
      }
    }
    p.addVerticalStrut(10);
    p.changeLine();
    // The last key supplies the checkbox label, placed before the box in a right-aligned row.
    lab = UIFactory.CreateLabel(Sp4mwarsWizard.getResourceString(keys[keys.length - 1]));
    // The checkbox starts checked only when sWKeepInform holds "true".
    keepInform = UIFactory.CreateCheckBox("", "true".equals(pModel.getVolatileProperty("sWKeepInform")));
    keepInform.setActionCommand("keepInform");
    keepInform.addActionListener(this);
    JPanel p1 = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    p1.add(lab);
    p1.add(keepInform);
    p.add(p1, 3, 1);
    p.changeLine();
    p.addVerticalStrut(10);
    p.changeLine();
    p1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
    // The privacy note is shown in italics one size smaller than the card font.
    JTextArea text = UIFactory.CreateTextZoneArea(Sp4mwarsWizard.getResourceString("privacy"), 50, 3);
    text.setFont(new Font(getFont().getName(), Font.ITALIC, getFont().getSize() - 1));
    p1.add(text);
    p.add(p1, 3, 1);
    p.terminate();
    return p;
  }

  /**
   * Converts each widget's choice into its stored form: the checkbox as "true" or "false", sex and
   * country as the displayed text, business as the code buz[index], and how-known as "q" plus the
   * index, so index 3 stores "q3" and the blank first entry stores "".
   */
  public void actionPerformed(ActionEvent e) {
    if ("keepInform".equals(e.getActionCommand())) {
      pModel.setVolatileProperty("sWKeepInform", "" + ((JCheckBox)e.getSource()).isSelected());
    } else if ("sex".equals(e.getActionCommand())) {
      pModel.setVolatileProperty("sWSex", ((JComboBox)e.getSource()).getSelectedItem());
    } else if ("country".equals(e.getActionCommand())) {
      pModel.setVolatileProperty("sWCountry", ((JComboBox)e.getSource()).getSelectedItem());
    } else if ("business".equals(e.getActionCommand())) {
      pModel.setVolatileProperty("sWBusiness", buz[((JComboBox)e.getSource()).getSelectedIndex()]);
    } else if ("userMailEmail".equals(e.getActionCommand())) {
      pModel.setVolatileProperty("userMailEmail", emailAddress.getText());            
    } else if ("howknown".equals(e.getActionCommand())) {
      String s = "";
      if (((JComboBox)e.getSource()).getSelectedIndex() > 0) {
        s = "q" + ((JComboBox)e.getSource()).getSelectedIndex();
      }
      pModel.setVolatileProperty("sWHowKnown", s);
    }
  }

  /**
   * Business codes kept in the model, aligned by index with the business combo entries; each code
   * after the blank one also forms the label resource key "register." plus the code.
   */
  String[] buz = {
    "",
    "10600",
    "10601",
    "10753",
    "10754",
    "10755",
    "10756",
    "10757",
    "10758",
    "10759",
    "10760",
    "10761",
    "10762",
    "10763",
    "10764",
    "10765",
    "10766",
    "10767",
    "10769",
    "10768"
  };

  /**
   * Country names, shown in the combo and stored in sWCountry exactly as written; the first entry
   * is blank.
   */
  String[] countries = {
      "",
      "France",
      "Albania",
      "Argentina",
      "Armenia",
      "Australia",
      "Austria",
      "Bangladesh",
      "Belarus",
      "Belgium",
      "Bolivia",
      "Bosnia",
      "Brazil",
      "Bulgaria",
      "Cambodia",
      "Canada",
      "Chile",
      "China",
      "Colombia",
      "Costa Rica",
      "Croatia",
      "Cuba",
      "Cyprus",
      "Czech Rep.",
      "Denmark",
      "Ecuador",
      "Egypt",
      "El Salvador",
      "Estonia",
      "Ethiopia",
      "Finland",
      "Germany",
      "Greece",
      "Guatemala",
      "Haiti",
      "Hungary",
      "Iceland",
      "India",
      "Indonesia",
      "Iran",
      "Ireland",
      "Israel",
      "Italy",
      "Jamaica",
      "Japan",
      "Kuwait",
      "Latvia",
      "Lebanon",
      "Liechtenstein",
      "Lithuania",
      "Luxembourg",
      "Macedonia",
      "Malaysia",
      "Malta",
      "Mexico",
      "Monaco",
      "Morocco",
      "Myanmar",
      "Nepal",
      "Netherlands",
      "New Zealand",
      "Norway",
      "Pakistan",
      "Panama",
      "Paraguay",
      "Peru",
      "Philippines",
      "Poland",
      "Portugal",
      "Romania",
      "Russia",
      "Saudi Arabia",
      "Singapore",
      "Slovakia",
      "Slovenia",
      "Somalia",
      "South Africa",
      "South Korea",
      "Spain",
      "Sri Lanka",
      "Suriname",
      "Sweden",
      "Switzerland",
      "Syria",
      "Taiwan",
      "Thailand",
      "Turkey",
      "U. A. Emirates",
      "Ukraine",
      "United Kingdom",
      "Uruguay",
      "USA",
      "Uzbekistan",
      "Venezuela",
      "Vietnam"
  };
}
