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
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.web.WebView;
import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.junit.jupiter.api.Test;
import org.testfx.util.WaitForAsyncUtils;

class EmailTest extends ViewMainTestBase {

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
        part.setDataHandler(new DataHandler(new ByteArrayDataSource(dati, tipo)));
        part.setFileName(nome);
        return part;
    }

    /* Messaggio .eml con un testo e gli allegati dati */
    static byte[] eml(String testo, MimeBodyPart... allegati) throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setSubject(testo);
        MimeMultipart multipart = new MimeMultipart();
        MimeBodyPart corpo = new MimeBodyPart();
        corpo.setText(testo);
        multipart.addBodyPart(corpo);
        for (MimeBodyPart part : allegati) {
            multipart.addBodyPart(part);
        }
        message.setContent(multipart);
        message.saveChanges();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.writeTo(out);
        return out.toByteArray();
    }

    /* Messaggio Outlook .msg: per ogni allegato il nome lungo e i dati, come li legge HSMF */
    static void msg(File file, String nome, byte[] dati) throws Exception {
        try (POIFSFileSystem fs = new POIFSFileSystem(); FileOutputStream out = new FileOutputStream(file)) {
            DirectoryEntry attach = fs.getRoot().createDirectory("__attach_version1.0_#00000000");
            attach.createDocument("__substg1.0_3707001F", new ByteArrayInputStream(nome.getBytes(UTF_16LE)));
            attach.createDocument("__substg1.0_37010102", new ByteArrayInputStream(dati));
            fs.writeFilesystem(out);
        }
    }

    @Test
    void loadMailsShowsTheirInvoicesWithThePecIcon() throws Exception {
        File folder = tempFolder("mail");
        byte[] p7m = new CMSSignedDataGenerator().generate(new CMSProcessableByteArray(fattura("01234567890", "Alfa")), true).getEncoded();
        Files.write(new File(folder, "pec.eml").toPath(), eml("Posta certificata",
                allegato("daticert.xml", "<postacert tipo=\"posta-certificata\"/>".getBytes(UTF_8), "application/xml"),
                allegato("postacert.eml", eml("Fattura Alfa", allegato("IT01234567890_00001.xml.p7m", p7m, "application/pkcs7-mime")), "message/rfc822"),
                allegato("smime.p7s", new byte[] {1, 2, 3}, "application/pkcs7-signature")));
        Files.write(new File(folder, "semplice.eml").toPath(),
                eml("Fattura Beta", allegato("IT09876543210_00002.xml", fattura("09876543210", "Beta"), "text/xml")));
        msg(new File(folder, "outlook.msg"), "IT05555555555_00003.xml", fattura("05555555555", "Gamma"));
        Files.write(new File(folder, "vuota.eml").toPath(), eml("Nessuna fattura"));

        org.testfx.api.FxToolkit.registerPrimaryStage(); interact(() -> javafx.stage.Window.getWindows().addListener(dbgl));
        start(folder);
        ListView<Invoice> fatture = lookup(".list-view-fatture").queryListView();
        // L'avviso si chiude da solo: lo cerco mentre le righe arrivano
        waitFor(20, () -> fatture.getItems().size() == 3
                && lookup("Alcuni documenti non sono stati importati per errori durante l'elaborazione!").tryQuery().isPresent());
        assertEquals(3, lookup(".list-view-fatture .button").match((Button b) -> b.isVisible() && b.getTooltip() != null
                && b.getTooltip().getText().equals("La fattura proviene da una mail PEC")).queryAll().size());

        WebView anteprima = lookup(".web-view-custom").query();
        Set<String> visti = new TreeSet<>();
        for (Invoice fattura : List.copyOf(fatture.getItems())) {
            clickOn(lookup(".list-view-fatture .list-cell").match((ListCell<Invoice> c) -> c.getItem() == fattura).<Node>query());
            visti.add(fattura.getCedentePrestatore() + " " + lookup(".label").match((Label l) -> l.getText().endsWith(".eml")
                    || l.getText().endsWith(".msg")).queryLabeled().getText().replace(folder.getAbsolutePath(), "").replace(File.separator, ""));
            waitFor(10, () -> WaitForAsyncUtils.asyncFx(() -> String.valueOf(anteprima.getEngine()
                    .executeScript("document.body ? document.body.innerText : ''"))).get().contains(fattura.getCedentePrestatore()));
        }
        assertEquals(Set.of("Alfa pec.eml", "Beta semplice.eml", "Gamma outlook.msg"), visti);
    }
}
