package utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.prefs.Preferences;
import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.print.PageOrientation;
import javafx.print.Printer;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.util.Callback;
import javafx.util.Duration;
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

    public Functions() {
        try (InputStream in = new FileInputStream(SETUP_FILE)) {
            setup.load(in);
        } catch (IOException e) {
            // Senza file di setup valgono i default
        }
    }

    /* Scrive una riga con data e ora nel file di log */
    public void Logga(String text) {
        try (PrintWriter out = new PrintWriter(new FileWriter(getPathLog(), true))) {
            out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + text);
        } catch (IOException e) {
            System.err.println(text);
        }
    }

    public String getPathLog() {
        return System.getProperty("java.io.tmpdir") + File.separator + "AssoInvoice.log";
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
        File tmp = new File(System.getProperty("java.io.tmpdir"), "AssoInvoice");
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
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> notifier(title, text, type, millis));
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
        DialogPane pane = alert.getDialogPane();
        pane.setExpandableContent(new VBox());
        pane.setExpanded(true);
        pane.setExpandableContent(null);
        pane.setContent(new VBox(10, pane.getContent() == null ? new javafx.scene.control.Label(text) : pane.getContent(), optOut));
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

    public String applyStyleSheetsXml(File xml) {
        throw new UnsupportedOperationException("applyStyleSheetsXml");
    }

    public String getVisualizzazioneInUso() {
        throw new UnsupportedOperationException("getVisualizzazioneInUso");
    }

    public void setVisualizzazioneInUso(String visualizzazione) {
        throw new UnsupportedOperationException("setVisualizzazioneInUso");
    }

    public String getXslInUso() {
        throw new UnsupportedOperationException("getXslInUso");
    }

    public void setXslInUso(String xsl) {
        throw new UnsupportedOperationException("setXslInUso");
    }

    public String getXslAssoSoftwareWork() {
        throw new UnsupportedOperationException("getXslAssoSoftwareWork");
    }

    public String getXslMinisterialeWork() {
        throw new UnsupportedOperationException("getXslMinisterialeWork");
    }

    public void deleteHtmlTmp(File dir) {
        throw new UnsupportedOperationException("deleteHtmlTmp");
    }

    public String NormalizzaNomeFile(String name) {
        throw new UnsupportedOperationException("NormalizzaNomeFile");
    }

    public String NascondiDirDefault(String path) {
        throw new UnsupportedOperationException("NascondiDirDefault");
    }

    public void printFile(List<String> files, int index, Printer printer, int copies, PageOrientation orientation) {
        throw new UnsupportedOperationException("printFile");
    }

    public boolean downloadFile(String url, String dir) {
        throw new UnsupportedOperationException("downloadFile");
    }

    public int VerificaAggiornamentoFoglioDiStile(String dir, String downloadedName, String workName) {
        throw new UnsupportedOperationException("VerificaAggiornamentoFoglioDiStile");
    }

    public boolean getProxyAbilitato() {
        throw new UnsupportedOperationException("getProxyAbilitato");
    }

    public void setProxyAbilitato(boolean proxyAbilitato) {
        throw new UnsupportedOperationException("setProxyAbilitato");
    }

    public String getProxyIndirizzoIP() {
        throw new UnsupportedOperationException("getProxyIndirizzoIP");
    }

    public void setProxyIndirizzoIP(String proxyIndirizzoIP) {
        throw new UnsupportedOperationException("setProxyIndirizzoIP");
    }

    public String getProxyPorta() {
        throw new UnsupportedOperationException("getProxyPorta");
    }

    public void setProxyPorta(String proxyPorta) {
        throw new UnsupportedOperationException("setProxyPorta");
    }

    public String getProxyUsername() {
        throw new UnsupportedOperationException("getProxyUsername");
    }

    public void setProxyUsername(String proxyUsername) {
        throw new UnsupportedOperationException("setProxyUsername");
    }

    public String getProxyPassword() {
        throw new UnsupportedOperationException("getProxyPassword");
    }

    public void setProxyPassword(String proxyPassword) {
        throw new UnsupportedOperationException("setProxyPassword");
    }
}
