/*
 * Checks invoice printing from the main view's print popover, using the CUPS PDF printer as real
 * output. Each test writes minimal invoice XML files whose names start with the random prefix
 * nome, starts the application on that folder, and opens the popover with apri. pdf then collects
 * the finished PDFs in job order, and postScript reads the spooled PostScript for the same job
 * number that job parses from the PDF name. The no-printer case runs senzaStampanti in a child JVM
 * started through main, so that its own CUPS_SERVER value is in place from startup, and the
 * child's exit code is the assertion.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import entities.Invoice;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;
import javafx.print.Printer;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import org.junit.jupiter.api.Test;

/* Stampa sulla stampante PDF di CUPS (cups-pdf): ogni job diventa ~/PDF/<nome html>[...]-job_<n>.pdf e il PostScript
   passato a CUPS resta in /var/spool/cups/d<n>-001. Nomi casuali per riconoscere i propri PDF */
class PrintTest extends ViewMainTestBase {

    /**
     * Prefix shared by the invoice files, the HTML names derived from them and the PDF filter in
     * pdf, so PDFs left by other runs in the same folder are not counted.
     */
    final String nome = "st" + Math.abs(new Random().nextInt());

    /**
     * Writes a minimal invoice named nome + suffisso + ".xml". Seller and buyer are fixed and only
     * number and date vary. For example, suffisso "a" gives "st123a.xml", which later prints as
     * "st123a.html".
     */
    void fattura(File dir, String suffisso, String numero, String data) throws Exception {
        Files.writeString(new File(dir, nome + suffisso + ".xml").toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<p:FatturaElettronica versione=\"FPR12\" xmlns:p=\"http://ivaservizi.agenziaentrate.gov.it/docs/xsd/fatture/v1.2\"><FatturaElettronicaHeader>"
                + "<CedentePrestatore><DatiAnagrafici><IdFiscaleIVA><IdPaese>IT</IdPaese><IdCodice>01111111111</IdCodice></IdFiscaleIVA><Anagrafica><Denominazione>Alfa Srl</Denominazione></Anagrafica></DatiAnagrafici></CedentePrestatore>"
                + "<CessionarioCommittente><DatiAnagrafici><IdFiscaleIVA><IdPaese>IT</IdPaese><IdCodice>02222222222</IdCodice></IdFiscaleIVA><Anagrafica><Denominazione>Beta Spa</Denominazione></Anagrafica></DatiAnagrafici></CessionarioCommittente>"
                + "</FatturaElettronicaHeader><FatturaElettronicaBody><DatiGenerali><DatiGeneraliDocumento><TipoDocumento>TD01</TipoDocumento><Divisa>EUR</Divisa>"
                + "<Data>" + data + "</Data><Numero>" + numero + "</Numero></DatiGeneraliDocumento></DatiGenerali></FatturaElettronicaBody></p:FatturaElettronica>");
    }

    Button pulsante(String tooltip) {
        // Matches the button whose tooltip text equals the argument exactly; buttons without a
        // tooltip are skipped before their text is read, and queryButton fails if nothing matches.
        return lookup((Node n) -> n instanceof Button && ((Button) n).getTooltip() != null && tooltip.equals(((Button) n).getTooltip().getText())).queryButton();
    }

    /* Apre il popover di stampa dal pulsante dato, appena abilitato */
    TextField apri(String tooltip) throws Exception {
        // The print buttons stay disabled until loading ends, and a click before that would open
        // nothing.
        waitFor(30, () -> !pulsante(tooltip).isDisabled());
        // Senza window manager la finestra di caricamento, chiudendosi, puo' togliere il focus e
        // chiudere subito il popover appena aperto: in quel caso si riapre
        for (int tentativo = 0; tentativo < 3 && !lookup(".text-field-print").tryQuery().isPresent(); tentativo++) {
            // Focus is given back to the main stage on the FX thread before each click, so the
            // popover opens on a focused window.
            interact(stage::requestFocus);
            // The button is looked up again on every attempt rather than reused from the wait
            // above.
            clickOn(pulsante(tooltip));
            // The pause lets the popover appear before the loop condition checks for its copies
            // field again.
            sleep(1500);
        }
        // After three failed attempts this query throws. Callers use the returned field both to
        // type copies and to reach the popover's scene.
        return lookup(".text-field-print").queryAs(TextField.class);
    }

    /* I PDF dei propri job, in ordine di job, quando cups-pdf li ha scritti tutti per intero */
    List<File> pdf(int quanti) throws Exception {
        File cartella = new File(System.getProperty("user.home"), "PDF");
        // A PDF counts as finished only when pdfinfo exits with 0 and prints a page count, so
        // partly written files keep the wait going until exactly quanti prefixed files all parse.
        waitFor(60, () -> {
            File[] tutti = cartella.listFiles((d, n) -> n.startsWith(nome));
            return tutti != null && tutti.length == quanti && Arrays.stream(tutti).allMatch(f -> esegui("pdfinfo", f.getPath()).contains("Pages:"));
        });
        // Sorting by job number gives submission order. For example, job_7 comes before job_12,
        // while plain name order would reverse them.
        return Arrays.stream(cartella.listFiles((d, n) -> n.startsWith(nome))).sorted((a, b) -> job(a) - job(b)).collect(Collectors.toList());
    }

    static int job(File pdf) {
        // Keeps only the digits between "-job_" and ".pdf". A name without that pattern is left
        // whole, and parseInt then throws.
        return Integer.parseInt(pdf.getName().replaceAll(".*-job_(\\d+)\\.pdf$", "$1"));
    }

    /* Il nome del file stampato (cups-pdf a volte aggiunge caratteri al titolo prima di -job_) */
    static String html(File pdf) {
        // Cuts right after the first ".html". For example, "st5a.html_x-job_3.pdf" gives
        // "st5a.html".
        return pdf.getName().substring(0, pdf.getName().indexOf(".html") + 5);
    }

    static String postScript(File pdf) throws Exception {
        // The spool file is "d" plus the job number padded to five digits plus "-001", so job 42
        // reads d00042-001. ISO-8859-1 maps every byte to one char, so binary parts of the
        // PostScript decode without errors.
        return Files.readString(new File(String.format("/var/spool/cups/d%05d-001", job(pdf))).toPath(), java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    /**
     * Merges stderr into stdout and returns the output only on exit code 0. A failed launch or a
     * non-zero exit yields "", so the callers' contains checks stay false and their waits go on.
     */
    static String esegui(String... comando) {
        try {
            Process p = new ProcessBuilder(comando).redirectErrorStream(true).start();
            // All output is read before waitFor, so the child cannot block on a full pipe.
            String out = new String(p.getInputStream().readAllBytes());
            return p.waitFor() == 0 ? out : "";
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    void printsTheCurrentInvoiceWithCopiesAndOrientation() throws Exception {
        File dir = tempFolder("stampa");
        fattura(dir, "", "FT-1", "2024-05-04");
        start(dir);
        TextField copie = apri("Stampa singola fattura...");
        // The printer combo is searched inside the popover's own scene, not in the main window.
        ComboBox<?> stampanti = from(copie.getScene().getRoot()).lookup(".combo-box").queryAs(ComboBox.class);
        // The printer list fills in asynchronously, so the default is compared only once a value
        // is set.
        waitFor(10, () -> stampanti.getValue() != null);
        assertEquals(Printer.getDefaultPrinter(), stampanti.getValue());
        // The double click selects the current text, so the typed "2" replaces it.
        doubleClickOn(copie).write("2");
        clickOn("Orizzontale").clickOn("OK");
        // The popover closing is taken as the sign that the job was submitted.
        waitFor(60, () -> !lookup(".text-field-print").tryQuery().isPresent());
        List<File> stampati = pdf(1);
        assertEquals(nome + ".html", html(stampati.get(0)));
        String ps = postScript(stampati.get(0));
        assertTrue(ps.contains("/NumCopies 2 "), "copie");
        // A matrix starting "[0.0 -" is what the test accepts as the landscape rotation.
        assertTrue(ps.contains("[0.0 -"), "pagina ruotata");
    }

    @Test
    void printsTheSelectedInvoicesInOrderWithEnter() throws Exception {
        File dir = tempFolder("stampa");
        fattura(dir, "a", "FT-1", "2024-05-04");
        fattura(dir, "b", "FT-22", "2024-05-05");
        start(dir);
        waitFor(30, () -> lookup(".list-view-fatture").queryAs(ListView.class).getItems().size() == 2);
        // La prima riga si seleziona da sola dopo il caricamento: la selezione multipla viene dopo
        ListView<?> lista = lookup(".list-view-fatture").queryAs(ListView.class);
        waitFor(30, () -> lista.getSelectionModel().getSelectedIndex() == 0);
        interact(() -> lista.getSelectionModel().selectIndices(0, 1));
        // apri returns the copies field; clicking it and pressing Enter confirms with the default
        // number of copies.
        clickOn(apri("Stampa fatture (Multiselezione)...")).type(KeyCode.ENTER);
        waitFor(60, () -> !lookup(".text-field-print").tryQuery().isPresent());
        // The expected order comes from the list itself: each invoice's XML file name with ".xml"
        // replaced by ".html", compared with the PDFs sorted by job.
        List<String> ordine = ((ListView<?>) lookup(".list-view-fatture").queryAs(ListView.class)).getItems().stream()
                .map(f -> new File(((Invoice) f).getPathXML()).getName().replace(".xml", ".html")).collect(Collectors.toList());
        List<File> stampati = pdf(2);
        assertEquals(ordine, stampati.stream().map(PrintTest::html).collect(Collectors.toList()));
        // Nothing was typed in the copies field, so the job carries one copy.
        assertTrue(postScript(stampati.get(1)).contains("/NumCopies 1 "));
    }

    /* Senza stampanti (CUPS_SERVER su una porta chiusa) in una JVM a parte, che la JDK legge il server di CUPS
       una volta sola: il popover avvisa e il campo copie accetta solo da 1 a 999 */
    @Test
    void copiesFieldTakesOneTo999AndWithoutPrintersThePopoverWarns() throws Exception {
        org.testfx.api.FxToolkit.registerPrimaryStage(); // per la chiusura comune dopo il test
        // The child JVM reuses this JVM's java binary, preferences root, temp dir and classpath,
        // and runs PrintTest's main.
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"), "-Djava.io.tmpdir=" + System.getProperty("java.io.tmpdir"),
                "-cp", System.getProperty("java.class.path"), "PrintTest").redirectErrorStream(true);
        // Set only in the child's environment, so this JVM keeps its real printers for the other
        // tests.
        pb.environment().put("CUPS_SERVER", "127.0.0.1:1");
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes());
        // The child's combined output becomes the failure message, so its stack trace shows when
        // it exits with a non-zero code.
        assertEquals(0, p.waitFor(), out);
    }

    public static void main(String[] args) {
        // Stays 1 unless senzaStampanti returns normally. Catching Throwable also turns assertion
        // errors into exit code 1, and System.exit ends the child even while FX threads are alive.
        int esito = 1;
        try {
            new PrintTest().senzaStampanti();
            esito = 0;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        System.exit(esito);
    }

    void senzaStampanti() throws Exception {
        File dir = tempFolder("stampa");
        fattura(dir, "", "FT-1", "2024-05-04");
        start(dir);
        TextField copie = apri("Stampa singola fattura...");
        // With no printer the popover shows this warning and leaves the printer combo empty.
        waitFor(10, () -> lookup("Verificare di aver installato almeno una stampante prima di continuare!").tryQuery().isPresent());
        assertTrue(from(copie.getScene().getRoot()).lookup(".combo-box").queryAs(ComboBox.class).getItems().isEmpty());
        // Typing "0" over the selected text leaves "1", the lowest accepted value.
        doubleClickOn(copie).write("0");
        assertEquals("1", copie.getText());
        // Appending "9999" still leaves "999", the highest accepted value.
        write("9999");
        assertEquals("999", copie.getText());
    }
}
