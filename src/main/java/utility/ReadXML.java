/*
 * Parses electronic invoice XML files and an RSS feed with a namespace-aware DOM parser, matching
 * elements by local name so that any root prefix works. readBodyXML counts the invoice bodies of a
 * file, and read is then called once per body index to build an Invoice from the shared header
 * plus that body. The url field set by the one-argument constructor is read only by readFeed.
 * Private helpers walk direct children along exact paths, so an absent step yields null or an
 * empty string instead of an exception.
 */
package utility;

import entities.Attachments;
import entities.Feed;
import entities.Invoice;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Lettura delle fatture elettroniche (FatturaPA) e del feed RSS delle notizie.
 * Gli elementi sono cercati per nome locale: il prefisso del namespace della radice varia (p:, ns2:, nessuno).
 */
public class ReadXML {

    /**
     * Set only by the one-argument constructor and read only by readFeed.
     */
    private String url;

    public ReadXML() {
    }

    public ReadXML(String url) {
        this.url = url;
    }

    /*
     * Restituisce il numero di FatturaElettronicaBody (lotto di fatture) del file,
     * eccezione se il file non e' un XML ben formato
     */
    public int readBodyXML(String path) throws Exception {
        // The wildcard namespace with a local name matches bodies at any depth; a file with two
        // bodies returns 2, so callers can pass indices 0 and 1 to read.
        return parse(new File(path).toURI().toString())
                .getElementsByTagNameNS("*", "FatturaElettronicaBody").getLength();
    }

    /*
     * Legge l'header e l'i-esimo body del file, null se il body non e' leggibile
     */
    public Invoice read(Invoice invoice, String path, int i) {
        // Any failure, such as an unreadable file, a missing or malformed date or a bad cast, is
        // caught at the end and turned into null.
        try {
            Document doc = parse(new File(path).toURI().toString());
            Element header = (Element) doc.getElementsByTagNameNS("*", "FatturaElettronicaHeader").item(0);
            // item(i) returns null for an index at or beyond the body count, and the check below
            // turns that into a null result.
            Element body = (Element) doc.getElementsByTagNameNS("*", "FatturaElettronicaBody").item(i);
            if (header == null || body == null) {
                return null;
            }

            // Cedente prestatore: partita IVA, denominazione oppure nome e cognome
            Element cedente = figlio(figlio(header, "CedentePrestatore"), "DatiAnagrafici");
            // If the seller branch is missing, cedente is null, every step of the path stays null
            // and the VAT id becomes an empty string.
            String pivaCedente = testo(cedente, "IdFiscaleIVA", "IdCodice");
            String nomeCedente = nominativo(figlio(cedente, "Anagrafica"));

            // Cessionario committente: partita IVA oppure codice fiscale
            Element cessionario = figlio(figlio(header, "CessionarioCommittente"), "DatiAnagrafici");
            // A buyer with only a tax code, like the one in the test invoices that have
            // CodiceFiscale but no IdFiscaleIVA, gets an empty VAT id and falls back to the code
            // below.
            String pivaCFCessionario = testo(cessionario, "IdFiscaleIVA", "IdCodice");
            if (pivaCFCessionario.isEmpty()) {
                pivaCFCessionario = testo(cessionario, "CodiceFiscale");
            }
            String nomeCessionario = nominativo(figlio(cessionario, "Anagrafica"));

            // Dati generali del documento
            Element documento = figlio(figlio(body, "DatiGenerali"), "DatiGeneraliDocumento");
            // The date is mandatory: an empty or non yyyy-MM-dd value throws ParseException, so
            // the whole invoice reads as null.
            Date data = new SimpleDateFormat("yyyy-MM-dd").parse(testo(documento, "Data"));
            List<String> causali = new ArrayList<>();
            // Several Causale elements keep document order and are later joined with single
            // spaces, e.g. "A" and "B" give "A B".
            for (Element causale : figli(documento, "Causale")) {
                causali.add(causale.getTextContent().trim());
            }

            // Marcatori AssoSoftware: TipoDato di AltriDatiGestionali che inizia per ASW
            boolean assosoftware = false;
            // Only descendants of this body are searched, so markers in other bodies of the same
            // file don't count; a match needs AltriDatiGestionali as the direct parent and text
            // starting with ASW, ignoring case and surrounding spaces.
            NodeList tipiDato = body.getElementsByTagNameNS("*", "TipoDato");
            for (int t = 0; t < tipiDato.getLength(); t++) {
                if (tipiDato.item(t).getParentNode().getLocalName().equals("AltriDatiGestionali")
                        && tipiDato.item(t).getTextContent().trim().toUpperCase().startsWith("ASW")) {
                    assosoftware = true;
                }
            }

            // Firma XML (enveloped) con certificato X509
            boolean x509 = false;
            // Signatures are searched in the whole document, so the flag is the same for every
            // body of the file.
            NodeList firme = doc.getElementsByTagNameNS("*", "Signature");
            for (int f = 0; f < firme.getLength(); f++) {
                if (((Element) firme.item(f)).getElementsByTagNameNS("*", "X509Certificate").getLength() > 0) {
                    x509 = true;
                }
            }

            // Allegati
            List<Attachments> allegati = new ArrayList<>();
            // Each Allegati child adds one attachment; a missing FormatoAttachment becomes null,
            // while a missing name or missing data becomes an empty string through testo.
            for (Element allegato : figli(body, "Allegati")) {
                Element formato = figlio(allegato, "FormatoAttachment");
                allegati.add(new Attachments(testo(allegato, "NomeAttachment"),
                        formato == null ? null : formato.getTextContent().trim(),
                        testo(allegato, "Attachment")));
            }

            // The body number stored is i + 1, so numbering starts from 1; from the passed-in
            // invoice only getPathOriginale is carried over.
            return new Invoice(pivaCedente, nomeCedente, pivaCFCessionario, nomeCessionario,
                    testo(documento, "Numero"), data, testo(documento, "TipoDocumento"), String.join(" ", causali),
                    path, i + 1, assosoftware, x509,
                    testo(figlio(header, "DatiTrasmissione"), "PECDestinatario"), invoice.getPathOriginale(), allegati);
        } catch (Exception ex) {
            return null;
        }
    }

    /*
     * Legge le notizie dal feed RSS 2.0 dell'url
     */
    public List<Feed> readFeed() throws Exception {
        List<Feed> feeds = new ArrayList<>();
        // RFC 822 dates use English day and month names, so the formatter is pinned to
        // Locale.ENGLISH whatever the default locale is.
        SimpleDateFormat formatRFC822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
        NodeList items = parse(url).getElementsByTagNameNS("*", "item");
        for (int i = 0; i < items.getLength(); i++) {
            Element item = (Element) items.item(i);
            // The local name creator matches dc:creator whatever its prefix; author is the
            // fallback, and an empty string remains if neither exists.
            String autore = testo(item, "creator");
            if (autore.isEmpty()) {
                autore = testo(item, "author");
            }
            // A missing or malformed pubDate makes parse throw, which ends readFeed with the
            // exception instead of skipping the item.
            feeds.add(new Feed(testo(item, "title"), autore, formatRFC822.parse(testo(item, "pubDate"))));
        }
        return feeds;
    }

    private Document parse(String uri) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Local names are only set on namespace-aware parses, so all the name matching in this
        // class depends on this flag.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(uri);
    }

    /* Denominazione oppure Nome + " " + Cognome */
    private String nominativo(Element anagrafica) {
        String denominazione = testo(anagrafica, "Denominazione");
        if (!denominazione.isEmpty()) {
            return denominazione;
        }
        // trim removes the joining space when a part is missing, e.g. Nome "Mario" with no Cognome
        // gives "Mario", and both missing give "".
        return (testo(anagrafica, "Nome") + " " + testo(anagrafica, "Cognome")).trim();
    }

    /* Figli diretti con il nome locale dato */
    private List<Element> figli(Element padre, String nome) {
        List<Element> elementi = new ArrayList<>();
        if (padre != null) {
            // Only direct children are scanned, not deeper descendants; text and comment nodes are
            // skipped by the Element check.
            for (Node n = padre.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && nome.equals(n.getLocalName())) {
                    elementi.add((Element) n);
                }
            }
        }
        return elementi;
    }

    private Element figlio(Element padre, String nome) {
        List<Element> elementi = figli(padre, nome);
        // Returns the first matching child or null; a null parent also yields null, because figli
        // returns an empty list for it.
        return elementi.isEmpty() ? null : elementi.get(0);
    }

    /* Testo del percorso di figli dato, "" se manca */
    private String testo(Element padre, String... percorso) {
        // Each step narrows to the first child of that name; once a step yields null, the
        // remaining steps keep it null.
        Element e = padre;
        for (String nome : percorso) {
            e = figlio(e, nome);
        }
        return e == null ? "" : e.getTextContent().trim();
    }
}
