/*
 * Tests updating the two XSL stylesheets from a local HTTP server, both directly and through a
 * proxy that asks for credentials. avviaServer serves the bytes stored in file by request path and
 * answers 404 for missing paths; one sheet is served zipped and the other as plain XSL. The
 * application's working copies live in a temp folder and are deleted before and after each test,
 * so it copies back the packaged ones. After each test the proxy setting is turned off and both
 * servers are stopped. anteprima reads the rendered text of every WebView to prove the preview was
 * redrawn with the new sheet.
 */
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.web.WebView;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.testfx.util.WaitForAsyncUtils;

/* Aggiornamento dei fogli di stile dal server di setup.properties (127.0.0.1:8731) e proxy */
class StyleSheetsServerTest extends ViewMainTestBase {

    static final File TMP = new File(System.getProperty("java.io.tmpdir"), "visualizzatore-fatture");
    /**
     * Working copies the application renders with; the tests compare them with what the server or
     * the package supplies.
     */
    static final File LAVORO_A = new File(TMP, "fatturapa_v1.2.xsl"), LAVORO_M = new File(TMP, "fatturapa_v1.2_ministeriale.xsl");

    /**
     * A minimal XSLT that prints its text followed by the invoice's Numero. For example,
     * foglio("X") on the invoice with number N42 renders "X N42".
     */
    static String foglio(String testo) {
        return "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:template match=\"/\">"
                + "<html><body>" + testo + " <xsl:value-of select=\"//Numero\"/></body></html></xsl:template></xsl:stylesheet>";
    }

    static byte[] zip(String nome, String testo) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the stream in try-with-resources writes the zip's central directory before
        // toByteArray reads the bytes.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(nome));
            zip.write(testo.getBytes(UTF_8));
        }
        return out.toByteArray();
    }

    /**
     * Either server may stay null in a test, and fermaServer checks for that.
     */
    HttpServer server, proxy;
    /**
     * Concurrent because the HttpServer's handler threads read it while the test thread fills it.
     */
    final Map<String, byte[]> file = new ConcurrentHashMap<>();
    /**
     * Filled by the proxy's handler thread and compared by the test thread, hence the thread-safe
     * list.
     */
    final List<String> richiesteProxy = new CopyOnWriteArrayList<>();

    /* Server dei fogli di stile sulla porta di setup.properties: risponde con i file della mappa o 404 */
    void avviaServer() throws Exception {
        // Fixed port: binding fails if something else holds it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8731), 0);
        server.createContext("/", ex -> {
            byte[] dati = file.get(ex.getRequestURI().getPath());
            // A length of -1 sends no body, which is how the 404 for a missing path is answered.
            ex.sendResponseHeaders(dati == null ? 404 : 200, dati == null ? -1 : dati.length);
            if (dati != null) {
                ex.getResponseBody().write(dati);
            }
            ex.close();
        });
        server.start();
    }

    @BeforeEach
    void fogliDiLavoroOriginali() {
        // Il programma ricopia quelli del pacchetto
        LAVORO_A.delete();
        LAVORO_M.delete();
    }

    @AfterEach
    void fermaServer() {
        // Niente proxy ne' fogli del test per le classi di test che seguono
        new utility.Functions().setProxyAbilitato(false);
        fogliDiLavoroOriginali();
        // Stopping with delay 0 closes each started server at once, so the next test can bind the
        // same port again.
        for (HttpServer s : new HttpServer[] {server, proxy}) {
            if (s != null) {
                s.stop(0);
            }
        }
    }

    boolean avviso(String testo) {
        // Matches any Labeled whose text equals the message exactly.
        return lookup((Node n) -> n instanceof Labeled && testo.equals(((Labeled) n).getText())).tryQuery().isPresent();
    }

    void aggiornaDalServer() {
        // Opens the menu only when the cloud button isn't already showing, so a menu left open by
        // an earlier step is reused.
        if (!lookup(".buttonCloud").tryQuery().isPresent()) {
            clickOn(".buttonMenu");
        }
        clickOn(".buttonCloud");
    }

    String anteprima() throws Exception {
        StringBuilder testo = new StringBuilder();
        for (WebView web : lookup(".web-view").queryAllAs(WebView.class)) {
            // executeScript has to run on the FX thread: asyncFx runs it there and get waits for
            // the result. A page without a body gives "".
            testo.append(WaitForAsyncUtils.asyncFx(() -> web.getEngine().executeScript("document.body ? document.body.innerText : ''")).get());
        }
        return testo.toString();
    }

    @Test
    void cloudButtonUpdatesBothSheetsAndRendersTheInvoiceAgain() throws Exception {
        File dir = tempFolder("fatture");
        Files.writeString(new File(dir, "f.xml").toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><p:FatturaElettronica versione=\"FPR12\" "
                + "xmlns:p=\"http://ivaservizi.agenziaentrate.gov.it/docs/xsd/fatture/v1.2\"><FatturaElettronicaHeader><CedentePrestatore><DatiAnagrafici>"
                + "<IdFiscaleIVA><IdPaese>IT</IdPaese><IdCodice>01111111111</IdCodice></IdFiscaleIVA><Anagrafica><Denominazione>Alfa Srl</Denominazione>"
                + "</Anagrafica></DatiAnagrafici></CedentePrestatore><CessionarioCommittente><DatiAnagrafici><CodiceFiscale>RSSMRA80A01H501U</CodiceFiscale>"
                + "<Anagrafica><Nome>Mario</Nome><Cognome>Rossi</Cognome></Anagrafica></DatiAnagrafici></CessionarioCommittente></FatturaElettronicaHeader>"
                + "<FatturaElettronicaBody><DatiGenerali><DatiGeneraliDocumento><TipoDocumento>TD01</TipoDocumento><Divisa>EUR</Divisa>"
                + "<Data>2024-03-15</Data><Numero>N42</Numero></DatiGeneraliDocumento></DatiGenerali></FatturaElettronicaBody></p:FatturaElettronica>");
        file.put("/FoglioStileAssoSoftware.zip", zip("FoglioStileAssoSoftware.xsl", foglio("Nuovo AssoSoftware")));
        file.put("/FoglioStileMinisteriale.xsl", foglio("Nuovo ministeriale").getBytes(UTF_8));
        avviaServer();
        start(dir);
        // The preview must first show the seller, so the later text change can only come from the
        // new sheet.
        waitFor(20, () -> lookup(".list-view-fatture").queryAs(ListView.class).getItems().size() == 1 && anteprima().contains("Alfa Srl"));

        aggiornaDalServer();
        waitFor(20, () -> avviso("Il foglio di stile AssoSoftware è stato aggiornato dal server.")
                && avviso("Il foglio di stile ministeriale è stato aggiornato dal server."));
        assertEquals(foglio("Nuovo AssoSoftware"), Files.readString(LAVORO_A.toPath()));
        assertEquals(foglio("Nuovo ministeriale"), Files.readString(LAVORO_M.toPath()));
        waitFor(20, () -> anteprima().contains("Nuovo AssoSoftware N42"));

        aggiornaDalServer();
        // The server still holds the same bytes, so this time neither sheet is replaced.
        waitFor(20, () -> avviso("Il foglio di stile AssoSoftware è già aggiornato.") && avviso("Il foglio di stile ministeriale è già aggiornato."));
    }

    @Test
    void serverDownOrNotXsltLeavesTheWorkingSheets() throws Exception {
        start(null);
        aggiornaDalServer();
        waitFor(20, () -> avviso("Attenzione, non è possibile scaricare il foglio di stile AssoSoftware dal server.")
                && avviso("Attenzione, non è possibile scaricare il foglio di stile ministeriale dal server."));

        // The zip holds HTML and the plain file holds text, so the download works but processing
        // fails.
        file.put("/FoglioStileAssoSoftware.zip", zip("FoglioStileAssoSoftware.xsl", "<html><body>Non sono un foglio di stile</body></html>"));
        file.put("/FoglioStileMinisteriale.xsl", "testo qualunque".getBytes(UTF_8));
        avviaServer();
        aggiornaDalServer();
        waitFor(20, () -> avviso("Attenzione, non è possibile elaborare il foglio di stile AssoSoftware dal server.")
                && avviso("Attenzione, non è possibile elaborare il foglio di stile ministeriale dal server."));
        assertArrayEquals(getClass().getResourceAsStream("/res/fatturapa_v1.2.xsl").readAllBytes(), Files.readAllBytes(LAVORO_A.toPath()));
        assertArrayEquals(getClass().getResourceAsStream("/res/fatturapa_v1.2_ministeriale.xsl").readAllBytes(), Files.readAllBytes(LAVORO_M.toPath()));
    }

    @Test
    void proxySettingsAreStoredAndTheNextDownloadGoesThroughTheProxy() throws Exception {
        // Proxy con credenziali: chiede l'autenticazione, poi risponde come il server (che non c'e')
        String credenziali = "Basic " + java.util.Base64.getEncoder().encodeToString("utente:segreto".getBytes(UTF_8));
        file.put("/FoglioStileAssoSoftware.zip", zip("FoglioStileAssoSoftware.xsl", foglio("Via proxy")));
        file.put("/FoglioStileMinisteriale.xsl", foglio("Via proxy ministeriale").getBytes(UTF_8));
        // Port 0 lets the system pick a free port, which is read back when the values are typed.
        proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", ex -> {
            // Without the matching header it answers 407 with a Basic challenge; the client has to
            // resend the request with the configured credentials.
            if (!credenziali.equals(ex.getRequestHeaders().getFirst("Proxy-Authorization"))) {
                ex.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"prova\"");
                ex.sendResponseHeaders(407, -1);
            } else {
                // Records the request URI, which through a proxy is the absolute URI of the
                // server.
                richiesteProxy.add(ex.getRequestURI().toString());
                byte[] dati = file.get(ex.getRequestURI().getPath());
                // The proxy serves the same map as the server would, so the update succeeds
                // without any server listening.
                ex.sendResponseHeaders(200, dati.length);
                ex.getResponseBody().write(dati);
            }
            ex.close();
        });
        proxy.start();
        start(null);

        clickOn(".buttonMenu").clickOn(".buttonConfig");
        // Four fields in the order host, port, user and password, matching valori; they are
        // disabled until the checkbox is ticked.
        List<TextField> campi = List.copyOf(lookup(".text-field-proxy").queryAllAs(TextField.class));
        assertEquals(4, campi.size());
        assertTrue(campi.stream().allMatch(Node::isDisabled));
        clickOn(lookup("Utilizza un server proxy per la connessione Internet").queryAs(CheckBox.class));
        assertFalse(campi.stream().anyMatch(Node::isDisabled));
        String[] valori = {"127.0.0.1", String.valueOf(proxy.getAddress().getPort()), "utente", "segreto"};
        for (int i = 0; i < 4; i++) {
            clickOn(campi.get(i)).write(valori[i]);
        }
        clickOn("Conferma");

        // Riaperto mostra i valori salvati; Annulla non salva la modifica
        if (!lookup(".buttonConfig").tryQuery().isPresent()) {
            clickOn(".buttonMenu");
        }
        clickOn(".buttonConfig");
        List<TextField> riaperti = List.copyOf(lookup(".text-field-proxy").queryAllAs(TextField.class));
        assertTrue(lookup("Utilizza un server proxy per la connessione Internet").queryAs(CheckBox.class).isSelected());
        assertEquals(List.of(valori), riaperti.stream().map(TextField::getText).collect(java.util.stream.Collectors.toList()));
        // Ctrl+A selects the host so the new value replaces it; Cancel must then drop the edit.
        clickOn(riaperti.get(0)).push(KeyCode.CONTROL, KeyCode.A).write("10.9.9.9");
        clickOn("Annulla");

        aggiornaDalServer();
        waitFor(20, () -> avviso("Il foglio di stile AssoSoftware è stato aggiornato dal server.")
                && avviso("Il foglio di stile ministeriale è stato aggiornato dal server."));
        // Exactly these two requests, in this order, and both reached the proxy saved before
        // Cancel, which shows the edited host was not stored.
        assertEquals(List.of("http://127.0.0.1:8731/FoglioStileAssoSoftware.zip", "http://127.0.0.1:8731/FoglioStileMinisteriale.xsl"), richiesteProxy);
    }
}
