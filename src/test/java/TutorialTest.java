/*
 * Checks that the tutorial starts on first display with the year tabs and menu button disabled,
 * shows its steps one after another and stops for good when closed, and that the settings popover
 * and the invoice list's context menu start it again.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import javafx.scene.Node;
import javafx.scene.control.Label;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/* Il tutorial: al primo avvio, dal popover delle impostazioni e dal menu contestuale */
class TutorialTest extends ViewMainTestBase {

    private boolean shown(String text) {
        // A label counts only while it is visible in a showing window and its text begins with the
        // prefix, so hidden or closed steps read as absent.
        return lookup((Node n) -> n instanceof Label && n.isVisible() && n.getScene() != null && n.getScene().getWindow().isShowing()
                && ((Label) n).getText() != null && ((Label) n).getText().startsWith(text)).tryQuery().isPresent();
    }

    /* Se un test si ferma a meta', i passi del tutorial non devono comparire nei test seguenti */
    @AfterEach
    void closeTutorial() throws Exception {
        // CloseTutorial is private and is called by reflection on the JavaFX thread; JUnit runs
        // this before the base class's own AfterEach, so app is still set.
        Method close = ViewMain.class.getDeclaredMethod("CloseTutorial");
        close.setAccessible(true);
        if (app != null) {
            interact(() -> {
                try {
                    close.invoke(app);
                } catch (ReflectiveOperationException e) {
                    // tutorial mai avviato
                }
            });
        }
    }

    @Test
    void firstDisplayRunsTheStepsWithTheControlsDisabledUntilClosed() throws Exception {
        // An empty value keeps start() from marking the tutorial as seen; the start itself then
        // stores 1.
        settings.put("tutorial", "");
        start(null);
        assertEquals("1", settings.get("tutorial", null));
        Node years = lookup(".tab-pane-year").query();
        assertTrue(years.isDisabled());
        assertTrue(lookup(".buttonMenu").query().isDisabled());
        assertTrue(lookup(".buttonCloseTutorial").tryQuery().isPresent());
        waitFor(5, () -> shown("Seleziona la cartella di lavoro"));
        // Steps follow one another: the second appears only after the first, which then
        // disappears.
        assertFalse(shown("Seleziona l'anno desiderato"));
        waitFor(10, () -> shown("Seleziona l'anno desiderato"));
        waitFor(5, () -> !shown("Seleziona la cartella di lavoro"));

        clickOn(".buttonCloseTutorial");
        waitFor(5, () -> !years.isDisabled());
        waitFor(5, () -> !shown("Seleziona l'anno desiderato"));
        assertFalse(lookup(".buttonCloseTutorial").tryQuery().isPresent());
        // Chiuso il tutorial nessun passo successivo compare piu'
        sleep(2500);
        assertFalse(shown("Seleziona il mese desiderato"));
    }

    @Test
    void settingsPopoverAndContextMenuStartTheTutorialAgain() throws Exception {
        // With the default settings the tutorial counts as seen, so here it starts only from the
        // popover button or the context menu entry.
        start(null);
        Node years = lookup(".tab-pane-year").query();
        clickOn(".buttonMenu").clickOn(".buttonTutorial");
        assertTrue(years.isDisabled());
        clickOn(".buttonCloseTutorial");
        assertFalse(years.isDisabled());

        rightClickOn(".list-view-fatture").clickOn("Visualizza tutorial");
        assertTrue(years.isDisabled());
        clickOn(".buttonCloseTutorial");
        assertFalse(years.isDisabled());
    }
}
