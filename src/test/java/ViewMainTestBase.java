import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterEach;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Avvia ViewMain come il programma (costruttore senza argomenti e start) con le impostazioni salvate
 * di un utente che ha gia' approvato le condizioni e visto il tutorial, salvo che il test le cambi.
 */
abstract class ViewMainTestBase extends FxRobot {

    static final Preferences settings = Preferences.userRoot().node("settings");

    static {
        new File(System.getProperty("java.io.tmpdir")).mkdirs();
    }

    ViewMain app;
    Stage stage;

    /* Avvia la finestra sulla cartella di lavoro data (null: nessuna cartella) */
    void start(File folder) throws Exception {
        if (settings.get("condizioniUso", null) == null) {
            settings.put("condizioniUso", "Versione1");
        }
        if (settings.get("tutorial", null) == null) {
            settings.put("tutorial", "1");
        }
        if (folder != null) {
            settings.put("directoryDefault", folder.getAbsolutePath());
        }
        // Una finestra nuova a ogni avvio, come nel programma: sulla finestra principale di TestFX
        // resterebbero i gestori di eventi delle istanze avviate dai test precedenti
        FxToolkit.registerPrimaryStage();
        stage = FxToolkit.registerStage(Stage::new);
        app = (ViewMain) FxToolkit.setupApplication(ViewMain.class);
        // Senza window manager la finestra non prende da sola il focus della tastiera
        interact(stage::requestFocus);
    }

    /* Attende che la condizione diventi vera sul thread JavaFX */
    void waitFor(long seconds, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        WaitForAsyncUtils.waitFor(seconds, TimeUnit.SECONDS, condition);
        WaitForAsyncUtils.waitForFxEvents();
    }

    static File tempFolder(String prefix) throws Exception {
        return Files.createTempDirectory(prefix).toFile();
    }

    /* Preme un pulsante della finestra di dialogo aperta (OK, Annulla...), qualunque sia la lingua */
    void clickDialogButton(javafx.scene.control.ButtonType type) throws Exception {
        waitFor(10, () -> lookup(".dialog-pane").tryQuery().isPresent());
        javafx.scene.control.DialogPane pane = lookup(".dialog-pane").queryAs(javafx.scene.control.DialogPane.class);
        clickOn(pane.lookupButton(type));
        // Senza window manager la finestra principale non riprende da sola il focus
        if (stage != null && stage.isShowing()) {
            interact(stage::requestFocus);
        }
    }

    /* Le righe che la finta xdg-open dei test (src/test/bin) ha ricevuto */
    static java.util.List<String> xdgOpened() throws Exception {
        File log = new File(System.getenv("XDG_OPEN_LOG"));
        return log.exists() ? Files.readAllLines(log.toPath()) : java.util.List.of();
    }

    @AfterEach
    void stopApplication() throws Exception {
        if (app != null) {
            FxToolkit.cleanupApplication(app);
        }
        FxToolkit.cleanupStages();
        settings.clear();
    }
}
