package com.mivelix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.AppException;
import unnamed.UiController;
import unnamed.MailListScreen;
import unnamed.AlertCanvas;
import unnamed.LogStore;
import unnamed.SlotTable;
import unnamed.MailMessage;
import unnamed.ActionTask;
import unnamed.BlockLoader;
import unnamed.ContactStore;
import unnamed.RecordBlockStore;
import unnamed.RecordStoreHandle;

public class FMain extends MIDlet implements CommandListener
{
    public static final Boolean boolTrue = new Boolean( true );
    public static final Boolean boolFalse = new Boolean( false );
    
    public static final AppException log = AppException.create("F");
    
    public static final String[] propertyNames = 
	{ 
		"microedition.profiles", 
		"microedition.configuration", 
		"microedition.platform", 
		"microedition.encoding", 
		"microedition.locale", 
		"device.model",
		"software.version",
		"microedition.io.file.FileConnection.version",
		"microedition.pim.version",
		"microedition.location.version",
		"microedition.jtwi.version",
		"microedition.media.version",
		"video.encodings",
		"video.snapshot.encodings",
		"audio.encodings",
		"supports.recording",
		"supports.video.capture",
		"supports.audio.capture",
		"supports.mixing",
		"streamable.contents",
		"Bluetooth.api.version",
		"fileconn.dir.photos",
		"fileconn.dir.videos",
		"fileconn.dir.tones",
		"fileconn.dir.memorycard",
		"fileconn.dir.photos.name",
		"fileconn.dir.videos.name",
		"fileconn.dir.tones.name",
		"fileconn.dir.memorycard.name",
		"com.nokia.network.access"
	};

    //these are accessed unsynchronized from threads
    public Display display;
	public volatile UiController controller;
	public volatile Timer timer;
	
	public BlockLoader headerStore;
	public LogStore settings;
	public ContactStore contactStore;
	public final String host;
	public final Vector servers;
    
    public int maxDataSize;
    
	private static boolean paused = false;
	public final boolean reportEnabled;
    
    public static final Exception oomError = new RuntimeException("OoM");
    
    public FMain()
    {
    	String h = getAppProperty("fm-hd");
    	if(h == null || h.length() == 0)
    		h = "m.mailservice.example";
    	
    	this.host = h;
    	
    	servers = new Vector();
    	final String hps = getAppProperty("fm-hps");
    	final String[] hp;
    	if((hp = AppException.splitEscaped(hps, ',', '\u0005')) == null || hp.length == 0)
    	{
    		//default ports
    		servers.addElement("NP");
    		servers.addElement("8080");
    		servers.addElement("80");
    		servers.addElement("993");    		
    	}
    	else
    	{
    		for(int i=0;i < hp.length;i++)
    			servers.addElement(hp[i]);
    	}
    	
    	this.maxDataSize = parseBufferSize( getAppProperty("MIDlet-Data-Size"), 
    										getAppProperty("maxDataSize") );
    	
    	this.reportEnabled = true;
    }

    /**
     * create a controller with only the log sender, used for error reporting
     */
	public final UiController createController()
	{
		return new UiController(Display.getDisplay(this), this, null, null, settings);
	}
      
    public static int parseBufferSize(String dataSize, String requested)
    {
    	int size = 0;
    	
    	if(dataSize != null && dataSize.length() > 0)
    	{
    		try {
    			size = Integer.parseInt(dataSize);
    		} catch (NumberFormatException nfe) {
    		}
    	}
    	
    	if(requested != null && requested.length() > 0)
    	{
    		try {
    			int requestedSize = Integer.parseInt(requested);
    			if(requestedSize > size)
    				size = requestedSize;
    		} catch (NumberFormatException nfe) {
    		}
    	}
    	
    	if(size <= 0)
    		size = 128 * 1024;
    	return size;
    }
	
    /**
     * application event
     * 
     * if paused then only clear the paused flag
     * else 
     * 		show the loading screen
     * 		initialize the senders, retrying once after deleting legacy stores
     * 		create the controller
     * 		show the welcome or the start screen
     *      
     * @throws MIDletStateChangeException 
     * 		when initialization and error reporting both failed
     */
    public void startApp() throws MIDletStateChangeException
    {
        /*
         * if paused then just resume
         */
        if ( paused )
        {
            paused = false;              
        }
        else
        {
            try
            {
            	if(display == null)
            		display = Display.getDisplay(this);

        		/*
    	    	 * indicate application loading to user while remaining initialization occurs.   
            	 */
            	AlertCanvas al = AlertCanvas.getInstance();
            	
            	display.setCurrent(al);
                Thread.yield();
                
            	
            	timer = new Timer();
            	final int[] bufSizes = computeBufferLimits(maxDataSize);
            	try
            	{
            		initSenders(bufSizes);
            	}
            	catch(Exception ex)
            	{
            		retryInit(bufSizes);
            	}
            	catch(OutOfMemoryError oom)
            	{
            		retryInit(bufSizes);
            	}
            	
            	this.startController();
            	
            	this.openStartScreen();
            }
            catch( Exception ex )
            {
                try
                {            	
					UiController c = createController();
					c.reportError("Error", 
        			"Sorry, an Error has occurred. Please select 'Send Error' and then restart Nimbus after the log is sent.",
        			"SA", ex);
                }
                catch (Exception ex1)
                {
                    throw new MIDletStateChangeException( ex.getMessage() + "|" + ex1.getMessage() );
                }
            }
        }
    }


	private void retryInit(final int[] bufSizes) throws MIDletStateChangeException
	{
		//try del legacy stores to create space then try init again
		LogStore.deleteLegacyStores();
		boolean ret = false;
		try
		{
			initSenders(bufSizes);
			ret = true;
		}
		catch(Exception ex1)
		{
			ret = false;
		}
		
		//initialization failed twice
		if(!ret)
		{
			throw new MIDletStateChangeException("INI");
		}
	}

	private void openStartScreen() throws IOException, RecordStoreException
	{
        /*
         * if the port is set ensure identity then schedule normal opening
         * if the port is not set, goto welcome screen
         */
        if ( this.settings.getPort().length() == 0 )
        {
            this.controller.scheduleWelcome(null);
        }
        else
        {
            this.ensureIdentity();
        }
	}

	public final void ensureIdentity() throws IOException, RecordStoreException {
		boolean formEntry = false;
		if(this.settings.getPin().length() == 0)
		{
			//check ident param
			final String ident;
			if( (ident = getAppProperty("ident")) != null && ident.length() > 0)
				this.settings.setPin(ident);
			else
			{
				//display registration form requesting name
				controller.showRegisterForm();
				formEntry = true;
			}
		}
		
		if(!formEntry)
		{
			showMainView();
		}
	}

	public final void initSenders(final int[] bufSizes) throws RecordStoreFullException,
			RecordStoreNotFoundException, RecordStoreException, IOException {
		settings = new LogStore(this.timer, host, "sendLog.do?pn=", "svbto.rs", bufSizes);
		AppException.setLogStore(settings);
    	
		RecordBlockStore bodyStore = new RecordBlockStore( new RecordStoreHandle("svbeb.rs"), settings, bufSizes );
		headerStore = new BlockLoader( new RecordStoreHandle("svbeh.rs"), bodyStore, settings, bufSizes );
		
		contactStore = new ContactStore(new RecordStoreHandle("svbtc.rs"), settings, bufSizes[7]);
	}
    
    public static int[] computeBufferLimits(int maxConnBuf)
    {
    	return computeBufferSizes(maxConnBuf, 6000, ContactStore.bufferSizeFor(6000));
    }
    
    public static int[] computeBufferSizes(final int maxConnBuf, final int fixedBuffer, 
    										final int tempBufferSize)
    {
    	//fixed overhead plus a 512 byte reserve
    	int availBuf = maxConnBuf - (fixedBuffer + 756);
    	availBuf -= 512;
    	if(availBuf < 0)
    		availBuf = 0;
    	
    	int insHdrReserve = 0;
    	int remHdrReserve = 0;
    	int slotTableReserve = 0;
    	
    	boolean changed;
    	int insBlockSz;
    	int remBlockSz;
    	int insBlockHdrSz;
    	int remBlockHdrSz;
    	
    	/*
    	 * 40% goes to insert block size and the rest to remove block size,
    	 * repeated until the header reserves cover the slot counts
    	 */
    	do
    	{
    		changed = false;
    		int insPart = availBuf * 40 / 100;
    		int remPart = availBuf - insPart;
    		
    		//shift a little of the unaligned remainder over to the insert blocks
    		int spill = (remPart % 512) / 200;
    		insBlockSz = insPart + spill;
    		remBlockSz = remPart - spill;
    		
    		if(insBlockSz < 0)
    			insBlockSz = 0;
    		if(remBlockSz < 0)
    			remBlockSz = 0;
    		
    		int bslots = insBlockSz / 200;
    		int rslots = remBlockSz / 512;
    		
    		insBlockHdrSz = AppException.byteWidthFor(bslots);
    		remBlockHdrSz = AppException.byteWidthFor(rslots);    		
    		
    		if(bslots > insHdrReserve / insBlockHdrSz)
    		{   
    			int add = 10*insBlockHdrSz;
    			insHdrReserve += add;
    			availBuf -= 3*add;
    			changed = true;
    		}
    		
    		if(bslots > slotTableReserve / SlotTable.sizeForCount(remBlockHdrSz))
    		{
    			int add = 10*SlotTable.sizeForCount(remBlockHdrSz);
    			slotTableReserve += add;
    			availBuf -= add;
    			changed = true;
    		}
    		
    		if(rslots > remHdrReserve / remBlockHdrSz)
    		{
    			int add = 10*remBlockHdrSz;
    			remHdrReserve += add;
    			availBuf -= add;
    			changed = true;
    		}
    	}
    	while(changed);
    	
    	return buildBufferSizes(insHdrReserve, remHdrReserve, slotTableReserve, remBlockSz,
    						insBlockSz, insBlockHdrSz, remBlockHdrSz, fixedBuffer, tempBufferSize, 1);
    }
    
    public static final int[] buildBufferSizes(int insHdrReserve, int remHdrReserve, int slotTableReserve,
    		int remBlockSz, int insBlockSz, int insBlockHdrSz, int remBlockHdrSz, int fixedBuffer, int tempBufferSize, final int flags)
    {
    	return new int[]
    	{
    			insHdrReserve,
    			remHdrReserve,
    			slotTableReserve,
    			remBlockSz,
    			insBlockSz,
    			insBlockHdrSz,
    			remBlockHdrSz,
    			fixedBuffer,
    			tempBufferSize,
    			flags
    	};
    }
    
    
    public final void clearSenders()
    {
    	headerStore = null;
    	settings = null;
    	contactStore = null;
    }
    
    public void startController()
    {
		this.controller = new UiController(display, this, headerStore, contactStore, settings);
		
		this.controller.setExternalListener(this);
    }
    
    public void commandAction(Command c, Displayable d)
    {
    
    }
    
	public final void scheduleSend(final byte[] msg, final AlertCanvas overlay)
	{
		final ActionTask at = ActionTask.forMessage(controller, host, settings.getPort(), 
				"sendMessage.do", msg, overlay);
		timer.schedule(at, 100);
	}

    /**
     * application event.
     * 
     * just switch paused boolean
     */
	public void pauseApp()
	{
		paused = true;
	}

	/*
	 * application event.
	 */
	public void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
        this.shutdown();
	}
    
	public final void shutdown() 
	{
	   	if( this.controller != null )
    	{
	    	this.controller = null;
    	}
	    
    	if( this.timer != null )
	    {
	    	this.timer.cancel();
	    	this.timer = null;
	    }
	    
		this.clearSenders();    
	}

	public final String getIdentity()
	{
		String ret = this.settings.getPin();
		if(ret == null || ret.length() == 0)
			ret = getAppProperty( "ident" );
		
		if(ret == null || ret.length() == 0)
			ret = "notset";
		
		return ret;
	}
	
    public final String getSendLogPath()
    {
    	StringBuffer url = new StringBuffer();
    	url.append( "sendLog.do?pn=" );
    	
    	//add identity
		url.append( this.getIdentity() );  
    	
		return url.toString();
    }
    
    public final String getAppVersion()
    {
		String ret = getAppProperty( "MIDlet-Version" );
		if(ret == null)
			ret = "NV";
		return ret;
	}
	
	public final String buildLogReport(final int uncaughtExCnt, final int asyncExCnt) throws RecordStoreException
	{
        StringBuffer email = new StringBuffer( 200 );
    	
        email.append("ClV: ");
    	email.append(this.getAppVersion());
    	email.append('\n');
    	
    	email.append(uncaughtExCnt);
    	email.append('\n');
    	email.append(asyncExCnt);
    	email.append('\n');
    	
    	
    	email.append("\ntm: ");
    	email.append(Runtime.getRuntime().totalMemory());
    	email.append("\nfm: ");
    	email.append(Runtime.getRuntime().freeMemory());
    	email.append('\n');
    	
    	email.append("MDS: ");
    	email.append(this.maxDataSize);
    	email.append('\n');
    	
    	//header store debugging info
    	email.append(headerStore.describe());
    	email.append('\n');
    	
    	email.append(settings.getDebugReport());
    	email.append('\n');
    	
    	email.append(contactStore.describe());
    	email.append('\n');

    	for ( int index = 0;index < propertyNames.length;index++ )
    	{
    		email.append( propertyNames[index] );
    		email.append( '=' );
    		email.append( System.getProperty( propertyNames[index] ) );
    		email.append('\n');
    	}
    	
		return email.toString();
	}
	
	public final void showMainView() {
		
		MailListScreen mainView = controller.getMainView();
		
		controller.show( mainView );
		
		controller.scheduleNetworkTest();
	}
	
	public static final void checkResponseCode(HttpConnection hc) throws IOException
	{
		int rc = -1;

		/*
		 * get response check response code, though an IOE may be thrown
		 */
		try
		{
			rc = hc.getResponseCode();
		}
		catch (IOException ex)
		{
			log.logError( "grcE", ex, false );
		}

		/*
		 * if not ok or no content do the appropriate handling.
		 */
		if (rc != HttpConnection.HTTP_OK && rc != HttpConnection.HTTP_NO_CONTENT)
		{               
			throw new IOException( "BHRC=" + rc );
		}
	}
	
	public static InputStream fetchWithRetry(final int budget, final String host, final String port, final String file, final byte[] content, final boolean logFailures, final UiController ui,
			final boolean wrapped, final AlertCanvas overlay)
	{
		int attemptNum = budget;
		do
		{
			final InputStream in;
			if( (in = fetchStream(host, port, file, content, logFailures, ui, wrapped, overlay)) != null)
				return in;
			
			--attemptNum;
			if(attemptNum > 0)
			{
				//wait before the next attempt
				AppException.sleepMillis(2000);
			}
		}
		while(attemptNum > 0);
		
		return null;
	}
	
	public static InputStream fetchStream(final String host, final String port, final String file, final byte[] content, final boolean logFailures, final UiController ui,
			final boolean wrapped, final AlertCanvas overlay)
	{
		InputStream in = null;
		HttpConnection hc = null;
		try
		{
			hc = openRequest(host, port, file, content);
			in = hc.openInputStream();
			int len = (int) hc.getLength();
			
			final byte[] compData = readResponse(in, len, overlay);
			InputStream result = new ByteArrayInputStream( compData );
			
			/*
			 * wrap the buffered response when requested and a UI is available
			 */
			if(wrapped && ui != null)
				result = UiController.wrapStream(result);
			
			return result;
		}
		catch(Exception ex)
		{
			if(logFailures)
			{
				log.logError( "ism", ex, false );
			}
		}
		catch(OutOfMemoryError oom)
		{
			if(logFailures)
			{
				log.logError( "ism1", oomError, false );
			}
		}
		finally
		{
			FMain.closeStream(in);
			FMain.closeConnection(hc);
		}
		
		return null;

	}

	public static HttpConnection openRequest(String host, final String port, final String file,
				final byte[] content) throws Exception
	{
		HttpConnection hc = null;
		
		Exception ex = null;
		
		boolean doPost = content != null && content.length > 0;
		
		try
		{
			hc = openHttpConnection(host, port, file, doPost);
			
			if(doPost)
				writeBody(content, hc);
			
			checkResponseCode(hc);

			final String type = hc.getType();
			
			if( type != null && !type.equals("application/octet-stream") )
				log.logError("BCT=" + type, null, false);
			
			return hc;
		}
		catch(Exception e)
		{
			log.logError( "p" + port, null, false );
			
			FMain.closeConnection(hc);
			ex = e;
		}
		catch(OutOfMemoryError oom)
		{
			log.logError( "p1" + port, null, false );

			FMain.closeConnection(hc);
		}

		if(ex == null)
			ex = new Exception();
		
		throw ex;
	}


	public static void writeBody(byte[] send, HttpConnection hc) throws IOException
	{
		final int cl;
		if(send == null )
			cl = 0;
		else
			cl = send.length;
		
		final String type = "application/octet-stream";
		
		hc.setRequestProperty("Content-Type", type);
		hc.setRequestProperty("Content-Length", Integer.toString(cl));
		hc.setRequestProperty("Connection", "close");
		hc.setRequestProperty("Pragma", "No-cache");
		
		//write body
		if(cl > 0)
		{
			final OutputStream os = hc.openOutputStream();
			
			os.write(send);

			os.flush();
			os.close();	
		}
	}

	public static HttpConnection openHttpConnection(final String host, final String port,
			final String file, final boolean post) throws IOException
	{
		HttpConnection hc;
		
		final String url = buildUrl(host, port, file);
			
		if( post )
			hc = (HttpConnection) Connector.open( url, Connector.READ_WRITE, true );
		else
			hc = (HttpConnection) Connector.open( url );
		
		/*
		 * set user agent
		 */
		String profiles = System.getProperty( "microedition.profiles" );
		if( profiles == null || profiles.length() == 0 )
			profiles = "MIDP-1.0";
		
		String config = System.getProperty( "microedition.configuration" );
		if( config == null || config.length() == 0 )
			config = "CLDC-1.0";
		
		hc.setRequestMethod(post ? HttpConnection.POST : HttpConnection.GET);
		
		StringBuffer userAgent = new StringBuffer( 50 );
		userAgent.append( "Profile/" ); 
		userAgent.append( profiles );
		userAgent.append( " Configuration/" ); 
		userAgent.append( config );
		hc.setRequestProperty( "User-Agent", userAgent.toString() );
		
		return hc;
	}
	
	public static String buildUrl(final String host, final String port,
			final String file)
	{
		final StringBuffer urlBuf = new StringBuffer();
		urlBuf.append( "http://" );
			
		urlBuf.append( host );
		
		/*
		 * add the port unless it is "NP" (no port)
		 */
		if ( !port.equals("NP"))
		{
			urlBuf.append(':');
			urlBuf.append(port);
		}
		
		urlBuf.append( '/' );
		urlBuf.append( file );
		
		return urlBuf.toString();
	}
	
    public static final void closeStream(InputStream in)
    {
    	try
    	{
    		if( in != null )
    			in.close();
    	}
    	catch( Exception ex )
    	{
    		//ignored
    	}
    }
    
    
    public static final void closeConnection(HttpConnection hc)
    {
    	try
    	{
    		if( hc != null )
    			hc.close();
    	}
    	catch( Exception ex )
    	{
    		//ignored
    	}
    }
    
	public static byte[] readResponse(InputStream in, int len, AlertCanvas al) 
	{
		final byte[] result;

		try
		{
			if( len > 100000000 )
				throw new IOException( "len2L=" + len );
			else if( len > 0 )
			{				
				//grow the buffer as data arrives instead of trusting the declared length up front
				byte[] buf = new byte[Math.min(len, 2048)];
				int readTot = 0;
				while( readTot < len )
				{
					if( readTot == buf.length )
					{
						int newLen = buf.length * 2;
						if( newLen > len || newLen < 0 )
							newLen = len;
						byte[] grown = new byte[newLen];
						System.arraycopy(buf, 0, grown, 0, readTot);
						buf = grown;
					}
					
					final int chunk = buf.length - readTot;
					AppException.readFullyWithProgress(al, in, buf, readTot, chunk);
					readTot += chunk;
				}
				result = buf;
			}
			else
			{
				int readTot = 0;
				byte[] data = new byte[2048];
				byte[] chunk = new byte[data.length];
				int readLen = 0;
				do
				{
					readLen = in.read( chunk );
					if(readLen > 0)
					{
						if(readTot + readLen > data.length)
						{
							byte[] grown = new byte[readTot+readLen];
							System.arraycopy(data, 0, grown, 0, data.length);
							data = grown;
						}
						
						System.arraycopy(chunk, 0, data, readTot, readLen);
						readTot += readLen;
					}
				}
				while( readLen != -1 );
				
				//the first buffer is 2048 bytes, keep only what was read
				if( readTot < data.length )
				{
					byte[] grown = new byte[readTot];
					System.arraycopy(data, 0, grown, 0, readTot);
					data = grown;
				}
				result = data;
			}

			return result;
		}
		catch(Exception e)
		{
			throw AppException.wrap(log, "radfn", e, false);
		}
		catch(OutOfMemoryError oom)
		{
			throw AppException.wrap(log, "radfn1", oomError, false);
		}
	}
	
	public static byte[] sendRequestAndRead( UiController ui, final AlertCanvas overlay, final String url,
            final byte[] content, final int maxMsgSz )
    {
        InputStream in = null;
        try
        {
            final boolean reportable = ui.midlet.reportEnabled;
            if((in = fetchWithRetry(3, ui.midlet.host, ui.settings.getPort(), url, content, true, ui, reportable, overlay)) == null)
            	return null;
            
            int size = AppException.readInt(in);
            if ( size < 0 || size > maxMsgSz  )
            {
                throw new IOException( "m2b=" + size + ", max=" + 2048 );
            }           
            
            final byte[] compData = new byte[size];            
            AppException.readFullyWithProgress( AlertCanvas.getInstance(), in, compData, 0, size );            
            return compData;
        }
        catch( IOException ex )
        {
            throw AppException.wrap( log, "pdarmr", ex );
        }
    }

	public static InputStream fetchMessages( UiController ui, final MailMessage mail,
            final AlertCanvas al, final int offset, final int length,
            final int limit )
    {
		final boolean reportable = ui.midlet.reportEnabled;
        InputStream in = null;
        try
        {
            final ByteArrayOutputStream bout = new ByteArrayOutputStream();
            final DataOutputStream dout = new DataOutputStream( bout );
            dout.writeInt( 9 );
            dout.writeInt( 1 );
            dout.writeUTF( ui.midlet.getIdentity() );
            dout.writeLong( mail.uniqueId );
            dout.writeBoolean(reportable);
            dout.writeInt(offset);
            dout.writeInt(length);
            dout.writeInt(limit);
            dout.close();           
                     
            in = fetchWithRetry(2, ui.midlet.host, ui.settings.getPort(), "gmm.do", 
					bout.toByteArray(), true, ui, reportable, al);     
        }
        catch( IOException ex )
        {
            //ignored, null signals failure
        	in = null;
        }
        
        return in;
    }
	
	public static InputStream fetchUpdates(final UiController ui, final AlertCanvas overlayView, 
			final boolean reportable, final int id, final String url, 
			final int offset, final int size)
    {
		InputStream in = null;
        try
        {
            final ByteArrayOutputStream bout = new ByteArrayOutputStream();
            final DataOutputStream dout = new DataOutputStream( bout );
            dout.writeShort( 1 );
            dout.writeUTF( ui.midlet.getIdentity() );
            dout.writeUTF(url);
            dout.writeInt(id);
            dout.writeInt(offset);

            dout.writeInt(size);
            dout.writeBoolean(reportable);
            dout.close();           
                     
            in = fetchWithRetry(2, ui.midlet.host, ui.settings.getPort(), "gu.do", 
					bout.toByteArray(), true, ui, reportable, overlayView);     
        }
        catch( IOException ex )
        {
            //ignored, null signals failure
        	in = null;
        }
        return in;
    }
	
    public static byte[] fetchMessage(UiController ui, final MailMessage mail,
            final AlertCanvas al )
    {
        final ByteArrayOutputStream bout = new ByteArrayOutputStream();
        final DataOutputStream dout = new DataOutputStream( bout );
        
        /*
         * This protocol is specific for this method.
         */
        try
        {
            dout.writeShort( 9 );
            dout.writeUTF( ui.midlet.getIdentity() );
            dout.writeBoolean( ui.midlet.reportEnabled );
            dout.writeLong( mail.uniqueId );
            dout.close();
        }
        catch ( IOException ignoreEx )
        {
        }
        
        return sendRequestAndRead( ui, al, "getMessage.do", bout.toByteArray(), 2048 );
    }
}
