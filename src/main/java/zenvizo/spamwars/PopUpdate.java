/*
 * Shows an undecorated, always-on-top notice that a download is available, with a gradient
 * background, two centred message lines and download/cancel link buttons. openPopup places it just
 * below the screen and a SetLocation thread slides it up, one pixel per step, to the bottom-right
 * corner of the usable desktop bounds. Every way out goes through closePopup: either button, or a
 * daemon thread that fires after timeOutBeforeClose ms as if cancel was pressed. The static
 * displayed flag allows one popup at a time, and the instance closing flag makes repeated closes
 * harmless. main builds the server-side objects the update check needs, runs it, then shows the
 * popup.
 */
package zenvizo.spamwars;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.ZenvizoServer;
import zenvizo.server.deploy.runtime.JrmpServerConfig;
import zenvizo.spamwars.mailserver.MailServer;
import zenvizo.tools.ZenvizoUpdatePanel;
import zenvizo.ui.JBGridLayoutPanel;
import zenvizo.ui.JBHyperlinkButton;
import zenvizo.ui.util.UIFactory;

/**
 * display the update available popup
 */
public class PopUpdate extends JFrame {
    /**
     * Handed to the update panel when the user picks download.
     */
    SWCheckUpdate checkUpdate;
    /**
     * Set in the constructor and cleared only once a close has fully finished, so a second popup
     * cannot be built while one is still sliding out.
     */
    static boolean displayed;
    /**
     * 1800000 ms is 30 minutes; when it runs out, the popup closes as a cancel and no download
     * starts.
     */
    static int timeOutBeforeClose = 1800000;
    /**
     * Set by the first closePopup call, so later calls on this popup do nothing.
     */
    boolean closing;

    public
    PopUpdate (SWCheckUpdate ch) {
        // The check and the set are not synchronized, so the guard relies on popups being created
        // from one thread.
        if (displayed) throw new
            IllegalStateException("PopUpdate already on screen");
        displayed = true;
        checkUpdate = ch;

        // Paints the default background first, then hands the two colours to
        // UIFactory.paintGradient.
        JBGridLayoutPanel pane = new JBGridLayoutPanel() {
            public void paintComponent(final Graphics g) {
                super.paintComponent(g);
                Color c1 = new Color(140, 160, 180);
                Color c2 = new Color(190, 210, 240);
                UIFactory.paintGradient(this,g,c1,c2,0);
            }
        };
        pane.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLoweredBevelBorder(),
            BorderFactory.createEmptyBorder(5,5,5,5)
        ));

        JLabel lab = UIFactory.CreateLabel("SpamWars",
            getImageIcon("spamwars-32x32.png"));
        lab.setForeground(new Color(210,230,250));
        UIFactory.increaseFontSize(lab);
        UIFactory.changeFontStyle(lab,Font.BOLD);
        pane.add(lab, 2, 1, true);
        pane.changeLine();

        pane.addVerticalStrut(5);
        pane.changeLine();

        lab = UIFactory.CreateLabel(
            SWResource.getResourceString("updateavailable1"));
        UIFactory.changeFontStyle(lab,Font.BOLD);
        lab.setAlignmentX(0.5f);
        lab.setHorizontalAlignment(SwingConstants.CENTER);
        pane.add(lab, 2, 1, true);
        pane.changeLine();

        lab = UIFactory.CreateLabel(
            SWResource.getResourceString("updateavailable2"));
        UIFactory.changeFontStyle(lab,Font.BOLD);
        lab.setAlignmentX(0.5f);
        lab.setHorizontalAlignment(SwingConstants.CENTER);
        pane.add(lab, 2, 1, true);
        pane.changeLine();

        pane.addVerticalStrut(5);

        pane.changeLine();
        // These GridBagConstraints values let the two buttons keep their natural size and line up
        // on the right.
        pane.setFill(GridBagConstraints.NONE);
        pane.setAnchor(GridBagConstraints.EAST);

        JBHyperlinkButton hbtn = UIFactory.CreateHyperlinkButton(
            SWResource.getResourceString("download"),
            getImageIcon("drive_down.png")
        );

        hbtn.setAlignmentX(1.0f);
        hbtn.setHorizontalAlignment(SwingConstants.RIGHT);
        // onCancel false is the only path that opens the update panel.
        hbtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                closePopup(false);
            }
        });
        pane.add(hbtn);



        hbtn = UIFactory.CreateHyperlinkButton(
            SWResource.getResourceString("cancel"),
            getImageIcon("cross.png")
        );

        hbtn.setAlignmentX(1.0f);
        hbtn.setHorizontalAlignment(SwingConstants.RIGHT);
        // Closes without opening the update panel.
        hbtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                closePopup(true);
            }
        });
        pane.add(hbtn,true);

        pane.changeLine();

        // The window has no title bar, and DO_NOTHING_ON_CLOSE ignores the system close, so the
        // buttons and the timer are the only exits. pack must run before openPopup, which uses
        // getSize to place the frame.
        setAlwaysOnTop(true);
        setUndecorated(true);
        setContentPane(pane);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        pack();
        openPopup();

        // Sleeps off the whole timeout and then closes on the event thread. If the user has
        // already closed the popup, the closing flag makes this call do nothing. An interrupt or a
        // failure ends the thread silently and leaves the popup open.
        Runnable runner = new Runnable() {
            public void run() {
                try {
                    Thread.sleep(timeOutBeforeClose);
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            closePopup(true);
                        }
                    });
                }catch(Exception ex) {
                    /** let it die **/
                }
            }
        };
        Thread closeThread = new Thread(runner,"AutoCloseThread");
        // As a daemon, a pending auto-close does not keep the JVM alive.
        closeThread.setDaemon(true);
        closeThread.start();
    }


    private static ImageIcon
    getImageIcon (String name) {
        // Resolves the image next to this class on the classpath.
        Image image = Toolkit.getDefaultToolkit().getImage( PopUpdate.class.getResource( name ));
        ImageIcon icon = new ImageIcon( image );
        return ( icon );
    }
    /**
     * w puts the frame's right edge on the right edge of the usable bounds, and h puts its bottom
     * on their bottom edge. Example: bounds x 0, y 0, 1280x1040 and a 300x150 frame give w 980 and
     * h 890. The frame starts at y equal to the full screen height, just out of view, and rises to
     * h.
     */
    void openPopup() {
        final Rectangle rect = GraphicsEnvironment.getLocalGraphicsEnvironment().
             getMaximumWindowBounds();
        final Dimension boundsSize = rect.getSize();
        Dimension screenSize  = Toolkit.getDefaultToolkit().getScreenSize();
        final int w = boundsSize.width - getSize().width + rect.x;
        final int h = boundsSize.height - getSize().height + rect.y;
        setLocation(w,screenSize.height);
        setVisible(true);
        // Polls every 100 ms and only stops itself once the frame has reached h; the movement
        // itself is done by the SetLocation thread.
        final Timer timer = new Timer(100,null);
        timer.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if(getLocation().getY() <= h) {
                    timer.stop();
                }
            }
        });
        Thread runner = new SetLocation(w,screenSize.height, h);
        timer.start();
        runner.start();
    }

    /**
     * Closing is a one-shot: the first call wins, so the timer, the buttons and the auto-close
     * thread can race without closing twice.
     */
    void closePopup(final boolean onCancel) {
        if(closing) return;
        closing = true;
        String os = System.getProperty("os.name").toUpperCase();

        // Outside Windows, the frame is torn down at once with no slide-out.
        if(!os.startsWith("WINDOWS")) {
            if(!onCancel) openUpdatePanel();
            setVisible(false);
            dispose();
            displayed = false;
            return;
        }

        Rectangle rect = GraphicsEnvironment.getLocalGraphicsEnvironment().
             getMaximumWindowBounds();
        Dimension boundsSize = rect.getSize();
        final Dimension screenSize  = Toolkit.getDefaultToolkit().getScreenSize();
        int w = boundsSize.width - getSize().width + rect.x;
        int h = boundsSize.height - getSize().height + rect.y;
        // On Windows the frame slides from h down to the screen height. The timer finishes the
        // close only once the frame's y reaches screenSize.height. SetLocation's last step lands
        // exactly on that value, so the condition is met.
        final Timer timer = new Timer(100,null);
        timer.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if(getLocation().getY() >= screenSize.height) {
                    timer.stop();
                    if(!onCancel) openUpdatePanel();
                    setVisible(false);
                    dispose();
                    displayed = false;
                }
            }
        });
        Thread runner = new SetLocation(w,h, screenSize.height);
        timer.start();
        runner.start();
    }

    /**
     * Sets the panel to stage 2 and starts the download before the frame is even shown. The frame
     * is forced to 600x400 after pack and centred. Its title-bar close does nothing.
     */
    private void
    openUpdatePanel() {

        ZenvizoUpdatePanel jup = new ZenvizoUpdatePanel("SpamWars");
        jup.setCheckUpdate(checkUpdate);
        jup.setStage(2);
        jup.beginDownload();
        JFrame frame = new JFrame();
        frame.setTitle(SWResource.getResourceString("updatetitle"));
        try {
            frame.setIconImage(
                   getImageIcon("spamwars-16x16.png").getImage());
        }catch(Exception ex) {}
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.setContentPane(jup);
        frame.pack();
        frame.setSize(600,400);
        UIFactory.CenterDialog(null,frame);
        frame.setVisible(true);
    }

    // moves the frame on the event thread and waits until the move is done
    private void moveTo(final int x,final int y) {
        // Waiting lets each step finish before the next sleep. An interrupt or an exception from
        // setLocation is swallowed, so the slide goes on with the next step.
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    setLocation(x,y);
                }
            });
        }catch(Exception ex) {}
    }

    /**
     * Moves the frame vertically between hstart and hend, both included, with x fixed at w. Each
     * one-pixel step pauses 10 ms on Windows and 0 elsewhere. A 150-pixel slide therefore takes at
     * least 1.5 s on Windows.
     */
    class SetLocation extends Thread {
        int hstart;
        int w;
        int hend;
        int pause = 10;

        SetLocation (int w,int hstart,int hend) {
            this.w = w;
            this.hstart = hstart;
            this.hend = hend;
            String os = System.getProperty("os.name").toUpperCase();
            if(!os.startsWith("WINDOWS")) pause = 0;
        }
        public void run() {
            // Going up (decreasing y), each step moves and then sleeps. Going down, each step
            // sleeps and then moves. Both loops place the frame |hstart-hend|+1 times.
            if(hstart > hend) {
                for(int i = hstart;i >= hend;i --) {
                    moveTo(w,i);
                    try {
                        Thread.sleep(pause);
                    } catch(Exception e) {
                        /** let it die **/
                   }
                }
            }else {
                for(int i = hstart;i <= hend;i ++) {
                    try {
                        Thread.sleep(pause);
                    } catch(Exception e) {
                        /** let it die **/
                    }
                    moveTo(w,i);
                }
            }
        }
    }

    /**
     * Standalone launcher. It reads server.xml from the conf folder under zenvizo.base, configures
     * the MailServer, sets up the manager's JMS URL and registration address, runs the update
     * check, and then shows the popup whatever the check found.
     */
    public static void
    main (String[] args) throws Exception {

        /** standalone jms **/
        System.setProperty("zenvizo.connector.standalone","true");

        /** Look and feel **/
        UIFactory.SetLookAndFeel("tiny",null,true);

        MailServer ms = new MailServer();
        // zenvizo.base must be set, since a StringBuilder built from a null String throws
        // NullPointerException.
        StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
        sb.append(File.separatorChar).append("conf");
        sb.append(File.separatorChar).append("server.xml");

        ZenvizoServer srv = new ZenvizoServer(sb.toString());

        // Every external config whose implementation is the MailServer class name is applied to ms
        // in order, so a later match overrides an earlier one.
        for(int i = 0;i < srv.getExternalConfig().length;i ++) {
            if(
                MailServer.class.getName().equals(
                    srv.getExternalConfig()[i].getImplementation())
            ) {
                ConfigProperty.configure(
                    ms,
                    srv.getExternalConfig()[i].getConfigProperty()
                );
            }
        }

        Sp4mwarsManager sp4mwarsManager = Sp4mwarsManager.initialize();
        ms.initializeSp4mwarsManager(sp4mwarsManager);
        JrmpServerConfig jrmp = srv.getJrmpServerConfig();
        // The RMI port comes from the JRMP config's portNumber property and goes into the local
        // rmi URL below.
        String rmiPort = ConfigProperty.getValue(
            "portNumber",jrmp.getConfigProperty()
        ).toString();

        sp4mwarsManager.setJeefsUrl(
            "rmi://localhost:" + rmiPort + "/jeefs/FSQueueConnectionFactory"
        );
        // The mail server's registration email is preferred. Otherwise the read-from URL of the
        // SP4MWARS_REGISTER gateway is used.
        if(ms.getRegistrationEmail() != null) {
            sp4mwarsManager.setRegistrationAddress(ms.getRegistrationEmail());
        }else {
            sp4mwarsManager.setRegistrationAddress(
                 srv.getFileBrokerConfig().
                 getJmsServer().
                 getGatewayDefinition("SP4MWARS_REGISTER").
                 getReadFrom().
                 getUrl()
                 );
        }

        // Runs only after the URL and the registration address are set.
        sp4mwarsManager.initExternal();

        /** launch the check update **/
        SWCheckUpdate upd = new SWCheckUpdate(sp4mwarsManager);
        upd.check();

        /** setup the update popup **/
        new PopUpdate(upd);
    }
}
