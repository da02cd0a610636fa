package utility;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;

/**
 * Pannello che ingrandisce o riduce il contenuto secondo zoomFactorProperty e scrive il fattore
 * nella label come "Zoom: N%".
 */
public class ZoomingPane extends ScrollPane {

    private final DoubleProperty zoomFactor = new SimpleDoubleProperty(1.0);

    public ZoomingPane(Node content, Label label) {
        setContent(new Group(content));
        setFitToWidth(true);
        setFitToHeight(true);
        zoomFactor.addListener((observable, oldValue, newValue) -> {
            content.setScaleX(newValue.doubleValue());
            content.setScaleY(newValue.doubleValue());
            label.setText("Zoom: " + Math.round(newValue.doubleValue() * 100) + "%");
        });
    }

    public DoubleProperty zoomFactorProperty() {
        return zoomFactor;
    }
}
