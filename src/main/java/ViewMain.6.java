import entities.Attachments;
import entities.Invoice;
import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.print.PageOrientation;
import javafx.print.Printer;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import org.controlsfx.control.PopOver;
import utility.DesktopApi;
import utility.Functions;

/**
 * JavaFX application class. The methods here build the content boxes for the print, attachment
 * preview, terms of use and proxy settings windows.
 */
public class ViewMain extends Application {

    //===========================================================
    //DEFINIZIONE VARIABILI (oggetti, variabili, array, liste,..)
    //===========================================================
    private Functions                    myFunctions;
    private static       String         applicationVersion;
    //oggetti di INTERFACCIA UTENTE
    private Scene                        sceneMain           = new Scene(new Group(), colAzzurroTenue);
    /**
     * A single popover instance, hidden by the print task when printing ends.
     */
    private PopOver                      popOverPrint        = new PopOver();
    private WebView                      browserAnteprima;                                   //browser per la visualizzaione degli allegati/fatture in anteprima
    private WebEngine                    webEngineAnteprima;                                 //web per la visualizzaione degli allegati/fatture in anteprima
    /**
     * Instance fields, so each call to createWindowConfigProxy replaces the fields from an earlier
     * call.
     */
    private TextField tbProxyIndirizzoIP, tbProxyPorta, tbProxyUsername;
    private PasswordField tbProxyPassword;


  
    /**
     * Builds the print panel for the given files: printer choice, copy count (1..999) and page
     * orientation. Pressing ENTER in the copy field starts printing.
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
            if (DesktopApi.getOs() == DesktopApi.EnumOS.macos) {   //per MAC OSX
                // The lpstat command is run before the printer list is read, and its output is not
                // used.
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
            if(options.size() == 0) {
                myFunctions.notifier("Attenzione","Verificare di aver installato almeno una stampante prima di continuare!",Alert.AlertType.WARNING,2000.0);
                return;
            }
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
        // Accepts an edit only if the resulting text is 1 to 3 digits with a value of at least 1.
        // For example, "0" and "1000" are rejected and "007" is accepted as 7. An empty result is
        // also rejected, so the field can never be cleared and must be overwritten instead.
        TextFormatter<Integer> textFormatter = new TextFormatter<>((TextFormatter.Change change) -> {
            String newText = change.getControlNewText();
            if (validNumberText.matcher(newText).matches() && newText.length()<=3) {
                if (!newText.isEmpty()) {
                    // Cannot overflow, because the text is at most three digits.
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
                // The key is matched by the name of its key code.
                if (ke.getCode().toString().equals("ENTER") && (!textCopies.getText().isEmpty() || comboBoxPrinters.getValue()!=null)) {
                    if (Integer.valueOf(textCopies.getText())>=1) {
                        sceneMain.setCursor(Cursor.WAIT);                               // Cambia il cursore in modo da indicare che il processo è in attesa come una clessidra
                        // Printing runs on a separate thread so the FX thread stays responsive.
                        // The printer, copy count and orientation are read from the controls when
                        // call() starts.
                        Task<Void> task = new Task<Void>() {
                            @Override
                            public Void call() {
                                try {
                                    // The cast relies on both radio buttons carrying a
                                    // PageOrientation as user data and on one of them always being
                                    // selected.
                                    myFunctions.printFile(files, 0,(Printer) comboBoxPrinters.getValue(), Integer.valueOf(textCopies.getText()),(PageOrientation) groupLayout.getSelectedToggle().getUserData());
                                } catch (Exception e) {
                                    sceneMain.setCursor(Cursor.DEFAULT);        //RIMETTE IL CURSORE CON LA FRECCIA POIchè SI E' FERMATO IL THREAD
                                }
                                return null;
                            }
                        };
                        // Because call() catches every exception and returns null, the task always
                        // ends as succeeded, so the cursor is restored and the popover hidden
                        // whether or not printFile threw. This handler runs on the FX thread.
                        task.setOnSucceeded(event -> {          //stampa terminata: ripristina il cursore e chiude la finestra
                            sceneMain.setCursor(Cursor.DEFAULT);
                            popOverPrint.hide();
                        });
                        new Thread(task).start();
                    }
                }
            }
        });
        // Default of one copy, inside the 1..999 range the formatter allows.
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
        // The user data carries the page orientation, which is read both by the image listener and
        // when printing.
        optPortrait.setUserData(PageOrientation.PORTRAIT);
        // Preselecting portrait keeps getSelectedToggle non-null and matches the portrait image
        // loaded below.
        optPortrait.setSelected(true);
        optLandscape.setToggleGroup(groupLayout);
        optLandscape.setUserData(PageOrientation.LANDSCAPE);
        imgLayout.setImage(new Image(this.getClass().getResource("res/portrait.png").toString()));
        groupLayout.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
            @Override
            public void changed(ObservableValue<? extends Toggle> observable, Toggle oldToggle, Toggle newToggle) {
                // A toggle group can have no selection, so null is checked before reading user
                // data.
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
        btnOK.setOnAction(e -> _lambda$53(textCopies,files,comboBoxPrinters,groupLayout,e));
        VBox vboxOk = new VBox();
        vboxOk.setAlignment(Pos.CENTER_RIGHT);
        vboxOk.setPadding(new Insets(0, 0, 0, 0));                                          //top, right, bottom, left
        vboxOk.getChildren().addAll(btnOK);
        VBox vboxPrinters = new VBox();
        vboxPrinters.setSpacing(10);
        vboxPrinters.setPadding(new Insets(10, 10, 10, 10));                               //top, right, bottom, left
        vboxPrinters.getChildren().addAll(vboxUtility,vboxOk);
        return vboxPrinters;                                                                                            //finestra creata correttamente
    }
    
    /**
     * Builds the attachment preview: a combo box of the invoice's attachments and a fixed-size web
     * view that shows the selected one.
     */
    private VBox createWindowAnteprimaAllegato(Invoice item) {
        //------ elenco (COMBO BOX) degli allegati -----
        Label lblAllegati = new Label("Seleziona l'allegato");
        // The attachments are copied into a new observable list, so the combo box does not share
        // the invoice's list.
        ObservableList<Attachments> listAllegati = FXCollections.observableArrayList(FXCollections.observableList(item.getAttachments()));
        ComboBox<Attachments> cbAllegati = new ComboBox<Attachments>(listAllegati);  
        // The first attachment is selected before the listener is registered, so the listener does
        // not fire for it. The first preview is loaded explicitly once the web engine exists. With
        // no attachments the value is null and is passed on as is.
        cbAllegati.getSelectionModel().selectFirst();
        //-----------------evento di modifica della selezione nella comboBox-----------------
        cbAllegati.valueProperty().addListener(new ChangeListener<Attachments>() {
            @Override 
            public void changed(ObservableValue ov, Attachments t, Attachments t1) {  
                CaricaAllegatoInAnteprima(t1);
            }    
        });
        HBox hboxElenco = new HBox();
        hboxElenco.setSpacing(10);
        hboxElenco.setPadding(new Insets(0, 0, 0, 0));                          //top,right, bottom, left
        hboxElenco.setAlignment(Pos.BOTTOM_LEFT);
        hboxElenco.getChildren().addAll(lblAllegati,cbAllegati);
        //-----------------dichiarazione metodi per il browser {anteprima allegato in pdf}----------
        browserAnteprima = new WebView();                                    //browser
        // 896x696 fits inside the 900x700 scroll pane below, leaving room for its border.
        browserAnteprima.setMinSize(896, 696);                               //browser
        browserAnteprima.setMaxSize(896, 696);
        webEngineAnteprima = browserAnteprima.getEngine();
        // Must come after webEngineAnteprima is assigned, since the preview is loaded into that
        // engine.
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
     * Builds the terms of use panel with two documents, each followed by an approve and a reject
     * button. condizioniInUso is handed only to the second approve handler.
     */
    private VBox createWindowCondizioniUso(String condizioniInUso) {
        //-----------------dichiarazione metodi per il l'accordo sulle condizioni di uso dell'applicazione----------
        String headerText = "";
        if(applicationVersion != "")
            headerText = "Condizioni d'uso - AssoInvoice " + applicationVersion;
        else
            headerText = "Condizioni d'uso - AssoInvoice";
        Label lblTitleApp = new Label(headerText);
        lblTitleApp.setFont(Font.font("Arial", FontWeight.BOLD, 12));  
        //-----------------prima condizione di uso dell'aplicazione {lettura file dal disco}----------
        WebView view1 = new WebView();                                  
        // Only the height is set, and the width stays at its default.
        view1.setPrefHeight(300);                                 //la larghezza resta quella predefinita
        WebEngine engine1 = view1.getEngine();
        try {
            // The resource is copied to the temp folder before the engine loads it from there. On
            // any failure a short message is shown in place of the document.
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
            // Same copy-then-load order as the first document, with the same fallback text on
            // failure.
            myFunctions.CopiaFileResInLocaleSeNecessario("CondizioniContrattuali_Clausole.htm", true);                                      
            engine2.load("file:///" + myFunctions.getPathTmp() + "CondizioniContrattuali_Clausole.htm");    
        }catch(Exception ex) {
            engine2.loadContent("Impossibile caricare il file CondizioniContrattuali_Clausole.htm");
        }
        //-----------------pulsante di accettazione seconda condizione di uso dell'aplicazione {caricata dal file dal disco precedentemente}--------------
        Button btnApprovo2 = new Button("Approvo");
        btnApprovo2.getStyleClass().add("buttonConferma");
        btnApprovo2.setCursor(Cursor.HAND);
        // The second pair starts disabled. Only the handler on btnApprovo1 is given these buttons.
        btnApprovo2.setDisable(true);
        Button btnNonApprovo2 = new Button("Non approvo");
        btnNonApprovo2.getStyleClass().add("buttonConferma");
        btnNonApprovo2.setCursor(Cursor.HAND);
        btnNonApprovo2.setDisable(true);
        btnApprovo1.setOnAction(e -> _lambda$55(btnApprovo1, btnNonApprovo1, btnApprovo2, btnNonApprovo2, e));
        btnNonApprovo1.setOnAction(e -> _lambda$56(e));
        btnApprovo2.setOnAction(e -> _lambda$57(condizioniInUso, e));
        btnNonApprovo2.setOnAction(e -> _lambda$58(e));
        HBox hboxPulsanti2 = new HBox();
        hboxPulsanti2.setSpacing(10);
        hboxPulsanti2.setPadding(new Insets(0, 0, 0, 0));
        hboxPulsanti2.setAlignment(Pos.BOTTOM_RIGHT);
        hboxPulsanti2.getChildren().addAll(btnApprovo2, btnNonApprovo2);
        //-------dichiarazione di tutti gli oggetti inseriti in una verticale unica condizioni di uso dell'aplicazione {web}-------------
       VBox vboxCondizioniUso = new VBox();
        vboxCondizioniUso.setSpacing(10);
        vboxCondizioniUso.setPadding(new Insets(10, 10, 10, 10));
        vboxCondizioniUso.getChildren().addAll(lblTitleApp, view1, hboxPulsanti1, view2, hboxPulsanti2);
        return vboxCondizioniUso;                                                                               //finestra creata correttamente
    }
    
    /**
     * Builds the proxy settings panel, prefilled from myFunctions. The four input fields are
     * enabled only while the checkbox is selected.
     */
    private VBox createWindowConfigProxy() {
        //---------------oggetti della finestra di configurazione dei parametri del server proxy------------------
        CheckBox chkUsaProxy = new CheckBox("Utilizza un server proxy per la connessione Internet");
        chkUsaProxy.setCursor(Cursor.HAND);
        chkUsaProxy.setSelected(myFunctions.getProxyAbilitato());
        // Registered after setSelected, so it does not fire for the initial value. It uses the
        // proxy fields assigned further down, which are already set whenever the user toggles the
        // box.
        chkUsaProxy.selectedProperty().addListener(new ChangeListener<Boolean>() {
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue){   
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
        tbProxyPassword.setText(myFunctions.getProxyPassword());
        HBox hboxPassword = new HBox();
        hboxPassword.getChildren().addAll(lbPassword,tbProxyPassword);
        Button btnConferma = new Button("Conferma");
        btnConferma.getStyleClass().add("buttonConferma");
        btnConferma.setCursor(Cursor.HAND);
        btnConferma.setOnAction(e -> _lambda$59(chkUsaProxy, e));
        Button btnAnnulla = new Button("Annulla");
        btnAnnulla.getStyleClass().add("buttonConferma");
        btnAnnulla.setCursor(Cursor.HAND);
        btnAnnulla.setOnAction(e -> _lambda$60(e));
        HBox hboxPulsanti = new HBox();
        hboxPulsanti.setSpacing(20);
        hboxPulsanti.setAlignment(Pos.CENTER);
        hboxPulsanti.setPadding(new Insets(20, 0, 0, 0));
        hboxPulsanti.getChildren().addAll(btnConferma,btnAnnulla);
        VBox vboxConfigProxy = new VBox();
        vboxConfigProxy.setSpacing(10);
        vboxConfigProxy.setPadding(new Insets(10, 10, 10, 10));
        vboxConfigProxy.getChildren().addAll(chkUsaProxy, lbParametriProxy, hboxIndirizzoIP, hboxPorta, hboxUsername, hboxPassword, hboxPulsanti);
        // Applies the initial enabled state once, because the listener above reacts only to later
        // changes.
        tbProxyIndirizzoIP.setDisable(!chkUsaProxy.isSelected());
        tbProxyPorta.setDisable(!chkUsaProxy.isSelected());             
        tbProxyUsername.setDisable(!chkUsaProxy.isSelected());
        tbProxyPassword.setDisable(!chkUsaProxy.isSelected());
        return vboxConfigProxy;                                                                                         //finestra creata correttamente
        
    }
}
