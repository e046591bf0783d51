/*
 * Starts the app: startApp passes the MIDlet to a VservAgent, which notes the session start, and
 * to VSERV_BCI_CLASS_000. VSERV_BCI_orgApp_Start_001 shows a WhistleCanvas.
 */
package hello;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

public class DogMIDlet extends MIDlet 
{

	private Display display;
	public void VSERV_BCI_orgApp_Start_001() {
		new TextBox("Hello", "Hello, World!", 256, 0);
		
		WhistleCanvas canvas = new WhistleCanvas(this);

		display = Display.getDisplay(this);
		display.setCurrent(canvas);

		// The canvas runs its own 80 ms repaint loop, so it gets a thread apart from the UI.
		Thread gameThread = new Thread(canvas);

		gameThread.start();

		
	}
	
	public void pauseApp() {}
	public void destroyApp(boolean unconditional) {}
	
	public void VSERV_BCI_orgApp_Start_000(){
		VservAgent agent = new VservAgent(this);
		agent.showAtStart();								   

		
		
	}

	protected void startApp(){
		VservAgent agent = new VservAgent(this);
		agent.showAtStart();								   
		VSERV_BCI_CLASS_000 bci = new VSERV_BCI_CLASS_000(this);
		bci.showAtStart();
	}

}
