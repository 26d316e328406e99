/*
 * Runs a MIDP application that builds a BoardCanvas on the first startApp call and keeps a static
 * self-reference so that quit can end the application from other code.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class DiamondMIDlet extends MIDlet
{
    private static DiamondMIDlet instance;
    private BoardCanvas view;  
    public static Display display;

    public DiamondMIDlet()
    {
        instance = this; 
    }
    
    public void startApp()
    {
       // Guards against building a second canvas when startApp runs again after a pause.
       if(view == null )
       {
           display = Display.getDisplay(this);
           this.view = new BoardCanvas(9, display, this);
       }
    }
    
    public void pauseApp()
    {
    }
    
    public void destroyApp(boolean unconditional)
    {
    }
    
    public static void quit()
    {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
