/*
 * Tests both answers to the program's close confirmation. In this JVM, each close request is
 * cancelled and the stage must stay shown. For OK, the test runs main below in a child JVM whose
 * temp directory and preferences root lie in a test folder, then inspects that folder after the
 * child ends.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import javafx.application.Platform;
import javafx.scene.control.ButtonType;
import javafx.stage.WindowEvent;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxToolkit;

/* L'uscita: Annulla tiene la finestra; OK, in un'altra JVM, cancella i file di lavoro e termina */
class ExitTest extends ViewMainTestBase {

    @Test
    void cancelKeepsTheWindowFromEsciChiudiAndTheCloseButton() throws Exception {
        start(null);
        rightClickOn(".list-view-fatture").clickOn("Chiudi");
        clickDialogButton(ButtonType.CANCEL);
        // Posted through Platform.runLater so the close request is fired on the JavaFX application
        // thread, as the title-bar close button would fire it.
        Platform.runLater(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
        clickDialogButton(ButtonType.CANCEL);
        clickOn(".buttonMenu").clickOn(".buttonExit");
        clickDialogButton(ButtonType.CANCEL);
        assertTrue(stage.isShowing());
    }

    @Test
    void okDeletesTheWorkFilesKeepsTheStyleSheetsAndEnds() throws Exception {
        File tmp = tempFolder("exit");
        File work = new File(tmp, "visualizzatore-fatture");
        work.mkdirs();
        Files.writeString(new File(work, "fattura.html").toPath(), "<html/>");
        Files.writeString(new File(work, "foglio.xsl").toPath(), "<xsl/>");
        // The child reuses this JVM's java binary and class path. Its java.io.tmpdir is tmp, so
        // its visualizzatore-fatture folder is the one prepared above.
        Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"),
                "-Djava.util.prefs.userRoot=" + new File(tmp, "prefs"), "-Djava.io.tmpdir=" + tmp,
                ExitTest.class.getName()).inheritIO().start();
        // waitFor returns false once 90 seconds pass with the child still alive, failing here
        // instead of hanging.
        assertTrue(child.waitFor(90, TimeUnit.SECONDS));
        assertEquals(0, child.exitValue());
        assertFalse(new File(work, "fattura.html").exists());
        assertTrue(new File(work, "foglio.xsl").exists());
    }

    /* Nella JVM figlia: avvia il programma, sceglie Esci e conferma con OK */
    public static void main(String[] args) throws Exception {
        settings.put("condizioniUso", "Versione1");
        settings.put("tutorial", "1");
        FxToolkit.registerPrimaryStage();
        FxToolkit.setupApplication(ViewMain.class);
        ExitTest robot = new ExitTest();
        robot.clickOn(".buttonMenu").clickOn(".buttonExit");
        robot.clickDialogButton(ButtonType.OK);
        // Status 0 can only come from the program ending the JVM during this pause; otherwise exit
        // code 3 fails the parent's assertEquals.
        Thread.sleep(30000);
        Platform.exit();
        System.exit(3);
    }
}
