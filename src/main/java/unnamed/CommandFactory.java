/*
 * Hands out one shared Command per index and creates each on first use, so screens can compare the
 * commands they receive with ==. The labels come from Labels, Util and LoginForm.
 */
package unnamed;

import javax.microedition.lcdui.Command;

/**
 * The command table: one Command object per index, so commands can be compared with ==.
 * 1 Back, 2 Exit, 3 Cancel, 4 OK, 5 Exit, 6 Login, 7 Select, 12 Upgrade, 13 Menu.
 */
public final class CommandFactory {
    /**
     * Indexes 0 to 13 pass the range check, but 0 and 8 to 11 have no command and are rejected by
     * build.
     */
    private static final Command[] commands = new Command[14];

    private CommandFactory() {
    }

    public static synchronized Command create(int index) {
        if (index < 0 || index >= commands.length) {
            throw new IllegalArgumentException("command " + index);
        }
        // Creation is lazy. Because create is synchronized, two threads asking for the same index
        // get the same object.
        if (commands[index] == null) {
            commands[index] = build(index);
        }
        return commands[index];
    }

    public static Command command(int index) {
        return create(index);
    }

    private static Command build(int index) {
        switch (index) {
            case 1:
                return new Command(Labels.back, Command.BACK, 1);
            case 2:
                return new Command(Labels.exit, Command.EXIT, 1);
            case 3:
                return new Command(Labels.cancel, Command.CANCEL, 1);
            case 4:
                return new Command(Util.okLabel, Command.OK, 1);
            case 5:
                // Index 5 repeats Exit with priority 2. It is a separate object from index 2, so
                // == tells the two apart.
                return new Command(Labels.exit, Command.EXIT, 2);
            case 6:
                return new Command(LoginForm.loginLabel, Command.SCREEN, 1);
            case 7:
                return new Command(Labels.select, Command.OK, 1);
            case 12:
                return new Command(Labels.UPGRADE, Command.SCREEN, 1);
            case 13:
                return new Command(Labels.MENU, Command.SCREEN, 2);
            default:
                throw new IllegalArgumentException("command " + index);
        }
    }
}
