<?xml version="1.0" encoding="UTF-8"?>
<!--
    Foglio di stile ministeriale del server di prova (stubs/server-fogli-stile, servito da
    stubs/server-fogli-stile.sh): sostituisce quello del server vero per provare l'aggiornamento dei
    fogli di stile. XSLT 1.0 minimo: parti, dati del documento, righe e totale di ogni fattura.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="html" encoding="UTF-8"/>
    <xsl:param name="visualizzazione" select="'Completa'"/>

    <xsl:template match="/">
        <html>
            <head><meta charset="UTF-8"/><title>Fattura elettronica</title></head>
            <body style="font-family: Arial, sans-serif; font-size: 12px">
                <p style="color: #B0300C">Foglio di stile ministeriale dal server di prova (<xsl:value-of select="$visualizzazione"/>)</p>
                <xsl:for-each select="//*[local-name()='FatturaElettronicaBody']">
                    <xsl:variable name="header" select="../*[local-name()='FatturaElettronicaHeader']"/>
                    <xsl:variable name="doc" select="*[local-name()='DatiGenerali']/*[local-name()='DatiGeneraliDocumento']"/>
                    <h2><xsl:value-of select="$doc/*[local-name()='TipoDocumento']"/> n. <xsl:value-of select="$doc/*[local-name()='Numero']"/> del <xsl:value-of select="$doc/*[local-name()='Data']"/></h2>
                    <p>Cedente/prestatore: <xsl:apply-templates select="$header/*[local-name()='CedentePrestatore']"/></p>
                    <p>Cessionario/committente: <xsl:apply-templates select="$header/*[local-name()='CessionarioCommittente']"/></p>
                    <table border="1" cellpadding="3" style="border-collapse: collapse">
                        <tr><th>Descrizione</th><th>Quantità</th><th>Prezzo totale</th><th>IVA %</th></tr>
                        <xsl:for-each select=".//*[local-name()='DettaglioLinee']">
                            <tr>
                                <td><xsl:value-of select="*[local-name()='Descrizione']"/></td>
                                <td><xsl:value-of select="*[local-name()='Quantita']"/></td>
                                <td><xsl:value-of select="*[local-name()='PrezzoTotale']"/></td>
                                <td><xsl:value-of select="*[local-name()='AliquotaIVA']"/></td>
                            </tr>
                        </xsl:for-each>
                    </table>
                    <p>Totale documento: <xsl:value-of select="$doc/*[local-name()='ImportoTotaleDocumento']"/></p>
                </xsl:for-each>
            </body>
        </html>
    </xsl:template>

    <!-- Denominazione, o nome e cognome, e partita IVA di una delle due parti -->
    <xsl:template match="*">
        <xsl:variable name="anagrafici" select="*[local-name()='DatiAnagrafici']"/>
        <xsl:variable name="anagrafica" select="$anagrafici/*[local-name()='Anagrafica']"/>
        <b>
            <xsl:value-of select="$anagrafica/*[local-name()='Denominazione']"/>
            <xsl:value-of select="$anagrafica/*[local-name()='Nome']"/><xsl:text> </xsl:text><xsl:value-of select="$anagrafica/*[local-name()='Cognome']"/>
        </b>
        <xsl:text> P.IVA </xsl:text>
        <xsl:value-of select="$anagrafici/*[local-name()='IdFiscaleIVA']/*[local-name()='IdCodice']"/>
    </xsl:template>
</xsl:stylesheet>
