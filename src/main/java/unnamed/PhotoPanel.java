package unnamed;

import com.flurry.client.FClient;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This is a catch-all screen for displaying the progress bar for photo uploads, displaying a photo, showing a
 * spinner, and for mapping hardware keys.
 */
public final class PhotoPanel extends SoftKeyCanvas
{
    /**
     * Preview image for screens 61 and 62, or the spinner image on screen 63.
     */
    private Image image;
    private CameraCapture camera;
    private ComposeForm keyMapper;
    private int keyIndex;
    /**
     * Holds the contact item on the upload screen (60) and the prompt text on the key-map screen
     * (64).
     */
    private ListRow widget;

    /**
     * This is volatile to guarantee that writers always flush their values and readers see the latest values
     */
    public volatile int progress;

    /**
     * When true, this indicates that the user has cancelled the photo upload.
     */
    public volatile boolean cancelled;

    /**
     * Indexed by keyIndex in showKeyPrompt, so only the values 0 and 1 can be used as a key-map
     * type.
     */
    private static final String[] HINTS = new String[] { "to open the menu.", "for other commands." };

    /**
     * Private constructor.  All initialization is done by static factory methods.
     */
    private PhotoPanel(FClient client, int screenId, boolean fullScreen)
    {
        super(client, screenId, fullScreen);
        super.active = true;
        progress = 0;
        cancelled = false;
    }

    /**
     * This creates the progress display used for uploading photos.
     * @param client The Flurry client
     */
    public static PhotoPanel createProgress(FClient client, String message, Message contact)
    {
        // Screen ids 60 to 64 pick the behaviour in keyPressed, fillMenu, performAction and
        // paintBody, so each factory must use its own id.
        PhotoPanel panel = new PhotoPanel(client, 60, SoftKeyCanvas.fullScreenDefault);
        if (contact != null) {
            panel.widget = ListRow.textBlock(contact.email);
            panel.widget.setFlag(8);
            panel.widget.selected = true;
            // handleGameKey opens this contact's id, so it is set whenever the widget exists on
            // this screen.
            panel.widget.message = contact;
        }
        panel.title = message;
        // Command 33 sets cancelled before leaving the screen; the menu item in fillMenu uses the
        // same id.
        panel.setLeftSoftKey("Cancel", 33);

        // Disable the help keys on this screen.
        panel.canShowHelp = false;

        return panel;
    }

    /**
     * This creates a photo preview display.
     */
    public static PhotoPanel createPreview(FClient client, Image image)
    {
        PhotoPanel panel = new PhotoPanel(client, 61, SoftKeyCanvas.fullScreenDefault);
        panel.image = image;
        panel.setLeftSoftKey("Back", 54);
        return panel;
    }

    /**
     * Creates a preview panel for captured photos, letting you choose to attach them or
     * discard them and take a new one.
     */
    public static PhotoPanel createAttachPreview(FClient client, Image image, CameraCapture caller)
    {
        PhotoPanel panel = new PhotoPanel(client, 62, SoftKeyCanvas.fullScreenDefault);
        panel.image = image;
        panel.camera = caller;
        panel.setLeftSoftKey("Attach", 71);
        panel.helpText = "This is a preview of the photo you have just taken.  If you like it, choose Attach " +
                        "to use it.  Otherwise, choose New Photo to go back to capture mode."; 
        return panel;
    }

    /**
     * This is just a full-screen spinner image with no menu key.
     */
    public static PhotoPanel createSpinner(FClient client)
    {
        PhotoPanel panel = new PhotoPanel(client, 63, true);
        panel.image = AppUtils.logoImage;
        panel.showMenuKey = false;
        // With screen 63, keyPressed also drops every key, so the spinner cannot be dismissed by
        // the user.
        panel.active = false;
        return panel;
    }

    /**
     * Asks the user to press a key, and then passes that key to the key mapper.
     * @param type Index of the key being mapped.
     */
    public static PhotoPanel createKeyMap(FClient client, ComposeForm keyMapper, int type)
    {
        PhotoPanel panel = new PhotoPanel(client, 64, true);
        panel.keyMapper = keyMapper;
        panel.title = "Map Key";
        panel.keyIndex = type;
        // Must run after keyIndex is set, because it picks the soft keys and prompt from it.
        panel.showKeyPrompt();

        // No help menu while mapping keys.
        panel.canShowHelp = false;

        return panel;
    }

    /**
     * Updates the upload progress; the value only ever increases.
     */
    public final void setProgress(int progress)
    {
        // Lower or equal values are ignored without a repaint, so late or repeated updates never
        // move the bar backwards.
        if (progress > this.progress) {
            this.progress = progress;
            super.repaint();
        }
    }

    /**
     * On the upload screen, opens the linked contact on FIRE.
     */
    public final void handleGameKey(int gameAction)
    {
        // Only the upload screen reacts, and only when a contact was given.
        if (super.screenId == 60) {
            if (widget != null) {
                if (gameAction == FIRE) {
                    super.client.openPlatformUrl(widget.message.subject);
                }
            }
        }
    }

    /**
     * Sets up the soft keys and the prompt for key mapping.
     */
    private void showKeyPrompt()
    {
        // Type 0 leaves the left soft key empty and shows the menu key; any other type shows
        // "Select" without the menu key.
        if (keyIndex == 0) {
            super.setLeftSoftKey(null, 0);
            super.showMenuKey = true;
        } else {
            super.setLeftSoftKey("Select", 0);
            super.showMenuKey = false;
        }

        StringBuffer sb = new StringBuffer(80);
        sb.append("Please press the key that you would like to use ");
        sb.append(HINTS[keyIndex]);
        widget = ListRow.textBlock(sb.toString());
    }

    /**
     * Behaves differently depending on the screen being shown.
     */
    public final void keyPressed(int keyCode)
    {
        try {
            // On the key-map screen any key, including soft keys, becomes the mapped key and the
            // screen closes at once.
            if (super.screenId == 64) {
                keyMapper.mapKey(keyIndex, keyCode);
                super.client.goBack();
                return;
            } else if (super.screenId == 63) {
                return;
            }

            super.keyPressed(keyCode);
        } catch (Exception ex) {
            // Errors are logged with the key name rather than passed to the canvas.
            AppUtils.logErrorWithTag(35, super.keyName(keyCode), ex);
        }
    }

    public final void fillMenu(Vector commands)
    {
        if (super.screenId == 60) {
            commands.addElement(new Item("Cancel", 33));
        } else if (super.screenId == 61) {
            commands.addElement(new Item("Back", 54));
        } else if (super.screenId == 62) {
            commands.addElement(new Item("Attach", 71));
            commands.addElement(new Item("New Photo", 75));
        }
    }

    public final void performAction(int commandId, Object source)
    {
        switch (commandId) {
        case 33:
            cancelled = true;
            super.client.goBack();
            break;

        case 71:
            // Two restores leave both this preview and the camera screen it was opened from.
            camera.savePhoto();
            super.client.goBack();
            super.client.goBack();
            break;

        case 75:
            // Leaves the preview and reopens the camera for another shot.
            super.client.goBack();
            camera.startCamera();
            break;

        default:
            super.performAction(commandId, source);
        }
    }

    /**
     * There are three behaviors here - the "upload" behavior, the "preview" behavior, and the key mapping
     * behavior.
     */
    public final void paintBody(Graphics g)
    {
        int width = getWidth();

        if (super.screenId == 60) {
            // This for the progress bar.
            int barWidth = width - 6;
            int barHeight = AppUtils.mediumBoldHeight;
            // The bar starts three tenths of the way down, e.g. 96 pixels on a 320-pixel-high
            // screen.
            int yOffset = getHeight() * 3 / 10;
            g.setColor(0x70c0);
            g.fillRect(3, yOffset, barWidth, barHeight);

            if (progress > 0) {
                // Progress is taken as a percentage: with width 240 the bar is 234 wide, and 50%
                // fills 117 pixels.
                int fillWidth = barWidth * progress / 100;
                g.setColor(0xff9900);
                g.fillRect(3, yOffset, fillWidth, barHeight);
            }

            // Draw a percentage as an indicator of progress.
            g.setColor(0xffffff);
            g.drawString(Integer.toString(progress) + '%', width / 2, yOffset, Graphics.TOP|Graphics.HCENTER);

            if (widget != null) {
                // Moves the origin so the contact is drawn 5 pixels in and halfway down; width
                // minus 10 leaves a 5-pixel margin on each side.
                g.translate(5, getHeight() / 2);
                widget.measure(width - 10);
                widget.paint(g);
            }
        } else if (super.screenId == 64) {
            // For key mapping.
            g.translate(0, super.contentTop);
            widget.measure(width);
            widget.paint(g);
        } else {
            // For displaying the actual photo preview.
            g.drawImage(image, width / 2, super.viewHeight() / 2, Graphics.HCENTER|Graphics.VCENTER);
        }
    }
}
