/*
 * Builds the option screens of the browser and handles their commands: load and display settings,
 * key mapping, address entry, the color palette, the page's image list and a text view of the
 * current page. Each show method builds a new form, list or text box, adds shared Command objects
 * and passes it to Screens.show, with this instance as listener. commandAction tells screens apart
 * by comparing the source with the stored fields. OK copies widget values into LoadSettings,
 * DisplaySettings or BrowserPage and saves them, while Cancel restores the saved settings; both
 * then show returnScreen. Fields carry state between steps: lastIndex and isLastHash link the char
 * list to the digit list, and colors and selectedColor link the color list to the picker and
 * setColor2.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import multime.MultiME;

/**
 * Keeps the widgets of the latest screen of each kind in fields, so building a screen again
 * replaces the ones that commandAction and itemStateChanged compare against.
 */
public final class SettingsScreens implements CommandListener, ItemStateListener {
	/** Screen to return to */
	public Displayable returnScreen;
    
    /**
     * Has type BACK, but on the digit list it confirms the picked action. In commandAction its
     * branch does not return, so control falls through to the list handling.
     */
    private Command homeCommand = new Command(BrowserPage.getString(149), Command.BACK, 0);
    private Command backCommand = new Command(BrowserPage.getString(151), Command.BACK, 0);
    private Command returnCommand = new Command(BrowserPage.getString(153), Command.BACK, 0);
    private Command okCommand = new Command(BrowserPage.getString(154), Command.OK, 1);
    /**
     * Undoes changes through BrowserPage.restoreSettings or restoreColors, depending on the source
     * screen.
     */
    private Command cancelCommand = new Command(BrowserPage.getString(155), Command.BACK, 0);
    /**
     * Used on the address box and the color list; it only forwards a code to Screens.perform, and
     * the code depends on which of the two screens sent it.
     */
    private Command forwardCommand = new Command(BrowserPage.getString(277), Command.ITEM, 1);
    private Command backwardCommand = new Command(BrowserPage.getString(278), Command.ITEM, 1);
    /**
     * Reloads the colors with false instead of true, without saving the palette first.
     */
    private Command clearCommand = new Command(BrowserPage.getString(363), Command.ITEM, 1);

    // *** Settings *** //
    /** Settings form */
    private Form settingsForm;
    /** Level gauge */
    private Gauge levelGauge;
    /** Mode choice */
    private ChoiceGroup modeChoice;
    
    // *** Display screen *** //
    /** Display form */
    private Form displayForm;
    /** Size gauge */
    private Gauge sizeGauge;
    /** Percent gauge */
    private Gauge percentGauge;
    /** Flag choice */
    private ChoiceGroup flagChoice;

    // *** Char mapping *** //
    /** Char mapping list */
    private List itemList;
    /** Key pick list */
    private List digitList;
    /** last item index */
    private int lastIndex = -1;
    /** is hash key currently selected */
    private boolean isLastHash = false;
    
    // *** Image list *** //
    /** Image list */
    public List imageList;
    
    // *** Page name screen *** //
    /** Page name screen */
    public TextBox urlBox;
    
    // *** Color list *** //
    /** Color list */
    public List colorList;
    /** Current colors */
    private int[] colors;
    /** Last selected color */
    private int selectedColor = -1;
    
    // *** Text screen *** //
	/** Text screen */
	public TextScreen textScreen;

    static {
        // Registers the class load with MultiME under "d", the same call that
        // staticClinitSuperClone makes.
        MultiME.classLoaded("d");
    }

    /*
     * ---------------
     * Basic menu VM
     * ---------------
     */
    
    /**
     * Go to home screen
     */
    private static void goBack() {
        // Used by the home and back commands to leave these screens.
        Screens.show(Screens.mainView);
    }

    /*
     * -----------------
     * Settings screens
     * -----------------
     */

    /**
     * Show settings form
     */
    public final void showSettings() {
        // The form is rebuilt on every call, so the gauge and the choice start from the stored
        // LoadSettings values, and edits reach them only on OK.
        settingsForm = new Form(BrowserPage.getString(167));

        // The label is the prefix string, the number, then the suffix; itemStateChanged rebuilds
        // it the same way as the value moves.
        levelGauge = new Gauge(BrowserPage.getString(168) + LoadSettings.level + BrowserPage.getString(173), true,
                180, LoadSettings.level);
        settingsForm.append(levelGauge);

        modeChoice = new ChoiceGroup(BrowserPage.getString(169), ChoiceGroup.MULTIPLE);
        modeChoice.append(BrowserPage.getString(170), null);
        // Box 0 of the one-box group reflects the LoadSettings.mode flag; commandAction reads it
        // back with isSelected(0).
        modeChoice.setSelectedIndex(0, LoadSettings.mode);
        settingsForm.append(modeChoice);

        settingsForm.addCommand(okCommand);
        settingsForm.addCommand(cancelCommand);
        settingsForm.setItemStateListener(this);
        settingsForm.setCommandListener(this);

        Screens.show(settingsForm);
    }

    /**
     * Show display form
     */
    public final void showDisplayForm() {
        // stripPrefix drops the text up to the first colon of the resource string.
        displayForm = new Form(stripPrefix(BrowserPage.getString(171)));
        
        // Unlike the level label, a space separates the prefix and the number here; the suffix is
        // string 173 when unitMode is 1, otherwise string 174.
        sizeGauge = new Gauge(BrowserPage.getString(172) + ' ' + DisplaySettings.size
                + ((Screens.unitMode == 1) ? BrowserPage.getString(173) : BrowserPage.getString(174)),
                true, 60, DisplaySettings.size);
        displayForm.append(sizeGauge);
        
        if (BrowserPage.percentGaugeEnabled) {
            percentGauge = new Gauge(BrowserPage.getString(366) + ' ' + DisplaySettings.percent + '%',
                    true, 100, DisplaySettings.percent);
            displayForm.append(percentGauge);
        }
        flagChoice = new ChoiceGroup(BrowserPage.getString(169), ChoiceGroup.MULTIPLE);
        flagChoice.append(BrowserPage.getString(170), null);
        flagChoice.setSelectedIndex(0, DisplaySettings.flag);
        displayForm.append(flagChoice);
        
        displayForm.addCommand(okCommand);
        displayForm.addCommand(cancelCommand);
        displayForm.setItemStateListener(this);
        displayForm.setCommandListener(this);
        
        Screens.show(displayForm);
    }

    /**
     * Called when item is changed
     * @param item changed item
     */
    public final void itemStateChanged(Item item) {
        // Only the level and size gauges get a live label; a change to the percent gauge or a
        // choice box is not handled here.
        if (((Object) item).equals(levelGauge)) {
            // Values at or below 10 are forced to 10; dragging to 4, for example, sets the gauge
            // to 10 and the label shows 10.
            if (levelGauge.getValue() <= 10) {
                levelGauge.setValue(10);
            }
            levelGauge.setLabel(BrowserPage.getString(168) + levelGauge.getValue() + BrowserPage.getString(173));
        } else if (((Object) item).equals(sizeGauge)) {
            // The size floor is 1, so a gauge moved to 0 jumps back to 1 before the label is
            // rebuilt.
            if (sizeGauge.getValue() <= 1) {
                sizeGauge.setValue(1);
            }
            sizeGauge.setLabel(BrowserPage.getString(172) + sizeGauge.getValue()
                    + ((Screens.unitMode == 1) ? BrowserPage.getString(173) : BrowserPage.getString(174)));
        }
    }

    /*
    * -------------
    * Text screen
    * -------------
    */
    
    /**
     * Show text screen
     * @param fromStart start of text
     * @param asXml show the stored source text
     */
    public final void showTextPage(boolean fromStart, boolean asXml) {
        // Without a current page and entry there is nothing to show, so no screen is built.
        if ((Screens.mainView.currentPage == null)
                || (Screens.mainView.currentPage.entry == null)) {
            return;
        }
        // Asks for a collection before the large text buffers are allocated.
        System.gc();
        Vector vector;
        StringBuffer sb;
        // create text screen instance
        TextCache.title = Screens.mainView.currentPage.entry.getTitle();
        // set the limit
        int limitTo = Screens.textLimit;
        // The screen starts empty; text is set below, and its size limit comes from
        // Screens.textLimit.
        textScreen = new TextScreen(TextCache.title,
                "",
                limitTo,
                Screens.screenLimit,
                0);

        if (!asXml) {
            // From the start, reading begins at 0 with no length limit; otherwise it begins at the
            // entry's offset, clamped to 0 or more, and reads at most limitTo. The returned pieces
            // are joined in order.
            if ((vector = Screens.readText((fromStart) ? 0
            : Math.max(Screens.mainView.currentPage.entry.offset, 0),
            Screens.mainView.currentPage.entry.source, true,
            (fromStart) ? Integer.MAX_VALUE
            : limitTo,
            null, false)) != null) {
                if (vector.size() >= 0) {
                    // construct a string
                    sb = new StringBuffer(0);
                    for (int a = 0, b = vector.size(); a < b; a++) {
                        sb.append((String) vector.elementAt(a));
                    }
                    // With markup kept and reading from the start, a text that fits the box is not
                    // truncated so the tag navigation commands below see the full page.
                    if (fromStart && Screens.keepMarkup && sb.length() <= TextScreen.maxSize) { // keep the whole text from the start of page
                    } else if (sb.length() > limitTo) {
                            // With limitTo at 2000 and 5000 characters read, for example, only the
                            // first 2000 are kept.
                            sb.setLength(limitTo);
                    }
                    try {
                        // If the screen rejects the text, both limits are cut to half of
                        // TextScreen.maxSize and saved, and the method calls itself so the retry
                        // cuts the text to the new limit; with maxSize 4096, for example, both
                        // become 2048.
                        textScreen.setString(sb.toString());
                    } catch (Throwable ttt) {
                        Screens.screenLimit = Screens.textLimit = TextScreen.maxSize >> 1;
                        BrowserPage.save();
                        showTextPage(fromStart, asXml);
                        return;
                    }
                } else {
                    return;
                }
            } else {
                return;
            }
        } else if ((TextCache.rawText != null) && (TextCache.rawText.length > textScreen.getMaxSize())) {
            // A source longer than the box shows as much as the box holds, from its start; only
            // the shown copy is cut, TextCache.rawText stays the page's whole source.
            textScreen.setString(new String(TextCache.rawText, 0, textScreen.getMaxSize()));
        } else {
            // create new string from the stored source
            if (TextCache.rawText != null) {
                textScreen.setString(new String(TextCache.rawText));
            }
        }
        
        // With the clipboard on, the copy and menu commands are added when it holds text;
        // otherwise only the back command is added.
        if (Screens.clipboardEnabled) {
            if (Clipboard.getText().length() != 0) {
                textScreen.addCommand(BrowserCanvas.copyLinkCommand);
                textScreen.addCommand(BrowserCanvas.commandMenu);
            } else {
                textScreen.addCommand(BrowserCanvas.backCommand);
            }
        }
        
        textScreen.addCommand(BrowserCanvas.backCommand3);
        
        if (asXml) {
            textScreen.addCommand(BrowserCanvas.sourceCommand);
        }
        
        // Tag navigation is added only in the case where the text may have been kept whole, that
        // is, from the start with markup kept.
        if (fromStart) {
            if (Screens.keepMarkup) {
                textScreen.addCommand(BrowserCanvas.firstTagCommand);
                textScreen.addCommand(BrowserCanvas.nextTagCommand);
                textScreen.addCommand(BrowserCanvas.prevTagCommand);
            }
        }
        
        textScreen.addCommand(BrowserCanvas.cancelCommand);
        textScreen.addCommand(BrowserCanvas.goToCommand);
        
        if (Screens.saveAllowed) {
            textScreen.addCommand(BrowserCanvas.saveCommand);
        }
        
        if (Screens.sendAllowed) {
            textScreen.addCommand(BrowserCanvas.sendCommand);
        }

        // Commands on the text screen go to the main view, not to this class.
        textScreen.setCommandListener(Screens.mainView);
        Screens.show(textScreen);
    }

    /*
     * ------------
     * Key mapping
     * ------------
     */
    
    /**
     * Show char list
     */
    public final void showCharList() {
        // Labels are built as the digit character, ": ", then the action name, optionally after
        // '#'; commandAction parses them back into a digit.
        itemList = new List(BrowserPage.getString(32), List.IMPLICIT);

        String name;
        // 48-57 - digits, keys from "24568" are skipped in the first pass
        for (int i = 48; i < 58; i++) {
            // Character codes 48 to 57 are '0' to '9'. The plain mapping is listed except for 2,
            // 4, 5, 6 and 8, and a null name also skips the digit, but an empty name is still
            // listed.
            if ("24568".indexOf(i) == -1
                    && (name = BrowserCanvas.getMenuLabel(Screens.mainView.getKeyAction(i, false))) != null) {
                itemList.append(new StringBuffer().append((char) i).append(": ").append(name).toString(), null);
            }
        }
        
        // The second pass lists every digit's hash mapping, skipping null or empty names; "#7:
        // ...", for example, maps back to digit 7 with isLastHash true.
        for (int i = 48; i < 58; i++) {
            if (((name = BrowserCanvas.getMenuLabel(Screens.mainView.getKeyAction(i, true))) != null)
                    && (name.length() != 0)) {
                itemList.append(new StringBuffer().append('#').append((char) i).append(": ").append(name).toString(), null);
            }
        }

        itemList.addCommand(okCommand);
        itemList.addCommand(cancelCommand);
        itemList.setCommandListener(this);
        Screens.show(itemList);
    }

    /**
     * Show key choosing screen
     * @param item key digit
     * @param asKey true for the hash key combination
     */
    private void showDigitList(int item, boolean asKey) {
        digitList = new List(BrowserPage.getString(148), List.EXCLUSIVE);

        int action = 0;
        String name;
        // Lists one entry per action index below keyCodes.length, skipping actions whose label is
        // null or empty.
        for (; action < BrowserCanvas.keyCodes.length; action++) {
            if (((name = BrowserCanvas.getMenuLabel(action)) == null)
                    || (name.length() == 0)) {
                continue;
            }
            digitList.append(name, null);
        }

        digitList.addCommand(backCommand);
        digitList.addCommand(homeCommand);
        // Preselects the list position equal to the digit's current action number; the key code is
        // the digit plus 48.
        digitList.setSelectedIndex((asKey) ? Screens.mainView.getKeyAction(item + 48, true)
            : Screens.mainView.getKeyAction(item + 48, false),
            true);

        digitList.setCommandListener(this);
        Screens.show(digitList);
    }

    /*
     * -------
     * Go To
     * -------
     */
    
    /**
     * Show url form
     */
    public final void showUrlBox() {
        // Prefilled as head.middle.tail only when all three parts are set, otherwise empty; input
        // is capped at 256 characters.
        urlBox = new TextBox(BrowserPage.getString(274),
                ((BrowserPage.addressHead == null) || (BrowserPage.addressMiddle == null) || (BrowserPage.addressTail == null))
                        ? ""
                        : new StringBuffer(BrowserPage.addressHead).append('.')
                        .append(BrowserPage.addressMiddle).append('.').append(BrowserPage.addressTail).toString(),
                256, 0);

        urlBox.addCommand(okCommand);
        urlBox.addCommand(cancelCommand);
        urlBox.addCommand(forwardCommand);
        urlBox.addCommand(backwardCommand);
        urlBox.setCommandListener(this);
        Screens.show(urlBox);
    }

    /** Split a dotted string into its three parts */
    private static void parseUrl(String data) {
        int a = 0;
        int b = 0;
        // Empty input clears all three parts and saves, which is the only way to unset the
        // address.
        if (data.length() == 0) {
            BrowserPage.addressHead = "";
            BrowserPage.addressMiddle = "";
            BrowserPage.addressTail = "";
            BrowserPage.saveAddress();
        } else {
            // Needs two dots: the head is before the first, the middle between the first and
            // second, and the tail is all the rest. "a.b.c.d", for example, gives "a", "b" and
            // "c.d". With fewer dots nothing changes or is saved.
            if ((a = data.indexOf('.', 0)) != -1) {
                String head = data.substring(0, a++);
                if ((b = data.indexOf('.', a)) != -1) {
                    BrowserPage.addressHead = head;
                    BrowserPage.addressMiddle = data.substring(a, b++);
                    BrowserPage.addressTail = data.substring(b);
                    BrowserPage.saveAddress();
                }
            } else {
                return;
            }
        }
        return;
    }

    /*
     * ------------
     * Color list
     * ------------
     */
    
    /**
     * Show color list
     */
    public final void showColorList() {
        colorList = new List(stripPrefix(BrowserPage.getString(319)), List.IMPLICIT);
        Image[] icons;
        // Takes the live palette array; setColor2 later writes into it by index.
        colors = BrowserCanvas.colorPalette;
        int limit = colors.length;
        icons = new Image[colors.length];
        Graphics grx;
        Image icon;
        for (int a = 0; a < limit; a++) {
            // Each entry gets a new 16 by 16 image filled with its color as the list icon.
            grx = (icon = Image.createImage(16, 16)).getGraphics();
            grx.setColor(colors[a]);
            grx.fillRect(0, 0, 16, 16);
            icons[a] = icon;
            // The label is the 1-based number, a dot and a name string; entries 0 to 36 use
            // strings 320 to 356, and later ones use string 366 plus the index, so entry 37 uses
            // 403.
            colorList.append(new StringBuffer(Integer.toString(a + 1)).append('.')
                .append((a < 37) ? BrowserPage.getString(320 + a) : BrowserPage.getString(366 + a)).toString(),
                        icons[a]);
        }

        colorList.addCommand(okCommand);
        colorList.addCommand(cancelCommand);
        colorList.addCommand(forwardCommand);
        colorList.addCommand(backwardCommand);
        colorList.addCommand(clearCommand);
        colorList.setCommandListener(this);
        // Keeps the previously edited entry selected when the list is rebuilt after an edit or
        // reload.
        if (selectedColor != -1) {
            colorList.setSelectedIndex(selectedColor, true);
        }
        Screens.show(colorList);
    }

    /**
     * Open color setting dialog
     */
    private void openColorPicker() {
        if (selectedColor != -1) {
            // Gives the picker this instance and the current value of the chosen entry.
            ColorPicker cp = new ColorPicker(this, Screens.display, colors[selectedColor]);
            Screens.show(cp);
        }
    }

    /**
     * Set new color for the selected entry
     * @param newColor new value
     */
    public final void setColor2(int newColor) {
        // Does nothing before the color list has been built. Otherwise it expects selectedColor to
        // be a valid index, as set when an entry is chosen.
        if (colors == null) {
            return;
        }
        colors[selectedColor] = newColor;
        // The same array becomes both the canvas palette and BrowserPage.colors; the caches are
        // dropped so that drawing picks up the new value. Nothing is saved here; OK saves and
        // Cancel restores.
        BrowserCanvas.colorPalette = colors;
        BrowserPage.colors = colors;
        BrowserCanvas.updateColors(BrowserCanvas.colorSlots.length);
        Screens.mainView.updateColors();
        Screens.mainView.colorCache = null;
        Screens.renderCache = null;
    }

    /**
     * Reload color form
     * @param applyDefault flag passed to the main view when reloading colors
     */
    private void reloadColors(boolean applyDefault) {
        // Called with true by OK after saving and with false by clear; the list is rebuilt
        // afterwards, so it reads the reloaded palette.
        Screens.mainView.loadSkin(applyDefault);
        Screens.mainView.colorCache = null;
        Screens.renderCache = null;
        showColorList();
    }

    /**
     * Strip prefix delimited by colon
     * @param data data string
     */
    private static String stripPrefix(String data) {
            int a;
            // Only the first colon counts: "ab:cd:ef" gives "cd:ef", and text without a colon is
            // returned unchanged.
            if ((a = data.indexOf(':')) != -1) {
                    data = data.substring(++a);
            }
            return data;
    }

    /**
     * Open image selected with {@link BrowserPage#imageIndex}
     */
    private static void openPage() {
            if (Screens.mainView.currentPage == null) {
                    return;
            }
            // The image to open is already in BrowserPage.imageIndex; this marks the current entry
            // as the requested item and hands off to Screens.perform.
            Screens.mainView.currentItem = Screens.mainView.currentPage.entry;
            Screens.pageRequested = true;
            Screens.perform(12);
    }

    /*
     * --------------
     * Image manager
     * --------------
     */
    
    /**
     * Create image list
     */
    public final void showImageList() {
        if ((Screens.mainView.currentPage == null)
                || (Screens.mainView.currentPage.entry == null)) {
            return;
        }
        try {
            Image[] icons;
            String[] alts;
            int imageCount = Screens.mainView.currentPage.entry.imageCount;
            icons = new Image[imageCount];
            alts = new String[imageCount];
            int a, f = 0;
            for (a = 0; a < imageCount; a++) {
                try {
                    Image img
                    = Screens.mainView.currentPage.entry.images[a];
                    Image ico;
                    if (img == null) {
                        continue;
                    }
                    // A tall image gets 16 as the last scaleImage argument; otherwise it gets
                    // height times 16 divided by width, so 200 wide by 100 high gives 8.
                    if (img.getHeight() > img.getWidth()) {
                        ico = BrowserCanvas.scaleImage(img, 0, 16);
                    } else {
                        ico = BrowserCanvas.scaleImage(img, 0, (img.getHeight() << 4) / img.getWidth());
                    }
                    icons[f] = ico;
                    // Missing or failing images are skipped and f packs the rest together, but
                    // each label keeps the 1-based index of the original image, so the selection
                    // can map back to it.
                    alts[f] = String.valueOf(a + 1);
                    f++;
                } catch (Exception ex) {
                }
            }
            // When no image yields an icon, no list is shown and the current screen stays.
            if (f > 0) {
                imageList = new List(BrowserPage.getString(368), List.IMPLICIT);
                for (a = 0; a < f; a++) {
                    imageList.append(alts[a], icons[a]);
                }
                imageList.addCommand(backCommand);
                imageList.setCommandListener(this);
                Screens.show(imageList);
            }
        } catch (Exception ex) {
        } catch (OutOfMemoryError memerr) {
        }
    }
    
    /**
     * Menu commands handler
     * 
     * @param c command
     * @param s screen that caused action
     */
    public final void commandAction(Command c, Displayable s) {
        // When MultiME.previewCommandAction returns true, the command is treated as handled and
        // none of this runs.
        if (!MultiME.previewCommandAction(this, c, s)) {
	        if (c == homeCommand) {
	        	goBack();
	        } else if (c == returnCommand) {
	            Screens.show(returnScreen);
	        } else if (c == okCommand) {
	            if (s == settingsForm) {
	                LoadSettings.level = levelGauge.getValue();
	                LoadSettings.mode = modeChoice.isSelected(0);
	                LoadSettings.apply(LoadSettings.mode);
	                BrowserPage.save();
	            } else if (s == displayForm) {
	                DisplaySettings.size = sizeGauge.getValue();
	                DisplaySettings.flag = flagChoice.isSelected(0);
                        if (BrowserPage.percentGaugeEnabled) {
                            DisplaySettings.percent = percentGauge.getValue();
                        }
                        DisplaySettings.apply();
	                BrowserPage.save();
	            } else if (s == urlBox) {
	                parseUrl(urlBox.getString());
	            } else if (s == itemList) {
	                BrowserPage.save();
					if (Screens.mainView != null) {
						Screens.mainView.keyPending = false;
					}
	            } else if (s == colorList) {
	                BrowserPage.saveColors();
	                reloadColors(true);
	                if (Screens.mainView.currentPage != null) {
	                    Screens.mainView.currentPage.refresh();
	                }
	            }
	            // Every OK goes back to returnScreen; the later list checks do not match OK, so
	            // nothing else happens.
	            Screens.show(returnScreen);
	        } else if (c == forwardCommand) {
	            if (s == colorList) {
	                Screens.perform(11);
	                return;
	            }
	            Screens.perform(7);
	            return;
	        } else if (c == backwardCommand) {
	            if (s == colorList) {
	                Screens.perform(10);
	                return;
	            }
	            Screens.perform(8);
	            return;
	        } else if (c == clearCommand) {
	            reloadColors(false);
	            return;
	        } else if (c == cancelCommand) {
	            if ((s == settingsForm)
	                    || (s == displayForm) || (s == itemList)) {
	                // The char list edits the key arrays directly, so Cancel restores the saved
	                // settings to undo them, as it does for the forms.
	                BrowserPage.restoreSettings();
	            } else if (s == colorList) {
	                BrowserPage.restoreColors();
	            }
	            Screens.show(returnScreen);
	            return;
	        }
	        String option = "";
	        
	        List currentList = null;
	        int slot;
	        if (s instanceof List) {
	            currentList = (List) s;
	            // With nothing selected, slot is -1 and option stays empty.
	            if ((slot = currentList.getSelectedIndex()) != -1) {
	                option = currentList.getString(slot);
	            }
	            if (c == List.SELECT_COMMAND) {
	                if (currentList == itemList) {
	                    lastIndex = slot;
	                    String select = currentList.getString(slot);
	                    // A label starting with '#' has its digit at index 1, otherwise at index
	                    // 0; subtracting 48 turns the character into 0 to 9.
	                    isLastHash = select.length() > 0
	                            && select.charAt(0) == '#';
	                    lastIndex = ((isLastHash) ? select.charAt(1)
	                            : select.charAt(0)) - 48;
	                    showDigitList(lastIndex, isLastHash);
	                    return;
	                } else if (currentList == colorList) {
	                    selectedColor = slot;
	                    openColorPicker();
	                    return;
	                } else if (currentList == imageList) {
	                    // The label holds the 1-based original image index, so "3" selects image
	                    // index 2.
	                    BrowserPage.imageIndex = (short) (Integer.parseInt(option) - 1);
	                    openPage();
	                    return;
	                }
	            } else if ((c == homeCommand) && (currentList == digitList)) {
	            	// Writes the chosen list position into the hash or plain key array for the
	            	// remembered digit, then rebuilds the char list to show the new mapping.
	            	if (lastIndex >= 0) {
	            		if (isLastHash) {
	            			BrowserCanvas.digitCodesA[lastIndex] = slot;
	            		} else {
	            			BrowserCanvas.altKeys[lastIndex] = slot;
	            		}
	            	}
	 				showCharList();
	 				return;
	            }
	        }
	        if (c == backCommand) {
	        	// The image list reference is dropped on every back command, whichever screen sent
	        	// it.
	        	imageList = null;
	            // Back from the digit list returns to the char list without storing a choice; from
	            // other screens it goes to the main view.
	            if ((currentList != null)
	                    && (currentList == digitList)) {
	                showCharList();
	            } else {
	                goBack();
	            }
	        }
        }
    }

    /**
     * Repeats the MultiME registration made by the static initializer.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("d");
    }

    public static void staticSuperCleaningRoutine() {}
}
