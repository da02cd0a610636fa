import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import entities.Invoice;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.Base64;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.stream.Collectors;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.web.WebView;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.tsp.cms.CMSTimeStampedDataGenerator;
import org.junit.jupiter.api.Test;
import org.testfx.util.WaitForAsyncUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.controlsfx.control.PopOver;
import utility.Sign;

class SignTest extends ViewMainTestBase {

    static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";
    static final KeyPair chiavi = chiavi();
    static final SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

    static KeyPair chiavi() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /* Certificato autofirmato valido dal primo gennaio di un anno a quello di un altro; tsa: per le marche */
    static X509Certificate certificato(String cn, int da, int a, boolean tsa) throws Exception {
        X500Name nome = new X500Name("CN=" + cn + ",O=Prova,C=IT");
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(nome, BigInteger.valueOf(0xABCDEF),
                new GregorianCalendar(da, 0, 1).getTime(), new GregorianCalendar(a, 0, 1).getTime(), nome, chiavi.getPublic());
        if (tsa) {
            builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        }
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(chiavi.getPrivate())));
    }

    static byte[] fattura(String cedente) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<p:FatturaElettronica versione=\"FPR12\" xmlns:p=\"http://ivaservizi.agenziaentrate.gov.it/docs/xsd/fatture/v1.2\">"
                + "<FatturaElettronicaHeader><CedentePrestatore><DatiAnagrafici><IdFiscaleIVA><IdPaese>IT</IdPaese><IdCodice>01234567890"
                + "</IdCodice></IdFiscaleIVA><Anagrafica><Denominazione>" + cedente + "</Denominazione></Anagrafica></DatiAnagrafici></CedentePrestatore>"
                + "<CessionarioCommittente><DatiAnagrafici><CodiceFiscale>RSSMRA80A01H501U</CodiceFiscale><Anagrafica><Nome>Mario</Nome>"
                + "<Cognome>Rossi</Cognome></Anagrafica></DatiAnagrafici></CessionarioCommittente></FatturaElettronicaHeader>"
                + "<FatturaElettronicaBody><DatiGenerali><DatiGeneraliDocumento><TipoDocumento>TD01</TipoDocumento><Divisa>EUR</Divisa>"
                + "<Data>2024-03-15</Data><Numero>1</Numero><ImportoTotaleDocumento>100.00</ImportoTotaleDocumento></DatiGeneraliDocumento>"
                + "</DatiGenerali></FatturaElettronicaBody></p:FatturaElettronica>").getBytes(UTF_8);
    }

    /* .p7m in DER: SignedData con il contenuto incluso */
    static byte[] p7m(byte[] contenuto, X509Certificate cert) throws Exception {
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", chiavi.getPrivate(), cert));
        generator.addCertificates(new JcaCertStore(List.of(cert)));
        return generator.generate(new CMSProcessableByteArray(contenuto), true).getEncoded();
    }

    /* .tsd: TimeStampedData con la marca sul contenuto */
    static byte[] tsd(byte[] contenuto) throws Exception {
        DigestCalculatorProvider digest = new JcaDigestCalculatorProviderBuilder().build();
        TimeStampTokenGenerator marche = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA",
                chiavi.getPrivate(), certificato("TSA Prova", 2020, 2040, true)), digest.get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
                new ASN1ObjectIdentifier("1.2.3.4"));
        CMSTimeStampedDataGenerator generator = new CMSTimeStampedDataGenerator();
        DigestCalculator impronta = digest.get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256));
        generator.initialiseMessageImprintDigestCalculator(impronta);
        impronta.getOutputStream().write(contenuto);
        return generator.generate(marche.generate(new TimeStampRequestGenerator().generate(TSPAlgorithms.SHA256, impronta.getDigest()),
                BigInteger.ONE, new Date()), contenuto).getEncoded();
    }

    /* Fattura XML con firma enveloped, certificato nella KeyInfo e SigningTime XAdES */
    static byte[] firmaXml(byte[] xml, X509Certificate cert, String signingTime) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        Element proprieta = doc.createElementNS(XADES, "xades:QualifyingProperties");
        proprieta.appendChild(doc.createElementNS(XADES, "xades:SignedProperties"))
                .appendChild(doc.createElementNS(XADES, "xades:SignedSignatureProperties"))
                .appendChild(doc.createElementNS(XADES, "xades:SigningTime")).setTextContent(signingTime);
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
        KeyInfoFactory kif = fac.getKeyInfoFactory();
        fac.newXMLSignature(fac.newSignedInfo(fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                        fac.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
                        List.of(fac.newReference("", fac.newDigestMethod(DigestMethod.SHA256, null),
                                List.of(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null))),
                kif.newKeyInfo(List.of(kif.newX509Data(List.of(cert)))),
                List.of(fac.newXMLObject(List.of(new DOMStructure(proprieta)), null, null, null)), null, null)
                .sign(new DOMSignContext(chiavi.getPrivate(), doc.getDocumentElement()));
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return out.toByteArray();
    }

    ListView<Invoice> caricate(File folder, int righe) throws Exception {
        start(folder);
        ListView<Invoice> fatture = lookup(".list-view-fatture").queryListView();
        waitFor(20, () -> fatture.getItems().size() == righe);
        return fatture;
    }

    void seleziona(ListView<Invoice> fatture, String cedente) {
        clickOn(lookup(".list-view-fatture .list-cell").match((ListCell<Invoice> c) -> c.getItem() != null
                && c.getItem().getCedentePrestatore().equals(cedente)).<Node>query());
    }

    /* I testi del contenuto dei popover aperti */
    String popover() throws Exception {
        waitFor(10, () -> listWindows().stream().anyMatch(w -> w instanceof PopOver && w.isShowing()));
        return listWindows().stream().filter(w -> w instanceof PopOver && w.isShowing())
                .flatMap(w -> from(((PopOver) w).getContentNode()).lookup(".label").queryAll().stream())
                .map(n -> ((Labeled) n).getText()).collect(Collectors.joining("\n"));
    }

    @Test
    void loadSignedInvoicesShowsTheirRowsIconsAndPreview() throws Exception {
        File folder = tempFolder("firmate");
        X509Certificate cert = certificato("Mario Firmatario", 2020, 2040, false);
        Files.write(new File(folder, "IT01234567890_00001.xml.p7m").toPath(), p7m(fattura("Der"), cert));
        Files.write(new File(folder, "IT01234567890_00002.xml.p7m").toPath(), Base64.getMimeEncoder().encode(p7m(fattura("Base64"), cert)));
        Files.write(new File(folder, "IT01234567890_00003.xml.p7m.p7m").toPath(), p7m(p7m(fattura("Doppia"), cert), cert));
        Files.write(new File(folder, "IT01234567890_00004.xml.tsd").toPath(), tsd(fattura("Marcata")));
        Files.write(new File(folder, "IT01234567890_00005.xml.p7m").toPath(), "non firmato".getBytes(UTF_8));

        new Thread(() -> { for (int i = 0; i < 200; i++) { try { Thread.sleep(50); System.err.println("DEBUGW " + i + " " + javafx.stage.Window.getWindows().stream().map(w -> w + " " + from(w.getScene().getRoot()).lookup(".label").queryAll().stream().map(n -> ((Labeled) n).getText()).collect(Collectors.toList())).collect(Collectors.toList()) + " " + lookup("Alcuni documenti non sono stati importati per errori durante l'elaborazione!").tryQuery().isPresent() + listTargetWindows()); } catch (Exception e) { } } }).start();
        ListView<Invoice> fatture = caricate(folder, 4);
        Thread.sleep(500); { javafx.scene.image.Image im = robotContext().getCaptureSupport().captureRegion(new javafx.geometry.Rectangle2D(0,0,1600,1000)); java.awt.image.BufferedImage bi = new java.awt.image.BufferedImage(1600,1000,1); for (int x=0;x<1600;x++) for (int y=0;y<1000;y++) bi.setRGB(x,y,im.getPixelReader().getArgb(x,y)); javax.imageio.ImageIO.write(bi,"png",new File("/tmp/sign1.png")); } System.err.println("DEBUG " + listWindows() + " " + lookup(".label").queryAll().stream().map(n -> ((Labeled) n).getText()).collect(Collectors.toList()));
        waitFor(10, () -> lookup("Alcuni documenti non sono stati importati per errori durante l'elaborazione!").tryQuery().isPresent());
        assertEquals(List.of("Documento firmato digitalmente", "Documento firmato digitalmente", "Documento firmato digitalmente",
                "Documento marcato temporalmente"), lookup(".list-view-fatture .button").match((Button b) -> b.isVisible()
                && b.getTooltip() != null && b.getTooltip().getText().startsWith("Documento")).queryAll().stream()
                .map(b -> ((Button) b).getTooltip().getText()).sorted().collect(Collectors.toList()));

        WebView anteprima = lookup(".web-view-custom").query();
        for (Invoice fattura : List.copyOf(fatture.getItems())) {
            // L'XML estratto nella cartella temporanea ha il nome del file senza .p7m e .tsd
            assertTrue(fattura.getPathXML().matches(".*AssoInvoice.IT01234567890_0000[1-4]\\.xml"), fattura.getPathXML());
            seleziona(fatture, fattura.getCedentePrestatore());
            waitFor(10, () -> WaitForAsyncUtils.asyncFx(() -> String.valueOf(anteprima.getEngine()
                    .executeScript("document.body ? document.body.innerText : ''"))).get().contains(fattura.getCedentePrestatore()));
        }
    }

    @Test
    void signatureDataShowsSignersTimeStampAndXmlSignature() throws Exception {
        File folder = tempFolder("verifica");
        X509Certificate cert = certificato("Mario Firmatario", 2020, 2040, false);
        Files.write(new File(folder, "firmata.xml.p7m").toPath(), p7m(fattura("Firmata"), cert));
        Files.write(new File(folder, "marcata.xml.p7m.tsd").toPath(), tsd(p7m(fattura("Marcata"), cert)));
        Files.write(new File(folder, "firmaxml.xml").toPath(), firmaXml(fattura("FirmaXml"), cert, "2024-03-15T10:30:00.5+01:00"));
        Files.write(new File(folder, "semplice.xml").toPath(), fattura("Semplice"));
        // Contenuto cambiato dopo la firma, con un certificato scaduto alla data di firma
        Files.write(new File(folder, "alterata.xml.p7m").toPath(), new String(p7m(fattura("Alterata"),
                certificato("Scaduto", 2010, 2011, false)), "ISO-8859-1").replace("100.00", "900.00").getBytes("ISO-8859-1"));
        File rovinata = new File(folder, "rovinata.xml.p7m");
        Files.write(rovinata.toPath(), p7m(fattura("Rovinata"), cert));

        ListView<Invoice> fatture = caricate(folder, 6);
        Button verifica = lookup(".button").match((Button b) -> b.getTooltip() != null
                && b.getTooltip().getText().equals("Dati di firma")).query();
        String firmatario = "Firmatario: Mario Firmatario\nEmesso da: Mario Firmatario\nNumero di serie: ABCDEF\n"
                + "Validità: dal " + formato.format(cert.getNotBefore()) + " al " + formato.format(cert.getNotAfter()) + "\nData di firma: ";

        seleziona(fatture, "Semplice");
        assertTrue(verifica.isDisabled());

        seleziona(fatture, "Firmata");
        clickOn(verifica);
        String testo = popover();
        System.err.println("DEBUG [" + testo.replace("\n","|") + "]");
        assertTrue(testo.matches("(?s)" + java.util.regex.Pattern.quote(firmatario)
                + "../../.... ..:..:..\nFirma: valida\nCertificato valido alla data di firma: Sì"), testo);

        seleziona(fatture, "Marcata");
        clickOn(verifica);
        testo = popover();
        assertTrue(testo.matches("(?s)Marca temporale\nRilasciata da: TSA Prova\nData e ora: .{19}\nMarca: valida\n"
                + java.util.regex.Pattern.quote(firmatario) + ".{19}\nFirma: valida\n.*"), testo);

        seleziona(fatture, "FirmaXml");
        clickOn(verifica);
        assertEquals(firmatario + formato.format(Date.from(OffsetDateTime.parse("2024-03-15T10:30:00.5+01:00").toInstant()))
                + "\nFirma: valida\nCertificato valido alla data di firma: Sì", popover());

        seleziona(fatture, "Alterata");
        clickOn(verifica);
        testo = popover();
        assertTrue(testo.contains("Firmatario: Scaduto") && testo.endsWith("Firma: NON valida\nCertificato valido alla data di firma: No"), testo);

        // Il file rovinato dopo il caricamento: il popover di errore mostra il messaggio dell'eccezione
        seleziona(fatture, "Rovinata");
        Files.write(rovinata.toPath(), "rovinato".getBytes(UTF_8));
        String messaggio = assertThrows(CMSException.class, () -> new Sign().verify(rovinata.getAbsolutePath())).getLocalizedMessage();
        clickOn(verifica);
        assertEquals(messaggio, popover());
    }
}
