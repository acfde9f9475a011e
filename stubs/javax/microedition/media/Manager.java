/*
 * Stand-in for the device's camera, not part of the product. MicroEmulator's own
 * javax.microedition.media.Manager returns null for every locator; this class shadows it (the
 * build's classes come before the emulator's jars) with the one member the product calls. A
 * capture:// locator opens a camera that is a plain stand-in: its viewfinder shows nothing and a
 * snapshot is a generated JPEG picture of the size the encoding asks for. Any other locator is
 * refused.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

public final class Manager {
    private Manager() {
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator != null && locator.startsWith("capture://")) {
            return new CameraPlayer();
        }
        throw new MediaException("no player for " + locator);
    }
}

/** The camera stand-in: a player that is its own VideoControl. */
final class CameraPlayer implements Player, VideoControl {
    private int state = UNREALIZED;
    private int shots;

    public void realize() {
        state = REALIZED;
    }

    public void prefetch() {
        state = PREFETCHED;
    }

    public void start() throws MediaException {
        if (state == CLOSED) {
            throw new MediaException("closed");
        }
        state = STARTED;
    }

    public void stop() {
        if (state == STARTED) {
            state = PREFETCHED;
        }
    }

    public void deallocate() {
        state = REALIZED;
    }

    public void close() {
        state = CLOSED;
    }

    public long setMediaTime(long now) {
        return 0;
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return "video/raw";
    }

    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
    }

    public void removePlayerListener(PlayerListener listener) {
    }

    public Control[] getControls() {
        return new Control[] { this };
    }

    public Control getControl(String type) {
        return "VideoControl".equals(type) || type.endsWith(".VideoControl") ? this : null;
    }

    public Object initDisplayMode(int mode, Object arg) {
        return null;
    }

    public void setDisplayLocation(int x, int y) {
    }

    public void setDisplaySize(int width, int height) {
    }

    public void setDisplayFullScreen(boolean fullScreenMode) {
    }

    public void setVisible(boolean visible) {
    }

    /** A JPEG picture, sized by the width and height of imageType (160 by 120 without them). */
    public byte[] getSnapshot(String imageType) throws MediaException {
        if (state != STARTED) {
            throw new MediaException("camera not started");
        }
        int width = param(imageType, "width", 160);
        int height = param(imageType, "height", 120);
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setColor(new Color(0x3060a0 + 0x1020 * (++shots % 8)));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.white);
        g.fillOval(width / 4, height / 4, width / 2, height / 2);
        g.dispose();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(picture, "jpeg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
    }

    private static int param(String imageType, String name, int dflt) {
        int at = imageType == null ? -1 : imageType.indexOf(name + "=");
        if (at < 0) {
            return dflt;
        }
        int end = at + name.length() + 1;
        while (end < imageType.length() && Character.isDigit(imageType.charAt(end))) {
            end++;
        }
        return Integer.parseInt(imageType.substring(at + name.length() + 1, end));
    }
}
