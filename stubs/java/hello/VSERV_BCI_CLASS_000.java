/*
 * Stand-in for the Vserv ad SDK's VSERV_BCI_CLASS_000, an ad service that is
 * not rebuilt here: it shows no ad and uses no network, it only hands on to
 * the app's own start and ends the MIDlet at Exit.
 */
package hello;

public class VSERV_BCI_CLASS_000 {

	private DogMIDlet midlet;

	public VSERV_BCI_CLASS_000(DogMIDlet midlet) {
		this.midlet = midlet;
	}

	public void showAtStart() {
		midlet.VSERV_BCI_orgApp_Start_001();
	}

	public void showAtEnd() {
		midlet.notifyDestroyed();
	}
}
