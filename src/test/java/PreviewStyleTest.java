/*
 * Writes complete FatturaPA files, starts the main view on their folder and inspects the rendered
 * invoice through the WebView's HTML. The tests cover the preview and its zoom, the print style
 * and its restoration after a restart, the pages behind export and open, and the attachment
 * viewer. Two WebViews can exist at once: the attachment viewer has a minimum width of 896, and
 * the preview is the other one. Page text is read by JavaScript on the JavaFX thread, and most
 * waits poll it until a marker string appears.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Base64;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.input.KeyCode;
import javafx.scene.web.WebView;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;
import utility.ZoomingPane;

/** Anteprima, stile, esportazione, apertura e allegati delle fatture. */
class PreviewStyleTest extends ViewMainTestBase {

    /* Una FatturaPA con un body per numero; allegati e' il testo XML degli Allegati del primo body */
    static File fattura(File dir, String nome, String cedente, String allegati, String... numeri) throws Exception {
        // Every body shares one date, amount, detail line and payment, differing only in Numero.
        // allegati reaches the first body only, being reset to "" after the first pass. Parent
        // folders are created, so nome may hold a subpath such as sub/a.xml.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><p:FatturaElettronica versione=\"FPR12\" "
                + "xmlns:p=\"http://ivaservizi.agenziaentrate.gov.it/docs/xsd/fatture/v1.2\"><FatturaElettronicaHeader>"
                + "<DatiTrasmissione><CodiceDestinatario>0000000</CodiceDestinatario><PECDestinatario>pec@beta.it</PECDestinatario></DatiTrasmissione>"
                + "<CedentePrestatore><DatiAnagrafici><IdFiscaleIVA><IdPaese>IT</IdPaese><IdCodice>01234567890</IdCodice></IdFiscaleIVA>"
                + "<Anagrafica><Denominazione>" + cedente + "</Denominazione></Anagrafica><RegimeFiscale>RF01</RegimeFiscale></DatiAnagrafici>"
                + "<Sede><Indirizzo>Via Roma</Indirizzo><CAP>20100</CAP><Comune>Milano</Comune><Nazione>IT</Nazione></Sede></CedentePrestatore>"
                + "<CessionarioCommittente><DatiAnagrafici><CodiceFiscale>RSSMRA80A01F205X</CodiceFiscale><Anagrafica><Nome>Mario</Nome>"
                + "<Cognome>Rossi</Cognome></Anagrafica></DatiAnagrafici></CessionarioCommittente></FatturaElettronicaHeader>");
        for (String numero : numeri) {
            xml.append("<FatturaElettronicaBody><DatiGenerali><DatiGeneraliDocumento><TipoDocumento>TD01</TipoDocumento><Divisa>EUR</Divisa>"
                    + "<Data>2024-03-15</Data><Numero>" + numero + "</Numero><ImportoTotaleDocumento>122.00</ImportoTotaleDocumento>"
                    + "</DatiGeneraliDocumento></DatiGenerali><DatiBeniServizi><DettaglioLinee><NumeroLinea>1</NumeroLinea>"
                    + "<CodiceArticolo><CodiceTipo>INT</CodiceTipo><CodiceValore>ART-9</CodiceValore></CodiceArticolo>"
                    + "<Descrizione>Consulenza</Descrizione><Quantita>1.00</Quantita><PrezzoUnitario>100.00</PrezzoUnitario>"
                    + "<PrezzoTotale>100.00</PrezzoTotale><AliquotaIVA>22.00</AliquotaIVA></DettaglioLinee><DatiRiepilogo>"
                    + "<AliquotaIVA>22.00</AliquotaIVA><ImponibileImporto>100.00</ImponibileImporto><Imposta>22.00</Imposta>"
                    + "</DatiRiepilogo></DatiBeniServizi><DatiPagamento><CondizioniPagamento>TP02</CondizioniPagamento><DettaglioPagamento>"
                    + "<ModalitaPagamento>MP05</ModalitaPagamento><ImportoPagamento>122.00</ImportoPagamento><IBAN>IT60X0542811101000000123456</IBAN>"
                    + "</DettaglioPagamento></DatiPagamento>" + allegati + "</FatturaElettronicaBody>");
            allegati = "";
        }
        File file = new File(dir, nome);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), xml + "</p:FatturaElettronica>");
        return file;
    }

    static String allegato(String nome, String formato, byte[] dati) {
        // The MIME encoder breaks the Base64 text into lines of at most 76 characters, so
        // Attachment carries line breaks.
        return "<Allegati><NomeAttachment>" + nome + "</NomeAttachment><FormatoAttachment>" + formato
                + "</FormatoAttachment><Attachment>" + Base64.getMimeEncoder().encodeToString(dati) + "</Attachment></Allegati>";
    }

    /* Avvia sulla cartella e attende l'anteprima della prima fattura */
    void avvia(File folder) throws Exception {
        start(folder);
        // Consulenza is in every body's detail line, so any rendered invoice satisfies the wait.
        waitFor(30, () -> pagina(anteprima()).contains("Consulenza"));
    }

    WebView anteprima() {
        return lookup(".web-view").queryAll().stream().map(WebView.class::cast)
                .filter(w -> w.getMinWidth() != 896).findFirst().orElseThrow();
    }

    static String pagina(WebView webView) throws Exception {
        // executeScript must run on the JavaFX application thread. asyncFx runs it there, and
        // get() blocks the test thread until the HTML returns.
        return WaitForAsyncUtils.asyncFx(() -> (String) webView.getEngine().executeScript("document.documentElement.outerHTML")).get();
    }

    Button pulsante(String tooltip) {
        // The isVisible check skips hidden buttons carrying the same tooltip.
        return lookup((Node n) -> n instanceof Button && ((Button) n).getTooltip() != null
                && tooltip.equals(((Button) n).getTooltip().getText()) && n.isVisible()).queryButton();
    }

    @Test
    void previewShowsTheSelectedInvoiceAndZooms() throws Exception {
        File folder = tempFolder("preview");
        fattura(folder, "a.xml", "Alfa Srl", "", "FT-1");
        // Same file name in a subfolder; the view must show the path sub/a.xml.
        fattura(folder, "sub/a.xml", "Beta Spa", "", "FT-2");
        avvia(folder);
        clickOn("FT-2");
        waitFor(10, () -> pagina(anteprima()).contains("FT-2"));
        assertTrue(lookup("Beta Spa (01234567890 - pec@beta.it)").tryQuery().isPresent());
        assertTrue(lookup("sub/a.xml").tryQuery().isPresent());
        String html = pagina(anteprima());
        // Each string doubles as the failure message, naming the piece absent from the page.
        // 15/03/2024 and 122,00 are the file's 2024-03-15 and 122.00 in Italian format.
        for (String parte : new String[] {"Beta Spa", "Mario Rossi", "15/03/2024", "Consulenza", "Riepilogo IVA", "122,00", "Bonifico"}) {
            assertTrue(html.contains(parte), parte);
        }
        // Same file name in another folder: its own page, not the one rendered before
        clickOn("FT-1");
        waitFor(10, () -> pagina(anteprima()).contains("FT-1"));
        assertFalse(pagina(anteprima()).contains("FT-2"));

        // The page covers the preview pane at every zoom, laid out in the room the factor leaves it
        WebView webView = anteprima();
        ZoomingPane pannello = lookup((Node n) -> n instanceof ZoomingPane).query();
        assertEquals(pannello.localToScene(pannello.getLayoutBounds()), webView.localToScene(webView.getLayoutBounds()));
        clickOn(".slider").type(KeyCode.LEFT);
        assertTrue(lookup("Zoom: 50%").tryQuery().isPresent());
        // Layout width is the pane width divided by the zoom factor: a pane 400 wide at 50% lays
        // the page out 800 wide, which scaled by 0.5 fills the 400 again.
        assertEquals(2 * pannello.getWidth(), webView.getLayoutBounds().getWidth());
        assertEquals(pannello.localToScene(pannello.getLayoutBounds()), webView.localToScene(webView.getLayoutBounds()));
        // One LEFT moved 100% to 50%, and two RIGHT presses give 150%, so each key press moves 50
        // points.
        type(KeyCode.RIGHT, 2);
        assertTrue(lookup("Zoom: 150%").tryQuery().isPresent());
        clickOn(pulsante("Dimensioni originali..."));
        assertTrue(lookup("Zoom: 100%").tryQuery().isPresent());
    }

    @Test
    void styleComboRendersAgainAndIsRestoredAtStart() throws Exception {
        File folder = tempFolder("style");
        fattura(folder, "a.xml", "Alfa Srl", "", "FT-1");
        avvia(folder);
        // This baseline length is what the simplified style must undercut while still showing the
        // detail line.
        int completa = pagina(anteprima()).length();
        ComboBox<?> combo = lookup(".combo-box-print").queryComboBox();
        clickOn(combo).clickOn("Semplificata");
        waitFor(10, () -> pagina(anteprima()).length() < completa && pagina(anteprima()).contains("Consulenza"));
        assertFalse(pagina(anteprima()).contains("IT60X0542811101000000123456"));
        clickOn(combo).clickOn("Ministeriale");
        waitFor(10, () -> pagina(anteprima()).contains("Cedente/prestatore (fornitore)"));

        // Shutting down the application and stages means the second avvia builds a fresh view, so
        // the combo value checked below must survive across starts.
        FxToolkit.cleanupApplication(app);
        FxToolkit.cleanupStages();
        // The temp folder, with the working stylesheets, emptied between two starts (as at reboot)
        FileUtils.deleteDirectory(new File(System.getProperty("java.io.tmpdir"), "visualizzatore-fatture"));
        avvia(folder);
        // The style must be restored and must render even though the working stylesheets were
        // deleted.
        assertEquals("Ministeriale", lookup(".combo-box-print").queryComboBox().getValue());
        assertTrue(pagina(anteprima()).contains("Cedente/prestatore (fornitore)"));
    }

    @Test
    void exportOffersTheRenderedPageOfOneInvoice() throws Exception {
        // The save dialog cannot be driven: this checks the page the export button copies
        File folder = tempFolder("export");
        fattura(folder, "IT01234567890_00001.xml", "Alfa Srl", "", "FT-1", "FT-2");
        avvia(folder);
        Button esporta = pulsante("Esporta singola fattura...");
        assertFalse(esporta.isDisabled());
        String location = anteprima().getEngine().getLocation();
        // The page shown is an HTML file named after the XML file, with both bodies on it.
        assertTrue(location.endsWith("/IT01234567890_00001.html"), location);
        File html = new File(location.replaceFirst("^file:/+", "/"));
        String testo = Files.readString(html.toPath());
        assertTrue(testo.contains("FT-1") && testo.contains("FT-2"));
        // Ctrl-click adds a second row to the selection, and with two rows the single-invoice
        // export is disabled.
        press(KeyCode.CONTROL).clickOn("FT-2").release(KeyCode.CONTROL);
        assertTrue(esporta.isDisabled());
    }

    @Test
    void doubleClickOpensTheReadOnlyPage() throws Exception {
        File folder = tempFolder("open");
        fattura(folder, "a.xml", "Alfa Srl", "", "FT-7");
        avvia(folder);
        // xdgOpened() is read as a growing list, so the entry at index prima is the one the double
        // click added.
        int prima = xdgOpened().size();
        doubleClickOn("FT-7");
        waitFor(10, () -> xdgOpened().size() > prima);
        File html = new File(xdgOpened().get(prima));
        assertTrue(html.getName().endsWith(".html"));
        // The page must lack owner write permission; reading POSIX permissions needs a POSIX file
        // system.
        assertFalse(Files.getPosixFilePermissions(html.toPath()).contains(PosixFilePermission.OWNER_WRITE));
        assertTrue(Files.readString(html.toPath()).contains("FT-7"));
    }

    @Test
    void attachmentsArePreviewedPdfThroughTheViewer() throws Exception {
        // Minimal PDF text with two pages of 200 by 200 points; the listino variant cuts the page
        // tree to one page.
        String pdf = "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R 4 0 R]/Count 2>>endobj\n"
                + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>>endobj\n4 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>>endobj\n"
                + "trailer<</Root 1 0 R>>\n%%EOF\n";
        File folder = tempFolder("allegati");
        fattura(folder, "a.xml", "Alfa Srl", allegato("ddt dell'ordine.pdf", "PDF", pdf.getBytes(StandardCharsets.US_ASCII))
                + allegato("note.txt", "TXT", "ciao".getBytes(StandardCharsets.US_ASCII))
                + allegato("listino.pdf", "PDF", pdf.replace("Kids[3 0 R 4 0 R]/Count 2", "Kids[3 0 R]/Count 1").getBytes(StandardCharsets.US_ASCII)), "FT-1");
        avvia(folder);
        assertTrue(lookup("N° allegati: (3)").tryQuery().isPresent());
        clickOn(pulsante("Anteprima allegati..."));
        WebView viewer = lookup(".web-view").queryAll().stream().map(WebView.class::cast)
                .filter(w -> w.getMinWidth() == 896).findFirst().orElseThrow();
        // split("<canvas") yields one more piece than there are canvases, so 3 means two rendered
        // pages: those of the first, two-page PDF.
        waitFor(30, () -> pagina(viewer).split("<canvas").length == 3);
        // The attachment combo is whichever .combo-box is not the print-style combo.
        ComboBox<?> allegati = lookup(".combo-box").match(n -> n != lookup(".combo-box-print").query()).queryComboBox();
        clickOn(allegati).clickOn("note.txt");
        waitFor(10, () -> pagina(viewer).contains("Formato del file TXT non supportato."));
        // Un secondo PDF mostra le sue pagine, non quelle del primo
        clickOn(allegati).clickOn("listino.pdf");
        // typeof returns "" while urlPdf is undefined, instead of raising a script error. Length 2
        // means a single canvas, the one page of listino.pdf.
        waitFor(30, () -> WaitForAsyncUtils.asyncFx(() -> String.valueOf(viewer.getEngine().executeScript(
                "typeof urlPdf == 'undefined' ? '' : urlPdf"))).get().endsWith("listino.pdf") && pagina(viewer).split("<canvas").length == 2);
    }
}
