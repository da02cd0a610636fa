import entities.Feed;
import entities.Invoice;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.collections.transformation.FilteredList;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Slider;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import org.controlsfx.control.PopOver;

import utility.Badge;
import utility.Email;
import utility.Functions;
import utility.ReadXML;
import utility.Sign;

/**
 * JavaFX entry point that holds the main window's controls, filters, popovers and tutorial
 * timelines as fields. The Scene and Stage fields are built in initializers, so an instance must
 * be created on the JavaFX application thread.
 */
public class ViewMain extends Application {

    private Color colAzzurro = Color.rgb(46, 175, 235);
    private Color colAzzurroTenue = Color.rgb(206, 227, 237);
    private Color colAzzurroScuro = Color.rgb(12, 132, 186);
    private static WebView webView;
    private static WebEngine engine;
    private Functions myFunctions;
    private ReadXML readXML = new ReadXML();
    private Email email;
    private Sign sign = new Sign();
    private static String applicationVersion;

    /**
     * This needs colAzzurroTenue to be set already. Field initializers run in textual order, so
     * the colour fields must stay declared above this line.
     */
    private Scene sceneMain = new Scene(new Group(), colAzzurroTenue);

    private VBox vboxMain = new VBox();
    /**
     * SimpleDateFormat is not thread-safe. These two instances should only be used from one
     * thread, such as the JavaFX application thread.
     */
    private SimpleDateFormat formatDate = new SimpleDateFormat("dd/MM/yyyy");
    private SimpleDateFormat formatDateFeedRSS = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    private ListView<Invoice> listViewCedentePrestatore = new ListView<>();
    private TextField textFilterCedentePrestatore = new TextField();
    private ListView<Invoice> listViewCessionarioCommittente = new ListView<>();
    private TextField textFilterCessionarioCommittente = new TextField();
    private ListView<Invoice> listViewFatture = new ListView<>();
    private TextField textFilterFatture = new TextField();
    private final List<Invoice> listFatture = new ArrayList<Invoice>();
    private List<File> arrayFiles = new ArrayList<>();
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
    private File directory;
    private File styleSheets;
    /**
     * The per-user preference tree persists across runs. node("settings") creates that child node
     * if it does not exist yet.
     */
    private static Preferences preferences = Preferences.userRoot();
    /**
     * Static initializers also run in textual order. The qualified name compiles even as a forward
     * reference, so if preferences were declared below this line it would still be null here and
     * node() would throw.
     */
    private static Preferences settings = ViewMain.preferences.node("settings");
    private Label labelNomeDirectory = new Label("(Nessuna directory selezionata)");
    private Label labelNomeStyleSheets = new Label("(Nessun foglio di stile presente)");
    private PopOver popOverSettings = new PopOver();
    private PopOver popOverPrint = new PopOver();
    private PopOver popOverVerifySign = new PopOver();
    private PopOver popOverAbout = new PopOver();
    private PopOver popOverGuide = new PopOver();
    private PopOver popOverAnteprimaAllegato = new PopOver();
    private PopOver popOverConfigProxy = new PopOver();
    private VBox vboxPreview = new VBox();
    /**
     * Minimum 0.5, maximum 1.5, starting value 1.0.
     */
    private Slider slider = new Slider(0.5, 1.5, 1.0);

    /* Popover e timeline del tutorial */
    private PopOver popOverDirectory = new PopOver();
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
    private HBox hboxCloseTutorial = new HBox();
    private Button closeTutorial = new Button();

    /* Schermata di caricamento */
    private Stage loaderStage;
    private static final int SPLASH_WIDTH = 400;
    /**
     * getResource returns null when the font file is missing from the classpath. That null makes
     * toExternalForm throw while the object is being constructed. Font.loadFont itself returns
     * null if the file cannot be read as a font.
     */
    private Font customFont = Font.loadFont(getClass().getResource("/res/EngraversGothic.ttf").toExternalForm(), 16.0);
    private Pane loaderLayout;
    private Label labelProgress = new Label();
    private ProgressBar pProgress = new ProgressBar();
    private HBox hboxHeader = new HBox();
    private Font customFontMittente = Font.loadFont(getClass().getResource("/res/EngraversGothic.ttf").toExternalForm(), 18.0);
    private Font customFontTitle = Font.loadFont(getClass().getResource("/res/EngraversGothic.ttf").toExternalForm(), 18.0);
    private ContextMenu contextMenuApp = new ContextMenu();

    private SplitPane splitPaneMain = new SplitPane();
    private SplitPane splitPaneGlobal = new SplitPane();
    /**
     * This relative path resolves against the class's package. The class is in the default
     * package, so it points at the same res folder as the absolute "/res/" paths. A missing image
     * makes construction fail with a NullPointerException.
     */
    private Button btnPrint = new Button("", new ImageView(new Image(getClass().getResource("res/print.png").toString())));
    private Stage mainStage = new Stage();
    private Label lblTitleCedentePrestatore = new Label("Cedente prestatore...");
    private Label lblNomeFileSuDisco = new Label("...");
    private Button btnExportFile = new Button("", new ImageView(new Image(getClass().getResource("res/download.png").toString())));
    private Button btnPrintFile = new Button("", new ImageView(new Image(getClass().getResource("res/print.png").toString())));
    private Button btnVerifySign = new Button("", new ImageView(new Image(getClass().getResource("res/verifySign.png").toString())));
    int errorLoading = 0;

    private WebView browserAnteprima;
    private WebEngine webEngineAnteprima;
    private ComboBox comboBoxStileFattura;

    /* Impostazioni proxy */
    private TextField tbProxyIndirizzoIP;
    private TextField tbProxyPorta;
    private TextField tbProxyUsername;
    private PasswordField tbProxyPassword;
    Stage popupCondizioniUso = new Stage();

    /* Costruttore per assegnare FUNCTIONS */
    public ViewMain(Functions functions) {
        this.myFunctions = functions;
    }

    public static void main(String[] args) {
        // launch blocks until the JavaFX platform exits.
        launch(args);
    }
}
