/*
 * Builds the HTML and plain-text message templates for sender identification: the request that
 * asks a sender to confirm an address, the retry sent when the reply lacks the code, the greeting
 * sent after success, and a vacation auto-reply. Each method picks a language by comparing the
 * argument with literal two-letter or full-name codes, and falls back to French when nothing
 * matches. Registration text is assembled from named pieces (begin, mail, url, noweb, end), and
 * the getDefault* methods choose which pieces to join from the manager singleton's edition and
 * HTTP-registration flags. Square-bracket tokens such as [name], [to], [code] and [reg-url] are
 * left unresolved in the returned strings.
 */
package zenvizo.spamwars;

import java.text.SimpleDateFormat;

import zenvizo.util.ClassVersion;

/**
 * Default messages needed by Spam Wars.
 * Those messages are standard and should be the same at all location, even across versions.
 * Put here all template that must be standard across instances.
 */
@ClassVersion(date = {
  "24/06/2008", 
  "23/07/2008",
  "03/09/2008",
  "02/12/2008",}, 
  reason = { 
  "spanish message", 
  "italian message",
  "[dealer] message",
  "german message",
})
public class DefaultMessages {

  /**
   * Returns an array of all system-supported languages
   * @return an array of all supported languages, as full english names (f.ex. "french" and "english").
   */
  static public String [] getSystemLanguages () {
    // A new array is created on each call, so a caller that changes its copy does not affect later
    // calls.
    String [] languages = {"french", "english", "spanish", "italian"};
   return languages;
  }
  

  /*---- system templates ----*/
  /**
   * Returns the call-to-action link for identifying the e-mail, in selected language.
   */
  static public String getSystemRegistrationLinkMessage (String lang) {
    // Each test calls equals on the literal, so a null lang throws nothing and falls through to
    // the French default. The match is case-sensitive, so "EN" also gets French.
    if ("en".equals(lang) || "english".equals(lang))
      return "please click here.";
    if ("sp".equals(lang) || "spanish".equals(lang))
      return "chasque aquí.";
    if ("it".equals(lang) || "italian".equals(lang))
      return "clicca qui.";
    if ("de".equals(lang) || "german".equals(lang))
      return "klicken sie bitte hier.";
    if ("ro".equals(lang) || "romanian".equals(lang))
      return "click aici.";
    // Reached for "fr", "french", null and any unrecognised code. For example, "pt" returns this
    // French text.
    return "veuillez cliquer ici.";
  }
  
  /**
   * Returns the default message used for asking users to confirm their e-mails, in selected language
   * @param lang The language to use (two letters, ISO , minuscules)
   * @param type, can be begin, end, url, url-only, mail or noweb. Begin and end are the beginning and end
   * pices of text, url and noweb are the system internet urls, mail is for the automatic e-mail
   * administration.
   * @return Text (in HTML), in given lang.
   */
  static public String getSystemRegistrationMessage (String lang, String type) {
    // One builder collects the text for the single piece that type selects. If nothing is
    // appended, the method returns an empty string.
    StringBuilder sb = new StringBuilder("");
    // True for the personal and professional editions. It is used only to drop the "see message
    // below" pointer from the url piece, because getDefaultRegistration appends the noweb block
    // that pointer links to only when neither edition is active.
    boolean monoUser = (Sp4mwarsManager.getInstance().isPersonalEdition() || Sp4mwarsManager.getInstance().isProfessionalEdition());
    
    // Every language branch has the same shape: begin, then end, then a branch for all types other
    // than url and url-only (where only mail and noweb add text), and finally the url and url-only
    // branch.
    if ("en".equals(lang) || "english".equals(lang)) {
      // Opening greeting. [name] is the owner's name and [to] is the protected address that was
      // written to.
      if ("begin".equals(type)) {
        sb.append("Hello, this is [name].\n"); 
        sb.append ("<br><br>The address <i>[to]</i> is <b>protected against spam by SpamWars</b>.\n");
      } else if ("end".equals(type)) {
        // The closing names the owner and adds language-tagged [dealer:en] and [message:en]
        // tokens, so each language section carries its own tags.
        sb.append("This needs to be done only once, and you will receive e-mail notification once your message is sent.\n");
        sb.append("<br><br>Best regards,\n");
        sb.append ("<br>[name]<br>\n");
        sb.append ("[dealer:en]<br>\n");
        sb.append ("[message:en]<br>\n");
      } else if (!"url".equals(type) && !"url-only".equals(type) ) {
        // mail and noweb share the reply-with-code instructions and differ only in the opening
        // phrase. noweb opens with an <a name=noweb> anchor, which is the target of the #noweb
        // link in the url piece.
        if ("mail".equals(type) || "noweb".equals(type)) {
          if ("mail".equals(type))
            sb.append("<br><br>In order to send messages to me, please ");
          else 
            sb.append("<a name=noweb><br>If you are not able to connect to the internet, and in order to send me messages, please ");
          sb.append("<b>reply to this message</b> (&quot;Reply&quot; button) ");
          // The system property is read on every call and must equal exactly "true" to choose the
          // image wording. If it is unset or has any other value, the plain-code wording is used.
          if ("true".equals(System.getProperty("captcha.image"))) {
            sb.append("type the following 5-letter code anywhere in your message :\n");
            sb.append ("<br><br><center>[code]<br>\n");
            sb.append ("(if the image is not displaying, check the attachment)");
          } else {
            sb.append ("type the following code anywhere in your message :\n");
            sb.append ("<br><br><center>[code]<br>\n");
            sb.append ("(type the five letters <u>without spaces</u>)");
          }          
          // Closes the <center> that was opened before [code] in both captcha variants.
          sb.append ("</center><br>\n");
        }
      } else {
          // url and url-only share this text. The link label comes from
          // getSystemRegistrationLinkMessage with the same lang, so the clickable words match the
          // message language, and [reg-url]...[/reg-url] marks where the link goes.
          sb.append ("<br><br>In order to send me messages, ");
          sb.append ("[reg-url]").append(getSystemRegistrationLinkMessage(lang)).append("[/reg-url]<br>");
          // The offline pointer is added only for "url", never for "url-only", and only outside
          // the personal and professional editions.
          if (!monoUser && "url".equals(type))
            sb.append ("<font size=-1>(if you can't access the internet, <a href=#noweb>see message below</a>)</font><br>");
      }
    } else if ("sp".equals(lang) || "spanish".equals(lang)) {
      // Spanish branch, matched by "sp" or "spanish". It has the same piece layout as the English
      // branch and carries [dealer:sp] and [message:sp] tokens.
      if ("begin".equals(type)) {
        sb.append("Buenos días, soy [name].\n"); 
        sb.append ("<br><br>El email <i>[to]</i> se <b>protege contra Spam por SpamWars</b>.\n");
      } else if ("end".equals(type)) {
        sb.append("Se hace une vez solamente, y usted recibirá la notificación una vez enviado.\n");
        sb.append("<br><br>Cordialmente,\n");
        sb.append ("<br>[name]<br>\n");
        sb.append ("[dealer:sp]<br>\n");
        sb.append ("[message:sp]<br>\n");
      } else if (!"url".equals(type) && !"url-only".equals(type) ) {
        if ("mail".equals(type) || "noweb".equals(type)) {
          if ("mail".equals(type))
            sb.append("<br><br>Para enviarme mensajes, please ");
          else 
            sb.append("<a name=noweb><br>Si no puede conectarse a Internet, y para enviarme mensajes, quiere ");
          sb.append("<b>responder a este mensaje</b> (chasque &quot;respuestaReply&quot;) ");
          // As in every branch, the captcha property picks between the image-code and typed-code
          // instructions.
          if ("true".equals(System.getProperty("captcha.image"))) {
            sb.append("escribe el código siguiente de 5 carácteres  en cualquier parte de su mensaje :\n");
            sb.append ("<br><br><center>[code]<br>\n");
            sb.append ("(si la imagen no se muestre, busca en el archivo adjunto)");
          } else {
            sb.append ("escribe el código siguiente en cualquier parte de su mensaje :\n");
            sb.append ("<br><br><center>[code]<br>\n");
            sb.append ("(escribe los 5 carácteres <u>sin espacios</u>)");
          }          
          sb.append ("</center><br>\n");
        }
      } else {
          sb.append ("<br><br>Para enviarme mensajes, ");
          sb.append ("[reg-url]").append(getSystemRegistrationLinkMessage(lang)).append("[/reg-url]<br>");
          if (!monoUser && "url".equals(type))
            sb.append ("<font size=-1>(si usted no tiene acceso a Internet, <a href=#noweb>véase el mensaje siguiente</a>)</font><br>");
      }
      
      
    } else if ("it".equals(lang) || "italian".equals(lang)) {
      // Italian branch, matched by "it" or "italian", with the same piece layout and [dealer:it]
      // and [message:it] tokens.
      if ("begin".equals(type)) {
        sb.append("Buongiorno, sono [name]."+"\n"); 
        sb.append ("<br><br>L'indirizzo <i>[to]</i> è protetto contro gli spams da SpamWars</b>.\n");
      } else if ("end".equals(type)) {

        sb.append("Dovrai effettuare questo procedimento solo una volta e riceverai notifica del buon instradamento del tuo messagio.\n");
        sb.append("<br><br>Cordialmente,\n");
        sb.append ("<br>[name]<br>\n");
        sb.append ("[dealer:it]<br>\n");
        sb.append ("[message:it]<br>\n");
      } else if (!"url".equals(type) && !"url-only".equals(type) ) {
        if ("mail".equals(type) || "noweb".equals(type)) {
          if ("mail".equals(type))
            sb.append("<br><br>Per inviarmi dei messaggi, per favore ");
          else 
            sb.append("<a name=noweb><br>Se non sei in grado di connettersi a internet, e al fine di inviarmi messaggi, ti preghiamo ");
          sb.append("<b>di rispondere a questo messaggio</b> (&quot;risposta&quot; pulsante) ");
          if ("true".equals(System.getProperty("captcha.image"))) {
            sb.append("type the following 5-letter code anywhere in your message :\n");
            sb.append ("<br><br><center>[code]<br>\n");
            sb.append ("(if the image is not displaying, check the attachment)");
          } else {
            sb.append ("type the following code anywhere in your message :\n");
            sb.append ("<br><br><center>[code]<br>\n");
            sb.append ("(type he five letters <u>without spaces</u>)");
          }          
          sb.append ("</center><br>\n");
        }
      } else {
          sb.append ("<br><br>Per inviarmi dei messaggi, ");
          sb.append ("[reg-url]").append(getSystemRegistrationLinkMessage(lang)).append("[/reg-url]<br>");
          if (!monoUser && "url".equals(type))
            sb.append ("<font size=-1>(se non è possibile accedere a Internet, <a href=#noweb>vedere qui di seguito il messaggio</a>)</font><br>");
      }
   } else if ("de".equals(lang) || "german".equals(lang)) {
      // German branch, matched by "de" or "german", with the same piece layout and [dealer:de] and
      // [message:de] tokens.
      if ("begin".equals(type)) {
        sb.append("Hallo, ich bin's [name]."+"\n"); 
        sb.append ("<br><br>Die e-mail adresse <i>[to]</i> ist mit <b>SpamWars</b> gegen Spam geschuetzt.\n");
      } else if ("end".equals(type)) {
        sb.append("Das muss nur einmal gemacht werden und Sie bekommen per e-mail eine Empfangs-Bestaetigung Ihrer Nachrichtsendung.\n");
        sb.append("<br><br>Mit freundlichen Gruessen.\n");
        sb.append ("<br>[name]<br>\n");
        sb.append ("[dealer:de]<br>\n");
        sb.append ("[message:de]<br>\n");
      } else if (!"url".equals(type) && !"url-only".equals(type) ) {
        if ("mail".equals(type) || "noweb".equals(type)) {
          if ("mail".equals(type))
            sb.append("<br><br>Um mir eine Nachricht zu senden, ");
          else 
            sb.append("<a name=noweb><br>Wenn Sie Sich ins Internet nicht anschliessen koennen,mir aber trotzdem eine Nachricht senden wollen, ");
          sb.append("antworten Sie bitte dieser Nachricht (rotes Knopf), d.h. schreiben Sie folgendes 5-Buchstaben Code egal wo in Ihrer Nachricht ");
          if ("true".equals(System.getProperty("captcha.image"))) {
            sb.append("type the following 5-letter code anywhere in your message :\n");
            sb.append ("<br><br><center>[code]<br>\n");
            sb.append ("(if the image is not displaying, check the attachment)");
          } else {
            sb.append ("Schreiben Sie folgendes Code egal wo in Ihrer Nachricht :\n");
            sb.append ("<br><br><center>[code]<br>\n");
            sb.append ("(Schreiben Sie die 5 Buchstaben ohne Abstand voneinander)");
          }          
          sb.append ("</center><br>\n");
        }
      } else {
          sb.append ("<br><br>Um mir eine Nachricht zu senden, ");
          sb.append ("[reg-url]").append(getSystemRegistrationLinkMessage(lang)).append("[/reg-url]<br>");
          if (!monoUser && "url".equals(type))
            sb.append ("<font size=-1>(Wenn Sie keinen Internetanschluss haben, <a href=#noweb>lessen Sie die Nachricht hier unten</a>)</font><br>");
      }  
    } else {
      // French default, taken for "fr", "french", null or any unmatched code. Here the owner-name
      // token is [nom] where the other languages use [name], and the closing uses [dealer:fr] and
      // [message:fr].
      if ("begin".equals(type)) {
        sb.append("Bonjour, c'est [nom].\n"); 
        sb.append ("<br><br>L'adresse <i>[to]</i> est <b>prot&eacute;g&eacute;e des courriers ind&eacute;sirables par SpamWars</b>.\n");
      } else if ("end".equals(type)) {
        sb.append("Vous n'aurez &agrave; effectuer cette op&eacute;ration qu'une seule fois, et vous serez averti de l'acheminement de votre message.\n");
        sb.append("<br><br>Cordialement,\n");
        sb.append ("<br>[nom]<br>\n");
        sb.append ("[dealer:fr]<br>\n");
        sb.append ("[message:fr]<br>\n");
      } else if (!"url".equals(type) && !"url-only".equals(type)) {
        if ("mail".equals(type) || "noweb".equals(type)) {
          if ("mail".equals(type))
            sb.append("<br><br>Pour que vos messages me soient transmis, ");
          else 
            sb.append("<a name=noweb><br>Si vous ne pouvez pas vous connecter &agrave; internet, et pour que vos messages me soient transmis, ");
          sb.append("<b>veuillez r&eacute;pondre &agrave; ce message</b> (bouton &quot;R&eacute;pondre&quot;) ");
          if ("true".equals(System.getProperty("captcha.image"))) {
            sb.append("en tapant n'importe o&ugrave; dans le texte de la r&eacute;ponse le code (cinq lettres) ci-dessous :\n");
            sb.append ("<br><br><center>[code]<br>\n");
            sb.append ("(si l'image n'appara&icirc;t pas, v&eacute;rifiez les pi&egrave;ces jointes)");
          } else {
            sb.append ("en tapant n'importe o&ugrave; dans le texte de la r&eacute;ponse le code ci-dessous :\n");
            sb.append ("<br><br><center>[code]<br>\n");
            sb.append ("(tapez les cinq lettres <u>sans les espaces blancs</u>)");
          }
          sb.append ("</center><br>\n");
        }
      } else {
          sb.append ("<br><br>Pour que vos messages me soient transmis, ");
          sb.append ("[reg-url]").append(getSystemRegistrationLinkMessage(lang)).append("[/reg-url]<br>");
          if (!monoUser && "url".equals(type))
            sb.append ("<font size=-1>(si vous ne pouvez vous connecter &agrave; internet, <a href=#noweb>voyez le message plus bas</a>)</font><br>");         
      }

    }
    // Returns "" when type matched no piece, including when type is null.
    return sb.toString();
  }

  /**
   * Retry message sent once the user does not answer specifying the right code.
   */
  static public String getSystemRegistrationRetry(String lang) {
    // Only two wordings exist: English for "en" or "english", and French for everything else. For
    // example, "sp", "de" and null all get the French text.
    StringBuilder sb = new StringBuilder("");
    if ("en".equals(lang) || "english".equals(lang)) {
      sb.append("Hello, this is SpamWars, the anti-spam of [name].\n");
      sb.append("<br><br>In your reply to the identificaton request of SpamWars, <B>the code has not been found</B>. Please, follow the instruction and send back the new code :\n");
      sb.append("<br><br><B>Please reply to this message</B> (&quot;Reply&quot; button) : ");
      // The same "captcha.image" check as in getSystemRegistrationMessage picks the image or
      // typed-code instruction.
      if ("true".equals(System.getProperty("captcha.image"))) {
        sb.append("type the following 5-letter code anywhere in your message :<br><br>\n");
        sb.append ("<br><br><center>[code]<br>\n");
        sb.append ("(if the image is not displaying, check the attachment)");
      } else {
        sb.append ("type the following code anywhere in your message :<br><br>\n");
        sb.append ("<br><center>[code]<br>\n");
        sb.append ("(type de five letters <u>without space</u>)");
      }          
      // Closes the centred code block. Unlike the registration pieces, the retry text is a
      // complete message with its own greeting and closing.
      sb.append ("</center>\n");
      sb.append("<br><br>This needs to be done only once, and you will receive e-mail notification once your Zenvizo SpamWars registration is complete.\n");
      sb.append("<br><br>Best regards,\n");
      sb.append ("<br><br>[name]\n");
      sb.append ("[dealer:en]<br>\n");
      sb.append ("[message:en]<br>\n");
    } else {
      // French retry, used for any lang other than the two English codes. It uses the [nom] token
      // and the [dealer:fr] and [message:fr] tags.
      sb.append("Bonjour, c'est SpamWars, l'anti-spam de [nom].\n");
      sb.append("<br><br>Dans votre r&eacute;ponse &agrave; la demande d'enregistrement de SpamWars, <B>le code n'a pas &eacute;t&eacute; trouv&eacute;</B>. Merci de renvoyer le nouveau code en suivant les instructions ci-dessous :\n");
      sb.append("<br><br><B>Veuillez r&eacute;pondre &agrave; ce message</B> (bouton &quot;R&eacute;pondre&quot;) ");
      if ("true".equals(System.getProperty("captcha.image"))) {
        sb.append("en tapant n'importe o&ugrave; dans le texte de la r&eacute;ponse le code (cinq lettres) ci-dessous :<br><br>\n");
        sb.append ("<br><br><center>[code]<br>\n");
        sb.append ("(si l'image n'appara&icirc;t pas, v&eacute;rifiez les pi&egrave;ces jointes)");
      } else {
        sb.append ("en tapant n'importe o&ugrave; dans le texte de la r&eacute;ponse le code ci-dessous :<br><br>\n");
        sb.append ("<br><center>[code]<br>\n");
        sb.append ("(tapez les cinq lettres <u>sans les espaces blancs</u>)");
      }          
      sb.append ("</center>\n");
      sb.append("<br><br>Vous n'aurez &agrave; effectuer cette op&eacute;ration qu'une seule fois, et vous serez averti de l'acheminement de votre message. \n");
      sb.append("<br><br>Cordialement,\n");
      sb.append ("<br><br>[nom]<br>\n");
      sb.append ("[dealer:fr]<br>\n");
      sb.append ("[message:fr]\n");
    }
    return sb.toString();
  }
  
  /**
   * Greeting message sent once the user successfully replied.
   */
  static public String getSystemRegistrationGreeting(String lang) {
    // English, Spanish and Italian have their own branches and every other value gets French. For
    // example, "de" returns the French greeting even though getSystemRegistrationMessage has a
    // German branch.
    StringBuilder sb = new StringBuilder("");
    if ("en".equals(lang) || "english".equals(lang)) {
      sb.append ("<i><b>Thank you for identifying yourself in SpamWars.</b></i>\n");
      sb.append("<br><br>Henceforth, I'll receive the mails you'll send to the address [to].");
      // Both the [grey-list] and [black-list] segments are always included. This method does not
      // choose between them and leaves the tagged choice to whatever processes the tokens.
      sb.append("\n<br>[grey-list]Your previous waiting message(s) has been sent to me.[/grey-list]");
      sb.append("\n[black-list]<b><i>Caution</i></b>, you replied out of time : <b>some of your previous messages has been lost</b>. Please, contact me in order to check the mail you sent me.[/black-list]\n");
      
      sb.append("<br><br>Best regards,\n");
      sb.append ("<br><br>[name]<br>\n");
      sb.append ("[dealer:en]<br>\n");
      sb.append ("[message:en]\n");
      
    } else if ("sp".equals(lang)|| "spanish".equals(lang)) {
      sb.append ("<i><b>Gracias porsu registro a SpamWars.</b></i>\n");
      sb.append("<br><br>Todos sus mensajes futuros al destino de [to] serán enviados.");
      sb.append("\n<br>[grey-list]Se enviarán sus mensajes en espera.[/grey-list]");
      sb.append("\n[black-list]<b><i>¡atención!</i></b> - usted ha sobrado el l\u00edmite de tiempo para registrarse : <b>se puede que algunos de sus mensajes s\u00e9an perdidos</b>. Quiere contactarme para comprobar la integridad de sus mensajes.[/black-list]\n"); 
      sb.append("<br><br>Cordialmente,\n");
      sb.append ("<br><br>[name]<br>\n");
      sb.append ("[dealer:sp]<br>\n");
      sb.append ("[message:sp]\n"); 
      
    } else if ("it".equals(lang) || "italian".equals(lang)) {
      sb.append ("<i><b>Ti ringrazio per esservi registrati a SpamWars.</b></i>\n");
      sb.append("<br><br>Da ora in poi tutti I tuoi messagi all indirizzo [to] mi saranno trasmessi.");
      sb.append("\n<br>[grey-list]I tuo messagi in attesa mi sono stati trasmessi.[/grey-list]");
      sb.append("\n[black-list]<b><i>Attenzione</i></b>, hai oltrepassato il tempo di attesa prima di registrarti:");
      sb.append ("<b>alcuni dei tuoi vecchi messagi si sono forse perduti</b>.");
      sb.append(" Contattami per verificare l'integrita delle tua posta.[/black-list]\n"); 
      sb.append("<br><br>Cordialmente,\n");
      sb.append ("<br><br>[name]<br>\n");
      sb.append ("[dealer:it]<br>\n");
      sb.append ("[message:it]\n");
      
      
    } else {
      // French greeting, which uses the [nom] token and the fr-tagged dealer and message tokens.
      sb.append ("<i><b>Merci de vous &ecirc;tre identifi&eacute; aupr&egrave;s de SpamWars</b></i>.\n");
      sb.append("<br><br>Tous vos messages &agrave; l'adresse [to] me seront d&eacute;sormais transmis.");
      sb.append("\n<br>[grey-list]Vos message(s) en attente m'ont &eacute;t&eacute; transmis.[/grey-list]");
      sb.append("\n[black-list]<b><i>Attention</i></b>, vous avez d&eacute;pass&eacute; le d&eacute;lai d'attente avant de vous enregistrer : <B>certains de vos anciens messages ont pu &ecirc;tre perdus</B>. Veuillez me contacter afin de v&eacute;rifier l'int&eacute;grit&eacute; de votre correspondance.[/black-list]\n");
      sb.append("<br><br>Cordialement,\n");
      sb.append ("<br><br>[nom]<br>\n");
      sb.append ("[dealer:fr]<br>\n");
      sb.append ("[message:fr]\n");
      
    }
    return sb.toString();
  }
  
  /**
   * Returns the englobing text of a vacation e-mail.
   */
  static public String getSystemVacation () {
    StringBuilder sb = new StringBuilder("");
    // A single bilingual text: a Subject line, then French using [nom] and [fin], then English
    // using [name] and [end]. Each half wraps its contact line in [contact]...[/contact] so the
    // line can be kept or removed as a block. There is no lang parameter.
    sb.append("Subject: Réponse automatique de, auto reply from : [nom] ([to])\n");
    sb.append("Bonjour,\n");
    sb.append("Je serai absent(e) jusqu'au [fin]. Je prendrai connaissance de votre courrier dès mon retour.\n");
    sb.append("[contact]\nD'ici là, veuillez contacter [contact-name] ([contact-mail])\n[/contact]");
    sb.append("\nCordialement,\n");
    sb.append("[nom]\n\n");
    sb.append("Hello,\n");
    sb.append("I will be out of the office until [end]. I'll read my message when I am back.\n");
    sb.append("[contact]\nUntil that date, please contact [contact-name] ([contact-mail])\n[/contact]");
    sb.append("\nBest regards\n");
    sb.append("[name]\n");
    return sb.toString();
  }
  
  
  /**
   * Returrns the default registration message, if none is defined by the owner.
   * @return Text (in HTML), in all languages.
   */
  static public String getDefaultRegistration() {
    // Sections are built in this order, French then English. The <hr> is added only before
    // sections after the first, so two languages give exactly one separator.
    String [] lng = {"fr","en"};
    StringBuilder sb = new StringBuilder ();
    for (int i =0; i < lng.length; i++) {
      if (i>0)
            sb.append("<hr>");
      StringBuilder sb2 = new StringBuilder();
      
      SimpleDateFormat sdf;
      if ("fr".equals(lng[i])) {
        sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
      } else {
        sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
      }
      // Each section joins begin, a middle piece and end, all in that section's language.
      sb2.append (getSystemRegistrationMessage(lng[i], "begin"));
      String txt;
      // The mail piece is used only when HTTP registration is off and neither the personal nor the
      // professional edition is active. Otherwise the url piece is used. For example, a standard
      // edition with HTTP registration on gets url with the #noweb pointer, while a personal
      // edition gets url without it.
      if (!Sp4mwarsManager.getInstance().isHttpRegistration() && !Sp4mwarsManager.getInstance().isPersonalEdition() && !Sp4mwarsManager.getInstance().isProfessionalEdition()) {
         txt = getSystemRegistrationMessage(lng[i], "mail");
         sb2.append (txt);
      } else {
         txt = getSystemRegistrationMessage(lng[i], "url");
         sb2.append (txt);
      }
      sb2.append(getSystemRegistrationMessage(lng[i], "end"));
      StringBuilder sb3 = sb2;
      String text = sb3.toString();
      // Sections are appended to the outer builder as they finish, giving French begin-middle-end,
      // then <hr>, then English begin-middle-end.
      sb.append(text);
    }
    // This is exactly the case in which the url pieces above contain the #noweb pointer, so the
    // offline instruction blocks with their noweb anchors are appended after all the sections.
    if (Sp4mwarsManager.getInstance().isHttpRegistration() && !Sp4mwarsManager.getInstance().isPersonalEdition()&& !Sp4mwarsManager.getInstance().isProfessionalEdition()) {
      // Five line breaks separate the offline fallback blocks from the main message.
      sb.append("<br><br><br><br><br>");
      for (int i =0; i < lng.length; i++) {
        if (i>0)
              sb.append("<hr>");
        SimpleDateFormat sdf;
        if ("fr".equals(lng[i])) {
          sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        } else {
          sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        }        
        // sb2 refers to the same builder as sb, so each noweb block is appended directly to the
        // result, with French first, then <hr>, then English.
        StringBuilder sb2 = sb;
        String txt = getSystemRegistrationMessage(lng[i], "noweb");
        sb2.append (txt);
      }
    }
    
    return sb.toString();
  }
  
  
  /**
   * Returrns the default registration message, if not already defined, in one language.
   * @param lang The language to use (two letters, ISO , minuscules)
   * @return Text (in HTML), in given lang.
   */
  static public String getDefaultRegistration(String lang) {
    // A null or empty lang delegates to the all-languages version, which returns the French and
    // English sections.
    if ((lang == null) || (lang.length() == 0))
      return getDefaultRegistration ();
    StringBuilder sb = new StringBuilder ();
    StringBuilder sb2 = new StringBuilder();
    
    SimpleDateFormat sdf;
    if ("fr".equals(lang) || "french".equals(lang)) {
      sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    } else {
      sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
    }
    // Same assembly as one pass of the multi-language loop. lang is passed through unchanged, so
    // two-letter or full-name codes both work, and unknown codes get French pieces.
    sb2.append (getSystemRegistrationMessage(lang, "begin"));
    String txt;
    if (!Sp4mwarsManager.getInstance().isHttpRegistration() && !Sp4mwarsManager.getInstance().isPersonalEdition() && !Sp4mwarsManager.getInstance().isProfessionalEdition()) {
      txt = getSystemRegistrationMessage(lang, "mail");
      sb2.append (txt);
    } else {
       txt = getSystemRegistrationMessage(lang, "url");
       sb2.append (txt);
    }
    sb2.append(getSystemRegistrationMessage(lang, "end"));
    String text = sb2.toString();
    sb.append(text);
    
    // Same condition as in the multi-language version, but only this language's noweb block is
    // added, after five line breaks.
    if (Sp4mwarsManager.getInstance().isHttpRegistration() && !Sp4mwarsManager.getInstance().isPersonalEdition()&& !Sp4mwarsManager.getInstance().isProfessionalEdition()) {
      sb.append("<br><br><br><br><br>");
      
      if ("fr".equals(lang)) {
        sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
      } else {
        sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
      }
      
      // sb3 is an alias of sb, so the noweb text lands at the end of the returned message.
      StringBuilder sb3 = sb;
      String txt2 = getSystemRegistrationMessage(lang, "noweb");
      sb3.append (txt2);
    }
    
    return sb.toString();
  }
  
  
  /**
   * Returrns the default registration retry message, if none is defined by the owner.
   * @return Text (in HTML), in all languages.
   */
 static public String getDefaultRegistrationRetry() {
    // Retry text in French and then English, separated by a single <hr>.
    String [] lng = {"fr","en"};
    StringBuilder sb = new StringBuilder ();
    
  for (int i =0; i < lng.length; i++) {
    if (i>0)
      sb.append("<hr>");
    sb.append (getSystemRegistrationRetry(lng[i]));
  }
 
  return sb.toString();

  }
 
  /**
   * Returrns the default registration retry message, if none is defined by the owner, in one language.
   * @param lang The language to use (two letters, ISO , minuscules)
  * @return Text (in HTML), in given lang.
  */
 static public String getDefaultRegistrationRetry(String lang) {
     // Null or empty gives both languages. Any other value is handed to
     // getSystemRegistrationRetry, which yields only English or French.
     if ((lang == null) || (lang.length() == 0))
      return getDefaultRegistrationRetry ();
     return (getSystemRegistrationRetry(lang));
  }
 
 
 /**
    * Returrns the default greetings message, if none is defined by the owner.
    * @return Text (in HTML).
    */
  static public String getDefaultRegistrationGreetings() {
     // Greeting text in French and then English, with an <hr> inserted only between the two
     // sections.
     String [] lng = {"fr","en"}; 
     StringBuilder sb = new StringBuilder ();
     for (int i =0; i < lng.length; i++) {
       if (i>0)
            sb.append("<hr>");
       sb.append (getSystemRegistrationGreeting(lng[i]));
     }
     return sb.toString();
 }
  
 /**
   * Returrns the default greetings message, if not already defined, in one language.
   * @param lang The language to use (two letters, ISO , minuscules)
  * @return Text (in HTML), in given lang.
  */
 static public String getDefaultRegistrationGreetings(String lang) {
     // Null or empty gives the two-language greeting. Any other value picks one of the four
     // greeting wordings, and French is used when nothing matches.
     if ((lang == null) || (lang.length() == 0))
      return getDefaultRegistrationGreetings ();
      return (getSystemRegistrationGreeting(lang));
 }
}
