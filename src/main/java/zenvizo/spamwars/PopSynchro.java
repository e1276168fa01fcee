/*
 * Shows a small undecorated, always-on-top notice window that slides up into the bottom-right
 * corner of the usable screen area and goes away after a set number of milliseconds. The
 * constructor builds the content and calls openPopup. A background thread then sleeps for waitTime
 * and calls closePopup on the event thread. Each slide is run by a SetLocation thread that moves
 * the frame one pixel at a time through moveTo, while a Swing timer polls the position every 100
 * ms to end the step. The shared inPopProcess flag makes open and close return at once while a
 * slide is still running.
 */
package zenvizo.spamwars;

import java.awt.Color;
import java.awt.Component;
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

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import zenvizo.ui.JBGridLayoutPanel;
import zenvizo.ui.JBHyperlinkButton;
import zenvizo.ui.util.UIFactory;

public class PopSynchro extends JFrame
{
	int waitTime; //how long it remains on the screen
	/**
	 * Set when a slide starts and cleared by the polling timer once the target is reached; while
	 * it is set, a close click or the auto-close has no effect.
	 */
	boolean inPopProcess=false;
	
	public PopSynchro(int t)
	{
		waitTime=t;
		
		JBGridLayoutPanel pane=new JBGridLayoutPanel(){
			public void paintComponent(Graphics g)
			{
				super.paintComponent(g);
				Color c1=new Color(140, 160, 180);
				Color c2=new Color(190, 210, 240);
				UIFactory.paintGradient(this, g, c1, c2, 0);
			}
		};
		pane.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createLoweredBevelBorder(), BorderFactory.createEmptyBorder(5, 5, 5, 5))); // top, left, bottom, right
			
		Image image=Toolkit.getDefaultToolkit().getImage( PopUpdate.class.getResource("spamwars-32x32.png"));
		JLabel lab=UIFactory.CreateLabel("SpamWars", new ImageIcon(image));
		lab.setForeground(new Color(210, 230, 250));
		UIFactory.increaseFontSize(lab);
		UIFactory.changeFontStyle(lab, Font.BOLD);
		pane.add(lab, 2, 1, true);
		
		pane.changeLine();
		pane.addVerticalStrut(5);
		pane.changeLine();
		lab=UIFactory.CreateLabel(SWResource.getResourceString("rulesSynchonized1"));
		UIFactory.changeFontStyle(lab, Font.BOLD);
		lab.setAlignmentX(Component.CENTER_ALIGNMENT);
		lab.setHorizontalAlignment(JLabel.CENTER);
		pane.add(lab, 2, 1, true);
		
		pane.changeLine();
		lab=UIFactory.CreateLabel(SWResource.getResourceString("rulesSynchonized2"));
		UIFactory.changeFontStyle(lab, Font.BOLD);
		lab.setAlignmentX(Component.CENTER_ALIGNMENT);
		lab.setHorizontalAlignment(JLabel.CENTER);
		pane.add(lab, 2, 1, true);
		
		pane.changeLine();
		pane.addVerticalStrut(5);
		pane.changeLine();
		pane.setFill(GridBagConstraints.NONE);
		
		pane.setAnchor(GridBagConstraints.CENTER);
		image=Toolkit.getDefaultToolkit().getImage( PopUpdate.class.getResource("tick.png"));
		JBHyperlinkButton hbtn=UIFactory.CreateHyperlinkButton(SWResource.getResourceString("close"), new ImageIcon(image));
		hbtn.setAlignmentX(Component.CENTER_ALIGNMENT);
		hbtn.setHorizontalAlignment(JLabel.CENTER);
		hbtn.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				closePopup();
			}
		});
		pane.add(hbtn, true);
		pane.changeLine();
		
		this.setAlwaysOnTop(true);
		this.setUndecorated(true);
		this.setContentPane(pane);
		this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		// pack must run before openPopup, since the target position is computed from the packed
		// frame size.
		pack();

		openPopup();
		
		// Copied into a final local so the anonymous Runnable can read it. The sleep runs off the
		// event thread, and if it is interrupted or the invocation fails the exception is ignored
		// and the frame stays open.
		final int pause=waitTime;
		Runnable runner=new Runnable() {
			public void run() {
				try{
					Thread.sleep(pause);
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							closePopup();
						}
					});
				}catch(Exception ex) { }
			}
		};
		Thread closeThread=new Thread(runner, "AutoCloseThread");
		closeThread.start();

	}
		
	void openPopup()
	{
		if(inPopProcess) return;
		inPopProcess=true;
		Rectangle rect=GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		Dimension boundsSize=rect.getSize();
		Dimension screenSize=Toolkit.getDefaultToolkit().getScreenSize();
		// The target puts the frame's bottom-right corner at the bottom-right of the usable
		// bounds, e.g. bounds 0,0 1920x1040 and a 300x150 frame give w=1620, h=890.
		final int w=boundsSize.width-this.getSize().width + rect.x;
		final int h=boundsSize.height-this.getSize().height + rect.y;
	
		// Starting y equals the full screen height, so the frame begins just below the visible
		// screen; with a 1080-pixel screen it slides from 1080 up to 890, 191 steps.
		setLocation(w, screenSize.height); //go to bottom of screen
		setVisible(true);
		// The timer fires on the event thread and only watches the position, so the flag can stay
		// set up to about 100 ms after the slide ends.
		final Timer timer=new Timer(100, null);
		
		timer.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				if(PopSynchro.this.getLocation().getY()<=h)
				{
					timer.stop();
					inPopProcess=false;
				}
			}
		});
		Thread runner=new SetLocation(w, screenSize.height, h);
		timer.start();
		runner.start();
	}
	
	void closePopup()
	{
		if(inPopProcess) return;
		inPopProcess=true;
		
		String os=System.getProperty("os.name").toUpperCase();

		// Off Windows the frame is hidden and disposed at once, with no slide-out.
		if(!os.startsWith("WINDOWS"))
		{
			setVisible(false);
			dispose();
			inPopProcess=false;
		}
		else
		{
			Rectangle rect=GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
			Dimension boundsSize=rect.getSize();
			final Dimension screenSize=Toolkit.getDefaultToolkit().getScreenSize();
			int w=boundsSize.width-this.getSize().width + rect.x;
			int h=boundsSize.height-this.getSize().height + rect.y;		
		
			final Timer timer=new Timer(100, null);
			timer.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e)
				{
					// Ends once the slide thread reaches the screen height, where the frame is
					// fully below the visible screen.
					if(PopSynchro.this.getLocation().getY()>=screenSize.height)
					{
						timer.stop();
						PopSynchro.this.setVisible(false);
						inPopProcess=false;
						dispose();
					}
				}
			});
			Thread runner=new SetLocation(w, h, screenSize.height);
			timer.start();
			runner.start();
		}	
	}
	
	// slides the frame vertically from hstart to hend, one pixel per step
	class SetLocation extends Thread
	{
		/**
		 * pause is the delay in milliseconds between one-pixel steps: 10 on Windows, about 1.9 s
		 * for the 191-step example, and 0 elsewhere.
		 */
		int hstart,w,hend,pause=10;
		JFrame fr;
		
		SetLocation(int w, int hstart, int hend)
		{
			this.w=w;
			this.hstart=hstart;
			this.hend=hend;
			
			String os=System.getProperty("os.name").toUpperCase();

			if(!os.startsWith("WINDOWS")) pause=0;
	
		}
		public void run()
		{	
			// Both loops include hstart and hend, so the last move lands exactly on the value the
			// polling timers compare against.
			if(hstart>hend)
			{
				for(int i=hstart;i>=hend;i--)
				{
					PopSynchro.this.moveTo(w,i);
					try{ Thread.sleep(pause); }catch(Exception t){};
					 
				}
			}
			else  //otherwise slide down
			{
				for(int i=hstart;i<=hend;i++)
				{
					PopSynchro.this.moveTo(w,i);
					try{ Thread.sleep(pause); }catch(Exception t){};
				 
				}
			}
		}
	}
	// moves the frame on the event thread and waits until the move is done
	private void moveTo(final int x, final int y)
	{
		try{
			// invokeAndWait makes the slide thread wait for each setLocation on the event thread,
			// so moves do not pile up in the event queue; a failed step is ignored and skipped.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					PopSynchro.this.setLocation(x, y);
				}
			});
		}catch(Exception t){}
	}
	/**
	 * Demo entry that shows the popup for 10000 ms.
	 */
	public static void main(String args[]) throws Exception
	{
		UIFactory.SetLookAndFeel("tiny", null, true);
		new PopSynchro(10000);
	}


}
