package unnamed;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.TimerTask;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import multime.MultiME;
import multime.misc.PublicKeys;

// Browser canvas: time and date text, font and text drawing helpers, image and table
// utilities, key event handling and static setup.
public class BrowserCanvas extends Canvas implements CommandListener, Runnable, PublicKeys {

	public boolean dirty2 = false;

	public static int currentState;
	public static boolean loaded;
	public static boolean doubleWidth;

	private static boolean fullScreen;

	public static boolean debugMode;

	public static boolean exiting;

	public PageItem currentItem;

	public int lastKey;

	public static UiElement mainMenu, confirmMenu, editMenu, dialogMenu;
	public static UiElement labelFont, buttonFont, captionFont, footerFont, formMenu;
	private static UiElement copyMenu, backMenu;
	public static UiElement infoFont, commandPanel;
	private static UiElement frameMenu, cookieMenu, fontPack, listFont;
	public static UiElement bodyFont2, emptyMenu, altLeftAction, backAction, defaultLeft, defaultRight, backCommand3, goToPageCommand, hintFont, cancelCommand2;

	public static Command backCommand;
	private static Command menuCommand, cmdMenu;
	public static Command exitCommand, backCommand2, cancelCommand, cancelCommand4, aboutCommand, backCommand4, commandMenu2;
	private static Command deleteCommand;
	public static Command copyCommand, copyLinkCommand, commandMenu;

	public static boolean historyEnabled, daylightSaving, vibrateOn;
	public static boolean flagT, flagU, showTime;

	public static Font defaultFont, bodyFont;

	private Sprite cursorSprite;

	public static int[] keyCodes;

	public static int[] digitCodesA;

	public static int[] altKeys;

	private static int[] cheatCode;

	private boolean inputEnabled;
	private boolean inputLocked;
	public int pendingAction;

	public long lastActivityTime;
	private long lastHashPressTime;
	public TimerTask refreshTask;

	public boolean repeatPending = false;
	public boolean digitsRemapped;
	public long keyRepeatStart;

	public static int[] bgColors;
	public Browser browser;
	public static int[] colorPalette;
	public static boolean debugMode2;
	private static boolean softKeyMode;

	private static int dotCount;

	public static int frameCount;

	private static int activeControl;

	public static boolean compactMode;

	private static Image splashImage;

	private static boolean hasAudio;

	public static int appState;

	public static String formatTimestamp(long timeMillis, boolean showDate) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(timeMillis));

		String result;

		if (showDate) {
			result = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
			result = result + '/' + twoDigits(cal.get(Calendar.MONTH) + 1);
			result = result + '/' + twoDigits(cal.get(Calendar.YEAR));
		} else {
			result = "";
		}

		result = result + ' ' + twoDigits(cal.get(Calendar.HOUR_OF_DAY));
		result = result + ':' + twoDigits(cal.get(Calendar.MINUTE));
		result = result + ':' + twoDigits(cal.get(Calendar.SECOND));

		return result;
	}

	/**
	 * Example: 3725000 ms gives 3725 s, hours 1, remainder 125, minutes 2, seconds 5, formatted
	 * with a leading space.
	 */
	public static String formatDuration(long durationMillis) {
		long totalSeconds = durationMillis / 1000L;

		int hours = (int) (totalSeconds / 3600L);
		long remainder = totalSeconds - hours * 3600;
		int minutes = (int) (remainder / 60L);
		int seconds = (int) (remainder % 60L);

		return " " + hours + ':' + twoDigits(minutes) + ':' + twoDigits(seconds);
	}

	public static int identity(int value) {
		return value;
	}

	// The probe result is always discarded, so native image decoding stays off.
	private static void checkMiniImage() {
		Strings.miniImage = false;

		if (Strings.skipMiniCheck) {
			return;
		}

		try {
			Image img = Strings.loadImage("/mini.jpg");
			Strings.miniImage = img != null && img.getWidth() == 1;
		} catch (Exception e) {
		} catch (Error e) {
		}

		Strings.miniImage = false;
	}

	public static void initTextRenderers() {
		if (!Strings.useCustomFont) {
			return;
		}

		try {
			if (Strings.regularRenderer == null) {
				Strings.regularRenderer = new Strings(false);
			}

			if (Strings.boldRenderer == null) {
				Strings.boldRenderer = new Strings(true);
			}
		} catch (OutOfMemoryError e) {
			System.gc();
			Strings.useCustomFont = false;
		}
	}

	public static Strings selectRenderer(Font font) {
		return font.isBold() ? Strings.boldRenderer : Strings.regularRenderer;
	}

	// Renders a sample string off-screen to find the font's real ascent and descent offsets.
	public static void measureFontMetrics() {
		Font font = Font.getFont(64, 0, Strings.fontSize);
		String sample = "\u00c3\u2026Ij";
		int sampleWidth = font.stringWidth(sample);
		int firstCharWidth = font.charWidth(sample.charAt(0));
		int fontHeight = font.getHeight();

		Image img = Image.createImage(sampleWidth, fontHeight);
		Graphics g = img.getGraphics();
		int[] pixelRow = new int[sampleWidth];
		g.setColor(16777215);
		g.fillRect(0, 0, sampleWidth, fontHeight);
		// The white fill is read back rather than assumed, since the device may store it as a
		// slightly different pixel value.
		img.getRGB(pixelRow, 0, 1, 0, 0, 1, 1);
		int bgColor = pixelRow[0];
		g.setColor(0);
		g.setFont(font);
		g.drawString(sample, 0, 0, 0);
		Strings.ascentOffset = 0;
		int topOffset = 0;
		Strings.descentOffset = 0;
		boolean foundTop = false;

		// Rows are scanned bottom-up, so the first inked row found sets descentOffset and the last
		// one found sets topOffset. Example: fontHeight 16 with the lowest ink on row 13 gives
		// descentOffset -2.
		for (int row = fontHeight - 1; row >= 0; row--) {
			img.getRGB(pixelRow, 0, sampleWidth, 0, row, sampleWidth, 1);

			for (int col = 0; col < sampleWidth; col++) {
				if (pixelRow[col] != bgColor) {
					if (!foundTop) {
						foundTop = true;
						Strings.descentOffset = row + 1 - fontHeight;
					}

					topOffset = -row;

					// Only columns past the first character count here, so ascentOffset tracks the
					// top ink of the rest of the sample while topOffset tracks the whole sample.
					if (col >= firstCharWidth) {
						Strings.ascentOffset = -row;
					}
				}
			}
		}

		// If the first character reaches no higher than the rest, the rest's top is nudged down by
		// one row; otherwise the first character's top row wins.
		if (topOffset == Strings.ascentOffset) {
			Strings.ascentOffset++;
		} else {
			Strings.ascentOffset = topOffset;
		}
	}

	public static short getLineHeight(Font font, boolean forceNative) {
		return Strings.useCustomFont && !forceNative
				? selectRenderer(font).lineHeight()
				: (short) (font.getHeight() + Strings.ascentOffset + Strings.descentOffset);
	}

	public static int charsWidth(Font font, char[] chars, int offset, int length, boolean forceNative) {
		return Strings.useCustomFont && !forceNative
				? selectRenderer(font).charsWidth(chars, offset, length)
				: font.charsWidth(chars, offset, length);
	}

	public static int stringWidth(Font font, String text, boolean forceNative) {
		return Strings.useCustomFont && !forceNative
				? selectRenderer(font).stringWidth(text)
				: font.stringWidth(text);
	}

	public static void drawText(Graphics g, Font font, String text, int x, int y, int anchor, int color, boolean forceNative) {
		if (Strings.useCustomFont && !forceNative) {
			selectRenderer(font).drawText(g, text, x, y, anchor, color);
		} else {
			g.setFont(font);
			// ascentOffset is zero or negative, so the string is raised by the blank rows measured
			// above the ink.
			g.drawString(text, x, y + Strings.ascentOffset, anchor);
		}
	}

	private static void drawTextClipped(Graphics g, Font font, String text, int x, int y, int anchor, int color, int maxWidth, int clipWidth, boolean forceNative) {
		if (Strings.useCustomFont && !forceNative) {
			selectRenderer(font).drawTextClipped(g, text, x, y, anchor, color, maxWidth, clipWidth);
		} else {
			drawText(g, font, text, x, y, anchor, color, forceNative);
		}
	}

	public static Image decodeImage(byte[] data, int offset, int length) {
		Image result = null;

		// With copyBytes set, data at a nonzero offset is first copied so decoding always starts
		// at index 0.
		if (Strings.copyBytes && offset != 0) {
			byte[] tmp = new byte[length];
			System.arraycopy(data, offset, tmp, 0, length);
			data = tmp;
			offset = 0;
		}

		// Bytes 1 to 3 spelling PNG in ASCII, as in the PNG file signature, send the data to the
		// platform decoder; data must hold at least 4 bytes from offset.
		if ((data[offset + 1] == 80 && data[offset + 2] == 78 && data[offset + 3] == 71) || Strings.miniImage) {
			result = Image.createImage(data, offset, length);
		} else {
			ImageDecoder decoder = new ImageDecoder();

			// A decode error or a zero-sized result yields null.
			if (decoder.decode(data, offset, length) != -1 && decoder.width > 0 && decoder.height > 0) {
				result = Image.createRGBImage(decoder.pixels, decoder.width, decoder.height, false);
			}
		}

		return result;
	}

	public static String ellipsize(Font font, String text, int maxWidth, boolean forceNative) {
		if (stringWidth(font, text, forceNative) <= maxWidth) {
			return text;
		}

		int ellipsisWidth = stringWidth(font, "...", forceNative);
		int availableWidth = maxWidth - ellipsisWidth;
		char[] chars = text.toCharArray();
		int upper = chars.length;
		int lower = -1;
		int mid = 0;

		// Binary search on prefix length: a prefix of lower chars always fits availableWidth and
		// one of upper chars never does.
		while (upper - lower > 1) {
			mid = upper + lower >> 1;

			if (charsWidth(font, chars, 0, mid, forceNative) > availableWidth) {
				upper = mid;
			} else {
				lower = mid;
			}
		}

		return text.substring(0, mid) + "...";
	}

	public static void fillGradient(Graphics g, int x, int y, int width, int height, int topColor, int bottomColor) {
		// Only the red channel is unmasked, so colors must be plain 0xRRGGBB without an alpha
		// byte.
		int topR = topColor >> 16;
		int topG = topColor >> 8 & 255;
		int topB = topColor & 255;
		int bottomR = bottomColor >> 16;
		int bottomG = bottomColor >> 8 & 255;
		int bottomB = bottomColor & 255;
		// Channels are carried in 8.8 fixed point so the fractional step builds up over the rows.
		// Example: red from 0 to 255 over 256 rows steps by 65280 / 256 = 255, almost 1 per row.
		int r = topR << 8;
		int gr = topG << 8;
		int b = topB << 8;
		int rEnd = bottomR << 8;
		int gEnd = bottomG << 8;
		int bEnd = bottomB << 8;
		// height must be positive, since it is a divisor.
		int rStep = (rEnd - r) / height;
		int gStep = (gEnd - gr) / height;
		int bStep = (bEnd - b) / height;
		int rightX = x + width - 1;
		int bottomY = y + height - 1;

		for (; y < bottomY; y++) {
			g.setColor(r >> 8, gr >> 8, b >> 8);
			g.drawLine(x, y, rightX, y);
			r += rStep;
			gr += gStep;
			b += bStep;
		}
	}

	public static int[] resizeIntArray(int[] source, int newSize) {
		if (source != null && newSize >= 0) {
			int[] newArr = new int[newSize];
			System.arraycopy(source, 0, newArr, 0, source.length);
			return newArr;
		} else {
			return source;
		}
	}

	// Table-driven CRC over the first count - 1 bytes of data.
	public static int computeChecksum(int init, int poly, int count, byte[] data, boolean invert) {
		int[] table = new int[256];

		for (int i = 0; i < 256; i++) {
			int val = i;

			for (int bit = 0; bit < 8; bit++) {
				val = (val & 1) == 1 ? val >> 1 ^ poly : val >> 1;
				table[i] = val;
			}
		}

		int crc = init;

		for (int i = 0; i < count - 1; i++) {
			// The mask clears the bits that Java's arithmetic shift copies from the sign, giving
			// an unsigned 8-bit shift of the CRC.
			crc = (crc >> 8 & 16777215) ^ table[(data[i] ^ crc) & 255];
		}

		return invert ? ~crc : crc;
	}

	public static short[] resizeShortArray(short[] source, int newSize) {
		if (source != null && newSize >= 0) {
			short[] newArr = new short[newSize];
			System.arraycopy(source, 0, newArr, 0, source.length);
			return newArr;
		} else {
			return source;
		}
	}

	public static Image scaleImage(Image source, int reservedHeight, int targetHeight) {
		if (source == null) {
			return null;
		} else {
			// reservedHeight rows at the bottom are left out; it must stay below the image height
			// or the divisions fail.
			int srcHeight = source.getHeight() - reservedHeight;
			int srcWidth = source.getWidth();
			int dstWidth = srcWidth * targetHeight / srcHeight;
			// skip is the source step per output pixel in 8.8 fixed point, used for both axes to
			// keep the aspect ratio. Example: srcHeight 100 and targetHeight 50 give skip 512 (2
			// source pixels) and an 80-wide source gives dstWidth 40.
			int skip = (srcHeight << 8) / targetHeight;
			int imgSize = dstWidth * targetHeight;
			int[] dst = new int[0];

			try {
				int[] src = new int[srcWidth * srcHeight];
				dst = new int[imgSize];
				source.getRGB(src, 0, srcWidth, 0, 0, srcWidth, srcHeight);

				for (int row = 0; row < targetHeight; row++) {
					int near = Math.min(row * skip >> 8, srcHeight);
					int yDiff = row * skip - (near << 8);

					for (int col = 0; col < dstWidth; col++) {
						int nearx = Math.min(col * skip >> 8, srcWidth);
						int xDiff = col * skip - (nearx << 8);
						int farX = Math.min(nearx + 1, srcWidth - 1);
						int farY = Math.min(near + 1, srcHeight - 1);
						int pA = src[srcWidth * near + nearx];
						int pB = src[srcWidth * near + farX];
						int pC = src[srcWidth * farY + nearx];
						int pD = src[srcWidth * farY + farX];
						int pixelIndex = dstWidth * row + col;
						dst[pixelIndex] = 0;

						// Only the three color channels at shifts 0, 8 and 16 are blended; alpha
						// is dropped and the result is opaque.
						for (int shift = 0; shift <= 16; shift += 8) {
							dst[pixelIndex] += (extractChannel(pA, shift) * (255 - xDiff) * (255 - yDiff) + extractChannel(pB, shift) * xDiff * (255 - yDiff) + extractChannel(pC, shift) * (255 - xDiff) * yDiff + extractChannel(pD, shift) * xDiff * yDiff) / 65025 << shift;
						}
					}
				}
			} catch (Exception e) {
			} catch (OutOfMemoryError e) {
			}

			return Image.createRGBImage(dst, dstWidth, targetHeight, false);
		}
	}

	private static int extractChannel(int color, int shift) {
		return color >> shift & 255;
	}

	public static void buildDigitBitmaps(int height) {
		int[] gradientColors = new int[3];
		gradientColors[0] = colorPalette[34];
		gradientColors[1] = colorPalette[35];
		Image base = Image.createRGBImage(gradientColors, 1, 2, false);
		Image scaled = scaleImage(base, 0, height);
		// bgColors must hold at least height entries; only the first column of the scaled gradient
		// is copied.
		scaled.getRGB(bgColors, 0, 1, 0, 0, 1, height);
		bgColors[height - 1] = colorPalette[26];
	}

	private static Calendar getServerCalendar() {
		Date date = new Date();
		// The clock is moved by Strings.timeZoneOffset whole hours on top of the device's default
		// time zone.
		date.setTime(date.getTime() + Strings.timeZoneOffset * 60 * 60 * 1000);
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		cal.setTime(date);
		return cal;
	}

	private static String formatDate(boolean longFormat) {
		Calendar cal = getServerCalendar();
		// DAY_OF_WEEK runs 1 to 7, giving string indices 433 to 439; MONTH runs 0 to 11, giving
		// 440 to 451 for the month string.
		String weekday = Strings.getString(432 + cal.get(Calendar.DAY_OF_WEEK));
		String month = Strings.getString(439 + cal.get(Calendar.MONTH) + 1);
		byte monthNum = (byte) (cal.get(Calendar.MONTH) + 1);
		String result;

		if (longFormat) {
			result = weekday + ", " + cal.get(Calendar.DAY_OF_MONTH) + '/' + monthNum;
		} else if (Strings.language.startsWith("sv")) {
			result = weekday + ", " + cal.get(Calendar.DAY_OF_MONTH) + ' ' + month;
		} else if (Strings.language.startsWith("ru")) {
			result = weekday + ", " + cal.get(Calendar.DAY_OF_MONTH) + ' ' + month;
		} else {
			result = weekday + ", " + month + ' ' + cal.get(Calendar.DAY_OF_MONTH);
		}

		return result;
	}

	public final void showWaitScreen(boolean force) {
		browser.display.setCurrent(this);

		// hasAudio stays true only when the wait image is cached or loads; hideWaitScreen clears
		// it.
		hasAudio = true;

		try {
			if (splashImage == null) {
				splashImage = MultiME.createImage("/wait.png", "k");
			}
		} catch (Throwable t) {
			splashImage = null;
			hasAudio = false;
		}

		if (force && splashImage != null) {
			repaintRotated(0, 0, splashImage.getWidth(), splashImage.getHeight());
			// Painting is forced at once so the wait image shows before the caller goes on with
			// its work.
			serviceRepaints();
		}
	}

	public final void hideWaitScreen(boolean repaint) {
		hasAudio = false;

		if (repaint) {
			repaint();
		}
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("k");
		currentState = 0;
		debugMode = false;
		digitCodesA = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
		altKeys = new int[]{10, 11, -1, 12, -1, -1, -1, 13, -1, 15};
		keyCodes = new int[]{5, 47, 7, 67, 54, 17, 53,
			8, 9, 38, 276, 139, 140, 141,
			142, 279, 282, 308, 365, 368, 133, 134, 136, 373, 384,
			394, 399, 460, 463, 14};
		cheatCode = new int[]{KEY_NUM4, KEY_NUM4, KEY_NUM4, KEY_NUM6, KEY_NUM6, KEY_NUM6, KEY_NUM8, KEY_NUM2};
		showTime = true;
		debugMode2 = false;
		softKeyMode = false;
		dotCount = 0;
		activeControl = 0;
		appState = 0;
	}

	public void __keyPressed(int newKey) {
		// While input is locked only the pound key gets through.
		if (!inputEnabled || inputLocked && newKey != KEY_POUND) {
			return;
		} else {
			if (newKey == KEY_POUND) {
				lastHashPressTime = System.currentTimeMillis();

				// A pound press while locked just records its time and resets digitsRemapped.
				if (inputLocked) {
					digitsRemapped = false;
					return;
				}
			}

			if (exiting) {
				DisplaySettings.startHold();
			}

			// This tests the raw key code, so it has to run before translateKeyCode.
			softKeyMode = newKey == -8 && (Strings.softKeyLayout == 3 || Strings.softKeyLayout == 0) || newKey == 8 && Strings.altBackspace;
			newKey = translateKeyCode(newKey);
			cancelRedraw();

			// In navigation-only mode other keys are ignored on press and acted on in
			// __keyReleased instead.
			if (Strings.navigationOnly && !isNavigationKey(newKey)) {
				repeatPending = false;
				return;
			}

			recordKey(newKey);
			handleKeyAction(newKey, 0);
			lastActivityTime = System.currentTimeMillis();

			if (isNavigationKey(newKey)) {
				requestRedraw(newKey);
			}

		}
	}

	public void __keyRepeated(int key) {
		if (!inputEnabled || inputLocked && key != KEY_POUND) {
			return;
		} else {
			if (onLongHash(key)) {
				return;
			}

			if (Strings.repeatKeys) {
				key = toGameAction(key);
				repeatPending = false;

				if (isNavigationKey(key)) {
					// The second argument is how long the key has been held, in milliseconds since
					// keyRepeatStart.
					handleKeyAction(key, (int) (System.currentTimeMillis() - keyRepeatStart));
				}

			}
		}
	}

	public void __keyReleased(int key) {
		if (!inputEnabled || inputLocked && key != KEY_POUND) {
			return;
		} else {
			if (inputLocked && exiting) {
				DisplaySettings.stopHold();
			}

			if (onLongHash(key)) {
				return;
			}

			key = translateKeyCode(key);

			// Non-navigation keys held back by __keyPressed are recorded and handled here on
			// release.
			if (Strings.navigationOnly && !isNavigationKey(key)) {
				recordKey(key);
				handleKeyAction(key, 0);
			} else {
				repeatPending = false;

				// Releasing the key behind the pending action stops the redraw started on press.
				if (key == pendingAction) {
					cancelRedraw();
				}
			}

			lastActivityTime = System.currentTimeMillis();
		}
	}

	/**
	 * keyCodes and cheatCode are left as they are here; staticClinitSuperClone sets them again.
	 */
	public static void staticSuperCleaningRoutine() {
		currentState = 0;
		loaded = false;
		doubleWidth = false;
		fullScreen = false;
		debugMode = false;
		exiting = false;
		mainMenu = null;
		confirmMenu = null;
		editMenu = null;
		dialogMenu = null;
		labelFont = null;
		buttonFont = null;
		captionFont = null;
		footerFont = null;
		formMenu = null;
		copyMenu = null;
		backMenu = null;
		infoFont = null;
		commandPanel = null;
		frameMenu = null;
		cookieMenu = null;
		fontPack = null;
		listFont = null;
		bodyFont2 = null;
		emptyMenu = null;
		altLeftAction = null;
		backAction = null;
		defaultLeft = null;
		defaultRight = null;
		backCommand3 = null;
		goToPageCommand = null;
		hintFont = null;
		cancelCommand2 = null;
		backCommand = null;
		menuCommand = null;
		cmdMenu = null;
		exitCommand = null;
		backCommand2 = null;
		cancelCommand = null;
		cancelCommand4 = null;
		aboutCommand = null;
		backCommand4 = null;
		commandMenu2 = null;
		deleteCommand = null;
		copyCommand = null;
		copyLinkCommand = null;
		commandMenu = null;
		historyEnabled = false;
		daylightSaving = false;
		vibrateOn = false;
		flagT = false;
		flagU = false;
		showTime = false;
		defaultFont = null;
		bodyFont = null;
		digitCodesA = null;
		altKeys = null;
		bgColors = null;
		colorPalette = null;
		debugMode2 = false;
		softKeyMode = false;
		dotCount = 0;
		frameCount = 0;
		activeControl = 0;
		compactMode = false;
		splashImage = null;
		hasAudio = false;
		appState = 0;
	}
}
