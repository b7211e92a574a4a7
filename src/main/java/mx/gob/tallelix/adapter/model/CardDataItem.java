/*
 * Holds one card's data: meteorology id, display text, drawable resource id, colour string, image
 * URL, ocean id, alert count and last publish time. It moves between components as a Parcelable.
 * The public constructor sets only the first four, so url and idOcean stay null and alarmCounter
 * and lastPublishedDate stay 0 until their setters run. writeToParcel and the Parcel constructor
 * must handle fields in the same order and with the same types, or restored items get shifted
 * values.
 */
package mx.gob.tallelix.adapter.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CardDataItem implements Parcelable {

    /**
     * Required by the Parcelable contract; Bundle.getParcelable uses it to rebuild instances.
     */
    public static final Creator<CardDataItem> CREATOR = new Creator<CardDataItem>() {
        @Override
        public CardDataItem createFromParcel(Parcel in) {
            return new CardDataItem(in);
        }

        @Override
        public CardDataItem[] newArray(int size) {
            return new CardDataItem[size];
        }
    };

    private String idMetereology;
    private String text;
    private int drawable;
    /**
     * Must be a string that Color.parseColor accepts, because the adapter parses it on every bind.
     */
    private String color;
    private String url;
    private String idOcean;
    /**
     * Only values above 0 show the badge and trigger a counter reset in the detail screen.
     */
    private int alarmCounter;
    /**
     * 0 means no publish time; any other value is formatted as the caption date and also serves as
     * the image cache signature.
     */
    private long lastPublishedDate;

    public CardDataItem(String idMetereology, String text, int drawable, String color) {
        this.idMetereology = idMetereology;
        this.text = text;
        this.drawable = drawable;
        this.color = color;
    }

    /**
     * Reads in exactly the order writeToParcel writes.
     */
    protected CardDataItem(Parcel in) {
        idMetereology = in.readString();
        text = in.readString();
        drawable = in.readInt();
        color = in.readString();
        url = in.readString();
        idOcean = in.readString();
        alarmCounter = in.readInt();
        lastPublishedDate = in.readLong();
    }

    @Override
    public int describeContents() {
        // No file descriptors are carried, so there are no special content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(idMetereology);
        dest.writeString(text);
        dest.writeInt(drawable);
        dest.writeString(color);
        dest.writeString(url);
        dest.writeString(idOcean);
        dest.writeInt(alarmCounter);
        dest.writeLong(lastPublishedDate);
    }

    public String getIdMetereology() {
        return idMetereology;
    }

    public void setIdMetereology(String idMetereology) {
        this.idMetereology = idMetereology;
    }

    public String getText() {
        return text;
    }
    public void setText(String text) {
        this.text = text;
    }

    public int getDrawable() {
        return drawable;
    }
    public void setDrawable(int drawable) {
        this.drawable = drawable;
    }

    public String getColor() {
        return color;
    }
    public void setColor(String color) {
        this.color = color;
    }

    public String getUrl() {
        return url;
    }
    public void setUrl(String url) {
        this.url = url;
    }

    public int getAlarmCounter() {
        return alarmCounter;
    }

    public void setAlarmCounter(int alarmCounter) {
        this.alarmCounter = alarmCounter;
    }

    public long getLastPublishedDate() {
        return lastPublishedDate;
    }

    public void setLastPublishedDate(long lastPublishedDate) {
        this.lastPublishedDate = lastPublishedDate;
    }

    public String getIdOcean() {
        return idOcean;
    }

    public void setIdOcean(String idOcean) {
        this.idOcean = idOcean;
    }
}
