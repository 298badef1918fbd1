import java.util.TimerTask;

/** Timed work: 12 re-measures memory after a page; any other code is the screen's tick. */
public final class Task extends TimerTask {
    private final int code;

    public Task(int code) {
        this.code = code;
    }

    public void run() {
        if (code == 12) {
            ProxyLink.collectGarbage();
            return;
        }
        BrowserController screen = BrowserController.screen;
        // one more paint after an animation ends shows its last step
        boolean needsPaint = BrowserController.animating;
        BrowserController.animating = false;
        for (int i = 0; i < screen.frames.size(); i++) {
            ProxyLink frame = (ProxyLink) screen.frames.elementAt(i);
            frame.tick(false);
            needsPaint |= frame.activePage() != null && frame.activePage().state < 5;
        }
        if (BrowserController.animating || needsPaint) {
            screen.repaint();
        }
    }
}
