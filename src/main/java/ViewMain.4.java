import entities.Invoice;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.TextFlow;
import javafx.util.Duration;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TSPException;
import org.controlsfx.control.PopOver;
import utility.DesktopApi;
import utility.Email;
import utility.Functions;
import utility.ReadXML;
import utility.Sign;

public class ViewMain extends Application {

    //<editor-fold defaultstate="collapsed" desc="DECLARE">
    private Functions myFunctions;
    //</editor-fold>

    private ReadXML readXML = new ReadXML();
    private Email email;
    private Sign sign = new Sign();

    private Scene sceneMain = new Scene(new Group(), colAzzurroTenue);
    private final List<Invoice> listFatture = new ArrayList<>();
    private List<File> arrayFiles = new ArrayList<>();
    private TabPane tabPaneYears = new TabPane();
    private TabPane tabPaneMonths = new TabPane();
    private Button btnSettings = new Button();
    private File directory;

    /**
     * Holds options such as optMessageMoreFiles, read when loading large directories.
     */
    private static Preferences settings = preferences.node("settings");

    //<editor-fold defaultstate="collapsed" desc="DECLARE - Tutorial">
    private PopOver popOverVerifySign = new PopOver();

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
    //</editor-fold>

    private HBox hboxHeader = new HBox();
    private Font customFontTitle = Font.loadFont(this.getClass().getResource("/res/EngraversGothic.ttf").toExternalForm(), 18);

    private SplitPane splitPaneMain = new SplitPane();
    private SplitPane splitPaneGlobal = new SplitPane();

    /**
     * Counts files and bodies that failed to load. It is reset at the start of every Loading run.
     */
    int errorLoading = 0;

    /**
     * Only these five extensions are handled. Any other file returns without touching
     * errorLoading. Every failure path below adds exactly one to errorLoading instead of stopping
     * the whole load.
     */
    private void Load(File invoice, ReadXML xmlReader, Sign sign) {
        if (invoice.getName().toLowerCase().endsWith(".msg")
                || invoice.getName().toLowerCase().endsWith(".eml")
                || invoice.getName().toLowerCase().endsWith(".xml")
                || invoice.getName().toLowerCase().endsWith(".p7m")
                || invoice.getName().toLowerCase().endsWith(".tsd")) {
            if (invoice.getName().toLowerCase().endsWith(".msg")
                    || invoice.getName().toLowerCase().endsWith(".eml")) {
                try {
                    email = new Email(myFunctions);
                    // getMessage yields the path of the file taken from the message. An empty
                    // result counts as one error.
                    String returnFile = email.getMessage(invoice.getAbsolutePath(), false).trim();
                    if (!returnFile.isEmpty()) {
                        if (returnFile.toLowerCase().endsWith(".p7m")
                                || returnFile.toLowerCase().endsWith(".tsd")) {
                            try {
                                String fileExtract = sign.extractSignAndMark(new File(returnFile), myFunctions, false);

                                if (fileExtract == null) {
                                    errorLoading++;
                                } else if (fileExtract.toLowerCase().endsWith(".xml")) {
                                    // The signed attachment becomes the original path, and the
                                    // extracted XML is what gets parsed.
                                    ReadXML(xmlReader, fileExtract, returnFile, invoice.getName(), invoice.getAbsolutePath());
                                } else {
                                    errorLoading++;
                                }

                            } catch (CMSException | IOException ex) {
                                errorLoading++;
                            }
                        } else if (returnFile.toLowerCase().endsWith(".xml")) {
                            // A plain XML attachment is both the working file and the original.
                            ReadXML(xmlReader, returnFile, returnFile, invoice.getName(), invoice.getAbsolutePath());
                        } else {
                            errorLoading++;
                        }
                    } else {
                        errorLoading++;
                    }

                    // A new Email is built for each message and released afterwards.
                    email = null;
                } catch (CMSException | IOException ex) {
                    errorLoading++;
                }
            } else //Non e' un messaggio: xml oppure file firmato da estrarre
            if (!invoice.getName().toLowerCase().endsWith(".p7m") && !invoice.getName().toLowerCase().endsWith(".tsd")) {
                // A bare XML file on disk is its own working file, original path and source path.
                ReadXML(xmlReader, invoice.getAbsolutePath(), invoice.getAbsolutePath(), invoice.getName(), invoice.getAbsolutePath());
            } else {
                try {
                    String fileExtract = sign.extractSignAndMark(new File(invoice.getAbsolutePath()), myFunctions, false);
                    if (fileExtract == null) {
                        errorLoading++;
                    } else {
                        if (fileExtract.toLowerCase().endsWith(".xml")) {
                            // Only an extraction that produces an .xml file is parsed. A null
                            // result or any other extension counts as one error.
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
     * One file can hold several invoice bodies, and each body becomes its own Invoice. If
     * readBodyXML throws, bodyXML stays 0, so the loop never runs and exactly one error is counted
     * for the file.
     */
    private void ReadXML(ReadXML xmlReader, String workfile, String returnFilename, String originalFilename, String nomeFileSorgenteSuDisco) {
        //Cerco il numero di Body all'interno dello XML
        //  e' possibile avere piu' relazioni
        int bodyXML = 0;
        try {
            bodyXML = xmlReader.readBodyXML(workfile);
        } catch (Exception ex) {
            errorLoading++;
        }

        for (int i = 0; i < bodyXML; i++) {
            //Popolo la lettura della relazione, se ho piu' relazioni
            //  basta incrementare il contatore
            Invoice fattura = new Invoice("", "", "", "", "", new java.util.Date(), "", "", "", 0, false, false, "", "", new ArrayList<>());
            fattura = xmlReader.read(fattura, workfile, i);
            if (fattura != null) {
                // The batch flag is set only when the same file holds more than one body.
                fattura.setShowLotto(bodyXML > 1);
                // This tests the on-disk name, not the working file, so invoices taken from a mail
                // attachment are marked as coming from mail.
                fattura.setShowMail(originalFilename.toLowerCase().endsWith(".msg") || originalFilename.toLowerCase().endsWith(".eml"));

                // pathOriginale is the attachment or signed file, while workfile may be an
                // extracted XML copy of it.
                fattura.setPathOriginale(returnFilename);
                fattura.setNomeFileSorgenteSuDisco(nomeFileSorgenteSuDisco);

                listFatture.add(fattura);
            } else {
                // Errors are counted per body. A file with 3 bodies where 2 fail to read adds 2 to
                // errorLoading and still adds 1 invoice.
                errorLoading++;
            }
        }
    }

    /**
     * This rejects a missing directory, a filesystem root (no parent) and a few system folders,
     * matched by exact string equality. An unset environment variable gives null, which never
     * matches. The warning stays for 2500 ms.
     */
    private Boolean VerifyLoading() {
        if (directory == null
                || directory.getParent() == null
                || directory.getAbsolutePath().equals(System.getenv("AppData"))
                || directory.getAbsolutePath().equals(System.getenv("SystemRoot"))
                || directory.getAbsolutePath().equals(System.getenv("ProgramData"))
                || directory.getAbsolutePath().equals(System.getenv("ProgramFiles"))
                || directory.getAbsolutePath().equals(System.getenv("ProgramFiles(x86)"))) {
            myFunctions.notifier("Attenzione", "Directory di lavoro non disponibile, impossibile continuare!", Alert.AlertType.WARNING, 2500.0);
            return false;
        }
        return true;
    }

    /*
     * Avvio il caricamento delle fatture presenti all'interno delle directory selezionate
     */
    private void Loading() {
        myFunctions.Logga("Inizio loading fatture");
        if (!VerifyLoading()) {
            myFunctions.Logga("Verifica loading fallita");
            return;
        }
        myFunctions.Logga("directory=" + directory.getAbsolutePath());

        // The directory is pinned in a local so the success handler sees the directory this run
        // started with, even if the field changes meanwhile.
        File directoryRoot = directory;

        //Preparo la lista dei file presenti nella directory e sotto directory
        arrayFiles.clear();
        try {
            // The walk is recursive and filters on the full path string. On an IOException the
            // list stays as just cleared, so loading goes on with zero files.
            arrayFiles = Files.walk(Paths.get(directory.getAbsolutePath()))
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
            ex.printStackTrace();
        }
        myFunctions.Logga("   arrayFiles.size=" + arrayFiles.size());

        //Con 10000 o piu' file chiedo conferma poiche' il tempo di elaborazione
        //  potrebbe essere molto lungo
        if (arrayFiles.size() >= 10000
                && (settings.get("optMessageMoreFiles", "").equals("Always")
                || settings.get("optMessageMoreFiles", "").isEmpty())) {
            Alert alert = myFunctions.alertWithOptOut(
                    "AssoInvoice",
                    "Sono stati rilevati più di 10000 file nella directory selezionata.\n"
                    + "L'elaborazione potrebbe richiedere qualche minuto d'attesa, continuare?",
                    "",
                    Alert.AlertType.CONFIRMATION,
                    "Non mostrare più in futuro",
                    optOut -> _lambda$26((Boolean) optOut),
                    ButtonType.YES, ButtonType.NO
            );

            // Only an explicit NO cancels. It returns before the counters and the list are reset,
            // so the previous results stay on screen.
            if (alert.showAndWait().filter(t -> t == ButtonType.NO).isPresent()) {
                return;
            }
        }

        // This reset must come before the task starts, because Load appends to listFatture and
        // increments errorLoading.
        errorLoading = 0;
        listFatture.clear();

        Loader();

        //Carico i dati all'interno dell'oggetto Task
        // Gestione con TASK
        final Task<Boolean> task = new Task<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                updateMessage("Caricamento...");

                LoadInvoice();

                return true;
            }

            private void LoadInvoice() {
                AtomicInteger progress = new AtomicInteger();
                // Files are loaded one after another on the background thread. Load adds to
                // listFatture and errorLoading from this thread.
                arrayFiles.stream().forEach((File file) -> {
                    progress.incrementAndGet();
                    Load(file, readXML, sign);
                    updateProgress(progress.get() + 1, arrayFiles.size());
                    // The percentage is rounded, for example 25 files of 200 gives 12.5, shown as
                    // 13%.
                    updateMessage("Caricamento (" + String.valueOf(Math.round(((double) progress.get() / (double) arrayFiles.size()) * 100)) + "%)");
                });
            }
        };

        // Task state handlers are invoked on the JavaFX application thread.
        task.setOnRunning((WorkerStateEvent event) -> {
            _lambda$28(task, event);
        });
        task.setOnSucceeded((WorkerStateEvent event) -> {
            _lambda$30(task, directoryRoot, event);
        });

        Thread th = new Thread(task);
        // Daemon, so a long load does not keep the JVM alive after the window closes.
        th.setDaemon(true);
        th.start();
    }

    /**
     * This rebuilds the year tabs from scratch. The first tab, id "0", stands for all years, and
     * each other tab's id is the year as a string.
     */
    private void CaricaAnniFatture() {
        tabPaneYears.getTabs().clear();

        Tab tabAllYears = new Tab();
        tabAllYears.setClosable(false);
        tabAllYears.setId("0");
        Label labelAllYears = new Label("Tutti gli anni");
        labelAllYears.setFont(customFontTitle);
        tabAllYears.setGraphic(labelAllYears);
        tabPaneYears.getStyleClass().add("tab-pane-year");

        tabPaneYears.getTabs().add(tabAllYears);

        Map<Date, List<Invoice>> mapListFatture = listFatture.stream()
                .collect(Collectors.groupingBy(Invoice::getDataFattura));

        List<Integer> years = new ArrayList<>();
        for (Map.Entry<Date, List<Invoice>> entry : mapListFatture.entrySet()) {
            // Every invoice in a group shares the same date, so the first one gives the group's
            // year.
            Invoice fattura = entry.getValue().get(0);

            Calendar c = new GregorianCalendar();
            c.setTime(fattura.getDataFattura());
            int year = c.get(Calendar.YEAR);
            if (!years.contains(year)) {
                years.add(year);
            }
        }

        Comparator<? super Integer> comparatorInvoice_byData = new Comparator<Integer>() {
            @Override
            public int compare(Integer o1, Integer o2) {
                return o1.compareTo(o2);
            }
        };
        // Years are listed in ascending order, after the all-years tab.
        Collections.sort(years, comparatorInvoice_byData);

        for (int i = 0; i < years.size(); i++) {
            Tab tab = new Tab();
            tab.setClosable(false);
            tab.setId(String.valueOf(years.get(i)));
            Label labelYear = new Label(String.valueOf(years.get(i)));
            labelYear.setFont(customFontTitle);
            tab.setGraphic(labelYear);
            tabPaneYears.getTabs().add(tab);
        }
    }

    private void DisableControl(Boolean Disable) {
        tabPaneYears.setDisable(Disable);
        tabPaneMonths.setDisable(Disable);
        splitPaneMain.setDisable(Disable);
        splitPaneGlobal.setDisable(Disable);
        btnSettings.setDisable(Disable);

    }

    /**
     * All timelines start at once, and each fires once after its own cumulative delay.
     * Duration.add returns a new value, so every KeyFrame keeps its own time. The steps fire at 1
     * s, 6.5 s and then every 2 s, with the end at 26.5 s. Controls stay disabled until
     * CloseTutorial.
     */
    private void ShowTutorial(Node node) {
        DisableControl(true);

        hboxHeader.getChildren().add(hboxCloseTutorial);
        Duration duration = Duration.millis(1000);

        timelineDirectory = new Timeline(new KeyFrame(duration, (ActionEvent event) -> {
            _lambda$33(event);
        }));
        timelineDirectory.play();

        // The first step gets a longer 5.5 s before the next one.
        duration = duration.add(Duration.millis(5500));
        timelineYears = new Timeline(new KeyFrame(duration, (ActionEvent event) -> {
            _lambda$34(event);
        }));
        timelineYears.play();

        duration = duration.add(Duration.millis(2000));
        timelineMonth = new Timeline(new KeyFrame(duration, (ActionEvent event) -> {
            _lambda$35(event);
        }));
        timelineMonth.play();

        duration = duration.add(Duration.millis(2000));
        timelineCedentePrestatore = new Timeline(new KeyFrame(duration, (ActionEvent event) -> {
            _lambda$36(event);
        }));
        timelineCedentePrestatore.play();

        duration = duration.add(Duration.millis(2000));
        timelineCessionarioCommitente = new Timeline(new KeyFrame(duration, (ActionEvent event) -> {
            _lambda$37(event);
        }));
        timelineCessionarioCommitente.play();

        duration = duration.add(Duration.millis(2000));
        timelineFatture = new Timeline(new KeyFrame(duration, (ActionEvent event) -> {
            _lambda$38(event);
        }));
        timelineFatture.play();

        duration = duration.add(Duration.millis(2000));
        timelinePrintAll = new Timeline(new KeyFrame(duration, (ActionEvent event) -> {
            _lambda$39(event);
        }));
        timelinePrintAll.play();

        duration = duration.add(Duration.millis(2000));
        timelineCompletaSemplificata = new Timeline(new KeyFrame(duration, (ActionEvent event) -> {
            _lambda$40(event);
        }));
        timelineCompletaSemplificata.play();

        duration = duration.add(Duration.millis(2000));
        timelineExport = new Timeline(new KeyFrame(duration, (ActionEvent event) -> {
            _lambda$41(event);
        }));
        timelineExport.play();

        duration = duration.add(Duration.millis(2000));
        timelinePrint = new Timeline(new KeyFrame(duration, (ActionEvent event) -> {
            _lambda$42(event);
        }));
        timelinePrint.play();

        duration = duration.add(Duration.millis(2000));
        timelineSignMark = new Timeline(new KeyFrame(duration, (ActionEvent event) -> {
            _lambda$43(event);
        }));
        timelineSignMark.play();

        duration = duration.add(Duration.millis(2000));
        timelineEnd = new Timeline(new KeyFrame(duration, (ActionEvent event) -> {
            _lambda$44(event);
        }));
        timelineEnd.play();
    }

    /**
     * This must only be called after ShowTutorial, because the timeline fields are null until it
     * assigns them. It stops any step still pending, so no popover appears after closing, then
     * hides every popover and re-enables the controls.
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

        // The end step has no popover of its own to hide.
        if (timelineEnd.getStatus() == Animation.Status.RUNNING) {
            timelineEnd.stop();
        }

        DisableControl(false);

        hboxHeader.getChildren().remove(hboxCloseTutorial);
    }

    /**
     * Cursor changes go through runLater, so this can be called off the JavaFX thread. The styled
     * copy is made read-only before it is handed to the desktop application.
     */
    private void Apri(String filename) {
        Platform.runLater(() -> {
            sceneMain.setCursor(Cursor.WAIT);
        });

        String returnFilename = myFunctions.applyStyleSheetsXml(new File(filename));

        File lFile = new File(returnFilename);
        lFile.setReadOnly();

        // The default cursor is only queued after open returns.
        DesktopApi.open(lFile);
        Platform.runLater(() -> {
            sceneMain.setCursor(Cursor.DEFAULT);
        });
    }

    /**
     * This shows the signature details in a popover anchored to the invoking node. If verification
     * fails with any of the listed exceptions, the popover shows the exception message instead.
     */
    private void VerifySignMark(Node nodeInvoke, String filename) {
        Platform.runLater(() -> {
            sceneMain.setCursor(Cursor.WAIT);
        });

        VBox vboxInfoSign;
        try {
            vboxInfoSign = new VBox();

            // verify returns the box that is displayed.
            vboxInfoSign = sign.verify(filename);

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
            popOverVerifySign.setContentNode(new TextFlow(vboxInfoSign));
            popOverVerifySign.show(nodeInvoke);
        } catch (CMSException | IOException | ParseException | CertificateException | OperatorCreationException | InvalidKeyException | NoSuchAlgorithmException | NoSuchProviderException | SignatureException | TSPException eVerifySign) {
            Functions.popover(nodeInvoke,
                    PopOver.ArrowLocation.RIGHT_TOP,
                    FXCollections.observableArrayList(new Label(eVerifySign.getLocalizedMessage())),
                    true, true);
            eVerifySign.printStackTrace();
        } finally {
            // The finally block queues the cursor reset on every path, including the failure path.
            Platform.runLater(() -> {
                sceneMain.setCursor(Cursor.DEFAULT);
            });
        }
    }
}
