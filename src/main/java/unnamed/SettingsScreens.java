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

public final class SettingsScreens implements CommandListener, ItemStateListener {
	/** Screen to return to */
	public Displayable returnScreen;
    
    private Command homeCommand = new Command(AppConfig.getString(149), Command.BACK, 0);
    private Command backCommand = new Command(AppConfig.getString(151), Command.BACK, 0);
    private Command returnCommand = new Command(AppConfig.getString(153), Command.BACK, 0);
    private Command okCommand = new Command(AppConfig.getString(154), Command.OK, 1);
    private Command cancelCommand = new Command(AppConfig.getString(155), Command.BACK, 0);
    private Command forwardCommand = new Command(AppConfig.getString(277), Command.ITEM, 1);
    private Command backwardCommand = new Command(AppConfig.getString(278), Command.ITEM, 1);
    private Command clearCommand = new Command(AppConfig.getString(363), Command.ITEM, 1);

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
        App.show(App.mainView);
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
        settingsForm = new Form(AppConfig.getString(167));

        levelGauge = new Gauge(AppConfig.getString(168) + LoadSettings.level + AppConfig.getString(173), true,
                180, LoadSettings.level);
        settingsForm.append(levelGauge);

        modeChoice = new ChoiceGroup(AppConfig.getString(169), ChoiceGroup.MULTIPLE);
        modeChoice.append(AppConfig.getString(170), null);
        modeChoice.setSelectedIndex(0, LoadSettings.mode);
        settingsForm.append(modeChoice);

        settingsForm.addCommand(okCommand);
        settingsForm.addCommand(cancelCommand);
        settingsForm.setItemStateListener(this);
        settingsForm.setCommandListener(this);

        App.show(settingsForm);
    }

    /**
     * Show display form
     */
    public final void showDisplayForm() {
        displayForm = new Form(stripPrefix(AppConfig.getString(171)));
        
        sizeGauge = new Gauge(AppConfig.getString(172) + ' ' + DisplaySettings.size
                + ((App.unitMode == 1) ? AppConfig.getString(173) : AppConfig.getString(174)),
                true, 60, DisplaySettings.size);
        displayForm.append(sizeGauge);
        
        if (AppConfig.percentGaugeEnabled) {
            percentGauge = new Gauge(AppConfig.getString(366) + ' ' + DisplaySettings.percent + '%',
                    true, 100, DisplaySettings.percent);
            displayForm.append(percentGauge);
        }
        flagChoice = new ChoiceGroup(AppConfig.getString(169), ChoiceGroup.MULTIPLE);
        flagChoice.append(AppConfig.getString(170), null);
        flagChoice.setSelectedIndex(0, DisplaySettings.flag);
        displayForm.append(flagChoice);
        
        displayForm.addCommand(okCommand);
        displayForm.addCommand(cancelCommand);
        displayForm.setItemStateListener(this);
        displayForm.setCommandListener(this);
        
        App.show(displayForm);
    }

    /**
     * Called when item is changed
     * @param item changed item
     */
    public final void itemStateChanged(Item item) {
        if (((Object) item).equals(levelGauge)) {
            // The level gauge never stays below 10 and the label is rebuilt to show the current
            // value.
            if (levelGauge.getValue() <= 10) {
                levelGauge.setValue(10);
            }
            levelGauge.setLabel(AppConfig.getString(168) + levelGauge.getValue() + AppConfig.getString(173));
        } else if (((Object) item).equals(sizeGauge)) {
            // The size gauge never stays below 1.
            if (sizeGauge.getValue() <= 1) {
                sizeGauge.setValue(1);
            }
            sizeGauge.setLabel(AppConfig.getString(172) + sizeGauge.getValue()
                    + ((App.unitMode == 1) ? AppConfig.getString(173) : AppConfig.getString(174)));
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
        // Without a loaded page there is nothing to show, so no screen is built.
        if ((App.mainView.loader == null)
                || (App.mainView.loader.page == null)) {
            return;
        }
        // Collects garbage before building a possibly large text buffer.
        System.gc();
        Vector vector;
        StringBuffer sb;
        // create text screen instance
        TextCache.title = App.mainView.loader.page.getTitle();
        // set the limit
        int limitTo = App.textLimit;
        textScreen = new TextScreen(TextCache.title,
                "",
                limitTo,
                App.screenLimit,
                0);

        if (!asXml) {
            // From the start the whole page is read with no cap; otherwise reading begins at the
            // page offset (never below 0) and stops at limitTo.
            if ((vector = App.readText((fromStart) ? 0
            : Math.max(App.mainView.loader.page.offset, 0),
            App.mainView.loader.page.source, true,
            (fromStart) ? Integer.MAX_VALUE
            : limitTo,
            null, false)) != null) {
                if (vector.size() >= 0) {
                    // construct a string
                    sb = new StringBuffer(0);
                    for (int a = 0, b = vector.size(); a < b; a++) {
                        sb.append((String) vector.elementAt(a));
                    }
                    // With markup kept and reading from the start, the text is not truncated so
                    // the tag navigation commands below see the full page.
                    if (fromStart && App.keepMarkup) { // keep the whole text from the start of page
                    } else if (sb.length() > limitTo) {
                            sb.setLength(limitTo);
                    }
                    try {
                        textScreen.setString(sb.toString());
                    } catch (Throwable ttt) {
                        // If setString fails on an oversized text, both limits drop to half of
                        // TextScreen.maxSize, are saved, and the screen is rebuilt once with the
                        // smaller limit; the retry returns so no commands are added twice.
                        App.screenLimit = App.textLimit = TextScreen.maxSize >> 1;
                        AppConfig.save();
                        showTextPage(fromStart, asXml);
                        return;
                    }
                } else {
                    return;
                }
            } else {
                return;
            }
        } else {
            // create new string from the stored source
            if (TextCache.rawText != null) {
                textScreen.setString(new String(TextCache.rawText));
            }
        }
        
        if (App.clipboardEnabled) {
            if (Clipboard.getText().length() != 0) {
                textScreen.addCommand(Controls.pasteCommand);
                textScreen.addCommand(Controls.clearClipboardCommand);
            } else {
                textScreen.addCommand(Controls.copyCommand);
            }
        }
        
        textScreen.addCommand(Controls.closeCommand);
        
        if (asXml) {
            textScreen.addCommand(Controls.sourceCommand);
        }
        
        if (fromStart) {
            if (App.keepMarkup) {
                textScreen.addCommand(Controls.firstTagCommand);
                textScreen.addCommand(Controls.nextTagCommand);
                textScreen.addCommand(Controls.prevTagCommand);
            }
        }
        
        textScreen.addCommand(Controls.findCommand);
        textScreen.addCommand(Controls.gotoCommand);
        
        if (App.saveAllowed) {
            textScreen.addCommand(Controls.saveCommand);
        }
        
        if (App.sendAllowed) {
            textScreen.addCommand(Controls.sendCommand);
        }

        textScreen.setCommandListener(App.mainView);
        App.show(textScreen);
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
        itemList = new List(AppConfig.getString(32), List.IMPLICIT);

        String name;
        // 48-57 - digits, keys from "24568" are skipped in the first pass
        for (int i = 48; i < 58; i++) {
            // Digits 2, 4, 5, 6 and 8 are left out of the plain pass; the hash pass below lists
            // every digit that has a non-empty action name.
            if ("24568".indexOf(i) == -1
                    && (name = Controls.getActionName(App.mainView.getKeyAction(i, false))) != null) {
                itemList.append(new StringBuffer().append((char) i).append(": ").append(name).toString(), null);
            }
        }
        
        for (int i = 48; i < 58; i++) {
            if (((name = Controls.getActionName(App.mainView.getKeyAction(i, true))) != null)
                    && (name.length() != 0)) {
                itemList.append(new StringBuffer().append('#').append((char) i).append(": ").append(name).toString(), null);
            }
        }

        itemList.addCommand(okCommand);
        itemList.addCommand(cancelCommand);
        itemList.setCommandListener(this);
        App.show(itemList);
    }

    /**
     * Show key choosing screen
     * @param item key digit
     * @param asKey true for the hash key combination
     */
    private void showDigitList(int item, boolean asKey) {
        digitList = new List(AppConfig.getString(148), List.EXCLUSIVE);

        int action = 0;
        String name;
        for (; action < Controls.actions.length; action++) {
            if (((name = Controls.getActionName(action)) == null)
                    || (name.length() == 0)) {
                continue;
            }
            digitList.append(name, null);
        }

        digitList.addCommand(backCommand);
        digitList.addCommand(homeCommand);
        // The stored action number is used directly as the list index, so this matches only while
        // every action up to it has a non-empty name; entries with empty names are skipped when
        // the list is filled.
        digitList.setSelectedIndex((asKey) ? App.mainView.getKeyAction(item + 48, true)
            : App.mainView.getKeyAction(item + 48, false),
            true);

        digitList.setCommandListener(this);
        App.show(digitList);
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
        // The field shows the stored parts joined by dots, or stays empty if any part is null;
        // input is capped at 256 characters.
        urlBox = new TextBox(AppConfig.getString(274),
                ((AppConfig.addressHead == null) || (AppConfig.addressMiddle == null) || (AppConfig.addressTail == null))
                        ? ""
                        : new StringBuffer(AppConfig.addressHead).append('.')
                        .append(AppConfig.addressMiddle).append('.').append(AppConfig.addressTail).toString(),
                256, 0);

        urlBox.addCommand(okCommand);
        urlBox.addCommand(cancelCommand);
        urlBox.addCommand(forwardCommand);
        urlBox.addCommand(backwardCommand);
        urlBox.setCommandListener(this);
        App.show(urlBox);
    }

    /** Split a dotted string into its three parts */
    private static void parseUrl(String data) {
        int a = 0;
        int b = 0;
        // An empty entry clears all three parts and saves them; text with only one dot, or none,
        // is not saved.
        if (data.length() == 0) {
            AppConfig.addressHead = "";
            AppConfig.addressMiddle = "";
            AppConfig.addressTail = "";
            AppConfig.saveAddress();
        } else {
            // The first dot ends the head, the second ends the middle and the rest, dots included,
            // is the tail, e.g. "a.b.c.d" gives "a", "b" and "c.d".
            if ((a = data.indexOf('.', 0)) != -1) {
                AppConfig.addressHead = data.substring(0, a++);
                if ((b = data.indexOf('.', a)) != -1) {
                    AppConfig.addressMiddle = data.substring(a, b++);
                    AppConfig.addressTail = data.substring(b);
                    AppConfig.saveAddress();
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
        colorList = new List(stripPrefix(AppConfig.getString(319)), List.IMPLICIT);
        Image[] icons;
        colors = Controls.colors;
        int limit = colors.length;
        icons = new Image[colors.length];
        Graphics grx;
        Image icon;
        for (int a = 0; a < limit; a++) {
            grx = (icon = Image.createImage(16, 16)).getGraphics();
            grx.setColor(colors[a]);
            grx.fillRect(0, 0, 16, 16);
            icons[a] = icon;
            // Labels are "<n>.<name>"; names for the first 37 colors come from strings 320 onward,
            // later ones from 366 + a.
            colorList.append(new StringBuffer(Integer.toString(a + 1)).append('.')
                .append((a < 37) ? AppConfig.getString(320 + a) : AppConfig.getString(366 + a)).toString(),
                        icons[a]);
        }

        colorList.addCommand(okCommand);
        colorList.addCommand(cancelCommand);
        colorList.addCommand(forwardCommand);
        colorList.addCommand(backwardCommand);
        colorList.addCommand(clearCommand);
        colorList.setCommandListener(this);
        // Restores the highlight on the entry edited last when the list is rebuilt after the
        // picker.
        if (selectedColor != -1) {
            colorList.setSelectedIndex(selectedColor, true);
        }
        App.show(colorList);
    }

    /**
     * Open color setting dialog
     */
    private void openColorPicker() {
        if (selectedColor != -1) {
            ColorPicker cp = new ColorPicker(this, App.display, colors[selectedColor]);
            App.show(cp);
        }
    }

    /**
     * Set new color for the selected entry
     * @param newColor new value
     */
    public final void setColor2(int newColor) {
        if (colors == null) {
            return;
        }
        // selectedColor is set before the picker opens; openColorPicker does nothing while it is
        // -1.
        colors[selectedColor] = newColor;
        Controls.colors = colors;
        AppConfig.colors = colors;
        Controls.updateColors(Controls.colorSlots.length);
        App.mainView.updateColors();
        // Both caches are dropped so the next paint uses the new colors.
        App.mainView.colorCache = null;
        App.mainView.renderCache = null;
    }

    /**
     * Reload color form
     * @param applyDefault flag passed to the main view when reloading colors
     */
    private void reloadColors(boolean applyDefault) {
        App.mainView.loadColors(applyDefault);
        App.mainView.colorCache = null;
        App.mainView.renderCache = null;
        showColorList();
    }

    /**
     * Strip prefix delimited by colon
     * @param data data string
     */
    private static String stripPrefix(String data) {
            int a;
            // Keeps only the text after the first colon; a string without a colon is returned
            // unchanged.
            if ((a = data.indexOf(':')) != -1) {
                    data = data.substring(++a);
            }
            return data;
    }

    /**
     * Open image selected with {@link AppConfig#imageIndex}
     */
    private static void openPage() {
            // The current page is taken from the loader, then action 12 is run with the page
            // request flag set.
            if (App.mainView.loader == null) {
                    return;
            }
            App.mainView.currentPage = App.mainView.loader.page;
            App.pageRequested = true;
            App.perform(12);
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
        if ((App.mainView.loader == null)
                || (App.mainView.loader.page == null)) {
            return;
        }
        try {
            Image[] icons;
            String[] alts;
            int imageCount = App.mainView.loader.page.imageCount;
            icons = new Image[imageCount];
            alts = new String[imageCount];
            int a, f = 0;
            for (a = 0; a < imageCount; a++) {
                try {
                    Image img
                    = App.mainView.loader.page.images[a];
                    Image ico;
                    if (img == null) {
                        continue;
                    }
                    if (img.getHeight() > img.getWidth()) {
                        // Portrait images get a fixed height of 16.
                        ico = Controls.scaleImage(img, 0, 16);
                    } else {
                        // Landscape images are scaled to a height in proportion to a 16-pixel
                        // width, e.g. a 64x32 image gives (32 << 4) / 64 = 8.
                        ico = Controls.scaleImage(img, 0, (img.getHeight() << 4) / img.getWidth());
                    }
                    // Icons are packed by f so null or failing images leave no gap; the label
                    // keeps the image's 1-based index so the selection maps back to it.
                    icons[f] = ico;
                    alts[f] = String.valueOf(a + 1);
                    f++;
                } catch (Exception ex) {
                }
            }
            if (f > 0) {
                imageList = new List(AppConfig.getString(368), List.IMPLICIT);
                for (a = 0; a < f; a++) {
                    imageList.append(alts[a], icons[a]);
                }
                imageList.addCommand(backCommand);
                imageList.setCommandListener(this);
                App.show(imageList);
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
        // MultiME gets the first chance to handle the command; local handling runs only when it
        // returns false.
        if (!MultiME.previewCommandAction(this, c, s)) {
	        if (c == homeCommand) {
	        	goBack();
	        } else if (c == returnCommand) {
	            App.show(returnScreen);
	        } else if (c == okCommand) {
	            if (s == settingsForm) {
	                LoadSettings.level = levelGauge.getValue();
	                LoadSettings.mode = modeChoice.isSelected(0);
	                LoadSettings.apply(LoadSettings.mode);
	                AppConfig.save();
	            } else if (s == displayForm) {
	                DisplaySettings.size = sizeGauge.getValue();
	                DisplaySettings.flag = flagChoice.isSelected(0);
                        if (AppConfig.percentGaugeEnabled) {
                            DisplaySettings.percent = percentGauge.getValue();
                        }
                        DisplaySettings.apply();
	                AppConfig.save();
	            } else if (s == urlBox) {
	                parseUrl(urlBox.getString());
	            } else if (s == itemList) {
	                AppConfig.save();
					if (App.mainView != null) {
						App.mainView.keyPending = false;
					}
	            } else if (s == colorList) {
	                AppConfig.saveColors();
	                // After saving, colors are reloaded with the default flag and the list is
	                // rebuilt before returning.
	                reloadColors(true);
	                if (App.mainView.loader != null) {
	                    App.mainView.loader.refresh();
	                }
	            }
	            // Every OK path, whichever screen it came from, ends on returnScreen.
	            App.show(returnScreen);
	        } else if (c == forwardCommand) {
	            // On the color list forward and backward run actions 11 and 10; on other screens,
	            // such as the address box, they run 7 and 8.
	            if (s == colorList) {
	                App.perform(11);
	                return;
	            }
	            App.perform(7);
	            return;
	        } else if (c == backwardCommand) {
	            if (s == colorList) {
	                App.perform(10);
	                return;
	            }
	            App.perform(8);
	            return;
	        } else if (c == clearCommand) {
	            // Reloads colors with the flag false and rebuilds the list without leaving it.
	            reloadColors(false);
	            return;
	        } else if (c == cancelCommand) {
	            if ((s == settingsForm)
	                    || (s == displayForm) || (s == itemList)) {
	                // Cancel restores the stored settings, undoing key map edits made directly in
	                // Controls from the digit list.
	                AppConfig.restoreSettings();
	            } else if (s == colorList) {
	                AppConfig.restoreColors();
	            }
	            App.show(returnScreen);
	            return;
	        }
	        String option = "";
	        
	        List currentList = null;
	        int slot;
	        if (s instanceof List) {
	            currentList = (List) s;
	            if ((slot = currentList.getSelectedIndex()) != -1) {
	                option = currentList.getString(slot);
	            }
	            if (c == List.SELECT_COMMAND) {
	                if (currentList == itemList) {
	                    lastIndex = slot;
	                    String select = currentList.getString(slot);
	                    isLastHash = select.length() > 0
	                            && select.charAt(0) == '#';
	                    // The list entry text is "<digit>: name" or "#<digit>: name"; subtracting
	                    // 48 turns the ASCII digit back into 0-9, which indexes keyMap or
	                    // hashKeyMap.
	                    lastIndex = ((isLastHash) ? select.charAt(1)
	                            : select.charAt(0)) - 48;
	                    showDigitList(lastIndex, isLastHash);
	                    return;
	                } else if (currentList == colorList) {
	                    selectedColor = slot;
	                    openColorPicker();
	                    return;
	                } else if (currentList == imageList) {
	                    // The label is the 1-based image number written above, so subtracting 1
	                    // restores the page image index.
	                    AppConfig.imageIndex = (short) (Integer.parseInt(option) - 1);
	                    openPage();
	                    return;
	                }
	            } else if ((c == homeCommand) && (currentList == digitList)) {
	            	if (lastIndex >= 0) {
	            		if (isLastHash) {
	            			// The selected index of the digit list is stored as the action for the
	            			// key picked earlier; lastIndex stays -1 until a char list entry has
	            			// been chosen.
	            			Controls.hashKeyMap[lastIndex] = slot;
	            		} else {
	            			Controls.keyMap[lastIndex] = slot;
	            		}
	            	}
	 				showCharList();
	 				return;
	            }
	        }
	        if (c == backCommand) {
	        	// The image list reference is dropped on every back command; from the digit list
	        	// back returns to the char list, otherwise to the main view.
	        	imageList = null;
	            if ((currentList != null)
	                    && (currentList == digitList)) {
	                showCharList();
	            } else {
	                goBack();
	            }
	        }
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("d");
    }

    public static void staticSuperCleaningRoutine() {}
}
