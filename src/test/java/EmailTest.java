/*
 * UI tests that build mail files in a temporary folder, hand the folder to start and check which
 * invoices appear in the invoice list. fattura makes a minimal invoice XML, allegato and eml build
 * MIME parts and .eml bytes, and allegatoMsg with salva write a compound .msg file whose
 * attachment storages hold a name stream and a data stream. The cases are nested certified-mail
 * envelopes with a CMS-signed attachment, .msg files holding the envelope as a file or as an
 * embedded message, metadata files next to invoices, the same attachment name in different mails,
 * and cancelling the settings folder dialog.
 */
import static java.nio.charset.StandardCharsets.UTF_16LE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import entities.Invoice;
import jakarta.activation.DataHandler;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.Test;

/**
 * Inherits tempFolder, start, waitFor, avvisi, mostra and the stage field used below.
 */
class EmailTest extends ViewMainTestBase {

    /**
     * One header with one body; the buyer has only a CodiceFiscale, so the reader's fallback from
     * an empty VAT id is exercised, and piva and cedente make each invoice recognisable in the
     * assertions.
     */
    static byte[] fattura(String piva, String cedente) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<p:FatturaElettronica versione=\"FPR12\" xmlns:p=\"http://ivaservizi.agenziaentrate.gov.it/docs/xsd/fatture/v1.2\">"
                + "<FatturaElettronicaHeader><CedentePrestatore><DatiAnagrafici><IdFiscaleIVA><IdPaese>IT</IdPaese><IdCodice>" + piva
                + "</IdCodice></IdFiscaleIVA><Anagrafica><Denominazione>" + cedente + "</Denominazione></Anagrafica></DatiAnagrafici></CedentePrestatore>"
                + "<CessionarioCommittente><DatiAnagrafici><CodiceFiscale>RSSMRA80A01H501U</CodiceFiscale><Anagrafica><Nome>Mario</Nome>"
                + "<Cognome>Rossi</Cognome></Anagrafica></DatiAnagrafici></CessionarioCommittente></FatturaElettronicaHeader>"
                + "<FatturaElettronicaBody><DatiGenerali><DatiGeneraliDocumento><TipoDocumento>TD01</TipoDocumento><Divisa>EUR</Divisa>"
                + "<Data>2024-03-15</Data><Numero>1</Numero></DatiGeneraliDocumento></DatiGenerali></FatturaElettronicaBody>"
                + "</p:FatturaElettronica>").getBytes(UTF_8);
    }

    static MimeBodyPart allegato(String nome, byte[] dati, String tipo) throws Exception {
        MimeBodyPart part = new MimeBodyPart();
        // The data source's MIME type becomes the part's content type, e.g. message/rfc822 for the
        // nested envelope in the first test.
        part.setDataHandler(new DataHandler(new ByteArrayDataSource(dati, tipo)));
        part.setFileName(nome);
        return part;
    }

    /* Messaggio .eml con un testo e gli allegati dati */
    static byte[] eml(String testo, MimeBodyPart... allegati) throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        // The text serves as both the subject and the first body part, so attachments always start
        // at the second part.
        message.setSubject(testo);
        MimeMultipart multipart = new MimeMultipart();
        MimeBodyPart corpo = new MimeBodyPart();
        corpo.setText(testo);
        multipart.addBodyPart(corpo);
        for (MimeBodyPart part : allegati) {
            multipart.addBodyPart(part);
        }
        message.setContent(multipart);
        // saveChanges fills in the headers before writeTo, so the bytes form a complete message.
        message.saveChanges();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.writeTo(out);
        return out.toByteArray();
    }

    /* Allegato n di un messaggio .msg come lo legge HSMF: il nome lungo e i dati (se non null) */
    static DirectoryEntry allegatoMsg(DirectoryEntry msg, int n, String nome, byte[] dati) throws Exception {
        // The index is appended as a single digit, so n has to stay within 0..9 for the storage
        // name to keep its fixed width.
        DirectoryEntry attach = msg.createDirectory("__attach_version1.0_#0000000" + n);
        attach.createDocument("__substg1.0_3707001F", new ByteArrayInputStream(nome.getBytes(UTF_16LE)));
        // With null data no data stream is written, which leaves a storage where an embedded
        // message can be added, as in the second test.
        if (dati != null) {
            attach.createDocument("__substg1.0_37010102", new ByteArrayInputStream(dati));
        }
        return attach;
    }

    static void salva(POIFSFileSystem msg, File file) throws Exception {
        // try-with-resources closes both the file system and the output stream, even when writing
        // fails.
        try (msg; FileOutputStream out = new FileOutputStream(file)) {
            msg.writeFilesystem(out);
        }
    }

    @Test
    void loadMailsShowsTheirInvoicesWithThePecIcon() throws Exception {
        File folder = tempFolder("mail");
        // A self-signed RSA certificate valid for one day (86400000 ms), used both to sign and as
        // the signer certificate stored in the CMS data.
        KeyPair chiavi = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        ContentSigner firma = new JcaContentSignerBuilder("SHA256withRSA").build(chiavi.getPrivate());
        X509CertificateHolder cert = new JcaX509v3CertificateBuilder(new X500Name("CN=Mario Rossi"), BigInteger.ONE, new Date(),
                new Date(System.currentTimeMillis() + 86400000L), new X500Name("CN=Mario Rossi"), chiavi.getPublic()).build(firma);
        CMSSignedDataGenerator generatore = new CMSSignedDataGenerator();
        generatore.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build()).build(firma, cert));
        generatore.addCertificate(cert);
        // true embeds the invoice inside the signed data, so the reader can unwrap it; a detached
        // signature would carry no content.
        byte[] p7m = generatore.generate(new CMSProcessableByteArray(fattura("01234567890", "Alfa")), true).getEncoded();
        // The outer certified mail holds a metadata XML, the inner postacert.eml with the signed
        // invoice, and a signature part of three dummy bytes.
        Files.write(new File(folder, "pec.eml").toPath(), eml("Posta certificata",
                allegato("daticert.xml", "<postacert tipo=\"posta-certificata\"/>".getBytes(UTF_8), "application/xml"),
                allegato("postacert.eml", eml("Fattura Alfa", allegato("IT01234567890_00001.xml.p7m", p7m, "application/pkcs7-mime")), "message/rfc822"),
                allegato("smime.p7s", new byte[] {1, 2, 3}, "application/pkcs7-signature")));
        Files.write(new File(folder, "semplice.eml").toPath(),
                eml("Fattura Beta", allegato("IT09876543210_00002.xml", fattura("09876543210", "Beta"), "text/xml")));
        POIFSFileSystem msg = new POIFSFileSystem();
        allegatoMsg(msg.getRoot(), 0, "IT05555555555_00003.xml", fattura("05555555555", "Gamma"));
        salva(msg, new File(folder, "outlook.msg"));
        // A mail without attachments contributes no invoice, so four mail files are expected to
        // give three list items.
        Files.write(new File(folder, "vuota.eml").toPath(), eml("Nessuna fattura"));

        start(folder);
        ListView<Invoice> fatture = lookup(".list-view-fatture").queryListView();
        waitFor(20, () -> fatture.getItems().size() == 3);
        assertTrue(avvisi().contains("Alcuni documenti non sono stati importati per errori durante l'elaborazione!"), avvisi().toString());
        // Buttons are matched by tooltip text; the certified-mail count keeps only visible
        // buttons, while the signed-document count below does not filter on visibility.
        assertEquals(3, lookup(".list-view-fatture .button").match((Button b) -> b.isVisible() && b.getTooltip() != null
                && b.getTooltip().getText().equals("La fattura proviene da una mail PEC")).queryAll().size());
        // L'allegato firmato resta il file originale della fattura
        assertEquals(1, lookup(".list-view-fatture .button").match((Button b) -> b.getTooltip() != null
                && b.getTooltip().getText().equals("Documento firmato digitalmente")).queryAll().size());

        Set<String> visti = new TreeSet<>();
        // Iterates a snapshot of the items, so later changes to the list do not affect the loop.
        for (Invoice fattura : List.copyOf(fatture.getItems())) {
            mostra(fattura);
            // Each shown invoice must show a label ending in its mail file name; removing the
            // folder path and the separator leaves the bare name, e.g. "Alfa pec.eml".
            visti.add(fattura.getCedentePrestatore() + " " + lookup(".label").match((Label l) -> l.getText().endsWith(".eml")
                    || l.getText().endsWith(".msg")).queryLabeled().getText().replace(folder.getAbsolutePath(), "").replace(File.separator, ""));
        }
        // Set equality ignores order, so this checks that each invoice maps to exactly its own
        // mail file.
        assertEquals(Set.of("Alfa pec.eml", "Beta semplice.eml", "Gamma outlook.msg"), visti);
    }

    @Test
    void outlookPecIsReadInsideItsPostacertAsFileOrAsEmbeddedMessage() throws Exception {
        File folder = tempFolder("outlook");
        byte[] daticert = "<postacert tipo=\"posta-certificata\"/>".getBytes(UTF_8);
        POIFSFileSystem comeFile = new POIFSFileSystem();
        allegatoMsg(comeFile.getRoot(), 0, "daticert.xml", daticert);
        allegatoMsg(comeFile.getRoot(), 1, "postacert.eml",
                eml("Fattura Delta", allegato("IT01111111111_00004.xml", fattura("01111111111", "Delta"), "text/xml")));
        salva(comeFile, new File(folder, "file.msg"));
        POIFSFileSystem incorporato = new POIFSFileSystem();
        allegatoMsg(incorporato.getRoot(), 0, "daticert.xml", daticert);
        // The embedded-message variant nests a storage inside the postacert.eml attachment and
        // puts the invoice attachment there with index 0.
        allegatoMsg(allegatoMsg(incorporato.getRoot(), 1, "postacert.eml", null).createDirectory("__substg1.0_3701000D"),
                0, "IT02222222222_00005.xml", fattura("02222222222", "Epsilon"));
        salva(incorporato, new File(folder, "incorporato.msg"));

        start(folder);
        ListView<Invoice> fatture = lookup(".list-view-fatture").queryListView();
        waitFor(20, () -> fatture.getItems().size() == 2);
        // Both layouts must give their invoice, compared by seller name regardless of order.
        assertEquals(Set.of("Delta", "Epsilon"), fatture.getItems().stream().map(Invoice::getCedentePrestatore).collect(Collectors.toSet()));
    }

    @Test
    void sdiMetadataIsPassedOverAndSameNamedAttachmentsKeepTheirOwnInvoice() throws Exception {
        File folder = tempFolder("sdi");
        // The metadata file shares the invoice's base name plus an _MT_001 suffix; with the two
        // supplier mails the list is expected to reach three items.
        Files.write(new File(folder, "sdi.eml").toPath(), eml("Invio SdI",
                allegato("IT01234567890_00006_MT_001.xml", "<FileMetadati/>".getBytes(UTF_8), "text/xml"),
                allegato("IT01234567890_00006.xml", fattura("01234567890", "Zeta"), "text/xml")));
        // Both mails carry an attachment named fattura.xml with different content, and each
        // resulting invoice is then shown in turn.
        Files.write(new File(folder, "fornitore_a.eml").toPath(), eml("A", allegato("fattura.xml", fattura("03333333333", "Fornitore A"), "text/xml")));
        Files.write(new File(folder, "fornitore_b.eml").toPath(), eml("B", allegato("fattura.xml", fattura("04444444444", "Fornitore B"), "text/xml")));

        start(folder);
        ListView<Invoice> fatture = lookup(".list-view-fatture").queryListView();
        waitFor(20, () -> fatture.getItems().size() == 3);
        for (Invoice fattura : List.copyOf(fatture.getItems())) {
            mostra(fattura);
        }
    }

    @Test
    void cancellingTheFolderChoiceKeepsTheInvoicesTakenFromMails() throws Exception {
        File folder = tempFolder("annulla");
        Files.write(new File(folder, "a.eml").toPath(), eml("A", allegato("fattura.xml", fattura("03333333333", "Fornitore A"), "text/xml")));
        Files.write(new File(folder, "b.eml").toPath(), eml("B", allegato("fattura.xml", fattura("04444444444", "Fornitore B"), "text/xml")));
        start(folder);
        ListView<Invoice> fatture = lookup(".list-view-fatture").queryListView();
        waitFor(20, () -> fatture.getItems().size() == 2);
        // Picks the settings button that is visible after the menu opens; the native folder
        // chooser it opens is handled below.
        clickOn(".buttonMenu").clickOn(lookup(".buttonSettings").match(Node::isVisible).<Node>query());
        // Il dialogo nativo di scelta della cartella, annullato con Esc (xdotool)
        waitFor(20, () -> !PrintTest.esegui("xdotool", "search", "--name", "Seleziona la directory").isEmpty());
        // The first window id in the search output is taken, then that window is focused and sent
        // Escape.
        String dialogo = PrintTest.esegui("xdotool", "search", "--name", "Seleziona la directory").split("\\s+")[0];
        PrintTest.esegui("xdotool", "windowfocus", "--sync", dialogo, "key", "Escape");
        // Waiting until the window is gone makes sure the cancellation has finished before focus
        // goes back to the stage.
        waitFor(20, () -> PrintTest.esegui("xdotool", "search", "--name", "Seleziona la directory").isEmpty());
        interact(stage::requestFocus);
        // After the cancelled choice, both invoices taken from the mails are still in the list and
        // are shown one by one.
        for (Invoice fattura : List.copyOf(fatture.getItems())) {
            mostra(fattura);
        }
    }
}
