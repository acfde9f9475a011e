package unnamed;

import com.mivelix.FMain;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.rms.RecordStoreException;

/**
 * Camera viewfinder that hands off to a preview form. state is CAMERA_SCREEN while the live video
 * runs and PREVIEW_SCREEN once photoForm has been shown.
 */
public final class PhotoCaptureScreen extends AlertCanvas implements CommandListener, Runnable {
	// capture locators, tried in order until one can be realized.
	private static final String[] captureUrls = {
		"capture://video",
		"capture://image",
		"capture://camera",
		"capture://devcam0",
		"capture://devcam1"
	};
	private final UiController app;
	private static final Command takePhotoCommand = new Command("Take Photo", Command.OK, 1);
	private static final Command reTakePhotoCommand = new Command("Re-Take Photo", Command.OK, 2);
	private static final Command sendPhotoCommand = new Command("Send Photo", Command.OK, 1);
	private static final Command cancelCommand2 = new Command("Cancel", Command.CANCEL, 1);
    private static final Command backCommand2 = new Command("Back", Command.BACK, 3);
	private final Displayable previous;
	
	private Player player = null;
	private VideoControl videoControl = null;
	private byte[] snapshotBytes; // could be null
	private Image snapshotImage; // could be null
    private String snapshotEncoding;
	private final Form photoForm;
	private static final int CAMERA_SCREEN = 1;
	private static final int PREVIEW_SCREEN = 2;
	private int state = CAMERA_SCREEN;
	
	private final String supportedEncodings;
    
	public PhotoCaptureScreen(UiController app, Displayable previous) {
		super(app, "PCS");
        this.app=app;
        this.previous=previous;
		addCommand(takePhotoCommand);
		addCommand(cancelCommand2);
        addCommand(backCommand2);
		// Commands on this canvas go to app, while photoForm below reports its commands directly
		// to this class.
		setCommandListener(app);
        app.setExternalListener(this);
		
		// May be null; both chooseEncoding and the attachment-type choice in handleCommand handle
		// a null value.
		supportedEncodings = System.getProperty("video.snapshot.encodings");
		
		photoForm = new Form("Photo");
		photoForm.addCommand(cancelCommand2);
        photoForm.addCommand(backCommand2);
		photoForm.setCommandListener(this);
	}
	
    public final void startCamera() {
    	boolean ok = false;
		synchronized (this) {
			Exception ex = null;
			// Stops at the first locator that realizes. If every locator fails, ex holds only the
			// last failure.
			for(int i = 0; !ok && i < captureUrls.length; i++ ) {
				try {
					player = Manager.createPlayer(captureUrls[i]);
					player.realize();
					videoControl = (VideoControl) player.getControl("VideoControl");
					ok = true;
				} catch (Exception e) {
					ex = e;
					if ( player!=null ) {
						player.close();
						player = null;
					}
				}
			}
			if ( !ok ) {
				errorHandler.logError("sc", ex, false);
			} else {
				try {
					// The display mode must be set before the player starts. A failure here or in
					// start() sends the flow to the no-camera preview.
					videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
					try {
            			videoControl.setDisplayFullScreen(true);
					} catch ( MediaException e2 ) {
						try {
							// Used only when full screen is refused: place the video at the origin
							// and size it to the canvas instead.
							videoControl.setDisplayLocation(0,0);
							videoControl.setDisplaySize(getWidth(),getHeight());
						} catch ( MediaException e ) {
							// not a big deal. just won't be full screen.
						}
					}
					player.start();
					videoControl.setVisible(true);
				} catch (Exception e) {
					ok = false;
					ex = e;
				}
				
				if ( !ok ) {
					errorHandler.logError("sc2", ex, false);
				}
			}
		}
		repaint();
		// Sets settings flag 64 and shows the "cannot access the camera" form instead of the
		// viewfinder.
		if ( !ok ) {
            try {
                app.settings.setFlag((byte)64);
            } catch ( RecordStoreException e ) {
                errorHandler.logError("sco",e,false);
            }
			showPreview(false,true);
		}
    }
		
    public final void handleCommand( Command c ) {
		// Cancel or Back on either screen stops and closes the player and drops any snapshot
		// before returning to the previous screen.
		if ( c == cancelCommand2 || c == backCommand2 ) {
			synchronized (this) {
				closePlayer();
				snapshotBytes=null;
				snapshotImage=null;
			}
			app.show(previous);
			return;
		}
		switch (state) {
			case CAMERA_SCREEN:
				if ( c == takePhotoCommand ) {
    				// The capture runs on its own thread so this handler returns at once.
    				// takeSnapshot is synchronized and returns early once videoControl is null, so
    				// only the first of several quick presses captures.
    				startCapture();
    			}
				break;
			case PREVIEW_SCREEN:
				if ( c == reTakePhotoCommand ) {
					synchronized (this) {
						snapshotBytes=null;
						snapshotImage=null;
						state = CAMERA_SCREEN;
					}
					startCamera();
					app.show(this);
					return;
				} else if ( c == sendPhotoCommand ) {
					MailComposer composer = new MailComposer(app);
					synchronized (this) {
                        // A null snapshotEncoding means the device default was used, so the type
                        // is guessed from the supported list. The type is png unless "jpeg"
                        // appears.
                        String postfix = "png";
                        if ( snapshotEncoding!=null ) {
                            if (snapshotEncoding.toLowerCase().indexOf("jpeg")!=-1) {
                                postfix = "jpeg";
                            }
                        } else {
                            if ( supportedEncodings!=null && supportedEncodings.toLowerCase().indexOf("jpeg")!=-1 ) {
                                postfix = "jpeg";
                            }
                        }
                        composer.addAttachment("photo1","image/"+postfix,snapshotBytes);
						// The composer now holds the bytes; this screen drops its references and
						// resets to the camera state.
						snapshotBytes=null;
						snapshotImage=null;
						state = CAMERA_SCREEN;
					}
					ContactListScreen.createRecipients(app,composer);
					return;
				}
                break;
		}
    }
	
    // takes the snapshot on a separate thread
    private void startCapture() {
		new Thread(this).start();
	}

    private synchronized void closePlayer() {
		try {
			if ( player==null ) {
				return;
			}
			player.stop();
			player.close();
			player = null;
		} catch ( Exception e ) {
			// not a big deal.
			// we tried to close, so no need to freak out
			// going to ignore this exception and not report.
		}
	}

    /**
     * Settings flag 1 means the device default encoding is always used. Otherwise the encoding is
     * chosen from free memory, with one retry on the default. The finally block always hides the
     * video, drops the control, closes the player and shows the preview, even on failure.
     */
    private synchronized void takeSnapshot() {
		if ( videoControl==null ) {
			return;
		}
		boolean imgTooLarge = false;
		boolean noCamera = false;
		try {
			long freeMemoryBytes = -1;
			String encoding = null;
			if ( app.settings.hasFlag((byte)1) ) {
				// use the device's default encoding.
			} else {
				freeMemoryBytes = java.lang.Runtime.getRuntime().freeMemory();
				encoding = chooseEncoding(supportedEncodings,freeMemoryBytes);
			}
			errorHandler.logError(new StringBuffer("f=").append(freeMemoryBytes).toString(),null,false);
			errorHandler.logError(new StringBuffer("e=").append(encoding).toString(),null,false);
			Exception ex = null;
			try {
				snapshotBytes = videoControl.getSnapshot(encoding);
			} catch ( Exception e ) {
				ex = e;
			} catch ( OutOfMemoryError e ) {
				// Out-of-memory is turned into an exception so that it takes the same retry path
				// as any other capture failure.
				ex = FMain.oomError;
			}
			if ( ex!=null ) {
                if (encoding==null) {
                    // Already on the default encoding, so there is no retry. The outer catch
                    // reports this as noCamera.
                    throw ex;
                }
                // retry once with the device's default encoding,
                // and remember to use it from now on.
                encoding = null;
                System.gc();
                errorHandler.logError("cp1",ex,false);
                app.settings.setFlag((byte)1);
                
				snapshotBytes = videoControl.getSnapshot(null);
			}
			snapshotEncoding=encoding;
			if ( snapshotBytes!=null && snapshotBytes.length>0 ) {
				// Decoding is only tried when free memory exceeds four times the encoded size. For
				// example, 100000 snapshot bytes need more than 400000 free.
				if ( ( java.lang.Runtime.getRuntime().freeMemory() - (snapshotBytes.length * 4) ) > 0 ) {
					try {
						snapshotImage = Image.createImage(
                                snapshotBytes, 0, snapshotBytes.length);
					} catch ( OutOfMemoryError e ) {
						// image too large, even though we dont crash with snapshot.
						snapshotImage = null;
						imgTooLarge = true;
						System.gc();
					}
				} else {
					// no sense even trying to generate an image
					// if we dont have enough room, we'll crash.
					imgTooLarge = true;
				}
			}
		} catch ( Exception e ) {
			errorHandler.logError("cp2",e,false);
			noCamera = true;
		} finally {
			videoControl.setVisible(false);
			videoControl=null;
			closePlayer();
			showPreview(imgTooLarge,noCamera);
		}
	}
	
    // picks the largest encoding whose unencoded size fits in free memory.
    private static String chooseEncoding(String supportedEncodings, long freeMemory) {
		String enc = null;
		if ( supportedEncodings!=null && supportedEncodings.length()>0 ) {
			String supported = supportedEncodings.toLowerCase();
			int start = 0;
			int enc_width = -1;
			int enc_height = -1;
			do {
				int nextSeparator = supported.indexOf(' ',start);
				// each entry begins with "encoding", so search after the current start.
				int alternateSeparator = supported.indexOf("encoding",start + 1 );
				if ( nextSeparator==-1 ) {
					nextSeparator=supported.length();
				}
				if ( alternateSeparator==-1 ) {
					alternateSeparator=supported.length();
				}
				int nextStart = Math.min(nextSeparator,alternateSeparator);
				if ( nextStart==-1 ) {
					nextStart=supported.length();
				}
				if ( start < 0 || start >= supported.length() ) {
					break;
				}
				String token = supported.substring(start,nextStart);
				int width = parseParamValue(token,"width");
				int height = parseParamValue(token,"height");
				if ( ( freeMemory - ( width * height ) ) > 0 ) { // unencoded size
					if ( width>=enc_width && height>=enc_height ) {
						enc = token;
						enc_width = width;
						enc_height = height;
					}
				}
				// skip a space separator, but not the start of the next "encoding"
				if ( nextStart>=supported.length() || nextStart < 0 ||
                    supported.charAt(nextStart)==' ' ) {
					nextStart = nextStart+1;
				}
				start = nextStart;
			} while ( start>=0 && start<supported.length() );
			// With no fitting entry, any mention of jpeg or jpg falls back to plain jpeg.
			// Otherwise null is returned, which selects the device default.
			if ( enc==null ) {// no match.
				if ( supported.indexOf("jpeg")!=-1 || supported.indexOf("jpg")!=-1 ) {
					// if there are no other candidates, just set
					// to jpeg.
					enc = "encoding=jpeg";
				} else if ( enc!=null && enc.indexOf("png")!=-1 ) {
					// NOP.
				}
			}
		}
		return enc;
	}
	
	/**
	 * Returns the integer after "param=" up to the next '&', or -1. For example,
	 * "encoding=jpeg&width=640" with "width" gives 640. A match at index 0 is ignored, and a
	 * non-numeric value gives -1.
	 */
	private static int parseParamValue( String token, String param ) {
		if ( token==null ) {
			return -1;
		}
		int pos = token.indexOf(param);
		if ( pos > 0 ) {
			pos += (param.length() + 1);
			int posEnd = token.indexOf("&",pos);
			if ( posEnd==-1 ) {
				posEnd=token.length();
			}
			String val = token.substring(pos, posEnd);
			int ret = -1;
			try {
				ret = Integer.parseInt(val);
			} catch ( NumberFormatException e ) {
				// ok to ignore, means wasnt an int,
				// just a string or something else.
			}
			return ret;
		}
		return -1;
	}

	/**
	 * Builds the form from whichever holds first: a decoded image (with Re-Take and Send), a
	 * too-large note (with Re-Take and Send, since the bytes exist), or a no-camera note.
	 */
	private void showPreview( boolean imgTooLarge, boolean noCamera ) {
		photoForm.deleteAll();
		photoForm.removeCommand(reTakePhotoCommand);
		photoForm.removeCommand(sendPhotoCommand);
		if ( snapshotImage!=null ) {
			photoForm.append(new ImageItem("",snapshotImage,Item.LAYOUT_CENTER,""));
			photoForm.addCommand(reTakePhotoCommand);
			photoForm.addCommand(sendPhotoCommand);
		} else if ( imgTooLarge ) {
			photoForm.append(new StringItem("","This photo is too large to preview on your phone, but the emailed version will be properly displayed on any computer."));
			photoForm.addCommand(reTakePhotoCommand);
			photoForm.addCommand(sendPhotoCommand);
		} else if ( noCamera ) {
			photoForm.append(new StringItem("","Sorry, Quillmail cannot access the camera in your phone"));
		}
		app.show(photoForm);
		state = PREVIEW_SCREEN;
	}

    public final void run() {
		takeSnapshot();
	}
	
    public final void onKeyRelease( int keyCode, int action ) {
		if ( action == Canvas.FIRE ) {
			startCapture();
		}
	}

}
