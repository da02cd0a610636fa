import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.Node;
import org.junit.jupiter.api.Test;

/* Il tutorial: al primo avvio, dal popover delle impostazioni e dal menu contestuale */
class TutorialTest extends ViewMainTestBase {

    private boolean shown(String text) {
        return lookup(text).tryQuery().map(Node::isVisible).orElse(false);
    }

    @Test
    void firstDisplayRunsTheStepsWithTheControlsDisabledUntilClosed() throws Exception {
        settings.put("tutorial", "");
        start(null);
        assertEquals("1", settings.get("tutorial", null));
        Node years = lookup(".tab-pane-year").query();
        assertTrue(years.isDisabled());
        assertTrue(lookup(".buttonMenu").query().isDisabled());
        waitFor(5, () -> shown("Seleziona l'anno desiderato") == false && lookup(".buttonCloseTutorial").tryQuery().isPresent()
                && lookup(n -> n instanceof javafx.scene.control.Label && ((javafx.scene.control.Label) n).getText().startsWith("Seleziona la cartella di lavoro")).tryQuery().isPresent());
        waitFor(10, () -> shown("Seleziona l'anno desiderato"));
        assertFalse(lookup(n -> n instanceof javafx.scene.control.Label && ((javafx.scene.control.Label) n).getText().startsWith("Seleziona la cartella di lavoro")).tryQuery().isPresent());

        clickOn(".buttonCloseTutorial");
        waitFor(5, () -> !years.isDisabled());
        assertFalse(shown("Seleziona l'anno desiderato"));
        assertFalse(lookup(".buttonCloseTutorial").tryQuery().isPresent());
        // Chiuso il tutorial nessun passo successivo compare piu'
        sleep(2500);
        assertFalse(shown("Seleziona il mese desiderato"));
    }

    @Test
    void settingsPopoverAndContextMenuStartTheTutorialAgain() throws Exception {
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
