package utility;

import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import org.apache.poi.hsmf.MAPIMessage;
import org.apache.poi.hsmf.datatypes.AttachmentChunks;
import org.bouncycastle.cms.CMSException;

/**
 * Lettura dei messaggi PEC (.eml e .msg) che portano una fattura in allegato.
 */
public class Email {

    private Functions functions;

    /* Il messaggio letto: la fattura si salva nella sua sottocartella di lavoro */
    private File sorgente;

    public Email(Functions functions) {
        this.functions = functions;
    }

    /*
     * Salva nella cartella temporanea la fattura allegata al messaggio e ne restituisce il path,
     * "" se il messaggio non ne contiene. Con extract a true un allegato firmato o marcato
     * viene restituito come XML estratto.
     */
    public String getMessage(String path, boolean extract) throws IOException, CMSException {
        String fileAllegato;
        sorgente = new File(path);
        if (path.toLowerCase().endsWith(".msg")) {
            try (MAPIMessage msg = new MAPIMessage(path)) {
                fileAllegato = readMsg(msg);
            }
        } else {
            try (InputStream in = new FileInputStream(path)) {
                fileAllegato = readEml(in);
            }
        }

        if (extract && (fileAllegato.toLowerCase().endsWith(".p7m") || fileAllegato.toLowerCase().endsWith(".tsd"))) {
            String fileExtract = new Sign().extractSignAndMark(new File(fileAllegato), functions, false);
            fileAllegato = (fileExtract == null) ? "" : fileExtract;
        }
        return fileAllegato;
    }

    /* Messaggio Outlook: allegati come file o come messaggi incorporati */
    private String readMsg(MAPIMessage msg) throws IOException {
        for (AttachmentChunks allegato : msg.getAttachmentFiles()) {
            String fileAllegato = "";
            if (allegato.isEmbeddedMessage()) {
                fileAllegato = readMsg(allegato.getEmbeddedMessage());
            } else if (allegato.getAttachData() != null) {
                String nome = (allegato.getAttachLongFileName() != null)
                        ? allegato.getAttachLongFileName().getValue()
                        : (allegato.getAttachFileName() != null) ? allegato.getAttachFileName().getValue() : "";
                fileAllegato = readAttachment(nome, new ByteArrayInputStream(allegato.getAttachData().getValue()));
            }
            if (!fileAllegato.isEmpty()) {
                return fileAllegato;
            }
        }
        return "";
    }

    /* Messaggio MIME, anche il postacert.eml contenuto in una PEC */
    private String readEml(InputStream in) throws IOException {
        try {
            return readPart(new MimeMessage(Session.getInstance(new Properties()), in));
        } catch (MessagingException ex) {
            throw new IOException(ex);
        }
    }

    /* Cerca la fattura nella parte e nelle sue sottoparti */
    private String readPart(Part part) throws MessagingException, IOException {
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                String fileAllegato = readPart(multipart.getBodyPart(i));
                if (!fileAllegato.isEmpty()) {
                    return fileAllegato;
                }
            }
        } else if (part.isMimeType("message/rfc822")) {
            try (InputStream in = part.getInputStream()) {
                return readEml(in);
            }
        } else if (part.getFileName() != null) {
            try (InputStream in = part.getInputStream()) {
                return readAttachment(part.getFileName(), in);
            }
        }
        return "";
    }

    /*
     * Il postacert.eml e' il messaggio originale: cerco al suo interno. daticert.xml e smime.p7s
     * sono della PEC, il file dei metadati dello SdI (..._MT_001.xml) non e' una fattura; la fattura
     * e' l'allegato .xml, .p7m o .tsd, salvato nella sottocartella di lavoro del messaggio
     */
    private String readAttachment(String nome, InputStream in) throws IOException {
        nome = new File(nome).getName();
        String nomeLower = nome.toLowerCase();
        if (nomeLower.equals("postacert.eml")) {
            return readEml(in);
        }
        if (nomeLower.equals("daticert.xml") || nomeLower.matches(".*_mt_\\d{3}\\.xml")
                || !(nomeLower.endsWith(".xml") || nomeLower.endsWith(".p7m") || nomeLower.endsWith(".tsd"))) {
            return "";
        }
        File file = new File(functions.getPathTmp(sorgente) + nome);
        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return file.getAbsolutePath();
    }
}
