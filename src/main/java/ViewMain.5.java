import de.codecentric.centerdevice.MenuToolkit;
import entities.Invoice;
import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Optional;
import java.util.prefs.Preferences;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.web.WebEngine;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import org.controlsfx.control.PopOver;
import utility.DesktopApi;
import utility.Functions;

/**
 * Main JavaFX application window. It reuses one PopOver instance per panel kind, so showing a
 * panel again replaces that panel's previous content.
 */
public class ViewMain extends Application {
	//Oggetto Functions
	private Functions myFunctions;
	
	/**
	 * Static and only used through Platform.runLater, so it must be assigned before previewFiles
	 * is called.
	 */
	private static WebEngine engine;
	private static String applicationVersion;
	
	private Button btnSettings = new Button();
	
	private PopOver popOverPrint = new PopOver();
	private PopOver popOverAbout = new PopOver();
	private PopOver popOverGuide = new PopOver();
	private PopOver popOverAnteprimaAllegato = new PopOver();
	private PopOver popOverConfigProxy = new PopOver();

	private Stage mainStage = new Stage();

	/**
	 * One static preferences node shared by every instance; Reset removes keys from this same
	 * node.
	 */
	private static Preferences settings = ViewMain.preferences.node("settings");
	
	private void PrintDocument(Node nodeInvoke,List<String> files){
		VBox vboxPrint = new VBox();
		vboxPrint = createWindowPrint(files);
		// A null box from createWindowPrint means nothing is shown and the popover keeps its
		// previous state.
		if (vboxPrint!=null){
			popOverPrint.setAnimated(true);
			popOverPrint.setTitle("Stampa");
			popOverPrint.setHeaderAlwaysVisible(true);
			popOverPrint.setCornerRadius(5.0);
			popOverPrint.setHideOnEscape(true);
			popOverPrint.setAutoFix(true);
			popOverPrint.setDetachable(false);
			// The arrow sits at the top centre, so the popover opens below the node that invoked
			// it.
			popOverPrint.setArrowLocation(PopOver.ArrowLocation.TOP_CENTER);
			popOverPrint.setContentNode(vboxPrint);
			popOverPrint.show(nodeInvoke);
		}
	}
	
	private void Reset(ActionEvent event){
		Optional<ButtonType> result = myFunctions.alert("AssoInvoice","Si desidera eliminare i settings di default?","",myFunctions.imageViewLogo,Alert.AlertType.CONFIRMATION,true);
		// On OK the four stored keys are removed, so their readers fall back to their own
		// defaults; Cancel consumes the event.
		if (result.get() == ButtonType.OK){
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
	 * Builds the legend as one row per icon and label; each image must exist under res/ next to
	 * this class, since toString is called on the resource URL.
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
		popOverGuide.setAutoHide(true);
		popOverGuide.setAutoFix(true);
		popOverGuide.setDetachable(false);
		popOverGuide.setContentNode(vboxLegends);
		popOverGuide.show(node);
	}
	
	private void ShowInfoApp(Node node){
		String headerText = "";
		// A null or empty version gives a title without a version number.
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

		// If the javafx.runtime.version property is absent, the label shows "null".
		Label lblTech = new Label("Java version: "+System.getProperty("java.version")+"\n"+"javafx runtime version: "+System.getProperties().get("javafx.runtime.version"));
		lblTech.setFont(Font.font("Arial",12));
		
		//Link Email
		Hyperlink linkEmailArxivar = new Hyperlink();
		// The negative top inset pulls each link up against the text above it.
		linkEmailArxivar.setPadding(new Insets(-5,0,0,0));
		linkEmailArxivar.setText("info@exampleorg.example");
		linkEmailArxivar.setFont(new Font("Arial",12));
		linkEmailArxivar.setTooltip(new Tooltip("Inviaci una mail direttamente..."));
		// A transparent focus colour hides the focus ring around the link.
		linkEmailArxivar.setStyle("-fx-focus-color: transparent;");
		linkEmailArxivar.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				try {
					// The subject is already percent-encoded (%20 for spaces), because the
					// single-string URI constructor rejects raw spaces with a URISyntaxException.
					DesktopApi.openMail(new URI("mailto:info@exampleorg.example"+"?subject="+"Richiesta%20informazioni"));
				} catch (URISyntaxException ext) {
					// A malformed URI only produces a warning notification for 2500 ms and nothing
					// is opened.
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
		// The empty Label adds a blank line before the version details.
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
		popOverAbout.show(node);
	}
	
	/**
	 * Shows the attachment preview for one invoice, anchored to the main stage; a null box shows
	 * nothing.
	 */
	private void ShowAllegati(Invoice item){
		VBox vboxAnteprimaAllegato = new VBox();
		vboxAnteprimaAllegato = createWindowAnteprimaAllegato(item);
		if (vboxAnteprimaAllegato!=null){
			popOverAnteprimaAllegato.setAnimated(true);
			popOverAnteprimaAllegato.setTitle("Anteprima allegati");
			popOverAnteprimaAllegato.setHeaderAlwaysVisible(true);
			popOverAnteprimaAllegato.setCornerRadius(5.0);
			popOverAnteprimaAllegato.setHideOnEscape(true);
			popOverAnteprimaAllegato.setAutoHide(true);
			popOverAnteprimaAllegato.setAutoFix(true);
			popOverAnteprimaAllegato.setDetachable(false);
			// Arrow size 0 together with show(mainStage) gives a panel over the main window with
			// no arrow pointing at a control.
			popOverAnteprimaAllegato.setArrowSize(0);
			popOverAnteprimaAllegato.setContentNode(vboxAnteprimaAllegato);
			popOverAnteprimaAllegato.show(mainStage);
		}
	}

	Stage popupCondizioniUso = new Stage();
	private void ShowCondizioniUso(String condizioniInUso){
		// A new Stage is built on every call because modality and style can only be set before a
		// stage is first shown; calling them again on the old, already shown stage would throw.
		popupCondizioniUso = new Stage();
		popupCondizioniUso.initModality(Modality.APPLICATION_MODAL);
		popupCondizioniUso.initStyle(StageStyle.UNDECORATED);
		popupCondizioniUso.setTitle("AssoInvoice");
		popupCondizioniUso.getIcons().add(new Image(getClass().getResource("res/icon.png").toString()));
		popupCondizioniUso.setIconified(false);
		popupCondizioniUso.setResizable(false);

		VBox vboxCondizioniUso = new VBox();
		vboxCondizioniUso = createWindowCondizioniUso(condizioniInUso);
		// The returned box is styled straight away, so createWindowCondizioniUso must return a
		// non-null box here.
		vboxCondizioniUso.setStyle("-fx-padding: 8;" + 
	            "-fx-background-color: #CEE3ED;"+
	            "-fx-background-radius: 1em;" +
	            "-fx-border-width: 1.5;"+
	            "-fx-border-radius: 1em;" +
	            "-fx-border-color: linear-gradient(to bottom, #2EAFEB, derive(#2EAFEB, 50%));");
		
		Scene scene = new Scene(vboxCondizioniUso,800,600);
		scene.getStylesheets().add(getClass().getResource("res/ControlStyle.css").toExternalForm());
		popupCondizioniUso.setScene(scene);
		// Blocks until the window is closed, and APPLICATION_MODAL keeps input away from every
		// other window of the application meanwhile.
		popupCondizioniUso.showAndWait();
	}
	
	private void ShowConfigProxy(){
		VBox vboxConfigProxy = new VBox();
		vboxConfigProxy = createWindowConfigProxy();
		if (vboxConfigProxy!=null){
			popOverConfigProxy.setAnimated(true);
			popOverConfigProxy.setTitle("Configurazione connessione Internet");
			popOverConfigProxy.setHeaderAlwaysVisible(true);
			popOverConfigProxy.setCornerRadius(5.0);
			popOverConfigProxy.setHideOnEscape(true);
			// Unlike the other popovers, this one stays open when the user clicks outside it and
			// closes only with Escape or its own controls.
			popOverConfigProxy.setAutoHide(false);
			popOverConfigProxy.setAutoFix(true);
			popOverConfigProxy.setDetachable(false);
			popOverConfigProxy.setArrowSize(0);
			popOverConfigProxy.setContentNode(vboxConfigProxy);
			popOverConfigProxy.show(mainStage);
		}
	}
	
	/**
	 * Shared by the close menu item and any caller passing an event; consuming the event is what
	 * cancels the exit.
	 */
	private void exit(Event event){
		//Chiedo conferma all'utente
		Optional<ButtonType> result = myFunctions.alert("AssoInvoice","Si desidera uscire?","",myFunctions.imageViewLogo,Alert.AlertType.CONFIRMATION,true);
		// Temporary files are deleted only on OK; on Cancel the event is consumed, so a close
		// request leaves the window open.
		if (result.get() == ButtonType.OK){
			//Pulisco il Path temporaneo
			myFunctions.deleteAllTmp(new File(myFunctions.getPathTmp()));
			//Chiudo l'applicazione attraverso il metodo stop
			Platform.exit();
			// Ends the JVM at once, including any non-FX threads still running after
			// Platform.exit.
			System.exit(0);
		}else{
			//Utente premuto [Annulla]
			event.consume();
		}
	}
	
	//****************************MENU OS X *******************************************************************
	private void createMenuOSX(){
		// The application menu is created only on macOS; other systems get no such menu.
		if (DesktopApi.getOs()==DesktopApi.EnumOS.macos){
			final MenuToolkit tk = MenuToolkit.toolkit();
			final Menu defaultApplicationMenu = tk.createDefaultApplicationMenu("AssoInvoice");
			tk.setApplicationMenu(defaultApplicationMenu);

			//informazioni
			defaultApplicationMenu.getItems().get(0).setText("Informazioni su AssoInvoice");
			defaultApplicationMenu.getItems().get(0).setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					// The menu has no node of its own to anchor the popover to, so the settings
					// button serves as the anchor.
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
}
