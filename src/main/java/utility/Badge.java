package utility;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;

/**
 * Un testo breve (il conteggio delle fatture) mostrato sopra il controllo impostato con setControl.
 * L'aspetto viene dalle classi di stile icons-badge* aggiunte dalle celle.
 */
public class Badge extends StackPane {

    private final Label label = new Label();

    public Badge() {
        StackPane.setAlignment(label, Pos.TOP_RIGHT);
        getChildren().add(label);
    }

    public void setControl(Node control) {
        getChildren().setAll(control, label);
    }

    public void setText(String text) {
        label.setText(text);
    }
}
