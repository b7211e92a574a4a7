package mx.gob.tallelix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import mx.gob.tallelix.crypto.AesCrypto;
import mx.gob.tallelix.model.ParseJson;
import mx.gob.tallelix.model.json.Data;
import mx.gob.tallelix.util.AppConstants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

/** An alert as the publisher sends it: AES-encrypted JSON. */
@RunWith(RobolectricTestRunner.class)
public class AlertMessageTest {

    /** "base64(cipher):base64(iv)", AES/CBC/PKCS5, as AesCrypto.decrypt reads it. */
    public static String encrypt(String key, String plain) throws Exception {
        byte[] iv = "0123456789abcdef".getBytes("UTF-8");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"), new IvParameterSpec(iv));
        Base64.Encoder base64 = Base64.getEncoder();
        return base64.encodeToString(cipher.doFinal(plain.getBytes("UTF-8"))) + ":" + base64.encodeToString(iv);
    }

    public static String alertJson(String ocean, String metereology, String title, boolean routine) {
        return String.format("{\"data\":{\"body\":\"Rachas de 60 km/h\",\"title\":\"%s\",\"ocean\":\"%s\","
                + "\"metereology\":\"%s\",\"publishedDate\":\"2026-12-12T10:30:00Z\",\"routine\":%s}}",
                title, ocean, metereology, routine);
    }

    @Test
    public void decryptGivesThePlainTextBackAndAWrongKeyThrows() throws Exception {
        String payload = encrypt(AppConstants.CRYPTO_KEY, "Viento fuerte en el golfo");

        assertEquals("Viento fuerte en el golfo", AesCrypto.decrypt(AppConstants.CRYPTO_KEY, payload));
        assertThrows(RuntimeException.class, () -> AesCrypto.decrypt("WRONG_KEY_16_BYT", payload));
    }

    @Test
    public void parsesAFullAlertAndGivesNullForOtherText() {
        Data data = ParseJson.jsonToMessageAlert(alertJson("gulf", "wind", "Viento fuerte", false)).getData();

        assertEquals("gulf", data.getOcean());
        assertEquals("wind", data.getMetereology());
        assertEquals("Viento fuerte", data.getTitle());
        assertEquals("Rachas de 60 km/h", data.getBody());
        assertEquals(1797071400000L, data.getPublishedDate().getTime());
        assertFalse(data.isRoutine());
        assertNull(ParseJson.jsonToMessageAlert("no es una alerta"));
    }
}
