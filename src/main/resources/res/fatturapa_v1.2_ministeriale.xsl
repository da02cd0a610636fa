<?xml version="1.0" encoding="UTF-8"?>
<!--
    Foglio di stile della fattura elettronica (FatturaPA 1.2) con l'impaginazione ministeriale:
    riquadri di fornitore e cliente affiancati, tabella dei dati del documento, righe, riepiloghi IVA
    e totali, modalita' di pagamento. Gli elementi sono cercati per nome locale.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="html" encoding="UTF-8" indent="yes"/>
    <xsl:decimal-format name="it" decimal-separator="," grouping-separator="."/>

    <xsl:template match="/">
        <html>
            <head>
                <meta charset="UTF-8"/>
                <title>Fattura elettronica</title>
                <style>
                    body { font-family: Helvetica, Arial, sans-serif; font-size: 11px; margin: 20px; }
                    table { border-collapse: collapse; width: 100%; margin-bottom: 12px; }
                    th { border: 1px solid #000; background: #EEE; font-size: 10px; padding: 3px; }
                    td { border: 1px solid #000; padding: 3px; vertical-align: top; }
                    td.num { text-align: right; }
                    .riquadro { width: 50%; border: 2px solid #000; padding: 6px; }
                    .titolo { font-weight: bold; font-size: 12px; }
                    .documento { page-break-after: always; }
                    .documento:last-child { page-break-after: auto; }
                    .documento + .documento { border-top: 2px dashed #000; margin-top: 30px; padding-top: 10px; }
                </style>
            </head>
            <body>
                <xsl:for-each select="//*[local-name()='FatturaElettronicaBody']">
                    <xsl:variable name="header" select="../*[local-name()='FatturaElettronicaHeader']"/>
                    <xsl:variable name="generali" select="*[local-name()='DatiGenerali']/*[local-name()='DatiGeneraliDocumento']"/>
                    <div class="documento">
                        <table>
                            <tr>
                                <td class="riquadro">
                                    <div class="titolo">Cedente/prestatore (fornitore)</div>
                                    <xsl:apply-templates select="$header/*[local-name()='CedentePrestatore']"/>
                                </td>
                                <td class="riquadro">
                                    <div class="titolo">Cessionario/committente (cliente)</div>
                                    <xsl:apply-templates select="$header/*[local-name()='CessionarioCommittente']"/>
                                </td>
                            </tr>
                        </table>

                        <table>
                            <tr><th>Tipologia documento</th><th>Numero documento</th><th>Data documento</th><th>Codice destinatario</th></tr>
                            <tr>
                                <td><xsl:value-of select="$generali/*[local-name()='TipoDocumento']"/></td>
                                <td><xsl:value-of select="$generali/*[local-name()='Numero']"/></td>
                                <td><xsl:value-of select="$generali/*[local-name()='Data']"/></td>
                                <td><xsl:value-of select="$header/*[local-name()='DatiTrasmissione']/*[local-name()='CodiceDestinatario']"/></td>
                            </tr>
                            <xsl:for-each select="$generali/*[local-name()='Causale']">
                                <tr><td colspan="4">Causale: <xsl:value-of select="."/></td></tr>
                            </xsl:for-each>
                        </table>

                        <table>
                            <tr><th>Cod. articolo</th><th>Descrizione</th><th>Quantità</th><th>Prezzo unitario</th><th>UM</th><th>%IVA</th><th>Prezzo totale</th></tr>
                            <xsl:for-each select="*[local-name()='DatiBeniServizi']/*[local-name()='DettaglioLinee']">
                                <tr>
                                    <td><xsl:value-of select="*[local-name()='CodiceArticolo']/*[local-name()='CodiceValore']"/></td>
                                    <td><xsl:value-of select="*[local-name()='Descrizione']"/></td>
                                    <td class="num"><xsl:call-template name="importo"><xsl:with-param name="valore" select="*[local-name()='Quantita']"/></xsl:call-template></td>
                                    <td class="num"><xsl:call-template name="importo"><xsl:with-param name="valore" select="*[local-name()='PrezzoUnitario']"/></xsl:call-template></td>
                                    <td><xsl:value-of select="*[local-name()='UnitaMisura']"/></td>
                                    <td class="num"><xsl:call-template name="importo"><xsl:with-param name="valore" select="*[local-name()='AliquotaIVA']"/></xsl:call-template></td>
                                    <td class="num"><xsl:call-template name="importo"><xsl:with-param name="valore" select="*[local-name()='PrezzoTotale']"/></xsl:call-template></td>
                                </tr>
                            </xsl:for-each>
                        </table>

                        <div class="titolo">RIEPILOGHI IVA E TOTALI</div>
                        <table>
                            <tr><th>%IVA</th><th>Natura</th><th>Totale imponibile</th><th>Totale imposta</th><th>Esigibilità</th></tr>
                            <xsl:for-each select="*[local-name()='DatiBeniServizi']/*[local-name()='DatiRiepilogo']">
                                <tr>
                                    <td class="num"><xsl:call-template name="importo"><xsl:with-param name="valore" select="*[local-name()='AliquotaIVA']"/></xsl:call-template></td>
                                    <td><xsl:value-of select="*[local-name()='Natura']"/></td>
                                    <td class="num"><xsl:call-template name="importo"><xsl:with-param name="valore" select="*[local-name()='ImponibileImporto']"/></xsl:call-template></td>
                                    <td class="num"><xsl:call-template name="importo"><xsl:with-param name="valore" select="*[local-name()='Imposta']"/></xsl:call-template></td>
                                    <td><xsl:value-of select="*[local-name()='EsigibilitaIVA']"/></td>
                                </tr>
                            </xsl:for-each>
                            <tr>
                                <td colspan="4">Totale documento</td>
                                <td class="num"><xsl:call-template name="importo"><xsl:with-param name="valore" select="$generali/*[local-name()='ImportoTotaleDocumento']"/></xsl:call-template></td>
                            </tr>
                        </table>

                        <xsl:if test="*[local-name()='DatiPagamento']">
                            <table>
                                <tr><th>Modalità pagamento</th><th>IBAN</th><th>Istituto</th><th>Data scadenza</th><th>Importo</th></tr>
                                <xsl:for-each select="*[local-name()='DatiPagamento']/*[local-name()='DettaglioPagamento']">
                                    <tr>
                                        <td><xsl:value-of select="*[local-name()='ModalitaPagamento']"/></td>
                                        <td><xsl:value-of select="*[local-name()='IBAN']"/></td>
                                        <td><xsl:value-of select="*[local-name()='IstitutoFinanziario']"/></td>
                                        <td><xsl:value-of select="*[local-name()='DataScadenzaPagamento']"/></td>
                                        <td class="num"><xsl:call-template name="importo"><xsl:with-param name="valore" select="*[local-name()='ImportoPagamento']"/></xsl:call-template></td>
                                    </tr>
                                </xsl:for-each>
                            </table>
                        </xsl:if>
                    </div>
                </xsl:for-each>
            </body>
        </html>
    </xsl:template>

    <xsl:template match="*[local-name()='CedentePrestatore' or local-name()='CessionarioCommittente']">
        <xsl:variable name="anagrafici" select="*[local-name()='DatiAnagrafici']"/>
        <xsl:variable name="anagrafica" select="$anagrafici/*[local-name()='Anagrafica']"/>
        <xsl:for-each select="$anagrafici/*[local-name()='IdFiscaleIVA']">
            <div>Identificativo fiscale ai fini IVA: <xsl:value-of select="*[local-name()='IdPaese']"/><xsl:value-of select="*[local-name()='IdCodice']"/></div>
        </xsl:for-each>
        <xsl:for-each select="$anagrafici/*[local-name()='CodiceFiscale']">
            <div>Codice fiscale: <xsl:value-of select="."/></div>
        </xsl:for-each>
        <div>
            Denominazione:
            <xsl:value-of select="$anagrafica/*[local-name()='Denominazione']"/>
            <xsl:value-of select="$anagrafica/*[local-name()='Nome']"/>
            <xsl:if test="$anagrafica/*[local-name()='Cognome']"><xsl:text> </xsl:text><xsl:value-of select="$anagrafica/*[local-name()='Cognome']"/></xsl:if>
        </div>
        <xsl:for-each select="$anagrafici/*[local-name()='RegimeFiscale']">
            <div>Regime fiscale: <xsl:value-of select="."/></div>
        </xsl:for-each>
        <xsl:for-each select="*[local-name()='Sede']">
            <div>Indirizzo: <xsl:value-of select="*[local-name()='Indirizzo']"/><xsl:text> </xsl:text><xsl:value-of select="*[local-name()='NumeroCivico']"/></div>
            <div>Comune: <xsl:value-of select="*[local-name()='Comune']"/> Provincia: <xsl:value-of select="*[local-name()='Provincia']"/></div>
            <div>Cap: <xsl:value-of select="*[local-name()='CAP']"/> Nazione: <xsl:value-of select="*[local-name()='Nazione']"/></div>
        </xsl:for-each>
    </xsl:template>

    <xsl:template name="importo">
        <xsl:param name="valore"/>
        <xsl:choose>
            <xsl:when test="string(number($valore)) != 'NaN'">
                <xsl:value-of select="format-number($valore, '#.##0,00######', 'it')"/>
            </xsl:when>
            <xsl:otherwise><xsl:value-of select="$valore"/></xsl:otherwise>
        </xsl:choose>
    </xsl:template>
</xsl:stylesheet>
