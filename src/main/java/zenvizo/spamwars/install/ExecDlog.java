package zenvizo.spamwars.install;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import zenvizo.ui.JBGridLayoutPanel;
import zenvizo.ui.JBPrefs;
import zenvizo.ui.JBStatusBar;
import zenvizo.ui.util.UIConstant;
import zenvizo.ui.util.UIFactory;

/**
 * Asks for a password, then runs each command through sudo, writing the password to sudo's
 * standard input.
 */
public class ExecDlog extends JBPrefs implements DocumentListener,ActionListener {

    JTextField userNameFld;
    JPasswordField newPwdFld;
    JBStatusBar status;
    String password;
    String[] command;
    boolean debug;

     /**
     * create a password input dialog to execute commands through sudo
     * @param comp the parent component
     * @param title the title of the dialog
     * @param command the commands to execute
     */
    public ExecDlog(Component comp,String title,String[]command) {
        super(UIFactory.GetJFrame(comp),title,false);
        this.command=command;

        container=new JPanel();
        container.setLayout(new BorderLayout());

        // create the main panel
        JPanel pane=new JPanel();
        pane.setBorder(UIConstant.doubleCompBorder);
        pane.setLayout(new BorderLayout(5,5));
        
        pane.add(createNamePanel(), BorderLayout.CENTER);

        container.add(pane,BorderLayout.CENTER);

        // add a button panel for ok/cancel
        container.add(createButtonPanel(3),BorderLayout.SOUTH);

        // OK stays disabled until the first edit of the password field runs verify.
        ok.setEnabled(false);
        getContentPane().add(container);
        pack();

        centerDialog(UIFactory.GetJFrame(comp));
    }

    public void setDebug(boolean b){
        debug=b;
    }

    
    
     JPanel createNamePanel() {
        JPanel pane=new JPanel();
        pane.setLayout(new BorderLayout(5,5));
        pane.setBorder(UIConstant.emptyBorder5);
        
        JBGridLayoutPanel p=new JBGridLayoutPanel();
        p.setFill(10);
        JLabel lab=UIFactory.CreateLabel(Sp4mwarsWizard.getResourceString("typeUserPassword"));
        pane.add(lab, BorderLayout.NORTH);
        p.setFill(GridBagConstraints.NONE);
       
        lab=UIFactory.CreateLabel(Sp4mwarsWizard.getResourceString("password"));
        p.addLabel(lab);
        newPwdFld=UIFactory.CreatePasswordField("",25);
        newPwdFld.getDocument().addDocumentListener(this);
        p.add(newPwdFld,true);
        p.changeLine();
    
        p.terminate();
        pane.add(p, BorderLayout.CENTER);
        status=new JBStatusBar();
        status.setBorder(null);
        status.setStatusColor(Color.red);
        pane.add(status, BorderLayout.SOUTH);
       
        return pane;
    }

     public String getPassword(){
        return password;
    }

    void setPassword(String str){
        if (str == null)
            password = null;
        else
            password = new String(str);
    }

     /**
     * verify
     */
    void verify(){
        // Accepts any content, so every insert or remove clears the status and enables OK.
        String s="";
        boolean b=true;
       
        status.setStatus(s);
        ok.setEnabled(b);
    }

    /**
     * documentListener interface
     */
    public void changedUpdate(DocumentEvent e){}

    public void insertUpdate(DocumentEvent e) {update(e);}

    public void removeUpdate(DocumentEvent e) {update(e);}

    void update(DocumentEvent e) {
         verify();
     }

    /**
     * actionListener interface
     */
    public void actionPerformed(java.awt.event.ActionEvent event){}

    

    /**
     * apply the change
     */
    public boolean applyChange(){
        // exec sends the value stored here, so applyChange must run before exec.
        String str=new String(newPwdFld.getPassword());
        setPassword(str);
        return true;
    }

    
   

    public boolean exec(){
        try {
            int i;
            for (i=0;i<command.length;i++){
                // Null entries are skipped. For example, main leaves args[2] null when neither
                // rc3.d directory exists.
                if (command[i] != null){
                    ArrayList<String> l=new ArrayList<String>();
                    // -S makes sudo read the password from standard input instead of the terminal.
                    l.add("sudo");
                    l.add("-S");
                    // Split on whitespace only, so no argument can contain a space. "chmod +x
                    // /etc/init.d/spamwars-boot.sh" becomes sudo, -S, chmod, +x and the path: five
                    // elements.
                    StringTokenizer st=new StringTokenizer(command[i]);
                    while(st.hasMoreTokens())
                        l.add(st.nextToken());

                    String[] argv=(String[])l.toArray(new String[l.size()]);
                    if (debug){
                        System.err.println("execute:");
                        int ii;
                        for (ii=0;ii<argv.length;ii++)
                            System.err.println("argv["+ii+"]=["+argv[ii]+"]");
                    }
                    Process p=Runtime.getRuntime().exec(argv);
                    PrintWriter out=new PrintWriter(p.getOutputStream());
                    BufferedReader in=new BufferedReader(new InputStreamReader(p.getInputStream()));
                    BufferedReader err=new BufferedReader(new InputStreamReader(p.getErrorStream()));
                    // Written and closed before any output is read, so sudo gets its password and,
                    // when it asks again, an end of input instead of waiting for another line.
                    out.println(password);
                    out.close();
                    String str=null;
                    int prompts=0;
                    // Stderr is drained fully before stdout. Lines containing "password" (any
                    // case) are taken as sudo's prompt. Only one password line is sent, so a second
                    // prompt means it was rejected; this is taken as a wrong password and stops all
                    // remaining commands.
                    while ((str=err.readLine())!= null){
                        if (debug)
                            System.err.println("ERR ["+str+"]");
                        if (str.toLowerCase().indexOf("password") >= 0 && ++prompts > 1)
                            throw new IllegalAccessException("wrongPassword");
                    }
                    while ((str=in.readLine())!= null){
                        if (debug)
                            System.err.println("OUT ["+str+"]");
                    }
                    // The exit value is only logged. A nonzero exit does not make exec return
                    // false.
                    p.waitFor();
                    int ret=p.exitValue();
                    if (debug)
                        System.err.println("end: ret="+ret);
                }
            }
            return true;
        }
        catch (Exception ex){
            ex.printStackTrace();
            Object[] msg=new Object[4];
            JLabel lab=new JLabel(Sp4mwarsWizard.getResourceString("execError"));
            lab.setFont(new Font(lab.getFont().getName(),Font.BOLD,lab.getFont().getSize()));
            msg[0]=lab;
            // The exception message is looked up as a resource key, so "wrongPassword" must exist
            // in the resources.
            msg[1]=new JLabel(Sp4mwarsWizard.getResourceString(ex.getMessage()));
            UIFactory.AlertBox(this, Sp4mwarsWizard.getResourceString("execError"), msg);
            return false;
        }
    }

    public static void main(String[] args){
        try {
           UIManager.setLookAndFeel("de.muntjak.tinylookandfeel.TinyLookAndFeel");
        }
        catch (Exception e){}
        // With no arguments, the default commands copy the boot script into /etc/init.d, make it
        // executable and link it into run level 3.
        if (args.length == 0){
            args=new String[3];
            args[0]="cp %s/bin/spamwars-boot.sh /etc/init.d";
            args[0]=args[0].replaceAll("%s",System.getProperty("zenvizo.home"));
            args[1]="chmod +x /etc/init.d/spamwars-boot.sh";
            File rc=new File("/etc/rc3.d");
            if (rc.exists())
                args[2]="ln -s /etc/init.d/spamwars-boot.sh /etc/rc3.d/S99spamwars";
            else {
                rc=new File("/etc/init.d/rc3.d");
                if (rc.exists()){
                    args[2]="ln -s /etc/init.d/spamwars-boot.sh /etc/init.d/rc3.d/S99spamwars";
                }
            }
        }
        ExecDlog cmd=new ExecDlog(null,"Execute", args);
        cmd.setDebug(true);
        cmd.setVisible(true);
        // The dialog is shown again after each failed exec. The loop ends once exec succeeds or
        // the dialog is no longer validated.
        while (cmd.isValidated()){
            boolean ret=cmd.exec();
            System.err.println("ret="+ret);
            if (ret)
                break;
            cmd.setVisible(true);
        }
    }
    
}
