/*
 * Unwraps and checks signed (.p7m) and time-stamped (.tsd) invoice files with Bouncy Castle, and
 * shows the signature details in a JavaFX VBox. Both public methods follow the same path: decode
 * the bytes as DER or Base64, open the time-stamp envelope first when the name ends in .tsd, then
 * peel CMS signed layers until the payload starts with '<'. extractSignAndMark writes that payload
 * to a temporary folder and returns its path, and with verify set it gives up on the first invalid
 * signature or stamp. verify instead adds a block of labels for each stamp and each signer, and
 * for plain XML files it checks the embedded XML signatures. The shared formatData instance
 * formats every date that is shown.
 */
package utility;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.KeySelector;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.cms.CMSTimeStampedData;
import org.bouncycastle.tsp.cms.ImprintDigestInvalidException;
import org.bouncycastle.util.Store;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Estrazione e verifica delle fatture firmate (.p7m) e marcate (.tsd).
 */
public class Sign {

    /**
     * Namespace of the XAdES qualifying properties, used only to find SigningTime inside XML
     * signatures.
     */
    private static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";

    /**
     * Shared by every label that shows a date, and formats in the JVM default time zone.
     */
    private final SimpleDateFormat formatData = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

    public Sign() {
    }

    /*
     * Estrae la fattura XML dal file firmato o marcato nella cartella temporanea e ne restituisce
     * il path; null se il file non contiene dati o, con verify, se una firma non e' valida
     */
    public String extractSignAndMark(File file, Functions functions, boolean verify) throws CMSException, IOException {
        // The whole file is read into memory, because the CMS parsers and isXml all work on byte
        // arrays.
        byte[] dati = Files.readAllBytes(file.toPath());
        // Only the file name selects the .tsd branch; any other extension goes straight to the
        // signed-layer loop, and a plain XML file passes through it unchanged.
        if (file.getName().toLowerCase().endsWith(".tsd")) {
            CMSTimeStampedData tsd = leggiMarca(dati);
            if (verify) {
                try {
                    // Every token must verify; a single failing token makes the whole extraction
                    // return null.
                    for (TimeStampToken token : tsd.getTimeStampTokens()) {
                        if (!verificaMarca(tsd, token)) {
                            return null;
                        }
                    }
                } catch (OperatorCreationException | CertificateException e) {
                    // Library and certificate errors are rethrown as CMSException, so the method
                    // keeps its declared exceptions.
                    throw new CMSException(e.getMessage(), e);
                }
            }
            // The stamped content may itself be a CMS signed file, which the loop below then
            // unwraps.
            dati = tsd.getContent();
        }
        // Il contenuto puo' essere firmato piu' volte: si estrae fino allo XML
        while (dati != null && !isXml(dati)) {
            CMSSignedData signed = leggiFirma(dati);
            if (verify) {
                // All signers of a layer are checked and one invalid signature gives null; a
                // signer whose certificate is missing makes certificato throw instead.
                for (SignerInformation signer : signed.getSignerInfos().getSigners()) {
                    try {
                        if (!verificaFirma(signer, certificato(signed, signer))) {
                            return null;
                        }
                    } catch (OperatorCreationException | CertificateException e) {
                        throw new CMSException(e.getMessage(), e);
                    }
                }
            }
            // Null when the layer carries no embedded content, which the check below turns into a
            // null result.
            dati = contenuto(signed);
        }
        if (dati == null) {
            return null;
        }

        // Il nome resta quello originale senza le estensioni .p7m e .tsd, nella sottocartella del file
        String nome = file.getName();
        // Strips repeated suffixes in any order and any case, e.g. IT01_00001.xml.p7m.tsd becomes
        // IT01_00001.xml; each suffix is 4 characters long.
        while (nome.toLowerCase().endsWith(".p7m") || nome.toLowerCase().endsWith(".tsd")) {
            nome = nome.substring(0, nome.length() - 4);
        }
        // The folder path from functions is joined by plain concatenation, so it has to end with a
        // separator already.
        File xml = new File(functions.getPathTmp(file) + nome);
        // Files.write with no options truncates a file of the same name that is already in that
        // folder.
        Files.write(xml.toPath(), dati);
        return xml.getAbsolutePath();
    }

    /*
     * Dati di firma del file: firmatari del .p7m, marca temporale e firmatari del .tsd, firma
     * XML della fattura
     */
    public VBox verify(String path) throws CMSException, IOException, ParseException, CertificateException,
            OperatorCreationException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException,
            SignatureException, TSPException {
        VBox vbox = new VBox(3);
        vbox.setPadding(new Insets(5));
        byte[] dati = Files.readAllBytes(new File(path).toPath());
        if (path.toLowerCase().endsWith(".tsd")) {
            CMSTimeStampedData tsd = leggiMarca(dati);
            for (TimeStampToken token : tsd.getTimeStampTokens()) {
                // The stamping authority is named from the certificate CN when the token carries a
                // certificate, otherwise from the TSA field, otherwise as "Non presente".
                X509CertificateHolder cert = certificato(token.getCertificates(), token.getSID());
                String autorita = cert != null ? nome(cert.getSubject())
                        : token.getTimeStampInfo().getTsa() != null ? token.getTimeStampInfo().getTsa().getName().toString() : "Non presente";
                // Unlike extractSignAndMark, an invalid stamp is only reported here, and the
                // method then goes on to the signed layers.
                vbox.getChildren().addAll(titolo("Marca temporale"),
                        new Label("Rilasciata da: " + autorita),
                        new Label("Data e ora: " + formatData.format(token.getTimeStampInfo().getGenTime())),
                        new Label("Marca: " + (verificaMarca(tsd, token) ? "valida" : "NON valida")));
            }
            dati = tsd.getContent();
        } else if (!path.toLowerCase().endsWith(".p7m")) {
            // Files that end in neither .tsd nor .p7m are treated as XML, and only their embedded
            // XML signatures are reported.
            verificaXml(dati, vbox);
            return vbox;
        }
        // Firmatari di ogni livello di firma, fino allo XML
        while (dati != null && !isXml(dati)) {
            CMSSignedData signed = leggiFirma(dati);
            for (SignerInformation signer : signed.getSignerInfos().getSigners()) {
                X509CertificateHolder cert = certificato(signed, signer);
                Date dataFirma = null;
                // signingTime is an optional signed attribute; when it is absent the date stays
                // null and the line about validity at signing time is left out.
                Attribute attr = signer.getSignedAttributes() == null ? null
                        : signer.getSignedAttributes().get(CMSAttributes.signingTime);
                if (attr != null) {
                    dataFirma = Time.getInstance(attr.getAttrValues().getObjectAt(0)).getDate();
                }
                // certificato throws when the signer certificate is missing, so such a layer ends
                // verify with a CMSException.
                datiCertificato(vbox, cert, dataFirma, verificaFirma(signer, cert));
            }
            dati = contenuto(signed);
        }
        return vbox;
    }

    /* Firma XML della fattura, validata con il certificato della sua KeyInfo */
    private void verificaXml(byte[] dati, VBox vbox) throws IOException, ParseException, CertificateException, SignatureException {
        Document doc;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            // Parser errors are wrapped in IOException, an exception type the callers already
            // declare.
            doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(dati));
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException(e.getMessage(), e);
        }
        // Gli attributi Id (es. le SignedProperties XAdES) sono i riferimenti delle Reference
        NodeList tutti = doc.getElementsByTagName("*");
        for (int i = 0; i < tutti.getLength(); i++) {
            if (((Element) tutti.item(i)).hasAttribute("Id")) {
                ((Element) tutti.item(i)).setIdAttribute("Id", true);
            }
        }
        // Only Signature elements in the XML Signature namespace count here, while ReadXML accepts
        // Signature in any namespace.
        NodeList firme = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        if (firme.getLength() == 0) {
            vbox.getChildren().add(new Label("Firma XML non presente"));
        }
        for (int i = 0; i < firme.getLength(); i++) {
            Element firma = (Element) firme.item(i);
            NodeList certificati = firma.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate");
            if (certificati.getLength() == 0) {
                throw new CertificateException("Certificato X509 non presente nella firma");
            }
            // Only the first certificate in the signature is used; the MIME decoder tolerates line
            // breaks inside the Base64 text.
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(Base64.getMimeDecoder().decode(certificati.item(0).getTextContent().trim())));
            boolean valida;
            try {
                // The key selector always hands back this public key, so validation checks the
                // signature value and references against the key carried in the signature; the
                // certificate dates are reported separately.
                DOMValidateContext context = new DOMValidateContext(KeySelector.singletonKeySelector(cert.getPublicKey()), firma);
                valida = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context);
            } catch (MarshalException | XMLSignatureException e) {
                throw new SignatureException(e.getMessage(), e);
            }
            Date dataFirma = null;
            NodeList signingTime = firma.getElementsByTagNameNS(XADES, "SigningTime");
            if (signingTime.getLength() > 0) {
                // xsd:dateTime: i decimali dei secondi si tolgono, il fuso se presente si legge
                String testo = signingTime.item(0).getTextContent().trim().replaceFirst("\\.\\d+", "");
                dataFirma = testo.length() > 19
                        ? new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").parse(testo)
                        : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(testo);
            }
            datiCertificato(vbox, new JcaX509CertificateHolder(cert), dataFirma, valida);
        }
    }

    /* Blocco di un firmatario: titolare, emittente, seriale, validita', data di firma ed esiti */
    private void datiCertificato(VBox vbox, X509CertificateHolder cert, Date dataFirma, boolean valida) {
        // The serial number is shown in uppercase hexadecimal, e.g. 255 becomes FF.
        vbox.getChildren().addAll(titolo("Firmatario: " + nome(cert.getSubject())),
                new Label("Emesso da: " + nome(cert.getIssuer())),
                new Label("Numero di serie: " + cert.getSerialNumber().toString(16).toUpperCase()),
                new Label("Validità: dal " + formatData.format(cert.getNotBefore()) + " al " + formatData.format(cert.getNotAfter())),
                new Label("Data di firma: " + (dataFirma == null ? "non presente" : formatData.format(dataFirma))),
                new Label("Firma: " + (valida ? "valida" : "NON valida")));
        // Compares the signing date with the certificate's notBefore and notAfter dates, so the
        // line can only be shown when a signing date is known.
        if (dataFirma != null) {
            vbox.getChildren().add(new Label("Certificato valido alla data di firma: " + (cert.isValidOn(dataFirma) ? "Sì" : "No")));
        }
    }

    private Label titolo(String testo) {
        Label label = new Label(testo);
        label.setFont(Font.font("Arial", FontWeight.BOLD, 12));
        return label;
    }

    /* CN del nome, oppure il nome intero se manca */
    private String nome(X500Name name) {
        RDN[] cn = name.getRDNs(BCStyle.CN);
        // With several CN values only the first is shown; a name without CN, e.g. O=Alfa, is shown
        // whole through toString.
        return cn.length > 0 ? IETFUtils.valueToString(cn[0].getFirst().getValue()) : name.toString();
    }

    /* La firma sul contenuto con la chiave del certificato (la validita' del certificato e' a parte) */
    private boolean verificaFirma(SignerInformation signer, X509CertificateHolder cert) throws OperatorCreationException, CertificateException {
        try {
            // The signer's digest and signature are checked with the certificate's public key; a
            // CMS failure is reported as false, while converter or builder errors propagate to the
            // caller.
            return signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(
                    new JcaX509CertificateConverter().getCertificate(cert).getPublicKey()));
        } catch (CMSException e) {
            return false;
        }
    }

    /* La marca: firma dell'autorita' e impronta del contenuto */
    private boolean verificaMarca(CMSTimeStampedData tsd, TimeStampToken token) throws OperatorCreationException, CertificateException, CMSException {
        // A token without the authority's certificate, or an envelope with detached content,
        // counts as an invalid stamp.
        X509CertificateHolder cert = certificato(token.getCertificates(), token.getSID());
        if (cert == null || tsd.getContent() == null) {
            return false;
        }
        try {
            // Checks the authority's signature over the token; a failure throws TSPException and
            // ends in false.
            token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(cert));
            DigestCalculatorProvider digestProvider = new JcaDigestCalculatorProviderBuilder().build();
            // The digest algorithm is the one the envelope declares for its message imprint; the
            // content is hashed here and then compared with the token's imprint by tsd.validate.
            DigestCalculator digest = tsd.getMessageImprintDigestCalculator(digestProvider);
            try (OutputStream out = digest.getOutputStream()) {
                out.write(tsd.getContent());
            }
            tsd.validate(digestProvider, digest.getDigest(), token);
            return true;
        } catch (TSPException | ImprintDigestInvalidException | IOException e) {
            return false;
        }
    }

    /* Il certificato del firmatario fra quelli della firma, null se manca */
    @SuppressWarnings("unchecked")
    private X509CertificateHolder certificato(Store<X509CertificateHolder> certificati, SignerId sid) {
        // The first certificate matching the signer id is returned; any further matches are
        // ignored.
        for (Object cert : certificati.getMatches(sid)) {
            return (X509CertificateHolder) cert;
        }
        return null;
    }

    private X509CertificateHolder certificato(CMSSignedData signed, SignerInformation signer) throws CMSException {
        X509CertificateHolder cert = certificato(signed.getCertificates(), signer.getSID());
        if (cert == null) {
            // A missing signer certificate is treated as an error rather than an invalid
            // signature, so callers get an exception instead of false.
            throw new CMSException("Certificato del firmatario non presente");
        }
        return cert;
    }

    /* Il contenuto firmato, null se la firma non lo include */
    private byte[] contenuto(CMSSignedData signed) {
        // Detached signatures have no signed content, which gives null and stops the unwrap loops.
        return signed.getSignedContent() == null ? null : (byte[]) signed.getSignedContent().getContent();
    }

    /* CMS SignedData in DER o in Base64 */
    private CMSSignedData leggiFirma(byte[] dati) throws CMSException {
        try {
            // Malformed input can come out of the ASN.1 parsing as a runtime exception, which is
            // wrapped so that callers handle a single exception type.
            return new CMSSignedData(der(dati));
        } catch (RuntimeException e) {
            throw new CMSException("File firmato non valido: " + e.getMessage(), e);
        }
    }

    /* TimeStampedData (RFC 5544) in DER o in Base64 */
    private CMSTimeStampedData leggiMarca(byte[] dati) throws CMSException {
        try {
            return new CMSTimeStampedData(der(dati));
        } catch (IOException | RuntimeException e) {
            throw new CMSException("File marcato non valido: " + e.getMessage(), e);
        }
    }

    /* I dati in DER iniziano con una SEQUENCE, altrimenti sono testo Base64 (anche con le righe PEM) */
    private byte[] der(byte[] dati) {
        // A DER SEQUENCE starts with tag byte 0x30; anything else, including empty input, is
        // decoded as Base64 text.
        if (dati.length > 0 && dati[0] == 0x30) {
            return dati;
        }
        // The regex drops dash-delimited header and footer lines such as BEGIN/END markers, and
        // the MIME decoder skips the remaining line breaks.
        return Base64.getMimeDecoder().decode(new String(dati, StandardCharsets.US_ASCII).replaceAll("-----[^-]*-----", "").trim());
    }

    /* Lo XML inizia con '<', dopo l'eventuale BOM e gli spazi */
    private boolean isXml(byte[] dati) {
        // Skips a UTF-8 byte order mark (EF BB BF) before looking for the first non-whitespace
        // byte.
        int i = dati.length >= 3 && (dati[0] & 0xFF) == 0xEF && (dati[1] & 0xFF) == 0xBB && (dati[2] & 0xFF) == 0xBF ? 3 : 0;
        while (i < dati.length && Character.isWhitespace(dati[i])) {
            i++;
        }
        // Empty or whitespace-only data is not XML, so the unwrap loops go on to parse it as CMS.
        return i < dati.length && dati[i] == '<';
    }
}
