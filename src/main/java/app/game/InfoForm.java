/*
 * Text form whose single command depends on mode. In mode 0 a Back command returns to returnTo or,
 * when that is null, to the owner's menu. Any other mode gets an Ok command that calls the owner's
 * saveName.
 */
package app.game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class InfoForm extends Form implements CommandListener
{
    public InfoForm(ScoreMidlet owner, String title, String text,
            Displayable returnTo)
    {
        this(owner, title, text, returnTo, 0);
    }
    
    public InfoForm(ScoreMidlet owner, String title, String text,
            Displayable returnTo, int mode)
    {
        super(title);
        this.owner = owner;
        this.returnTo = returnTo;
        // A null text leaves the form empty.
        if (text != null)
            append(text);
        this.mode = mode;
        if (mode == 0)
            addCommand(new Command(backLabel, Command.BACK, 1));
        else
            addCommand(new Command(okLabel, Command.OK, 1));
        setCommandListener(this);
    }
    
    public void commandAction(Command cmd, Displayable s)
    {
        if (mode == 0)
        {
            if (returnTo == null)
                owner.showMenu();
            else
                owner.show(returnTo);
        }
        else
            owner.saveName();
    }

    private ScoreMidlet owner;
    private Displayable returnTo;
    
    /**
     * Read at construction time, so setBackLabel changes only forms built afterwards.
     */
    private static String backLabel = "Back";
    public static void setBackLabel(String label) { backLabel = label; }
    
    private static String okLabel = "Ok";
    
    private int mode;

}
