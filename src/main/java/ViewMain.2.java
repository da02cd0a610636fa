import entities.Feed;
import entities.Invoice;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.prefs.Preferences;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import net.lingala.zip4j.core.ZipFile;
import org.apache.commons.io.FilenameUtils;
import org.controlsfx.control.PopOver;

import utility.Badge;
import utility.DesktopApi;
import utility.Functions;
import utility.ReadXML;
import utility.ZoomingPane;

/**
 * JavaFX App
 */
public class ViewMain extends Application {

    private Color colAzzurro = Color.rgb(46, 175, 235);
    private Color colAzzurroScuro = Color.rgb(12, 132, 186);
    private Label lblTitleCedentePrestatore = new Label("Cedente prestatore...");
    private static WebView webView;
	private static WebEngine engine;
    private Functions myFunctions;
    private static String applicationVersion;
    private Scene sceneMain = new Scene(new Group(), colAzzurroTenue);
    private VBox vboxMain = new VBox();
    /**
     * Pattern shared by the invoice and feed text filters: 5 March 2024 formats as "05/03/2024",
     * so typing "03/2024" matches that month.
     */
    private SimpleDateFormat formatDate = new SimpleDateFormat("dd/MM/yyyy");

    private ListView<Invoice> listViewCedentePrestatore = new ListView<>();
    private TextField textFilterCedentePrestatore = new TextField();
    private ListView<Invoice> listViewCessionarioCommittente = new ListView<>();
    private TextField textFilterCessionarioCommittente = new TextField();
    private ListView<Invoice> listViewFatture = new ListView<>();
    private TextField textFilterFatture = new TextField();
    private final List<Invoice> listFatture = new ArrayList<>();
    /**
     * These stay null until a folder has been loaded. Every filter and selection listener below
     * returns early while its list is null.
     */
    private FilteredList<Invoice> listFilterCedentePrestatore;
    private FilteredList<Invoice> listFilterCessionarioCommittente;
    private FilteredList<Invoice> listFilterFatture;
    private TabPane tabPaneYears = new TabPane();
    private TabPane tabPaneMonths = new TabPane();
    private Label lblNoInvoicesFound = new Label("(Nessuna fattura presente)");
    private Label lblNoRowsFoundCedentePrestatore = new Label("(Nessun cedente prestatore)");
    private Label lblNoRowsFoundCessionarioCommittente = new Label("(Nessun cessionario committente)");
    private FilteredList<Feed> listFilterFeed;
    private List<Feed> listFeed = new ArrayList<>();
    private ListView<Feed> listViewFeed = new ListView<>();
    private TextField textFilterFeed = new TextField();
    private Label lblNoFeedFound = new Label("(Nessuna notizia trovata)");

    private Badge badgeCountFatture = new Badge();

    private Button btnSettings = new Button();
    private Button btnDirectory = new Button("");
    private Button btnDirectoryRefresh = new Button("");
    private Button btnStyleSheets = new Button("");
    private Button btnStyleSheetsDownload = new Button("");
    private Button btnStyleSheetsConfig = new Button("");
    private Button btnTutorial = new Button("");
    private Button btnGuide = new Button("");
    private Button btnReset = new Button("");
    private Button btnContact = new Button("");
    private Button btnCondizioniUso = new Button("");
    private Button btnAbout = new Button("");
    private Button btnExit = new Button("");
    /**
     * Set from settings at start-up and by the folder chooser, which leaves it null when the
     * dialog is cancelled.
     */
    private File directory;
    private File styleSheets;
    /**
     * The keys read and written below are "styleSheetsDefaulPath", "styleSheetsDefaulName",
     * "directoryDefault" and "tutorial". The spelling "Defaul" has to stay as it is, or values
     * already saved are no longer found.
     */
    private static Preferences settings = preferences.node("settings");
    private Label labelNomeDirectory = new Label("(Nessuna directory selezionata)");
    private Label labelNomeStyleSheets = new Label("(Nessun foglio di stile presente)");

    private PopOver popOverSettings = new PopOver();
    private PopOver popOverAbout = new PopOver();
    private VBox vboxPreview = new VBox();
    /**
     * Zoom runs from 0.5 to 1.5 and starts at 1.0, the value the preview label first shows as
     * "Zoom: 100%".
     */
    private Slider slider = new Slider(0.5, 1.5, 1.0);

    private HBox hboxCloseTutorial = new HBox();
    private Button closeTutorial = new Button();

    private HBox hboxHeader = new HBox();
    
    /**
     * "/res/..." is absolute on the classpath, while the "res/..." paths passed to
     * getClass().getResource elsewhere are resolved against this class's package. ViewMain is in
     * the default package, so both name the same folder; moving the class into a package would
     * break the relative ones. The stylesheet copied at start-up goes through the class loader,
     * which always reads from the root.
     */
    private Font customFontMittente = Font.loadFont(getClass().getResource("/res/EngraversGothic.ttf").toExternalForm(), 18);
    private Font customFontTitle = Font.loadFont(getClass().getResource("/res/EngraversGothic.ttf").toExternalForm(), 18);

    private ContextMenu contextMenuApp = new ContextMenu();
    private SplitPane splitPaneMain = new SplitPane();
    private SplitPane splitPaneGlobal = new SplitPane();

    private Button btnPrint = new Button("", new ImageView(new Image(getClass().getResource("res/print.png").toString())));

    private Stage mainStage = new Stage();

    private Label lblNomeFileSuDisco = new Label("...");
    private Button btnExportFile = new Button("", new ImageView(new Image(getClass().getResource("res/download.png").toString())));
    private Button btnPrintFile = new Button("", new ImageView(new Image(getClass().getResource("res/print.png").toString())));
    private Button btnVerifySign = new Button("", new ImageView(new Image(getClass().getResource("res/verifySign.png").toString())));
    private ComboBox comboBoxStileFattura;

    /**
     * Builds the whole window in one pass. It creates the header with the settings popover and the
     * year and month tabs, the two party lists with their filters, the invoice list and the HTML
     * preview with zoom. It then attaches the selection listeners and shows the stage. Steps are
     * logged as "passo" numbers, so a log shows how far start-up got.
     */
    @Override
    public void start(Stage stage) throws Exception {
    	myFunctions.Logga("--------------------------------------------------------------------------------");
		myFunctions.Logga("Inizio start ViewMain");

        // The stage passed in by the launcher replaces the Stage created by the field initializer.
        // The chooser dialogs below use this stage as their owner.
        mainStage = stage;

		myFunctions.Logga("passo 1");

        createMenuOSX();

		myFunctions.Logga("passo 2");

        // The WebView and its engine are static and created once, so a later start() reuses them.
        // If construction throws, the error is only logged.
        if (webView == null) {
			myFunctions.Logga("passo 2.1");
            try {
                webView = new WebView();
				myFunctions.Logga("passo 2.2");
            } catch (Exception e) {
				myFunctions.Logga("Exception new WebView");
				myFunctions.Logga("   " + e.toString());
				myFunctions.Logga("   " + e.getMessage());
            }
        }

		myFunctions.Logga("passo 2.3");
        webView.getStyleClass().add("web-view-custom");
		myFunctions.Logga("passo 2.4");
        // The browser's own context menu is switched off, so right-clicks on the preview do not
        // open it.
        webView.setContextMenuEnabled(false);
		myFunctions.Logga("passo 2.5");
        webView.setCache(true);
		myFunctions.Logga("passo 2.6");
        btnPrint.setDisable(true);
		myFunctions.Logga("passo 2.7");
        engine = webView.getEngine();

		myFunctions.Logga("passo 3");

        applicationVersion = myFunctions.getVersion();
        
        labelNomeDirectory.setFont(Font.font("Arial", 12));
        labelNomeDirectory.setMinWidth(200);
        labelNomeStyleSheets.setFont(Font.font("Arial", 12));
        labelNomeStyleSheets.setMinWidth(200);

		myFunctions.Logga("passo 4");

        lblNoRowsFoundCedentePrestatore.setFont(Font.font("Arial", FontPosture.ITALIC, 12));
        lblNoRowsFoundCessionarioCommittente.setFont(Font.font("Arial", FontPosture.ITALIC, 12));
        lblNoInvoicesFound.setFont(Font.font("Arial", FontPosture.ITALIC, 12));
        lblNoFeedFound.setFont(Font.font("Arial", FontPosture.ITALIC, 12));

        listViewCedentePrestatore.setPlaceholder(lblNoRowsFoundCedentePrestatore);
        listViewCessionarioCommittente.setPlaceholder(lblNoRowsFoundCessionarioCommittente);
        listViewFatture.setPlaceholder(lblNoInvoicesFound);
        
        lblTitleCedentePrestatore.setAlignment(Pos.CENTER_LEFT);
        lblTitleCedentePrestatore.setFont(customFontMittente);
        lblTitleCedentePrestatore.setWrapText(true);

        btnExportFile.setDisable(true);
        btnPrintFile.setDisable(true);
        btnVerifySign.setDisable(true);

		myFunctions.Logga("passo 5");

        listViewFatture.getSelectionModel().selectedItemProperty().addListener(
                (ObservableValue<? extends Invoice> observable, Invoice oldValue,
                        Invoice newValue) -> _lambda$0(observable, oldValue, newValue));
        // Multiple selection feeds btnPrint, which prints only when at least two invoices are
        // selected.
        listViewFatture.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        BooleanProperty listFattureIsEmpty = new SimpleBooleanProperty(listFilterFatture == null || listFilterFatture.size() <= 0);
        lblNoInvoicesFound.visibleProperty().bind(listFattureIsEmpty);

        BooleanProperty listCedentePrestatoreIsEmpty = new SimpleBooleanProperty(listFilterCedentePrestatore == null || listFilterCedentePrestatore.size() <= 0);
        lblNoRowsFoundCedentePrestatore.visibleProperty().bind(listCedentePrestatoreIsEmpty);

        BooleanProperty listCessionarioCommitente = new SimpleBooleanProperty(listFilterCessionarioCommittente == null || listFilterCessionarioCommittente.size() <= 0);
        lblNoRowsFoundCessionarioCommittente.visibleProperty().bind(listCessionarioCommitente);

		myFunctions.Logga("passo 6");

        // A saved path is used only while the file still exists. If it has gone, no stylesheet is
        // set and the label keeps "(Nessun foglio di stile presente)". The bundled default is
        // copied only when no path was ever saved.
        if (!settings.get("styleSheetsDefaulPath", "").isEmpty()) {
			File styleSheets = new File(settings.get("styleSheetsDefaulPath", ""));
            if (styleSheets.exists()) {
                myFunctions.setStyleSheetsFatt(settings.get("styleSheetsDefaulPath", ""));
                labelNomeStyleSheets.setText(settings.get("styleSheetsDefaulName", ""));
                labelNomeStyleSheets.setFont(Font.font("Arial", FontWeight.BOLD, 12));
                labelNomeStyleSheets.setTextFill(colAzzurro);
            }
        } else {
            // Copio e chiamo il foglio di stile default
            InputStream defaultStyleSheets = getClass().getClassLoader().getResourceAsStream("res/fatturapa_v1.2.xsl");
            // getPathTmp() is joined to the file name without a separator, here and in the finally
            // block, so it has to end with one. A temp path of "tmp/" gives
            // "tmp/fatturapa_v1.2.xsl".
            OutputStream outputStyleSheets = new FileOutputStream(myFunctions.getPathTmp() + "fatturapa_v1.2.xsl");
            try {
                //copy the file content in bytes
                byte[] buf = new byte[1024];
                int bytesRead;
                // read() returns -1 at the end of the stream and, with a non-empty buffer, never
                // 0, so > 0 stops exactly at the end. Each pass copies up to 1024 bytes: a
                // 2500-byte file takes 1024, 1024 and 452.
                while ((bytesRead = defaultStyleSheets.read(buf)) > 0) {
                    outputStyleSheets.write(buf, 0, bytesRead);
                }

            } finally {
                // Because this is the finally block, these steps register the temp copy as the
                // default stylesheet and close both streams whether or not the loop above ran to
                // the end.
                myFunctions.setStyleSheetsFatt(myFunctions.getPathTmp() + "fatturapa_v1.2.xsl");
                settings.put("styleSheetsDefaulPath", myFunctions.getPathTmp() + "fatturapa_v1.2.xsl");
                settings.put("styleSheetsDefaulName", "fatturapa_v1.2.xsl");
                labelNomeStyleSheets.setText(settings.get("styleSheetsDefaulName", ""));
                labelNomeStyleSheets.setFont(Font.font("Arial", FontWeight.BOLD, 12));
                labelNomeStyleSheets.setTextFill(colAzzurro);
                defaultStyleSheets.close();
                outputStyleSheets.close();
            }
        }

		myFunctions.Logga("passo 7");

        // An empty directoryDefault is filled from the setup value first, so the branch below is
        // skipped only when that value is empty as well.
        if (settings.get("directoryDefault", "").isEmpty()) {
			myFunctions.Logga("directoryDefault isEmpty reimposta a " + myFunctions.getSourceFolderFromSetup(""));
            settings.put("directoryDefault", myFunctions.getSourceFolderFromSetup(""));
        }

        if (!settings.get("directoryDefault", "").isEmpty()) {
			directory = new File(settings.get("directoryDefault", ""));
            if (directory != null) {
                labelNomeDirectory.setText(settings.get("directoryDefault", ""));
                labelNomeDirectory.setFont(Font.font("Arial", FontWeight.BOLD, 12));
                labelNomeDirectory.setTextFill(colAzzurro);
                // Loading() runs here, before the header tabs, filter fields and selection
                // listeners below are created and attached.
                Loading();
            }
        }
		else {
			myFunctions.Logga("directoryDefault ancora isEmpty");
		}

        {
            // Imposto le varie parti dell'header
            hboxHeader.setSpacing(10);
            hboxHeader.setAlignment(Pos.CENTER_LEFT);

            // Imposto il banner
            HBox hboxBanner = new HBox();
            hboxBanner.setAlignment(Pos.CENTER_LEFT);
            hboxBanner.setSpacing(3);

            // Bottone settings (Impostazioni)
            btnSettings.getStyleClass().add("buttonMenu");
            btnSettings.setCursor(Cursor.HAND);
            btnSettings.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent e) {
                    // Only one of the two popovers is shown at a time.
                    if (popOverAbout.isShowing()) {
                        popOverAbout.hide();
                    }

                    // Label Configuration V-Box
                    Label lblTitle = new Label("Impostazioni:\n\n");
                    lblTitle.setTextFill(colAzzurro);
                    lblTitle.setFont(customFontTitle);

                    // V-Box Directory
                    Label lblTitleDir = new Label("Seleziona la directory di lavoro:\n\n");
                    lblTitleDir.setStyle("-fx-text-fill: black;" + "-fx-font-size: 9pt;" + "-fx-font-family: 'Arial';" + "-fx-font-weight: normal");

                    // H-Box Directory
                    HBox hboxDirectory = new HBox();
                    hboxDirectory.setSpacing(10);

                    // Button Directory refresh settings
                    btnDirectoryRefresh.getStyleClass().add("buttonReset");
                    Tooltip tooltipbtnDirectoryRefresh = new Tooltip("Aggiorna i dati visualizzati");
                    btnDirectoryRefresh.setTooltip(tooltipbtnDirectoryRefresh);
                    btnDirectoryRefresh.setCursor(Cursor.HAND);

                    btnDirectory.getStyleClass().add("buttonSettings");
                    btnDirectory.setCursor(Cursor.HAND);
                    // The folder button is enabled only when the setup allows changing settings.
                    btnDirectory.setDisable(!myFunctions.getEnableSettingsFromSetup(true));

                    hboxDirectory.setAlignment(Pos.CENTER_LEFT);
                    labelNomeDirectory.setPrefWidth(250);
                    labelNomeDirectory.setWrapText(true);
                    hboxDirectory.getChildren().addAll(btnDirectoryRefresh, btnDirectory, labelNomeDirectory);

                    // V-Box StyleSheets
                    Label lblTitleStyleSheets = new Label("Aggiornamento fogli di stile dal server:\n\n");
                    lblTitleStyleSheets.setStyle("-fx-text-fill: black;" + "-fx-font-size: 9pt;" + "-fx-font-family: 'Arial';" + "-fx-font-weight: normal");

                    // H-Box StyleSheets
                    HBox hboxStyleSheets = new HBox();
                    hboxStyleSheets.setSpacing(10);

                    // Button StyleSheets settings
                    btnStyleSheets.getStyleClass().add("buttonSettings");
                    btnStyleSheets.setCursor(Cursor.HAND);

                    // Button StyleSheets download settings
                    btnStyleSheetsDownload.getStyleClass().add("buttonCloud");
                    btnStyleSheetsDownload.setCursor(Cursor.HAND);
                    Tooltip tooltipbtnStyleSheetsDownload = new Tooltip("Aggiorna i fogli di stile dal server");
                    btnStyleSheetsDownload.setTooltip(tooltipbtnStyleSheetsDownload);

                    hboxStyleSheets.setAlignment(Pos.CENTER_LEFT);

                    // Button StyleSheets config proxy settings
                    btnStyleSheetsConfig.getStyleClass().add("buttonConfig");
                    Tooltip tooltipbtnStyleSheetsConfig = new Tooltip("Configurazione connessione Internet");
                    btnStyleSheetsConfig.setTooltip(tooltipbtnStyleSheetsConfig);
                    btnStyleSheetsConfig.setCursor(Cursor.HAND);
                    btnStyleSheetsConfig.setOnAction(new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent e) {
                            ShowConfigProxy();
                        }
                    });

                    // The download and connection buttons are added only when at least one server
                    // stylesheet URL is configured; otherwise that row stays empty.
                    if (myFunctions.getUrlXslAssoSoftware() != null || myFunctions.getUrlXslMinisteriale() != null) {
                        hboxStyleSheets.getChildren().addAll(btnStyleSheetsDownload, btnStyleSheetsConfig);
                    }

                    // H-Box Tutorial
                    Label lblTutorial = new Label("Visualizza il tutorial");
                    lblTutorial.setStyle("-fx-text-fill: black;" + "-fx-font-size: 9pt;" + "-fx-font-family: 'Arial';" + "-fx-font-weight: normal");

                    HBox hboxTutorial = new HBox();
                    hboxTutorial.setSpacing(10);
                    hboxTutorial.setAlignment(Pos.CENTER_RIGHT);

                    // Button tutorial settings
                    btnTutorial.getStyleClass().add("buttonTutorial");
                    btnTutorial.setCursor(Cursor.HAND);
                    btnTutorial.setOnAction(event -> {
                        popOverSettings.hide();
                        ShowTutorial(vboxMain);
                    }
                    );
                    hboxTutorial.getChildren().addAll(lblTutorial, btnTutorial);

                    // H-Box Legenda
                    Label lblGuide = new Label("Legenda");
                    lblGuide.setStyle("-fx-text-fill: black;" + "-fx-font-size: 9pt;" + "-fx-font-family: 'Arial';" + "-fx-font-weight: normal");

                    HBox hboxGuide = new HBox();
                    hboxGuide.setSpacing(10);
                    hboxGuide.setAlignment(Pos.CENTER_RIGHT);

                    // Button legenda settings
                    btnGuide.getStyleClass().add("buttonGuide");
                    btnGuide.setCursor(Cursor.HAND);
                    btnGuide.setOnAction(event -> {
                        popOverSettings.hide();
                        ShowLegends(listViewFatture);
                    }
                    );
                    hboxGuide.getChildren().addAll(lblGuide, btnGuide);

                    // H-Box Reset default settings
                    Label lblReset = new Label("Resetta impostazioni di default");
                    lblReset.setStyle("-fx-text-fill: black;" + "-fx-font-size: 9pt;" + "-fx-font-family: 'Arial';" + "-fx-font-weight: normal");

                    HBox hboxReset = new HBox();
                    hboxReset.setSpacing(10);
                    hboxReset.setAlignment(Pos.CENTER_RIGHT);

                    // Button Reset settings
                    btnReset.getStyleClass().add("buttonReset");
                    btnReset.setCursor(Cursor.HAND);
                    btnReset.setOnAction(new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent event) {
                            Reset(event);
                        }
                    });

                    hboxReset.getChildren().addAll(lblReset, btnReset);

                    // H-Box Contact
                    Label lblContact = new Label("Contattaci");
                    lblContact.setStyle("-fx-text-fill: black;" + "-fx-font-size: 9pt;" + "-fx-font-family: 'Arial';" + "-fx-font-weight: normal");

                    HBox hboxContact = new HBox();
                    hboxContact.setSpacing(10);
                    hboxContact.setAlignment(Pos.CENTER_RIGHT);

                    // Button Contact
                    btnContact.getStyleClass().add("buttonContact");
                    btnContact.setCursor(Cursor.HAND);
                    btnContact.setOnAction(new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent event) {
                            // The spaces in the subject are written as %20 because java.net.URI
                            // rejects raw spaces. A malformed address would surface in the catch
                            // below as a warning.
                            String mailto = "mailto:info@contatti.example?subject=Richiesta%20informazioni";
                            try {
                                DesktopApi.openMail(new URI(mailto));
                            } catch (URISyntaxException e) {
                                myFunctions.notifier("Attenzione", e.getLocalizedMessage(), Alert.AlertType.WARNING, 2500);
                            }
                        }
                    });

                    hboxContact.getChildren().addAll(lblContact, btnContact);

                    // H-Box Condizioni d'uso
                    Label lblCondizioni = new Label("Condizioni d'uso");
                    lblCondizioni.setStyle("-fx-text-fill: black;" + "-fx-font-size: 9pt;" + "-fx-font-family: 'Arial';" + "-fx-font-weight: normal");

                    HBox hboxCondizioni = new HBox();
                    hboxCondizioni.setSpacing(10);
                    hboxCondizioni.setAlignment(Pos.CENTER_RIGHT);

                    // Button Condizioni d'uso
                    btnCondizioniUso.getStyleClass().add("buttonCondizioni");
                    btnCondizioniUso.setCursor(Cursor.HAND);
                    btnCondizioniUso.setOnAction(new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent event) {
                            // "Versione1" must match the value checked at the end of start(),
                            // which reopens the conditions whenever the stored value differs.
                            ShowCondizioniUso("Versione1");
                        }
                    });

                    hboxCondizioni.getChildren().addAll(lblCondizioni, btnCondizioniUso);

                    // H-Box About
                    Label lblAbout = new Label("Informazioni");
                    lblAbout.setStyle("-fx-text-fill: black;" + "-fx-font-size: 9pt;" + "-fx-font-family: 'Arial';" + "-fx-font-weight: normal");

                    HBox hboxAbout = new HBox();
                    hboxAbout.setSpacing(10);
                    hboxAbout.setAlignment(Pos.CENTER_RIGHT);

                    // Button About
                    btnAbout.getStyleClass().add("buttonAbout");
                    btnAbout.setCursor(Cursor.HAND);
                    btnAbout.setOnAction(new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent event) {
                            popOverSettings.hide();
                            ShowInfoApp(btnSettings);
                        }
                    });

                    hboxAbout.getChildren().addAll(lblAbout, btnAbout);

                    // H-box Exit
                    Label lblExit = new Label("Esci");
                    lblExit.setStyle("-fx-text-fill: black;" + "-fx-font-size: 9pt;" + "-fx-font-family: 'Arial';" + "-fx-font-weight: normal");

                    HBox hboxExit = new HBox();
                    hboxExit.setSpacing(10);
                    hboxExit.setAlignment(Pos.CENTER_LEFT);

                    // Button Exit
                    btnExit.getStyleClass().add("buttonExit");
                    btnExit.setCursor(Cursor.HAND);
                    btnExit.setOnAction(new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent event) {
                            exit(event);
                        }
                    });
                    hboxExit.getChildren().addAll(btnExit, lblExit);

                    // V-Box Configuration
                    VBox vboxSettings = new VBox();
                    vboxSettings.setSpacing(10);
                    vboxSettings.getChildren().addAll(lblTitle, lblTitleDir, hboxDirectory, lblTitleStyleSheets, hboxStyleSheets, hboxTutorial, hboxGuide, hboxContact, hboxCondizioni, hboxAbout, hboxExit);

                    HBox hPopOver = new HBox();
                    hPopOver.setSpacing(5);
                    hPopOver.setPadding(new Insets(10, 10, 10, 10));
                    hPopOver.setAlignment(Pos.CENTER_LEFT);

                    hPopOver.getChildren().clear();
                    hPopOver.getChildren().addAll(FXCollections.observableArrayList(vboxSettings));

                    popOverSettings.setCornerRadius(5);
                    popOverSettings.setHideOnEscape(true);
                    popOverSettings.setAutoFix(true);
                    popOverSettings.setDetachable(false);
                    popOverSettings.setArrowLocation(PopOver.ArrowLocation.LEFT_TOP);
                    popOverSettings.setContentNode(hPopOver);
                    // The content is rebuilt on every click, while the buttons are the same fields
                    // each time. setOnAction therefore replaces their handlers rather than adding
                    // more.
                    popOverSettings.show(btnSettings);
                }
            });
            
            // La fixed toolbar
            ImageView imgBanner = new ImageView(new Image(getClass().getResource("res/loghi/banner.png").toString()));
            imgBanner.setPreserveRatio(true);

            hboxBanner.getChildren().addAll(btnSettings, imgBanner);
            
            hboxCloseTutorial.setSpacing(3);
            hboxCloseTutorial.setAlignment(Pos.CENTER_RIGHT);
            hboxCloseTutorial.setVisible(true);

            closeTutorial.getStyleClass().add("buttonCloseTutorial");
            closeTutorial.setCursor(Cursor.HAND);

            Tooltip tooltipClose = new Tooltip("Chiudi tutorial...");
            closeTutorial.setTooltip(tooltipClose);
            closeTutorial.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent e) {
                    // Deferred to a later turn of the FX application thread, so CloseTutorial()
                    // runs after this button's own action event has finished.
                    Platform.runLater(() -> {
                        CloseTutorial();
                    });
                }
            });

            hboxCloseTutorial.getChildren().add(closeTutorial);

            VBox vboxTab = new VBox();

            HBox hboxHeaderYears = new HBox();
            // tabPaneYears goes into the header after CaricaAnniFatture(). The filters treat a
            // year tab id of "0" as all years and parse any other id as the year number itself.
            CaricaAnniFatture();
            hboxHeaderYears.getChildren().addAll(tabPaneYears);
            
            HBox hboxHeaderMonth = new HBox();

            String[] months = DateFormatSymbols.getInstance(Locale.ITALY).getMonths();
            Tab tabAllMonth = new Tab();
            tabAllMonth.setClosable(false);
            // Id "0" marks the 'Tutti i mesi' tab, which every listener reads as no month
            // condition. The month tabs get ids "1" to "12" below.
            tabAllMonth.setId("0");

            Label labelAllMonth = new Label("Tutti i mesi");
            labelAllMonth.setFont(customFontTitle);
            
            tabAllMonth.setGraphic(labelAllMonth);
            tabPaneMonths.getStyleClass().add("tab-pane-month");
            tabPaneMonths.getTabs().add(tabAllMonth);

            // L'ultimo elemento di getMonths() è vuoto
            for (int i = 0; i < months.length - 1; i++) {
                Tab tabMonth = new Tab();
                tabMonth.setClosable(false);
                // Tab ids are parsed with Integer.valueOf inside the filters, so they must stay
                // numeric. The first month gets "1" because "0" is taken by the all-months tab.
                tabMonth.setId(String.valueOf(i + 1));

                // Month names for Locale.ITALY are lower case, so only the first letter is raised:
                // "marzo" becomes "Marzo". The loop bound keeps charAt(0) off the empty last
                // entry, where it would throw.
                Label labelMonth = new Label(Character.toUpperCase(months[i].charAt(0)) + months[i].substring(1));
                labelMonth.setFont(customFontTitle);
                
                tabMonth.setGraphic(labelMonth);
                tabPaneMonths.getTabs().add(tabMonth);
            }

            hboxHeaderMonth.getChildren().addAll(tabPaneMonths);

            vboxTab.getChildren().addAll(hboxHeaderYears, hboxHeaderMonth);
            
            hboxHeader.getChildren().addAll(hboxBanner, vboxTab);

        }

        engine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {

            @Override
            public void changed(ObservableValue ov, Worker.State oldState,
                    Worker.State newState) {
				
                switch (newState) {
                    case SUCCEEDED:
                        String html = (String) engine.executeScript("document.documentElement.outerHTML");

                        // The placeholder page is identified by its visible text. That sentence
                        // must stay identical here and in both placeholder pages built by
                        // loadContent, or the page is no longer recognised.
                        if (html.contains("Seleziona il documento per visualizzarlo qui!")) {
                            return;
                        }
                        
                        break;
                    case CANCELLED:
                    case FAILED:
                        // A failed or cancelled load is reported, then replaced by the placeholder
                        // page. That page is inline HTML whose only external reference is the
                        // bundled logo, so it normally ends in the SUCCEEDED branch above rather
                        // than coming back here.
                        if (engine.getLoadWorker().getException() != null) {
                            myFunctions.notifier("Attenzione", engine.getLoadWorker().getException().getLocalizedMessage(), Alert.AlertType.WARNING, 2000);
                        }
                        // Caricamento html
                        engine.loadContent("<!DOCTYPE html>"
                                + "<html>"
                                + "<body>"
                                + "<br>"
                                + "<div style='width:200px; margin:auto; align:center'>"
                                + "<p style='text-align:center;font-family:arial;font-size:14px'>Seleziona il documento per visualizzarlo qui!</p>"
                                + "<img style='margin:0px auto;display:block' src='" + getClass().getResource("res/loghi/logoPreview.png").toString() + "' alt='' height='54' width='54'>"
                                + "</div>"
                                + "</body>"
                                + "</html>");
                        
                        break;
                    default:
                        break;
                }
            }
        });

        // Create EventHandler to perform desired actions
        btnDirectoryRefresh.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                // Pulisce tutto (soprattutto lo sporco [tiè!])
                myFunctions.deleteAllTmp(new File(myFunctions.getPathTmp()));
				// The folder is read back from settings, so a folder picked with btnDirectory is
				// used here only if it was saved to "directoryDefault".
				directory = new File(settings.get("directoryDefault", ""));
                Loading();
            }
        });

        // Create EventHandler to perform desired actions
        btnDirectory.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                // Pulisce tutto (soprattutto lo sporco [tiè!])
                myFunctions.deleteAllTmp(new File(myFunctions.getPathTmp()));
                DirectoryChooser fileChooser = new DirectoryChooser();
                fileChooser.setTitle("Seleziona la directory di lavoro...");
				// Cancelling leaves directory null and skips Loading(); the lists already on
				// screen are not touched.
				directory = fileChooser.showDialog(stage);
				if (directory != null) {
					if (!directory.exists()) {
                    	myFunctions.notifier("Attenzione", "Directory di lavoro inesistente, impossibile continuare!", Alert.AlertType.WARNING, 2500);
						return;
					}                    

					Loading();
                }
            }
        });

        btnStyleSheetsDownload.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                // Aggiornamento fogli di stile dal server

                // AssoSoftware
                Functions myFunctions = new Functions();

                // Each of the two server stylesheets is downloaded and checked on its own. A
                // failure with the first does not stop the second, and the open invoice is
                // reloaded at the end in every case.
                if (myFunctions.downloadFile(myFunctions.getUrlXslAssoSoftware(), myFunctions.getPathTmp())) {	
					try {
						String strNomeFileAssoSoftware = FilenameUtils.getName(myFunctions.getUrlXslAssoSoftware());
						// A zipped download is unpacked into the temp folder, and the stylesheet
						// is then looked up under the same base name with .xsl: "foglio.zip"
						// becomes "foglio.xsl".
						if (strNomeFileAssoSoftware.contains(".zip")) {
							ZipFile zipFile = new ZipFile(myFunctions.getPathTmp() + "/" + strNomeFileAssoSoftware);
        					zipFile.extractAll(myFunctions.getPathTmp());
							strNomeFileAssoSoftware = strNomeFileAssoSoftware.replaceAll(".zip", ".xsl");
						}		
							
						// A positive result is reported as an update and deletes the HTML kept in
						// the temp folder, so invoices are rendered again with the new sheet. A
						// result of 0 is reported as already current. A negative result, like any
						// exception, is reported as a processing failure.
						int nEsitoAggiornamento = myFunctions.VerificaAggiornamentoFoglioDiStile(myFunctions.getPathTmp(), strNomeFileAssoSoftware, myFunctions.getXslAssoSoftwareWork());
						if (nEsitoAggiornamento > 0) {
							myFunctions.notifier("Operazione eseguita", "Il foglio di stile AssoSoftware è stato aggiornato dal server.", Alert.AlertType.INFORMATION, 2500);
							myFunctions.deleteHtmlTmp(new File(myFunctions.getPathTmp()));
						}
						else if (nEsitoAggiornamento < 0) {
							myFunctions.notifier("Operazione non eseguita", "Attenzione, non è possibile elaborare il foglio di stile AssoSoftware dal server.", Alert.AlertType.WARNING, 2500);
						}
						else {
                        	myFunctions.notifier("Operazione eseguita", "Il foglio di stile AssoSoftware è già aggiornato.", Alert.AlertType.INFORMATION, 2500);
						}
					} catch (Exception e) {
						myFunctions.notifier("Operazione non eseguita", "Attenzione, non è possibile elaborare il foglio di stile AssoSoftware dal server.", Alert.AlertType.WARNING, 2500);
					}
                }
                else {
					myFunctions.notifier("Operazione non eseguita", "Attenzione, non è possibile scaricare il foglio di stile AssoSoftware dal server.", Alert.AlertType.WARNING, 2500);
				}

				// Ministeriale
                if (myFunctions.downloadFile(myFunctions.getUrlXslMinisteriale(), myFunctions.getPathTmp())) {	
					try {
						String strNomeFileMinisteriale = FilenameUtils.getName(myFunctions.getUrlXslMinisteriale());
						if (strNomeFileMinisteriale.contains(".zip")) {
							ZipFile zipFile = new ZipFile(myFunctions.getPathTmp() + "/" + strNomeFileMinisteriale);
        					zipFile.extractAll(myFunctions.getPathTmp());
							strNomeFileMinisteriale = strNomeFileMinisteriale.replaceAll(".zip", ".xsl");
						}		
							
						// Same outcome rules as for the first stylesheet, checked against the
						// ministerial working file.
						int nEsitoAggiornamento = myFunctions.VerificaAggiornamentoFoglioDiStile(myFunctions.getPathTmp(), strNomeFileMinisteriale, myFunctions.getXslMinisterialeWork());
						if (nEsitoAggiornamento > 0) {
							myFunctions.notifier("Operazione eseguita", "Il foglio di stile ministeriale è stato aggiornato dal server.", Alert.AlertType.INFORMATION, 2500);
							myFunctions.deleteHtmlTmp(new File(myFunctions.getPathTmp()));
						}
						else if (nEsitoAggiornamento < 0) {
							myFunctions.notifier("Operazione non eseguita", "Attenzione, non è possibile elaborare il foglio di stile ministeriale dal server.", Alert.AlertType.WARNING, 2500);
						}
						else {
                        	myFunctions.notifier("Operazione eseguita", "Il foglio di stile ministeriale è già aggiornato.", Alert.AlertType.INFORMATION, 2500);
						}
					} catch (Exception e) {
						myFunctions.notifier("Operazione non eseguita", "Attenzione, non è possibile elaborare il foglio di stile ministeriale dal server.", Alert.AlertType.WARNING, 2500);
					}
                }
                else {
					myFunctions.notifier("Operazione non eseguita", "Attenzione, non è possibile scaricare il foglio di stile ministeriale dal server.", Alert.AlertType.WARNING, 2500);
				}

                // Runs whatever the outcome of the two downloads, so the preview is rendered with
                // whichever stylesheets are now in place.
                RicaricaFatturaCorrente();
            }
        });

        btnStyleSheets.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                FileChooser fileChooser = new FileChooser();
                fileChooser.setTitle("Seleziona il foglio di stile...");
                fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("XSL files (*.xsl)", "*.xsl"));
				styleSheets = fileChooser.showOpenDialog(stage);
				if (styleSheets != null) {
					if (!styleSheets.exists()) {
                    	myFunctions.notifier("Attenzione", "Foglio di stile non corretto, impossibile continuare!", Alert.AlertType.WARNING, 2500);
						return;
					}
                
					// The chosen sheet is saved as the default, so the start-up code loads it
					// again next time, as long as the file still exists.
					settings.put("styleSheetsDefaulPath", styleSheets.getAbsolutePath());
					settings.put("styleSheetsDefaulName", styleSheets.getName());
					labelNomeStyleSheets.setText(styleSheets.getName());
                	labelNomeStyleSheets.setFont(Font.font("Arial", FontWeight.BOLD, 12));
                	labelNomeStyleSheets.setTextFill(colAzzurro);
                    myFunctions.setStyleSheetsFatt(styleSheets.getAbsolutePath());
				}
            }
        });

        // Creo griglia contatti relativa  all'impostazione segnalazioni per elencare gli elenchi di contatti (cedenti/prestatori vs. cessionari/committenti)
        StackPane stackPaneContatti = new StackPane();
        stackPaneContatti.setMinWidth(0);
        stackPaneContatti.setMaxWidth(300);
        stackPaneContatti.setPadding(new Insets(5, 0, 5, 0));

        VBox vboxContatti = new VBox();
        vboxContatti.setAlignment(Pos.TOP_LEFT);
        vboxContatti.getStyleClass().add("vbox-list");

        VBox vboxCedentePrestatore = new VBox();
        vboxCedentePrestatore.setSpacing(5);
        vboxCedentePrestatore.setAlignment(Pos.TOP_LEFT);
        vboxCedentePrestatore.getStyleClass().add("vbox-list");

        listViewCedentePrestatore.getStyleClass().add("list-view-cedente-prestatore-cessionario-committente");

        VBox vboxCessionarioCommittente = new VBox();
        vboxCessionarioCommittente.setSpacing(5);
        vboxCessionarioCommittente.setAlignment(Pos.TOP_LEFT);
        vboxCessionarioCommittente.getStyleClass().add("vbox-list");

        listViewCessionarioCommittente.getStyleClass().add("list-view-cedente-prestatore-cessionario-committente");

        HBox hboxFilterCedentePrestatore = new HBox();
        hboxFilterCedentePrestatore.setSpacing(10);
        hboxFilterCedentePrestatore.setAlignment(Pos.CENTER_LEFT);
        hboxFilterCedentePrestatore.setPadding(new Insets(15, 5, 0, 5));

        textFilterCedentePrestatore.getStyleClass().add("text-field-filter");
        textFilterCedentePrestatore.setPromptText("Cerca Cedente Prestatore...");

        Button buttonCancelFilterCedentePrestatore = new Button();
        ImageView imgCancelFilterCedentePrestatore = new ImageView(new Image(getClass().getResource("res/cancel.png").toString()));
        buttonCancelFilterCedentePrestatore.setGraphic(imgCancelFilterCedentePrestatore);
        buttonCancelFilterCedentePrestatore.setStyle("-fx-background-color: transparent; -fx-min-width: 16px; -fx-min-height: 16px; -fx-max-width: 16px; -fx-max-height: 16px;");
        buttonCancelFilterCedentePrestatore.setDisable(true);
        buttonCancelFilterCedentePrestatore.setCursor(Cursor.HAND);

        Tooltip tooltipbuttonCancelFilterCedentePrestatore = new Tooltip("Cancella contenuto...");
        buttonCancelFilterCedentePrestatore.setTooltip(tooltipbuttonCancelFilterCedentePrestatore);
        buttonCancelFilterCedentePrestatore.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                textFilterCedentePrestatore.clear();
            }
        });

        hboxFilterCedentePrestatore.getChildren().addAll(new ImageView(new Image(getClass().getResourceAsStream("res/search.png"))), textFilterCedentePrestatore, buttonCancelFilterCedentePrestatore);

        textFilterCedentePrestatore.textProperty().addListener(obs -> {

            // Until a folder has been loaded the filtered list is null, and typing here changes
            // nothing.
            if (listFilterCedentePrestatore == null) {
                return;
            }

            String filter = textFilterCedentePrestatore.getText().toUpperCase();

            if (filter == null || filter.length() == 0) {
                listFilterCedentePrestatore.setPredicate(s -> true);
                buttonCancelFilterCedentePrestatore.setDisable(true);
            } else {
                // Text and cedente name are both uppercased, so the match ignores case: "alfa"
                // finds "ALFA SPA" as well as "Alfa Spa". An empty field accepts every row and
                // disables the clear button again.
                listFilterCedentePrestatore.setPredicate(invoice -> invoice.getCedentePrestatore().toUpperCase().contains(filter));
                buttonCancelFilterCedentePrestatore.setDisable(false);
            }

            if (listFilterCedentePrestatore.size() > 0) {
                // Selecting the first visible row fires the cedente selection listener below, so
                // the invoice list is refiltered for the party now at the top.
                listViewCedentePrestatore.getSelectionModel().select(0);
            }

        });

        HBox hboxFilterCessionarioCommittente = new HBox();
        hboxFilterCessionarioCommittente.setSpacing(10);
        hboxFilterCessionarioCommittente.setAlignment(Pos.CENTER_LEFT);
        hboxFilterCessionarioCommittente.setPadding(new Insets(15, 5, 0, 5));

        textFilterCessionarioCommittente.getStyleClass().add("text-field-filter");
        textFilterCessionarioCommittente.setPromptText("Cerca Cessionario Committente...");

        Button buttonCancelFilterCessionarioCommittente = new Button();
        ImageView imgCancelFilterCessionarioCommittente = new ImageView(new Image(getClass().getResource("res/cancel.png").toString()));
        buttonCancelFilterCessionarioCommittente.setGraphic(imgCancelFilterCessionarioCommittente);
        buttonCancelFilterCessionarioCommittente.setStyle("-fx-background-color: transparent; -fx-min-width: 16px; -fx-min-height: 16px; -fx-max-width: 16px; -fx-max-height: 16px;");
        buttonCancelFilterCessionarioCommittente.setDisable(true);
        buttonCancelFilterCessionarioCommittente.setCursor(Cursor.HAND);

        Tooltip tooltipbuttonCancelFilterCessionarioCommittente = new Tooltip("Cancella contenuto...");
        buttonCancelFilterCessionarioCommittente.setTooltip(tooltipbuttonCancelFilterCessionarioCommittente);
        buttonCancelFilterCessionarioCommittente.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                textFilterCessionarioCommittente.clear();
            }
        });

        hboxFilterCessionarioCommittente.getChildren().addAll(new ImageView(new Image(getClass().getResourceAsStream("res/search.png"))), textFilterCessionarioCommittente, buttonCancelFilterCessionarioCommittente);

        textFilterCessionarioCommittente.textProperty().addListener(obs -> {

            if (listFilterCessionarioCommittente == null) {
                return;
            }

            String filter = textFilterCessionarioCommittente.getText().toUpperCase();

            if (filter == null || filter.length() == 0) {
                listFilterCessionarioCommittente.setPredicate(s -> true);
                buttonCancelFilterCessionarioCommittente.setDisable(true);
            } else {
                // Same rule as for the cedente filter, applied to the cessionario name.
                listFilterCessionarioCommittente.setPredicate(invoice -> invoice.getCessionarioCommittente().toUpperCase().contains(filter));
                buttonCancelFilterCessionarioCommittente.setDisable(false);
            }

            if (listFilterCessionarioCommittente.size() > 0) {
                // Selecting the first visible row fires the cessionario selection listener below,
                // so the invoice list is refiltered for that party.
                listViewCessionarioCommittente.getSelectionModel().select(0);
            }
        });

        vboxCedentePrestatore.getChildren().addAll(hboxFilterCedentePrestatore, listViewCedentePrestatore);
        VBox.setVgrow(listViewCedentePrestatore, Priority.ALWAYS);
        vboxCessionarioCommittente.getChildren().addAll(hboxFilterCessionarioCommittente, listViewCessionarioCommittente);
        VBox.setVgrow(listViewCessionarioCommittente, Priority.ALWAYS);
        vboxContatti.getChildren().addAll(vboxCedentePrestatore, vboxCessionarioCommittente);
        VBox.setVgrow(vboxContatti, Priority.ALWAYS);
        StackPane.setAlignment(vboxContatti, Pos.TOP_CENTER);

        stackPaneContatti.getChildren().addAll(vboxContatti);

        // Creo le Griglie di fatture
        StackPane stackPaneFatture = new StackPane();
        stackPaneFatture.setMinWidth(200);
        stackPaneFatture.setPrefWidth(300);
        stackPaneFatture.setPadding(new Insets(5, 0, 5, 0));

        VBox vboxFatture = new VBox();
        vboxFatture.setSpacing(10);
        vboxFatture.setAlignment(Pos.TOP_LEFT);
        vboxFatture.getStyleClass().add("vbox-list");

        listViewFatture.getStyleClass().add("list-view-fatture");

        HBox hboxFilterFatture = new HBox();
        hboxFilterFatture.setSpacing(10);
        hboxFilterFatture.setAlignment(Pos.CENTER_LEFT);
        hboxFilterFatture.setPadding(new Insets(15, 5, 0, 5));

        textFilterFatture.getStyleClass().add("text-field-filter");
        textFilterFatture.setPromptText("Cerca...");

        Button buttonCancelFilterFatture = new Button();
        ImageView imgCancelFilterFatture = new ImageView(new Image(getClass().getResource("res/cancel.png").toString()));
        buttonCancelFilterFatture.setGraphic(imgCancelFilterFatture);
        buttonCancelFilterFatture.setStyle("-fx-background-color: transparent; -fx-min-width: 16px; -fx-min-height: 16px; -fx-max-width: 16px; -fx-max-height: 16px;");
        buttonCancelFilterFatture.setDisable(true);
        buttonCancelFilterFatture.setCursor(Cursor.HAND);

        Tooltip tooltipbuttonCancelFilterFatture = new Tooltip("Cancella contenuto...");
        buttonCancelFilterFatture.setTooltip(tooltipbuttonCancelFilterFatture);
        buttonCancelFilterFatture.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                textFilterFatture.clear();
            }
        });

        btnPrint.getStyleClass().add("buttonCustom");
        btnPrint.setCursor(Cursor.HAND);
        Tooltip tooltipbtnPrint = new Tooltip("Stampa fatture (Multiselezione)...");
        btnPrint.setTooltip(tooltipbtnPrint);
        btnPrint.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {

                List<String> files = new ArrayList<>();
                Task<?> task = new Task<Void>() {
                    @Override
                    protected Void call() throws Exception {

                        sceneMain.setCursor(Cursor.WAIT);
                    
                        // Runs on the worker thread. This local listFatture is the live selection
                        // of the invoice list and hides the field with the same name.
                        ObservableList<Invoice> listFatture = listViewFatture.getSelectionModel().getSelectedItems();
                        // Only two or more selected invoices go through here. With one or none,
                        // call() returns at once and PrintDocument is still called, with an empty
                        // list. Single invoices have their own button, btnPrintFile.
                        if (listFatture.toArray().length > 1) {
                            for (int i = 0; i < listFatture.toArray().length; i++) {
                                // Each selected invoice's XML is transformed with the current
                                // stylesheet, and the name returned for it is collected for
                                // printing.
                                String returnFilename = myFunctions.applyStyleSheetsXml(new File(((Invoice) listFatture.get(i)).getPathXML()));
                                files.add(returnFilename);
                            }
                        } else {
                            return null;
                        }
                        
                        sceneMain.setCursor(Cursor.DEFAULT);

                        return null;
                    }
                };
                Thread th = new Thread(task);
                // Daemon, so an unfinished transformation does not keep the JVM alive after the
                // window closes.
                th.setDaemon(true);
                th.start();
                // The handler is attached after start() and still cannot be missed. Task reports
                // completion on the FX application thread, which stays busy running this action
                // handler until it returns.
                task.setOnSucceeded(workerEvent -> PrintDocument(btnPrint, files));
            }
        });

        hboxFilterFatture.getChildren().addAll(new ImageView(new Image(getClass().getResourceAsStream("res/search.png"))), textFilterFatture, buttonCancelFilterFatture, btnPrint);

        textFilterFatture.textProperty().addListener(obs -> {

            if (listFilterFatture == null) {
                return;
            }

            String filter = textFilterFatture.getText().toUpperCase();

            if (filter == null || filter.length() == 0) {
                listFilterFatture.setPredicate(s -> true);
                buttonCancelFilterFatture.setDisable(true);
            } else {
                buttonCancelFilterFatture.setDisable(false);
                // setPredicate replaces whatever predicate the tab and party listeners set, and
                // their next change replaces this one. So only the most recent of the two kinds of
                // filtering is in force. The typed text is uppercased and searched for in the
                // uppercased cessionario, number, dd/MM/yyyy date and causale, and in the document
                // type as stored. Typing "03/2024" keeps invoices dated in March 2024.
                listFilterFatture.setPredicate(invoice -> invoice.getCessionarioCommittente().toUpperCase().contains(filter)
                        || invoice.getNumero().toUpperCase().contains(filter)
                        || formatDate.format(invoice.getDataFattura()).toUpperCase().contains(filter)
                        || invoice.getCausale().toUpperCase().contains(filter)
                        || (invoice.getTipoDocumento().contains(filter)));
            }
            // The first remaining row is handed to the invoice list's selection listener. Nothing
            // is selected here when no row passes the filter.
            if (listFilterFatture.size() > 0) {
                listViewFatture.getSelectionModel().select(0);
            }
        });

        vboxFatture.getChildren().addAll(hboxFilterFatture, listViewFatture);
        VBox.setVgrow(listViewFatture, Priority.ALWAYS);
        StackPane.setAlignment(vboxFatture, Pos.TOP_CENTER);

        stackPaneFatture.getChildren().add(vboxFatture);

        // Creo la preview
        StackPane stackPanePreview = new StackPane();
        stackPanePreview.setPadding(new Insets(5, 0, 5, 0));
        stackPanePreview.setMinWidth(400);

        HBox hboxContatto = new HBox();
        hboxContatto.getStyleClass().add("hbox-contatto");
        hboxContatto.setSpacing(10);
        hboxContatto.setAlignment(Pos.CENTER_LEFT);
        hboxContatto.setPadding(new Insets(0, 10, 0, 10));

        HBox hboxComandi = new HBox();
        hboxComandi.setSpacing(10);
        hboxComandi.setAlignment(Pos.CENTER_RIGHT);
        hboxComandi.setPadding(new Insets(0, 5, 0, 5));

        btnExportFile.getStyleClass().add("buttonCustom");
        btnExportFile.setCursor(Cursor.HAND);
        btnExportFile.setOnAction((event) -> _lambda$10(event));
        Tooltip tooltipbtnExportFile = new Tooltip("Esporta singola fattura...");
        btnExportFile.setTooltip(tooltipbtnExportFile);

        btnPrintFile.getStyleClass().add("buttonCustom");
        btnPrintFile.setCursor(Cursor.HAND);
        btnPrintFile.setOnAction((event) -> _lambda$11(event));
        Tooltip tooltipbtnPrintFile = new Tooltip("Stampa singola fattura...");
        btnPrintFile.setTooltip(tooltipbtnPrintFile);

        btnVerifySign.getStyleClass().add("buttonCustom");
        btnVerifySign.setCursor(Cursor.HAND);
        btnVerifySign.setOnAction((event) -> _lambda$12(event));
        Tooltip tooltipbtnVerifiSign = new Tooltip("Dati di firma");
        btnVerifySign.setTooltip(tooltipbtnVerifiSign);

        hboxComandi.getChildren().addAll(btnExportFile, btnPrintFile, btnVerifySign);
        
        VBox vboxRagSoc = new VBox();
        vboxRagSoc.setSpacing(5);
        vboxRagSoc.setAlignment(Pos.CENTER);
        
        HBox hboxTitleCedentePrestatore = new HBox();
        hboxTitleCedentePrestatore.setSpacing(10);
        hboxTitleCedentePrestatore.setAlignment(Pos.CENTER);
        hboxTitleCedentePrestatore.setPadding(new Insets(0, 5, 0, 5));

        ImageView imageTitleCedentePrestatore = new ImageView(new Image(getClass().getResource("res/titleCedentePrestatore.png").toString()));

        hboxTitleCedentePrestatore.getChildren().addAll(imageTitleCedentePrestatore, lblTitleCedentePrestatore);

        lblNomeFileSuDisco.setTextFill(colAzzurroScuro);
        vboxRagSoc.getChildren().addAll(hboxTitleCedentePrestatore, lblNomeFileSuDisco);

        comboBoxStileFattura = new ComboBox();
        // These texts are what the listener below and the stored view are compared against, so
        // renaming an entry changes which stylesheet it selects.
        comboBoxStileFattura.getItems().addAll("Completa", "Semplificata", "Ministeriale");
        comboBoxStileFattura.setMinWidth(130);
        comboBoxStileFattura.getStyleClass().add("combo-box-print");
        // The stored view is restored only if it is one of the three items. Any other value falls
        // back to "Completa".
        if (comboBoxStileFattura.getItems().contains(myFunctions.getVisualizzazioneInUso())) {
            comboBoxStileFattura.setValue(myFunctions.getVisualizzazioneInUso());
        }
        else {
            comboBoxStileFattura.setValue("Completa");
        }
        
        comboBoxStileFattura.valueProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue observable, String oldValue, String newValue) {
                myFunctions.setVisualizzazioneInUso(newValue);
                // Only "Ministeriale", in any letter case, selects the ministerial working
                // stylesheet; "Completa" and "Semplificata" both select the other working file.
                // The choice is also written to the stored stylesheet path and name, which
                // overrides a sheet picked by file with btnStyleSheets.
                if (newValue.equalsIgnoreCase("ministeriale")) {
                    myFunctions.setXslInUso(myFunctions.getXslMinisterialeWork());
                    myFunctions.setStyleSheetsFatt(myFunctions.getPathTmp() + myFunctions.getXslInUso());
                    settings.put("styleSheetsDefaulPath", myFunctions.getPathTmp() + myFunctions.getXslInUso());
                    settings.put("styleSheetsDefaulName", myFunctions.getXslInUso());
                }
                else {
                    myFunctions.setXslInUso(myFunctions.getXslAssoSoftwareWork());
                    myFunctions.setStyleSheetsFatt(myFunctions.getPathTmp() + myFunctions.getXslInUso());
                    settings.put("styleSheetsDefaulPath", myFunctions.getPathTmp() + myFunctions.getXslInUso());
                    settings.put("styleSheetsDefaulName", myFunctions.getXslInUso());
                }
                // HTML left in the temp folder is deleted so the current invoice is rendered again
                // with the new stylesheet.
                myFunctions.deleteHtmlTmp(new File(myFunctions.getPathTmp()));
                RicaricaFatturaCorrente();
            }
        });

        hboxContatto.getChildren().addAll(comboBoxStileFattura, vboxRagSoc, hboxComandi);

        // Caricamento html
        engine.loadContent("<!DOCTYPE html>"
                + "<html>"
                + "<body>"
                + "<br>"
                + "<div style='width:200px; margin:auto; align:center'>"
                + "<p style='text-align:center;font-family:arial;font-size:14px'>Seleziona il documento per visualizzarlo qui!</p>"
                + "<img style='margin:0px auto;display:block' src='" + getClass().getResource("res/loghi/logoPreview.png").toString() + "' alt='' height='54' width='54'>"
                + "</div>"
                + "</body>"
                + "</html>");

        Label labelZoomPercentage = new Label("Zoom: 100%");
        labelZoomPercentage.setStyle("-fx-text-fill: black;" + "-fx-font-size: 9pt;" + "-fx-font-family: 'Arial';" + "-fx-font-weight: normal");

        // Pane with zooming ability
        ZoomingPane zoomingPane = new ZoomingPane(webView, labelZoomPercentage);

        // Utility slider
        HBox hboxUtilitySlider = new HBox();
        hboxUtilitySlider.setSpacing(4);
        hboxUtilitySlider.setAlignment(Pos.CENTER);

        ImageView imageZoom = new ImageView(new Image(getClass().getResource("res/zoom.png").toString()));
        imageZoom.setViewport(new Rectangle2D(0, -3, 16, 20));

        Tooltip tooltipSlider = new Tooltip("Zoom In / Zoom Out");
        slider.setTooltip(tooltipSlider);
        slider.setCursor(Cursor.HAND);

        // Bound, so the zoom factor follows the slider and cannot be set any other way while the
        // binding holds.
        zoomingPane.zoomFactorProperty().bind(slider.valueProperty());
        Button btnZoomActualSize = new Button("", new ImageView(new Image(getClass().getResource("res/actualSize.png").toString())));
        btnZoomActualSize.getStyleClass().add("buttonCustom");
        btnZoomActualSize.setCursor(Cursor.HAND);
        btnZoomActualSize.setOnAction((event) -> _lambda$13(event));
        Tooltip tooltipbtnZoomActualSize = new Tooltip("Dimensioni originali...");
        btnZoomActualSize.setTooltip(tooltipbtnZoomActualSize);

        hboxUtilitySlider.getChildren().addAll(imageZoom, slider, btnZoomActualSize);

        vboxPreview.setPrefWidth(500);
        vboxPreview.setPrefHeight(600);
        vboxPreview.setAlignment(Pos.CENTER);
        vboxPreview.getStyleClass().add("vbox-list");
        vboxPreview.setPadding(new Insets(15, 0, 10, 0));
        vboxPreview.getChildren().addAll(hboxContatto, zoomingPane, hboxUtilitySlider, labelZoomPercentage);

        VBox.setVgrow(zoomingPane, Priority.ALWAYS);

        StackPane.setAlignment(vboxFatture, Pos.TOP_CENTER);
        stackPanePreview.getChildren().add(vboxPreview);

        HBox hboxFilterFeed = new HBox();
        hboxFilterFeed.setSpacing(10);
        hboxFilterFeed.setAlignment(Pos.CENTER_LEFT);
        hboxFilterFeed.setPadding(new Insets(0, 5, 0, 5));

        textFilterFeed.getStyleClass().add("text-field-filter");
        textFilterFeed.setPromptText("Cerca...");

        Button buttonCancelFilterFeed = new Button();
        ImageView imgCancelFilterFeed = new ImageView(new Image(getClass().getResource("res/cancel.png").toString()));
        buttonCancelFilterFeed.setGraphic(imgCancelFilterFeed);
        buttonCancelFilterFeed.setStyle("-fx-background-color: transparent; -fx-min-width: 16px; -fx-min-height: 16px; -fx-max-width: 16px; -fx-max-height: 16px;");
        buttonCancelFilterFeed.setDisable(true);
        buttonCancelFilterFeed.setCursor(Cursor.HAND);

        Tooltip tooltipbuttonCancelFilterFeed = new Tooltip("Cancella contenuto...");
        buttonCancelFilterFeed.setTooltip(tooltipbuttonCancelFilterFeed);

        buttonCancelFilterFeed.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                textFilterFeed.clear();
            }
        });

        Button buttonRefreshFeed = new Button();
        ImageView imgRefreshFilterFeed = new ImageView(new Image(getClass().getResource("res/refresh.png").toString()));
        buttonRefreshFeed.setGraphic(imgRefreshFilterFeed);
        buttonRefreshFeed.getStyleClass().add("buttonCustom");
        Tooltip tooltipButtonReloadFeed = new Tooltip("Ricarica...");
        buttonRefreshFeed.setTooltip(tooltipButtonReloadFeed);
        buttonRefreshFeed.setCursor(Cursor.HAND);

        buttonRefreshFeed.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                LoadFeed();
            }
        });

        hboxFilterFeed.getChildren().addAll(new ImageView(new Image(getClass().getResourceAsStream("res/search.png"))), textFilterFeed, buttonCancelFilterFeed, buttonRefreshFeed);

        textFilterFeed.textProperty().addListener(obs -> {
            if (listFilterFeed == null) {
                return;
            }

            String filter = textFilterFeed.getText().toUpperCase();

            if (filter == null || filter.length() == 0) {
                listFilterFeed.setPredicate(s -> true);
                buttonCancelFilterFeed.setDisable(true);
            } else {
                buttonCancelFilterFeed.setDisable(false);
                // Title and dd/MM/yyyy publication date are compared uppercased. The author is
                // compared as stored against the uppercased text.
                listFilterFeed.setPredicate(feedItem -> feedItem.getTitle().toUpperCase().contains(filter)
                        || formatDate.format(feedItem.getPubDate()).toUpperCase().contains(filter)
                        || feedItem.getAuthor().contains(filter));
            }
            if (listFilterFeed.size() > 0) {
                // Clearing the selection first turns select(0) into a real change, so selection
                // listeners fire even when the top row is the same item as before. scrollTo(0)
                // brings that row into view.
                listViewFeed.getSelectionModel().clearSelection();
                listViewFeed.scrollTo(0);
                listViewFeed.getSelectionModel().select(0);
            }
        });

        splitPaneMain.setOrientation(Orientation.HORIZONTAL);
        splitPaneMain.getItems().addAll(stackPaneContatti, stackPaneFatture);

        splitPaneGlobal.setOrientation(Orientation.HORIZONTAL);
        splitPaneGlobal.getItems().addAll(splitPaneMain, stackPanePreview);

        vboxMain.setSpacing(5);
        vboxMain.setPadding(new Insets(0, 5, 0, 5));
        vboxMain.getChildren().addAll(hboxHeader, splitPaneGlobal);
        VBox.setVgrow(splitPaneGlobal, Priority.ALWAYS);
        vboxMain.requestLayout();

        stage.setOnCloseRequest((WindowEvent event) -> _lambda$17(event));

        contextMenuApp.setAutoHide(true);
        MenuItem mnuInfo = new MenuItem("Informazioni");
        contextMenuApp.getItems().add(mnuInfo);
        mnuInfo.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                ShowInfoApp(btnSettings);
            }
        });

        MenuItem mnuTutorial = new MenuItem("Visualizza tutorial");
        contextMenuApp.getItems().add(mnuTutorial);
        mnuTutorial.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                ShowTutorial(vboxMain);
            }
        });
        
        SeparatorMenuItem mnuSeparator4 = new SeparatorMenuItem();
        contextMenuApp.getItems().add(mnuSeparator4);

        MenuItem mnuReset = new MenuItem("Resetta impostazioni di default");
        contextMenuApp.getItems().add(mnuReset);
        mnuReset.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                Reset(event);
            }
        });

        SeparatorMenuItem mnuSeparator6 = new SeparatorMenuItem();
        contextMenuApp.getItems().add(mnuSeparator6);

        MenuItem mnuChiudi = new MenuItem("Chiudi");
        contextMenuApp.getItems().add(mnuChiudi);
        mnuChiudi.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                exit(event);
            }
        });

        listViewCedentePrestatore.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                // The app menu opens only while tabPaneYears is enabled; otherwise right-clicks on
                // this list are ignored.
                if (mouseEvent.getButton() == MouseButton.SECONDARY && !tabPaneYears.isDisable()) {
                    contextMenuApp.show(listViewCedentePrestatore, mouseEvent.getScreenX(), mouseEvent.getScreenY());
                }
            }
        });

        listViewCessionarioCommittente.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                if (mouseEvent.getButton() == MouseButton.SECONDARY && !tabPaneYears.isDisable()) {
                    contextMenuApp.show(listViewCessionarioCommittente, mouseEvent.getScreenX(), mouseEvent.getScreenY());
                }
            }
        });

        listViewFatture.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                if (mouseEvent.getButton() == MouseButton.SECONDARY && !tabPaneYears.isDisable()) {
                    contextMenuApp.show(listViewFatture, mouseEvent.getScreenX(), mouseEvent.getScreenY());
                }
            }
        });

        splitPaneMain.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                if (mouseEvent.getButton() == MouseButton.SECONDARY) {
                    if (!tabPaneYears.isDisable()) {
                        contextMenuApp.show(splitPaneMain, mouseEvent.getScreenX(), mouseEvent.getScreenY());
                    }
                }
                else {
                    // Any click other than a secondary one on this pane hides the menu.
                    contextMenuApp.hide();
                }
            }
        });
        
        vboxMain.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                if (mouseEvent.getButton() == MouseButton.SECONDARY) {
                    if (!tabPaneYears.isDisable()) {
                        contextMenuApp.show(vboxMain, mouseEvent.getScreenX(), mouseEvent.getScreenY());
                    }
                }
                else {
                    contextMenuApp.hide();
                }
            }
        });

        contextMenuApp.getStyleClass().add("context-menu-vbox");
        vboxMain.getStyleClass().add("vboxCustom");

        ((Group) sceneMain.getRoot()).getChildren().addAll(vboxMain);

        // Each of the four listeners, on the year tabs, the month tabs and the two party lists,
        // rebuilds the whole invoice predicate from the current state of all four. The result is
        // the same whichever of them changed last. A tab id of "0" drops the condition on that
        // date axis. A party row whose getPivaCedentePrestatore() or
        // getPivaCFCessionarioCommittente() is "0", or no selected row at all, drops the condition
        // on that party. Every other value adds one equality test. That is why the branches below
        // cover every combination, and why any change to the rule has to be repeated in all four
        // listeners.
        tabPaneYears.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Tab>() {
            @Override
            public void changed(ObservableValue<? extends Tab> observable, Tab oldTab, Tab mostRecentlySelectedTab) {
                if (mostRecentlySelectedTab == null) {
                    return;
                }

                if (listViewCedentePrestatore == null) {
                    return;
                }

                if (listViewCessionarioCommittente == null) {
                    return;
                }

                if (listFilterFatture == null) {
                    return;
                }

                // Both party selections are read once here and captured by the predicates. They
                // describe the parties at the moment the year tab changed; a later change of party
                // goes through the party listeners instead.
                Invoice fattura = listViewCedentePrestatore.getSelectionModel().getSelectedItem();
                Invoice fatturaCessionario = listViewCessionarioCommittente.getSelectionModel().getSelectedItem();

                if (fattura != null) {
                    if (fatturaCessionario != null) {
                        // Here the newly selected tab supplies the year and tabPaneMonths supplies
                        // the month. tabPaneMonths must have a selected tab at this point, because
                        // its getSelectedItem().getId() is called without a null check.
                        if (!mostRecentlySelectedTab.getId().equals("0")) {
                            if (!tabPaneMonths.getSelectionModel().getSelectedItem().getId().equals("0")) {
                                if (!fattura.getPivaCedentePrestatore().equals("0")) {
                                    if (!fatturaCessionario.getPivaCFCessionarioCommittente().equals("0")) {
                                        // The month tab is looked up inside the lambda, so each
                                        // re-evaluation uses the month selected at that moment.
                                        // The + 1 moves a zero-based Calendar.MONTH value onto the
                                        // tab ids 1..12: a value of 2 plus 1 gives 3, the id of
                                        // the third month tab. Integer.valueOf parses the tab ids,
                                        // so they must stay numeric. A year tab with id "2024"
                                        // keeps only invoices whose year field is 2024.
                                        listFilterFatture.setPredicate(invoice -> invoice.getPivaCedentePrestatore().equals(fattura.getPivaCedentePrestatore())
                                                && invoice.getPivaCFCessionarioCommittente().equals(fatturaCessionario.getPivaCFCessionarioCommittente())
                                                && (myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.MONTH) + 1) == Integer.valueOf(tabPaneMonths.getSelectionModel().getSelectedItem().getId())
                                                && myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.YEAR) == Integer.valueOf(mostRecentlySelectedTab.getId()));
                                    }
                                    else {
                                        listFilterFatture.setPredicate(invoice -> invoice.getPivaCedentePrestatore().equals(fattura.getPivaCedentePrestatore())
                                                && (myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.MONTH) + 1) == Integer.valueOf(tabPaneMonths.getSelectionModel().getSelectedItem().getId())
                                                && myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.YEAR) == Integer.valueOf(mostRecentlySelectedTab.getId()));
                                    }
                                }
                                else {
                                    if (!fatturaCessionario.getPivaCFCessionarioCommittente().equals("0")) {
                                        listFilterFatture.setPredicate(invoice -> (myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.MONTH) + 1) == Integer.valueOf(tabPaneMonths.getSelectionModel().getSelectedItem().getId())
                                                && invoice.getPivaCFCessionarioCommittente().equals(fatturaCessionario.getPivaCFCessionarioCommittente())
                                                && myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.YEAR) == Integer.valueOf(mostRecentlySelectedTab.getId()));
                                    }
                                    else {
                                        listFilterFatture.setPredicate(invoice -> (myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.MONTH) + 1) == Integer.valueOf(tabPaneMonths.getSelectionModel().getSelectedItem().getId())
                                                && myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.YEAR) == Integer.valueOf(mostRecentlySelectedTab.getId()));
                                    }
                                }
                            }
                            else {
                                if (!fattura.getPivaCedentePrestatore().equals("0")) {
                                    if (!fatturaCessionario.getPivaCFCessionarioCommittente().equals("0")) {
                                        listFilterFatture.setPredicate(invoice -> invoice.getPivaCedentePrestatore().equals(fattura.getPivaCedentePrestatore())
                                                && invoice.getPivaCFCessionarioCommittente().equals(fatturaCessionario.getPivaCFCessionarioCommittente())
                                                && myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.YEAR) == Integer.valueOf(mostRecentlySelectedTab.getId()));
                                    }
                                    else {
                                        listFilterFatture.setPredicate(invoice -> invoice.getPivaCedentePrestatore().equals(fattura.getPivaCedentePrestatore())
                                                && myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.YEAR) == Integer.valueOf(mostRecentlySelectedTab.getId()));
                                    }
                                }
                                else {
                                    if (!fatturaCessionario.getPivaCFCessionarioCommittente().equals("0")) {
                                        listFilterFatture.setPredicate(invoice -> myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.YEAR) == Integer.valueOf(mostRecentlySelectedTab.getId())
                                                && invoice.getPivaCFCessionarioCommittente().equals(fatturaCessionario.getPivaCFCessionarioCommittente()));
                                    }
                                    else {
                                        listFilterFatture.setPredicate(invoice -> myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.YEAR) == Integer.valueOf(mostRecentlySelectedTab.getId()));
                                    }
                                }
                            }
                        }
                        else {
                            if (!tabPaneMonths.getSelectionModel().getSelectedItem().getId().equals("0")) {
                                    if (!fattura.getPivaCedentePrestatore().equals("0")) {
                                        if (!fatturaCessionario.getPivaCFCessionarioCommittente().equals("0")) {
                                            listFilterFatture.setPredicate(invoice -> invoice.getPivaCedentePrestatore().equals(fattura.getPivaCedentePrestatore())
                                                    && invoice.getPivaCFCessionarioCommittente().equals(fatturaCessionario.getPivaCFCessionarioCommittente())
                                                    && (myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.MONTH) + 1) == Integer.valueOf(tabPaneMonths.getSelectionModel().getSelectedItem().getId()));
                                        }
                                        else {
                                            listFilterFatture.setPredicate(invoice -> invoice.getPivaCedentePrestatore().equals(fattura.getPivaCedentePrestatore())
                                                    && (myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.MONTH) + 1) == Integer.valueOf(tabPaneMonths.getSelectionModel().getSelectedItem().getId()));
                                        }
                                    }
                                    else {
                                        if (!fatturaCessionario.getPivaCFCessionarioCommittente().equals("0")) {
                                            listFilterFatture.setPredicate(invoice -> (myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.MONTH) + 1) == Integer.valueOf(tabPaneMonths.getSelectionModel().getSelectedItem().getId())
                                                    && invoice.getPivaCFCessionarioCommittente().equals(fatturaCessionario.getPivaCFCessionarioCommittente()));
                                        }
                                        else {
                                            listFilterFatture.setPredicate(invoice -> (myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.MONTH) + 1) == Integer.valueOf(tabPaneMonths.getSelectionModel().getSelectedItem().getId()));
                                        }
                                    }
                            }
                            else {
                                if (!fattura.getPivaCedentePrestatore().equals("0")) {
                                    if (!fatturaCessionario.getPivaCFCessionarioCommittente().equals("0")) {
                                        listFilterFatture.setPredicate(invoice -> invoice.getPivaCedentePrestatore().equals(fattura.getPivaCedentePrestatore())
                                                && invoice.getPivaCFCessionarioCommittente().equals(fatturaCessionario.getPivaCFCessionarioCommittente()));
                                    }
                                    else {
                                        listFilterFatture.setPredicate(invoice -> invoice.getPivaCedentePrestatore().equals(fattura.getPivaCedentePrestatore()));
                                    }
                                }
                                else {
                                    if (!fatturaCessionario.getPivaCFCessionarioCommittente().equals("0")) {
                                        listFilterFatture.setPredicate(invoice -> invoice.getPivaCFCessionarioCommittente().equals(fatturaCessionario.getPivaCFCessionarioCommittente()));
                                    }
                                    else {
                                        listFilterFatture.setPredicate(invoice -> true);
                                    }
                                }
                            }
                        }
                    }
                    else {
                        // No cessionario row is selected, so only the cedente and the tabs can
                        // restrict the list.
                        if (!mostRecentlySelectedTab.getId().equals("0")) {
                            if (!tabPaneMonths.getSelectionModel().getSelectedItem().getId().equals("0")) {
                                if (!fattura.getPivaCedentePrestatore().equals("0")) {
                                    listFilterFatture.setPredicate(invoice -> invoice.getPivaCedentePrestatore().equals(fattura.getPivaCedentePrestatore())
                                            && (myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.MONTH) + 1) == Integer.valueOf(tabPaneMonths.getSelectionModel().getSelectedItem().getId())
                                            && myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.YEAR) == Integer.valueOf(mostRecentlySelectedTab.getId()));
                                }
                                else {
                                  listFilterFatture.setPredicate(invoice -> (myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.MONTH) + 1) == Integer.valueOf(tabPaneMonths.getSelectionModel().getSelectedItem().getId())
                                            && myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.YEAR) == Integer.valueOf(mostRecentlySelectedTab.getId()));
                                }
                            }
                            else {
                                if (!fattura.getPivaCedentePrestatore().equals("0")) {
                                    listFilterFatture.setPredicate(invoice -> invoice.getPivaCedentePrestatore().equals(fattura.getPivaCedentePrestatore()) 
                                            && myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.YEAR) == Integer.valueOf(mostRecentlySelectedTab.getId()));
                                }
                                else {
                                    listFilterFatture.setPredicate(invoice -> myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.YEAR) == Integer.valueOf(mostRecentlySelectedTab.getId()));
                                }
                            }
                        }
                        else {
                            if (!tabPaneMonths.getSelectionModel().getSelectedItem().getId().equals("0")) {
                                if (!fattura.getPivaCedentePrestatore().equals("0")) {
                                    listFilterFatture.setPredicate(invoice -> invoice.getPivaCedentePrestatore().equals(fattura.getPivaCedentePrestatore())
                                            && (myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.MONTH) + 1) == Integer.valueOf(tabPaneMonths.getSelectionModel().getSelectedItem().getId()));
                                }
                                else {
                                    listFilterFatture.setPredicate(invoice -> (myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.MONTH) + 1) == Integer.valueOf(tabPaneMonths.getSelectionModel().getSelectedItem().getId()));
                                }
                            }
                            else {
                                if (!fattura.getPivaCedentePrestatore().equals("0")) {
                                    listFilterFatture.setPredicate(invoice -> invoice.getPivaCedentePrestatore().equals(fattura.getPivaCedentePrestatore()));
                                }
                                else {
                                    listFilterFatture.setPredicate(invoice -> true);
                                }
                            }
                        }
                    }
                }
                else {
                    // No cedente row is selected, so only the cessionario and the tabs can
                    // restrict the list.
                    if (fatturaCessionario != null) {
                        if (!mostRecentlySelectedTab.getId().equals("0")) {
                            if (!tabPaneMonths.getSelectionModel().getSelectedItem().getId().equals("0")) {
                                if (!fatturaCessionario.getPivaCFCessionarioCommittente().equals("0")) {
                                    listFilterFatture.setPredicate(invoice -> (myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.MONTH) + 1) == Integer.valueOf(tabPaneMonths.getSelectionModel().getSelectedItem().getId())
                                            && invoice.getPivaCFCessionarioCommittente().equals(fatturaCessionario.getPivaCFCessionarioCommittente())
                                            && myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.YEAR) == Integer.valueOf(mostRecentlySelectedTab.getId()));
                                }
                                else {
                                    listFilterFatture.setPredicate(invoice -> (myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.MONTH) + 1) == Integer.valueOf(tabPaneMonths.getSelectionModel().getSelectedItem().getId())
                                            && myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.YEAR) == Integer.valueOf(mostRecentlySelectedTab.getId()));
                                }
                            }
                            else {
                                if (!fatturaCessionario.getPivaCFCessionarioCommittente().equals("0")) {
                                    listFilterFatture.setPredicate(invoice -> myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.YEAR) == Integer.valueOf(mostRecentlySelectedTab.getId())
                                            && invoice.getPivaCFCessionarioCommittente().equals(fatturaCessionario.getPivaCFCessionarioCommittente()));
                                }
                                else {
                                    listFilterFatture.setPredicate(invoice -> myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.YEAR) == Integer.valueOf(mostRecentlySelectedTab.getId()));
                                }
                            }
                        }
                        else {
                            if (!tabPaneMonths.getSelectionModel().getSelectedItem().getId().equals("0")) {
                                if (!fatturaCessionario.getPivaCFCessionarioCommittente().equals("0")) {
                                    listFilterFatture.setPredicate(invoice -> (myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.MONTH) + 1) == Integer.valueOf(tabPaneMonths.getSelectionModel().getSelectedItem().getId())
                                            && invoice.getPivaCFCessionarioCommittente().equals(fatturaCessionario.getPivaCFCessionarioCommittente()));
                                }
                                else {
                                    listFilterFatture.setPredicate(invoice -> (myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.MONTH) + 1) == Integer.valueOf(tabPaneMonths.getSelectionModel().getSelectedItem().getId()));
                                }
                            }
                            else {
                                if (!fatturaCessionario.getPivaCFCessionarioCommittente().equals("0")) {
                                    listFilterFatture.setPredicate(invoice -> invoice.getPivaCFCessionarioCommittente().equals(fatturaCessionario.getPivaCFCessionarioCommittente()));
                                }
                                else {
                                    listFilterFatture.setPredicate(invoice -> true);
                                }
                            }
                        }
                    }
                    else {
                        // Neither list has a selection, so only the tabs decide.
                        if (!mostRecentlySelectedTab.getId().equals("0")) {
                            if (!tabPaneMonths.getSelectionModel().getSelectedItem().getId().equals("0")) {
                                listFilterFatture.setPredicate(invoice -> (myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.MONTH) + 1) == Integer.valueOf(tabPaneMonths.getSelectionModel().getSelectedItem().getId())
                                        && myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.YEAR) == Integer.valueOf(mostRecentlySelectedTab.getId()));
                            }
                            else {
                                listFilterFatture.setPredicate(invoice -> myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.YEAR) == Integer.valueOf(mostRecentlySelectedTab.getId()));
                            }
                        }
                        else {
                            if (!tabPaneMonths.getSelectionModel().getSelectedItem().getId().equals("0")) {
                                listFilterFatture.setPredicate(invoice -> (myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.MONTH) + 1) == Integer.valueOf(tabPaneMonths.getSelectionModel().getSelectedItem().getId()));
                            }
                            else {
                                listFilterFatture.setPredicate(invoice -> true);
                            }
                        }
                    }
                }

                // The badge shows how many invoices pass the new predicate, e.g. "3" when three of
                // the loaded invoices match the selected parties and period.
                badgeCountFatture.setText(String.valueOf(listFilterFatture.size()));
            }
                
        });

        // Mirror of the year-tab listener. The newly selected tab supplies the month, and the year
        // comes from tabPaneYears, which must have a selected tab because its id is read without a
        // null check.
        tabPaneMonths.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Tab>() {
            @Override
            public void changed(ObservableValue<? extends Tab> observable, Tab oldTab, Tab mostRecentlySelectedTab) {
                if (mostRecentlySelectedTab == null) {
                    return;
                }

                if (listFilterFatture == null) {
                    return;
                }

                if (listViewCedentePrestatore == null) {
                    return;
                }

                if (listViewCessionarioCommittente == null) {
                    return;
                }

                Invoice fattura = listViewCedentePrestatore.getSelectionModel().getSelectedItem();
                Invoice fatturaCessionario = listViewCessionarioCommittente.getSelectionModel().getSelectedItem();

                if (fattura != null) {
                    if (fatturaCessionario != null) {
                        if (!mostRecentlySelectedTab.getId().equals("0")) {
                            // Same combinations as in the year-tab listener, with the roles of the
                            // two tab panes exchanged. Both listeners must produce identical
                            // predicates for identical selections, or the list would depend on
                            // which tab was clicked last.
                            if (!tabPaneYears.getSelectionModel().getSelectedItem().getId().equals("0")) {
                                if (!fattura.getPivaCedentePrestatore().equals("0")) {
                                    if (!fatturaCessionario.getPivaCFCessionarioCommittente().equals("0")) {
                                        listFilterFatture.setPredicate(invoice -> invoice.getPivaCedentePrestatore().equals(fattura.getPivaCedentePrestatore())
                                                && invoice.getPivaCFCessionarioCommittente().equals(fatturaCessionario.getPivaCFCessionarioCommittente())
                                                && (myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.MONTH) + 1) == Integer.valueOf(mostRecentlySelectedTab.getId())
                                                && myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.YEAR) == Integer.valueOf(tabPaneYears.getSelectionModel().getSelectedItem().getId()));
                                    }
                                    else {
                                        listFilterFatture.setPredicate(invoice -> invoice.getPivaCedentePrestatore().equals(fattura.getPivaCedentePrestatore())
                                                && (myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.MONTH) + 1) == Integer.valueOf(mostRecentlySelectedTab.getId())
                                                && myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.YEAR) == Integer.valueOf(tabPaneYears.getSelectionModel().getSelectedItem().getId()));
                                    }
                                }
                                else {
                                    if (!fatturaCessionario.getPivaCFCessionarioCommittente().equals("0")) {
                                        listFilterFatture.setPredicate(invoice -> (myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.MONTH) + 1) == Integer.valueOf(mostRecentlySelectedTab.getId())
                                                && invoice.getPivaCFCessionarioCommittente().equals(fatturaCessionario.getPivaCFCessionarioCommittente())
                                                && myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.YEAR) == Integer.valueOf(tabPaneYears.getSelectionModel().getSelectedItem().getId()));
                                    }
                                    else {
                                        listFilterFatture.setPredicate(invoice -> (myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.MONTH) + 1) == Integer.valueOf(mostRecentlySelectedTab.getId())
                                                && myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.YEAR) == Integer.valueOf(tabPaneYears.getSelectionModel().getSelectedItem().getId()));
                                    }
                                }
                            }
                            else {
                                if (!fattura.getPivaCedentePrestatore().equals("0")) {
                                    if (!fatturaCessionario.getPivaCFCessionarioCommittente().equals("0")) {
                                        listFilterFatture.setPredicate(invoice -> invoice.getPivaCedentePrestatore().equals(fattura.getPivaCedentePrestatore())
                                                && invoice.getPivaCFCessionarioCommittente().equals(fatturaCessionario.getPivaCFCessionarioCommittente())
                                                && (myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.MONTH) + 1) == Integer.valueOf(mostRecentlySelectedTab.getId()));
                                    }
                                    else {
                                        listFilterFatture.setPredicate(invoice -> invoice.getPivaCedentePrestatore().equals(fattura.getPivaCedentePrestatore())
                                                && (myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.MONTH) + 1) == Integer.valueOf(mostRecentlySelectedTab.getId()));
                                    }
                                }
                                else {
                                    if (!fatturaCessionario.getPivaCFCessionarioCommittente().equals("0")) {
                                        listFilterFatture.setPredicate(invoice -> (myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.MONTH) + 1) == Integer.valueOf(mostRecentlySelectedTab.getId())
                                                && invoice.getPivaCFCessionarioCommittente().equals(fatturaCessionario.getPivaCFCessionarioCommittente()));
                                    }
                                    else {
                                        listFilterFatture.setPredicate(invoice -> (myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.MONTH) + 1) == Integer.valueOf(mostRecentlySelectedTab.getId()));
                                    }
                                }
                            }
                        }
                        else {
                            if (!tabPaneYears.getSelectionModel().getSelectedItem().getId().equals("0")) {
                                if (!fattura.getPivaCedentePrestatore().equals("0")) {
                                    if (!fatturaCessionario.getPivaCFCessionarioCommittente().equals("0")) {
                                        listFilterFatture.setPredicate(invoice -> invoice.getPivaCedentePrestatore().equals(fattura.getPivaCedentePrestatore())
                                                && invoice.getPivaCFCessionarioCommittente().equals(fatturaCessionario.getPivaCFCessionarioCommittente())
                                                && myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.YEAR) == Integer.valueOf(tabPaneYears.getSelectionModel().getSelectedItem().getId()));
                                    }
                                    else {
                                        listFilterFatture.setPredicate(invoice -> invoice.getPivaCedentePrestatore().equals(fattura.getPivaCedentePrestatore())
                                                && myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.YEAR) == Integer.valueOf(tabPaneYears.getSelectionModel().getSelectedItem().getId()));
                                    }
                                }
                                else {
                                    if (!fatturaCessionario.getPivaCFCessionarioCommittente().equals("0")) {
                                        listFilterFatture.setPredicate(invoice -> myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.YEAR) == Integer.valueOf(tabPaneYears.getSelectionModel().getSelectedItem().getId())
                                                && invoice.getPivaCFCessionarioCommittente().equals(fatturaCessionario.getPivaCFCessionarioCommittente()));
                                    }
                                    else {
                                        listFilterFatture.setPredicate(invoice -> myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.YEAR) == Integer.valueOf(tabPaneYears.getSelectionModel().getSelectedItem().getId()));
                                    }
                                }
                            }
                            else {
                                if (!fattura.getPivaCedentePrestatore().equals("0")) {
                                    if (!fatturaCessionario.getPivaCFCessionarioCommittente().equals("0")) {
                                        listFilterFatture.setPredicate(invoice -> invoice.getPivaCedentePrestatore().equals(fattura.getPivaCedentePrestatore())
                                                && invoice.getPivaCFCessionarioCommittente().equals(fatturaCessionario.getPivaCFCessionarioCommittente()));
                                    }
                                    else {
                                        listFilterFatture.setPredicate(invoice -> invoice.getPivaCedentePrestatore().equals(fattura.getPivaCedentePrestatore()));
                                    }
                                }
                                else {
                                    if (!fatturaCessionario.getPivaCFCessionarioCommittente().equals("0")) {
                                        listFilterFatture.setPredicate(invoice -> invoice.getPivaCFCessionarioCommittente().equals(fatturaCessionario.getPivaCFCessionarioCommittente()));
                                    }
                                    else {
                                        listFilterFatture.setPredicate(invoice -> true);
                                    }
                                }
                            }
                        }
                    }
                    else {
                        // No cessionario row is selected, so only the cedente and the tabs can
                        // restrict the list.
                        if (!mostRecentlySelectedTab.getId().equals("0")) {
                            if (!tabPaneYears.getSelectionModel().getSelectedItem().getId().equals("0")) {
                                if (!fattura.getPivaCedentePrestatore().equals("0")) {
                                    listFilterFatture.setPredicate(invoice -> invoice.getPivaCedentePrestatore().equals(fattura.getPivaCedentePrestatore())
                                            && (myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.MONTH) + 1) == Integer.valueOf(mostRecentlySelectedTab.getId())
                                            && myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.YEAR) == Integer.valueOf(tabPaneYears.getSelectionModel().getSelectedItem().getId()));
                                }
                                else {
                                    listFilterFatture.setPredicate(invoice -> (myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.MONTH) + 1) == Integer.valueOf(mostRecentlySelectedTab.getId())
                                            && myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.YEAR) == Integer.valueOf(tabPaneYears.getSelectionModel().getSelectedItem().getId()));
                                }
                            }
                            else {
                                if (!fattura.getPivaCedentePrestatore().equals("0")) {
                                    listFilterFatture.setPredicate(invoice -> invoice.getPivaCedentePrestatore().equals(fattura.getPivaCedentePrestatore())
                                            && (myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.MONTH) + 1) == Integer.valueOf(mostRecentlySelectedTab.getId()));
                                }
                                else {
                                    listFilterFatture.setPredicate(invoice -> (myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.MONTH) + 1) == Integer.valueOf(mostRecentlySelectedTab.getId()));
                                }
                            }
                        }
                        else {
                            if (!tabPaneYears.getSelectionModel().getSelectedItem().getId().equals("0")) {
                                if (!fattura.getPivaCedentePrestatore().equals("0")) {
                                    listFilterFatture.setPredicate(invoice -> invoice.getPivaCedentePrestatore().equals(fattura.getPivaCedentePrestatore())
                                            && myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.YEAR) == Integer.valueOf(tabPaneYears.getSelectionModel().getSelectedItem().getId()));
                                }
                                else {
                                    listFilterFatture.setPredicate(invoice -> myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.YEAR) == Integer.valueOf(tabPaneYears.getSelectionModel().getSelectedItem().getId()));
                                }
                            }
                            else {
                                if (!fattura.getPivaCedentePrestatore().equals("0")) {
                                    listFilterFatture.setPredicate(invoice -> invoice.getPivaCedentePrestatore().equals(fattura.getPivaCedentePrestatore()));
                                }
                                else {
                                    listFilterFatture.setPredicate(invoice -> true);
                                }
                            }
                        }
                    }
                }
                else {
                    // No cedente row is selected, so only the cessionario and the tabs can
                    // restrict the list.
                    if (fatturaCessionario != null) {
                        if (!mostRecentlySelectedTab.getId().equals("0")) {
                            if (!tabPaneYears.getSelectionModel().getSelectedItem().getId().equals("0")) {
                                if (!fatturaCessionario.getPivaCFCessionarioCommittente().equals("0")) {
                                    listFilterFatture.setPredicate(invoice -> (myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.MONTH) + 1) == Integer.valueOf(mostRecentlySelectedTab.getId())
                                            && invoice.getPivaCFCessionarioCommittente().equals(fatturaCessionario.getPivaCFCessionarioCommittente())
                                            && myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.YEAR) == Integer.valueOf(tabPaneYears.getSelectionModel().getSelectedItem().getId()));
                                }
                                else {
                                    listFilterFatture.setPredicate(invoice -> (myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.MONTH) + 1) == Integer.valueOf(mostRecentlySelectedTab.getId())
                                            && myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.YEAR) == Integer.valueOf(tabPaneYears.getSelectionModel().getSelectedItem().getId()));
                                }
                            }
                            else {
                                if (!fatturaCessionario.getPivaCFCessionarioCommittente().equals("0")) {
                                    listFilterFatture.setPredicate(invoice -> (myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.MONTH) + 1) == Integer.valueOf(mostRecentlySelectedTab.getId())
                                            && invoice.getPivaCFCessionarioCommittente().equals(fatturaCessionario.getPivaCFCessionarioCommittente()));
                                }
                                else {
                                    listFilterFatture.setPredicate(invoice -> (myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.MONTH) + 1) == Integer.valueOf(mostRecentlySelectedTab.getId()));
                                }
                            }
                        }
                        else {
                            if (!tabPaneYears.getSelectionModel().getSelectedItem().getId().equals("0")) {
                                if (!fatturaCessionario.getPivaCFCessionarioCommittente().equals("0")) {
                                    listFilterFatture.setPredicate(invoice -> myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.YEAR) == Integer.valueOf(tabPaneYears.getSelectionModel().getSelectedItem().getId())
                                            && invoice.getPivaCFCessionarioCommittente().equals(fatturaCessionario.getPivaCFCessionarioCommittente()));
                                }
                                else {
                                    listFilterFatture.setPredicate(invoice -> myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.YEAR) == Integer.valueOf(tabPaneYears.getSelectionModel().getSelectedItem().getId()));
                                }
                            }
                            else {
                                if (!fatturaCessionario.getPivaCFCessionarioCommittente().equals("0")) {
                                    listFilterFatture.setPredicate(invoice -> invoice.getPivaCFCessionarioCommittente().equals(fatturaCessionario.getPivaCFCessionarioCommittente()));
                                }
                                else {
                                    listFilterFatture.setPredicate(invoice -> true);
                                }
                            }
                        }
                    }
                    else {
                        // Neither list has a selection, so only the tabs decide.
                        if (!mostRecentlySelectedTab.getId().equals("0")) {
                            if (!tabPaneYears.getSelectionModel().getSelectedItem().getId().equals("0")) {
                                listFilterFatture.setPredicate(invoice -> (myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.MONTH) + 1) == Integer.valueOf(mostRecentlySelectedTab.getId())
                                        && myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.YEAR) == Integer.valueOf(tabPaneYears.getSelectionModel().getSelectedItem().getId()));
                            }
                            else {
                                listFilterFatture.setPredicate(invoice -> (myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.MONTH) + 1) == Integer.valueOf(mostRecentlySelectedTab.getId()));
                            }
                        }
                        else {
                            if (!tabPaneYears.getSelectionModel().getSelectedItem().getId().equals("0")) {
                                listFilterFatture.setPredicate(invoice -> myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.YEAR) == Integer.valueOf(tabPaneYears.getSelectionModel().getSelectedItem().getId()));
                            }
                            else {
                                listFilterFatture.setPredicate(invoice -> true);
                            }
                        }
                    }
                }

                badgeCountFatture.setText(String.valueOf(listFilterFatture.size()));
            }
        });

        // Fires for a non-null cedente row only; clearing the selection leaves the current
        // predicate and the badge as they are. Here fattura is the selected cessionario row, the
        // opposite of its meaning in the tab listeners.
        listViewCedentePrestatore.getSelectionModel().selectedItemProperty().addListener(
                new ChangeListener<Invoice>() {
            @Override
            public void changed(ObservableValue<? extends Invoice> observable, Invoice oldValue, Invoice newValue) {
                if (listFilterFatture == null) {
                    return;
                }

                if (newValue != null) {
                    Invoice fattura = listViewCessionarioCommittente.getSelectionModel().getSelectedItem();
                    // Both tab panes must have a selected tab here, since their ids are read
                    // without null checks.
                    if (!tabPaneMonths.getSelectionModel().getSelectedItem().getId().equals("0")) {
                        if (!tabPaneYears.getSelectionModel().getSelectedItem().getId().equals("0")) {
                            // A cedente row whose getPivaCedentePrestatore() is "0" removes the
                            // cedente condition. A cessionario row with "0" removes the
                            // cessionario condition in the same way.
                            if (newValue.getPivaCedentePrestatore().equals("0")) {
                                if (fattura != null) {
                                    if (fattura.getPivaCFCessionarioCommittente().equals("0")) {
                                        listFilterFatture.setPredicate(invoice -> (myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.MONTH) + 1) == Integer.valueOf(tabPaneMonths.getSelectionModel().getSelectedItem().getId())
                                                && myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.YEAR) == Integer.valueOf(tabPaneYears.getSelectionModel().getSelectedItem().getId()));
                                    }
                                    else {
                                        listFilterFatture.setPredicate(invoice -> (myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.MONTH) + 1) == Integer.valueOf(tabPaneMonths.getSelectionModel().getSelectedItem().getId())
                                                && myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.YEAR) == Integer.valueOf(tabPaneYears.getSelectionModel().getSelectedItem().getId())
                                                && invoice.getPivaCFCessionarioCommittente().equals(fattura.getPivaCFCessionarioCommittente()));
                                    }
                                }
                                else {
                                    listFilterFatture.setPredicate(invoice -> (myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.MONTH) + 1) == Integer.valueOf(tabPaneMonths.getSelectionModel().getSelectedItem().getId())
                                            && myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.YEAR) == Integer.valueOf(tabPaneYears.getSelectionModel().getSelectedItem().getId()));
                                }
                            }
                            else {
                                if (fattura != null) {
                                    if (fattura.getPivaCFCessionarioCommittente().equals("0")) {
                                        listFilterFatture.setPredicate(invoice -> invoice.getPivaCedentePrestatore().equals(newValue.getPivaCedentePrestatore())
                                                && (myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.MONTH) + 1) == Integer.valueOf(tabPaneMonths.getSelectionModel().getSelectedItem().getId())
                                                && myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.YEAR) == Integer.valueOf(tabPaneYears.getSelectionModel().getSelectedItem().getId()));
                                    }
                                    else {
                                        listFilterFatture.setPredicate(invoice -> invoice.getPivaCedentePrestatore().equals(newValue.getPivaCedentePrestatore())
                                                && (myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.MONTH) + 1) == Integer.valueOf(tabPaneMonths.getSelectionModel().getSelectedItem().getId())
                                                && myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.YEAR) == Integer.valueOf(tabPaneYears.getSelectionModel().getSelectedItem().getId())
                                                && invoice.getPivaCFCessionarioCommittente().equals(fattura.getPivaCFCessionarioCommittente()));
                                    }
                                }
                                else {
                                    listFilterFatture.setPredicate(invoice -> invoice.getPivaCedentePrestatore().equals(newValue.getPivaCedentePrestatore())
                                            && (myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.MONTH) + 1) == Integer.valueOf(tabPaneMonths.getSelectionModel().getSelectedItem().getId())
                                            && myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.YEAR) == Integer.valueOf(tabPaneYears.getSelectionModel().getSelectedItem().getId()));
                                }
                            }
                        }
                        else {
                            if (newValue.getPivaCedentePrestatore().equals("0")) {
                                if (fattura != null) {
                                    if (fattura.getPivaCFCessionarioCommittente().equals("0")) {
                                        listFilterFatture.setPredicate(invoice -> (myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.MONTH) + 1) == Integer.valueOf(tabPaneMonths.getSelectionModel().getSelectedItem().getId()));
                                    }
                                    else {
                                        listFilterFatture.setPredicate(invoice -> (myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.MONTH) + 1) == Integer.valueOf(tabPaneMonths.getSelectionModel().getSelectedItem().getId())
                                                && invoice.getPivaCFCessionarioCommittente().equals(fattura.getPivaCFCessionarioCommittente()));
                                    }
                                }
                                else {
                                    listFilterFatture.setPredicate(invoice -> (myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.MONTH) + 1) == Integer.valueOf(tabPaneMonths.getSelectionModel().getSelectedItem().getId()));
                                }
                            }
                            else {
                                if (fattura != null) {
                                    if (fattura.getPivaCFCessionarioCommittente().equals("0")) {
                                        listFilterFatture.setPredicate(invoice -> invoice.getPivaCedentePrestatore().equals(newValue.getPivaCedentePrestatore())
                                                && (myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.MONTH) + 1) == Integer.valueOf(tabPaneMonths.getSelectionModel().getSelectedItem().getId()));
                                    }
                                    else {
                                        listFilterFatture.setPredicate(invoice -> invoice.getPivaCedentePrestatore().equals(newValue.getPivaCedentePrestatore())
                                                && (myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.MONTH) + 1) == Integer.valueOf(tabPaneMonths.getSelectionModel().getSelectedItem().getId())
                                                && invoice.getPivaCFCessionarioCommittente().equals(fattura.getPivaCFCessionarioCommittente()));
                                    }
                                }
                                else {
                                    listFilterFatture.setPredicate(invoice -> invoice.getPivaCedentePrestatore().equals(newValue.getPivaCedentePrestatore())
                                            && (myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.MONTH) + 1) == Integer.valueOf(tabPaneMonths.getSelectionModel().getSelectedItem().getId()));
                                }
                            }
                        }
                    }
                    else {
                        if (!tabPaneYears.getSelectionModel().getSelectedItem().getId().equals("0")) {
                            if (newValue.getPivaCedentePrestatore().equals("0")) {
                                if (fattura != null) {
                                    if (fattura.getPivaCFCessionarioCommittente().equals("0")) {
                                        listFilterFatture.setPredicate(invoice -> myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.YEAR) == Integer.valueOf(tabPaneYears.getSelectionModel().getSelectedItem().getId()));
                                    }
                                    else {
                                        listFilterFatture.setPredicate(invoice -> myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.YEAR) == Integer.valueOf(tabPaneYears.getSelectionModel().getSelectedItem().getId()) 
                                                && invoice.getPivaCFCessionarioCommittente().equals(fattura.getPivaCFCessionarioCommittente()));
                                    }
                                }
                                else {
                                    listFilterFatture.setPredicate(invoice -> myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.YEAR) == Integer.valueOf(tabPaneYears.getSelectionModel().getSelectedItem().getId()));
                                }
                            }
                            else {
                                if (fattura != null) {
                                    if (fattura.getPivaCFCessionarioCommittente().equals("0")) {
                                        listFilterFatture.setPredicate(invoice -> invoice.getPivaCedentePrestatore().equals(newValue.getPivaCedentePrestatore())
                                                && myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.YEAR) == Integer.valueOf(tabPaneYears.getSelectionModel().getSelectedItem().getId()));
                                    }
                                    else {
                                        listFilterFatture.setPredicate(invoice -> invoice.getPivaCedentePrestatore().equals(newValue.getPivaCedentePrestatore())
                                                && myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.YEAR) == Integer.valueOf(tabPaneYears.getSelectionModel().getSelectedItem().getId()) 
                                                && invoice.getPivaCFCessionarioCommittente().equals(fattura.getPivaCFCessionarioCommittente()));
                                    }
                                }
                                else {
                                    listFilterFatture.setPredicate(invoice -> invoice.getPivaCedentePrestatore().equals(newValue.getPivaCedentePrestatore())
                                            && myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.YEAR) == Integer.valueOf(tabPaneYears.getSelectionModel().getSelectedItem().getId()));
                                }
                            }
                        }
                        else {
                            if (newValue.getPivaCedentePrestatore().equals("0")) {
                                if (fattura != null) {
                                    if (fattura.getPivaCFCessionarioCommittente().equals("0")) {
                                        // Both party rows carry "0" and neither tab restricts the
                                        // date, so every loaded invoice passes.
                                        listFilterFatture.setPredicate(invoice -> true);
                                    }
                                    else {
                                        listFilterFatture.setPredicate(invoice -> invoice.getPivaCFCessionarioCommittente().equals(fattura.getPivaCFCessionarioCommittente()));
                                    }
                                }
                                else {
                                    listFilterFatture.setPredicate(invoice -> true);
                                }
                            }
                            else {
                                if (fattura != null) {
                                    if (fattura.getPivaCFCessionarioCommittente().equals("0")) {
                                        listFilterFatture.setPredicate(invoice -> invoice.getPivaCedentePrestatore().equals(newValue.getPivaCedentePrestatore()));
                                    }
                                    else {
                                        listFilterFatture.setPredicate(invoice -> invoice.getPivaCedentePrestatore().equals(newValue.getPivaCedentePrestatore())
                                                && invoice.getPivaCFCessionarioCommittente().equals(fattura.getPivaCFCessionarioCommittente()));
                                    }
                                }
                                else {
                                    listFilterFatture.setPredicate(invoice -> invoice.getPivaCedentePrestatore().equals(newValue.getPivaCedentePrestatore()));
                                }
                            }
                        }
                    }

                    // The badge changes only when a cedente row is selected, in step with the
                    // predicate above.
                    badgeCountFatture.setText(String.valueOf(listFilterFatture.size()));
                }

            }
        });

        // Counterpart of the cedente listener with the two parties swapped. Only a non-null
        // cessionario row rebuilds the predicate, and fattura here is the selected cedente row.
        listViewCessionarioCommittente.getSelectionModel().selectedItemProperty().addListener(
                new ChangeListener<Invoice>() {
            @Override
            public void changed(ObservableValue<? extends Invoice> observable, Invoice oldValue, Invoice newValue) {
                if (listFilterFatture == null) {
                    return;
                }

                if (newValue != null) {
                    Invoice fattura = listViewCedentePrestatore.getSelectionModel().getSelectedItem();
                    if (!tabPaneMonths.getSelectionModel().getSelectedItem().getId().equals("0")) {
                        if (!tabPaneYears.getSelectionModel().getSelectedItem().getId().equals("0")) {
                            if (newValue.getPivaCFCessionarioCommittente().equals("0")) {
                                if (fattura != null) {
                                    if (fattura.getPivaCedentePrestatore().equals("0")) {
                                        listFilterFatture.setPredicate(invoice -> (myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.MONTH) + 1) == Integer.valueOf(tabPaneMonths.getSelectionModel().getSelectedItem().getId())
                                                && myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.YEAR) == Integer.valueOf(tabPaneYears.getSelectionModel().getSelectedItem().getId()));
                                    }
                                    else {
                                        listFilterFatture.setPredicate(invoice -> (myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.MONTH) + 1) == Integer.valueOf(tabPaneMonths.getSelectionModel().getSelectedItem().getId())
                                                && myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.YEAR) == Integer.valueOf(tabPaneYears.getSelectionModel().getSelectedItem().getId())
                                                && invoice.getPivaCedentePrestatore().equals(fattura.getPivaCedentePrestatore()));
                                    }
                                }
                                else {
                                    listFilterFatture.setPredicate(invoice -> (myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.MONTH) + 1) == Integer.valueOf(tabPaneMonths.getSelectionModel().getSelectedItem().getId())
                                            && myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.YEAR) == Integer.valueOf(tabPaneYears.getSelectionModel().getSelectedItem().getId()));
                                }
                            }
                            else {
                                if (fattura != null) {
                                    if (fattura.getPivaCedentePrestatore().equals("0")) {
                                        listFilterFatture.setPredicate(invoice -> invoice.getPivaCFCessionarioCommittente().equals(newValue.getPivaCFCessionarioCommittente())
                                                && (myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.MONTH) + 1) == Integer.valueOf(tabPaneMonths.getSelectionModel().getSelectedItem().getId())
                                                && myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.YEAR) == Integer.valueOf(tabPaneYears.getSelectionModel().getSelectedItem().getId()));
                                    }
                                    else {
                                        listFilterFatture.setPredicate(invoice -> invoice.getPivaCFCessionarioCommittente().equals(newValue.getPivaCFCessionarioCommittente())
                                                && (myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.MONTH) + 1) == Integer.valueOf(tabPaneMonths.getSelectionModel().getSelectedItem().getId())
                                                && myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.YEAR) == Integer.valueOf(tabPaneYears.getSelectionModel().getSelectedItem().getId())
                                                && invoice.getPivaCedentePrestatore().equals(fattura.getPivaCedentePrestatore()));
                                    }
                                }
                                else {
                                    listFilterFatture.setPredicate(invoice -> invoice.getPivaCFCessionarioCommittente().equals(newValue.getPivaCFCessionarioCommittente())
                                            && (myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.MONTH) + 1) == Integer.valueOf(tabPaneMonths.getSelectionModel().getSelectedItem().getId())
                                            && myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.YEAR) == Integer.valueOf(tabPaneYears.getSelectionModel().getSelectedItem().getId()));
                                }
                            }
                        }
                        else {
                            if (newValue.getPivaCFCessionarioCommittente().equals("0")) {
                                if (fattura != null) {
                                    if (fattura.getPivaCedentePrestatore().equals("0")) {
                                        listFilterFatture.setPredicate(invoice -> (myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.MONTH) + 1) == Integer.valueOf(tabPaneMonths.getSelectionModel().getSelectedItem().getId()));
                                    }
                                    else {
                                        listFilterFatture.setPredicate(invoice -> (myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.MONTH) + 1) == Integer.valueOf(tabPaneMonths.getSelectionModel().getSelectedItem().getId())
                                                && invoice.getPivaCedentePrestatore().equals(fattura.getPivaCedentePrestatore()));
                                    }
                                }
                                else {
                                    listFilterFatture.setPredicate(invoice -> (myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.MONTH) + 1) == Integer.valueOf(tabPaneMonths.getSelectionModel().getSelectedItem().getId()));
                                }
                            }
                            else {
                                if (fattura != null) {
                                    if (fattura.getPivaCedentePrestatore().equals("0")) {
                                        listFilterFatture.setPredicate(invoice -> invoice.getPivaCFCessionarioCommittente().equals(newValue.getPivaCFCessionarioCommittente())
                                                && (myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.MONTH) + 1) == Integer.valueOf(tabPaneMonths.getSelectionModel().getSelectedItem().getId()));
                                    }
                                    else {
                                        listFilterFatture.setPredicate(invoice -> invoice.getPivaCFCessionarioCommittente().equals(newValue.getPivaCFCessionarioCommittente())
                                                && (myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.MONTH) + 1) == Integer.valueOf(tabPaneMonths.getSelectionModel().getSelectedItem().getId()) 
                                                && invoice.getPivaCedentePrestatore().equals(fattura.getPivaCedentePrestatore()));
                                    }
                                }
                                else {
                                    listFilterFatture.setPredicate(invoice -> invoice.getPivaCFCessionarioCommittente().equals(newValue.getPivaCFCessionarioCommittente())
                                            && (myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.MONTH) + 1) == Integer.valueOf(tabPaneMonths.getSelectionModel().getSelectedItem().getId()));
                                }
                            }
                        }
                    }
                    else {
                        if (!tabPaneYears.getSelectionModel().getSelectedItem().getId().equals("0")) {
                            if (newValue.getPivaCFCessionarioCommittente().equals("0")) {
                                if (fattura != null) {
                                    if (fattura.getPivaCedentePrestatore().equals("0")) {
                                        listFilterFatture.setPredicate(invoice -> myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.YEAR) == Integer.valueOf(tabPaneYears.getSelectionModel().getSelectedItem().getId()));
                                    }
                                    else {
                                        listFilterFatture.setPredicate(invoice -> myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.YEAR) == Integer.valueOf(tabPaneYears.getSelectionModel().getSelectedItem().getId())
                                                && invoice.getPivaCedentePrestatore().equals(fattura.getPivaCedentePrestatore()));
                                    }
                                }
                                else {
                                    listFilterFatture.setPredicate(invoice -> myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.YEAR) == Integer.valueOf(tabPaneYears.getSelectionModel().getSelectedItem().getId()));
                                }
                            }
                            else {
                                if (fattura != null) {
                                    if (fattura.getPivaCedentePrestatore().equals("0")) {
                                        listFilterFatture.setPredicate(invoice -> invoice.getPivaCFCessionarioCommittente().equals(newValue.getPivaCFCessionarioCommittente())
                                                && myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.YEAR) == Integer.valueOf(tabPaneYears.getSelectionModel().getSelectedItem().getId()));
                                    }
                                    else {
                                        listFilterFatture.setPredicate(invoice -> invoice.getPivaCFCessionarioCommittente().equals(newValue.getPivaCFCessionarioCommittente())
                                                && myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.YEAR) == Integer.valueOf(tabPaneYears.getSelectionModel().getSelectedItem().getId()) 
                                                && invoice.getPivaCedentePrestatore().equals(fattura.getPivaCedentePrestatore()));
                                    }
                                }
                                else {
                                    listFilterFatture.setPredicate(invoice -> invoice.getPivaCFCessionarioCommittente().equals(newValue.getPivaCFCessionarioCommittente())
                                            && myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.YEAR) == Integer.valueOf(tabPaneYears.getSelectionModel().getSelectedItem().getId()));
                                }
                            }
                        }
                        else {
                            if (newValue.getPivaCFCessionarioCommittente().equals("0")) {
                                if (fattura != null) {
                                    if (fattura.getPivaCedentePrestatore().equals("0")) {
                                        listFilterFatture.setPredicate(invoice -> true);
                                    }
                                    else {
                                        listFilterFatture.setPredicate(invoice -> invoice.getPivaCedentePrestatore().equals(fattura.getPivaCedentePrestatore()));
                                    }
                                }
                                else {
                                    listFilterFatture.setPredicate(invoice -> true);
                                }
                            }
                            else {
                                if (fattura != null) {
                                    if (fattura.getPivaCedentePrestatore().equals("0")) {
                                        listFilterFatture.setPredicate(invoice -> invoice.getPivaCFCessionarioCommittente().equals(newValue.getPivaCFCessionarioCommittente()));
                                    }
                                    else {
                                        listFilterFatture.setPredicate(invoice -> invoice.getPivaCFCessionarioCommittente().equals(newValue.getPivaCFCessionarioCommittente())
                                                && invoice.getPivaCedentePrestatore().equals(fattura.getPivaCedentePrestatore()));
                                    }
                                }
                                else {
                                    listFilterFatture.setPredicate(invoice -> invoice.getPivaCFCessionarioCommittente().equals(newValue.getPivaCFCessionarioCommittente()));
                                }
                            }
                        }
                    }

                    // The badge changes only when a cessionario row is selected, in step with the
                    // predicate above.
                    badgeCountFatture.setText(String.valueOf(listFilterFatture.size()));
                }
            }
        });

        // Change window width
        sceneMain.widthProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observableValue, Number oldSceneWidth, Number newSceneWidth) {
                // The scene root is a Group, which does not resize its children to fit the window,
                // so these listeners copy the scene size onto the layout by hand. Subtracting
                // layoutX twice leaves the same margin on both sides: a 1200 px scene with
                // splitPaneGlobal at layoutX 5 gives 1190 px.
                splitPaneGlobal.setPrefWidth((double) newSceneWidth - (splitPaneGlobal.getLayoutX() * 2));

                // splitPaneMain holds two panes and so one divider. It is reset on every width or
                // height change, so a position the user dragged is lost whenever the window is
                // resized.
                splitPaneMain.setDividerPositions(0.7f, 0.3f);
                textFilterCedentePrestatore.setPrefWidth((double) newSceneWidth);
                textFilterCessionarioCommittente.setPrefWidth((double) newSceneWidth);

                textFilterFatture.setPrefWidth((double) newSceneWidth);
                textFilterFeed.setPrefWidth((double) newSceneWidth);
                hboxCloseTutorial.setPrefWidth((double) newSceneWidth);
                vboxRagSoc.setPrefWidth((double) newSceneWidth);
                vboxMain.setPrefWidth((double) newSceneWidth);                
            }
        });

        // Change window height
        sceneMain.heightProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observableValue, Number oldSceneHeight, Number newSceneHeight) {
                // The split pane takes the height below its own top edge: an 800 px scene with the
                // pane at layoutY 40 gives 760 px.
                splitPaneGlobal.setPrefHeight((double) newSceneHeight - splitPaneGlobal.getLayoutY());
                
                splitPaneMain.setDividerPositions(0.7f, 0.3f);

            }
        });

        sceneMain.getStylesheets().add(getClass().getResource("res/ControlStyle.css").toExternalForm());
        stage.setScene(sceneMain);
        stage.addEventHandler(WindowEvent.WINDOW_SHOWN, new EventHandler<WindowEvent>() {

            @Override
            public void handle(WindowEvent window) {
                // The tutorial shows on the first window display only. "1" is stored afterwards,
                // and removing the "tutorial" key brings it back.
                if (settings.get("tutorial", "").isEmpty()) {
                    ShowTutorial(vboxMain);
                    settings.put("tutorial", "1");
                }
            }
        });

        stage.sizeToScene();
        stage.setMaximized(true);

		myFunctions.Logga("Prima show ViewMain");

        stage.show();

		myFunctions.Logga("Dopo show ViewMain");

        // The conditions open after the window is shown, and again on every start until
        // getCondizioniUso() returns "Versione1" in any letter case.
        if (!myFunctions.getCondizioniUso().equalsIgnoreCase("Versione1")) {
            ShowCondizioniUso("Versione1");
        }

		myFunctions.Logga("Fine start ViewMain");
		myFunctions.Logga("--------------------------------------------------------------------------------");
    }

    /**
     * Reloads the news feed on a daemon thread. The loading animation is set as the placeholder
     * before the task starts, and _lambda$18 runs on the FX application thread once the task
     * succeeds.
     */
    private void LoadFeed() {
        listViewFeed.setPlaceholder(new ImageView(new Image(getClass().getResource("res/loadingFeed.gif").toString())));

        Task<Boolean> taskFeed = new Task<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The list is emptied first, so a failed read leaves no feed items at all rather
                // than the previous ones.
                listFeed.clear();

                ReadXML readRSSFeed = new ReadXML("http://www.fatturazione-elettronica.online/feed/");
                try {
                    List<Feed> feeds = readRSSFeed.readFeed();
                    listFeed.addAll(feeds);
                } catch (Exception e) {
                    // Only on a read failure is listFilterFeed rebuilt here, over the emptied list
                    // and with a predicate that accepts everything.
                    listFilterFeed = new FilteredList<>(FXCollections.observableList(listFeed), FeedMessage -> true);
                }

                // The task reports true even when the read failed, so a failure reaches
                // onSucceeded like a success.
                return true;
            }
        };

        taskFeed.setOnSucceeded(event -> _lambda$18(event));

        Thread th = new Thread(taskFeed);
        th.setDaemon(true);
        th.start();
    }

}
