import entities.Attachments;
import entities.Invoice;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import javafx.application.Application;
import javafx.collections.FXCollections;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;
import javafx.util.Callback;

import utility.Badge;
import utility.Functions;

/**
 * Main window with three lists: cedenti prestatori, cessionari committenti and invoices. mainStage
 * is the owner of the folder chooser used when exporting attachments.
 */
public class ViewMain extends Application {
    // Colori
    private Color colAzzurroScuro = Color.rgb(12, 132, 186);

    private Functions myFunctions;
    /**
     * Pattern for invoice dates in the cells: two-digit day and month, four-digit year.
     * SimpleDateFormat keeps state between calls, so this shared instance must stay on one thread.
     * In the cells it runs on the JavaFX application thread.
     */
    private SimpleDateFormat formatDate = new SimpleDateFormat("dd/MM/yyyy");
    private ListView<Invoice> listViewCedentePrestatore = new ListView<Invoice>();
    private ListView<Invoice> listViewCessionarioCommittente = new ListView<Invoice>();
    private ListView<Invoice> listViewFatture = new ListView<Invoice>();
    /**
     * Final, so BuildListView always works on the same list object. It is sorted in place by
     * invoice date.
     */
    private final List<Invoice> listFatture = new ArrayList<Invoice>();
    /**
     * All three are reassigned each time BuildListView runs.
     */
    private FilteredList<Invoice> listFilterCedentePrestatore, listFilterCessionarioCommittente, listFilterFatture;
    private File directory;
    private Stage mainStage = new Stage();

    // Costruisco le tre listview (cedenti prestatori, cessionari committenti, fatture) con filtri e celle
    private void BuildListView() {
        // Raggruppo le fatture per partita IVA del cedente prestatore
        Map<String, List<Invoice>> mapListCedentiPrestatori = listFatture.stream()
                .collect(Collectors.groupingBy(Invoice::getPivaCedentePrestatore));

        // Genero lista filtrata dei cedenti prestatori
        List<Invoice> tmpList = new ArrayList<>(mapListCedentiPrestatori.size());
        // The aggregate row is added only when there are invoices. Its key "0" is the marker the
        // cell renderer checks to count every invoice and to use the "all" icon and styles instead
        // of a single party's.
        if (listFatture.size() > 0)
            tmpList.add(new Invoice("0", " • Tutti i Cedenti Prestatori • ", "", "", "", new Date(), "", "",
                    "", 0, false, false, "", "", new ArrayList<Attachments>()));
        // groupingBy returns a hash map with no useful order, hence the sort below. The first
        // invoice of each group stands for the party, and a group is left out when that invoice
        // has an empty name.
        for (Map.Entry<String, List<Invoice>> entry : mapListCedentiPrestatori.entrySet()) {
            if (!entry.getValue().get(0).getCedentePrestatore().isEmpty()) {
                tmpList.add(entry.getValue().get(0));
            }
        }
        // Ordino per cedenti prestatoridal nome crescente
        Comparator<Invoice> comparatorInvoice_byDescrizione = new Comparator<Invoice>() {
            public int compare(Invoice o1, Invoice o2) {
                return o1.getCedentePrestatore().compareToIgnoreCase(o2.getCedentePrestatore());
            }
        };
        // The aggregate row is sorted together with the others. Its leading space puts it ahead of
        // names that start with a letter or digit.
        Collections.sort(tmpList, comparatorInvoice_byDescrizione);

        // Creo lista filtrata e setto contenuto della listview cedenti prestatori
        listFilterCedentePrestatore = new FilteredList<>(FXCollections.observableList(tmpList), invoice -> true);
        listViewCedentePrestatore.setItems(listFilterCedentePrestatore);

        // Cell Factory listview cedenti prestatori
        listViewCedentePrestatore.setCellFactory(new Callback<ListView<Invoice>, ListCell<Invoice>>() {
            @Override
            public ListCell<Invoice> call(ListView<Invoice> param) {
                // Each call makes a new cell, and the list view reuses it for many rows.
                ListCell<Invoice> cell = new ListCell<Invoice>() {
                    @Override
                    protected void updateItem(Invoice item, boolean empty) {
                        super.updateItem(item, empty);
                        // Cells are reused while scrolling. Clearing the graphic for a null item
                        // stops an emptied cell from showing the row it held before.
                        if (item != null) {
                            // Creo lista filtrata
                            final FilteredList<Invoice> filteredData = new FilteredList<>(
                                    FXCollections.observableList(listFatture), invoice -> true);
                            // Every render builds a new filtered view over listFatture to count
                            // the matching invoices. The count reflects the list at render time,
                            // and each update scans all invoices. The aggregate row keeps the
                            // pass-all predicate.
                            if (!item.getPivaCedentePrestatore().equals("0")) {
                                // Applico il filtro
                                filteredData.setPredicate(
                                        s -> s.getPivaCedentePrestatore().equals(item.getPivaCedentePrestatore()));
                            }

                            // Definisco Hbox cedente prestatore
                            HBox hboxCedentePrestatore = new HBox();
                            hboxCedentePrestatore.setSpacing(5);
                            hboxCedentePrestatore.setAlignment(Pos.CENTER_LEFT);

                            // Definisco Hbox per icona Cedente Prestatore e badge
                            HBox hboxIconBadge = new HBox();
                            hboxIconBadge.setSpacing(5);

                            // Immagine cedente prestatore
                            ImageView iconCedentePrestatore = new ImageView(
                                    new Image(getClass().getResource("/res/user.png").toString()));
                            if (item.getPivaCedentePrestatore().equals("0"))
                                iconCedentePrestatore
                                        .setImage(new Image(getClass().getResource("/res/userAll.png").toString()));

                            // Badge
                            Badge badge = new Badge();
                            // Imposto come controllo l'immagine
                            badge.setControl(iconCedentePrestatore);
                            // Scelgo lo stile in base alle migliaia del valore
                            if (item.getPivaCedentePrestatore().equals("0")) {
                                // The badge class follows the number of digits in the count: up to
                                // 999 uses the base class, 1000 to 9999 the "large" one and 10000
                                // or more the "xlarge" one. For example, 1000 invoices picks
                                // "icons-badge-all-large".
                                if (filteredData.size() < 1000)
                                    badge.getStyleClass().add("icons-badge-all");
                                else if (filteredData.size() <= 9999)
                                    badge.getStyleClass().add("icons-badge-all-large");
                                else
                                    badge.getStyleClass().add("icons-badge-all-xlarge");
                            } else {
                                if (filteredData.size() < 1000)
                                    badge.getStyleClass().add("icons-badge");
                                else if (filteredData.size() <= 9999)
                                    badge.getStyleClass().add("icons-badge-large");
                                else
                                    badge.getStyleClass().add("icons-badge-xlarge");
                            }
                            // Imposto il valore del testo
                            badge.setText(String.valueOf(filteredData.size()));

                            // Aggiungo il badge se la dimensione del numero di fatture è > 0
                            if (filteredData.size() > 0)
                                hboxIconBadge.getChildren().add(badge);

                            // Label cedente prestatore
                            Label labelCedentePrestatore = new Label(item.getCedentePrestatore());

                            // Formattazione tutti i clienti
                            if (item.getPivaCedentePrestatore().equals("0")) {
                                labelCedentePrestatore.getStyleClass().add("labelUsers");
                                labelCedentePrestatore.setTextAlignment(TextAlignment.CENTER);
                            }

                            // Aggiungo elementi all'Hbox
                            hboxCedentePrestatore.getChildren().addAll(iconCedentePrestatore, hboxIconBadge,
                                    labelCedentePrestatore);
                            // Only the graphic is set. The name appears through the label inside
                            // it, not through the cell's own text.
                            setGraphic(hboxCedentePrestatore);
                        } else {
                            setGraphic(null);
                        }
                    }
                };
                return cell;
            }
        });

        // Raggruppo le fatture per partita IVA / codice fiscale del cessionario committente
        Map<String, List<Invoice>> mapListCessionariCommitenti = listFatture.stream()
                .collect(Collectors.groupingBy(Invoice::getPivaCFCessionarioCommittente));

        // Genero lista filtrata dei cessionari committenti
        List<Invoice> tmpListCessionariCommitenti = new ArrayList<>(mapListCessionariCommitenti.size());
        // Same aggregate row for this list. Here "0" goes in the third constructor argument, the
        // one read back by getPivaCFCessionarioCommittente.
        if (listFatture.size() > 0)
            tmpListCessionariCommitenti.add(new Invoice("", "", "0", " • Tutti i Cessionari Committenti • ", "",
                    new Date(), "", "", "", 0, false, false, "", "", new ArrayList<Attachments>()));
        // As for the cedenti prestatori, the first invoice of each group stands for the party and
        // groups whose first invoice has an empty name are left out.
        for (Map.Entry<String, List<Invoice>> entry : mapListCessionariCommitenti.entrySet()) {
            if (!entry.getValue().get(0).getCessionarioCommittente().isEmpty()) {
                tmpListCessionariCommitenti.add(entry.getValue().get(0));
            }
        }
        // Ordino per cessionari committenti dal nome crescente
        Comparator<Invoice> comparatorInvoice_byDescrizioneCommittente = new Comparator<Invoice>() {
            public int compare(Invoice o1, Invoice o2) {
                return o1.getCessionarioCommittente().compareToIgnoreCase(o2.getCessionarioCommittente());
            }
        };
        Collections.sort(tmpListCessionariCommitenti, comparatorInvoice_byDescrizioneCommittente);

        // Creo lista filtrata e setto contenuto della listview cessionari committenti
        listFilterCessionarioCommittente = new FilteredList<>(
                FXCollections.observableList(tmpListCessionariCommitenti), invoice -> true);
        listViewCessionarioCommittente.setItems(listFilterCessionarioCommittente);

        // Cell Factory listview cessionari committenti
        listViewCessionarioCommittente.setCellFactory(new Callback<ListView<Invoice>, ListCell<Invoice>>() {
            @Override
            public ListCell<Invoice> call(ListView<Invoice> param) {
                ListCell<Invoice> cell = new ListCell<Invoice>() {
                    @Override
                    protected void updateItem(Invoice item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item != null) {
                            // Creo lista filtrata
                            final FilteredList<Invoice> filteredData = new FilteredList<>(
                                    FXCollections.observableList(listFatture), invoice -> true);
                            // As in the other list, the count is recomputed over all invoices on
                            // each render, and the aggregate row counts everything.
                            if (!item.getPivaCFCessionarioCommittente().equals("0")) {
                                // Applico il filtro
                                filteredData.setPredicate(s -> s.getPivaCFCessionarioCommittente()
                                        .equals(item.getPivaCFCessionarioCommittente()));
                            }

                            // Definisco Hbox cessionario committente
                            HBox hboxCessionarioCommitente = new HBox();
                            hboxCessionarioCommitente.setSpacing(5);
                            hboxCessionarioCommitente.setAlignment(Pos.CENTER_LEFT);

                            // Definisco Hbox per icona Cessionario Committente e badge
                            HBox hboxIconBadge = new HBox();
                            hboxIconBadge.setSpacing(5);

                            // Immagine cessionario committente
                            ImageView iconCessionarioCommitente = new ImageView(
                                    new Image(getClass().getResource("/res/user.png").toString()));
                            if (item.getPivaCFCessionarioCommittente().equals("0"))
                                iconCessionarioCommitente
                                        .setImage(new Image(getClass().getResource("/res/userAll.png").toString()));

                            // Badge
                            Badge badge = new Badge();
                            // Imposto come controllo l'immagine
                            badge.setControl(iconCessionarioCommitente);
                            // Scelgo lo stile in base alle migliaia del valore
                            if (item.getPivaCFCessionarioCommittente().equals("0")) {
                                // Same thresholds as the cedenti prestatori list: up to 999, 1000
                                // to 9999, and 10000 or more.
                                if (filteredData.size() < 1000)
                                    badge.getStyleClass().add("icons-badge-all");
                                else if (filteredData.size() <= 9999)
                                    badge.getStyleClass().add("icons-badge-all-large");
                                else
                                    badge.getStyleClass().add("icons-badge-all-xlarge");
                            } else {
                                if (filteredData.size() < 1000)
                                    badge.getStyleClass().add("icons-badge");
                                else if (filteredData.size() <= 9999)
                                    badge.getStyleClass().add("icons-badge-large");
                                else
                                    badge.getStyleClass().add("icons-badge-xlarge");
                            }
                            // Imposto il valore del testo
                            badge.setText(String.valueOf(filteredData.size()));

                            // Aggiungo il badge se la dimensione del numero di fatture è > 0
                            if (filteredData.size() > 0)
                                hboxIconBadge.getChildren().add(badge);

                            // Label cessionario committente
                            Label labelCessionarioCommittente = new Label(item.getCessionarioCommittente());

                            // Formattazione tutti i clienti
                            if (item.getPivaCFCessionarioCommittente().equals("0")) {
                                labelCessionarioCommittente.getStyleClass().add("labelUsers");
                                labelCessionarioCommittente.setTextAlignment(TextAlignment.CENTER);
                            }

                            // Aggiungo elementi all'Hbox
                            hboxCessionarioCommitente.getChildren().addAll(iconCessionarioCommitente, hboxIconBadge,
                                    labelCessionarioCommittente);
                            setGraphic(hboxCessionarioCommitente);
                        } else {
                            setGraphic(null);
                        }
                    }
                };
                return cell;
            }
        });

        // Ordino lista delle fatture per data crescente
        Comparator<Invoice> comparatorInvoice_byData = new Comparator<Invoice>() {
            public int compare(Invoice o1, Invoice o2) {
                return o1.getDataFattura().compareTo(o2.getDataFattura());
            }
        };
        // Sorting happens after both groupings, so each party row's representative invoice is the
        // first of its group in the list's earlier order, not the earliest by date. The sort works
        // in place on listFatture, which also backs the per-cell count filters and the invoice
        // list view.
        Collections.sort(listFatture, comparatorInvoice_byData);

        // Creo lista filtrata e setto contenuto della listview fatture
        listFilterFatture = new FilteredList<>(FXCollections.observableList(listFatture));
        listViewFatture.setItems(listFilterFatture);

        // Cell Factory listview fatture
        listViewFatture.setCellFactory(new Callback<ListView<Invoice>, ListCell<Invoice>>() {
            @Override
            public ListCell<Invoice> call(ListView<Invoice> param) {
                ListCell<Invoice> cell = new ListCell<Invoice>() {
                    @Override
                    protected void updateItem(Invoice item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item != null) {
                            // Mouse clicked event
                            setOnMouseClicked(new EventHandler<MouseEvent>() {
                                @Override
                                public void handle(MouseEvent event) {
                                    if (event.getClickCount() > 1) {
                                        Apri(item.getPathXML());
                                    }
                                }
                            });

                            // Definisco GridPane fatture
                            GridPane gridFattura = new GridPane();
                            gridFattura.setPadding(new Insets(5, 5, 5, 0));

                            // Definisco Vbox fattura
                            VBox vboxFattura = new VBox();
                            vboxFattura.setSpacing(5);
                            vboxFattura.setAlignment(Pos.CENTER);

                            // Definisco Hbox fatture
                            HBox hboxFatture = new HBox();
                            hboxFatture.setAlignment(Pos.CENTER);

                            // Definisco VBox lotto
                            VBox vboxLotto = new VBox();
                            vboxLotto.setSpacing(5);
                            vboxLotto.setAlignment(Pos.CENTER);

                            // Definisco VBox contatto
                            VBox vboxContatto = new VBox();
                            vboxContatto.setSpacing(5);
                            vboxContatto.setAlignment(Pos.CENTER);

                            // ----------------- // Y = 0 // -----------------//

                            // Hbox lotto
                            HBox hboxLotto = new HBox();
                            hboxLotto.setSpacing(10);
                            hboxLotto.setAlignment(Pos.CENTER_LEFT);
                            // Paths without a leading slash resolve against this class's package.
                            // With the class in the default package they point to the same place
                            // as "/res/...", and this stops holding if the class is moved into a
                            // package.
                            ImageView imgLotto = new ImageView(
                                    new Image(getClass().getResource("res/lotto.png").toString()));
                            Button button = new Button();
                            button.setGraphic(imgLotto);
                            button.setStyle("-fx-background-color: transparent;");
                            // The tooltip shows the batch number followed by the fixed text.
                            button.setTooltip(new Tooltip("Documento " + String.valueOf((item.getNumeroLotto() + " del lotto di fatture"))));
                            // An invisible button still takes its space in the layout, so the
                            // first column keeps the same width whether or not the batch icon is
                            // shown.
                            button.setVisible(item.getShowLotto());
                            hboxLotto.getChildren().add(button);
                            GridPane.setMargin(hboxLotto, new Insets(0, 0, 5, 5));
                            gridFattura.add(hboxLotto, 0, 0);

                            // Hbox numero
                            HBox hboxNumero = new HBox();
                            hboxNumero.setSpacing(10);
                            hboxNumero.setAlignment(Pos.CENTER_LEFT);
                            Text tValueNumero = new Text(item.getNumero());
                            tValueNumero.setStyle("-fx-font-family: Arial; -fx-font-size: 9pt");
                            tValueNumero.setWrappingWidth(50);
                            ImageView imgNumero = new ImageView(
                                    new Image(getClass().getResource("res/numero.png").toString()));
                            // When the flag is set, the alternate icon replaces the plain one.
                            if (item.getShowAssosoftware())
                                imgNumero = new ImageView(
                                        new Image(getClass().getResource("res/numero_assosoftware.png").toString()));
                            hboxNumero.getChildren().addAll(imgNumero, tValueNumero);
                            GridPane.setMargin(hboxNumero, new Insets(0, 0, 5, 5));
                            gridFattura.add(hboxNumero, 1, 0);

                            // Hbox data fattura
                            HBox hboxData = new HBox();
                            hboxData.setSpacing(10);
                            hboxData.setAlignment(Pos.CENTER_LEFT);
                            Text tValueDataFattura = new Text(formatDate.format(item.getDataFattura()));
                            tValueDataFattura.setStyle("-fx-font-weight: bold; -fx-font-family: Arial; -fx-font-size: 9pt");
                            ImageView imgDataFattura = new ImageView(
                                    new Image(getClass().getResource("res/data.png").toString()));
                            hboxData.getChildren().addAll(imgDataFattura, tValueDataFattura);
                            GridPane.setMargin(hboxData, new Insets(0, 0, 5, 5));
                            gridFattura.add(hboxData, 2, 0);

                            // Hbox tipoDoc
                            HBox hboxTipoDoc = new HBox();
                            hboxTipoDoc.setSpacing(3);
                            hboxTipoDoc.setAlignment(Pos.CENTER_LEFT);
                            Text tValueTipoDocumento = new Text(item.getTipoDocumento());
                            tValueTipoDocumento.setFill(colAzzurroScuro);
                            tValueTipoDocumento.setStyle("-fx-font-weight: bold; -fx-font-family: Arial; -fx-font-size: 9pt");

                            Button buttonDoc = new Button();
                            buttonDoc.setStyle("-fx-background-color: transparent;" +
                                    "-fx-pref-width: 24.0;" +
                                    "-fx-pref-height: 24.0;");

                            ImageView imgDoc = new ImageView(
                                    new Image(getClass().getResource("res/doc.png").toString()));
                            ImageView imgDocSign = new ImageView(
                                    new Image(getClass().getResource("res/docSign.png").toString()));
                            ImageView imgDocMark = new ImageView(
                                    new Image(getClass().getResource("res/docMark.png").toString()));

                            // The signed icon wins when the file ends in ".p7m" or the certificate
                            // flag is set, even if the name also matches ".tsd". The extension
                            // checks ignore case. Plain documents get no tooltip.
                            if (item.getPathOriginale().toLowerCase().endsWith(".p7m") || item.getIsX509Certificate()) {
                                buttonDoc.setGraphic(imgDocSign);
                                buttonDoc.setTooltip(new Tooltip("Documento firmato digitalmente"));
                            } else if (item.getPathOriginale().toLowerCase().endsWith(".tsd")) {
                                buttonDoc.setGraphic(imgDocMark);
                                buttonDoc.setTooltip(new Tooltip("Documento marcato temporalmente"));
                            } else {
                                buttonDoc.setGraphic(imgDoc);
                            }

                            hboxTipoDoc.getChildren().addAll(buttonDoc, tValueTipoDocumento);
                            GridPane.setMargin(hboxTipoDoc, new Insets(0, 0, 5, 5));
                            gridFattura.add(hboxTipoDoc, 3, 0);

                            // ----------------- // Y = 1 // -----------------//

                            // Hbox PEC
                            HBox hboxPEC = new HBox();
                            hboxPEC.setSpacing(10);
                            hboxPEC.setAlignment(Pos.CENTER_LEFT);
                            ImageView imgPEC = new ImageView(
                                    new Image(getClass().getResource("res/pec.png").toString()));
                            Button buttonPEC = new Button();
                            buttonPEC.setGraphic(imgPEC);
                            buttonPEC.setStyle("-fx-background-color: transparent;");
                            buttonPEC.setTooltip(new Tooltip("La fattura proviene da una mail PEC"));
                            // Hidden rather than left out, so the row below keeps the same layout
                            // for every invoice.
                            buttonPEC.setVisible(item.getShowMail());
                            hboxPEC.getChildren().add(buttonPEC);
                            GridPane.setMargin(hboxPEC, new Insets(0, 0, 0, 5));
                            gridFattura.add(hboxPEC, 0, 1);

                            // Hbox cessionario committente
                            HBox hboxCessionarioCommittente = new HBox();
                            hboxCessionarioCommittente.setSpacing(10);
                            hboxCessionarioCommittente.setAlignment(Pos.CENTER_LEFT);
                            // An empty name is shown as "Non impostato" rather than left blank.
                            Text tValueCessionarioCommittente = new Text(item.getCessionarioCommittente().isEmpty()
                                    ? "Non impostato"
                                    : item.getCessionarioCommittente());
                            tValueCessionarioCommittente.setFill(colAzzurroScuro);
                            tValueCessionarioCommittente.setStyle(
                                    "-fx-font-style: italic; -fx-font-family: Arial; -fx-font-size: 8pt");
                            tValueCessionarioCommittente.setWrappingWidth(80);
                            ImageView imgCessionarioCommittente = new ImageView(
                                    new Image(getClass().getResource("res/cessionarioCommittente.png").toString()));
                            hboxCessionarioCommittente.getChildren().addAll(imgCessionarioCommittente,
                                    tValueCessionarioCommittente);
                            GridPane.setMargin(hboxCessionarioCommittente, new Insets(0, 0, 0, 5));
                            gridFattura.add(hboxCessionarioCommittente, 1, 1);

                            // Hbox allegati
                            if (item.getAttachments().size() > 0) {
                                HBox hboxAllegati = new HBox();
                                hboxAllegati.setSpacing(10);
                                hboxAllegati.setAlignment(Pos.CENTER_LEFT);
                                ImageView imgAllegati = new ImageView(
                                        new Image(getClass().getResource("res/attach.png").toString()));
                                Text tValueAllegati = new Text(
                                        "N° allegati: (" + String.valueOf(item.getAttachments().size()) + ")");
                                tValueAllegati.setStyle("-fx-font-family: Arial; -fx-font-size: 9pt");

                                // Download button
                                Button buttonDownload = new Button();
                                ImageView imgDownload = new ImageView(
                                        new Image(getClass().getResource("res/download.png").toString()));
                                buttonDownload.setGraphic(imgDownload);
                                buttonDownload.getStyleClass().add("buttonCustom");
                                buttonDownload.setTooltip(new Tooltip("Esporta allegati..."));
                                buttonDownload.setCursor(Cursor.HAND);
                                buttonDownload.setOnAction(new EventHandler<ActionEvent>() {
                                    @Override
                                    public void handle(ActionEvent e) {
                                        // Creo una file chooser
                                        DirectoryChooser fileChooser = new DirectoryChooser();
                                        fileChooser.setTitle("Seleziona cartella");
                                        // Mostro la finestra di selezione della cartella
                                        directory = fileChooser.showDialog(mainStage);
                                        // Se il percorso esiste, proseguo l'esportazione
                                        if (directory != null) {
                                            // Cancelling the chooser leaves directory null, and
                                            // then nothing is exported or notified. The chosen
                                            // folder stays in the field after the handler ends.
                                            if (directory.exists()) {
                                                // Variabili per gestire l'esportazione
                                                int errorExport = 0;
                                                int numEsportati = 0;
                                                // Ciclo e decodifico (da base64) gli allegati della fattura
                                                for (Attachments attach : item.getAttachments()) {
                                                    // A null attachment, or one without a name, is
                                                    // counted as an error and not written. Every
                                                    // attachment ends up in exactly one of the two
                                                    // counters.
                                                    if (attach != null) {
                                                        if (attach.getNome() != null) {
                                                            String nomeNormalizzato = myFunctions
                                                                    .NormalizzaNomeFile(attach.getNome());
                                                            try (FileOutputStream fos = new FileOutputStream(
                                                                    (directory + "\\" + nomeNormalizzato)
                                                                            .replace("\\", "//"))) {
                                                                // The MIME decoder skips line breaks and other
                                                                // characters outside the Base64 alphabet, so
                                                                // line-wrapped attachment data decodes as one block.
                                                                fos.write(Base64.getMimeDecoder()
                                                                        .decode(attach.getAttachment()));
                                                                // Counted only after the whole decoded content has
                                                                // been written.
                                                                numEsportati += 1;
                                                            } catch (IOException ex) {
                                                                // Assegno un nome univoco
                                                                nomeNormalizzato = "allegato_"
                                                                        + Integer.toString(attach.hashCode());
                                                                // Se il formato non è nullo lo aggiungo al nome
                                                                if (attach.getFormato() != null)
                                                                    nomeNormalizzato += "." + attach.getFormato();
                                                                // Scrivo il documento
                                                                try (FileOutputStream fos = new FileOutputStream(
                                                                        (directory + "\\" + nomeNormalizzato).replace("\\",
                                                                                "//"))) {
                                                                    // This second attempt runs only after the first
                                                                    // write failed with an IOException. It uses a name
                                                                    // made of "allegato_", the attachment's hash code
                                                                    // and, when present, its format as extension. The
                                                                    // attachment counts as an error only if this write
                                                                    // fails too.
                                                                    fos.write(Base64.getMimeDecoder()
                                                                            .decode(attach.getAttachment()));
                                                                    numEsportati += 1;
                                                                } catch (IOException ex2) {
                                                                    // Aggiorno contatore errori
                                                                    errorExport += 1;
                                                                }
                                                            }
                                                        } else
                                                            // Aggiorno contatore errori
                                                            errorExport += 1;
                                                    } else {
                                                        // Aggiorno contatore errori
                                                        errorExport += 1;
                                                    }
                                                }

                                                // Informo l'utente dell'esito
                                                if (errorExport > 0)
                                                    myFunctions.notifier("Attenzione",
                                                            "Esportazione avvenuta con errori!\nVerificare il documento o il path di destinazione",
                                                            Alert.AlertType.WARNING, 3000);
                                                else {
                                                    // Each attachment adds to exactly one counter, and
                                                    // this button exists only when there is at least one
                                                    // attachment. So with no errors numEsportati equals
                                                    // the attachment count and is at least 1, and the
                                                    // singular message covers exactly one export.
                                                    if (numEsportati > 1)
                                                        myFunctions.notifier("Esportazione",
                                                                String.valueOf(numEsportati)
                                                                        + " allegati esportati correttamente!",
                                                                Alert.AlertType.NONE, 3000);
                                                    else
                                                        myFunctions.notifier("Esportazione",
                                                                "1 allegato esportato correttamente!",
                                                                Alert.AlertType.NONE, 3000);
                                                }
                                            }
                                        }
                                    }
                                });

                                // Preview button
                                Button buttonDownload2 = new Button();
                                ImageView imgDownload2 = new ImageView(
                                        new Image(getClass().getResource("res/preview.png").toString()));
                                buttonDownload2.setGraphic(imgDownload2);
                                buttonDownload2.getStyleClass().add("buttonCustom");
                                buttonDownload2.setTooltip(new Tooltip("Anteprima allegati..."));
                                buttonDownload2.setCursor(Cursor.HAND);
                                buttonDownload2.setOnAction(new EventHandler<ActionEvent>() {
                                    @Override
                                    public void handle(ActionEvent e) {
                                        ShowAllegati(item);
                                    }
                                });

                                // Aggiungo elementi all'Hbox
                                hboxAllegati.getChildren().addAll(imgAllegati, tValueAllegati, buttonDownload,
                                        buttonDownload2);

                                GridPane.setMargin(hboxAllegati, new Insets(0, 0, 0, 5));
                                gridFattura.add(hboxAllegati, 2, 1);

                                // Label causale
                                if (!item.getCausale().isEmpty()) {
                                    // Hbox causale
                                    HBox hboxCausale = new HBox();
                                    hboxCausale.setSpacing(5);
                                    hboxCausale.setAlignment(Pos.CENTER_LEFT);
                                    Text tValueCausale = new Text();
                                    // Long descriptions are cut to 67 characters plus "...", so
                                    // the shown text is at most 70 characters. For example, a
                                    // 100-character description shows its first 67, and the full
                                    // text stays in the button's tooltip.
                                    if (item.getCausale().length() > 70)
                                        tValueCausale.setText(item.getCausale().substring(0, 67) + "...");
                                    else
                                        tValueCausale.setText(item.getCausale());
                                    tValueCausale.setStyle("-fx-font-style: italic; -fx-font-family: Arial; -fx-font-size: 9pt");
                                    Button buttonCausale = new Button();
                                    ImageView imgCausale = new ImageView(
                                            new Image(getClass().getResource("res/causale.png").toString()));
                                    buttonCausale.setGraphic(imgCausale);
                                    buttonCausale.setStyle("-fx-background-color: transparent;");
                                    buttonCausale.setTooltip(new Tooltip(item.getCausale()));
                                    hboxCausale.getChildren().addAll(buttonCausale, tValueCausale);
                                    GridPane.setMargin(hboxCausale, new Insets(0, 0, 0, 5));
                                    gridFattura.add(hboxCausale, 3, 1);
                                }
                            } else {
                                // Label causale
                                if (!item.getCausale().isEmpty()) {
                                    // Hbox causale
                                    HBox hboxCausale = new HBox();
                                    hboxCausale.setSpacing(5);
                                    hboxCausale.setAlignment(Pos.CENTER_LEFT);
                                    Text tValueCausale = new Text();
                                    if (item.getCausale().length() > 70)
                                        tValueCausale.setText(item.getCausale().substring(0, 67) + "...");
                                    else
                                        tValueCausale.setText(item.getCausale());
                                    tValueCausale.setStyle("-fx-font-style: italic; -fx-font-family: Arial; -fx-font-size: 9pt");
                                    Button buttonCausale = new Button();
                                    ImageView imgCausale = new ImageView(
                                            new Image(getClass().getResource("res/causale.png").toString()));
                                    buttonCausale.setGraphic(imgCausale);
                                    buttonCausale.setStyle("-fx-background-color: transparent;");
                                    buttonCausale.setTooltip(new Tooltip(item.getCausale()));
                                    hboxCausale.getChildren().addAll(buttonCausale, tValueCausale);
                                    GridPane.setMargin(hboxCausale, new Insets(0, 0, 0, -4));
                                    gridFattura.add(hboxCausale, 2, 1);
                                }
                            }

                            // Only the first three columns get fixed widths of 50, 120 and 200.
                            // The fourth takes its width from its content.
                            gridFattura.getColumnConstraints().addAll(new ColumnConstraints(50),
                                    new ColumnConstraints(120), new ColumnConstraints(200));
                            vboxContatto.getChildren().add(gridFattura);

                            // Aggiungo Vbox all'Hbox
                            hboxFatture.getChildren().add(vboxContatto);
                            // Aggiungo Hbox di fatture al Vbox delle fatture
                            hboxFatture.setAlignment(Pos.CENTER_LEFT);
                            vboxFattura.getChildren().addAll(hboxFatture);

                            // display graphic
                            setGraphic(vboxFattura);
                        } else {
                            setGraphic(null);
                        }
                    }
                };
                return cell;
            }
        });
    }
}
