/*
 * Drives the terms-of-use window through a first start and a restart: helpers find the window by
 * its two web views, read a page's text on the JavaFX thread and pick a confirm button by label
 * and position, and the test checks refusal, approval in order, the saved setting and reopening
 * from the settings popover.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxToolkit;

/* Le condizioni d'uso: al primo avvio e dal popover delle impostazioni */
class TermsTest extends ViewMainTestBase {

    private Stage termsWindow() {
        // Returns null while no showing window has exactly two web views, so callers can poll it
        // until the terms window opens or closes.
        return (Stage) Window.getWindows().stream()
                .filter(w -> w.isShowing() && w.getScene().lookup(".web-view") != null && w.getScene().getRoot().lookupAll(".web-view").size() == 2)
                .findFirst().orElse(null);
    }

    private String pageText(Node view) throws Exception {
        CompletableFuture<String> text = new CompletableFuture<>();
        // executeScript must run on the JavaFX thread, so the script is queued there and get()
        // blocks the caller until it answers; calling this from the JavaFX thread itself would
        // never return.
        javafx.application.Platform.runLater(() -> text.complete((String) ((WebView) view).getEngine().executeScript("document.body.innerText")));
        return text.get();
    }

    private Button button(Stage window, String text, int index) {
        // Index counts only buttons with that text, so index 1 is the second Approvo; get() throws
        // if there are fewer matches.
        return (Button) window.getScene().getRoot().lookupAll(".buttonConferma").stream()
                .filter(b -> ((Button) b).getText().equals(text)).skip(index).findFirst().get();
    }

    @Test
    void firstStartShowsTheTermsUntilTheyAreApproved() throws Exception {
        // An empty value, not a missing one, keeps start() from filling in the approved version.
        settings.put("condizioniUso", "");
        // start() attende la chiusura della finestra modale delle condizioni
        CompletableFuture<Void> started = CompletableFuture.runAsync(() -> {
            try {
                start(null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        waitFor(20, () -> termsWindow() != null);
        Stage terms = termsWindow();
        Object[] views = terms.getScene().getRoot().lookupAll(".web-view").toArray();
        waitFor(10, () -> pageText((Node) views[0]).contains("Condizioni d'uso") && pageText((Node) views[1]).contains("Clausole"));
        // The second Approvo starts disabled; approving the first disables that one, and the
        // second is then clicked.
        assertTrue(button(terms, "Approvo", 1).isDisabled());

        clickOn(button(terms, "Non approvo", 0));
        assertTrue(lookup("Si desidera uscire?").tryQuery().isPresent());
        // Cancelling the exit prompt leaves the setting empty and the terms window open for the
        // clicks that follow.
        clickDialogButton(ButtonType.CANCEL);
        assertEquals("", settings.get("condizioniUso", null));

        clickOn(button(terms, "Approvo", 0));
        assertTrue(button(terms, "Approvo", 0).isDisabled());
        clickOn(button(terms, "Approvo", 1));
        started.get();
        assertFalse(terms.isShowing());
        assertEquals("Versione1", settings.get("condizioniUso", null));

        // Al secondo avvio non compaiono piu', ma si riaprono dal popover delle impostazioni
        FxToolkit.cleanupApplication(app);
        FxToolkit.cleanupStages();
        start(null);
        assertEquals(null, termsWindow());
        clickOn(".buttonMenu");
        CompletableFuture.runAsync(() -> clickOn(".buttonCondizioni"));
        waitFor(10, () -> termsWindow() != null);
        clickOn(button(termsWindow(), "Approvo", 0)).clickOn(button(termsWindow(), "Approvo", 1));
        waitFor(10, () -> termsWindow() == null);
    }
}
