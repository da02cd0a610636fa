// Disegna ogni pagina del PDF in un canvas. Il programma mette il percorso del file al posto del
// segnaposto e salva il risultato come viewer.js.
var urlPdf = 'INSERIRE_QUI_IL_NOME_FILE_PDF';

pdfjsLib.GlobalWorkerOptions.workerSrc = 'pdf.worker.js';

pdfjsLib.getDocument(urlPdf).promise.then(function (pdf) {
    var pagine = document.getElementById('pagine');
    var disegna = function (numero) {
        if (numero > pdf.numPages) {
            return;
        }
        pdf.getPage(numero).then(function (pagina) {
            var viewport = pagina.getViewport({ scale: 1.3 });
            var canvas = document.createElement('canvas');
            canvas.width = viewport.width;
            canvas.height = viewport.height;
            pagine.appendChild(canvas);
            pagina.render({ canvasContext: canvas.getContext('2d'), viewport: viewport }).promise.then(function () {
                disegna(numero + 1);
            });
        });
    };
    disegna(1);
}, function (errore) {
    document.getElementById('errore').textContent = 'Impossibile visualizzare il PDF: ' + errore.message;
});
