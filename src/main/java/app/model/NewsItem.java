/*
 * One news article; being Serializable, it can be put into an Intent or Bundle whole.
 */
package app.model;

import java.io.Serializable;

public class NewsItem implements Serializable {
    public String image;
    public String title;
    public String time;
    public String summary;
    public String content;
}
