/*
 * Mutable holder for one alert: body and title text, ocean and metereology values, a publish date
 * and a routine flag. The constructor sets all six together, and getters and setters read or
 * replace each one. toString renders every field for logging.
 */
package mx.gob.tallelix.model.json;

import java.util.Date;

public class Data {

    private String body;
    private String title;
    /**
     * NetworkService accepts a message only when ocean, metereology and publishedDate are all
     * non-null; title and body may be null.
     */
    private String ocean;
    private String metereology;
    /**
     * The setter stores the caller's Date reference and the getter hands back the same object, so
     * changes to it show here.
     */
    private Date publishedDate;
    /**
     * When true, NetworkService still stores and broadcasts the message but shows no notification.
     */
    private boolean routine;

    public Data(String body, String title, String ocean, String metereology, Date publishedDate, boolean routine) {
        this.body = body;
        this.title = title;
        this.ocean = ocean;
        this.metereology = metereology;
        this.publishedDate = publishedDate;
        this.routine = routine;
    }

    @Override
    public String toString() {
        return "Data{" +
                "body='" + body + '\'' +
                ", title='" + title + '\'' +
                ", ocean='" + ocean + '\'' +
                ", metereology='" + metereology + '\'' +
                ", publishedDate=" + publishedDate +
                ", routine=" + routine +
                '}';
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getOcean() {
        return ocean;
    }

    public void setOcean(String ocean) {
        this.ocean = ocean;
    }

    public String getMetereology() {
        return metereology;
    }

    public void setMetereology(String metereology) {
        this.metereology = metereology;
    }

    public Date getPublishedDate() {
        return publishedDate;
    }

    public void setPublishedDate(Date publishedDate) {
        this.publishedDate = publishedDate;
    }

    public boolean isRoutine() {
        return routine;
    }

    public void setRoutine(boolean routine) {
        this.routine = routine;
    }
}
