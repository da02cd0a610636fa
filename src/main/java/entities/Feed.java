/*
 * Holds a news item's title, author and publication date, set once by the constructor and
 * afterwards only read back through the three getters.
 */
package entities;

import java.util.Date;

/**
 * Notizia letta dal feed RSS.
 */
public class Feed {

    private String title;
    private String author;
    private Date pubDate;

    public Feed(String title, String author, Date pubDate) {
        this.title = title;
        this.author = author;
        this.pubDate = pubDate;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public Date getPubDate() {
        return pubDate;
    }
}
