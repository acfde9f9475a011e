package unnamed;

import com.flurry.client.FClient;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class CameraCapture extends SoftKeyCanvas
{
    /**
     * Capture locators, tried in order until one of them yields a working player.
     */
    private static final String[] captureUrls = new String[] {
        "capture://video", "capture://image", "capture://camera", "capture://devcam0", "capture://devcam1"
    };

    private final ComposeForm sink;
    private Player player;
    private VideoControl videoControl;
    private byte[] photoData;
    private Image preview;
    private String snapshotType;
    /**
     * Static, so attachment names keep counting up across camera screens: photo1.jpg, photo2.jpg
     * and so on.
     */
    private static int photoCounter = 1;

    public CameraCapture(FClient client, ComposeForm sink)
    {
        super(client, 80);
        this.sink = sink;
        super.setLeftSoftKey("Capture", 72);
        super.canShowHelp = false;
        super.active = true;
    }

    public final void fillMenu(Vector commands)
    {
        commands.addElement(new Item("Capture", 72));
        commands.addElement(new Item("Cancel", 54));
    }

    /**
     * Draws nothing; the camera viewfinder is shown directly on this canvas.
     */
    public final void paintBody(Graphics g)
    { }

    public final void handleGameKey(int gameAction)
    {
        if (gameAction == FIRE) {
            performAction(72, null);
        }
    }

    public final void performAction(int commandId, Object source)
    {
        if (commandId == 72) {
            // Pressing capture only schedules task 18 with this canvas; no snapshot is taken here.
            super.client.scheduleEvent(18, this);
        } else {
            super.performAction(commandId, source);
        }
    }

    /**
     * Opens the camera and shows the viewfinder, or an error message if no camera can be used.
     */
    public final void startCamera()
    {
        Exception failed = null;
        boolean success = false;

        // Shares the lock with takeSnapshot and stopCamera, so the player is not swapped while a
        // snapshot or shutdown runs.
        synchronized (this) {
            // A new capture starts with no photo, so a failed one cannot show or attach the last.
            photoData = null;
            preview = null;
            for (int i = 0; (success == false) && (i < captureUrls.length); ++i) {
                try {
                    player = Manager.createPlayer(captureUrls[i]);
                    player.realize();
                    // If no VideoControl is returned, success is still set, but initDisplayMode
                    // then throws and success is reset below.
                    videoControl = (VideoControl)((Controllable)player).getControl("VideoControl");
                    success = true;
                } catch (Exception ex) {
                    // Only the last failure is kept for the log. A player that was created is
                    // closed before the next locator is tried.
                    failed = ex;
                    stopCamera();
                }
            }
    
            if (!success) {
                AppUtils.logError(27, failed);
            } else {
                try {
                    videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);

                    try {
                        // When full screen is refused, the viewfinder is placed by hand; if that
                        // fails too it starts at the device's default placement.
                        videoControl.setDisplayFullScreen(true);
                    } catch (MediaException ex) {
                        try {
                            videoControl.setDisplayLocation(0, 0);
                            videoControl.setDisplaySize(getWidth(), getHeight());
                        } catch (MediaException ex2) {
                            // Cannot set video display mode on this device.
                        }
                    }
    
                    player.start();
                    videoControl.setVisible(true);
                } catch (Exception initEx) {
                    success = false;
                    AppUtils.logError(28, initEx);
                    stopCamera();
                }
            }
        }

        if (success) {
            // The product is computed as a long.
            super.client.reclaimMemory(FClient.memoryBudget * 2L);
            Display.getDisplay(super.client).setCurrent(this);
        } else {
        	super.client.showInfo("Photo Error", "Flurry was unable to access the camera on your phone.");
        }
    }

    /**
     * Picks the widest JPEG encoding whose estimated snapshot size is below the given free memory.
     */
    private static String pickJpegSize(String snapshotTypes, long freeMem)
    {
        String bestMatch = null;
        String type;
        String[] bits = AppUtils.splitString(snapshotTypes, ' ');

        int highestWidth = -1;

        for (int i = 0; i < bits.length; ++i) {
            type = bits[i];

            if (type.toLowerCase().indexOf("jpeg") >= 0) {
                int width = parseIntParam(type, "width");
                int height = parseIntParam(type, "height");
                // Rough size of two bytes per pixel, e.g. 640x480 gives 614400. Without width and
                // height this is 2, so such an encoding fits and is chosen only when nothing wider
                // does.
                int estimatedSize = width * height * 2;

                // Skip encodings whose estimated size does not fit in the free memory.
                if ((estimatedSize < freeMem) && (width >= highestWidth)) {
                    highestWidth = width;
                    bestMatch = type;
                }
            }
        }
        
        // Null when no JPEG encoding fits.
        return bestMatch;
    }

    /**
     * Returns the parsed integer value for the attribute with the given name in the given encoding
     * type string, or -1 if that attribute doesn't exist or is invalid.
     */
    private static int parseIntParam(String snapshotType, String attributeName)
    {
        int i = snapshotType.indexOf(attributeName);
        int value = -1;

        // The name must not be at index 0, and the first match anywhere wins; e.g.
        // "encoding=jpeg&width=640&height=480" gives 640 for "width".
        if (i > 0) {
            // Add one for the equals sign.
            i += attributeName.length() + 1;
            int j = snapshotType.indexOf("&", i);

            if (j == -1) {
                j = snapshotType.length();
            }

            String substr = snapshotType.substring(i, j);

            try {
                value = Integer.parseInt(substr);
            } catch (NumberFormatException ex) {
                // Do nothing.  This isn't fatal.
            }
        }

        return value;
    }

    private synchronized void stopCamera()
    {
        try {
            if (player != null) {
                try {
                    player.stop();
                } catch (Exception ex) {
                    // Ignored, so the player is still closed below.
                }
                player.close();
                // Reset only if close succeeds.
                player = null;
            }
        } catch (Exception ex) {
            // Ignored.
        }
    }

    /**
     * Takes a snapshot, falling back to the default encoding if the chosen one fails, and then shows
     * the preview or an error message.
     */
    public final synchronized void takeSnapshot()
    {
        String failedReason = null;

        try {
            // Once the fallback below is saved, the stored snapshotType (null after it) is reused
            // instead of picking a size.
            if (!super.client.optOut) {
                snapshotType = pickJpegSize(AppUtils.getVideoEncodings(), Runtime.getRuntime().freeMemory());
            }

            Exception ex = null;
            try {
                photoData = videoControl.getSnapshot(snapshotType);
            } catch (Exception reEx) {
                ex = reEx;
            } catch (OutOfMemoryError reEx) {
                // Turns the error into an Exception so the fallback below can handle and rethrow
                // it.
                ex = AppUtils.oomException;
            }
            
            if (ex != null) {
                // Rethrow the exception if we have already been using the default encoding.
                if (snapshotType == null) {
                    // Lands in the outer catch, which logs it and reports an unexpected error.
                    throw ex;
                } else {
                    // Fall back to the default encoding and stop picking a size from now on.
                    snapshotType = null;
                    AppUtils.logError(29, ex);
                    super.client.optOut = true;
                    // Saves the fallback so later captures also skip size picking.
                    super.client.saveState();
                    // A second failure here also goes to the outer catch.
                    photoData = videoControl.getSnapshot(snapshotType);
                }
            }
            
            // Decoding a photo that is too big can throw an OutOfMemoryError.
            try {
                preview = AppUtils.loadImageFromBytes(photoData);
            } catch (OutOfMemoryError oom) {
                failedReason = "Not enough memory available to preview photo";
            }
        } catch (Exception ex) {
            AppUtils.logError(30, ex);
            failedReason = "Unexpected error - unable to capture photo";
        } catch (OutOfMemoryError ex) {
            failedReason = "Not enough memory to capture photo";
        } finally {
            // Runs on every path, so the camera is released and the next capture needs
            // startCamera to reopen it.
            videoControl.setVisible(false);
            videoControl = null;
            stopCamera();
        }

        if (preview != null) {
            Display.getDisplay(super.client).setCurrent(PhotoPanel.createAttachPreview(super.client, preview, this));
        } else {
            // When only the preview failed, the photo is still attached before the error is shown.
            if (photoData != null) {
                savePhoto();
            }
            // Leave the camera screen.
            super.client.goBack();
            super.client.showInfo("Error", failedReason);
        }
    }

    /**
     * Hands the captured photo to the form that asked for it.
     */
    public final void savePhoto()
    {
        sink.addAttachment("photo" + (photoCounter++) + ".jpg", "image/jpeg", photoData);
    }
}
