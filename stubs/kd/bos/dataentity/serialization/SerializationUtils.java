// Stand-in of the host platform (not its code): JSON through Jackson; Base64 of Java serialisation (Base64 of
// JSON is also read, so a caller can hand a map over the command line).
package kd.bos.dataentity.serialization;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;
import java.util.List;

import kd.bos.exception.KDBizException;

public class SerializationUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static String toJsonString(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
        try {
            return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, type));
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    public static String serializeToBase64(Object value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static Object deSerializeFromBase64(String base64) {
        byte[] bytes = Base64.getDecoder().decode(base64);
        try {
            // Only bytes that begin with the Java serialisation stream header go to
            // ObjectInputStream; anything else is parsed as JSON, with integers read as Long.
            if (bytes.length > 1 && bytes[0] == (byte) 0xAC && bytes[1] == (byte) 0xED) {
                try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
                    return in.readObject();
                }
            }
            return MAPPER.copy().enable(DeserializationFeature.USE_LONG_FOR_INTS).readValue(bytes, Object.class);
        } catch (IOException | ClassNotFoundException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
