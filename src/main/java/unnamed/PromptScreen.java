/*
 * One final screen class that serves five fixed screen ids, each made by a static factory: 60 is
 * progress, 61 shows an image, 62 previews a photo, 63 is the splash and 64 is the key mapper.
 * Each factory fills only the fields its id uses, and drawContent, addCommands, handleFire,
 * keyPressed and handleAction branch on screenId. The splash and key mapper force style 1; the
 * others use the default style. progress and cancelled are volatile so that other threads see the
 * updates made by setProgress and by the cancel action.
 */
package unnamed;

import com.flurry.client.FClient;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PromptScreen extends BaseScreen {
    /**
     * Indexed by keyMode, so createKeyMapper needs a mode from 0 to 2.
     */
    private static final String[] hints = {
        "to open the menu.",
        "for other commands.",
        "to go back to the previous screen."
    };

    /**
     * setProgress only raises it, so a lower value that arrives late is ignored: at 40,
     * setProgress(30) changes nothing.
     */
    private volatile int progress = 0;
    private volatile boolean cancelled = false;
    private Image image;
    private CameraScreen camera;
    private FormScreen settings;
    private int keyMode;
    private ListRow content;

    private PromptScreen(FClient client, int screenId) {
        this(client, screenId, BaseScreen.defaultStyle);
    }

    private PromptScreen(FClient client, int screenId, int style) {
        super(client, screenId, style);

        super.fullscreen = true;
        // For style 2 the commands are built here from the screenId alone; the factory's later
        // setContextCommand removes the command duplicating the context action.
        rebuildCommands();
    }

    public static PromptScreen createProgress(FClient client, String title, Message message) {
        PromptScreen screen = new PromptScreen(client, 60);
        if (message != null) {
            // The message's email is shown as a selected row; handleFire later opens the message
            // subject as a URL on FIRE.
            screen.content = ListRow.textBlock(message.email);
            screen.content.setFlag(8);
            screen.content.selected = true;
            screen.content.message = message;
        }
        screen.title = title;

        screen.setContextCommand("Cancel", 33);
        screen.hasHelp = false;
        return screen;
    }

    public static PromptScreen createImageView(FClient client, Image image) {
        PromptScreen screen = new PromptScreen(client, 61);
        screen.image = image;
        screen.setContextCommand("Back", 54);
        return screen;
    }

    public static PromptScreen createPhotoPreview(FClient client, Image image, CameraScreen camera) {
        PromptScreen screen = new PromptScreen(client, 62);
        screen.image = image;
        screen.camera = camera;
        screen.setContextCommand("Attach", 71);
        screen.helpText = "This is a preview of the photo you have just taken.  If you like it, " +
                "choose Attach to use it.  Otherwise, choose New Photo to go back to capture mode.";
        return screen;
    }

    /**
     * Shows the logo image full screen, without soft key commands.
     */
    public static PromptScreen createSplash(FClient client) {
        // Style 1 gives no platform commands, showMenuKey false hides the Menu label, and
        // keyPressed swallows every key for id 63.
        PromptScreen screen = new PromptScreen(client, 63, 1);
        screen.image = AppUtils.logoImage;
        screen.showMenuKey = false;
        screen.fullscreen = false;
        return screen;
    }

    public static PromptScreen createKeyMapper(FClient client, FormScreen settings, int mode) {
        PromptScreen screen = new PromptScreen(client, 64, 1);
        screen.settings = settings;
        screen.title = "Map Key";
        screen.keyMode = mode;

        // Mode 1 labels the left key "Select"; only mode 0 shows the Menu label.
        if (mode != 1) {
            screen.setContextCommand(null, 0);
        } else {
            screen.setContextCommand("Select", 0);
        }

        if (screen.keyMode == 0) {
            screen.showMenuKey = true;
        } else {
            screen.showMenuKey = false;
        }

        StringBuffer text = new StringBuffer(80);
        text.append("Please press the key that you would like to use ");
        text.append(hints[screen.keyMode]);
        screen.content = ListRow.textBlock(text.toString());
        screen.hasHelp = false;
        return screen;
    }

    public final void setProgress(int percent) {
        if (percent > progress) {
            progress = percent;
            repaint();
        }
    }

    public final int getProgress() {
        return progress;
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    protected final void handleFire(int action) {
        if (super.screenId == 60) {
            if (content != null && action == Canvas.FIRE) {
                // content.message is set together with content in createProgress, so it is non-null
                // here.
                super.client.openPlatformUrl(content.message.subject);
            }
        }
    }

    protected final void keyPressed(int keyCode) {
        try {
            if (super.screenId == 64) {
                // Any key, including keys no other branch knows, is stored for this mode and the
                // mapper closes.
                settings.setSoftKey(keyMode, keyCode);
                super.client.goBack();
            }
            else if (super.screenId == 63) {
                // Consume all key presses.
            }
            else {
                super.keyPressed(keyCode);
            }
        }
        catch (Exception e) {
            // Only Exception is caught here; for the other ids the base keyPressed handles its own
            // errors and running out of memory.
            AppUtils.logErrorWithTag(35, describeKey(keyCode), e);
        }
    }

    protected final void addCommands(Vector list) {
        if (super.screenId == 60) {
            list.addElement(new Item("Cancel", 33));
        }
        else if (super.screenId == 61) {
            list.addElement(new Item("Back", 54));
        }
        else if (super.screenId == 62) {
            list.addElement(new Item("Attach", 71));
            list.addElement(new Item("New Photo", 75));
        }
    }

    protected final void handleAction(int action, Object data) {
        switch (action) {
            case 33:
            cancelled = true;
            super.client.goBack();
            break;

            // Leaves the preview and the screen below it.
            case 71:
            camera.attachPhoto();
            super.client.goBack();
            super.client.goBack();
            break;

            case 75:
            // The preview is left first, then the camera resumes capture.
            super.client.goBack();
            camera.open();
            break;

            default:
            super.handleAction(action, data);
        }
    }

    protected final void drawContent(Graphics g) {
        int width = getWidth();
        if (super.screenId == 60) {
            // Bar with 3-pixel margins at 30% of the height: a width of 240 gives 234 pixels, and
            // at 50% the orange part is 117.
            int barWidth = width - 3 * 2;
            int barHeight = AppUtils.mediumBoldHeight;
            int barY = getHeight() * 3 / 10;
            g.setColor(0x70C0);
            g.fillRect(3, barY, barWidth, barHeight);
            if (progress > 0) {
                int filledWidth = barWidth * progress / 100;
                g.setColor(0xFF9900);
                g.fillRect(3, barY, filledWidth, barHeight);
            }
            g.setColor(0xFFFFFF);
            g.drawString(Integer.toString(progress) + '%', width / 2, barY, Graphics.TOP | Graphics.HCENTER);
            if (content != null) {
                // The message row goes in the lower half, 5 pixels in, and is measured on each
                // paint.
                g.translate(5, getHeight() / 2);
                content.measure(width - 10);
                content.paint(g);
            }
            return;
        }
        else if (super.screenId == 64) {
            g.translate(0, super.contentTop);
            content.measure(width);
            content.paint(g);
            return;
        }
        else {
            // Ids 61, 62 and 63 draw only their image, centred in the content area.
            g.drawImage(image, width / 2, getContentHeight() / 2,
                Graphics.VCENTER | Graphics.HCENTER);
        }
    }
}
