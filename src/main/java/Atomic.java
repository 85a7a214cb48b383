/*
 * Runs the game's setup as a MIDlet: startApp stores the display and shows a splash canvas, whose
 * Start command calls showPrefs to build an options form with gauges for humans, computers and
 * computer intelligence. While the form is edited, itemStateChanged keeps the human and computer
 * gauges in step using the counts cached in the two int fields. Play copies the gauge values,
 * refuses a total above four with an alert, maps the intelligence gauge to a level and hands the
 * counts, display and form to a new AtomicGUI. Quit ends the MIDlet through destroyApp.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.midlet.MIDlet;

public class Atomic extends MIDlet implements CommandListener, ItemStateListener {
  
  private Display iDisplay;
  private Form iForm;
  private Command iStart = new Command("Play", Command.SCREEN, 1);
  private Command iExit = new Command("Quit", Command.EXIT, 1);
  
  private Gauge iHumanPlayers;
  private Gauge iComputerPlayers;
  private Gauge iComputerIntelligence;
  
  private int iNumHumanPlayers;
  private int iNumComputerPlayers;
  /**
   * Level handed to AtomicGUI; commandAction overwrites it from the intelligence gauge before each
   * game.
   */
  private int iAIIntelligence = 2;
  
  public void commandAction(Command c, Displayable d) {
    // Commands are told apart by label text, so these strings must match the labels given to
    // iStart and iExit.
    if (c.getLabel().equals("Play")) {
      iNumHumanPlayers = iHumanPlayers.getValue();
      iNumComputerPlayers = iComputerPlayers.getValue();
      // The counts are stored before this check, so a rejected total stays cached for the
      // listener; after the alert the display returns to the form.
      if (iNumHumanPlayers + iNumComputerPlayers > 4) {
        Display.getDisplay(this).setCurrent(new Alert("Max of 4 players allowed"));
      } else {
        
        // Gauge value 3 gives level 0, 2 gives 1, and 0 or 1 give 5; the form's default of 2
        // yields 1.
        if (iComputerIntelligence.getValue() == 3) {
          iAIIntelligence = 0;
        } else if (iComputerIntelligence.getValue() == 2) {
          iAIIntelligence = 1;
        } else
          iAIIntelligence = 5;
        
        playGame();
        
      }
      
    } else if (c.getLabel().equals("Quit")) {
      destroyApp(true);
    }
  }
  
  protected void destroyApp(boolean aUnconditional) {
    // notifyDestroyed tells the platform the MIDlet has ended; both Quit and exitApp end up here.
    this.notifyDestroyed();
  }
  
  public void exitApp() {
    destroyApp(true);
  }

  /**
   * This runs only for user edits, not for setValue calls. It keeps the total between 2 and 3 by
   * moving the other gauge one step, using the cached count of that other gauge. That count is
   * set when the form is built and refreshed by its own change event or by Play.
   */
  public void itemStateChanged(Item aItem) {
    if (aItem == iHumanPlayers) {
      iNumHumanPlayers = iHumanPlayers.getValue();
      // Example: with 1 human and 2 computers cached, raising humans to 2 makes the sum 4, so
      // computers drop to 1.
      if (iNumHumanPlayers + iNumComputerPlayers >= 4) {
        iComputerPlayers.setValue(iComputerPlayers.getValue()-1);
        iNumComputerPlayers--;
      }
      // Example: with 1 computer cached, lowering humans to 0 makes the sum 1, so computers rise
      // to 2.
      if (iNumHumanPlayers + iNumComputerPlayers <= 1) {
        iComputerPlayers.setValue(iComputerPlayers.getValue()+1);
        iNumComputerPlayers++;
      }
    } else if (aItem == iComputerPlayers) {
      iNumComputerPlayers = iComputerPlayers.getValue();
      if (iNumHumanPlayers + iNumComputerPlayers >= 4) {
        iHumanPlayers.setValue(iHumanPlayers.getValue()-1);
        iNumHumanPlayers--;
      }
      if (iNumHumanPlayers + iNumComputerPlayers <= 1) {
        iHumanPlayers.setValue(iHumanPlayers.getValue()+1);
        iNumHumanPlayers++;
      }
    }
  }

  protected void pauseApp() {
  }

  public void playGame() {
    // Uses the counts and level cached by commandAction, so it must run after them.
    Display.getDisplay(this).setCurrent(
        new AtomicGUI(iDisplay, iForm, iNumHumanPlayers, iNumComputerPlayers, iAIIntelligence));
  }
  
  public void showPrefs() {
    iForm = new Form("Atomic Options");
    // Gauge arguments are label, interactive, maximum and initial value, so both player gauges run
    // from 0 to 4.
    iHumanPlayers = new Gauge("Humans", true, 4, 1);
    iHumanPlayers.setValue(1);
    iComputerPlayers = new Gauge("Computers", true, 4, 1);
    iComputerPlayers.setValue(2);
    // Seeds the cached counts the listener sums with; without this the first edit would compare
    // against stale values.
    iNumHumanPlayers = iHumanPlayers.getValue();
    iNumComputerPlayers = iComputerPlayers.getValue();
    
    iComputerIntelligence = new Gauge("Computers Intelligence", true, 3, 1);
    iComputerIntelligence.setValue(2);
    
    iForm.setItemStateListener(this);
    iForm.append(iHumanPlayers);
    iForm.append(iComputerPlayers);
    iForm.append(iComputerIntelligence);
    
    iForm.addCommand(iExit);
    iForm.addCommand(iStart);
    iForm.setCommandListener(this);
    iDisplay.setCurrent(iForm);
  }
  
  protected void startApp() {
    
    // Must be set before AtomicIntro is built, because its constructor calls setCurrent on this
    // enclosing instance's iDisplay.
    iDisplay = Display.getDisplay(this);
    
    AtomicIntro intro = new AtomicIntro(this, this);
    iDisplay.setCurrent(intro);
  }
  
  class AtomicIntro extends Canvas implements CommandListener {
    
    private Command iStart;
    
    Image iStartScreen;
    Atomic atomic;
    
    /**
     * Only the second argument is stored; it receives the showPrefs call when Start is chosen.
     */
    AtomicIntro(Atomic aAtomic, Atomic aDisplayable) {
      iStart = new Command("Start", Command.SCREEN, 1);
      atomic = aDisplayable;
      try {
      	// A missing or unreadable image is caught here and leaves iStartScreen null.
      	iStartScreen = Image.createImage("/g3-3.png");
      } catch (Exception e) {};
      addCommand(iStart);
      setCommandListener(this);
      
      iDisplay.setCurrent(this);
    }
    
    public void commandAction(Command c, Displayable d) {
      
    	if ( c.getLabel().equals("Start")) {
  			atomic.showPrefs();
      }
    
    }
    
    protected void paint(Graphics aGraphics) {
      
    	// The image is centred at half the width and y = 30, between the title at y = 10 and the
    	// credit lines from y = 40.
    	aGraphics.drawImage(iStartScreen, getWidth()/2 , 30, Graphics.HCENTER | Graphics.VCENTER);
    	
      Font f = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
      aGraphics.setFont(f);
      aGraphics.drawString("Atomic",  getWidth()/2, 10 , Graphics.TOP | Graphics.HCENTER);
      
      f = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
      aGraphics.setFont(f);
      
      // The small font's line height h spaces the four credit lines at 40, 40+h, 40+2h and 40+3h.
      int h = f.getHeight();
      
      aGraphics.drawString("by",  getWidth()/2, 40 , Graphics.TOP | Graphics.HCENTER);
      aGraphics.drawString("Tomas Vell",  getWidth()/2, 40 + h, Graphics.TOP | Graphics.HCENTER);
      aGraphics.drawString("Harkwood",  getWidth()/2, 40 + 2*h, Graphics.TOP | Graphics.HCENTER);
      aGraphics.drawString("(C) 2002",  getWidth()/2, 40 + 3*h, Graphics.TOP | Graphics.HCENTER);
      
      // draw frame
      aGraphics.setColor(255,0,0);
      // Four nested rectangles, each one pixel further in with the size shrinking by 2, so on a
      // 176-pixel width the outer one spans 0 to 175 and the inner one 3 to 172.
      aGraphics.drawRect(0, 0,
                getWidth()-1, getHeight()-1);
      aGraphics.setColor(255,255,0);          
      aGraphics.drawRect(1, 1,
                getWidth()-3, getHeight()-3);
      aGraphics.setColor(0,255,0);             
      aGraphics.drawRect(2, 2,
                getWidth()-5, getHeight()-5);
      aGraphics.setColor(0,0,255);             
      aGraphics.drawRect(3, 3,
                getWidth()-7, getHeight()-7);
      
    }
  }

}
