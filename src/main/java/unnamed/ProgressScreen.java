/*
 * Draws a percentage progress bar below a dialog's message text. Callers report progress through
 * setProgress, either as a plain done/total ratio or weighted across items registered with
 * addItemWeight and advanced with completeItem. When the work finishes, complete() switches to the
 * next screen unless Cancel was pressed first; Cancel sets the cancelled flag and shows the cancel
 * screen. The shared instance from getInstance paints only a white screen with a centred logo, and
 * its setProgress, showMessage, complete and command handling do nothing.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Progress is weighted across items: addItemWeight registers each item, and completeItem marks the
 * current one finished.
 */
final public class ProgressScreen extends DialogCanvas implements CommandListener {
	public final Displayable cancelScreen;
	public final Displayable nextScreen;
	/**
	 * Set only by the Cancel command; once true, complete() no longer moves to nextScreen.
	 */
	public volatile boolean cancelled;
	private static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
	private int percent;
	private int totalWeight;
	private int completedWeight;
	private int itemCount;
	private int itemIndex;
	private int[] itemWeights;
	private final boolean isDummy;
	private static final ProgressScreen dummy = new ProgressScreen();

	public static final ProgressScreen getInstance() {
		return dummy;
	}

	private ProgressScreen() {
		super(null, "PS");
		cancelled = false;
		isDummy = true;
		cancelScreen = nextScreen = null;
		itemWeights = null;
	}

	public ProgressScreen(UiController app, Displayable next, Displayable cancel, String title, String message) {
		super(app, "PS", title, message);
		cancelled = false;
		isDummy = false;
		nextScreen = next;
		cancelScreen = cancel;
		percent = 0;
		itemWeights = new int[0];
		itemCount = 0;
		totalWeight = 0;
		completedWeight = 0;
		itemIndex = 0;
		if (cancel != null) {
			addCommand(cancelCommand);
		}
	}

	public final void paintBody(Graphics g) {
		int w = width;
		int h = height;
		if (isDummy) {
			g.setColor(0xffffff);
			g.fillRect(0, 0, w, h);
			try {
				Image logo = Image.createImage("/com/mivelix/email/logo.png");
				if (logo == null) {
					return;
				}
				g.drawImage(logo, w / 2, h / 2, Graphics.VCENTER | Graphics.HCENTER);
			} catch (Throwable t) {}
			return;
		}
		super.paintBody(g);
		Font f = app.settings.getPrimaryFont();
		int rowHeight = f.getHeight();
		int pbHeight = rowHeight + 1;
		int y;
		// When data[1] holds any characters, the bar sits below the text lines; otherwise it is
		// centred vertically, e.g. h=200, rowHeight=12 gives y=(200-13)/2-12=81.
		if(((char[]) data[1]).length > 0) {
			y = pbHeight + linesPerPage(rowHeight) * rowHeight; 
		} else {
			y = (h - pbHeight) / 2 - rowHeight;
		}
		int progressBarWidth = w - 4;
		g.setColor(0x333399);
		g.fillRect(2, y, progressBarWidth, rowHeight);
		if(percent > 0) {
			// For example, w=104 gives a 100-pixel bar, so 40% fills 40 pixels.
			int fillWidth = percent * progressBarWidth / 100;
			g.setColor(0xFF9900);
			g.fillRect(2, y, fillWidth, rowHeight);
		}
		g.setFont(f);
		g.setColor(0xffffff);
		AppException.drawString(g, percent + "%", w / 2, y, Graphics.TOP | Graphics.HCENTER);
	}

	public final int linesPerPage(int rowHeight) {
		// Two rows are reserved for the progress bar, so fewer text lines fit.
		return super.linesPerPage(rowHeight) - (isDummy ? 0 : 2);
	}

	public final void addItemWeight(int weight) {
		if (itemWeights.length == itemCount) {
			// The capacity grows from 0 to 5, then to 15, then to 35, keeping each copy rare.
			int[] grown = new int[5 + itemCount * 2];
			System.arraycopy(itemWeights, 0, grown, 0, itemCount);
			itemWeights = grown;
		}
		itemWeights[itemCount] = weight;
		itemCount++;
		totalWeight += weight;
	}

	public final void completeItem() {
		// Precondition: itemIndex must stay below itemCount, so call this at most once per
		// registered item.
		completedWeight += itemWeights[itemIndex];
		itemIndex++;
	}

	public final void setProgress(int done, int total) {
		if(isDummy) {
			return;
		}
		if(itemCount > 0) {
			int itemPercent;
			if(total == 0)
				itemPercent = 0;
			else
				itemPercent = (done * 100) / total;
			// Weights 30 and 70 with the first item complete and 1 of 2 done give
			// (3000+70*50)/100=65; totalWeight must be non-zero.
			percent = (completedWeight * 100 + itemWeights[itemIndex] * itemPercent) / totalWeight;
		} else {
			if(total == 0)
				percent = 0;
			else
				percent = (done * 100) / total;
		}
		repaint();
	}

	public final void showMessage(String subject, String body) {
		if(isDummy) {
			return;
		}
		if(app != null) {
			if(cancelScreen != null) {
				app.showMessage(subject, body, cancelScreen);
			}
		}
	}

	public final void complete() {
		if(isDummy) {
			return;
		}
		if(!cancelled) {
			if(app != null) {
				if(nextScreen != null) {
					app.show(nextScreen);
				}
			}
		}
	}

	public final void onCommand(Command c) {
		if(isDummy) {
			return;
		}
		if(c == cancelCommand) {
			cancelled = true;
			if(app != null) {
				if(cancelScreen != null) {
					app.show(cancelScreen);
				}
			}
		}
	}
}
