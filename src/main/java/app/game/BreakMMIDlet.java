/*
 * Builds the game's menu screens on top of ScoreMidlet and routes their commands: a main list, a
 * level list, a settings form with three toggles, a help list with detail forms, and an about
 * alert. Every screen sends its commands to commandAction, which picks a handler by comparing the
 * source with the stored screens. Each handler first sets current, and any BACK command is then
 * sent to current after the handler returns. The main list and the icon arrays are built once,
 * lazily, in createMenu, so the other screens rely on createMenu having run first. The level,
 * settings and help screens are rebuilt on each selection.
 */
package app.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;

public final class BreakMMIDlet extends ScoreMidlet implements CommandListener, ItemStateListener
{
    private List mainMenu;
    /**
     * One icon per main menu item. Entry 0 is also used for every level entry, and entry 3 for
     * every help entry.
     */
    private Image[] menuIcons = new Image[5];
    /**
     * The screen that a BACK command returns to, applied by commandAction after the handler has
     * set it.
     */
    private Displayable current;
    
    private Form settingsForm;
    private ChoiceGroup settingsGroup;
    /**
     * Filled from frames 5 to 7 of the icon strip, in the order sound effects, vibration, music.
     */
    private Image[] settingsIcons = new Image[3];
    
    private List helpMenu;
    private Image[] helpIcons = new Image[7];

    /**
     * Highest level index offered, read from stored byte 0 and clamped at 0, so the level list
     * always has at least one entry.
     */
    public static int maxLevel;
    private List levelMenu;
    
    /**
     * startApp can run again after a pause, so this flag limits the splash to the first start.
     */
    private boolean splashShown;
    private GameScreen game;
    
    /**
     * Constructor
     */
    
    public BreakMMIDlet()
    {
        super(1);
        // Set before any InfoForm is built, so their Back commands use text 35 rather than the
        // default label.
        InfoForm.setBackLabel(ResourceLoader.getText(35));
        game = new GameScreen(this);
    }
    
    /**
     * Overrides
     */
    
    public GameCanvas createGame()
    {
        // Always the same GameScreen instance, which is why handleLevelCommand can cast the
        // result.
        return game;
    }

    public void startApp()
    {
        super.startApp();
        // Shows the splash for 2000 ms.
        if (!splashShown)
        {
            splashShown = true;
            showSplash("/splash.jpg", 2000);
        }
    }
    
    public void onReady()
    {
        // GameCanvas calls this from its splash loop when the splash first paints, so the game
        // initialises while the splash is on screen.
        game.initGame();
    }
    
    public void startNewGame()
    {
        // Marks a game in progress, so updateContinueLabel shows text 74 instead of text 75 on the
        // first item.
        setActive(true);
        game.restart();
        showGame();
    }
    
    /**
     * Shows the game screen, so the game carries on from where it was left.
     */
    public void resumeGame()
    {
        showGame();
    }

    public List createMenu()
    {
        if (mainMenu == null)
        {
            // Must run before the List is built, because the List takes menuIcons as its images.
            loadIcons();
            String[] strings = new String[5];
            for (int i = 0; i < strings.length; i++)
                strings[i] = ResourceLoader.getText(75 + i);
            mainMenu = new List(getAppProperty("MIDlet-Name"), Choice.IMPLICIT, strings, menuIcons);
            mainMenu.addCommand(new Command(ResourceLoader.getText(34), Command.EXIT, 1));
            mainMenu.setCommandListener(this);
        }
        return mainMenu;
    }
    
    private void updateContinueLabel()
    {
        // Text 75 is also what the build loop puts in slot 0 (75 + 0), so an inactive game leaves
        // the label unchanged.
        String label = isActive() ? ResourceLoader.getText(74) :
            ResourceLoader.getText(75);
        // Calls createMenu() rather than using the field, so the list exists even if showMenu
        // comes first.
        createMenu().set(0, label, menuIcons[0]);
    }
    
    public void showMenu()
    {
        updateContinueLabel();
        current = mainMenu;
        super.showMenu();
    }
    
    /**
     * Commands
     */
    
    private void loadIcons()
    {
        // The strip must hold at least 8 frames: 0 to 4 for the main menu and 5 to 7 for settings.
        // The help icons reuse the main menu's help icon.
        Sprite[] frames = ResourceLoader.loadFrames("/menuIcons.resourceJ2ME");
        for (int i = 0; i < menuIcons.length; i++)
            menuIcons[i] = frames[i].copyImage();
        for (int i = 0; i < settingsIcons.length; i++)
            settingsIcons[i] = frames[5 + i].copyImage();
        for (int i = 0; i < helpIcons.length; i++)
            helpIcons[i] = menuIcons[3];
    }
    
    private void handleMenuCommand(Command cmd)
    {
        current = mainMenu;
        // On this list the only other command is EXIT, so anything that is not a selection quits.
        if (cmd == List.SELECT_COMMAND)
        {
            switch (mainMenu.getSelectedIndex())
            {
            // Continue
            case 0:
                if (isActive())
                    resumeGame();
                else
                    startNewGame();
                break;
                
            // Level
            case 1:
                // For example, a stored byte of 2 gives three entries labelled with text 32 and
                // the numbers 1 to 3. A negative value gives a single entry.
                maxLevel = Math.max(0, loadByte(0));
                String[] menu = new String[maxLevel + 1];
                Image[] icons = new Image[maxLevel + 1];
                for (int i = 0; i <= maxLevel; i++)
                {
                    // Labels are 1-based, but the selected index stays 0-based and becomes
                    // levelIndex directly.
                    menu[i] = ResourceLoader.getText(32) + " " + (i+1);
                    icons[i] = menuIcons[0];
                }
                levelMenu = new List(ResourceLoader.getText(76),
                        Choice.IMPLICIT, menu, icons);
                levelMenu.addCommand(new Command(ResourceLoader.getText(35), Command.BACK, 1));
                levelMenu.setCommandListener(this);
                show(levelMenu);
                break;
            
            // Settings
            case 2:
                // Texts 22 to 24 must follow the same order as the indexes that itemStateChanged
                // reads (0 sfx, 1 vibra, 2 music).
                String[] options = new String[settingsIcons.length];
                for (int j = 0; j < options.length; j++)
                    options[j] = ResourceLoader.getText(22 + j);
                settingsForm = new Form(ResourceLoader.getText(77));
                settingsGroup = new ChoiceGroup("", ChoiceGroup.MULTIPLE, options, settingsIcons);
                // The checkboxes start from the current settings, so opening the form changes
                // nothing.
                settingsGroup.setSelectedIndex(0, isSfxOn());
                settingsGroup.setSelectedIndex(1, isVibraOn());
                settingsGroup.setSelectedIndex(2, isMusicOn());
                settingsForm.append(settingsGroup);
                settingsForm.addCommand(new Command(ResourceLoader.getText(35), Command.BACK, 1));
                settingsForm.setItemStateListener(this);
                settingsForm.setCommandListener(this);
                show(settingsForm);
                break;
                
            // Help
            case 3:
                // Seven topics use texts 25 to 31, and the selected index picks a case in
                // handleHelpCommand.
                String[] helpStrings = new String[helpIcons.length];
                for (int j = 0; j < helpStrings.length; j++)
                    helpStrings[j] = ResourceLoader.getText(25 + j);
                helpMenu = new List(ResourceLoader.getText(78),
                        Choice.IMPLICIT, helpStrings, helpIcons);
                helpMenu.addCommand(new Command(ResourceLoader.getText(35), Command.BACK, 1));
                helpMenu.setCommandListener(this);
                show(helpMenu);
                break;

            // About
            case 4:
                // Layout: name, text 42 with the version, vendor, a blank line, text 33, a blank
                // line, then text 49.
                StringBuffer buf = new StringBuffer();
                buf.append(getAppProperty("MIDlet-Name"));
                buf.append("\n" + ResourceLoader.getText(42) + " ");
                buf.append(getAppProperty("MIDlet-Version"));
                buf.append("\n");
                buf.append(getAppProperty("MIDlet-Vendor"));
                buf.append("\n");
                buf.append("\n");
                buf.append(ResourceLoader.getText(33));
                buf.append("\n\n");
                buf.append(ResourceLoader.getText(49));
                showAlert(ResourceLoader.getText(79), buf.toString(), null);
                break;
            }
        }
        else
            quit();
    }
    
    private void handleSettingsCommand(Command cmd)
    {
        current = mainMenu;
        // The settings form only carries a BACK command. Changes were already saved by
        // itemStateChanged.
        if (cmd.getCommandType() == Command.BACK)
            show(mainMenu);
    }
    
    public void itemStateChanged(Item item)
    {
        // All three flags are rewritten on each change, whichever item fired.
        setSfxOn(settingsGroup.isSelected(0));
        setVibraOn(settingsGroup.isSelected(1));
        setMusicOn(settingsGroup.isSelected(2));
    }
    
    private void handleLevelCommand(Command cmd)
    {
        current = mainMenu;
        if (cmd.getCommandType() == Command.BACK)
            show(mainMenu);
        else if (cmd == List.SELECT_COMMAND)
        {
            ((GameScreen) createGame()).levelIndex = levelMenu.getSelectedIndex();
            startNewGame();
        }
    }
    
    private void handleHelpCommand(Command cmd)
    {
        current = mainMenu;
        if (cmd.getCommandType() == Command.BACK)
            show(helpMenu);
        else if (cmd == List.SELECT_COMMAND)
        {
            Form info = null;
            switch (helpMenu.getSelectedIndex())
            {
            // The controls alert returns straight to helpMenu and leaves through return, so it
            // gets no Back command below.
            case 0:
                showAlert(ResourceLoader.getText(25),
                    ResourceLoader.getText(48),
                    helpMenu);
                return;
                
            case 1:
                info = new Form(ResourceLoader.getText(26));
                // Key names come from the canvas's own mapping of game actions, so the text shows
                // the device's actual keys.
                GameCanvas canvas = createGame();
                StringBuffer info_str = new StringBuffer();
                info_str.append(ResourceLoader.getText(45));
                info_str.append(canvas.getKeyName(canvas.getKeyCode(Canvas.UP)));
                info_str.append("\n\n");
                info_str.append(ResourceLoader.getText(46));
                info_str.append(canvas.getKeyName(canvas.getKeyCode(Canvas.DOWN)));
                info_str.append("\n\n");
                info_str.append(ResourceLoader.getText(43));
                info_str.append(canvas.getKeyName(canvas.getKeyCode(Canvas.LEFT)));
                info_str.append("\n\n");
                info_str.append(ResourceLoader.getText(44));
                info_str.append(canvas.getKeyName(canvas.getKeyCode(Canvas.RIGHT)));
                info_str.append("\n\n");
                info_str.append(ResourceLoader.getText(47));
                info_str.append(canvas.getKeyName(canvas.getKeyCode(Canvas.FIRE)));
                info_str.append("\n\n");
                info.append(info_str.toString());
                break;
                
            case 2:
                info = new Form(ResourceLoader.getText(27));
                // Brick sprites 11 to 15 are paired with texts 0 to 4 through i - 11.
                for (int i = 11; i <= 15; i++)
                {
                    Image img = game.brickSprites[i].copyImage();
                    info.append(new ImageItem("", img, ImageItem.LAYOUT_LEFT | ImageItem.LAYOUT_NEWLINE_AFTER, ""));
                    String what = ResourceLoader.getText(i - 11);
                    info.append(what + "\n\n");
                }
                break;
                
            case 3:
                // Main sprites 0 to 4, with texts 5 to 9.
                info = createHelpForm(28, 0, 4);
                break;

            case 4:
                info = createHelpForm(29, 5, 9);
                break;
                
            case 5:
                info = createHelpForm(30, 10, 13);
                break;
                
            case 6:
                info = createHelpForm(31, 14, 16);
                break;
            }
            // info stays null only when the selected index matches no case.
            if (info != null)
            {
                info.addCommand(new Command(ResourceLoader.getText(35), Command.BACK, 1));
                info.setCommandListener(this);
                // A detail form matches none of the sources in commandAction, so its Back is
                // handled only by the final BACK check there, which shows current, the help list.
                current = helpMenu;
                show(info);
            }
        }
    }
    
    /**
     * title is a text index, and from..to is an inclusive range of main sprite indexes, each
     * paired with text 5 + i. For example, 10 to 13 uses texts 15 to 18.
     */
    private Form createHelpForm(int title, int from, int to)
    {
        Form form = new Form(ResourceLoader.getText(title));
        for (int i = from; i <= to; i++)
        {
            Image img = game.mainSprites[i].copyImage();
            form.append(new ImageItem("", img, ImageItem.LAYOUT_LEFT | ImageItem.LAYOUT_NEWLINE_AFTER, ""));
            String what = ResourceLoader.getText(5 + i);
            form.append(what + "\n\n");
        }
        return form;
    }

    public void commandAction(Command cmd, Displayable s)
    {
        // The source screen decides the handler. InfoForms and the detail forms fall through to
        // the BACK check only.
        if (s == mainMenu)
            handleMenuCommand(cmd);
        else if (s == settingsForm)
            handleSettingsCommand(cmd);
        else if (s == levelMenu)
            handleLevelCommand(cmd);
        else if (s == helpMenu)
            handleHelpCommand(cmd);
        
        // Runs after the handler, so the current set by that handler decides where BACK lands.
        if (cmd.getCommandType() == Command.BACK)
            show(current);
    }
}
