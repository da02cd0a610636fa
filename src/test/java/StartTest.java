import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.control.Slider;
import javafx.scene.control.TabPane;
import org.junit.jupiter.api.Test;

class StartTest extends ViewMainTestBase {

    @Test
    void startShowsTheMaximizedMainWindow() throws Exception {
        start(null);
        assertTrue(stage.isShowing());
        assertTrue(stage.isMaximized());
        TabPane months = lookup(".tab-pane-month").queryAs(TabPane.class);
        assertEquals(13, months.getTabs().size());
        assertEquals("Tutti i mesi", months.getTabs().get(0).getText());
        assertEquals("Gennaio", months.getTabs().get(1).getText().substring(0, 1).toUpperCase() + months.getTabs().get(1).getText().substring(1));
        lookup(".buttonMenu").queryButton();
        lookup("Zoom: 100%").queryLabeled();
        assertEquals(1.0, lookup(".slider").queryAs(Slider.class).getValue());
    }
}
