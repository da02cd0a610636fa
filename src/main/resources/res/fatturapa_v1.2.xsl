<?xml version="1.0" encoding="UTF-8"?>
<!--
    Foglio di stile della fattura elettronica (FatturaPA 1.2), visualizzazioni "Completa" e "Semplificata".
    Il parametro visualizzazione arriva dal programma: con "Semplificata" restano le parti, i dati del
    documento, le righe, il riepilogo IVA e il pagamento essenziali; con ogni altro valore si vede tutto.
    Gli elementi sono cercati per nome locale, qualunque sia il prefisso (p:, ns2:, nessuno).
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="html" encoding="UTF-8" indent="yes"/>
    <xsl:decimal-format name="it" decimal-separator="," grouping-separator="."/>

    <xsl:param name="visualizzazione" select="'Completa'"/>
    <xsl:variable name="completa" select="$visualizzazione != 'Semplificata'"/>

    <xsl:template match="/">
        <html>
            <head>
                <meta charset="UTF-8"/>
                <title>Fattura elettronica</title>
                <style>
                    body { font-family: Arial, sans-serif; font-size: 12px; color: #222; margin: 20px; }
                    h1 { font-size: 18px; color: #0C84BA; margin: 0 0 10px 0; }
                    h2 { font-size: 13px; color: #0C84BA; border-bottom: 1px solid #2EAFEB; margin: 16px 0 6px 0; }
                    table { border-collapse: collapse; width: 100%; }
                    th { background: #CEE3ED; text-align: left; padding: 4px; font-size: 11px; }
                    td { padding: 4px; border-bottom: 1px solid #E0E0E0; vertical-align: top; }
                    td.num, th.num { text-align: right; }
                    .parti td { width: 50%; border: none; }
                    .etichetta { color: #666; }
                    .documento { page-break-after: always; }
                    .documento:last-child { page-break-after: auto; }
                    .documento + .documento { border-top: 2px solid #2EAFEB; margin-top: 30px; padding-top: 10px; }
                </style>
            </head>
            <body>
                <xsl:for-each select="//*[local-name()='FatturaElettronicaBody']">
                    <xsl:call-template name="documento">
                        <xsl:with-param name="header" select="../*[local-name()='FatturaElettronicaHeader']"/>
                    </xsl:call-template>
                </xsl:for-each>
            </body>
        </html>
    </xsl:template>

    <!-- Un documento: un FatturaElettronicaBody con le parti del suo header -->
    <xsl:template name="documento">
        <xsl:param name="header"/>
        <xsl:variable name="generali" select="*[local-name()='DatiGenerali']/*[local-name()='DatiGeneraliDocumento']"/>
        <div class="documento">
            <h1>
                <xsl:call-template name="tipoDocumento">
                    <xsl:with-param name="codice" select="$generali/*[local-name()='TipoDocumento']"/>
                </xsl:call-template>
                <xsl:text> n. </xsl:text>
                <xsl:value-of select="$generali/*[local-name()='Numero']"/>
                <xsl:text> del </xsl:text>
                <xsl:call-template name="data">
                    <xsl:with-param name="valore" select="$generali/*[local-name()='Data']"/>
                </xsl:call-template>
            </h1>

            <table class="parti">
                <tr>
                    <td>
                        <h2>Cedente prestatore</h2>
                        <xsl:apply-templates select="$header/*[local-name()='CedentePrestatore']"/>
                    </td>
                    <td>
                        <h2>Cessionario committente</h2>
                        <xsl:apply-templates select="$header/*[local-name()='CessionarioCommittente']"/>
                    </td>
                </tr>
            </table>

            <xsl:if test="$completa">
                <xsl:apply-templates select="$header/*[local-name()='DatiTrasmissione']"/>
            </xsl:if>

            <h2>Dati del documento</h2>
            <table>
                <tr><th>Tipo documento</th><th>Numero</th><th>Data</th><th>Divisa</th><th class="num">Importo totale</th></tr>
                <tr>
                    <td><xsl:value-of select="$generali/*[local-name()='TipoDocumento']"/></td>
                    <td><xsl:value-of select="$generali/*[local-name()='Numero']"/></td>
                    <td>
                        <xsl:call-template name="data">
                            <xsl:with-param name="valore" select="$generali/*[local-name()='Data']"/>
                        </xsl:call-template>
                    </td>
                    <td><xsl:value-of select="$generali/*[local-name()='Divisa']"/></td>
                    <td class="num">
                        <xsl:call-template name="importo">
                            <xsl:with-param name="valore" select="$generali/*[local-name()='ImportoTotaleDocumento']"/>
                        </xsl:call-template>
                    </td>
                </tr>
            </table>
            <xsl:for-each select="$generali/*[local-name()='Causale']">
                <p><span class="etichetta">Causale: </span><xsl:value-of select="."/></p>
            </xsl:for-each>
            <xsl:if test="$completa">
                <xsl:for-each select="$generali/*[local-name()='DatiRitenuta']">
                    <p>
                        <span class="etichetta">Ritenuta </span><xsl:value-of select="*[local-name()='TipoRitenuta']"/>
                        <xsl:text>: </xsl:text><xsl:value-of select="*[local-name()='AliquotaRitenuta']"/>
                        <xsl:text>% = </xsl:text><xsl:value-of select="*[local-name()='ImportoRitenuta']"/>
                    </p>
                </xsl:for-each>
                <xsl:for-each select="$generali/*[local-name()='DatiBollo']">
                    <p><span class="etichetta">Bollo virtuale: </span><xsl:value-of select="*[local-name()='ImportoBollo']"/></p>
                </xsl:for-each>
                <xsl:for-each select="*[local-name()='DatiGenerali']/*[local-name()='DatiOrdineAcquisto' or local-name()='DatiContratto' or local-name()='DatiConvenzione' or local-name()='DatiDDT']">
                    <p>
                        <span class="etichetta"><xsl:value-of select="local-name()"/>: </span>
                        <xsl:value-of select="*[local-name()='IdDocumento' or local-name()='NumeroDDT']"/>
                        <xsl:if test="*[local-name()='Data' or local-name()='DataDDT']">
                            <xsl:text> del </xsl:text>
                            <xsl:call-template name="data">
                                <xsl:with-param name="valore" select="*[local-name()='Data' or local-name()='DataDDT']"/>
                            </xsl:call-template>
                        </xsl:if>
                    </p>
                </xsl:for-each>
            </xsl:if>

            <h2>Dettaglio</h2>
            <table>
                <tr>
                    <th>N.</th>
                    <xsl:if test="$completa"><th>Codice</th></xsl:if>
                    <th>Descrizione</th>
                    <th class="num">Quantità</th>
                    <xsl:if test="$completa"><th>U.M.</th></xsl:if>
                    <th class="num">Prezzo unitario</th>
                    <th class="num">% IVA</th>
                    <th class="num">Prezzo totale</th>
                </tr>
                <xsl:for-each select="*[local-name()='DatiBeniServizi']/*[local-name()='DettaglioLinee']">
                    <tr>
                        <td><xsl:value-of select="*[local-name()='NumeroLinea']"/></td>
                        <xsl:if test="$completa">
                            <td>
                                <xsl:for-each select="*[local-name()='CodiceArticolo']">
                                    <xsl:value-of select="*[local-name()='CodiceTipo']"/>
                                    <xsl:text> </xsl:text>
                                    <xsl:value-of select="*[local-name()='CodiceValore']"/>
                                    <br/>
                                </xsl:for-each>
                            </td>
                        </xsl:if>
                        <td>
                            <xsl:value-of select="*[local-name()='Descrizione']"/>
                            <xsl:if test="$completa">
                                <xsl:if test="*[local-name()='DataInizioPeriodo']">
                                    <br/><span class="etichetta">Periodo: </span>
                                    <xsl:call-template name="data">
                                        <xsl:with-param name="valore" select="*[local-name()='DataInizioPeriodo']"/>
                                    </xsl:call-template>
                                    <xsl:text> - </xsl:text>
                                    <xsl:call-template name="data">
                                        <xsl:with-param name="valore" select="*[local-name()='DataFinePeriodo']"/>
                                    </xsl:call-template>
                                </xsl:if>
                                <xsl:for-each select="*[local-name()='ScontoMaggiorazione']">
                                    <br/><span class="etichetta"><xsl:value-of select="*[local-name()='Tipo']"/>: </span>
                                    <xsl:value-of select="*[local-name()='Percentuale']"/>
                                    <xsl:value-of select="*[local-name()='Importo']"/>
                                </xsl:for-each>
                                <xsl:for-each select="*[local-name()='AltriDatiGestionali']">
                                    <br/><span class="etichetta"><xsl:value-of select="*[local-name()='TipoDato']"/>: </span>
                                    <xsl:value-of select="*[local-name()='RiferimentoTesto']"/>
                                    <xsl:text> </xsl:text>
                                    <xsl:value-of select="*[local-name()='RiferimentoNumero']"/>
                                    <xsl:text> </xsl:text>
                                    <xsl:value-of select="*[local-name()='RiferimentoData']"/>
                                </xsl:for-each>
                            </xsl:if>
                        </td>
                        <td class="num"><xsl:call-template name="importo"><xsl:with-param name="valore" select="*[local-name()='Quantita']"/></xsl:call-template></td>
                        <xsl:if test="$completa"><td><xsl:value-of select="*[local-name()='UnitaMisura']"/></td></xsl:if>
                        <td class="num">
                            <xsl:call-template name="importo">
                                <xsl:with-param name="valore" select="*[local-name()='PrezzoUnitario']"/>
                            </xsl:call-template>
                        </td>
                        <td class="num">
                            <xsl:call-template name="importo">
                                <xsl:with-param name="valore" select="*[local-name()='AliquotaIVA']"/>
                            </xsl:call-template>
                            <xsl:if test="*[local-name()='Natura']"><xsl:text> </xsl:text><xsl:value-of select="*[local-name()='Natura']"/></xsl:if>
                        </td>
                        <td class="num">
                            <xsl:call-template name="importo">
                                <xsl:with-param name="valore" select="*[local-name()='PrezzoTotale']"/>
                            </xsl:call-template>
                        </td>
                    </tr>
                </xsl:for-each>
            </table>

            <h2>Riepilogo IVA</h2>
            <table>
                <tr>
                    <th class="num">% IVA</th>
                    <th>Natura</th>
                    <th class="num">Imponibile</th>
                    <th class="num">Imposta</th>
                    <xsl:if test="$completa"><th>Esigibilità</th><th>Riferimento normativo</th></xsl:if>
                </tr>
                <xsl:for-each select="*[local-name()='DatiBeniServizi']/*[local-name()='DatiRiepilogo']">
                    <tr>
                        <td class="num"><xsl:call-template name="importo"><xsl:with-param name="valore" select="*[local-name()='AliquotaIVA']"/></xsl:call-template></td>
                        <td><xsl:value-of select="*[local-name()='Natura']"/></td>
                        <td class="num">
                            <xsl:call-template name="importo">
                                <xsl:with-param name="valore" select="*[local-name()='ImponibileImporto']"/>
                            </xsl:call-template>
                        </td>
                        <td class="num">
                            <xsl:call-template name="importo">
                                <xsl:with-param name="valore" select="*[local-name()='Imposta']"/>
                            </xsl:call-template>
                        </td>
                        <xsl:if test="$completa">
                            <td><xsl:value-of select="*[local-name()='EsigibilitaIVA']"/></td>
                            <td><xsl:value-of select="*[local-name()='RiferimentoNormativo']"/></td>
                        </xsl:if>
                    </tr>
                </xsl:for-each>
            </table>

            <xsl:if test="*[local-name()='DatiPagamento']">
                <h2>Pagamento</h2>
                <table>
                    <tr>
                        <th>Condizioni</th>
                        <th>Modalità</th>
                        <th>Scadenza</th>
                        <th class="num">Importo</th>
                        <xsl:if test="$completa"><th>Beneficiario</th><th>Istituto</th><th>IBAN</th></xsl:if>
                    </tr>
                    <xsl:for-each select="*[local-name()='DatiPagamento']/*[local-name()='DettaglioPagamento']">
                        <tr>
                            <td><xsl:value-of select="../*[local-name()='CondizioniPagamento']"/></td>
                            <td>
                                <xsl:call-template name="modalitaPagamento">
                                    <xsl:with-param name="codice" select="*[local-name()='ModalitaPagamento']"/>
                                </xsl:call-template>
                            </td>
                            <td>
                                <xsl:call-template name="data">
                                    <xsl:with-param name="valore" select="*[local-name()='DataScadenzaPagamento']"/>
                                </xsl:call-template>
                            </td>
                            <td class="num">
                                <xsl:call-template name="importo">
                                    <xsl:with-param name="valore" select="*[local-name()='ImportoPagamento']"/>
                                </xsl:call-template>
                            </td>
                            <xsl:if test="$completa">
                                <td><xsl:value-of select="*[local-name()='Beneficiario']"/></td>
                                <td><xsl:value-of select="*[local-name()='IstitutoFinanziario']"/></td>
                                <td><xsl:value-of select="*[local-name()='IBAN']"/></td>
                            </xsl:if>
                        </tr>
                    </xsl:for-each>
                </table>
            </xsl:if>

            <xsl:if test="$completa and *[local-name()='Allegati']">
                <h2>Allegati</h2>
                <table>
                    <tr><th>Nome</th><th>Formato</th><th>Descrizione</th></tr>
                    <xsl:for-each select="*[local-name()='Allegati']">
                        <tr>
                            <td><xsl:value-of select="*[local-name()='NomeAttachment']"/></td>
                            <td><xsl:value-of select="*[local-name()='FormatoAttachment']"/></td>
                            <td><xsl:value-of select="*[local-name()='DescrizioneAttachment']"/></td>
                        </tr>
                    </xsl:for-each>
                </table>
            </xsl:if>
        </div>
    </xsl:template>

    <!-- Cedente prestatore e cessionario committente -->
    <xsl:template match="*[local-name()='CedentePrestatore' or local-name()='CessionarioCommittente']">
        <xsl:variable name="anagrafici" select="*[local-name()='DatiAnagrafici']"/>
        <xsl:variable name="anagrafica" select="$anagrafici/*[local-name()='Anagrafica']"/>
        <b>
            <xsl:value-of select="$anagrafica/*[local-name()='Denominazione']"/>
            <xsl:value-of select="$anagrafica/*[local-name()='Nome']"/>
            <xsl:if test="$anagrafica/*[local-name()='Cognome']">
                <xsl:text> </xsl:text><xsl:value-of select="$anagrafica/*[local-name()='Cognome']"/>
            </xsl:if>
        </b>
        <xsl:for-each select="$anagrafici/*[local-name()='IdFiscaleIVA']">
            <br/><span class="etichetta">Partita IVA: </span>
            <xsl:value-of select="*[local-name()='IdPaese']"/><xsl:value-of select="*[local-name()='IdCodice']"/>
        </xsl:for-each>
        <xsl:for-each select="$anagrafici/*[local-name()='CodiceFiscale']">
            <br/><span class="etichetta">Codice fiscale: </span><xsl:value-of select="."/>
        </xsl:for-each>
        <xsl:if test="$completa">
            <xsl:for-each select="$anagrafici/*[local-name()='RegimeFiscale']">
                <br/><span class="etichetta">Regime fiscale: </span><xsl:value-of select="."/>
            </xsl:for-each>
            <xsl:for-each select="*[local-name()='Sede']">
                <br/><xsl:value-of select="*[local-name()='Indirizzo']"/>
                <xsl:text> </xsl:text><xsl:value-of select="*[local-name()='NumeroCivico']"/>
                <br/><xsl:value-of select="*[local-name()='CAP']"/>
                <xsl:text> </xsl:text><xsl:value-of select="*[local-name()='Comune']"/>
                <xsl:if test="*[local-name()='Provincia']"> (<xsl:value-of select="*[local-name()='Provincia']"/>)</xsl:if>
                <xsl:text> </xsl:text><xsl:value-of select="*[local-name()='Nazione']"/>
            </xsl:for-each>
            <xsl:for-each select="*[local-name()='IscrizioneREA']">
                <br/><span class="etichetta">REA: </span>
                <xsl:value-of select="*[local-name()='Ufficio']"/><xsl:text> </xsl:text><xsl:value-of select="*[local-name()='NumeroREA']"/>
            </xsl:for-each>
            <xsl:for-each select="*[local-name()='Contatti']/*">
                <br/><span class="etichetta"><xsl:value-of select="local-name()"/>: </span><xsl:value-of select="."/>
            </xsl:for-each>
        </xsl:if>
    </xsl:template>

    <xsl:template match="*[local-name()='DatiTrasmissione']">
        <h2>Dati della trasmissione</h2>
        <table>
            <tr><th>Trasmittente</th><th>Progressivo</th><th>Formato</th><th>Codice destinatario</th><th>PEC destinatario</th></tr>
            <tr>
                <td>
                    <xsl:value-of select="*[local-name()='IdTrasmittente']/*[local-name()='IdPaese']"/>
                    <xsl:value-of select="*[local-name()='IdTrasmittente']/*[local-name()='IdCodice']"/>
                </td>
                <td><xsl:value-of select="*[local-name()='ProgressivoInvio']"/></td>
                <td><xsl:value-of select="*[local-name()='FormatoTrasmissione']"/></td>
                <td><xsl:value-of select="*[local-name()='CodiceDestinatario']"/></td>
                <td><xsl:value-of select="*[local-name()='PECDestinatario']"/></td>
            </tr>
        </table>
    </xsl:template>

    <!-- aaaa-mm-gg diventa gg/mm/aaaa -->
    <xsl:template name="data">
        <xsl:param name="valore"/>
        <xsl:if test="string-length($valore) &gt;= 10">
            <xsl:value-of select="concat(substring($valore, 9, 2), '/', substring($valore, 6, 2), '/', substring($valore, 1, 4))"/>
        </xsl:if>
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

    <xsl:template name="tipoDocumento">
        <xsl:param name="codice"/>
        <xsl:choose>
            <xsl:when test="$codice = 'TD01'">Fattura</xsl:when>
            <xsl:when test="$codice = 'TD02'">Acconto/anticipo su fattura</xsl:when>
            <xsl:when test="$codice = 'TD03'">Acconto/anticipo su parcella</xsl:when>
            <xsl:when test="$codice = 'TD04'">Nota di credito</xsl:when>
            <xsl:when test="$codice = 'TD05'">Nota di debito</xsl:when>
            <xsl:when test="$codice = 'TD06'">Parcella</xsl:when>
            <xsl:otherwise>Documento <xsl:value-of select="$codice"/></xsl:otherwise>
        </xsl:choose>
    </xsl:template>

    <xsl:template name="modalitaPagamento">
        <xsl:param name="codice"/>
        <xsl:choose>
            <xsl:when test="$codice = 'MP01'">Contanti</xsl:when>
            <xsl:when test="$codice = 'MP02'">Assegno</xsl:when>
            <xsl:when test="$codice = 'MP05'">Bonifico</xsl:when>
            <xsl:when test="$codice = 'MP08'">Carta di pagamento</xsl:when>
            <xsl:when test="$codice = 'MP12'">RIBA</xsl:when>
            <xsl:otherwise><xsl:value-of select="$codice"/></xsl:otherwise>
        </xsl:choose>
    </xsl:template>
</xsl:stylesheet>
