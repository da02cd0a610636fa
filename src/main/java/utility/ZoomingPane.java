package utility;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.scene.transform.Scale;

/**
 * Pannello che ingrandisce o riduce il contenuto secondo zoomFactorProperty e scrive il fattore
 * nella label come "Zoom: N%". Il contenuto e' disposto sulla misura del pannello divisa per il
 * fattore e scalato dall'angolo in alto a sinistra, cosi' da coprire esattamente il pannello.
 */
public class ZoomingPane extends Pane {

    private final DoubleProperty zoomFactor = new SimpleDoubleProperty(1.0);

    private final Node content;

    public ZoomingPane(Node content, Label label) {
        this.content = content;
        Scale scale = new Scale(1.0, 1.0, 0, 0);
        content.getTransforms().add(scale);
        getChildren().add(content);
        zoomFactor.addListener((observable, oldValue, newValue) -> {
            scale.setX(newValue.doubleValue());
            scale.setY(newValue.doubleValue());
            label.setText("Zoom: " + Math.round(newValue.doubleValue() * 100) + "%");
            requestLayout();
        });
    }

    @Override
    protected void layoutChildren() {
        content.resizeRelocate(0, 0, getWidth() / zoomFactor.get(), getHeight() / zoomFactor.get());
    }

    public DoubleProperty zoomFactorProperty() {
        return zoomFactor;
    }
}
