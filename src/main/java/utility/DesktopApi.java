/*
 * Opens a file, web address or mail address with the system's handler and reports whether the
 * request was issued. On Linux each request goes to xdg-open; elsewhere the matching
 * java.awt.Desktop action runs only where supported.
 */
package utility;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;

/**
 * Apre file e indirizzi con il programma del sistema: xdg-open su Linux, java.awt.Desktop altrove.
 */
public class DesktopApi {

    public enum EnumOS {
        linux, macos, solaris, unknown, windows
    }

    public static EnumOS getOs() {
        // The first matching substring wins, in this order; any name matching none gives unknown.
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("win")) {
            return EnumOS.windows;
        } else if (os.contains("mac")) {
            return EnumOS.macos;
        } else if (os.contains("solaris") || os.contains("sunos")) {
            return EnumOS.solaris;
        } else if (os.contains("linux") || os.contains("unix")) {
            return EnumOS.linux;
        }
        return EnumOS.unknown;
    }

    public static boolean open(File file) {
        return run(file.getAbsolutePath(), Desktop.Action.OPEN, () -> Desktop.getDesktop().open(file));
    }

    public static boolean browse(URI uri) {
        return run(uri.toString(), Desktop.Action.BROWSE, () -> Desktop.getDesktop().browse(uri));
    }

    public static boolean openMail(URI uri) {
        return run(uri.toString(), Desktop.Action.MAIL, () -> Desktop.getDesktop().mail(uri));
    }

    private interface DesktopCall {
        void call() throws IOException;
    }

    /**
     * On Linux the action and call are ignored and only the string is passed to xdg-open. True
     * means the process started or the Desktop call returned, not that a program opened the
     * target; an IOException gives false.
     */
    private static boolean run(String what, Desktop.Action action, DesktopCall call) {
        try {
            if (getOs() == EnumOS.linux) {
                new ProcessBuilder("xdg-open", what).start();
                return true;
            }
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(action)) {
                call.call();
                return true;
            }
        } catch (IOException e) {
            return false;
        }
        return false;
    }
}
