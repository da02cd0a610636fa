/*
 * Java FX viewer that scans a chosen folder for electronic invoice files (.xml, .eml, .msg, .p7m,
 * .tsd), parses them on a background Task into the shared listFatture, and shows them in three
 * linked lists next to an HTML preview made by applying an XSL stylesheet. start builds the whole
 * window, restores folder and stylesheet from a preferences node, and calls Loading. Loading walks
 * the folder, shows a splash stage and runs Load and ReadXML for each file off the FX thread;
 * onLoadSucceeded then calls BuildListView and CaricaAnniFatture on the FX thread. The year tabs,
 * month tabs, supplier list and customer list each rebuild one predicate on listFilterFatture from
 * the current state of all four. Selecting invoices drives the preview, export, print and
 * signature buttons, while reused popovers and timed timelines handle settings, printing,
 * attachment previews, proxy settings and a guided tutorial.
 */
import de.codecentric.centerdevice.MenuToolkit;
import entities.Attachments;
import entities.Feed;
import entities.Invoice;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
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
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.print.PageOrientation;
import javafx.print.Printer;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;
import javafx.util.Callback;
import javafx.util.Duration;
import net.lingala.zip4j.core.ZipFile;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TSPException;
import org.controlsfx.control.PopOver;

import utility.Badge;
import utility.DesktopApi;
import utility.Email;
import utility.Functions;
import utility.ReadXML;
import utility.Sign;
import utility.ZoomingPane;

/**
 * JavaFX entry point that holds the main window's controls, filters, popovers and tutorial
 * timelines as fields. The Scene and Stage fields are built in initializers, so an instance must
 * be created on the JavaFX application thread.
 *
 * JavaFX App
 *
 * Main window with three lists: cedenti prestatori, cessionari committenti and invoices. mainStage
 * is the owner of the folder chooser used when exporting attachments.
 *
 * Main JavaFX application window. It reuses one PopOver instance per panel kind, so showing a
 * panel again replaces that panel's previous content.
 *
 * JavaFX application class. The methods here build the content boxes for the print, attachment
 * preview, terms of use and proxy settings windows.
 */
public class ViewMain extends Application {

    //##########################################################################
    // colori, funzioni e scena
    private Color colAzzurro = Color.rgb(46, 175, 235);
    /**
     * Light blue used as the main scene's fill and as the splash and terms background colour
     * (#CEE3ED in the inline styles); colAzzurro above colours the bold labels that show a stored
     * folder or stylesheet.
     */
    private Color colAzzurroTenue = Color.rgb(206, 227, 237);
    // Colori
    private Color colAzzurroScuro = Color.rgb(12, 132, 186);
    /**
     * Static, so the preview WebView and its engine are shared by every instance of the class;
     * start creates the view only while it is still null and reuses it otherwise.
     */
    private static WebView webView;
    /**
     * Taken from webView in start; the placeholder page, previewFiles through loadFile,
     * updateInvoiceSelection and the load-state listener all drive this single engine.
     */
    private static WebEngine engine;
    //<editor-fold defaultstate="collapsed" desc="DECLARE">
	//Oggetto Functions
    //===========================================================
    //DEFINIZIONE VARIABILI (oggetti, variabili, array, liste,..)
    //===========================================================
    private Functions myFunctions;
    //</editor-fold>
    private ReadXML readXML = new ReadXML();
    /**
     * Created anew for each .msg or .eml file inside Load and set back to null right after, so it
     * only holds a value while one mail is being parsed on the loading thread.
     */
    private Email email;
    /**
     * One Sign instance serves both the loading task, which calls extractSignAndMark, and
     * VerifySignMark, which calls verify on the FX thread.
     */
    private Sign sign = new Sign();
    /**
     * Set from myFunctions.getVersion() early in start. ShowInfoApp accepts null or empty, but
     * createWindowCondizioniUso calls isEmpty on it, so start must set it before the terms window
     * can be built.
     */
    private static String applicationVersion;

    //oggetti di INTERFACCIA UTENTE
    private Scene sceneMain = new Scene(new Group(), colAzzurroTenue);

    /**
     * Root content placed inside the Group of sceneMain; it is also the node the tutorial is
     * started for and the anchor for the right-click menu when clicking on empty space.
     */
    private VBox vboxMain = new VBox();
    /**
     * SimpleDateFormat is not thread-safe. These two instances should only be used from one
     * thread, such as the JavaFX application thread.
     *
     * Pattern shared by the invoice and feed text filters: 5 March 2024 formats as "05/03/2024",
     * so typing "03/2024" matches that month.
     *
     * Pattern for invoice dates in the cells: two-digit day and month, four-digit year.
     * SimpleDateFormat keeps state between calls, so this shared instance must stay on one thread.
     * In the cells it runs on the JavaFX application thread.
     */
    private SimpleDateFormat formatDate = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * Same day-month-year layout as formatDate with a 24-hour time added, for example 5 March 2024
     * at 14:07:09 formats as "05/03/2024 14:07:09".
     */
    private SimpleDateFormat formatDateFeedRSS = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    //##########################################################################
    // liste esposte visualizzazione
    private ListView<Invoice> listViewCedentePrestatore = new ListView<>();
    /**
     * Its text listener in start narrows listFilterCedentePrestatore to suppliers whose name
     * contains the typed text, ignoring case.
     */
    private TextField textFilterCedentePrestatore = new TextField();
    /**
     * Customer list; like the supplier list it holds one representative Invoice per VAT or tax
     * code, plus a synthetic "all" row whose code is "0".
     */
    private ListView<Invoice> listViewCessionarioCommittente = new ListView<>();
    private TextField textFilterCessionarioCommittente = new TextField();
    /**
     * Invoice list with multiple selection; its selected-item listener calls
     * updateInvoiceSelection, which drives the preview and the state of the export, print and
     * signature buttons.
     */
    private ListView<Invoice> listViewFatture = new ListView<>();
    private TextField textFilterFatture = new TextField();
    /**
     * Backing list of every parsed invoice. Loading clears it, the loading task appends to it
     * through ReadXML, and BuildListView sorts it by date and wraps it in listFilterFatture; the
     * badge counts in the contact cells are also computed from it.
     */
    private final List<Invoice> listFatture = new ArrayList<Invoice>();
    /**
     * Files found by the directory walk in Loading; the task's LoadInvoice iterates over it and
     * uses its size as the progress total.
     */
    private List<File> arrayFiles = new ArrayList<>();
    /**
     * These stay null until a folder has been loaded. Every filter and selection listener below
     * returns early while its list is null.
     *
     * All three are reassigned each time BuildListView runs.
     */
    private FilteredList<Invoice> listFilterCedentePrestatore;
    private FilteredList<Invoice> listFilterCessionarioCommittente;
    private FilteredList<Invoice> listFilterFatture;
    //##########################################################################    
    // tabpane esposti visualizzazione
    private TabPane tabPaneYears = new TabPane();
    /**
     * Month tabs carry ids "0" for all months and "1" to "12"; every filter compares the id with
     * the invoice's Calendar.MONTH plus one.
     */
    private TabPane tabPaneMonths = new TabPane();
    private Label lblNoInvoicesFound = new Label("(Nessuna fattura presente)");
    private Label lblNoRowsFoundCedentePrestatore = new Label("(Nessun cedente prestatore)");
    private Label lblNoRowsFoundCessionarioCommittente = new Label("(Nessun cessionario committente)");
    /**
     * Reassigned by onFeedLoaded each time the feed finishes loading; the feed filter listener
     * does nothing while it is still null.
     */
    private FilteredList<Feed> listFilterFeed;
    /**
     * Cleared and refilled by the background task in LoadFeed, then wrapped in a new FilteredList
     * by onFeedLoaded.
     */
    private List<Feed> listFeed = new ArrayList<>();
    /**
     * Its placeholder is the loading animation while LoadFeed runs and lblNoFeedFound once
     * onFeedLoaded has run.
     */
    private ListView<Feed> listViewFeed = new ListView<>();
    private TextField textFilterFeed = new TextField();
    private Label lblNoFeedFound = new Label("(Nessuna notizia trovata)");
    /**
     * After every predicate change in the tab and contact-list listeners its text is set to the
     * number of invoices that pass, e.g. "12".
     */
    private Badge badgeCountFatture = new Badge();
    //##########################################################################
    // bottoni esposti directory
    private Button btnSettings = new Button();
    /**
     * Opens a folder chooser; inside the settings popover it is disabled when
     * getEnableSettingsFromSetup(true) returns false.
     */
    private Button btnDirectory = new Button("");
    /**
     * Clears the temp folder and reloads from the stored directoryDefault rather than from the
     * directory field.
     */
    private Button btnDirectoryRefresh = new Button("");
    /**
     * Lets the user pick an .xsl file, which becomes the stored default stylesheet path and name.
     */
    private Button btnStyleSheets = new Button("");
    /**
     * Downloads both configured stylesheets and reports, for each, whether it was updated, already
     * current or could not be processed.
     */
    private Button btnStyleSheetsDownload = new Button("");
    /**
     * Opens the proxy settings popover used by the stylesheet downloads.
     */
    private Button btnStyleSheetsConfig = new Button("");
    /**
     * btnTutorial through btnExit get their style class and action inside the btnSettings handler,
     * so every click on the settings button adds the style class again and replaces the action.
     */
    private Button btnTutorial = new Button("");
    private Button btnGuide = new Button("");
    private Button btnReset = new Button("");
    private Button btnContact = new Button("");
    private Button btnCondizioniUso = new Button("");
    private Button btnAbout = new Button("");
    private Button btnExit = new Button("");
    /**
     * Current working folder. It is set from preferences at startup, by the folder chooser, by the
     * refresh button and by the attachment export chooser in the invoice cells; Loading reads it
     * and stores it as directoryDefault only when at least one invoice was parsed.
     */
    private File directory;
    /**
     * Last .xsl file chosen with btnStyleSheets; its absolute path is also stored in the
     * preferences and passed to setStyleSheetsFatt.
     */
    private File styleSheets;
    /**
     * Root of the user preference tree; the settings node below is the one actually read and
     * written.
     */
    private static Preferences preferences = Preferences.userRoot();
    //##########################################################################
    // preferences applicazione
    /**
     * Static initializers also run in textual order. The qualified name compiles even as a forward
     * reference, so if preferences were declared below this line it would still be null here and
     * node() would throw.
     *
     * The keys read and written below are "styleSheetsDefaulPath", "styleSheetsDefaulName",
     * "directoryDefault" and "tutorial". The spelling "Defaul" has to stay as it is, or values
     * already saved are no longer found.
     *
     * Holds options such as optMessageMoreFiles, read when loading large directories.
     *
	 * One static preferences node shared by every instance; Reset removes keys from this same
	 * node.
     *
	 * All settings are stored under the "settings" child node of preferences.
     */
    private static Preferences settings = ViewMain.preferences.node("settings");
    /**
     * Shows the stored working folder in bold colAzzurro once one is known; onLoadSucceeded
     * updates it only when invoices were found.
     */
    private Label labelNomeDirectory = new Label("(Nessuna directory selezionata)");
    private Label labelNomeStyleSheets = new Label("(Nessun foglio di stile presente)");
    /**
     * Its content node is rebuilt on every btnSettings click, so the popover always shows a fresh
     * box of rows.
     */
    private PopOver popOverSettings = new PopOver();
    //##########################################################################
    // popup
    private PopOver popOverPrint = new PopOver();
    //<editor-fold defaultstate="collapsed" desc="DECLARE - Tutorial">
    private PopOver popOverVerifySign = new PopOver();
    /**
     * btnSettings hides this popover before showing the settings one, so the two are not open at
     * the same time.
     */
    private PopOver popOverAbout = new PopOver();
    /**
     * Shows the icon legend built by ShowLegends and hides itself on an outside click.
     */
    private PopOver popOverGuide = new PopOver();
    /**
     * Shows the attachment picker and preview; it is anchored to the main stage with no arrow so
     * it looks like a window.
     */
    private PopOver popOverAnteprimaAllegato = new PopOver();
    /**
     * Shows the proxy form; it does not auto-hide, so only Conferma, Annulla or Escape close it.
     */
    private PopOver popOverConfigProxy = new PopOver();
    /**
     * Right pane: style combo and supplier title, the zoomable web view, the zoom slider and the
     * percentage label, in that order.
     */
    private VBox vboxPreview = new VBox();
    /**
     * Minimum 0.5, maximum 1.5, starting value 1.0.
     *
     * Zoom runs from 0.5 to 1.5 and starts at 1.0, the value the preview label first shows as
     * "Zoom: 100%".
     *
	 * The slider ranges from 0.5 to 1.5. resetSlider brings it back to the 1.0 default.
     */
    private Slider slider = new Slider(0.5, 1.5, 1.0);

    /* Popover e timeline del tutorial */
    private PopOver popOverDirectory = new PopOver();
    /**
     * Tutorial popovers: each show*Tip method replaces its field with a new popover from
     * Functions.popover after hiding the previous step's, and CloseTutorial hides them all.
     */
    private PopOver popOverTabYears = new PopOver();
    private PopOver popOverTabMonth = new PopOver();
    private PopOver popOverCedentePrestatore = new PopOver();
    private PopOver popOverCessionarioCommitente = new PopOver();
    private PopOver popOverListFatture = new PopOver();
    private PopOver popOverButtonPrintAll = new PopOver();
    private PopOver popOverButtonCompletaSemplificata = new PopOver();
    private PopOver popOverButtonExport = new PopOver();
    private PopOver popOverButtonPrint = new PopOver();
    private PopOver popOverButtonSignMark = new PopOver();
    /**
     * ShowTutorial assigns all twelve timelines; CloseTutorial reads each of them, so it relies on
     * ShowTutorial having run at least once.
     */
    private Timeline timelineDirectory;
    private Timeline timelineYears;
    private Timeline timelineMonth;
    private Timeline timelineCedentePrestatore;
    private Timeline timelineCessionarioCommitente;
    private Timeline timelineFatture;
    private Timeline timelinePrintAll;
    private Timeline timelineCompletaSemplificata;
    private Timeline timelineExport;
    private Timeline timelinePrint;
    private Timeline timelineSignMark;
    private Timeline timelineEnd;
    /**
     * Added to hboxHeader by ShowTutorial and removed by CloseTutorial or closeSignTip, so the
     * close button is only in the header while the tutorial runs.
     */
    private HBox hboxCloseTutorial = new HBox();
    /**
     * Its action defers CloseTutorial with runLater.
     */
    private Button closeTutorial = new Button();

    /* Schermata di caricamento */
    private Stage loaderStage;
    private static final int SPLASH_WIDTH = 400;
    /**
     * The same bundled TTF is loaded three times, at 16 points here for the loader's progress
     * label and at 18 points for the two fonts below.
     */
    private Font customFont = Font.loadFont(getClass().getResource("/res/EngraversGothic.ttf").toExternalForm(), 16.0);
    /**
     * Loader builds a new loaderStage, loaderLayout and pProgress on each call; onLoadRunning
     * binds pProgress and labelProgress to the task, and onLoadSucceeded unbinds the bar and
     * closes loaderStage.
     */
    private Pane loaderLayout;
    private Label labelProgress = new Label();
    private ProgressBar pProgress = new ProgressBar();
    //</editor-fold>
    private HBox hboxHeader = new HBox();
    private Font customFontMittente = Font.loadFont(getClass().getResource("/res/EngraversGothic.ttf").toExternalForm(), 18.0);
    private Font customFontTitle = Font.loadFont(getClass().getResource("/res/EngraversGothic.ttf").toExternalForm(), 18.0);
    /**
     * Shown on right click over the lists and the main panes only while tabPaneYears is enabled; a
     * left click on splitPaneMain or vboxMain hides it.
     */
    private ContextMenu contextMenuApp = new ContextMenu();

    /**
     * Holds the contacts pane and the invoice pane; the size listeners put its divider back at 70
     * % on every resize.
     */
    private SplitPane splitPaneMain = new SplitPane();
    /**
     * Holds splitPaneMain on the left and the preview pane on the right; its preferred size
     * follows the scene size.
     */
    private SplitPane splitPaneGlobal = new SplitPane();
    /**
     * This relative path resolves against the class's package. The class is in the default
     * package, so it points at the same res folder as the absolute "/res/" paths. A missing image
     * makes construction fail with a NullPointerException.
     *
     * getResource resolves "res/..." relative to this class's package. A missing image yields
     * null, and toString then fails while the view is being constructed.
     */
    private Button btnPrint = new Button("", new ImageView(new Image(getClass().getResource("res/print.png").toString())));
    //##########################################################################
    // stage principale e bottoni esposti documento
    private Stage mainStage = new Stage();
    /**
     * Filled by updateInvoiceSelection with supplier name, VAT id and PEC recipient of the
     * selected invoice, and reset to this text when nothing is selected.
     */
    private Label lblTitleCedentePrestatore = new Label("Cedente prestatore...");
    /**
     * Shows the source file name of the selected invoice, passed through NascondiDirDefault.
     */
    private Label lblNomeFileSuDisco = new Label("...");
    /**
     * Export, print and signature buttons act on one selected invoice; start disables them and
     * updateInvoiceSelection enables them only when exactly one invoice is selected.
     */
    private Button btnExportFile = new Button("", new ImageView(new Image(getClass().getResource("res/download.png").toString())));
    private Button btnPrintFile = new Button("", new ImageView(new Image(getClass().getResource("res/print.png").toString())));
    /**
     * Further narrowed by updateInvoiceSelection to invoices whose original is .p7m or .tsd or
     * carries an X.509 certificate.
     */
    private Button btnVerifySign = new Button("", new ImageView(new Image(getClass().getResource("res/verifySign.png").toString())));
    //##########################################################################
    // altre variabili di classe
    int errorLoading = 0;

    /**
     * Recreated by createWindowAnteprimaAllegato each time the attachment popover is built;
     * CaricaAllegatoInAnteprima loads into webEngineAnteprima, so that method must run after the
     * window was built.
     */
    private WebView browserAnteprima; //browser per la visualizzaione degli allegati/fatture in anteprima
    private WebEngine webEngineAnteprima; //web per la visualizzaione degli allegati/fatture in anteprima
    //##########################################################################
    // controlli interfaccia per stile e proxy
    private ComboBox comboBoxStileFattura;

    /* Impostazioni proxy */
    private TextField tbProxyIndirizzoIP;
    /**
     * The four proxy fields are created by createWindowConfigProxy; the checkbox listener and
     * saveProxySettings read them, so they only hold values after that window was built.
     */
    private TextField tbProxyPorta;
    private TextField tbProxyUsername;
    private PasswordField tbProxyPassword;
    //##########################################################################
    // popup condizioni
    Stage popupCondizioniUso = new Stage();

    /**
     * Public no-argument constructor that Application.launch uses to create the instance; it
     * passes a new Functions to the other constructor.
     */
    public ViewMain() {
        this(new Functions());
    }

    /* Costruttore per assegnare FUNCTIONS */
    public ViewMain(Functions functions) {
        this.myFunctions = functions;
    }

    /**
     * launch creates the instance through the no-argument constructor and then calls start with
     * the primary stage.
     */
    public static void main(String[] args) {
        launch(args);
    }

    /**
     * Builds the window in one pass: creates the shared WebView, restores stylesheet and working
     * folder from preferences, which may already start Loading, builds header, lists, preview and
     * right-click menu, wires every filter and selection listener, then shows the maximized stage
     * and opens the terms of use when the stored acceptance is not "Versione1".
     */
    @Override
    public void start(Stage stage) throws Exception {
    	myFunctions.Logga("--------------------------------------------------------------------------------");
		myFunctions.Logga("Inizio start ViewMain");

        // The primary stage replaces the Stage created in the field initializer, so dialogs and
        // popovers below use the window actually shown as owner or anchor.
        mainStage = stage;

		// The "passo" log lines only record how far startup got; nothing reads them back.
		myFunctions.Logga("passo 1");

        // Only acts on macOS, where it takes over the application menu entries.
        createMenuOSX();

		myFunctions.Logga("passo 2");

        // The WebView is built once per JVM because the field is static; if its constructor
        // throws, the exception is only logged and webView stays null.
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
        // Style class defined in ControlStyle.css, which is added to the scene near the end of
        // start.
        webView.getStyleClass().add("web-view-custom");
		myFunctions.Logga("passo 2.4");
        // Turns off the web view's built-in right-click menu.
        webView.setContextMenuEnabled(false);
		myFunctions.Logga("passo 2.5");
        webView.setCache(true);
		myFunctions.Logga("passo 2.6");
        // Batch print stays disabled until more than one invoice is selected;
        // updateInvoiceSelection toggles it on each selection change.
        btnPrint.setDisable(true);
		myFunctions.Logga("passo 2.7");
        // The engine is kept in the static field so later methods can load pages without going
        // through webView.
        engine = webView.getEngine();

		myFunctions.Logga("passo 3");

        // Must be set here because ShowInfoApp and the terms window read it.
        applicationVersion = myFunctions.getVersion();
        
        labelNomeDirectory.setFont(Font.font("Arial", 12));
        labelNomeDirectory.setMinWidth(200);
        labelNomeStyleSheets.setFont(Font.font("Arial", 12));
        labelNomeStyleSheets.setMinWidth(200);

		myFunctions.Logga("passo 4");

        // Italic placeholders for the empty lists; ListView shows them only when it has no items.
        lblNoRowsFoundCedentePrestatore.setFont(Font.font("Arial", FontPosture.ITALIC, 12));
        lblNoRowsFoundCessionarioCommittente.setFont(Font.font("Arial", FontPosture.ITALIC, 12));
        lblNoInvoicesFound.setFont(Font.font("Arial", FontPosture.ITALIC, 12));
        lblNoFeedFound.setFont(Font.font("Arial", FontPosture.ITALIC, 12));

        // Before any folder loads the contact and invoice lists have no items, so these labels are
        // what the user sees.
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

        // The listener only forwards to updateInvoiceSelection; it fires on every change of the
        // selected item, including a change to null.
        listViewFatture.getSelectionModel().selectedItemProperty().addListener(
                (ObservableValue<? extends Invoice> observable, Invoice oldValue,
                        Invoice newValue) -> updateInvoiceSelection(observable, oldValue, newValue));
        // Multiple selection feeds the batch print button; with more than one invoice selected the
        // single-invoice buttons are disabled.
        listViewFatture.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        // Each property gets a fixed value once, from the state at this moment; here the filtered
        // lists are still null, so each evaluates to true. Whether the placeholder actually
        // appears is decided by ListView, which shows it only when the list is empty.
        BooleanProperty listFattureIsEmpty = new SimpleBooleanProperty(listFilterFatture == null || listFilterFatture.size() <= 0);
        lblNoInvoicesFound.visibleProperty().bind(listFattureIsEmpty);

        BooleanProperty listCedentePrestatoreIsEmpty = new SimpleBooleanProperty(listFilterCedentePrestatore == null || listFilterCedentePrestatore.size() <= 0);
        lblNoRowsFoundCedentePrestatore.visibleProperty().bind(listCedentePrestatoreIsEmpty);

        BooleanProperty listCessionarioCommittenteIsEmpty = new SimpleBooleanProperty(listFilterCessionarioCommittente == null || listFilterCessionarioCommittente.size() <= 0);
        lblNoRowsFoundCessionarioCommittente.visibleProperty().bind(listCessionarioCommittenteIsEmpty);

		myFunctions.Logga("passo 6");

        // A saved path is used only while the file still exists. If it has gone with the temp
        // folder, the working stylesheet of the stored view is copied again. The bundled default
        // is copied only when no path was ever saved.
        if (!settings.get("styleSheetsDefaulPath", "").isEmpty()) {
			// A saved path is only trusted while the file still exists, since it may point into
			// the temp folder that exit clears.
			File styleSheets = new File(settings.get("styleSheetsDefaulPath", ""));
            // An existing file is used as is and its stored name is shown in bold colAzzurro.
            if (styleSheets.exists()) {
                myFunctions.setStyleSheetsFatt(settings.get("styleSheetsDefaulPath", ""));
                labelNomeStyleSheets.setText(settings.get("styleSheetsDefaulName", ""));
                labelNomeStyleSheets.setFont(Font.font("Arial", FontWeight.BOLD, 12));
                labelNomeStyleSheets.setTextFill(colAzzurro);
            } else {
                // The label keeps its default "(Nessun foglio di stile presente)" text on this
                // branch.
                myFunctions.setStyleSheetsFatt(myFunctions.getPathTmp() + myFunctions.getXslInUso());
            }
        } else {
            // Copio e chiamo il foglio di stile default
            InputStream defaultStyleSheets = getClass().getClassLoader().getResourceAsStream("res/fatturapa_v1.2.xsl");
            // The copy target sits in the temp folder returned by getPathTmp, which therefore must
            // exist before start runs.
            OutputStream outputStyleSheets = new FileOutputStream(myFunctions.getPathTmp() + "fatturapa_v1.2.xsl");
            try {
                //copy the file content in bytes
                byte[] buf = new byte[1024];
                int bytesRead;
                // read returns -1 at the end of the stream, which ends the loop; each pass writes
                // only the bytes actually read, e.g. 1024 and then a final 300.
                while ((bytesRead = defaultStyleSheets.read(buf)) > 0) {
                    outputStyleSheets.write(buf, 0, bytesRead);
                }

            } finally {
                // In finally, so the path and name are stored and both streams closed even when
                // the copy throws; such an exception still propagates out of start.
                myFunctions.setStyleSheetsFatt(myFunctions.getPathTmp() + "fatturapa_v1.2.xsl");
                settings.put("styleSheetsDefaulPath", myFunctions.getPathTmp() + "fatturapa_v1.2.xsl");
                settings.put("styleSheetsDefaulName", "fatturapa_v1.2.xsl");
                labelNomeStyleSheets.setText(settings.get("styleSheetsDefaulName", ""));
                labelNomeStyleSheets.setFont(Font.font("Arial", FontWeight.BOLD, 12));
                labelNomeStyleSheets.setTextFill(colAzzurro);
                // Closing here also covers the case where the read loop stopped on an exception.
                defaultStyleSheets.close();
                outputStyleSheets.close();
            }
        }

		myFunctions.Logga("passo 7");

        // First run: directoryDefault is seeded from the setup value returned by
        // getSourceFolderFromSetup.
        if (settings.get("directoryDefault", "").isEmpty()) {
			myFunctions.Logga("directoryDefault isEmpty reimposta a " + myFunctions.getSourceFolderFromSetup(""));
            settings.put("directoryDefault", myFunctions.getSourceFolderFromSetup(""));
        }

        // Still empty when setup gave an empty string, in which case no folder is loaded at
        // startup.
        if (!settings.get("directoryDefault", "").isEmpty()) {
			// Loading validates this folder itself through VerifyLoading.
			directory = new File(settings.get("directoryDefault", ""));
            if (directory != null) {
                labelNomeDirectory.setText(settings.get("directoryDefault", ""));
                labelNomeDirectory.setFont(Font.font("Arial", FontWeight.BOLD, 12));
                labelNomeDirectory.setTextFill(colAzzurro);
                // Loading starts a background task and returns at once; its results reach the
                // lists in onLoadSucceeded, which may run before or after the rest of start has
                // built the UI.
                Loading();
            }
        }
		else {
			// Only logged; the window opens with empty lists and the user picks a folder from the
			// settings popover.
			myFunctions.Logga("directoryDefault ancora isEmpty");
		}

        {
            // Imposto le varie parti dell'header
            hboxHeader.setSpacing(10);
            // Header row: banner with settings button on the left, year and month tabs to its
            // right.
            hboxHeader.setAlignment(Pos.CENTER_LEFT);

            // Imposto il banner
            HBox hboxBanner = new HBox();
            hboxBanner.setAlignment(Pos.CENTER_LEFT);
            hboxBanner.setSpacing(3);

            // Bottone settings (Impostazioni)
            btnSettings.getStyleClass().add("buttonMenu");
            btnSettings.setCursor(Cursor.HAND);
            // Builds the settings popover from scratch on every click. The shared buttons are
            // restyled and added to the new boxes; a node can have only one parent, so adding them
            // moves them out of the previous popover content.
            btnSettings.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent e) {
                    // The about popover is closed first so the two popovers do not overlap.
                    if (popOverAbout.isShowing()) {
                        popOverAbout.hide();
                    }

                    // Label Configuration V-Box
                    Label lblTitle = new Label("Impostazioni:\n\n");
                    lblTitle.setTextFill(colAzzurro);
                    lblTitle.setFont(customFontTitle);

                    // V-Box Directory
                    Label lblTitleDir = new Label("Seleziona la directory di lavoro:\n\n");
                    // Inline style for the section captions; the same style string is repeated for
                    // each row label below.
                    lblTitleDir.setStyle("-fx-text-fill: black;" + "-fx-font-size: 9pt;" + "-fx-font-family: 'Arial';" + "-fx-font-weight: normal");

                    // H-Box Directory
                    HBox hboxDirectory = new HBox();
                    hboxDirectory.setSpacing(10);

                    // Button Directory refresh settings
                    btnDirectoryRefresh.getStyleClass().add("buttonReset");
                    // A new Tooltip is created on every click and replaces the previous one.
                    Tooltip tooltipbtnDirectoryRefresh = new Tooltip("Aggiorna i dati visualizzati");
                    btnDirectoryRefresh.setTooltip(tooltipbtnDirectoryRefresh);
                    btnDirectoryRefresh.setCursor(Cursor.HAND);

                    btnDirectory.getStyleClass().add("buttonSettings");
                    btnDirectory.setCursor(Cursor.HAND);
                    // getEnableSettingsFromSetup(true) decides whether the user may change the
                    // working folder; true is passed as the default.
                    btnDirectory.setDisable(!myFunctions.getEnableSettingsFromSetup(true));

                    hboxDirectory.setAlignment(Pos.CENTER_LEFT);
                    // Fixed preferred width with wrapping keeps long paths from widening the
                    // popover.
                    labelNomeDirectory.setPrefWidth(250);
                    labelNomeDirectory.setWrapText(true);
                    // Refresh, chooser and folder label sit on one row.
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
                    // The handler is replaced on every click; it only opens the proxy popover.
                    btnStyleSheetsConfig.setOnAction(new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent e) {
                            ShowConfigProxy();
                        }
                    });

                    // Download and proxy buttons appear only when at least one of the two
                    // stylesheet URLs is configured.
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
                    // The settings popover is hidden first because the tutorial places its own
                    // popovers around the window.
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
                    // The legend popover is anchored at the invoice list, whose icons it explains.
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
                    // Reset asks for confirmation and removes the stored defaults.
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
                            String mailto = "mailto:info@contatti.example?subject=Richiesta%20informazioni";
                            try {
                                // DesktopApi.openMail hands the mailto URI, with a fixed subject,
                                // to the desktop.
                                DesktopApi.openMail(new URI(mailto));
                            } catch (URISyntaxException e) {
                                // Only a malformed URI is caught here; it is reported through the
                                // notifier as a warning.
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
                            // "Versione1" is the terms version whose acceptance is stored; the
                            // same version is checked at the end of start.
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
                            // The settings popover is hidden so the about popover can take its
                            // place at the same anchor.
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
                            // exit asks for confirmation before clearing the temp folder and
                            // ending the process.
                            exit(event);
                        }
                    });
                    hboxExit.getChildren().addAll(btnExit, lblExit);

                    // V-Box Configuration
                    VBox vboxSettings = new VBox();
                    vboxSettings.setSpacing(10);
                    // Rows of the settings popover from top to bottom.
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
                    // Not detachable, so the popover stays attached to btnSettings.
                    popOverSettings.setDetachable(false);
                    popOverSettings.setArrowLocation(PopOver.ArrowLocation.LEFT_TOP);
                    popOverSettings.setContentNode(hPopOver);
                    // The arrow at LEFT_TOP places the popover to the right of the settings
                    // button.
                    popOverSettings.show(btnSettings);
                }
            });
            
            // La fixed toolbar
            ImageView imgBanner = new ImageView(new Image(getClass().getResource("res/loghi/banner.png").toString()));
            // Keeps the banner's aspect ratio when the header is resized.
            imgBanner.setPreserveRatio(true);

            hboxBanner.getChildren().addAll(btnSettings, imgBanner);
            
            hboxCloseTutorial.setSpacing(3);
            hboxCloseTutorial.setAlignment(Pos.CENTER_RIGHT);
            // Visible as a node, but it only appears on screen while ShowTutorial has added it to
            // the header.
            hboxCloseTutorial.setVisible(true);

            closeTutorial.getStyleClass().add("buttonCloseTutorial");
            closeTutorial.setCursor(Cursor.HAND);

            Tooltip tooltipClose = new Tooltip("Chiudi tutorial...");
            closeTutorial.setTooltip(tooltipClose);
            closeTutorial.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent e) {
                    // runLater defers CloseTutorial until the current action event has finished.
                    Platform.runLater(() -> {
                        CloseTutorial();
                    });
                }
            });

            hboxCloseTutorial.getChildren().add(closeTutorial);

            VBox vboxTab = new VBox();

            HBox hboxHeaderYears = new HBox();
            // At this point the loading task may still be running, so the tabs built now can be
            // incomplete; onLoadSucceeded calls CaricaAnniFatture again once every invoice is
            // parsed.
            CaricaAnniFatture();
            hboxHeaderYears.getChildren().addAll(tabPaneYears);
            
            HBox hboxHeaderMonth = new HBox();

            // For Locale.ITALY getMonths returns lower-case names such as "gennaio" followed by an
            // empty 13th entry, which the loop skips.
            String[] months = DateFormatSymbols.getInstance(Locale.ITALY).getMonths();
            Tab tabAllMonth = new Tab();
            tabAllMonth.setClosable(false);
            // Id "0" is the all-months tab that every filter treats as "no month condition".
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
                // Id i + 1 matches Calendar.MONTH + 1, e.g. i = 2 gives id "3" and the label
                // "Marzo".
                tabMonth.setId(String.valueOf(i + 1));

                // Capitalises the first letter, e.g. "marzo" becomes "Marzo".
                Label labelMonth = new Label(Character.toUpperCase(months[i].charAt(0)) + months[i].substring(1));
                labelMonth.setFont(customFontTitle);
                
                tabMonth.setGraphic(labelMonth);
                tabPaneMonths.getTabs().add(tabMonth);
            }

            hboxHeaderMonth.getChildren().addAll(tabPaneMonths);

            vboxTab.getChildren().addAll(hboxHeaderYears, hboxHeaderMonth);
            
            hboxHeader.getChildren().addAll(hboxBanner, vboxTab);

        }

        // Watches the shared preview engine: on SUCCEEDED it reads the page HTML and returns at
        // once for the placeholder page; on CANCELLED or FAILED it reports the exception, if any,
        // and loads the placeholder page.
        engine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {

            @Override
            public void changed(ObservableValue ov, Worker.State oldState,
                    Worker.State newState) {
				
                switch (newState) {
                    case SUCCEEDED:
                        // executeScript runs in the loaded page and returns the whole document
                        // markup as a String.
                        String html = (String) engine.executeScript("document.documentElement.outerHTML");

                        if (html.contains("Seleziona il documento per visualizzarlo qui!")) {
                            return;
                        }
                        
                        break;
                    case CANCELLED:
                    case FAILED:
                        // A cancelled load can have no exception, so the warning is only shown
                        // when one exists.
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
                        
                        // Loading the placeholder replaces the failed page, which triggers this
                        // listener again with a new SUCCEEDED state.
                        break;
                    default:
                        break;
                }
            }
        });

        // Create EventHandler to perform desired actions
        btnDirectoryRefresh.setOnAction(new EventHandler<ActionEvent>() {

            // Clears the temp folder, then reloads from the stored directoryDefault; a folder that
            // was chosen but yielded no invoices was never stored, so it is not reused here.
            @Override
            public void handle(ActionEvent event) {
                // Pulisce tutto (soprattutto lo sporco [tiè!])
                myFunctions.deleteAllTmp(new File(myFunctions.getPathTmp()));
				// Overwrites the directory field with the stored default before Loading reads it.
				directory = new File(settings.get("directoryDefault", ""));
                Loading();
            }
        });

        // Create EventHandler to perform desired actions
        btnDirectory.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                // The chooser's result replaces the directory field directly.
                DirectoryChooser fileChooser = new DirectoryChooser();
                fileChooser.setTitle("Seleziona la directory di lavoro...");
				// Cancelling leaves directory null and skips Loading(); the lists already on
				// screen and their files in the temp folder are not touched.
				directory = fileChooser.showDialog(stage);
				if (directory != null) {
					// A folder removed between choosing and loading is reported and nothing is
					// reloaded.
					if (!directory.exists()) {
                    	myFunctions.notifier("Attenzione", "Directory di lavoro inesistente, impossibile continuare!", Alert.AlertType.WARNING, 2500);
						return;
					}                    
                    // Pulisce tutto (soprattutto lo sporco [tiè!])
                    myFunctions.deleteAllTmp(new File(myFunctions.getPathTmp()));

					// Loading clears listFatture and rebuilds every list for the new folder.
					Loading();
                }
            }
        });

        // Runs on the FX thread: both downloads and both checks finish before the handler returns,
        // so the window does not respond meanwhile.
        btnStyleSheetsDownload.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                // Aggiornamento fogli di stile dal server

                // AssoSoftware
                Functions myFunctions = new Functions();

                // The local Functions created above shadows the field, so every call in this
                // handler uses that new instance.
                if (myFunctions.downloadFile(myFunctions.getUrlXslAssoSoftware(), myFunctions.getPathTmp())) {	
					try {
						// FilenameUtils.getName keeps only the last segment of the URL, e.g.
						// ".../fogli/stile.zip" gives "stile.zip".
						String strNomeFileAssoSoftware = FilenameUtils.getName(myFunctions.getUrlXslAssoSoftware());
						// A name containing ".zip" is unpacked into the temp folder and the name
						// switched to the .xsl inside, e.g. "stile.zip" becomes "stile.xsl"; the
						// archive is expected to hold an .xsl with the same base name.
						if (strNomeFileAssoSoftware.contains(".zip")) {
							ZipFile zipFile = new ZipFile(myFunctions.getPathTmp() + "/" + strNomeFileAssoSoftware);
        					zipFile.extractAll(myFunctions.getPathTmp());
							strNomeFileAssoSoftware = strNomeFileAssoSoftware.replaceAll(".zip", ".xsl");
						}		
							
						// The sign of the result picks the message: positive means the work
						// stylesheet was replaced, negative means it could not be processed, zero
						// means it was already current.
						int nEsitoAggiornamento = myFunctions.VerificaAggiornamentoFoglioDiStile(myFunctions.getPathTmp(), strNomeFileAssoSoftware, myFunctions.getXslAssoSoftwareWork());
						if (nEsitoAggiornamento > 0) {
							myFunctions.notifier("Operazione eseguita", "Il foglio di stile AssoSoftware è stato aggiornato dal server.", Alert.AlertType.INFORMATION, 2500);
							// Removing the rendered HTML makes the next preview use the new
							// stylesheet.
							myFunctions.deleteHtmlTmp(new File(myFunctions.getPathTmp()));
						}
						else if (nEsitoAggiornamento < 0) {
							myFunctions.notifier("Operazione non eseguita", "Attenzione, non è possibile elaborare il foglio di stile AssoSoftware dal server.", Alert.AlertType.WARNING, 2500);
						}
						else {
                        	myFunctions.notifier("Operazione eseguita", "Il foglio di stile AssoSoftware è già aggiornato.", Alert.AlertType.INFORMATION, 2500);
						}
					} catch (Exception e) {
						// Any exception from unzipping or checking ends in the same "cannot
						// process" warning.
						myFunctions.notifier("Operazione non eseguita", "Attenzione, non è possibile elaborare il foglio di stile AssoSoftware dal server.", Alert.AlertType.WARNING, 2500);
					}
                }
                else {
					// downloadFile returning false means nothing was saved, so the check is
					// skipped.
					myFunctions.notifier("Operazione non eseguita", "Attenzione, non è possibile scaricare il foglio di stile AssoSoftware dal server.", Alert.AlertType.WARNING, 2500);
				}

				// Ministeriale
                if (myFunctions.downloadFile(myFunctions.getUrlXslMinisteriale(), myFunctions.getPathTmp())) {	
					// Same steps as above for the second configured stylesheet.
					try {
						String strNomeFileMinisteriale = FilenameUtils.getName(myFunctions.getUrlXslMinisteriale());
						if (strNomeFileMinisteriale.contains(".zip")) {
							ZipFile zipFile = new ZipFile(myFunctions.getPathTmp() + "/" + strNomeFileMinisteriale);
        					zipFile.extractAll(myFunctions.getPathTmp());
							strNomeFileMinisteriale = strNomeFileMinisteriale.replaceAll(".zip", ".xsl");
						}		
							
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

                // Re-renders the selected invoice, if any, so an updated stylesheet shows at once.
                RicaricaFatturaCorrente();
            }
        });

        btnStyleSheets.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                FileChooser fileChooser = new FileChooser();
                fileChooser.setTitle("Seleziona il foglio di stile...");
                fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("XSL files (*.xsl)", "*.xsl"));
				// showOpenDialog returns null when the user cancels, which leaves every setting
				// unchanged.
				styleSheets = fileChooser.showOpenDialog(stage);
				if (styleSheets != null) {
					if (!styleSheets.exists()) {
                    	myFunctions.notifier("Attenzione", "Foglio di stile non corretto, impossibile continuare!", Alert.AlertType.WARNING, 2500);
						return;
					}
                
					// The stored absolute path is what start reuses on the next launch.
					settings.put("styleSheetsDefaulPath", styleSheets.getAbsolutePath());
					settings.put("styleSheetsDefaulName", styleSheets.getName());
					labelNomeStyleSheets.setText(styleSheets.getName());
                	labelNomeStyleSheets.setFont(Font.font("Arial", FontWeight.BOLD, 12));
                	labelNomeStyleSheets.setTextFill(colAzzurro);
                    // The new stylesheet applies to invoices rendered from now on; the preview
                    // already on screen is not re-rendered here.
                    myFunctions.setStyleSheetsFatt(styleSheets.getAbsolutePath());
				}
            }
        });

        // Creo griglia contatti relativa  all'impostazione segnalazioni per elencare gli elenchi di contatti (cedenti/prestatori vs. cessionari/committenti)
        StackPane stackPaneContatti = new StackPane();
        // Minimum width 0 lets the split pane collapse the contacts pane completely; maximum 300
        // caps how wide it grows.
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
        // Stays disabled until the filter field holds text.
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

        // Search icon, filter field and clear button form the row above the supplier list.
        hboxFilterCedentePrestatore.getChildren().addAll(new ImageView(new Image(getClass().getResourceAsStream("res/search.png"))), textFilterCedentePrestatore, buttonCancelFilterCedentePrestatore);

        // Runs on every keystroke: empty text shows all suppliers, otherwise it keeps those whose
        // name contains the text ignoring case, e.g. "ros" matches "Rossi Srl". It then selects
        // the first remaining row, which fires the supplier selection listener and refilters the
        // invoices.
        textFilterCedentePrestatore.textProperty().addListener(obs -> {

            // Typing before the first folder has loaded has no effect.
            if (listFilterCedentePrestatore == null) {
                return;
            }

            // getText never returns null for a TextField, so the upper-cased copy holds the whole
            // filter.
            String filter = textFilterCedentePrestatore.getText().toUpperCase();

            if (filter == null || filter.length() == 0) {
                listFilterCedentePrestatore.setPredicate(s -> true);
                buttonCancelFilterCedentePrestatore.setDisable(true);
            } else {
                // The synthetic all-suppliers row is matched by its label like any other row.
                listFilterCedentePrestatore.setPredicate(invoice -> invoice.getCedentePrestatore().toUpperCase().contains(filter));
                buttonCancelFilterCedentePrestatore.setDisable(false);
            }

            // Selecting row 0 of the filtered list moves the invoice filter to the first matching
            // supplier.
            if (listFilterCedentePrestatore.size() > 0) {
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

        // Same logic as the supplier filter, applied to customer names.
        textFilterCessionarioCommittente.textProperty().addListener(obs -> {

            if (listFilterCessionarioCommittente == null) {
                return;
            }

            String filter = textFilterCessionarioCommittente.getText().toUpperCase();

            if (filter == null || filter.length() == 0) {
                listFilterCessionarioCommittente.setPredicate(s -> true);
                buttonCancelFilterCessionarioCommittente.setDisable(true);
            } else {
                // Compares against getCessionarioCommittente in upper case, e.g. "BIANCHI" matches
                // "Bianchi Spa".
                listFilterCessionarioCommittente.setPredicate(invoice -> invoice.getCessionarioCommittente().toUpperCase().contains(filter));
                buttonCancelFilterCessionarioCommittente.setDisable(false);
            }

            // The first remaining customer is selected so the invoice list follows the filter.
            if (listFilterCessionarioCommittente.size() > 0) {
                listViewCessionarioCommittente.getSelectionModel().select(0);
            }
        });

        vboxCedentePrestatore.getChildren().addAll(hboxFilterCedentePrestatore, listViewCedentePrestatore);
        // Lets the list take the spare height of its box.
        VBox.setVgrow(listViewCedentePrestatore, Priority.ALWAYS);
        vboxCessionarioCommittente.getChildren().addAll(hboxFilterCessionarioCommittente, listViewCessionarioCommittente);
        VBox.setVgrow(listViewCessionarioCommittente, Priority.ALWAYS);
        vboxContatti.getChildren().addAll(vboxCedentePrestatore, vboxCessionarioCommittente);
        // Both contact lists share the pane's height.
        VBox.setVgrow(vboxContatti, Priority.ALWAYS);
        StackPane.setAlignment(vboxContatti, Pos.TOP_CENTER);

        stackPaneContatti.getChildren().addAll(vboxContatti);

        // Creo le Griglie di fatture
        StackPane stackPaneFatture = new StackPane();
        // Minimum width 200 keeps the invoice list readable when the split pane is dragged.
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
        // Disabled until text is typed.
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
        // Batch print: renders each selected invoice to HTML off the FX thread, then opens the
        // print popover with the list of resulting file names.
        btnPrint.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {

                List<String> files = new ArrayList<>();
                // The wait cursor stays until the task succeeds or fails.
                sceneMain.setCursor(Cursor.WAIT);
                // A copy of the selection, taken on the FX thread. This local listFatture hides
                // the field with the same name.
                List<Invoice> listFatture = new ArrayList<>(listViewFatture.getSelectionModel().getSelectedItems());
                // call runs on the daemon thread and only fills files; it returns without
                // rendering when one or no invoice is selected, while btnPrint is enabled only for
                // more than one.
                Task<?> task = new Task<Void>() {
                    @Override
                    protected Void call() throws Exception {

                        if (listFatture.toArray().length > 1) {
                            for (int i = 0; i < listFatture.toArray().length; i++) {
                                // applyStyleSheetsXml returns the name of the rendered file for
                                // one invoice XML.
                                String returnFilename = myFunctions.applyStyleSheetsXml(new File(listFatture.get(i).getPathXML()));
                                files.add(returnFilename);
                            }
                        } else {
                            return null;
                        }

                        return null;
                    }
                };
                // A daemon thread does not keep the JVM alive after the window is closed.
                Thread th = new Thread(task);
                th.setDaemon(true);
                th.start();
                // Registering the handlers after start still works: the task's state changes are
                // posted to the FX thread, which is busy with this handler until it returns.
                task.setOnSucceeded(workerEvent -> {
                    sceneMain.setCursor(Cursor.DEFAULT);
                    // files is complete here because onSucceeded runs after call returned.
                    PrintDocument(btnPrint, files);
                });
                // A failed render only restores the cursor; no print popover appears.
                task.setOnFailed(workerEvent -> sceneMain.setCursor(Cursor.DEFAULT));
            }
        });

        hboxFilterFatture.getChildren().addAll(new ImageView(new Image(getClass().getResourceAsStream("res/search.png"))), textFilterFatture, buttonCancelFilterFatture, btnPrint);

        // Text search over customer, number, date as dd/MM/yyyy, causale and document type. It
        // replaces any predicate set by the tabs or the contact lists, and clearing the text shows
        // every invoice.
        textFilterFatture.textProperty().addListener(obs -> {

            // Typing before the first load does nothing.
            if (listFilterFatture == null) {
                return;
            }

            String filter = textFilterFatture.getText().toUpperCase();

            if (filter == null || filter.length() == 0) {
                listFilterFatture.setPredicate(s -> true);
                buttonCancelFilterFatture.setDisable(true);
            } else {
                buttonCancelFilterFatture.setDisable(false);
                // Example: "2024" matches every invoice dated in 2024 through its formatted date,
                // and also any number or causale containing those digits.
                listFilterFatture.setPredicate(invoice -> invoice.getCessionarioCommittente().toUpperCase().contains(filter)
                        || invoice.getNumero().toUpperCase().contains(filter)
                        || formatDate.format(invoice.getDataFattura()).toUpperCase().contains(filter)
                        || invoice.getCausale().toUpperCase().contains(filter)
                        || (invoice.getTipoDocumento().contains(filter)));
            }
            // Selecting the first match updates the preview through updateInvoiceSelection.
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
        // Minimum width 400 keeps the rendered invoice readable.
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
        // Each of the three buttons forwards to a method that first reads the selected invoice.
        btnExportFile.setOnAction((event) -> exportInvoice(event));
        Tooltip tooltipbtnExportFile = new Tooltip("Esporta singola fattura...");
        btnExportFile.setTooltip(tooltipbtnExportFile);

        btnPrintFile.getStyleClass().add("buttonCustom");
        btnPrintFile.setCursor(Cursor.HAND);
        btnPrintFile.setOnAction((event) -> printInvoice(event));
        Tooltip tooltipbtnPrintFile = new Tooltip("Stampa singola fattura...");
        btnPrintFile.setTooltip(tooltipbtnPrintFile);

        btnVerifySign.getStyleClass().add("buttonCustom");
        btnVerifySign.setCursor(Cursor.HAND);
        btnVerifySign.setOnAction((event) -> verifySign(event));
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

        // "Ministeriale" selects getXslMinisterialeWork; the other two choices both select
        // getXslAssoSoftwareWork and differ only in the view name passed to
        // setVisualizzazioneInUso.
        comboBoxStileFattura = new ComboBox();
        comboBoxStileFattura.getItems().addAll("Completa", "Semplificata", "Ministeriale");
        comboBoxStileFattura.setMinWidth(130);
        comboBoxStileFattura.getStyleClass().add("combo-box-print");
        // A stored view is restored only when it is one of the three items; any other value falls
        // back to "Completa".
        if (comboBoxStileFattura.getItems().contains(myFunctions.getVisualizzazioneInUso())) {
            comboBoxStileFattura.setValue(myFunctions.getVisualizzazioneInUso());
        }
        else {
            comboBoxStileFattura.setValue("Completa");
        }
        
        // Storing the work stylesheet's path makes start reuse it on the next launch; HTML in the
        // temp folder is removed before the selected invoice is rendered again with the new sheet.
        comboBoxStileFattura.valueProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue observable, String oldValue, String newValue) {
                myFunctions.setVisualizzazioneInUso(newValue);
                // Case-insensitive, so "Ministeriale" as added to the items matches.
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
                myFunctions.deleteHtmlTmp(new File(myFunctions.getPathTmp()));
                // Nothing is re-rendered when no invoice is selected.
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

        // Shared with ZoomingPane, which keeps the percentage text in step with the zoom.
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

        // The slider is the only source of the zoom factor; resetSlider puts it back to 1.0.
        zoomingPane.zoomFactorProperty().bind(slider.valueProperty());
        Button btnZoomActualSize = new Button("", new ImageView(new Image(getClass().getResource("res/actualSize.png").toString())));
        btnZoomActualSize.getStyleClass().add("buttonCustom");
        btnZoomActualSize.setCursor(Cursor.HAND);
        // Resets the zoom to 100 %.
        btnZoomActualSize.setOnAction((event) -> resetSlider(event));
        Tooltip tooltipbtnZoomActualSize = new Tooltip("Dimensioni originali...");
        btnZoomActualSize.setTooltip(tooltipbtnZoomActualSize);

        hboxUtilitySlider.getChildren().addAll(imageZoom, slider, btnZoomActualSize);

        // Preferred size only; the split pane and VBox growth decide the final size.
        vboxPreview.setPrefWidth(500);
        vboxPreview.setPrefHeight(600);
        vboxPreview.setAlignment(Pos.CENTER);
        vboxPreview.getStyleClass().add("vbox-list");
        vboxPreview.setPadding(new Insets(15, 0, 10, 0));
        vboxPreview.getChildren().addAll(hboxContatto, zoomingPane, hboxUtilitySlider, labelZoomPercentage);

        // The web view area takes all spare height of the preview pane.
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

        // Search icon, filter field, clear button and refresh button for the feed list.
        hboxFilterFeed.getChildren().addAll(new ImageView(new Image(getClass().getResourceAsStream("res/search.png"))), textFilterFeed, buttonCancelFilterFeed, buttonRefreshFeed);

        // Filters the feed by title or date, ignoring case, then selects the first match.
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
                listFilterFeed.setPredicate(feedItem -> feedItem.getTitle().toUpperCase().contains(filter)
                        || formatDate.format(feedItem.getPubDate()).toUpperCase().contains(filter)
                        || feedItem.getAuthor().contains(filter));
            }
            // Clearing the selection first makes select(0) fire a change even when row 0 was
            // already selected.
            if (listFilterFeed.size() > 0) {
                listViewFeed.getSelectionModel().clearSelection();
                listViewFeed.scrollTo(0);
                listViewFeed.getSelectionModel().select(0);
            }
        });

        splitPaneMain.setOrientation(Orientation.HORIZONTAL);
        splitPaneMain.getItems().addAll(stackPaneContatti, stackPaneFatture);

        splitPaneGlobal.setOrientation(Orientation.HORIZONTAL);
        // Contacts and invoices on the left, preview on the right.
        splitPaneGlobal.getItems().addAll(splitPaneMain, stackPanePreview);

        vboxMain.setSpacing(5);
        vboxMain.setPadding(new Insets(0, 5, 0, 5));
        vboxMain.getChildren().addAll(hboxHeader, splitPaneGlobal);
        VBox.setVgrow(splitPaneGlobal, Priority.ALWAYS);
        // Asks for a layout pass after the children have been added.
        vboxMain.requestLayout();

        // exit consumes the close request when the user cancels, so the window stays open.
        stage.setOnCloseRequest((WindowEvent event) -> onWindowClose(event));

        // Auto-hide closes the menu when the user clicks elsewhere.
        contextMenuApp.setAutoHide(true);
        MenuItem mnuInfo = new MenuItem("Informazioni");
        contextMenuApp.getItems().add(mnuInfo);
        mnuInfo.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // The about popover is anchored at btnSettings even when opened from the context
                // menu.
                ShowInfoApp(btnSettings);
            }
        });

        MenuItem mnuTutorial = new MenuItem("Visualizza tutorial");
        contextMenuApp.getItems().add(mnuTutorial);
        mnuTutorial.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Runs the whole timed tutorial again.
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
                // Same confirmation as the settings Reset row.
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
                // Same confirmation as the Esci row.
                exit(event);
            }
        });

        listViewCedentePrestatore.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                // The right-click menu is suppressed while tabPaneYears is disabled, which
                // DisableControl sets during loading and the tutorial.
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
                // Any other button hides the menu, so a left click dismisses it.
                if (mouseEvent.getButton() == MouseButton.SECONDARY) {
                    if (!tabPaneYears.isDisable()) {
                        contextMenuApp.show(splitPaneMain, mouseEvent.getScreenX(), mouseEvent.getScreenY());
                    }
                }
                else {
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
        // Style classes defined in ControlStyle.css.
        vboxMain.getStyleClass().add("vboxCustom");

        ((Group) sceneMain.getRoot()).getChildren().addAll(vboxMain);

        // Rebuilds the invoice predicate from four inputs: the newly selected year tab, the
        // current month tab, and the selected supplier and customer rows. An input with id or VAT
        // "0", or a list with no selection, drops its condition; every other input adds one
        // equality test, so the branches below are the combinations of those four conditions.
        tabPaneYears.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Tab>() {
            @Override
            public void changed(ObservableValue<? extends Tab> observable, Tab oldTab, Tab mostRecentlySelectedTab) {
                // Clearing or rebuilding the tabs can report a null tab, which is ignored.
                if (mostRecentlySelectedTab == null) {
                    return;
                }

                if (listViewCedentePrestatore == null) {
                    return;
                }

                if (listViewCessionarioCommittente == null) {
                    return;
                }

                // Returns until BuildListView has created the filtered list.
                if (listFilterFatture == null) {
                    return;
                }

                // Both rows are read at the moment the year changes; either may be null, for
                // example right after the items were replaced.
                Invoice fattura = listViewCedentePrestatore.getSelectionModel().getSelectedItem();
                Invoice fatturaCessionario = listViewCessionarioCommittente.getSelectionModel().getSelectedItem();

                if (fattura != null) {
                    if (fatturaCessionario != null) {
                        // Year tab id "0" is the all-years tab; any other id is a four-digit year
                        // compared with Calendar.YEAR.
                        if (!mostRecentlySelectedTab.getId().equals("0")) {
                            // Month id "0" means all months; ids 1 to 12 are compared with
                            // Calendar.MONTH + 1 because Calendar counts January as 0.
                            if (!tabPaneMonths.getSelectionModel().getSelectedItem().getId().equals("0")) {
                                if (!fattura.getPivaCedentePrestatore().equals("0")) {
                                    if (!fatturaCessionario.getPivaCFCessionarioCommittente().equals("0")) {
                                        // Example: year "2023", month "3", supplier 123 and
                                        // customer 456 keep only invoices from 123 to 456 dated
                                        // March 2023.
                                        listFilterFatture.setPredicate(invoice -> invoice.getPivaCedentePrestatore().equals(fattura.getPivaCedentePrestatore())
                                                && invoice.getPivaCFCessionarioCommittente().equals(fatturaCessionario.getPivaCFCessionarioCommittente())
                                                && (myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.MONTH) + 1) == Integer.valueOf(tabPaneMonths.getSelectionModel().getSelectedItem().getId())
                                                && myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.YEAR) == Integer.valueOf(mostRecentlySelectedTab.getId()));
                                    }
                                    else {
                                        // Customer row is the "all" row, so only supplier, month
                                        // and year count.
                                        listFilterFatture.setPredicate(invoice -> invoice.getPivaCedentePrestatore().equals(fattura.getPivaCedentePrestatore())
                                                && (myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.MONTH) + 1) == Integer.valueOf(tabPaneMonths.getSelectionModel().getSelectedItem().getId())
                                                && myFunctions.getCalendarFromDate(invoice.getDataFattura(), Calendar.YEAR) == Integer.valueOf(mostRecentlySelectedTab.getId()));
                                    }
                                }
                                else {
                                    if (!fatturaCessionario.getPivaCFCessionarioCommittente().equals("0")) {
                                        // Supplier row is the "all" row, so only customer, month
                                        // and year count.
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
                                // Month is "all", so only year and the contact conditions apply.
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
                            // Year is "all" from here on; only the month and contact conditions
                            // apply.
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
                                        // Every input is "all", so every invoice passes.
                                        listFilterFatture.setPredicate(invoice -> true);
                                    }
                                }
                            }
                        }
                    }
                    else {
                        // A supplier is selected but no customer row, so the customer condition is
                        // never added.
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
                                    // No condition left, every invoice passes.
                                    listFilterFatture.setPredicate(invoice -> true);
                                }
                            }
                        }
                    }
                }
                else {
                    // No supplier row is selected; the same table without the supplier condition.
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
                        // Neither contact list has a selection, so only year and month filter.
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

                // Count of invoices passing the new predicate, e.g. "7".
                badgeCountFatture.setText(String.valueOf(listFilterFatture.size()));
            }
                
        });

        // Same predicate table as the year listener with roles swapped: the newly selected month
        // tab is mostRecentlySelectedTab and the year comes from the current tabPaneYears
        // selection.
        tabPaneMonths.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Tab>() {
            @Override
            public void changed(ObservableValue<? extends Tab> observable, Tab oldTab, Tab mostRecentlySelectedTab) {
                if (mostRecentlySelectedTab == null) {
                    return;
                }

                // Returns until BuildListView has created the filtered list.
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
                            // Reads the year tab selected now; CaricaAnniFatture always adds the
                            // "Tutti gli anni" tab first.
                            if (!tabPaneYears.getSelectionModel().getSelectedItem().getId().equals("0")) {
                                if (!fattura.getPivaCedentePrestatore().equals("0")) {
                                    if (!fatturaCessionario.getPivaCFCessionarioCommittente().equals("0")) {
                                        // Example: month "11", year "2024", supplier 123, customer
                                        // 456 keep invoices from 123 to 456 dated November 2024.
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
                                        // Month, year, supplier and customer are all "all", so
                                        // every invoice passes.
                                        listFilterFatture.setPredicate(invoice -> true);
                                    }
                                }
                            }
                        }
                    }
                    else {
                        // Supplier selected without a customer row, so only three inputs count.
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
                    // No supplier row is selected; the supplier condition is left out.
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
                        // Neither contact list has a selection, so only the tabs filter.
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

                // Count of invoices passing the new predicate.
                badgeCountFatture.setText(String.valueOf(listFilterFatture.size()));
            }
        });

        // Same four-way combination driven by the newly selected supplier, reading the current
        // customer row and the current month and year tabs. A null newValue, such as when the
        // supplier filter leaves no rows, leaves the invoice predicate unchanged.
        listViewCedentePrestatore.getSelectionModel().selectedItemProperty().addListener(
                new ChangeListener<Invoice>() {
            @Override
            public void changed(ObservableValue<? extends Invoice> observable, Invoice oldValue, Invoice newValue) {
                // Returns until BuildListView has created the filtered list.
                if (listFilterFatture == null) {
                    return;
                }

                if (newValue != null) {
                    // The customer row selected now; it may be null.
                    Invoice fattura = listViewCessionarioCommittente.getSelectionModel().getSelectedItem();
                    // Assumes each tab pane has a selected tab, which holds once its tabs have
                    // been added.
                    if (!tabPaneMonths.getSelectionModel().getSelectedItem().getId().equals("0")) {
                        if (!tabPaneYears.getSelectionModel().getSelectedItem().getId().equals("0")) {
                            // The "all suppliers" row has VAT id "0" and adds no supplier
                            // condition.
                            if (newValue.getPivaCedentePrestatore().equals("0")) {
                                if (fattura != null) {
                                    if (fattura.getPivaCFCessionarioCommittente().equals("0")) {
                                        // The customer is also the "all" row, so only month and
                                        // year apply.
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
                                        // Example: supplier 123, customer 456, month "2", year
                                        // "2024" keep February 2024 invoices from 123 to 456.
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
                                        // Both contacts and both tabs are "all", so every invoice
                                        // passes.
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

                    // Updated only when a supplier was selected; a null selection leaves the count
                    // as it was.
                    badgeCountFatture.setText(String.valueOf(listFilterFatture.size()));
                }

            }
        });

        // Mirror of the supplier listener, driven by the newly selected customer and reading the
        // current supplier row.
        listViewCessionarioCommittente.getSelectionModel().selectedItemProperty().addListener(
                new ChangeListener<Invoice>() {
            @Override
            public void changed(ObservableValue<? extends Invoice> observable, Invoice oldValue, Invoice newValue) {
                // Returns until BuildListView has created the filtered list.
                if (listFilterFatture == null) {
                    return;
                }

                if (newValue != null) {
                    // The supplier row selected now; it may be null.
                    Invoice fattura = listViewCedentePrestatore.getSelectionModel().getSelectedItem();
                    if (!tabPaneMonths.getSelectionModel().getSelectedItem().getId().equals("0")) {
                        if (!tabPaneYears.getSelectionModel().getSelectedItem().getId().equals("0")) {
                            // The "all customers" row has code "0" and adds no customer condition.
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
                                        // Example: customer 456, supplier 123, month "5", year
                                        // "2023" keep May 2023 invoices from 123 to 456.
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
                                        // Every input is "all", so every invoice passes.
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

                    // Updated only when a customer was selected.
                    badgeCountFatture.setText(String.valueOf(listFilterFatture.size()));
                }
            }
        });

        // Change window width
        sceneMain.widthProperty().addListener(new ChangeListener<Number>() {
            // Width listener: keeps the panes, filter fields and header parts as wide as the
            // scene.
            @Override
            public void changed(ObservableValue<? extends Number> observableValue, Number oldSceneWidth, Number newSceneWidth) {
                // Preferred width is the scene width minus the split pane's left offset on both
                // sides, e.g. layoutX 5 in a 1280-pixel scene gives 1270.
                splitPaneGlobal.setPrefWidth((double) newSceneWidth - (splitPaneGlobal.getLayoutX() * 2));

                // Resetting the divider on every resize undoes any position the user dragged it
                // to.
                splitPaneMain.setDividerPositions(0.7f, 0.3f);
                // Filter fields ask for the full scene width and are shrunk by their HBox.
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
                // Preferred height is the scene height minus the split pane's top offset, so it
                // fills the space under the header.
                splitPaneGlobal.setPrefHeight((double) newSceneHeight - splitPaneGlobal.getLayoutY());
                
                // Also reset on every height change.
                splitPaneMain.setDividerPositions(0.7f, 0.3f);

            }
        });

        // Resolved relative to the class, i.e. res/ControlStyle.css next to it.
        sceneMain.getStylesheets().add(getClass().getResource("res/ControlStyle.css").toExternalForm());
        stage.setScene(sceneMain);
        // On the first show ever, the tutorial starts and the "tutorial" key is stored, so it does
        // not start automatically again.
        stage.addEventHandler(WindowEvent.WINDOW_SHOWN, new EventHandler<WindowEvent>() {

            @Override
            public void handle(WindowEvent window) {
                if (settings.get("tutorial", "").isEmpty()) {
                    ShowTutorial(vboxMain);
                    // Reset does not remove this key, so the tutorial stays off after a reset.
                    settings.put("tutorial", "1");
                }
            }
        });

        // sizeToScene gives the stage a size from the content before it is maximized.
        stage.sizeToScene();
        stage.setMaximized(true);

		myFunctions.Logga("Prima show ViewMain");

        // Showing the stage fires WINDOW_SHOWN, which may start the tutorial.
        stage.show();

		myFunctions.Logga("Dopo show ViewMain");

        // The terms window is application-modal and blocks in showAndWait until accepted, or exit
        // ends the process.
        if (!myFunctions.getCondizioniUso().equalsIgnoreCase("Versione1")) {
            ShowCondizioniUso("Versione1");
        }

		myFunctions.Logga("Fine start ViewMain");
		myFunctions.Logga("--------------------------------------------------------------------------------");
    }

    /**
     * Reloads the news feed on a daemon thread. The loading animation is set as the placeholder
     * before the task starts, and onFeedLoaded runs on the FX application thread once the task
     * succeeds.
     */
    private void LoadFeed() {
        // The loading animation replaces the placeholder until onFeedLoaded sets lblNoFeedFound.
        listViewFeed.setPlaceholder(new ImageView(new Image(getClass().getResource("res/loadingFeed.gif").toString())));

        Task<Boolean> taskFeed = new Task<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // listFeed is cleared and refilled on the background thread.
                listFeed.clear();

                // ReadXML is built with the feed address and readFeed returns the parsed items.
                ReadXML readRSSFeed = new ReadXML("http://www.fatturazione-elettronica.online/feed/");
                try {
                    List<Feed> feeds = readRSSFeed.readFeed();
                    listFeed.addAll(feeds);
                } catch (Exception e) {
                    // On a read error listFeed stays empty; the task still returns true, so
                    // onFeedLoaded runs and wraps the empty list anyway.
                    listFilterFeed = new FilteredList<>(FXCollections.observableList(listFeed), FeedMessage -> true);
                }

                return true;
            }
        };

        // onSucceeded runs on the FX thread once call has returned.
        taskFeed.setOnSucceeded(event -> onFeedLoaded(event));

        Thread th = new Thread(taskFeed);
        // Daemon thread, so a slow feed does not keep the JVM alive.
        th.setDaemon(true);
        th.start();
    }

    // Costruisco le tre listview (cedenti prestatori, cessionari committenti, fatture) con filtri e celle
    private void BuildListView() {
        // Raggruppo le fatture per partita IVA del cedente prestatore
        Map<String, List<Invoice>> mapListCedentiPrestatori = listFatture.stream()
                .collect(Collectors.groupingBy(Invoice::getPivaCedentePrestatore));

        // Genero lista filtrata dei cedenti prestatori
        List<Invoice> tmpList = new ArrayList<>(mapListCedentiPrestatori.size());
        // Rebuilds all three lists from listFatture on the FX thread, replacing items and cell
        // factories. The synthetic supplier row, VAT id "0", is added only when at least one
        // invoice exists, so an empty folder shows just the placeholders.
        if (listFatture.size() > 0)
            tmpList.add(new Invoice("0", " • Tutti i Cedenti Prestatori • ", "", "", "", new Date(), "", "",
                    "", 0, false, false, "", "", new ArrayList<Attachments>()));
        // One representative invoice per supplier VAT id: the first invoice of each group supplies
        // the name shown, and groups whose first invoice has an empty name are left out.
        for (Map.Entry<String, List<Invoice>> entry : mapListCedentiPrestatori.entrySet()) {
            if (!entry.getValue().get(0).getCedentePrestatore().isEmpty()) {
                tmpList.add(entry.getValue().get(0));
            }
        }
        // Ordino per cedenti prestatoridal nome crescente
        Comparator<Invoice> comparatorInvoice_byDescrizione = new Comparator<Invoice>() {
            // Case-insensitive sort; the leading space in the synthetic label places it ahead of
            // ordinary names such as "Alfa" or "123 Srl", so row 0 selected after loading is
            // usually that row.
            public int compare(Invoice o1, Invoice o2) {
                return o1.getCedentePrestatore().compareToIgnoreCase(o2.getCedentePrestatore());
            }
        };
        Collections.sort(tmpList, comparatorInvoice_byDescrizione);

        // Creo lista filtrata e setto contenuto della listview cedenti prestatori
        listFilterCedentePrestatore = new FilteredList<>(FXCollections.observableList(tmpList), invoice -> true);
        // The filtered list wraps tmpList, so the supplier text filter only hides rows and never
        // changes tmpList.
        listViewCedentePrestatore.setItems(listFilterCedentePrestatore);

        // Cell Factory listview cedenti prestatori
        listViewCedentePrestatore.setCellFactory(new Callback<ListView<Invoice>, ListCell<Invoice>>() {
            // Each supplier cell draws icon, invoice-count badge and name.
            @Override
            public ListCell<Invoice> call(ListView<Invoice> param) {
                ListCell<Invoice> cell = new ListCell<Invoice>() {
                    @Override
                    protected void updateItem(Invoice item, boolean empty) {
                        // Cells are reused, so each update redraws from item or clears the
                        // graphic.
                        super.updateItem(item, empty);
                        if (item != null) {
                            // Creo lista filtrata
                            final FilteredList<Invoice> filteredData = new FilteredList<>(
                                    FXCollections.observableList(listFatture), invoice -> true);
                            // For a real supplier the count covers only its invoices; for the "0"
                            // row it stays the total of listFatture.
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
                            // The "all" row gets a different icon.
                            if (item.getPivaCedentePrestatore().equals("0"))
                                iconCedentePrestatore
                                        .setImage(new Image(getClass().getResource("/res/userAll.png").toString()));

                            // Badge
                            Badge badge = new Badge();
                            // Imposto come controllo l'immagine
                            badge.setControl(iconCedentePrestatore);
                            // Scelgo lo stile in base alle migliaia del valore
                            if (item.getPivaCedentePrestatore().equals("0")) {
                                // Badge style by count: below 1000 normal, 1000 to 9999 large,
                                // 10000 or more extra large; e.g. 1500 invoices pick the large
                                // class.
                                if (filteredData.size() < 1000)
                                    badge.getStyleClass().add("icons-badge-all");
                                else if (filteredData.size() <= 9999)
                                    badge.getStyleClass().add("icons-badge-all-large");
                                else
                                    badge.getStyleClass().add("icons-badge-all-xlarge");
                            } else {
                                // Same thresholds for ordinary supplier rows.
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
                                // The "all" row gets its own label style and centred text.
                                labelCedentePrestatore.getStyleClass().add("labelUsers");
                                labelCedentePrestatore.setTextAlignment(TextAlignment.CENTER);
                            }

                            // Aggiungo elementi all'Hbox
                            hboxCedentePrestatore.getChildren().addAll(iconCedentePrestatore, hboxIconBadge,
                                    labelCedentePrestatore);
                            // Icon, badge box and name shown side by side.
                            setGraphic(hboxCedentePrestatore);
                        } else {
                            // Empty cells must drop their graphic or they keep showing the last
                            // supplier.
                            setGraphic(null);
                        }
                    }
                };
                // The factory returns a new cell each time the ListView asks for one.
                return cell;
            }
        });

        // Raggruppo le fatture per partita IVA / codice fiscale del cessionario committente
        Map<String, List<Invoice>> mapListCessionariCommitenti = listFatture.stream()
                .collect(Collectors.groupingBy(Invoice::getPivaCFCessionarioCommittente));

        // Genero lista filtrata dei cessionari committenti
        List<Invoice> tmpListCessionariCommitenti = new ArrayList<>(mapListCessionariCommitenti.size());
        // The synthetic customer row carries its code "0" in the third constructor argument.
        if (listFatture.size() > 0)
            tmpListCessionariCommitenti.add(new Invoice("", "", "0", " • Tutti i Cessionari Committenti • ", "",
                    new Date(), "", "", "", 0, false, false, "", "", new ArrayList<Attachments>()));
        // One representative invoice per customer code; groups whose first invoice has an empty
        // name are left out.
        for (Map.Entry<String, List<Invoice>> entry : mapListCessionariCommitenti.entrySet()) {
            if (!entry.getValue().get(0).getCessionarioCommittente().isEmpty()) {
                tmpListCessionariCommitenti.add(entry.getValue().get(0));
            }
        }
        // Ordino per cessionari committenti dal nome crescente
        Comparator<Invoice> comparatorInvoice_byDescrizioneCommittente = new Comparator<Invoice>() {
            // Same case-insensitive ordering as the supplier list, which puts the leading-space
            // "all" row first in most cases.
            public int compare(Invoice o1, Invoice o2) {
                return o1.getCessionarioCommittente().compareToIgnoreCase(o2.getCessionarioCommittente());
            }
        };
        Collections.sort(tmpListCessionariCommitenti, comparatorInvoice_byDescrizioneCommittente);

        // Creo lista filtrata e setto contenuto della listview cessionari committenti
        listFilterCessionarioCommittente = new FilteredList<>(
                FXCollections.observableList(tmpListCessionariCommitenti), invoice -> true);
        // The filtered list wraps tmpListCessionariCommitenti, so the text filter only hides rows.
        listViewCessionarioCommittente.setItems(listFilterCessionarioCommittente);

        // Cell Factory listview cessionari committenti
        listViewCessionarioCommittente.setCellFactory(new Callback<ListView<Invoice>, ListCell<Invoice>>() {
            // Same cell layout as the supplier list, counting invoices per customer code.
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
                            // The "0" row counts every invoice.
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
                            // The "all" row gets the group icon.
                            if (item.getPivaCFCessionarioCommittente().equals("0"))
                                iconCessionarioCommitente
                                        .setImage(new Image(getClass().getResource("/res/userAll.png").toString()));

                            // Badge
                            Badge badge = new Badge();
                            // Imposto come controllo l'immagine
                            badge.setControl(iconCessionarioCommitente);
                            // Scelgo lo stile in base alle migliaia del valore
                            if (item.getPivaCFCessionarioCommittente().equals("0")) {
                                // Same badge thresholds as the supplier list.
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
                            // Icon, badge box and name shown side by side.
                            setGraphic(hboxCessionarioCommitente);
                        } else {
                            // Reused empty cells drop their graphic.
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
                // Ascending by invoice date; equal dates keep their loading order because
                // Collections.sort is stable.
                return o1.getDataFattura().compareTo(o2.getDataFattura());
            }
        };
        // Sorting listFatture in place before wrapping keeps the invoice list in date order.
        Collections.sort(listFatture, comparatorInvoice_byData);

        // Creo lista filtrata e setto contenuto della listview fatture
        listFilterFatture = new FilteredList<>(FXCollections.observableList(listFatture));
        // With no predicate set, every invoice shows until a tab, contact or text filter sets one.
        listViewFatture.setItems(listFilterFatture);

        // Cell Factory listview fatture
        listViewFatture.setCellFactory(new Callback<ListView<Invoice>, ListCell<Invoice>>() {
            // Each invoice cell is a grid: row 0 with batch marker, number, date and type; row 1
            // with PEC marker, customer, attachments and causale.
            @Override
            public ListCell<Invoice> call(ListView<Invoice> param) {
                ListCell<Invoice> cell = new ListCell<Invoice>() {
                    @Override
                    protected void updateItem(Invoice item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item != null) {
                            // Mouse clicked event
                            setOnMouseClicked(new EventHandler<MouseEvent>() {
                                // Replaced on each update so a reused cell opens the invoice it
                                // shows now; empty cells clear it below.
                                @Override
                                public void handle(MouseEvent event) {
                                    // A double click renders the invoice and opens the result with
                                    // the desktop application.
                                    if (event.getClickCount() > 1) {
                                        Apri(item.getPathXML());
                                    }
                                }
                            });

                            // Definisco GridPane fatture
                            GridPane gridFattura = new GridPane();
                            // Padding of 5 on top, right and bottom and none on the left.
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
                            ImageView imgLotto = new ImageView(
                                    new Image(getClass().getResource("res/lotto.png").toString()));
                            Button button = new Button();
                            button.setGraphic(imgLotto);
                            button.setStyle("-fx-background-color: transparent;");
                            // getNumeroLotto gives the position of this document within its batch.
                            button.setTooltip(new Tooltip("Documento " + item.getNumeroLotto() + " del lotto di fatture"));
                            // Shown only when the source file holds more than one invoice body.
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
                            // Wrapping width 50 matches the 50-pixel first column.
                            tValueNumero.setWrappingWidth(50);
                            ImageView imgNumero = new ImageView(
                                    new Image(getClass().getResource("res/numero.png").toString()));
                            // Invoices flagged by getShowAssosoftware get a different number icon.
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
                            // Shared formatDate instance, used on the FX thread where cells are
                            // updated.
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

                            // The check is on the original file's extension ignoring case: .p7m or
                            // an X.509 flag shows the signed icon, .tsd the time-stamp icon,
                            // anything else the plain icon.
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
                            // Visible only when the invoice came from a .msg or .eml file.
                            buttonPEC.setVisible(item.getShowMail());
                            hboxPEC.getChildren().add(buttonPEC);
                            GridPane.setMargin(hboxPEC, new Insets(0, 0, 0, 5));
                            gridFattura.add(hboxPEC, 0, 1);

                            // Hbox cessionario committente
                            HBox hboxCessionarioCommittente = new HBox();
                            hboxCessionarioCommittente.setSpacing(10);
                            hboxCessionarioCommittente.setAlignment(Pos.CENTER_LEFT);
                            // An empty customer name shows "Non impostato".
                            Text tValueCessionarioCommittente = new Text(item.getCessionarioCommittente().isEmpty()
                                    ? "Non impostato"
                                    : item.getCessionarioCommittente());
                            tValueCessionarioCommittente.setFill(colAzzurroScuro);
                            tValueCessionarioCommittente.setStyle(
                                    "-fx-font-style: italic; -fx-font-family: Arial; -fx-font-size: 8pt");
                            // Wrapping width 80 keeps long customer names inside column 1.
                            tValueCessionarioCommittente.setWrappingWidth(80);
                            ImageView imgCessionarioCommittente = new ImageView(
                                    new Image(getClass().getResource("res/cessionarioCommittente.png").toString()));
                            hboxCessionarioCommittente.getChildren().addAll(imgCessionarioCommittente,
                                    tValueCessionarioCommittente);
                            GridPane.setMargin(hboxCessionarioCommittente, new Insets(0, 0, 0, 5));
                            gridFattura.add(hboxCessionarioCommittente, 1, 1);

                            // Hbox allegati
                            if (item.getAttachments().size() > 0) {
                                // With attachments, column 2 holds count and buttons and the
                                // causale moves to column 3.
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
                                // Writes every attachment, decoded with the MIME Base64 decoder,
                                // into the chosen folder. A failed write is retried once under
                                // "allegato_" plus the attachment's hashCode and format extension;
                                // a second failure, a null attachment or a null name counts as one
                                // error.
                                buttonDownload.setOnAction(new EventHandler<ActionEvent>() {
                                    @Override
                                    public void handle(ActionEvent e) {
                                        // Creo una file chooser
                                        DirectoryChooser fileChooser = new DirectoryChooser();
                                        // The chosen folder is stored in the shared directory
                                        // field.
                                        fileChooser.setTitle("Seleziona cartella");
                                        // Mostro la finestra di selezione della cartella
                                        directory = fileChooser.showDialog(mainStage);
                                        // Se il percorso esiste, proseguo l'esportazione
                                        if (directory != null) {
                                            // A folder removed after choosing is silently skipped.
                                            if (directory.exists()) {
                                                // Variabili per gestire l'esportazione
                                                int errorExport = 0;
                                                int numEsportati = 0;
                                                // Ciclo e decodifico (da base64) gli allegati della fattura
                                                for (Attachments attach : item.getAttachments()) {
                                                    if (attach != null) {
                                                        if (attach.getNome() != null) {
                                                            // The attachment name is normalised by
                                                            // NormalizzaNomeFile before use as a file name.
                                                            String nomeNormalizzato = myFunctions
                                                                    .NormalizzaNomeFile(attach.getNome());
                                                            try (FileOutputStream fos = new FileOutputStream(
                                                                    (directory + "\\" + nomeNormalizzato)
                                                                            .replace("\\", "//"))) {
                                                                // getMimeDecoder tolerates line breaks inside the
                                                                // Base64 text.
                                                                fos.write(Base64.getMimeDecoder()
                                                                        .decode(attach.getAttachment()));
                                                                // Counts files actually written, for the final
                                                                // message.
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
                                                                    // Second attempt under the generated name, in the
                                                                    // same folder.
                                                                    fos.write(Base64.getMimeDecoder()
                                                                            .decode(attach.getAttachment()));
                                                                    // Counted like a first-try success.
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
                                                    // Every attachment is either written or counted as
                                                    // an error, so without errors at least one was
                                                    // written and the singular text means exactly one.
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
                                Button buttonPreview = new Button();
                                // The preview button opens the attachment popover for this
                                // invoice.
                                ImageView imgPreview = new ImageView(
                                        new Image(getClass().getResource("res/preview.png").toString()));
                                buttonPreview.setGraphic(imgPreview);
                                buttonPreview.getStyleClass().add("buttonCustom");
                                buttonPreview.setTooltip(new Tooltip("Anteprima allegati..."));
                                buttonPreview.setCursor(Cursor.HAND);
                                buttonPreview.setOnAction(new EventHandler<ActionEvent>() {
                                    @Override
                                    public void handle(ActionEvent e) {
                                        // ShowAllegati builds a new preview window for this cell's
                                        // invoice.
                                        ShowAllegati(item);
                                    }
                                });

                                // Aggiungo elementi all'Hbox
                                hboxAllegati.getChildren().addAll(imgAllegati, tValueAllegati, buttonDownload,
                                        buttonPreview);

                                // Column 2 of row 1.
                                GridPane.setMargin(hboxAllegati, new Insets(0, 0, 0, 5));
                                gridFattura.add(hboxAllegati, 2, 1);

                                // Label causale
                                if (!item.getCausale().isEmpty()) {
                                    // Hbox causale
                                    HBox hboxCausale = new HBox();
                                    hboxCausale.setSpacing(5);
                                    hboxCausale.setAlignment(Pos.CENTER_LEFT);
                                    Text tValueCausale = new Text();
                                    // Causale longer than 70 characters is cut to 67 plus "...",
                                    // 70 in total, e.g. a 100-character text shows its first 67;
                                    // the full text stays in the tooltip.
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
                                    // The tooltip always carries the full causale.
                                    buttonCausale.setTooltip(new Tooltip(item.getCausale()));
                                    hboxCausale.getChildren().addAll(buttonCausale, tValueCausale);
                                    GridPane.setMargin(hboxCausale, new Insets(0, 0, 0, 5));
                                    // Column 3 when attachments occupy column 2.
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
                                    // Same 70-character cut as above.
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
                                    // Negative left margin of -4 pulls the causale closer to the
                                    // customer column when there is no attachment box.
                                    GridPane.setMargin(hboxCausale, new Insets(0, 0, 0, -4));
                                    // Without attachments the causale takes column 2.
                                    gridFattura.add(hboxCausale, 2, 1);
                                }
                            }

                            // Columns 0 to 2 get fixed widths 50, 120 and 200; column 3 takes its
                            // content's width.
                            gridFattura.getColumnConstraints().addAll(new ColumnConstraints(50),
                                    new ColumnConstraints(120), new ColumnConstraints(200));
                            vboxContatto.getChildren().add(gridFattura);

                            // Aggiungo Vbox all'Hbox
                            hboxFatture.getChildren().add(vboxContatto);
                            // Aggiungo Hbox di fatture al Vbox delle fatture
                            hboxFatture.setAlignment(Pos.CENTER_LEFT);
                            // One grid per cell wrapped in boxes only for alignment.
                            vboxFattura.getChildren().addAll(hboxFatture);

                            // display graphic
                            setGraphic(vboxFattura);
                        } else {
                            // Clears the double-click action so an empty cell does not open the
                            // last invoice.
                            setOnMouseClicked(null);
                            setGraphic(null);
                        }
                    }
                };
                // A new cell per request; the content is built in updateItem.
                return cell;
            }
        });
    }

    /**
     * Dispatches one file by extension on the loading thread. Mail files yield an embedded file
     * through Email, signed or time-stamped files are unwrapped with Sign, and plain .xml goes
     * straight to ReadXML; each path that does not end in a readable .xml adds one to
     * errorLoading.
     */
    private void Load(File invoice, ReadXML xmlReader, Sign sign) {
        // Other extensions are ignored without counting an error; Loading only passes these five.
        if (invoice.getName().toLowerCase().endsWith(".msg")
                || invoice.getName().toLowerCase().endsWith(".eml")
                || invoice.getName().toLowerCase().endsWith(".xml")
                || invoice.getName().toLowerCase().endsWith(".p7m")
                || invoice.getName().toLowerCase().endsWith(".tsd")) {
            if (invoice.getName().toLowerCase().endsWith(".msg")
                    || invoice.getName().toLowerCase().endsWith(".eml")) {
                try {
                    // A new Email per mail file, built with the shared Functions.
                    email = new Email(myFunctions);
                    // getMessage returns the path of the invoice file taken from the mail,
                    // trimmed; an empty result counts as an error.
                    String returnFile = email.getMessage(invoice.getAbsolutePath(), false).trim();
                    if (!returnFile.isEmpty()) {
                        if (returnFile.toLowerCase().endsWith(".p7m")
                                || returnFile.toLowerCase().endsWith(".tsd")) {
                            try {
                                // extractSignAndMark returns the path of the unwrapped content or
                                // null.
                                String fileExtract = sign.extractSignAndMark(new File(returnFile), myFunctions, false);

                                if (fileExtract == null) {
                                    errorLoading++;
                                } else if (fileExtract.toLowerCase().endsWith(".xml")) {
                                    // The extracted XML is parsed, the signed file from the mail
                                    // becomes pathOriginale for the sign icon and verification,
                                    // and the mail's name sets the PEC marker.
                                    ReadXML(xmlReader, fileExtract, returnFile, invoice.getName(), invoice.getAbsolutePath());
                                } else {
                                    errorLoading++;
                                }

                            } catch (CMSException | IOException ex) {
                                errorLoading++;
                            }
                        } else if (returnFile.toLowerCase().endsWith(".xml")) {
                            // An .xml taken from a mail is both work file and original.
                            ReadXML(xmlReader, returnFile, returnFile, invoice.getName(), invoice.getAbsolutePath());
                        } else {
                            errorLoading++;
                        }
                    } else {
                        errorLoading++;
                    }

                    // Drops the reference once this mail is done.
                    email = null;
                } catch (CMSException | IOException ex) {
                    errorLoading++;
                }
            } else //Non e' un messaggio: xml oppure file firmato da estrarre
            if (!invoice.getName().toLowerCase().endsWith(".p7m") && !invoice.getName().toLowerCase().endsWith(".tsd")) {
                // Only .xml can reach this branch, since the outer check admits five extensions
                // and mail, .p7m and .tsd are handled elsewhere.
                ReadXML(xmlReader, invoice.getAbsolutePath(), invoice.getAbsolutePath(), invoice.getName(), invoice.getAbsolutePath());
            } else {
                try {
                    // The signed or time-stamped file on disk is unwrapped directly.
                    String fileExtract = sign.extractSignAndMark(new File(invoice.getAbsolutePath()), myFunctions, false);
                    if (fileExtract == null) {
                        errorLoading++;
                    } else {
                        if (fileExtract.toLowerCase().endsWith(".xml")) {
                            // The signed file itself is kept as pathOriginale so verifySign checks
                            // the container, not the extracted XML.
                            ReadXML(xmlReader, fileExtract, invoice.getAbsolutePath(), invoice.getName(), invoice.getAbsolutePath());
                        } else {
                            errorLoading++;
                        }
                    }
                } catch (CMSException | IOException ex) {
                    errorLoading++;
                }
            }
        }
    }

    /**
     * Turns one XML work file into one Invoice per body: a batch file with three bodies yields
     * three invoices, each with showLotto true.
     */
    private void ReadXML(ReadXML xmlReader, String workfile, String returnFilename, String originalFilename, String nomeFileSorgenteSuDisco) {
        //Cerco il numero di Body all'interno dello XML
        //  e' possibile avere piu' relazioni
        int bodyXML = 0;
        try {
            // A read failure counts one error and leaves bodyXML at 0, so no invoice is added.
            bodyXML = xmlReader.readBodyXML(workfile);
        } catch (Exception ex) {
            errorLoading++;
        }

        for (int i = 0; i < bodyXML; i++) {
            //Popolo la lettura della relazione, se ho piu' relazioni
            //  basta incrementare il contatore
            Invoice fattura = new Invoice("", "", "", "", "", new Date(), "", "", "", 0, false, false, "", "", new ArrayList<>());
            // read fills the blank invoice from body i and returns null when that body cannot be
            // read.
            fattura = xmlReader.read(fattura, workfile, i);
            if (fattura != null) {
                // Batch marker when the file has more than one body.
                fattura.setShowLotto(bodyXML > 1);
                // PEC marker from the name of the file the user actually had on disk.
                fattura.setShowMail(originalFilename.toLowerCase().endsWith(".msg") || originalFilename.toLowerCase().endsWith(".eml"));

                // pathOriginale drives the signature icon, the verify button and verifySign.
                fattura.setPathOriginale(returnFilename);
                fattura.setNomeFileSorgenteSuDisco(nomeFileSorgenteSuDisco);

                // Appended from the loading thread.
                listFatture.add(fattura);
            } else {
                // Each unreadable body counts once.
                errorLoading++;
            }
        }
    }

    private Boolean VerifyLoading() {
        // Rejects a null folder, a filesystem root where getParent is null (e.g. "C:\" or "/"),
        // and the exact folders named by AppData, SystemRoot, ProgramData, ProgramFiles and
        // ProgramFiles(x86). Where a variable is unset getenv returns null and equals(null) is
        // false, so only the null and root checks apply.
        if (directory == null
                || directory.getParent() == null
                || directory.getAbsolutePath().equals(System.getenv("AppData"))
                || directory.getAbsolutePath().equals(System.getenv("SystemRoot"))
                || directory.getAbsolutePath().equals(System.getenv("ProgramData"))
                || directory.getAbsolutePath().equals(System.getenv("ProgramFiles"))
                || directory.getAbsolutePath().equals(System.getenv("ProgramFiles(x86)"))) {
            myFunctions.notifier("Attenzione", "Directory di lavoro non disponibile, impossibile continuare!", Alert.AlertType.WARNING, 2500.0);
            // false makes Loading return before anything is cleared, so the lists on screen stay.
            return false;
        }
        return true;
    }

    /*
     * Avvio il caricamento delle fatture presenti all'interno delle directory selezionate
     */
    private void Loading() {
        // Runs on the FX thread: validates the folder, walks it, may ask for confirmation, then
        // hands parsing to a daemon Task while the splash stage shows progress.
        myFunctions.Logga("Inizio loading fatture");
        if (!VerifyLoading()) {
            myFunctions.Logga("Verifica loading fallita");
            return;
        }
        myFunctions.Logga("directory=" + directory.getAbsolutePath());

        // Captured so onLoadSucceeded stores the folder this run scanned, even if the directory
        // field changes while the task runs.
        File directoryRoot = directory;

        //Preparo la lista dei file presenti nella directory e sotto directory
        arrayFiles.clear();
        // Files.walk goes through every subfolder; the path text is matched on the five extensions
        // ignoring case.
        try (Stream<Path> walk = Files.walk(Paths.get(directory.getAbsolutePath()))) {
            arrayFiles = walk
                    .filter(
                            p
                            -> p.toString().toLowerCase().endsWith(".xml")
                            || p.toString().toLowerCase().endsWith(".eml")
                            || p.toString().toLowerCase().endsWith(".msg")
                            || p.toString().toLowerCase().endsWith(".p7m")
                            || p.toString().toLowerCase().endsWith(".tsd"))
                    .map(Path::toFile)
                    .collect(Collectors.toList());
        } catch (IOException ex) {
            // On a walk error arrayFiles stays the emptied list, so loading continues with zero
            // files.
            ex.printStackTrace();
        }
        myFunctions.Logga("   arrayFiles.size=" + arrayFiles.size());

        //Con 10000 o piu' file chiedo conferma poiche' il tempo di elaborazione
        //  potrebbe essere molto lungo
        if (arrayFiles.size() >= 10000
                && (settings.get("optMessageMoreFiles", "").equals("Always")
                || settings.get("optMessageMoreFiles", "").isEmpty())) {
            // The prompt appears with 10000 or more files when the stored option is "Always" or
            // unset; ticking the opt-out makes saveOptMessageMoreFiles store "Never".
            Alert alert = myFunctions.alertWithOptOut(
                    "AssoInvoice",
                    "Sono stati rilevati più di 10000 file nella directory selezionata.\n"
                    + "L'elaborazione potrebbe richiedere qualche minuto d'attesa, continuare?",
                    "",
                    Alert.AlertType.CONFIRMATION,
                    "Non mostrare più in futuro",
                    optOut -> saveOptMessageMoreFiles(optOut),
                    ButtonType.YES, ButtonType.NO
            );

            // Only a NO answer stops loading; the lists on screen are then left untouched.
            if (alert.showAndWait().filter(t -> t == ButtonType.NO).isPresent()) {
                return;
            }
        }

        // Counters and the invoice list are reset only after the user agreed, just before parsing
        // starts.
        errorLoading = 0;
        listFatture.clear();

        // The splash stage is shown before the task starts so onLoadRunning can bind to its
        // controls.
        Loader();

        //Carico i dati all'interno dell'oggetto Task
        // Gestione con TASK
        final Task<Boolean> task = new Task<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The message feeds labelProgress once onLoadRunning binds it.
                updateMessage("Caricamento...");

                LoadInvoice();

                return true;
            }

            // Sequential: the counter is the number of files handled, e.g. file 250 of 1000
            // reports progress 0.25 and "Caricamento (25%)". The Task forwards updateProgress and
            // updateMessage to the FX thread.
            private void LoadInvoice() {
                AtomicInteger progress = new AtomicInteger();
                arrayFiles.stream().forEach((File file) -> {
                    progress.incrementAndGet();
                    Load(file, readXML, sign);
                    updateProgress(progress.get(), arrayFiles.size());
                    // Math.round gives whole percents, e.g. 1 of 3 files shows 33%.
                    updateMessage("Caricamento (" + String.valueOf(Math.round(((double) progress.get() / arrayFiles.size()) * 100)) + "%)");
                });
            }
        };

        // onRunning binds the splash controls to the task and disables the main controls.
        task.setOnRunning((WorkerStateEvent event) -> {
            onLoadRunning(task, event);
        });
        // onSucceeded runs on the FX thread after every file was processed.
        task.setOnSucceeded((WorkerStateEvent event) -> {
            onLoadSucceeded(task, directoryRoot, event);
        });

        Thread th = new Thread(task);
        // Daemon thread, so closing the window does not wait for loading to finish.
        th.setDaemon(true);
        th.start();
    }

    /**
     * Rebuilds the year tabs: one "0" tab followed by one tab per distinct invoice year, in
     * ascending order.
     */
    private void CaricaAnniFatture() {
        // Removing and re-adding tabs moves the selection, which fires the year listener.
        tabPaneYears.getTabs().clear();

        Tab tabAllYears = new Tab();
        tabAllYears.setClosable(false);
        tabAllYears.setId("0");
        Label labelAllYears = new Label("Tutti gli anni");
        labelAllYears.setFont(customFontTitle);
        tabAllYears.setGraphic(labelAllYears);
        // The style class is added again on every call.
        tabPaneYears.getStyleClass().add("tab-pane-year");

        tabPaneYears.getTabs().add(tabAllYears);

        // Groups by exact Date; the year is then taken from the first invoice of each group, and
        // duplicates across groups are skipped.
        Map<Date, List<Invoice>> mapListFatture = listFatture.stream()
                .collect(Collectors.groupingBy(Invoice::getDataFattura));

        List<Integer> years = new ArrayList<>();
        for (Map.Entry<Date, List<Invoice>> entry : mapListFatture.entrySet()) {
            Invoice fattura = entry.getValue().get(0);

            Calendar c = new GregorianCalendar();
            c.setTime(fattura.getDataFattura());
            int year = c.get(Calendar.YEAR);
            // e.g. invoices dated in 2023, 2023 and 2024 give years [2023, 2024].
            if (!years.contains(year)) {
                years.add(year);
            }
        }

        Comparator<? super Integer> comparatorInvoice_byData = new Comparator<Integer>() {
            @Override
            public int compare(Integer o1, Integer o2) {
                // Natural Integer order, so the oldest year comes first.
                return o1.compareTo(o2);
            }
        };
        Collections.sort(years, comparatorInvoice_byData);

        for (int i = 0; i < years.size(); i++) {
            Tab tab = new Tab();
            tab.setClosable(false);
            // The year text is the tab id, which the listeners parse with Integer.valueOf.
            tab.setId(String.valueOf(years.get(i)));
            Label labelYear = new Label(String.valueOf(years.get(i)));
            labelYear.setFont(customFontTitle);
            tab.setGraphic(labelYear);
            tabPaneYears.getTabs().add(tab);
        }
    }

    /**
     * Disables year and month tabs, both split panes and the settings button together; the
     * disabled state of tabPaneYears also suppresses the right-click menu.
     */
    private void DisableControl(Boolean Disable) {
        tabPaneYears.setDisable(Disable);
        tabPaneMonths.setDisable(Disable);
        splitPaneMain.setDisable(Disable);
        splitPaneGlobal.setDisable(Disable);
        btnSettings.setDisable(Disable);

    }

    /**
     * Schedules twelve one-shot timelines, all started now, each with a longer delay: 1 s for the
     * first tip, 6.5 s for the years tip, then one step every 2 s, so the final clean-up fires at
     * 26.5 s.
     */
    private void ShowTutorial(Node node) {
        // Controls stay disabled while the tips play; closeSignTip or CloseTutorial enables them
        // again.
        DisableControl(true);

        // Adds the close button to the header for the duration of the tutorial.
        hboxHeader.getChildren().add(hboxCloseTutorial);
        Duration duration = Duration.millis(1000);

        timelineDirectory = new Timeline(new KeyFrame(duration, (ActionEvent event) -> {
            showSettingsTip(event);
        }));
        timelineDirectory.play();

        // Duration is immutable; add returns a new value, so each timeline gets its own cumulative
        // delay.
        duration = duration.add(Duration.millis(5500));
        timelineYears = new Timeline(new KeyFrame(duration, (ActionEvent event) -> {
            showYearsTip(event);
        }));
        timelineYears.play();

        duration = duration.add(Duration.millis(2000));
        timelineMonth = new Timeline(new KeyFrame(duration, (ActionEvent event) -> {
            showMonthTip(event);
        }));
        timelineMonth.play();

        duration = duration.add(Duration.millis(2000));
        timelineCedentePrestatore = new Timeline(new KeyFrame(duration, (ActionEvent event) -> {
            showCedenteTip(event);
        }));
        timelineCedentePrestatore.play();

        duration = duration.add(Duration.millis(2000));
        timelineCessionarioCommitente = new Timeline(new KeyFrame(duration, (ActionEvent event) -> {
            showCessionarioTip(event);
        }));
        timelineCessionarioCommitente.play();

        duration = duration.add(Duration.millis(2000));
        timelineFatture = new Timeline(new KeyFrame(duration, (ActionEvent event) -> {
            showListFattureTip(event);
        }));
        timelineFatture.play();

        duration = duration.add(Duration.millis(2000));
        timelinePrintAll = new Timeline(new KeyFrame(duration, (ActionEvent event) -> {
            showPrintAllTip(event);
        }));
        timelinePrintAll.play();

        duration = duration.add(Duration.millis(2000));
        timelineCompletaSemplificata = new Timeline(new KeyFrame(duration, (ActionEvent event) -> {
            showStyleTip(event);
        }));
        timelineCompletaSemplificata.play();

        duration = duration.add(Duration.millis(2000));
        timelineExport = new Timeline(new KeyFrame(duration, (ActionEvent event) -> {
            showExportTip(event);
        }));
        timelineExport.play();

        duration = duration.add(Duration.millis(2000));
        timelinePrint = new Timeline(new KeyFrame(duration, (ActionEvent event) -> {
            showPrintTip(event);
        }));
        timelinePrint.play();

        duration = duration.add(Duration.millis(2000));
        timelineSignMark = new Timeline(new KeyFrame(duration, (ActionEvent event) -> {
            showSignTip(event);
        }));
        timelineSignMark.play();

        duration = duration.add(Duration.millis(2000));
        timelineEnd = new Timeline(new KeyFrame(duration, (ActionEvent event) -> {
            closeSignTip(event);
        }));
        // The last timeline runs closeSignTip, which ends the tutorial.
        timelineEnd.play();
    }

    /**
     * Stops only timelines still running, so steps already shown are left alone, and hides every
     * tip popover in step order; relies on ShowTutorial having assigned all timelines.
     */
    private void CloseTutorial() {
        if (timelineDirectory.getStatus() == Animation.Status.RUNNING) {
            timelineDirectory.stop();
        }
        popOverDirectory.hide();

        if (timelineYears.getStatus() == Animation.Status.RUNNING) {
            timelineYears.stop();
        }
        popOverTabYears.hide();

        if (timelineMonth.getStatus() == Animation.Status.RUNNING) {
            timelineMonth.stop();
        }
        popOverTabMonth.hide();

        if (timelineCedentePrestatore.getStatus() == Animation.Status.RUNNING) {
            timelineCedentePrestatore.stop();
        }
        popOverCedentePrestatore.hide();

        if (timelineCessionarioCommitente.getStatus() == Animation.Status.RUNNING) {
            timelineCessionarioCommitente.stop();
        }
        popOverCessionarioCommitente.hide();

        if (timelineFatture.getStatus() == Animation.Status.RUNNING) {
            timelineFatture.stop();
        }
        popOverListFatture.hide();

        if (timelinePrintAll.getStatus() == Animation.Status.RUNNING) {
            timelinePrintAll.stop();
        }
        popOverButtonPrintAll.hide();

        if (timelineCompletaSemplificata.getStatus() == Animation.Status.RUNNING) {
            timelineCompletaSemplificata.stop();
        }
        popOverButtonCompletaSemplificata.hide();

        if (timelineExport.getStatus() == Animation.Status.RUNNING) {
            timelineExport.stop();
        }
        popOverButtonExport.hide();

        if (timelinePrint.getStatus() == Animation.Status.RUNNING) {
            timelinePrint.stop();
        }
        popOverButtonPrint.hide();

        if (timelineSignMark.getStatus() == Animation.Status.RUNNING) {
            timelineSignMark.stop();
        }
        popOverButtonSignMark.hide();

        if (timelineEnd.getStatus() == Animation.Status.RUNNING) {
            timelineEnd.stop();
        }

        // Enables the controls again whether or not every step had run.
        DisableControl(false);

        // Removes the close button added by ShowTutorial.
        hboxHeader.getChildren().remove(hboxCloseTutorial);
    }

    /**
     * Renders the XML through the current stylesheet and opens the result with the desktop
     * application; it runs on the caller's thread, and only the cursor changes are posted with
     * runLater.
     */
    private void Apri(String filename) {
        Platform.runLater(() -> {
            sceneMain.setCursor(Cursor.WAIT);
        });

        // applyStyleSheetsXml returns the path of the rendered file.
        String returnFilename = myFunctions.applyStyleSheetsXml(new File(filename));

        File lFile = new File(returnFilename);
        // The rendered copy is marked read-only before it is opened.
        lFile.setReadOnly();

        DesktopApi.open(lFile);
        Platform.runLater(() -> {
            sceneMain.setCursor(Cursor.DEFAULT);
        });
    }

    /**
     * Runs sign.verify on the calling FX thread and shows the returned box in popOverVerifySign
     * anchored at the given node; any of the listed exceptions is shown instead as a label in a
     * separate popover.
     */
    private void VerifySignMark(Node nodeInvoke, String filename) {
        Platform.runLater(() -> {
            sceneMain.setCursor(Cursor.WAIT);
        });

        try {
            // verify returns a ready-made box describing the signature or time stamp.
            VBox vboxInfoSign = sign.verify(filename);

            Platform.runLater(() -> {
                sceneMain.setCursor(Cursor.DEFAULT);
            });

            popOverVerifySign.setAnimated(true);
            popOverVerifySign.setTitle("Dati di firma");
            popOverVerifySign.setHeaderAlwaysVisible(true);
            popOverVerifySign.setCornerRadius(5);
            popOverVerifySign.setHideOnEscape(true);
            popOverVerifySign.setAutoFix(true);
            popOverVerifySign.setDetachable(false);
            popOverVerifySign.setArrowLocation(PopOver.ArrowLocation.RIGHT_TOP);
            // Wrapped in a TextFlow before it becomes the popover's content.
            popOverVerifySign.setContentNode(new TextFlow(vboxInfoSign));
            popOverVerifySign.show(nodeInvoke);
        } catch (CMSException | IOException | ParseException | CertificateException | OperatorCreationException | InvalidKeyException | NoSuchAlgorithmException | NoSuchProviderException | SignatureException | TSPException eVerifySign) {
            // The error popover shows the exception's localized message.
            Functions.popover(nodeInvoke,
                    PopOver.ArrowLocation.RIGHT_TOP,
                    FXCollections.observableArrayList(new Label(eVerifySign.getLocalizedMessage())),
                    true, true);
            eVerifySign.printStackTrace();
        } finally {
            Platform.runLater(() -> {
                sceneMain.setCursor(Cursor.DEFAULT);
            });
        }
    }

	/**
	 * Shows the print options in popOverPrint below the given node; reusing the field means a
	 * later print replaces the earlier content.
	 */
	private void PrintDocument(Node nodeInvoke,List<String> files){
		VBox vboxPrint = createWindowPrint(files);
		// Guards the popover in case the window could not be built.
		if (vboxPrint!=null){
			popOverPrint.setAnimated(true);
			popOverPrint.setTitle("Stampa");
			popOverPrint.setHeaderAlwaysVisible(true);
			popOverPrint.setCornerRadius(5.0);
			popOverPrint.setHideOnEscape(true);
			popOverPrint.setAutoFix(true);
			popOverPrint.setDetachable(false);
			popOverPrint.setArrowLocation(PopOver.ArrowLocation.TOP_CENTER);
			popOverPrint.setContentNode(vboxPrint);
			popOverPrint.show(nodeInvoke);
		}
	}

	/**
	 * Removes the four stored defaults after confirmation; the running window keeps its folder and
	 * stylesheet, and the next start seeds them again.
	 */
	private void Reset(ActionEvent event){
		Optional<ButtonType> result = myFunctions.alert("AssoInvoice","Si desidera eliminare i settings di default?","",myFunctions.imageViewLogo,Alert.AlertType.CONFIRMATION,true);
		// OK is the confirm button of the CONFIRMATION alert.
		if (result.get() == ButtonType.OK){
			// The "tutorial" key is kept, so the tutorial does not replay after a reset.
			settings.remove("directoryDefault");
			settings.remove("styleSheetsDefaulPath");
			settings.remove("styleSheetsDefaulName");
			settings.remove("optMessageMoreFiles");
		}else{
			//Utente premuto [Annulla]
			event.consume();
		}
	}

	/**
	 * Builds a fixed legend of the icons used in the invoice cells, one icon and caption per row,
	 * and shows it in popOverGuide anchored at the given node.
	 */
	private void ShowLegends(Node node){
		VBox vboxLegends = new VBox();
		vboxLegends.setSpacing(10.0);
		vboxLegends.setPadding(new Insets(10,10,10,10));
		
		HBox hboxNumber = new HBox();
		hboxNumber.setSpacing(5.0);
		hboxNumber.setAlignment(Pos.CENTER_LEFT);
		Label lblNumber = new Label("Numero");
		lblNumber.setFont(Font.font("Arial",12));
		hboxNumber.getChildren().addAll(new ImageView(new Image(getClass().getResource("res/numero.png").toString())),lblNumber);
		
		HBox hboxNumberAsso = new HBox();
		hboxNumberAsso.setSpacing(5.0);
		hboxNumberAsso.setAlignment(Pos.CENTER_LEFT);
		Label lblNumberAsso = new Label("Indica lo standard ExampleOrg");
		lblNumberAsso.setFont(Font.font("Arial",12));
		hboxNumberAsso.getChildren().addAll(new ImageView(new Image(getClass().getResource("res/numero_assosoftware.png").toString())),lblNumberAsso);
		
		HBox hboxData = new HBox();
		hboxData.setSpacing(5.0);
		hboxData.setAlignment(Pos.CENTER_LEFT);
		Label lblData = new Label("Data fattura");
		lblData.setFont(Font.font("Arial",12));
		hboxData.getChildren().addAll(new ImageView(new Image(getClass().getResource("res/data.png").toString())),lblData);
		
		HBox hboxTipoDoc = new HBox();
		hboxTipoDoc.setSpacing(5.0);
		hboxTipoDoc.setAlignment(Pos.CENTER_LEFT);
		Label lblTipoDoc = new Label("Tipo documento");
		lblTipoDoc.setFont(Font.font("Arial",12));
		hboxTipoDoc.getChildren().addAll(new ImageView(new Image(getClass().getResource("res/doc.png").toString())),lblTipoDoc);
		
		HBox hboxTipoDocSign = new HBox();
		hboxTipoDocSign.setSpacing(5.0);
		hboxTipoDocSign.setAlignment(Pos.CENTER_LEFT);
		Label lblTipoDocSign = new Label("Documento firmato digitalmente");
		lblTipoDocSign.setFont(Font.font("Arial",12));
		hboxTipoDocSign.getChildren().addAll(new ImageView(new Image(getClass().getResource("res/docSign.png").toString())),lblTipoDocSign);
		
		HBox hboxTipoDocMark = new HBox();
		hboxTipoDocMark.setSpacing(5.0);
		hboxTipoDocMark.setAlignment(Pos.CENTER_LEFT);
		Label lblTipoDocMark = new Label("Documento marcato temporalmente");
		lblTipoDocMark.setFont(Font.font("Arial",12));
		hboxTipoDocMark.getChildren().addAll(new ImageView(new Image(getClass().getResource("res/docMark.png").toString())),lblTipoDocMark);
		
		HBox hboxCessCommittente = new HBox();
		hboxCessCommittente.setSpacing(5.0);
		hboxCessCommittente.setAlignment(Pos.CENTER_LEFT);
		Label lblCessCommitente = new Label("Cessionario Committente");
		lblCessCommitente.setFont(Font.font("Arial",12));
		hboxCessCommittente.getChildren().addAll(new ImageView(new Image(getClass().getResource("res/cessionarioCommittente.png").toString())),lblCessCommitente);
		
		HBox hboxCausale = new HBox();
		hboxCausale.setSpacing(5.0);
		hboxCausale.setAlignment(Pos.CENTER_LEFT);
		Label lblcausale = new Label("Causale");
		lblcausale.setFont(Font.font("Arial",12));
		hboxCausale.getChildren().addAll(new ImageView(new Image(getClass().getResource("res/causale.png").toString())),lblcausale);
		
		HBox hboxAttach = new HBox();
		hboxAttach.setSpacing(5.0);
		hboxAttach.setAlignment(Pos.CENTER_LEFT);
		Label lblAttach = new Label("Allegati");
		lblAttach.setFont(Font.font("Arial",12));
		hboxAttach.getChildren().addAll(new ImageView(new Image(getClass().getResource("res/attach.png").toString())),lblAttach);
		
		HBox hboxDownloadAttach = new HBox();
		hboxDownloadAttach.setSpacing(5.0);
		hboxDownloadAttach.setAlignment(Pos.CENTER_LEFT);
		Label lblDownloadAttach = new Label("Esporta allegati");
		lblDownloadAttach.setFont(Font.font("Arial",12));
		hboxDownloadAttach.getChildren().addAll(new ImageView(new Image(getClass().getResource("res/downloadAttach.png").toString())),lblDownloadAttach);
		
		HBox hboxLotto = new HBox();
		hboxLotto.setSpacing(5.0);
		hboxLotto.setAlignment(Pos.CENTER_LEFT);
		Label lblLotto = new Label("Lotto di fatture");
		lblLotto.setFont(Font.font("Arial",12));
		hboxLotto.getChildren().addAll(new ImageView(new Image(getClass().getResource("res/lotto.png").toString())),lblLotto);
		
		HBox hboxProvenienza = new HBox();
		hboxProvenienza.setSpacing(5.0);
		hboxProvenienza.setAlignment(Pos.CENTER_LEFT);
		Label lblProvenienza = new Label("La fattura proviene da una mail PEC");
		lblProvenienza.setFont(Font.font("Arial",12));
		hboxProvenienza.getChildren().addAll(new ImageView(new Image(getClass().getResource("res/pec.png").toString())),lblProvenienza);
		
		
		//Aggiungo i vari controlli
		vboxLegends.getChildren().addAll(hboxNumber,hboxNumberAsso,hboxData,hboxTipoDoc,hboxTipoDocSign,hboxTipoDocMark,hboxCessCommittente,hboxCausale,hboxAttach,hboxDownloadAttach,hboxLotto,hboxProvenienza);
		
		//Finestra Legend
		popOverGuide.setAnimated(true);
		popOverGuide.setTitle("Legenda");
		popOverGuide.setHeaderAlwaysVisible(true);
		popOverGuide.setCornerRadius(5.0);
		popOverGuide.setHideOnEscape(true);
		// Hides on an outside click.
		popOverGuide.setAutoHide(true);
		popOverGuide.setAutoFix(true);
		popOverGuide.setDetachable(false);
		popOverGuide.setContentNode(vboxLegends);
		// Anchored at the node passed by the caller, normally the invoice list.
		popOverGuide.show(node);
	}

	/**
	 * Shows version, publisher details, links and the Java and JavaFX runtime versions in
	 * popOverAbout, anchored at the given node.
	 */
	private void ShowInfoApp(Node node){
		String headerText = "";
		// The version is appended to the title only when known.
		if (applicationVersion!=null && !applicationVersion.isEmpty()){
			headerText = "AssoInvoice "+applicationVersion;
		}else{
			headerText = "AssoInvoice";
		}
		
		VBox vboxAbout = new VBox();
		vboxAbout.setSpacing(10.0);
		vboxAbout.setPadding(new Insets(10,10,10,10));
		
		HBox hboxTitle = new HBox();
		hboxTitle.setSpacing(10.0);
		hboxTitle.setAlignment(Pos.CENTER);
		Label lblTitleApp = new Label(headerText);
		lblTitleApp.setFont(Font.font("Arial",FontWeight.BOLD,12));

		Label lblProducer = new Label("EXAMPLEORG"+"\n"+"Associazione Esempio"+"\n"+"Via Esempio, 1"+"\n"+"00000 Citta Esempio"+"\n"+"Telefono: 00 00.00.000"+"\n"+"Fax: 00 00.00.0000"+"\n"+"E-Mail:");
		Label lblIndirizziWeb = new Label("\n"+"Indirizzi Web:");
		lblProducer.setFont(Font.font("Arial",12));

		// javafx.runtime.version is read from the system properties set by the JavaFX runtime.
		Label lblTech = new Label("Java version: "+System.getProperty("java.version")+"\n"+"javafx runtime version: "+System.getProperties().get("javafx.runtime.version"));
		lblTech.setFont(Font.font("Arial",12));
		
		//Link Email
		Hyperlink linkEmailArxivar = new Hyperlink();
		// Negative top padding of -5 pulls the link up under the line above.
		linkEmailArxivar.setPadding(new Insets(-5,0,0,0));
		linkEmailArxivar.setText("info@exampleorg.example");
		linkEmailArxivar.setFont(new Font("Arial",12));
		linkEmailArxivar.setTooltip(new Tooltip("Inviaci una mail direttamente..."));
		linkEmailArxivar.setStyle("-fx-focus-color: transparent;");
		linkEmailArxivar.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				try {
					// DesktopApi.openMail hands the mailto URI to the desktop; only a malformed
					// URI is caught.
					DesktopApi.openMail(new URI("mailto:info@exampleorg.example"+"?subject="+"Richiesta%20informazioni"));
				} catch (URISyntaxException ext) {
					myFunctions.notifier("Attenzione", ext.getLocalizedMessage(), Alert.AlertType.WARNING, 2500);
				}
			}
		});
		
		//Link sito ufficiale
		Hyperlink linkSitoArxivar = new Hyperlink();
		linkSitoArxivar.setPadding(new Insets(-5,0,0,0));
		linkSitoArxivar.setText("http://www.exampleorg.example");
		linkSitoArxivar.setFont(new Font("Arial",12));
		linkSitoArxivar.setTooltip(new Tooltip("Sito ufficiale ExampleOrg..."));
		linkSitoArxivar.setStyle("-fx-focus-color: transparent;");
		linkSitoArxivar.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				try {
					// DesktopApi.browse opens the address in the desktop browser.
					DesktopApi.browse(new URI("http://www.exampleorg.example"));
				} catch (URISyntaxException ext) {
					myFunctions.notifier("Attenzione", ext.getLocalizedMessage(), Alert.AlertType.WARNING, 2500);
				}
			}
		});
		
		//Link Web AssoInvoice
		Hyperlink linkSitoMyInvoice = new Hyperlink();
		linkSitoMyInvoice.setPadding(new Insets(-5,0,0,0));
		linkSitoMyInvoice.setText("Sito ufficiale AssoInvoice");
		linkSitoMyInvoice.setFont(new Font("Arial",12));
		linkSitoMyInvoice.setStyle("-fx-focus-color: transparent;");
		linkSitoMyInvoice.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				try {
					DesktopApi.browse(new URI("http://www.exampleorg.example/invoice"));
				} catch (URISyntaxException ext) {
					myFunctions.notifier("Attenzione", ext.getLocalizedMessage(), Alert.AlertType.WARNING, 2500);
				}
			}
		});

		//Aggiungo i vari controlli
		hboxTitle.getChildren().addAll(lblTitleApp,myFunctions.imageViewLogo);
		// Title row, publisher, mail link, web links, a blank label as spacer, then the runtime
		// versions.
		vboxAbout.getChildren().addAll(hboxTitle,lblProducer,linkEmailArxivar,lblIndirizziWeb,linkSitoArxivar,linkSitoMyInvoice,new Label(),lblTech);
		
		//Mostro la finestra popup
		popOverAbout.setAnimated(true);
		popOverAbout.setTitle("Informazioni");
		popOverAbout.setHeaderAlwaysVisible(true);
		popOverAbout.setCornerRadius(5.0);
		popOverAbout.setHideOnEscape(true);
		popOverAbout.setAutoHide(true);
		popOverAbout.setAutoFix(true);
		popOverAbout.setDetachable(false);
		popOverAbout.setContentNode(vboxAbout);
		// Auto-hide closes it on an outside click.
		popOverAbout.show(node);
	}

	/**
	 * Builds a new preview window for the invoice's attachments and shows it anchored at the main
	 * stage.
	 */
	private void ShowAllegati(Invoice item){
		VBox vboxAnteprimaAllegato = createWindowAnteprimaAllegato(item);
		if (vboxAnteprimaAllegato!=null){
			popOverAnteprimaAllegato.setAnimated(true);
			popOverAnteprimaAllegato.setTitle("Anteprima allegati");
			popOverAnteprimaAllegato.setHeaderAlwaysVisible(true);
			popOverAnteprimaAllegato.setCornerRadius(5.0);
			popOverAnteprimaAllegato.setHideOnEscape(true);
			popOverAnteprimaAllegato.setAutoHide(true);
			popOverAnteprimaAllegato.setAutoFix(true);
			popOverAnteprimaAllegato.setDetachable(false);
			// Arrow size 0 makes the popover look like a free window.
			popOverAnteprimaAllegato.setArrowSize(0);
			popOverAnteprimaAllegato.setContentNode(vboxAnteprimaAllegato);
			popOverAnteprimaAllegato.show(mainStage);
		}
	}

	/**
	 * Creates a new undecorated application-modal stage on each call and blocks in showAndWait
	 * until acceptTermsAndClose closes it or exit ends the process.
	 */
	private void ShowCondizioniUso(String condizioniInUso){
		popupCondizioniUso = new Stage();
		popupCondizioniUso.initModality(Modality.APPLICATION_MODAL);
		// Undecorated, so there is no title-bar close button; only the Approvo and Non approvo
		// buttons leave the window.
		popupCondizioniUso.initStyle(StageStyle.UNDECORATED);
		popupCondizioniUso.setTitle("AssoInvoice");
		popupCondizioniUso.getIcons().add(new Image(getClass().getResource("res/icon.png").toString()));
		popupCondizioniUso.setIconified(false);
		popupCondizioniUso.setResizable(false);

		VBox vboxCondizioniUso = createWindowCondizioniUso(condizioniInUso);
		// Same rounded light-blue frame as the splash stage.
		vboxCondizioniUso.setStyle("-fx-padding: 8;" + 
	            "-fx-background-color: #CEE3ED;"+
	            "-fx-background-radius: 1em;" +
	            "-fx-border-width: 1.5;"+
	            "-fx-border-radius: 1em;" +
	            "-fx-border-color: linear-gradient(to bottom, #2EAFEB, derive(#2EAFEB, 50%));");
		
		// Fixed 800 by 600 scene.
		Scene scene = new Scene(vboxCondizioniUso,800,600);
		scene.getStylesheets().add(getClass().getResource("res/ControlStyle.css").toExternalForm());
		popupCondizioniUso.setScene(scene);
		// Blocks the caller, including start, until the window closes.
		popupCondizioniUso.showAndWait();
	}

	/**
	 * Shows the proxy form anchored at the main stage; because auto-hide is off, only Conferma,
	 * Annulla or Escape close it.
	 */
	private void ShowConfigProxy(){
		VBox vboxConfigProxy = createWindowConfigProxy();
		if (vboxConfigProxy!=null){
			popOverConfigProxy.setAnimated(true);
			popOverConfigProxy.setTitle("Configurazione connessione Internet");
			popOverConfigProxy.setHeaderAlwaysVisible(true);
			popOverConfigProxy.setCornerRadius(5.0);
			popOverConfigProxy.setHideOnEscape(true);
			popOverConfigProxy.setAutoHide(false);
			popOverConfigProxy.setAutoFix(true);
			popOverConfigProxy.setDetachable(false);
			popOverConfigProxy.setArrowSize(0);
			popOverConfigProxy.setContentNode(vboxConfigProxy);
			popOverConfigProxy.show(mainStage);
		}
	}

	/**
	 * Shared by the Esci row, the macOS menu, the right-click menu, the window close request and
	 * both refusals of the terms. On OK it clears the temp folder and ends the process; otherwise
	 * it consumes the event so a close request leaves the window open.
	 */
	private void exit(Event event){
		//Chiedo conferma all'utente
		Optional<ButtonType> result = myFunctions.alert("AssoInvoice","Si desidera uscire?","",myFunctions.imageViewLogo,Alert.AlertType.CONFIRMATION,true);
		// OK is the confirm button of the CONFIRMATION alert.
		if (result.get() == ButtonType.OK){
			//Pulisco il Path temporaneo
			myFunctions.deleteAllTmp(new File(myFunctions.getPathTmp()));
			//Chiudo l'applicazione attraverso il metodo stop
			Platform.exit();
			// System.exit ends the process at once, including any non-daemon print threads still
			// running.
			System.exit(0);
		}else{
			//Utente premuto [Annulla]
			event.consume();
		}
	}

	//****************************MENU OS X *******************************************************************
	private void createMenuOSX(){
		// Only macOS gets the native application menu.
		if (DesktopApi.getOs()==DesktopApi.EnumOS.macos){
			final MenuToolkit tk = MenuToolkit.toolkit();
			final Menu defaultApplicationMenu = tk.createDefaultApplicationMenu("AssoInvoice");
			// Installs the menu returned by MenuToolkit as the application menu.
			tk.setApplicationMenu(defaultApplicationMenu);

			//informazioni
			defaultApplicationMenu.getItems().get(0).setText("Informazioni su AssoInvoice");
			defaultApplicationMenu.getItems().get(0).setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					ShowInfoApp(btnSettings);
				}
			});

			//Chiudi
			defaultApplicationMenu.getItems().get(6).setText("Chiudi");
			defaultApplicationMenu.getItems().get(6).setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					exit(event);
				}
			});
		}
	}

	private void previewFiles(String filename) {
        if (filename==null) return; // If no file is selected, the value of file is null
        if (filename.isEmpty()) return;
        filename="file:///" + filename;//Forzo su "file:///"
        loadFile(filename);
	 }

	//engine.load()  needs to be executed on the JavaFX GUI thread.
    private void loadFile(final String file) {
         //Platform has a method runLater() that lets you put code on the event queue. 
    	Platform.runLater(() -> engine.load(file));
    }

    /**
     * Builds the print options: printer combo filled later on the FX thread, copies field limited
     * to 1 to 999, portrait or landscape toggle with a preview image, and an OK button; pressing
     * Enter in the copies field prints too.
     */
    private VBox createWindowPrint(List<String> files) {
        //DICHIARAZIONE CONTROLLI
        TextField            textCopies     = new TextField();
        ToggleGroup          groupLayout    = new ToggleGroup();
        RadioButton          optPortrait    = new RadioButton("Verticale");
        optPortrait.setStyle("-fx-text-fill: black;-fx-font-size: 9pt;-fx-font-family: \'Arial\';-fx-font-weight: normal");
        RadioButton          optLandscape   = new RadioButton("Orizzontale");
        optLandscape.setStyle("-fx-text-fill: black;-fx-font-size: 9pt;-fx-font-family: \'Arial\';-fx-font-weight: normal");
        ImageView            imgLayout      = new ImageView();
        Label                lblPrinters    = new Label("Seleziona stampante:");
        lblPrinters.setStyle("-fx-text-fill: black;-fx-font-size: 9pt;-fx-font-family: \'Arial\';-fx-font-weight: normal");
        ComboBox<Printer>    comboBoxPrinters = new ComboBox<Printer>();
        //dichiarazione metodi per le stampanti
        Platform.runLater(() -> {   //riempie la lista delle stampanti sul thread dell'interfaccia
            // On macOS lpstat is started first; exec returns without waiting for it to finish.
            if (DesktopApi.getOs() == DesktopApi.EnumOS.macos) {   //per MAC OSX
                try {   //su MAC OSX interroga le stampanti con lpstat prima di leggerne la lista
                    Runtime.getRuntime().exec("lpstat -p");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Crea un'istanza di FXCollections.observableArrayList e aggiungi tutte le stampanti trovate.
            ObservableList<Printer> options = FXCollections.observableArrayList(Printer.getAllPrinters());
            comboBoxPrinters.setItems(options);
            if (DesktopApi.getOs() == DesktopApi.EnumOS.macos)   //per MAC OSX
                createMenuOSX();
            // With no printer a warning is shown and the combo stays empty, so it has no value.
            if(options.size() == 0) {
                myFunctions.notifier("Attenzione","Verificare di aver installato almeno una stampante prima di continuare!",Alert.AlertType.WARNING,2000.0);
                return;
            }
            // Preselects the system default printer.
            comboBoxPrinters.setValue(Printer.getDefaultPrinter());
            comboBoxPrinters.setEditable(false);
            comboBoxPrinters.getStyleClass().add("combo-box-print");
        });
        //dichiarazione metodi per le copie
        Label               lblCopies      = new Label("Numero copie:");
        lblCopies.setStyle("-fx-text-fill: black;-fx-font-size: 9pt;-fx-font-family: \'Arial\';-fx-font-weight: normal");
        textCopies.setAlignment(Pos.CENTER_RIGHT);
        textCopies.getStyleClass().add("text-field-print");
        //dichiarazione metodi per il text formatter di controllo (solo numeri da 1 a 999)
        Pattern validNumberText = Pattern.compile("[0-9]*");
        // Accepts an edit only when the whole resulting text is 1 to 3 digits with value at least
        // 1; e.g. "12" and "007" pass, while "0", "1000", "" and "1a" are rejected, so the field
        // can never be emptied.
        TextFormatter<Integer> textFormatter = new TextFormatter<>((TextFormatter.Change change) -> {
            String newText = change.getControlNewText();
            if (validNumberText.matcher(newText).matches() && newText.length()<=3) {
                if (!newText.isEmpty()) {
                    if (Integer.valueOf(newText)>=1)
                        return change;
                    else
                        return null;
                } else {
                    return null;
                }
            }
            return null;
        });
        textCopies.setTextFormatter(textFormatter);
        // aggiungi text-field event handler per la chiamata alla stampa 
        textCopies.setOnKeyPressed(new EventHandler<KeyEvent>() {
            public void handle(KeyEvent ke) {
                // Enter prints only when the copies field has text and a printer is chosen.
                if (ke.getCode().toString().equals("ENTER") && (!textCopies.getText().isEmpty() && comboBoxPrinters.getValue()!=null)) {
                    if (Integer.valueOf(textCopies.getText())>=1) {
                        sceneMain.setCursor(Cursor.WAIT);                               // Cambia il cursore in modo da indicare che il processo è in attesa come una clessidra
                        Task<Void> task = new Task<Void>() {
                            @Override
                            public Void call() {
                                try {
                                    // A toggle is always selected because optPortrait starts
                                    // selected and radio buttons in a group cannot be cleared by
                                    // clicking.
                                    myFunctions.printFile(files, 0,comboBoxPrinters.getValue(), Integer.valueOf(textCopies.getText()),(PageOrientation) groupLayout.getSelectedToggle().getUserData());
                                } catch (Exception e) {
                                    myFunctions.notifier("Attenzione", "Stampa non riuscita!", Alert.AlertType.WARNING, 2500);
                                }
                                return null;
                            }
                        };
                        // Because call() catches every exception, reports it and returns null, the
                        // task always ends as succeeded, so the cursor is restored and the popover
                        // hidden whether or not printFile threw. This handler runs on the FX thread.
                        task.setOnSucceeded(event -> {          //stampa terminata: ripristina il cursore e chiude la finestra
                            sceneMain.setCursor(Cursor.DEFAULT);
                            popOverPrint.hide();
                        });
                        // A plain thread, not a daemon, so the process waits for a running print.
                        new Thread(task).start();
                    }
                }
            }
        });
        // "1" passes the formatter, so the field starts valid.
        textCopies.setText("1");
        HBox hboxCopies = new HBox();
        hboxCopies.setSpacing(10);
        hboxCopies.setAlignment(Pos.CENTER_RIGHT);
        hboxCopies.getChildren().addAll(lblCopies, textCopies);
        //dichiarazione metodi per la scelta dell'orientamento della pagina
        TitledPane tpLayout = new TitledPane();
        tpLayout.setText("Orientamento:");
        tpLayout.setStyle("-fx-text-fill: black;-fx-font-size: 9pt;-fx-font-family: \'Arial\';-fx-font-style: normal");
        tpLayout.setAnimated(false);
        tpLayout.setCollapsible(false);
        tpLayout.setPrefHeight(170);
        tpLayout.getStyleClass().add("paneTitleprint");
        optPortrait.setToggleGroup(groupLayout);
        optPortrait.setUserData(PageOrientation.PORTRAIT);
        optPortrait.setSelected(true);
        optLandscape.setToggleGroup(groupLayout);
        optLandscape.setUserData(PageOrientation.LANDSCAPE);
        // Starts with the portrait picture to match the preselected toggle.
        imgLayout.setImage(new Image(this.getClass().getResource("res/portrait.png").toString()));
        // Swaps the picture whenever the orientation toggle changes.
        groupLayout.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
            @Override
            public void changed(ObservableValue<? extends Toggle> observable, Toggle oldToggle, Toggle newToggle) {
                if(groupLayout.getSelectedToggle() != null)
                    if (groupLayout.getSelectedToggle().getUserData() == PageOrientation.PORTRAIT)
                        imgLayout.setImage(new Image(this.getClass().getResource("res/portrait.png").toString()));
                    else //Lanscape
                        imgLayout.setImage(new Image(this.getClass().getResource("res/landscape.png").toString()));
              }
        });
        VBox vboxLayout = new VBox();
        vboxLayout.setSpacing(10);
        vboxLayout.setPadding(new Insets(5, 5, 5, 5));
        vboxLayout.getChildren().addAll(optPortrait,optLandscape,imgLayout);
        HBox hboxLayout = new HBox();
        hboxLayout.setSpacing(10);
        hboxLayout.setAlignment(Pos.CENTER);
        // Adding imgLayout here moves it out of vboxLayout, since a node has only one parent; it
        // ends up beside the radio buttons.
        hboxLayout.getChildren().addAll(vboxLayout,imgLayout);
        tpLayout.setContent(hboxLayout);
        VBox vboxUtility = new VBox();
        vboxUtility.setSpacing(10);
        vboxUtility.setPadding(new Insets(0, 0, 0, 0));
        vboxUtility.getChildren().addAll(lblPrinters,comboBoxPrinters,hboxCopies,tpLayout);
        HBox hboxOkAnnulla = new HBox();
        hboxOkAnnulla.setSpacing(10);
        hboxOkAnnulla.setAlignment(Pos.CENTER_RIGHT);
        Button btnOK = new Button("OK");
        btnOK.getStyleClass().add("buttonActionsPrint");
        // The OK button runs printFiles with the current field, printer and orientation.
        btnOK.setOnAction(e -> printFiles(textCopies,files,comboBoxPrinters,groupLayout,e));
        VBox vboxOk = new VBox();
        vboxOk.setAlignment(Pos.CENTER_RIGHT);
        vboxOk.setPadding(new Insets(0, 0, 0, 0));                                          //top, right, bottom, left
        vboxOk.getChildren().addAll(btnOK);
        VBox vboxPrinters = new VBox();
        vboxPrinters.setSpacing(10);
        vboxPrinters.setPadding(new Insets(10, 10, 10, 10));                               //top, right, bottom, left
        vboxPrinters.getChildren().addAll(vboxUtility,vboxOk);
        // The caller places this box in popOverPrint.
        return vboxPrinters;                                                                                            //finestra creata correttamente
    }

    /**
     * Builds the attachment picker and a fixed 896 by 696 web view inside a 900 by 700 scroll
     * pane, and previews the first attachment at once.
     */
    private VBox createWindowAnteprimaAllegato(Invoice item) {
        //------ elenco (COMBO BOX) degli allegati -----
        Label lblAllegati = new Label("Seleziona l'allegato");
        // A copy of the invoice's attachment list backs the combo.
        ObservableList<Attachments> listAllegati = FXCollections.observableArrayList(FXCollections.observableList(item.getAttachments()));
        ComboBox<Attachments> cbAllegati = new ComboBox<Attachments>(listAllegati);  
        // Only reached from cells with at least one attachment, so a first value exists.
        cbAllegati.getSelectionModel().selectFirst();
        //-----------------evento di modifica della selezione nella comboBox-----------------
        cbAllegati.valueProperty().addListener(new ChangeListener<Attachments>() {
            @Override 
            public void changed(ObservableValue ov, Attachments oldValue, Attachments newValue) {  
                // Each choice writes and previews the selected attachment.
                CaricaAllegatoInAnteprima(newValue);
            }    
        });
        HBox hboxElenco = new HBox();
        hboxElenco.setSpacing(10);
        hboxElenco.setPadding(new Insets(0, 0, 0, 0));                          //top,right, bottom, left
        hboxElenco.setAlignment(Pos.BOTTOM_LEFT);
        hboxElenco.getChildren().addAll(lblAllegati,cbAllegati);
        //-----------------dichiarazione metodi per il browser {anteprima allegato in pdf}----------
        browserAnteprima = new WebView();                                    //browser
        // Min and max sizes pin the browser to 896 by 696, 4 pixels inside the scroll pane each
        // way.
        browserAnteprima.setMinSize(896, 696);                               //browser
        browserAnteprima.setMaxSize(896, 696);
        webEngineAnteprima = browserAnteprima.getEngine();
        // Must run after webEngineAnteprima is assigned on the line above.
        CaricaAllegatoInAnteprima(cbAllegati.getValue());
        //---------------visualizza il browser in un riquadro con le barre di scorrimento----------------------
        ScrollPane scrollPane = new ScrollPane();
        scrollPane.setMinSize(900, 700);
        scrollPane.setMaxSize(900, 700);
        scrollPane.setContent(browserAnteprima);
        VBox vboxAnteprima = new VBox();
        vboxAnteprima.setSpacing(10);
        vboxAnteprima.setPadding(new Insets(10, 10, 10, 10));
        vboxAnteprima.getChildren().addAll(hboxElenco,scrollPane);
        return vboxAnteprima;                                                                                           //finestra creata correttamente
    }

    /**
     * Two-step acceptance: the first Approvo disables its own pair and enables the second pair;
     * only the second Approvo stores the accepted version, and either Non approvo clears it and
     * calls exit.
     */
    private VBox createWindowCondizioniUso(String condizioniInUso) {
        //-----------------dichiarazione metodi per il l'accordo sulle condizioni di uso dell'applicazione----------
        String headerText = "";
        // Reads applicationVersion, which start sets before calling ShowCondizioniUso.
        if(!applicationVersion.isEmpty())
            headerText = "Condizioni d'uso - AssoInvoice " + applicationVersion;
        else
            headerText = "Condizioni d'uso - AssoInvoice";
        Label lblTitleApp = new Label(headerText);
        lblTitleApp.setFont(Font.font("Arial", FontWeight.BOLD, 12));  
        //-----------------prima condizione di uso dell'aplicazione {lettura file dal disco}----------
        WebView view1 = new WebView();                                  
        // Only the height is set; the width follows the window.
        view1.setPrefHeight(300);                                 //la larghezza resta quella predefinita
        WebEngine engine1 = view1.getEngine();
        try {
            // The terms page is copied to the temp folder when needed and loaded from there; on
            // any exception a short message is shown instead.
            myFunctions.CopiaFileResInLocaleSeNecessario("CondizioniContrattuali.htm", true);
            engine1.load("file:///" + myFunctions.getPathTmp() + "CondizioniContrattuali.htm");    
        }catch(Exception ex) {
            engine1.loadContent("Impossibile caricare il file CondizioniContrattuali.htm");
        }
        //-----------------pulsante di accettazione prima condizione di uso dell'aplicazione {lettura file dal disco}--------------
        Button btnApprovo1 = new Button("Approvo");
        btnApprovo1.getStyleClass().add("buttonConferma");
        btnApprovo1.setCursor(Cursor.HAND);
        Button btnNonApprovo1 = new Button("Non approvo");
        btnNonApprovo1.getStyleClass().add("buttonConferma");
        btnNonApprovo1.setCursor(Cursor.HAND);
        HBox hboxPulsanti1 = new HBox();
        hboxPulsanti1.setSpacing(10);
        hboxPulsanti1.setPadding(new Insets(0, 0, 0, 0));
        hboxPulsanti1.setAlignment(Pos.BOTTOM_RIGHT);
        hboxPulsanti1.getChildren().addAll(btnApprovo1, btnNonApprovo1);
        //-----------------seconda condizione di uso dell'aplicazione {lettura file dal disco}----------
        WebView view2 = new WebView();                                   
        view2.setPrefHeight(200);
        WebEngine engine2 = view2.getEngine();
        try {
            // Same copy-then-load step for the clauses page.
            myFunctions.CopiaFileResInLocaleSeNecessario("CondizioniContrattuali_Clausole.htm", true);                                      
            engine2.load("file:///" + myFunctions.getPathTmp() + "CondizioniContrattuali_Clausole.htm");    
        }catch(Exception ex) {
            engine2.loadContent("Impossibile caricare il file CondizioniContrattuali_Clausole.htm");
        }
        //-----------------pulsante di accettazione seconda condizione di uso dell'aplicazione {caricata dal file dal disco precedentemente}--------------
        Button btnApprovo2 = new Button("Approvo");
        btnApprovo2.getStyleClass().add("buttonConferma");
        btnApprovo2.setCursor(Cursor.HAND);
        // Both second-step buttons start disabled until the first Approvo is pressed.
        btnApprovo2.setDisable(true);
        Button btnNonApprovo2 = new Button("Non approvo");
        btnNonApprovo2.getStyleClass().add("buttonConferma");
        btnNonApprovo2.setCursor(Cursor.HAND);
        btnNonApprovo2.setDisable(true);
        // switchButtons swaps which pair is enabled.
        btnApprovo1.setOnAction(e -> switchButtons(btnApprovo1, btnNonApprovo1, btnApprovo2, btnNonApprovo2, e));
        btnNonApprovo1.setOnAction(e -> closeTermsAndExit(e));
        btnApprovo2.setOnAction(e -> acceptTermsAndClose(condizioniInUso, e));
        btnNonApprovo2.setOnAction(e -> declineTerms(e));
        HBox hboxPulsanti2 = new HBox();
        hboxPulsanti2.setSpacing(10);
        hboxPulsanti2.setPadding(new Insets(0, 0, 0, 0));
        hboxPulsanti2.setAlignment(Pos.BOTTOM_RIGHT);
        hboxPulsanti2.getChildren().addAll(btnApprovo2, btnNonApprovo2);
        //-------dichiarazione di tutti gli oggetti inseriti in una verticale unica condizioni di uso dell'aplicazione {web}-------------
       VBox vboxCondizioniUso = new VBox();
        vboxCondizioniUso.setSpacing(10);
        vboxCondizioniUso.setPadding(new Insets(10, 10, 10, 10));
        // Title, first page, its buttons, second page, its buttons, top to bottom.
        vboxCondizioniUso.getChildren().addAll(lblTitleApp, view1, hboxPulsanti1, view2, hboxPulsanti2);
        return vboxCondizioniUso;                                                                               //finestra creata correttamente
    }

    /**
     * Fills the four fields from the stored proxy values; the checkbox enables or disables them,
     * and Conferma saves every field whatever the checkbox state.
     */
    private VBox createWindowConfigProxy() {
        //---------------oggetti della finestra di configurazione dei parametri del server proxy------------------
        CheckBox chkUsaProxy = new CheckBox("Utilizza un server proxy per la connessione Internet");
        chkUsaProxy.setCursor(Cursor.HAND);
        // Starts from the stored enabled flag.
        chkUsaProxy.setSelected(myFunctions.getProxyAbilitato());
        chkUsaProxy.selectedProperty().addListener(new ChangeListener<Boolean>() {
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue){   
                // Each field follows the checkbox on every toggle.
                tbProxyIndirizzoIP.setDisable(!chkUsaProxy.isSelected());
                tbProxyPorta.setDisable(!chkUsaProxy.isSelected());             
                tbProxyUsername.setDisable(!chkUsaProxy.isSelected());
                tbProxyPassword.setDisable(!chkUsaProxy.isSelected());
            }
        });
        Label lbParametriProxy = new Label("PARAMETRI SERVER PROXY");
        //--- indirizzo IP e porta server proxy
        Label lbIndirizzoIP = new Label("Indirizzo IP:");
        lbIndirizzoIP.setMinWidth(80);
        tbProxyIndirizzoIP = new TextField();
        tbProxyIndirizzoIP.getStyleClass().add("text-field-proxy");
        tbProxyIndirizzoIP.setText(myFunctions.getProxyIndirizzoIP());
        HBox hboxIndirizzoIP = new HBox();
        hboxIndirizzoIP.getChildren().addAll(lbIndirizzoIP,tbProxyIndirizzoIP);
        Label lbPorta = new Label("Porta:");
        lbPorta.setMinWidth(80);
        tbProxyPorta = new TextField();
        tbProxyPorta.getStyleClass().add("text-field-proxy");
        tbProxyPorta.setText(myFunctions.getProxyPorta());
        HBox hboxPorta = new HBox();
        hboxPorta.getChildren().addAll(lbPorta,tbProxyPorta);
        //--- username e password server proxy
        Label lbUsername = new Label("Username:");
        lbUsername.setMinWidth(80);
        tbProxyUsername = new TextField();
        tbProxyUsername.getStyleClass().add("text-field-proxy");
        tbProxyUsername.setText(myFunctions.getProxyUsername());
        HBox hboxUsername = new HBox();
        hboxUsername.getChildren().addAll(lbUsername,tbProxyUsername);
        Label lbPassword = new Label("Password:");
        lbPassword.setMinWidth(80);
        tbProxyPassword = new PasswordField();
        tbProxyPassword.getStyleClass().add("text-field-proxy");
        // The password field masks the stored value it is filled with.
        tbProxyPassword.setText(myFunctions.getProxyPassword());
        HBox hboxPassword = new HBox();
        hboxPassword.getChildren().addAll(lbPassword,tbProxyPassword);
        Button btnConferma = new Button("Conferma");
        btnConferma.getStyleClass().add("buttonConferma");
        btnConferma.setCursor(Cursor.HAND);
        // Conferma stores the values and closes the popover.
        btnConferma.setOnAction(e -> saveProxySettings(chkUsaProxy, e));
        Button btnAnnulla = new Button("Annulla");
        btnAnnulla.getStyleClass().add("buttonConferma");
        btnAnnulla.setCursor(Cursor.HAND);
        btnAnnulla.setOnAction(e -> cancelProxySettings(e));
        HBox hboxPulsanti = new HBox();
        hboxPulsanti.setSpacing(20);
        hboxPulsanti.setAlignment(Pos.CENTER);
        hboxPulsanti.setPadding(new Insets(20, 0, 0, 0));
        hboxPulsanti.getChildren().addAll(btnConferma,btnAnnulla);
        VBox vboxConfigProxy = new VBox();
        vboxConfigProxy.setSpacing(10);
        vboxConfigProxy.setPadding(new Insets(10, 10, 10, 10));
        vboxConfigProxy.getChildren().addAll(chkUsaProxy, lbParametriProxy, hboxIndirizzoIP, hboxPorta, hboxUsername, hboxPassword, hboxPulsanti);
        // Initial enabled state matches the stored flag.
        tbProxyIndirizzoIP.setDisable(!chkUsaProxy.isSelected());
        tbProxyPorta.setDisable(!chkUsaProxy.isSelected());             
        tbProxyUsername.setDisable(!chkUsaProxy.isSelected());
        tbProxyPassword.setDisable(!chkUsaProxy.isSelected());
        return vboxConfigProxy;                                                                                         //finestra creata correttamente
        
    }

    /**
     * Writes the decoded attachment to the temp folder, then picks a viewer by format: PDF goes
     * through the bundled pdf.js viewer copied to temp/viewer, jpg, png and bmp load directly,
     * anything else gets a message. Errors collect in htmlMsg, which replaces the view at the end.
     */
    private void CaricaAllegatoInAnteprima(Attachments allegato)
    {
    	 // Carica e visualizza l'allegato
    	String htmlMsg = "<b>Anteprima non disponibile</b><br>";
    	// Once set, later steps only add messages and the view ends on the message page.
    	Boolean bErroreAnteprima = false;
    	
    	// Salva l'allegato nella cartella temporanea
    	String nomeNormalizzato = myFunctions.NormalizzaNomeFile(allegato.getNome());
    	String nomeFileAllegato = myFunctions.getPathTmp() + nomeNormalizzato;
    	nomeFileAllegato = nomeFileAllegato.replace("\\", "//");
    	
    	// Tenta il salvataggio decidendo se usare il nome dell'allegato (se non viene sollevata l'eccezione) altrimenti viene attribuito
    	// il nome standard (allegato_+hascode+"."+formato)
    	try(FileOutputStream fos =  new FileOutputStream(nomeFileAllegato))
    	{
    		fos.write(Base64.getMimeDecoder().decode(allegato.getAttachment()));
    	}
    	catch(IOException ex)
    	{
    		// Fallback name built from the attachment's hashCode, e.g. "allegato_123456" plus
    		// ".pdf" when the format is known.
    		nomeNormalizzato = "allegato_" + Integer.toString(allegato.hashCode());
	    	if (allegato.getFormato() != null)
	    	{
	    		nomeNormalizzato += "." + allegato.getFormato();
		    }
	    	nomeFileAllegato = myFunctions.getPathTmp() + nomeNormalizzato;
	    	nomeFileAllegato = nomeFileAllegato.replace("\\", "//");
	    	// Tenta il salvataggio anche questa volta
	    	try(FileOutputStream fos =  new FileOutputStream(nomeFileAllegato))
	    	{
	    		fos.write(Base64.getMimeDecoder().decode(allegato.getAttachment()));
	    	}
	    	catch(IOException ex1)
	    	{
	    		htmlMsg += "Errore durante il salvataggio dell'allegato nella cartella temporanea.<br>";
	            bErroreAnteprima = true;
	            // An empty path marks that no copy exists on disk.
	            nomeFileAllegato = "";
	    	}
    	}
    	
    	// Determina il formato dell'allegato
    	String strFormatoAllegato = "pdf";
        // The declared format wins; otherwise the saved file's extension; otherwise "pdf", e.g. an
        // unnamed attachment with no format is treated as PDF.
        if (allegato.getFormato() != null)
        {
        	strFormatoAllegato = allegato.getFormato();
        }
        else
        {
        	// FilenameUtils.getExtension gives the text after the last dot, e.g. "pdf" for
        	// "fattura.pdf".
        	String ext = FilenameUtils.getExtension(nomeFileAllegato);
        	if(ext != null && ext.length()>0)
        	{
        		strFormatoAllegato = ext;
        	}
        }
        
        // Svuota sempre la view per evitare sovrapposizioni di contenuti
        webEngineAnteprima.loadContent("");
        
        // Case-insensitive, so "PDF" also uses the viewer.
        if (strFormatoAllegato.equalsIgnoreCase("pdf"))
        {
        	// Copia i file contenuti nella jar per permettere la visualizzazione
        	ClassLoader classLoader = getClass().getClassLoader();
        	// The viewer files live in a viewer subfolder of the temp folder.
        	File fileViewerHtml = new File(myFunctions.getPathTmp() + "viewer/viewer.html");
        	File fileViewerOrigJs = new File(myFunctions.getPathTmp() + "viewer/viewer.orig.js");
        	File fileViewerJs = new File(myFunctions.getPathTmp() + "viewer/viewer.js");
        	File filePdfJs = new File(myFunctions.getPathTmp() + "viewer/pdf.js");
        	File filePdfWorkerJs = new File(myFunctions.getPathTmp() + "viewer/pdf.worker.js");
        	
        	// Esegue la copia
        	try
        	{
        		// copyInputStreamToFile overwrites the target on every preview; a missing resource
        		// makes the copy throw, which is caught below.
        		FileUtils.copyInputStreamToFile(classLoader.getResourceAsStream("res/viewer/viewer.html"), fileViewerHtml);
        		FileUtils.copyInputStreamToFile(classLoader.getResourceAsStream("res/viewer/viewer.orig.js"), fileViewerOrigJs);
        		FileUtils.copyInputStreamToFile(classLoader.getResourceAsStream("res/viewer/viewer.js"), fileViewerJs);
        		FileUtils.copyInputStreamToFile(classLoader.getResourceAsStream("res/viewer/pdf.js"), filePdfJs);
        		FileUtils.copyInputStreamToFile(classLoader.getResourceAsStream("res/viewer/pdf.worker.js"), filePdfWorkerJs);
        	}
        	catch(Exception ex)
        	{
        		htmlMsg += "Errore files viewer mancanti.<br>";
                bErroreAnteprima = true;
        	}
        	
        	// Only when all viewer files were copied.
        	if (!bErroreAnteprima)
        	{
	        	// Valorizza il tag nel javascript@viewer.orig.js con il path corrente
		    	try
		    	{
		    		// Reads the template line by line and rejoins the lines with the system line
		    		// separator.
		    		FileReader fr = new FileReader(fileViewerOrigJs.getAbsolutePath());
		    		String totalStr = "";
		    		BufferedReader br = new BufferedReader(fr);
		    	    String s;
		           	while((s=br.readLine())!=null)
		           	{
		        	  totalStr += (s + System.lineSeparator());
		           	}
		           	// Closing the BufferedReader also closes the FileReader underneath.
		           	br.close();
		           	
		           	// Sostituisce il tag
		           	totalStr = totalStr.replace("INSERIRE_QUI_IL_NOME_FILE_PDF", new File(nomeFileAllegato).toURI().toString().replace("'", "%27"));
		           	
		           	// Salva il file viewer.js (che è quello effettivo da caricare)
		           	FileWriter fw = new FileWriter(fileViewerJs.getAbsolutePath());
			    	// viewer.js is regenerated from viewer.orig.js each time, so the template
			    	// always keeps its placeholder.
			    	fw.write(totalStr);
			    	fw.close();
		    	}
		    	catch(IOException ex)
		    	{
		    		htmlMsg += "Errore durante la valorizzazione del tag contenente il nome del file PDF.<br>";
		            bErroreAnteprima = true;
		    	}
        	}
        	
        	if (!bErroreAnteprima)
        	{
		    	// Carica l'anteprima
		    	try
		    	{
		    		// Loads the viewer page from the temp folder, which is expected to pick up the
		    		// new viewer.js.
		    		webEngineAnteprima.load("file:///" + fileViewerHtml.getAbsolutePath());
		    	}
		    	catch(Exception ex)
		    	{
		    		htmlMsg += "Errore durante il caricamento del file da visualizzare.<br>";
		            bErroreAnteprima = true;
		    	}
        	}
        	
        }
        else if (
        		strFormatoAllegato.equalsIgnoreCase("jpg") ||
				strFormatoAllegato.equalsIgnoreCase("png") ||
				strFormatoAllegato.equalsIgnoreCase("bmp")
				)
        {
	    	// Carica l'anteprima
	    	try
	    	{
	    		// Images are loaded directly from the saved file path.
	    		webEngineAnteprima.load("file:///" + nomeFileAllegato);
	    	}
	    	catch(Exception ex)
	    	{
	    		htmlMsg += "Errore durante il caricamento del file da visualizzare.<br>";
	            bErroreAnteprima = true;
	    	}
        }
        else
        {
        	// Any other format ends here with its name in the message, e.g. "Formato del file docx
        	// non supportato.".
        	htmlMsg += "Formato del file " + strFormatoAllegato + " non supportato.";
            bErroreAnteprima = true;
        }
        
        if (bErroreAnteprima)
        {
        	// Replaces the cleared view with the collected messages.
        	webEngineAnteprima.loadContent(htmlMsg);
        }
    }

	/**
	 * Builds and shows a new transparent, always-on-top splash stage for each load with logo,
	 * progress bar, animation and message label; the bar sits at full until onLoadRunning binds it
	 * to the task.
	 */
	private void Loader()
	{
        // application label
        ImageView imgLoader = new ImageView(new Image(getClass().getResource("res/loghi/logo.png").toString()));
        ImageView imgLoading = new ImageView(new Image(getClass().getResource("res/loadingSplash.gif").toString()));
        
        VBox vBoxLoader = new VBox();
        vBoxLoader.setSpacing(10);
        
        labelProgress.setAlignment(Pos.CENTER);
        labelProgress.setTextAlignment(TextAlignment.CENTER);
        labelProgress.setFont(customFont);
        // Width 380 fits inside the splash content.
        labelProgress.setPrefWidth(380);
        
        // progress bar
        pProgress = new ProgressBar();
        // A new bar replaces the field, so bindings from an earlier load are left on the old one.
        pProgress.setPrefWidth(360);
        
        vBoxLoader.setAlignment(Pos.CENTER);
        vBoxLoader.getChildren().addAll(imgLoader, pProgress, imgLoading, labelProgress);
        VBox.setVgrow(labelProgress, Priority.ALWAYS);
        
        // progress container
        loaderLayout = new VBox();
        // The whole splash content sits in one VBox styled as a rounded light-blue frame.
        loaderLayout.getChildren().addAll(vBoxLoader);
        loaderLayout.setStyle("-fx-padding: 8; -fx-background-color: #CEE3ED; -fx-background-radius: 1em;" +
                "-fx-border-width: 1.5; -fx-border-radius: 1em;" +
                "-fx-border-color: linear-gradient(to bottom, #2EAFEB, derive(#2EAFEB, 50%));");
        // Same stylesheet as the main scene.
        loaderLayout.getStylesheets().add(getClass().getResource("res/ControlStyle.css").toExternalForm());
        
        // splash layout
        Scene splashScene = new Scene(loaderLayout, Color.TRANSPARENT);

        // unbind from task
        pProgress.progressProperty().unbind();
        // Full bar until onLoadRunning binds it to the task's progress.
        pProgress.setProgress(1);

        // splash stage
        loaderStage = new Stage();
        loaderStage.setTitle("AssoInvoice");
        loaderStage.getIcons().add(new Image(getClass().getResource("res/icon.png").toString()));
        loaderStage.setScene(splashScene);
        // Fixed size; it is also set through resizableProperty below.
        loaderStage.setResizable(false);
        loaderStage.setMaximized(false);
        loaderStage.setIconified(false);
        loaderStage.resizableProperty().setValue(Boolean.FALSE);
        loaderStage.centerOnScreen();
        
        // setup loaderStage
        loaderStage.initStyle(StageStyle.TRANSPARENT);
        // The cursor is hidden first and switched to the wait cursor once the stage has been
        // shown.
        loaderStage.getScene().setCursor(Cursor.NONE);
        loaderStage.setAlwaysOnTop(true);
        loaderStage.show();
        // runLater so the cursor change happens after show returns.
        Platform.runLater(()-> splashScene.setCursor(Cursor.WAIT));
        
	}

    /**
     * Ricarica la anteprima del documento correntemente aperto
     */
    private void RicaricaFatturaCorrente()
    {
    	// Re-renders the selected invoice with the current stylesheet; with nothing selected the
    	// preview is left as it is.
    	if (listViewFatture.getSelectionModel().getSelectedItem() != null)
    	{
    		Invoice fattura = listViewFatture.getSelectionModel().getSelectedItem();
	        if (fattura != null)
	    	{
	        	// Carica la preview della fattura selezionata
		    	String returnFilename = myFunctions.applyStyleSheetsXml(new File(fattura.getPathXML()));
	            // previewFiles ignores a null or empty file name.
	            previewFiles(returnFilename);	
	        }
    	}
    }

	/**
	 * Handles every change of the selected invoice: enables or disables the export, print and
	 * verify buttons, updates the supplier title and file label, and renders the preview; with no
	 * selection it resets them and blanks the preview.
	 */
	private void updateInvoiceSelection(ObservableValue observable, Invoice oldValue, Invoice newValue) {
		// Reads the selection model rather than newValue, so the state matches what is selected
		// now.
		if (listViewFatture.getSelectionModel().getSelectedItem() != null)
		{
			//
			// Forza la chiusura del context menu principale
			//
			contextMenuApp.hide();
			
			//
			// Se è selezionato più di un elemento disattiva i bottoni Export, Stampa file e Verifica firma
			//
			btnExportFile.setDisable(listViewFatture.getSelectionModel().getSelectedItems().size()>1);
			// More than one selection disables the single-invoice buttons.
			btnPrintFile.setDisable(listViewFatture.getSelectionModel().getSelectedItems().size()>1);
			btnVerifySign.setDisable(listViewFatture.getSelectionModel().getSelectedItems().size()>1);
			
			//
			// Carica la preview della fattura selezionata
			//
			Invoice fattura = listViewFatture.getSelectionModel().getSelectedItem();
	        // Always true here because of the check above, so the warning in the else branch does
	        // not appear on this path.
	        if (fattura != null)
	    	{
	        	// Signature check is enabled only for one selected invoice with a .p7m or .tsd
	        	// original, or carrying an X.509 certificate.
	        	btnVerifySign.setDisable(
	        			listViewFatture.getSelectionModel().getSelectedItems().size()>1 ||
	        			!fattura.getPathOriginale().toLowerCase().endsWith(".p7m") && 
	        			!fattura.getPathOriginale().toLowerCase().endsWith(".tsd") &&
	        			!fattura.getIsX509Certificate()
	        			);
	        	
	        	// Built as " (VAT)" or " (VAT - PEC)" after the name, e.g. "Alfa Srl (...)" when
	        	// the VAT id is empty and no PEC is set.
	        	String metadatiCedentePrestatore = "";
	        	// An empty VAT id is shown as "...".
	        	String piva = (fattura.getPivaCedentePrestatore().isEmpty())? "...": fattura.getPivaCedentePrestatore();
	        	// An empty supplier name shows "Non impostato".
	        	String cedentePrestatore = (fattura.getCedentePrestatore().isEmpty())? "Non impostato": fattura.getCedentePrestatore();
	        	// The PEC part is added only when a recipient is present.
	        	if (fattura.getPECDestinatario() == null || fattura.getPECDestinatario().isEmpty())
	        	{
	        		metadatiCedentePrestatore = " (" + piva + ")";
	        	}
	        	else
	        	{
	        		metadatiCedentePrestatore = " (" + piva + " - " + fattura.getPECDestinatario() + ")";
	        	}
	        	
	        	lblTitleCedentePrestatore.setText(cedentePrestatore + metadatiCedentePrestatore);
	        	// The tooltip shows the same text in full when the label wraps.
	        	lblTitleCedentePrestatore.setTooltip(new Tooltip(cedentePrestatore + metadatiCedentePrestatore));
	        	
	        	// The file label shows the source path as returned by NascondiDirDefault.
	        	lblNomeFileSuDisco.setText(myFunctions.NascondiDirDefault(fattura.getNomeFileSorgenteSuDisco()));
	        	
		    	// Each selection renders again through the current stylesheet before previewing.
		    	String returnFilename = myFunctions.applyStyleSheetsXml(new File(fattura.getPathXML()));
	            previewFiles(returnFilename);	
	        }
	        else
	        {
	        	myFunctions.notifier("Attenzione", "Selezionare un documento prima di continuare!", Alert.AlertType.WARNING, 1500);
	        }
		}
		else
		{
			// With no selection all three single-invoice buttons are disabled.
			btnExportFile.setDisable(true);
			btnPrintFile.setDisable(true);
			btnVerifySign.setDisable(true);
			lblTitleCedentePrestatore.setText("Cedente prestatore...");
			lblTitleCedentePrestatore.setTooltip(new Tooltip(""));
			
			lblNomeFileSuDisco.setText("...");
			
			// Blanks the preview instead of showing the placeholder page.
			engine.loadContent("");
		}
		
		// Il bottone Stampa è attivo solo se è selezionato più di un elemento
		btnPrint.setDisable(listViewFatture.getSelectionModel().getSelectedItems().size()<=1);
	}

	/**
	 * Renders the selected invoice, proposes the rendered file's name and copies that HTML to the
	 * destination the user picks.
	 */
	private void exportInvoice(ActionEvent event) {
		Invoice fattura = listViewFatture.getSelectionModel().getSelectedItem();
		if (fattura != null)
		{
			// Genera e salva su disco il documento attualmente visualizzato
			String returnFilename = myFunctions.applyStyleSheetsXml(new File(fattura.getPathXML()));
			
	        FileChooser fileChooser = new FileChooser();
	        // Paths.get(...).getFileName keeps only the rendered file's name as the suggested
	        // name.
	        fileChooser.setInitialFileName(Paths.get(returnFilename).getFileName().toString());
	        
	        // Aggiunge HTML come un'opzione
	        fileChooser.getExtensionFilters().add(
	                new FileChooser.ExtensionFilter("HTML", "*.html")
	        );

	        // Show saveFile dialog
	        File fileDest = fileChooser.showSaveDialog(mainStage);
	        // A cancelled dialog returns null and nothing is written.
	        if (fileDest != null) {
	            try {
	            	// FileUtils.copyFile overwrites an existing destination.
	            	FileUtils.copyFile(new File(returnFilename), fileDest);
	            	myFunctions.notifier("Esportazione", "Esportazione avvenuta correttamente!", Alert.AlertType.NONE, 3000);
	            } catch (Exception e) {
	            	myFunctions.notifier("Attenzione", "Esportazione avvenuta con errori!\nVerificare il documento o il path di destinazione", Alert.AlertType.WARNING, 3000);
	            }
	        }
		}
		else
		{
			myFunctions.notifier("Attenzione", "Selezionare un documento prima di continuare!", Alert.AlertType.WARNING, 1500);
		}
	}

	/**
	 * Renders the selected invoice and opens the print popover for that single file, anchored at
	 * btnPrintFile.
	 */
	private void printInvoice(ActionEvent event) {
		Invoice fattura = listViewFatture.getSelectionModel().getSelectedItem();
		if (fattura != null)
		{
			// Genera il documento attualmente visualizzato e lo stampa
			String returnFilename = myFunctions.applyStyleSheetsXml(new File(fattura.getPathXML()));
			
			List<String> files = new ArrayList<String>();
			files.add(returnFilename);
			// The list holds exactly one rendered file.
			PrintDocument(btnPrintFile, files);
		}
		else
		{
			myFunctions.notifier("Attenzione", "Selezionare un documento prima di continuare!", Alert.AlertType.WARNING, 1500);
		}
	}

	/**
	 * Checks the original file, the signed container, rather than the extracted XML.
	 */
	private void verifySign(ActionEvent event) {
		Invoice fattura = listViewFatture.getSelectionModel().getSelectedItem();
		if (fattura != null)
		{
			// Effettua la verifica della firma sul documento attualmente visualizzato
			VerifySignMark(btnVerifySign, fattura.getPathOriginale());
		}
		else
		{
			// Shown when the button is pressed with no invoice selected.
			myFunctions.notifier("Attenzione", "Selezionare un documento prima di continuare!", Alert.AlertType.WARNING, 1500);
		}
	}

	private void resetSlider(ActionEvent event) {
		// 1.0 is 100 %; the zoom follows through the binding set in start.
		slider.setValue(1.0);
	}

	private void onWindowClose(WindowEvent event) {
		// exit consumes the close request when the user cancels, which keeps the stage open.
		exit(event);
	}

	/**
	 * Runs on the FX thread as the feed task's onSucceeded handler.
	 */
	private void onFeedLoaded(WorkerStateEvent e) {
		// Updating feed list view
		listViewFeed.setPlaceholder(lblNoFeedFound);
		// A new filtered list over listFeed, with every item shown until the feed filter sets a
		// predicate.
		listFilterFeed = new FilteredList<>(FXCollections.observableList(listFeed), FeedMessage -> true);
		listViewFeed.setItems(listFilterFeed);
	}

	/**
	 * Opt-out callback for the large-folder prompt: true stores "Never", which stops the prompt,
	 * false stores "Always".
	 */
	private static Void saveOptMessageMoreFiles(Boolean value)
	{
		settings.put("optMessageMoreFiles", value?"Never":"Always");
		return null;
	}

	/**
	 * Binds the splash label and bar to the task and disables the main controls; the cursor change
	 * is posted with runLater.
	 */
	private void onLoadRunning(Task<Boolean> task, WorkerStateEvent e) {
		Platform.runLater(() -> sceneMain.setCursor(Cursor.WAIT));
		labelProgress.textProperty().bind(task.messageProperty());
        pProgress.progressProperty().bind(task.progressProperty());
        // The right-click menu is suppressed while the tabs are disabled.
        DisableControl(true);
	}

    /**
     * Runs on the FX thread once parsing is done: unbinds and fills the bar, closes the splash,
     * re-enables controls and rebuilds the lists, then queues the year tabs and the default
     * selection. The folder becomes directoryDefault only when at least one invoice was parsed, so
     * a folder without invoices is not remembered.
     */
    private void onLoadSucceeded(Task<Boolean> task, File directoryRoot, WorkerStateEvent e){
        Platform.runLater(() -> {
            sceneMain.setCursor(Cursor.DEFAULT);
        });
        labelProgress.textProperty().bind(task.messageProperty());
        // Unbinding before setProgress is required, since a bound property cannot be set.
        pProgress.progressProperty().unbind();
        pProgress.setProgress(1.0);
        loaderStage.close();
        DisableControl(false);
        mainStage.setTitle("AssoInvoice");
        // BuildListView must run before the selections below, which the listeners filter through
        // listFilterFatture.
        BuildListView();
        // Queued before the default selection, so the year tabs exist when the selection listeners
        // read them.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                CaricaAnniFatture();
            }
        });
        myFunctions.Logga("Loading fatture terminato");
        myFunctions.Logga("   listFatture.size=" + listFatture.size());
        myFunctions.Logga("   errorLoading=" + errorLoading);
        // Any file that produced no invoice, or any unreadable body, raises this warning once per
        // load.
        if (errorLoading > 0) {
            myFunctions.notifier("Attenzione", "Alcuni documenti non sono stati importati per errori durante l'elaborazione!", Alert.AlertType.WARNING, 2500);
        }
        // A null stylesheet only raises a warning; the lists still show.
        if (myFunctions.getStyleSheetsFatt() == null) {
            myFunctions.notifier("Attenzione", "Non è stato associato un foglio di stile!\nControllare le impostazioni!", Alert.AlertType.WARNING, 3500);
        }
        // seleziona di default il primo elemento
        if (listFatture.size() > 0) {
            // Selecting row 0 in the three lists normally picks the two "all" rows and the oldest
            // invoice, which renders the first preview.
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    listViewCedentePrestatore.getSelectionModel().select(0);
                    listViewCessionarioCommittente.getSelectionModel().select(0);
                    listViewFatture.getSelectionModel().select(0);
                }
            });
            // Stored only after a successful load, so a refresh reloads this folder.
            settings.put("directoryDefault", directoryRoot.getAbsolutePath());
            labelNomeDirectory.setText(directoryRoot.getAbsolutePath());
            labelNomeDirectory.setFont(Font.font("Arial", FontWeight.BOLD, 12));
            labelNomeDirectory.setTextFill(colAzzurro);
        } else {
            // The folder is not stored, so the previous directoryDefault stays.
            myFunctions.notifier("Attenzione", "Nessuna fattura elettronica trovata!\nCambiare la directory di lavoro.", Alert.AlertType.WARNING, 2500);
        }
    }

    /**
     * First tutorial step: points at the settings button.
     */
    private void showSettingsTip(ActionEvent ae) {
        Label lblSettings = new Label("Seleziona la cartella di lavoro contenente le fatture elettroniche da consultare\ned il foglio di stile desiderato per poterle visualizzare.");
        lblSettings.setFont(Font.font("Arial", 12));
        popOverDirectory = Functions.popover(btnSettings, PopOver.ArrowLocation.TOP_LEFT, FXCollections.observableArrayList(new ImageView(new Image(getClass().getResource("res/1.png").toString())), lblSettings), false, false);
    }

    private void showYearsTip(ActionEvent ae) {
        // Each step hides the previous step's popover before showing its own.
        popOverDirectory.hide();
        Label lblYears = new Label("Seleziona l'anno desiderato");
        lblYears.setFont(Font.font("Arial", 12));
        // Second step: points at the year tabs.
        popOverTabYears = Functions.popover(tabPaneYears, PopOver.ArrowLocation.TOP_LEFT, FXCollections.observableArrayList(new ImageView(new Image(getClass().getResource("res/2.png").toString())), lblYears), false, false);
    }

    private void showMonthTip(ActionEvent ae) {
        popOverTabYears.hide();
        Label lblMonth = new Label("Seleziona il mese desiderato");
        lblMonth.setFont(Font.font("Arial", 12));
        // Third step: points at the month tabs.
        popOverTabMonth = Functions.popover(tabPaneMonths, PopOver.ArrowLocation.TOP_LEFT, FXCollections.observableArrayList(new ImageView(new Image(getClass().getResource("res/3.png").toString())), lblMonth), false, false);
    }

    private void showCedenteTip(ActionEvent ae) {
        popOverTabMonth.hide();
        Label lblListCedentePrestatore = new Label("Seleziona il Cedente Prestatore");
        lblListCedentePrestatore.setFont(Font.font("Arial", 12));
        // Fourth step: arrow at the bottom left of the supplier list.
        popOverCedentePrestatore = Functions.popover(listViewCedentePrestatore, PopOver.ArrowLocation.BOTTOM_LEFT, FXCollections.observableArrayList(new ImageView(new Image(getClass().getResource("res/4.png").toString())), lblListCedentePrestatore), false, false);
    }

    private void showCessionarioTip(ActionEvent ae) {
        popOverCedentePrestatore.hide();
        Label lblListCessionarioCommitente = new Label("Seleziona il Cessionario Commitente");
        lblListCessionarioCommitente.setFont(Font.font("Arial", 12));
        // Fifth step: points at the customer list.
        popOverCessionarioCommitente = Functions.popover(listViewCessionarioCommittente, PopOver.ArrowLocation.BOTTOM_LEFT, FXCollections.observableArrayList(new ImageView(new Image(getClass().getResource("res/5.png").toString())), lblListCessionarioCommitente), false, false);
    }

    private void showListFattureTip(ActionEvent ae) {
        popOverCessionarioCommitente.hide();
        Label lblListFatture = new Label("Seleziona la fattura desiderata per la consultazione");
        lblListFatture.setFont(Font.font("Arial", 12));
        // Sixth step: points at the invoice list.
        popOverListFatture = Functions.popover(listViewFatture, PopOver.ArrowLocation.BOTTOM_LEFT, FXCollections.observableArrayList(new ImageView(new Image(getClass().getResource("res/6.png").toString())), lblListFatture), false, false);
    }

    private void showPrintAllTip(ActionEvent ae) {
        popOverListFatture.hide();
        Label lblButtonPrintAll = new Label("Stampa le fatture (Multiselezione)");
        lblButtonPrintAll.setFont(Font.font("Arial", 12));
        // Seventh step: points at the batch print button.
        popOverButtonPrintAll = Functions.popover(btnPrint, PopOver.ArrowLocation.BOTTOM_LEFT, FXCollections.observableArrayList(new ImageView(new Image(getClass().getResource("res/7.png").toString())), lblButtonPrintAll), false, false);
    }

    private void showStyleTip(ActionEvent ae) {
        popOverButtonPrintAll.hide();
        Label lblButtonCompletaSemplificata = new Label("Selezionare il tipo di visualizzazione");
        lblButtonCompletaSemplificata.setFont(Font.font("Arial", 12));
        // Eighth step: points at the style combo.
        popOverButtonCompletaSemplificata = Functions.popover(comboBoxStileFattura, PopOver.ArrowLocation.BOTTOM_LEFT, FXCollections.observableArrayList(new ImageView(new Image(getClass().getResource("res/8.png").toString())), lblButtonCompletaSemplificata), false, false);
    }

    private void showExportTip(ActionEvent ae) {
        popOverButtonCompletaSemplificata.hide();
        Label lblButtonExport = new Label("Esporta la fattura");
        lblButtonExport.setFont(Font.font("Arial", 12));
        // Ninth step: points at the export button.
        popOverButtonExport = Functions.popover(btnExportFile, PopOver.ArrowLocation.BOTTOM_RIGHT, FXCollections.observableArrayList(new ImageView(new Image(getClass().getResource("res/9.png").toString())), lblButtonExport), false, false);
    }

    private void showPrintTip(ActionEvent ae) {
        popOverButtonExport.hide();
        Label lblButtonPrint = new Label("Stampa la fattura");
        lblButtonPrint.setFont(Font.font("Arial", 12));
        // Tenth step: points at the single print button.
        popOverButtonPrint = Functions.popover(btnPrintFile, PopOver.ArrowLocation.TOP_RIGHT, FXCollections.observableArrayList(new ImageView(new Image(getClass().getResource("res/10.png").toString())), lblButtonPrint), false, false);
    }

    private void showSignTip(ActionEvent ae) {
        popOverButtonPrint.hide();
        Label lblButtonSingMark = new Label("Verifica la firma digitale");
        lblButtonSingMark.setFont(Font.font("Arial", 12));
        // Eleventh step: points at the verify button.
        popOverButtonSignMark = Functions.popover(btnVerifySign, PopOver.ArrowLocation.RIGHT_TOP, FXCollections.observableArrayList(new ImageView(new Image(getClass().getResource("res/11.png").toString())), lblButtonSingMark), false, false);
    }

    /**
     * Last timeline step: hides the final tip, enables the controls and removes the close button,
     * as CloseTutorial does, without stopping timelines that have already fired.
     */
    private void closeSignTip(ActionEvent ae) {
        popOverButtonSignMark.hide();
        DisableControl(false);
        hboxHeader.getChildren().remove(hboxCloseTutorial);
    }

    private void printFiles(TextField textCopies,
            List<String> files,
            ComboBox<Printer> comboBoxPrinters,
            ToggleGroup groupLayout,
            ActionEvent event) {
        // OK-button path of the print popover, same work as pressing Enter; the formatter keeps
        // the copies text at 1 or more, so the check normally passes.
        if (Integer.valueOf(textCopies.getText()) >= 1) {
            sceneMain.setCursor(Cursor.WAIT);
            Task<Void> task = new Task<Void>() {
                @Override
                public Void call() {
                    // Print errors are reported here, so call still returns normally. The task
                    // then counts as succeeded and onPrintFinished still runs to reset the cursor
                    // and hide the print popover.
                    try {
                        // printFile receives the rendered files, 0 as its second argument, the
                        // chosen printer, the copy count and the orientation stored in the
                        // selected toggle's user data.
                        myFunctions.printFile(files,
                                0,
                                comboBoxPrinters.getValue(),
                                Integer.valueOf(textCopies.getText()),
                                (PageOrientation) groupLayout.getSelectedToggle().getUserData());
                    } catch (Exception e) {
                        myFunctions.notifier("Attenzione", "Stampa non riuscita!", Alert.AlertType.WARNING, 2500);
                    }
                    return null;
                }
            };
            // onSucceeded runs on the FX thread and restores the cursor and hides the popover.
            task.setOnSucceeded(e -> {
                onPrintFinished(e);
            });
            Thread thread = new Thread(task);
            // A plain thread, so the process waits for a running print before exiting normally.
            thread.start();
        }
    }

    /**
     * Disables the first Approvo and Non approvo pair and enables the second, so the second terms
     * block can be answered only after the first is approved.
     */
    private static void switchButtons(Button btn1, Button btn2, Button btn3, Button btn4, ActionEvent event) {
        btn1.setDisable(true);
        btn2.setDisable(true);
        btn3.setDisable(false);
        btn4.setDisable(false);
    }

    /**
     * Clears the stored acceptance so the terms appear at the next start, then asks to exit;
     * cancelling leaves the terms window open.
     */
    private void closeTermsAndExit(ActionEvent event) {
        myFunctions.setCondizioniUso("");
        exit(event);
    }

    /**
     * Stores the accepted version, e.g. "Versione1", and closing the window lets showAndWait
     * return.
     */
    private void acceptTermsAndClose(String condizioni, ActionEvent event) {
        myFunctions.setCondizioniUso(condizioni);
        popupCondizioniUso.close();
    }

    /**
     * Same as refusing the first block: acceptance cleared, then exit confirmation.
     */
    private void declineTerms(ActionEvent event) {
        myFunctions.setCondizioniUso("");
        exit(event);
    }

    /**
     * Stores the flag and all four fields as typed, including the port as text, then closes the
     * popover.
     */
    private void saveProxySettings(CheckBox cbProxyConfig, ActionEvent event) {
        myFunctions.setProxyAbilitato(cbProxyConfig.isSelected());
        myFunctions.setProxyIndirizzoIP(tbProxyIndirizzoIP.getText());
        myFunctions.setProxyPorta(tbProxyPorta.getText());
        myFunctions.setProxyUsername(tbProxyUsername.getText());
        myFunctions.setProxyPassword(tbProxyPassword.getText());
        popOverConfigProxy.hide();
    }

    private void cancelProxySettings(ActionEvent event) {
        // Closes the popover without storing anything; the next opening reloads the stored values.
        popOverConfigProxy.hide();
    }

    /**
     * Restores the cursor and hides the print popover after printFiles' task ends.
     */
    private void onPrintFinished(WorkerStateEvent e) {
        sceneMain.setCursor(Cursor.DEFAULT);
        popOverPrint.hide();
    }
}
