import entities.Invoice;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.print.PageOrientation;
import javafx.print.Printer;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Stage;
import org.controlsfx.control.PopOver;
import utility.Functions;

public class ViewMain extends Application {

    //##########################################################################
    // colori, funzioni e scena
    private Color colAzzurro = Color.rgb(46, 175, 235);
    private Functions myFunctions;
    private Scene sceneMain = new Scene(new Group(), colAzzurroTenue);
    
    //##########################################################################
    // liste esposte visualizzazione
    private ListView<Invoice> listViewCedentePrestatore = new ListView<>();
    private ListView<Invoice> listViewCessionarioCommittente = new ListView<>();
    private ListView<Invoice> listViewFatture = new ListView<>();
    private final List<Invoice> listFatture = new ArrayList<>();
    
    //##########################################################################    
    // tabpane esposti visualizzazione
    private TabPane tabPaneYears = new TabPane();
    private TabPane tabPaneMonths = new TabPane();
    
    //##########################################################################
    // bottoni esposti directory
    private Button btnSettings = new Button();

    //##########################################################################
    // preferences applicazione
    private static Preferences settings = preferences.node("settings");
    private Label labelNomeDirectory = new Label("(Nessuna directory selezionata)");
    
    //##########################################################################
    // popup
    private PopOver popOverPrint = new PopOver();
    private PopOver popOverConfigProxy = new PopOver();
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
    private HBox hboxCloseTutorial = new HBox();
    private Stage loaderStage;
    private Label labelProgress = new Label();
    private ProgressBar pProgress = new ProgressBar();
    private HBox hboxHeader = new HBox();
    /**
     * getResource resolves "res/..." relative to this class's package. A missing image yields
     * null, and toString then fails while the view is being constructed.
     */
    private Button btnPrint = new Button("", new ImageView(new Image(getClass().getResource("res/print.png").toString())));

    //##########################################################################
    // stage principale e bottoni esposti documento
    private Stage mainStage = new Stage();
    private Button btnExportFile = new Button("", new ImageView(new Image(getClass().getResource("res/download.png").toString())));
    private Button btnPrintFile = new Button("", new ImageView(new Image(getClass().getResource("res/print.png").toString())));
    private Button btnVerifySign = new Button("", new ImageView(new Image(getClass().getResource("res/verifySign.png").toString())));
    
    //##########################################################################
    // altre variabili di classe
    int errorLoading = 0;

    //##########################################################################
    // controlli interfaccia per stile e proxy
    private ComboBox comboBoxStileFattura;
    private TextField tbProxyIndirizzoIP;
    private TextField tbProxyPorta;
    private TextField tbProxyUsername;
    private PasswordField tbProxyPassword;    
    
    //##########################################################################
    // popup condizioni
    Stage popupCondizioniUso = new Stage();
    /**
     * Runs when the loading task succeeds. It closes the loader, re-enables the controls and
     * builds the lists. It then warns about import errors, a missing style sheet or a folder with
     * no invoices.
     */
    private void onLoadSucceeded(Task t, File f, WorkerStateEvent e){
        Platform.runLater(() -> {
            sceneMain.setCursor(Cursor.DEFAULT);
        });
        // After success the label follows the task's last message.
        labelProgress.textProperty().bind(t.messageProperty());
        // The progress bar is still bound to the task's progress, and a bound property cannot be
        // set, so the unbind must come before setProgress or it throws.
        pProgress.progressProperty().unbind();
        pProgress.setProgress(1.0F);
        loaderStage.close();
        DisableControl(false);
        mainStage.setTitle("AssoInvoice");
        BuildListView();
        // Deferred, so the year tabs are filled on a later pulse, after this handler returns.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                CaricaAnniFatture();
            }
        });
        myFunctions.Logga("Loading fatture terminato");
        myFunctions.Logga("   listFatture.size=" + listFatture.size());
        myFunctions.Logga("   errorLoading=" + errorLoading);
        // Failed documents are only counted and reported. The documents that did load are still
        // shown.
        if (errorLoading > 0) {
            myFunctions.notifier("Attenzione", "Alcuni documenti non sono stati importati per errori durante l'elaborazione!", Alert.AlertType.WARNING, 2500F);
        }
        // A load can succeed without a style sheet; the user is only warned.
        if (myFunctions.getStyleSheetsFatt() == null) {
            myFunctions.notifier("Attenzione", "Non è stato associato un foglio di stile!\nControllare le impostazioni!", Alert.AlertType.WARNING, 3500F);
        }
        // seleziona di default il primo elemento
        if (listFatture.size() > 0) {
            // This is posted after the CaricaAnniFatture runnable, and runLater keeps posting
            // order, so the first row of each list is selected after the year tabs are loaded.
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    listViewCedentePrestatore.getSelectionModel().select(0);
                    listViewCessionarioCommittente.getSelectionModel().select(0);
                    listViewFatture.getSelectionModel().select(0);
                }
            });
            // The folder is saved as the default, and shown in the label, only when it held at
            // least one invoice. An empty folder leaves the stored setting as it was.
            settings.put("directoryDefault", f.getAbsolutePath());
            labelNomeDirectory.setText(f.getAbsolutePath());
            labelNomeDirectory.setFont(Font.font("Arial", FontWeight.BOLD, 12F));
            labelNomeDirectory.setTextFill(colAzzurro);
        } else {
            myFunctions.notifier("Attenzione", "Nessuna fattura elettronica trovata!\nCambiare la directory di lavoro.", Alert.AlertType.WARNING, 2500F);
        }
    }
    /**
     * First step of the guided tour. Each later show*Tip hides the popover set by the step before
     * it, so the steps must run in this order: settings, years, month, cedente, cessionario,
     * invoices, print all, style, export, print, sign.
     */
    private void showSettingsTip(javafx.event.ActionEvent ae) {
        Label lblSettings = new Label("Seleziona la cartella di lavoro contenente le fatture elettroniche da consultare\ned il foglio di stile desiderato per poterle visualizzare.");
        lblSettings.setFont(Font.font("Arial", 12F));
        popOverDirectory = Functions.popover(btnSettings, PopOver.ArrowLocation.TOP_LEFT, FXCollections.observableArrayList(new Node[]{new ImageView(new Image(getClass().getResource("res/1.png").toString())), lblSettings}), false, false);
    }
    private void showYearsTip(javafx.event.ActionEvent ae) {
        popOverDirectory.hide();
        Label lblYears = new Label("Seleziona l'anno desiderato");
        lblYears.setFont(Font.font("Arial", 12F));
        popOverTabYears = Functions.popover(tabPaneYears, PopOver.ArrowLocation.TOP_LEFT, FXCollections.observableArrayList(new Node[]{new ImageView(new Image(getClass().getResource("res/2.png").toString())), lblYears}), false, false);
    }
    private void showMonthTip(javafx.event.ActionEvent ae) {
        popOverTabYears.hide();
        Label lblMonth = new Label("Seleziona il mese desiderato");
        lblMonth.setFont(Font.font("Arial", 12F));
        popOverTabMonth = Functions.popover(tabPaneMonths, PopOver.ArrowLocation.TOP_LEFT, FXCollections.observableArrayList(new Node[]{new ImageView(new Image(getClass().getResource("res/3.png").toString())), lblMonth}), false, false);
    }
    private void showCedenteTip(javafx.event.ActionEvent ae) {
        popOverTabMonth.hide();
        Label lblListCedentePrestatore = new Label("Seleziona il Cedente Prestatore");
        lblListCedentePrestatore.setFont(Font.font("Arial", 12F));
        popOverCedentePrestatore = Functions.popover(listViewCedentePrestatore, PopOver.ArrowLocation.BOTTOM_LEFT, FXCollections.observableArrayList(new Node[]{new ImageView(new Image(getClass().getResource("res/4.png").toString())), lblListCedentePrestatore}), false, false);
    }
    private void showCessionarioTip(javafx.event.ActionEvent ae) {
        popOverCedentePrestatore.hide();
        Label lblListCessionarioCommitente = new Label("Seleziona il Cessionario Commitente");
        lblListCessionarioCommitente.setFont(Font.font("Arial", 12F));
        popOverCessionarioCommitente = Functions.popover(listViewCessionarioCommittente, PopOver.ArrowLocation.BOTTOM_LEFT, FXCollections.observableArrayList(new Node[]{new ImageView(new Image(getClass().getResource("res/5.png").toString())), lblListCessionarioCommitente}), false, false);
    }
    private void showListFattureTip(javafx.event.ActionEvent ae) {
        popOverCessionarioCommitente.hide();
        Label lblListFatture = new Label("Seleziona la fattura desiderata per la consultazione");
        lblListFatture.setFont(Font.font("Arial", 12F));
        popOverListFatture = Functions.popover(listViewFatture, PopOver.ArrowLocation.BOTTOM_LEFT, FXCollections.observableArrayList(new Node[]{new ImageView(new Image(getClass().getResource("res/6.png").toString())), lblListFatture}), false, false);
    }
    private void showPrintAllTip(javafx.event.ActionEvent ae) {
        popOverListFatture.hide();
        Label lblButtonPrintAll = new Label("Stampa le fatture (Multiselezione)");
        lblButtonPrintAll.setFont(Font.font("Arial", 12F));
        popOverButtonPrintAll = Functions.popover(btnPrint, PopOver.ArrowLocation.BOTTOM_LEFT, FXCollections.observableArrayList(new Node[]{new ImageView(new Image(getClass().getResource("res/7.png").toString())), lblButtonPrintAll}), false, false);
    }
    private void showStyleTip(javafx.event.ActionEvent ae) {
        popOverButtonPrintAll.hide();
        Label lblButtonCompletaSemplificata = new Label("Selezionare il tipo di visualizzazione");
        lblButtonCompletaSemplificata.setFont(Font.font("Arial", 12F));
        popOverButtonCompletaSemplificata = Functions.popover(comboBoxStileFattura, PopOver.ArrowLocation.BOTTOM_LEFT, FXCollections.observableArrayList(new Node[]{new ImageView(new Image(getClass().getResource("res/8.png").toString())), lblButtonCompletaSemplificata}), false, false);
    }
    private void showExportTip(javafx.event.ActionEvent ae) {
        popOverButtonCompletaSemplificata.hide();
        Label lblButtonExport = new Label("Esporta la fattura");
        lblButtonExport.setFont(Font.font("Arial", 12F));
        popOverButtonExport = Functions.popover(btnExportFile, PopOver.ArrowLocation.BOTTOM_RIGHT, FXCollections.observableArrayList(new Node[]{new ImageView(new Image(getClass().getResource("res/9.png").toString())), lblButtonExport}), false, false);
    }
    private void showPrintTip(javafx.event.ActionEvent ae) {
        popOverButtonExport.hide();
        Label lblButtonPrint = new Label("Stampa la fattura");
        lblButtonPrint.setFont(Font.font("Arial", 12F));
        popOverButtonPrint = Functions.popover(btnPrintFile, PopOver.ArrowLocation.TOP_RIGHT, FXCollections.observableArrayList(new Node[]{new ImageView(new Image(getClass().getResource("res/10.png").toString())), lblButtonPrint}), false, false);
    }
    private void showSignTip(javafx.event.ActionEvent ae) {
        popOverButtonPrint.hide();
        Label lblButtonSingMark = new Label("Verifica la firma digitale");
        lblButtonSingMark.setFont(Font.font("Arial", 12F));
        popOverButtonSignMark = Functions.popover(btnVerifySign, PopOver.ArrowLocation.RIGHT_TOP, FXCollections.observableArrayList(new Node[]{new ImageView(new Image(getClass().getResource("res/11.png").toString())), lblButtonSingMark}), false, false);
    }
    /**
     * Last tour step. It re-enables the controls and removes the close-tutorial box from the
     * header.
     */
    private void closeSignTip(javafx.event.ActionEvent ae) {
        popOverButtonSignMark.hide();
        DisableControl(false);
        hboxHeader.getChildren().remove(hboxCloseTutorial);
    }
    private void printFiles(TextField textCopies,
            List files,
            ComboBox comboBoxPrinters,
            ToggleGroup groupLayout,
            javafx.event.ActionEvent event) {
        // Integer.valueOf throws NumberFormatException on blank or non-numeric text. A count below
        // 1 does nothing. The task reads the field again on its own thread, so the count used is
        // the one present at that moment.
        if (Integer.valueOf(textCopies.getText()) >= 1) {
            sceneMain.setCursor(Cursor.WAIT);
            Task<Void> task = new Task<Void>() {
                @Override
                public Void call() {
                    // Print errors are swallowed here, so call still returns normally. The task
                    // then counts as succeeded and onPrintFinished still runs to reset the cursor
                    // and hide the print popover.
                    try {
                        // groupLayout needs a selected toggle whose user data is a
                        // PageOrientation, and comboBoxPrinters needs a Printer value. Otherwise
                        // the cast or call fails inside the task and is caught below.
                        myFunctions.printFile(files,
                                0,
                                (Printer) comboBoxPrinters.getValue(),
                                Integer.valueOf(textCopies.getText()),
                                (PageOrientation) groupLayout.getSelectedToggle().getUserData());
                    } catch (Exception e) {
                        sceneMain.setCursor(Cursor.DEFAULT);
                    }
                    return null;
                }
            };
            task.setOnSucceeded(e -> {
                onPrintFinished(e);
            });
            // Printing runs on its own thread to keep the FX thread free. The onSucceeded handler
            // is delivered back on the FX thread.
            Thread thread = new Thread(task);
            thread.start();
        }
    }
    /**
     * Switches a pair of buttons: btn1 and btn2 become disabled, btn3 and btn4 enabled.
     */
    private static void disableButtons(Button btn1, Button btn2, Button btn3, Button btn4, javafx.event.ActionEvent event) {
        btn1.setDisable(true);
        btn2.setDisable(true);
        btn3.setDisable(false);
        btn4.setDisable(false);
    }
    /**
     * Stores an empty terms value before exiting, the same as declineTerms.
     */
    private void closeTermsAndExit(javafx.event.ActionEvent event) {
        myFunctions.setCondizioniUso("");
        exit(event);
    }
    /**
     * Stores the accepted terms text and closes only the popup; the application keeps running.
     */
    private void acceptTermsAndClose(String condizioni, javafx.event.ActionEvent event) {
        myFunctions.setCondizioniUso(condizioni);
        popupCondizioniUso.close();
    }
    private void declineTerms(javafx.event.ActionEvent event) {
        myFunctions.setCondizioniUso("");
        exit(event);
    }
    /**
     * The fields are stored exactly as typed, with no checks, and the port stays text.
     */
    private void saveProxySettings(CheckBox cbProxyConfig, javafx.event.ActionEvent event) {
        myFunctions.setProxyAbilitato(cbProxyConfig.isSelected());
        myFunctions.setProxyIndirizzoIP(tbProxyIndirizzoIP.getText());
        myFunctions.setProxyPorta(tbProxyPorta.getText());
        myFunctions.setProxyUsername(tbProxyUsername.getText());
        myFunctions.setProxyPassword(tbProxyPassword.getText());
        popOverConfigProxy.hide();
    }
    /**
     * Only the popover closes; the stored proxy settings are left untouched.
     */
    private void cancelProxySettings(javafx.event.ActionEvent event) {
        popOverConfigProxy.hide();
    }
    /**
     * Success handler of the print task, run on the FX thread.
     */
    private void onPrintFinished(WorkerStateEvent e) {
        sceneMain.setCursor(Cursor.DEFAULT);
        popOverPrint.hide();
    }
}
