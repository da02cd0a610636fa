import entities.Attachments;
import entities.Feed;
import entities.Invoice;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.prefs.Preferences;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.transformation.FilteredList;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Slider;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;
import javafx.scene.web.WebEngine;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import utility.Functions;

public class ViewMain extends Application {

	private Functions myFunctions;
	private Scene sceneMain = new Scene(new Group(), colAzzurroTenue);
    
    private ListView<Feed> listViewFeed = new ListView<Feed>();
    private Stage loaderStage;
    private Font customFont = Font.loadFont(getClass().getResource("/res/EngraversGothic.ttf").toExternalForm(), 16.0);
    private ProgressBar pProgress = new ProgressBar();

	private Label lblTitleCedentePrestatore = new Label("Cedente prestatore...");
	private Label lblNomeFileSuDisco = new Label("...");
	private Button btnExportFile = new Button("", new ImageView(new Image(getClass().getResource("res/download.png").toString())));
	private Button btnPrintFile = new Button("", new ImageView(new Image(getClass().getResource("res/print.png").toString())));
	private Button btnVerifySign = new Button("", new ImageView(new Image(getClass().getResource("res/verifySign.png").toString())));
	private static WebEngine engine;
    
    private WebEngine webEngineAnteprima;
    
    private void CaricaAllegatoInAnteprima(Attachments allegato)
    {
    	 // Carica e visualizza l'allegato
    	String htmlMsg = "<b>Anteprima non disponibile</b><br>";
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
    		// Used only when the first write fails. The fallback name is built from the hash code
    		// plus the known format, for example "allegato_12345.pdf", or with no extension when
    		// the format is null.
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
	            // After both writes fail the path is empty, the error flag is set and the message
	            // explains the failure.
	            nomeFileAllegato = "";
	    	}
    	}
    	
    	// Determina il formato dell'allegato
    	String strFormatoAllegato = "pdf";
        // A declared format wins over the file extension. When neither is available, the format
        // stays "pdf".
        if (allegato.getFormato() != null)
        {
        	strFormatoAllegato = allegato.getFormato();
        }
        else
        {
        	String ext = FilenameUtils.getExtension(nomeFileAllegato);
        	if(ext != null && ext.length()>0)
        	{
        		strFormatoAllegato = ext;
        	}
        }
        
        // Svuota sempre la view per evitare sovrapposizioni di contenuti
        webEngineAnteprima.loadContent("");
        
        if (strFormatoAllegato.equalsIgnoreCase("pdf"))
        {
        	// Copia i file contenuti nella jar per permettere la visualizzazione
        	ClassLoader classLoader = getClass().getClassLoader();
        	File fileViewerHtml = new File(myFunctions.getPathTmp() + "viewer/viewer.html");
        	File fileViewerOrigJs = new File(myFunctions.getPathTmp() + "viewer/viewer.orig.js");
        	File fileViewerJs = new File(myFunctions.getPathTmp() + "viewer/viewer.js");
        	File filePdfJs = new File(myFunctions.getPathTmp() + "viewer/pdf.js");
        	File filePdfWorkerJs = new File(myFunctions.getPathTmp() + "viewer/pdf.worker.js");
        	
        	// Esegue la copia
        	try
        	{
        		// Every PDF preview copies the viewer files out of the jar again. Catching
        		// Exception rather than IOException means any failure here, not just I/O errors,
        		// skips the rest of the PDF path.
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
        	
        	// viewer.orig.js is the template with the placeholder and is never rewritten.
        	// viewer.js is copied from the jar and then overwritten with the substituted text, so
        	// every preview points at the current attachment.
        	if (!bErroreAnteprima)
        	{
	        	// Valorizza il tag nel javascript@viewer.orig.js con il path corrente
		    	try
		    	{
		    		FileReader fr = new FileReader(fileViewerOrigJs.getAbsolutePath());
		    		String totalStr = "";
		    		BufferedReader br = new BufferedReader(fr);
		    	    String s;
		           	while((s=br.readLine())!=null)
		           	{
		        	  // Each line is rejoined with the platform separator, so line breaks in the
		        	  // script are kept.
		        	  totalStr += (s + System.lineSeparator());
		           	}
		           	br.close();
		           	
		           	// Sostituisce il tag
		           	totalStr = totalStr.replaceAll("INSERIRE_QUI_IL_NOME_FILE_PDF", "file:///" + nomeFileAllegato);
		           	
		           	// Salva il file viewer.js (che è quello effettivo da caricare)
		           	FileWriter fw = new FileWriter(fileViewerJs.getAbsolutePath());
			    	fw.write(totalStr);
			    	fw.close();
		    	}
		    	catch(IOException ex)
		    	{
		    		htmlMsg += "Errore durante la valorizzazione del tag contenente il nome del file PDF.<br>";
		            bErroreAnteprima = true;
		    	}
        	}
        	
        	// The viewer is loaded only if copying and substitution both succeeded. Otherwise the
        	// error HTML is shown below.
        	if (!bErroreAnteprima)
        	{
		    	// Carica l'anteprima
		    	try
		    	{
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
        	htmlMsg += "Formato del file " + allegato.getFormato() + " non supportato.";
            bErroreAnteprima = true;
        }
        
        // On any error the collected messages replace the blank view. The messages are cumulative,
        // so more than one step can be reported.
        if (bErroreAnteprima)
        {
        	webEngineAnteprima.loadContent(htmlMsg);
        }
    }
    
    private ListView<Invoice> listViewFatture = new ListView<Invoice>();

	private Button btnPrint = new Button("", new ImageView(new Image(getClass().getResource("res/print.png").toString())));
	private ContextMenu contextMenuApp = new ContextMenu();
	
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
        labelProgress.setPrefWidth(380);
        
        // progress bar
        pProgress = new ProgressBar();
        pProgress.setPrefWidth(360);
        
        vBoxLoader.setAlignment(Pos.CENTER);
        vBoxLoader.getChildren().addAll(imgLoader, pProgress, imgLoading, labelProgress);
        VBox.setVgrow(labelProgress, Priority.ALWAYS);
        
        // progress container
        loaderLayout = new VBox();
        loaderLayout.getChildren().addAll(vBoxLoader);
        loaderLayout.setStyle("-fx-padding: 8; -fx-background-color: #CEE3ED; -fx-background-radius: 1em;" +
                "-fx-border-width: 1.5; -fx-border-radius: 1em;" +
                "-fx-border-color: linear-gradient(to bottom, #2EAFEB, derive(#2EAFEB, 50%));");
        loaderLayout.getStylesheets().add(getClass().getResource("res/ControlStyle.css").toExternalForm());
        
        // splash layout
        Scene splashScene = new Scene(loaderLayout, Color.TRANSPARENT);

        // unbind from task
        pProgress.progressProperty().unbind();
        pProgress.setProgress(1);

        // splash stage
        loaderStage = new Stage();
        loaderStage.setTitle("AssoInvoice");
        loaderStage.getIcons().add(new Image(getClass().getResource("res/icon.png").toString()));
        loaderStage.setScene(splashScene);
        loaderStage.setResizable(false);
        loaderStage.setMaximized(false);
        loaderStage.setIconified(false);
        loaderStage.resizableProperty().setValue(Boolean.FALSE);
        loaderStage.centerOnScreen();
        
        // setup loaderStage
        loaderStage.initStyle(StageStyle.TRANSPARENT);
        loaderStage.getScene().setCursor(Cursor.NONE);
        loaderStage.setAlwaysOnTop(true);
        loaderStage.show();
        // The cursor is hidden at first and switched to the wait cursor on a later pulse, once the
        // stage is showing.
        Platform.runLater(()-> splashScene.setCursor(Cursor.WAIT));
        
	}
	
	private Label labelProgress = new Label();
	private Pane loaderLayout;
	
    /**
     * Ricarica la anteprima del documento correntemente aperto
     */
    private void RicaricaFatturaCorrente()
    {
    	// Rebuilds the HTML from the XML with the stylesheet and reloads the preview of the
    	// selected invoice. It does nothing without a selection.
    	if (listViewFatture.getSelectionModel().getSelectedItem() != null)
    	{
    		Invoice fattura = listViewFatture.getSelectionModel().getSelectedItem();
	        if (fattura != null)
	    	{
	        	// Carica la preview della fattura selezionata
		    	String returnFilename = myFunctions.applyStyleSheetsXml(new File(fattura.getPathXML()));
	            previewFiles(returnFilename);	
	        }
    	}
    }

	private void updateInvoiceSelection(ObservableValue observable, Invoice oldValue, Invoice newValue) {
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
			btnPrintFile.setDisable(listViewFatture.getSelectionModel().getSelectedItems().size()>1);
			btnVerifySign.setDisable(listViewFatture.getSelectionModel().getSelectedItems().size()>1);
			
			//
			// Carica la preview della fattura selezionata
			//
			Invoice fattura = listViewFatture.getSelectionModel().getSelectedItem();
	        if (fattura != null)
	    	{
	        	// Signature check is enabled only for .p7m or .tsd originals, or when the invoice
	        	// carries an X.509 certificate.
	        	btnVerifySign.setDisable(
	        			!fattura.getPathOriginale().toLowerCase().endsWith(".p7m") && 
	        			!fattura.getPathOriginale().toLowerCase().endsWith(".tsd") &&
	        			!fattura.getIsX509Certificate()
	        			);
	        	
	        	String metadatiCedentePrestatore = "";
	        	// An empty VAT number shows as "..." and an empty name as "Non impostato". For
	        	// example, name "Alfa", VAT "123" and PEC "p@x" give "Alfa (123 - p@x)". Without a
	        	// PEC the result is "Alfa (123)".
	        	String piva = (fattura.getPivaCedentePrestatore().isEmpty())? "...": fattura.getPivaCedentePrestatore();
	        	String cedentePrestatore = (fattura.getCedentePrestatore().isEmpty())? "Non impostato": fattura.getCedentePrestatore();
	        	if (fattura.getPECDestinatario() == null || fattura.getPECDestinatario().isEmpty())
	        	{
	        		metadatiCedentePrestatore = " (" + piva + ")";
	        	}
	        	else
	        	{
	        		metadatiCedentePrestatore = " (" + piva + " - " + fattura.getPECDestinatario() + ")";
	        	}
	        	
	        	lblTitleCedentePrestatore.setText(cedentePrestatore + metadatiCedentePrestatore);
	        	lblTitleCedentePrestatore.setTooltip(new Tooltip(cedentePrestatore + metadatiCedentePrestatore));
	        	
	        	lblNomeFileSuDisco.setText(myFunctions.NascondiDirDefault(fattura.getNomeFileSorgenteSuDisco()));
	        	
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
			btnExportFile.setDisable(true);
			btnPrintFile.setDisable(true);
			btnVerifySign.setDisable(true);
			lblTitleCedentePrestatore.setText("Cedente prestatore...");
			lblTitleCedentePrestatore.setTooltip(new Tooltip(""));
			
			lblNomeFileSuDisco.setText("...");
			
			// With nothing selected, the labels are reset and the shared preview engine is
			// cleared.
			engine.loadContent("");
		}
		
		// Il bottone Stampa è attivo solo se è selezionato più di un elemento
		btnPrint.setDisable(listViewFatture.getSelectionModel().getSelectedItems().size()<=1);
	}
    
	private void exportInvoice(ActionEvent event) {
		Invoice fattura = listViewFatture.getSelectionModel().getSelectedItem();
		if (fattura != null)
		{
			// Genera e salva su disco il documento attualmente visualizzato
			String returnFilename = myFunctions.applyStyleSheetsXml(new File(fattura.getPathXML()));
			
	        FileChooser fileChooser = new FileChooser();
	        // The dialog suggests the generated file's own name.
	        fileChooser.setInitialFileName(Paths.get(returnFilename).getFileName().toString());
	        
	        // Aggiunge HTML come un'opzione
	        fileChooser.getExtensionFilters().add(
	                new FileChooser.ExtensionFilter("HTML", "*.html")
	        );

	        // Show saveFile dialog
	        File fileDest = fileChooser.showSaveDialog(mainStage);
	        // A null result means the dialog was cancelled, so nothing is copied.
	        if (fileDest != null) {
	            try {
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

	private void printInvoice(ActionEvent event) {
		Invoice fattura = listViewFatture.getSelectionModel().getSelectedItem();
		if (fattura != null)
		{
			// Genera il documento attualmente visualizzato e lo stampa
			String returnFilename = myFunctions.applyStyleSheetsXml(new File(fattura.getPathXML()));
			
			// Single-document print goes through the same list-based routine as batch print.
			List<String> files = new ArrayList<String>();
			files.add(returnFilename);
			PrintDocument(btnPrintFile, files);
		}
		else
		{
			myFunctions.notifier("Attenzione", "Selezionare un documento prima di continuare!", Alert.AlertType.WARNING, 1500);
		}
	}
	
	private void verifySign(ActionEvent event) {
		Invoice fattura = listViewFatture.getSelectionModel().getSelectedItem();
		if (fattura != null)
		{
			// Effettua la verifica della firma sul documento attualmente visualizzato
			VerifySignMark(btnVerifySign, fattura.getPathOriginale());
		}
		else
		{
			myFunctions.notifier("Attenzione", "Selezionare un documento prima di continuare!", Alert.AlertType.WARNING, 1500);
		}
	}
	
	/**
	 * All settings are stored under the "settings" child node of preferences.
	 */
	private static Preferences settings = preferences.node("settings");
	/**
	 * The slider ranges from 0.5 to 1.5. resetSlider brings it back to the 1.0 default.
	 */
	private Slider slider = new Slider(0.5, 1.5, 1.0);
	
	private void resetSlider(ActionEvent event) {
		slider.setValue(1.0);
	}
	
	private void onWindowClose(WindowEvent event) {
		exit(event);
	}
	
	private FilteredList<Feed> listFilterFeed;
    private Label lblNoFeedFound = new Label("(Nessuna notizia trovata)");
	private List<Feed> listFeed = new ArrayList<>();
	
	private void onFeedLoaded(WorkerStateEvent e) {
		// Updating feed list view
		listViewFeed.setPlaceholder(lblNoFeedFound);
		// The always-true predicate shows every feed. The observable wrapper is backed by
		// listFeed, so changes made straight to listFeed are not notified to the view.
		listFilterFeed = new FilteredList<>(FXCollections.observableList(listFeed), FeedMessage -> true);
		listViewFeed.setItems(listFilterFeed);
	}

	private static Void toMessageSetting(Boolean value)
	{
		// The flag is inverted: true stores "Never" and false stores "Always". The method returns
		// Void so it can be passed where a function result is expected.
		settings.put("optMessageMoreFiles", value?"Never":"Always");
		return null;
	}
	
	/**
	 * Label and progress bar follow the task's message and progress until they are unbound. The
	 * wait cursor is set on the FX thread.
	 */
	private void onTaskSucceeded(Task task, WorkerStateEvent e) {
		Platform.runLater(() -> sceneMain.setCursor(Cursor.WAIT));
		labelProgress.textProperty().bind(task.messageProperty());
        pProgress.progressProperty().bind(task.progressProperty());
        DisableControl(true);
	}

	private Stage mainStage = new Stage();

}
