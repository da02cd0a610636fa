package utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;
import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.Worker;
import javafx.print.PageOrientation;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Modality;
import javafx.stage.Window;
import javafx.util.Callback;
import javafx.util.Duration;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.controlsfx.control.Notifications;
import org.controlsfx.control.PopOver;

/**
 * Funzioni di servizio del programma: cartella temporanea, log, file di setup, impostazioni
 * salvate, avvisi e popover, fogli di stile, stampa e scaricamento dal server.
 */
public class Functions {

    /* File di setup letto dalla cartella da cui parte il programma */
    public static final String SETUP_FILE = "setup.properties";

    private static final Preferences settings = Preferences.userRoot().node("settings");

    public ImageView imageViewLogo = new ImageView(new Image(Functions.class.getResource("/res/loghi/logo.png").toString()));

    private final Properties setup = new Properties();
    private String styleSheetsFatt;

    /* Fogli di stile inclusi in res/ e copiati nella cartella temporanea come fogli di lavoro */
    private static final String XSL_ASSOSOFTWARE = "fatturapa_v1.2.xsl";
    private static final String XSL_MINISTERIALE = "fatturapa_v1.2_ministeriale.xsl";

    public Functions() {
        try (InputStream in = new FileInputStream(SETUP_FILE)) {
            setup.load(in);
        } catch (IOException e) {
            // Senza file di setup valgono i default
        }
        // Le credenziali del proxy salvato valgono per le connessioni di questa esecuzione
        applicaProxy();
    }

    /* Scrive una riga con data e ora nel file di log */
    public void Logga(String text) {
        try (PrintWriter out = new PrintWriter(new FileWriter(getPathLog(), true))) {
            out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + text);
        } catch (IOException e) {
            System.err.println(text);
        }
    }

    private String getPathLog() {
        return System.getProperty("java.io.tmpdir") + File.separator + "visualizzatore-fatture.log";
    }

    public String getVersion() {
        Properties application = new Properties();
        try (InputStream in = Functions.class.getResourceAsStream("/application.properties")) {
            application.load(in);
        } catch (IOException | NullPointerException e) {
            return "";
        }
        return application.getProperty("version", "");
    }

    /* Cartella di lavoro temporanea, creata se manca; termina con il separatore */
    public String getPathTmp() {
        File tmp = new File(System.getProperty("java.io.tmpdir"), "visualizzatore-fatture");
        tmp.mkdirs();
        return tmp.getAbsolutePath() + File.separator;
    }

    /* Sottocartella di lavoro del file sorgente, dal suo percorso, creata se manca; termina con il separatore */
    public String getPathTmp(File sorgente) {
        File tmp = new File(getPathTmp() + Integer.toHexString(sorgente.getAbsolutePath().hashCode()));
        tmp.mkdirs();
        return tmp.getAbsolutePath() + File.separator;
    }

    private String getSetup(String key) {
        String value = setup.getProperty(key, "").trim();
        return value.isEmpty() ? null : value;
    }

    public String getSourceFolderFromSetup(String defaultValue) {
        String value = getSetup("sourceFolder");
        return value == null ? defaultValue : value;
    }

    public boolean getEnableSettingsFromSetup(boolean defaultValue) {
        String value = getSetup("enableSettings");
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public String getUrlXslAssoSoftware() {
        return getSetup("urlXslAssoSoftware");
    }

    public String getUrlXslMinisteriale() {
        return getSetup("urlXslMinisteriale");
    }

    /* Notifica che si chiude da sola dopo millis millisecondi */
    public void notifier(String title, String text, Alert.AlertType type, double millis) {
        // Fuori dal thread JavaFX, o prima che una finestra sia mostrata (durante start), la notifica
        // non ha dove apparire: la rimando al thread JavaFX, quando la finestra c'e'
        if (!Platform.isFxApplicationThread() || Window.getWindows().stream().noneMatch(Window::isShowing)) {
            Platform.runLater(() -> {
                if (Window.getWindows().stream().anyMatch(Window::isShowing)) {
                    notifier(title, text, type, millis);
                }
            });
            return;
        }
        Notifications notification = Notifications.create().title(title).text(text).hideAfter(Duration.millis(millis));
        if (type == Alert.AlertType.WARNING || type == Alert.AlertType.ERROR) {
            notification.showWarning();
        } else {
            notification.showInformation();
        }
    }

    public Optional<ButtonType> alert(String title, String text, String header, ImageView image, Alert.AlertType type, boolean modal) {
        Alert alert = new Alert(type, text);
        alert.setTitle(title);
        alert.setHeaderText(header);
        if (image != null) {
            alert.setGraphic(new ImageView(image.getImage()));
        }
        alert.initModality(modal ? Modality.APPLICATION_MODAL : Modality.NONE);
        return alert.showAndWait();
    }

    /* Avviso con la casella "non mostrare più": il suo stato va a optOutAction */
    public Alert alertWithOptOut(String title, String text, String header, Alert.AlertType type, String optOutText,
            Callback<Boolean, Void> optOutAction, ButtonType... buttonTypes) {
        Alert alert = new Alert(type, text, buttonTypes);
        alert.setTitle(title);
        alert.setHeaderText(header);
        CheckBox optOut = new CheckBox(optOutText);
        optOut.setOnAction(e -> optOutAction.call(optOut.isSelected()));
        alert.getDialogPane().setContent(new VBox(10, new Label(text), optOut));
        return alert;
    }

    public static PopOver popover(Node owner, PopOver.ArrowLocation arrowLocation, ObservableList<Node> content, boolean autoHide, boolean hideOnEscape) {
        PopOver popOver = new PopOver(new VBox(5, content.toArray(new Node[0])));
        popOver.setArrowLocation(arrowLocation);
        popOver.setAutoHide(autoHide);
        popOver.setHideOnEscape(hideOnEscape);
        popOver.setDetachable(false);
        popOver.show(owner);
        return popOver;
    }

    public String getCondizioniUso() {
        return settings.get("condizioniUso", "");
    }

    public void setCondizioniUso(String condizioniUso) {
        settings.put("condizioniUso", condizioniUso);
    }

    /* Copia res/name nella cartella temporanea, se non c'e' o se overwrite */
    public void CopiaFileResInLocaleSeNecessario(String name, boolean overwrite) throws IOException {
        File target = new File(getPathTmp() + name);
        if (target.exists() && !overwrite) {
            return;
        }
        try (InputStream in = Functions.class.getResourceAsStream("/res/" + name)) {
            if (in == null) {
                throw new IOException("Risorsa non trovata: " + name);
            }
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public int getCalendarFromDate(Date date, int field) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(field);
    }

    /* Cancella i file di lavoro della cartella temporanea, tenendo i fogli di stile */
    public void deleteAllTmp(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteAllTmp(file);
                file.delete();
            } else if (!file.getName().toLowerCase().endsWith(".xsl")) {
                file.delete();
            }
        }
    }

    public String getStyleSheetsFatt() {
        return styleSheetsFatt;
    }

    public void setStyleSheetsFatt(String styleSheetsFatt) {
        this.styleSheetsFatt = styleSheetsFatt;
    }

    /*
     * Trasforma l'XML con il foglio di stile in uso in una pagina .html della cartella temporanea e ne
     * restituisce il percorso ("" se non riesce). Il foglio riceve la visualizzazione in uso come
     * parametro "visualizzazione". La pagina gia' generata per lo stesso XML, foglio e visualizzazione
     * viene riusata finche' deleteHtmlTmp non la cancella o l'XML non cambia.
     */
    public String applyStyleSheetsXml(File xml) {
        if (styleSheetsFatt == null) {
            Logga("applyStyleSheetsXml: nessun foglio di stile associato");
            return "";
        }
        String chiave = xml.getAbsolutePath() + "|" + styleSheetsFatt + "|" + getVisualizzazioneInUso();
        File html = new File(getPathTmp() + "anteprime" + File.separator + Integer.toHexString(chiave.hashCode())
                + File.separator + FilenameUtils.getBaseName(xml.getName()) + ".html");
        if (html.exists() && html.lastModified() >= xml.lastModified()) {
            return html.getAbsolutePath();
        }
        // Una pagina di un XML precedente con lo stesso percorso (anche resa di sola lettura da Apri)
        html.delete();
        html.getParentFile().mkdirs();
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(new File(styleSheetsFatt)));
            transformer.setParameter("visualizzazione", getVisualizzazioneInUso());
            transformer.transform(new StreamSource(xml), new StreamResult(html));
        } catch (TransformerException e) {
            Logga("applyStyleSheetsXml: " + xml.getAbsolutePath() + " " + e.getMessage());
            html.delete();
            return "";
        }
        return html.getAbsolutePath();
    }

    public String getVisualizzazioneInUso() {
        return settings.get("visualizzazioneInUso", "Completa");
    }

    public void setVisualizzazioneInUso(String visualizzazione) {
        settings.put("visualizzazioneInUso", visualizzazione);
    }

    /* Nome del foglio di lavoro in uso (quello della visualizzazione scelta), copiato se manca */
    public String getXslInUso() {
        return foglioDiLavoro(settings.get("xslInUso", XSL_ASSOSOFTWARE));
    }

    public void setXslInUso(String xsl) {
        settings.put("xslInUso", xsl);
    }

    /* Nome del foglio di lavoro per le visualizzazioni Completa e Semplificata, copiato se manca */
    public String getXslAssoSoftwareWork() {
        return foglioDiLavoro(XSL_ASSOSOFTWARE);
    }

    /* Nome del foglio di lavoro per la visualizzazione Ministeriale, copiato se manca */
    public String getXslMinisterialeWork() {
        return foglioDiLavoro(XSL_MINISTERIALE);
    }

    private String foglioDiLavoro(String nome) {
        try {
            CopiaFileResInLocaleSeNecessario(nome, false);
        } catch (IOException e) {
            Logga("Copia del foglio di stile " + nome + " non riuscita: " + e.getMessage());
        }
        return nome;
    }

    /* Cancella le pagine .html generate nella cartella (e nelle sue sottocartelle) */
    public void deleteHtmlTmp(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteHtmlTmp(file);
            } else if (file.getName().toLowerCase().endsWith(".html")) {
                file.delete();
            }
        }
    }

    /* Sostituisce con "_" i caratteri che un nome di file non puo' contenere */
    public String NormalizzaNomeFile(String name) {
        return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
    }

    /* Il percorso relativo alla directory di lavoro salvata ("directoryDefault") */
    public String NascondiDirDefault(String path) {
        String dirDefault = settings.get("directoryDefault", "");
        String prefisso = dirDefault.endsWith(File.separator) ? dirDefault : dirDefault + File.separator;
        if (path == null || dirDefault.isEmpty() || !path.startsWith(prefisso)) {
            return path;
        }
        return path.substring(prefisso.length());
    }

    /* Stampa in ordine i file HTML della lista, da index alla fine, sulla stampante data con le copie e
       l'orientamento scelti: ogni file e' caricato in una WebView sul thread dell'interfaccia e stampato
       con un PrinterJob. Il thread che la chiama (mai quello dell'interfaccia) attende la fine della stampa */
    public void printFile(List<String> files, int index, Printer printer, int copies, PageOrientation orientation) {
        if (index >= files.size()) {
            return;
        }
        CountDownLatch stampato = new CountDownLatch(1);
        AtomicReference<Throwable> errore = new AtomicReference<>();
        // Tiene la WebView raggiungibile fino alla fine della stampa: senza, il garbage collector puo'
        // raccoglierne il motore a caricamento in corso e la stampa non termina mai
        AtomicReference<WebView> vista = new AtomicReference<>();
        Platform.runLater(() -> {
            try {
                WebView webView = new WebView();
                vista.set(webView);
                WebEngine engine = webView.getEngine();
                engine.getLoadWorker().stateProperty().addListener((obs, oldState, newState) -> {
                    if (newState == Worker.State.SUCCEEDED) {
                        try {
                            stampaPagina(engine, files.get(index), printer, copies, orientation);
                        } catch (Throwable e) {
                            errore.set(e);
                        }
                        stampato.countDown();
                    } else if (newState == Worker.State.FAILED || newState == Worker.State.CANCELLED) {
                        errore.set(new IOException("Impossibile caricare " + files.get(index)));
                        stampato.countDown();
                    }
                });
                engine.load(new File(files.get(index)).toURI().toString());
            } catch (Throwable e) {
                errore.set(e);
                stampato.countDown();
            }
        });
        try {
            stampato.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        } finally {
            java.lang.ref.Reference.reachabilityFence(vista);
        }
        if (errore.get() != null) {
            Logga("Stampa di " + files.get(index) + " non riuscita: " + errore.get());
            throw new RuntimeException(errore.get());
        }
        printFile(files, index + 1, printer, copies, orientation);
    }

    /* Stampa la pagina caricata nel motore con un job che porta il nome del file */
    private void stampaPagina(WebEngine engine, String file, Printer printer, int copies, PageOrientation orientation) {
        PrinterJob job = PrinterJob.createPrinterJob(printer);
        job.getJobSettings().setJobName(new File(file).getName());
        job.getJobSettings().setCopies(copies);
        job.getJobSettings().setPageLayout(printer.createPageLayout(
                printer.getDefaultPageLayout().getPaper(), orientation, Printer.MarginType.DEFAULT));
        engine.print(job);
        if (!job.endJob()) {
            throw new IllegalStateException("Stampa non riuscita: " + job.getJobStatus());
        }
    }

    /* Scarica l'URL nella cartella dir con il nome del file dell'URL (passa dal proxy se abilitato) */
    public boolean downloadFile(String url, String dir) {
        if (url == null) {
            return false;
        }
        try {
            URLConnection connessione = new URL(url).openConnection(getProxy());
            connessione.setConnectTimeout(10000);
            connessione.setReadTimeout(30000);
            try (InputStream in = connessione.getInputStream()) {
                FileUtils.copyInputStreamToFile(in, new File(dir, FilenameUtils.getName(url)));
            }
            return true;
        } catch (IOException | IllegalArgumentException e) {
            Logga("Scaricamento di " + url + " non riuscito: " + e);
            return false;
        }
    }

    /*
     * Confronta il foglio di stile scaricato con quello di lavoro nella cartella dir:
     * -1 se non si compila come XSLT, 0 se e' uguale, 1 dopo averlo messo al posto di quello di lavoro
     */
    public int VerificaAggiornamentoFoglioDiStile(String dir, String downloadedName, String workName) {
        File scaricato = new File(dir, downloadedName);
        File lavoro = new File(dir, workName);
        try {
            TransformerFactory.newInstance().newTemplates(new StreamSource(scaricato));
        } catch (TransformerConfigurationException e) {
            Logga("Foglio di stile " + downloadedName + " non valido: " + e.getMessage());
            return -1;
        }
        try {
            if (lavoro.exists() && Files.mismatch(scaricato.toPath(), lavoro.toPath()) == -1) {
                return 0;
            }
            Files.copy(scaricato.toPath(), lavoro.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return 1;
        } catch (IOException e) {
            Logga("Foglio di stile " + workName + " non aggiornato: " + e);
            return -1;
        }
    }

    /*
     * Le credenziali del proxy salvato, se date, per le richieste di autenticazione del proxy
     */
    private static void applicaProxy() {
        Authenticator.setDefault(null);
        String username = settings.get("proxyUsername", "");
        String password = settings.get("proxyPassword", "");
        if (!settings.getBoolean("proxyAbilitato", false) || username.isEmpty()) {
            return;
        }
        // Basic vale anche per i tunnel HTTPS
        System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return getRequestorType() == RequestorType.PROXY ? new PasswordAuthentication(username, password.toCharArray()) : null;
            }
        });
    }

    /* Il proxy salvato, se abilitato, altrimenti la connessione diretta */
    private Proxy getProxy() {
        String host = settings.get("proxyIndirizzoIP", "").trim();
        if (!getProxyAbilitato() || host.isEmpty()) {
            return Proxy.NO_PROXY;
        }
        String porta = settings.get("proxyPorta", "").trim();
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, porta.isEmpty() ? 80 : Integer.parseInt(porta)));
    }

    public boolean getProxyAbilitato() {
        return settings.getBoolean("proxyAbilitato", false);
    }

    public void setProxyAbilitato(boolean proxyAbilitato) {
        settings.putBoolean("proxyAbilitato", proxyAbilitato);
        applicaProxy();
    }

    public String getProxyIndirizzoIP() {
        return settings.get("proxyIndirizzoIP", "");
    }

    public void setProxyIndirizzoIP(String proxyIndirizzoIP) {
        settings.put("proxyIndirizzoIP", proxyIndirizzoIP);
        applicaProxy();
    }

    public String getProxyPorta() {
        return settings.get("proxyPorta", "");
    }

    public void setProxyPorta(String proxyPorta) {
        settings.put("proxyPorta", proxyPorta);
        applicaProxy();
    }

    public String getProxyUsername() {
        return settings.get("proxyUsername", "");
    }

    public void setProxyUsername(String proxyUsername) {
        settings.put("proxyUsername", proxyUsername);
        applicaProxy();
    }

    public String getProxyPassword() {
        return settings.get("proxyPassword", "");
    }

    public void setProxyPassword(String proxyPassword) {
        settings.put("proxyPassword", proxyPassword);
        applicaProxy();
    }
}
