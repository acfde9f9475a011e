package unnamed;

import com.flurry.client.FClient;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * Full screen camera viewfinder that takes a photo and attaches it to a
 * message form
 */
public final class CameraScreen extends BaseScreen {
    /**
     * Capture locators that are tried, in the order in which they are declared
     * in this list, until one of them opens a player
     */
    private static final String[] captureUris = {
            "capture://video",
            "capture://image",
            "capture://camera",
            "capture://devcam0",
            "capture://devcam1"
    };
    /**
     * Static, so attachment names keep counting up across camera screens: photo1.jpg, photo2.jpg
     * and so on.
     */
    private static int photoCounter = 1;

    /**
     * The message form that the captured photo is attached to
     */
    private final FormScreen form;

    /**
     * The player opened on the first capture locator that worked
     */
    private Player player;

    /**
     * The video control showing the viewfinder and taking the snapshot
     */
    private VideoControl videoControl;

    /**
     * The encoded image data of the captured photo
     */
    private byte[] photoBytes;

    /**
     * Preview decoded from photoBytes. It stays null when decoding fails.
     */
    private Image photoImage;

    /**
     * Encoding passed to getSnapshot, null for the default one
     */
    private String snapshotEncoding;

    public CameraScreen(FClient client, FormScreen form) {
        super(client, 80);
        this.form = form;
        setContextCommand("Capture", 72);
        hasHelp = false;
        fullscreen = true;
        rebuildCommands();
    }

    protected final void addCommands(Vector commands) {
        commands.addElement(new Item("Capture", 72));
        commands.addElement(new Item("Cancel", 54));
    }

    protected final void drawContent(Graphics g) {
    }

    protected final void handleFire(int keyCode) {
        if (keyCode == Canvas.FIRE) {
            handleAction(72, null);
        }
    }

    protected final void handleAction(int commandId, Object entry) {
        if (commandId == 72) {
            // The photo is taken through the client's event queue
            client.scheduleEvent(18, this);
            return;
        }
        super.handleAction(commandId, entry);
    }

    /**
     * Opens the camera on the first locator that realizes, then shows the viewfinder directly on
     * this canvas. On any failure the camera error message is shown instead.
     */
    public final void open() {

        boolean success = false;
        synchronized (this) {
            Exception error = null;
            for (int i = 0; !success && i < captureUris.length; i++) {
                try {
                    player = Manager.createPlayer(captureUris[i]);
                    player.realize();
                    videoControl = (VideoControl) player.getControl("VideoControl");
                    success = true;
                } catch (Exception ex) {
                    error = ex;
                    // A player that was created but failed is released before the next locator.
                    releasePlayer();
                }
            }
            if (!success) {
                // error holds the failure from the last locator tried.
                AppUtils.logError(27, error);
            } else {
                try {
                    videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
                    try {
                        // Depending on the control we've got, we may be unable to set fullscreen mode
                        videoControl.setDisplayFullScreen(true);
                    } catch (MediaException invalid) {
                        try {
                            // Fallback when full screen is refused: stretch the viewfinder over
                            // the canvas. If that fails too, the default placement is kept.
                            videoControl.setDisplayLocation(0, 0);
                            videoControl.setDisplaySize(getWidth(), getHeight());
                        } catch (MediaException ex) {
                        }
                    }
                    player.start();
                    videoControl.setVisible(true);
                } catch (Exception invalid) {
                    // Any failure while starting the viewfinder counts as no camera, which is
                    // released.
                    success = false;
                    AppUtils.logError(28, invalid);
                    releasePlayer();
                }
            }
        }

        if (success) {
            client.reclaimMemory(FClient.memoryBudget << 1);
            client.setScreen(this);
        } else {
            client.showInfo("Photo Error", "Wrenpost was unable to access the camera on your phone.");
        }
    }

    /**
     * Stops and releases the player. player is nulled so a second call does nothing, and errors
     * are ignored.
     */
    private synchronized void releasePlayer() {
        try {
            if (player != null) {
                player.stop();
                player.close();
                player = null;
            }
        } catch (Exception ex) {
            // Whatever happens at this point, we're not as concerned
            // since we're already attempting to clean up anyways
        }
    }

    /**
     * Takes the snapshot, then either shows the preview or goes back with an error. The camera is
     * released in every case, so videoControl is null after this returns.
     */
    public final synchronized void capture() {
        EventLog.log("Capture Photo");
        String error = null;
        try {
            if (!client.optOut) {
                // Choose the widest JPEG encoding whose image should fit into free memory
                final String encodings = AppUtils.getVideoEncodings();
                final long memoryAvailable = Runtime.getRuntime().freeMemory();
                String scheme = encodings, bestScheme = null;
                String[] schemes = AppUtils.splitString(scheme, ' ');
                int bestWidth = -1;
                for (int i = 0; i < schemes.length; i++) {
                    scheme = schemes[i];
                    if (scheme.toLowerCase().indexOf("jpeg") < 0) {
                        continue;
                    }
                    final int width = parseIntParam(scheme, "width");
                    final int height = parseIntParam(scheme, "height");
                    // Two bytes per pixel: 640 by 480 projects 614400 bytes. A scheme lacking a
                    // width parses as -1 and is kept only until a sized one is found.
                    final int projectedMemory = width * height << 1;

                    // Only accept schemes that have a projected memory usage
                    // lower than the free memory
                    if (projectedMemory < memoryAvailable) {
                        // Using >= lets a later scheme of equal width replace an earlier one.
                        if (width >= bestWidth) {
                            bestScheme = scheme;
                            bestWidth = width;
                        }
                    }
                }
                snapshotEncoding = bestScheme;
            }
            Exception accumulatedException;
            try {
                accumulatedException = null;
                photoBytes = videoControl.getSnapshot(snapshotEncoding);
            } catch (Exception ex) {
                accumulatedException = ex;
            } catch (OutOfMemoryError ex) {
                // Out of memory takes the same retry path as an exception.
                accumulatedException = AppUtils.oomException;
            }
            if (accumulatedException != null) {
                if (snapshotEncoding == null) {
                    // The default encoding already failed, so the outer handler reports it.
                    throw accumulatedException;
                }
                snapshotEncoding = null;
                AppUtils.logError(29, accumulatedException);
                // The chosen encoding failed, so opt out of the encoding
                // detection and retry with the default encoding
                client.optOut = true;
                // optOut is saved so later captures skip the encoding choice.
                client.saveState();
                photoBytes = videoControl.getSnapshot(snapshotEncoding);
            }
            // Decode the captured image for the preview
            try {
                photoImage = AppUtils.loadImageFromBytes(photoBytes);
            } catch (OutOfMemoryError err) {
                error = "Not enough memory available to preview photo";
            }
        } catch (Exception ex) {
            AppUtils.logError(30, ex);
            error = "Unexpected error - unable to capture photo";
        } catch (OutOfMemoryError err) {
            error = "Not enough memory to capture photo";
        } finally {
            // Hide the viewfinder and release the camera
            videoControl.setVisible(false);
            videoControl = null;
            releasePlayer();
        }

        if (photoImage != null) {
            client.setScreen(PromptScreen.createPhotoPreview(client, photoImage, this));
        } else {
            // When only the preview failed, the photo is still attached before going back.
            if (photoBytes != null) {
                attachPhoto();
            }
            client.goBack();
            client.showInfo("Error", error);
        }
    }

    public final void attachPhoto() {
        form.addAttachment("photo" + photoCounter++ + ".jpg", "image/jpeg", photoBytes);
    }

    /**
     * Returns the integer after "target=" up to the next "&" or the end. Returns -1 when the
     * target is absent, found at index 0, or not a number. For
     * "encoding=jpeg&width=640&height=480" and "width", the match is at 14, the value starts at 20
     * and 640 is returned.
     */
    private static int parseIntParam(String hint, String target) {
        int value = -1;
        final int i = hint.indexOf(target);
        if (i > 0) {
            int offset = i + target.length() + 1;
            int end = hint.indexOf("&", offset);
            if (end == -1) {
                end = hint.length();
            }
            hint = hint.substring(offset, end);
            try {
                value = Integer.parseInt(hint);
            } catch (NumberFormatException ignore) {
            }
        }
        return value;
    }
}
