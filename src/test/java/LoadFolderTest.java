/*
 * Writes FatturaPA XML files into temporary folders, starts the main view on them and checks what
 * loading produces: year tabs, party lists with count badges, the invoice list and warning texts.
 * A listener on the global window list records every progress-bar value; it is added before each
 * test and removed after it. Helpers find nodes by exact label text, prompt text or tooltip, so
 * most assertions are item counts read after a click, a refresh or a typed filter.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import utility.Badge;

/* Caricamento della cartella di lavoro, navigazione per anni, mesi e parti, filtri di testo */
class LoadFolderTest extends ViewMainTestBase {

    /**
     * ALFA, BETA and DELTA identify companies by VAT code and name, while ROSSI identifies a
     * person by tax code with first and last name, so both forms of party data reach the lists.
     */
    static final String ALFA = piva("01111111111", "Alfa Srl"), BETA = piva("02222222222", "Beta Spa"),
            DELTA = piva("03333333333", "Delta Spa"), ROSSI = "<CodiceFiscale>RSSMRA80A01H501U</CodiceFiscale><Anagrafica><Nome>Mario</Nome><Cognome>Rossi</Cognome></Anagrafica>";

    static String piva(String id, String denominazione) {
        return "<IdFiscaleIVA><IdPaese>IT</IdPaese><IdCodice>" + id + "</IdCodice></IdFiscaleIVA><Anagrafica><Denominazione>" + denominazione + "</Denominazione></Anagrafica>";
    }

    /**
     * causali is spliced in after Numero inside DatiGeneraliDocumento, and allegati after
     * DatiGenerali; either may be empty.
     */
    static String body(String data, String numero, String causali, String allegati) {
        return "<FatturaElettronicaBody><DatiGenerali><DatiGeneraliDocumento><TipoDocumento>TD01</TipoDocumento><Divisa>EUR</Divisa><Data>" + data
                + "</Data><Numero>" + numero + "</Numero>" + causali + "</DatiGeneraliDocumento></DatiGenerali>" + allegati + "</FatturaElettronicaBody>";
    }

    /* Scrive una fattura FatturaPA; prefisso della radice: "p", "ns2" o "" (namespace di default) */
    static void fattura(File dir, String nome, String prefisso, String cedente, String cessionario, String... bodies) throws Exception {
        // With a prefix, the root binds the namespace through xmlns:prefix and the unprefixed
        // children stay in no namespace. With "", the namespace becomes the default and covers
        // every element. Example: "ns2" yields <ns2:FatturaElettronica xmlns:ns2=...>.
        String radice = (prefisso.isEmpty() ? "" : prefisso + ":") + "FatturaElettronica";
        Files.writeString(new File(dir, nome).toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + radice + " versione=\"FPR12\" xmlns"
                + (prefisso.isEmpty() ? "" : ":" + prefisso) + "=\"http://ivaservizi.agenziaentrate.gov.it/docs/xsd/fatture/v1.2\"><FatturaElettronicaHeader><CedentePrestatore><DatiAnagrafici>"
                + cedente + "</DatiAnagrafici></CedentePrestatore><CessionarioCommittente><DatiAnagrafici>" + cessionario
                + "</DatiAnagrafici></CessionarioCommittente></FatturaElettronicaHeader>" + String.join("", bodies) + "</" + radice + ">");
    }

    /* Alfa (2 fatture: 03/2023 e 03/2024 con due causali), Delta (un lotto di due a 07/2024, una con due allegati a 11/2024) */
    static File cartella() throws Exception {
        // Five invoices in all. Alfa supplies 2 and Delta 3; Beta receives 4 and the ROSSI person
        // 1. The years are 2023 and 2024, and the months March, July and November.
        File dir = tempFolder("fatture");
        fattura(dir, "a.xml", "p", ALFA, BETA, body("2023-03-10", "A1", "", ""));
        fattura(dir, "b.xml", "ns2", ALFA, ROSSI, body("2024-03-05", "A2", "<Causale>Canone</Causale><Causale>marzo</Causale>", ""));
        fattura(dir, "lotto.xml", "", DELTA, BETA, body("2024-07-01", "D1", "", ""), body("2024-07-02", "D2", "", ""));
        String allegato = "<Allegati><NomeAttachment>%s</NomeAttachment>%s<Attachment>YWJj</Attachment></Allegati>";
        fattura(dir, "allegati.xml", "p", DELTA, BETA, body("2024-11-20", "D3", "",
                String.format(allegato, "a.pdf", "<FormatoAttachment>PDF</FormatoAttachment>") + String.format(allegato, "b.txt", "")));
        return dir;
    }

    /* I valori della barra del caricamento nelle finestre che si aprono durante il test */
    final List<Double> progressi = new CopyOnWriteArrayList<>();
    /**
     * Only windows that already have a scene when added are searched, and only bars present at
     * that moment get a listener that appends each new progress value.
     */
    final ListChangeListener<Window> barre = c -> {
        while (c.next()) {
            c.getAddedSubList().stream().filter(w -> w.getScene() != null).forEach(w -> w.getScene().getRoot().lookupAll(".progress-bar")
                    .forEach(p -> ((ProgressBar) p).progressProperty().addListener((o, a, b) -> progressi.add(b.doubleValue()))));
        }
    };

    @BeforeEach
    void registra() throws Exception {
        // Window.getWindows() is one global list, changed inside interact on the JavaFX thread.
        // smetti must remove the listener, or it would keep writing into this instance's progressi
        // during later tests.
        interact(() -> Window.getWindows().addListener(barre));
    }

    @AfterEach
    void smetti() {
        interact(() -> Window.getWindows().removeListener(barre));
    }

    boolean avviso(String inizio) {
        // Matching is by prefix and null texts are skipped, so callers pass only the start of a
        // warning.
        return avvisi().stream().anyMatch(t -> t != null && t.startsWith(inizio));
    }

    Labeled testo(String testo) {
        return lookup((Node n) -> n instanceof Labeled && testo.equals(((Labeled) n).getText())).queryAs(Labeled.class);
    }

    ListView<?> lista(String classe, int i) {
        // The two party lists share a style class: index 0 is the supplier list and 1 the customer
        // list, as the filter test shows.
        return lookup(classe).queryAllAs(ListView.class).stream().collect(Collectors.toList()).get(i);
    }

    int fatture() {
        return lista(".list-view-fatture", 0).getItems().size();
    }

    /* Il conteggio del badge accanto al nome di una parte */
    String conteggio(String parte) {
        // Walks from the party's label to its parent and reads the label inside the Badge found
        // there.
        return from(testo(parte).getParent()).lookup((Node n) -> n instanceof Badge).lookup(".label").queryAs(Label.class).getText();
    }

    void caricata(int n) throws Exception {
        // Requires both the expected row count and at least one year tab beside "Tutti gli anni";
        // the sample folder gives three tabs.
        waitFor(20, () -> fatture() == n && lookup(".tab-pane-year").queryAs(TabPane.class).getTabs().size() > 1);
    }

    /* Il pulsante di aggiornamento del popover delle impostazioni (aperto se serve) */
    void aggiorna() {
        Predicate<Node> aggiorna = n -> n instanceof Button && ((Button) n).getTooltip() != null && "Aggiorna i dati visualizzati".equals(((Button) n).getTooltip().getText());
        // The menu is opened only when the button cannot be found, so a popover that is already
        // open is reused.
        if (!lookup(aggiorna).tryQuery().isPresent()) {
            clickOn(".buttonMenu");
        }
        clickOn(lookup(aggiorna).queryButton());
    }

    @Test
    void storedFolderLoadsAtStartIntoListsTabsAndFirstRows() throws Exception {
        start(cartella());
        caricata(5);
        TabPane anni = lookup(".tab-pane-year").queryAs(TabPane.class);
        assertEquals(List.of("Tutti gli anni", "2023", "2024"), anni.getTabs().stream().map(t -> ((Label) t.getGraphic()).getText()).collect(Collectors.toList()));
        for (ListView<?> l : List.of(lista(".list-view-cedente-prestatore-cessionario-committente", 0),
                lista(".list-view-cedente-prestatore-cessionario-committente", 1), lista(".list-view-fatture", 0))) {
            assertEquals(0, l.getSelectionModel().getSelectedIndex());
        }
        // Alfa counts A1 and A2, Delta counts D1, D2 and D3, Beta counts A1, D1, D2 and D3, and
        // the person counts A2.
        assertEquals("5", conteggio(" • Tutti i Cedenti Prestatori • "));
        assertEquals("2", conteggio("Alfa Srl"));
        assertEquals("3", conteggio("Delta Spa"));
        assertEquals("4", conteggio("Beta Spa"));
        assertEquals("1", conteggio("Mario Rossi"));
        // Il lotto: due righe con l'icona visibile
        List<String> lotti = lookup((Node n) -> n instanceof Button && n.isVisible() && ((Button) n).getTooltip() != null
                && ((Button) n).getTooltip().getText().endsWith("del lotto di fatture")).queryAllAs(Button.class)
                .stream().map(b -> b.getTooltip().getText()).sorted().collect(Collectors.toList());
        // Sorting the tooltips makes the check independent of lookup order.
        assertEquals(List.of("Documento 1 del lotto di fatture", "Documento 2 del lotto di fatture"), lotti);
        assertTrue(lookup("N° allegati: (2)").tryQuery().isPresent());
    }

    @Test
    void refreshReloadsTheStoredFolderAndTheBarFollowsTheFilesRead() throws Exception {
        // Due fatture con un allegato grande: ogni file richiede tempo, la barra mostra ogni passo
        String grande = "<Allegati><NomeAttachment>g.bin</NomeAttachment><Attachment>" + "QUFB".repeat(6_000_000) + "</Attachment></Allegati>";
        // grande is "QUFB" repeated 6,000,000 times, 24,000,000 Base64 characters per file.
        File dir = tempFolder("aggiorna");
        fattura(dir, "a.xml", "p", ALFA, BETA, body("2023-03-10", "A1", "", grande));
        start(dir);
        caricata(1);
        fattura(dir, "nuova.xml", "p", BETA, ALFA, body("2022-01-31", "B1", "", grande));
        // Cleared here so that only values raised by the refresh below are checked.
        progressi.clear();
        aggiorna();
        waitFor(20, () -> fatture() == 2);
        // 2022 is a year the first load did not have, so its tab shows that the reload rebuilt the
        // years.
        assertTrue(testo("2022").isVisible());
        // Dopo il primo dei due file la barra e' a meta'
        assertTrue(progressi.contains(0.5), progressi.toString());
    }

    @Test
    void unreadableFileCountsAsAnErrorAndTheOthersStillLoad() throws Exception {
        File dir = tempFolder("errori");
        fattura(dir, "a.xml", "p", ALFA, BETA, body("2023-03-10", "A1", "", ""));
        // Unclosed elements and an undeclared p prefix make this ill-formed XML; a.xml must still
        // load beside it.
        Files.writeString(new File(dir, "rotto.xml").toPath(), "<p:FatturaElettronica><FatturaElettronicaBody>");
        start(dir);
        waitFor(20, () -> avviso("Alcuni documenti non sono stati importati"));
        assertEquals(1, fatture());
    }

    @Test
    void folderWithoutInvoicesWarns() throws Exception {
        File dir = tempFolder("vuota");
        Files.writeString(new File(dir, "note.txt").toPath(), "x");
        // Neither file may raise the partial-import warning that is checked at the end.
        Files.writeString(new File(dir, "altro.xml").toPath(), "<root/>");
        start(dir);
        waitFor(20, () -> avviso("Nessuna fattura elettronica trovata!"));
        assertEquals(0, fatture());
        assertFalse(avviso("Alcuni documenti"));
    }

    @Test
    void filesystemRootIsRefused() throws Exception {
        start(new File("/"));
        waitFor(10, () -> avviso("Directory di lavoro non disponibile"));
        assertEquals(0, fatture());
    }

    @Test
    void tenThousandFilesAskFirstAndTheOptOutIsStored() throws Exception {
        File dir = tempFolder("molti");
        fattura(dir, "a.xml", "p", ALFA, BETA, body("2023-03-10", "A1", "", ""));
        start(dir);
        caricata(1);
        File vuoti = new File(dir, "vuoti");
        vuoti.mkdir();
        // The empty files are added after the first load, so the question appears only at refresh
        // time.
        for (int i = 0; i < 10000; i++) {
            new File(vuoti, i + ".xml").createNewFile();
        }
        aggiorna();
        clickOn("Non mostrare più in futuro");
        clickDialogButton(ButtonType.NO);
        // Ticking the checkbox and answering No must store "Never" and leave the one loaded
        // invoice as it was.
        assertEquals("Never", settings.get("optMessageMoreFiles", ""));
        assertEquals(1, fatture());
        // Non chiede piu': carica, e i 10000 file vuoti sono errori
        aggiorna();
        assertFalse(lookup(".dialog-pane").tryQuery().isPresent());
        // Sixty instead of twenty, since ten thousand files are read.
        waitFor(60, () -> avviso("Alcuni documenti non sono stati importati"));
        assertEquals(1, fatture());
    }

    @Test
    void yearMonthAndPartySelectionsRefilterTheInvoices() throws Exception {
        start(cartella());
        caricata(5);
        // Trace over the sample folder. 2024 keeps A2, D1, D2 and D3 (4); March keeps A2 (1). All
        // years with March still chosen gives A1 and A2 (2). Delta has nothing in March (0); all
        // months gives D1, D2 and D3 (3). Alfa then the person gives A2 (1). 2023 leaves none (0),
        // because A1 went to Beta.
        clickOn(testo("2024"));
        assertEquals(4, fatture());
        clickOn(testo("Marzo"));
        assertEquals(1, fatture());
        clickOn(testo("Tutti gli anni"));
        assertEquals(2, fatture());
        clickOn(testo("Delta Spa"));
        assertEquals(0, fatture());
        clickOn(testo("Tutti i mesi"));
        assertEquals(3, fatture());
        clickOn(testo("Alfa Srl")).clickOn(testo("Mario Rossi"));
        assertEquals(1, fatture());
        clickOn(testo("2023"));
        assertEquals(0, fatture());
    }

    TextField filtro(String prompt) {
        return lookup((Node n) -> n instanceof TextField && prompt.equals(((TextField) n).getPromptText())).queryAs(TextField.class);
    }

    Button cancella(TextField filtro) {
        List<Node> riga = filtro.getParent().getChildrenUnmodifiable();
        // The clear button is taken as the node right after the field in the same parent, so
        // reordering that row breaks the cast or picks another node.
        return (Button) riga.get(riga.indexOf(filtro) + 1);
    }

    @Test
    void theThreeTextFiltersAndTheirClearButtons() throws Exception {
        start(cartella());
        caricata(5);
        // The local fatture is a TextField; fatture() still calls the counting method, because
        // Java keeps method and variable names apart.
        TextField cedente = filtro("Cerca Cedente Prestatore..."), cessionario = filtro("Cerca Cessionario Committente..."), fatture = filtro("Cerca...");
        // Lowercase "delta" must match "Delta Spa", leaving Delta's three invoices.
        clickOn(cedente).write("delta");
        assertEquals(1, lista(".list-view-cedente-prestatore-cessionario-committente", 0).getItems().size());
        assertEquals(3, fatture());
        clickOn(cancella(cedente));
        assertEquals("", cedente.getText());
        assertTrue(cancella(cedente).isDisabled());
        assertEquals(5, fatture());

        clickOn(cessionario).write("rossi");
        assertEquals(1, fatture());
        clickOn(cancella(cessionario));
        assertEquals(5, fatture());

        // Only b.xml carries the causali Canone and marzo, so "canone m" leaves one invoice.
        clickOn(fatture).write("canone m");
        assertEquals(1, fatture());
        clickOn(cancella(fatture));
        assertEquals(5, fatture());
        assertTrue(cancella(fatture).isDisabled());
    }
}
