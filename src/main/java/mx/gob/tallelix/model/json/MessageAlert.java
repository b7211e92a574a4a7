/*
 * Wraps one Data payload as the top-level object that ParseJson produces from a decrypted message;
 * data is reachable directly or through the accessors.
 */
package mx.gob.tallelix.model.json;

public class MessageAlert {
    public Data data;

    @Override
    public String toString() {
        return "MessageAlert{" +
                "data=" + data +
                '}';
    }

    public MessageAlert(Data data) {
        this.data = data;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }
}
