package utility;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import javafx.scene.layout.VBox;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TSPException;

/**
 * Estrazione e verifica delle fatture firmate (.p7m) e marcate (.tsd).
 */
public class Sign {

    public Sign() {
    }

    public String extractSignAndMark(File file, Functions functions, boolean verify) throws CMSException, IOException {
        throw new UnsupportedOperationException("extractSignAndMark");
    }

    public VBox verify(String path) throws CMSException, IOException, ParseException, CertificateException,
            OperatorCreationException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException,
            SignatureException, TSPException {
        throw new UnsupportedOperationException("verify");
    }
}
