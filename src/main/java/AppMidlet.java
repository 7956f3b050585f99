/*
 * MIDlet lifecycle shell: start shows the RaceCanvas and starts its game thread, pause opens its
 * menu, and destroy stops that thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class AppMidlet extends MIDlet {

	RaceCanvas controller = new RaceCanvas(this);
	static AppMidlet instance=null;
	
    public AppMidlet() {
    	// Static handle to the running MIDlet.
    	instance=this;
    }
	
	public void pauseApp() {
		controller.openMenu();
	}

	public void showDisplayable(Displayable d){
        Display.getDisplay(this).setCurrent(d);
	}
	public void startApp() {
        showDisplayable(controller);
        controller.startGameThread();
       
	}
	
	public void destroyApp(boolean unconditional) {
		// Stop the game thread before notifyDestroyed reports the MIDlet gone.
		controller.stopThread();
		notifyDestroyed();
	}
	public void exit(){
		destroyApp(false);
	}
	
}
