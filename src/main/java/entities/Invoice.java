/*
 * Carries the values of one invoice as plain fields with no validation or copying, so getters
 * return exactly what the constructor or a setter received. The constructor fixes all but three
 * fields: nomeFileSorgenteSuDisco, showLotto and showMail start as null, false and false. Those
 * three and pathOriginale are the only values that setters can change later.
 */
package entities;

import java.util.Date;
import java.util.List;

/**
 * Una fattura elettronica: un FatturaElettronicaBody con i dati del suo header.
 */
public class Invoice {

    private String pivaCedentePrestatore;
    private String cedentePrestatore;
    private String pivaCFCessionarioCommittente;
    private String cessionarioCommittente;
    private String numero;
    private Date dataFattura;
    private String tipoDocumento;
    private String causale;
    private String pathXML;
    /**
     * Stored as given; nothing here links it to showLotto.
     */
    private int numeroLotto;
    private boolean showAssosoftware;
    private boolean isX509Certificate;
    private String PECDestinatario;
    private String pathOriginale;
    /**
     * Kept by reference, so changes made through the list returned by getAttachments are seen by
     * every holder; null stays null.
     */
    private List<Attachments> attachments;
    /**
     * Set only by setNomeFileSorgenteSuDisco, so it is null until that call.
     */
    private String nomeFileSorgenteSuDisco;
    /**
     * This flag and showMail are not constructor parameters, so both start false until their
     * setters run.
     */
    private boolean showLotto;
    private boolean showMail;

    /**
     * Fifteen positional parameters, several of them adjacent Strings or booleans: swapping two of
     * the same type compiles and silently stores values in the wrong fields.
     */
    public Invoice(String pivaCedentePrestatore, String cedentePrestatore, String pivaCFCessionarioCommittente,
            String cessionarioCommittente, String numero, Date dataFattura, String tipoDocumento, String causale,
            String pathXML, int numeroLotto, boolean showAssosoftware, boolean isX509Certificate,
            String PECDestinatario, String pathOriginale, List<Attachments> attachments) {
        this.pivaCedentePrestatore = pivaCedentePrestatore;
        this.cedentePrestatore = cedentePrestatore;
        this.pivaCFCessionarioCommittente = pivaCFCessionarioCommittente;
        this.cessionarioCommittente = cessionarioCommittente;
        this.numero = numero;
        this.dataFattura = dataFattura;
        this.tipoDocumento = tipoDocumento;
        this.causale = causale;
        this.pathXML = pathXML;
        this.numeroLotto = numeroLotto;
        this.showAssosoftware = showAssosoftware;
        this.isX509Certificate = isX509Certificate;
        this.PECDestinatario = PECDestinatario;
        this.pathOriginale = pathOriginale;
        this.attachments = attachments;
    }

    public String getPivaCedentePrestatore() {
        return pivaCedentePrestatore;
    }

    public String getCedentePrestatore() {
        return cedentePrestatore;
    }

    public String getPivaCFCessionarioCommittente() {
        return pivaCFCessionarioCommittente;
    }

    public String getCessionarioCommittente() {
        return cessionarioCommittente;
    }

    public String getNumero() {
        return numero;
    }

    /**
     * Returns the stored Date itself, so changing it changes this invoice's date.
     */
    public Date getDataFattura() {
        return dataFattura;
    }

    public String getTipoDocumento() {
        return tipoDocumento;
    }

    public String getCausale() {
        return causale;
    }

    public String getPathXML() {
        return pathXML;
    }

    public int getNumeroLotto() {
        return numeroLotto;
    }

    public boolean getShowAssosoftware() {
        return showAssosoftware;
    }

    public boolean getIsX509Certificate() {
        return isX509Certificate;
    }

    public String getPECDestinatario() {
        return PECDestinatario;
    }

    public String getPathOriginale() {
        return pathOriginale;
    }

    /**
     * Replaces the path passed to the constructor; pathXML is unaffected.
     */
    public void setPathOriginale(String pathOriginale) {
        this.pathOriginale = pathOriginale;
    }

    public List<Attachments> getAttachments() {
        return attachments;
    }

    public String getNomeFileSorgenteSuDisco() {
        return nomeFileSorgenteSuDisco;
    }

    public void setNomeFileSorgenteSuDisco(String nomeFileSorgenteSuDisco) {
        this.nomeFileSorgenteSuDisco = nomeFileSorgenteSuDisco;
    }

    public boolean getShowLotto() {
        return showLotto;
    }

    public void setShowLotto(boolean showLotto) {
        this.showLotto = showLotto;
    }

    public boolean getShowMail() {
        return showMail;
    }

    public void setShowMail(boolean showMail) {
        this.showMail = showMail;
    }
}
