package utility;

import entities.Feed;
import entities.Invoice;
import java.util.List;

/**
 * Lettura delle fatture elettroniche (FatturaPA) e del feed RSS delle notizie.
 */
public class ReadXML {

    private String url;

    public ReadXML() {
    }

    public ReadXML(String url) {
        this.url = url;
    }

    public int readBodyXML(String path) throws Exception {
        throw new UnsupportedOperationException("readBodyXML");
    }

    public Invoice read(Invoice invoice, String path, int i) {
        throw new UnsupportedOperationException("read");
    }

    public List<Feed> readFeed() throws Exception {
        throw new UnsupportedOperationException("readFeed");
    }
}
