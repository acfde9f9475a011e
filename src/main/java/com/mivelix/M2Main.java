package com.mivelix;

import unnamed.CallScreen;

/**
 * The call, photo and link variant of FMain: the same client with CallScreen as its controller.
 */
public class M2Main extends FMain
{
	/** Optional APIs whose presence the device report (getNewMessages.do) tells the server. */
	public static final String[] classNames =
	{
		"javax.microedition.media.control.VideoControl",
		"javax.microedition.io.file.FileConnection",
		"javax.microedition.pim.PIM",
		"javax.microedition.location.LocationProvider",
		"javax.bluetooth.LocalDevice"
	};

	/** The main menu's web link and its label (jad properties link and link_label). */
	public final String linkUrl = getAppProperty("link");
	public final String linkLabel = getAppProperty("link_label");

	/** The suite's name, under which the server offers its jad for an upgrade. */
	public final String getJadName()
	{
		return getAppProperty("MIDlet-Name");
	}

	public void startController()
	{
		this.controller = new CallScreen(display, this, headerStore, contactStore, settings);
		this.controller.setExternalListener(this);
	}
}
