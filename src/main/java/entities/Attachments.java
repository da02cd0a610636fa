package entities;

/**
 * Allegato di una fattura elettronica (DatiAllegati): nome, formato e contenuto base64 come nel XML.
 */
public class Attachments {

    private String nome;
    private String formato;
    private String attachment;

    public Attachments(String nome, String formato, String attachment) {
        this.nome = nome;
        this.formato = formato;
        this.attachment = attachment;
    }

    public String getNome() {
        return nome;
    }

    public String getFormato() {
        return formato;
    }

    public String getAttachment() {
        return attachment;
    }

    @Override
    public String toString() {
        return nome;
    }
}
