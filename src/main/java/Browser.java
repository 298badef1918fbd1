/*
 * MIDlet lifecycle entry that publishes itself and its display to BrowserController's shared
 * statics, creates the controller only on the first real start, and saves state and history on
 * destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Browser extends MIDlet {
	private boolean paused;

	public void pauseApp() {
		this.paused = true;
	}

	public void startApp() {
		BrowserController.midlet = this;
		BrowserController.display = Display.getDisplay(this);
		// A resume after pauseApp only clears the flag, keeping the running controller.
		if (this.paused) {
			this.paused = false;
			return;
		}
		if (BrowserController.started) {
			return;
		}
		BrowserController.started = true;
		new BrowserController();
	}

	public void destroyApp(boolean unconditional) {
		BrowserController.destroyed = true;
		if (BrowserController.screen != null) {
			if (BrowserController.lowMemory) {
				BrowserController.state = -1;
			}
			ProxyLink.saveState();
			ProxyLink.writeBlock("h1", BrowserController.historyList);
			if (!BrowserController.finished) {
				BrowserController.screen.timer.cancel();
			}
		}
		BrowserController.started = false;
	}
}
