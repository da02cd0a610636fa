/*
 * Tests how signed invoices are loaded and how their signature data are shown. Fixtures are built
 * in memory: certificato makes self-signed certificates that all share the static key pair chiavi,
 * p7m wraps content in attached CMS SignedData, tsd wraps it in TimeStampedData with a token from
 * a generated TSA certificate, and firmaXml adds an enveloped XML signature with a XAdES
 * SigningTime. certificato has to run before p7m, tsd or firmaXml, because those read chiavi.
 * Tests write the fixtures to a temp folder, load them with caricate, pick rows with seleziona,
 * and match the popover's joined label texts with datiDiFirma.
 */
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import entities.Invoice;
import java.io.*;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.*;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.*;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javafx.scene.Node;
import javafx.scene.control.*;
import javafx.scene.input.KeyCode;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.*;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.*;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.*;
import org.bouncycastle.cms.*;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.*;
import org.bouncycastle.tsp.*;
import org.bouncycastle.tsp.cms.CMSTimeStampedDataGenerator;
import org.controlsfx.control.PopOver;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import utility.Sign;

class SignTest extends ViewMainTestBase {

    /**
     * Renders expected signing times in the same "dd/MM/yyyy HH:mm:ss" form the popover uses, in
     * the JVM's default time zone.
     */
    static final SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    /**
     * Created on the first certificato call and reused by every certificate and signature in the
     * JVM, so one public key verifies them all.
     */
    static KeyPair chiavi;

    /* Certificato autofirmato valido dal primo gennaio dell'anno da a quello dell'anno a; tsa: per le marche */
    static X509Certificate certificato(String cn, int da, int a, boolean tsa) throws Exception {
        // Only the first call generates a key pair, with the provider's default RSA size.
        chiavi = chiavi != null ? chiavi : KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X500Name nome = new X500Name("CN=" + cn + ",O=Prova,C=IT");
        // Subject and issuer are the same name, so the certificate is self-signed. The fixed
        // serial appears as ABCDEF in the expected popover text. Month 0 is January, so
        // certificato(..., 2020, 2040, ...) is valid from 01/01/2020 00:00:00 to 01/01/2040
        // 00:00:00 local time, as the tests expect.
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(nome, BigInteger.valueOf(0xABCDEF),
                new GregorianCalendar(da, 0, 1).getTime(), new GregorianCalendar(a, 0, 1).getTime(), nome, chiavi.getPublic());
        if (tsa) {
            // A critical time-stamping extended key usage is what BouncyCastle's
            // TimeStampTokenGenerator requires of the TSA certificate; without it the generator
            // constructor throws.
            builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        }
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(chiavi.getPrivate())));
    }

    /**
     * A minimal invoice in which only the seller name varies; tests find rows by that name.
     */
    static byte[] fattura(String cedente) {
        return ("<p:FatturaElettronica versione=\"FPR12\" "
                + "xmlns:p=\"http://ivaservizi.agenziaentrate.gov.it/docs/xsd/fatture/v1.2\"><FatturaElettronicaHeader><CedentePrestatore>"
                + "<DatiAnagrafici><IdFiscaleIVA><IdCodice>01234567890</IdCodice></IdFiscaleIVA><Anagrafica><Denominazione>"
                + cedente + "</Denominazione></Anagrafica></DatiAnagrafici></CedentePrestatore><CessionarioCommittente><DatiAnagrafici>"
                + "<CodiceFiscale>RSSMRA80A01H501U</CodiceFiscale><Anagrafica><Denominazione>Rossi</Denominazione></Anagrafica></DatiAnagrafici>"
                + "</CessionarioCommittente></FatturaElettronicaHeader><FatturaElettronicaBody><DatiGenerali><DatiGeneraliDocumento>"
                + "<TipoDocumento>TD01</TipoDocumento><Data>2024-03-15</Data><Numero>1</Numero></DatiGeneraliDocumento></DatiGenerali>"
                + "</FatturaElettronicaBody></p:FatturaElettronica>").getBytes(UTF_8);
    }

    /* .p7m in DER: SignedData con il contenuto incluso */
    static byte[] p7m(byte[] contenuto, X509Certificate cert) throws Exception {
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        // Signs with SHA256withRSA using the shared private key, with cert as the signer identity.
        generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", chiavi.getPrivate(), cert));
        // Embedding the certificate lets the verifier show signer, issuer, serial and validity
        // without any other source.
        generator.addCertificates(new JcaCertStore(List.of(cert)));
        // true keeps the content inside the structure, so the file carries the invoice. Passing
        // the output back in, as p7m(p7m(...)), nests one signature in another.
        return generator.generate(new CMSProcessableByteArray(contenuto), true).getEncoded();
    }

    /* .tsd: TimeStampedData con la marca di una TSA sul contenuto */
    static byte[] tsd(byte[] contenuto) throws Exception {
        // Each call makes a new TSA certificate, but it is signed with the same key pair as
        // everything else.
        X509Certificate tsa = certificato("TSA Prova", 2020, 2040, true);
        // One SHA-256 calculator serves both the TimeStampedData and the token's message imprint.
        DigestCalculator impronta = new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256));
        TimeStampTokenGenerator marche = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA",
                chiavi.getPrivate(), tsa), impronta, new ASN1ObjectIdentifier("1.2.3.4"));
        marche.addCertificates(new JcaCertStore(List.of(tsa)));
        CMSTimeStampedDataGenerator generator = new CMSTimeStampedDataGenerator();
        // The generator is set up on the calculator before the content is written, so the digest
        // read below is the content's SHA-256 that the TimeStampedData must match.
        generator.initialiseMessageImprintDigestCalculator(impronta);
        impronta.getOutputStream().write(contenuto);
        TimeStampRequestGenerator richiesta = new TimeStampRequestGenerator();
        // Asks for the TSA certificate in the token, which gives the popover the issuer name it
        // shows.
        richiesta.setCertReq(true);
        // Serial 1 and the current time. The mark's time is therefore unknown in advance, which is
        // why the tests only match its length.
        return generator.generate(marche.generate(richiesta.generate(TSPAlgorithms.SHA256, impronta.getDigest()), BigInteger.ONE, new Date()),
                contenuto).getEncoded();
    }

    /* Fattura XML con firma enveloped, certificato nella KeyInfo e SigningTime XAdES */
    static byte[] firmaXml(byte[] xml, X509Certificate cert, String signingTime) throws Exception {
        // A namespace-aware parser is needed so the signature and XAdES elements are created and
        // resolved by namespace.
        Document doc = DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        String xades = "http://uri.etsi.org/01903/v1.3.2#";
        org.w3c.dom.Element proprieta = doc.createElementNS(xades, "xades:QualifyingProperties");
        // appendChild returns the appended child, so the chain nests QualifyingProperties,
        // SignedProperties, SignedSignatureProperties and SigningTime, and the date text goes into
        // the innermost element.
        proprieta.appendChild(doc.createElementNS(xades, "xades:SignedProperties")).appendChild(doc.createElementNS(xades,
                "xades:SignedSignatureProperties")).appendChild(doc.createElementNS(xades, "xades:SigningTime")).setTextContent(signingTime);
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
        KeyInfoFactory kif = fac.getKeyInfoFactory();
        // Reference "" covers the whole document, and the enveloped transform leaves the Signature
        // element out of the digest. The XAdES properties go into a ds:Object that SignedInfo does
        // not reference, and the signature is appended under the root element.
        fac.newXMLSignature(fac.newSignedInfo(fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                fac.newSignatureMethod(SignatureMethod.RSA_SHA256, null), List.of(fac.newReference("", fac.newDigestMethod(DigestMethod.SHA256, null),
                        List.of(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null))),
                kif.newKeyInfo(List.of(kif.newX509Data(List.of(cert)))), List.of(fac.newXMLObject(List.of(new DOMStructure(proprieta)), null, null, null)),
                null, null).sign(new DOMSignContext(chiavi.getPrivate(), doc.getDocumentElement()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An identity transformer serialises the signed DOM back to bytes.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return out.toByteArray();
    }

    /* Avvia sulla cartella e attende le righe */
    ListView<Invoice> caricate(File folder, int righe) throws Exception {
        // Returns the list only after it shows exactly righe rows.
        start(folder);
        ListView<Invoice> fatture = lookup(".list-view-fatture").queryListView();
        waitFor(20, () -> fatture.getItems().size() == righe);
        return fatture;
    }

    void seleziona(String cedente) {
        // Clicks the cell whose invoice has this seller; empty cells have a null item and are
        // skipped.
        clickOn(lookup(".list-view-fatture .list-cell").match((ListCell<Invoice> c) -> c.getItem() != null
                && c.getItem().getCedentePrestatore().equals(cedente)).<Node>query());
    }

    Button verifica() {
        // The signature data button, found by its tooltip; it must exist exactly once for query to
        // return it.
        return lookup(".button").match((Button b) -> b.getTooltip() != null && b.getTooltip().getText().equals("Dati di firma")).query();
    }

    /* Preme il pulsante dei dati di firma, confronta i testi del popover con l'espressione e lo chiude con Esc */
    void datiDiFirma(String regex) throws Exception {
        clickOn(verifica());
        waitFor(10, () -> listWindows().stream().anyMatch(w -> w instanceof PopOver && w.isShowing()));
        // Joins the text of every label in each showing PopOver with newlines. matches needs the
        // whole string to fit the regex, not a part of it.
        String testo = listWindows().stream().filter(w -> w instanceof PopOver && w.isShowing())
                .flatMap(w -> from(((PopOver) w).getContentNode()).lookup(".label").queryAll().stream())
                .map(n -> ((Labeled) n).getText()).collect(Collectors.joining("\n"));
        assertTrue(testo.matches(regex), testo);
        type(KeyCode.ESCAPE);
        // Waiting for the popover to close keeps the next call from reading the old one.
        waitFor(10, () -> listWindows().stream().noneMatch(w -> w instanceof PopOver && w.isShowing()));
    }

    @Test
    void loadSignedInvoicesShowsTheirRowsIconsAndPreview() throws Exception {
        File folder = tempFolder("firmate");
        X509Certificate cert = certificato("Mario Firmatario", 2020, 2040, false);
        Files.write(new File(folder, "IT01234567890_00001.xml.p7m").toPath(), p7m(fattura("Der"), cert));
        // The MIME encoder breaks lines, so the loader has to handle line-wrapped Base64 as well
        // as DER.
        Files.write(new File(folder, "IT01234567890_00002.xml.p7m").toPath(), Base64.getMimeEncoder().encode(p7m(fattura("Base64"), cert)));
        Files.write(new File(folder, "IT01234567890_00003.xml.p7m.p7m").toPath(), p7m(p7m(fattura("Doppia"), cert), cert));
        Files.write(new File(folder, "IT01234567890_00004.xml.tsd").toPath(), tsd(fattura("Marcata")));
        Files.write(new File(folder, "IT01234567890_00005.xml.p7m").toPath(), "non firmato".getBytes(UTF_8));

        ListView<Invoice> fatture = caricate(folder, 4);
        waitFor(10, () -> avvisi().contains("Alcuni documenti non sono stati importati per errori durante l'elaborazione!"));
        // Counts visible row buttons by tooltip: the three ".p7m" variants count as signed and the
        // ".tsd" as time-stamped. TreeMap sorts the keys, so toString gives one fixed string.
        assertEquals("{Documento firmato digitalmente=3, Documento marcato temporalmente=1}", lookup(".list-view-fatture .button")
                .match((Button b) -> b.isVisible() && b.getTooltip() != null && b.getTooltip().getText().startsWith("Documento")).queryAll()
                .stream().collect(Collectors.groupingBy(b -> ((Button) b).getTooltip().getText(), TreeMap::new, Collectors.counting())).toString());

        // Iterates over a snapshot, so any change to the list's items while a row is shown cannot
        // upset the loop.
        for (Invoice fattura : List.copyOf(fatture.getItems())) {
            // L'XML estratto nella sottocartella temporanea del file ha il nome del file senza .p7m e .tsd
            assertTrue(fattura.getPathXML().matches(".*visualizzatore-fatture.[0-9a-f]+.IT01234567890_0000[1-4]\\.xml"), fattura.getPathXML());
            mostra(fattura);
        }
    }

    @Test
    void signatureDataShowsSignersTimeStampAndXmlSignature() throws Exception {
        File folder = tempFolder("verifica");
        X509Certificate cert = certificato("Mario Firmatario", 2020, 2040, false);
        Files.write(new File(folder, "firmata.xml.p7m").toPath(), p7m(fattura("Firmata"), cert));
        // A time stamp over a p7m: the popover lists the mark first, then the signer of the inner
        // layer.
        Files.write(new File(folder, "marcata.xml.p7m.tsd").toPath(), tsd(p7m(fattura("Marcata"), cert)));
        // The signing time has half a second and an explicit +01:00 offset, so that both fraction
        // and zone are tested.
        Files.write(new File(folder, "firmaxml.xml").toPath(), firmaXml(fattura("FirmaXml"), cert, "2024-03-15T10:30:00.5+01:00"));
        Files.write(new File(folder, "semplice.xml").toPath(), fattura("Semplice"));
        // Contenuto cambiato dopo la firma, con un certificato scaduto alla data di firma
        Files.write(new File(folder, "alterata.xml.p7m").toPath(), new String(p7m(fattura("Alterata"), certificato("Scaduto", 2010, 2011, false)),
                ISO_8859_1).replace("<Numero>1<", "<Numero>2<").getBytes(ISO_8859_1));
        // Kept so that it can be damaged after the list has loaded.
        File rovinata = Files.write(new File(folder, "rovinata.xml.p7m").toPath(), p7m(fattura("Rovinata"), cert)).toFile();

        // Both plain XML files load, so six rows are expected.
        caricate(folder, 6);
        // Quoted so the dots, slashes and colons match literally. The lines follow from the
        // 2020–2040 certificate and its serial.
        String firmatario = Pattern.quote("Firmatario: Mario Firmatario\nEmesso da: Mario Firmatario\nNumero di serie: ABCDEF\n"
                + "Validità: dal 01/01/2020 00:00:00 al 01/01/2040 00:00:00\nData di firma: ");
        String firmaValida = "\nFirma: valida\nCertificato valido alla data di firma: Sì";
        seleziona("Semplice");
        // An unsigned XML has no signature data, so the button is disabled.
        assertTrue(verifica().isDisabled());
        seleziona("Firmata");
        // The CMS signing time is set when the fixture is built, so only its 19-character length
        // is checked.
        datiDiFirma(firmatario + ".{19}" + firmaValida);
        seleziona("Marcata");
        datiDiFirma("Marca temporale\nRilasciata da: TSA Prova\nData e ora: .{19}\nMarca: valida\n" + firmatario + ".{19}" + firmaValida);
        seleziona("FirmaXml");
        // The XAdES time is parsed to an instant and formatted in the JVM zone without the
        // fraction. For example, 10:30:00.5 at +01:00 is 09:30:00 UTC and is shown in the local
        // zone.
        datiDiFirma(firmatario + Pattern.quote(formato.format(Date.from(OffsetDateTime.parse("2024-03-15T10:30:00.5+01:00").toInstant())))
                + firmaValida);
        seleziona("Alterata");
        // (?s) lets .* run across the lines between the signer and the result.
        datiDiFirma("(?s)Firmatario: Scaduto.*\nFirma: NON valida\nCertificato valido alla data di firma: No");

        // Il file rovinato dopo il caricamento: il popover di errore mostra il messaggio dell'eccezione
        seleziona("Rovinata");
        // The list was loaded before this write, so the damage only shows when the popover
        // verifies the file.
        Files.write(rovinata.toPath(), "rovinato".getBytes(UTF_8));
        // The expected text is taken from calling Sign.verify directly, which the test requires to
        // throw CMSException.
        String messaggio = assertThrows(CMSException.class, () -> new Sign().verify(rovinata.getAbsolutePath())).getLocalizedMessage();
        datiDiFirma(Pattern.quote(messaggio));
    }
}
