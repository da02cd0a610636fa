/*
 * Checks the main window as it is at start, the settings popover with its rows and the links it
 * hands to the desktop, the legend, the reset of stored settings after confirmation, and the
 * context menu of the invoice list. Every test starts the application with no folder and works
 * through the UI, the base class's settings node and its record of URIs passed to the desktop.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.TabPane;
import javafx.scene.input.MouseButton;
import javafx.stage.Window;
import org.junit.jupiter.api.Test;

/* La finestra principale e il popover delle impostazioni */
class StartTest extends ViewMainTestBase {

    @Test
    void startShowsTheMaximizedMainWindow() throws Exception {
        start(null);
        assertTrue(stage.isShowing());
        assertTrue(stage.isMaximized());
        TabPane months = lookup(".tab-pane-month").queryAs(TabPane.class);
        // Tab names are read from each tab's Label graphic, not from the tab text.
        List<String> names = months.getTabs().stream().map(t -> ((Label) t.getGraphic()).getText()).collect(Collectors.toList());
        assertEquals(13, names.size());
        assertEquals("Tutti i mesi", names.get(0));
        assertEquals("Gennaio", names.get(1));
        assertEquals("Dicembre", names.get(12));
        assertEquals(1, lookup(".tab-pane-year").queryAll().size());
        assertTrue(lookup(".list-view-fatture").tryQuery().isPresent());
        // Two lists share this style class, and both must be present.
        assertEquals(2, lookup(".list-view-cedente-prestatore-cessionario-committente").queryAll().size());
        assertEquals(1.0, lookup(".slider").queryAs(Slider.class).getValue());
        assertTrue(lookup("Zoom: 100%").tryQuery().isPresent());
        assertTrue(lookup(".buttonMenu").query().isVisible());
    }

    @Test
    void settingsPopoverShowsItsRowsAndAboutHandsTheLinksToTheDesktop() throws Exception {
        start(null);
        clickOn(".buttonMenu");
        for (String row : new String[] {"Visualizza il tutorial", "Legenda", "Contattaci", "Condizioni d'uso", "Informazioni", "Esci"}) {
            assertTrue(lookup(row).tryQuery().isPresent(), row);
        }

        clickOn(".buttonContact");
        waitFor(5, () -> xdgOpened().contains("mailto:info@contatti.example?subject=Richiesta%20informazioni"));

        clickOn(".buttonAbout");
        // The version label is found by its " 1.0.0" ending. String.valueOf turns a null text into
        // "null", so labels without text are skipped instead of throwing.
        assertTrue(lookup((Node n) -> n instanceof Labeled && String.valueOf(((Labeled) n).getText()).endsWith(" 1.0.0")).tryQuery().isPresent());
        clickOn("info@exampleorg.example");
        clickOn("http://www.exampleorg.example");
        // Both About links must be recorded; the mail link carries the same encoded subject as the
        // contact button.
        waitFor(5, () -> xdgOpened().contains("mailto:info@exampleorg.example?subject=Richiesta%20informazioni")
                && xdgOpened().contains("http://www.exampleorg.example"));
    }

    @Test
    void legendShowsTheIconsMeaning() throws Exception {
        start(null);
        clickOn(".buttonMenu").clickOn(".buttonGuide");
        assertTrue(lookup("Numero").tryQuery().isPresent());
    }

    @Test
    void resetRemovesTheStoredKeysOnlyAfterConfirmation() throws Exception {
        start(null);
        for (String key : new String[] {"directoryDefault", "styleSheetsDefaulPath", "styleSheetsDefaulName", "optMessageMoreFiles"}) {
            settings.put(key, "x");
        }
        rightClickOn(".list-view-fatture").clickOn("Resetta impostazioni di default");
        clickDialogButton(ButtonType.CANCEL);
        assertEquals("x", settings.get("directoryDefault", null));
        rightClickOn(".list-view-fatture").clickOn("Resetta impostazioni di default");
        clickDialogButton(ButtonType.OK);
        for (String key : new String[] {"directoryDefault", "styleSheetsDefaulPath", "styleSheetsDefaulName", "optMessageMoreFiles"}) {
            assertNull(settings.get(key, null), key);
        }
        // condizioniUso is not in the reset list, so it must survive the reset.
        assertEquals("Versione1", settings.get("condizioniUso", null));
    }

    @Test
    void rightClickOpensTheContextMenuWithItsFourEntries() throws Exception {
        start(null);
        rightClickOn(".list-view-fatture");
        ContextMenu menu = (ContextMenu) Window.getWindows().stream().filter(w -> w instanceof ContextMenu && w.isShowing()).findFirst().get();
        // Entries with null text are dropped, leaving only the four labelled items in menu order.
        List<String> items = menu.getItems().stream().map(MenuItem::getText).filter(t -> t != null).collect(Collectors.toList());
        assertEquals(List.of("Informazioni", "Visualizza tutorial", "Resetta impostazioni di default", "Chiudi"), items);
        clickOn("Informazioni");
        assertTrue(lookup((Node n) -> n instanceof Labeled && String.valueOf(((Labeled) n).getText()).endsWith(" 1.0.0")).tryQuery().isPresent());
    }
}
