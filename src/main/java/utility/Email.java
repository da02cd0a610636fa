package utility;

import java.io.IOException;
import org.bouncycastle.cms.CMSException;

/**
 * Lettura dei messaggi PEC (.eml e .msg) che portano una fattura in allegato.
 */
public class Email {

    private Functions functions;

    public Email(Functions functions) {
        this.functions = functions;
    }

    public String getMessage(String path, boolean extract) throws IOException, CMSException {
        throw new UnsupportedOperationException("getMessage");
    }
}
