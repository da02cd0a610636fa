import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;
import entities.Invoice;
import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListCell;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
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

    /* Le finestre aperte durante il test, anche gli avvisi che si chiudono da soli dopo 2,5 secondi,
       a volte prima che start() ritorni */
    final List<Window> finestre = new CopyOnWriteArrayList<>();
    final ListChangeListener<Window> registro = c -> {
        while (c.next()) {
            finestre.addAll(c.getAddedSubList());
        }
    };

    @BeforeEach
    void registraFinestre() throws Exception {
        FxToolkit.registerPrimaryStage();
        interact(() -> Window.getWindows().addListener(registro));
    }

    /* I testi delle etichette delle finestre aperte durante il test */
    List<String> avvisi() {
        return finestre.stream().filter(w -> w.getScene() != null).flatMap(w -> w.getScene().getRoot().lookupAll(".label").stream())
                .map(n -> ((Labeled) n).getText()).collect(Collectors.toList());
    }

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

    /* Seleziona la riga della fattura e attende che l'anteprima mostri il suo cedente prestatore */
    void mostra(Invoice fattura) throws Exception {
        clickOn(lookup(".list-view-fatture .list-cell").match((ListCell<Invoice> c) -> c.getItem() == fattura).<Node>query());
        WebView anteprima = lookup(".web-view-custom").query();
        waitFor(10, () -> WaitForAsyncUtils.asyncFx(() -> String.valueOf(anteprima.getEngine()
                .executeScript("document.body ? document.body.innerText : ''"))).get().contains(fattura.getCedentePrestatore()));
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
    static List<String> xdgOpened() throws Exception {
        File log = new File(System.getenv("XDG_OPEN_LOG"));
        return log.exists() ? Files.readAllLines(log.toPath()) : List.of();
    }

    @AfterEach
    void stopApplication() throws Exception {
        interact(() -> Window.getWindows().removeListener(registro));
        if (app != null) {
            FxToolkit.cleanupApplication(app);
        }
        FxToolkit.cleanupStages();
        settings.clear();
    }
}
