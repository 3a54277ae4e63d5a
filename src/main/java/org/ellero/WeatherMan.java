/*
 * Shows the current local weather in a small AWT window. main reads the command line into static
 * option fields and builds the frame. The constructor creates the panels and starts a
 * WeatherThread. Each cycle, that thread fetches a weather page over a plain socket for the zip
 * code, mines it for temperature, humidity, pressure and, when detail is on, one forecast text,
 * then reloads the map image and asks every window to repaint. Panels hold no weather data of
 * their own: they read the thread's public fields and the frame's currentImage and currentBigImage
 * while painting.
 */
package org.ellero;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Panel;
import java.awt.image.ImageObserver;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.URL;
import java.util.Vector;

/**
 * Weather:  A weather web page parser and graphical reanimation.
 * Compile: javac WeatherMan.java
 *
 * Usage:  java org.ellero.WeatherMan <options> <zipcode>
 */

public class WeatherMan extends Frame {
    /**
     * Assigned only after the WeatherThread constructor returns, but that constructor already
     * starts the thread, so run may begin before this field is set.
     */
    WeatherThread weatherThread;
    /**
     * Written by the worker thread in updateWeatherMan and replaced by a scaled copy in
     * PicturePanel.rescaleImage; read by every paint method.
     */
    Image currentImage, currentBigImage;
    PicturePanel picture;
    TextPanel text;
    BigPicturePanel bigPicture;
    DetailedTextPanel detailText;

    // Application options:
    public static int checkInterval;
    /**
     * Stored as an int, so "02134" becomes 2134; the request re-pads it to five digits, and 0
     * means no zip was given.
     */
    public static int zipcode;
    public static int initialWidth = 168;
    public static int initialHeight = 114;
    public static int xOffset = 0;
    public static int yOffset = 0;
    public static int textXoffset = 5;
    public static int textYoffset = 25;
    /**
     * Starts true, and -dontAutoResize also sets it true; while it is true, each getPreferredSize
     * returns the component's current size.
     */
    public static boolean dontResize = true;
    /**
     * When false, the frame paints map and text itself with the text laid over the map; when true,
     * the two panels sit in a two-row grid and paint themselves.
     */
    public static boolean dontMerge = false;
    /**
     * When true, WeatherMan.paint stretches the map to the frame width through rescaleImage.
     */
    public static boolean scaleImage = false;
    // The weather page server, e.g. -Dweatherman.host=localhost -Dweatherman.port=8080 for a local one.
    public static String pageHost = System.getProperty("weatherman.host", "www.weather.com");
    /**
     * Integer.getInteger falls back to 80 when the property is absent or is not a number.
     */
    public static int pagePort = Integer.getInteger("weatherman.port", 80).intValue();

    // Options for large weather maps.
    public static boolean dontShowBig = true;
    /**
     * Clearing this turns on both the detail parse in the worker loop and the detail window.
     */
    public static boolean dontShowDetail = true;
    public static int bigWidth = 278;
    public static int bigHeight = 188;
    public static int bigXoffset = 0;
    public static int bigYoffset = 0;
    public static int detailWidth = 530;
    public static int detailHeight = 340;
    public static int detailXoffset = 5;
    public static int detailYoffset = 25;

    // Weather map image URLs:
    public static final String usMapSmall = "http://image.weather.com/images/maps/current/curwx_167x113.jpg";
    public static final String usMapLarge = "http://image.weather.com/images/maps/current/curwx_277x187.jpg";
    public static final String neMapSmall = "http://image.weather.com/images/maps/current/cur_ne_167x113.jpg";
    public static final String neMapLarge = "http://image.weather.com/images/maps/current/cur_ne_277x187.jpg";
    public static final String nwMapSmall = "http://image.weather.com/images/maps/current/cur_nw_167x113.jpg";
    public static final String nwMapLarge = "http://image.weather.com/images/maps/current/cur_nw_277x187.jpg";
    public static final String swMapSmall = "http://image.weather.com/images/maps/current/cur_sw_167x113.jpg";
    public static final String swMapLarge = "http://image.weather.com/images/maps/current/cur_sw_277x187.jpg";
    public static final String seMapSmall = "http://image.weather.com/images/maps/current/cur_se_167x113.jpg";
    public static final String seMapLarge = "http://image.weather.com/images/maps/current/cur_se_277x187.jpg";
    public static final String mwMapSmall = "http://image.weather.com/images/maps/current/cur_mw_167x113.jpg";
    public static final String mwMapLarge = "http://image.weather.com/images/maps/current/cur_mw_277x187.jpg";
    /**
     * Set from -mapType; a type that is none of the known codes is used as the URL of both the
     * small and the large image.
     */
    public static String currentImageURL;
    public static String currentBigImageURL;

    // Font variables:
    public static int fontSize = 11;
    public static int fontAttrib = Font.PLAIN;

    /**
     * Background and foreground settings.
     * Default: black bg, white fg.
     */
    public static Color bg = null;
    /**
     * TextPanel skips setColor while this is null; main always sets both colours before any frame
     * exists.
     */
    public static Color fg = null;


    /**
     * Options are read left to right, so a later option overrides an earlier one (for example -rv
     * after -fg). Value options take the next argument through ++i: a missing value throws
     * ArrayIndexOutOfBoundsException and a non-number throws NumberFormatException, and both reach
     * the catch, which prints the trace and the usage text.
     */
    public static void main(String args[]) {
	
	currentImageURL = usMapSmall;
	currentBigImageURL = usMapLarge;
	fg = Color.white;
	bg = Color.black;

	// Parse command-line args.
	try {
	    for (int i = 0; i < args.length; i++) {
		if (args[i].startsWith("-")) {
		    if (args[i].equals("-t")) {
			// Minutes become milliseconds: "-t 10" gives 10*1000*60 = 600000. "-t 40000" overflows
			// int to -1894967296, and the check below then resets it to the default.
			checkInterval = Integer.parseInt(args[++i].trim()) * 1000 * 60;
		    }
		    else if (args[i].equals("-x")) {
			initialWidth = Integer.parseInt(args[++i].trim());
		    }
		    else if (args[i].equals("-y")) {
			initialHeight = Integer.parseInt(args[++i].trim());
		    }
		    else if (args[i].equals("-off_x")) {
			xOffset = Integer.parseInt(args[++i].trim());
		    }
		    else if (args[i].equals("-off_y")) {
			yOffset = Integer.parseInt(args[++i].trim());
		    }
		    else if (args[i].equals("-rv")) {
			fg = Color.black;
			bg = Color.white;
		    }
		    else if (args[i].equals("-fg")) {
			int r = Integer.parseInt(args[++i].trim());
			int g = Integer.parseInt(args[++i].trim());
			int b = Integer.parseInt(args[++i].trim());
			// Color rejects components outside 0 to 255 with IllegalArgumentException, which also
			// ends in the usage text.
			fg = new Color(r, g, b);
		    }
		    else if (args[i].equals("-bg")) {
			int r = Integer.parseInt(args[++i].trim());
			int g = Integer.parseInt(args[++i].trim());
			int b = Integer.parseInt(args[++i].trim());
			bg = new Color(r, g, b);
		    }
		    else if (args[i].equals("-dontAutoResize")) {
			dontResize = true;
		    }
		    else if (args[i].equals("-dontMerge")) {
			dontMerge = true;
		    }
		    else if (args[i].equals("-scaleImage")) {
			scaleImage = true;
		    }
		    else if (args[i].equals("-boldFont")) {
			fontAttrib = Font.BOLD;
		    }
		    else if (args[i].equals("-fontSize")) {
			fontSize = Integer.parseInt(args[++i].trim());
		    }
		    else if (args[i].equals("-showBigPicture")) {
			dontShowBig = false;
		    }
		    else if (args[i].equals("-big_x")) {
			bigWidth = Integer.parseInt(args[++i].trim());
		    }
		    else if (args[i].equals("-big_y")) {
			bigHeight = Integer.parseInt(args[++i].trim());
		    }
		    else if (args[i].equals("-big_off_x")) {
			bigXoffset = Integer.parseInt(args[++i].trim());
		    }
		    else if (args[i].equals("-big_off_y")) {
			bigYoffset = Integer.parseInt(args[++i].trim());
		    }
		    else if (args[i].equals("-showDetails")) {
			dontShowDetail = false;
		    }
		    else if (args[i].equals("-detail_x")) {
			detailWidth = Integer.parseInt(args[++i].trim());
		    }
		    else if (args[i].equals("-detail_y")) {
			detailHeight = Integer.parseInt(args[++i].trim());
		    }
		    else if (args[i].equals("-detail_off_x")) {
			detailXoffset = Integer.parseInt(args[++i].trim());
		    }
		    else if (args[i].equals("-detail_off_y")) {
			detailYoffset = Integer.parseInt(args[++i].trim());
		    }
		    else if (args[i].equals("-text_off_x")) {
			textXoffset = Integer.parseInt(args[++i].trim());
		    }
		    else if (args[i].equals("-text_off_y")) {
			textYoffset = Integer.parseInt(args[++i].trim());
		    }
		    else if (args[i].equals("-mapType")) {
			// The known map codes are compared ignoring case, so "NE" and "ne" pick the same pair
			// of maps.
			String mapToUse = args[++i];
			if (mapToUse.equalsIgnoreCase("us") == true) {
			    currentImageURL    = WeatherMan.usMapSmall;
			    currentBigImageURL = WeatherMan.usMapLarge;
			}
			else if (mapToUse.equalsIgnoreCase("ne") == true) {
			    currentImageURL    = WeatherMan.neMapSmall;
			    currentBigImageURL = WeatherMan.neMapLarge;
			}
			else if (mapToUse.equalsIgnoreCase("nw") == true) {
			    currentImageURL    = WeatherMan.nwMapSmall;
			    currentBigImageURL = WeatherMan.nwMapLarge;
			}
			else if (mapToUse.equalsIgnoreCase("se") == true) {
			    currentImageURL    = WeatherMan.seMapSmall;
			    currentBigImageURL = WeatherMan.seMapLarge;
			}
			else if (mapToUse.equalsIgnoreCase("sw") == true) {
			    currentImageURL    = WeatherMan.swMapSmall;
			    currentBigImageURL = WeatherMan.swMapLarge;
			}
			else if (mapToUse.equalsIgnoreCase("mw") == true) {
			    currentImageURL    = WeatherMan.mwMapSmall;
			    currentBigImageURL = WeatherMan.mwMapLarge;
			}
			else {
			    // the user must have passed in a full http path
			    currentImageURL    = mapToUse;
			    currentBigImageURL = mapToUse;
			}
		    }
		}
		// Argument has no "-", then it is the zipcode.
		else {
		    // The trimmed zip must be exactly five characters. "-1234" passes the length test,
		    // parses to -1234 and is rejected below as non-positive; "00000" parses to 0 and is
		    // rejected the same way.
		    if (args[i].trim().length() > 5) {
			System.err.println("Invalid zipcode: " + args[i]);
			return;
		    }
		    if (args[i].trim().length() < 5) {
			System.err.println("Invalid zipcode: " + args[i]);
			return;
		    }
		    // parseInt drops leading zeros; they are put back where the zip is sent.
		    zipcode = Integer.parseInt(args[i].trim());
		}
	    }

	    // Constraint checking for user-provided arguments.
	    if (checkInterval <= 0) { checkInterval = 1000 * 60 * 15; }
	    // A checkInterval of 0 (no -t) or a negative one from overflow becomes 15 minutes, 900000
	    // ms. Non-positive sizes fall back to 110 and 167, which differ from the field defaults
	    // 168 and 114.
	    if (initialWidth <= 0) { initialWidth = 110; }
	    if (initialHeight <= 0) { initialHeight = 167; }
	    if (zipcode <= 0) {
		System.err.println("Must provide a zipcode.");
		// A plain Exception routes into the same catch, so the usage text is printed and no frame
		// is built.
		throw new Exception();
	    }

	    // No reference is kept; the shown frame and the non-daemon worker thread keep the program
	    // running after main returns.
	    new WeatherMan();
	}
	catch(Exception e) {
	    e.printStackTrace(System.err);
	    System.err.println("Usage:  Java WeatherMan v0.1A");
	    System.err.println("java org.ellero.WeatherMan <options> <zipcode>");
	    System.err.println(" <options>");
	    System.err.println("   -t <minutes>           The number of minutes the WeatherMan updates the weather information.");
	    System.err.println("   -x <width>             The initial width of the window.");
	    System.err.println("   -y <height>            The initial height of the window.");
	    System.err.println("   -off_x <pixels>        The main x offset.");
	    System.err.println("   -off_y <pixels>        The main y offset.");
	    System.err.println("   -text_off_x <pixels>   The weather text x offset.");
	    System.err.println("   -text_off_y <pixels>   The weather text y offset.");
	    System.err.println("   -rv                    Inverse the video (white is black and black is white).");
	    System.err.println("   -fg <int> <int> <int>  The Red, Green, and Blue values for the foreground color.");
	    System.err.println("   -bg <int> <int> <int>  The Red, Green, and Blue values for the background color.");
	    System.err.println("   -fontSize <points>     The font size, in points, to use.");
	    System.err.println("   -boldFont              Use bold type font.");
	    System.err.println("   -showBigPicture        Show the large weather map window.");
	    System.err.println("   -big_x <width>         The initial width of the large weather map window.");
	    System.err.println("   -big_y <height>        The initial height of the large weather map window.");
	    System.err.println("   -big_off_x <pixels>    The large weather map x offset.");
	    System.err.println("   -big_off_y <pixels>    The large weather map y offset.");
	    System.err.println("   -showDetails           Show the detailed local weather window.");
	    System.err.println("   -detail_x <width>      The initial width of the detialed weather window.");
	    System.err.println("   -detail_y <height>     The initial height of the detailed weather window.");
	    System.err.println("   -detail_off_x <pixels> The detailed weather window x offset.");
	    System.err.println("   -detail_off_y <pixels> The detailed weather window y offset.");
	    System.err.println("   -mapType <type>        Use the following detailed map: us = US Map");
	    System.err.println("                                                          ne = NE US Map");
	    System.err.println("                                                          se = SE US Map");
	    System.err.println("                                                          mw = MidWest US Map");
	    System.err.println("                                                          nw = NW US Map");
	    System.err.println("                                                          sw = SW US Map");
	    System.err.println("                                                       or URL of image to use");

	    System.err.println("   -dontMerge             This flag prevents Weatherman from overlaying the text on top of the picture.");
	    System.err.println("\n");
	}

    }


    /**
     * Order matters. The panels and the optional windows are created before the WeatherThread,
     * because its first cycle repaints owner.detailText and owner.bigPicture. The thread is
     * created before show(), so paints can find weatherThread.
     */
    public WeatherMan() {
	super("Weather");

	setTitle("Weather");
	setResizable(true);

	// Panels added to this frame inherit this font, and TextPanel takes its line height from its
	// metrics.
	setFont(new Font("Monospaced", fontAttrib, fontSize));

	if (bg != null) {
	    setBackground(bg);
	}

	picture = new PicturePanel(this);
	text = new TextPanel(this);

	// The extra windows are separate Frames created only when enabled; otherwise bigPicture and
	// detailText stay null, and each later use checks the same flag first.
	if (dontShowBig == false) {
	    bigPicture = new BigPicturePanel(this);
	}

	if (dontShowDetail == false) {
	    detailText = new DetailedTextPanel(this);
	}

	setSize(initialWidth, initialHeight);
	// In grid mode pack() lays out the two rows but also resizes the frame to its preferred size,
	// so the requested size is applied again.
	if (dontMerge == true) {
	    setLayout(new GridLayout(2, 1));
	    add(picture);
	    add(text);
	    pack();
	    setSize(initialWidth, initialHeight);
	}

	weatherThread = new WeatherThread(this);

	show();

	if (dontShowBig == false) {
	    bigPicture.show();
	    bigPicture.setSize(bigWidth, bigHeight);
	    bigPicture.show();
	}

	if (dontShowDetail == false) {
	    detailText.show();
	    detailText.setSize(detailWidth, detailHeight);
	    detailText.show();
	}

	// Reapplies the requested size once the extra windows have been shown.
	setSize(initialWidth, initialHeight);
    }


    /**
     * Takes the size from one of three sources: the current size, map plus text stacked in grid
     * mode, or the map alone. Before layout getSize is 0x0, so with dontResize set the fallback
     * below yields 168x114. In grid mode a 113-high map over 77 pixels of text asks for 190.
     */
    public Dimension getPreferredSize()  {
	Dimension dim = new Dimension();

	if (dontResize == true) {
	    dim = getSize();
	}
	else if (dontMerge == true) {
	    Dimension text_dim = text.getPreferredSize();
	    Dimension pic_dim = picture.getPreferredSize();

	    dim.width = pic_dim.width;
	    dim.height = pic_dim.height + text_dim.height;
	}
	else {
	    dim = picture.getPreferredSize();
	}

	// Sides of 10 pixels or less count as not yet known and take the initial window size.
	if (dim.width <= 10) { dim.width = WeatherMan.initialWidth; }
	if (dim.height <= 10) { dim.height = WeatherMan.initialHeight; }
	return dim;
    }


    /**
     * A no-argument overload that PicturePanel.imageUpdate uses to resize the frame to
     * getPreferredSize.
     */
    public void setSize() {
	setSize(getPreferredSize());
    }


    /**
     * Takes no Graphics, so it does not override Component.update(Graphics); it only queues a
     * repaint.
     */
    public void update() {
	repaint();
    }


    public void paint(Graphics g) {

	// Fills an area far larger than any window so that leftover drawing is wiped in the background
	// colour.
	if (dontMerge == true && bg != null) {
	    g.setColor(bg);
	    g.fillRect(-500, -500, 7500, 7500);
	}

	if (WeatherMan.scaleImage == true) {
	    Dimension rectangle = getSize();

	    // Scale once for each new map or window width, not on every paint.
	    if (currentImage != picture.scaledImage || rectangle.width != picture.scaledWidth) {
		// rescaleImage records both the new image and the width, so later paints skip this until
		// updateWeatherMan installs a new map or the frame width changes.
		picture.rescaleImage();
	    }
	}

	// If we don't merge the picture and text together, paint it now.
	if (dontMerge == false) {
	    // In overlay mode the panels are never added to the frame; their paint methods draw
	    // straight onto the frame's Graphics, map first so the text lands on top.
	    picture.paint(g);
	    text.paint(g);
	}
	else {
	    // In grid mode the panels are children of the frame and paint themselves.
	    picture.repaint();
	    text.repaint();
	}
    }


    /********************************************************************/

    /**
     * Draws the current weather image at a fixed position.
     */
    public class PictureCanvas {
	/**
	 * Its own image field, separate from the frame's currentImage.
	 */
	public Image currentImage;

	/**
	 * Draws a label and then the image at (10,70); the null observer means no callbacks arrive
	 * while the image loads.
	 */
	public void paint(Graphics g) {
	    print("PictureCanvas.paint()");

	    try {
		g.drawString("Image", 10, 70);
		if (currentImage == null) {
		    return;
		}
		print("image.x=" + currentImage.getWidth(null) + ", image.y=" + currentImage.getHeight(null));
		g.drawImage(currentImage, 10, 70, currentImage.getWidth(null), currentImage.getHeight(null), null);
	    }
	    catch (Exception e) {
		error("Could not draw current weather image.", e);
	    }
	}
    }


    /**
     * Draws the temperature, humidity and pressure at fixed positions.
     */
    public class TextCanvas {
	public void paint(Graphics g) {
	    print("TextCanvas.paint()");

	    try {
		// Reads the worker thread's latest values; a null weatherThread throws and is reported
		// through error.
		g.drawString("Temp: " + weatherThread.currentTemp + " F", 10, 35);
		g.drawString("Humidity: " + weatherThread.relativeHumidity + "%", 10, 45);
		g.drawString("Pressure: " + weatherThread.barometer + " in", 10, 55);
	    }
	    catch (Exception e) {
		error("Could not draw text for weather information.", e);
	    }
	}
    }


    /**
     * Component to paint the picture for the weather.
     */
    public static class PicturePanel extends Panel implements ImageObserver {
	private final WeatherMan owner;

	public PicturePanel(WeatherMan owner) {
	    this.owner = owner;
	}


	public void update() {
	    repaint();
	}


	/**
	 * Clears a fixed 1000x1000 area and draws the map at the main offsets. Passing this as
	 * observer makes imageUpdate run as pixels arrive. When called from WeatherMan.paint, the
	 * clear also wipes the frame area before the text is drawn.
	 */
	public void paint(Graphics g) {
	    try {
		if (owner.currentImage != null) {
		    g.clearRect(0,0,1000,1000);
		    g.drawImage(owner.currentImage, WeatherMan.xOffset, WeatherMan.yOffset, owner.currentImage.getWidth(null), owner.currentImage.getHeight(null), this);
		}
		// Resizing happens inside paint, and only when auto-resizing.
		if (WeatherMan.dontResize == false) {
		    setSize(getPreferredSize());
		}
	    }
	    catch (Exception e) {
		owner.error("Could not draw current weather image.", e);
	    }
	}

	// The map that rescaleImage() made last, and the frame width it was made for.
	Image scaledImage;
	/**
	 * Frame width used for scaledImage; WeatherMan.paint compares both to decide whether to scale
	 * again.
	 */
	int scaledWidth;

	/**
	 * Rescale the image to a new value:
	 */
	public void rescaleImage() {
	    if (owner.currentImage != null) {
		Dimension rectangle = owner.getSize();

		// The target width is the frame width minus twice xOffset, and the height keeps the map's
		// proportions. With width 300 and xOffset 0 the 167x113 map becomes 300x202. A
		// non-positive result is clamped to 1 because getScaledInstance rejects 0.
		int new_scale = rectangle.width - (2 * WeatherMan.xOffset);
		if (new_scale <= 0) {
		    new_scale = 1;
		}

		// A height of -1 keeps the aspect ratio. The scaled copy replaces currentImage, so a later
		// rescale starts from this copy rather than from the downloaded map.
		owner.currentImage = owner.currentImage.getScaledInstance(new_scale, -1, Image.SCALE_SMOOTH);
		scaledImage = owner.currentImage;
		scaledWidth = rectangle.width;
	    }
	}


	/**
	 * Map size plus the offset on both sides: a 167x113 map with xOffset 5 and yOffset 0 asks for
	 * 177x113. Image.getWidth(null) is -1 while the size is still unknown.
	 */
	public Dimension getPreferredSize() {
	    Dimension dim = new Dimension();

	    if (WeatherMan.dontResize == true) {
		dim = getSize();
	    }
	    else {
		if (owner.currentImage != null) {
		    dim.width = owner.currentImage.getWidth(null) + (2 * WeatherMan.xOffset);
		    dim.height = owner.currentImage.getHeight(null) + (2 * WeatherMan.yOffset);
		}
		else {
		    dim = getSize();
		}
	    }
	    return dim;
	}


	/**
	 * Called by AWT image loading as data arrives; returning true asks for further calls, so each
	 * step resizes and repaints the frame until loading ends.
	 */
	public boolean imageUpdate(Image img, int infoflags,
	                           int x, int y, int width, int height) 
	{
	    if (WeatherMan.dontResize == false) {
		setSize(img.getWidth(null) + (2 * WeatherMan.xOffset), 
		                img.getHeight(null) + (2 * WeatherMan.yOffset));
	    }
	    // Resizes the frame through its own getPreferredSize, even when dontResize is set.
	    owner.setSize();
	    owner.repaint();
	    return true;
	}
    }




    /**************************************************************/

 
    /**
     * Paint the text for the weather.
     */
    public static class TextPanel extends Panel {
	/**
	 * Recorded on each paint and read by getPreferredSize; it stays 0 until the first paint.
	 */
	int fontHeight;
	private final WeatherMan owner;

	public TextPanel(WeatherMan owner) {
	    this.owner = owner;
	}


	public void update() {
	    repaint();
	}


	public void paint(Graphics g) {
	    try {
		if (WeatherMan.fg != null) {
		    g.setColor(WeatherMan.fg);
		}

		// Line height from the current font, used to space the three lines.
		fontHeight = g.getFontMetrics().getHeight();


		// we need to do this to put it below the big picture
		int bigOffset = 0;
		if (WeatherMan.dontMerge == true) {
		    bigOffset = fontHeight;
		}


		// currentTemp is 0 until parsePage first sets it, so the placeholder shows until then; a
		// parsed reading of exactly 0 shows it too.
		if (owner.weatherThread.currentTemp == 0) {
		    g.drawString("Fetching", WeatherMan.textXoffset, WeatherMan.textYoffset + (fontHeight * 1) + bigOffset);
		    g.drawString("Current",  WeatherMan.textXoffset, WeatherMan.textYoffset + (fontHeight * 2) + bigOffset);
		    g.drawString("Weather",  WeatherMan.textXoffset, WeatherMan.textYoffset + (fontHeight * 3) + bigOffset);
		}
		else {
		    // With textYoffset 25 and a 13-pixel font the lines sit at y = 38, 51 and 64, each one
		    // line lower again in grid mode.
		    g.drawString("T: " + owner.weatherThread.currentTemp + " F", WeatherMan.textXoffset, WeatherMan.textYoffset + (fontHeight * 1) + bigOffset);
		    g.drawString("H: " + owner.weatherThread.relativeHumidity + "%", WeatherMan.textXoffset, WeatherMan.textYoffset + (fontHeight * 2) + bigOffset);
		    g.drawString("P: " + owner.weatherThread.barometer + " in", WeatherMan.textXoffset, WeatherMan.textYoffset + (fontHeight * 3) + bigOffset);
		}

		if (WeatherMan.dontResize == false) {
		}
	    }
	    catch (Exception e) {
		owner.error("Could not draw text for weather information.", e);
	    }
	}


	/**
	 * Gives the text row's size in grid mode; otherwise it uses the picture's size or the current
	 * size.
	 */
	public Dimension getPreferredSize() {
	    Dimension dim = new Dimension();

	    if (WeatherMan.dontResize == true) {
		dim = getSize();
	    }
	    else {
		if (owner.currentImage != null) {
		    if (WeatherMan.dontMerge == true) {
			// Four lines of text plus the top offset: with fontHeight 13 and textYoffset 25 the
			// height is 77.
			dim.width = owner.currentImage.getWidth(null) + (WeatherMan.textXoffset * 2);
			dim.height = (4 * fontHeight) + WeatherMan.textYoffset;
		    }
		    else {
			dim = owner.picture.getPreferredSize();
		    }
		}
		else {
		    dim = getSize();
		}
	    }
	    return dim;
	}
    }



    /**
     * Fetches and parses on its own thread; currentTemp, relativeHumidity, barometer and
     * detailedWeather are written here and read by paint methods on the AWT event thread.
     */
    public static class WeatherThread extends Thread {
	private final WeatherMan owner;
	public int  currentTemp;
	public int  relativeHumidity;
	public float barometer;
	public Vector detailedWeather;

	
	/**
	 * start() runs from the constructor, so the loop is live as soon as the object exists.
	 */
	public WeatherThread(WeatherMan owner) {
	    super("WeatherThread");
	    this.owner = owner;

	    detailedWeather = new Vector();

	    start();
	}


	/**
	 * Each cycle fetches, parses, reloads the maps, repaints, and then sleeps checkInterval
	 * milliseconds.
	 */
	public void run() {
	    while (true) {
		try {
		    // Set an hourglass:
		    owner.repaint();

		    // Null when the socket cannot be opened; parsePage then throws on it and reports, and
		    // every field keeps its previous value.
		    String html = getWeatherPage();

		    // Mine the HTML for the data.
		    parsePage(html);
		    if (WeatherMan.dontShowDetail == false) {
			parseDetailPage(html);
		    }

		    // Update all the user interfaces!
		    updateWeatherMan();
		    owner.repaint();

		    if (WeatherMan.dontShowDetail == false) {
			owner.detailText.repaint();
		    }

		    if (WeatherMan.dontShowBig == false) {
			owner.bigPicture.repaint();
		    }

		    try {
			// An interrupt while sleeping is swallowed, so the next fetch starts at once.
			sleep(WeatherMan.checkInterval);
		    }
		    catch (Exception e) {
		    }
		}
		catch (Exception e) {
		    // An exception before the sleep skips it, so the loop fetches again without waiting.
		    owner.error("Error in Weather Gathering Thread.", e);
		}
	    }
	}


	/**
	 * Update the graphical user interface with the new weather page.
	 */
	void updateWeatherMan() {
	    // Get the latest weather map image.
	    try {
		Image old = owner.currentImage;
		// Toolkit.getImage loads lazily and may hand back one shared Image for an unchanged URL.
		owner.currentImage = owner.getToolkit().getImage(new URL(WeatherMan.currentImageURL));
		// Flushing the previous image drops its cached pixels, so the next draw fetches the map
		// again rather than showing the old one.
		if (old != null) {
		    old.flush();
		    
		}

		// load big weather picture
		if (WeatherMan.dontShowBig == false) {
		    old = owner.currentBigImage;
		    owner.currentBigImage = owner.getToolkit().getImage(new URL(WeatherMan.currentBigImageURL));
		    if (old != null) {
			old.flush();
		    }
		}
	    }
	    catch (Exception e) {
		owner.error("Could not load the current weather image.", e);
	    }
	}


	/**
	 * Returns a big string of the web page for the weather information.
	 */
	String getWeatherPage() {
	    String retval = null;
	    Socket sock = null;
	    BufferedReader br = null;
	    BufferedWriter bw = null;

	    try {
		try {
		    sock = new Socket(WeatherMan.pageHost, WeatherMan.pagePort);
		    // A read that waits 5000 ms throws SocketTimeoutException; the read loop swallows it
		    // and returns what it has.
		    sock.setSoTimeout(5000);
		    br = new BufferedReader(new InputStreamReader(sock.getInputStream()));
		    bw = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream()));
		}
		catch (Exception e) {
		    owner.error("Cannot open socket to \"www.weather.com\"", e);
		}

		if (bw != null) {
		    // %05d restores the leading zero, so 2134 is sent as "02134". "Connection: close"
		    // makes the server end the stream, which lets readLine reach null.
		    String toSend = "GET /weather/local/" + String.format("%05d", WeatherMan.zipcode) + " HTTP/1.1\n" + "Connection: close\n" + 
		                    "Host: www.weather.com\n\n";

		    bw.write(toSend);
		    bw.flush();

		    String line;
		    StringBuffer sb = new StringBuffer();
		    try {
			// The result holds the status line and headers as well as the body, each line ending
			// in "\n".
			while ((line = br.readLine()) != null) {
			    sb.append(line);
			    sb.append("\n");
			}
		    }
		    catch (Exception e) {
		    }

		    retval = sb.toString();
		}
	    }
	    catch (Exception e) {
		owner.error("Error opening \"http://www.weather.com/weather/local/" + String.format("%05d", WeatherMan.zipcode) + "\".", e);
	    }

	    // Reader, writer and socket are closed in that order whether or not the fetch worked; a
	    // failed close is ignored.
	    if (br != null) {
		try {
		    br.close();
		}
		catch (Exception e) {}
	    }

	    if (bw != null) {
		try {
		    bw.close();
		}
		catch (Exception e) {}
	    }

	    if (sock != null) {
		try {
		    sock.close();
		}
		catch (Exception e) {}
	    }

	    return retval;
	}


	/**
	 * Takes the text that follows the forecast marker, up to the next tag. If either the heading
	 * or the marker is missing, the previous detailedWeather is kept.
	 */
	void parseDetailPage(String weatherPage) {
	    try {
		// get the detail weather
		// jump to the heading text
		String searchStart = "36-Hour Forecast";
		String searchString = "<DIV STYLE=\"padding:5px 5px 5px 0px;\">";
		// A missing heading or marker gives -1, and the page is left unread.
		int forecastIndex = weatherPage.indexOf(searchStart);
		int detailIndex = weatherPage.indexOf(searchString, forecastIndex);
		// jump to the end of the opening tag
		int startIndex = weatherPage.indexOf(">", detailIndex);
		// The end is not checked. A missing closing "<" gives endIndex -1, which makes
		// substring throw and lands in the catch.
		if (forecastIndex != -1 && detailIndex != -1) {
		    // jump to next HTML tag
		    int endIndex = weatherPage.indexOf("<", startIndex);
		    String detail;
		    // For '...0px;">Partly cloudy<BR>' startIndex is the marker's final '>', and the
		    // result is "Partly cloudy".
		    detail = weatherPage.substring(startIndex + 1, endIndex);

		    // Replaced with a new one-element Vector rather than cleared in place.
		    detailedWeather = new Vector();
		    detailedWeather.addElement(detail);
		}
	    }
	    catch (Exception e) {
		owner.error("Could not parse detailed weather page.", e);
	    }
	}




	/**
	 * Takes in the parsed data from the HTML and stores it in this object.
	 * Each value is searched for after the previously found one.
	 */
	void parsePage(String html) {
	    // Each value is taken in turn from a shrinking tail of the page. Any failing step throws
	    // into the catch, which leaves that field and every later one at its previous value for
	    // this cycle.
	    int beginIndex;

	    try {
		// Get the current temp:
		int i = -1;
		beginIndex = html.indexOf("<B CLASS=obsTempTextA>");
		if (beginIndex > 0) {
		    // html is cut down to the text after the temperature, so the humidity search starts
		    // past it.
		    String info = html.substring(beginIndex);
		    i = info.indexOf(">");
		    String temp = info.substring(i + 1);
		    html = temp;
		    // The number ends at the HTML degree entity, e.g. " 72&deg;" yields 72.
		    i = temp.indexOf("&deg;");

		    // convoluted check to catch negative numbers.
		    String str = temp.substring(0, i).trim();
		    if (str.startsWith("-")) {
			// "-12" gives 12 * -1 = -12.
			currentTemp = Integer.parseInt(str.substring(1)) * -1;
		    }
		    else {
			currentTemp = Integer.parseInt(temp.substring(0, i).trim());
		    }
		}

		// Get the humidity:
		beginIndex = html.indexOf("Humidity:");
		if (beginIndex > 0) {
		    String info = html.substring(beginIndex);
		    // get past the Humidity: string

		    i = info.indexOf("CLASS=\"obsTextA\">");
		    // If the class marker is missing, i is -1, and indexOf treats a negative start as 0,
		    // so the search falls back to the first '>' in the tail.
		    i = info.indexOf(">", i);
		    String humidity = info.substring(i + 1);
		    html = humidity;
		    i = humidity.indexOf("%");

		    // convoluted check to catch negative numbers.
		    String str1 = humidity.substring(0, i).trim();
		    if (str1.startsWith("-")) {
			relativeHumidity = Integer.parseInt(str1.substring(1)) * -1;
		    }
		    else {
			// For '<TD CLASS="obsTextA">65%' the text before '%' is "65", giving 65.
			relativeHumidity = Integer.parseInt(humidity.substring(0, i).trim());
		    }
		}

		// Get the barometric pressure
		beginIndex = html.indexOf("Pressure:");
		if (beginIndex > 0) {
		    String info = html.substring(beginIndex);
		    // find beginning of the numeric value
		    i = info.indexOf("CLASS=\"obsTextA\">");
		    i = info.indexOf(">", i);
		    String pressure = info.substring(i + 1);
		    // The number ends at the non-breaking-space entity, e.g. "30.12&nbsp;in" gives 30.12.
		    i = pressure.indexOf("&nbsp");

		    // Float.valueOf accepts decimals such as "30.12"; nothing is searched after the
		    // pressure, so html is not cut further.
		    barometer = Float.valueOf(pressure.substring(0, i).trim()).floatValue();
		}
	    }
	    catch (Exception e) {
		owner.error("Error parsing HTML containing the weather information.", e);
	    }
	}
    }




    /**
     * Progress messages go to standard output tagged with square brackets.
     */
    public void print(String str) {
	System.out.println("[WeatherMan] " + str);
    }


    public void error(String str) {
	System.err.println("{WeatherMan} " + str);
    }


    /**
     * Prints the exception and the message on one line, then its stack trace, all to standard
     * error.
     */
    public void error(String str, Exception e) {
	System.err.println("{WeatherMan} " + e + " : " + str);
	e.printStackTrace(System.err);
    }

    /**
     * Displays a large map of the current weather.
     */
    public static class BigPicturePanel extends Frame {
	private final WeatherMan owner;

	public BigPicturePanel(WeatherMan owner) {
	    this.owner = owner;

	    setTitle("Large Current Weather");
	    setBackground(WeatherMan.bg);
	}

	public void paint(Graphics g) { 
	    try {
		// Clears a fixed 1000x1000 area and draws the large map at the big offsets, with this
		// frame as observer so it repaints while loading.
		if (owner.currentBigImage != null) {
		    g.clearRect(0,0,1000,1000);
		    g.drawImage(owner.currentBigImage, WeatherMan.bigXoffset, WeatherMan.bigYoffset, owner.currentBigImage.getWidth(null), owner.currentBigImage.getHeight(null), this);
		}
	    }
	    catch (Exception e) {
		owner.error("Could not draw current large weather image.", e);
	    }
	}


	/**
	 * Adds the main window's xOffset and yOffset on each side, not the big offsets.
	 */
	public Dimension getPreferredSize() {
	    Dimension dim = new Dimension();

	    if (WeatherMan.dontResize == true) {
		dim = getSize();
	    }
	    else {
		if (owner.currentBigImage != null) {
		    dim.width = owner.currentBigImage.getWidth(null) + (2 * WeatherMan.xOffset);
		    dim.height = owner.currentBigImage.getHeight(null) + (2 * WeatherMan.yOffset);
		}
		else {
		    dim = getSize();
		}
	    }

	    return dim;
	}	
    }


    /**
     * Frame drawing the detailed weather as a single line.
     */
    public static class DetailTextPanel extends Frame {
	private WeatherMan owner;
	int fontHeight;

	public DetailTextPanel(WeatherMan owner) {
	    this.owner = owner;
	}

	public void update() {
	    repaint();
	}

	public void paint(Graphics g) {
	    try {
		if (WeatherMan.fg != null) {
		    g.setColor(WeatherMan.fg);
		}

		fontHeight = g.getFontMetrics().getHeight();

		if (owner.weatherThread.detailedWeather == null) {
		    return;
		}
		// Draws the whole Vector on one line in its toString form, for example "[Partly cloudy]".
		g.drawString(owner.weatherThread.detailedWeather.toString(), WeatherMan.xOffset, WeatherMan.yOffset + fontHeight);
	    }
	    catch (Exception e) {
		owner.error("Could not draw text for detailed weather.", e);
	    }
	}
    }


    /** 
     * The detailed text version of the local weather.
     */
    public static class DetailedTextPanel extends Frame {
	private final WeatherMan owner;
	int fontHeight;
	public DetailedTextPanel(WeatherMan owner) {
	    this.owner = owner;
	    setTitle("Detailed Weather Frame");
	    setBackground(WeatherMan.bg);
	}

	public void paint(Graphics g) {
	    try {
		if (WeatherMan.fg != null) {
		    g.setColor(WeatherMan.fg);
		}

		fontHeight = g.getFontMetrics().getHeight();

		// one line per parsed entry
		int pos = WeatherMan.detailYoffset + (fontHeight * 1);
		// Lines start one line below detailYoffset: with offset 25 and a 13-pixel font they are
		// drawn at y = 38, 51 and so on.
		if (owner.weatherThread.detailedWeather.size() > 0) {
		    for (int i = 0; i < owner.weatherThread.detailedWeather.size(); i++) {
			// The cast holds because parseDetailPage adds only String substrings.
			g.drawString((String)owner.weatherThread.detailedWeather.elementAt(i), WeatherMan.detailXoffset, pos);
			pos = pos + (fontHeight * 1);
		    }
		}
	    }
	    catch (Exception e) {
		owner.error("Could not draw text for detailed weather.", e);
	    }
	}
    }
}
